/*
 * Exercises the album's social-service paths against a local SnsServer that serves a folder named
 * Trip with one 64x48 JPEG. Each test opens the album screen and picks a service from a menu
 * dialog. It runs the login activity the album started by hand, feeds its result back, and then
 * checks the listed folders, the photo loaded for the preview, or the stored tokens after logging
 * out. The helpers pump the main looper with real sleeps, because the app's background tasks run
 * on real threads and talk to the server over HTTP. PhotoAlbumManager and PhotoLibrary are
 * process-wide singletons, so some tests clear them first.
 */
package com.elsadex.instaxshare.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.CustomThumbnailView;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.photoalbum.PhotoSNSAlbumActivity;
import com.elsadex.instaxshare.photoalbum.hashtagprint.HashTagPrintActivity;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.sns.dropbox.UserActivity;
import com.elsadex.instaxshare.sns.flickr.LoginActivity;
import com.elsadex.instaxshare.sns.googlephotos.SignInActivity;
import com.elsadex.instaxshare.sns.instagram.InstaLoginActivity;
import com.elsadex.instaxshare.sns.weibo.WeiboLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.album.PhotoLibrary;
import app.editor.InstaxUtil;
import app.ui.StringResources;
import account.WeiboTokenStore;
import session.InstaSession;
import localserver.SnsServer;

