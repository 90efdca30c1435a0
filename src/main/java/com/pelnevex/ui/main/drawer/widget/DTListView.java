/*
 * ListView with pull-to-refresh and load-more. While the list shows its first item, a downward
 * drag grows the first child, which is the header row, at a damped rate. The state flips between
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH around minimumHeaderHeight. On release, run() shrinks the
 * row step by step and calls onRefresh once it has collapsed, if the pull passed the threshold.
 * Separately, onScroll calls onLoadMore near the end of the list. That call is gated by
 * setLoadMore and held off by the loading flag until onFinishLoading. Every touch still goes on to
 * ListView's own handling.
 */
package com.pelnevex.ui.main.drawer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class DTListView extends ListView implements Runnable, AbsListView.OnScrollListener {

    /**
     * originY holds the Y of the down event; prevY holds the last Y used to grow the header, or -1
     * for a gesture that began away from the top.
     */
    private float originY;
    private float prevY;
    /**
     * Set when the finger lifts past the threshold and used up by run() once the header has
     * collapsed.
     */
    private boolean updateRequest = false;
    private boolean loadMore = false;
    private boolean loading = false;
    private State state = State.PULL_TO_REFRESH;
    /**
     * Header height, in layout pixels, that the row must reach for a release to trigger a refresh.
     */
    private int minimumHeaderHeight = 100;
    private boolean enabled;
    private OnRefreshListener listener;

    public DTListView(Context context) {
        super(context);
        enabled = true;
        setOnScrollListener(this);
    }

    public DTListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = true;
        setOnScrollListener(this);
    }

    public DTListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enabled = true;
        setOnScrollListener(this);
    }

    public void setListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setPTREnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            // Checked again on every event, so scrolling away from the top mid-gesture stops the
            // header from changing.
            boolean onFirstItem = getFirstVisiblePosition() == 0;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (onFirstItem) {
                        prevY = event.getY();
                    } else {
                        // A gesture that starts away from the top is marked with -1, and its later
                        // moves and release leave the header alone.
                        prevY = -1;
                    }
                    originY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (prevY != -1 && onFirstItem) {
                        // Collapse starts 100 ms after any release that began at the top, whether
                        // or not the threshold was reached.
                        postDelayed(this, 100);
                        switch (state) {
                            case RELEASE_TO_REFRESH:
                                updateRequest = true;
                                state = State.PULL_TO_REFRESH;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currY = event.getY();
                    // Only drags more than 5 pixels below the down point count, so small jitters
                    // and upward gestures do not grow the header.
                    if (prevY != -1 && onFirstItem && originY < currY && (currY - originY) > 5) {
                        // The movement since the last event is damped: a 27-pixel move adds about
                        // 10. The compound assignment below truncates the fraction, and moving
                        // back up gives a negative diff that shrinks the row.
                        float diff = (currY - prevY) / 2.7f;
                        prevY = currY;

                        View child = getChildAt(0);

                        AbsListView.LayoutParams param =
                            (AbsListView.LayoutParams) child.getLayoutParams();
                        param.height += diff;

                        // Clamped so that dragging back up never makes the height negative.
                        param.height = param.height >= 0 ? param.height : 0;
                        child.setLayoutParams(param);

                        // The state follows the height in both directions, so pulling back below
                        // the threshold before lifting cancels the refresh.
                        switch (state) {
                            case RELEASE_TO_REFRESH:
                                if (param.height < minimumHeaderHeight) {
                                    state = State.PULL_TO_REFRESH;
                                }
                                break;
                            case PULL_TO_REFRESH:
                                if (minimumHeaderHeight <= param.height) {
                                    state = State.RELEASE_TO_REFRESH;
                                }
                                break;
                            default:
                                break;
                        }

                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void run() {
        // Child 0 is the first visible row, which is the header whenever the gesture passed the
        // onFirstItem checks.
        View child = getChildAt(0);

        AbsListView.LayoutParams param = (AbsListView.LayoutParams) child.getLayoutParams();

        // Example: a 100-pixel header goes 80, 64, 51, 40 and so on every 10 ms. Once it is 5 or
        // less it snaps to 0.
        if (param.height > 0) {
            if (5 < param.height) {
                param.height *= 0.8;
                child.setLayoutParams(param);
                postDelayed(this, 10);
            } else {
                param.height = 0;
                child.setLayoutParams(param);
                // Refresh fires only after the row has fully collapsed and only for a release past
                // the threshold; the flag is cleared either way.
                if (listener != null && updateRequest) listener.onRefresh(this);
                updateRequest = false;
            }
        }
    }

    /**
     * Must be called when a load ends, or onScroll never asks for more again.
     */
    public void onFinishLoading() {
        loading = false;
    }

    public void setLoadMore(boolean hasMore) {
        this.loadMore = hasMore;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        // Example: with 50 items and 10 visible, the call fires once the first visible position
        // reaches 36, then waits for onFinishLoading.
        if (!loading && loadMore && totalItemCount - visibleItemCount - 5 < firstVisibleItem) {
            loading = true;
            if (listener != null) {
                listener.onLoadMore(this);
            }
        }
    }

    private enum State {
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * Both callbacks receive the list itself as the sender.
     */
    public interface OnRefreshListener {
        void onRefresh(DTListView sender);

        void onLoadMore(DTListView sender);
    }

}
