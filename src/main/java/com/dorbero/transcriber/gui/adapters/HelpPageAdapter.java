/*
 * Supplies a pager with four help pages, each a HelpFragment made for its page index, 0 to 3.
 */
package com.dorbero.transcriber.gui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorbero.transcriber.gui.fragments.HelpFragment;

public class HelpPageAdapter extends FragmentPagerAdapter {
    public final static int PAGE_COUNT = 4;

    public HelpPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for that page.
        return HelpFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
