/*
 * Collects each non-whitespace text inside BureausHeaders, in document order, as an Entry tagged
 * with its enclosing element's name. parse() returns that list, which is filled during
 * construction.
 */
package com.pelnevex.util.xml;

import android.content.Context;

import java.util.ArrayList;

public class BureauXmlParser extends ResXmlParser<com.pelnevex.util.xml.ResXmlParser.Entry> {
	private ArrayList<com.pelnevex.util.xml.ResXmlParser.Entry> entries = new ArrayList<com.pelnevex.util.xml.ResXmlParser.Entry>(8);

	public BureauXmlParser(Context ctx) {
		super("BureausHeaders");
		try {
			parse(ctx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onText(String tagName, String caption) {
		entries.add(new com.pelnevex.util.xml.ResXmlParser.Entry(tagName, caption));
	}

	@Override
	public ArrayList<com.pelnevex.util.xml.ResXmlParser.Entry> parse() {
		return entries;
	}
}
