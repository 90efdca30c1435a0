/*
 * Builds a horizontally scrolling row of TextView tabs from the page titles of a ViewPager's
 * adapter and draws an underline, a selection indicator and dividers over them. setViewPager
 * registers the inner PageListener and then calls notifyDataSetChanged, which reads the pager, so
 * the pager must be set before the tabs can be rebuilt. While the pager scrolls, PageListener
 * stores the page position and offset, scrolls the strip to keep the moving tab in view and
 * redraws; a tab click moves the pager to that tab's index. Page events are also passed on to the
 * delegate, if one is set.
 */
package com.pelnevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevex.R;

/**
 * Row of tab titles over a ViewPager, with an indicator under the selected tab that follows the
 * page scroll.
 * <p>
 * The tab container is android.R.id.widget_frame, and its child i is the TextView title of page
 * i (ContractDrawerFragment rewrites titles through it).
 * <p>
 * styleable.PagerSlidingTabStrip
 * <p>
 * drawable.tab_background
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Child order equals page order: onClick, scrollToChild and onDraw all index tabs by page
     * position.
     */
    private final LinearLayout tabsContainer;
    /**
     * A single paint is reused for every rectangle, its colour set just before each one is drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PageListener pageListener = new PageListener();

    private final int indicatorColor;
    private final int underlineColor;
    private final int dividerColor;
    private final int indicatorHeight;
    private final int underlineHeight;
    private final int dividerPadding;
    private final int dividerWidth;
    private final int tabPaddingLeftRight;
    private final int tabPaddingTopBottom;
    /**
     * Pixels kept visible to the left of the tab being scrolled to, except when it is the first
     * tab with no offset.
     */
    private final int scrollOffset;
    private final int tabBackground;
    private final boolean shouldExpand;
    private final boolean textAllCaps;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;

    private int currentPosition;
    private float currentPositionOffset;
    private int lastScrollX;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container stretch to the strip's full width when the tabs are narrower, which
        // the weighted tabs of shouldExpand need in order to fill it.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the underline, indicator and dividers
        // would not be drawn.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setId(android.R.id.widget_frame);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        // Colours are ARGB; each default applies only when the attribute is absent.
        indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_indicatorColor, 0xFF666666);
        underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_underlineColor, 0x1A000000);
        dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_dividerColor, 0x1A000000);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_indicatorHeight, dp(3, dm));
        underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_underlineHeight, dp(1, dm));
        // Trimmed from the top and from the bottom of each divider.
        dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_dividerPadding_, dp(12, dm));
        tabPaddingTopBottom = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tabPaddingTopBottom, 0);
        scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_scrollOffset, dp(52, dm));
        tabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_tabBackground, R.drawable.tab_background);
        shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_shouldExpand, false);
        textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_textAllCaps_, true);
        a.recycle();

        // These two sizes are fixed and not read from attributes.
        dividerWidth = dp(1, dm);
        tabPaddingLeftRight = dp(12, dm);
    }

    private static int dp(int value, DisplayMetrics dm) {
        // The result is truncated, e.g. 3dp at density 1.5 gives 4.5, stored as 4px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
    }

    /**
     * Builds one tab per page and registers the strip as the pager's listener. Page events are
     * forwarded to the listener set by setOnPageChangeListener.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        // Must run after the pager is stored, since the rebuild reads its adapter and current
        // item.
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    /**
     * Rebuilds the tabs from the adapter's page titles.
     */
    public void notifyDataSetChanged() {
        // Old tabs are dropped first so repeated calls do not stack duplicate tabs.
        tabsContainer.removeAllViews();
        final PagerAdapter adapter = pager.getAdapter();
        // Throws if the pager has no adapter.
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(textAllCaps);
            tab.setBackgroundResource(tabBackground);
            tab.setPadding(tabPaddingLeftRight, tabPaddingTopBottom, tabPaddingLeftRight, tabPaddingTopBottom);
            tab.setFocusable(true);
            tab.setOnClickListener(this);
            // With shouldExpand every tab gets width 0 and weight 1, so the tabs share the strip
            // equally; otherwise each tab wraps its title.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The indicator restarts on the pager's current page with no scroll offset.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0;
        // Tab positions are known only after layout.
        post(new Runnable() {

            @Override
            public void run() {
                // Reads currentPosition when the runnable runs, so a scroll arriving before it is
                // honoured.
                scrollToChild(currentPosition, 0);
            }
        });
        invalidate();
    }

    @Override
    public void onClick(View view) {
        pager.setCurrentItem(tabsContainer.indexOfChild(view));
    }

    private void scrollToChild(int position, int offset) {
        final View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // offset is how far, in pixels, the scroll has moved into the transition to the next tab.
        int newScrollX = tab.getLeft() + offset;
        if (position > 0 || offset > 0) {
            // Puts the target tab scrollOffset px from the left edge, e.g. tab left 300, offset 0,
            // scrollOffset 78 gives 222; the first tab with offset 0 keeps scrollX at its left
            // edge.
            newScrollX -= scrollOffset;
        }
        // Skips scrollTo when the target has not changed, which happens often between scroll
        // callbacks.
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = tabsContainer.getChildCount();
        final View tab = tabsContainer.getChildAt(currentPosition);
        // With no tab at currentPosition, such as an empty adapter, nothing is drawn, the
        // underline included.
        if (tab == null) {
            return;
        }
        final int height = getHeight();

        paint.setColor(underlineColor);
        // The underline spans the whole tab container, which may be wider than the visible strip.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        // Between two tabs the indicator is interpolated by the scroll offset.
        float left = tab.getLeft();
        float right = tab.getRight();
        // Interpolation needs a next tab, so it is skipped on the last tab or when there is no
        // offset.
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            final View next = tabsContainer.getChildAt(currentPosition + 1);
            // E.g. offset 0.25, tab left 0, next left 100: 0.25 * 100 + 0.75 * 0 = 25.
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        // One divider at the right edge of each tab except the last.
        for (int i = 0; i < count - 1; i++) {
            final int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawRect(x, dividerPadding, x + dividerWidth, height - dividerPadding, paint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page whose left edge is showing and positionOffset its 0..1 progress
            // toward the next page.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            final View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Scrolls by the same fraction of the tab's width, so the strip follows the page
                // swipe.
                scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Once scrolling stops, snaps the strip to the selected tab with no offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection alone does not move the indicator; onPageScrolled drives it.
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }
    }
}
