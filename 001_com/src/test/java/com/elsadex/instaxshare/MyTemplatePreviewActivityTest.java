package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.elsadex.instaxshare.mytemplate.defaulttemplatelist.DefaultTemplateGridActivity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowWifiInfo;

import app.editor.WifiControl2;
import app.ui.InstaxControl;
import printerstub.PrinterStandIn;
import ui.IdResources;
import ui.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.editor.InstaxUtil;
import app.ui.ResourceIdsE;
import app.ui.StringResources;

/**
 * Several steps finish off the main looper, so the tests poll it with short sleeps and bounded
 * loops instead of a single idle().
 */
@RunWith(RobolectricTestRunner.class)
public class MyTemplatePreviewActivityTest {

    @Test
    public void withNoSavedTemplateTheDefaultListOpensAndTheTappedTemplateComesBack() throws Exception {
        // With no saved template, creating the screen starts the default list for a result, with
        // the MY_TEMPLATE_LIST value as the request code.
        MyTemplatePreviewActivity screen = Robolectric.buildActivity(MyTemplatePreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DefaultTemplateGridActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value, opened.requestCode);
        ArrayList<PrintTemplate> defaults =
                opened.intent.getParcelableArrayListExtra(screen.getString(StringResources.keyTemplateList));
        // At least two templates are needed, because the template at index 1 is the one picked.
        assertTrue(defaults.size() >= 2);

        DefaultTemplateGridActivity list =
                Robolectric.buildActivity(DefaultTemplateGridActivity.class, opened.intent).setup().get();
        GridView grid = list.findViewById(ResourceIdsE.gridView);
        // the grid's sections load in the background
        for (int i = 0; i < 2000 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the first row of the grid is the section header: the second template sits one row down
        int position = grid.getNumColumns() + 1;
        // For example, with 3 columns, positions 0 to 2 form the header row, 3 is the first
        // template and 4 the second, matching defaults.get(1).
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, 0);

        // The tap sets the list's result: the picked template's version under the selected-id key,
        // read with -1 as the default when it is missing.
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(defaults.get(1).getVersion(),
                result.getIntExtra(list.getString(StringResources.keySelectedTemplateId), -1));

        // back on the my template screen, the picked template is the one laid out
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(defaults.get(1).getVersion(), screen.currentTemplate.getVersion());
    }

