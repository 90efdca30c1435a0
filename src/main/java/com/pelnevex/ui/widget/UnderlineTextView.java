package com.pelnevex.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that can draw a dotted line along its bottom edge, used to separate the value rows of
 * the detail grids (layout.detail_value).
 */
public class UnderlineTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean underlineEnabled;

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float dot = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dot);
        paint.setPathEffect(new DashPathEffect(new float[]{dot, 2 * dot}, 0));
    }

    public void setUnderlineEnabled(boolean enabled) {
        underlineEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underlineEnabled) {
            // The line takes the text colour, half transparent.
            paint.setColor(getCurrentTextColor());
            paint.setAlpha(0x80);
            final float y = getHeight() - paint.getStrokeWidth() / 2f;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }
}
