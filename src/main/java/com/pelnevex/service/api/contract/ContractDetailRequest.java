/*
 * Loads one contract's details and shapes them into display sections. execute parses the section
 * layout with ContractXmlParser, fills each entry from the matching part of the ContractDetails
 * object and drops sections and entries that have no data. It then appends a final logo section.
 * setIntent sends those sections along with vehicle fields taken from SecVehicle.
 */
package com.pelnevex.service.api.contract;

import android.content.Intent;
import android.text.TextUtils;

import com.pelnevex.service.DTBaseService;
import com.pelnevex.service.api.AbstractDTRequest;
import com.pelnevex.util.xml.ContractXmlParser;
import com.pelnevex.util.xml.ResXmlParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContractDetailRequest extends AbstractDTRequest<JSONObject> {

    private JSONObject contract = null;
    private ArrayList<ResXmlParser.Section> sections = null;

    public ContractDetailRequest(RequestInitializer requestInitializer, String appId) {
        super(requestInitializer, "contract", "detail", DealerId, appId, "json");
    }

    @Override
    public void execute(JSONObject header, JSONObject body) throws Exception {

        contract = body.optJSONObject("ContractDetails");
        sections = new ContractXmlParser(context).parse();

        // Walking backwards lets sections.remove(i) run without shifting the indexes still to be
        // visited; the inner loop over entries works the same way.
        for (int i = sections.size() - 1; i >= 0; --i) {
            ResXmlParser.Section section = sections.get(i);
            if (contract.has(section.tag)) {
                JSONObject object = contract.optJSONObject(section.tag);
                // A tag whose value is not an object is treated as plain text: blank text or the
                // literal "null" drops the section, and anything else becomes a single untagged
                // entry.
                if (null == object) { /* no body */
                    String text = contract.optString(section.tag).trim();
                    if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
                        sections.remove(i);
                    } else {
                        ResXmlParser.Entry entry = new ResXmlParser.Entry("", "");
                        entry.value =  text;
                        section.entries.add(entry);
                    }
                } else {
                    for (int j = section.entries.size() - 1; j >= 0; --j) {
                        ResXmlParser.Entry entry = section.entries.get(j);
                        if (object.has(entry.tag)) {
                            entry.value = object.optString(entry.tag);
                            // The text "null" becomes a Java null, so the entry stays in the list
                            // but has no value.
                            if ("null".equalsIgnoreCase(entry.value)) {
                                entry.value = null;
                            }
                        } else {
                            section.entries.remove(j);
                        }
                    }
                }
            } else {
                sections.remove(i);
            }
        }

        JSONObject secLenderInfo = contract.optJSONObject("SecLenderInfo");
        // The logo section, built with null arguments, is always added last; it stays empty when
        // SecLenderInfo or its Logo is missing, or when the path contains "no-logo".
        ResXmlParser.Section logo = new ResXmlParser.Section(null, null);
        if (null != secLenderInfo) {
            String logoPath = secLenderInfo.optString("Logo");
            if (!TextUtils.isEmpty(logoPath) && !logoPath.contains("no-logo")) {
                ResXmlParser.Entry entry = new ResXmlParser.Entry("Logo", logoPath);
                logo.entries.add(entry);
            }
        }
        sections.add(logo);
    }

    @Override
    protected void setIntent(Intent intent) throws Exception {
        String vin = null;
        String vehicle = null;
        try {
            JSONObject v = contract.optJSONObject("SecVehicle");
            vin = v.optString("Vin");
            // Example: Vehicle "2015/Honda/Civic" and Trim "LX" give "2015 Honda CivicLX", since
            // no space is added before the trim.
            vehicle = v.optString("Vehicle").replaceAll("/", " ") + v.optString("Trim");
        } catch (NullPointerException ignored) {
        }
        intent.putExtra("message", sections).
                putExtra("DocButtonVisible", contract.optBoolean("DocButtonVisible")).
                putExtra("DocMasterIndex", contract.optString("DocMasterIndex")).
                putExtra("Vin", vin).
                putExtra("bundle_param", vehicle);

    }

    @Override
    protected int getRequestCode() {
        return DTBaseService.REQ_CONTRACT_DETAIL;
    }

}
