/*
 * Robolectric tests for the main menu: which screen each entry starts and with what mode extra,
 * entries that are refused or rerouted, the real-time template flow, back on the printer's Wi-Fi,
 * and the hidden log mode. setUp mounts storage, grants media, camera and location permissions,
 * joins a home network and empties FileProvider's static root cache. openMenu saves the model and
 * a launch marker, starts MainActivity and drains the intents its start-up launched, so that tap()
 * returns only what the tap itself started. The PlaceTable shadow replaces Geocoder, so place
 * lookups return the test's addresses.
 */
package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.settingandinfo.SettingMenuActivity;
import com.elsadex.instaxshare.thumbnaillist.ReprintListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.editor.InstaxUtil;
import app.ui.LogViewDialog;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsF;
import app.ui.SearchSettingDialog;
import app.ui.StringResources;
import localserver.NtpServer;
import localserver.WeatherServer;

/** The main menu's entries, exit on back, the hidden log mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuTest.PlaceTable.class)
public class MainMenuTest {

    /** The phone's geocoder: the test's place names for any position. */
    @Implements(Geocoder.class)
    public static class PlaceTable {
        /**
         * Returned for every lookup, whatever the coordinates or the limit; it stays empty until
         * inShinjuku() fills it, so a lookup before that yields no address.
         */
        public static List<Address> places = new ArrayList<>();

        /**
         * Reporting a geocoder as present lets code that checks for one go on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }

        /** The phone's GPS is on (the network's is off) and its place is Shinjuku, Tokyo, until a fix comes in. */
        public static LocationManager inShinjuku() {
            // GPS on and network off, so only the GPS provider can supply the fix that
            // fixInShinjuku later simulates.
            LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            // The one address carries country code, country name, admin area and locality; the
            // real-time test later reads Tokyo back as the admin area.
            Address address = new Address(Locale.JAPAN);
            address.setCountryCode("JP");
            address.setCountryName("Japan");
            address.setAdminArea("Tokyo");
            address.setLocality("Shinjuku");
            places = Collections.singletonList(address);
            return locations;
        }

        /** The GPS's fix in Shinjuku comes in. */
        public static void fixInShinjuku(LocationManager locations) {
            // The fix is stamped with the current time, and simulateLocation hands it to the
            // listeners registered on the LocationManager; its coordinates do not change the
            // address, because getFromLocation ignores them.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.69);
            fix.setLongitude(139.70);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every test starts on HomeNet with network id 1; the back-key test leaves it and then
        // rejoins it.
        joinWifi("HomeNet", 1);
        // FileProvider keeps the roots of the first test's files folder; each test has its own
        try {
            // sCache is static, so get(null) reads it; clearing it makes the next FileProvider
            // call rebuild its roots from this test's files folder, and a reflection failure
            // becomes an AssertionError instead of a run on stale roots.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void joinWifi(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs wrapped in double quotes, so the name is wrapped the same way
        // here.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private MainActivity openMenu(String model) {
        // commit() writes synchronously, so the activity created on the next line already sees the
        // model and the launch marker.
        app.getSharedPreferences(app.getString(StringResources.file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(StringResources.capture_settings_key), model)
                .putString(app.getString(StringResources.path_file_launch_key), "launched")
                .commit();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // getNextStartedActivity removes each intent it returns, so the empty loop empties the
        // queue.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // the start's own requests are not the tap's
        }
        return menu;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action) {
        // A single touch at (0,0) with the given action; idle() then runs whatever the handlers
        // posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    private static Intent tap(Activity screen, int id) {
        // The entries react to ACTION_UP; a null result means the tap started nothing.
        touch(screen.findViewById(id), MotionEvent.ACTION_UP);
        return shadowOf(screen).getNextStartedActivity();
    }

    private int modeOf(Intent intent) {
        // -1 when the extra is absent, a value that no mode assertion expects.
        return intent.getIntExtra(app.getString(StringResources.print_execute_mode_key), -1);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void menuEntriesOpenTheirScreensWithTheModeTheyRead() {
        MainActivity menu = openMenu("SP-3");
        Intent library = tap(menu, ResourceIdsE.gallery_image);
        assertEquals(PhotoAlbumActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(InstaxUtil.ScreenId.GALLERY.value, modeOf(library));
        Intent share = tap(menu, ResourceIdsE.share_image);
        assertEquals(ReprintListActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(InstaxUtil.ScreenId.SHARE.value, modeOf(share));
        assertEquals(InstaxUtil.ScreenId.REPRINT.value, modeOf(tap(menu, ResourceIdsE.reprint_image)));
        assertEquals(MyTemplatePreviewActivity.class.getName(),
                tap(menu, ResourceIdsE.my_template_image).getComponent().getClassName());
        assertEquals(SettingMenuActivity.class.getName(),
                tap(menu, ResourceIdsE.setting_image).getComponent().getClassName());
    }

    @Test
    public void myTemplateNeedsTheSp3() {
        MainActivity menu = openMenu("SP-2");
        // With the model "SP-2" the entry is disabled, and tapping it starts nothing.
        assertFalse(menu.findViewById(ResourceIdsE.my_template_image).isEnabled());
        assertEquals(null, tap(menu, ResourceIdsE.my_template_image));
    }

    @Test
    public void cameraWithoutCameraAppIsReported() {
        MainActivity menu = openMenu("SP-2");
        // With checkActivities on, startActivity throws when no activity resolves the intent; the
        // menu then starts nothing and shows an alert instead.
        shadowOf(app).checkActivities(true);
        assertEquals(null, tap(menu, ResourceIdsE.camera_image));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void interruptedPrintOpensThePrinterDialogFirst() {
        MainActivity menu = openMenu("SP-2");
        // Saved after the menu opened, the access point name makes the gallery tap show the
        // printer dialog instead of starting the album.
        app.getSharedPreferences(app.getString(StringResources.file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(StringResources.shared_preference_external_ap_key), "INSTAX-12345678").commit();
        assertEquals(null, tap(menu, ResourceIdsE.gallery_image));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InstaxControlDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void realTimeTemplateTakesPlaceWeatherAndTimeThenTheCamera() throws Exception {
        // Both servers listen locally, and the preferences point the app at the ports they report,
        // so weather and time come from the test; try-with-resources closes both servers on every
        // exit.
        try (WeatherServer weather = new WeatherServer(0); NtpServer ntp = new NtpServer(0)) {
            app.getSharedPreferences(app.getString(StringResources.file_key), Context.MODE_PRIVATE).edit()
                    .putString(app.getString(StringResources.weather_server_key), "http://127.0.0.1:" + weather.getPort())
                    .putString(app.getString(StringResources.ntp_server_key), "127.0.0.1:" + ntp.getPort())
                    .commit();
            // Set before the menu opens, so the geocoder answers with Tokyo once a fix arrives.
            LocationManager locations = PlaceTable.inShinjuku();

            MainActivity menu = openMenu("SP-2");
            assertEquals(null, tap(menu, ResourceIdsE.rtt_image));
            // first use: the notice, then on
            assertEquals(app.getString(StringResources.rtt_launch_message), latestMessage());
            // Accepting the first-use notice lets the flow go on; the GPS fix is simulated only
            // after that.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            PlaceTable.fixInShinjuku(locations);

            ShadowActivity.IntentForResult started = null;
            // Polls up to 200 times, 50 ms apart (about 10 s): the sleep gives other threads time,
            // idle() runs what they posted, and the loop stops at the first start-for-result; if
            // none comes, started stays null and the next line fails.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(50);
                idle();
                started = shadowOf(menu).getNextStartedActivityForResult();
            }
            Intent camera = started.intent;
            // By the time the camera starts with request 104, the printer object holds the admin
            // area and time zone, the device object carries the weather, and the clock is within 5
            // s of now.
            assertEquals(104, started.requestCode);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            assertEquals("Tokyo", InstaxUtil.getCurrentPrinter().getAdminArea());
            assertEquals("Asia/Tokyo", InstaxUtil.getCurrentPrinter().getTimeZone());
            assertEquals("Clear", ((Component.LocationWeatherTask.WeatherInfo) InstaxUtil.getCurrentDevice()).getCondition());
            assertTrue(Math.abs(InstaxUtil.getClockDate().getTime() - System.currentTimeMillis()) < 5000);

            // Answering the camera request with RESULT_OK and no data makes the menu start the
            // preview in real-time template mode, with the realtime flag set.
            shadowOf(menu).receiveResult(camera, Activity.RESULT_OK, null);
            idle();
            Intent preview = shadowOf(menu).getNextStartedActivity();
            assertEquals(CameraPreviwActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals(InstaxUtil.ScreenId.RTT.value, modeOf(preview));
            assertTrue(preview.getBooleanExtra("realtime", false));
        }
    }

    @Test
    public void backOnThePrinterWifiGoesBackToTheSavedNetworkAndEnds() throws Exception {
        MainActivity menu = openMenu("SP-2");
        // On the printer network (id 2), back does not finish the menu; it finishes only after the
        // phone is back on HomeNet (id 1).
        joinWifi("INSTAX-12345678", 2);
        menu.onBackPressed();
        idle();
        assertFalse(menu.isFinishing());
        joinWifi("HomeNet", 1);
        // Up to 40 rounds, each advancing the main looper by 500 ms and sleeping 20 ms, stopping
        // as soon as the menu is finishing.
        for (int i = 0; i < 40 && !menu.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(menu.isFinishing());
    }

    @Test
    public void logModeTogglesOnTheLogoTapsOfAnLBuild() {
        // The version name ends in L. The tap count comes from the same resource the menu reads,
        // and each tap is a down then an up on the logo.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0L";
        MainActivity menu = openMenu("SP-2");
        View icon = menu.findViewById(ResourceIdsE.MainInstaxIcon);
        int taps = app.getResources().getInteger(ResourceIdsF.mainactivity_tag_count);
        for (int i = 0; i < taps; i++) {
            touch(icon, MotionEvent.ACTION_DOWN);
            touch(icon, MotionEvent.ACTION_UP);
        }
        assertTrue(InstaxUtil.isDebugEnabled());
        // Once log mode is on, the version text gains the (LOG) suffix and a search settings
        // dialog opens.
        assertEquals("instax SHARE Ver 1.0L(LOG)",
                ((TextView) menu.findViewById(ResourceIdsE.VersionText)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SearchSettingDialog);
        // The hidden overlay is visible in log mode; a down and up on it opens the log viewer.
        View overlay = menu.findViewById(ResourceIdsE.hidden_button_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        touch(overlay, MotionEvent.ACTION_DOWN);
        touch(overlay, MotionEvent.ACTION_UP);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LogViewDialog);
    }
}
