/*
 * Robolectric tests of the PickerSettings overlay on a plain Activity. Setting a template fixes
 * the overlay's group. The view mode decides whether a tap on the first footer child launches
 * InputActivity for a result. Text and counts fed back through the setters are then read through
 * the getters. Robolectric records each launch on the activity's shadow, which is where the
 * assertions read it.
 */
package Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elsadex.instaxshare.InputActivity;
import com.elsadex.instaxshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickerSettingsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own started
     * Activity. It serves as the overlay's context and as the place where launched intents are
     * recorded.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void titleIsEditedThroughTheTextInputScreenOnlyInEditMode() {
        PickerSettings overlay = new PickerSettings(activity);
        overlay.setTemplate(R.layout.template_text);
        // The group check confirms that template_text counts as a text template before the editing
        // flow is exercised.
        assertEquals(TemplateSettings.TemplateGroup.TEMPLATE_GROUP_TEXT, overlay.getTemplateGroup());
        overlay.setTitleText("Summer");
        ShadowActivity shadow = shadowOf(activity);

        overlay.getFooter().getChildAt(0).performClick();          // preview mode: no editing
        // getNextStartedActivityForResult gives null when nothing was launched, so null proves the
        // tap started nothing in the default mode.
        assertNull(shadow.getNextStartedActivityForResult());

        overlay.setViewMode(PickerSettings.ViewMode.EDIT);
        overlay.getFooter().getChildAt(0).performClick();
        // The recorded launch keeps both the intent and its request code. The current title
        // travels as the "contents" extra, so the input screen opens with "Summer" already in it.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(InputActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(529, started.requestCode);
        assertEquals("Summer", started.intent.getStringExtra("contents"));

        overlay.setEditText("Winter");                              // the result of 529
        assertEquals("Winter", overlay.getTitleText());
        // By these asserts, the edit flag is 1 after setEditText and drops back to 0 after
        // commitEdit, while the title keeps the new text.
        assertEquals(1, overlay.getEditFlg());
        overlay.commitEdit();
        assertEquals(0, overlay.getEditFlg());
    }

    /** The text input opens with the keyboard up: its content sits above the keyboard from the start. */
    @Test
    public void theTextInputSitsAboveTheKeyboardFromTheStart() {
        PickerSettings overlay = new PickerSettings(activity);
        overlay.setTemplate(R.layout.template_text);
        overlay.setViewMode(PickerSettings.ViewMode.EDIT);
        overlay.getFooter().getChildAt(0).performClick();
        // The intent the overlay launched is replayed into a real InputActivity, so the screen is
        // built exactly as the overlay would open it.
        InputActivity input = Robolectric.buildActivity(InputActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        View root = input.getWindow().getDecorView();
        // The system bars take 60 at the top and 48 at the bottom, and the keyboard takes 900 at
        // the bottom. The expected bottom padding of 900 is the keyboard inset alone, not 948 and
        // not 48.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(900, root.getPaddingBottom());
    }

    @Test
    public void printCountsTravelAsNowCommaNext() {
        PickerSettings overlay = new PickerSettings(activity);
        overlay.setTemplate(R.layout.template_resource);
        // The string splits at the comma: the first number, 2, becomes the current print count and
        // the second, 5, becomes the total print count.
        overlay.setCountText("2,5");
        assertEquals(2, overlay.getNowPrintCount());
        assertEquals(5, overlay.getPrintCount());
    }
}
