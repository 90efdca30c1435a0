/*
 * Names the two quote flows, CREATE and EDIT, and carries an integer source telling where the flow
 * was opened from. builder and setIntent write the constant's name and source under the same two
 * keys that getFlow reads back, so fragments and activities can hand the flow along through
 * Bundles and Intent extras. getSession picks the session store for the flow. source lives on the
 * enum constant itself, so every holder of a constant sees the value set by that constant's most
 * recent getFlow call.
 */
package com.pelnevex.ui.quote.flow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnevex.util.BundleBuilder;
import com.pelnevex.util.QuoteLocalSession;
import com.pelnevex.util.QuoteSession;

public enum FlowTypeEnum {

    CREATE, EDIT;

    public static final String BUNDLE_FLOW_TYPE_KEY = "bundle_flow_type_key";

    public static final String BUNDLE_FLOW_SOURCE_KEY = "bundle_flow_source_key";

    // where does flow open from
    private int source;

    /**
     * Possible source values; isInventory and isBuild test against the last two, and toString
     * labels all three.
     */
    public static final int SOURCE_UNDEFINED = 0;
    public static final int SOURCE_INVENTORY = 1;
    public static final int SOURCE_BUILD = 2;

    /**
     * Each constant starts undefined until getFlow assigns it a source.
     */
    private FlowTypeEnum() {
        source = SOURCE_UNDEFINED;
    }

    public boolean isInventory() {
        return (source == SOURCE_INVENTORY);
    }

    public boolean isBuild() {
        return (source == SOURCE_BUILD);
    }

    public BundleBuilder builder() {
        // Writes the same two keys that setIntent puts into Intent extras and that getFlow reads.
        return new BundleBuilder().put(BUNDLE_FLOW_TYPE_KEY, name()).put(BUNDLE_FLOW_SOURCE_KEY,
                source);
    }

    public Intent setIntent(final Intent intent) {
        return intent.putExtra(BUNDLE_FLOW_TYPE_KEY, name()).putExtra(BUNDLE_FLOW_SOURCE_KEY,
                source);
    }

    public static FlowTypeEnum getFlow(final Bundle extras) {
        // valueOf throws if the stored name is missing or is neither CREATE nor EDIT; a missing
        // source falls back to SOURCE_UNDEFINED.
        final FlowTypeEnum source = FlowTypeEnum.valueOf(extras.getString(BUNDLE_FLOW_TYPE_KEY));
        // Assigns onto the single enum constant, not a copy, so it changes source for every
        // existing reference to that constant.
        source.source = extras.getInt(BUNDLE_FLOW_SOURCE_KEY, SOURCE_UNDEFINED);
        return source;
    }

    public QuoteSession getSession(final Context context) {
        final QuoteSession session;
        // EDIT uses a QuoteLocalSession; CREATE, and the default branch, use QuoteSession.
        switch (this) {
            case EDIT:
                session = QuoteLocalSession.obtain(context);
                break;
            case CREATE:
            default:
                session = QuoteSession.obtain(context);
                break;
        }
        return session;
    }

    @Override
    public String toString() {
        // For example, CREATE with source 1 gives CREATE, a newline, bundle_flow_type_key:CREATE,
        // a newline, bundle_flow_source_key:1, a tab and SOURCE_INVENTORY; sources outside 0 to 2
        // get a fallback label.
        return new StringBuilder(super.toString()).append("\n")
                .append(BUNDLE_FLOW_TYPE_KEY).append(":").append(name())
                .append("\n").append(BUNDLE_FLOW_SOURCE_KEY).append(":")
                .append(source).append("\t")
                .append((source == SOURCE_UNDEFINED) ? "SOURCE_UNDEFINED"
                        : (source == SOURCE_INVENTORY) ? "SOURCE_INVENTORY"
                                : (source == SOURCE_BUILD) ? "SOURCE_BUILD"
                                        : "WTF").toString();
    }

}
