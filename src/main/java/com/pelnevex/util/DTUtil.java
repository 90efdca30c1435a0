/*
 * Small app-wide helpers: colours for the pull-to-refresh spinner, an image loader that resolves
 * relative URLs against the configured server, the logoff broadcast sent when a session expires,
 * and a debug log appended to a file on external storage.
 */
package com.pelnevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnevex.R;
import com.pelnevex.ui.widget.pulltorefresh.SwipeRefreshLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

public class DTUtil {

    public static void setColorScheme(SwipeRefreshLayout layout) {
        layout.setColorSchemeResources(
                R.color.dt_color_scheme_1,
                R.color.dt_color_scheme_2,
                R.color.dt_color_scheme_3,
                R.color.dt_color_scheme_4);
    }

    /**
     * Builds a new Picasso instance on each call, tied to the application context and running on
     * the shared AsyncTask thread pool.
     */
    public static Picasso getPicasso(Context context) {

        final Context ctx = context.getApplicationContext();
        Picasso picasso = new Picasso.Builder(ctx)
                .executor((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR)
                .downloader(new UrlConnectionDownloader(ctx) {
                    @Override
                    public Response load(Uri uri, int networkPolicy) throws IOException {
                        // A URI with no scheme is treated as a path on the server, and the
                        // configured ServerUrl is prefixed as plain text, so "/img/a.png" becomes
                        // that URL followed by "/img/a.png".
                        if (TextUtils.isEmpty(uri.getScheme())) {
                            String serverUrl = CommonUtil.getConfiguration(ctx, "Server", DTAuthUtil.Key.ServerUrl);
                            uri = Uri.parse(serverUrl + uri.toString());
                        }
                        return super.load(uri, networkPolicy);
                    }
                })
                .build();
        return picasso;
    }

    /**
     * Tells NotificationCenter about the timeout first, then sends a local profile broadcast
     * marked unsuccessful with code LOGGEDOFF; returns whether any receiver was registered for it.
     */
    public static boolean broadcastLogoff(Context context) {
        NotificationCenter.getInstance(context).sessionTimedOut();
        return LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pelnevex.intent.profile")
                .putExtra("success", false)
                .putExtra("message", context.getString(R.string.user_session_expired))
                .putExtra("code", "LOGGEDOFF")
        );
    }

    /**
     * Appends the current date, a tab and the data to session_log.txt at the root of external
     * storage; write errors are printed and otherwise ignored.
     */
    public static void _write(String data) {
        // debug logger
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "session_log.txt"), true);
            writer.write(new Date().toString());
            writer.write("\t");
            writer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtil.close(writer);
        }
    }

}
