/*
 * Turns a RecyclerView's scrolling into three callbacks for a subclass: hide controls, show
 * controls, and load more. onScrolled saves the visible and total item counts and the first
 * visible position, and adds up vertical movement only in the direction that would change
 * visibility. Once that sum passes the threshold it calls onHide or onShow and starts counting
 * again. onScrollStateChanged reads the counts saved by the last onScrolled, so it relies on
 * onScrolled having run first. When scrolling stops with the last item in view, it calls
 * onLoadMore.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.valvivo.core.log.UtilsLog;

/**
 * 隐藏显示
 * 更多
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Adapter position of the first visible item, as of the last onScrolled; for staggered grids,
     * the first span's position.
     */
    private int firstVisibleItem = 0;
    /**
     * Visibility last reported to the subclass; it starts true, so the first callback can only be
     * onHide.
     */
    private boolean mControlsVisible = true;
    /**
     * Pixels moved since the last flip: it grows with downward dy while shown and shrinks with
     * upward dy while hidden.
     */
    private int mScrolledDistance = 0;
    private static final int HIDE_THRESHOLD = 20;
    private int totalItemCount = 0;
    private int visibleItemCount = 0;


    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        UtilsLog.e("HidingScrollListener", "visibleItemCount=" + visibleItemCount + ",firstVisibleItem=" + firstVisibleItem + ",totalItemCount=" + totalItemCount);
        // Checked only when scrolling comes to rest, so it fires once per settle and not during a
        // fling; e.g. 5 visible from position 15 of 20 gives 20 >= 20 and loads more.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && visibleItemCount + firstVisibleItem >= totalItemCount) {
            onLoadMore();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        UtilsLog.e("HidingScrollListener", "onScrolled");
        visibleItemCount = layoutManager.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        // GridLayoutManager extends LinearLayoutManager, so grid layouts also enter this branch,
        // including the onShow forced at the top of the list.
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            if (firstVisibleItem == 0) {
                if (!mControlsVisible) {
                    onShow();
                    mControlsVisible = true;
                }
            }

        }
        // Movement toward the current state is ignored; e.g. while shown, dy of 8, 8 and 8 adds up
        // to 24, and upward dy adds nothing.
        if ((mControlsVisible && dy > 0) || (!mControlsVisible && dy < 0)) {
            mScrolledDistance += dy;
        }
        if (layoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null lets the layout manager allocate the per-span array; only span 0 is
            // used.
            int[] firstPositions = ((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null);
            firstVisibleItem = firstPositions[0];
        }


        // Resetting the distance after each flip makes the next change start counting from zero.
        // The controls stay shown while the first item is in view.
        if ((mScrolledDistance > HIDE_THRESHOLD) && mControlsVisible && firstVisibleItem != 0) {
            // A 20-pixel downward sum hides the controls here.
            onHide();
            mControlsVisible = false;
            mScrolledDistance = 0;
        } else if ((mScrolledDistance < -HIDE_THRESHOLD) && !mControlsVisible) {
            onShow();
            mControlsVisible = true;
            mScrolledDistance = 0;
        }

    }

    /**
     * Called at most once per downward flip, from within onScrolled.
     */
    public abstract void onHide();

    public abstract void onShow();

    public abstract void onLoadMore();
}
