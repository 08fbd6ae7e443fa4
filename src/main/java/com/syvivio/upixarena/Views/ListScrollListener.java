/*
 * Scroll listener that HomeFragment attaches to its event list. onScroll only calls getClass on
 * the fragment's adapter, and scroll state changes are ignored.
 */
package com.syvivio.upixarena.Views;

import android.widget.AbsListView;

public final class ListScrollListener implements AbsListView.OnScrollListener {

    public final HomeFragment fragment;

    public ListScrollListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
        this.fragment.adapter.getClass();
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
