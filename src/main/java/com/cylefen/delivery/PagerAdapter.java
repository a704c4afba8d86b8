/*
 * Supplies the pages of a tab pager: position 0 gets a new InTrckFragment, any other position gets
 * a new OutTrckFragment, and the page count is whatever number the caller passed in.
 */
package com.cylefen.delivery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The two tabs of TabTrckFragment: page 0 lists received parcels, page 1 delivered ones.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment, and FragmentStatePagerAdapter itself keeps and
        // restores the state of pages that leave the screen.
        if (position == 0) {
            return new InTrckFragment();
        }
        return new OutTrckFragment();
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
