/*
 * Exercises the printer's settings screens over a real socket, against a PrinterStandIn server run
 * on a daemon thread. phoneOnThePrintersWifi stores the server's loopback address and port in the
 * settings preferences, grants fine location and fakes a Wi-Fi connection whose SSID starts with
 * the access-point filter. openPrinterSettings then connects the InstaxControl singleton to that
 * server and walks the settings menu to SettingPrinterSettingActivity, whose intent most tests
 * build their screen from. Printer replies arrive on other threads, so waitUntil polls a condition
 * while advancing the main looper, for up to a minute. InstaxControl and WifiControl2 are shared
 * singletons, so stopPrinter resets both and closes the server after each test.
 */
package com.elsadex.instaxshare.settingandinfo;

import static com.elsadex.instaxshare.settingandinfo.SettingMenuTest.next;
import static com.elsadex.instaxshare.settingandinfo.SettingMenuTest.settings;
import static com.elsadex.instaxshare.settingandinfo.SettingMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl2;
import app.ui.InstaxControl;
import app.ui.StringResources;
import firmware.PrintEvent;
import firmware.PrinterStatus;
import printerstub.PrinterStandIn;

/**
 * The printer's own settings, reached as the program reaches them: the settings menu with the
 * phone on the printer's Wi-Fi, then the printer settings screen, against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    /**
     * A fresh server per test, serving on its own thread from setup until stopPrinter closes it.
     */
    private PrinterStandIn printer;
    /**
     * The faked connection's SSID. It is also the key under which the password test expects the
     * new password to be saved.
     */
    private String ssid;

    @Before
    public void phoneOnThePrintersWifi() throws Exception {
        // The model name given here comes back from the printer; openPrinterSettings expects it as
        // the target name.
        printer = new PrinterStandIn(0, "SP-2");
        Thread server = new Thread(printer::serve);
        // Daemon, so a serve loop still blocked after a test cannot keep the JVM from exiting.
        server.setDaemon(true);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address and port are stored before any screen or
        // control reads them.
        settings().edit().putString(app.getString(StringResources.printerIpKey), "127.0.0.1")
                .putString(app.getString(StringResources.printerPortKey), String.valueOf(printer.getPort())).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Appending 1234 keeps the filter as a prefix of the SSID the phone reports.
        ssid = PrinterSettings.getApFilterOrDefault(app) + "1234";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The shadow WifiManager returns this info from getConnectionInfo for the rest of the
        // test.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void stopPrinter() throws Exception {
        // Clears the initialised flag on the shared InstaxControl and the chosen SSID on
        // WifiControl2, so the next test starts unconnected; the server is closed last.
        InstaxControl.getInstance().resetInitialized();
        WifiControl2.getInstance().setSelectedSsid(null);
        printer.close();
    }

    static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // A 60-second wall-clock deadline, separate from the looper's fake clock, which each round
        // moves forward.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The real sleep lets the printer and connection threads run. idleFor then runs every
            // main-looper message due within the next 100 ms of fake time, including delayed ones
            // the app posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Intent waitForScreen(Activity from) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it popped. getNextStartedActivity
        // removes the intent from the queue, so it cannot be fetched a second time.
        Intent[] started = new Intent[1];
        waitUntil("a screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The main menu connected the printer earlier (InstaxControl initialised on this SSID); the
     * settings menu's printer button then reads the printer and opens the printer settings.
     */
    private Intent openPrinterSettings() throws InterruptedException {
        SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
        WifiControl2.getInstance().setSelectedSsid(ssid);
        InstaxControl control = InstaxControl.getInstance();
        // InstaxControl reports back through a handler on the main looper, which waitUntil
        // advances.
        control.setHandler(new Handler(Looper.getMainLooper()));
        control.setTarget("127.0.0.1", printer.getPort());
        // The password and mode values are the ones this connection flow is started with; the wait
        // below ends once the control reports itself initialised.
        control.setCurrentPassword(-2);
        control.runMode(1);
        // The connection runs on another thread; polling isInitialized blocks until it completes
        // or the minute runs out.
        waitUntil("the printer connection", control::isInitialized);

        tap(menu.findViewById(R.id.buttonPrinterSetting));
        // The printer button reads the printer before opening the next screen, so the started
        // intent is polled for rather than taken at once with next.
        Intent intent = waitForScreen(menu);
        assertEquals(SettingPrinterSettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SP-2", intent.getStringExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey()));
        // This 0x0200 is what the firmware screen later shows as "Firmware version 02.00".
        assertEquals(0x0200, intent.getIntExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), 0));
        return intent;
    }

    @Test
    public void leavingTheMenuJustAfterThePrinterIsJoinedClosesQuietly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A scan result carrying the printer's SSID makes its access point findable, and every
        // network the shadow ConnectivityManager lists is marked as Wi-Fi.
        ScanResult access = new ScanResult();
        access.SSID = ssid;
        shadowOf(wifi).setScanResults(Collections.singletonList(access));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
        SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
        tap(menu.findViewById(R.id.buttonPrinterSetting));
        // the scan finds the printer's access point; the user joins it
        InstaxControlDialog dialog = ReflectionHelpers.getField(menu, "accessPointDialog");
        // The callback count before confirming; one more registered network callback marks that
        // the join has started.
        int requests = shadowOf(connectivity).getNetworkCallbacks().size();
        // Each round clicks confirm whenever it is shown and rebroadcasts SCAN_RESULTS_AVAILABLE,
        // so the app's scan handling gets a result whenever it is waiting for one.
        waitUntil("the join", () -> {
            if (dialog.findViewById(R.id.connectConfirmButton).isShown()) {
                dialog.findViewById(R.id.connectConfirmButton).performClick();
            }
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return shadowOf(connectivity).getNetworkCallbacks().size() > requests;
        });
        // After the join the connection reports the printer's SSID, a COMPLETED supplicant state
        // and an IPv4 address.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(ssid);
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(joined).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 2}));
        shadowOf(wifi).setConnectionInfo(joined);
        // Copied so the list stays fixed while callbacks change. The newest callback, the one
        // registered for the join, gets onAvailable on a separate thread, off the main looper.
        ArrayList<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        new Thread(() -> callbacks.get(callbacks.size() - 1).onAvailable(connectivity.getAllNetworks()[0])).start();
        waitUntil("the joined notice", dialog.findViewById(R.id.printResultLayout)::isShown);
        // the user leaves before the notice's second is up
        menu.onBackPressed();
        // Two seconds of fake time let every delayed message the notice posted run while the menu
        // is finishing; the test passes if none of them throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void printerSettingsReadAndWriteThePrinter() throws Exception {
        SettingPrinterSettingActivity settingsScreen =
                Robolectric.buildActivity(SettingPrinterSettingActivity.class, openPrinterSettings()).setup().get();
        // Once the screen is open, the stored access-point filter equals the model name the
        // printer reported.
        assertEquals("SP-2", PrinterSettings.getApFilter(RuntimeEnvironment.getApplication()));

        // auto power-off: read from the printer, 5 minutes written back
        settingsScreen.findViewById(R.id.settingAutoPowerOff).performClick();
        Intent powerOff = next(settingsScreen);
        SettingAutoPowerOffActivity powerScreen =
                Robolectric.buildActivity(SettingAutoPowerOffActivity.class, powerOff).setup().get();
        RadioButton tenMinutes = powerScreen.findViewById(R.id.radio_auto_power_off_10min);
        // The screen reads the current value from the printer asynchronously. The 10-minute radio
        // becoming checked shows the reply has arrived and been applied.
        waitUntil("the printer's power-off time", tenMinutes::isChecked);
        ((RadioButton) powerScreen.findViewById(R.id.radio_auto_power_off_5min)).setChecked(true);
        powerScreen.findViewById(R.id.auto_power_off_ok).performClick();
        // The write is asynchronous, so finishing is the signal to wait on. RESULT_OK then shows
        // the screen ended by accepting rather than cancelling.
        waitUntil("the setting to be written", powerScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(powerScreen).getResultCode());
        // The printer is queried again to check the write on the printer itself. The power-off
        // time comes back in inkLevel: 5 minutes is 300 seconds.
        PrinterStatus status = new PrinterStatus();
        assertEquals(PrintEvent.PrintResult.RET_OK, InstaxControl.getInstance().queryInstaxInfo(status).result);
        assertEquals(300, status.inkLevel);

        // reprint: kept on the phone, saved on OK
        settingsScreen.findViewById(R.id.settingReprint).performClick();
        SettingPrinterReprintActivity reprint =
                Robolectric.buildActivity(SettingPrinterReprintActivity.class, next(settingsScreen)).setup().get();
        reprint.findViewById(R.id.reprintToggle).performClick();
        tap(reprint.findViewById(R.id.reprintOkButton));
        assertTrue(reprint.isFinishing());
        Context context = RuntimeEnvironment.getApplication();
        // The default true makes the assertion fail if the key was never written, so it proves OK
        // stored false.
        assertFalse(settings().getBoolean(context.getString(StringResources.reprintPrefKey), true));
    }

    @Test
    public void passwordIsChangedOnThePrinterAndSavedForItsSsid() throws Exception {
        SettingPrinterSettingActivity settingsScreen =
                Robolectric.buildActivity(SettingPrinterSettingActivity.class, openPrinterSettings()).setup().get();
        settingsScreen.findViewById(R.id.settingChangePassword).performClick();
        // The password screen opens only after an exchange with the printer, so its intent is
        // polled for.
        Intent intent = waitForScreen(settingsScreen);
        assertEquals(SettingPasswordActivity.class.getName(), intent.getComponent().getClassName());

        SettingPasswordActivity screen = Robolectric.buildActivity(SettingPasswordActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.newPasswordEdit)).setText("1234");
        ((EditText) screen.findViewById(R.id.confirmPasswordEdit)).setText("1234");
        // tap drains the looper, but the change itself goes to the printer on another thread and
        // is waited on through isFinishing.
        tap(screen.findViewById(R.id.passwordOkButton));
        waitUntil("the password change", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Context context = RuntimeEnvironment.getApplication();
        // The new password is stored as an int in its own preferences file, keyed by the SSID. The
        // default -2 makes a missing entry fail.
        assertEquals(1234, context.getSharedPreferences(context.getString(StringResources.passwordPrefName),
                Context.MODE_PRIVATE).getInt(ssid, -2));
        // the printer now asks for the new password
        InstaxControl control = InstaxControl.getInstance();
        // A password other than the one just set is used. The handler records the what of each
        // message the control sends back, and the wait ends at the first nonzero one.
        control.setCurrentPassword(1111);
        int[] reply = new int[1];
        control.setHandler(new Handler(Looper.getMainLooper(), m -> { reply[0] = m.what; return true; }));
        control.runMode(17);
        waitUntil("the printer's answer", () -> reply[0] != 0);
        // The reply code is compared as a raw number, so it must match exactly what the control
        // reports when the printer rejects the old password.
        assertEquals(747, reply[0]);
    }

    @Test
    public void mismatchedNewPasswordsAreRefusedBeforeThePrinter() throws Exception {
        // Built straight from an intent carrying only the menu type, with no printer connection,
        // so any refusal has to come from the screen itself.
        SettingPasswordActivity screen = Robolectric.buildActivity(SettingPasswordActivity.class,
                new Intent().putExtra(RuntimeEnvironment.getApplication().getString(StringResources.extraMenuType),
                        InstaxUtil.ScreenId.SETTING_PRINTER.value)).setup().get();
        ((EditText) screen.findViewById(R.id.newPasswordEdit)).setText("1234");
        ((EditText) screen.findViewById(R.id.confirmPasswordEdit)).setText("1235");
        tap(screen.findViewById(R.id.passwordOkButton));
        // The screen staying open with a dialog showing is how the refusal appears.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRemovalChosenBeforeLeavingTheAppIsOffOnReturn() throws Exception {
        ActivityController<SettingPasswordActivity> controller = Robolectric.buildActivity(SettingPasswordActivity.class,
                new Intent().putExtra(RuntimeEnvironment.getApplication().getString(StringResources.extraMenuType),
                        InstaxUtil.ScreenId.SETTING_PRINTER.value)).setup();
        SettingPasswordActivity screen = controller.get();
        // The toggle is switched away from its initial state before the lifecycle round trip.
        screen.findViewById(R.id.passwordToggle).performClick();
        // away from the app and back: the toggle shows off again, so OK checks the new password
        controller.pause().stop().restart().start().resume();
        ((EditText) screen.findViewById(R.id.newPasswordEdit)).setText("1234");
        ((EditText) screen.findViewById(R.id.confirmPasswordEdit)).setText("1235");
        tap(screen.findViewById(R.id.passwordOkButton));
        // Matching the exact mismatch text, not just any dialog, shows that OK ran the
        // new-password comparison after the return.
        assertEquals(screen.getString(StringResources.newPasswordMismatchMessage),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void firmwareIsSentAndAppliedWithProgressAndResult() throws Exception {
        SettingPrinterSettingActivity settingsScreen =
                Robolectric.buildActivity(SettingPrinterSettingActivity.class, openPrinterSettings()).setup().get();
        settingsScreen.findViewById(R.id.settingFirmVersion).performClick();
        Intent intent = next(settingsScreen);
        SettingPrinterFirmversionActivity screen =
                Robolectric.buildActivity(SettingPrinterFirmversionActivity.class, intent).setup().get();
        // The 0x0200 read from the printer is shown as two-digit major and minor parts.
        assertEquals("Firmware version 02.00", ((TextView) screen.findViewById(R.id.fwVersionText)).getText().toString());

        screen.findViewById(R.id.fwUpdateButton).performClick();
        // Polled because the update question appears only after screen work runs on the looper.
        // The left button of the two-button dialog is taken as the confirmation.
        waitUntil("the update question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.twoDialogLeftButton) != null);
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.twoDialogLeftButton).performClick();

        // transfer with progress, apply, then the app asks to reconnect
        SettingPrinterFirmversionActivity.FirmwareProgressDialog progress = screen.firmProgressDialog;
        // firmProgressDialog and its progress field are read directly from the screen; 100 means
        // the whole image was sent.
        waitUntil("the transfer to finish", () -> progress.progress == 100);
        waitUntil("the reconnect notice", () -> screen.noticeDialog.isShowing()
                && screen.noticeDialog.getMessageText().contains(screen.getString(R.string.fwWaitRestart)));

        // the phone is back on the printer's Wi-Fi: the result is read from the printer
        Handler handler = ReflectionHelpers.getField(screen, "Handler");
        handler.sendMessage(Message.obtain(handler, 608));
        waitUntil("the update result", () -> screen.noticeDialog.isShowing()
                && screen.noticeDialog.getMessageText().equals(screen.getString(R.string.fwUpdateDone)));
        // After the update the printer reports 03.01, shown in the same format as 02.00 before it.
        assertEquals("Firmware version 03.01", ((TextView) screen.findViewById(R.id.fwVersionText)).getText().toString());
    }
}
