/*
 * Checks that owning the first tip SKU removes ads: with nothing owned, the upgrade manager
 * reports no purchase and the AdFragment banner is visible. Once the stub billing helper marks the
 * tip owned and a new manager is made, that manager reports a purchase, settings list the tip and
 * a newly added banner is gone.
 */
package com.raltarix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.raltarix.lightspeed.billingutils.IabHelper;
import com.raltarix.lightspeed.utils.AdFragment;
import com.raltarix.lightspeed.utils.UpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    private static View bannerAfterStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment at once, so its banner can be looked up straight after.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new AdFragment()).commitNow();
        Harness.idle();
        return activity.findViewById(R.id.adView);
    }

    @Test
    public void aTipTurnsTheAdsOff() throws Exception {
        Harness.resetSingletons();
        UpgradeManager upgrades = UpgradeManager.getInstance(Harness.app());
        assertFalse(upgrades.hasPurchase(UpgradeManager.UPGRADE_ANY));
        assertEquals(View.VISIBLE, bannerAfterStart().getVisibility());

        // The owned set is static in the stub helper, so it survives the singleton reset that
        // follows.
        IabHelper.markOwnedForTest(UpgradeManager.CONSUMABLE_TIP1);
        Harness.resetSingletons();
        upgrades = UpgradeManager.getInstance(Harness.app());
        Harness.idle();
        assertTrue(upgrades.hasPurchase(UpgradeManager.UPGRADE_ANY));
        assertTrue(new Settings().getPurchasedItems(Harness.app()).contains(UpgradeManager.CONSUMABLE_TIP1));
        assertEquals(View.GONE, bannerAfterStart().getVisibility());
    }
}
