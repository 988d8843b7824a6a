/*
 * Builds the start screen around the shared Communicator and acts as its CommunicatorDelegate, so
 * status lines and advisories from Communicator arrive here. onCreate registers the activity with
 * Communicator before the first profile load, because Communicator delivers advisories only to a
 * registered delegate. Character badges and loadouts are drawn only once that load has produced
 * characters. Choosing a badge makes that character current, reloads its loadouts and loads the
 * profile again, so the advisories are worked out for the new character. The options menu and
 * onActivityResult hand tip purchases to UpgradeManager.
 */
package com.raltarix.lightspeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.billingutils.IabHelper;
import com.raltarix.lightspeed.billingutils.IabResult;
import com.raltarix.lightspeed.billingutils.Purchase;
import com.raltarix.lightspeed.data.Advisory;
import com.raltarix.lightspeed.data.Character;
import com.raltarix.lightspeed.utils.LoadoutsManager;
import com.raltarix.lightspeed.utils.RateApp;
import com.raltarix.lightspeed.utils.UpgradeManager;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * The start screen: one badge per character, the current character's loadouts, the advisories, a
 * status line and the ad banner. Tapping a loadout equips it, a long press edits it.
 */
public class MainActivity extends Activity implements CommunicatorDelegate {
    /**
     * The position in this array is also the menu item id, which onOptionsItemSelected uses to
     * pick the SKU.
     */
    private static final String[] TIPS = {UpgradeManager.UPGRADE_TIP1, UpgradeManager.UPGRADE_TIP2, UpgradeManager.UPGRADE_TIP3,
            UpgradeManager.CONSUMABLE_TIP1, UpgradeManager.CONSUMABLE_TIP2, UpgradeManager.CONSUMABLE_TIP3};
    private Communicator comms;
    /**
     * Stays null until the first load finds a character; showLoadouts checks for this.
     */
    private LoadoutsManager loadoutsMgr;
    private ArrayAdapter<String> loadoutsAdapter;
    private AdvisoryAdapter advisoryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        RateApp.app_launched(this, true);
        UpgradeManager.getInstance(this);

        // The Communicator is a process-wide singleton, so its characters and current character
        // outlive this activity.
        comms = Communicator.getInstance(this);
        // Set before refreshInventory, because Communicator posts status lines and advisories only
        // while currentActivity is a CommunicatorDelegate.
        comms.currentActivity = this;

        loadoutsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView loadouts = findViewById(R.id.loadouts);
        loadouts.setAdapter(loadoutsAdapter);
        loadouts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds loadout names, so the tapped name selects the loadout to
                // equip.
                loadoutsMgr.equipLoadout(loadoutsAdapter.getItem(position));
            }
        });
        loadouts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, CreateLoadoutActivity.class)
                        .putExtra("loadout_name", loadoutsAdapter.getItem(position)));
                return true;
            }
        });
        advisoryAdapter = new AdvisoryAdapter();
        ((ListView) findViewById(R.id.advisories)).setAdapter(advisoryAdapter);

        // Communicator runs the callback on the main thread whether or not the load worked, so an
        // empty characters list here means the load failed or the account has none.
        comms.refreshInventory(new Runnable() {
            @Override
            public void run() {
                if (comms.characters.size() > 0) {
                    // Created only once characters exist; until then the list stays empty, so the
                    // click listeners above can't run with a null manager.
                    loadoutsMgr = LoadoutsManager.getInstance(MainActivity.this);
                    showCharacters();
                    showLoadouts();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have taken the status and changed the loadouts meanwhile.
        comms.currentActivity = this;
        showLoadouts();
    }

    private void showCharacters() {
        LinearLayout badges = findViewById(R.id.characters);
        badges.removeAllViews();
        for (final Character character : comms.characters) {
            View badge = getLayoutInflater().inflate(R.layout.character_badge, badges, false);
            CharacterBadgeController.populateView(this, badge, character);
            // Compared by reference. This works after a reload because Communicator updates known
            // characters in place, and getCurrentCharacter falls back to the first character.
            badge.setAlpha(character == comms.getCurrentCharacter() ? 1f : 0.5f);
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order matters: the loadouts are reloaded for the new current character
                    // before they are shown again.
                    comms.setCurrentCharacter(character);
                    loadoutsMgr.reloadLoadouts();
                    showCharacters();
                    showLoadouts();
                    // Loads the profile again so that the advisories are worked out for the newly
                    // current character; null means nothing runs afterwards.
                    comms.refreshInventory(null);
                }
            });
            badges.addView(badge);
        }
    }

    private void showLoadouts() {
        if (loadoutsMgr != null) {
            loadoutsAdapter.clear();
            loadoutsAdapter.addAll(loadoutsMgr.getLoadouts());
        }
    }

    public void newLoadout(View view) {
        startActivity(new Intent(this, CreateLoadoutActivity.class));
    }

    @Override
    public void statusReport(String status) {
        ((TextView) findViewById(R.id.status)).setText(status);
    }

    @Override
    public void advisories(ArrayList<Advisory> adv) {
        advisoryAdapter.clear();
        advisoryAdapter.addAll(adv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UpgradeManager upgrades = UpgradeManager.getInstance(this);
        for (int i = 0; i < TIPS.length; i++) {
            // The id and order are both i, so the menu order follows TIPS.
            menu.add(Menu.NONE, i, i, "Tip " + TIPS[i] + " (" + upgrades.getPrice(TIPS[i]) + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // getItemId is the TIPS index set in onCreateOptionsMenu.
        UpgradeManager.getInstance(this).purchase(TIPS[item.getItemId()], this, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                statusReport(result.isSuccess() ? "Thank you for the tip!" : "No tip made: " + result);
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // UpgradeManager looks at the result first; only when it returns false does the default
        // handling run.
        if (!UpgradeManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Equipment advisories show the item to equip; game-play ones their title and text.
     */
    private class AdvisoryAdapter extends ArrayAdapter<Advisory> {
        /**
         * The resource id is 0 because getView inflates its own layout for each type.
         */
        AdvisoryAdapter() {
            super(MainActivity.this, 0, new ArrayList<Advisory>());
        }

        @Override
        public int getViewTypeCount() {
            // There are two layouts, so ListView recycles a view only for rows of the same type.
            // Each Advisory.type must be 0 or 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Recycling relies on this: a view passed back into getView was inflated for the same
            // type, so it has the ids that branch looks up.
            return getItem(position).type;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Advisory advisory = getItem(position);
            if (advisory.type == Advisory.Type.EQUIPMENT) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.advisory_equipment_cell, parent, false);
                }
                ((TextView) view.findViewById(R.id.itemName)).setText("Equip " + advisory.item.itemName);
                ((TextView) view.findViewById(R.id.itemType)).setText(advisory.item.itemTypeName);
                ((TextView) view.findViewById(R.id.lightLevel)).setText("" + advisory.item.lightLevel);
                // Picasso loads the icon in the background and places it into the recycled
                // ImageView.
                Picasso.with(getContext()).load(advisory.item.iconPath).into((ImageView) view.findViewById(R.id.icon));
            } else {
                if (view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(advisory.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(advisory.text);
            }
            return view;
        }
    }
}
