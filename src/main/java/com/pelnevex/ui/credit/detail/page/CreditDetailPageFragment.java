/*
 * Shows one lender's decision details as a page of the detail pager. A background task loads the
 * lender's parsed sections by lender id, and onPostExecute turns them into header and key/value
 * grid views, handing the logo url to the hosting activity. Status values get icons and captions
 * from StatusMapper, captions are localized by mapName, and comment or stipulation values open in
 * a popup on tap. onDestroyView cancels both the logo request and the task so neither delivers
 * into a destroyed view.
 */
package com.pelnevex.ui.credit.detail.page;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.ui.widget.UnderlineTextView;
import com.pelnevex.util.AnalyticsHandler;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.xml.ResXmlParser;

import java.util.ArrayList;

public class CreditDetailPageFragment extends BaseFragment implements CreditDetailPageTask.OnPostExecuteListener,
		View.OnClickListener {

	/**
	 * The lender id travels in the arguments so it survives fragment re-creation.
	 */
	public static BaseFragment getInstance(String lenderId) {
		Bundle bundle = new Bundle();
		bundle.putString("bundle_lender_id", lenderId);
		return new CreditDetailPageFragment().arguments(bundle);
	}

	private ImageView logo;
	private CommonUtil.AsyncTask<?, ?, ?> task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.credit_detail_page_fragment, container, false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		AnalyticsHandler.screenView("CreditApplication LenderDecisionDetails");
		logo = (ImageView) root.findViewById(android.R.id.icon);
		String lenderId = getArguments().getString("bundle_lender_id");
		// Results arrive in onPostExecute, which dereferences getView(); onDestroyView cancels the
		// task to keep that view present.
		task = new CreditDetailPageTask(this).executeOnExecutor(lenderId);
	}

	@Override
	public void onDestroyView() {
		// getActivity can be null here, in which case the Picasso cancel is skipped.
		CreditDetailActivity activity = (CreditDetailActivity) getActivity();
		if (activity != null)
			activity.cancel(logo);
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPostExecute(ArrayList<ResXmlParser.Section> sections) {
		final CreditDetailActivity activity = (CreditDetailActivity) getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = getView();
		TextView title = (TextView) view.findViewById(android.R.id.title);
		title.setText(activity.getIntent().getStringExtra("name"));
		LinearLayout creditDetailParent = (LinearLayout) view.findViewById(R.id.credit_detail);
		// Only the single-column layout has credit_detail; without it the page fills a left column
		// and then a right one.
		boolean isTablet = creditDetailParent == null;
		if (isTablet)
			creditDetailParent = (LinearLayout) view.findViewById(R.id.credit_detail_left);
		for (int i = 0, size = sections.size(); i < size; i++) {
			ResXmlParser.Section section = sections.get(i);
			// A section with an empty tag carries only the logo: the first entry tagged logo
			// supplies its caption as the url, and a blank or missing caption passes null so the
			// activity shows the fallback logo.
			if (TextUtils.isEmpty(section.tag)) {
				String value = null;
				for (ResXmlParser.Entry entry : section.entries) {
					if (!"logo".equalsIgnoreCase(entry.tag))
						continue;
					if (entry.caption != null && !entry.caption.matches("[\\s]*"))
						value = entry.caption;
					break;
				}
				activity.load(value, logo);
				continue;
			}
			// On two-column layouts, sections from index 2 onward go to the right column; the
			// index counts every section, including the logo one.
			if (isTablet && i == 2)
				creditDetailParent = (LinearLayout) view.findViewById(R.id.credit_detail_right);
			TextView textView = (TextView) inflater.inflate(R.layout.detail_header, creditDetailParent, false);
			textView.setText(mapName(section.caption));
			creditDetailParent.addView(textView);
			GridLayout grid = (GridLayout) inflater.inflate(R.layout.detail_section, creditDetailParent, false);
			// Each entry becomes a key view and a value view in row j of the grid.
			for (int j = 0, length = section.entries.size(); j < length; j++) {
				ResXmlParser.Entry entry = section.entries.get(j);
				textView = (TextView) inflater.inflate(R.layout.detail_key, grid, false);
				String caption = mapName(entry.caption);
				textView.setText(caption);
				textView.setTag(caption);
				GridLayout.LayoutParams params = (GridLayout.LayoutParams) textView.getLayoutParams();
				params.columnSpec = GridLayout.spec(0);
				params.rowSpec = GridLayout.spec(j);
				grid.addView(textView, params);
				// Every row but the last is underlined, e.g. with 3 entries rows 0 and 1 are.
				textView = (UnderlineTextView) inflater.inflate(R.layout.detail_value, grid, false);
				((UnderlineTextView) textView).setUnderlineEnabled(j + 1 < length);
				if (entry.value != null) {
					// Line breaks are shown as spaces in the row, while the tag keeps the full
					// text for the popup.
					textView.setText(entry.value.replaceAll("\\r?\\n", " "));
					textView.setTag(entry.value);
				}
				params = (GridLayout.LayoutParams) textView.getLayoutParams();
				params.columnSpec = GridLayout.spec(0);
				params.rowSpec = GridLayout.spec(j);
				// These checks use the parsed caption, not the localized one from mapName.
				if ("comments".equalsIgnoreCase(entry.caption) || "stipulations".equalsIgnoreCase(entry.caption)) {
					// Only a real value, not empty and not a lone dash, gets the arrow and opens
					// the popup on tap, so a clickable view always has a non-null tag.
					if (!TextUtils.isEmpty(entry.value) && !entry.value.equals("-")) {
						textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0);
						textView.setOnClickListener(this);
					}
				} else if ("in contract".equalsIgnoreCase(entry.caption)) {
					if ("no".equalsIgnoreCase(entry.value))
						textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_declined, 0, 0, 0);
				} else if ("status".equalsIgnoreCase(entry.caption)) {
					// getIconResId returns -1 for unknown codes, which the > 0 check filters out.
					int drawable = StatusMapper.getIconResId(entry.value);
					if (drawable > 0)
						textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
					if (entry.value != null) {
						// Text prefers the localized name for a known code such as AP; otherwise
						// statusCaption folds words like Expired into Cancelled or keeps the value
						// as it is.
						int resId = StatusMapper.statusValue(entry.value);
						if (resId != -1) {
							String s = getString(resId);
							textView.setText(s);
						} else {
							textView.setText(StatusMapper.statusCaption(entry.value));
						}
					}
				}
				grid.addView(textView, params);
			}
			creditDetailParent.addView(grid);
		}
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Shows the clicked value's full text from its tag, as wide as the tapped view and as tall
		// as its content, anchored below it.
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.detail_popup, null);
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(String.valueOf(v.getTag()));
		PopupWindow popup = new PopupWindow(layout);
		popup.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setWidth(v.getWidth());
		// Focusable and outside-touchable so the popup takes input and closes on a tap elsewhere.
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		// a background drawable lets touches outside the popup dismiss it
		popup.setBackgroundDrawable(new BitmapDrawable(getActivity().getApplicationContext().getResources(), Bitmap
				.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		popup.showAsDropDown(v);
	}

	/**
	 * Returns the localized label for a known section or key caption, compared without regard to
	 * case, e.g. "VIN" gives the cd_vin string; unknown captions come back unchanged. text must
	 * not be null, since it is the receiver of equalsIgnoreCase.
	 */
	private String mapName(String text) {
		String name = text;
		if (text.equalsIgnoreCase("Application"))
			name = getString(R.string.application);
		else if (text.equalsIgnoreCase("Vehicle"))
			name = getString(R.string.cd_vehicle);
		else if (text.equalsIgnoreCase("stipulations & comments"))
			name = getString(R.string.stipulations_comments);
		else if (text.equalsIgnoreCase("Contact Information"))
			name = getString(R.string.contact_information);
		else if (text.equalsIgnoreCase("Financing Information"))
			name = getString(R.string.financing_information);
		else if (text.equalsIgnoreCase("status"))
			name = getString(R.string.status);
		else if (text.equalsIgnoreCase("lender reference id"))
			name = getString(R.string.lender_reference_id);
		else if (text.equalsIgnoreCase("deal id"))
			name = getString(R.string.deal_id);
		else if (text.equalsIgnoreCase("date"))
			name = getString(R.string.date);
		else if (text.equalsIgnoreCase("product"))
			name = getString(R.string.product);
		else if (text.equalsIgnoreCase("year/make/model"))
			name = getString(R.string.year_make_model);
		else if (text.equalsIgnoreCase("trim"))
			name = getString(R.string.cd_trim);
		else if (text.equalsIgnoreCase("vin"))
			name = getString(R.string.cd_vin);
		else if (text.equalsIgnoreCase("stipulations"))
			name = getString(R.string.stipulations);
		else if (text.equalsIgnoreCase("comments"))
			name = getString(R.string.comments);
		else if (text.equalsIgnoreCase("name"))
			name = getString(R.string.cd_name);
		else if (text.equalsIgnoreCase("phone"))
			name = getString(R.string.cd_phone);
		else if (text.equalsIgnoreCase("toll-free phone"))
			name = getString(R.string.toll_free_phone);
		return name;
	}

}
