/*
 * Represents one inventory item by merging its JSON entry, its instance state and the static
 * manifest definition that ManifestManager returns for itemHash. Item values are required, and a
 * few instance stats are optional. Manifest problems are logged to Crashlytics and leave display
 * fields at their defaults. equals and hashCode use itemId alone, so the same item compares equal
 * across fetches.
 */
package com.raltarix.lightspeed.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.utils.ManifestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItem {
    public boolean canEquip;
    public boolean isEquipped;
    public int equipRequiredLevel = 0;
    /**
     * -1 means no primary stat, and EquipedGear sums skip it; Integer.MAX_VALUE marks a classified
     * item.
     */
    public int lightLevel = -1;
    public int tierType;
    public int classType;
    public String itemName;
    public String itemId;
    public String iconPath;
    public String itemTypeName;
    /**
     * Stays empty rather than null when the manifest gives no tier name.
     */
    public String tierTypeName = "";
    public String characterId;
    public String damageTypeIconPath;
    /**
     * Null when the bucket value matches no Hashes constant.
     */
    public Hashes bucketHash;
    public Hashes bucketTypeHash;
    /**
     * NONE until the instance supplies a damage type; fromLong can then set it to null for an
     * unknown value.
     */
    public Hashes damageTypeHash = Hashes.NONE;
    public int transferStatus;
    public long itemHash;

    /**
     * Placeholder without manifest data: bucket NONE fits no gear slot, and classType
     * UNIVERSAL fits every class.
     */
    public InventoryItem(String itemId) {
        this.itemId = itemId;
        itemHash = 0;
        transferStatus = 0;
        bucketHash = Hashes.NONE;
        itemName = "";
        tierType = 0;
        classType = DestinyClass.UNIVERSAL;
    }

    /**
     * item carries identity and bucket, instance the item's state. Missing required keys,
     * including isEquipped and canEquip, throw JSONException; manifest problems are only logged.
     */
    public InventoryItem(JSONObject item, JSONObject instance, ManifestManager manager) throws JSONException {
        // Stays null when the item JSON has no characterId.
        if (item.has("characterId")) {
            characterId = item.getString("characterId");
        }

        itemId = item.getString("itemInstanceId");
        itemHash = item.getLong("itemHash");
        transferStatus = item.getInt("transferStatus");
        bucketHash = Hashes.fromLong(item.getLong("bucketHash"));

        if (instance.has("primaryStat")) {
            lightLevel = instance.getJSONObject("primaryStat").getInt("value");
        }

        if (instance.has("equipRequiredLevel")) {
            equipRequiredLevel = instance.getInt("equipRequiredLevel");
        }

        if (instance.has("damageTypeHash")) {
            damageTypeHash = Hashes.fromLong(instance.getLong("damageTypeHash"));
            // Only these four damage types get an icon; any other value leaves damageTypeIconPath
            // null.
            if (damageTypeHash != null) switch (damageTypeHash) {
                case Arc:
                    damageTypeIconPath = "https://www.bungie.net/img/destiny_content/damage_types/destiny2/arc_large.png";
                    break;
                case Solar:
                    damageTypeIconPath = "https://www.bungie.net/img/destiny_content/damage_types/destiny2/thermal_large.png";
                    break;
                case Void:
                    damageTypeIconPath = "https://www.bungie.net/img/destiny_content/damage_types/destiny2/void_large.png";
                    break;
                case Kinetic:
                    damageTypeIconPath = "https://www.bungie.net/img/destiny_content/damage_types/destiny2/kinetic_large.png";
                    break;
                default:
                    break;
            }
        }

        isEquipped = instance.getBoolean("isEquipped");
        canEquip = instance.getBoolean("canEquip");

        // The lookup uses the definition hash, not the instance id, so every copy of the same item
        // reads one manifest entry.
        JSONObject manifest = manager.getItemManifest(itemHash);

        if (manifest != null) {
            try {
                JSONObject inventory = manifest.getJSONObject("inventory");
                // tierType is required: if it is missing, the catch below runs and no later
                // display field is read.
                tierType = inventory.getInt("tierType");
                if (inventory.has("tierTypeName")) {
                    tierTypeName = inventory.getString("tierTypeName");
                }

                if (inventory.has("bucketTypeHash")) {
                    bucketTypeHash = Hashes.fromLong(inventory.getLong("bucketTypeHash"));
                }

                JSONObject displayProperties = manifest.getJSONObject("displayProperties");
                itemName = displayProperties.getString("name");
                itemTypeName = manifest.getString("itemTypeDisplayName");
                iconPath = "https://www.bungie.net" + displayProperties.getString("icon");

                // Without classType the field stays 0, the same value as DestinyClass.TITAN, and
                // both JSON objects are logged.
                if (manifest.has("classType")) {
                    classType = manifest.getInt("classType");
                } else {
                    Crashlytics.log(Log.DEBUG, "LightSpeed", "classType missing from item:\n" + item.toString(2) + "\n" + instance.toString(2));
                    Crashlytics.logException(new Exception("ClassTypeMissing"));
                }

            } catch (JSONException e) {
                // Clears the type name so no partial value remains. itemName keeps whatever was
                // read before the failure, and the Classified check below relies on that.
                itemTypeName = "";
                // Classified items without a light value sort above everything else
                if ("Classified".equals(itemName) && lightLevel == -1) {
                    lightLevel = Integer.MAX_VALUE;
                }
            }
        } else {
            // With no manifest entry, itemName, itemTypeName and iconPath stay null, and tierType
            // and classType stay 0.
            Crashlytics.log(Log.DEBUG, "LightSpeed", "manifest missing from item:\n" + item.toString(2) + "\n" + instance.toString(2));
            Crashlytics.logException(new Exception("InventoryItemManifestMissing"));
        }
    }

    /**
     * Only itemId is compared, so objects from different fetches of one item are equal; hashCode
     * uses the same key.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameItem = false;

        if (object instanceof InventoryItem) {
            sameItem = itemId.equals(((InventoryItem) object).itemId);
        }

        return sameItem;
    }

    @Override
    public int hashCode() {
        return itemId.hashCode();
    }

    /**
     * Joins name, type, hash, instance id, bucket, owner and light into one line.
     */
    @Override
    public String toString() {
        return itemName + "(" + itemTypeName + "/" + itemHash + "/" + itemId + ") - itemBucket(" + bucketHash + ")" + ", character(" + characterId + "), light(" + lightLevel + ")";
    }
}
