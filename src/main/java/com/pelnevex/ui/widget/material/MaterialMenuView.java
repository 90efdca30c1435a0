package com.pelnevex.ui.widget.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnevex.R;

/**
 * Action bar menu button showing a {@link MaterialMenuDrawable}, with a notification badge.
 * <p>
 * XML attributes (R.styleable.MaterialMenuView): mm_color, mm_scale, mm_transformDuration,
 * mm_pressedDuration (milliseconds), mm_strokeWidth (0 thin, 1 regular, 2 thick) and mm_rtlEnabled
 * (mirror the icon in right-to-left layouts).
 */
public class MaterialMenuView extends View {

	/**
	 * Badge text view, which lives outside this view. It must be set before
	 * {@link #setBadgeCount(int)} is called.
	 */
	public TextView badgeCount;

	private final MaterialMenuDrawable drawable;
	private final boolean rtlEnabled;

	public MaterialMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialMenuView);
		int color = a.getColor(R.styleable.MaterialMenuView_mm_color, Color.WHITE);
		int scale = a.getInt(R.styleable.MaterialMenuView_mm_scale, 1);
		int transformDuration = a.getInt(R.styleable.MaterialMenuView_mm_transformDuration, 800);
		int pressedDuration = a.getInt(R.styleable.MaterialMenuView_mm_pressedDuration, 400);
		int stroke = a.getInt(R.styleable.MaterialMenuView_mm_strokeWidth, 0);
		rtlEnabled = a.getBoolean(R.styleable.MaterialMenuView_mm_rtlEnabled, false);
		a.recycle();

		drawable = new MaterialMenuDrawable(context, color, scale, stroke, transformDuration, pressedDuration);
		drawable.setCallback(this);
	}

	public MaterialMenuDrawable.IconState getState() {
		return drawable.getIconState();
	}

	public void animateState(MaterialMenuDrawable.IconState state) {
		drawable.animateIconState(state, false);
	}

	/**
	 * Same as {@link #animateState}, with a fading press circle behind the icon.
	 */
	public void animatePressedState(MaterialMenuDrawable.IconState state) {
		drawable.animateIconState(state, true);
	}

	public void setTransformationOffset(MaterialMenuDrawable.AnimationState animationState, float offset) {
		drawable.setTransformationOffset(animationState, offset);
	}

	/**
	 * Shows the count on the badge, or hides the badge when the count is 0 or less.
	 */
	public void setBadgeCount(int count) {
		badgeCount.setText(String.valueOf(count));
		badgeCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + drawable.getIntrinsicWidth();
		int height = getPaddingTop() + getPaddingBottom() + drawable.getIntrinsicHeight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (rtlEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
			canvas.scale(-1, 1, getWidth() / 2f, 0);
		}
		drawable.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}
}
