package com.elsadex.instaxshare.preview;

import static com.elsadex.instaxshare.preview.PreviewActivityTest.connect;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.destroyLaunched;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.find;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.idleUntil;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.launch;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.shownDialogWith;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.album.PhotoAlbumManager;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.model.SntpTask;
import Component.LocationWeatherTask;
import com.elsadex.instaxshare.MainMenuTest;
import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.sns.flickr.LoginActivity;
import com.elsadex.instaxshare.sns.instagram.InstaLoginActivity;
import com.elsadex.instaxshare.sns.weibo.WeiboLoginActivity;
import localserver.NtpServer;
import localserver.SnsServer;
import localserver.WeatherServer;
import printerstub.PrinterStandIn;

/** The social-network and real-time templates, printed from the preview as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SnsTemplatePrintTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SnsServer server;
    private File photo;

    @Before
    public void setUp() throws Exception {
        File album = tmp.newFolder("albums", "Trip");
        photo = new File(album, "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        server = new SnsServer(album.getParentFile(), 0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.settingsPrefsName), 0).edit()
                .putString(app.getString(R.string.sns_server_key), "http://127.0.0.1:" + server.getPort()).commit();
        // the filter data folder that InitActivity unpacks at start
        new File(app.getDir("temp", 0), "data").mkdirs();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // another test's social-network album may still be held in the shared process
        PhotoAlbumManager.getInstance().reset();
        PhotoAlbumManager.getInstance().clearGroups();
    }

    @After
    public void tearDown() {
        destroyLaunched();
        server.close();
    }

    /** The album of the phone, as the main menu opens it. */
    private static PhotoAlbumActivity album() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PhotoAlbumActivity.class)
                .putExtra(app.getString(R.string.print_execute_mode_key), InstaxUtil.ScreenId.GALLERY.value);
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        idleUntil(() -> ((android.widget.ListView) album.findViewById(R.id.gridThumbnail)).getAdapter() != null, 30000);
        return album;
    }

    /** The social network's entry in the album's menu. */
    private static void chooseMenuItem(PhotoAlbumActivity album, int position) {
        tap(album.findViewById(R.id.SNS_group));
        android.widget.ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.socialMenuGroup);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, 0);
    }

    /**
     * Runs the login screen the album started and hands its answer back to the album; with a sign-in
     * page in the web view webViewId, the test plays the browser, which opens the page and hands the
     * address it is sent back to over to the screen.
     */
    private static void signIn(PhotoAlbumActivity album, Class<? extends Activity> loginScreen, int webViewId) throws Exception {
        idleUntil(() -> false, 500);
        Intent started = shadowOf(album).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(loginScreen, started).setup().get();
        if (webViewId != 0) {
            WebView web = login.findViewById(webViewId);
            idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 30000);
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        }
        idleUntil(login::isFinishing, 30000);
        shadowOf(album).receiveResult(started, Activity.RESULT_OK, null);
        idleUntil(() -> false, 500);
    }

    /** The album signed in to Instagram on the server. */
    private static PhotoAlbumActivity instagramAlbum() throws Exception {
        PhotoAlbumActivity album = album();
        tap(album.findViewById(R.id.instagramButton));
        signIn(album, InstaLoginActivity.class, R.id.web_view);
        return album;
    }

    /** The user taps the album's photo: the preview the album starts. */
    private static Intent tapPhoto(PhotoAlbumActivity album) {
        GridView grid = album.findViewById(R.id.albumImages);
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        idleUntil(() -> false, 500);
        return shadowOf(album).getNextStartedActivity();
    }

    /** The printer stand-in of the given model, at the address the printer settings give. */
    private static PrinterStandIn printer(String model) throws Exception {
        return PreviewActivityTest.startPrinter(model, 10, 0x0200);
    }

    /**
     * The album's photo opens the preview, which prints it on a printer of each model in turn; on
     * the second, the user taps the standard template in the template list first and then the
     * social network's again.
     */
    private static void printFromAlbum(PhotoAlbumActivity album) throws Exception {
        for (String model : new String[]{"SP-2", "SP-3"}) {
            PrinterStandIn printer = printer(model);
            PreviewActivity preview = open(tapPhoto(album));
            if (model.equals("SP-3")) {
                // the preview opens on the list of all templates, the social network's first
                ViewGroup templates = preview.findViewById(R.id.template_list);
                idleUntil(() -> templates.getChildCount() > 0, 5000);
                tap(templates.findViewById(2));
                tap(templates.findViewById(1));
            }
            printAndLeave(preview, printer, 1);
        }
    }

    /** The preview opened with the intent, showing the photo with its template. */
    private static PreviewActivity open(Intent intent) {
        PreviewActivity preview = launch(intent);
        idleUntil(() -> preview.findViewById(R.id.connectPrintButton).isEnabled()
                && find(preview.findViewById(R.id.filmFrame), ScalableView.class).getDrawable() != null
                && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing), 30000);
        return preview;
    }

    /** The names of the files in the folder (none while it does not exist). */
    private static java.util.List<String> files(File folder) {
        String[] names = folder.list();
        return names == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(names);
    }

    /**
     * Connect & print joins the printer's access point and sends the print, which ends on the
     * printer and is saved with its thumbnail (saved prints: 1; the real-time template's prints are
     * not kept: 0). Back then leaves the preview, as the phone goes back to its home network.
     */
    private static void printAndLeave(PreviewActivity preview, PrinterStandIn printer, int savedPrints) throws Exception {
        connect(preview);
        idleUntil(() -> preview.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(preview.findViewById(R.id.printButton));
        Application app = RuntimeEnvironment.getApplication();
        boolean sp3 = PrinterSettings.isPrinterModelSp3(app);
        File folder = new File(InstaxUtil.getAppFilesDir(app), app.getString(sp3 ? R.string.imageDirSp3 : R.string.imageDir));
        File thumbnails = new File(InstaxUtil.getAppFilesDir(app), app.getString(sp3 ? R.string.thumbnailDirSp3 : R.string.thumbnailDir));
        idleUntil(() -> shownDialogWith(R.id.printEndLayout) != null && files(thumbnails).size() == savedPrints, 30000);
        printer.close();
        assertNotNull(shownDialogWith(R.id.printEndLayout));
        assertEquals(savedPrints, files(thumbnails).size());
        assertEquals(files(thumbnails), files(folder));

        shownDialogWith(R.id.printEndLayout).findViewById(R.id.printEndOkButton).performClick();
        idleUntil(() -> false, 1000);
        preview.onBackPressed();
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        idleUntil(preview::isFinishing, 30000);
        assertTrue(preview.isFinishing());
    }

    // == social networks: each prints on SP-2 (template in the header) and on SP-3 (in the footer) ==

    @Test
    public void instagramTemplatePrints() throws Exception {
        printFromAlbum(instagramAlbum());
    }

    /** The Instagram template shows the signed-in user's picture (the server's first photo) and prints with it. */
    @Test
    public void theInstagramTemplateHoldsTheUsersPicture() throws Exception {
        PhotoAlbumActivity album = instagramAlbum();
        PrinterStandIn printer = printer("SP-2");
        PreviewActivity preview = open(tapPhoto(album));
        android.widget.ImageView profile = preview.findViewById(R.id.sns_profile_img);
        idleUntil(() -> profile.getDrawable() != null, 30000);
        Bitmap picture = ((android.graphics.drawable.BitmapDrawable) profile.getDrawable()).getBitmap();
        assertEquals(300, picture.getWidth());
        assertEquals(400, picture.getHeight());
        printAndLeave(preview, printer, 1);
    }

    @Test
    public void weiboTemplatePrints() throws Exception {
        PhotoAlbumActivity album = album();
        chooseMenuItem(album, 0);
        signIn(album, WeiboLoginActivity.class, R.id.weiboWebView);
        printFromAlbum(album);
    }

    /** Dropbox, Google Photos and Flickr share the cloud template. */
    @Test
    public void cloudTemplatePrints() throws Exception {
        PhotoAlbumActivity album = album();
        chooseMenuItem(album, 3);     // Flickr
        signIn(album, LoginActivity.class, 0);
        printFromAlbum(album);
    }

    /**
     * The photo server is gone when the user taps a photo of the signed-in album: the preview hides
     * its spinner and says the photo could not be downloaded.
     */
    @Test
    public void aPhotoThatCannotBeDownloadedIsReported() throws Exception {
        PhotoAlbumActivity album = instagramAlbum();
        server.close();
        PreviewActivity preview = launch(tapPhoto(album));
        String failed = preview.getString(R.string.imageDownloadFailedMessage);
        idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000);
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the spinner is the film frame's own image view
        ViewGroup film = preview.findViewById(R.id.filmFrame);
        for (int i = 0; i < film.getChildCount(); i++) {
            if (film.getChildAt(i).getClass() == android.widget.ImageView.class) {
                assertEquals(android.view.View.INVISIBLE, film.getChildAt(i).getVisibility());
            }
        }
    }

    // == real-time template: SP-2 draws it in the header band, SP-3 over the upper half ==

    @Test
    @Config(shadows = MainMenuTest.PlaceTable.class)
    public void realTimeTemplatePrints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.util.List<Integer> answers = new java.util.ArrayList<>();
        android.os.Handler menu = new android.os.Handler(Looper.getMainLooper(), m -> {
            if (m.what == 115) {
                InstaxUtil.setClockDate((java.util.Date) m.obj);
            }
            return answers.add(m.what);
        });
        try (WeatherServer weather = new WeatherServer(0); NtpServer ntp = new NtpServer(0)) {
            app.getSharedPreferences(app.getString(R.string.settingsPrefsName), 0).edit()
                    .putString(app.getString(R.string.weather_server_key), "http://127.0.0.1:" + weather.getPort()).commit();
            // as the main menu starts the real-time template: the place and its weather, then the time
            LocationManager locations = MainMenuTest.PlaceTable.inShinjuku();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            new LocationWeatherTask(host, menu).execute(host);
            idleUntil(() -> false, 500);
            MainMenuTest.PlaceTable.fixInShinjuku(locations);
            idleUntil(() -> answers.contains(112), 30000);
            new SntpTask(menu, "127.0.0.1:" + ntp.getPort(), 5000).execute();
            idleUntil(() -> answers.contains(115), 30000);
        }
        for (String model : new String[]{"SP-2", "SP-3"}) {
            PrinterStandIn printer = printer(model);
            // as the camera preview opens it after the shot
            printAndLeave(open(new Intent(app, PreviewActivity.class)
                    .putExtra(app.getString(R.string.extra_key), InstaxUtil.ScreenId.RTT.value)
                    .putExtra("realtime", true)
                    .putExtra("CameraDataPath", photo.getPath())), printer, 0);
        }
    }
}
