/*
 * Exercises LayoutEditPanel under Robolectric against a real EditState and a one-photo list. The
 * cases are the CHEKI filter returning an enhanced bitmap as message 532, the brightness and
 * saturation setters, a cancelled reset press, and a photo with no file path. setUp builds the
 * panel with a handler that copies every message into received, then writes an 8x6 JPEG and
 * attaches it to a ScalableView.
 */
package Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.elsadex.instaxshare.ScalableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.editor.EditState;
import app.model.FilterType;
import ui.IdResources;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditPanelTest {

    private Activity activity;
    private EditState state;
    private LayoutEditPanel panel;
    /**
     * Messages are copied with Message.obtain because the looper recycles each one after the
     * callback returns.
     */
    private final List<Message> received = new ArrayList<>();
    private ScalableView photo;
    private ArrayList<ScalableView> photos;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler host = new Handler(Looper.getMainLooper(), message -> {
            received.add(Message.obtain(message));
            return true;
        });
        state = new EditState();
        panel = new LayoutEditPanel(activity, null);
        panel.initialize(host, activity, 1920, 1080, 0, state);
        // the enhancement parameters that InitActivity unpacks from data.zip
        new File(activity.getDir("temp", Activity.MODE_PRIVATE), "data").mkdirs();
        File picture = new File(activity.getCacheDir(), "photo.jpg");
        Bitmap original = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        original.compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(picture));
        photo = new ScalableView(activity);
        photo.setTag("0");
        photo.setFilePath(picture.getPath());
        photo.setImageBitmap(original);
        // The same bitmap is both shown and stored as the original, so the filter test can check
        // that the result is a new bitmap and not the original.
        photo.setOriginalBmp(original);
        photos = new ArrayList<>();
        photos.add(photo);
    }

    @Test
    public void softFocusFilterEnhancesTheOriginalPictureAndHandsItOn() throws Exception {
        panel.applyFilter(photos, FilterType.CHEKI, null, null, photo, 0, true);
        // Allows for a result that arrives later: up to 200 rounds of a 10 ms sleep plus a looper
        // idle, about 2 s in all, stopping at the first message.
        for (int i = 0; i < 200 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Message 532 must carry the enhanced bitmap, and the photo must now show that same
        // bitmap. It must differ from the original, and isReady must report false afterwards.
        assertEquals(532, received.get(0).what);
        Bitmap enhanced = (Bitmap) received.get(0).obj;
        assertSame(enhanced, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertNotSame(photo.getOriginalBmp(), enhanced);
        assertFalse(state.isReady());
    }

    @Test
    public void adjustSlidersReachTheEditStateAndThePicture() {
        // 70 for brightness and 30 for saturation, each out of 100, must land unchanged in
        // EditState, and the photo's drawable must gain a color filter.
        panel.setManualFilterValue(70, EditState.ColorAdjustment.BRIGHTNESS, 100, photos, null);
        panel.setManualFilterValue(30, EditState.ColorAdjustment.SATURATION, 100, photos, null);
        assertEquals(70, state.getBrightness());
        assertEquals(30, state.getSaturation());
        assertNotNull(photo.getDrawable().getColorFilter());
    }

    @Test
    public void aResetPressSlidOffKeepsTheAdjustments() {
        panel.setManualFilterValue(70, EditState.ColorAdjustment.BRIGHTNESS, 100, photos, null);
        // the reset button beside its label, which the panel numbers 300
        View reset = ((View) panel.findViewById(IdResources.filterResetText).getParent()).findViewById(300);
        // A DOWN followed by CANCEL, with no UP, never completes the press, so brightness must
        // stay at 70.
        reset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        reset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(70, state.getBrightness());
    }

    @Test
    public void anEnhancementOfAPhotoWithoutAFileEndsTheBusyState() {
        // An empty path leaves no file to enhance. After one idle of the main looper, isReady must
        // still be false.
        photo.setFilePath("");
        panel.applyFilter(photos, FilterType.CHEKI, null, null, photo, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.isReady());
    }
}
