package com.pelnevex.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fluent builder for the argument bundles handed to fragments and activities.
 */
public class BundleBuilder {
    private final Bundle bundle = new Bundle();

    /**
     * Creates a bundle holding one value.
     */
    public static Bundle create(String key, Object value) {
        return new BundleBuilder().put(key, value).create();
    }

    /**
     * Creates a bundle holding the given strings as a String array.
     */
    public static Bundle create(String key, String... values) {
        return new BundleBuilder().put(key, values).create();
    }

    /**
     * Puts the given strings as a String array.
     */
    public BundleBuilder put(String key, String... values) {
        bundle.putStringArray(key, values);
        return this;
    }

    /**
     * Puts a value under the bundle type that matches its class.
     */
    @SuppressWarnings("unchecked")
    public BundleBuilder put(String key, Object value) {
        if (value == null || value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof String[]) {
            bundle.putStringArray(key, (String[]) value);
        } else if (value instanceof ArrayList) {
            bundle.putStringArrayList(key, (ArrayList<String>) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else {
            bundle.putSerializable(key, (Serializable) value);
        }
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