@RunWith(RobolectricTestRunner.class)
public class SnsAlbumTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in setUp and closed in tearDown; its port is written into the app's preferences so
     * every screen reaches it.
     */
    private SnsServer server;

    @Before
    public void setUp() throws Exception {
        File album = tmp.newFolder("albums", "Trip");
        try (FileOutputStream out = new FileOutputStream(new File(album, "beach.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The parent of Trip is served, so Trip appears as one album on the server; the port
        // actually used is read back with getPort().
        server = new SnsServer(album.getParentFile(), 0);
        // the app's SNS server setting points at the stand-in on this machine
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the server address is stored before any screen reads
        // it.
        app.getSharedPreferences(app.getString(StringResources.file_key), 0).edit()
                .putString(app.getString(StringResources.sns_server_key), "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until the condition holds (background tasks talk to the server). */
    private static void idleUntil(java.util.function.BooleanSupplier done) {
        // Waits at most 30 s of real time and returns quietly on timeout, so callers that need the
        // condition assert it again afterwards.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Each round gives the looper 300 ms of virtual time before checking; the short real
            // sleep lets the background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    private static void idle() {
        idleUntil(() -> false);
    }

    /**
     * Unlike a tap that drains the looper itself, this one leaves that to the next step, such as
     * chooseMenuItem or an explicit idleFor.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void chooseMenuItem(int position) {
        // The menu comes from the most recently shown dialog. It must therefore follow the tap
        // that opened it, and after choosing the log-out entry, the second dialog becomes the
        // latest and is the one read next.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.socialMenuGroup);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the login screen the album started and hands its answer back to the album. */
    private static void signIn(PhotoAlbumActivity album, Class<? extends Activity> loginScreen) {
        // A web view id of 0 means no page to play: the login screen must finish by itself.
        signIn(album, loginScreen, 0);
    }

    /**
     * The same, with a sign-in page in the web view webViewId: the test plays the browser, which
     * opens the page and hands the address it is sent back to over to the screen's web client.
     */
    private static void signIn(Activity album, Class<? extends Activity> loginScreen, int webViewId) {
        // Asserts the album started exactly the expected login screen, then builds that screen by
        // hand from the same intent.
        Intent started = shadowOf(album).getNextStartedActivity();
        assertEquals(loginScreen.getName(), started.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(loginScreen, started).setup().get();
        if (webViewId != 0) {
            WebView web = login.findViewById(webViewId);
            // Waits until the screen has asked its web view for a page; the shadow only records
            // the URL, so the test fetches it itself below.
            idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
            try {
                HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
                // With redirects off, the page's redirect target stays readable in the Location
                // header instead of being followed; the web client must claim it by returning
                // true.
                page.setInstanceFollowRedirects(false);
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // Ends when the screen finishes or after 30 s; the next assert catches the timeout.
        idleUntil(login::isFinishing);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The album gets RESULT_OK with no data whatever the login put in its own result intent;
        // the half second of looper time lets the album act on it.
        shadowOf(album).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens the album in gallery mode and waits until the thumbnail list has an adapter, so
     * callers can tap its buttons at once.
     */
    private PhotoAlbumActivity openAlbum() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PhotoAlbumActivity.class);
        intent.putExtra(app.getString(StringResources.print_execute_mode_key), InstaxUtil.ScreenId.GALLERY.value);
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
        idleUntil(() -> ((ListView) album.findViewById(R.id.gridThumbnail)).getAdapter() != null);
        return album;
    }

    @Test
    public void flickrAlbumShowsTheServersPhotosAndTheChosenOneIsDownloadedForThePreview() {
        PhotoAlbumActivity album = openAlbum();
        tap(album.findViewById(R.id.SNS_group));
        // Position 3 of the menu dialog; these positions follow the dialog's order and change with
        // it.
        chooseMenuItem(3);     // Flickr
        signIn(album, LoginActivity.class);
        choosePhotoAndLoadIt(album);
    }

    @Test
    public void flickrSignsInAgainAfterItsStoredTokenIsNoLongerTaken() {
        // another test's Flickr album may still be held in the shared process
        PhotoAlbumManager.getInstance().clearGroups();
        PhotoAlbumActivity album = openAlbum();
        // a token from an earlier sign-in that the service has since dropped
        album.getSharedPreferences("flickr", 0).edit().putString("access-token", "expired").putString("user-id", "1").commit();
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(3);     // Flickr
        // The signIn helper is not used here, because this login must end with RESULT_CANCELED,
        // which is passed back to the album as such.
        Intent started = shadowOf(album).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(album).receiveResult(started, Activity.RESULT_CANCELED, null);

        // The second attempt must now go through a full sign-in, after which the first listed
        // folder holds the server's single photo.
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(3);     // Flickr again
        signIn(album, LoginActivity.class);
        assertEquals(1, ((app.album.PhotoFolder) PhotoAlbumManager.getInstance().getItems().get(0)).photos.size());
    }

    @Test
    public void instagramSignsInOnItsPageShowsThePhotosForThePreviewAndLogsOut() {
        PhotoAlbumActivity album = openAlbum();
        // This service has its own button instead of a menu entry; the idle lets the start of its
        // login screen be recorded.
        tap(album.findViewById(R.id.instagramButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        signIn(album, InstaLoginActivity.class, R.id.web_view);
        choosePhotoAndLoadIt(album);

        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(4);     // log out ...
        chooseMenuItem(1);     // ... of Instagram
        // A null token from a freshly built session shows no signed-in session is left after the
        // log-out.
        assertNull(new InstaSession(album).getAccessToken());
    }

    @Test
    public void weiboSignsInOnItsPageListsTheTimelinesPhotosAndLogsOut() {
        PhotoAlbumActivity album = openAlbum();
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(0);     // Weibo
        signIn(album, WeiboLoginActivity.class, R.id.weiboWebView);
        // After sign-in, the first item listed is a folder with the server's single photo.
        assertEquals(1, ((app.album.PhotoFolder) PhotoAlbumManager.getInstance().getItems().get(0)).photos.size());

        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(4);     // log out ...
        chooseMenuItem(2);     // ... of Weibo
        assertNull(new WeiboTokenStore(album).getAccessToken());
    }

    @Test
    public void hashTagPrintFindsTheTagAndItsPhotoGoesToThePreview() {
        Application app = RuntimeEnvironment.getApplication();
        // The hashtag search screen is opened directly and first asks for a sign-in on its web
        // page.
        HashTagPrintActivity search = Robolectric.buildActivity(HashTagPrintActivity.class, new Intent(app, HashTagPrintActivity.class)).setup().get();
        signIn(search, InstaLoginActivity.class, R.id.web_view);
        ((SearchView) search.findViewById(R.id.hash_tag_search_view)).setQuery("tri", false);
        ListView tags = search.findViewById(R.id.hash_tag_list);
        idleUntil(() -> tags.getAdapter().getCount() > 0);
        tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);

        Intent albumIntent = shadowOf(search).getNextStartedActivity();
        // The chosen tag reaches the album screen as the hashTag extra.
        assertEquals("#Trip", albumIntent.getStringExtra("hashTag"));
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, albumIntent).setup().get();
        signIn(album, InstaLoginActivity.class);     // the session is kept: no page this time
        choosePhotoAndLoadIt(album);
    }

    @Test
    public void aPhotoGoneFromTheServerFailsToLoadEachTime() {
        PhotoAlbumActivity album = flickrAlbum();
        // the photo is deleted on the server after the album was listed
        assertTrue(new File(tmp.getRoot(), "albums/Trip/beach.jpg").delete());
        // The load is tried twice, and each attempt must answer 526, so a second try after a
        // failure gets the same answer.
        for (int attempt = 0; attempt < 2; attempt++) {
            final List<Message> answers = new ArrayList<>();
            // Each message is copied with Message.obtain, because the original is recycled once
            // dispatch returns; only the first answer is checked.
            Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));
            // Asks for photo index 0 with true, as the preview's load does in
            // choosePhotoAndLoadIt.
            PhotoAlbumManager.getInstance().loadPhoto(album, handler, 0, true);
            idleUntil(() -> !answers.isEmpty());
            assertEquals(526, answers.get(0).what);
        }
    }

    /** Opens the album screen with no album left from another test and signs in to Flickr there. */
    private PhotoAlbumActivity flickrAlbum() {
        // another test's album may still be held in the shared process
        PhotoAlbumManager.getInstance().reset();
        PhotoAlbumManager.getInstance().clearGroups();
        PhotoAlbumActivity album = openAlbum();
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(3);     // Flickr
        signIn(album, LoginActivity.class);
        return album;
    }

    /** Signs in to Flickr and opens the SNS album screen as the preview does on its way back. */
    private PhotoSNSAlbumActivity openSnsAlbumFromThePreview() {
        PhotoAlbumActivity album = flickrAlbum();
        // the preview's way back to the SNS album (1102/1103 with a pending download slot)
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PhotoSNSAlbumActivity.class)
                .putExtra(app.getString(StringResources.screenModeKey), InstaxUtil.ScreenId.FLICKR.value)
                .putExtra("BunkatsuTemplateIndex", Integer.MIN_VALUE);
        return Robolectric.buildActivity(PhotoSNSAlbumActivity.class, intent).setup().get();
    }

    @Test
    public void tappingAPhotoOnTheSnsAlbumScreenHandsItBackToThePreview() {
        PhotoSNSAlbumActivity sns = openSnsAlbumFromThePreview();
        // The expected photo is taken, before the tap, from the first entry of PhotoLibrary, which
        // this screen shows.
        Photo photo = (Photo) ((PhotoFolder) PhotoLibrary.getInstance().getEntries().get(0)).photos.get(0);
        // Child 1 of the album layout, then its child 0, is the first photo's cell; the next test
        // reads the same path.
        tap(((ViewGroup) ((ViewGroup) sns.findViewById(R.id.albumLayout)).getChildAt(1)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(sns.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sns).getResultCode());
        // read as the preview's onActivityResult(536) does
        Intent result = shadowOf(sns).getResultIntent();
        assertEquals(InstaxUtil.ScreenId.FLICKR.value, result.getIntExtra(sns.getString(StringResources.selectedMenuKey), -1));
        // The group comes back as an extra and, with the film slot, picks the photo back out of
        // the manager; its URL must equal the one tapped.
        InstaxUtil.PhotoGroup group = (InstaxUtil.PhotoGroup) result.getExtras().get("selectedGroup");
        assertEquals(photo.url, PhotoAlbumManager.getInstance().getPhotoFor(group, result.getIntExtra(sns.getString(StringResources.filmSlotKey), -1)).url);
    }

    @Test
    public void snsAlbumScreenReachedFromThePreviewShowsTheSignedInFolderAndLoadsItsThumbnails() {
        PhotoSNSAlbumActivity sns = openSnsAlbumFromThePreview();
        Application app = RuntimeEnvironment.getApplication();
        Photo photo = (Photo) ((PhotoFolder) PhotoLibrary.getInstance().getEntries().get(0)).photos.get(0);
        CustomThumbnailView cell = (CustomThumbnailView) ((ViewGroup) ((ViewGroup) sns.findViewById(R.id.albumLayout)).getChildAt(1)).getChildAt(0);
        // the first folder opens with its title hidden, and its thumbnail comes from the server
        assertEquals(View.GONE, sns.findViewById(1).getVisibility());
        idleUntil(() -> cell.thumbnailImage.getDrawable() != null);
        // The thumbnail file lies under SnsHistory in the app's external files folder, named by
        // buildFileName from the group and the thumbnail URL.
        assertEquals(new File(new File(app.getExternalFilesDir(null), "SnsHistory"),
                InstaxUtil.buildFileName(InstaxUtil.PhotoGroup.GROUP_FLICKR, null, photo.thumbnailUrl)).getPath(), cell.imagePath);
        assertEquals(View.GONE, cell.loadingIndicator.getVisibility());

        // Leaving by back must empty PhotoLibrary.
        sns.onBackPressed();
        assertEquals(0, PhotoLibrary.getInstance().getEntryCount());
    }

    /** Chooses the album's first photo, which opens the preview, and loads it as the preview does. */
    private static void choosePhotoAndLoadIt(PhotoAlbumActivity album) {
        GridView grid = album.findViewById(R.id.albumImages);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Position 3 is clicked as the first photo's cell.
        View cell = grid.getAdapter().getView(3, null, grid);
        grid.performItemClick(cell, 3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent preview = shadowOf(album).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview's photo index comes under the key read from the photo_album_hash_tag string,
        // and is the index loadPhoto takes below.
        int index = preview.getIntExtra(album.getString(R.string.photo_album_hash_tag), -1);

        // the preview loads the original as the program does
        final List<Message> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));
        PhotoAlbumManager.getInstance().loadPhoto(album, handler, index, true);
        idleUntil(() -> !answers.isEmpty());
        // The first answer must be 502, with obj naming the file written; a width of 64 matches
        // the server's 64x48 original.
        assertEquals(502, answers.get(0).what);
        Bitmap original = BitmapFactory.decodeFile(answers.get(0).obj.toString());
        assertEquals(64, original.getWidth());
    }

    @Test
    public void googlePhotosSignsInWithTheChosenAccountShowsThePhotosForThePreviewAndLogsOut() {
        PhotoAlbumActivity album = openAlbum();
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(2);     // Google Photos
        Intent started = shadowOf(album).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        SignInActivity login = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        // no account yet: the user picks one in the account chooser
        Intent chooser = shadowOf(login).getNextStartedActivity();
        // The account name comes back under AccountManager.KEY_ACCOUNT_NAME, the key the
        // platform's account picker uses in its result.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The album is told of the sign-in the same way as in signIn, after the extra
        // account-chooser step.
        shadowOf(album).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the library's own folder and the album "Trip", each with the photo
        assertEquals(2, PhotoAlbumManager.getInstance().getItems().size());
        GridView grid = album.findViewById(R.id.albumImages);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);     // folders start closed: open the first
        choosePhotoAndLoadIt(album);

        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(4);     // log out ...
        chooseMenuItem(4);     // ... of Google Photos
        // After logging out, the manager holds no items at all for this group: null, not an empty
        // list.
        assertNull(PhotoAlbumManager.getInstance().getItemsFor(InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO));
    }

    @Test
    public void dropboxAlbumSignsInListsThePhotosAndLogsOut() throws Exception {
        PhotoAlbumActivity album = openAlbum();
        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(1);     // Dropbox
        signIn(album, UserActivity.class);
        // The token is kept before logging out so the server can be asked with it afterwards.
        String token = album.getSharedPreferences("dropbox-sample", 0).getString("access-token", null);
        assertNotNull(token);
        assertEquals(1, ((app.album.PhotoFolder) PhotoAlbumManager.getInstance().getItems().get(0)).photos.size());

        tap(album.findViewById(R.id.SNS_group));
        chooseMenuItem(4);     // log out ...
        chooseMenuItem(3);     // ... of Dropbox
        // The user id must be gone at once, while the token's removal is waited for before it is
        // asserted.
        assertNull(album.getSharedPreferences("dropbox-sample", 0).getString("user-id", null));
        idleUntil(() -> album.getSharedPreferences("dropbox-sample", 0).getString("access-token", null) == null);
        assertNull(album.getSharedPreferences("dropbox-sample", 0).getString("access-token", null));
        // the server no longer takes the old token
        HttpURLConnection list = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/2/files/list_folder").openConnection();
        list.setRequestMethod("POST");
        list.setRequestProperty("Authorization", "Bearer " + token);
        // A direct POST with the old bearer token answered by 401 shows logging out also dropped
        // the token on the server.
        assertEquals(401, list.getResponseCode());
    }
}
