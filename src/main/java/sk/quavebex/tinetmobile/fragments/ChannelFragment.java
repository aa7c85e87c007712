/*
 * Hosts a tabbed pager of channel groups built from the static channel lists on MainActivity, with
 * a progress bar shown until setupList swaps it for the pager. The pager always has a TV tab, then
 * one tab each for radio, camera and own channels only when that list has entries, each tab a
 * ChannelListFragment told its group through mode. Once the tabs exist, showChannel takes the
 * pending channelIdNotification from MainActivity, selects the tab of the group holding that id
 * and passes the id to that tab as a click.
 */
package sk.quavebex.tinetmobile.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import sk.quavebex.tinetmobile.MainActivity;
import sk.quavebex.tinetmobile.R;
import sk.quavebex.tinetmobile.data.ChannelBigAdapter;

public class ChannelFragment extends Fragment {

    /**
     * Read only in onCreateView here; when true the spinner is hidden instead of left running.
     */
    public boolean disconnected = false;
    /**
     * Starts true; onCreateView builds the tabs only while it is true and all lists are loaded.
     */
    public boolean setupList = true;
    public ChannelBigAdapter adapter;
    public ViewPagerAdapter pagerAdapter;
    public ProgressBar progressBar;
    private View rootView;
    private ViewPager viewPager;
    private RelativeLayout pagerLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        pagerLayout = (RelativeLayout) rootView.findViewById(R.id.pager_layout);

        if (setupList) {
            // All four lists must be non-null before tabs are built, since setupViewPager reads
            // the size of three of them; if any is null the progress bar is left showing and
            // setupList has to be called later.
            if (MainActivity.channelsTv != null && MainActivity.channelsRadio != null
                    && MainActivity.channelsCam != null && MainActivity.channelsOwn != null) {
                setupList();
            }
        }
        // INVISIBLE hides the spinner but keeps its space in the layout.
        if (disconnected) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    /**
     * Uses the views found in onCreateView, so it must not run before that, and it needs all four
     * static lists to be non-null.
     */
    public void setupList() {
        progressBar.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        setupViewPager(viewPager);
        setupList = true;
    }

    public void setupViewPager(ViewPager viewPager) {
        // The same adapter instance is kept across rebuilds; clear() drops the old tabs so a
        // second build does not append to the first.
        if (pagerAdapter == null) {
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        } else {
            pagerAdapter.clear();
        }

        // TV always gets a tab even when empty, so tab 0 is always TV and later tabs follow radio,
        // camera, own with empty groups skipped; e.g. no radio but some cameras gives TV at 0 and
        // camera at 1.
        ChannelListFragment frag = new ChannelListFragment();
        // mode uses the same group codes that findChannel returns: 0 TV, 1 radio, 2 camera, 3 own.
        frag.mode = 0;
        pagerAdapter.addFrag(frag, getString(R.string.tv));

        if (MainActivity.channelsRadio.size() > 0) {
            frag = new ChannelListFragment();
            frag.mode = 1;
            pagerAdapter.addFrag(frag, getString(R.string.radio));
        }
        if (MainActivity.channelsCam.size() > 0) {
            frag = new ChannelListFragment();
            frag.mode = 2;
            pagerAdapter.addFrag(frag, getString(R.string.camera));
        }
        if (MainActivity.channelsOwn.size() > 0) {
            frag = new ChannelListFragment();
            frag.mode = 3;
            pagerAdapter.addFrag(frag, getString(R.string.my_channels));
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);
        // Runs last, after the tabs exist, so the pending channel's tab can be found.
        showChannel();
    }

    public void refreshChannels() {
        pagerLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // progressBar is null until onCreateView runs, so this call does nothing before the view
        // exists.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The pending id is cleared only after it is found in some group, so an id that is in no list
     * stays set on MainActivity.
     */
    public void showChannel() {
        if (((MainActivity) getActivity()).channelIdNotification != null) {
            Log.i("ChannelId", "Not null");
            int group = findChannel();
            if (group != -1) {
                // groups without channels have no tab, so the tab is found by its group
                int tab = 0;
                // The loop stops because findChannel only returns a group whose list has an entry,
                // and every such group has a tab.
                while (((ChannelListFragment) pagerAdapter.getItem(tab)).mode != group) {
                    tab++;
                }
                viewPager.setCurrentItem(tab);
                ChannelListFragment fragment = (ChannelListFragment) pagerAdapter.getItem(tab);
                fragment.itemClick(((MainActivity) getActivity()).channelIdNotification);
                ((MainActivity) getActivity()).channelIdNotification = null;
            }
        } else {
            Log.i("ChannelId", "null");
        }

    }

    /**
     * Searches TV, radio, camera, then own and returns the code of the first group holding
     * channelIdNotification, or -1; e.g. an id in both radio and own yields 1. Needs
     * channelIdNotification non-null, which showChannel checks first.
     */
    public int findChannel() {
        int i;

        for (i = 0; i < MainActivity.channelsTv.size(); i++) {
            if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsTv.get(i).content_id)) {
                return 0;
            }
        }
        for (i = 0; i < MainActivity.channelsRadio.size(); i++) {
            if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsRadio.get(i).content_id)) {
                return 1;
            }
        }
        for (i = 0; i < MainActivity.channelsCam.size(); i++) {
            if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsCam.get(i).content_id)) {
                return 2;
            }
        }
        for (i = 0; i < MainActivity.channelsOwn.size(); i++) {
            if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsOwn.get(i).content_id)) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * Holds tab fragments and titles in two parallel lists indexed by tab position; addFrag
     * appends to both so they stay equal in length. The page-change callbacks have empty bodies.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<ChannelListFragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int i) {
            return mFragmentList.get(i);
        }

        void addFrag(ChannelListFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        void clear() {
            // New lists replace the old ones, so getCount drops to zero until addFrag runs again.
            mFragmentList = new ArrayList<>();
            mFragmentTitleList = new ArrayList<>();
        }
    }

}
