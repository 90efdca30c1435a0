/*
 * Runs a camera barcode scanner and returns the scanned text to the calling activity as its
 * result. The scanner is created and given its scan callback once in onCreate, opened on the frame
 * layout in onResume and closed in onPause, so the camera is held only while the activity is in
 * front. Each time the viewfinder view is laid out, its bounds are passed to the scanner. A scan
 * puts the text into the result Intent under VINCODE, sets RESULT_OK and finishes.
 */
package com.pelnevex.ui.quote;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnevex.R;
import com.pelnevex.ui.widget.BarcodeScanner;

public class VINScannerActivity extends FragmentActivity
    implements BarcodeScanner.OnBarcodeScannedCallback, BarcodeScanner.OnPreviewCapturedCallback {

    /**
     * Extra key under which onBarcodeScanned stores the scanned text; the caller reads the result
     * Intent with the same key.
     */
    public static final String VINCODE = "VINCODE";
    private static final boolean SHOW_CAPTURE_BUTTON = false;

    private FrameLayout mFrame;
    private View mViewFinder;
    private BarcodeScanner mScanner;
    private Button mCaptureButton;

    @Override public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // requestFeature must run before setContentView or the platform throws; the action bar is
        // requested so that getActionBar() returns a bar to hide.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.vinscanner);

        mFrame = (FrameLayout)findViewById(R.id.vinscanner_frame);
        mViewFinder = findViewById(R.id.vinscanner_viewfinder);

        mScanner = new BarcodeScanner();
        mScanner.setOnBarcodeScannedCallback(this);
        mViewFinder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The left, top, right and bottom values are the viewfinder's new bounds in its
                // parent's coordinates, so the scanner's rectangle follows every change in size or
                // position.
                mScanner.setViewFinderRect(new Rect(left, top, right, bottom));
            };
        });
    }

    @Override public void onPause() {
        super.onPause();

        mScanner.close();
    }

    @Override public void onResume() {
        super.onResume();
        // Opens the scanner inside the frame layout, with an empty int array as the second
        // argument.
        mScanner.init(mFrame, new int[0]);
    }

    @Override public void onBarcodeScanned(String vin) {
        Intent extra = new Intent();
        extra.putExtra(VINCODE, vin);
        // The result must be set before finish() for the caller to receive it.
        setResult(RESULT_OK, extra);
        finish();
    }

    /**
     * Shows a captured preview bitmap in a dialog; the OK button has a null listener, so it only
     * dismisses the dialog.
     */
    @Override public void onPreviewCaptured(Bitmap bitmap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ImageView image = (ImageView)LayoutInflater.from(this).
            inflate(R.layout.vinscanner_image_dialog, null);
        image.setImageBitmap(bitmap);
        builder.setView(image);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.show();
    }

}
