/*
 * Runs the launcher path the way the device does: the splash activity is started with a MAIN
 * intent, the main looper is advanced until the splash finishes, and the intent it started is then
 * used to build MainActivity. The first test places one template folder under the log directory
 * before launch. It checks that the splash stores the push channel, creates the private temp data
 * folder and names the bad folder and file in extras, which the menu then shows in an alert. The
 * second test follows a first start from the version and date texts through the printer model
 * screen to the permission request.
 */
package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.elsadex.instaxshare.settingandinfo.SettingSelectPrinterModelActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.editor.InstaxUtil;
import app.ui.ResourceIdsE;
import app.ui.StringResources;

/** The splash and the main menu as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application under test; it is read again in setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted for every test, so the template files written under the
        // log directory sit on storage the app sees as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the splash until it opens the next screen; returns that intent. */
    static Intent runSplash(Intent launch) throws InterruptedException {
        InitActivity splash = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
        // Polls for at most 100 rounds. Each round advances the main looper by 100 ms of simulated
        // time and sleeps 20 ms of real time so background work can progress, which gives the
        // splash about 10 s of simulated time.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the splash never finished within those rounds.
        assertTrue(splash.isFinishing());
        // The splash's next screen, or null if it finished without starting one.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Creates any missing parent folders, then stores a blank width x height ARGB bitmap as PNG;
     * the quality of 100 does not matter for the lossless PNG format.
     */
    static void writePng(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void splashSubscribesUnpacksChecksTemplatesAndOpensTheMenu() throws Exception {
        // one external template whose list image has the wrong size
        File folder = new File(InstaxUtil.getLogDir() + app.getString(StringResources.template_dir), "1_0.");
        // The folder name "1_0." is later expected verbatim in the menu's extras and in the alert
        // text.
        writePng(new File(folder, app.getString(StringResources.template_image)), 480, 640);
        writePng(new File(folder, app.getString(StringResources.list_image)), 64, 64);
        // A minimal settings file naming one template, so the only fault in the folder is the list
        // image size.
        try (FileOutputStream out = new FileOutputStream(new File(folder, app.getString(StringResources.setting_file)))) {
            out.write("<template><name>Flowers</name><count>1</count></template>".getBytes("UTF-8"));
        }

        Intent next = runSplash(new Intent(Intent.ACTION_MAIN));

        // The splash has written "English" as the channel in the PushSettings preferences.
        assertEquals("English", app.getSharedPreferences("PushSettings", Context.MODE_PRIVATE).getString("channel", null));
        // The splash creates the data folder inside the app's private temp directory.
        assertTrue(new File(app.getDir("temp", Context.MODE_PRIVATE), "data").isDirectory());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The extras carry the folder and the file name of the template that failed the check.
        assertEquals("1_0.", next.getStringExtra(app.getString(StringResources.extra_invalid_folder)));
        assertEquals(app.getString(StringResources.list_image), next.getStringExtra(app.getString(StringResources.extra_invalid_file)));

        // the main menu reports the bad template
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Idles the looper so the alert the menu posts during start-up is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1_0."));
    }

    @Test
    public void firstStartAsksForThePrinterModelThenForPermissions() throws Exception {
        Intent next = runSplash(new Intent(Intent.ACTION_MAIN));
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView version = menu.findViewById(ResourceIdsE.VersionText);
        assertEquals("instax SHARE Ver 1.0", version.getText().toString());
        TextView date = menu.findViewById(ResourceIdsE.datew);
        // Expects today's date in yyyy/MM/dd form, taken from the default locale and time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()), date.getText().toString());

        Intent model = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingSelectPrinterModelActivity.class.getName(), model.getComponent().getClassName());
        // The model screen is told this is the first launch.
        assertTrue(model.getBooleanExtra("firstLaunchKey", false));

        // back from the model screen: the explanation, then the permission request
        shadowOf(menu).receiveResult(model, android.app.Activity.RESULT_OK, null);
        // Idles after the OK result so the menu can show its explanation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(StringResources.dialog_retry_permmsion), shadowOf(explanation).getMessage().toString());
        // Confirming the explanation is what triggers the permission request checked below.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(menu).getLastRequestedPermission());
        assertTrue(java.util.Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
