/*
 * Serves a fixed list of ImageViews as pager pages, where each page's key object is the view
 * itself; a null list shows no pages.
 */
package com.yp.house.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 图片轮播(ViewPager)适配器, 每一页就是列表中的一个ImageView。
 * support-v4 r7's ViewPager calls the ViewGroup variants of instantiateItem and destroyItem, so
 * those are the ones implemented here.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<ImageView> views;

	public ViewPagerAdapter(ArrayList<ImageView> _views) {
		this.views = _views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the page view as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = views.get(position);
		// A caller may build a new adapter over the same images, so a page can still be attached to
		// the pager (or elsewhere); it is detached before being added again.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key is the view, so it can be removed directly.
		container.removeView((View) object);
	}

}
