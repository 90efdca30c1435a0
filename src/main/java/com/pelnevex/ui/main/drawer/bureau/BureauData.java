/*
 * Carries one loader result to BureauDrawerFragment: the cursor of rows, plus flags for which
 * controls to show and whether scrolling may fetch more.
 */
package com.pelnevex.ui.main.drawer.bureau;

import android.database.Cursor;

class BureauData {

	public boolean ptrEnabled;
	public boolean clearFilterEnabled;
	public boolean progressEnabled;
	public boolean loadMoreEnabled;

	public boolean loadMore;

	public Cursor cursor;

	@Override
	public String toString() {
		// The cursor is left out of the text.
		StringBuilder b = new StringBuilder(getClass().getSimpleName());

		b.append("\nptrEnabled:").append(ptrEnabled);
		b.append(",\nprogressEnabled:").append(progressEnabled);
		b.append(",\nloadMoreEnabled:").append(loadMoreEnabled);
		b.append(",\nclearFilterEnabled:").append(clearFilterEnabled);
		b.append(",\nloadMore:").append(loadMore);

		return b.toString();
	}
}
