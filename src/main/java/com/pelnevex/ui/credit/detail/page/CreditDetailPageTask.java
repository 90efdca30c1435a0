/*
 * Builds, in the background, the detail sections for one credit application. It starts from the
 * section layout read by CreditXmlParser, then fills, trims or drops each section using the cached
 * row whose _id matches the task argument. A tag-less section holding the lender logo URL is
 * appended at the end. The result reaches the fragment through OnPostExecuteListener, after which
 * the task drops its listener and context.
 */
package com.pelnevex.ui.credit.detail.page;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelnevex.R;
import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.xml.ResXmlParser.Entry;
import com.pelnevex.util.xml.ResXmlParser.Section;

import java.util.ArrayList;

public class CreditDetailPageTask extends CommonUtil.AsyncTask<String, Void, ArrayList<Section>> {

    public interface OnPostExecuteListener {
        public void onPostExecute(ArrayList<Section> sections);
    }

    private OnPostExecuteListener listener;
    private Context context;

    /**
     * The fragment must be attached, since its activity supplies the context; keeping the
     * application context means the task holds no reference to the activity itself.
     */
    public CreditDetailPageTask(CreditDetailPageFragment fragment) {
        this.listener = fragment;
        this.context = fragment.getActivity().getApplicationContext();
    }

    @Override
    protected ArrayList<Section> doInBackground(String... params) {
        ArrayList<Section> sections = new CreditXmlParser(context).parse();
        SQLiteDatabase db = DTPersistence.open();
        Cursor cursor = null;

        try {

            // params become the selection arguments for the single placeholder, so one id is
            // expected; with no matching row the parser's sections come back unfiltered.
            cursor = db.query("credit_lender_info_cache", null, "_id = ?", params, null, null, null);
            if (cursor.moveToFirst()) {

                // Walks backwards so removing section i leaves the indices still to visit
                // unchanged.
                for (int i = sections.size() - 1; i >= 0; i--) {
                    Section section = sections.get(i);

                    // The financing section is rebuilt from the lendername column rather than the
                    // XML entries: items are split into fields, and fields 0 and 1 become
                    // tag/label and value; single-field items are skipped.
                    if ("SecFinancingInfo".equalsIgnoreCase(section.tag)) {

                        section.entries.clear();
                        String financeInfo = cursor.getString(cursor.getColumnIndex("lendername"));
                        String[] items;
                        String[] values;
                        Entry entry;

                        if (financeInfo != null) {
                            items = financeInfo.split("\0x04");

                            for (String item : items) {
                                values = item.split("\0x03");

                                if (values.length > 1) {
                                    entry = new Entry(values[0], values[0]);
                                    entry.value = values[1];
                                    section.entries.add(entry);
                                }
                            }
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex(section.tag.toLowerCase())) == 1) {

                        // Here the section's lower-cased tag names a column holding 1; each
                        // entry's lower-cased tag names its value column, except the analyst name,
                        // read from analystname.
                        for (int j = section.entries.size() - 1; j >= 0; j--) {
                            Entry entity = section.entries.get(j);
                            String value;

                            if ("SecAnalystInfo".equalsIgnoreCase(section.tag) && "Name".equalsIgnoreCase(entity.tag)) {

                                value = cursor.getString(cursor.getColumnIndex("analystname"));
                            } else {
                                value = cursor.getString(cursor.getColumnIndex(entity.tag.toLowerCase()));
                            }

                            if (value != null) {
                                // The literal text "null" shows as blank, while a SQL NULL removes
                                // the entry.
                                if ("null".equalsIgnoreCase(value)) {
                                    value = "";
                                }

                                entity.value = value;
                            } else {
                                section.entries.remove(j);
                            }
                        }

                        if ("SecApplicationInfo".equalsIgnoreCase(section.tag)) {

                            // Inserting at position 1 needs at least one entry left; otherwise the
                            // add throws and the catch ends filtering with the list as it stands.
                            Entry dealEntry = new Entry("dtid", context.getString(R.string.deal_id));
                            dealEntry.value = cursor.getString(cursor.getColumnIndex("dtid"));
                            section.entries.add(1, dealEntry);
                        }

                        if (section.entries.isEmpty()) {
                            sections.remove(i);
                        }
                    } else {
                        // A flag other than 1 hides the whole section.
                        sections.remove(i);
                    }
                } // End of loop

                // Add special section
                Section section = new Section(null, null);
                // Add special entries
                String logo = cursor.getString(cursor.getColumnIndex("logo"));
                if (!TextUtils.isEmpty(logo) && !logo.contains("no-logo")) {
                    DTAuthUtil util = new DTAuthUtil(context);
                    section.entries.add(new Entry("logo", util.get("ServerUrl") + logo));
                }
                sections.add(section);
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            CommonUtil.closeCursor(cursor);

            // A cancelled task releases everything here; otherwise only the context goes, because
            // onPostExecute still needs the listener.
            if (isCancelled()) {
                clean();
            } else {
                context = null;
            }
        }

        return sections;
    }

    @Override
    protected void onCancelled() {
        clean();
        super.onCancelled();
    }

    @Override
    protected void onCancelled(ArrayList<Section> sections) {
        clean();
        super.onCancelled(sections);
    }

    @Override
    protected void onPostExecute(ArrayList<Section> sections) {
        super.onPostExecute(sections);
        // Called before clean() clears the listener.
        listener.onPostExecute(sections);
        clean();
    }

    private void clean() {
        this.listener = null;
        this.context = null;
    }
}
