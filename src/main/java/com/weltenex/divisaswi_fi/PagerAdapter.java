/*
 * Gives MainActivity's ViewPager a new fragment for each requested position. Position 0 gets
 * DivisasFragment, any other position gets AjustesFragment, and getCount fixes the pages at two.
 */
package com.weltenex.divisaswi_fi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of MainActivity's ViewPager, one per tab: 0 DivisasFragment, 1 AjustesFragment.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if(position == 0) {
            return new DivisasFragment();
        }
        return new AjustesFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
