/*
 * Drives the printer dialog in Robolectric and checks the messages it posts back to its owner.
 * setUp builds the dialog's views around a main-looper Handler whose callback copies every message
 * into the sent list, and last() runs the looper so queued messages arrive before it returns the
 * newest one. Each test calls a show method to pick a layout, acts on a view or a key, then
 * asserts the what and arg1 fields.
 */
package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.ViewIds;

/** The printer dialog's answers to the screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class InstaxControlDialogTest {

    /**
     * Copies of every message the dialog posted, oldest first; a test that expects no message
     * checks that the list stays empty.
     */
    private final List<Message> sent = new ArrayList<>();
    private InstaxControlDialog dialog;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new InstaxControlDialog(activity);
        dialog.buildViews(new Handler(Looper.getMainLooper(), msg -> {
            // Message.obtain(msg) takes a copy because the looper recycles the original after
            // dispatch, which would reset its fields before the asserts read them; returning true
            // marks the message handled.
            sent.add(Message.obtain(msg));
            return true;
        }));
    }

    private Message last() {
        // Messages are queued, so the looper runs first; with nothing sent, get(-1) throws
        // IndexOutOfBoundsException and fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void accessPointListKeepsEachPrinterOnceInTheOrderFound() {
        dialog.showAccessPointList(new ArrayList<>(Arrays.asList("SP-2-A", "SP-2-B")));
        // The second list repeats SP-2-B, which is kept once, so three entries remain in the order
        // A, B, C and C sits at index 2.
        dialog.showAccessPointList(new ArrayList<>(Arrays.asList("SP-2-B", "SP-2-C")));
        ListAdapter list = ((ListView) dialog.findViewById(ViewIds.accessPointListView)).getAdapter();
        assertEquals(3, list.getCount());
        assertEquals("SP-2-C", list.getItem(2));

        // Cancelling the search tells the screen (603) and forgets the printers found.
        dialog.showAccessPointLayout();
        dialog.findViewById(ViewIds.searchCancelButton).performClick();
        assertEquals(603, last().what);
        assertEquals(0, list.getCount());
    }

    @Test
    public void passwordIsSentOnlyWithFourDigits() {
        dialog.showPasswordInput(false);
        EditText input = dialog.findViewById(ViewIds.passwordEditText);
        // Two digits: the OK click posts nothing, even after the looper has run.
        input.setText("12");
        dialog.findViewById(ViewIds.passwordOkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());

        // Four digits: a 610 message carries the typed number as the integer 1234 in arg1.
        input.setText("1234");
        dialog.findViewById(ViewIds.passwordOkButton).performClick();
        Message password = last();
        assertEquals(610, password.what);
        assertEquals(1234, password.arg1);
    }

    @Test
    public void backKeyAnswersForTheLayoutShown() {
        dialog.showPrintRestart();
        // show() is called once; the later layouts swap within the same open dialog, and each
        // back-key release posts its own code.
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(102, last().what);

        dialog.showPrintEnd();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(504, last().what);

        dialog.showPrinterSearchTimeout();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Message cancel = last();
        assertEquals(500, cancel.what);
        assertEquals(1, cancel.arg1);
    }
}
