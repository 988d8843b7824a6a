/*
 * Sorts a character's inventory items into named gear slots and sums their light values. The list
 * constructor picks items by bucket and transferStatus, and the copy constructor shares the same
 * item objects. Both run isValid only for its Crashlytics log. getInventory and the power-level
 * sums read the slots and skip empty ones, while the artefact slot is filled and printed but left
 * out of getInventory, the sums and the validity check.
 */
package com.raltarix.lightspeed.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class EquipedGear {
    public InventoryItem primary;
    public InventoryItem special;
    public InventoryItem heavy;

    public InventoryItem helmet;
    public InventoryItem gauntlets;
    public InventoryItem chest;
    public InventoryItem legs;
    public InventoryItem classItem;
    public InventoryItem artefact;


    /**
     * An empty list leaves every slot null, and isValid then logs "primary null".
     */
    public EquipedGear(ArrayList<InventoryItem> inventory)
    {
        for (InventoryItem item : inventory)
        {
            // Only transferStatus 1 or 3 fills a slot. A later item with the same bucket
            // overwrites an earlier one, and unmatched or unknown buckets are ignored.
            if (((item.transferStatus == 1) || (item.transferStatus == 3)) && item.bucketHash != null)
            {
                // bucketHash comes from Hashes.fromLong and is null for unknown buckets, hence the
                // null check above, since a switch on a null enum throws.
                switch (item.bucketHash)
                {
                    case Primary:
                        primary = item;
                        break;
                    case Special:
                        special = item;
                        break;
                    case Heavy:
                        heavy = item;
                        break;
                    case Helmet:
                        helmet = item;
                        break;
                    case Gauntlets:
                        gauntlets = item;
                        break;
                    case Chest:
                        chest = item;
                        break;
                    case Leg:
                        legs = item;
                        break;
                    case Class:
                        classItem = item;
                        break;
                    case Artefact:
                        artefact = item;
                        break;
                    // Buckets with no slot here, such as Ghost, Weapons or GeneralVault, are
                    // dropped.
                    default:
                        break;
                }
            }
        }

        // The return value is discarded: the call only logs the first empty slot, and the object
        // is built either way.
        isValid();
    }

    /**
     * Shallow copy: both gear objects point at the same InventoryItem instances, so a change to an
     * item shows through both.
     */
    public EquipedGear(EquipedGear otherGear) {
        primary = otherGear.primary;
        special = otherGear.special;
        heavy = otherGear.heavy;

        helmet = otherGear.helmet;
        gauntlets = otherGear.gauntlets;
        chest = otherGear.chest;
        legs = otherGear.legs;
        classItem = otherGear.classItem;
        artefact = otherGear.artefact;

        isValid();
    }

    /**
     * Leaves every slot null and logs nothing.
     */
    public EquipedGear()
    {
    }

    /**
     * Returns a new list with weapons first and then armor, skipping empty slots, so its size is 0
     * to 8.
     */
    public ArrayList<InventoryItem> getInventory()
    {
        ArrayList<InventoryItem> list = new ArrayList<>();

        if (primary != null) {
            list.add(primary);
        }

        if (special != null) {
            list.add(special);
        }

        if (heavy != null) {
            list.add(heavy);
        }

        if (helmet != null) {
            list.add(helmet);
        }

        if (gauntlets != null) {
            list.add(gauntlets);
        }

        if (chest != null) {
            list.add(chest);
        }

        if (legs != null) {
            list.add(legs);
        }

        if (classItem != null) {
            list.add(classItem);
        }

        return list;
    }

    /**
     * Totals the five armor slots, skipping empty slots and lightLevel -1 (no primary stat); it is
     * a sum, not an average. Example: helmet 300, gauntlets 305, chest 310, legs -1 and class item
     * 300 give 1215.
     */
    public int getGearPowerLevel()
    {
        int level = 0;

        if ((helmet != null) && (helmet.lightLevel > -1)) {
            level += helmet.lightLevel;
        }
        if ((gauntlets != null) && (gauntlets.lightLevel > -1)) {
            level += gauntlets.lightLevel;
        }
        if ((chest != null) && (chest.lightLevel > -1)) {
            level += chest.lightLevel;
        }
        if ((legs != null) && (legs.lightLevel > -1)) {
            level += legs.lightLevel;
        }
        if ((classItem != null) && (classItem.lightLevel > -1)) {
            level += classItem.lightLevel;
        }

        return level;
    }

    /**
     * Same rule for the three weapon slots: primary 310, special null and heavy 300 give 610.
     */
    public int getWeaponPowerLevel()
    {
        int level = 0;

        if ((primary != null) && (primary.lightLevel > -1)) {
            level += primary.lightLevel;
        }
        if ((special != null) && (special.lightLevel > -1)) {
            level += special.lightLevel;
        }
        if ((heavy != null) && (heavy.lightLevel > -1)) {
            level += heavy.lightLevel;
        }

        return level;
    }

    /**
     * Checks slots in a fixed order, logs only the first empty one and returns false; artefact is
     * not checked.
     */
    public boolean isValid()
    {
        if (primary == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"primary null");
            return false;
        }

        if (special == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"special null");
            return false;
        }

        if (heavy == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"heavy null");
            return false;
        }

        if (helmet == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"helmet null");
            return false;
        }

        if (gauntlets == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"gauntlets null");
            return false;
        }

        if (chest == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"chest null");
            return false;
        }

        if (legs == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"legs null");
            return false;
        }

        if (classItem == null) {
            Crashlytics.log(Log.ERROR, "EquipedGear" ,"class Item null");
            return false;
        }

        return true;
    }

    /**
     * Logs a warning when incomplete but still prints every filled slot as name(light), one per
     * line. The artefact line comes last with no newline, and a classified item shows
     * Integer.MAX_VALUE as its light.
     */
    @Override
    public String toString() {
        if (!isValid()) {
            Crashlytics.log(Log.WARN, "EquippedGear","Not fully equipped");
        }
        String all = "";

        if (primary != null) {
            all += "primary:" + primary.itemName + "(" + primary.lightLevel + ")\n";
        }
        if (special != null) {
            all += "special:" + special.itemName + "(" + special.lightLevel + ")\n";
        }
        if (heavy != null) {
            all += "heavy:" + heavy.itemName + "(" + heavy.lightLevel + ")\n";
        }
        if (helmet != null) {
            all += "helmet:" + helmet.itemName + "(" + helmet.lightLevel + ")\n";
        }
        if (gauntlets != null) {
            all += "gauntlets:" + gauntlets.itemName + "(" + gauntlets.lightLevel + ")\n";
        }
        if (chest != null) {
            all += "chest:" + chest.itemName + "(" + chest.lightLevel + ")\n";
        }
        if (legs != null) {
            all += "legs:" + legs.itemName + "(" + legs.lightLevel + ")\n";
        }
        if (classItem != null) {
            all += "classItem:" + classItem.itemName + "(" + classItem.lightLevel + ")\n";
        }
        if (artefact != null) {
            all += "artefact:" + artefact.itemName + "(" + artefact.lightLevel + ")";
        }

        return all;
    }
}
