/*
 * Keeps one shared in-app billing manager that loads the saved owned product ids from Settings,
 * starts billing setup and, once setup succeeds, queries the store for the six tip products
 * through its Handler. A successful query replaces the owned list, saves it back to Settings and
 * keeps the Inventory for price lookups, then consumes any owned consumable tips. A failed query
 * retries every 20 seconds. Purchases update the in-memory owned list and trigger another consume
 * pass; the calling Activity must forward its activity results through handleActivityResult so a
 * purchase can finish.
 */
package com.raltarix.lightspeed.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.Settings;
import com.raltarix.lightspeed.billingutils.IabHelper;
import com.raltarix.lightspeed.billingutils.IabResult;
import com.raltarix.lightspeed.billingutils.Inventory;
import com.raltarix.lightspeed.billingutils.Purchase;
import com.raltarix.lightspeed.billingutils.SkuDetails;

import java.util.ArrayList;
import java.util.Random;

public class UpgradeManager {
	private static final String TAG = "UpgradeManager";

	public static final String UPGRADE_ANY= "UPGRADE_ANY";
	public static final String UPGRADE_TIP1 ="upgrade_tip1";
	public static final String UPGRADE_TIP2 ="upgrade_tip2";
	public static final String UPGRADE_TIP3 ="upgrade_tip3";
	public static final String CONSUMABLE_TIP1 ="tip_consumable";
	public static final String CONSUMABLE_TIP2 ="bigtip_consumable";
	public static final String CONSUMABLE_TIP3 ="hugetip_consumable";

	private Context mCtx;
	private static UpgradeManager mInstance;
	IabHelper mHelper;

	/**
	 * Set only in the setup callback. Both runnables return early while it is false, so
	 * refreshInventory does nothing before setup finishes, and setup posts the first query itself.
	 */
	private boolean mHelperSetup = false;

