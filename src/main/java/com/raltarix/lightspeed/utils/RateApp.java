/*
 * Counts launches in the "apprater" preferences and offers a three-button rating dialog. The
 * dialog is offered once at least three launches are counted and the zero-day wait since the first
 * launch has passed. "Rate" and "No, thanks" both set dontshowagain, after which launches are no
 * longer counted and no dialog appears; "Remind me later" only dismisses it. Rating opens the
 * store page for the package through a market: intent.
 */
package com.raltarix.lightspeed.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltarix.lightspeed.R;

public class RateApp {
    private static final String APP_TITLE = "Light Speed";
    private static final String APP_PNAME ="com.raltarix.lightspeed";
    /**
     * Zero, so the date test in canRate reduces to the current time being at or after the first
     * launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 0;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    /**
     * Shared by the click listeners; each showRateDialog call replaces it, so the buttons dismiss
     * the most recently created dialog.
     */
    private static Dialog dialog;

    /**
     * With trigger false, the launch is still counted but no dialog is shown.
     */
    public static void app_launched(Context mContext, boolean trigger) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded yet, so the current time is saved once and
        // kept.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        } //if

        // The counters are committed before canRate reads them, so this launch already counts.
        // "No, thanks" commits this same editor again later.
        editor.commit();

        // Wait at least n days before opening
        if (trigger) {
            if (canRate(mContext)) {
                showRateDialog(mContext, editor);
            } //if
        } //if
    }

    /**
     * Does not count a launch; it only shows the dialog if canRate allows. The editor is passed on
     * so "No, thanks" can save the opt-out.
     */
    public static void app_significantEvent(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if (canRate(mContext)) {
            showRateDialog(mContext, editor);
        }
    }

    public static boolean canRate(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // For example, the third app_launched call stores a count of 3, which passes this test.
        if (prefs.getLong("launch_count", 0) >= LAUNCHES_UNTIL_PROMPT) {
            long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            // The 1000L makes the product a long, so large day counts would not overflow int.
            long days = DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L;
            if (System.currentTimeMillis() >= date_firstLaunch + days) {
                return true;
            }
        } //if

        return false;
    }

    private static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        // Checks the opt-out again, because app_significantEvent calls this without checking
        // dontshowagain first.
        if (mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false)) { return ; }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Rate " + APP_TITLE);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tv = new TextView(mContext);
        tv.setText("If you have found " + APP_TITLE + " useful, please could you leave us a review?\n\nIt won't take more than a minute, and really makes a huge difference!");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        tv.setPadding(26, 20, 26, 30);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Rate " + APP_TITLE);
        b1.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        b1.setPadding(26, 10, 26, 10);
        b1.setBackgroundColor(Color.TRANSPARENT);
        b1.setTypeface(b1.getTypeface(), Typeface.BOLD);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateApp(mContext);
                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setPadding(26, 10, 26, 10);
        b2.setBackgroundColor(Color.TRANSPARENT);
        b2.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setPadding(26, 10, 26, 10);
        b3.setBackgroundColor(Color.TRANSPARENT);
        b3.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // Commits through the editor passed in; for app_launched that editor already
                    // holds the counters, which are written again along with the flag.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        builder.setView(ll);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the opt-out before opening the store, so the prompt stays off even if no app can open
     * the page.
     */
    public static void rateApp(Context mContext)
    {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        } //if

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ APP_PNAME));
        // Without an app store nothing can open the page.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
