/*
 * Static helpers shared across the app: reading and writing small private text files and raw
 * resources, copying streams and closing them quietly, view sizing and fade animations, adapter
 * unwrapping, and looking up values in an XML configuration. Configuration reads go through
 * getConfiguration. It prefers the cached configuration.xml in internal storage. When parsing that
 * cache throws, it copies the bundled raw resource into the cache and parses again.
 * updateConfiguration replaces the cache when the bundled copy carries a later version. The
 * analytics tracker is built once and kept in a static field.
 */
package com.pelnevex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.WrapperListAdapter;

import com.pelnevex.DTBaseApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;

/**
 * 일반 유틸
 * <li>string
 * <li>res(raw)
 * <li>file(internal)
 * <li>stream
 * <li>close
 */
public class CommonUtil {

    /**
     * Counter handed out by getLoaderId; it starts at 0 and is shared by every caller in the
     * process.
     */
    private static volatile int loaderId = 0;

    /**
     * Returns the current value and then increments it, so successive calls give 0, 1, 2 and so
     * on.
     */
    public static int getLoaderId() {
        return loaderId++;
    }

    /**
     * Writes the string to a private internal file, replacing any earlier content under
     * MODE_PRIVATE; returns false if opening or writing throws.
     */
    public static boolean writeFile(Context context, String filename, String string) {
        boolean result = true;
        BufferedWriter os = null;
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            os = new BufferedWriter(new OutputStreamWriter(fos));
            os.write(string);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            CommonUtil.close(os);
        }
        // Reached on both paths; close ignores a null writer or one already closed, and closing
        // the buffered writer flushes the text into the file.
        CommonUtil.close(os);
        return result;
    }

    /**
     * Returns "" when the file is missing or cannot be opened, which getConfiguration and
     * updateConfiguration treat as their empty-cache case.
     */
    public static String readFile(Context context, String filename) {
        String result = "";
        try {
            InputStream is = context.openFileInput(filename);
            result = CommonUtil.read(is);
        } catch (Exception e) {
        }
        return result;
    }

    public static String readRes(Context context, int resid) {
        return CommonUtil.read(context.getResources().openRawResource(resid));
    }

    /**
     * Concatenates lines with their line separators dropped, so a multi-line XML file comes back
     * as one line; on a read error it returns what it collected so far, and the stream is always
     * closed through the reader.
     */
    public static String read(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtil.close(reader);
        }
        return sb.toString();
    }

    /**
     * Copies in 64 KiB chunks until read returns end of stream (-1); neither stream is closed or
     * flushed here, so the caller owns both.
     */
    public static void transfer(final InputStream in, final OutputStream os) throws IOException {
        byte[] buffer = new byte[ 65536 ];
        int count;
        while ((count = in.read(buffer)) > 0)
            os.write(buffer, 0, count);
    }

    /**
     * Closes each argument in turn and swallows any exception, including the NullPointerException
     * from a null entry, so one failure does not stop the rest.
     */
    public static void close(Closeable ... closeables) {
        for (Closeable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as close but for cursors: null entries and failures are ignored and the remaining
     * cursors are still closed.
     */
    public static void closeCursor(Cursor ... cursors) {
        for (Cursor cursor : cursors) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds one "\nkey:value" entry per key; String arrays and Iterables print as "[a,b]", and a
     * null bundle gives an empty builder.
     */
    public static StringBuilder dump(Bundle o) {
        StringBuilder s = new StringBuilder();
        if (o != null) {
            Set<String> keys = o.keySet();
            for (String key : keys) {
                s.append("\n").append(key).append(":");
                Object v = o.get(key);
                if (v instanceof String[]) {
                    s.append("[").append(TextUtils.join(",", (String[])v)).append("]");
                } else if (v instanceof Iterable) {
                    s.append("[").append(TextUtils.join(",", (Iterable)v)).append("]");
                } else {
                    s.append(v);
                }
            }
        }
        return s;
    }

    /**
     * Uses the top of the window's visible frame when it is positive; when it is 0, it falls back
     * to the platform's status_bar_height dimension.
     */
    public static int getStatusBarHeight(final Activity activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = 0;
        if (rectangle.top > 0) {
            statusBarHeight = rectangle.top;
        } else {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Returns {width, height} in pixels as reported by Display.getSize for the default display.
     */
    public static int[] getScreenSize(Context context) {
        Point display = new Point();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getSize(display);
        return new int[]{display.x, display.y};
    }

    public static String getTagString(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    /**
     * Unwraps one level of wrapping, such as the header/footer adapter a ListView adds, so callers
     * get their own adapter; a null view or a view without an adapter gives null, and the cast to
     * A is unchecked.
     */
    public static <A extends Adapter> A getRawAdapter(final AdapterView abView) {
        final Adapter adapter;
        if (abView == null) {
            adapter = null;
        } else {
            Adapter wrapped = abView.getAdapter();
            if (wrapped == null) {
                adapter = null;
            } else if (wrapped instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter)wrapped).getWrappedAdapter();
            } else if (wrapped instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter)wrapped).getWrappedAdapter();
            } else {
                adapter = wrapped;
            }
        }
        return (A)adapter;
    }

    /**
     * AsyncTask whose executeOnExecutor(params) always runs on the shared thread-pool executor
     * rather than the serial one that execute uses.
     */
    public static abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
        public final AsyncTask<Params, Progress, Result> executeOnExecutor(Params... params) {
            return (AsyncTask<Params, Progress, Result>)super.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy in which every pixel equal to the top-left pixel becomes
     * fully transparent (0); for example, on a white background every pixel of exactly that white
     * is cleared. The source pixels are copied out before the optional recycle, so the loop never
     * reads the recycled bitmap.
     */
    public static Bitmap eraseColor(Bitmap area, boolean recycle) {
        Bitmap output = area.copy(Bitmap.Config.ARGB_8888, true);
        output.setHasAlpha(true);
        int width = area.getWidth();
        int height = area.getHeight();
        int[] pixels = new int[ width * height ];
        area.getPixels(pixels, 0, width, 0, 0, width, height);
        if (recycle) {
            area.recycle();
        }
        int color = pixels[0];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == color ? 0 : pixels[i];
        }
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; 3dp at density 1.5
     * gives 4.5, returned as 4.
     */
    public static int fromDP(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Created on the first getTracker call and reused afterwards.
     */
    private static Tracker mainTracker;

    /**
     * Dry run is switched on for debug builds or when no tracking id is configured, and this
     * setting is reapplied on every call; the tracker itself is created only on the first call,
     * using that call's tracking id.
     */
    public static Tracker getTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        String trackingId = CommonUtil.getConfiguration(context, "GoogleAnalytics", DTBaseApplication.APP_NAME);
        analytics.setDryRun(DTBaseApplication.DEBUG || TextUtils.isEmpty(trackingId));

        if (mainTracker == null) {
            mainTracker = analytics.newTracker(trackingId);
        }
        return mainTracker;
    }

    public static String getConfiguration(Context context, String tag, String ...subtags) {
        DTAuthUtil authUtil = new DTAuthUtil(context);

        // The path is the tag, then the stored server name (CONFIG_TAG when none is stored), then
        // the subtags; for example, tag "Server" with one subtag gives three elements.
        String[] paths = new String[ subtags.length + 2 ];
        paths[0] = tag;
        paths[1] = authUtil.getServer(DTBaseApplication.CONFIG_TAG);
        System.arraycopy(subtags, 0, paths, 2, subtags.length);

        String configuration;
        try {
            // A missing or empty cache makes the parse throw, which sends control to the fallback
            // below.
            String xml = CommonUtil.readFile(context, "configuration.xml");
            configuration = getConfiguration(xml, paths);
        } catch (Exception ex) {
            if (DTBaseApplication.DEBUG) {
                ex.printStackTrace();
            }
            // Fallback: parse the bundled raw resource and store it as the cache so the next
            // lookup reads the file; if this parse also throws, the exception reaches the caller.
            String xml = CommonUtil.readRes(context, DTBaseApplication.configuration);
            CommonUtil.writeFile(context, "configuration.xml", xml);
            configuration = getConfiguration(xml, paths);
        }

        return configuration;
    }

    public static void updateConfiguration(Context context) {
        // 컨피그가 변경되었을 경우에는 업데이트한다.

        // 캐쉬 파일을 먼저 읽는다.
        // 그리고 버젼을 비교한다.

        String cacheXml = CommonUtil.readFile(context, "configuration.xml");
        // With no cache there is nothing to compare; the next getConfiguration call creates the
        // cache from the resource.
        if (cacheXml == null || cacheXml.length() <= 0) {
            return;
        }

        Log.d("dt", cacheXml);
        // The +9 skips the "<Version>" tag itself, leaving the text up to "</Version>".
        String cacheVersion = cacheXml.substring(cacheXml.indexOf("<Version>") + 9, cacheXml.indexOf("</Version>"));

        String xml = CommonUtil.readRes(context, DTBaseApplication.configuration);
        String version = xml.substring(xml.indexOf("<Version>") + 9, xml.indexOf("</Version>"));

        // Plain string comparison, character by character; the bundled copy overwrites the cache
        // only when its version sorts after the cached one, for example "1.1" over "1.0".
        int compare = version.compareTo(cacheVersion);
        if (compare > 0) {
            CommonUtil.writeFile(context, "configuration.xml", xml);
        }
    }

    /**
     * Each search starts at the previous match, so every tag must come after the one before it;
     * the result is the text between the last opening tag and the next matching closing tag. For
     * example, "<A><B>v</B></A>" with paths A, B finds <A> at 0 and <B> at 3, starts at 1+3+2=6,
     * finds "</B>" at 7, and returns "v".
     */
    private static String getConfiguration(String xml, String ...paths) {
        int index = 0;
        for (String path : paths) {
            index = xml.indexOf(String.format("<%s>", path), index);
        }
        String last = paths[ paths.length - 1 ];
        String close = String.format("</%s>", last);
        // The +2 skips the two angle brackets around the last tag name.
        return xml.substring(last.length() + index + 2, xml.indexOf(close, index));
    }

    /**
     * Fades the view to transparent and sets GONE when the fade ends; a view that is not VISIBLE
     * is left as it is.
     */
    public static void hide(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0).setDuration(DTBaseApplication.DEFAULT_ANI_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Sets VISIBLE first so the fade to opaque can be seen; the fade starts from the view's
     * current alpha, for example 0 after hide.
     */
    public static void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1).setDuration(DTBaseApplication.DEFAULT_ANI_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    view.setVisibility(View.VISIBLE);
                }
            }).start();
        }
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view, null);
    }

    /**
     * Hides the soft keyboard for the view's window, then runs the callback after the standard
     * animation duration; a null view does nothing and the callback does not run.
     */
    public static void hideKeyboard(View view, Runnable run) {
        if (view != null) {
            InputMethodManager keyboard = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (run != null) {
                view.postDelayed(run, DTBaseApplication.DEFAULT_ANI_DURATION);
            }
        }
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are numbers, so "1.10"
     * is newer than "1.9". A missing part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        // Loops to the longer length and pads the shorter one with "0", so "1.0" and "1" compare
        // equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            try {
                // If either part is not a number, the parts compare as strings; for example,
                // "1.2b" against "1.10" compares "2b" with "10" and returns a positive value.
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * True only when the "code" string equals CONNECTION_FAILED in any letter case; a missing code
     * gives false.
     */
    public static boolean disconnected(Bundle args) {
        String code = args.getString("code");
        return "CONNECTION_FAILED".equalsIgnoreCase(code);
    }

    /**
     * Doubles each single quote, as SQL string literals require, so O'Neil becomes O''Neil; null
     * or quote-free input is returned unchanged.
     */
    public static String escape(String arg) {
        if (arg == null || arg.indexOf('\'') == -1) {
            return arg;
        }
        final StringBuilder sb = new StringBuilder();
        final int length = arg.length();
        for (int i = 0; i < length; i += 1) {
            switch (arg.charAt(i)) {
                case '\'':
                    sb.append("''");
                    break;
                default:
                    sb.append(arg.charAt(i));
            }
        }
        return sb.toString();
    }
}
