/*
 * Checks the failure path of the two background steps behind the real-time template.
 * LocationWeatherTask fails when no location provider is enabled, and SntpTask fails when no time
 * server answers. Both are expected to post message 113 to a handler on the main looper. The
 * handler copies each message into a list, and awaitMessage runs the looper until the first one
 * appears.
 */
package Component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.model.SntpTask;
import localserver.NtpServer;

/**
 * The real-time template's information: the failures of its place/weather and time steps reach the
 * main menu as message 113 (the success path runs in MainMenuTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeTemplateInfoTest {

    private final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain(msg) copies the message, because the looper recycles the original once the
     * callback returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        messages.add(Message.obtain(msg));
        return true;
    });

    private int awaitMessage() throws InterruptedException {
        // The loop polls up to 200 times with 50 ms sleeps, about ten seconds in all. Each turn
        // runs pending main-looper work, since the tasks post back to it. If nothing ever arrives,
        // messages.get(0) throws IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 200 && messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return messages.get(0).what;
    }

    @Test
    public void noLocationProviderFailsAtOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both the GPS and network providers disabled, the task has no way to get a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new LocationWeatherTask(activity, handler).execute(activity);
        assertEquals(113, awaitMessage());
    }

    @Test
    public void noTimeServerReportsFailure() throws Exception {
        // Port 0 lets the NtpServer pick a free port. Closing it right away leaves that port with
        // no server, so the SntpTask gets no reply within the 500 passed as its third argument.
        NtpServer ntp = new NtpServer(0);
        int port = ntp.getPort();
        ntp.close();
        new SntpTask(handler, "127.0.0.1:" + port, 500).execute();
        assertEquals(113, awaitMessage());
    }
}
