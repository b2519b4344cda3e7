/*
 * Checks that FontFormatPanelLayout reports font size and alignment to its handler as message
 * 1118, with the size in arg1 and a TextAlignment in obj, and that it marks the matching align
 * button selected.
 */
package Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.SeekBar;

import com.elsadex.instaxshare.PrintTemplate.HorizontalAlign;
import com.elsadex.instaxshare.PrintTemplate.VerticalAlign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import res.Ids;

@RunWith(RobolectricTestRunner.class)
public class FontFormatPanelLayoutTest {

    @Test
    public void sizeAndAlignmentReachTheTextEditorAsMessage1118() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Message> received = new ArrayList<>();
        FontFormatPanelLayout panel = new FontFormatPanelLayout(activity, null);
        // The handler copies each message with Message.obtain, since the looper recycles the
        // original. The bounds 5 and 500 go to initialize, and with the bar starting at size 5, a
        // progress of 20 maps to size 20 + 5 = 25, which the test expects.
        panel.initialize(new Handler(Looper.getMainLooper(), message -> received.add(Message.obtain(message))), 5, 500);

        panel.setFontState(40, VerticalAlign.TOP, HorizontalAlign.LEFT);   // the frame's current state
        assertTrue(panel.findViewById(Ids.alignTopButton).isSelected());
        ((SeekBar) panel.findViewById(Ids.fontSizeSeekBar)).setProgress(20);  // the bar starts at size 5
        // The click keeps TOP from setFontState and replaces LEFT with RIGHT, so the last message
        // carries TOP, RIGHT and size 25.
        panel.findViewById(Ids.alignRightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Message last = received.get(received.size() - 1);
        assertEquals(1118, last.what);
        assertEquals(25, last.arg1);
        FontFormatPanelLayout.TextAlignment alignment = (FontFormatPanelLayout.TextAlignment) last.obj;
        assertEquals(VerticalAlign.TOP, alignment.getVerticalAlign());
        assertEquals(HorizontalAlign.RIGHT, alignment.getHorizontalAlign());
        assertTrue(panel.findViewById(Ids.alignRightButton).isSelected());
    }
}
