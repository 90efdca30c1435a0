/*
 * Builds filter option lists in the background and hands each list to the UI through
 * publishProgress. It first publishes a fixed Condition list of All, New, Used and Certified. Each
 * row pairs a display key with a SQL condition for the vehicle cache, or null for All. It then
 * pulls through an XML file from app-private storage. For SortOrder, BodyStyle, Odometer and Color
 * start tags it publishes what the inherited parseAttribute or parseText returns, given a map or a
 * CriteriaProvider that turns each option key into a WHERE fragment. Any exception ends the pass
 * quietly once the stream is closed.
 */
package com.pelnevex.ui.quote.vehicle;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Xml;

import com.pelnevex.R;
import com.pelnevex.util.CommonUtil;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.xml.AsyncAdapterTask;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CVAdapterTask extends AsyncAdapterTask {

    @Override
    protected Void doInBackground(Context... params) {
        // Columns are _id, the display key and the SQL criteria; overriding toString gives this
        // cursor the label Condition.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "key", "criteria"}) {

            @Override
            public String toString() {
                return "Condition";
            }
        };
        String criteria;

        criteria = params[0].getString(R.string.all);
        // Null criteria for All means no condition filter is added.
        c.addRow(new Object[]{0, criteria, null});
        criteria = params[0].getString(R.string.new_);
        // The localized label is lowercased, quoted by sqlEscapeString and compared with
        // LOWER(condition), so the match ignores case. A label New would give
        // LOWER(condition)='new'. This works only while the label text matches the stored
        // condition values.
        c.addRow(new Object[]{1, criteria, String.format("LOWER(condition)=%s", DatabaseUtils.sqlEscapeString(criteria.toLowerCase()))});
        criteria = params[0].getString(R.string.used);
        c.addRow(new Object[]{2, criteria, String.format("LOWER(condition)=%s", DatabaseUtils.sqlEscapeString(criteria.toLowerCase()))});
        criteria = params[0].getString(R.string.certified);
        c.addRow(new Object[]{3, criteria, String.format("LOWER(condition)=%s", DatabaseUtils.sqlEscapeString(criteria.toLowerCase()))});
        // Published before the XML file is opened, so this list reaches the UI even if reading the
        // file fails.
        publishProgress(c);

        // Used below only to read the stored SortOrder value.
        final DTAuthUtil util = new DTAuthUtil(params[0]);
        InputStream is = null;

        try {
            final XmlPullParser xmlPullParser = Xml.newPullParser();
            // With namespace processing off, getName returns the tag name exactly as written,
            // which the case-insensitive checks below compare.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            is = params[0].openFileInput("UIResources.enUS.xml");
            // A null encoding lets the parser detect the encoding from the document.
            xmlPullParser.setInput(is, null);

            for (int event = xmlPullParser.getEventType();
                 event != XmlPullParser.END_DOCUMENT;
                 event = xmlPullParser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        final String name = xmlPullParser.getName();
                        Map<String, String> criterias = null;

                        // Sort
                        if ("SortOrder".equalsIgnoreCase(name)) {
                            final String order = util.get("SortOrder");
                            // Insertion order puts the stored order first: with PH2L stored, the
                            // map holds PH2L to DESC, then PL2H to ASC. If the stored value
                            // matches neither code, the map stays empty.
                            criterias = new LinkedHashMap<String, String>() {

                                {
                                    if ("PL2H".equalsIgnoreCase(order)) {
                                        put("PL2H", "dealer_price ASC");
                                        put("PH2L", "dealer_price DESC");
                                    }
                                    if ("PH2L".equalsIgnoreCase(order)) {
                                        put("PH2L", "dealer_price DESC");
                                        put("PL2H", "dealer_price ASC");
                                    }
                                }
                            };

                            publishProgress(parseAttribute(xmlPullParser, criterias));
                            // Each matched branch breaks out of the switch, so only one tag
                            // handler runs per start tag.
                            break;
                        }

                        // Body Style
                        if ("BodyStyle".equalsIgnoreCase(name)) {
                            publishProgress(parseText(xmlPullParser, new CriteriaProvider() {

                                @Override
                                public String getCriteria(String key) {
                                    // All or a null key yields no criteria; any other key becomes
                                    // a case-insensitive equality, e.g. SUV gives
                                    // LOWER(body_style)='suv'.
                                    return key != null && !"All".equalsIgnoreCase(key) ?
                                            String.format("LOWER(body_style)=%s", DatabaseUtils.sqlEscapeString(key.toLowerCase())) : null;
                                }
                            }));
                            break;
                        }

                        // Mileage
                        if ("Odometer".equalsIgnoreCase(name)) {
                            publishProgress(parseText(xmlPullParser, new CriteriaProvider() {

                                @Override
                                public String getCriteria(String key) {
                                    if (key == null || "All".equalsIgnoreCase(key)) {
                                        return null;
                                    }
                                    // Only an uppercase K is replaced. Example: 50K becomes 50000,
                                    // giving odometer<=50000. A value that is still not all digits
                                    // is quoted as a string literal instead.
                                    final String value = key.replace("K", "000");
                                    return "odometer<=" + (TextUtils.isDigitsOnly(value) ?
                                            value : DatabaseUtils.sqlEscapeString(value));
                                }
                            }));
                            break;
                        }

                        // Color
                        if ("Color".equalsIgnoreCase(name)) {
                            publishProgress(parseText(xmlPullParser, new CriteriaProvider() {

                                @Override
                                public String getCriteria(String key) {
                                    return key != null && !"All".equalsIgnoreCase(key) ?
                                            String.format("LOWER(color)=%s", DatabaseUtils.sqlEscapeString(key.toLowerCase())) : null;
                                }
                            }));
                        }
                        // Tags other than the four handled ones also land here and are skipped.
                        break;
                }
            }
        } catch (Exception e) {
            // A file or parse error ends the loop, and the lists already published stay in place.
            return null;
        } finally {
            // Runs on both the normal and the exception path.
            CommonUtil.close(is);
        }
        return null;
    }
}
