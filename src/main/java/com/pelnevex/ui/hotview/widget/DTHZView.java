/*
 * Horizontal list that adds pull-to-refresh by widening the child at index 0 while the user drags
 * right from the start of the list, then shrinks it back and asks the listener to refresh. Touch
 * handling moves between the pull and release states by comparing that width to
 * minimumHeaderWidth, and run() performs the shrink animation. Separately, onScroll asks the
 * listener to load more as the end nears; further requests stay blocked until onFinishLoading is
 * called, and setLoadMore(true) is needed first because loadMore starts false.
 */
package com.pelnevex.ui.hotview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DTHZView extends TwoWayView implements Runnable, TwoWayView.OnScrollListener {

    public interface OnRefreshListener {

        void onRefresh(DTHZView view);

        void onLoadMore(DTHZView view);

    }

    private enum State {
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING
    }

    /**
     * prevX is -1 when the gesture began away from position 0, which disables pulling for that
     * gesture; originX is where the gesture started.
     */
    private float prevX, originX;
    /**
     * updateRequest carries a released pull into run(), so onRefresh fires only after the header
     * has fully collapsed.
     */
    private boolean updateRequest = false, loadMore = false, loading = false;

    private OnRefreshListener listener;
    private State state = State.PULL_TO_REFRESH;

    /**
     * Header width in pixels from which releasing triggers a refresh.
     */
    private int minimumHeaderWidth = 100;

    public DTHZView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public DTHZView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public DTHZView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean isRefreshPosition = getFirstVisiblePosition() == 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isRefreshPosition) {
                    prevX = ev.getX();
                } else {
                    prevX = -1;
                }
                originX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float curX = ev.getX();
                // Only drags to the right that are more than 5 pixels past the start point widen
                // the header.
                if(prevX != -1 && isRefreshPosition && originX < curX && curX - originX > 5) {
                    // Growth is damped: moving from 100 to 127 adds 10 pixels of width.
                    float difference = (curX - prevX) / 2.7f;
                    prevX = curX;

                    View child = getChildAt(0);
                    LayoutParams param = (LayoutParams)child.getLayoutParams();
                    param.width = (int)(param.width + difference);
                    // Leftward moves can narrow the header but never below 0.
                    param.width = param.width >= 0 ? param.width : 0;
                    child.setLayoutParams(param);

                    switch (state) {
                        case PULL_TO_REFRESH:
                            if(minimumHeaderWidth <= param.width) {
                                state = State.RELEASE_TO_REFRESH;
                            }
                            break;
                        case RELEASE_TO_REFRESH:
                            if(param.width < minimumHeaderWidth) {
                                state = State.PULL_TO_REFRESH;
                            }
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(prevX != -1 && isRefreshPosition) {
                    // The collapse starts 100 ms after any release of a pull from position 0,
                    // whether or not it refreshes.
                    postDelayed(this, 100);
                    switch(state) {
                        case RELEASE_TO_REFRESH:
                            updateRequest = true;
                            state = State.PULL_TO_REFRESH;
                            break;
                    }
                }
                break;
        }

        // Always passed on, so normal scrolling still happens alongside the pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void run() {
        View child = getChildAt(0);
        LayoutParams param = (LayoutParams) child.getLayoutParams();
        if (param.width > 0) {
            if (5 < param.width) {
                // Shrinks by a fifth every 10 ms with truncation: 100 goes 80, 64, 51, 40, 32, 25,
                // 20, 16, 12, 9, 7, 5, then snaps to 0.
                param.width = (int) (param.width * 0.8);
                child.setLayoutParams(param);
                postDelayed(this, 10);
            } else {
                param.width = 0;
                child.setLayoutParams(param);
                if(listener != null && updateRequest) {
                    listener.onRefresh(this);
                }
                updateRequest = false;
            }
        }
    }

    public void onFinishLoading() {
        loading = false;
    }

    public void setLoadMore(boolean more) {
        loadMore = more;
    }

    @Override
    public void onScrollStateChanged(TwoWayView view, int scrollState) {

    }

    @Override
    public void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when fewer than 5 items lie beyond the visible ones: with 30 items and 6 visible,
        // once the first visible index passes 19.
        if(!loading && loadMore && (totalItemCount - visibleItemCount - 5) < firstVisibleItem) {
            loading = true;
            if(listener != null) {
                listener.onLoadMore(this);
            }
        }
    }
}
