package com.elsadex.instaxshare.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;

import Component.CustomImageButton;
import Component.PickerSettings;
import Component.TemplateSettings;
import app.editor.InstaxUtil;
import com.elsadex.instaxshare.InputActivity;
import com.elsadex.instaxshare.MainActivity;
import com.elsadex.instaxshare.R;
import com.elsadex.instaxshare.ScalableView;
import printerstub.PrinterStandIn;

/** The preview screen as the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The process is shared with other tests: no template folder that one of them loaded stays listed. */
    @Before
    public void forgetLoadedTemplateFolders() throws Exception {
        java.lang.reflect.Field folders = app.editor.TemplateUtil.class.getDeclaredField("folderTemplates");
        folders.setAccessible(true);
        folders.set(null, null);
    }

    /**
     * The previews the tests opened. When a test ends each is destroyed, as Android destroys a screen
     * left with back, so that no later test lays out an earlier preview's pager over the shared album.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<PreviewActivity>> opened = new java.util.ArrayList<>();

    /** The preview, started with the intent as Android starts it. */
    static PreviewActivity launch(Intent intent) {
        org.robolectric.android.controller.ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    @After
    public void destroyPreviews() {
        destroyLaunched();
    }

    static void destroyLaunched() {
        for (org.robolectric.android.controller.ActivityController<PreviewActivity> screen : opened) {
            screen.destroy();
        }
        opened.clear();
    }

    private File photo(String name) throws Exception {
        return photo(name, 0xFF3366CC);
    }

    private File photo(String name, int color) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the screen's messages (also delayed ones) until the condition holds, at most millis. */
    static void idleUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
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

    /** The template overlay that shows a template. */
    private static PickerSettings typedOverlay(View view) {
        if (view instanceof PickerSettings && ((PickerSettings) view).getTemplateType() != null) {
            return (PickerSettings) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PickerSettings found = typedOverlay(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog on screen that shows the view with this id. */
    static android.app.Dialog shownDialogWith(int id) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.findViewById(id);
            if (dialog.isShowing() && view != null && view.getVisibility() == View.VISIBLE) {
                return dialog;
            }
        }
        return null;
    }

    /** As CameraPreviwActivity starts it after a shot. */
    private PreviewActivity fromCamera() throws Exception {
        // the filter data folder that InitActivity unpacks at start
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
        intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.key_screen_mode), InstaxUtil.ScreenId.CAMERA.value);
        intent.putExtra("CameraDataPath", photo("shot.jpg").getPath());
        PreviewActivity activity = launch(intent);
        idleUntil(() -> find(activity.findViewById(R.id.filmFrame), ScalableView.class).getVisibility() == View.VISIBLE, 20000);
        return activity;
    }

    @Test
    public void cameraShotIsShown() throws Exception {
        PreviewActivity activity = fromCamera();
        ScalableView view = find(activity.findViewById(R.id.filmFrame), ScalableView.class);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
    }

    /** The printer stand-in, found at the address the printer settings give (127.0.0.1 and its port). */
    private PrinterStandIn startPrinter() throws Exception {
        return startPrinter(10, 0x0200);
    }

    /** The same, holding films and running firmwareVersion at the start. */
    private PrinterStandIn startPrinter(int films, int firmwareVersion) throws Exception {
        return startPrinter(InstaxUtil.PrinterModel.PRINTER_MODEL_SP2.getModelName(), films, firmwareVersion);
    }

    /** The printer stand-in of this model, at the address the printer settings give; the app is set to the same model. */
    static PrinterStandIn startPrinter(String model, int films, int firmwareVersion) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0, model, films, firmwareVersion);
        Thread server = new Thread(printer::serve);
        server.setDaemon(true);
        server.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.settingsPrefsName), 0).edit()
                .putString(app.getString(R.string.printerIpKey), "127.0.0.1")
                .putString(app.getString(R.string.printerPortKey), String.valueOf(printer.getPort()))
                .putString(app.getString(R.string.prefKeyPrinterModel), model).commit();
        return printer;
    }

    /**
     * Connect & print as the user starts it: the phone finds the printer's access point and, once
     * the user confirms it (an access point joined before is joined again without asking), joins it
     * (Robolectric plays the phone's Wi-Fi).
     */
    static void connect(PreviewActivity activity) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult access = new ScanResult();
        access.SSID = "INSTAX-12345678";
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(access));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        }
        java.util.Set<ConnectivityManager.NetworkCallback> before = new java.util.HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        java.util.function.BooleanSupplier joining = () -> !before.containsAll(shadowOf(connectivity).getNetworkCallbacks());

        tap(activity.findViewById(R.id.connectPrintButton));
        // a limited edition chosen first asks how many copies to print; yes starts the search
        if (shownDialogWith(R.id.filmCountLayout) != null) {
            shownDialogWith(R.id.filmCountLayout).findViewById(R.id.printCountYesButton).performClick();
        }
        // the phone reports its scan (again until the search listens)
        idleUntil(() -> {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return shownDialogWith(R.id.connectConfirmLayout) != null || joining.getAsBoolean();
        }, 20000);
        if (shownDialogWith(R.id.connectConfirmLayout) != null) {
            shownDialogWith(R.id.connectConfirmLayout).findViewById(R.id.connectConfirmButton).performClick();
            idleUntil(joining, 20000);
        }
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("INSTAX-12345678");
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(joined).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 2}));
        shadowOf(wifi).setConnectionInfo(joined);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (!before.contains(callback)) {
                new Thread(() -> callback.onAvailable(connectivity.getAllNetworks()[0])).start();
            }
        }
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Once connected the print button sends the photo; it is printed, saved and registered for reprint. */
    @Test
    public void connectAndPrintSendsThePhotoToThePrinterAndSavesIt() throws Exception {
        PrinterStandIn printer = startPrinter();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PreviewActivity activity = fromCamera();
        connect(activity);
        // connected: the screen offers the print button, which sends the photo
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(activity.findViewById(R.id.printButton));
        android.app.Application app = RuntimeEnvironment.getApplication();
        File folder = new File(InstaxUtil.getAppFilesDir(app), app.getString(R.string.defaultFolderName));
        File thumbnails = new File(InstaxUtil.getAppFilesDir(app), app.getString(R.string.thumbnailDir));
        idleUntil(() -> thumbnails.list() != null && thumbnails.list().length > 0, 30000);
        printer.close();
        // the printed picture and its thumbnail are kept for the reprint list
        assertEquals(1, folder.list().length);
        assertTrue(folder.list()[0].matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(folder.list()[0], thumbnails.list()[0]);

        // the printer-info dialog names the printer and the access point
        activity.findViewById(R.id.printerInfoButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        android.app.Dialog info = shownDialogWith(R.id.printerName);
        assertEquals("SP-2", ((TextView) info.findViewById(R.id.printerName)).getText().toString());
        assertEquals("INSTAX-12345678", ((TextView) info.findViewById(R.id.printerDetail)).getText().toString());
    }

    /** The reprint switch on its settings screen, flipped and saved with OK. */
    private static void flipReprintSwitch() {
        com.elsadex.instaxshare.settingandinfo.SettingPrinterReprintActivity screen = Robolectric.buildActivity(
                com.elsadex.instaxshare.settingandinfo.SettingPrinterReprintActivity.class).setup().get();
        screen.findViewById(R.id.reprintToggle).performClick();
        tap(screen.findViewById(R.id.reprintOkButton));
        assertTrue(screen.isFinishing());
    }

    /** Reprint switched off, the printer is told not to keep the print; switched on again, it is not. */
    @Test
    public void theReprintSwitchTellsThePrinterWhetherToKeepThePrint() throws Exception {
        PrinterStandIn printer = startPrinter();
        PreviewActivity activity = readyToPrint();
        flipReprintSwitch();
        tap(activity.findViewById(R.id.printButton));
        idleUntil(() -> shownDialogWith(R.id.printEndLayout) != null, 30000);
        assertEquals(activity.getString(R.string.sendOptionNoBorder), printer.getImageOptions());
        shownDialogWith(R.id.printEndLayout).findViewById(R.id.printEndOkButton).performClick();
        flipReprintSwitch();
        rejoin(activity);
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(activity.findViewById(R.id.printButton));
        idleUntil(() -> printer.getImageOptions() == null && shownDialogWith(R.id.printEndLayout) != null, 30000);
        printer.close();
        assertEquals(null, printer.getImageOptions());
    }

    /** A printer that another phone holds locked refuses the print: the error says it is in use, and the photo no longer shows as being sent. */
    @Test
    public void aPrinterLockedByAnotherPhoneRefusesThePrint() throws Exception {
        PrinterStandIn printer = startPrinter();
        firmware.InstaxPrinter other = new firmware.InstaxPrinter();
        other.initialize("127.0.0.1", printer.getPort(), -1, null);
        other.lock();
        PreviewActivity activity = fromCamera();
        connect(activity);
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(activity.findViewById(R.id.printButton));
        String inUse = activity.getString(R.string.otherUsedMessage);
        idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && inUse.equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000);
        printer.close();
        assertEquals(inUse, shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sendingLayout).getVisibility());
    }

    /** As the album opens it on the second of three photos: the pager holds all three and shows the tapped one. */
    @Test
    public void albumPhotosArePagedFromTheTappedOne() throws Exception {
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        PreviewActivity activity = fromAlbum(colors, 1);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.preview_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(colors[1], shownColor(activity));
        // what the user sees: the pager, in place of the film, shows the photo on its current page
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(colors[1], pageColor(activity));
    }

    /** The pure colour nearest the middle of the photo on screen, 0 while none is shown. */
    private static int shownColor(PreviewActivity activity) {
        return middleColor(find(activity.findViewById(R.id.filmFrame), ScalableView.class));
    }

    /** The same on the pager's current page, which shows the preview of the album's photos. */
    private static int pageColor(PreviewActivity activity) {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.preview_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            app.model.PreviewImageView page = (app.model.PreviewImageView) pager.getChildAt(i);
            if (page.getSelectedIndex() == pager.getCurrentItem()) {
                return middleColor(find(page, android.widget.ImageView.class));
            }
        }
        return 0;
    }

    private static int middleColor(android.widget.ImageView view) {
        if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return 0xFF000000 | ((pixel & 0x800000) != 0 ? 0xFF0000 : 0) | ((pixel & 0x8000) != 0 ? 0xFF00 : 0) | ((pixel & 0x80) != 0 ? 0xFF : 0);
    }

    @Test
    public void backReturnsToTheMainMenu() throws Exception {
        PreviewActivity activity = fromCamera();
        activity.onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** The template groups are offered as buttons; a tap lists the group's templates, a tap on one shows it. */
    @Test
    public void groupAndTemplateAreChosen() throws Exception {
        PreviewActivity activity = fromCamera();
        ViewGroup groups = activity.findViewById(R.id.thumbnailLayoutId);
        assertTrue(groups.getChildCount() > 0);
        View all = groups.findViewById(1);
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 0, 5000);
        View template = templates.findViewById(2);
        template.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        template.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> typedOverlay(root) != null, 10000);
        PickerSettings overlay = typedOverlay(root);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(TemplateSettings.TemplateType.TEMPLATE_TEXT01, overlay.getTemplateType());
    }

    /** The edit button opens the edit panel over the photo under the edit title; back closes it and keeps the screen. */
    @Test
    public void editButtonOpensTheEditPanelAndBackClosesIt() throws Exception {
        PreviewActivity activity = fromCamera();
        tap(activity.findViewById(R.id.editButton));
        idleUntil(() -> false, 1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editPanel).getVisibility());
        assertEquals(app.editor.EditState.EditorMode.EDIT_MODE, app.editor.EditState.getMode());
        activity.onBackPressed();
        idleUntil(() -> false, 1000);
        assertEquals(app.editor.EditState.EditorMode.PREVIEW_MODE, app.editor.EditState.getMode());
        assertFalse(activity.isFinishing());
    }

    /** In edit mode a tap on the template's text opens InputActivity (529); its result is the template's text. */
    @Test
    public void templateTextIsTypedInInputActivity() throws Exception {
        PreviewActivity activity = fromCamera();
        tap(((ViewGroup) activity.findViewById(R.id.thumbnailLayoutId)).findViewById(1));
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 0, 5000);
        tap(templates.findViewById(2));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> typedOverlay(root) != null, 10000);
        tap(activity.findViewById(R.id.editButton));
        idleUntil(() -> false, 1000);
        PickerSettings overlay = typedOverlay(root);

        TextView text = clickableText(overlay);
        text.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult input = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InputActivity.class.getName(), input.intent.getComponent().getClassName());
        assertEquals(529, input.requestCode);
        shadowOf(activity).receiveResult(input.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("contents", "Hello"));
        idleUntil(() -> false, 500);
        assertTrue("Hello".equals(overlay.getTitleText()) || "Hello".equals(overlay.getCommentText()));
    }

    // == pager ==

    /** As the album opens it on the tapped one of its photos. */
    private PreviewActivity fromAlbum(int[] colors, int tapped) throws Exception {
        File[] photos = new File[colors.length];
        for (int i = 0; i < colors.length; i++) {
            photos[i] = photo("p" + i + ".jpg", colors[i]);
        }
        PreviewActivity activity = launchFromAlbum(photos, tapped);
        // the photo is shown and its automatic filter has been applied
        idleUntil(() -> shownColor(activity) == colors[tapped]
                && ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing), 20000);
        return activity;
    }

    /** The preview, started as the album starts it on the tapped one of the phone's photos (the album holds them as one folder). */
    static PreviewActivity launchFromAlbum(File[] photos, int tapped) {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        app.album.PhotoFolder folder = new app.album.PhotoFolder();
        for (File file : photos) {
            app.album.Photo photo = new app.album.Photo();
            photo.path = file.getPath();
            folder.photos.add(photo);
        }
        app.album.PhotoAlbumManager album = app.album.PhotoAlbumManager.getInstance();
        album.setSource(InstaxUtil.PhotoGroup.GROUP_SMART_PHONE);
        album.setItems(new java.util.ArrayList<>(java.util.Collections.singletonList(folder)));
        android.app.Application app = RuntimeEnvironment.getApplication();
        return launch(new Intent(app, PreviewActivity.class)
                .putExtra(app.getString(R.string.photo_album_grid_position), InstaxUtil.ScreenId.GALLERY.value)
                .putExtra(app.getString(R.string.photo_album_hash_tag), tapped));
    }

    /** A finger drags the pager from right to left across most of its width. */
    private static void swipeLeft(View pager) {
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        long time = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, from - step * pager.getWidth() * 0.08f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
    }

    /** Album photos get their automatic filter at load; a swipe still pages to the next photo. */
    @Test
    public void aSwipeShowsTheNextAlbumPhoto() throws Exception {
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        PreviewActivity activity = fromAlbum(colors, 0);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.preview_pager);
        swipeLeft(pager);
        idleUntil(() -> {
            // the screen draws its frames, which move the pager's settling scroll on
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            return shownColor(activity) == colors[1];
        }, 10000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(colors[1], shownColor(activity));
        assertEquals(colors[1], pageColor(activity));
    }

    /** The pair tab's films on an album photo, then the standard template from its list: the films leave and the page shows the photo again. */
    @Test
    public void theStandardTemplateAfterThePairShowsTheAlbumPhotoAgain() throws Exception {
        int[] colors = {0xFFFF0000};
        PreviewActivity activity = fromAlbum(colors, 0);
        tap(activity.findViewById(R.id.thirdTabButton));
        View root = activity.getWindow().getDecorView();
        // the page shows the two films instead of the photo alone
        idleUntil(() -> find(root, Component.TemplateKumiView.class) != null && pageColor(activity) != colors[0], 10000);
        tap(find(((ViewGroup) activity.findViewById(R.id.template_list)).getChildAt(0), CustomImageButton.class));
        idleUntil(() -> pageColor(activity) == colors[0], 5000);
        assertEquals(null, find(root, Component.TemplateKumiView.class));
        assertEquals(colors[0], pageColor(activity));
    }

    /** Another app shares a photo (and, as a combi launch, its own picture): the screen that takes the share shows it. */
    @Test
    public void aPhotoSharedByAnotherAppIsShown() throws Exception {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.net.Uri stream = android.net.Uri.parse("content://other.gallery/images/7");
        shadowOf(app.getContentResolver()).registerInputStream(stream, new java.io.FileInputStream(photo("shared.jpg", 0xFF00FF00)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream)
                .putExtra(app.getString(R.string.key_affiliate_package), "other.gallery")
                .putExtra(app.getString(R.string.key_image_bitmap), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        android.content.pm.ResolveInfo taker = app.getPackageManager().resolveActivity(send, 0);
        assertEquals(PreviewActivity.class.getName(), taker.activityInfo.name);
        PreviewActivity activity = launch(send.setClassName(app, taker.activityInfo.name));
        idleUntil(() -> shownColor(activity) == 0xFF00FF00, 20000);
        assertEquals(0xFF00FF00, shownColor(activity));
    }

    /** Another app shares a photo while a preview is open: the second screen says so and closes with back, the first one stays. */
    @Test
    public void aSecondPreviewSaysOneIsOpenAndCloses() throws Exception {
        PreviewActivity first = fromCamera();
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.net.Uri stream = android.net.Uri.parse("content://other.gallery/images/8");
        shadowOf(app.getContentResolver()).registerInputStream(stream, new java.io.FileInputStream(photo("shared.jpg")));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream).setClass(app, PreviewActivity.class);
        org.robolectric.android.controller.ActivityController<PreviewActivity> second = Robolectric.buildActivity(PreviewActivity.class, send).setup();
        assertTrue(alertShows(app.getString(R.string.previewExecutingMessage)));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        second.windowFocusChanged(true);
        second.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        assertFalse(first.isFinishing());
        assertTrue(((com.elsadex.instaxshare.InstaxShareAppication) app).isArmed());
    }

    /** The main menu resumes an interrupted print (its message 101): the screen shows the kept image in resume mode. */
    @Test
    public void theMainMenuResumesAnInterruptedPrint() throws Exception {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application context = RuntimeEnvironment.getApplication();
        // what the screen kept when the print was interrupted (saveTemplateToPreferences)
        context.getSharedPreferences(context.getString(R.string.pref_name_settings), 0).edit()
                .putString(context.getString(R.string.imagePathKey), photo("kept.jpg", 0xFF0000FF).getPath())
                .putInt(context.getString(R.string.nowPrintCountKey), 1)
                .putInt(context.getString(R.string.printCountKey), 3).commit();
        Intent intent = new Intent(context, PreviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("resume", true);
        PreviewActivity activity = launch(intent);
        idleUntil(() -> shownColor(activity) == 0xFF0000FF, 20000);
        assertEquals(0xFF0000FF, shownColor(activity));
        assertEquals(app.editor.EditState.EditorMode.RESUME_MODE, app.editor.EditState.getMode());
        // the resume overlay shows the prints made so far and the total
        assertEquals("1,3", find(activity.getWindow().getDecorView(), PickerSettings.class).getCountText());
    }

    /** A share while an interrupted print is kept offers to restart it; declining forgets the kept print. */
    @Test
    public void aShareDecliningTheKeptPrintForgetsIt() throws Exception {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application context = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_name_settings), 0);
        settings.edit().putString(context.getString(R.string.imagePathKey), photo("kept.jpg", 0xFF0000FF).getPath()).commit();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(photo("shared.jpg", 0xFF00FF00)))
                .setClass(context, PreviewActivity.class);
        PreviewActivity activity = launch(send);
        android.app.Dialog restart = shownDialogWith(R.id.printRestartLayout);
        assertNotNull(restart);
        restart.findViewById(R.id.printRestartCancelButton).performClick();
        idleUntil(() -> shownColor(activity) == 0xFF00FF00, 20000);
        assertFalse(settings.contains(context.getString(R.string.imagePathKey)));
        assertEquals(0xFF00FF00, shownColor(activity));
    }

    /** A print opened from the reprint list is shown; in reprint mode it can be deleted, and the screen closes with the last one. */
    @Test
    public void aReprintIsShownAndCanBeDeleted() throws Exception {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application context = RuntimeEnvironment.getApplication();
        // this test's two prints are the only ones kept for reprint, registered as printing registers them
        for (Object kept : ((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(context, false).get(0)).photos) {
            InstaxUtil.deleteThumbnails(context, ((app.album.Photo) kept).path);
        }
        new File(tmp.getRoot(), context.getString(R.string.defaultFolderName)).mkdirs();
        File printed = photo(context.getString(R.string.defaultFolderName) + "/20240102_030405.jpg", 0xFFFF00FF);
        File thumbnail = photo("thumbnail.jpg", 0xFFFF00FF);
        InstaxUtil.getDbLong(context, printed.getPath(), thumbnail.getPath());
        File other = photo(context.getString(R.string.defaultFolderName) + "/20240103_030405.jpg", 0xFF00FFFF);
        InstaxUtil.getDbLong(context, other.getPath(), photo("thumbnail2.jpg", 0xFF00FFFF).getPath());

        // as the main menu opens the list, and the list the preview of the tapped print
        Intent list = new Intent(context, com.elsadex.instaxshare.thumbnaillist.ReprintListActivity.class)
                .putExtra(context.getString(R.string.print_execute_mode_key), InstaxUtil.ScreenId.REPRINT.value);
        android.app.Activity reprints = Robolectric.buildActivity(com.elsadex.instaxshare.thumbnaillist.ReprintListActivity.class, list).setup().get();
        android.widget.GridView grid = reprints.findViewById(R.id.gridView);
        idleUntil(() -> grid.getAdapter() != null, 10000);
        // the header row comes first
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(reprints).getNextStartedActivityForResult();
        assertEquals(999, open.requestCode);
        PreviewActivity activity = launch(open.intent);
        idleUntil(() -> shownColor(activity) != 0, 20000);
        int shown = shownColor(activity);
        File shownFile = shown == 0xFFFF00FF ? printed : other;

        activity.findViewById(R.id.deleteButton).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shownFile.exists());
        assertEquals(1, ((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(context, false).get(0)).photos.size());
        // the other print is left to view, so the screen stays
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.deleteButton).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printed.exists());
        assertFalse(other.exists());
        assertTrue(((app.album.PhotoFolder) InstaxUtil.getFolderPhotos(context, false).get(0)).photos.isEmpty());
        assertTrue(activity.isFinishing());
    }

    // == filmout ==

    /** The error dialog on screen shows this message. */
    private static boolean alertShows(String text) {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && text.equals(shadowOf(dialog).getMessage().toString());
    }

    /** A printer with no film: connecting to print shows the film-empty error. */
    @Test
    public void aPrinterWithNoFilmShowsTheFilmEmptyError() throws Exception {
        PrinterStandIn printer = startPrinter(0, 0x0200);
        PreviewActivity activity = fromCamera();
        connect(activity);
        String empty = activity.getString(R.string.filmEmptyMessage);
        idleUntil(() -> alertShows(empty), 30000);
        printer.close();
        assertTrue(alertShows(empty));
    }

    /**
     * Another app hands a photo with its picture and the picture's address; the last film printed,
     * closing the print-end dialog opens the film-exchange screen, which shows that picture.
     */
    @Test
    public void theLastFilmPrintedOpensTheFilmExchangeScreen() throws Exception {
        PrinterStandIn printer = startPrinter(1, 0x0200);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Intent linked = new Intent(app, PreviewActivity.class)
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(photo("shared.jpg")))
                .putExtra(app.getString(R.string.key_image_bitmap), picture)
                .putExtra(app.getString(R.string.key_img_src_path), "content://linked/picture.jpg");
        PreviewActivity activity = launch(linked);
        idleUntil(() -> find(activity.findViewById(R.id.filmFrame), ScalableView.class).getVisibility() == View.VISIBLE, 20000);
        connect(activity);
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(activity.findViewById(R.id.printButton));
        idleUntil(() -> shownDialogWith(R.id.printEndOkButton) != null, 30000);
        // the dialog shows when the print ends; the user closes it once the printer has reported no film left
        java.lang.reflect.Field status = PreviewActivity.class.getDeclaredField("printerInfo");
        status.setAccessible(true);
        idleUntil(() -> {
            try {
                return ((firmware.PrinterStatus) status.get(activity)).sent == 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 30000);
        printer.close();
        shownDialogWith(R.id.printEndOkButton).findViewById(R.id.printEndOkButton).performClick();
        idleUntil(() -> false, 500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.elsadex.instaxshare.FilmExchangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("content://linked/picture.jpg", next.getStringExtra(app.getString(R.string.photoUrl)));
        android.app.Activity exchange = Robolectric.buildActivity(com.elsadex.instaxshare.FilmExchangeActivity.class, next).setup().get();
        idleUntil(() -> false, 200);
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) exchange.findViewById(R.id.filmExchangeImage)).getDrawable();
        assertEquals(40, ((BitmapDrawable) shown).getBitmap().getWidth());
    }

    /** An Instagram photo that the preview downloaded is registered when the screen pauses. */
    @Test
    public void aDownloadedPhotoIsRegisteredAtPause() throws Exception {
        new File(RuntimeEnvironment.getApplication().getDir("temp", 0), "data").mkdirs();
        android.app.Application application = RuntimeEnvironment.getApplication();
        app.album.PhotoFolder folder = new app.album.PhotoFolder();
        app.album.Photo photo = new app.album.Photo();
        photo.url = "https://photos.example/album/p0.jpg";
        folder.photos.add(photo);
        // downloaded before: the preview takes the file that is there
        File dir = new File(InstaxUtil.getAppFilesDir(application), application.getString(R.string.thumbnailFolder));
        dir.mkdirs();
        File downloaded = new File(dir, InstaxUtil.buildFileName(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM, null, photo.url));
        java.nio.file.Files.copy(photo("p0.jpg").toPath(), downloaded.toPath());
        app.album.PhotoAlbumManager album = app.album.PhotoAlbumManager.getInstance();
        album.setSource(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM);
        album.setItems(new java.util.ArrayList<>(java.util.Collections.singletonList(folder)));
        Intent intent = new Intent(application, PreviewActivity.class)
                .putExtra(application.getString(R.string.photo_album_grid_position), InstaxUtil.ScreenId.INSTAGRAM.value)
                .putExtra("selectedGroup", InstaxUtil.PhotoGroup.GROUP_INSTAGRAM)
                .putExtra(application.getString(R.string.photo_album_hash_tag), 0);
        org.robolectric.android.controller.ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        opened.add(screen);
        idleUntil(() -> shownColor(screen.get()) != 0, 20000);
        screen.pause();
        assertTrue(application.getSharedPreferences(application.getString(R.string.registeredFilesPrefsName), 0)
                .getAll().containsValue(downloaded.getPath()));
    }

    /** A printer whose firmware is older than the app's forced-update version: connecting opens the firmware update (543). */
    @Test
    public void anOutdatedPrinterFirmwareOpensTheFirmwareUpdate() throws Exception {
        PrinterStandIn printer = startPrinter(10, 0x0050);
        PreviewActivity activity = fromCamera();
        connect(activity);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000);
        printer.close();
        org.robolectric.shadows.ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity.class.getName(),
                update.intent.getComponent().getClassName());
        assertEquals(543, update.requestCode);
        assertEquals(0x0050, update.intent.getIntExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), 0));
        // a forced update: the screen offers neither its update nor its back button
        android.app.Activity firmware = Robolectric.buildActivity(
                com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity.class, update.intent).setup().get();
        assertFalse(firmware.findViewById(R.id.fwBackButton).isEnabled());
    }

    /**
     * The password dialog's settings button opens the password screen (103); the password changed
     * there, the preview reads the printer again with it.
     */
    @Test
    public void thePasswordScreenIsOpenedFromThePasswordDialog() throws Exception {
        PrinterStandIn printer = startPrinter();
        firmware.InstaxPrinter owner = new firmware.InstaxPrinter();
        owner.initialize("127.0.0.1", printer.getPort(), -1, null);
        owner.changePassword(-1, 1234);
        PreviewActivity activity = fromCamera();
        connect(activity);
        idleUntil(() -> shownDialogWith(R.id.passwordLayout) != null, 30000);
        shownDialogWith(R.id.passwordLayout).findViewById(R.id.passwordSettingButton).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity.class.getName(),
                settings.intent.getComponent().getClassName());
        assertEquals(103, settings.requestCode);

        com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity screen =
                Robolectric.buildActivity(com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity.class, settings.intent).setup().get();
        ((android.widget.EditText) screen.findViewById(R.id.currentPasswordEdit)).setText("1234");
        ((android.widget.EditText) screen.findViewById(R.id.newPasswordEdit)).setText("5678");
        ((android.widget.EditText) screen.findViewById(R.id.confirmPasswordEdit)).setText("5678");
        tap(screen.findViewById(R.id.passwordOkButton));
        idleUntil(screen::isFinishing, 10000);
        assertEquals(null, activity.findViewById(R.id.cancelButton).getAnimation());
        shadowOf(activity).receiveResult(settings.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // back on the preview, the printer is read again with the new password: ready to print
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 20000);
        printer.close();
        assertNotNull(activity.findViewById(R.id.cancelButton).getAnimation());
    }

    // == split ==

    /** The split tab lists the split templates; the last one (four frames) is chosen and, in edit mode, its fourth frame's photo button tapped. */
    private View tapTheFourthSplitFrame(PreviewActivity activity) {
        tap(activity.findViewById(R.id.secondTabButton));
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 0, 5000);
        // the standard template and the seven split ones are listed (a divider between two buttons)
        assertEquals(15, templates.getChildCount());
        tap(find(templates.getChildAt(14), Component.CustomImageButton.class));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> find(root, Component.TemplateBunkatsuView.class) != null
                && find(root, Component.TemplateBunkatsuView.class).getChildCount() == 4, 10000);
        tap(activity.findViewById(R.id.editButton));
        idleUntil(() -> false, 1000);
        View frame = find(root, Component.TemplateBunkatsuView.class).getChildAt(3);
        tap(frame.findViewById(R.id.photoButton));
        return frame;
    }

    /** Waits for the frame to show a photo of the given pure colour (0x80 per channel) and checks it. */
    private static void assertFrameShows(View frame, int color) {
        ScalableView shown = find(frame, ScalableView.class);
        java.util.function.IntSupplier middle = () -> {
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0x808080;
        };
        idleUntil(() -> middle.getAsInt() == color, 10000);
        assertEquals(color, middle.getAsInt());
    }

    /** A split frame's photo button opens the album (536); the photo picked on the phone shows in that frame. */
    @Test
    public void aSplitFrameShowsThePhotoPickedInTheAlbum() throws Exception {
        PreviewActivity activity = fromCamera();
        View frame = tapTheFourthSplitFrame(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(536, album.requestCode);
        assertEquals(3, album.intent.getIntExtra("BunkatsuTemplateIndex", -1));
        // as the album returns a photo of the phone for a frame
        Intent picked = new Intent().putExtra("GroupByDateGridPosition", 0)
                .putExtra("selectedGroup", InstaxUtil.PhotoGroup.GROUP_SMART_PHONE)
                .putExtra("BunkatsuTemplateIndex", 3)
                .putExtra("BunkatsuImagePath", photo("picked.jpg", 0xFFFF0000).getPath());
        shadowOf(activity).receiveResult(album.intent, android.app.Activity.RESULT_OK, picked);
        assertFrameShows(frame, 0x800000);
    }

    /** A photo picked from a social network's album is fetched by the album manager (501) and shows in the tapped frame. */
    @Test
    public void aSplitFrameShowsASocialNetworkPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.album.Photo photo = new app.album.Photo();
        photo.url = "http://127.0.0.1/albums/green.jpg";
        photo.folderName = "Trip";
        app.album.PhotoFolder folder = new app.album.PhotoFolder();
        folder.photos.add(photo);
        app.album.PhotoAlbumManager album = app.album.PhotoAlbumManager.getInstance();
        album.removeSource(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM);
        album.addGroupFor(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM, folder);
        // fetched before: the album manager takes it from its folder
        File fetched = new File(new File(InstaxUtil.getAppFilesDir(context), context.getString(R.string.thumbnailFolder)),
                InstaxUtil.buildFileName(InstaxUtil.PhotoGroup.GROUP_INSTAGRAM, null, photo.url));
        fetched.getParentFile().mkdirs();
        java.nio.file.Files.copy(photo("green.jpg", 0xFF00FF00).toPath(), fetched.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        PreviewActivity activity = fromCamera();
        View frame = tapTheFourthSplitFrame(activity);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // as the album returns a photo of a social network for a frame
        Intent picked = new Intent().putExtra("GroupByDateGridPosition", 0)
                .putExtra("selectedGroup", InstaxUtil.PhotoGroup.GROUP_INSTAGRAM)
                .putExtra(context.getString(R.string.photo_album_grid_position), InstaxUtil.ScreenId.INSTAGRAM.value)
                .putExtra(context.getString(R.string.photo_album_hash_tag), 0)
                .putExtra("BunkatsuTemplateIndex", 3);
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, picked);
        assertFrameShows(frame, 0x008000);
    }

    /** The pair tab shows the first pair template: two films, each with the photo turned upright for the film. */
    @Test
    public void thePairTabShowsThePhotoOnTwoFilms() throws Exception {
        PreviewActivity activity = fromCamera();
        tap(activity.findViewById(R.id.thirdTabButton));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> find(root, Component.TemplateKumiView.class) != null
                && find(root, Component.TemplateKumiView.class).getSecondFilmImageView().getDrawable() instanceof BitmapDrawable, 10000);
        Component.TemplateKumiView pair = find(root, Component.TemplateKumiView.class);
        // the 300x400 shot, turned a quarter
        for (ScalableView film : new ScalableView[]{pair.getFirstFilmImageView(), pair.getSecondFilmImageView()}) {
            Bitmap bitmap = ((BitmapDrawable) film.getDrawable()).getBitmap();
            assertEquals(400, bitmap.getWidth());
            assertEquals(300, bitmap.getHeight());
        }
    }

    // == edit ==

    private static app.editor.EditState editState(PreviewActivity activity) throws Exception {
        java.lang.reflect.Field field = PreviewActivity.class.getDeclaredField("appController");
        field.setAccessible(true);
        return (app.editor.EditState) field.get(activity);
    }

    /** The photo being edited. */
    private static ScalableView editedPhoto(PreviewActivity activity) {
        return find(activity.getWindow().getDecorView(), ScalableView.class);
    }

    /** The colour shown at the middle of the photo: its pixel through the colour filter it is drawn with. */
    private static int[] shownRgb(ScalableView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        float[] rgba = {android.graphics.Color.red(pixel), android.graphics.Color.green(pixel), android.graphics.Color.blue(pixel), android.graphics.Color.alpha(pixel)};
        android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
        if (view.getDrawable().getColorFilter() instanceof android.graphics.ColorMatrixColorFilter) {
            ((android.graphics.ColorMatrixColorFilter) view.getDrawable().getColorFilter()).getColorMatrix(matrix);
        }
        float[] m = matrix.getArray();
        int[] shown = new int[3];
        for (int row = 0; row < 3; row++) {
            float value = m[row * 5 + 4];
            for (int column = 0; column < 4; column++) {
                value += m[row * 5 + column] * rgba[column];
            }
            shown[row] = Math.round(Math.max(0, Math.min(255, value)));
        }
        return shown;
    }

    /** A camera shot with the edit panel open on one of its tabs. */
    private PreviewActivity editing(int tab) throws Exception {
        PreviewActivity activity = fromCamera();
        tap(activity.findViewById(R.id.editButton));
        tap(activity.findViewById(tab));
        idleUntil(() -> false, 300);
        return activity;
    }

    /**
     * A camera shot gets the automatic (intelligent) filter. In the edit panel a colour filter
     * (monotone) greys the shown photo; a filter of the enhancement engine (soft focus) shows the
     * engine's picture, in colour again.
     */
    @Test
    public void filterButtonsChangeTheShownPhoto() throws Exception {
        PreviewActivity activity = editing(R.id.filterTabButton);
        app.editor.EditState state = editState(activity);
        assertEquals(app.model.FilterType.QUALITY_SP2, state.getQuaternaryType());
        ScalableView photo = editedPhoto(activity);

        activity.findViewById(app.model.FilterType.MONOTONE.getValue()).performClick();
        idleUntil(() -> state.getQuaternaryType() == app.model.FilterType.MONOTONE, 5000);
        int[] grey = shownRgb(photo);
        assertTrue(grey[0] == grey[1] && grey[1] == grey[2]);

        activity.findViewById(app.model.FilterType.CHEKI.getValue()).performClick();
        idleUntil(() -> shownRgb(photo)[2] > shownRgb(photo)[0] + 100, 10000);
        assertEquals(app.model.FilterType.CHEKI, state.getQuaternaryType());
        assertEquals(app.model.FilterType.CHEKI.getValue(), state.getHistoryCurrent());
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap() != photo.getOriginalBmp());
    }

    /** Save keeps the chosen filter on the preview; a second edit left through the discard confirmation goes back to it. */
    @Test
    public void savedFilterStaysAndADiscardedOneGoesBack() throws Exception {
        PreviewActivity activity = editing(R.id.filterTabButton);
        app.editor.EditState state = editState(activity);
        ScalableView photo = editedPhoto(activity);
        activity.findViewById(app.model.FilterType.MONOTONE.getValue()).performClick();
        idleUntil(() -> state.getQuaternaryType() == app.model.FilterType.MONOTONE, 5000);
        activity.findViewById(R.id.saveButton).performClick();
        idleUntil(() -> app.editor.EditState.getMode() == app.editor.EditState.EditorMode.PREVIEW_MODE, 3000);
        int[] grey = shownRgb(photo);
        assertEquals(app.model.FilterType.MONOTONE, state.getQuaternaryType());
        assertTrue(grey[0] == grey[1] && grey[1] == grey[2]);

        tap(activity.findViewById(R.id.editButton));
        tap(activity.findViewById(R.id.filterTabButton));
        idleUntil(() -> false, 300);
        activity.findViewById(app.model.FilterType.SEPIA.getValue()).performClick();
        idleUntil(() -> state.getQuaternaryType() == app.model.FilterType.SEPIA, 5000);
        assertTrue(shownRgb(photo)[0] > shownRgb(photo)[2]);
        tap(activity.findViewById(R.id.applyButton));
        idleUntil(() -> shownDialogWith(R.id.imageEditUndoLayout) != null, 3000);
        shownDialogWith(R.id.imageEditUndoLayout).findViewById(R.id.imageEditUndoOkButton).performClick();
        idleUntil(() -> state.getQuaternaryType() == app.model.FilterType.MONOTONE, 3000);
        assertEquals(app.editor.EditState.EditorMode.PREVIEW_MODE, app.editor.EditState.getMode());
        assertTrue(java.util.Arrays.equals(grey, shownRgb(photo)));
    }

    /** The enhancement engine fails (its data folder is gone): the error is shown and the filter stays the one before. */
    @Test
    public void aFailedEnhancementShowsTheErrorAndKeepsTheFilter() throws Exception {
        PreviewActivity activity = editing(R.id.filterTabButton);
        app.editor.EditState state = editState(activity);
        ScalableView photo = editedPhoto(activity);
        idleUntil(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != photo.getOriginalBmp(), 10000);
        assertTrue(new File(activity.getDir("temp", 0), "data").delete());

        activity.findViewById(app.model.FilterType.CHEKI.getValue()).performClick();
        String failed = activity.getString(R.string.convertErrorMessage);
        idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        assertEquals(failed, shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(app.model.FilterType.QUALITY_SP2, state.getQuaternaryType());
        assertEquals(app.model.FilterType.QUALITY_SP2.getValue(), state.getHistoryCurrent());
    }

    /** The custom brightness slider at its top brightens the shown photo and is kept in the edit state; reset undoes it. */
    @Test
    public void customBrightnessBrightensTheShownPhoto() throws Exception {
        PreviewActivity activity = editing(R.id.customTabButton);
        app.editor.EditState state = editState(activity);
        ScalableView photo = editedPhoto(activity);
        int[] before = shownRgb(photo);
        android.widget.SeekBar brightness = activity.findViewById(R.id.brightnessSeekBar);
        assertTrue(brightness.isShown());
        brightness.setProgress(brightness.getMax());
        idleUntil(() -> state.getBrightness() == app.editor.EditState.brightnessMax, 5000);
        int[] after = shownRgb(photo);
        assertEquals(app.editor.EditState.brightnessMax, state.getBrightness());
        assertTrue(after[0] > before[0] && after[1] > before[1] && after[2] > before[2]);

        // the reset button, beside its label (its id is set to 300), puts the sliders and the photo back
        tap(((View) activity.findViewById(R.id.filterResetText).getParent()).findViewById(300));
        idleUntil(() -> java.util.Arrays.equals(before, shownRgb(photo)), 10000);
        assertEquals(app.editor.EditState.defaultBrightness, state.getBrightness());
        assertEquals(brightness.getMax() / 2, brightness.getProgress());
        assertTrue(java.util.Arrays.equals(before, shownRgb(photo)));
    }

    private static float[] matrixValues(ScalableView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /** The adjust panel's sliders turn the photo by 15 degrees and zoom it to 200 %; the edit state keeps both. */
    @Test
    public void adjustSlidersTurnAndZoomThePhoto() throws Exception {
        PreviewActivity activity = editing(R.id.adjustTabButton);
        app.editor.EditState state = editState(activity);
        assertEquals(app.editor.EditState.EditorMode.EDIT_ADJUST_MODE, app.editor.EditState.getMode());
        ScalableView photo = editedPhoto(activity);
        android.widget.SeekBar rotate = activity.findViewById(R.id.rotateSeekBar);
        assertTrue(rotate.isShown());
        // 10, then 15 degrees past straight (stored as 190, 195, shown at the value plus five snap steps)
        rotate.setProgress(190 + app.editor.EditState.rotationStep * 5);
        idleUntil(() -> matrixValues(photo)[android.graphics.Matrix.MSKEW_Y] != 0, 5000);
        rotate.setProgress(195 + app.editor.EditState.rotationStep * 5);
        idleUntil(() -> false, 300);
        float[] turned = matrixValues(photo);
        assertEquals(195, state.getCurrentValue());
        assertEquals(15, Math.toDegrees(Math.atan2(turned[android.graphics.Matrix.MSKEW_Y], turned[android.graphics.Matrix.MSCALE_X])), 0.5);

        android.widget.SeekBar scale = activity.findViewById(R.id.scaleSeekBar);
        scale.setProgress(app.editor.EditState.scale100Start);
        idleUntil(() -> false, 300);
        float[] zoomed = matrixValues(photo);
        assertEquals(100, state.getPendingValue());
        assertTrue(Math.hypot(zoomed[android.graphics.Matrix.MSCALE_X], zoomed[android.graphics.Matrix.MSKEW_Y])
                > Math.hypot(turned[android.graphics.Matrix.MSCALE_X], turned[android.graphics.Matrix.MSKEW_Y]));
    }

    /** A touch on the photo with one finger per x, y pair. */
    private static void touch(View view, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** In the adjust panel one finger moves the photo, two turn and zoom it; the panel's sliders and the edit state follow. */
    @Test
    public void fingersMoveTurnAndZoomThePhoto() throws Exception {
        PreviewActivity activity = editing(R.id.adjustTabButton);
        app.editor.EditState state = editState(activity);
        ScalableView photo = editedPhoto(activity);
        touch(photo, MotionEvent.ACTION_DOWN, 100, 200);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 215);
        touch(photo, MotionEvent.ACTION_UP, 100, 215);
        org.junit.Assert.assertArrayEquals(new float[] {0, 15}, photo.getTotalMoveMent(), 0.01f);

        // the fingers' line turns from level by atan(60 / 120) = 26.6 degrees and grows 1.34 times
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(photo, MotionEvent.ACTION_DOWN, 100, 200);
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200);
        touch(photo, MotionEvent.ACTION_MOVE, 90, 170, 210, 230);
        touch(photo, MotionEvent.ACTION_POINTER_UP | second, 90, 170, 210, 230);
        touch(photo, MotionEvent.ACTION_UP, 90, 170);
        idleUntil(() -> false, 300);
        float[] turned = matrixValues(photo);
        assertEquals(26.6, Math.toDegrees(Math.atan2(turned[android.graphics.Matrix.MSKEW_Y], turned[android.graphics.Matrix.MSCALE_X])), 0.1);
        assertEquals("26", ((TextView) activity.findViewById(R.id.rotateValueText)).getText().toString());
        assertEquals(180 + 26, state.getCurrentValue());
        assertEquals("134", ((TextView) activity.findViewById(R.id.scaleValueText)).getText().toString());
    }

    /** The date on the template overlay: the text of its frame that a tap edits. */
    private static TextView dateText(View root) {
        PickerSettings overlay = find(root, PickerSettings.class);
        if (overlay == null || overlay.getFrame() == null) {
            return null;
        }
        for (int i = 0; i < overlay.getFrame().getChildCount(); i++) {
            View view = overlay.getFrame().getChildAt(i);
            if (view instanceof TextView && view.hasOnClickListeners()) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** A template with a date: in edit mode a tap on the date opens the date picker (1107); the chosen date shows on the template. */
    @Test
    public void theChosenDateShowsOnTheTemplate() throws Exception {
        PreviewActivity activity = fromCamera();
        tap(((ViewGroup) activity.findViewById(R.id.thumbnailLayoutId)).findViewById(1));
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 0, 5000);
        int dated = 0;
        while (!hasDate((TemplateSettings.Template) app.editor.TemplateUtil.templates.get(dated))) {
            dated++;
        }
        tap(templates.findViewById(dated + 1));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> dateText(root) != null, 10000);
        tap(activity.findViewById(R.id.editButton));
        idleUntil(() -> false, 300);

        dateText(root).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog, 5000);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, java.util.Calendar.DECEMBER, 24);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> false, 300);
        java.util.Calendar chosen = java.util.Calendar.getInstance();
        chosen.set(2024, java.util.Calendar.DECEMBER, 24);
        assertEquals(InstaxUtil.getDateFormat(activity).format(chosen.getTime()), dateText(root).getText().toString());
    }

    private static boolean hasDate(TemplateSettings.Template template) {
        for (int i = 0; template.elements != null && i < template.elements.length; i++) {
            if (template.elements[i].editType == TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR) {
                return true;
            }
        }
        return false;
    }

    // == cont ==

    /** As the camera opens it, connected to the printer and ready to print. */
    private PreviewActivity readyToPrint() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PreviewActivity activity = fromCamera();
        connect(activity);
        idleUntil(() -> activity.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        return activity;
    }

    /** The limited group's limited-edition template is chosen: its overlay counts the copies. */
    private PickerSettings chooseLimitedEdition(PreviewActivity activity) {
        ViewGroup groups = activity.findViewById(R.id.thumbnailLayoutId);
        // the limited group's button (its slot 4)
        groups.findViewById(5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ViewGroup templates = activity.findViewById(R.id.template_list);
        idleUntil(() -> templates.getChildCount() > 1, 5000);
        // the last of the group's templates, after the standard one
        tap(find(templates.getChildAt(templates.getChildCount() - 1), CustomImageButton.class));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> find(root, PickerSettings.class) != null
                && find(root, PickerSettings.class).getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED, 5000);
        return find(root, PickerSettings.class);
    }

    /** The print button asks how many copies; yes starts the run. */
    private static void printCopies(PreviewActivity activity) {
        tap(activity.findViewById(R.id.printButton));
        idleUntil(() -> shownDialogWith(R.id.filmCountLayout) != null, 5000);
        shownDialogWith(R.id.filmCountLayout).findViewById(R.id.printCountYesButton).performClick();
    }

    /** The films the printer holds, as the app's printer protocol reads them. */
    private static int filmsLeft(PrinterStandIn printer) {
        firmware.InstaxPrinter reader = new firmware.InstaxPrinter();
        reader.initialize("127.0.0.1", printer.getPort(), -1, null);
        firmware.PrinterStatus status = new firmware.PrinterStatus();
        reader.getInstaxInfo(status);
        return status.sent;
    }

    /** A limited edition prints its copies (three unless the user changes it) one after another. */
    @Test
    public void aLimitedEditionPrintsItsCopiesOneAfterAnother() throws Exception {
        PrinterStandIn printer = startPrinter();
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PreviewActivity activity = fromCamera();
        assertEquals(3, chooseLimitedEdition(activity).getPrintCount());
        // chosen first: Connect & print asks how many copies and, once joined, prints them
        connect(activity);
        idleUntil(() -> shownDialogWith(R.id.printEndLayout) != null, 30000);
        assertEquals(7, filmsLeft(printer));
        printer.close();
    }

    /** Stop, tapped while a copy prints, ends the run after that copy: the screen offers to resume it. */
    @Test
    public void stoppingALimitedEditionEndsTheRunAfterTheCopyPrinting() throws Exception {
        PrinterStandIn printer = startPrinter();
        PreviewActivity activity = readyToPrint();
        chooseLimitedEdition(activity);
        printCopies(activity);
        View stop = activity.findViewById(R.id.stopPrintText);
        idleUntil(() -> stop.getVisibility() == View.VISIBLE && stop.isEnabled(), 20000);
        tap(stop);
        idleUntil(() -> app.editor.EditState.getMode() == app.editor.EditState.EditorMode.RESUME_MODE, 20000);
        assertEquals(activity.getString(R.string.resumeMessage), ((TextView) activity.findViewById(R.id.messageText)).getText().toString());
        assertEquals(9, filmsLeft(printer));
        printer.close();
    }

    /** Connect & print to the printer whose access point the phone joined before: it is joined again without asking. */
    private static void rejoin(PreviewActivity activity) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        java.util.Set<ConnectivityManager.NetworkCallback> before = new java.util.HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        tap(activity.findViewById(R.id.connectPrintButton));
        idleUntil(() -> {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return !before.containsAll(shadowOf(connectivity).getNetworkCallbacks());
        }, 20000);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (!before.contains(callback)) {
                new Thread(() -> callback.onAvailable(connectivity.getAllNetworks()[0])).start();
            }
        }
    }

    /**
     * The film runs out in a limited edition: the pause dialog keeps the run and returns to the main
     * menu; its resume (message 101) opens the screen in resume mode, which prints the copies left
     * on a new film pack and then forgets the run.
     */
    @Test
    public void anInterruptedLimitedEditionIsResumedAndFinished() throws Exception {
        PrinterStandIn printer = startPrinter(1, 0x0200);
        PreviewActivity activity = readyToPrint();
        chooseLimitedEdition(activity);
        printCopies(activity);
        idleUntil(() -> shownDialogWith(R.id.printPauseLayout) != null, 30000);
        shownDialogWith(R.id.printPauseLayout).findViewById(R.id.printPauseOkButton).performClick();
        idleUntil(() -> activity.isFinishing(), 5000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        printer.close();
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences kept = app.getSharedPreferences(app.getString(R.string.pref_name_settings), 0);
        assertTrue(new File(kept.getString(app.getString(R.string.pref_key_resume_file_path), "")).isFile());

        PrinterStandIn refilled = startPrinter();
        Intent resume = new Intent(app, PreviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("resume", true);
        PreviewActivity resumed = launch(resume);
        View root = resumed.getWindow().getDecorView();
        idleUntil(() -> find(root, PickerSettings.class) != null, 10000);
        assertEquals("2,3", find(root, PickerSettings.class).getCountText());
        rejoin(resumed);
        idleUntil(() -> resumed.findViewById(R.id.cancelButton).getAnimation() != null, 30000);
        tap(resumed.findViewById(R.id.printButton));
        idleUntil(() -> shownDialogWith(R.id.printEndLayout) != null, 30000);
        assertEquals(8, filmsLeft(refilled));
        shownDialogWith(R.id.printEndLayout).findViewById(R.id.printEndOkButton).performClick();
        idleUntil(() -> false, 500);
        assertFalse(kept.contains(app.getString(R.string.pref_key_resume_file_path)));
        assertFalse(kept.contains(app.getString(R.string.prefKeyPrintCount)));
        refilled.close();
    }

    /** A pair template prints its two films one after the other; both are saved, as the first and second of the pair. */
    @Test
    public void aPairTemplatePrintsItsTwoFilms() throws Exception {
        PrinterStandIn printer = startPrinter();
        PreviewActivity activity = readyToPrint();
        tap(activity.findViewById(R.id.thirdTabButton));
        View root = activity.getWindow().getDecorView();
        idleUntil(() -> find(root, Component.TemplateKumiView.class) != null
                && find(root, Component.TemplateKumiView.class).getSecondFilmImageView().getDrawable() instanceof BitmapDrawable, 10000);
        tap(activity.findViewById(R.id.printButton));
        idleUntil(() -> shownDialogWith(R.id.printEndLayout) != null, 30000);
        assertEquals(8, filmsLeft(printer));
        printer.close();
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] saved = new File(InstaxUtil.getAppFilesDir(app), app.getString(R.string.defaultFolderName)).list();
        java.util.Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertTrue(saved[0].contains("-No1-") && saved[1].contains("-No2-"));
    }

    private static TextView clickableText(View view) {
        if (view instanceof TextView && view.hasOnClickListeners()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = clickableText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
