/*
 * Builds AlertDialogs through a wrapped AlertDialog.Builder. Its setters are forwarded one-for-one
 * and return this for chaining. Both show and create pass the dialog through setLayout, which on
 * screens that are not small fixes the window width at 450 dp converted to pixels and lets the
 * height wrap the content. setOnDismissListener reaches the builder only on API level 17 and up.
 */
package com.pelnevex.ui.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelnevex.DTApplication;
import com.pelnevex.util.CommonUtil;

/**
 * A class to build an {@link AlertDialog} to be used throughout
 * the application
 */
public class DTDialogBuilder {
    /**
     * Holds every setting until show or create; the wrapper keeps no state of its own.
     */
    private final AlertDialog.Builder builder;

    public DTDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public DTDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public DTDialogBuilder setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public DTDialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public DTDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public DTDialogBuilder setIcon(int iconId) {
        builder.setIcon(iconId);
        return this;
    }

    public DTDialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    public DTDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public DTDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(resId, listener);
        return this;
    }

    public DTDialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(resId, listener);
        return this;
    }

    public DTDialogBuilder setSingleChoiceItems(CharSequence[] items,
                                                int checkedItem,
                                                DialogInterface.OnClickListener listener) {
        // checkedItem is the index selected at first; -1 selects none.
        builder.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    public DTDialogBuilder setMultiChoiceItems(CharSequence[] items,
                                               boolean[] checkedItems,
                                               DialogInterface.OnMultiChoiceClickListener listener) {
        // checkedItems gives the initial state of each entry, index for index with items.
        builder.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    public DTDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        builder.setAdapter(adapter, listener);
        return this;
    }

    public DTDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        builder.setOnCancelListener(onCancelListener);
        return this;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public DTDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        // Below API 17 the listener is dropped without error, so on older versions no dismiss
        // callback is registered through this builder.
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            builder.setOnDismissListener(onDismissListener);
        }
        return this;
    }

    public AlertDialog show() {
        // builder.show creates and shows the dialog in one call, so the width is applied to a
        // dialog that is already visible.
        return setLayout(builder.show());
    }

    public AlertDialog create() {
        // Here the size is set before the dialog is shown, so it opens at that width.
        return setLayout(builder.create());
    }

    private AlertDialog setLayout(AlertDialog dialog) {
        // On small screens the window keeps the platform's default size.
        if (!DTApplication.IS_SMALL_SCREEN) {
            final int width = CommonUtil.fromDP(builder.getContext(), 450F);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
