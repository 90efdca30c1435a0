/*
 * Wraps a SharedPreferences.Editor and passes each put, remove, clear, commit and apply on to it.
 * Every put, remove and clear returns the proxy, not the wrapped editor, so a chained call such as
 * putString(...).apply() stays on the proxy and keeps any subclass override. LoggingEditor writes
 * a Logcat debug line for each call before passing it on. PreservedEditor takes its editor from a
 * SharedPreferences. Its clear removes stored keys one by one and spares a fixed list, and a
 * string that is null or the text "null" removes the key. It can also log every stored entry,
 * sorted by key, after commit or apply.
 */
package com.pelnevex.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * <pre> This is helper class responsible for storing given data into preference.
 *
 */
public class EditorProxy implements SharedPreferences.Editor {

    /**
     * Changes are staged on this editor; nothing reaches storage until commit or apply is called
     * on it.
     */
    private final SharedPreferences.Editor editor;

    public EditorProxy(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        editor.putString(key, value);
        // Returning this rather than the result of the wrapped call keeps chained calls on the
        // proxy and its subclasses.
        return this;
    }

    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        editor.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        editor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        // Passes back the wrapped editor's result of the synchronous write; apply below returns
        // nothing.
        return editor.commit();
    }

    @Override
    public void apply() {
        editor.apply();
    }

    /**
     * <pre> LoggingEditor class dumps data into the LogCat. Useful for debugging.
     */
    public static class LoggingEditor extends EditorProxy {

        /**
         * Sentinel that no caller can pass in, marking "no key" or "no value" for log. A real null
         * key or value is then still printed as [null] instead of being left out.
         */
        private final static Object NONE = new Object();
        private final String tag;

        public LoggingEditor(SharedPreferences.Editor editor, String tag) {
            super(editor);
            this.tag = tag;
        }

        /**
         * Builds "method\t[key]\t[value]" and trims the value's text. The value part is skipped
         * when the value is NONE, and both parts are skipped when the key is NONE. For example,
         * log("remove", "a", NONE) gives "remove\t[a]", and log("clear", NONE, NONE) gives just
         * "clear".
         */
        protected void log(String method, Object key, Object value) {
            StringBuilder builder = new StringBuilder(method);
            if (!NONE.equals(key)) {
                builder.append("\t[").append(key).append("]");
                if(!NONE.equals(value)) {
                    // The conditional has type String, so a null value is appended as the text
                    // "null".
                    builder.append("\t[").append(value == null ? null : value.toString().trim()).append("]");
                }
            }
            Log.d(tag, builder.toString());
        }

        public SharedPreferences.Editor putString(String key, String value) {
            log("putString", key, value);
            return super.putString(key, value);
        }

        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // Logs the set joined with commas, e.g. {"x","y"} as "x,y" in the set's iteration
            // order, while the set itself is passed on unchanged.
            log("putStringSet", key, values == null ? null : TextUtils.join(",", values));
            return super.putStringSet(key, values);
        }

        public SharedPreferences.Editor putInt(String key, int value) {
            log("putInt", key, value);
            return super.putInt(key, value);
        }

        public SharedPreferences.Editor putLong(String key, long value) {
            log("putLong", key, value);
            return super.putLong(key, value);
        }

        public SharedPreferences.Editor putFloat(String key, float value) {
            log("putFloat", key, value);
            return super.putFloat(key, value);
        }

        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            log("putBoolean", key, value);
            return super.putBoolean(key, value);
        }

        public SharedPreferences.Editor remove(String key) {
            // Removal has no value, so only the key is logged.
            log("remove", key, NONE);
            return super.remove(key);
        }

        public SharedPreferences.Editor clear() {
            // These calls carry no key or value, so only the method name is logged.
            log("clear", NONE, NONE);
            return super.clear();
        }

        public boolean commit() {
            log("commit", NONE, NONE);
            return super.commit();
        }

        public void apply() {
            log("apply", NONE, NONE);
            super.apply();
        }

    }

    /**
     * PreservedEditor class keeps the given keys when cleared and removes keys whose value is null.
     */
    public static class PreservedEditor extends EditorProxy {

        /**
         * When true, every commit and apply is followed by a dump of all stored entries.
         */
        private final boolean log;
        /**
         * Read by clear and dump. The wrapped editor also comes from it, so both work on the same
         * preferences file.
         */
        private final SharedPreferences preferences;
        /**
         * Keys that clear leaves in place. Arrays.asList gives a fixed-size view of the varargs
         * array.
         */
        private final List<String> keys;

        public PreservedEditor(boolean log, SharedPreferences preferences, String... keys) {
            super(preferences.edit());
            this.log = log;
            this.preferences = preferences;
            this.keys = Arrays.asList(keys);
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Replaces a full wipe with a remove for each stored key that is not in keys. With
            // stored {a, b, c} and keys {"b"}, only a and c are removed. getAll reflects stored
            // values only, so keys put on this editor but not yet written are not touched by this
            // loop.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                String key = entry.getKey();
                if (!keys.contains(key)) {
                    super.remove(key);
                }
            }
            // super.clear() is never called here, so the preserved keys survive the next commit or
            // apply.
            return this;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // A null value, or the literal text "null", removes the key instead of storing it. For
            // example, putString("zipcode", "null") deletes "zipcode".
            if(value == null || "null".contentEquals(value)) {
                return super.remove(key);
            }
            return super.putString(key, value);
        }

        /**
         * Logs under tag "dt" an opening banner, one "[key]\t[value]" line per entry with the
         * value trimmed, and a closing banner.
         */
        protected void dump(List<Map.Entry<String, ?>> list) {
            Log.d("dt", "dump ============================================");
            for (Map.Entry<String, ?> entry : list) {
                final Object value = entry.getValue();
                Log.d("dt", "[" + entry.getKey() + "]\t[" + (value == null ? null : value.toString().trim()) + "]");
            }
            Log.d("dt", "=================================================");
        }

        private void dump() {
            // Copies the entries into a list so they can be sorted by key. String.compareTo is
            // case-sensitive, so "B" sorts before "a".
            final List<Map.Entry<String, ?>> list = new ArrayList<Map.Entry<String, ?>>(preferences.getAll().entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, ?>>() {
                @Override
                public int compare(Map.Entry<String, ?> lhs, Map.Entry<String, ?> rhs) {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            });
            dump(list);
        }

        @Override
        public boolean commit() {
            // Commits before dumping so the dump shows the values just written.
            final boolean commit = super.commit();

            if(log) {
                dump();
            }
            // The write result is returned whether or not a dump ran.
            return commit;
        }

        @Override
        public void apply() {
            // apply updates the in-memory preferences at once, so the dump that follows already
            // sees the new values.
            super.apply();

            if(log) {
                dump();
            }
        }
    }
}
