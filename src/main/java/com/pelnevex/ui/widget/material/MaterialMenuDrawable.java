package com.pelnevex.ui.widget.material;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Menu icon drawn as three lines that morph between a burger, a back arrow and an X.
 * <p>
 * A shape is kept as the two end points of the top, middle and bottom lines (in dp, relative to
 * the icon center) plus the alpha of the middle line, which the X does not show. The drawn shape
 * is the linear blend of {@code from} and {@code to} at {@code fraction}.
 */
public class MaterialMenuDrawable extends Drawable {

	public enum IconState {
		BURGER, ARROW, X
	}

	/**
	 * A transformation between two states. An offset of 0 shows the first state, 1 the second
	 * and 2 the first again, so a value sliding from 1 to 2 plays the way back.
	 */
	public enum AnimationState {
		BURGER_ARROW(IconState.BURGER, IconState.ARROW),
		BURGER_X(IconState.BURGER, IconState.X),
		ARROW_X(IconState.ARROW, IconState.X);

		private final IconState first;
		private final IconState second;

		AnimationState(IconState first, IconState second) {
			this.first = first;
			this.second = second;
		}
	}

	/** Icon box edge in dp, before scaling. */
	private static final int SIZE = 40;
	/** Line thickness in dp for the mm_strokeWidth values 0, 1 and 2. */
	private static final float[] STROKES = {2f, 3f, 4f};

	private static final float[] BURGER = {
			-9, -6, 9, -6,
			-9, 0, 9, 0,
			-9, 6, 9, 6,
			1};
	private static final float[] ARROW = {
			-8, 0, -1, -7,
			-8, 0, 8, 0,
			-8, 0, -1, 7,
			1};
	private static final float[] X = {
			-7, -7, 7, 7,
			0, 0, 0, 0,
			-7, 7, 7, -7,
			0};

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Pixels per dp, scale included. */
	private final float unit;
	private final int transformDuration;
	private final int pressedDuration;

	private IconState state = IconState.BURGER;
	private float[] from = BURGER;
	private float[] to = BURGER;
	private float fraction;
	private int alpha = 255;
	/** Opacity of the pressed circle, 0 when not pressed. */
	private float pressed;

	private ValueAnimator transform;
	private ValueAnimator press;

	public MaterialMenuDrawable(Context context, int color, int scale, int stroke, int transformDuration, int pressedDuration) {
		unit = context.getResources().getDisplayMetrics().density * scale;
		this.transformDuration = transformDuration;
		this.pressedDuration = pressedDuration;
		linePaint.setColor(color);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(STROKES[Math.max(0, Math.min(stroke, STROKES.length - 1))] * unit);
		circlePaint.setColor(color);
		circlePaint.setStyle(Paint.Style.FILL);
	}

	public IconState getIconState() {
		return state;
	}

	/**
	 * Shows the given point of a transformation at once, stopping any running animation. The state
	 * becomes whichever end of the transformation is nearer.
	 */
	public void setTransformationOffset(AnimationState animationState, float offset) {
		cancel(transform);
		float f = offset <= 1 ? offset : 2 - offset;
		f = Math.max(0, Math.min(1, f));
		from = shape(animationState.first);
		to = shape(animationState.second);
		fraction = f;
		state = f > 0.5f ? animationState.second : animationState.first;
		invalidateSelf();
	}

	/**
	 * Morphs from the shape shown now to the given state. The state is reported as the target
	 * right away.
	 */
	public void animateIconState(IconState target, boolean withPress) {
		cancel(transform);
		from = current();
		to = shape(target);
		fraction = 0;
		state = target;

		transform = ValueAnimator.ofFloat(0, 1);
		transform.setDuration(transformDuration);
		transform.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				fraction = (Float) animation.getAnimatedValue();
				invalidateSelf();
			}
		});
		transform.start();

		if (withPress) {
			cancel(press);
			press = ValueAnimator.ofFloat(1, 0);
			press.setDuration(pressedDuration);
			press.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					pressed = (Float) animation.getAnimatedValue();
					invalidateSelf();
				}
			});
			press.start();
		}
	}

	private static void cancel(ValueAnimator animator) {
		if (animator != null) {
			animator.cancel();
		}
	}

	private static float[] shape(IconState state) {
		switch (state) {
			case ARROW:
				return ARROW;
			case X:
				return X;
			default:
				return BURGER;
		}
	}

	private float[] current() {
		float[] shape = new float[from.length];
		for (int i = 0; i < shape.length; i++) {
			shape[i] = from[i] + (to[i] - from[i]) * fraction;
		}
		return shape;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();

		if (pressed > 0) {
			circlePaint.setAlpha((int) (0x40 * pressed * alpha / 255));
			canvas.drawCircle(cx, cy, Math.min(bounds.width(), bounds.height()) / 2f, circlePaint);
		}

		float[] s = current();
		for (int line = 0; line < 3; line++) {
			int i = line * 4;
			// Only the middle line fades, as it has no place in the X.
			linePaint.setAlpha(line == 1 ? (int) (alpha * s[12]) : alpha);
			if (linePaint.getAlpha() == 0) {
				continue;
			}
			canvas.drawLine(cx + s[i] * unit, cy + s[i + 1] * unit, cx + s[i + 2] * unit, cy + s[i + 3] * unit, linePaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		linePaint.setColorFilter(colorFilter);
		circlePaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) (SIZE * unit);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) (SIZE * unit);
	}
}