	/**
	 * Loads the saved owned list first, so hasPurchase and canPurchase can answer before the store
	 * responds.
	 */
	private UpgradeManager(Context context){
		mCtx=context;
		
		Settings settings = new Settings();
		mPurchases = settings.getPurchasedItems(mCtx);

		mHelper = new IabHelper(mCtx, 
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Crashlytics.log(Log.DEBUG, TAG, "Problem setting up In-app Billing: " + result);
					return;
				}
				else{
					mHelperSetup = true;
					mHandler.post(queryInventory);
				}

			}
		});
	}
	/**
	 * The Context from the first call is kept for the life of the instance; Contexts passed in
	 * later calls are ignored.
	 */
	public static synchronized UpgradeManager getInstance(Context ctx){
		if (mInstance ==null)
			mInstance = new UpgradeManager(ctx);

		return mInstance;
	}
    
    public void refreshInventory() {
    	mHandler.post(queryInventory);
    }

	/**
	 * Created as a field during construction, so it posts to the looper of the thread that first
	 * calls getInstance.
	 */
	Handler mHandler = new Handler();
	Runnable queryInventory = new Runnable() {

		@Override
		public void run(){
			if (!mHelperSetup) {
				return;
			}

			ArrayList<String> skuList = new ArrayList<> ();
			skuList.add(UPGRADE_TIP1);
			skuList.add(UPGRADE_TIP2);
			skuList.add(UPGRADE_TIP3);

			skuList.add(CONSUMABLE_TIP1);
			skuList.add(CONSUMABLE_TIP2);
			skuList.add(CONSUMABLE_TIP3);
			try {
				// Passing true also fetches product details, which getPrice later reads. An
				// IllegalStateException means another async billing operation is running; this
				// query is then dropped, not retried.
				mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
			} catch (IllegalStateException e) {
				Crashlytics.log("Someone already Querying Inventory " + e.getMessage());
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Crashlytics.log(Log.DEBUG, TAG, "Inventory Queried");
			if (mHelper==null) return;

			if (result.isFailure()) {
				Crashlytics.log(Log.ERROR, TAG, "Error("+result.getResponse()+") querying IAB, trying again in 20 seconds");
				// Reposts itself every 20000 ms until a query succeeds.
				mHandler.postDelayed(queryInventory, 20000);
			}
			else
			{
				// Replaces the list rather than merging, so ids added by purchase are overwritten
				// by whatever the store reports.
				mPurchases = (ArrayList<String>) inventory.getAllOwnedSkus();

				Settings settings = new Settings();
				settings.setPurchasedItems(mPurchases, mCtx);
				
				mPriceList = inventory;
				mHandler.post(consumeConsumables);
			}
		}
	};

	Runnable consumeConsumables = new Runnable() {

		@Override
		public void run() {

			if (!mHelperSetup || mPriceList == null) return;

			// Only the three consumable ids are consumed; the upgrade ids stay owned. The consume
			// result is only logged.
			for (final String sku : new String[]{CONSUMABLE_TIP1, CONSUMABLE_TIP2, CONSUMABLE_TIP3}){
				Purchase purchase = mPriceList.getPurchase(sku);
				if (purchase !=null) {
					mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							Crashlytics.log(Log.DEBUG, TAG,"consuming sku: " + sku);
						}
					});
				}
			}

		}

	};

	private ArrayList<String> mPurchases = null;
	private Inventory mPriceList = null;

	public boolean hasPurchase (String key){
		PreferenceManager.getDefaultSharedPreferences(mCtx);

		// True when the key is already owned, or when the key is UPGRADE_ANY and anything is
		// owned. With owned ["upgrade_tip2"], upgrade_tip2 and UPGRADE_ANY give true, while
		// upgrade_tip1 gives false.
		if (!canPurchase(key)) //if we can't purchase, assume we have it already.
			return true;

		if (key.equals(UPGRADE_ANY) && mPurchases != null && mPurchases.size() > 0)
			return true;

		return false;
	}

	public boolean canPurchase (String key){
		if (mPurchases != null)	{
			return !mPurchases.contains(key);
		}
		else{
			// Gives purchase an empty list to append to.
			mPurchases = new ArrayList<>();
			return true;
		}
	}

	public String getPrice (String key){
		if (mPriceList != null){
			SkuDetails pDetails = mPriceList.getSkuDetails(key);
			if (pDetails != null) return pDetails.getPrice();
			Crashlytics.log(Log.ERROR, TAG, "Could not find in app purchase");
		}

		// Returned until an inventory has loaded, or when the id has no details.
		return "...";
	}

	public void purchase (final String upgradeKey, Activity context, final IabHelper.OnIabPurchaseFinishedListener listener){
		try{		
			Random rgen = new Random();  // Random number generator			

			// nextInt(65536) already gives 0 to 65535. handleActivityResult receives this same
			// code back.
			int reqId = Math.abs(rgen.nextInt(256 * 256)); //use a big number so it can't ever be a result code

			mHelper.launchPurchaseFlow(context, upgradeKey, reqId, new IabHelper.OnIabPurchaseFinishedListener() 
			{
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					// Clears IabHelper's busy flag so the consume pass posted below can start
					// another async operation.
					mHelper.flagEndAsync();

					Crashlytics.log(Log.DEBUG, TAG, "Purchase flow finished");
					if (result.isSuccess())  {
						Crashlytics.log(Log.DEBUG, TAG, "Purchase successful");
						// Kept in memory only; Settings is written at the next successful
						// inventory query.
						mPurchases.add(upgradeKey);
					}
					else if (result.getResponse()==7) { // item already owned
						Crashlytics.log(Log.DEBUG, TAG, "Purchase already owned");
						if (!mPurchases.contains(upgradeKey))
							mPurchases.add(upgradeKey);
					}
					else {
						Crashlytics.log(Log.DEBUG, TAG, "Purchase canceled or failed");
					}

					if (listener != null) listener.onIabPurchaseFinished(result, info);

					// Consumes the consumables found in the last queried Inventory.
					mHandler.post(consumeConsumables);
				}						
			});	
		}
		catch (IllegalStateException e)
		{
			//it's not really illegal, it was just still processing something
			mHelper.flagEndAsync();
			// Clears the busy flag, then starts the launch again with the same arguments.
			purchase(upgradeKey,context, listener);			
		}		
	}

	public void consumeAllPurchases(){
	}

	/**
	 * Call this from the Activity's onActivityResult. It returns whether the request belonged to
	 * the billing flow, so the Activity knows whether to handle the result itself.
	 */
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data){
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
