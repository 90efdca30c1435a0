package com.pelnevex.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its last result, delivers it again on restart, and frees it through
 * releaseResources when it is replaced or the loader is reset.
 */
public abstract class ObjectLoader<T> extends AsyncTaskLoader<T> {
    private T data;

    public ObjectLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T result) {
        if (isReset()) {
            if (result != null) {
                releaseResources(result);
            }
            return;
        }
        T old = data;
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        if (old != null && old != result) {
            releaseResources(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T result) {
        super.onCanceled(result);
        if (result != null) {
            releaseResources(result);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (data != null) {
            releaseResources(data);
            data = null;
        }
    }

    /**
     * Frees a result that is no longer delivered. Nothing to free by default.
     */
    protected void releaseResources(T data) {
    }

    /**
     * Loader of a cursor, closed when it is released.
     */
    public static abstract class CursorLoader extends ObjectLoader<Cursor> {
        public CursorLoader(Context context) {
            super(context);
        }

        @Override
        protected void releaseResources(Cursor cursor) {
            cursor.close();
        }
    }
}
