/*
 * Robolectric tests for the data classes. They check that EquipedGear sorts items into slots and
 * sums light, and that Character and InventoryItem read the API's JSON, with InventoryItem also
 * using the shipped manifest. The last test covers Hashes lookups and RateLimiter waiting. Tests
 * that need the manifest reset the singletons through Harness first, so that a fresh
 * ManifestManager is built for the test app.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltarix.lightspeed.data.Character;
import com.raltarix.lightspeed.data.EquipedGear;
import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;
import com.raltarix.lightspeed.utils.ManifestManager;
import com.raltarix.lightspeed.utils.RateLimiter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Builds an item with only an id, a bucket, a transfer status and a light level, which is all
     * EquipedGear reads in the first test.
     */
    private static InventoryItem slot(String id, Hashes bucket, int transferStatus, int light) {
        InventoryItem item = new InventoryItem(id);
        item.bucketHash = bucket;
        item.transferStatus = transferStatus;
        item.lightLevel = light;
        return item;
    }

    @Test
    public void equipedGearFillsSlotsFromEquippedItemsAndSumsLight() {
        InventoryItem primary = slot("p", Hashes.Primary, 1, 300);
        InventoryItem special = slot("s", Hashes.Special, 3, 310);
        // Light -1 marks an unknown level. This item still fills the heavy slot but adds nothing
        // to the sums.
        InventoryItem heavy = slot("h", Hashes.Heavy, 1, -1);
        // With transferStatus 0 this heavy counts as not equipped, so it stays out of the set even
        // though its light of 400 is higher.
        InventoryItem unequippedHeavy = slot("h2", Hashes.Heavy, 0, 400);
        InventoryItem helmet = slot("he", Hashes.Helmet, 1, 280);
        InventoryItem chest = slot("c", Hashes.Chest, 1, 290);
        // A null bucket fits no slot, so its 500 light is left out of both sums and out of the
        // inventory.
        InventoryItem unknownBucket = slot("u", null, 1, 500);
        EquipedGear gear = new EquipedGear(new ArrayList<>(Arrays.asList(primary, special, heavy, unequippedHeavy, helmet, chest, unknownBucket)));

        assertEquals(heavy, gear.heavy);
        // 300 + 310 = 610; the heavy's -1 is not added.
        assertEquals(610, gear.getWeaponPowerLevel());
        // Helmet 280 + chest 290 = 570.
        assertEquals(570, gear.getGearPowerLevel());
        assertEquals(Arrays.asList(primary, special, heavy, helmet, chest), gear.getInventory());
        assertFalse(gear.isValid());
        // The copy constructor must keep the slots, so its text still begins with the primary
        // slot.
        assertTrue(new EquipedGear(gear).toString().startsWith("primary:"));
    }

    @Test
    public void characterParsesApiJson() throws JSONException {
        Character warlock = new Character(new JSONObject("{characterId:'7', light:305, genderType:1, classType:2,"
                + " levelProgression:{level:20}, emblemPath:'/e.jpg'}"), "Exo");
        assertEquals("7", warlock.characterId);
        assertEquals(305, warlock.powerLevel);
        assertEquals(20, warlock.characterLevel);
        assertEquals(2, warlock.dClass);
        // A relative emblem path gets the API host put in front of it, and a missing background
        // path stays null.
        assertEquals("https://www.bungie.net/e.jpg", warlock.emblemPath);
        assertNull(warlock.backgroundPath);

        // With most fields missing, light is still read, and race is expected null even though a
        // name is passed.
        Character broken = new Character(new JSONObject("{characterId:'8', light:300}"), "Human");
        assertEquals(300, broken.powerLevel);
        assertNull(broken.race);
    }

    @Test
    public void inventoryItemJoinsApiJsonWithTheShippedManifest() throws Exception {
        Harness.resetSingletons();
        ManifestManager manifest = ManifestManager.getInstance(Harness.app());
        // "Last Vigil", a kinetic hand cannon kept in the vault.
        JSONObject item = new JSONObject("{itemHash:3000332599, itemInstanceId:'42', bucketHash:138197802,"
                + " transferStatus:0, characterId:'5'}");
        InventoryItem parsed = new InventoryItem(item, new JSONObject("{primaryStat:{value:320},"
                + " damageTypeHash:1847026933, isEquipped:false, canEquip:true}"), manifest);

        assertEquals("Last Vigil", parsed.itemName);
        assertEquals("Hand Cannon", parsed.itemTypeName);
        // The item's bucketHash is the vault bucket, while bucketTypeHash is the slot the manifest
        // assigns.
        assertEquals(Hashes.GeneralVault, parsed.bucketHash);
        assertEquals(Hashes.Primary, parsed.bucketTypeHash);
        assertEquals(320, parsed.lightLevel);
        assertEquals("5", parsed.characterId);
        assertEquals(Hashes.Solar, parsed.damageTypeHash);
        assertTrue(parsed.damageTypeIconPath.endsWith("thermal_large.png"));
        // Equality goes by instance id alone, so a bare item with id 42 equals the fully parsed
        // one.
        assertEquals(parsed, new InventoryItem("42"));

        // Hashes that neither the manifest nor Hashes knows give a null name, icon and bucket, and
        // with no primaryStat the light is -1.
        InventoryItem unknown = new InventoryItem(new JSONObject("{itemHash:1, itemInstanceId:'43', bucketHash:5,"
                + " transferStatus:0}"), new JSONObject("{isEquipped:true, canEquip:true, damageTypeHash:9}"), manifest);
        assertNull(unknown.itemName);
        assertNull(unknown.damageTypeIconPath);
        assertNull(unknown.bucketHash);
        assertEquals(-1, unknown.lightLevel);
    }

    /**
     * An instance object without isEquipped or canEquip makes the constructor throw instead of
     * building a half-filled item.
     */
    @Test(expected = JSONException.class)
    public void inventoryItemWithoutInstanceStateIsRefused() throws Exception {
        Harness.resetSingletons();
        new InventoryItem(new JSONObject("{itemHash:1, itemInstanceId:'43', bucketHash:5, transferStatus:0}"),
                new JSONObject("{}"), ManifestManager.getInstance(Harness.app()));
    }

    @Test
    public void hashesLookUpBucketsAndRateLimiterWaitsWhenEmpty() {
        assertEquals(Hashes.Ghost, Hashes.fromLong(4023194814L));
        // An unknown value gives null instead of throwing.
        assertNull(Hashes.fromLong(12));
        assertTrue(Hashes.isMember(-1));

        RateLimiter limiter = new RateLimiter(4, 1);
        long start = System.currentTimeMillis();
        // Four calls use up this limiter's allowance, so the fifth has to wait; the test expects
        // that wait to be at least 200 ms.
        for (int i = 0; i < 5; i++) {
            limiter.makeCall();
        }
        assertTrue(System.currentTimeMillis() - start >= 200);
    }
}
