/*
 * Keeps named loadouts per character in the default SharedPreferences and equips them through
 * Communicator. A character's loadout names are stored under LOADOUTS_MANAGER_LOADOUTS plus the
 * character id, and each loadout's item ids under that key plus "_" and the name. "Maximise Power"
 * is built in: it is never saved as item ids, is computed from the full inventory on each request,
 * and always sorts first. The key is fixed when reloadLoadouts runs, so it must be called again
 * after the current character changes. equipLoadout runs a background task that frees slots, moves
 * the items in and equips the highest-light set.
 */
package com.raltarix.lightspeed.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.Communicator;
import com.raltarix.lightspeed.data.EquipedGear;
import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class LoadoutsManager {
    private final String LOADOUTS_KEY = "LOADOUTS_MANAGER_LOADOUTS";
    private static final String TAG = "LoadoutsManager";
    private String character_loadout_key;
    private HashSet<String>loadouts;
    private Context mCtx;
    private Communicator comms;

    private static LoadoutsManager mInstance;

    public static synchronized LoadoutsManager getInstance(Context context) {
        if (mInstance == null) {
            // The application context is stored, so the singleton keeps no reference to the
            // caller's activity.
            mInstance = new LoadoutsManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private LoadoutsManager(Context context)
    {
        mCtx = context;
        comms = Communicator.getInstance(context);
        reloadLoadouts();
    }

    public void reloadLoadouts()
    {
        // Every later read and write uses this key until the next reload, even if the current
        // character changes meanwhile.
        character_loadout_key = LOADOUTS_KEY + comms.getCurrentCharacter().characterId;
        SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // The set from getStringSet must not be modified, so it is copied before loadouts is
        // changed.
        Set<String> storedLoadouts = mpref.getStringSet(character_loadout_key, null);

        if (storedLoadouts != null)
            loadouts = new HashSet<>(storedLoadouts);
        else
        {
            loadouts = new HashSet<>();
            loadouts.add("Maximise Power");
            // Seeds a character with no stored loadouts with the built-in entry and persists it
            // straight away.
            mpref.edit().putStringSet(character_loadout_key, loadouts).apply();
        }
    }

    public ArrayList<String> getLoadouts()
    {
        ArrayList<String>sortedKeys = new ArrayList<>(loadouts);
        // Puts "Maximise Power" first and orders the rest by case-sensitive String order. For
        // example, {"b", "Maximise Power", "A"} becomes [Maximise Power, A, b].
        Collections.sort(sortedKeys, new Comparator<String>(){
            public int compare(String o1, String o2)
            {
                if (o1.equals("Maximise Power"))
                    return (-1);
                if (o2.equals("Maximise Power"))
                    return (1);
                return o1.compareTo(o2);
            }});
        return sortedKeys;
    }

    public ArrayList<InventoryItem> getItemsForLoadout(String loadout)
    {
        if (loadout.equals("Maximise Power"))
        {
            EquipedGear empty = new EquipedGear();
            ArrayList<InventoryItem> inventory = comms.getAllInventory();

            // Starting from empty gear, the best armour and the best weapons are picked from the
            // whole inventory and returned as one list.
            ArrayList<InventoryItem> gear = comms.maximiseGearLight(empty, inventory);
            gear.addAll(comms.maximiseWeaponLight(empty, inventory));
            return (gear);
        }
        else
        {
            SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(mCtx);
            Set<String>loadout_itemIds = mpref.getStringSet(character_loadout_key + "_" + loadout, null);
            if (loadout_itemIds != null)
            {
                ArrayList<InventoryItem> loadoutItems = new ArrayList<>();
                ArrayList<InventoryItem> inventory = comms.getAllInventory();
                for (String itemId : loadout_itemIds)
                {
                    // Each stored id is matched against the current inventory through
                    // InventoryItem.equals on an item built from the id. Ids no longer in the
                    // inventory are silently dropped.
                    int index = inventory.indexOf(new InventoryItem(itemId));
                    if (index > -1)
                        loadoutItems.add(inventory.get(index));
                }
                return (loadoutItems);
            }
            else
                return (new ArrayList<InventoryItem>());
        }
    }

    public void saveLoadout(String loadout, ArrayList<InventoryItem>items)
    {
        // Saving under the built-in name does nothing, because its items are always computed.
        if (loadout.equals("Maximise Power"))
            return;

        SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(mCtx);

        Set<String>itemIds = new HashSet<>();
        for (InventoryItem item : items)
            itemIds.add(item.itemId);

        // The loadout's item ids and the updated name set are written in two separate edits, each
        // applied asynchronously.
        loadouts.add(loadout);
        mpref.edit().putStringSet(character_loadout_key + "_" + loadout, itemIds).apply();
        mpref.edit().putStringSet(character_loadout_key, loadouts).apply();
    }

    public void removeLoadout(String loadout)
    {
        // Only the name is dropped. The item-id set under the loadout's own key stays stored, and
        // saving the same name again overwrites it.
        loadouts.remove(loadout);
        SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        mpref.edit().putStringSet(character_loadout_key, loadouts).apply();
    }

    public void equipLoadout(String loadout)
    {
        new EquipLoadoutTask(loadout).execute();
    }

    private class EquipLoadoutTask extends AsyncTask<Void, Void, Integer> {
        String loadout;
        EquipLoadoutTask(String loadout)
        {
            this.loadout = loadout;
        }

        @Override
        protected Integer doInBackground(Void... nothing)
        {
            comms.logStatus("Transfering and equipping loadout " + loadout);

            ArrayList<InventoryItem> loadoutItems = getItemsForLoadout(loadout);

            ArrayList<InventoryItem> itemsToFreeUp = new ArrayList<>();
            // Items on another character or with a null characterId need moving in and will take a
            // slot. Items already on the current character do not.
            for (InventoryItem loadoutItem : loadoutItems)
            {
                if (loadoutItem.characterId != null)
                {
                    if (!loadoutItem.characterId.equals(comms.getCurrentCharacter().characterId))
                        itemsToFreeUp.add(loadoutItem);
                }
                else
                    itemsToFreeUp.add(loadoutItem);
            }

            Crashlytics.log(Log.DEBUG, TAG, "Freeing up space for loadout");
            // For each of these nine buckets, counts the incoming items and asks comms to clear
            // that many slots, passing the loadout items along. For example, two Primaries from
            // elsewhere and one Helmet already held give Primary 2 and Helmet 0.
            Hashes[] hashesToCheck = { Hashes.Primary, Hashes.Special, Hashes.Heavy,
                    Hashes.Ghost, Hashes.Helmet, Hashes.Gauntlets, Hashes.Chest, Hashes.Leg, Hashes.Class};
            for (Hashes hash : hashesToCheck) {
                int free = 0;
                for (InventoryItem theItem : itemsToFreeUp) {
                    if (theItem.bucketTypeHash == hash)
                        free++;
                }
                Crashlytics.log(Log.DEBUG, TAG, "Freeing up " + free + " spaces from " + ManifestManager.getInstance(mCtx).getBucketName(hash.getValue()));
                comms.freeUpSpaces(free, hash, loadoutItems);
                Crashlytics.log(Log.DEBUG, TAG, "Finished freeing up " + free + " spaces from " + ManifestManager.getInstance(mCtx).getBucketName(hash.getValue()));
            }

            ArrayList<InventoryItem>arrivedItems = new ArrayList<>();
            // Now move in stuff from the loadout
            for (InventoryItem loadoutItem : loadoutItems)
            {
                // Failed transfers are logged and left out, so only items that arrived are
                // considered for equipping.
                if (!comms.transferItem(false, loadoutItem))
                    Crashlytics.log(Log.DEBUG, TAG, "Failed to transfer " + loadoutItem.itemName);
                else
                    arrivedItems.add(loadoutItem);
            }

            EquipedGear emptyGear = new EquipedGear();
            // Best armour and weapons are chosen only among the arrived items, each starting from
            // a fresh empty EquipedGear.
            ArrayList<InventoryItem> newLoadoutGear = comms.maximiseGearLight(emptyGear, arrivedItems);
            ArrayList<InventoryItem> newLoadoutWeapons = comms.maximiseWeaponLight(new EquipedGear(), arrivedItems);
            // check if arrivedItems contains a ghost and add it to the loadout gear.
            for (InventoryItem loadoutItem : arrivedItems)
            {
                // Only a ghost that arrived is added. Only the first ghost is used.
                if (loadoutItem.bucketTypeHash == Hashes.Ghost)   // Ghost!
                {
                    newLoadoutGear.add(loadoutItem);
                    break;
                }
            }

            newLoadoutGear.addAll(newLoadoutWeapons);
            // Armour, at most one ghost, and weapons are equipped in a single call. The task
            // always returns 0, so onPostExecute always logs completion.
            comms.equipItems(newLoadoutGear);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                Crashlytics.log(Log.DEBUG, TAG, "equipLoadoutTask Complete");
            }
        }
    }


}
