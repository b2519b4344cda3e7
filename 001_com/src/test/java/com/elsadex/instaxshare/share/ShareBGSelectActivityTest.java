/*
 * Drives the share flow end to end under Robolectric. It seeds the app-wide print history with one
 * JPEG and registers an activity that accepts image sends. It then opens the print list in share
 * mode, taps the print, picks the wide background on the next screen, presses share and chooses a
 * menu entry. The started intent is checked for the send action, the registered component and a
 * content URI with the file provider's authority. The image behind that URI is decoded to confirm
 * it is wider than tall.
 */
package com.elsadex.instaxshare.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.thumbnaillist.ReprintListActivity;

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
import java.time.Duration;

import app.editor.InstaxUtil;
import app.ui.StringResources;

@RunWith(RobolectricTestRunner.class)
public class ShareBGSelectActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shareCardOfAPrintOnTheChosenBackgroundGoesToTheChosenAppThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the print history is app-wide: only this test's print in it
        for (Object photo : ((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(app, false).get(0)).photos) {
            // Removes every photo of the first folder the history returns, so prints left by other
            // tests in the same process do not shift the grid position tapped below.
            InstaxUtil.deleteThumbnails(app, ((app.album.Photo) photo).path);
        }
        // a print in the history, as the preview saves it
        File dir = new File(tmp.getRoot(), app.getString(StringResources.defaultFolderName));
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below throws and the test errors.
        dir.mkdirs();
        File print = new File(dir, "card.jpg");
        try (FileOutputStream out = new FileOutputStream(print)) {
            // The print is 60 wide and 80 tall, portrait, so a wider-than-tall image at the end
            // can only come from the chosen background.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the file in the history database, with its path passed as both arguments; the
        // returned value is not used.
        InstaxUtil.getDbLong(app, print.getPath(), print.getPath());
        // Twitter is installed
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, filter);

        // the print history in share mode, as the main menu opens it; tap the print
        Intent listIntent = new Intent(app, ReprintListActivity.class);
        listIntent.putExtra(app.getString(StringResources.print_execute_mode_key), InstaxUtil.ScreenId.SHARE.value);
        ReprintListActivity list = Robolectric.buildActivity(ReprintListActivity.class, listIntent).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // the list is filled on a background task: wait for it (at most 20 s)
        for (long end = System.currentTimeMillis() + 20000; grid.getAdapter() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);   // below the header row
        // The list's started intent is taken from its shadow instead of being launched, and the
        // next activity is built from it by hand.
        Intent cardIntent = shadowOf(list).getNextStartedActivity();

        ShareBGSelectActivity card = Robolectric.buildActivity(ShareBGSelectActivity.class, cardIntent).setup().visible().get();
        // One second of looper time lets the screen's posted work run before the buttons are
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        tap(card.findViewById(R.id.horizontalButton));    // a wide background
        tap(card.findViewById(R.id.shareButton));
        // The share menu is read from the latest dialog, so nothing else may open a dialog between
        // the share tap and this line.
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.share_menu_list);
        // Which app sits at position 1 depends on the menu's order; the component assert below
        // catches a change.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 0);   // Twitter
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(card).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(twitter, sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elsadex.instaxshare.fileprovider", stream.getAuthority());
        // the card composed on the wide background (the stream is left open: closing it needs
        // java.io opened to Robolectric)
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream));
        // A 60x80 print coming back wider than tall shows the card was composed on the horizontal
        // background.
        assertTrue(shared.getWidth() > shared.getHeight());
    }

    /**
     * Sends a down and an up at (1,1) with the same timestamp so the view's click handling fires,
     * then drains the main looper so work the tap posted is done before the caller goes on.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
