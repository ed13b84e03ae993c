/*
 * Serves a fixed list of emoji grid fragments to a ViewPager. getItem returns the fragment at a
 * page position and getCount returns the list size, so the list passed in decides the pages and
 * their order.
 */
package com.qihoo.safetravel.view.emoji;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The emoji pager's pages, one EmojiGridFragment each.
 */
public class EmojiPagerAdapter extends FragmentPagerAdapter {
    private final List<EmojiGridFragment> mPages;

    public EmojiPagerAdapter(FragmentManager fm, List<EmojiGridFragment> pages) {
        super(fm);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
