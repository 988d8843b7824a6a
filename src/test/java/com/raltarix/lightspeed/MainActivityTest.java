/*
 * Checks MainActivity's main screen against the account served by WebApiStandIn: character badges,
 * loadout list, advisories and banner, switching character, equipping and editing a loadout, and
 * the status line when the server is down. Most tests call Harness.startStandIn first, then start
 * builds the activity and waits until at least one loadout is listed, which needs a reachable
 * server. The tests that stop the server at once cover screens that need no account: the tip menu
 * entry and the rate prompt, which counts launches across activity builds within one test.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltarix.lightspeed.data.Advisory;
import com.raltarix.lightspeed.data.DestinyClass;
import com.raltarix.lightspeed.data.InventoryItem;
import com.raltarix.lightspeed.utils.LoadoutsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Without a reachable server no loadout is listed and the wait fails after fifteen seconds.
     */
    private static ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView loadouts = controller.get().findViewById(R.id.loadouts);
        Harness.waitFor(() -> loadouts.getCount() > 0);
        return controller;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    private static List<String> loadouts(MainActivity main) {
        ListView list = main.findViewById(R.id.loadouts);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    @Test
    public void startShowsBadgesLoadoutsAdvisoriesAndTheBanner() throws Exception {
        Harness.startStandIn();
        MainActivity main = start().get();

        LinearLayout badges = main.findViewById(R.id.characters);
        assertEquals(3, badges.getChildCount());
        // The first badge is the Titan: class name, power 300, level 20 and race with gender.
        View titan = badges.getChildAt(0);
        assertEquals(Arrays.asList("Titan", "300", "Level 20", "Human Male"), Arrays.asList(text(titan, R.id.itemName),
                text(titan, R.id.powerLevel), text(titan, R.id.level), text(titan, R.id.raceGender)));
        assertEquals("Awoken Female", text(badges.getChildAt(1), R.id.raceGender));
        assertEquals(Arrays.asList("Maximise Power"), loadouts(main));

        ListView advisories = main.findViewById(R.id.advisories);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < advisories.getCount(); i++) {
            Advisory advisory = (Advisory) advisories.getItemAtPosition(i);
            // Equipment advisories are named by their item, the rest by their title.
            shown.add(advisory.type == Advisory.Type.EQUIPMENT ? advisory.item.itemName : advisory.title);
        }
        assertTrue(shown.contains("Rampart Helmet"));
        // Rampart Helmet is advised and Bastion Leg Armor is not, and the advice AdvisorManager
        // gives for light 300 closes the list.
        assertFalse(shown.contains("Bastion Leg Armor"));
        assertEquals("Ready for the raid", shown.get(shown.size() - 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void tappingABadgeSwitchesTheLoadouts() throws Exception {
        Harness.startStandIn();
        ActivityController<MainActivity> controller = start();
        LoadoutsManager.getInstance(Harness.app()).saveLoadout("Raid", Communicator.getInstance(Harness.app()).getAllInventory());
        // Pausing and resuming makes the activity read the saved Raid loadout.
        controller.pause().resume();
        assertEquals(Arrays.asList("Maximise Power", "Raid"), loadouts(controller.get()));

        ((ViewGroup) controller.get().findViewById(R.id.characters)).getChildAt(1).performClick();
        assertEquals(DestinyClass.HUNTER, Communicator.getInstance(Harness.app()).getCurrentCharacter().dClass);
        assertEquals(Arrays.asList("Maximise Power"), loadouts(controller.get()));
    }

    @Test
    public void tappingALoadoutEquipsItAndALongPressEditsIt() throws Exception {
        Harness.startStandIn();
        ActivityController<MainActivity> controller = start();
        Communicator comms = Communicator.getInstance(Harness.app());
        InventoryItem vigil = comms.getAllInventory().stream().filter(i -> "Last Vigil".equals(i.itemName)).findFirst().get();
        LoadoutsManager.getInstance(Harness.app()).saveLoadout("Raid", new ArrayList<>(Arrays.asList(vigil)));
        controller.pause().resume();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.loadouts);

        // Position 1 is Raid, since Maximise Power holds position 0; the status counts equipped
        // items against the loadout's size.
        list.performItemClick(null, 1, 1);
        Harness.waitFor(() -> status(main).equals("Equipped 1 of 1 items"));
        Harness.waitFor(() -> comms.getAllInventory().stream().anyMatch(i -> "Last Vigil".equals(i.itemName) && i.isEquipped));

        // The listener is called directly; its intent must open CreateLoadoutActivity with the
        // loadout's name.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateLoadoutActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Raid", edit.getStringExtra("loadout_name"));
    }

    @Test
    public void anUnreachableServerIsReportedOnTheStatusLine() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        // Stopping before the activity is built makes the first account load fail; the screen
        // stays open with no badges or loadouts.
        standIn.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.waitFor(() -> status(main).startsWith("Could not load the account"));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.characters)).getChildCount());
        assertEquals(0, ((ListView) main.findViewById(R.id.loadouts)).getCount());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aTipIsOfferedWithItsPriceAndEndsAsNotMade() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        standIn.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Menu item 3 is the tip entry; its title shows the product id and (...) for the price.
        assertEquals("Tip tip_consumable (...)", menu.findItem(3).getTitle().toString());

        shadowOf(main).clickMenuItem(3);
        // The tip flow ends without a purchase, which the status line reports.
        Harness.waitFor(() -> status(main).startsWith("No tip made"));
    }

    @Test
    public void theRatePromptShowsFromTheThirdLaunchUntilRated() throws Exception {
        WebApiStandIn standIn = Harness.startStandIn();
        standIn.stop();
        // Each setup counts as one launch; no dialog appears on the first two.
        for (int launch = 1; launch <= 2; launch++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        findButton(prompt.getWindow().getDecorView(), "Rate Light Speed").performClick();
        // The rate button opens the store page for the app's package.
        assertEquals("market://details?id=com.raltarix.lightspeed", shadowOf(third).getNextStartedActivity().getDataString());

        Robolectric.buildActivity(MainActivity.class).setup();
        // A fourth launch after rating shows no new dialog, so the latest is still the earlier
        // prompt.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Depth-first search through the view tree for a Button with exactly this text; returns null
     * when none matches.
     */
    private static View findButton(View view, String text) {
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
