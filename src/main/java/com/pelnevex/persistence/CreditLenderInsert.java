/*
 * Flattens one credit lender JSON object into a single row of credit_lender_info_cache and returns
 * the new row id from SQLiteDatabase.insert, which is -1 on failure. Each optional section becomes
 * a group of columns plus an INTEGER flag column that says whether the section was found.
 * SecFinancingInfo is packed into one delimited string stored in lendername.
 */
package com.pelnevex.persistence;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditLenderInsert
{
    private CreditLenderInsert()
    {
        super();
    }

    /**
     * obj must be non-null. A null customerName leaves customername unset, and dtId is stored only
     * when SecApplicationInfo holds a JSON object.
     */
    public static long insert(SQLiteDatabase db, JSONObject obj, String dtId, String customerName)
    {
        JSONObject o;
        ContentValues cv = new ContentValues();

        if (customerName != null)
            cv.put("customername", customerName);

        if (obj.has("SecLenderInfo"))
        {
            o = obj.optJSONObject("SecLenderInfo");
            // A key whose value is JSON null or not an object still sets the flag to true but
            // writes none of the section's columns. optString turns absent fields into empty
            // strings.
            if (o != null)
            {
                cv.put("lenderid", o.optString("LenderId"));
                cv.put("name", o.optString("Name"));
                cv.put("logo", o.optString("Logo"));
            }
            cv.put("_lender_info", true);
        }
        else
            cv.put("_lender_info", false);

        if (obj.has("SecApplicationInfo"))
        {
            o = obj.optJSONObject("SecApplicationInfo");
            if (o != null)
            {
                cv.put("decision", o.optString("Decision"));
                cv.put("dtid", dtId);
                cv.put("lenderreferenceid", o.optString("LenderReferenceID"));
                cv.put("date", o.optString("Date"));
            }
            cv.put("secapplicationinfo", true);
        }
        else
            cv.put("secapplicationinfo", false);


        if (obj.has("SecVehicleInfo"))
        {
            o = obj.optJSONObject("SecVehicleInfo");
            if (o != null)
            {
                cv.put("vehicle", o.optString("Vehicle"));
                cv.put("trim", o.optString("Trim"));
                cv.put("vin", o.optString("Vin"));
                cv.put("product", o.optString("Product"));
            }
            cv.put("secvehicleinfo", true);
        }
        else
            cv.put("secvehicleinfo", false);

        if (obj.has("SecFinancingInfo") && (!obj.isNull("SecFinancingInfo")))
        {
            String itemLabel;
            String itemValue;
            String onSummary;

            // The value must be a JSON array whose elements are objects. Otherwise optJSONArray or
            // optJSONObject returns null and the next call on it throws NullPointerException.
            JSONArray array = obj.optJSONArray("SecFinancingInfo");
            int length = array.length();
            StringBuilder sb = new StringBuilder();

            // Fields are joined with "\0x03" and items with "\0x04". In Java, each of these is a
            // NUL character followed by the literal text x03 or x04. Items {A,1,true} and
            // {B,2,false} give A\0x031\0x03true\0x04B\0x032\0x03false.
            for (int i = 0; i < length; i++)
            {
                if (i != 0)
                    sb.append("\0x04");

                o = array.optJSONObject(i);

                itemLabel = o.optString("ItemLabel");
                itemValue = o.optString("ItemValue");
                onSummary = o.optString("ShowOnSummaryPage");

                sb.append(itemLabel).append("\0x03").append(itemValue).append("\0x03").append(onSummary);
            }
            // Only an empty array leaves sb empty. A single item with blank fields still adds its
            // two separators, so the flag becomes true.
            if (sb.length() > 0)
            {
                cv.put("lendername", sb.toString());
                cv.put("secfinancinginfo", true);
            }
            else
                cv.put("secfinancinginfo", false);
        }
        else
            cv.put("secfinancinginfo", false);

        if (obj.has("SecCommentstipulation"))
        {
            o = obj.optJSONObject("SecCommentstipulation");
            if (o != null)
            {
                // Stipulations and comments are trimmed of outer whitespace. Every other field is
                // stored as received.
                cv.put("stipulations", o.optString("Stipulations").trim());
                cv.put("comments", o.optString("Comments").trim());
            }
            cv.put("seccommentstipulation", true);
        }
        else
            cv.put("seccommentstipulation", false);

        if (obj.has("SecAnalystInfo"))
        {
            o = obj.optJSONObject("SecAnalystInfo");
            if (o != null)
            {
                cv.put("analystname", o.optString("Name"));
                cv.put("phone", o.optString("Phone"));
                cv.put("supportphone", o.optString("TollFree"));
            }

            cv.put("secanalystinfo", true);
        }
        else
            cv.put("secanalystinfo", false);

        return db.insert("credit_lender_info_cache", null, cv);
    }
}
