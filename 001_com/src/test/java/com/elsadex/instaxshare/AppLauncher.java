/*
 * Runs the installed app end to end inside Robolectric. It first stores the local server's host
 * and port in the app's settings preferences, gives the phone a Wi-Fi SSID, and marks external
 * storage mounted. It then follows the chain of launched activities for up to five screens. Each
 * screen is built from the previous screen's intent, its looper is run for a while, and its
 * visible texts and buttons are printed.
 */
package com.elsadex.instaxshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import printerstub.PrinterStandIn;

/**
 * Starts the app under Robolectric as Android would, from its launcher (InitActivity), with the
 * printer stand-in running and the phone's Wi-Fi on the printer's network, and prints each screen
 * it reaches (activity, texts, buttons). Not a test (surefire does not pick the name); run it as
 * the README says: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Port 0 picks a free port. The server runs on a daemon thread, so it cannot keep the JVM
        // alive if close is never reached.
        PrinterStandIn printer = new PrinterStandIn(0, "SP-2");
        Thread serving = new Thread(printer::serve);
        serving.setDaemon(true);
        serving.start();
        Application app = RuntimeEnvironment.getApplication();
        // The port goes in as a string, and commit writes synchronously, so the values are stored
        // before the first activity reads them.
        app.getSharedPreferences(app.getString(R.string.settingsPrefsName), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.printerIpKey), "127.0.0.1")
                .putString(app.getString(R.string.printerPortKey), String.valueOf(printer.getPort()))
                .commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, because WifiInfo reports a UTF-8 SSID that way.
        shadowOf(wifi).setSSID("\"INSTAX-00000001\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A limit of five screens ends the walk even if screens keep launching each other.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Each screen gets up to 30 turns of 100 ms of looper time, and the loop stops early
            // once the screen finishes.
            for (int i = 0; i < 30 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
            print(screen.getWindow().getDecorView());
            intent = shadowOf(screen).getNextStartedActivity();
            // An intent with no component names no class that could be built here, so it is
            // printed and the walk ends.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("   -> " + intent);
                intent = null;
            }
        }
        printer.close();
    }

    /**
     * Walks the view tree depth first and skips hidden views along with their children. Button is
     * tested before TextView because Button extends TextView. TextViews with empty text print
     * nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("   [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
