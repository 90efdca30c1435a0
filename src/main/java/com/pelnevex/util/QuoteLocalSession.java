/*
 * Keeps a private copy of quote session values in a preferences file named after the class. obtain
 * opens that copy as it was last written. create refills it from the global session first.
 */
package com.pelnevex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <pre> QuoteLocalSession class keeps a local copy of the quote session data.
 */
public class QuoteLocalSession extends QuoteSession {

    private static final String NAME = QuoteLocalSession.class.getSimpleName();

    public static QuoteSession obtain(Context context) {
        return new QuoteLocalSession(context);
    }

    public static QuoteSession create(Context context) {
        final QuoteLocalSession local = new QuoteLocalSession(context);
        final QuoteSession global = QuoteSession.obtain(context);

        // The clear drops leftover local values. The copied keys and the zip code are then written
        // together by one asynchronous apply.
        SharedPreferences.Editor editor = local.edit().clear();
        for (String key : KEYS) {
            editor.putString(key, global.get(key));
        }
        editor.putString("zipcode", global.getZipCode()).apply();
        return local;
    }

    private QuoteLocalSession(Context context) {
        super(context.getSharedPreferences(NAME, Context.MODE_PRIVATE));
    }
}
