/*
 * Stand-in for LoadMoreListView of the android-pulltorefresh-and-loadmore widgets, which no
 * registry serves: a ListView that, once its last row shows, asks its listener for more rows
 * and shows a loading footer until onLoadMoreComplete.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    private ProgressBar mFooter;
    private boolean mLoading = false;
    // Rows the list held when it last asked for more: it asks again only once that has changed.
    private int mAskedAt = -1;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = new ProgressBar(context);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnLoadMoreListener == null || mLoading || visibleItemCount == 0 || totalItemCount == mAskedAt)
            return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mAskedAt = totalItemCount;
            addFooterView(mFooter);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onLoadMoreComplete() {
        mLoading = false;
        removeFooterView(mFooter);
    }
}
