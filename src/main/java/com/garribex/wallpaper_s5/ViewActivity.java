/*
 * Shows the wallpapers in a swipeable pager that opens on the wallpaper picked in the list, with a
 * page indicator bound to the same pager.
 */
package com.garribex.wallpaper_s5;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.PageIndicator;

public class ViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // FragmentAdapter lists the wallpapers in reverse
        int position = getIntent().getIntExtra(ListActivity.INTENT_EXTRA_ITEM_POSITION, 0);
        PageIndicator indicator = (PageIndicator) findViewById(R.id.indicator);
        // Mirrors the list position into a page. With 5 pages and position 1, the pager opens on 5
        // - 1 - 1 = 3. A missing extra gives position 0, which opens the last page.
        indicator.setViewPager(pager, adapter.getCount() - 1 - position);
    }
}
