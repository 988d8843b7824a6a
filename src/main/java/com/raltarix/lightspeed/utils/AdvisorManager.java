/*
 * Loads a JSON advisory config and returns the advice entries whose light range contains a given
 * light value. The config is read from the app's internal storage, or from the bundled asset when
 * that file is missing or not valid JSON. If more than DAYS_BETWEEN_UPDATES days have passed since
 * the last successful fetch, a background task downloads a replacement. It swaps that into memory
 * and writes it to internal storage for the next start. A successful fetch stamps the time in the
 * default SharedPreferences. The update check runs only in the constructor, so it happens once per
 * singleton instance.
 */
package com.raltarix.lightspeed.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.data.Advisory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvisorManager {
    private static final String LAST_UPDATED_KEY = "AdvisorManagerLAST_UPDATED";
    private static final String TAG = "AdvisorManager";
    /**
     * Used unless the default preferences hold a string under "AdvisorManagerCONFIG_URL", which
     * overrides it for each fetch.
     */
    private static final String CONFIG_URL = "https://config.example/lightspeed/configD2.json";
    private static final String CONFIG_FILENAME = "configD2.json";
    private static final String CFG_DAYS_BETWEEN_UPDATES = "DAYS_BETWEEN_UPDATES";
    private static final String CFG_LIGHT_ADVICE = "LIGHT_ADVICE";
    private static final String CFG_LIGHT_ADVICE_TITLE = "TITLE";
    private static final String CFG_LIGHT_ADVICE_DESCRIPTION = "DESCRIPTION";
    private static final String CFG_LIGHT_ADVICE_ICON = "ICON";
    private static final String CFG_LIGHT_ADVICE_LIGHT_MIN = "LIGHT_MIN";
    private static final String CFG_LIGHT_ADVICE_LIGHT_MAX = "LIGHT_MAX";
    private Context mCtx;
    private JSONObject config;
    private static AdvisorManager mInstance;

    public static AdvisorManager getInstance(Context context)
    {
        // Only the first caller's context is kept; later calls return the same instance and ignore
        // their context.
        if (mInstance == null)
            mInstance = new AdvisorManager(context);
        return mInstance;
    }

    private AdvisorManager(Context context)
    {
        mCtx = context;
        loadConfig();
    }

    private void loadConfig()
    {
        try {
            try {
                InputStream fin = mCtx.openFileInput(CONFIG_FILENAME);
                // The whole file is read in one call into a buffer sized by available(), then
                // decoded as UTF-8.
                int size = fin.available();
                byte[] buffer = new byte[size];
                fin.read(buffer);
                fin.close();
                String bufferStr = new String(buffer, "UTF-8");
                config = new JSONObject(bufferStr);
                Crashlytics.log(Log.DEBUG, TAG, "Read advisory config from internal storage");
            } catch (FileNotFoundException | JSONException e) {
                Crashlytics.log(Log.DEBUG, TAG, "Couldn't read internal storage version of advisory config, so loading built version");
                InputStream is = mCtx.getAssets().open(CONFIG_FILENAME);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String bufferStr = new String(buffer, "UTF-8");
                config = new JSONObject(bufferStr);
            }

            Crashlytics.log(Log.DEBUG, TAG, "Advisory Config:\n" + config.toString(2));

            // Now lets see if we should update from the server...
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
            // The default of 0 means no fetch has ever succeeded, so deltaTime covers the whole
            // epoch and the first run always fetches.
            long lastUpdateDate = prefs.getLong(LAST_UPDATED_KEY, 0);

            long now = (new Date()).getTime();
            long deltaTime = now - lastUpdateDate;
            long daysBetweenUpdates = config.getLong(CFG_DAYS_BETWEEN_UPDATES);
            // Done in long because daysBetweenUpdates is long. For example, 7 days gives 7 ×
            // 86,400,000 = 604,800,000 ms.
            long updateRate = daysBetweenUpdates * 24 * 60 * 60 * 1000;

            if (deltaTime > updateRate)
                fetchConfigFromServer();
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchConfigFromServer()
    {
        Crashlytics.log(Log.DEBUG, TAG, "Updating Advisory config.json from server");
        new GetAdvisoryConfigTask().execute();
    }

    /**
     * Each entry matches when LIGHT_MIN <= light < LIGHT_MAX, a half-open range. With min 0 and
     * max 100, a light of 99 matches and 100 does not. Every matching entry is returned in config
     * order, so overlapping ranges give several advisories. A JSONException, such as a missing
     * key, stops the loop at that entry and returns whatever was collected before it.
     */
    public ArrayList<Advisory> getAdvisoriesForLightLevel(int light)
    {
        ArrayList<Advisory> advisories = new ArrayList<>();

        try {
            JSONArray advisorJSON = config.getJSONArray(CFG_LIGHT_ADVICE);
            for (int i=0; i<advisorJSON.length(); i++)
            {
                JSONObject advisory = advisorJSON.getJSONObject(i);
                int lightMin = advisory.getInt(CFG_LIGHT_ADVICE_LIGHT_MIN);
                int lightMax = advisory.getInt(CFG_LIGHT_ADVICE_LIGHT_MAX);
                if (light < lightMax && light >= lightMin)
                {
                    advisories.add(new Advisory(advisory.getString(CFG_LIGHT_ADVICE_TITLE),
                            advisory.getString(CFG_LIGHT_ADVICE_DESCRIPTION),
                            advisory.getString(CFG_LIGHT_ADVICE_ICON)));
                }
            }

        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, e.getLocalizedMessage());
        }
        return advisories;
    }

    /**
     * Only configures a GET with caching off. The request is sent when the caller first asks for
     * the response code or stream.
     */
    private HttpURLConnection _GETFromURL(String urlStr) throws IOException {
        URL url = new URL(urlStr);

        Crashlytics.log(Log.DEBUG, TAG, "GET: " + url.toString());

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(false);
        conn.setRequestMethod("GET");
        return (conn);
    }


    /**
     * Reads the whole body line by line, ending each line with a newline, and parses it as one
     * JSON object. A body that is not an object throws JSONException.
     */
    private JSONObject _JSONObjFromReply(HttpURLConnection connection) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "utf-8"));
        String line = null;
        while ((line = br.readLine()) != null)
            sb.append(line + "\n");
        br.close();

        String responseStr = sb.toString();
        System.out.println("RESPONSE:\n" + responseStr);

        return new JSONObject(responseStr);
    }
    private class GetAdvisoryConfigTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... nothing) {
            try {
                HttpURLConnection hcon = _GETFromURL(PreferenceManager.getDefaultSharedPreferences(mCtx).getString("AdvisorManagerCONFIG_URL", CONFIG_URL));

                if (hcon.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    JSONObject resp = _JSONObjFromReply(hcon);

                    // The in-memory config is replaced before the file write, so a failed write
                    // still serves the new config for this instance. The next start would then
                    // read the older stored file.
                    config = resp;
                    Crashlytics.log(Log.DEBUG, TAG, "Advisory Config:\n" + config.toString(2));

                    try
                    {
                        FileOutputStream fos = mCtx.openFileOutput(CONFIG_FILENAME, Context.MODE_PRIVATE);
                        // Written pretty-printed with a 2-space indent. loadConfig reads it back
                        // on the next start.
                        fos.write(resp.toString(2).getBytes());
                        fos.close();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
                else
                    return -1;

            } catch (IOException e)
            {
                e.printStackTrace();
                return -1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only success stamps the time, so after a failure the next construction of the
            // manager fetches again.
            if (result == 0) {
                Crashlytics.log(Log.DEBUG, TAG, "Updating Advisory config Complete");
                // Update the last time we got the advisory config:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
                editor.putLong(LAST_UPDATED_KEY, (new Date()).getTime());
                editor.apply();
            }
            else
                Crashlytics.log(Log.DEBUG, TAG, "Updating Advisory config Failed");
        }
    }

}
