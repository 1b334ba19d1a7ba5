/*
 * Feeds a ViewPager with a fixed first page titled "Start" followed by one page per TaskData.
 * getItem creates each fragment, tells it its position and keeps it in a SparseArray keyed by
 * position. getCurrentTextView and getCurrentScrollView use that map to reach the views of the
 * page being shown, and return null when no fragment is stored for that position.
 */
package com.dorbera.android.ping;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbera.android.TaskData;

import java.util.List;

public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

    public final SparseArray<MainScreenSlidePageFragment> fragments = new SparseArray<>();
    public final List<TaskData> tasks;

    public ScreenSlidePagerAdapter(FragmentManager fm, List<TaskData> tasks) {
        super(fm);
        this.tasks = tasks;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        // Page 0 is the start page, so page n shows task n - 1.
        return 1 + tasks.size();
    }

    /**
     * Lets the pager recreate all pages when the data changes
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so pages
        // are rebuilt after tasks change.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Start" : tasks.get(position - 1).title;
    }

    @Override
    public MainScreenSlidePageFragment getItem(int position) {
        MainScreenSlidePageFragment fragment = new MainScreenSlidePageFragment();
        // The fragment is kept across configuration changes instead of being recreated.
        fragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);

        // Replaces any fragment stored earlier for the same position.
        fragments.put(position, fragment);

        return fragment;
    }

    public TextView getCurrentTextView(ViewPager viewPager) {
        MainScreenSlidePageFragment fragment = fragments.get(viewPager.getCurrentItem());
        return fragment == null ? null : fragment.textView;
    }

    public ScrollView getCurrentScrollView(ViewPager viewPager) {
        MainScreenSlidePageFragment fragment = fragments.get(viewPager.getCurrentItem());
        return fragment == null ? null : fragment.scrollView;
    }
}
