/*
 * Offers three ways to print a PDF. printApp sends a private file to the installed cloud print
 * app. printWeb opens PrintDialogActivity, which loads the web print dialog and passes it the
 * file's content. printNative hands base64 content to the platform print framework. The web route
 * reads its file only after the dialog page has loaded, and it closes when the page posts a close
 * message through the JavaScript bridge.
 */
package com.pelnevex.ui.contract.econtract;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnevex.R;
import com.pelnevex.util.CommonUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class DTPrinter {
    private static final String JOB_TITLE = "dealer track";
    private static final String MIME_TYPE = "application/pdf";

    public static void printApp(Context context, String filename) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException when the cloud print app is not installed;
        // the exception goes to the caller.
        PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.apps.cloudprint", 0);
        context.startActivity(new Intent(Intent.ACTION_SEND)
                      .setPackage(info.packageName)
                      .setType(MIME_TYPE)
                      .putExtra(Intent.EXTRA_TITLE, JOB_TITLE)
                      .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(context.getFileStreamPath(filename))));
    }

    /**
     * Only the file name is passed. PrintDialogActivity reads the file itself once the dialog page
     * has finished loading.
     */
    public static void printWeb(Context context, String filename) {
        context.startActivity(new Intent(context, PrintDialogActivity.class)
                                  .putExtra("data", filename));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void printNative(final Context context, final String content) {
        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        final String jobName = JOB_TITLE;
        printManager.print(jobName, new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata) {
                // Respond to cancellation request
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                // Build a document info object
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(context.getString(R.string.app_name))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();
                // Content differ - report the new info
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(final PageRange[] pageRanges,
                                final ParcelFileDescriptor destination,
                                final CancellationSignal cancellationSignal,
                                final WriteResultCallback callback) {
                OutputStream out = null;
                try {
                    out = new FileOutputStream(destination.getFileDescriptor());
                    // The whole decoded PDF is written on every call, whatever pageRanges asks
                    // for, and the result reports all pages.
                    final byte[] data = Base64.decode(content, Base64.DEFAULT);
                    out.write(data);
                    callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any decoding or writing error is reported as a failed write with the
                    // exception's message. The finally block closes the stream in both cases.
                    callback.onWriteFailed(ex.getMessage());
                } finally {
                    CommonUtil.close(out);
                }
            }
        }, null);
    }


    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public static class PrintDialogActivity extends Activity {
        private static final String PRINT_DIALOG_URL = "https://www.google.com/cloudprint/dialog.html";
        private static final String JS_INTERFACE = "AndroidPrintDialog";

        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            setContentView(R.layout.a_webview);
            WebView webView = (WebView) findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new PrintDialogWebClient());
            // The bridge is registered under JS_INTERFACE, the name that the listener script
            // injected in onPageFinished calls.
            webView.addJavascriptInterface(new JSInterface(), JS_INTERFACE);
            webView.loadUrl(PRINT_DIALOG_URL);
            // The window is limited to 450 dp wide and fills the full height.
            getWindow().setLayout(CommonUtil.fromDP(this, 450), LayoutParams.MATCH_PARENT);
        }

        private final class PrintDialogWebClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads each navigated URL in this same WebView, then returns false.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the dialog page itself triggers the injection, so later pages loaded in the
                // WebView do not.
                if (PRINT_DIALOG_URL.equals(url)) {
                    String content = CommonUtil.readFile(PrintDialogActivity.this, getIntent().getStringExtra("data"));
                    // The file's text is placed inside a quoted JavaScript string and labeled
                    // 'base64', so the file is expected to hold base64 text.
                    view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument('" + MIME_TYPE + "', '" + JOB_TITLE + "', '" + content + "','base64'))");
                    // Forwards every window message to the bridge's onPostMessage, where only the
                    // close message is acted on.
                    view.loadUrl("javascript:window.addEventListener('message',function(evt){window." + JS_INTERFACE + ".onPostMessage(evt.data)}, false)");
                }
            }
        }

        private class JSInterface {
            @JavascriptInterface
            public void onPostMessage(String message) {
                // Only a message beginning with "cp-dialog-on-close" finishes the activity; every
                // other message is ignored.
                if (message.startsWith("cp-dialog-on-close")) {
                    finish();
                }
            }
        }
    }
}
