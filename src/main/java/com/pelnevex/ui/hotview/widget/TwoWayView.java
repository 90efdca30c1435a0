/*
 * Lays adapter items out in one horizontal row and scrolls them by touch drag and fling.
 * layoutChildren turns the scroll state held in firstPosition and firstLeft into the set of
 * visible children. It reuses children that are still attached, takes the rest from obtainView,
 * and puts those that fall out of view into per-type scrap lists, which obtainView hands back to
 * the adapter as convertView. Dragging in onTouchEvent and the fling runnable both move the
 * content only through scrollBy, which shifts firstLeft and lays out again.
 */
package com.pelnevex.ui.hotview.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal list. Adapter views are laid out left to right from the top padding edge, with
 * itemMargin pixels between neighbours, and only the visible ones are attached. Children that stay
 * visible across a layout are kept as they are; the adapter is asked again only for positions that
 * scroll in and, after a data change or a new selection, for every position.
 */
public class TwoWayView extends AdapterView<ListAdapter> {

    /**
     * Scroll states are reported only when they change, through reportScrollState. onScroll is
     * called at the end of every layout pass, including passes that did not move anything.
     */
    public interface OnScrollListener {

        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(TwoWayView view, int scrollState);

        void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    }

    private ListAdapter adapter;
    /**
     * onChanged keeps the scroll offset, so the same items stay in view after a change.
     * onInvalidated also rewinds to the first item.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            firstPosition = 0;
            firstLeft = 0;
            requestLayout();
        }
    };
    /**
     * Set by data events, setAdapter and setSelection. layoutChildren clears it after dropping
     * every child.
     */
    private boolean dataChanged;

    private int itemMargin;

    /**
     * Adapter position of the first child, and its left edge relative to the left padding (0 or
     * less once laid out).
     */
    private int firstPosition;
    private int firstLeft;

    /**
     * Views handed back to the adapter as convertView, one list per view type.
     */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    /**
     * Scratch maps that are filled and emptied within one layoutChildren pass. attached holds the
     * previous children by position after they are detached, and created holds views made by the
     * adapter during the pass; whatever is left in either at the end goes to scrap.
     */
    private final SparseArray<View> attached = new SparseArray<View>();
    private final SparseArray<View> created = new SparseArray<View>();

    private OnScrollListener scrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Read once from the device configuration: the distance a move must cover before it counts as
     * a drag, and the fling velocity bounds in pixels per second.
     */
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;
    /**
     * downX is where the gesture started and is compared against touchSlop. lastX is the x already
     * applied to the scroll.
     */
    private float downX, lastX;
    private boolean dragging;

