/*
 * Tests ErrorDialogManager on a plain Activity, with a handler that records each message code it
 * receives. showError wraps a print result in a PrintEvent and takes Robolectric's latest dialog
 * as the one shown for it. The tests then check the message text and which buttons are visible,
 * click a button, and idle the main looper so whatever the click posted reaches the list.
 */
package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.StringResources;
import firmware.PrintEvent;

/** The error dialogs of the print flow: which message and buttons a printer result gets. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogManagerTest {

    private Activity activity;
    /**
     * Only the what codes are kept, in the order they arrive. Assertions read either the newest
     * code or the first.
     */
    private final List<Integer> sent = new ArrayList<>();
    private ErrorDialogManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            sent.add(msg.what);
            return true;
        });
        manager = new ErrorDialogManager(activity, handler);
    }

    private AlertDialog showError(PrintEvent.PrintResult result) {
        PrintEvent event = new PrintEvent();
        event.result = result;
        manager.showError(event);
        // ShadowDialog.getLatestDialog returns the last dialog shown. If the manager shows nothing
        // new, this is an earlier dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private boolean shown(AlertDialog dialog, int which) {
        // getButton is assumed to return a button for both the positive and negative slots. Hidden
        // buttons are told apart by their visibility.
        return dialog.getButton(which).getVisibility() == View.VISIBLE;
    }

    @Test
    public void printerResultChoosesMessageAndButtons() {
        // A send or receive failure offers Retry, which asks the screen to send again (702).
        AlertDialog dialog = showError(PrintEvent.PrintResult.E_RCV_TIMEOUT);
        assertEquals(activity.getString(StringResources.sendImageFailedMessage), message(dialog));
        assertTrue(shown(dialog, DialogInterface.BUTTON_POSITIVE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted, so sent holds 702 before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(702), sent.get(sent.size() - 1));

        // Film empty has only the confirm button, and closing it reports 1101.
        dialog = showError(PrintEvent.PrintResult.E_FILM_EMPTY);
        assertEquals(activity.getString(StringResources.filmEmptyMessage), message(dialog));
        assertFalse(shown(dialog, DialogInterface.BUTTON_POSITIVE));
        // Clicking the only button, the negative one, sends 1101 and leaves the manager reporting
        // no dialog shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1101), sent.get(sent.size() - 1));
        assertFalse(manager.isDialogShowing());

        assertEquals(activity.getString(StringResources.coverOpenMessage), message(showError(PrintEvent.PrintResult.E_COVER_OPEN)));
        // Cover open and battery empty each get their own message.
        assertEquals(activity.getString(StringResources.batteryEmptyMessage), message(showError(PrintEvent.PrintResult.E_BATTERY_EMPTY)));
        // Anything without its own message is a connection failure.
        assertEquals(activity.getString(StringResources.failedConnectToPrinterMessage), message(showError(PrintEvent.PrintResult.E_MOTOR)));
    }

    @Test
    public void messageWaitsForTheVisibleDialogWhileAPrinterErrorReplacesIt() {
        manager.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        manager.showMessage(ErrorDialogManager.ErrorType.FAILED_PRINT_ERROR);
        // While the first message is showing, a second showMessage neither replaces it nor shows a
        // new dialog. The latest dialog is still the first one, with the network text.
        assertEquals(first, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(StringResources.networkNotEnabledMessage), message(first));

        AlertDialog error = showError(PrintEvent.PrintResult.E_OTHER_USED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(error.isShowing());
        // The first code recorded in this test is 1101, and it arrives without any click, while
        // the printer error takes over from the visible dialog.
        assertEquals(Integer.valueOf(1101), sent.get(0));
    }

    @Test
    public void functionVersionMismatchGoesOnWithTheConnection() {
        // 740 shows this message; its button sends 744, the screen's "initialised" step.
        manager.showMessage(ErrorDialogManager.ErrorType.FUNCTION_VERSION_UNMATCH_ERROR);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringResources.functionVersionUnmatchMessage), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(744), sent.get(sent.size() - 1));
        // After the click, the dialog is closed as well as having sent 744.
        assertFalse(dialog.isShowing());
    }
}
