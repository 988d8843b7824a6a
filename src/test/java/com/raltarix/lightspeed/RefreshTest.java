/*
 * Tests how ManifestManager and AdvisorManager refresh their data from WebApiStandIn and fall back
 * when that fails. Manifest tests serve an edited copy of the bundled database and read the name
 * of the VAULT bucket to tell which database is in use. Advisory tests point
 * AdvisorManagerCONFIG_URL at a served or missing file and compare advice titles for a light
 * level. Singletons are reset between phases so a fresh manager reads what the earlier one stored.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.raltarix.lightspeed.data.Advisory;
import com.raltarix.lightspeed.utils.AdvisorManager;
import com.raltarix.lightspeed.utils.ManifestManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Bucket whose name the served manifest changes to Vault; the bundled database names it
     * General.
     */
    private static final long VAULT = 138197802L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Harness.app());
    }

    private static List<String> titles(int light) {
        List<String> titles = new ArrayList<>();
        for (Advisory advisory : AdvisorManager.getInstance(Harness.app()).getAdvisoriesForLightLevel(light)) {
            titles.add(advisory.title);
        }
        return titles;
    }

    @Test
    public void manifestIsSwappedOnlyWhenTheServedVersionChanges() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        File newer = folder.newFile("newer.sqlite");
        // Copies the bundled asset database and rewrites only the VAULT bucket row, so the name
        // shows which database the manager opened.
        Files.copy(Paths.get("src/main/assets/Manifest.sqlite"), newer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE DestinyInventoryBucketDefinition SET json = ? WHERE id = ?",
                new Object[]{"{\"hash\": 138197802, \"displayProperties\": {\"name\": \"Vault\"}, \"itemCount\": 500}", VAULT});
        db.close();
        standIn.manifestDatabase = newer.toPath();

        ManifestManager manifest = ManifestManager.getInstance(Harness.app());
        // The new name appearing proves the served manifest replaced the bundled one; the version
        // then ends in .content and is stored in preferences.
        Harness.waitFor(() -> "Vault".equals(manifest.getBucketName(VAULT)));
        String served = Communicator.getInstance(Harness.app()).getLatestManifestVersion();
        assertTrue(served.endsWith(".content"));
        assertEquals(served, prefs().getString("MANIFESTMANAGER_LATEST_VERSION_KEY", null));

        // With the stored version equal to the served one, a second load must not download the zip
        // again and keeps the swapped database.
        File zip = new File(Harness.app().getApplicationInfo().dataDir, "manifest.zip");
        assertTrue(zip.delete());
        Harness.resetSingletons();
        Harness.load();
        assertFalse(zip.exists());
        assertEquals("Vault", Communicator.getInstance(Harness.app()).manifestMgr.getBucketName(VAULT));
    }

    @Test
    public void failedManifestCopyOrUnzipIsTriedAgain() throws Exception {
        Harness.startStandIn();
        ApplicationInfo info = Harness.app().getApplicationInfo();
        String dataDir = info.dataDir;
        // A plain file as the data directory makes the manifest copy fail, and getInstance returns
        // null.
        info.dataDir = folder.newFile("not-a-directory").getPath();
        assertNull(ManifestManager.getInstance(Harness.app()));

        info.dataDir = dataDir;
        // A directory where the unzipped database goes makes the unzip fail.
        assertTrue(new File(dataDir, "Manifest.sqlite_new").mkdir());
        Harness.load();
        // No version is stored after the failed unzip, so the next start will try again, and the
        // bundled bucket name stays.
        assertNull(prefs().getString("MANIFESTMANAGER_LATEST_VERSION_KEY", null));
        assertEquals("General", Communicator.getInstance(Harness.app()).manifestMgr.getBucketName(VAULT));
    }

    @Test
    public void advisoryRefreshStoresTheServedConfigAndTheTime() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        File served = folder.newFile("served.json");
        // One advice for light 0 to 1000.
        Files.write(served.toPath(), ("{DAYS_BETWEEN_UPDATES: 1, LIGHT_ADVICE: [{TITLE: 'Served advice', DESCRIPTION: 'd',"
                + " ICON: 'i', LIGHT_MIN: 0, LIGHT_MAX: 1000}]}").getBytes());
        standIn.advisoryConfig = served.toPath();
        Harness.setting("AdvisorManagerCONFIG_URL", standIn.host() + WebApiStandIn.CONFIG_PATH);

        AdvisorManager.getInstance(Harness.app());
        // The stored update time marks that the fetched config was saved.
        Harness.waitFor(() -> prefs().getLong("AdvisorManagerLAST_UPDATED", 0) > 0);

        // A fresh manager must read the saved config rather than hold it in memory.
        Harness.resetSingletons();
        assertEquals(List.of("Served advice"), titles(300));
    }

    @Test
    public void failedAdvisoryFetchOrAnUnreadableSavedConfigKeepsTheBundledConfig() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        Harness.setting("AdvisorManagerCONFIG_URL", standIn.host() + "/missing.json");

        AdvisorManager.getInstance(Harness.app());
        Harness.load();
        Harness.idle();

        // A failed fetch stores neither time nor file; the bundled config splits its advice
        // between light 299 and 300.
        assertEquals(0, prefs().getLong("AdvisorManagerLAST_UPDATED", 0));
        assertFalse(Harness.app().getFileStreamPath("configD2.json").exists());
        assertEquals(List.of("Ready for the raid"), titles(300));
        assertEquals(List.of("Do the weekly milestones"), titles(299));

        // Truncated JSON in the saved file makes the new manager fall back to the bundled advice.
        Files.write(Harness.app().getFileStreamPath("configD2.json").toPath(), "{DAYS_BETWEEN_UPDATES: 1, LIGHT".getBytes());
        Harness.resetSingletons();
        assertEquals(List.of("Ready for the raid"), titles(300));
    }
}
