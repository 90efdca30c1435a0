/*
 * Base class for parsers that walk one named section of UIResources.enUS.xml with a pull parser.
 * Events inside that section are reported to the subclass hooks onStart, onEnd, onText and
 * onFinish. Subclass constructors call parse(ctx) once to fill their collections. The abstract
 * parse() then returns what was gathered. Entry and Section are Parcelable result holders.
 */
package com.pelnevex.util.xml;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.pelnevex.DTBaseApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ResXmlParser<E> {
	private final String tag;
	private XmlPullParser parser;

	public ResXmlParser(String tag) {
		// A null tag is replaced, so tag.equalsIgnoreCase in parse never dereferences null.
		this.tag = tag != null ? tag : "";
		this.parser = Xml.newPullParser();
	}

	protected String getAttributeValue(String tag) {
		return parser.getAttributeValue(null, tag);
	}

	protected final void parse(Context ctx) throws XmlPullParserException, IOException {
		InputStream is;
		try {
			is = ctx.openFileInput("UIResources.enUS.xml");
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			is = ctx.getResources().openRawResource(DTBaseApplication.uiresources);
		}
		try {
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, null);
		boolean isSection = false;
		String name = null;
		int ev = parser.getEventType();
		while (ev != XmlPullParser.END_DOCUMENT) {
			switch (ev) {
			case XmlPullParser.START_TAG:
				// The section's own start tag only sets the flag and is never passed to onStart.
				if (!isSection) {
					if (tag.equalsIgnoreCase(parser.getName())) {
						isSection = true;
					}
				}
				else {
					// name records the latest start tag, so that the following text can be
					// attributed to it.
					name = parser.getName();
					onStart(name);
				}
				break;

			case XmlPullParser.END_TAG:
				String ename = parser.getName();
				// Stream also closes in the finally block, whether parsing completes or throws.
				if (tag.equalsIgnoreCase(ename)) {
					onFinish();
					is.close();
					return;
				}
				else {
					// Called for every other end tag, including those before the section begins.
					onEnd(ename);
				}
				break;
			case XmlPullParser.TEXT:
				if (isSection && !parser.isWhitespace()) {
					onText(name, parser.getText());
					// Clearing name means a second text run in the same element reaches onText
					// with a null tag name.
					name = null;
				}

			default:
				break;
			}
			ev = parser.next();
		}
		onFinish();
		is.close();
		} finally {
			is.close();
		}
	}

	protected void onStart(String name) {
	}

	protected void onEnd(String name) {
	}

	protected void onText(String tagName, String caption) {
	}

	protected void onFinish() {
	}

	public abstract List<E> parse();

	public static class Entry implements Parcelable {
		public final String tag;
		public final String caption;
		/**
		 * Not set by the public constructor; it stays null until assigned, yet it is still
		 * parcelled.
		 */
		public String value;

		public Entry(String tag, String caption) {
			this.tag = tag;
			this.caption = caption;
		}

		/**
		 * Reads fields in the same order writeToParcel writes them; that order must stay in step.
		 */
		private Entry(Parcel source) {
			tag = source.readString();
			caption = source.readString();
			value = source.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tag);
			dest.writeString(caption);
			dest.writeString(value);
		}

		public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
			@Override
			public Entry createFromParcel(Parcel source) {
				return new Entry(source);
			}

			@Override
			public Entry[] newArray(int size) {
				return new Entry[size];
			}
		};
	}

	public static class Section implements Parcelable {
		public final String tag;
		public final String caption;
		public final List<Entry> entries;

		public Section(String tag, String caption) {
			this.tag = tag;
			this.caption = caption;
			this.entries = new LinkedList<Entry>();
		}

		private Section(Parcel source) {
			tag = source.readString();
			caption = source.readString();
			entries = new LinkedList<Entry>();
			// Entries are restored with Entry's class loader so their CREATOR can be found.
			source.readList(entries, Entry.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(tag);
			dest.writeString(caption);
			dest.writeList(entries);
		}

		public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
			@Override
			public Section createFromParcel(Parcel source) {
				return new Section(source);
			}

			@Override
			public Section[] newArray(int size) {
				return new Section[size];
			}
		};
	}
}
