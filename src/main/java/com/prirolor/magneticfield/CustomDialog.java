/*
 * Shows a title-less rate dialog; both buttons share one click handler, which for the rate button
 * first opens a market link built from the activity's package name.
 */
package com.prirolor.magneticfield;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The rate dialog. Its rate button opens the store page, the other one only closes it.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    private Activity activity;

    public CustomDialog(Activity a, Context c) {
        super(c);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.dialog_rate).setOnClickListener(this);
        findViewById(R.id.dialog_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, (Uri.parse("market://details?id=" + activity.getPackageName())));
            // Starts the intent only if some app can handle it, so devices without a store don't
            // crash.
            if (intent.resolveActivity(activity.getPackageManager()) != null)
                activity.startActivity(intent);
        }
        // Reached by both buttons, so each click closes the dialog.
        dismiss();
    }
}
