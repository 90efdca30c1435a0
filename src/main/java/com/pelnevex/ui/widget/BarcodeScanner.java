/*
 * Scans barcodes from the back camera's live preview shown inside a FrameLayout. init opens the
 * camera, adds a CameraPreview, picks a preview size and installs a preview callback. Each frame
 * is cropped to the view-finder area, optionally turned into a Bitmap for a one-shot capture, and
 * decoded with ZXing. The first successful decode stops the preview and reports the text to the
 * scanned callback. The previewing flag is shared by the frame callback, the one-second autofocus
 * loop and close, which releases the camera and removes the preview view.
 */
package com.pelnevex.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BarcodeScanner {
    private FrameLayout mFrame;
    private CameraPreview mPreview;
    private Camera mCamera;
    private Context mContext;

    private Camera.PreviewCallback mPreviewCallback;
    private Camera.AutoFocusCallback mAutoFocusCallback;

    /**
     * Gates the autofocus loop; it is cleared on a successful decode and in close.
     */
    private boolean previewing = true;

    private List<Camera.Size> mSupportedPreviewSize;

    /**
     * View-finder edges are stored as fractions of the frame from 0 to 1; the defaults set in init
     * cover the whole preview.
     */
    private float viewFinderLeft;
    private float viewFinderRight;
    private float viewFinderTop;
    private float viewFinderBottom;

    private OnBarcodeScannedCallback onBarcodeScannedCallback;

    private OnPreviewCapturedCallback onPreviewCapturedCallback;

    /**
     * One-shot request set by captureImage and cleared once the next frame has been handled.
     */
    private boolean captureNextFrame = false;


    /**
     * Init barcode scanner
     *
     * @param frame
     *         the FrameLayout where scanner preview will be shown
     * @param codeTypes
     *         barcode types
     */
    public void init(FrameLayout frame, int[] codeTypes) {
        mFrame = frame;
        mContext = mFrame.getContext();

        // With no camera, init returns early and leaves the scanner without a preview or
        // callbacks.
        mCamera = getCameraInstance();

        if (mCamera == null) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();
        mSupportedPreviewSize = parameters.getSupportedPreviewSizes();

        for (int codeType : codeTypes) {
        }

        // get preview area
        viewFinderLeft = 0;
        viewFinderTop = 0;
        viewFinderRight = 1;
        viewFinderBottom = 1;

        mPreviewCallback = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                Rect picFrame = new Rect();
                // Each edge is scaled to preview pixels and rounded down to an even number, as
                // cropNV21Image requires. For example, 0.33 of a 640-wide preview gives 105.6,
                // which is truncated to 105 and doubled to 210.
                picFrame.left = (int) (viewFinderLeft * size.width / 2) * 2;
                picFrame.top = (int) (viewFinderTop * size.height / 2) * 2;
                picFrame.right = (int) (viewFinderRight * size.width / 2) * 2;
                picFrame.bottom = (int) (viewFinderBottom * size.height / 2) * 2;

                // crop image according to preview area
                byte[] resultImage = cropNV21Image(data, size.width, size.height, picFrame.left, picFrame.top, picFrame.width(), picFrame.height());

                // capture preview image if needed
                if (captureNextFrame) {
                    if (onPreviewCapturedCallback != null) {
                        // The crop becomes a Bitmap by encoding it as JPEG at quality 100 and
                        // decoding those bytes again.
                        YuvImage yuvImage = new YuvImage(resultImage, ImageFormat.NV21, picFrame.width(), picFrame.height(), null);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        yuvImage.compressToJpeg(new Rect(0, 0, picFrame.width(), picFrame.height()), 100, baos);
                        byte[] jdata = baos.toByteArray();
                        Bitmap bmp = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);

                        onPreviewCapturedCallback.onPreviewCaptured(bmp);
                    }
                    // The flag is cleared even when no capture callback is set, so a request never
                    // carries over to later frames.
                    setCaptureNextFrame(false);
                }

                // Scan barcode from image
                Result decoded = decode(resultImage, picFrame.width(), picFrame.height());
                if (decoded != null) {
                    // Removing the callback and stopping the preview ends further frames. The
                    // cleared flag ends the autofocus loop after its current cycle.
                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();

                    String barcodeData = decoded.getText();

                    // A null text or a missing listener drops the result, though the preview has
                    // already stopped.
                    if (null != barcodeData && onBarcodeScannedCallback != null) {
                        onBarcodeScannedCallback.onBarcodeScanned(barcodeData);
                    }
                }
            }
        };

        // Mimic continuous auto-focusing
        final Runnable doAutoFocus = new Runnable() {
            @Override
            public void run() {
                if (previewing) {
                    // Each finished focus pass posts this runnable again after one second, so the
                    // loop repeats until previewing turns false.
                    mCamera.autoFocus(mAutoFocusCallback);
                }
            }
        };

        // The Handler is bound to the Looper of the thread that calls init, which must have one;
        // the delayed focus requests run on that thread.
        final Handler autoFocusHandler = new Handler();
        mAutoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                autoFocusHandler.postDelayed(doAutoFocus, 1000);
            }
        };

        mPreview = new CameraPreview(mContext, mCamera, mPreviewCallback, mAutoFocusCallback);
        mFrame.addView(mPreview);

        // set supported preview size valid for frame container
        Camera.Size previewSize = getOptimalPreviewSize(mFrame.getWidth(), mFrame.getHeight());
        parameters = mCamera.getParameters();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        mCamera.setParameters(parameters);

        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();

        previewing = true;
    }

    /**
     * Set preview area to scan, if not set scan whole preview area
     */
    public void setViewFinderRect(Rect viewFinderRect) {
        // Converts the rectangle from frame pixels to fractions: a left of 100 in a 400-wide frame
        // becomes 0.25. init must already have set mFrame.
        int frameWidth = mFrame.getWidth();
        int frameHeight = mFrame.getHeight();

        viewFinderLeft = (float) viewFinderRect.left / frameWidth;
        viewFinderTop = (float) viewFinderRect.top / frameHeight;
        viewFinderRight = (float) viewFinderRect.right / frameWidth;
        viewFinderBottom = (float) viewFinderRect.bottom / frameHeight;
    }

    /**
     * Reads a barcode from the luminance (Y) plane of the NV21 crop; null when there is none.
     */
    private static Result decode(byte[] nv21, int width, int height) {
        try {
            // Only the leading width times height bytes, the Y plane, are read. No offsets are
            // needed because the array is already cropped.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Crop picture
     */
    private static byte[] cropNV21Image(byte[] nv21data, int origWidth, int origHeight, int left, int top, int width, int height) {
        // NV21 must be even numbers, so must {left, top, width, height}
        if (left % 2 != 0 || top % 2 != 0 || width % 2 != 0 || height % 2 != 0) {
            throw new IllegalArgumentException("left, top, width, height must be even numbers");
        }

        // crop region exceeds the boundaries of the bitmap
        if (width + left > origWidth) {
            // Clamping keeps the region inside the source; with even inputs and an even source
            // size the result stays even.
            width = origWidth - left;
        }

        if (height + top > origHeight) {
            height = origHeight - top;
        }

        // create crop result, and calculate offsets
        final int origY = origHeight * origWidth;
        // NV21 stores one luminance byte per pixel plus one VU pair per 2x2 block, which is 1.5
        // bytes per pixel: a 640x200 crop needs 192000 bytes.
        final byte[] resultImage = new byte[width * height * 3 / 2];
        int offset = 0;

        // crop y plane
        for (int i = top; i < top + height; i++) {
            int opos = i * origWidth + left;
            System.arraycopy(nv21data, opos, resultImage, offset, width);
            offset += width;
        }

        // crop UV plane
        for (int i = top / 2; i < (top + height) / 2; i++) {
            int opos = i * origWidth + origY + left;
            System.arraycopy(nv21data, opos, resultImage, offset, width);
            offset += width;
        }

        return resultImage;
    }

    /**
     * Return supported preview size valid for mFrame container
     */
    private Camera.Size getOptimalPreviewSize(int width, int height) {
        // The first pass considers only sizes at least 800 wide whose width-to-height ratio lies
        // within 0.1 of the frame's height-to-width ratio. Among those, the size whose height is
        // nearest the frame height wins: a 1080x1920 frame gives a target of about 1.78, which a
        // 1920x1080 size matches.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) height / width;

        if (mSupportedPreviewSize == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : mSupportedPreviewSize) {
            if (size.width < 800) {
                continue;
            }
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : mSupportedPreviewSize) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Each part is set to null once released, so a second call does nothing.
     */
    public void close() {
        if (null != mCamera) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        if (mPreview != null) {
            mPreview.getHolder().removeCallback(mPreview);
            mFrame.removeView(mPreview);
            mPreview = null;
        }
    }

    public void setOnBarcodeScannedCallback(OnBarcodeScannedCallback onBarcodeScannedCallback) {
        this.onBarcodeScannedCallback = onBarcodeScannedCallback;
    }

    public void setOnPreviewCapturedCallback(OnPreviewCapturedCallback onPreviewCapturedCallback) {
        this.onPreviewCapturedCallback = onPreviewCapturedCallback;
    }

    public interface OnBarcodeScannedCallback {
        void onBarcodeScanned(String data);
    }

    public interface OnPreviewCapturedCallback {
        void onPreviewCaptured(Bitmap data);
    }

    private Camera getCameraInstance() {
        Camera camera = null;
        // Prefers the first back-facing camera and falls back to id 0 when none faces back.
        // Returns null only when the device reports no cameras.
        int cameraId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        if (numberOfCameras > 0) {
            camera = Camera.open(cameraId);
        }
        return camera;
    }

    /**
     * Ignored when no capture callback is registered, so the callback must be set first.
     */
    public void captureImage() {
        if (null != onPreviewCapturedCallback) {
            setCaptureNextFrame(true);
        }
    }

    private void setCaptureNextFrame(boolean value) {
        captureNextFrame = value;
    }

}