    /**
     * Only computes the fling; flingRunnable reads its x each frame and moves the items by the
     * difference.
     */
    private final Scroller scroller;
    private int lastFlingX;
    /**
     * Each frame applies the change in the scroller's x since the last frame; for example, x going
     * 0, 40, 70 gives steps of 40 and 30. The runnable posts itself again only while the items
     * moved, so reaching an end stops the fling at once and reports idle.
     */
    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int dx = x - lastFlingX;
                lastFlingX = x;
                if (scrollBy(dx)) {
                    postOnAnimation(this);
                    return;
                }
                scroller.abortAnimation();
            }
            reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Moves the observer from the old adapter to the new one. Scrap is cleared because its
        // views came from the old adapter's getView and view types.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrap.clear();
        firstPosition = 0;
        firstLeft = 0;
        dataChanged = true;
        requestLayout();
    }

    /**
     * Space in pixels left between two neighbouring items.
     */
    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
        requestLayout();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at the position starts at the left padding edge.
     */
    @Override
    public void setSelection(int position) {
        // There is no range check here. layoutChildren clamps a position past the end to the last
        // item and then pulls the items right if space is left after it.
        firstPosition = position;
        firstLeft = 0;
        dataChanged = true;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the size the parent offers, so wrap_content fills the available
        // space. Children are not measured here but in obtainView, during layout.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutChildren();
    }

    /**
     * Works in three steps. It stores the current children by position and detaches them, then
     * adjusts firstPosition and firstLeft so the row neither starts nor ends with a gap that
     * scrolling could close. Finally it attaches the views for the chosen range and puts every
     * view it did not use into scrap.
     */
    private void layoutChildren() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (dataChanged || count == 0) {
            // The old children are dropped, not recycled: their positions may now hold another
            // view type.
            removeAllViewsInLayout();
            dataChanged = false;
        } else {
            // Child i shows position firstPosition + i because children are always attached in
            // position order. Detaching keeps the views for reuse without removing them from the
            // layout.
            for (int i = 0; i < getChildCount(); i++) {
                attached.put(firstPosition + i, getChildAt(i));
            }
            detachAllViewsFromParent();
        }

        int lastPosition = -1;
        if (count > 0) {
            // This position can be past the end after items are removed or after setSelection.
            if (firstPosition >= count) {
                firstPosition = count - 1;
                firstLeft = 0;
            }
            // end is the right edge of the content area.
            int end = getWidth() - getPaddingRight();
            // Repeats until the range fits. A pull from a gap on the right can make firstLeft
            // positive, and the next round turns that into earlier positions. Example with no
            // padding, width 300, three items each 100 wide and a margin of 10: selecting position
            // 2 first lays out item 2 alone, ending at 100. The gap of 200 sets firstLeft to 200;
            // the next round steps back to position 0 at -20, and the items then end exactly at
            // 300.
            while (true) {
                // Step back while there is a gap before the first item, then skip items that lie
                // wholly past the left edge.
                while (firstLeft > 0 && firstPosition > 0) {
                    firstPosition--;
                    firstLeft -= obtainView(firstPosition).getMeasuredWidth() + itemMargin;
                }
                if (firstLeft > 0) {
                    firstLeft = 0;
                }
                // Stops at the last item, so at least one item stays in the range.
                while (firstPosition < count - 1) {
                    int width = obtainView(firstPosition).getMeasuredWidth() + itemMargin;
                    if (firstLeft + width > 0) {
                        break;
                    }
                    firstLeft += width;
                    firstPosition++;
                }
                int x = getPaddingLeft() + firstLeft;
                int lastRight = x;
                lastPosition = firstPosition;
                // The position == firstPosition test always takes the first item. x < end stops
                // once the next item would start at or past the right edge.
                for (int position = firstPosition; position < count && (position == firstPosition || x < end); position++) {
                    lastRight = x + obtainView(position).getMeasuredWidth();
                    x = lastRight + itemMargin;
                    lastPosition = position;
                }
                // A gap after the last item pulls the items right, unless they already start at
                // the left edge.
                int gap = end - lastRight;
                if (lastPosition == count - 1 && gap > 0 && (firstPosition > 0 || firstLeft < 0)) {
                    firstLeft += gap;
                    continue;
                }
                break;
            }

            // Every position in this range was passed to obtainView in the final round above, so
            // either attached or created holds its view. Old children are re-attached as they are;
            // new views are added without requesting another layout.
            int x = getPaddingLeft() + firstLeft;
            int top = getPaddingTop();
            for (int position = firstPosition; position <= lastPosition; position++) {
                View child = attached.get(position);
                if (child != null) {
                    attached.remove(position);
                    attachViewToParent(child, -1, child.getLayoutParams());
                } else {
                    child = created.get(position);
                    created.remove(position);
                    addViewInLayout(child, -1, child.getLayoutParams(), true);
                }
                // Children are placed at the top padding with their measured height; no vertical
                // gravity is applied.
                child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + itemMargin;
            }
        } else {
            // An empty adapter resets the scroll so the next data starts at the first item.
            firstPosition = 0;
            firstLeft = 0;
        }

        // Old children left out of the range are removed for good and recycled under their
        // position's view type. Views created this pass but not placed were never attached, so
        // they go straight to scrap.
        for (int i = 0; i < attached.size(); i++) {
            View child = attached.valueAt(i);
            removeDetachedView(child, false);
            addScrap(child, attached.keyAt(i));
        }
        attached.clear();
        for (int i = 0; i < created.size(); i++) {
            addScrap(created.valueAt(i), created.keyAt(i));
        }
        created.clear();

        invalidate();
        // Called on every layout, so listeners also see data changes and resizes.
        if (scrollListener != null) {
            scrollListener.onScroll(this, firstPosition, getChildCount(), count);
        }
    }

    /**
     * Returns the measured view for the position, from the current children when it is still
     * attached, otherwise from the adapter.
     */
    private View obtainView(int position) {
        View child = attached.get(position);
        if (child == null) {
            child = created.get(position);
        }
        // A scrap view of the same view type goes to the adapter as convertView. The last one is
        // taken, so removing it from the list is cheap.
        if (child == null) {
            ArrayList<View> views = scrap.get(adapter.getItemViewType(position));
            View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
            child = adapter.getView(position, convertView, this);
            if (child.getLayoutParams() == null) {
                child.setLayoutParams(generateDefaultLayoutParams());
            }
            // Kept for the rest of the pass, so repeated calls for the same position in the
            // step-back, skip and fill loops reuse this view instead of asking the adapter again.
            created.put(position, child);
        }
        LayoutParams params = child.getLayoutParams();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Width is exact for a fixed or match_parent width and unbounded for wrap_content. Height
        // is exact for a fixed or match_parent height and otherwise at most the inner height.
        int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : params.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);
        return child;
    }

    private void addScrap(View child, int position) {
        // The view type is read from the adapter for the view's position at the time it is
        // scrapped.
        int type = adapter.getItemViewType(position);
        ArrayList<View> views = scrap.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            scrap.put(type, views);
        }
        views.add(child);
    }

    /**
     * Moves the items by dx pixels (positive moves them right). Returns false when they could not
     * move because an end was reached.
     */
    private boolean scrollBy(int dx) {
        // Zero counts as moved, so a fling frame with no change keeps the fling running.
        if (dx == 0) {
            return true;
        }
        int position = firstPosition;
        int left = getChildCount() == 0 ? 0 : getChildAt(0).getLeft();
        firstLeft += dx;
        layoutChildren();
        // Movement counts if the first position changed or the first child's left edge moved. At
        // an end, layoutChildren undoes the change to firstLeft. For example, at the start with
        // firstLeft 0, dx 20 makes firstLeft 20, layout resets it to 0 and the child stays where
        // it was, so this returns false.
        return position != firstPosition || (getChildCount() != 0 && left != getChildAt(0).getLeft());
    }

    /**
     * Only changes are reported, so the idle call made on each down is silent when the view is
     * already idle.
     */
    private void reportScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            // Stops ancestors, such as a vertical scroller, from taking the gesture while the row
            // is being dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(flingRunnable);
                scroller.abortAnimation();
                reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                // The down is recorded here as well because onTouchEvent does not see it when a
                // child handles the down.
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    lastX = ev.getX();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created here rather than on the down because a gesture taken over by interception
        // reaches this method without its down.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(flingRunnable);
                scroller.abortAnimation();
                reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                downX = lastX = x;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    lastX = x;
                    startDrag();
                }
                if (dragging) {
                    // Only whole pixels are applied and added to lastX, so fractions carry over to
                    // the next move; for example, lastX 10 and x 13.7 scroll by 3 and set lastX to
                    // 13.
                    int dx = (int) (x - lastX);
                    scrollBy(dx);
                    lastX += dx;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at maximumVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minimumVelocity) {
                        lastFlingX = 0;
                        // The fling starts at 0 with nearly unbounded limits. The row's ends are
                        // found when scrollBy returns false, not by the scroller.
                        scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postOnAnimation(flingRunnable);
                    } else {
                        reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // A gesture that never passed touchSlop is handled as a tap.
                    performClickAt(x, ev.getY());
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * A tap on an enabled item is reported to the OnItemClickListener.
     */
    private void performClickAt(float x, float y) {
        // Child i is at position firstPosition + i. A tap on a gap between items, or on a disabled
        // item, does nothing.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLeft() <= x && x < child.getRight() && child.getTop() <= y && y < child.getBottom()) {
                int position = firstPosition + i;
                if (adapter != null && adapter.isEnabled(position)) {
                    performItemClick(child, position, adapter.getItemId(position));
                }
                return;
            }
        }
    }
}
