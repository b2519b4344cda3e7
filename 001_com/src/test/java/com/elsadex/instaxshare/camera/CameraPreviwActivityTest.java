/*
 * Tests the camera preview screen as the main menu opens it after the camera app returns. setUp
 * starts a local NTP server on a free port and writes its address into the app's time-server
 * preference. It also clears the FileProvider path cache, creates the share URI for the capture
 * file and writes a 40 x 30 JPEG where that URI points. open builds the screen with the URI, the
 * path and the mode extras. use taps the Use button and runs the looper until the progress dialog
 * closes. The clock date passed to InstaxUtil.setClockDate, set against the realtime_use_limit
 * resource, decides whether the real-time preview opens or a dialog stays up.
 */
package com.elsadex.instaxshare.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elsadex.instaxshare.CameraPreviwActivity;
import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.preview.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Date;

import app.editor.InstaxUtil;
import app.ui.StringResources;
import localserver.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviwActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NtpServer ntp;
    private File shot;
    private Uri shotUri;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port, which is read back with getPort for the
        // preference.
        ntp = new NtpServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // the app's time server setting points at the stand-in on this machine
        app.getSharedPreferences(app.getString(StringResources.file_key), 0).edit()
                .putString(app.getString(StringResources.ntp_server_key), "127.0.0.1:" + ntp.getPort()).commit();
        // the shot lands where the main menu sends the camera (FileProvider drops the folders of an earlier test)
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // shot is the file path InstaxUtil reports once the share URI exists; it is passed to the
        // screen as CameraDataPath.
        shotUri = InstaxUtil.createShareUri(app, app.getString(StringResources.capture_file_name), app.getString(StringResources.capture_file_type));
        shot = new File(InstaxUtil.getFilePath());
        // The first shot is landscape (40 x 30), so a portrait image later proves that the retaken
        // shot replaced it.
        takePhoto(shotUri, 40, 30);
    }

    /** The camera app: a width x height photo written where it was asked to (the FileProvider's external_files root). */
    private static void takePhoto(Uri output, int width, int height) throws Exception {
        // Maps the provider path onto a file under getExternalFilesDir by dropping the leading
        // "/external_files/". For example, "/external_files/a.jpg" becomes a.jpg under that
        // folder.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @After
    public void tearDown() {
        // Closes the time server after each test, so each test starts its own.
        ntp.close();
    }

    /** As the main menu starts it after the camera app returns (rc 104: real-time template). */
    private CameraPreviwActivity open(boolean realtime) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CameraPreviwActivity.class);
        intent.setData(shotUri);
        intent.putExtra("CameraDataPath", shot.getPath());
        // Marks the screen as opened from the camera flow by the CAMERA screen id.
        intent.putExtra(app.getString(StringResources.print_execute_mode_key), InstaxUtil.ScreenId.CAMERA.value);
        if (realtime) {
            // The realtime extra is only added when asked for, so it is absent rather than false
            // otherwise.
            intent.putExtra("realtime", true);
        }
        CameraPreviwActivity activity = Robolectric.buildActivity(CameraPreviwActivity.class, intent).setup().get();
        // Runs the work the screen posted during setup before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same moment at (1, 1) form a tap the view's touch handling turns
        // into a click.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void use(CameraPreviwActivity activity) {
        tap(activity.findViewById(R.id.use_button));
        // the progress shows while the time server is asked
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Waits at most 30 s of real time. Each round advances the looper by 200 ms while the
        // progress dialog from the tap is still showing.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && progress.isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void realtimeShotWithinTheUseLimitOpensTheRealtimePreview() {
        // A clock date of now is within the real-time use limit.
        InstaxUtil.setClockDate(new Date());
        CameraPreviwActivity activity = open(true);
        use(activity);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertNotNull(preview);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("realtime", false));
        // The preview receives the realtime flag and the same shot path the screen was given.
        assertEquals(shot.getPath(), preview.getStringExtra("CameraDataPath"));
    }

    /** Retake on the real-time template's preview: the new shot is shown, and Use hands it on. */
    @Test
    public void aRetakenShotIsShownAndUsed() throws Exception {
        InstaxUtil.setClockDate(new Date());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraPreviwActivity activity = open(true);
        tap(activity.findViewById(R.id.reshoot_button));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Retake starts the camera for a result with request code 104.
        assertEquals(104, camera.requestCode);
        // Writes a 30 x 40 portrait shot to the output URI the new camera intent asked for.
        takePhoto(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 30, 40);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // A portrait bitmap in the preview shows that the retaken shot is displayed.
        assertTrue(shown.getHeight() > shown.getWidth());

        use(activity);
        // Only the bounds are decoded; a height of 40 shows that the path handed on is the retaken
        // shot.
        BitmapFactory.Options used = new BitmapFactory.Options();
        used.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shadowOf(activity).getNextStartedActivity().getStringExtra("CameraDataPath"), used);
        assertEquals(40, used.outHeight);
    }

    @Test
    public void realtimeShotPastTheUseLimitIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        long limit = app.getResources().getInteger(R.integer.realtime_use_limit);
        // Sets the clock date one minute further back than the limit (read here as milliseconds),
        // so the shot is past it.
        InstaxUtil.setClockDate(new Date(System.currentTimeMillis() - limit - 60000));
        CameraPreviwActivity activity = open(true);
        use(activity);
        // No screen is started; the refusal leaves a dialog showing instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
