/*
 * Keeps one SQLite database of JSON definition rows in the app's data directory and answers
 * lookups by hash against it. The first construction copies the database from the app's assets if
 * the file is absent and opens it. It then starts a background task that asks the Communicator for
 * the latest version string and compares it with the one saved in shared preferences. If they
 * differ, the task downloads a zip, unpacks it beside the live file under a "_new" suffix and
 * saves the version. Back on the main thread, the live file is closed, replaced by the unpacked
 * one and reopened. The lookups shown and the swap are all synchronized on the instance, so none
 * of them overlaps a replacement.
 */
package com.raltarix.lightspeed.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.Communicator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ManifestManager extends SQLiteOpenHelper {
    private Context mycontext;
    /**
     * Used both as the asset name inside the app package and as the file name in the data
     * directory.
     */
    private static String DB_NAME = "Manifest.sqlite";
    /**
     * Preference key under which the last successfully installed version string is saved.
     */
    private static String LATEST_VERSION_KEY = "MANIFESTMANAGER_LATEST_VERSION_KEY";
    /**
     * Compared against the server's latest version while the preference holds nothing yet, so a
     * fresh install downloads only if the server reports a different string.
     */
    private static String SHIPPED_VERSION = "/common/destiny2_content/sqlite/en/world_sql_content_281de46e3cd73e5747595936fd2dffa9.content";
    /**
     * Set by opendatabase and reassigned after each swap.
     */
    public SQLiteDatabase myDataBase;
    private static ManifestManager mInstance = null;

    /**
     * Synchronized, so concurrent first calls build only one instance; the application context is
     * passed on, so the singleton does not hold an Activity.
     */
    public static synchronized ManifestManager getInstance(Context c) {
        if(null == mInstance) {
            try {
                mInstance = new ManifestManager(c.getApplicationContext());
            } catch (IOException e) {
                // On failure mInstance stays null, so this call returns null and the next call
                // tries construction again.
                Crashlytics.logException(e);
            }
        } //if

        return mInstance;
    } //getInstance

    /**
     * Opens the database in the app's data directory, copying the shipped one first if needed,
     * then starts a check for a newer manifest version.
     */
    private ManifestManager(Context context) throws IOException {
        // The name and version given to the helper are not used by the shown paths, which open the
        // file directly by its absolute path.
        super(context, DB_NAME, null, 1);
        this.mycontext = context;
        boolean dbexist = checkdatabase();
        if (dbexist) {
            System.out.println("Database exists");
            opendatabase();
        } //if
        else {
            System.out.println("Database doesn't exist");
            createdatabase();
        } //else

        // AsyncTask must be started on the main thread, so the first getInstance call has to
        // happen there.
        checkManifestVersion();
    } //constructor

    /**
     * Copies the shipped database into the app's data directory and opens it
     * (used when the database doesn't exist there yet.)
     *
     */
    public void createdatabase() throws IOException {
        // Checks existence again, so calling this directly when the file already exists does
        // nothing, not even opening it.
        boolean dbexist = checkdatabase();
        if (dbexist) {
            System.out.println(" Database exists.");
        } //if
        else {
            try {
                copydatabase();
                opendatabase();
            } //try
            catch (IOException e) {
                Crashlytics.log(Log.ERROR, "ManifestManager", e.getLocalizedMessage());
                // A partial copy is removed and the IOException rethrown, so getInstance returns
                // null and its next call copies again.
                new File(mycontext.getApplicationInfo().dataDir + "/" + DB_NAME).delete();
                throw e;
            } //catch
        } //else
    } //createdatabase

    /**
     * Checks whether the database exists in the app's data directory or not.
     *
     * @return true if exists, false if it doesn't
     */
    private boolean checkdatabase() {
        boolean checkdb = false;
        try {
            // Every method builds this same path from dataDir, "/" and DB_NAME, so a change to the
            // location must be made in each place.
            String myPath = mycontext.getApplicationInfo().dataDir + "/" + DB_NAME;
            File dbfile = new File(myPath);
            checkdb = dbfile.exists();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        } //catch

        return checkdb;
    } //checkdatabase

    /**
     * Copy database from the local asset stored in (application apk)
     * to the database file in the app's data directory.
     */
    private void copydatabase() throws IOException{
        // Open local database as input stream
        InputStream myinput = mycontext.getAssets().open(DB_NAME);
        // Path of the database in the app's data directory
        String outfilename = mycontext.getApplicationInfo().dataDir + "/" + DB_NAME;

        //Open the target database file as output stream
        OutputStream myoutput = new FileOutputStream(outfilename);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Stops as soon as read returns -1 at the end of the asset, or 0.
        while ((length = myinput.read(buffer))>0)
            myoutput.write(buffer, 0, length);

        // The streams are closed only when the copy succeeds; on an exception, createdatabase
        // removes the partial file.
        myoutput.flush();
        myoutput.close();
        myinput.close();
    } //copyDatabase

    /**
     * Opens read-write by path, bypassing the helper, and throws SQLException if the file cannot
     * be opened; the previous handle is not closed here, so callers close first, as
     * switchToNewDatabase does.
     */
    public synchronized void opendatabase() throws SQLException {
        String myPath = mycontext.getApplicationInfo().dataDir + "/" + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null,
        SQLiteDatabase.OPEN_READWRITE);
    } //opendatabase

    @Override
    public synchronized void close() {
        if(myDataBase != null)
            myDataBase.close();

        super.close();
    } //close

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns at once; a result only takes effect later, in onPostExecute on the main thread.
     */
    public void checkManifestVersion() {
        new DoCheckManifestVersion().execute();
    } //checkManifestVersion

    /**
     * Called from onPostExecute on the main thread, and does nothing unless unzipDatabase left a
     * "_new" file. Closing first releases the live file before it is deleted; the renamed file
     * then sits at the original path, which opendatabase reopens.
     */
    private synchronized void switchToNewDatabase() {
        String myPath = mycontext.getApplicationInfo().dataDir + "/" + DB_NAME;
        String myNewPath = myPath + "_new";

        File myNewDB = new File(myNewPath);

        if(myNewDB.exists()) {
            //close the old one
            close();

            File myDB = new File(myPath);

            myDB.delete();
            myNewDB.renameTo(myDB);

            opendatabase();
        } //if
    } //switchToNewDatabase

    public synchronized JSONObject getItemManifest(long itemHash) {
        String jsonManifest = "";
        // Masking with 4294967295 (2^32 - 1) keeps the low 32 bits, so a row stored as a signed id
        // still matches its unsigned hash: a stored -1 gives 4294967295. The OR also matches an id
        // stored exactly as given.
        String whereclause = "id & 4294967295 = " + itemHash + " OR id = " + itemHash;
        Cursor c = myDataBase.query("DestinyInventoryItemDefinition", null, whereclause, null, null, null, null);
        // With no matching row, jsonManifest stays "" and the JSONObject constructor throws
        // JSONException, so the method returns null.
        if(c.moveToFirst()){
            jsonManifest = c.getString(c.getColumnIndex("json"));
        } //if
        c.close();
        try {
            return new JSONObject(jsonManifest);
        } catch (JSONException e) {
            return null;
        } //catch
    } //getItemManifest

    /**
     * Same lookup as getItemManifest, against the bucket definition table; returns null when no
     * row matches or the JSON is invalid.
     */
    public synchronized JSONObject getBucketManifest(long bucketHash) {
        String jsonManifest = "";
        String whereclause = "id & 4294967295 = " + bucketHash + " OR id = " + bucketHash;
        Cursor c = myDataBase.query("DestinyInventoryBucketDefinition", null, whereclause, null, null, null, null);
        if(c.moveToFirst()){
            jsonManifest = c.getString(c.getColumnIndex("json"));
        } //if
        c.close();
        try {
            return new JSONObject(jsonManifest);
        } catch (JSONException e) {
            return null;
        } //catch
    } //getBucketManifest

    /**
     * Returns "" when no row matches or when displayProperties or its name field is missing.
     */
    public synchronized String getRaceFromHash(long raceHash) {
        String jsonManifest = "";
        String whereclause = "id & 4294967295 = " + raceHash + " OR id = " + raceHash;
        Cursor c = myDataBase.query("DestinyRaceDefinition", null, whereclause, null, null, null, null);
        if(c.moveToFirst()){
            jsonManifest = c.getString(c.getColumnIndex("json"));
        } //if
        c.close();
        try {
            JSONObject manifest = new JSONObject(jsonManifest);
            return manifest.getJSONObject("displayProperties").getString("name");
        } catch (JSONException e) {
            return "";
        } //catch

    } //getRaceFromHash

    /**
     * Same masked-id query as getBucketManifest, but only the display name is returned, with ""
     * for a missing row or field.
     */
    public synchronized String getBucketName(long bucketHash) {
        String jsonManifest = "";
        String whereclause = "id & 4294967295 = " + bucketHash + " OR id = " + bucketHash;
        Cursor c = myDataBase.query("DestinyInventoryBucketDefinition", null, whereclause, null, null, null, null);
        if(c.moveToFirst()){
            jsonManifest = c.getString(c.getColumnIndex("json"));
        } //if
        c.close();
        try {
            JSONObject manifest = new JSONObject(jsonManifest);
            return manifest.getJSONObject("displayProperties").getString("name");
        } catch (JSONException e) {
            return "";
        } //catch
    } //getBucketName

    /**
     * Returns 0 only when a new manifest was downloaded, unpacked and recorded; every other path
     * returns -1.
     */
    private class DoCheckManifestVersion extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... str) {
            Communicator communicator = Communicator.getInstance(mycontext);
            String previousVersion;
            String currentVersion = communicator.getLatestManifestVersion();

            int attempts = 0;

            // Makes up to four calls in all (one above and at most three here), with no delay
            // between them.
            while (attempts < 3 && currentVersion == null) {
                currentVersion = communicator.getLatestManifestVersion();
                attempts++;
            } //while

            if(currentVersion == null) {
                return -1;
            } //if

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mycontext);
            previousVersion = prefs.getString(LATEST_VERSION_KEY, SHIPPED_VERSION);

            if(!currentVersion.equals(previousVersion)) {
                Crashlytics.log(Log.DEBUG, "ManifestManager", "Replacing current version (" + previousVersion + ") with (" + currentVersion + ")");
                // get the latest
                int count;
                URL url = null;

                // The version string is appended directly to the stored host, so together they
                // must form the whole download address.
                String requestURL = prefs.getString(Communicator.HOST_KEY, Communicator.DEFAULT_HOST);
                try {
                    requestURL = requestURL + currentVersion;
                    url = new URL(requestURL);
                    Crashlytics.log(Log.DEBUG, "ManifestManager", "GET: " + url.toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");

                    // getResponseCode sends this request; the body is then read through
                    // url.openStream, which opens a second connection to the same address.
                    int serverResponse = conn.getResponseCode();

                    if (serverResponse == HttpURLConnection.HTTP_OK) {
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);

                        // A fixed file name, overwritten on each download and left in place after
                        // unpacking.
                        OutputStream output = new FileOutputStream(mycontext.getApplicationInfo().dataDir + "/manifest.zip");

                        byte data[] = new byte[1024];
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        } //while

                        output.flush();

                        output.close();
                        input.close();

                        Crashlytics.log(Log.DEBUG, "ManifestManager", "Download of new manifest complete");
                        unzipDatabase();

                        // Saved only after the download and the unzip succeed. An IOException from
                        // either skips this line, so the same version is tried again on the next
                        // check.
                        prefs.edit().putString(LATEST_VERSION_KEY, currentVersion).apply();

                        return 0;
                    } //if

                    // A non-200 response changes nothing on disk or in preferences.
                    return -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                } //catch
            } //if

            // Also reached when the versions are equal, so onPostExecute does not swap anything.
            return -1;
        } //doInBackground

        /**
         * Every non-directory entry is written to the same "_new" file, so if the zip holds
         * several files, only the last one remains.
         */
        private void unzipDatabase() throws IOException {
            Crashlytics.log(Log.DEBUG, "ManifestManager", "About to unzip new manifest file and replace old one with it");
            try  {
                String myFilePath = mycontext.getApplicationInfo().dataDir + "/manifest.zip";

                FileInputStream fis = new FileInputStream(myFilePath);
                ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry ze;
                int count;
                byte[] buffer = new byte[1024];
                while ((ze = zis.getNextEntry()) != null) {
                    Crashlytics.log(Log.DEBUG, "ManifestManager", "Unzipping " + ze.getName());

                    if (ze.isDirectory()) {
                        // Directory entries are created under dataDir and nothing is written for
                        // them.
                        File file = new File(mycontext.getApplicationInfo().dataDir + "/" + ze.getName());

                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }

                        continue;
                    } //if

                    FileOutputStream fout = new FileOutputStream(mycontext.getApplicationInfo().dataDir + "/" + DB_NAME + "_new");
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout);
                    while ((count = zis.read(buffer)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    } //while

                    zis.closeEntry();
                    bufferOut.close();
                    fout.close();
                } //while

                zis.close();

                Crashlytics.log(Log.DEBUG, "ManifestManager", "Unzipping complete");

            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, "ManifestManager", "Unzipping failed");
                e.printStackTrace();
                throw new IOException(e);
            } //catch
        } //unzipDatabase

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread, so the swap happens there.
            if(result == 0) {
                Crashlytics.log(Log.DEBUG, "ManifestManager", "DoCheckManifestVersion Complete");
                switchToNewDatabase();
            } //if
        } //onPostExecute
    } //DoCheckManifestVersion
} //ManifestManager