    /** The screen as the main menu opens it, its first wait for the default list left unanswered. */
    private static MyTemplatePreviewActivity open() {
        // setup() runs creation through resume, and idle() lets start-up work run; the default
        // list request stays queued and unanswered.
        MyTemplatePreviewActivity screen = Robolectric.buildActivity(MyTemplatePreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static <T> T find(View view, Class<T> type) {
        // Depth-first with children in index order: the first match wins, the starting view
        // included, and null comes back when nothing in the tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the background decode has put a photo into the frame. */
    private static void awaitPhoto(MyTemplatePreviewActivity screen) throws Exception {
        // Up to 3000 passes of 10 ms, stopping once isPending() is true; on timeout it returns
        // without failing and leaves the check to the caller.
        for (int i = 0; i < 3000 && !screen.imageEditor.isPending(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the image-edit button and answers the album with a photo file. */
    private static void pickPhoto(MyTemplatePreviewActivity screen) throws Exception {
        // A blank 400 x 300 PNG in the files dir is the photo the album hands back.
        File photo = new File(screen.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Cleared so that the next start-for-result read is the album request the button makes.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(ui.IdResources.image_edit_button).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhotoAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        // The album answers with the file's path under the downloading-photo key.
        Intent result = new Intent().putExtra(screen.getString(StringResources.KEY_DOWNLOADING_PHOTO), photo.getPath());
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, result);
        awaitPhoto(screen);
    }

    @Test
    public void aPhotoPickedInTheAlbumIsDecodedIntoTheFrame() throws Exception {
        MyTemplatePreviewActivity screen = open();
        pickPhoto(screen);
        ScalableView frame = find(screen.getWindow().getDecorView(), ScalableView.class);
        // The frame holds a decoded bitmap and keeps the path it came from.
        assertNotNull(((BitmapDrawable) frame.getDrawable()).getBitmap());
        assertEquals(new File(screen.getFilesDir(), "photo.png").getPath(), frame.getFilePath());
    }

    @Test
    public void thePhotoTurnsWithTheRotateBarAndEachTextFrameTakesTheTypedText() throws Exception {
        MyTemplatePreviewActivity screen = open();
        pickPhoto(screen);
        // the image-edit panel opened with the photo: its adjust tab, then the rotate bar turns the photo a quarter
        View adjustTab = screen.findViewById(IdResources.adjustTabButton);
        adjustTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        adjustTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.SeekBar) screen.findViewById(IdResources.rotateSeekBar))
                .setProgress(app.editor.EditState.rotate90Start + 5);
        // With the bar set 5 past rotate90Start, the photo must be turned by 90 degrees in either
        // direction, within half a degree.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90f, Math.abs(find(screen.getWindow().getDecorView(), ScalableView.class).getTotalRotation()), 0.5f);

        // The text tab, then a touch on the hint, selects the first text part; the toolbar's extra
        // button applies the typed text.
        screen.findViewById(IdResources.button_text_edit_button).performClick();
        screen.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((EditText) screen.findViewById(IdResources.edit_text_input_text)).setText("Taro Yamada");
        screen.findViewById(IdResources.text_toolbar_extra_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        app.model.TextFrameView frame = (app.model.TextFrameView) MyTemplatePreviewActivity.getTextParts(screen).get(0);
        assertEquals("Taro Yamada", frame.getEditText().getTextStyle().getFontFamily());
        assertEquals("Taro Yamada",
                ((TextView) screen.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint)).getText().toString());
        // The typed text counts as an edited item.
        assertTrue(screen.hasEditedItems(true));
    }

    @Test
    public void anEditedTemplateIsSavedNewestFirstThenDeleted() throws Exception {
        MyTemplatePreviewActivity screen = open();
        pickPhoto(screen);
        // The dialog is fetched before the adjust button is tapped; that button then shows the
        // save choice in it.
        InstaxControlDialog dialog = MyTemplatePreviewActivity.getAlertDialog(screen);
        screen.findViewById(IdResources.image_preview_image_adjust_button).performClick();
        dialog.findViewById(ViewIds.newSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // One saved entry, and the center strip shows one view whose id is the new template's
        // version.
        assertEquals(1, screen.templateMap2.size());
        LinearLayout strip = screen.findViewById(IdResources.my_template_page_center_frame);
        assertEquals(1, strip.getChildCount());
        assertEquals(screen.currentTemplate.getVersion(), strip.getChildAt(0).getId());

        // opened again, the saved template is laid out and no default list opens
        MyTemplatePreviewActivity again = open();
        // null: this time no default list request is made.
        assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
        assertEquals(screen.currentTemplate.getVersion(), again.currentTemplate.getVersion());

        // with no edits, the same button asks to delete the user template
        again.findViewById(IdResources.image_preview_image_adjust_button).performClick();
        // The delete button removes both the map entry and the view from the strip.
        MyTemplatePreviewActivity.getAlertDialog(again).findViewById(ViewIds.templateDeleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, again.templateMap2.size());
        assertEquals(0, ((LinearLayout) again.findViewById(IdResources.my_template_page_center_frame)).getChildCount());
    }

    @Test
    public void aThirtyFirstTemplateIsRefused() throws Exception {
        MyTemplatePreviewActivity screen = open();
        pickPhoto(screen);
        // Thirty keys, 1000 to 1029, all mapping to the current template, fill the map before the
        // save.
        for (int i = 0; i < 30; i++) {
            screen.templateMap2.put(1000 + i, screen.currentTemplate);
        }
        screen.findViewById(IdResources.image_preview_image_adjust_button).performClick();
        MyTemplatePreviewActivity.getAlertDialog(screen).findViewById(ViewIds.newSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes when the user folder is missing or empty, meaning the save wrote nothing.
        assertFalse(new File(screen.getFilesDir(), "mytemplate/user").exists()
                && new File(screen.getFilesDir(), "mytemplate/user").list().length > 0);
    }

    @Test
    public void aTextOfOnlyLineBreaksIsSelectedAgainWithAnEmptyHint() throws Exception {
        MyTemplatePreviewActivity screen = open();
        screen.findViewById(IdResources.button_text_edit_button).performClick();
        screen.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((EditText) screen.findViewById(IdResources.edit_text_input_text)).setText("\n");
        screen.findViewById(IdResources.text_toolbar_extra_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the text tab selects the part again
        screen.findViewById(IdResources.button_text_edit_button).performClick();
        // The hint shows empty text, not the line break.
        assertEquals("",
                ((TextView) screen.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint)).getText().toString());
    }

    /** A finger down and up: the print buttons act on the down, the up frees the one-button-at-a-time lock. */
    private static void touch(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The printer stand-in serving at the address the printer settings give, SP-3 saved as the printer. */
    private static Context serve(PrinterStandIn printer) {
        Thread server = new Thread(printer::serve);
        server.setDaemon(true);
        server.start();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The preference name and keys come from resources, and commit() writes them before the
        // screen reads them.
        context.getSharedPreferences(context.getString(StringResources.settingsPrefsName), 0).edit()
                .putString(context.getString(StringResources.printerIpKey), "127.0.0.1")
                .putString(context.getString(StringResources.printerPortKey), String.valueOf(printer.getPort()))
                .putString(context.getString(StringResources.printerModelKey), "SP-3").commit();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return context;
    }

    /** The screen opened on the printer's Wi-Fi with the printer stand-in, the app joined to it before. */
    private static MyTemplatePreviewActivity openConnected(PrinterStandIn printer) throws Exception {
        Context context = serve(printer);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This SSID matches the selected SSID set below, so the app sees itself joined to the
        // printer it chose.
        shadowOf(info).setSSID("INSTAX-00000001");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        WifiControl2.getInstance().setSelectedSsid("INSTAX-00000001");
        InstaxControl.getInstance().setHandler(new android.os.Handler(Looper.getMainLooper()));
        InstaxControl.getInstance().setTarget("127.0.0.1", printer.getPort());
        InstaxControl.getInstance().runMode(1);
        // Waits up to 3000 passes of 10 ms for initialization after the handler, target and
        // runMode(1) are set; the screen opens even if initialization never finishes.
        for (int i = 0; i < 3000 && !InstaxControl.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
        return open();
    }

    /** Runs the screen until the printed image is saved; returns the SP-3 print folder. */
    private static File awaitPrinted(MyTemplatePreviewActivity screen) throws Exception {
        // The print folder, named by the folderNameSp3 resource, sits under the app files dir.
        File printed = new File(app.editor.InstaxUtil.getAppFilesDir(screen), screen.getString(StringResources.folderNameSp3));
        // Up to 6000 passes, each sleeping 10 ms and advancing the looper by 100 ms, ending once
        // the folder holds a file.
        for (int i = 0; i < 6000 && !(printed.exists() && printed.list().length > 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return printed;
    }

    @Test
    public void theTemplateIsPrintedOnTheStandInAndKeptForReprint() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, "SP-3");
        try {
            MyTemplatePreviewActivity screen = openConnected(printer);
            pickPhoto(screen);
            // On a connected screen the save button prints, and exactly one file is kept.
            touch(screen.findViewById(ResourceIdsE.save_button));
            File printed = awaitPrinted(screen);
            assertEquals(1, printed.list().length);
        } finally {
            printer.close();
        }
    }

    @Test
    public void aPrintIsSentWhenNoPrinterModelIsSavedYet() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, "SP-3");
        try {
            MyTemplatePreviewActivity screen = openConnected(printer);
            pickPhoto(screen);
            // Removed after the photo is picked, so the print runs with no saved model.
            screen.getSharedPreferences(screen.getString(StringResources.settingsPrefsName), 0).edit()
                    .remove(screen.getString(StringResources.printerModelKey)).commit();
            touch(screen.findViewById(ResourceIdsE.save_button));
            assertEquals(1, awaitPrinted(screen).list().length);
        } finally {
            printer.close();
        }
    }

    /** The view, once checked to be one a user can tap: shown and on the screen. */
    private static View shown(View view) {
        // Fails the test when the view is hidden or has no visible area on screen.
        assertTrue(view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()));
        return view;
    }

    /**
     * Plays the phone while the screen searches for the printer's access point and joins it
     * (Robolectric plays the Wi-Fi): reports the scan, confirms the access point if asked, joins.
     */
    private static void join(Context context, MyTemplatePreviewActivity screen) throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.ConnectivityManager connectivity =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        View confirm = MyTemplatePreviewActivity.getAlertDialog(screen).findViewById(ViewIds.connectConfirmButton);
        // Counts the registered network callbacks, then waits for the screen to add one. Each pass
        // clicks confirm when it shows and rebroadcasts the scan results, for up to 2000 passes of
        // 10 ms.
        int requests = shadowOf(connectivity).getNetworkCallbacks().size();
        for (int i = 0; i < 2000 && shadowOf(connectivity).getNetworkCallbacks().size() == requests; i++) {
            if (confirm.isShown()) {
                confirm.performClick();
            }
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The joined network's info (supplicant state COMPLETED, a local address) is set before
        // the callback fires, so it is what the screen reads.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("INSTAX-00000002");
        shadowOf(joined).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(joined).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 2}));
        shadowOf(wifi).setConnectionInfo(joined);
        ArrayList<android.net.ConnectivityManager.NetworkCallback> callbacks =
                new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        // The newest callback is the one the screen just registered.
        android.net.ConnectivityManager.NetworkCallback callback = callbacks.get(callbacks.size() - 1);
        // The callback runs on its own thread, while the caller goes on running the main looper as
        // the screen reacts.
        new Thread(() -> callback.onAvailable(connectivity.getAllNetworks()[0])).start();
    }

    /** Taps the print control (shown), plays the join, and answers the print-end dialog as a user does. */
    private static void print(Context context, MyTemplatePreviewActivity screen, int control) throws Exception {
        touch(shown(screen.findViewById(control)));
        join(context, screen);
        View ok = MyTemplatePreviewActivity.getAlertDialog(screen).findViewById(ViewIds.printEndOkButton);
        // Up to 3000 passes, each advancing the looper by 100 ms, for the print-end OK button to
        // show; shown() fails the test if it never does.
        for (int i = 0; i < 3000 && !ok.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        shown(ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connect and print through the controls the screen shows: first on a screen that never
     * connected, then after typing a text, then on the screen opened again while the phone is
     * still on the printer's Wi-Fi. Each print is kept for reprint.
     */
    @Test
    public void printsFirstAfterATextEditAndOnReopeningOnThePrintersWifi() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, "SP-3");
        try {
            // serve() also saves SP-3 as the printer model.
            Context context = serve(printer);
            // no printer chosen yet in this run of the app
            WifiControl2.getInstance().setSelectedSsid(null);
            // The location permissions are granted before the search.
            shadowOf((android.app.Application) context).grantPermissions(
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            // A single scan result: the printer's access point, which join() later confirms.
            android.net.wifi.ScanResult access = new android.net.wifi.ScanResult();
            access.SSID = "INSTAX-00000002";
            shadowOf(wifi).setScanResults(java.util.Collections.singletonList(access));
            android.net.ConnectivityManager connectivity =
                    (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every network reports a Wi-Fi transport.
            android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            for (android.net.Network network : connectivity.getAllNetworks()) {
                shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            }
            MyTemplatePreviewActivity screen = open();
            pickPhoto(screen);
            // before a connection the print button is the only print control shown
            print(context, screen, ResourceIdsE.save_button);
            // Printed files go into this folder, and the first print leaves one.
            File printed = new File(InstaxUtil.getAppFilesDir(screen), screen.getString(StringResources.folderNameSp3));
            assertEquals(1, printed.list().length);
            boolean listed = false;
            // The printed file must appear among the photos of the first folder returned by
            // getFolderPhotos(screen, true).
            for (Object photo : ((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(screen, true).get(0)).photos) {
                listed |= ((app.album.Photo) photo).path.equals(printed.listFiles()[0].getPath());
            }
            assertTrue(listed);

            // a name typed in the text panel (its OK, then the panel's OK), then printed
            shown(screen.findViewById(IdResources.button_text_edit_button)).performClick();
            shown(screen.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint))
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ((EditText) shown(screen.findViewById(IdResources.edit_text_input_text))).setText("Taro Yamada");
            shown(screen.findViewById(IdResources.text_toolbar_extra_button)).performClick();
            View panel = shown(screen.findViewById(IdResources.my_template_preview_2_edittext_frame));
            // The down and up land on the panel's last pixel, at its bottom-right corner.
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() - 1, panel.getHeight() - 1, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, panel.getWidth() - 1, panel.getHeight() - 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // After the first print, the connect button is the print control.
            print(context, screen, ResourceIdsE.connect_button);
            assertEquals(2, printed.list().length);

            // back, the typed name discarded, and the screen opened again on the printer's Wi-Fi
            screen.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            shown(MyTemplatePreviewActivity.getAlertDialog(screen).findViewById(ViewIds.imageEditUndoOkButton)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            // Opened again while the phone is still on the printer's Wi-Fi.
            MyTemplatePreviewActivity again = open();
            View connect = again.findViewById(ResourceIdsE.connect_button);
            // the screen asks the printer for its state and offers its print control once the answer is in
            for (int i = 0; i < 3000 && !connect.isShown(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
            pickPhoto(again);
            print(context, again, ResourceIdsE.connect_button);
            assertEquals(3, printed.list().length);
        } finally {
            printer.close();
        }
    }

    @Test
    public void aPrinterOfAnotherPaperShapeSendsBackToTheMainMenu() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, "SP-2");
        try {
            MyTemplatePreviewActivity screen = openConnected(printer);
            // Up to 3000 passes of 10 ms for the single-button dialog to show.
            for (int i = 0; i < 3000 && !MyTemplatePreviewActivity.getSingleButtonDialog(screen).isShowing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(MyTemplatePreviewActivity.getSingleButtonDialog(screen).isShowing());
            // Cleared so the next started activity is the one the dialog button starts.
            shadowOf(screen).clearNextStartedActivities();
            MyTemplatePreviewActivity.getSingleButtonDialog(screen).findViewById(R.id.singleDialogButton).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            printer.close();
        }
    }

    @Test
    public void aPrinterGoneSilentShowsTheConnectionError() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, "SP-3");
        MyTemplatePreviewActivity screen = openConnected(printer);
        pickPhoto(screen);
        printer.close();
        touch(screen.findViewById(ResourceIdsE.save_button));
        ErrorDialogManager errors = MyTemplatePreviewActivity.getErrorDialogHelper(screen);
        // Up to 2000 passes, each advancing the looper by 100 ms, for the error dialog to show.
        for (int i = 0; i < 2000 && !errors.isDialogShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(errors.isDialogShowing());
        // After the error, printer info cannot be shown and the printer control is no longer
        // initialized.
        assertFalse(MyTemplatePreviewActivity.canShowPrinterInfo(screen));
        assertFalse(InstaxControl.getInstance().isInitialized());
    }
}
