package com.elsadex.instaxshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScalableViewTest {

    /** A view showing a w x h picture that exactly covers its w x h frame. */
    private ScalableView view(int w, int h) {
        ScalableView view = new ScalableView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(w * 2, h * 2, Bitmap.Config.ARGB_8888));
        view.setImageScale(0, 0, 0.5f, w, h);
        view.setViewSize(w, h, new int[] {0, 0});
        view.setImageCenterPoint(new PointF(w / 2f, h / 2f));
        return view;
    }

    @Test
    public void pictureMustKeepCoveringTheFrame() {
        ScalableView view = view(400, 300);
        PointF centre = view.getOriginalCenter();
        assertFalse(view.isOutOfBounds(1f, 0f, centre));
        assertTrue(view.isOutOfBounds(0.8f, 0f, centre));                              // zoomed out
        assertTrue(view.isOutOfBounds(1f, 10f, centre));                               // turned: corners show
        assertFalse(view.isOutOfBounds(1.5f, 10f, centre));                            // turned and zoomed in enough
        assertTrue(view.isOutOfBounds(1f, 0f, new PointF(centre.x + 50, centre.y)));   // moved aside
        // a zoom that would leave a gap is refused, unless it is the initial fit
        assertFalse(view.scaleImage(0.8f, false));
        assertTrue(view.scaleImage(1.2f, false));
    }

    @Test
    public void movesAreRecordedButRecentringIsNot() {
        ScalableView view = view(400, 300);
        view.moveImage(30, -20);
        view.translateImage(5, 5, true);
        assertArrayEquals(new float[] {30, -20}, view.getTotalMoveMent(), 0.001f);
    }

    @Test
    public void zoomPastTheSourceResolutionIsFlagged() {
        ScalableView view = view(600, 800);
        view.updateInitResolution(600, 800);   // the 1200 x 1600 source has two pixels a print pixel
        assertFalse(view.isBelowMinScale());
        view.scaleImage(2.5f, true);
        assertTrue(view.isBelowMinScale());
    }
}
