/*
 * Opens a popup activity placed next to a touch point or an on-screen view, with a small
 * triangular cursor pointing at that source. The static startActivity methods call getPopupParam
 * to compute window and cursor rectangles in screen pixels, clamp them to the display, and send
 * them in the intent as a Parcelable PopupParam. onCreate reads that PopupParam back, places a
 * frame, the content window and the cursor in an AbsoluteLayout, and derives a boundary rect on
 * the cursor's side. Subclasses then call setHeight, optionally animated through ResizeAnimation,
 * to fit frame and window to their content inside that boundary.
 */
package com.pelnevex.ui;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import com.pelnevex.R;
import com.pelnevex.util.CommonUtil;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class BasePopupActivity extends BaseActivity {

    /**
     * Intent extra key under which the PopupParam travels from startActivity to onCreate; both
     * sides must use this same key.
     */
    private static final String BUNDLE_PARAM = "popup_bundle_param";

    /**
     * Vertical gap between the frame edge and the content window in setHeight; the doubled value
     * is the total of the top and bottom gaps added to a content height to get the frame height.
     */
    private static final int BEZEL_HEIGHT = 5;
    private static final int BEZEL_HEIGHT_DOUBLE = BEZEL_HEIGHT << 1;

    /**
     * Used both as the gap between the source (touch point or view) and the cursor, and as the
     * minimum margin kept from every screen edge when clamping.
     */
    private static final int SOURCE_PADDING = 5; // in pixels

    /**
     * Touch-point launcher: builds the PopupParam from raw coordinates with no flipping, so the
     * popup stays on the requested side even if clamping makes the window overlap the cursor.
     */
    protected static void startActivity(Activity context, Class<? extends BasePopupActivity> cls,
                                        int touchX, int touchY, int windowWidth, int windowHeight, int layoutResId,
                                        Bundle extras, Position position) {
        Intent intent = new Intent(context, cls);

        // A caller-supplied bundle receives the PopupParam itself and is then copied into the
        // intent, so the caller's Bundle object is modified; without one the param is added as a
        // single extra.
        if (extras != null) {
            extras.putParcelable(BUNDLE_PARAM, getPopupParam(context, touchX, touchY, windowWidth, windowHeight, layoutResId, position));
            intent.putExtras(extras);
        } else {
            intent.putExtra(BUNDLE_PARAM, getPopupParam(context, touchX, touchY, windowWidth, windowHeight, layoutResId, position));
        }

        context.startActivity(intent);
        // Fade in and out to match finish(), which applies the same pair when the popup closes.
        context.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * View-anchored launcher: computes the popup for the requested side, checks whether the
     * clamped window now covers the cursor, and if so recomputes once for the opposite side. The
     * flipped result is used as-is, without a second overlap check.
     */
    protected static void startActivity(Class<? extends BasePopupActivity> cls,
                                        View source, int windowWidth, int windowHeight,
                                        int layoutResId, Bundle extras, Position position) {
        PopupParam p1 = getPopupParam(source, windowWidth, windowHeight, layoutResId, position);
        PopupParam p2;

        // if the clamped window overlaps the cursor, flip to the opposite side
        switch (position) {
            // Example: ABOVE with a 300 px window and cursorY 185 gives windowY -115, clamped to
            // 5; the window bottom at 305 is below cursorY 185, so it overlaps and BELOW is tried
            // instead.
            case ABOVE:
                if (p1.cursorY < p1.windowY + p1.windowH) {
                    p2 = getPopupParam(source, windowWidth, windowHeight, layoutResId, Position.BELOW);
                } else {
                    p2 = p1;
                }
                break;
            case BELOW:
                if (p1.windowY < p1.cursorY + p1.cursorH) {
                    p2 = getPopupParam(source, windowWidth, windowHeight, layoutResId, Position.ABOVE);
                } else {
                    p2 = p1;
                }
                break;
            case LEFT:
                if (p1.cursorX < p1.windowX + p1.windowW) {
                    p2 = getPopupParam(source, windowWidth, windowHeight, layoutResId, Position.RIGHT);
                } else {
                    p2 = p1;
                }
                break;
            case RIGHT:
                if (p1.windowX < p1.cursorX + p1.cursorW) {
                    p2 = getPopupParam(source, windowWidth, windowHeight, layoutResId, Position.LEFT);
                } else {
                    p2 = p1;
                }
                break;
            default:
                p2 = p1;
        }

        // The source view's context must be an Activity, because overridePendingTransition is
        // called on it after the cast below.
        Context context = source.getContext();

        Intent intent = new Intent(context, cls);
        if (extras != null) {
            extras.putParcelable(BUNDLE_PARAM, p2);
            intent.putExtras(extras);
        } else {
            intent.putExtra(BUNDLE_PARAM, p2);
        }

        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Places the cursor SOURCE_PADDING pixels from the touch point on the chosen side and puts the
     * window beyond the cursor, centred on the touch point along the other axis. Cursor size comes
     * from dimension resources, so it depends on screen density.
     */
    protected static PopupParam getPopupParam(Activity context,
                                              int touchX, int touchY, int windowWidth, int windowHeight,
                                              int layoutResId, Position position) {
        PopupParam p = new PopupParam();
        p.windowL = layoutResId;
        p.windowW = windowWidth;
        p.windowH = windowHeight;

        Resources resources = context.getResources();
        p.cursorW = resources.getDimensionPixelSize(R.dimen.popup_cursor_width);
        p.cursorH = resources.getDimensionPixelSize(R.dimen.popup_cursor_height);

        // Example ABOVE, touch (300, 800), cursor 20x10, window 200x300: cursorX = 290, cursorY =
        // 800 - 5 - 10 = 785, windowX = 300 - 100 = 200, windowY = 785 - 300 = 485.
        switch (position) {
            case ABOVE:
                p.cursorX = touchX - p.cursorW / 2;
                p.cursorY = touchY - SOURCE_PADDING - p.cursorH;
                p.cursorL = R.layout.popup_cursor_view_above;
                p.windowX = touchX - windowWidth / 2;
                p.windowY = p.cursorY - windowHeight;
                break;
            case BELOW:
                p.cursorX = touchX - p.cursorW / 2;
                p.cursorY = touchY + SOURCE_PADDING;
                p.cursorL = R.layout.popup_cursor_view_below;
                p.windowX = touchX - windowWidth / 2;
                p.windowY = p.cursorY + p.cursorH;
                break;
            case LEFT:
                p.cursorX = touchX - SOURCE_PADDING - p.cursorW;
                p.cursorY = touchY - p.cursorH / 2;
                p.cursorL = R.layout.popup_cursor_view_left;
                p.windowX = p.cursorX - windowWidth;
                p.windowY = touchY - windowHeight / 2;
                break;
            case RIGHT:
                p.cursorX = touchX + SOURCE_PADDING;
                p.cursorY = touchY - p.cursorH / 2;
                p.cursorL = R.layout.popup_cursor_view_right;
                p.windowX = p.cursorX + p.cursorW;
                p.windowY = touchY - windowHeight / 2;
        }

        // Usable area is the display size minus SOURCE_PADDING on the right and bottom and minus
        // the status bar height vertically; the older Display getters are used only below API 13,
        // where getSize is unavailable.
        int statusBarHeight = CommonUtil.getStatusBarHeight(context);
        int[] bounds;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = context.getWindowManager().getDefaultDisplay();
            bounds = new int[]{display.getWidth() - SOURCE_PADDING, display.getHeight() - SOURCE_PADDING - statusBarHeight};
        } else {
            Point size = new Point();
            context.getWindowManager().getDefaultDisplay().getSize(size);

            bounds = new int[]{size.x - SOURCE_PADDING, size.y - SOURCE_PADDING - statusBarHeight};
        }

        // Each rectangle is clamped so it starts at least SOURCE_PADDING from the top-left and
        // ends inside bounds. Example: a 720 px wide display gives bounds[0] = 715; a window of
        // width 200 at windowX 600 becomes min(515, 600) = 515. If the window is wider than the
        // bounds, max wins and x stays at 5.
        p.windowX = Math.max(SOURCE_PADDING, Math.min(bounds[0] - windowWidth, p.windowX));
        p.windowY = Math.max(SOURCE_PADDING, Math.min(bounds[1] - windowHeight, p.windowY));
        p.cursorX = Math.max(SOURCE_PADDING, Math.min(bounds[0] - p.cursorW, p.cursorX));
        p.cursorY = Math.max(SOURCE_PADDING, Math.min(bounds[1] - p.cursorH, p.cursorY));

        // Stored as the enum ordinal because PopupParam only carries ints; onCreate turns it back
        // with Position.values().
        p.position = position.ordinal();

        return p;
    }

    /**
     * Same layout as the touch-point version, but anchored to the source view's on-screen
     * rectangle: the cursor and window are centred on the view's middle and kept SOURCE_PADDING
     * away from its edge.
     */
    protected static PopupParam getPopupParam(View source,
                                              int windowWidth, int windowHeight,
                                              int layoutResId, Position position) {
        PopupParam p = new PopupParam();
        p.windowL = layoutResId;
        p.windowW = windowWidth;
        p.windowH = windowHeight;

        Resources resources = source.getContext().getResources();
        p.cursorW = resources.getDimensionPixelSize(R.dimen.popup_cursor_width);
        p.cursorH = resources.getDimensionPixelSize(R.dimen.popup_cursor_height);

        // The status bar height is read from the platform's own "status_bar_height" dimension
        // resource rather than through CommonUtil.
        final int statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));

        final int[] xy = new int[2];
        source.getLocationOnScreen(xy);
        final int SRC_LEFT = xy[0];
        // Screen coordinates include the status bar, so subtracting it makes SRC_TOP relative to
        // the area below it, matching the y values used by the activity's layout.
        final int SRC_TOP = xy[1] - statusBarHeight;
        final int SRC_WIDTH = source.getWidth();
        final int SRC_HEIGHT = source.getHeight();

        // Centring example: view at left 100, width 80, cursor width 20 gives cursorX = 100 - (20
        // - 80) / 2 = 130, so the cursor spans 130..150 around the view's centre at 140.
        switch (position) {
            case ABOVE:
                p.cursorX = SRC_LEFT - ((p.cursorW - SRC_WIDTH) / 2);
                p.cursorY = SRC_TOP - SOURCE_PADDING - p.cursorH;
                p.cursorL = R.layout.popup_cursor_view_above;
                p.windowX = SRC_LEFT - ((windowWidth - SRC_WIDTH) / 2);
                p.windowY = p.cursorY - windowHeight;
                break;
            case BELOW:
                p.cursorX = SRC_LEFT - ((p.cursorW - SRC_WIDTH) / 2);
                p.cursorY = SRC_TOP + SOURCE_PADDING + SRC_HEIGHT;
                p.cursorL = R.layout.popup_cursor_view_below;
                p.windowX = SRC_LEFT - ((windowWidth - SRC_WIDTH) / 2);
                p.windowY = p.cursorY + p.cursorH;
                break;
            case LEFT:
                p.cursorX = SRC_LEFT - SOURCE_PADDING - p.cursorW;
                p.cursorY = SRC_TOP - ((p.cursorH - SRC_HEIGHT) / 2);
                p.cursorL = R.layout.popup_cursor_view_left;
                p.windowX = p.cursorX - windowWidth;
                p.windowY = SRC_TOP - ((windowHeight - SRC_HEIGHT) / 2);
                break;
            case RIGHT:
                p.cursorX = SRC_LEFT + SRC_WIDTH + SOURCE_PADDING;
                p.cursorY = SRC_TOP - ((p.cursorH - SRC_HEIGHT) / 2);
                p.cursorL = R.layout.popup_cursor_view_right;
                p.windowX = p.cursorX + p.cursorW;
                p.windowY = SRC_TOP - ((windowHeight - SRC_HEIGHT) / 2);
        }

        Activity activity = (Activity) source.getContext();

        int[] bounds;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            bounds = new int[]{display.getWidth() - SOURCE_PADDING, display.getHeight() - SOURCE_PADDING - statusBarHeight};
        } else {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            bounds = new int[]{size.x - SOURCE_PADDING, size.y - SOURCE_PADDING - statusBarHeight};
        }

        p.windowX = Math.max(SOURCE_PADDING, Math.min(bounds[0] - windowWidth, p.windowX));
        p.windowY = Math.max(SOURCE_PADDING, Math.min(bounds[1] - windowHeight, p.windowY));
        p.cursorX = Math.max(SOURCE_PADDING, Math.min(bounds[0] - p.cursorW, p.cursorX));
        p.cursorY = Math.max(SOURCE_PADDING, Math.min(bounds[1] - p.cursorH, p.cursorY));

        p.position = position.ordinal();

        return p;
    }

    /**
     * Area the frame may occupy when setHeight resizes it; set in onCreate, always on the cursor's
     * side of the popup.
     */
    private Rect boundary;
    private Position position;

    /**
     * Root container plus the three children added in onCreate: the frame behind the content, the
     * inflated content window, and the cursor.
     */
    protected AbsoluteLayout layout;
    protected View frame;
    protected View window;
    protected View cursor;

    /**
     * Builds the popup from the PopupParam in the intent. Children are added in order frame,
     * window, cursor, so later ones draw on top. The LayoutTransition animates those additions as
     * they happen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new AbsoluteLayout(this);
        layout.setLayoutTransition(new LayoutTransition());
        setContentView(layout);

        LayoutInflater inflater = LayoutInflater.from(this);
        PopupParam p = getIntent().getExtras().getParcelable(BUNDLE_PARAM);

        int statusBarHeight = CommonUtil.getStatusBarHeight(this);

        int[] bounds;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            bounds = new int[]{display.getWidth(), display.getHeight() - statusBarHeight};
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            bounds = new int[]{size.x, size.y - statusBarHeight};
        }

        // Half the theme's action bar height (0 if the attribute is missing) is kept free at the
        // top of every boundary except BELOW, whose boundary starts at the cursor.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarOffset = styledAttributes.getDimensionPixelSize(0, 0) >> 1;
        styledAttributes.recycle();

        // Each boundary stops at the cursor edge facing the window: ABOVE ends at the cursor top,
        // BELOW starts at the cursor bottom, LEFT ends at the cursor's left, RIGHT starts at its
        // right. The other sides stay SOURCE_PADDING from the screen edges.
        position = Position.values()[p.position];
        switch (position) {
            case ABOVE:
                boundary = new Rect(SOURCE_PADDING, SOURCE_PADDING + actionBarOffset, bounds[0] - SOURCE_PADDING, p.cursorY);
                break;
            case BELOW:
                boundary = new Rect(SOURCE_PADDING, p.cursorY + p.cursorH, bounds[0] - SOURCE_PADDING, bounds[1] - SOURCE_PADDING);
                break;
            case LEFT:
                boundary = new Rect(SOURCE_PADDING, SOURCE_PADDING + actionBarOffset, p.cursorX, bounds[1] - SOURCE_PADDING);
                break;
            case RIGHT:
                boundary = new Rect(p.cursorX + p.cursorW, SOURCE_PADDING + actionBarOffset, bounds[0] - SOURCE_PADDING, bounds[1] - SOURCE_PADDING);
        }

        // The frame covers the full window rect, while the content window is inset by the frame
        // corner radius at top and bottom so the content stays inside the rounded part.
        frame = inflater.inflate(R.layout.popup_frame_view, layout, false);
        layout.addView(frame, new AbsoluteLayout.LayoutParams(p.windowW, p.windowH, p.windowX, p.windowY));

        int radius = getResources().getDimensionPixelSize(R.dimen.popup_frame_radius);
        window = inflater.inflate(p.windowL, layout, false);
        layout.addView(window, new AbsoluteLayout.LayoutParams(p.windowW, p.windowH - (radius << 1), p.windowX, p.windowY + radius));

        // Inflating with the AbsoluteLayout as parent but without attaching gives the cursor
        // AbsoluteLayout.LayoutParams, with the size from its own layout file; that makes the cast
        // below valid. Only x and y are overwritten.
        cursor = inflater.inflate(p.cursorL, layout, false);

        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) cursor.getLayoutParams();
        layoutParams.x = p.cursorX;
        layoutParams.y = p.cursorY;
        layout.addView(cursor, layoutParams);
    }

    /**
     * Fits frame and window to a content height. If the content plus both bezels does not fit, the
     * frame fills the whole boundary and the content is shrunk. Otherwise the frame is placed by
     * side: ABOVE keeps its bottom against the cursor, BELOW keeps its current top, LEFT and RIGHT
     * centre on the cursor. Must run after onCreate, which sets boundary, position, frame, window
     * and cursor.
     */
    protected void setHeight(int height, boolean animate) {
        AbsoluteLayout.LayoutParams frameParams = (AbsoluteLayout.LayoutParams) frame.getLayoutParams();
        AbsoluteLayout.LayoutParams windowParams = (AbsoluteLayout.LayoutParams) window.getLayoutParams();

        int y;
        int frameHeight;
        int windowY;
        int windowHeight;

        // Example: boundary 50..1000 (height 950) and height 1000 need 1010 > 950, so y = 50,
        // frameHeight 950, window at 55 with height 940.
        if (boundary.height() < height + BEZEL_HEIGHT_DOUBLE) {
            y = boundary.top;
            frameHeight = boundary.height();

            windowY = y + BEZEL_HEIGHT;
            windowHeight = frameHeight - BEZEL_HEIGHT_DOUBLE;
        } else {
            // Example with the same boundary and height 400: the frame is 410. ABOVE gives y =
            // 1000 - 410 = 590. LEFT with the cursor at y 500 and height 20 gives 500 + (20 - 400)
            // / 2 = 310, then clamped into 50..590, so it stays 310.
            switch (position) {
                case ABOVE:
                    y = boundary.bottom - (height + BEZEL_HEIGHT_DOUBLE);
                    frameHeight = height + BEZEL_HEIGHT_DOUBLE;
                    break;
                case BELOW:
                    y = frameParams.y;
                    frameHeight = height + BEZEL_HEIGHT_DOUBLE;
                    break;
                default:
                    AbsoluteLayout.LayoutParams cursorParams = (AbsoluteLayout.LayoutParams) cursor.getLayoutParams();

                    y = Math.min(Math.max(boundary.top, cursorParams.y + (cursorParams.height - height) / 2), boundary.bottom - (height + BEZEL_HEIGHT_DOUBLE));
                    frameHeight = height + BEZEL_HEIGHT_DOUBLE;
                    break;
            }

            windowY = y + BEZEL_HEIGHT;
            windowHeight = height;
        }

        // The duration is the height change in dp, used as milliseconds. Example: growing 300 px
        // at density 2 takes 150 ms. No change gives 0 ms.
        if (animate) {
            int distance = frameHeight - frameParams.height;
            long duration = (long) Math.abs(distance / getResources().getDisplayMetrics().density);

            Animation frameAnimation = new ResizeAnimation(frame, y, frameHeight);
            frameAnimation.setDuration(duration);
            frame.startAnimation(frameAnimation);

            Animation windowAnimation = new ResizeAnimation(window, windowY, windowHeight);
            windowAnimation.setDuration(duration);
            window.startAnimation(windowAnimation);
        } else {
            frameParams.y = y;
            frameParams.height = frameHeight;
            frame.setLayoutParams(frameParams);

            windowParams.y = windowY;
            windowParams.height = windowHeight;
            window.setLayoutParams(windowParams);
        }
    }

    /**
     * The inflated content view from the PopupParam's window layout; null before onCreate.
     */
    protected View getContentView() {
        return window;
    }

    /**
     * Closes with the same fade pair used when opening.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    /**
     * Only the ordinal crosses the intent, so reordering these constants changes how every stored
     * position value is read back.
     */
    public enum Position {

        ABOVE,
        BELOW,
        RIGHT,
        LEFT
    }

    /**
     * Animates a child of the AbsoluteLayout from its current top and height to target values. It
     * does this by rewriting layout params on each frame, rather than by transforming the drawing,
     * so the real layout moves.
     */
    private static class ResizeAnimation extends Animation {

        private View view;
        private final int[] y = new int[2];
        private final int[] height = new int[2];

        public ResizeAnimation(View view, int y, int height) {
            this.view = view;

            // Index 0 holds the start value and index 1 the change still to apply. Both are
            // captured when the animation is constructed, so it runs from where the view was then.
            this.y[0] = view.getTop();
            this.y[1] = y - this.y[0];

            this.height[0] = view.getHeight();
            this.height[1] = height - this.height[0];
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();

            // An axis with no change is left alone, so the animation doesn't override y or height
            // values set elsewhere during it.
            if (0 != y[1])
                layoutParams.y = y[0] + (int) (y[1] * interpolatedTime);
            if (0 != height[1])
                layoutParams.height = height[0] + (int) (height[1] * interpolatedTime);

            view.setLayoutParams(layoutParams);
        }

        /**
         * Reports a bounds change, because applyTransformation resizes the view itself.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * All popup geometry as plain ints, so it can travel in an intent. createFromParcel and
     * writeToParcel must read and write the fields in exactly the same order.
     */
    protected static final class PopupParam implements Parcelable {

        public static final Creator<PopupParam> CREATOR = new Creator<PopupParam>() {

            @Override
            public PopupParam createFromParcel(Parcel source) {
                return new PopupParam(source);
            }

            @Override
            public PopupParam[] newArray(int size) {
                return new PopupParam[size];
            }
        };

        /**
         * Holds the layoutResId passed to getPopupParam; onCreate inflates it as the content
         * window.
         */
        public int windowL;
        public int windowX;
        public int windowY;
        public int windowW;
        public int windowH;
        /**
         * Holds one of the four popup_cursor_view layout ids, picked by side in getPopupParam.
         */
        public int cursorL;
        public int cursorX;
        public int cursorY;
        public int cursorW;
        public int cursorH;
        /**
         * Ordinal of Position.
         */
        public int position;

        protected PopupParam() {
        }

        /**
         * Reads in the same order as writeToParcel; adding a field means changing both.
         */
        private PopupParam(Parcel in) {
            windowL = in.readInt();
            windowX = in.readInt();
            windowY = in.readInt();
            windowW = in.readInt();
            windowH = in.readInt();
            cursorL = in.readInt();
            cursorX = in.readInt();
            cursorY = in.readInt();
            cursorW = in.readInt();
            cursorH = in.readInt();
            position = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(windowL);
            dest.writeInt(windowX);
            dest.writeInt(windowY);
            dest.writeInt(windowW);
            dest.writeInt(windowH);
            dest.writeInt(cursorL);
            dest.writeInt(cursorX);
            dest.writeInt(cursorY);
            dest.writeInt(cursorW);
            dest.writeInt(cursorH);
            dest.writeInt(position);
        }

        /**
         * Multi-line dump of every field, one "name: value" pair per line.
         */
        @Override
        public String toString() {
            String ld = "\n";
            return new StringBuilder()
                    .append("window layout: ")
                    .append(windowL)
                    .append(ld)
                    .append("window x: ")
                    .append(windowX)
                    .append(ld)
                    .append("window y: ")
                    .append(windowY)
                    .append(ld)
                    .append("window width: ")
                    .append(windowW)
                    .append(ld)
                    .append("window height: ")
                    .append(windowH)
                    .append(ld)
                    .append("cursor layout: ")
                    .append(cursorL)
                    .append(ld)
                    .append("cursor x: ")
                    .append(cursorX)
                    .append(ld)
                    .append("cursor y: ")
                    .append(cursorY)
                    .append(ld)
                    .append("cursor width: ")
                    .append(cursorW)
                    .append(ld)
                    .append("cursor height: ")
                    .append(cursorH)
                    .append(ld)
                    .append("position: ")
                    .append(position)
                    .toString();
        }
    }

    /**
     * Triangle-shaped view for the cursor layouts. Its colour and pointing direction come from the
     * Cursor styleable attributes. The triangle path is built once, at the first global layout
     * when the size is known, and filled in onDraw.
     */
    public static class Cursor extends View implements ViewTreeObserver.OnGlobalLayoutListener {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        private int position;

        public Cursor(Context context, AttributeSet attrs) {
            super(context, attrs);

            init(attrs);
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public Cursor(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            init(attrs);
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        /**
         * Styleable index 0 is the fill colour, white by default, and index 1 selects the triangle
         * shape, 0 by default.
         */
        private void init(AttributeSet attrs) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.Cursor);

            paint.setColor(styledAttributes.getColor(0, Color.WHITE));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            position = styledAttributes.getInt(1, 0);

            styledAttributes.recycle();
        }

        /**
         * Unregisters itself first, so the path is built only once. A later size change therefore
         * leaves the triangle at its first size, and because the path is never reset, it is not
         * built twice. removeGlobalOnLayoutListener is the older name used before API 16.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

            int width = getWidth();
            int height = getHeight();

            Point p1, p2, p3;
            // Apex placement: 1 has its apex at bottom centre, 2 at left middle, 3 at right
            // middle, and any other value at top centre, each spanning the full opposite edge.
            switch (position) {
                case 1:
                    p1 = new Point(0, 0);
                    p2 = new Point(width / 2, height);
                    p3 = new Point(width, 0);
                    break;
                case 2:
                    p1 = new Point(width, 0);
                    p2 = new Point(0, height / 2);
                    p3 = new Point(width, height);
                    break;
                case 3:
                    p1 = new Point(0, 0);
                    p2 = new Point(width, height / 2);
                    p3 = new Point(0, height);
                    break;
                default:
                    p1 = new Point(0, height);
                    p2 = new Point(width / 2, 0);
                    p3 = new Point(width, height);
                    break;
            }

            // Closes the three points into one filled triangle.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p1.x, p1.y);
            path.close();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }
    }

}
