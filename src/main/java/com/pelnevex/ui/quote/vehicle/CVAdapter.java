/*
 * Binds rows of the local vehicle cache table to list rows. QUERY selects the cached columns plus
 * three derived text columns: a capitalized condition, a title joined from year, make, model and
 * trim, and a comma-separated description. newView inflates the row layout and stores a ViewHolder
 * in its tag. bindView, which runs for each shown row including recycled ones, reads the cached
 * child views from that holder and writes the row's hidden values back onto it. Images load
 * through the Picasso instance obtained once in the constructor.
 */
package com.pelnevex.ui.quote.vehicle;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.util.DTUtil;
import com.squareup.picasso.Picasso;

@SuppressWarnings("deprecation")
public class CVAdapter extends CursorAdapter {
    /**
     * Image loader taken from DTUtil for the adapter's context and reused by every bindView call.
     */
    private final Picasso picasso;

    /**
     * Column order matters because bindView reads dealer_price by position 1. Example: condition
     * 'USED' becomes 'Used'. Condition 'new', empty color, engine 'V6', city 20, hwy 28 and
     * odometer 15 give 'New, V6, 20 MPG (city), 28 MPG (hwy), 15 miles'. Empty optional fields are
     * skipped by the CASE branches, while the odometer part is always appended. CVLoader appends
     * WHERE and ORDER BY to this string, so it must end with the FROM clause.
     */
    public static final String QUERY = "SELECT _id," +
            " dealer_price," +
            " chrome_style_id," +
            " vin," +
            " odometer," +
            " vehicle_image_url," +
            " stock_number," +
            " autoYear," +
            " autoMake," +
            " autoModel," +
            " autoTrim," +
            " upper(substr(condition, 1, 1))||lower(substr(condition, 2)) AS condition," +
            " autoYear||' '||autoMake||' '||autoModel||' '||autoTrim AS title," +
            " upper(substr(condition, 1, 1))||lower(substr(condition, 2))||" +
            "CASE WHEN length(color)=0 THEN '' ELSE ', '||upper(substr(color, 1, 1))||lower(substr(color, 2)) END||" +
            "CASE WHEN length(engine_type)=0 THEN '' ELSE ', '||engine_type END||" +
            "CASE WHEN length(fuel_economy_city)=0 THEN '' ELSE ', '||fuel_economy_city||' MPG (city)' END||" +
            "CASE WHEN length(fuel_economy_highway)=0 THEN '' ELSE ', '||fuel_economy_highway||' MPG (hwy)' END||" +
            "', '||odometer||' miles' AS description" +
            " FROM common_vehicle_cache";

    public CVAdapter(Context context, Cursor c) {
        // The false flag turns off auto-requery, so table changes show only when a new cursor is
        // given to the adapter.
        super(context, c, false);
        picasso = DTUtil.getPicasso(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.cv_list_item, parent, false);
        // The holder goes into the tag so bindView can cast it back instead of looking up each
        // child view again.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Index 1 is dealer_price in QUERY's select list; reordering those columns would make this
        // read the wrong value.
        final double price = cursor.getDouble(1);
        holder.price.setText(mContext.getString(R.string.dealer_price_n, price));
        // Math.round gives a long, stored boxed in the tag; e.g. 19999.6 becomes 20000.
        holder.price.setTag(Math.round(price));

        // These three values are not displayed; they are kept on the holder so code holding the
        // row view can read them.
        holder.styleId = cursor.getString(cursor.getColumnIndex("chrome_style_id"));
        holder.condition = cursor.getString(cursor.getColumnIndex("condition"));
        holder.odometer = cursor.getString(cursor.getColumnIndex("odometer"));

        // VIN
        holder.vin.setText(cursor.getString(cursor.getColumnIndex("vin")));

        // Stock
        holder.stock.setText(mContext.getString(R.string.stock_n, cursor.getString(cursor.getColumnIndex("stock_number"))));

        final String path = cursor.getString(cursor.getColumnIndex("vehicle_image_url"));
        if (!TextUtils.isEmpty(path)) {
            picasso.load(path)
                    .placeholder(R.drawable.no_image_car)
                    .error(R.drawable.no_image_car)
                    .into(holder.image);
        } else {
            // Without a URL, any pending load for this recycled ImageView is cancelled first, so
            // an earlier row's image cannot replace the placeholder set next.
            picasso.cancelRequest(holder.image);
            holder.image.setImageResource(R.drawable.no_image_car);
        }
        holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
        holder.description.setText(cursor.getString(cursor.getColumnIndex("description")));
    }

    /**
     * The six view references are fixed per row view, while the three strings are overwritten on
     * every bind; the private constructor leaves creation to the enclosing adapter.
     */
    public static class ViewHolder {
        public final TextView price;
        public final ImageView image;
        public final TextView vin;
        public final TextView stock;
        public final TextView title;
        public final TextView description;

        public String condition;
        public String odometer;
        public String styleId;

        private ViewHolder(final View view) {
            price = (TextView) view.findViewById(R.id.price);
            image = (ImageView) view.findViewById(R.id.image);
            vin = (TextView) view.findViewById(R.id.vin);
            stock = (TextView) view.findViewById(R.id.stock);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }
}
