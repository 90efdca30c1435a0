/*
 * Renders rows of the bureau list cursor as horizontal-list items. newView inflates an item and
 * stores its child views in a ViewHolder kept as the view's tag, and bindView copies one cursor
 * row into those views. QUERY supplies the cursor: HotViewLoader runs it, HotViewFragment hands
 * the result to this adapter, and the fragment later reads the holder's appId when an item is
 * tapped.
 */
package com.pelnevex.ui.hotview;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.hotview.widget.DTCursorAdapter;

public class BureauAdapter extends DTCursorAdapter {

    /**
     * The loader runs this query as it stands, and bindView reads columns by these names, so
     * renaming a column or alias breaks both. Only list rows (not their recent-customer copies)
     * whose keyword is null or blank are listed.
     * The icon column is a drawable resource id when compliance_ofac is 'F', and -1 otherwise,
     * which hides the icon.
     */
    public static final String QUERY = "SELECT _id, app_id, name, score_equifax, score_experian, score_transunion,  " +
            "CASE WHEN compliance_ofac='F' THEN 2130837587 WHEN compliance_ofac='P' THEN -1 ELSE -1 END AS icon " +
            "FROM bureau_app_cache WHERE recent_customer=0 AND (keyword IS NULL OR TRIM(keyword)='')";

    public BureauAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView, so every view passed here must come from newView or
        // the cast and field reads fail.
        ViewHolder holder = (ViewHolder) view.getTag();
        // Kept on the holder rather than shown, so HotViewFragment.onItemClick can request the
        // details of the tapped application.
        holder.appId = cursor.getString(cursor.getColumnIndex("app_id"));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        int icon = cursor.getInt(cursor.getColumnIndex("icon"));
        // Only positive values are used as resource ids; the query's -1 falls to the else branch,
        // which removes the icon from the layout.
        if (icon > 0) {
            holder.icon.setImageResource(icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // Each bureau has a caption view and a score view, and both are hidden when the score is
        // null or empty, so a row shows only the bureaus that have a score. Both branches set
        // visibility, so a view bound again for another row never keeps the previous row's state.
        String equifax = cursor.getString(cursor.getColumnIndex("score_equifax"));
        if (TextUtils.isEmpty(equifax)) {
            holder.equifax[0].setVisibility(View.GONE);
            holder.equifax[1].setVisibility(View.GONE);
        } else {
            holder.equifax[0].setVisibility(View.VISIBLE);
            holder.equifax[1].setVisibility(View.VISIBLE);
            holder.equifax[1].setText(equifax);
        }
        String experian = cursor.getString(cursor.getColumnIndex("score_experian"));
        if (TextUtils.isEmpty(experian)) {
            holder.experian[0].setVisibility(View.GONE);
            holder.experian[1].setVisibility(View.GONE);
        } else {
            holder.experian[0].setVisibility(View.VISIBLE);
            holder.experian[1].setVisibility(View.VISIBLE);
            holder.experian[1].setText(experian);
        }
        String transunion = cursor.getString(cursor.getColumnIndex("score_transunion"));
        if (TextUtils.isEmpty(transunion)) {
            holder.transunion[0].setVisibility(View.GONE);
            holder.transunion[1].setVisibility(View.GONE);
        } else {
            holder.transunion[0].setVisibility(View.VISIBLE);
            holder.transunion[1].setVisibility(View.VISIBLE);
            holder.transunion[1].setText(transunion);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.hotview_bureau_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        // Index 0 is the caption and index 1 the score text; bindView relies on that order for all
        // three bureaus.
        holder.equifax = new TextView[]{(TextView) view.findViewById(R.id.equifax_caption), (TextView) view.findViewById(R.id.equifax_count)};
        holder.experian = new TextView[]{(TextView) view.findViewById(R.id.experian_caption), (TextView) view.findViewById(R.id.experian_count)};
        holder.transunion = new TextView[]{(TextView) view.findViewById(R.id.transunion_caption), (TextView) view.findViewById(R.id.transunion_count)};
        // bindView reads this tag back, so it must be set before the view is returned.
        view.setTag(holder);
        return view;
    }

    protected class ViewHolder {
        /**
         * Set only in bindView, so it is null until the view has been bound to a row.
         */
        public String appId;
        public TextView name;
        public ImageView icon;
        public TextView[] equifax;
        public TextView[] experian;
        public TextView[] transunion;
    }
}
