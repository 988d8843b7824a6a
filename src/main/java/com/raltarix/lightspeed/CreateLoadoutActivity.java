/*
 * Lets the user build a new named loadout or edit an existing one by tapping rows in a list of the
 * whole inventory. onCreate sets up the click handler and the section order, then loads any
 * existing loadout when editing. It then asks the Communicator to refresh the inventory, and the
 * callback builds the adapter and runs processItems. processItems flattens the inventory into
 * header rows and item rows, grouped by bucket label in a fixed order and sorted by light level
 * within each group. The adapter reads the shared items list to draw rows and the shared
 * selectedItems list to highlight them; savePressed and deletePressed pass that selection to
 * LoadoutsManager.
 */
package com.raltarix.lightspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.data.Hashes;
import com.raltarix.lightspeed.data.InventoryItem;
import com.raltarix.lightspeed.utils.LoadoutsManager;
import com.raltarix.lightspeed.utils.ManifestManager;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class CreateLoadoutActivity extends Activity {

    private static final String TAG = "lightspeed";
    private ListView listview;
    /**
     * Flat list of rows that the adapter shows by position: each section header is followed by
     * that section's items.
     */
    private ArrayList<ItemEntry> items = new ArrayList<>();
    /**
     * Items currently in the loadout; row clicks toggle entries here, and getView reads it to
     * highlight rows.
     */
    private ArrayList<InventoryItem> selectedItems = new ArrayList<>();
    private ItemAdapter adapter;
    /**
     * Bucket labels in display order, used by the section comparator; it must be filled before
     * processItems runs.
     */
    private ArrayList<String> bucketOrder;
    private Communicator comms;
    private LoadoutsManager loadoutsMgr;
    /**
     * Name of the loadout being edited, taken from the intent; it stays null when a new loadout is
     * being created.
     */
    private String loadoutToEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_create_loadout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
            getWindow().setExitTransition(slide);
        }
        // Registers this activity as the current one on the shared Communicator.
        comms = Communicator.getInstance(this);
        comms.currentActivity = this;
        // Without any characters there is nothing to build from, so the activity closes at once.
        if (comms.characters.size() > 0) {
            loadoutsMgr = LoadoutsManager.getInstance(this);
            listview = findViewById(R.id.listview);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Crashlytics.log(Log.DEBUG, "CreateLoadout", "Selected row " + position);
                    InventoryItem item = items.get(position).item;
                    // Header rows have a null item, so clicks on them do nothing. A second tap on
                    // a selected item removes it; otherwise the item is added only if
                    // validateSelection allows it.
                    if (item != null && selectedItems.indexOf(item) >= 0) {
                        selectedItems.remove(item);
                        adapter.notifyDataSetChanged();
                    } else if (item != null && validateSelection(item)) {
                        selectedItems.add(item);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // The order of this array sets the order of the sections in the list.
            Hashes[] hashValues = {
                    Hashes.Primary,
                    Hashes.Special,
                    Hashes.Heavy,
                    Hashes.Ghost,
                    Hashes.Helmet,
                    Hashes.Gauntlets,
                    Hashes.Chest,
                    Hashes.Leg,
                    Hashes.Class
            };

            bucketOrder = new ArrayList<>();
            for (Hashes bucket : hashValues) {
                String bucketName = comms.manifestMgr.getBucketName(bucket.getValue());
                bucketOrder.add(bucketName);
            }

            // The presence of this extra switches the screen into edit mode, which shows the
            // delete button and preloads the saved items and name.
            loadoutToEdit = getIntent().getStringExtra("loadout_name");
            if(loadoutToEdit == null) {
                findViewById(R.id.deleteBtn).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.deleteBtn).setVisibility(View.VISIBLE);
                selectedItems = loadoutsMgr.getItemsForLoadout(loadoutToEdit);
                EditText loadoutName = findViewById(R.id.loadoutNameTextField);
                loadoutName.setText(loadoutToEdit);
            }


            // The adapter and rows are built only after the inventory refresh calls back, so the
            // list shows fresh data.
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    adapter = new ItemAdapter(CreateLoadoutActivity.this);
                    listview.setAdapter(adapter);
                    processItems();
                }
            };

            comms.refreshInventory(callback);
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "characters array empty so going back to main activity");
            finish();
        }
    }

    /**
     * The delete button is only visible in edit mode, so loadoutToEdit is set here. The loadout is
     * removed only after the user confirms in the dialog.
     */
    public void deletePressed(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Delete Loadout?");
        alertDialog.setMessage("Are you sure you want to delete this loadout.");
        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadoutsMgr.removeLoadout(loadoutToEdit);
                close(null);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    /**
     * Saves only when at least one item is selected and the name field is filled in; otherwise it
     * shows a dialog and stays open.
     */
    public void savePressed(View view){
        Crashlytics.log(Log.DEBUG, TAG, "Loadout contains " + selectedItems.size());
        if (selectedItems.size() > 0) {
            for(InventoryItem item : selectedItems) {
                Crashlytics.log(Log.DEBUG, TAG, item.toString());
            }

            EditText loadoutName = findViewById(R.id.loadoutNameTextField);
            // Only an empty field is rejected; a name made only of spaces is passed on as it is.
            if(! loadoutName.getText().toString().equals("")) {
                loadoutsMgr.saveLoadout(loadoutName.getText().toString(), selectedItems);
                close(null);
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Loadout Name Missing");
                alertDialog.setMessage("Please enter a name for this loadout");
                alertDialog.setPositiveButton("OK", null);
                alertDialog.show();
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Loadout Empty");
            alertDialog.setMessage("Please select at least one item");
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }
    }

    /**
     * Counts the selected items that share the new item's bucket. The limit is six per bucket:
     * with six Primary items already chosen, count is 6 and greater than 5, so a seventh is
     * refused with a dialog.
     */
    private boolean validateSelection(InventoryItem item) {
        int count = 0;
        for(InventoryItem currentItem : selectedItems) {
            if(currentItem.bucketTypeHash == item.bucketTypeHash) {
                count += 1;
            }
        }
        if(count > 5) {
            String bucketName = ManifestManager.getInstance(CreateLoadoutActivity.this).getBucketName(item.bucketTypeHash.getValue());
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Too Many Items Selected");
            alertDialog.setMessage("You have already selected the maximum of 6 items allowed from the " + bucketName + " section");
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
            return false;
        } else {
            return true;
        }
    }

    private void processItems() {
        ArrayList<InventoryItem> inventory = comms.getAllInventory();
        // A new list is assigned rather than cleared; the adapter reads context.items on each
        // call, so it sees the new rows after the notify below.
        items = new ArrayList<>();


        // Need to Sort the inventory into Category and light sorted order
        Comparator<String> bucketComparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // The TreeMap uses this comparator for equality too. Labels sort by their position
                // in bucketOrder, and any label missing from bucketOrder gets -1; labels at the
                // same position sort by name, so each keeps its own group.
                int order = bucketOrder.indexOf(o1) - bucketOrder.indexOf(o2);
                // For example, with Primary at index 0 and Heavy at index 2, the result is 0 - 2 =
                // -2, so the Primary group comes first.
                return order != 0 ? order : o1.compareTo(o2);
            }
        };

        //Group the items
        Map<String, ArrayList<InventoryItem>> groupedItems = new TreeMap<>(bucketComparator);
        // Lookups and inserts on this TreeMap use bucketComparator, so labels are merged into a
        // group exactly when the comparator returns 0.
        for (InventoryItem item : inventory) {
            if (item.bucketTypeHash != null) {
                String label = comms.manifestMgr.getBucketName(item.bucketTypeHash.getValue());

                if (groupedItems.containsKey(label)) {
                    ArrayList<InventoryItem> itemList = groupedItems.get(label);
                    itemList.add(item);
                } else {
                    ArrayList<InventoryItem> itemList = new ArrayList<>();
                    itemList.add(item);
                    groupedItems.put(label, itemList);
                }
            } else {
                // Items without a bucket are logged and left out of the list, so they cannot be
                // selected.
                Crashlytics.log("Item does not have a bucketType: " + item.toString());
                Crashlytics.logException(new Exception("VaultActivity Error"));
            }
        }

        //Iterate though the group in order and sort the items in the section by light level
        for (Map.Entry<String, ArrayList<InventoryItem>> entry : groupedItems.entrySet()) {
            ItemEntry header = new ItemEntry();
            header.text = entry.getKey();
            items.add(header);
            // Sorts each group by light level, highest first: for o1 at 300 and o2 at 280, 280 -
            // 300 = -20, so o1 comes first.
            Collections.sort(entry.getValue(), new Comparator<InventoryItem>() {
                @Override
                public int compare(InventoryItem o1, InventoryItem o2) {
                    return (o2.lightLevel - o1.lightLevel);
                }
            });
            for (InventoryItem item : entry.getValue()) {
                ItemEntry itemEntry = new ItemEntry();
                itemEntry.item = item;
                items.add(itemEntry);
            }
        }

        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The view argument is ignored, so code can call this with null. On Lollipop and later it
     * plays the Slide exit transition set in onCreate.
     */
    public void close(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * One list row: text is set for a header and item for an inventory row. Two rows with items
     * are equal when their itemIds match; any other pair falls back to identity.
     */
    class ItemEntry {
        public String text;
        public InventoryItem item;


        @Override
        public int hashCode() {
            if (item != null)
                return item.itemId.hashCode();
            return super.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            ItemEntry other = (ItemEntry) o;
            if (item != null && other.item != null)
                return item.itemId.equals(other.item.itemId);
            return super.equals(o);
        }
    }

    /**
     * Builds each row from the activity's items and selectedItems lists, using the item's position
     * as its id.
     */
    class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;
        CreateLoadoutActivity context;

        public ItemAdapter(CreateLoadoutActivity activity) {
            context = activity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return context.items.size();
        }

        @Override
        public Object getItem(int i) {
            return context.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View vi, ViewGroup viewGroup) {
            final InventoryItem item = context.items.get(i).item;
            if (item != null) {
                // A recycled view is reused only if it has the id checked here; otherwise a fresh
                // equipment cell is inflated, so header views are not reused for items.
                if (vi == null || vi.findViewById(R.id.loadoutName) == null)
                    vi = inflater.inflate(R.layout.advisory_equipment_cell, null);

                TextView itemName = vi.findViewById(R.id.itemName);
                TextView lightLevel = vi.findViewById(R.id.lightLevel);
                TextView itemType = vi.findViewById(R.id.itemType);

                if (item.isEquipped) {
                    vi.setBackgroundColor(Color.parseColor("#40ffffff"));
                } else {
                    vi.setBackgroundColor(Color.parseColor("#19ffffff"));
                }

                itemName.setText(item.itemName);
                // A light level of -1 or below hides the number.
                if(item.lightLevel > -1) {
                    lightLevel.setText("" + item.lightLevel);
                    lightLevel.setVisibility(View.VISIBLE);
                } else {
                    lightLevel.setVisibility(View.GONE);
                }
                itemType.setText(item.itemTypeName);

                Picasso.with(context).load(item.iconPath).into((ImageView) vi.findViewById(R.id.icon));
                // Items with a damage icon color the light text by damage type, and any other type
                // leaves the color the view already had. Items without one get a teal,
                // star-prefixed light text, which replaces the plain number set above.
                if (item.damageTypeIconPath != null) {
                    Picasso.with(context).load(item.damageTypeIconPath).into((ImageView) vi.findViewById(R.id.damageIcon));
                    vi.findViewById(R.id.damageIcon).setVisibility(View.VISIBLE);
                    switch(item.damageTypeHash) {
                        case Arc:
                            lightLevel.setTextColor(Color.parseColor("#8bc0e4"));
                            break;
                        case Solar:
                            lightLevel.setTextColor(Color.parseColor("#f26e2b"));
                            break;
                        case Void:
                            lightLevel.setTextColor(Color.parseColor("#402666"));
                            break;
                        case Kinetic:
                            lightLevel.setTextColor(Color.WHITE);
                            break;
                    }
                } else {
                    vi.findViewById(R.id.damageIcon).setVisibility(View.GONE);
                    lightLevel.setTextColor(Color.parseColor("#29d2cc"));
                    lightLevel.setText("\u2726" + item.lightLevel);
                }

                // The emblem is hidden by default and shown only when the item's character is
                // found.
                ImageView characterView = vi.findViewById(R.id.characterIcon);
                characterView.setVisibility(View.GONE);
                if (item.characterId != null) {
                    com.raltarix.lightspeed.data.Character character = comms.getCharacter(item.characterId);
                    if (character != null) {
                        if (character.emblemPath != null) {
                            Picasso.with(context).load(character.emblemPath).into(characterView);
                        } else {
                            characterView.setImageResource(R.drawable.unknown_emblem);
                        }
                        characterView.setVisibility(View.VISIBLE);
                    }
                }

                // Selection shading takes priority over the equipped and unequipped shading set
                // earlier.
                if(selectedItems.indexOf(item) >= 0) {
                    vi.setBackgroundColor(Color.parseColor("#7029d2cc"));
                } else {
                    if (item.isEquipped) {
                        vi.setBackgroundColor(Color.parseColor("#40ffffff"));
                    } else {
                        vi.setBackgroundColor(Color.parseColor("#19ffffff"));
                    }
                }
            } else {
                // Header rows reuse the view only when it has the header text id, and they show
                // the label in upper case.
                if (vi == null || vi.findViewById(R.id.text) == null)
                    vi = inflater.inflate(R.layout.advisory_header, null);

                ((TextView) vi.findViewById(R.id.text)).setText(context.items.get(i).text.toUpperCase());
            }
            return vi;
        }
    }
}
