/*
 * Hosts two tabbed child pages, inbox (RequestFragment) and sent (MySearchFragment), in a
 * LockableViewPager with setSwipeLocked(true). newInstance stores the starting page in the
 * arguments, and onCreateView applies it after the adapter is filled. On each later page change,
 * the shown child reloads its data through getData and only that child keeps an options menu.
 */
package com.selronia.app.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selronia.app.R;
import com.selronia.app.utils.LockableViewPager;

import java.util.ArrayList;
import java.util.List;

public class RequestPagerFragment extends MyFragment {

    private static final String PAGE = "page";
    ViewPagerAdapter adapter;
    private TabLayout tabLayout;
    private LockableViewPager mPager;

    /**
     * Gives the options menu to the page at pNewPosition alone, then makes the activity rebuild
     * its menu. Example: position 1 turns it off for the inbox page and on for the sent page.
     */
    private void invalidateFragmentMenus(int pNewPosition) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).setHasOptionsMenu(i == pNewPosition);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * page is an index in setupViewPager's order: 0 for inbox, 1 for sent.
     */
    public static RequestPagerFragment newInstance(int page) {
        RequestPagerFragment fragment = new RequestPagerFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViewPager(LockableViewPager viewPager) {
        // The order of adding fixes both the tab order and the page indices.
        adapter.addFragment(new RequestFragment(), getResources().getString(R.string.inbox));
        adapter.addFragment(new MySearchFragment(), getResources().getString(R.string.sent));

        viewPager.setAdapter(adapter);
        // Runs while the pager is still at its first item, before any PAGE argument is applied.
        invalidateFragmentMenus(viewPager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_request_pager, container, false);

        mPager = (LockableViewPager) rootView.findViewById(R.id.pager);
        mPager.setSwipeLocked(true);
        // The child fragment manager makes the pages belong to this fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        setupViewPager(mPager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(mPager);

        if (getArguments() != null) {
            int position = getArguments().getInt(PAGE);
            mPager.setCurrentItem(position);
        }

        // Registered after setCurrentItem, so the starting page does not trigger it.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // instantiateItem returns the fragment the FragmentManager already holds for this
                // position, which can differ from the adapter's stored instance, for example after
                // recreation.
                MyFragment f = (MyFragment)  adapter.instantiateItem(mPager, position);
                if(f instanceof RequestFragment){
                    ((RequestFragment)f).getData();
                }
                else if ( f instanceof MySearchFragment) {
                    ((MySearchFragment)f).getData();
                }

                invalidateFragmentMenus(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    /**
     * Holds fragments and titles in two parallel lists, where index i of each belongs to the same
     * page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its manager has no fragment yet for the
            // position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
