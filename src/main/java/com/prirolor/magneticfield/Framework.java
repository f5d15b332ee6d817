package com.prirolor.magneticfield;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by Back in place of finishing MainActivity. It closes the app's whole task.
 */
public class Framework extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
