/*
 * Calls ImageEnhancement.enhance in MODE_NORMAL_SP2 with an empty byte array. The first test
 * checks that bad paths and bitmaps are refused with distinct I2FDIA_Exception error codes. The
 * second checks that a plain 3 x 2 image comes back at the same size with its colour unchanged.
 */
package com.elsadex.instaxshare.i2fdia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageEnhancementTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the error code from the exception enhance throws; fail aborts the test when nothing
     * is thrown, so the final return is never reached.
     */
    private int errorCode(String path, Bitmap bitmap) {
        try {
            new ImageEnhancement().enhance(context, path, EnhanceMode.MODE_NORMAL_SP2, new byte[0], bitmap);
        } catch (I2FDIA_Exception e) {
            return e.get_error_cd();
        }
        fail("no error");
        return 0;
    }

    @Test
    public void enhanceChecksItsArgumentsBeforeTheEngine() {
        String dir = context.getDir("temp", Context.MODE_PRIVATE).getPath();
        Bitmap argb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The empty path gives 30001, a missing folder 30002, a null bitmap 30004 and an RGB_565
        // bitmap 30005.
        assertEquals(30001, errorCode("", argb));
        assertEquals(30002, errorCode(new File(dir, "missing").getPath(), argb));
        assertEquals(30004, errorCode(dir, null));
        assertEquals(30005, errorCode(dir, Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565)));
    }

    @Test
    public void enhancedPictureKeepsItsSizeAndPixels() throws Exception {
        Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.rgb(10, 200, 30));
        String dir = context.getDir("temp", Context.MODE_PRIVATE).getPath();
        Bitmap result = new ImageEnhancement().enhance(context, dir, EnhanceMode.MODE_NORMAL_SP2, new byte[0], source);
        assertEquals(3, result.getWidth());
        assertEquals(2, result.getHeight());
        // The corner pixel (2, 1) keeps the exact fill colour.
        assertEquals(Color.rgb(10, 200, 30), result.getPixel(2, 1));
    }
}
