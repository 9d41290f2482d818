// Stand-in for com.github.paolorotolo.appintro.AppIntro (AppIntro 4.x, whose served build extends the
// old support library's AppCompatActivity and cannot host androidx fragments). Only the surface that
// networkanalyzer/base/BaseIntroActivity and MainActivity use: an androidx ViewPager that pages the
// slides added with addSlide, with swiping that can be locked. The skip/done buttons, separator and
// indicator of the original are not drawn.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Vector;

public abstract class AppIntro extends AppCompatActivity {
    protected AppIntroViewPager pager;
    protected PagerAdapter mPagerAdapter;
    private final List<Fragment> fragments = new Vector<>();
    private IndicatorController indicatorController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new AppIntroViewPager(this);
        pager.setId(View.generateViewId());
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        pager.setAdapter(mPagerAdapter);
        setContentView(pager);
    }

    /** Appends a slide after the existing ones. */
    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        mPagerAdapter.notifyDataSetChanged();
    }

    /** The slides in pager order (the live list). */
    public List<Fragment> getSlides() {
        return mPagerAdapter.getFragments();
    }

    public AppIntroViewPager getPager() {
        return pager;
    }

    /** Locks or unlocks paging by touch; setCurrentItem still pages. */
    public void setSwipeLock(boolean lockEnable) {
        pager.setPagingEnabled(!lockEnable);
    }

    public void setCustomIndicator(IndicatorController controller) {
        indicatorController = controller;
    }

    /** No skip button is drawn. */
    public void showSkipButton(boolean showButton) {
    }

    /** No next/done button is drawn. */
    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
    }

    /** No separator is drawn. */
    public void setSeparatorColor(int color) {
    }

    /** A ViewPager whose touch paging can be turned off. */
    public static class AppIntroViewPager extends ViewPager {
        private boolean pagingEnabled = true;

        public AppIntroViewPager(Context context) {
            super(context);
        }

        public void setPagingEnabled(boolean pagingEnabled) {
            this.pagingEnabled = pagingEnabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return pagingEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return pagingEnabled && super.onTouchEvent(event);
        }
    }

    /** Pages over the slide list; slides are only appended, so a position keeps its fragment. */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public PagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public List<Fragment> getFragments() {
            return fragments;
        }
    }
}
