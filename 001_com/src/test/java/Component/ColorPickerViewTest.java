/*
 * Checks under Robolectric that ColorPickerView shows one swatch per loaded table color. It also
 * checks that clicking a swatch sends message 1117 with the target in obj, the swatch index in
 * arg1 and the value given to setColor in arg2, and marks that swatch selected.
 */
package Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.editor.NameCardTemplateUtil;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {

    @Test
    public void pickedColourGoesToTheEditorWithItsTargetAsMessage1117() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The table is loaded before the picker is built so that the swatch count can be compared
        // with getColorCount.
        NameCardTemplateUtil.loadColorTable(activity);
        List<Message> received = new ArrayList<>();
        ColorPickerView picker = new ColorPickerView(activity);
        // Message.obtain(message) keeps a copy, because the looper recycles the original once
        // dispatch ends.
        picker.initialize(0.795, new Handler(Looper.getMainLooper(), message -> received.add(Message.obtain(message))), 1080, 1920);
        // Child 1 of the picker is a HorizontalScrollView, and its first child holds the swatches.
        ViewGroup swatches = (ViewGroup) ((HorizontalScrollView) picker.getChildAt(1)).getChildAt(0);
        assertEquals(NameCardTemplateUtil.getColorCount(), swatches.getChildCount());
        assertTrue(swatches.getChildCount() > 3);

        // Worked case: setColor(BORDER, 0, 128) followed by a click on swatch 3 must come back as
        // obj BORDER, arg1 3 and arg2 128.
        picker.setColor(ColorPickerView.ColorTarget.BORDER, 0, 128);
        swatches.getChildAt(3).performClick();
        // Idling the main looper delivers the posted message, so received is filled before the
        // asserts run.
        shadowOf(Looper.getMainLooper()).idle();

        Message message = received.get(0);
        assertEquals(1117, message.what);
        assertSame(ColorPickerView.ColorTarget.BORDER, message.obj);
        assertEquals(3, message.arg1);
        assertEquals(128, message.arg2);
        assertTrue(swatches.getChildAt(3).isSelected());
    }
}
