/*
 * Sets the given layout and then starts StepAds for this activity. This is an overload, not an
 * override, so a subclass must call it from its own onCreate.
 */
package com.garribex.wallpaper_s5.supers;

import android.app.ListActivity;
import android.os.Bundle;

import com.garribex.ads.StepAds;

public class SuperListActivity extends ListActivity {

    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        StepAds.init(this);
    }
}
