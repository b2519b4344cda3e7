/*
 * Drives the shared InstaxControl instance against a PrinterStandIn server on the loopback
 * address, started fresh for each test on a daemon thread. Every runMode or runSendImage call
 * reports back as messages to a handler on the main looper. The await helper runs the looper and
 * takes the first received message whose code it lists. Because getInstance hands back the same
 * object across tests, setUp resets its handler, target and passwords every time.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import firmware.PrinterStatus;
import printerstub.PrinterStandIn;

/** InstaxControl's modes against the printer stand-in on this machine, answered as messages. */
@RunWith(RobolectricTestRunner.class)
public class InstaxControlTest {

    private PrinterStandIn printer;
    private final List<Message> received = new ArrayList<>();
    /**
     * The singleton outlives each test, which is why every setting it depends on is assigned again
     * in setUp.
     */
    private final InstaxControl control = InstaxControl.getInstance();

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the server choose a free port, which getPort then gives to the control. The
        // model is SP-2.
        printer = new PrinterStandIn(0, "SP-2");
        Thread server = new Thread(printer::serve);
        server.setDaemon(true);
        server.start();
        control.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            received.add(Message.obtain(msg));
            return true;
        }));
        control.setTarget("127.0.0.1", printer.getPort());
        // The current password starts at -2 and the default at 1111. The second test relies on
        // that default being the one the printer accepts.
        control.setCurrentPassword(-2);
        control.setDefaultPassword(1111);
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    /** Runs the main looper until a message with one of the codes arrives. */
    private Message await(int... codes) throws InterruptedException {
        // The deadline is 60 seconds. Each turn, idleFor moves the looper clock 100 ms forward, so
        // delayed posts run, and the short sleep gives the server thread time.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Message m : received) {
                for (int code : codes) {
                    if (m.what == code) {
                        // Removing while iterating is safe only because the method returns at
                        // once. The consumed message also cannot satisfy a later await.
                        received.remove(m);
                        return m;
                    }
                }
            }
            Thread.sleep(20);
        }
        // The error names the awaited codes and how many other messages were waiting.
        throw new AssertionError("no message " + java.util.Arrays.toString(codes) + ", got " + received.size());
    }

    @Test
    public void connectSendAndPrint() throws Exception {
        control.runMode(1);
        // Failure codes are listed next to the expected one, so a failure ends the wait at once
        // and shows up as a wrong code instead of a 60-second timeout.
        assertEquals(744, await(744, 740, 730).what);
        assertTrue(control.isInitialized());

        control.runMode(2);
        Message info = await(703, 732, 733, 734, 735);
        assertEquals(703, info.what);
        // The status in the info reply shows sent at 10 before printing and 9 after the print.
        assertEquals(10, ((PrinterStatus) info.obj).sent);

        // Sending a 600x800 image answers twice, first 704 and then 705. 736 is also allowed to
        // end the second wait.
        control.runSendImage(3, Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888), null);
        assertEquals(704, await(704).what);
        assertEquals(705, await(705, 736).what);
        assertTrue(control.isImageSent());

        control.runMode(4);
        // Mode 4 answers 708 and then 709, after which the control reports the print finished and
        // no longer printing.
        assertEquals(708, await(708, 737).what);
        assertEquals(709, await(709, 737).what);
        assertTrue(control.isPrintFinished());
        assertFalse(control.isPrinting());

        // The first info query after a print reports the print count gone down, then clears the flags.
        control.runMode(2);
        assertEquals(9, ((PrinterStatus) await(703).obj).sent);
        assertFalse(control.isPrintFinished());
    }

    @Test
    public void refusedPasswordIsProbedWithTheDefault() throws Exception {
        control.setNewPassword(1111);
        // The printer's password is first set to 1111 through mode 13, which is expected to answer
        // 716.
        control.runMode(13);
        assertEquals(716, await(716, 742).what);

        // A wrong password: the default (1111) is tried and accepted, arg1 1.
        control.setCurrentPassword(2222);
        control.runMode(1);
        Message refused = await(744, 730);
        assertEquals(730, refused.what);
        assertEquals(1, refused.arg1);

        // A pending retry marks the reply with 745 instead, once.
        control.setRetryPending(true);
        control.runMode(1);
        assertEquals(745, await(730).arg1);
        // The default is changed to 3333, which is not the password the printer holds, so the
        // probe fails and arg1 is 0. The retry mark set above did not carry over to this call.
        control.setDefaultPassword(3333);
        control.runMode(1);
        assertEquals(0, await(730).arg1);
    }
}
