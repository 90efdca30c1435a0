/*
 * Draws one short line per page of a ViewPager's adapter and highlights the line at currentPage.
 * setViewPager stores the pager, adds the inner PageListener and records the starting page.
 * getCount, and through it both onMeasure and onDraw, reads the page count from the pager's
 * adapter. PageListener moves the highlight when a page is selected and passes every pager event
 * to the delegate, if one is set.
 */
package com.pelnevex.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pelnevex.R;

/**
 * Row of short lines under a ViewPager, one per page, the current page drawn in the selected
 * colour.
 * <p>
 * styleable.LinePageIndicator (style from attr.vpiLinePageIndicatorStyle)
 * <p>
 * bool.default_line_indicator_centered, color.default_line_indicator_selected_color,
 * color.default_line_indicator_unselected_color, dimen.default_line_indicator_line_width,
 * dimen.default_line_indicator_gap_width, dimen.default_line_indicator_stroke_width
 */
public class PagerIndicator extends View {

    /**
     * Both paints get the same stroke width in the constructor and differ only in colour;
     * onMeasure takes its height from the selected paint's stroke.
     */
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PageListener pageListener = new PageListener();
    private final boolean centered;
    private final float lineWidth;
    private final float gapWidth;

    /**
     * Null until setViewPager runs, so getCount returns 0 and the view measures to its padding and
     * draws nothing.
     */
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    /**
     * Not checked against the page count; an index outside 0..count-1 leaves every line in the
     * unselected colour.
     */
    private int currentPage;

    public PagerIndicator(Context context, AttributeSet attrs) {
        // The style attribute goes to both super and obtainStyledAttributes, so a theme style
        // applies to the standard view attributes and to the indicator's own ones.
        super(context, attrs, R.attr.vpiLinePageIndicatorStyle);
        final Resources res = getResources();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinePageIndicator,
                R.attr.vpiLinePageIndicatorStyle, 0);
        // Each value falls back to its resource default when neither the XML nor the style sets
        // it.
        centered = a.getBoolean(R.styleable.LinePageIndicator_centered,
                res.getBoolean(R.bool.default_line_indicator_centered));
        lineWidth = a.getDimension(R.styleable.LinePageIndicator_lineWidth,
                res.getDimension(R.dimen.default_line_indicator_line_width));
        gapWidth = a.getDimension(R.styleable.LinePageIndicator_gapWidth,
                res.getDimension(R.dimen.default_line_indicator_gap_width));
        final float strokeWidth = a.getDimension(R.styleable.LinePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_line_indicator_stroke_width));
        selectedPaint.setColor(a.getColor(R.styleable.LinePageIndicator_selectedColor,
                res.getColor(R.color.default_line_indicator_selected_color)));
        unselectedPaint.setColor(a.getColor(R.styleable.LinePageIndicator_unselectedColor,
                res.getColor(R.color.default_line_indicator_unselected_color)));
        selectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setStrokeWidth(strokeWidth);
        // The TypedArray is returned to the pool here and must not be read afterwards.
        a.recycle();
    }

    /**
     * Listens to pager and moves it to page index. Since the listener is registered first, a
     * change of page is reported to the listener set by setOnPageChangeListener.
     */
    public void setViewPager(ViewPager pager, int index) {
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(index);
        // Set directly as well, so the highlight matches index even when no selection callback
        // follows.
        currentPage = index;
        // The measured width depends on the page count, which can change with a new pager, so
        // layout is redone as well as drawing.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    private int getCount() {
        // Returns 0 when there is no pager yet or the pager has no adapter.
        final PagerAdapter adapter = (pager == null) ? null : pager.getAdapter();
        return (adapter == null) ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getCount();
        // Lines plus the gaps between them, e.g. 3 pages, 12px lines, 4px gaps, no padding: 36 + 8
        // = 44px; with 0 pages the max keeps the gap term at 0.
        final int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * lineWidth + Math.max(0, count - 1) * gapWidth);
        final int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom()
                + selectedPaint.getStrokeWidth());
        // resolveSize lets an exact spec override this size and an at-most spec cap it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        final float lineAndGap = lineWidth + gapWidth;
        // count lines and count - 1 gaps, e.g. 3 * (12 + 4) - 4 = 44px, the same width onMeasure
        // asks for.
        final float indicatorWidth = count * lineAndGap - gapWidth;
        float left = getPaddingLeft();
        if (centered) {
            // Shifts the row by half the free space in the content area; when the row is wider
            // than that area the shift is negative and the lines start left of the padding.
            left += (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f - indicatorWidth / 2f;
        }
        // The lines sit on the vertical middle of the area inside the padding.
        final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            final float start = left + i * lineAndGap;
            canvas.drawLine(start, y, start + lineWidth, y, (i == currentPage) ? selectedPaint : unselectedPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Stored before invalidate so the redraw highlights the new page.
            currentPage = position;
            invalidate();
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }
    }
}
