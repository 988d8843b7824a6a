// Stand-in for the Fabric SDK, which no registry here serves: it starts no service and only logs
// the kits it is given to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "Kit started: " + kit.getClass().getSimpleName());
        }
    }
}
