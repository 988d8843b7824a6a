/*
 * Drives CreateLoadoutActivity and LoadoutsManager against one account served by a fresh
 * WebApiStandIn in each test. Each test loads the profile in loadAccount. Screen tests open the
 * screen through openScreen, with or without a loadout name, select rows with tap by item name and
 * push the save or delete button by its index. Results are read back from LoadoutsManager and from
 * the latest alert dialog. Other tests call LoadoutsManager directly to save, equip and build the
 * Maximise Power loadout, then look items up by name in the refreshed inventory.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;
import com.raltarix.lightspeed.utils.LoadoutsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadoutsTest {
    /**
     * Character id compared as a string with each item's characterId.
     */
    private static final String TITAN = "2305843009200000001";
    private Communicator comms;

    @Before
    public void loadAccount() throws Exception {
        Harness.startStandIn();
        comms = Harness.load();
    }

    /**
     * Scans the current inventory on each call, so a lookup after an equip sees the updated item;
     * the first exact name match wins and no match fails the test.
     */
    private InventoryItem named(String name) {
        for (InventoryItem item : comms.getAllInventory()) {
            if (name.equals(item.itemName)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> names(List<InventoryItem> items) {
        List<String> names = new ArrayList<>();
        for (InventoryItem item : items) {
            names.add(item.itemName);
        }
        return names;
    }

    /**
     * A null name opens the screen for a new loadout; the adapter may be set only after setup
     * returns, so the wait keeps tap from seeing an empty list.
     */
    private static CreateLoadoutActivity openScreen(String loadoutName) throws Exception {
        Intent intent = new Intent(Harness.app(), CreateLoadoutActivity.class).putExtra("loadout_name", loadoutName);
        CreateLoadoutActivity screen = Robolectric.buildActivity(CreateLoadoutActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        Harness.waitFor(() -> list.getAdapter() != null);
        return screen;
    }

    /**
     * Clicks every row whose item has the given name, in the order the names are passed; header
     * rows carry no item and are skipped.
     */
    private static void tap(CreateLoadoutActivity screen, String... itemNames) {
        ListView list = screen.findViewById(R.id.listview);
        for (String name : itemNames) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                CreateLoadoutActivity.ItemEntry entry = (CreateLoadoutActivity.ItemEntry) list.getAdapter().getItem(i);
                if (entry.item != null && name.equals(entry.item.itemName)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
    }

    /**
     * Buttons are found by their index among deleteBtn's siblings, so SAVE and DELETE depend on
     * the layout's child order.
     */
    private static void press(CreateLoadoutActivity screen, int button) {
        ((ViewGroup) screen.findViewById(R.id.deleteBtn).getParent()).getChildAt(button).performClick();
    }

    private static final int SAVE = 0;
    private static final int DELETE = 1;

    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void createListsItemsGroupedByBucketAndSavesTheSelection() throws Exception {
        CreateLoadoutActivity screen = openScreen(null);
        ListView list = screen.findViewById(R.id.listview);
        // Row 0 is the Kinetic Weapons header and row 1 the first item under it.
        CreateLoadoutActivity.ItemEntry first = (CreateLoadoutActivity.ItemEntry) list.getAdapter().getItem(0);
        CreateLoadoutActivity.ItemEntry best = (CreateLoadoutActivity.ItemEntry) list.getAdapter().getItem(1);
        assertEquals("Kinetic Weapons", first.text);
        assertEquals("Last Vigil", best.item.itemName);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.deleteBtn).getVisibility());

        tap(screen, "Last Vigil", "Rampart Helmet");
        ((EditText) screen.findViewById(R.id.loadoutNameTextField)).setText("Raid");
        press(screen, SAVE);

        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        // Maximise Power is listed ahead of any saved loadout.
        assertEquals(Arrays.asList("Maximise Power", "Raid"), loadouts.getLoadouts());
        // Compared as sets because the stored order of the items is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Last Vigil", "Rampart Helmet")), new HashSet<>(names(loadouts.getItemsForLoadout("Raid"))));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bucketsOutsideTheDisplayOrderEachGetTheirOwnHeader() throws Exception {
        // Rewrites the text 1498876634} inside the matching item's stored definition JSON, so each
        // rifle now carries another bucket's hash.
        String move = "UPDATE DestinyInventoryItemDefinition SET json = replace(json, ?, ?) WHERE json LIKE ?";
        comms.manifestMgr.myDataBase.execSQL(move, new Object[]{"1498876634}", Hashes.Artefact.getValue() + "}", "%\"Kinetic Rifle 1\"%"});
        comms.manifestMgr.myDataBase.execSQL(move, new Object[]{"1498876634}", Hashes.GeneralVault.getValue() + "}", "%\"Kinetic Rifle 2\"%"});

        ListView list = openScreen(null).findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        // The expected rows put the Artefact bucket first under an empty header and GeneralVault
        // next under General, each with its own header row.
        for (int i = 0; i < 4; i++) {
            CreateLoadoutActivity.ItemEntry entry = (CreateLoadoutActivity.ItemEntry) list.getAdapter().getItem(i);
            rows.add(entry.item == null ? entry.text : entry.item.itemName);
        }
        assertEquals(Arrays.asList("", "Kinetic Rifle 1", "General", "Kinetic Rifle 2"), rows);
    }

    @Test
    public void editShowsTheLoadoutAndSavesTheChange() throws Exception {
        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        loadouts.saveLoadout("Raid", new ArrayList<>(Arrays.asList(named("Last Vigil"))));

        CreateLoadoutActivity screen = openScreen("Raid");
        assertEquals("Raid", ((EditText) screen.findViewById(R.id.loadoutNameTextField)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteBtn).getVisibility());
        // Adds to the selection loaded from the saved loadout rather than replacing it.
        tap(screen, "Iron Plate");
        press(screen, SAVE);

        assertEquals(new HashSet<>(Arrays.asList("Last Vigil", "Iron Plate")), new HashSet<>(names(loadouts.getItemsForLoadout("Raid"))));
    }

    @Test
    public void deleteAsksThenRemovesTheLoadout() throws Exception {
        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        loadouts.saveLoadout("Raid", new ArrayList<>(Arrays.asList(named("Last Vigil"))));

        CreateLoadoutActivity screen = openScreen("Raid");
        press(screen, DELETE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted after the confirmation run before the checks.
        Harness.idle();

        assertEquals(Arrays.asList("Maximise Power"), loadouts.getLoadouts());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveRefusesAnEmptyLoadoutAnEmptyNameAndASeventhItemOfABucket() throws Exception {
        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        CreateLoadoutActivity screen = openScreen(null);

        // Steps in order: nothing selected gives Loadout Empty; one item with no name gives
        // Loadout Name Missing and saves nothing; Last Vigil plus five rifles makes six kinetic
        // items, so the sixth rifle, a seventh item, is refused and the saved loadout holds six.
        press(screen, SAVE);
        assertEquals("Loadout Empty", latestDialogTitle());

        tap(screen, "Last Vigil");
        press(screen, SAVE);
        assertEquals("Loadout Name Missing", latestDialogTitle());
        assertEquals(Arrays.asList("Maximise Power"), loadouts.getLoadouts());

        tap(screen, "Kinetic Rifle 1", "Kinetic Rifle 2", "Kinetic Rifle 3", "Kinetic Rifle 4", "Kinetic Rifle 5");
        tap(screen, "Kinetic Rifle 6");
        assertEquals("Too Many Items Selected", latestDialogTitle());
        ((EditText) screen.findViewById(R.id.loadoutNameTextField)).setText("Kinetic");
        press(screen, SAVE);
        assertEquals(6, loadouts.getItemsForLoadout("Kinetic").size());
        assertFalse(names(loadouts.getItemsForLoadout("Kinetic")).contains("Kinetic Rifle 6"));
    }

    @Test
    public void equipBringsItemsFromTheVaultAndAnotherCharacterIntoAFullBucket() throws Exception {
        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        loadouts.saveLoadout("Raid", new ArrayList<>(Arrays.asList(named("Last Vigil"), named("Static Charge"))));
        // The titan already holds ten kinetic weapons, so the equip has to clear room first.
        long titanKinetics = comms.getAllInventory().stream().filter(i -> TITAN.equals(i.characterId) && i.bucketHash == Hashes.Primary).count();
        assertEquals(10, titanKinetics);

        loadouts.equipLoadout("Raid");
        // Equipping runs in the background; the test waits until Static Charge reads as equipped.
        Harness.waitFor(() -> named("Static Charge").isEquipped);

        for (String name : new String[]{"Last Vigil", "Static Charge"}) {
            assertEquals(TITAN, named(name).characterId);
            assertTrue(named(name).isEquipped);
        }
        // A kinetic rifle with no character now sits in GeneralVault, which is how the full bucket
        // got room; Steadfast reaches the titan but stays unequipped.
        InventoryItem moved = comms.getAllInventory().stream()
                .filter(i -> i.itemName.startsWith("Kinetic Rifle") && i.characterId == null).findFirst().get();
        assertEquals(Hashes.GeneralVault, moved.bucketHash);
        assertEquals(TITAN, named("Steadfast").characterId);
        assertFalse(named("Steadfast").isEquipped);
    }

    @Test
    public void maximisePowerComesFirstAndHoldsTheBestGearTheCharacterCanUse() {
        LoadoutsManager loadouts = LoadoutsManager.getInstance(Harness.app());
        // The item order is checked exactly, not as a set.
        assertEquals("Maximise Power", loadouts.getLoadouts().get(0));
        assertEquals(Arrays.asList("Rampart Helmet", "Mountain Fists", "Iron Plate", "Bastion Leg Armor", "Bastion Titan Mark",
                "Last Vigil", "Static Charge", "Worldbreaker"), names(loadouts.getItemsForLoadout("Maximise Power")));
    }
}
