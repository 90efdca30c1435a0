/*
 * Reads the CreditDecisionsHeaders resource XML into sections with entries. Text elements inside
 * SectionHeaders each become a section. Outside it, a start tag matching a section's tag makes
 * that section current, and later text elements become its entries. Parsing runs in the
 * constructor with errors swallowed, so parse() only returns whatever was built. Sections left
 * without entries are dropped at the end.
 */
package com.pelnevex.ui.credit.detail.page;

import android.content.Context;

import com.pelnevex.util.xml.ResXmlParser;
import com.pelnevex.util.xml.ResXmlParser.Entry;
import com.pelnevex.util.xml.ResXmlParser.Section;

import java.util.ArrayList;

public class CreditXmlParser extends ResXmlParser<Section> {

    private ArrayList<Section> sections;
    private boolean isHeader;
    private Section current;

    public CreditXmlParser(Context context) {
        super("CreditDecisionsHeaders");

        sections = new ArrayList<Section>(16);
        isHeader = false;
        current = null;

        try {
            parse(context);
        } catch (Exception e) {
            // Parse errors are ignored
        }
    }

    @Override
    public ArrayList<Section> parse() {
        return sections;
    }

    @Override
    protected void onStart(String tag) {
        // Once set, the flag stays on until the matching SectionHeaders end tag.
        isHeader = isHeader || "SectionHeaders".equalsIgnoreCase(tag);

        if (isHeader) return;

        for (Section section : sections) {

            if (section.tag.equalsIgnoreCase(tag)) {
                // current is never reset on an end tag, so text after a section closes still joins
                // it until another section tag starts.
                current = section;
                break;
            }
        }
    }

    @Override
    protected void onEnd(String tag) {

        if (isHeader && "SectionHeaders".equalsIgnoreCase(tag)) {

            isHeader = false;
        }
    }

    @Override
    protected void onText(String tag, String text) {

        if (isHeader) {

            sections.add(new Section(tag, text));
        } else if (current != null) {

            current.entries.add(new Entry(tag, text));
        }
    }

    @Override
    protected void onFinish() {

        // Counts down so a removal does not skip the next section.
        for (int i = sections.size(); i > 0; i--) {

            if (sections.get(i - 1).entries.isEmpty()) {

                sections.remove(i - 1);
            }
        }
    }
}
