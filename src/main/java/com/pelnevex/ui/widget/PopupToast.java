/*
 * Shows short messages in a bar at the bottom of the screen, either as a PopupWindow anchored to
 * an activity's content view or a fragment's view, or through a plain Toast via the static show.
 * Each instance show call fills the message text and button, then posts this object as a Runnable
 * to the anchor view. run toggles the popup, showing it when hidden and dismissing it when shown,
 * so the auto-dismissing show posts it twice. The constructors register with the owner's
 * lifecycle, so on its destroy callback pending posts are removed, the popup is dismissed and the
 * view references are cleared, after which the instance cannot be shown again.
 */
package com.pelnevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.LifeCycle;

/**
 * Message bar shown at the bottom of the screen
 * <p>
 * layout.toast_messagebar_layout
 * <p>
 * drawable.ic_toast_dismiss
 * <p>
 * string.dismiss
 * 
 */
public class PopupToast extends PopupWindow implements View.OnClickListener, View.OnTouchListener, Runnable, LifeCycle.OnLifeCycleListener {
	/**
	 * Milliseconds between the showing post and the dismissing post in the auto-dismissing show.
	 */
	public static final long MESSAGE_DELAY = 3500L;

	private TextView textView, button;

	/**
	 * dynamically measured footer size specific only for screen with softbutton layout
	 * <p>
	 * @see {@linkplain #push(Context)}
	 */
	private int paddingBottom = 0;

	/**
	 * stores parent view for client to
	 * <p>
	 * static display {@linkplain #show(Object)} and invocation {@linkplain #run()}
	 */
	private View baseView;
	
	/**
	 * Builds a Toast from the same bar layout with its button hidden, so it needs no instance and
	 * no anchor view; it uses the application context and a long duration.
	 */
	public static void show(Context context, int messageId) {
		View dialogView = LayoutInflater.from(context)
				.inflate(R.layout.toast_messagebar_layout, null);

		dialogView.findViewById(R.id.button).setVisibility(View.GONE);
		
		TextView messageView = (TextView) dialogView.findViewById(R.id.message);
		messageView.setText(messageId);

		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(dialogView);
		toast.show();
	}

