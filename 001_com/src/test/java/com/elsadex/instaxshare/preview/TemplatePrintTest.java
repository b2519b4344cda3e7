package com.elsadex.instaxshare.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.connect;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.find;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.destroyLaunched;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.idleUntil;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.launchFromAlbum;
import static com.elsadex.instaxshare.preview.PreviewActivityTest.tap;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import Component.CustomImageButton;
import Component.PickerSettings;
import Component.TemplateSettings;
import app.editor.InstaxUtil;
import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.ScalableView;
import printerstub.PrinterStandIn;

/** Templates whose print the renderer draws on a branch of its own, printed from the preview as the album opens it. */
@RunWith(RobolectricTestRunner.class)
public class TemplatePrintTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void destroyPreviews() {
        destroyLaunched();
    }

    /** The printer stand-in of this model, at the address the printer settings give; the app is set to the same model. */
    private static PrinterStandIn startPrinter(InstaxUtil.PrinterModel model) throws Exception {
        return PreviewActivityTest.startPrinter(model.getModelName(), 10, 0x0200);
    }

    /** As the album opens it on a photo of the phone. */
    private PreviewActivity fromAlbum() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File file = tmp.newFile("photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PreviewActivity activity = launchFromAlbum(new File[]{file}, 0);
        idleUntil(() -> find(activity.findViewById(R.id.filmFrame), ScalableView.class).getVisibility() == View.VISIBLE
                && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing), 20000);
        return activity;
    }

    /** Connect & print, as the user starts it; once connected the print button is offered. */
    private static void connected(PreviewActivity activity) throws Exception {
        connect(activity);
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
    }

    /** The template list that a group's button or a tab opens. */
    private static ViewGroup openList(PreviewActivity activity, View button) {
        tap(button);
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 0, 5000);
        return templates;
    }

    /** Waits for the printed picture and its thumbnail in the folders of the printer's model, and checks there is one of each, of one name. */
    private static void assertSaved(int folderName, int thumbnailDir) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File folder = new File(InstaxUtil.getAppFilesDir(app), app.getString(folderName));
        File thumbnails = new File(InstaxUtil.getAppFilesDir(app), app.getString(thumbnailDir));
        idleUntil(() -> thumbnails.list() != null && thumbnails.list().length > 0, 30000);
        assertEquals(1, folder.list().length);
        assertArrayEquals(folder.list(), thumbnails.list());
    }

    // == text layer ==

    /** A text template (Simple, the first text one): its title and comment are drawn on the print, which is sent and saved. */
    @Test
    public void aTextTemplatePrintsAndIsSaved() throws Exception {
        PrinterStandIn printer = startPrinter(InstaxUtil.PrinterModel.PRINTER_MODEL_SP2);
        PreviewActivity activity = fromAlbum();
        // the Simple group's button (its slot 2); TEXT01 follows the standard template
        tap(openList(activity, ((ViewGroup) activity.findViewById(R.id.thumbnailLayoutId)).findViewById(3)).findViewById(2));
        connected(activity);
        tap(activity.findViewById(R.id.printButton));
        assertSaved(R.string.defaultFolderName, R.string.thumbnailDir);
        printer.close();
    }

    // == photo only ==

    /** A photo-only template (Simple, the first one): its selection ends, freeing the screen's touches, and its bands are drawn on the print. */
    @Test
    public void aPhotoOnlyTemplatePrintsAndIsSaved() throws Exception {
        PrinterStandIn printer = startPrinter(InstaxUtil.PrinterModel.PRINTER_MODEL_SP2);
        PreviewActivity activity = fromAlbum();
        // ONLY_PHOTO1 follows the standard template and the seven text ones
        tap(openList(activity, ((ViewGroup) activity.findViewById(R.id.thumbnailLayoutId)).findViewById(3)).findViewById(9));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> find(root, PickerSettings.class).getTemplateType() == TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO1
                && activity.findViewById(R.id.overlayView).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, activity.findViewById(R.id.overlayView).getVisibility());
        connected(activity);
        tap(activity.findViewById(R.id.printButton));
        assertSaved(R.string.defaultFolderName, R.string.thumbnailDir);
        printer.close();
    }

    // == limited, SP-3 picker and footer ==

    /** On SP-3 the limited template's picker and footer are drawn on the print; its copies print and the first is saved. */
    @Test
    public void aLimitedTemplatePrintsOnSp3() throws Exception {
        PrinterStandIn printer = startPrinter(InstaxUtil.PrinterModel.PRINTER_MODEL_SP3);
        PreviewActivity activity = fromAlbum();
        // the limited group's button (its slot 4); its template follows the standard one
        ViewGroup templates = openList(activity, ((ViewGroup) activity.findViewById(R.id.thumbnailLayoutId)).findViewById(5));
        tap(find(templates.getChildAt(templates.getChildCount() - 1), CustomImageButton.class));
        // Connect & print asks how many copies and, once joined, prints them
        connect(activity);
        assertSaved(R.string.primaryFolderName, R.string.thumbnailDirSp3);
        printer.close();
    }

    // == split ==

    /** The split tab, opened on the album's photo: the chosen split template's frames are drawn on the print, which is sent and saved. */
    @Test
    public void aSplitTemplatePrintsAndIsSaved() throws Exception {
        PrinterStandIn printer = startPrinter(InstaxUtil.PrinterModel.PRINTER_MODEL_SP2);
        PreviewActivity activity = fromAlbum();
        // the first split template, after the standard one
        tap(find(openList(activity, activity.findViewById(R.id.secondTabButton)).getChildAt(2), CustomImageButton.class));
        idleUntil(() -> find(activity.getWindow().getDecorView(), Component.TemplateBunkatsuView.class) != null, 10000);
        connected(activity);
        tap(activity.findViewById(R.id.printButton));
        assertSaved(R.string.defaultFolderName, R.string.thumbnailDir);
        printer.close();
    }
}
