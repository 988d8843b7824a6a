// Stand-in for the Fabric SDK's kit type, which no registry here serves.
package io.fabric.sdk.android;

public abstract class Kit {
}
