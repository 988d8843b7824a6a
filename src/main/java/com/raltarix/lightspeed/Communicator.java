package com.raltarix.lightspeed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.data.Advisory;
import com.raltarix.lightspeed.data.Character;
import com.raltarix.lightspeed.data.DestinyClass;
import com.raltarix.lightspeed.data.EquipedGear;
import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;
import com.raltarix.lightspeed.utils.AdvisorManager;
import com.raltarix.lightspeed.utils.ManifestManager;
import com.raltarix.lightspeed.utils.RateLimiter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

/**
 * Client of the game's web API. It loads the account's characters and items, moves items between
 * the characters and the vault, equips them and picks the highest light gear. Every request waits
 * on a RateLimiter first. Status lines, and advisories after each load, go to currentActivity when
 * it is a CommunicatorDelegate.
 */
public class Communicator {
    /**
     * The API host is a setting in the default SharedPreferences.
     */
    public static final String HOST_KEY = "COMMUNICATOR_API_HOST";
    public static final String DEFAULT_HOST = "https://www.bungie.net";
    private static final String TAG = "Communicator";
    private static final int EXOTIC = 6;

    private static Communicator mInstance;

    public Activity currentActivity;
    public ArrayList<Character> characters = new ArrayList<>();
    public ManifestManager manifestMgr;

    private Context mCtx;
    private RateLimiter rateLimiter = new RateLimiter(20, 1);
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<InventoryItem> inventory = new ArrayList<>();
    private Character currentCharacter;
    private int membershipType;
    private String membershipId;

