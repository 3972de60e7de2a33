/*
 * Pages over a fixed list of ready-made views: each page is its own view, added to the pager when
 * needed and removed when it is destroyed.
 */
package com.sydaro.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SimplePagerAdapter extends PagerAdapter {
    /**
     * The list is held by reference, not copied; after changing it, call notifyDataSetChanged on
     * this adapter.
     */
    private final List<View> views;

    public SimplePagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
