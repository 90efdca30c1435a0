/*
 * Shows a camera preview on a SurfaceView driven by its holder callbacks. surfaceCreated attaches
 * the camera to the new surface. surfaceChanged stops any running preview, attaches the surface
 * again, installs the frame callback, then starts the preview and one autofocus. The camera and
 * both callbacks are fixed at construction.
 */
package com.pelnevex.ui.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview. The preview is (re)started with the given callbacks whenever the
 * surface changes; the camera itself is opened and released by the owner.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registering here makes the holder call the three surface methods below.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to attach the preview to.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before the display is set again. A failure here, such as when
            // no preview is running yet, is ignored so the restart below still runs.
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Focus is requested once per surface change; the callback receives the result.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.e("CameraPreview", "Error starting camera preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
