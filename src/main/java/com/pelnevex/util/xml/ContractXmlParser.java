/*
 * Builds sections from the ContractsHeaders block. Each text under SectionHeaders creates a
 * Section. Later text under an element whose name matches a section tag becomes an Entry of the
 * selected section. Headers must come first, because a start tag can only select a section that
 * already exists; text before any selection is dropped.
 */
package com.pelnevex.util.xml;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class ContractXmlParser extends ResXmlParser<com.pelnevex.util.xml.ResXmlParser.Section> {
	private ArrayList<com.pelnevex.util.xml.ResXmlParser.Section> sections = new ArrayList<com.pelnevex.util.xml.ResXmlParser.Section>(32);
	private boolean isHeader = false;
	private com.pelnevex.util.xml.ResXmlParser.Section current = null;

	public ContractXmlParser(Context ctx) {
		super("ContractsHeaders");
		try {
			parse(ctx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<com.pelnevex.util.xml.ResXmlParser.Section> parse() {
		return sections;
	}

	@Override
	protected void onStart(String name) {
		// Once inside SectionHeaders the flag stays set for nested tags until onEnd clears it.
		isHeader = isHeader || "SectionHeaders".equalsIgnoreCase(name);
		if (!isHeader) {
			for (com.pelnevex.util.xml.ResXmlParser.Section section : sections) {
				if (section.tag.equalsIgnoreCase(name)) {
					current = section;
					break;
				}
			}
		}
	}

	@Override
	protected void onEnd(String name) {
		if (isHeader && "SectionHeaders".equalsIgnoreCase(name)) {
			isHeader = false;
		}
	}

	@Override
	protected void onText(String tagName, String caption) {
		if (isHeader) {
			sections.add(new com.pelnevex.util.xml.ResXmlParser.Section(tagName, caption));
		}
		else if (current != null) {
			current.entries.add(new com.pelnevex.util.xml.ResXmlParser.Entry(tagName, caption));
		}
	}

	@Override
	protected void onFinish() {
		// drop empty sections, except comments
		for (int i = sections.size(); i > 0; i--) {
			com.pelnevex.util.xml.ResXmlParser.Section section = sections.get(i - 1);
			if (!"SecComments".equalsIgnoreCase(section.tag) && section.entries.isEmpty()) {
				sections.remove(i - 1);
			}
		}
	}
}
