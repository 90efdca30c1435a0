/*
 * Binds rows of cached credit lender decisions to list items. QUERY selects each lender's id,
 * logo, names, mapped decision and icon, plus a description column. newView inflates a row and
 * caches its views in a ViewHolder. bindView then fills the logo through Picasso, using this
 * adapter as the image transformation. It also sets the status icon, the decision text and the
 * amount, rate and term parsed from lendername. The row of the listener's selected lender reports
 * finishedLoading once its logo has loaded, failed, or turned out to be absent.
 */
package com.pelnevex.ui.credit.detail.summary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.DTUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class CreditSummaryAdapter extends CursorAdapter implements Transformation {

    public interface CreditAdapterListener {
        public void finishedLoading(View view);
        public String getLenderId();
    }

    /**
     * For approved rows, description joins approvedamount, rate and term with newlines; for all
     * other rows it is the comments text.
     */
    public static final String QUERY = "SELECT _id, lenderid, logo, name, lendername, customername,"
            + " product, " + StatusMapper.status("decision").append(" AS ").append("decision")
            + ",  CASE WHEN decision='Approved' THEN approvedamount||'\n'||rate||'\n'||term "
            + "ELSE comments END AS description, " + StatusMapper.icon("decision").append(" AS icon ")
            + " FROM credit_lender_info_cache";

    /**
     * Cached per inflated row so bindView avoids repeated findViewById calls; lenderId is
     * rewritten on every bind because rows are recycled.
     */
    protected static class ViewHolder {
        public String lenderId;
        public ImageView logo;
        public ImageView icon;
        public TextView state;
        public TextView name;
        public TextView amount;
        public TextView rate;
        public TextView term;
    }

    private final Picasso picasso;

    private CreditAdapterListener listener;

    public CreditSummaryAdapter(Context context, Cursor cursor, CreditAdapterListener listener) {
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);

        this.listener = listener;
        this.picasso = DTUtil.getPicasso(context);
    }

    /**
     * Applied by Picasso to each loaded logo before it is shown.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        return CommonUtil.eraseColor(source, true);
    }

    @Override
    public String key() {
        return CreditSummaryAdapter.class.getSimpleName();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Final copy so the callback can hand this row's view to the listener.
        final View v = view;

        ViewHolder holder = (ViewHolder) view.getTag();
        String logo;
        String lender;
        String value;
        int number;

        holder.lenderId = cursor.getString(cursor.getColumnIndex("lenderid"));
        logo = cursor.getString(cursor.getColumnIndex("logo"));

        // Only the selected lender reports when its logo has finished loading
        final boolean load = holder.lenderId.equalsIgnoreCase(listener.getLenderId());
        Callback callback = new Callback() {

            @Override
            public void onSuccess() {
                if (load) {
                    listener.finishedLoading(v);
                }
            }

            @Override
            public void onError() {
                if (load) {
                    listener.finishedLoading(v);
                }
            }
        };

        // Lender logo
        if (!TextUtils.isEmpty(logo) && !logo.contains("no-logo")) {
            DTAuthUtil util = new DTAuthUtil(context);

        	// The stored path is relative and gets the configured server URL prefixed; on failure
        	// the no_logo drawable is shown and onError still reports.
        	picasso.load(util.get("ServerUrl") + logo)
                    .transform(this)
                    .error(R.drawable.no_logo)
                    .into(holder.logo, callback);
        } else {
        	holder.logo.setImageResource(R.drawable.no_logo);
        	// Without a logo the selected row reports at once.
        	if (load) {
        	    listener.finishedLoading(v);
        	}
        }

        // Status icon
        number = cursor.getColumnIndex("icon");
        Log.d("dt", "column count is " + cursor.getColumnCount() + " index is " + number);
        // getColumnIndex gives -1 for a missing column, so the range check hides the icon instead
        // of reading an invalid index.
        if (number >= 0 && number < cursor.getColumnCount()) {
            number = cursor.getInt(number);

            // A positive value is used directly as a drawable resource id; zero or less hides the
            // icon.
            if (number > 0) {

                holder.icon.setImageResource(number);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        } else {

            holder.icon.setVisibility(View.GONE);
        }

        value = null;

        if (cursor.getColumnIndex("decision") < cursor.getColumnCount()) {
            value = cursor.getString(cursor.getColumnIndex("decision"));
        }
        if (value != null) {
            // Fullname
            number = StatusMapper.statusValue(value);
            if (number != -1) {
                value = context.getResources().getString(number);
                holder.state.setText(value);
            } else {
                holder.state.setText(cursor.getString(cursor.getColumnIndex("decision")));
            }
        }
            // Lender
        if (cursor.getColumnIndex("name") < cursor.getColumnCount()) {
            holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        }

        lender = null;

        if (cursor.getColumnIndex("lendername") < cursor.getColumnCount()) {
            lender = cursor.getString(cursor.getColumnIndex("lendername"));
        }
        if (lender != null) {
            // Financing info
            String[] sentences = lender.split("\0x04");
            String key;
            String[] array;

            for (String sentence : sentences) {
                array = sentence.split("\0x03");

                if (array.length > 2) {
                    key = array[2];
                    value = array[1];

                    if (key.equalsIgnoreCase("AMOUNT")) {

                        holder.amount.setText(value);
                    }
                    else if (key.equalsIgnoreCase("RATE")) {

                        holder.rate.setText(value);
                    }
                    else if (key.equalsIgnoreCase("TERM")) {

                        // A term of "-" is displayed as "0.00".
                        if (!(value.equals("-"))) {
                            holder.term.setText(value);
                        } else
                            holder.term.setText("0.00");
                    }
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.credit_summary_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.logo = (ImageView) view.findViewById(R.id.logo);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.state = (TextView) view.findViewById(R.id.state);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.amount = (TextView) view.findViewById(R.id.amount);
        holder.rate = (TextView) view.findViewById(R.id.rate);
        holder.term = (TextView) view.findViewById(R.id.term);

        // The tag carries the holder to bindView, which casts it back.
        view.setTag(holder);

        return view;
    }
}
