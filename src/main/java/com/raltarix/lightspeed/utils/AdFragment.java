/*
 * Shows a banner ad only once one has loaded, keeps it hidden otherwise, and retries a failed load
 * every 20 seconds until the fragment detaches. Attaching posts the ad request to the handler, and
 * the view and its listener are set up once the activity exists. No ad is requested when the
 * activity is gone or the user owns the "UPGRADE_ANY" purchase. Pause, resume and destroy are
 * passed on to the AdView.
 */
package com.raltarix.lightspeed.utils;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.raltarix.lightspeed.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment {

    private AdView mAdView;
    Handler timerHandler = new Handler();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdView = getView().findViewById(R.id.adView);
        // Hidden until onAdLoaded reports a filled ad, so an empty banner never takes up layout
        // space.
        mAdView.setVisibility(View.GONE);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Hides any ad shown before the failure and schedules requestAd again after 20,000
                // ms, so failures repeat every 20 seconds until one load succeeds or onDetach
                // cancels it.
                mAdView.setVisibility(View.GONE);
                // Retry after 20 seconds
                timerHandler.postDelayed(requestAd, 1000 * 20);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // requestAd uses mAdView, which is only assigned in onActivityCreated, so the load is
        // posted to the handler rather than run inline here.
        timerHandler.post(requestAd);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cancels any pending first request or retry so none fires for a detached fragment.
        timerHandler.removeCallbacks(requestAd);
    }

    Runnable requestAd = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            // Both checks must pass: a detached fragment has no activity, and a purchase of
            // "UPGRADE_ANY" turns ads off.
            if (activity != null)
                if (!UpgradeManager.getInstance(activity).hasPurchase("UPGRADE_ANY"))
                {
                    Crashlytics.log(Log.DEBUG, "AdsFragment", "Requesting new ad");
                    // The two listed devices receive test ads instead of live ones.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                            .addTestDevice("3FD4F9F12116D74064C5CA233CB5A0F3")
                            .build();
                    mAdView.loadAd(adRequest);
                }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }
}
