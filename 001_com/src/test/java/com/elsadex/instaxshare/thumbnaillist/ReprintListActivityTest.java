/*
 * Tests the print history screen in reprint, share and edit modes. Before each test every print in
 * the app-wide history is deleted. printed() writes a small JPEG into a temporary folder and
 * registers it, and open() starts the screen with a mode extra, pumping the main looper with real
 * sleeps until the grid has an adapter. Tests click grid positions after the header cells and
 * check the intent started next, the files left on disk or the size of the list after a delete.
 */
package com.elsadex.instaxshare.thumbnaillist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.share.ShareBGSelectActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.album.PhotoAlbumManager;
import app.editor.InstaxUtil;
import app.ui.StringResources;

@RunWith(RobolectricTestRunner.class)
public class ReprintListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The print history is app-wide: start from an empty one. */
    @org.junit.Before
    public void forgetEarlierPrints() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the first folder of the history is cleared, each of its photos through
        // deleteThumbnails with the photo's path.
        java.util.ArrayList folders = InstaxUtil.getFolderPhotos(app, false);
        for (Object photo : ((app.album.PhotoFolder) folders.get(0)).photos) {
            InstaxUtil.deleteThumbnails(app, ((app.album.Photo) photo).path);
        }
    }

    /** A printed image saved for reprint, registered as the preview registers it. */
    private File printed(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(tmp.getRoot(), app.getString(StringResources.defaultFolderName));
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 30x40 content does not matter; only the file's presence in the history does.
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is passed as both arguments and the returned value is not used.
        InstaxUtil.getDbLong(app, file.getPath(), file.getPath());
        return file;
    }

    private static void idle() throws InterruptedException {
        // Ten rounds of 500 ms looper time, about 5 s virtual in all, each with a 20 ms real sleep
        // so the loading thread can finish and post back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // the screen loads in an AsyncTask, on a real thread
            Thread.sleep(20);
        }
    }

    private ReprintListActivity open(int mode) throws InterruptedException {
        // as the main menu opens it
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ReprintListActivity.class);
        intent.putExtra(app.getString(StringResources.print_execute_mode_key), mode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ReprintListActivity activity = Robolectric.buildActivity(ReprintListActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        // Up to 100 idle() rounds wait for the adapter, then one more lets the list settle. If it
        // never comes, the test fails at the first getAdapter() call.
        for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
            idle();
        }
        idle();
        return activity;
    }

    private static View cell(GridView grid, int position) {
        // Passing null as convertView makes the adapter build a fresh view for the position
        // instead of reusing the one on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void reprintOpensThePreviewOfTheTappedPrint() throws Exception {
        printed("a.jpg");
        printed("b.jpg");
        ReprintListActivity activity = open(InstaxUtil.ScreenId.REPRINT.value);
        GridView grid = activity.findViewById(R.id.gridView);

        // the header row comes first: position 4 is the second print
        View tapped = cell(grid, 4);
        grid.performItemClick(tapped, 4, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets an index into PhotoAlbumManager rather than a path; the manager's name
        // for that index must be the tapped cell's image path.
        int index = preview.getIntExtra(activity.getString(StringResources.imageIndexKey), -1);
        assertEquals(((com.elsadex.instaxshare.CustomThumbnailView) tapped).imagePath,
                PhotoAlbumManager.getInstance().getPhotoName(index));
    }

    @Test
    public void shareModeOpensTheShareCard() throws Exception {
        printed("a.jpg");
        ReprintListActivity activity = open(InstaxUtil.ScreenId.SHARE.value);
        GridView grid = activity.findViewById(R.id.gridView);
        // With a single print, position 3 is that print, right after the header cells.
        grid.performItemClick(cell(grid, 3), 3, 0);
        assertEquals(ShareBGSelectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editModeDeletesTheSelectedPrintOnly() throws Exception {
        File first = printed("a.jpg");
        File second = printed("b.jpg");
        ReprintListActivity activity = open(InstaxUtil.ScreenId.REPRINT.value);
        GridView grid = activity.findViewById(R.id.gridView);

        // In edit mode a tap selects instead of opening, and the delete button stays disabled
        // until a print is selected.
        activity.findViewById(R.id.editButton).performClick();
        View deleteButton = activity.findViewById(R.id.deleteButton);
        assertFalse(deleteButton.isEnabled());
        View selected = cell(grid, 4);
        grid.performItemClick(selected, 4, 0);
        assertTrue(deleteButton.isEnabled());
        deleteButton.performClick();
        // the confirmation
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File deleted = new File(((com.elsadex.instaxshare.CustomThumbnailView) selected).imagePath);
        // Which file sits at position 4 depends on the list's order, so the deleted one is taken
        // from the cell itself.
        File kept = deleted.equals(first) ? second : first;
        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        // The history reread from storage must hold only the print that was kept.
        assertEquals(1, ((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(activity, false).get(0)).photos.size());
    }

    @Test
    public void cancelRightAfterADeleteLeavesEditModeOnceTheListIsBack() throws Exception {
        printed("a.jpg");
        printed("b.jpg");
        ReprintListActivity activity = open(InstaxUtil.ScreenId.REPRINT.value);
        GridView grid = activity.findViewById(R.id.gridView);

        activity.findViewById(R.id.editButton).performClick();
        grid.performItemClick(cell(grid, 4), 4, 0);
        activity.findViewById(R.id.deleteButton).performClick();
        // the reload after the delete waits behind a slow background task
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        // The AsyncTask serial executor runs one task at a time, so this blocker holds back the
        // reload the confirmation queues until the latch opens.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only queued main-thread work runs here; the reload is still waiting behind the blocker.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel is pressed while the reload after the delete is still pending.
        activity.findViewById(R.id.cancelButton).performClick();
        // Opening the latch lets the reload run; idle() then lets its result reach the screen.
        slow.countDown();
        idle();

        // Edit mode must have ended once the list is back, hiding the bottom bar, and the
        // manager's list must hold the one print left.
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(1, ((app.album.PhotoFolder) PhotoAlbumManager.getInstance().getItems().get(0)).photos.size());
    }
}
