/*
 * Pages through the files listed in the "wallpaper" asset folder in reverse listing order,
 * building a ViewFragment for each file name and labelling the pages with a countdown number.
 */
package com.garribex.wallpaper_s5;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.io.IOException;

class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    
	String[] bitaqatArr;
    private Context mContext;
    
    public FragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        try {
        	bitaqatArr = mContext.getAssets().list("wallpaper");
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 maps to the last listed file; with 5 files, position 0 gets index 4 and title
        // "5", and position 4 gets index 0 and title "1".
        return ViewFragment.newInstance(bitaqatArr[bitaqatArr.length - 1 - position]);
    }

    @Override
    public int getCount() {
        return bitaqatArr.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return String.valueOf(bitaqatArr.length - position);
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }
}
