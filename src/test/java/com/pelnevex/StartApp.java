package com.pelnevex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnevex.ui.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: launches the app as a launcher would, follows the
 * launcher's intent and saves a picture of the screen it reaches to target/start.png. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + screen.getName() + "; picture in target/start.png");
    }
}
