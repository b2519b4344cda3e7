package com.elsadex.instaxshare.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.preview.PreviewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import app.editor.InstaxUtil;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumActivityTest {

    /**
     * Holds the generated JPEGs and is removed after each test, so the stored paths differ from
     * run to run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** MediaStore as the device gives it: the rows of the photos on the phone. */
    public static class Media extends ContentProvider {
        /**
         * Filled by setUp and returned by query, so the rows must be set before the screen first
         * queries.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort order, so every query gets the same
         * cursor.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a 40x30 JPEG at quality 90 into the named subfolder, then stamps its modification
     * time in milliseconds.
     */
    private File photo(String folder, String name, long modified) throws Exception {
        File dir = new File(tmp.getRoot(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after the stream closes, because writing the file would otherwise overwrite this
        // time.
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        Media.rows = new MatrixCursor(new String[]{"_id", "_data", "date_added"});
        // Camera's files get later modification times than Trip's (1_600_000_000_000 and
        // 1_600_000_100_000 against 1_500_000_000_000), which matches the expected Camera-first
        // order.
        Media.rows.addRow(new Object[]{1L, photo("Camera", "a.jpg", 1_600_000_000_000L).getPath(), 1});
        Media.rows.addRow(new Object[]{2L, photo("Camera", "b.jpg", 1_600_000_100_000L).getPath(), 2});
        Media.rows.addRow(new Object[]{3L, photo("Trip", "c.jpg", 1_500_000_000_000L).getPath(), 3});
        // Registered under the media authority, so the screen's media queries reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Lets the screen's background tasks finish and its messages (also delayed ones) run. */
    private static void idle() {
        // Twenty rounds of 500 ms advance the main looper by 10 s in all, and the short sleeps let
        // worker threads post their results between rounds.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void deviceAlbumListsFoldersAndOpensThePreviewOfTheTappedPhoto() {
        // as the main menu's Library button starts it
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoAlbumActivity.class);
        intent.putExtra(org.robolectric.RuntimeEnvironment.getApplication().getString(app.ui.StringResources.print_execute_mode_key),
                InstaxUtil.ScreenId.GALLERY.value);
        ActivityController<PhotoAlbumActivity> controller = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup();
        PhotoAlbumActivity activity = controller.get();
        idle();

        ListView folders = activity.findViewById(R.id.gridThumbnail);
        assertEquals(View.VISIBLE, folders.getVisibility());
        // The three rows come from two folders, so the list has two entries.
        assertEquals(2, folders.getAdapter().getCount());
        // newest first: Camera (2 photos), then Trip
        folders.performItemClick(folders.getAdapter().getView(1, null, folders), 1, 0);
        idle();

        GridView grid = activity.findViewById(R.id.albumImages);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // the first row is the date header; the first photo of the Trip folder follows it
        View cell = grid.getAdapter().getView(3, null, grid);
        grid.performItemClick(cell, 3, 0);
        idle();

        // Taking the started intent from the shadow consumes it.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The -1 default makes a missing extra fail the assertion below.
        int index = preview.getIntExtra(activity.getString(R.string.photo_album_hash_tag), -1);
        // photos are counted over all folders: Camera's two come before Trip's one
        assertEquals(2, index);
        // Uses endsWith because the temporary root differs on each run.
        assertTrue(app.album.PhotoAlbumManager.getInstance().getPhotoName(index).endsWith("Trip/c.jpg"));
    }
}