    public static synchronized Communicator getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Communicator(context.getApplicationContext());
        }
        return mInstance;
    }

    private Communicator(Context context) {
        mCtx = context;
        manifestMgr = ManifestManager.getInstance(context);
    }

    /**
     * The first character stays current until another one is chosen.
     */
    public Character getCurrentCharacter() {
        if (currentCharacter == null && characters.size() > 0) {
            currentCharacter = characters.get(0);
        }
        return currentCharacter;
    }

    public void setCurrentCharacter(Character character) {
        currentCharacter = character;
    }

    public Character getCharacter(String characterId) {
        for (Character character : characters) {
            if (character.characterId.equals(characterId)) {
                return character;
            }
        }
        return null;
    }

    /**
     * Every item of the account: the characters' and the vault's. Vault items have no characterId.
     */
    public ArrayList<InventoryItem> getAllInventory() {
        return new ArrayList<>(inventory);
    }

    public void logStatus(final String status) {
        Crashlytics.log(Log.DEBUG, TAG, status);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentActivity instanceof CommunicatorDelegate) {
                    ((CommunicatorDelegate) currentActivity).statusReport(status);
                }
            }
        });
    }

    /**
     * Loads the profile in the background, then runs the callback on the main thread, loaded or
     * not. Known characters are updated in place, so references to them stay valid.
     */
    public void refreshInventory(Runnable callback) {
        new RefreshInventoryTask(callback).execute();
    }

    private class RefreshInventoryTask extends AsyncTask<Void, Void, Boolean> {
        private Runnable callback;
        private ArrayList<Character> loadedCharacters = new ArrayList<>();
        private ArrayList<InventoryItem> loadedItems = new ArrayList<>();

        RefreshInventoryTask(Runnable callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            logStatus("Loading characters and items");
            try {
                if (membershipId == null) {
                    JSONObject membership = request("GET", "/Platform/User/GetMembershipsForCurrentUser/", null)
                            .getJSONArray("destinyMemberships").getJSONObject(0);
                    membershipType = membership.getInt("membershipType");
                    membershipId = membership.getString("membershipId");
                }
                JSONObject profile = request("GET", "/Platform/Destiny2/" + membershipType + "/Profile/" + membershipId
                        + "/?components=102,200,201,205,300", null);
                JSONObject instances = profile.getJSONObject("itemComponents").getJSONObject("instances").getJSONObject("data");
                JSONObject characterData = profile.getJSONObject("characters").getJSONObject("data");
                for (Iterator<String> ids = characterData.keys(); ids.hasNext(); ) {
                    String characterId = ids.next();
                    JSONObject json = characterData.getJSONObject(characterId);
                    loadedCharacters.add(new Character(json, manifestMgr.getRaceFromHash(json.getLong("raceHash"))));
                    addItems(profile.getJSONObject("characterInventories"), characterId, instances);
                    addItems(profile.getJSONObject("characterEquipment"), characterId, instances);
                }
                addItems(profile.getJSONObject("profileInventory"), null, instances);
                logStatus("Loaded " + loadedCharacters.size() + " characters and " + loadedItems.size() + " items");
                return true;
            } catch (IOException | JSONException e) {
                Crashlytics.logException(e);
                logStatus("Could not load the account: " + e.getMessage());
                return false;
            }
        }

        /**
         * Items without an instance (materials, consumables) can't be equipped, so they are left
         * out.
         */
        private void addItems(JSONObject component, String characterId, JSONObject instances) throws JSONException {
            JSONObject data = component.getJSONObject("data");
            JSONArray items = (characterId == null ? data : data.getJSONObject(characterId)).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String instanceId = item.optString("itemInstanceId");
                if (instances.has(instanceId)) {
                    item.putOpt("characterId", characterId);
                    loadedItems.add(new InventoryItem(item, instances.getJSONObject(instanceId), manifestMgr));
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (loaded) {
                for (Character character : loadedCharacters) {
                    Character known = getCharacter(character.characterId);
                    if (known != null) {
                        known.updateWith(character);
                    } else {
                        characters.add(character);
                    }
                }
                inventory = loadedItems;
                deliverAdvisories();
            }
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Equipment advisories for the items of the current character's best set that it doesn't have
     * equipped, then the game-play advisories for its light.
     */
    private void deliverAdvisories() {
        Character current = getCurrentCharacter();
        if (!(currentActivity instanceof CommunicatorDelegate) || current == null) {
            return;
        }
        ArrayList<Advisory> advisories = new ArrayList<>();
        EquipedGear best = new EquipedGear();
        ArrayList<InventoryItem> bestItems = maximiseGearLight(best, inventory);
        bestItems.addAll(maximiseWeaponLight(best, inventory));
        for (InventoryItem item : bestItems) {
            if (!item.isEquipped || !current.characterId.equals(item.characterId)) {
                advisories.add(new Advisory(item));
            }
        }
        advisories.addAll(AdvisorManager.getInstance(mCtx).getAdvisoriesForLightLevel(current.powerLevel));
        ((CommunicatorDelegate) currentActivity).advisories(advisories);
    }

    /**
     * Moves unequipped items that are not in the loadout from the current character's bucket to
     * the vault until the bucket has room for count more items.
     */
    public void freeUpSpaces(int count, Hashes bucket, ArrayList<InventoryItem> loadoutItems) {
        if (count == 0) {
            return;
        }
        String currentId = getCurrentCharacter().characterId;
        ArrayList<InventoryItem> inBucket = new ArrayList<>();
        for (InventoryItem item : getAllInventory()) {
            if (currentId.equals(item.characterId) && item.bucketHash == bucket) {
                inBucket.add(item);
            }
        }
        int free = manifestMgr.getBucketManifest(bucket.getValue()).optInt("itemCount") - inBucket.size();
        for (InventoryItem item : inBucket) {
            if (free >= count) {
                break;
            }
            if (!item.isEquipped && !loadoutItems.contains(item) && transferItem(true, item)) {
                free++;
            }
        }
    }

    /**
     * Moves an item to the vault, or onto the current character. The API moves items only between
     * a character and the vault, so an item on another character goes through the vault.
     */
    public boolean transferItem(boolean toVault, InventoryItem item) {
        String currentId = getCurrentCharacter().characterId;
        if (toVault) {
            if (item.characterId == null) {
                return true;
            }
            if (!moveItem(item, item.characterId, true)) {
                return false;
            }
            item.characterId = null;
            item.bucketHash = Hashes.GeneralVault;
            return true;
        }
        if (currentId.equals(item.characterId)) {
            return true;
        }
        if (!transferItem(true, item) || !moveItem(item, currentId, false)) {
            return false;
        }
        item.characterId = currentId;
        item.bucketHash = item.bucketTypeHash;
        return true;
    }

    private boolean moveItem(InventoryItem item, String characterId, boolean toVault) {
        logStatus("Moving " + item.itemName + (toVault ? " to the vault" : " to the character"));
        try {
            JSONObject body = new JSONObject()
                    .put("itemReferenceHash", item.itemHash)
                    .put("stackSize", 1)
                    .put("transferToVault", toVault)
                    .put("itemId", item.itemId)
                    .put("characterId", characterId)
                    .put("membershipType", membershipType);
            request("POST", "/Platform/Destiny2/Actions/Items/TransferItem/", body);
            return true;
        } catch (IOException | JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, "Moving " + item.itemName + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Equips the items on the current character, then reloads the profile to show the result and
     * reports how many were equipped.
     */
    public void equipItems(ArrayList<InventoryItem> items) {
        JSONArray itemIds = new JSONArray();
        for (InventoryItem item : items) {
            itemIds.put(item.itemId);
        }
        String result;
        try {
            JSONObject body = new JSONObject()
                    .put("itemIds", itemIds)
                    .put("characterId", getCurrentCharacter().characterId)
                    .put("membershipType", membershipType);
            JSONArray results = request("POST", "/Platform/Destiny2/Actions/Items/EquipItems/", body).getJSONArray("equipResults");
            int equipped = 0;
            for (int i = 0; i < results.length(); i++) {
                if (results.getJSONObject(i).getInt("equipStatus") == 1) {
                    equipped++;
                }
            }
            result = "Equipped " + equipped + " of " + items.size() + " items";
        } catch (IOException | JSONException e) {
            result = "Equipping failed: " + e.getMessage();
        }
        final String status = result;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshInventory(new Runnable() {
                    @Override
                    public void run() {
                        logStatus(status);
                    }
                });
            }
        });
    }

    /**
     * Fills the gear's armour slots with the highest light items the current character can wear,
     * and returns them.
     */
    public ArrayList<InventoryItem> maximiseGearLight(EquipedGear gear, ArrayList<InventoryItem> items) {
        ArrayList<InventoryItem> best = maximise(items, Hashes.Helmet, Hashes.Gauntlets, Hashes.Chest, Hashes.Leg, Hashes.Class);
        gear.helmet = best.get(0);
        gear.gauntlets = best.get(1);
        gear.chest = best.get(2);
        gear.legs = best.get(3);
        gear.classItem = best.get(4);
        best.removeAll(Collections.singleton(null));
        return best;
    }

    /**
     * Fills the gear's weapon slots with the highest light weapons the current character can use,
     * and returns them.
     */
    public ArrayList<InventoryItem> maximiseWeaponLight(EquipedGear gear, ArrayList<InventoryItem> items) {
        ArrayList<InventoryItem> best = maximise(items, Hashes.Primary, Hashes.Special, Hashes.Heavy);
        gear.primary = best.get(0);
        gear.special = best.get(1);
        gear.heavy = best.get(2);
        best.removeAll(Collections.singleton(null));
        return best;
    }

    /**
     * The best item per slot, null where none fits. Only items of the current character's class or
     * of every class count, and the game equips one exotic at most among the given slots, so an
     * exotic is taken only in the slot where it adds the most light.
     */
    private ArrayList<InventoryItem> maximise(ArrayList<InventoryItem> items, Hashes... slots) {
        List<Hashes> slotList = Arrays.asList(slots);
        int dClass = getCurrentCharacter().dClass;
        InventoryItem[] plain = new InventoryItem[slots.length];
        InventoryItem[] exotic = new InventoryItem[slots.length];
        for (InventoryItem item : items) {
            int slot = slotList.indexOf(item.bucketTypeHash);
            if (slot < 0 || (item.classType != dClass && item.classType != DestinyClass.UNIVERSAL)) {
                continue;
            }
            InventoryItem[] best = item.tierType == EXOTIC ? exotic : plain;
            if (best[slot] == null || item.lightLevel > best[slot].lightLevel) {
                best[slot] = item;
            }
        }

        int exoticSlot = -1;
        long bestGain = 0;
        for (int i = 0; i < slots.length; i++) {
            if (exotic[i] != null) {
                long gain = (long) exotic[i].lightLevel - (plain[i] == null ? 0 : plain[i].lightLevel);
                if (gain > bestGain) {
                    bestGain = gain;
                    exoticSlot = i;
                }
            }
        }

        ArrayList<InventoryItem> chosen = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            chosen.add(i == exoticSlot ? exotic[i] : plain[i]);
        }
        return chosen;
    }

    /**
     * The path of the current manifest database, or null when it can't be had.
     */
    public String getLatestManifestVersion() {
        try {
            return request("GET", "/Platform/Destiny2/Manifest/", null).getJSONObject("mobileWorldContentPaths").getString("en");
        } catch (IOException | JSONException e) {
            Crashlytics.log(Log.ERROR, TAG, "Manifest version check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends one request and returns the reply's Response object (null when it is not an object).
     * A reply whose ErrorCode is not 1 is a failure.
     */
    private JSONObject request(String method, String path, JSONObject body) throws IOException, JSONException {
        rateLimiter.makeCall();
        String host = PreferenceManager.getDefaultSharedPreferences(mCtx).getString(HOST_KEY, DEFAULT_HOST);
        HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        JSONObject reply = new JSONObject(scanner.hasNext() ? scanner.next() : "");
        scanner.close();
        if (reply.getInt("ErrorCode") != 1) {
            throw new IOException(reply.optString("ErrorStatus") + ": " + reply.optString("Message"));
        }
        return reply.optJSONObject("Response");
    }
}
