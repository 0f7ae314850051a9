/*
 * Hosts a swipeable sequence of HelpFragment pages with a row of page indicator images.
 * onCreateView fixes the page count from the current user's state id, 6 pages for state 10 and 7
 * otherwise, and builds the indicator list to the same length, hiding the seventh indicator when
 * it is not used. The page change listener moves the highlighted indicator, and an optional start
 * page comes from the arguments bundle set by newInstance.
 */
package com.selronia.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selronia.app.R;
import com.selronia.app.activities.ParkingApp;

import java.util.ArrayList;

public class HelpPagerFragment extends MyFragment {

    /**
     * The number of help pages to show.
     */
    private static int NUM_PAGES = 7;

    private static final String PAGE = "page";
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private ParkingApp parkingApp;
    /**
     * Index i holds the indicator for page i, so its length must match NUM_PAGES.
     */
    private ArrayList<ImageView> indicators = new ArrayList<>();

    public static HelpPagerFragment newInstance(int page) {

        HelpPagerFragment fragment = new HelpPagerFragment();

        Bundle args = new Bundle();
        args.putInt(PAGE, page);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Marks the indicator at position as current and all others as default, so exactly one is
     * highlighted when position is within the list.
     */
    private void setIndicator(int position) {

        for(int i = 0; i < indicators.size();i++) {
            if(i == position)
                indicators.get(i).setImageDrawable(getResources().getDrawable(R.mipmap.ic_pageindicator_current));
            else
                indicators.get(i).setImageDrawable(getResources().getDrawable(R.mipmap.ic_pageindicator_default));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parkingApp = (ParkingApp) getActivity().getApplicationContext();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_help_pager, container, false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) root.findViewById(R.id.help_pager);

        // Must run before setAdapter, since the pager asks getCount when the adapter is attached.
        if(parkingApp.getCurrentUser().getUStateId() == 10) {
            NUM_PAGES = 6;
        } else {
            NUM_PAGES = 7;
        }

        // The child fragment manager keeps the page fragments nested inside this fragment.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A view made again for this fragment starts a new list.
        indicators.clear();
        indicators.add((ImageView) root.findViewById(R.id.indicator_1));
        indicators.add((ImageView) root.findViewById(R.id.indicator_2));
        indicators.add((ImageView) root.findViewById(R.id.indicator_3));
        indicators.add((ImageView) root.findViewById(R.id.indicator_4));
        indicators.add((ImageView) root.findViewById(R.id.indicator_5));
        indicators.add((ImageView) root.findViewById(R.id.indicator_6));


        // Example: state 10 gives six indicators for pages 0 to 5 and hides the seventh; any other
        // state adds the seventh for page 6.
        if(parkingApp.getCurrentUser().getUStateId() != 10) {
            indicators.add((ImageView) root.findViewById(R.id.indicator_7));
        } else {
            ImageView iv = (ImageView) root.findViewById(R.id.indicator_7);
            iv.setVisibility(View.GONE);
        }

        // Only the first indicator is highlighted at start; later changes come from setIndicator.
        indicators.get(0).setImageDrawable(getResources().getDrawable(R.mipmap.ic_pageindicator_current));

        if(getArguments() != null) {
            int page = getArguments().getInt(PAGE);
            // ViewPager clamps the requested page to the range the adapter reports, so page 6 for
            // a state-10 user opens page 5.
            mPager.setCurrentItem(page);
        }

        return root;
    }

    /**
     * A simple pager adapter that provides the HelpFragment pages in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager index becomes the HelpFragment position, so index 0 shows the welcome
            // page.
            return HelpFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
