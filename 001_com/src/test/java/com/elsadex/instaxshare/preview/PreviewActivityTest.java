package com.elsadex.instaxshare.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import app.editor.InstaxUtil;
import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.ScalableView;

/** The preview screen as the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File photo(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the screen's messages (also delayed ones) until the condition holds, at most 20 s. */
    private static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static ScalableView findScalable(View view) {
        if (view instanceof ScalableView) {
            return (ScalableView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScalableView found = findScalable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** As CameraPreviwActivity starts it after a shot. */
    private PreviewActivity fromCamera() throws Exception {
        ShadowLog.stream = System.out;
        // the filter data folder that InitActivity unpacks at start
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_screen_mode), InstaxUtil.ScreenId.CAMERA.value);
        intent.putExtra("CameraDataPath", photo("shot.jpg").getPath());
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        idleUntil(() -> findScalable(activity.findViewById(R.id.filmFrame)).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void cameraShotIsShown() throws Exception {
        PreviewActivity activity = fromCamera();
        ScalableView view = findScalable(activity.findViewById(R.id.filmFrame));
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }
}
