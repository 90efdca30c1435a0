/*
 * Binds rows of a recent-activity cursor into list items for tablet layouts, reusing the parent
 * adapter's row view and holder fields and adding an optional value column. newView wraps each
 * inflated row in a TabletViewHolder stored as the view tag, and bindView casts that tag back, so
 * the two must stay paired. bindView fills title, date and status icon the same way for every row,
 * then switches on the row's type to decide what goes into the content text and whether the value
 * column shows.
 */
package com.pelnevex.ui.recent.tablet;

import android.content.Context;
import android.database.Cursor;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnevex.R;
import com.pelnevex.ui.credit.StatusMapper;
import com.pelnevex.ui.recent.RecentAdapter;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.QuoteUtils;

public class RecentTabletAdapter extends RecentAdapter {

    /**
     * Adds the value TextView; it is null when the row layout has no R.id.value view, which is why
     * every use below is null-checked.
     */
    public static class TabletViewHolder extends ViewHolder {

        public final TextView value;

        public TabletViewHolder(View view) {
            super(view);
            value = (TextView)view.findViewById(R.id.value);
        }
    }

    public RecentTabletAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        // Replaces whatever tag the parent set, so bindView can cast the tag to TabletViewHolder;
        // a row not created through this method would fail that cast.
        view.setTag(new TabletViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TabletViewHolder holder = (TabletViewHolder)view.getTag();
        holder.title.setText(cursor.getString(cursor.getColumnIndex("column_text_3")));
        holder.date.setText(cursor.getString(cursor.getColumnIndex("column_text_2")));
        // The status column is read as a string and mapped to an icon; a null status or an
        // unmapped one (-1) hides the icon, and restoreIcon follows a mapped image so a recycled
        // row hidden earlier shows it again.
        String status = cursor.getString(cursor.getColumnIndex("column_integer_2"));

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

        holder.appId = cursor.getString(cursor.getColumnIndex("column_text_1"));
        holder.type = cursor.getInt(cursor.getColumnIndex("column_integer_1"));

        // Each branch sets the value column's visibility and the content text, since a recycled
        // row keeps whatever its previous binding left.
        switch (holder.type) {
            case ViewHolder.TYPE_CREDIT:
                if (holder.value != null) holder.value.setVisibility(View.GONE);
                status = cursor.getString(cursor.getColumnIndex("column_text_6"));
                if (status != null) {
                    final int statusVal = StatusMapper.statusValue(status);
                    // A status with a string resource is shown as that resource; any other
                    // non-null status is shown as stored in column_text_6.
                    if (statusVal != -1) {
                        status = context.getResources().getString(statusVal);
                        holder.content.setText(status);
                    } else {
                        holder.content.setText(cursor.getString(cursor.getColumnIndex("column_text_6")));
                    }
                } else {
                    holder.content.setText(null);
                }
                break;
            case ViewHolder.TYPE_CONTRACT:
                if (holder.value != null) holder.value.setVisibility(View.GONE);
                String lenderName = cursor.getString(cursor.getColumnIndex("column_text_6"));
                TextPaint paint = holder.content.getPaint();
                // The lender name is cut with a trailing ellipsis to fit 154dp, measured with the
                // content view's own paint, before it becomes the middle line of the content.
                float ellipsisWidth = CommonUtil.fromDP(context, 154);
                lenderName = TextUtils.ellipsize(lenderName, paint, ellipsisWidth, TextUtils.TruncateAt.END).toString();

                DTStringBuilder builder =
                        new DTStringBuilder()
                                .append(cursor.getString(cursor.getColumnIndex("column_text_5")))
                                .newLine()
                                .append(lenderName)
                                .newLine()
                                .append(spanKey[0], QuoteUtils.format(cursor.getString(cursor.getColumnIndex("column_text_7"))));
                holder.content.setText(builder, TextView.BufferType.SPANNABLE);
                break;
            case ViewHolder.TYPE_QUOTE:
                if (holder.value != null) holder.value.setVisibility(View.GONE);
                builder =
                        new DTStringBuilder()
                                .append(mContext.getString(R.string.quick_quote_saved))
                                .newLine()
                                .append(spanKey[0], cursor.getString(cursor.getColumnIndex("column_text_5")));
                holder.content.setText(builder, TextView.BufferType.SPANNABLE);
                // Stores column_text_6 as the content view's tag; the other row types never set or
                // reset this tag.
                holder.content.setTag(cursor.getString(cursor.getColumnIndex("column_text_6")));
                break;
            default:
                // Builds two aligned columns: content holds a label and value the matching figure
                // for each of column_text_5, 6 and 7 that is non-empty, with a newline only
                // between present entries. With only columns 5 and 7 filled, content becomes the
                // first label, a newline and the third label, and value the two figures in that
                // order. result records what was already written so a separator is added only when
                // something precedes.
                if (holder.value != null) holder.value.setVisibility(View.VISIBLE);
                holder.content.setText(null);
                if (holder.value != null) holder.value.setText(null);

                String item;
                final boolean[] result = new boolean[3];

                item = cursor.getString(cursor.getColumnIndex("column_text_5"));
                result[0] = !TextUtils.isEmpty(item);
                if (result[0]) {
                    holder.content.setText(equifax);
                    if (holder.value != null) holder.value.setText(item);
                }

                item = cursor.getString(cursor.getColumnIndex("column_text_6"));
                result[1] = !TextUtils.isEmpty(item);
                if (result[1]) {
                    if (result[0]) {
                        holder.content.append("\n");
                        if (holder.value != null) holder.value.append("\n");
                    }
                    holder.content.append(experian);
                    if (holder.value != null) holder.value.append(item);
                }

                item = cursor.getString(cursor.getColumnIndex("column_text_7"));
                result[2] = !TextUtils.isEmpty(item);
                if (result[2]) {
                    if (result[0] || result[1]) {
                        holder.content.append("\n");
                        if (holder.value != null) holder.value.append("\n");
                    }
                    holder.content.append(transunion);
                    if (holder.value != null) holder.value.append(item);
                }
                break;
        }
    }
}
