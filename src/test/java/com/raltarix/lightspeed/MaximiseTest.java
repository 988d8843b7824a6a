/*
 * Calls Communicator's maximiseGearLight and maximiseWeaponLight on hand-built items with a Titan
 * as the current character. Each test checks which item each slot gets and what EquipedGear
 * records. Items differ only in bucket, class, tier and light, so each case isolates one selection
 * rule.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarix.lightspeed.data.Character;
import com.raltarix.lightspeed.data.DestinyClass;
import com.raltarix.lightspeed.data.EquipedGear;
import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MaximiseTest {
    private Communicator comms;

    @Before
    public void titanIsCurrent() throws Exception {
        Harness.startStandIn();
        comms = Communicator.getInstance(Harness.app());
        comms.characters.add(new Character(new JSONObject("{characterId:'1', light:300, genderType:0, classType:0,"
                + " levelProgression:{level:20}}"), "Human"));
    }

    /**
     * Sets only the fields the selection reads; tier 6 marks an exotic in these tests.
     */
    private static InventoryItem item(String id, Hashes bucket, int classType, int tierType, int light) {
        InventoryItem item = new InventoryItem(id);
        item.bucketTypeHash = bucket;
        item.classType = classType;
        item.tierType = tierType;
        item.lightLevel = light;
        return item;
    }

    @Test
    public void armourTakesHighestLightOfTheClassWithOneExotic() {
        InventoryItem helmet = item("helmet", Hashes.Helmet, DestinyClass.TITAN, 5, 300);
        InventoryItem hunterHelmet = item("hunterHelmet", Hashes.Helmet, DestinyClass.HUNTER, 5, 330);
        InventoryItem exoticHelmet = item("exoticHelmet", Hashes.Helmet, DestinyClass.TITAN, 6, 310);
        InventoryItem chest = item("chest", Hashes.Chest, DestinyClass.TITAN, 5, 290);
        InventoryItem lowChest = item("lowChest", Hashes.Chest, DestinyClass.UNIVERSAL, 5, 280);
        InventoryItem exoticChest = item("exoticChest", Hashes.Chest, DestinyClass.TITAN, 6, 305);
        InventoryItem legs = item("legs", Hashes.Leg, DestinyClass.UNIVERSAL, 4, 250);
        InventoryItem weapon = item("weapon", Hashes.Primary, DestinyClass.UNIVERSAL, 5, 400);

        EquipedGear gear = new EquipedGear();
        // hunterHelmet has the most light but the wrong class; lowChest is universal but lower
        // than chest; legs are tier 4 yet the only leg item; the weapon is not armour and is left
        // out.
        ArrayList<InventoryItem> best = comms.maximiseGearLight(gear, new ArrayList<>(Arrays.asList(
                helmet, hunterHelmet, exoticHelmet, lowChest, chest, exoticChest, legs, weapon)));

        // The exotic chest adds 15, the exotic helmet 10: only the chest's exotic is taken.
        assertEquals(Arrays.asList(helmet, exoticChest, legs), best);
        assertEquals(helmet, gear.helmet);
        assertEquals(exoticChest, gear.chest);
        // No gauntlets were offered, so that slot stays null.
        assertNull(gear.gauntlets);
        // Weapons are not slotted by the armour pass.
        assertNull(gear.primary);
    }

    @Test
    public void weaponsTakeAnExoticOnlyWhereItAddsLight() {
        InventoryItem kinetic = item("kinetic", Hashes.Primary, DestinyClass.UNIVERSAL, 5, 320);
        InventoryItem exoticKinetic = item("exoticKinetic", Hashes.Primary, DestinyClass.UNIVERSAL, 6, 300);
        InventoryItem exoticHeavy = item("exoticHeavy", Hashes.Heavy, DestinyClass.UNIVERSAL, 6, 280);
        InventoryItem exoticEnergy = item("exoticEnergy", Hashes.Special, DestinyClass.UNIVERSAL, 6, 290);
        InventoryItem energy = item("energy", Hashes.Special, DestinyClass.UNIVERSAL, 5, 295);

        EquipedGear gear = new EquipedGear();
        // Worked numbers: kinetic 320 beats exoticKinetic 300, energy 295 beats exoticEnergy 290,
        // and exoticHeavy 280 is the only heavy weapon.
        ArrayList<InventoryItem> best = comms.maximiseWeaponLight(gear, new ArrayList<>(Arrays.asList(
                kinetic, exoticKinetic, exoticHeavy, exoticEnergy, energy)));

        // With no other heavy weapon its exotic fills the empty slot; the energy exotic is lower.
        assertEquals(Arrays.asList(kinetic, energy, exoticHeavy), best);
        assertEquals(exoticHeavy, gear.heavy);
    }
}
