/*
 * Gives the Robolectric tests a clean start and a way to wait on asynchronous work. startStandIn
 * clears the cached singletons, replaces any running WebApiStandIn and writes its host into the
 * default shared preferences before any manager is built. waitFor and load then pump the main
 * looper until a condition or callback is seen, and fail after fifteen seconds.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltarix.lightspeed.utils.AdvisorManager;
import com.raltarix.lightspeed.utils.LoadoutsManager;
import com.raltarix.lightspeed.utils.ManifestManager;
import com.raltarix.lightspeed.utils.UpgradeManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WebApiStandIn;

/**
 * Shared set-up: the app's singletons outlive a test in Robolectric, so each test starts them anew,
 * and the API host setting points at a fresh web API stand-in.
 */
final class Harness {
    /**
     * Kept across tests so the next startStandIn can stop it first.
     */
    private static WebApiStandIn running;

    private Harness() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reflection sets each class's static mInstance to null, so its next getInstance builds a
     * fresh object; a class without that field throws NoSuchFieldException.
     */
    static void resetSingletons() throws Exception {
        Class<?>[] singletons = {Communicator.class, LoadoutsManager.class, ManifestManager.class,
                AdvisorManager.class, UpgradeManager.class};
        for (Class<?> singleton : singletons) {
            Field field = singleton.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static WebApiStandIn startStandIn() throws Exception {
        resetSingletons();
        if (running != null) {
            running.stop();
        }
        running = new WebApiStandIn(WebApiStandIn.DEFAULT_ACCOUNT);
        running.start();
        setting(Communicator.HOST_KEY, running.host());
        setting("AdvisorManagerCONFIG_URL", running.host() + WebApiStandIn.CONFIG_PATH);
        return running;
    }

    static void setting(String key, String value) {
        // commit writes synchronously, so the value is set before any manager reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks run on their own.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Each pass advances the main looper 100 ms, then sleeps 10 ms so worker threads can
        // progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The Communicator after one profile load from the stand-in.
     */
    static Communicator load() throws InterruptedException {
        Communicator comms = Communicator.getInstance(app());
        // A one-element array is a flag the lambda can set.
        boolean[] loaded = {false};
        comms.refreshInventory(() -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        return comms;
    }
}