	/**
	 * @param popupView view for parent reference, it can be activity's base content view or fragment's view only
	 * @param touchable makes the popup modal, dismissing it on any touch
	 */
	private PopupToast(View popupView, boolean touchable) {
		// popupView must be non-null, so a fragment must already have created its view before this
		// is called.
		Context context = popupView.getContext();
		baseView = popupView;

		View contentView = LayoutInflater.from(context)
				.inflate(R.layout.toast_messagebar_layout, null);

		textView = (TextView) contentView.findViewById(R.id.message);

		button = (TextView) contentView.findViewById(R.id.button);
		button.setOnClickListener(this);

		setContentView(contentView);

		if (DTApplication.IS_SMALL_SCREEN) {
			setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		} else {
			setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);

			// fixed width on larger screens
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// On larger screens the width is fixed at 400dp converted to pixels, e.g. 800px at a
			// density of 2.0.
			setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, metrics));
		}

		// In modal mode every touch, inside or outside the bar, goes to onTouch, which dismisses
		// it.
		if (touchable) {
			setFocusable(true);
			setTouchable(true);
			setOutsideTouchable(true);
			setTouchInterceptor(this);
			setBackgroundDrawable(new ColorDrawable());
		}

		// popup enter/exit animation
		setAnimationStyle(R.style.DT_Animation);
	}

	public PopupToast(Activity activity) {
		this(activity, false);
	}
	public PopupToast(Activity activity, boolean touchable) {
		// Anchors to the activity's content root; the activity must be a BaseActivity or the cast
		// fails, and teardown happens on DESTROY.
		this(activity.findViewById(android.R.id.content), touchable);
		((BaseActivity) activity).addOnLifeCycleListener(LifeCycle.Cycle.DESTROY, this);
	}

	public PopupToast(Fragment fragment) {
		this(fragment, false);
	}
	public PopupToast(Fragment fragment, boolean touchable) {
		// Anchors to the fragment's view; the fragment must be a BaseFragment, and teardown
		// happens on DESTROY_VIEW.
		this(fragment.getView(), touchable);
		((BaseFragment) fragment).addOnLifeCycleListener(LifeCycle.Cycle.DESTROY_VIEW, this);
	}

	public final PopupToast push(Context context) {
		Resources resources = context.getResources();
		// Looks up the platform's navigation bar height; getIdentifier returns 0 when it is
		// absent, leaving paddingBottom unchanged. The value lifts the bar in run, e.g. 126px
		// gives a y offset of 146.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			paddingBottom = resources.getDimensionPixelSize(resourceId);
		}

		return this;
	}

	public final void show(Bundle errorBundle) {
		// An empty code falls back to the plain message; otherwise a first line is built with the
		// code in bold, and the message is appended on the next line.
		CharSequence code = errorBundle.getString("code");
		if (TextUtils.isEmpty(code)) {
			code = errorBundle.getString("message");
		} else {
			SpannableStringBuilder ssb;

			// For a connection failure code is replaced by the localized text, so the span below
			// bolds that whole line.
			if ("CONNECTION_FAILED".contentEquals(code)) {
				code = baseView.getContext().getString(R.string.connection_failed);
				ssb = new SpannableStringBuilder()
						.append(code);
			} else {
				ssb = new SpannableStringBuilder()
						.append(baseView.getContext().getString(R.string.request_error)).append(": ")
						.append(code);
			}

			// The span covers the last code.length() characters, i.e. just the code; e.g. code E42
			// bolds only the final three characters after the request_error prefix and colon.
			ssb.setSpan(new StyleSpan(Typeface.BOLD), ssb.length() - code.length(), ssb.length(), 0);
			ssb.append("\n").append(errorBundle.getString("message"));

			code = ssb;
		}

		show(code, R.string.dismiss, R.drawable.ic_toast_dismiss);
	}

	public final void show(int errorResId) {
		show(errorResId, R.string.dismiss, R.drawable.ic_toast_dismiss);
	}

	/**
	 * msg may be a CharSequence or a string resource id; any other type leaves the previous text
	 * in place. Only one post is made, so the bar stays up until the button, a touch or another
	 * run dismisses it.
	 */
	public final void show(Object msg, int textResId, int iconResId) {
		if (msg instanceof CharSequence) {
			textView.setText((CharSequence) msg);
		} else if (msg instanceof Integer) {
			textView.setText((Integer) msg);
		}

		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		button.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		button.setText(textResId);
		button.setVisibility(View.VISIBLE);

		baseView.post(this);
	}

	/**
	 * 
	 * popupWindow message show and self dismiss after {@link #MESSAGE_DELAY}
	 * 
	 * @param msg
	 */
	public void show(Object msg) {
		if (msg instanceof CharSequence) {
			textView.setText((CharSequence) msg);
		} else if (msg instanceof Integer) {
			textView.setText((Integer) msg);
		}
		
		textView.setGravity(Gravity.CENTER);

		button.setVisibility(View.GONE);

		baseView.post(this);
		// The first post shows the bar and this delayed one dismisses it, relying on run's toggle.
		baseView.postDelayed(this, MESSAGE_DELAY);
	}

	@Override
	public final void onClick(View v) {
		// Dismisses before calling the hook, so subclasses see the popup already closed.
		dismiss();
		onActionClick();
	}

	public void onActionClick() {
		// hook for subclasses, called after the button is clicked
	}

    // popWindow with touchable and clickable enabled as modal dialog
    @Override
    public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the touch so it is not passed on.
		dismiss();
    	return true;
    }

    @Override
    public void run() {
    	if (null != baseView) {
    		try {
    			// Toggles visibility; any exception thrown while showing or dismissing is
    			// swallowed.
    			if (isShowing()) {
    				dismiss();
    			} else {
    				// Placed at the bottom of the anchor's window, offset upward by 20 pixels plus
    				// paddingBottom.
    				showAtLocation(baseView, Gravity.BOTTOM, 0, 20 + paddingBottom);
    			}
    		} catch (Exception e) {
				// ignored
    		}
    	}
    }

    @Override
    public void on(LifeCycle.Cycle cycle) {
    	if (null != baseView) {
    		// Removing queued callbacks first keeps a pending delayed run from firing after
    		// teardown.
    		baseView.removeCallbacks(this);
    	}
    	dismiss();
    	// set view-reference to null for garbage collection
    	baseView = null;
    	// Any show call after this would throw on the nulled views, so the instance cannot be
    	// reused.
    	textView = null;
    	button = null;
    }

}
