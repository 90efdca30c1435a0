/*
 * Binds rows from RecentLoader's merged cursor into phone list items. newView attaches a
 * ViewHolderDetail to each inflated view, and bindView reads it back. bindView fills the title,
 * date and icon the same way for every row, then chooses the body text and price by the row's type
 * column. List views are reused across row kinds, so every branch resets the content line limit
 * and the price visibility.
 */
package com.pelnevex.ui.recent.phone;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.ui.recent.RecentAdapter;
import com.pelnevex.ui.recent.RecentLoader.Schema;
import com.pelnevex.util.QuoteUtils;

public class RecentPhoneAdapter extends RecentAdapter {

    public RecentPhoneAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        // bindView casts this tag back, so any view passed to bindView must have been created
        // here.
        view.setTag(new ViewHolderDetail(view));
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ViewHolderDetail holder = (ViewHolderDetail) view.getTag();

        holder.title.setText(cursor.getString(cursor.getColumnIndex(Schema.Entity.name)));
        holder.date.setText(cursor.getString(cursor.getColumnIndex(Schema.Entity.date)));

        // The icon column is read as text. Credit rows carry their raw status there, and other
        // kinds carry a number as text. A null value, or a -1 from StatusMapper, hides the icon.
        final String status = cursor.getString(cursor.getColumnIndex(Schema.Entity.icon));
        if (status != null) {
            final int resId = StatusMapper.getIconResId(status);
            if (resId != -1) {
                holder.icon.setImageResource(resId);
                restoreIcon(holder.icon);
            } else {
                hideIcon(holder.icon);
            }

        } else {
            hideIcon(holder.icon);
        }

        // For quote rows the appId column holds the vehicle style id rather than an application
        // id.
        holder.appId = cursor.getString(cursor.getColumnIndex(Schema.Entity.appId));
        holder.type = cursor.getInt(cursor.getColumnIndex(Schema.Entity.columnType));
        // The default branch handles bureau rows and any type value not matched below.
        switch (holder.type) {
            default:
                // Joins the scores that are present with " | ". With Equifax 700, Experian empty
                // and TransUnion 650, the result is the equifax label and 700, then " | ", then
                // the transunion label and 650. With no scores, the content is cleared.
                final DTStringBuilder value = new DTStringBuilder();

                String string = cursor.getString(cursor.getColumnIndex(Schema.BureauApp.scoreEquifax));
                if (!TextUtils.isEmpty(string))
                    value.append(equifax).append(" ").append(spanKey[0], string);

                string = cursor.getString(cursor.getColumnIndex(Schema.BureauApp.scoreExperian));
                if (!TextUtils.isEmpty(string)) {
                    if (value.length() > 0) value.append(" | ");
                    value.append(experian).append(" ").append(spanKey[1], string);
                }

                string = cursor.getString(cursor.getColumnIndex(Schema.BureauApp.scoreTransunion));
                if (!TextUtils.isEmpty(string)) {
                    if (value.length() > 0) value.append(" | ");
                    value.append(transunion).append(" ").append(spanKey[2], string);
                }

                if (value.length() > 0) {
                    holder.content.setMaxLines(1);
                    holder.content.setText(value, TextView.BufferType.SPANNABLE);
                } else {
                    holder.content.setText(null);
                }

                holder.price.setVisibility(View.GONE);
                break;

            case ViewHolder.TYPE_CREDIT:
                holder.content.setMaxLines(1);
                // StatusMapper.statusValue turns the status into a string resource id. A -1 result
                // falls back to showing the raw status text.
                final String statusString = cursor.getString(cursor.getColumnIndex(Schema.CreditApp.status));
                if (statusString != null) {
                    final int statusVal = StatusMapper.statusValue(statusString);
                    if (statusVal != -1) {
                        final String fullStatus = context.getResources().getString(statusVal);
                        holder.content.setText(fullStatus);
                    } else {
                        holder.content.setText(cursor.getString(cursor.getColumnIndex(Schema.CreditApp.status)));
                    }
                } else {
                    holder.content.setText(null);
                }
                holder.price.setVisibility(View.GONE);
                break;

            case ViewHolder.TYPE_CONTRACT:
                holder.content.setMaxLines(1);
                // Content reads "status - lender". Only contract rows show the price view, filled
                // with the amount formatted by QuoteUtils.
                holder.content.setText(cursor.getString(cursor.getColumnIndex(Schema.Customer.status)));
                holder.content.append(" - ");
                holder.content.append(cursor.getString(cursor.getColumnIndex(Schema.Customer.lenderName)));
                holder.price.setText(QuoteUtils.format(cursor.getString(cursor.getColumnIndex(Schema.Customer.amount))));
                holder.price.setVisibility(View.VISIBLE);
                break;

            case ViewHolder.TYPE_QUOTE:
                // Two lines: the saved-quote message, then the vehicle description.
                holder.content.setMaxLines(2);
                holder.content.setText(new DTStringBuilder()
                        .append(mContext.getString(R.string.quick_quote_saved))
                        .newLine()
                        .append(spanKey[0], cursor.getString(cursor.getColumnIndex(Schema.ChromeVehicle.description))), TextView.BufferType.SPANNABLE);
                // The tab-joined restore values ride along as the content view's tag.
                holder.content.setTag(cursor.getString(cursor.getColumnIndex(Schema.ChromeVehicle.restore)));
                holder.price.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Adds the price view to the base holder. It is looked up once per inflated view, not on every
     * bind.
     */
    public static class ViewHolderDetail extends ViewHolder {

        public final TextView price;

        public ViewHolderDetail(final View view) {
            super(view);
            price = (TextView) view.findViewById(R.id.price);
        }
    }
}
