/*
 * Hosts a pager of credit application detail pages. When it is opened with a logo bitmap, it first
 * moves that logo from where the caller drew it into this screen's icon slot while the gray
 * background fades in. Pager setup in setView runs either at once or when that animation ends.
 * Pages load the real logo through load(), and two flags let the icon be hidden only after both
 * pager setup and logo load have finished, whichever comes last.
 */
package com.pelnevex.ui.credit.detail.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.pelnevex.DTApplication;
import com.pelnevex.R;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.widget.PagerIndicator;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.HashMap;

public class CreditDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, Transformation,
		com.squareup.picasso.Callback {

	public final static long duration = 1000L;

	public static class Portrait extends CreditDetailActivity {

	}

	/**
	 * Small screens get the empty Portrait subclass, which behaves the same as this class.
	 */
	public static Class<? extends CreditDetailActivity> getClazz() {
		return DTApplication.IS_SMALL_SCREEN ? Portrait.class : CreditDetailActivity.class;
	}

	private CreditDetailPagerAdapter adapter;
	private ImageView icon;
	private Picasso picasso;
	/**
	 * Set by setView and by the logo callbacks; whichever side finishes second schedules the icon
	 * to be hidden.
	 */
	private boolean animationFinished = false, loadFinished = false;

	@Override
	public void onCreate(final Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.credit_detail_fragment);
		icon = (ImageView) findViewById(android.R.id.icon);
		final ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.default_gray));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			findViewById(android.R.id.content).setBackgroundDrawable(background);
		else
			findViewById(android.R.id.content).setBackground(background);
		// A restored activity or a small screen skips the entrance animation and builds the pager
		// straight away.
		if (saveInstanceState != null || DTApplication.IS_SMALL_SCREEN) {
			setView();
		} else {
			Intent intent = getIntent();
			Bitmap bitmap = (Bitmap) intent.getParcelableExtra("bitmap");
			if (bitmap == null) {
				setView();
			} else {
				final float width = intent.getFloatExtra("width", 0);
				final float height = intent.getFloatExtra("height", 0);
				final float x = intent.getFloatExtra("x", 0);
				final float y = intent.getFloatExtra("y", 0);
				icon.setImageBitmap(bitmap);
				// animate the icon from its position in the calling screen to its place here
				icon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// Runs once, after layout, so the icon's size and screen position are
						// known.
						icon.getViewTreeObserver().removeOnPreDrawListener(this);
						int[] lp = new int[2];
						icon.getLocationOnScreen(lp);
						// Pivots at 0,0 keep the top-left corner fixed while scaling; the scale
						// maps the icon onto the caller's height, e.g. a caller height of 48 and
						// an icon height of 96 give 0.5.
						icon.setPivotX(0);
						icon.setPivotY(0);
						float scale = height / icon.getHeight();
						icon.setScaleX(scale);
						icon.setScaleY(scale);
						// Example: lp[0] 100, icon width 200, scale 0.5, caller width 100 and x 20
						// give (100-200)*0.5+100+20 = 70.
						float translationX = ((lp[0] - icon.getWidth()) * scale + width + x);
						icon.setTranslationX(translationX);
						float translationY = y - lp[1];
						icon.setTranslationY(translationY);
						icon.animate().setDuration(duration).scaleX(1).scaleY(1).translationX(0).translationY(0)
								.setInterpolator(new DecelerateInterpolator(1))
								.setListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										setView();
									}
								}).start();
						// The background alpha rises from transparent to opaque over the same
						// duration as the icon's move.
						ObjectAnimator.ofInt(background, "alpha", 0, 255).setDuration(duration).start();
						return true;
					}
				});
			}
		}
		picasso = DTUtil.getPicasso(this);
	}

	private void setView() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setSubtitle(R.string.application_details);
		}
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		Intent intent = getIntent();
		String[] title = intent.getStringArrayExtra("bundle_title");
		String[] id = intent.getStringArrayExtra("bundle_id");
		int index = intent.getIntExtra("bundle_index", 0);
		adapter = new CreditDetailPagerAdapter(getSupportFragmentManager(), title, id);
		pager.setAdapter(adapter);
		PagerIndicator indicator = (PagerIndicator) findViewById(R.id.indicator);
		indicator.setOnPageChangeListener(this);
		indicator.setViewPager(pager, index);
		// Sets the action bar title for page 0 directly; for other start pages it comes through
		// the page-change listener registered above.
		if (index == 0)
			onPageSelected(index);
		// Pager setup is done; if the logo has already loaded, the icon is hidden after the
		// default delay.
		animationFinished = true;
		if (loadFinished)
			icon.postDelayed(task, DTApplication.DEFAULT_ANI_DURATION);
	}

	/**
	 * A null url shows the fallback logo and counts as a successful load, so the icon-hiding
	 * sequence still runs; otherwise Picasso applies transform and reports back through onSuccess
	 * or onError.
	 */
	protected void load(String url, ImageView imageView) {
		if (url == null) {
			imageView.setImageResource(R.drawable.no_logo);
			onSuccess();
		} else {
			picasso.load(url).noFade().transform(this).error(R.drawable.no_logo).into(imageView, this);
		}
	}

	@Override
	public Bitmap transform(Bitmap source) {
		return CommonUtil.eraseColor(source, true);
	}

	@Override
	public String key() {
		return CreditDetailActivity.class.getSimpleName();
	}

	protected void cancel(ImageView imageView) {
		picasso.cancelRequest(imageView);
	}

	private Runnable task = new Runnable() {
		@Override
		public void run() {
			icon.setVisibility(View.GONE);
		}
	};

	@Override
	public void onSuccess() {
		// Ignored once the icon is hidden; otherwise marks the load done and, if the pager is
		// ready, schedules hiding.
		if (icon.getVisibility() != View.GONE) {
			loadFinished = true;
			if (animationFinished)
				icon.postDelayed(task, DTApplication.DEFAULT_ANI_DURATION);
		}
	}

	@Override
	public void onError() {
		// Handled like success, so a failed logo does not leave the moving icon on screen.
		if (icon.getVisibility() != View.GONE) {
			loadFinished = true;
			if (animationFinished)
				icon.postDelayed(task, DTApplication.DEFAULT_ANI_DURATION);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setTitle(adapter.getPageTitle(position));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void hasReceivedNotification(HashMap<String, String> map) {
		// Any notification closes the detail screen.
		finish();
	}

}
