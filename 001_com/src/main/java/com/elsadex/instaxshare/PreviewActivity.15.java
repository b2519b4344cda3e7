/*
 * Dispatches the numeric message codes of the image preview screen in one large switch, and many
 * cases move the flow along by posting the next code to handler instead of calling it directly.
 * Showing an image runs 503 to 501, which starts BitmapMakeTask; case 542 takes the finished
 * bitmap from message.obj, lays it out, then posts 540 for the printed mark and 531 for automatic
 * filtering. Printing runs through access point scanning and connection (600 to 611), printer
 * initialisation and status (700 to 703), sending and printing (701, 704, 705, 708, 709) and error
 * cases (730 to 737). Flags such as connected, printRequested, printerEmpty, printerInUse,
 * printFinished and continuousStopped are shared between cases, so a case that sets one changes
 * which layout, dialog or command a later message produces.
 */
package com.elsadex.instaxshare;
import Component.BunkatsuInfo;
import Component.ComponentItem;
import Component.DateInfo;
import Component.EditorView;
import Component.FilterCache;
import Component.FilterType;
import Component.FontFitWithWidthTextView;
import Component.ImageControl;
import Component.PairEditState;
import Component.PrintTemplate;
import Component.SelectionDialog;
import Component.TemplateGroup;
import Component.TemplateType;
import Component.ViewMode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;
import com.printer.sdk.PrinterInfo;
import com.printer.sdk.PrinterResult;
import com.printer.sdk.PrinterState;
import com.printer.sdk.ResultCode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * 画像プレビュー画面を提供するActivity
 * </p>
 *
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {
    private static float scaleBase = 100.0F;
    // Extra width added on both sides of viewWidth in case 542, so the fitting frame is viewWidth
    // + 2 × horizontalPadding wide; it is also passed to previewView.setFrameSize.
    private float horizontalPadding;
    private int displayState;
    // Extra height added above and below viewHeight in case 542, so the fitting frame is
    // viewHeight + 2 × verticalPadding high when the bitmap is scaled and centred.
    private float verticalPadding;
    /** 登録済みアクセスポイント */
    private Map<String, Integer> savedApPasswords;
    private InstaxShareAppication application;
    /** アクティビティ */
    Activity activity;
    // Queue for the follow-up messages this class posts to itself; each code sent through it in
    // handleMessage has its own case in the same switch, so many steps run one queue turn later
    // rather than inline.
    Handler handler;
    RelativeLayout rootLayout;
    private ImageView headerImage;
    private TextView headerText;
    private FontFitWithWidthTextView filmNumText;
    private FontFitWithWidthTextView connectStatusText;
    private ImageView frameImage;
    private int frameIndex;
    private ImageButton backButton;
    private ImageButton saveButton;
    ImageButton shareButton;
    private RelativeLayout bottomBar;
    private Button actionButton;
    private TextView connectLabel;
    private Button printButton;
    SharedPreferences preferences;
    private LinearLayout printingLayout;
    private CustomProgress printProgress;
    private TextView printingMessageText;
    TextView continueLabel;
    boolean continuousStopped;
    ImageButton menuButton;
    private int thumbnailHeight;
    private int thumbnailWidth;
    // Local path of the image on screen. Case 503 reads it from albumData for local albums; it is
    // then used for printed-state lookups, print records, pair-template detection by substring and
    // the split frame's initial image.
    String filePath;
    private AlbumData albumData;
    // Album source code compared against entries of AppUtil.MODES; it decides download versus
    // local loading, whether printed marks and auto filtering run, and which buttons appear.
    // Integer.MIN_VALUE skips the print history in case 709.
    int albumMode;
    // Passed as arg1 of the 540 message that case 501 posts when a split frame was downloading an
    // image.
    private int pendingIndex;
    // Position of the album item on screen. Results carrying another index in arg1 (cases 501,
    // 502, 542) are dropped, so a load finishing after the user moved on never replaces the
    // current image.
    int currentIndex;
    // Composited print image. Case 701 sends it after renderPrintBitmap, case 505 saves it and a
    // thumbnail copy and then recycles it, and case 736 recycles it when sending fails; each of
    // these nulls the field after recycling.
    private Bitmap canvasBitmap;
    // Network name read in case 608 once connected. It is the key into accessPointPrefs for the
    // stored printer password, which reads as -2 when no entry exists, and case 744 stores the
    // working password under it.
    String currentSsid;
    private String postTarget;
    /** インスタックスプリンタ情報 */
    PrinterInfo printerInfo;
    // Label shown next to the print button; cases that restore the connected layout make it
    // visible, and the failure path of 542 hides it.
    private TextView countLabel;
    private ImageView printedMarkImage;
    // Base height, given together with baseWidth to previewView.setBaseSize in case 542 for every
    // album mode except AppUtil.MODES[5].
    int baseHeight;
    int baseWidth;
    // Visible height of the preview area; padding is added to it in case 542 to get the frame used
    // for scaling and centring.
    private int viewHeight;
    private int viewWidth;
    private RelativeLayout shareLayout;
    HorizontalScrollView filterScrollView;
    // Main zoomable image view. Case 542 places the bitmap in it, case 503 empties and hides it,
    // and cases 518 and 542 shift it vertically by centerOffset.
    ScalableView previewView;
    RelativeLayout imageFrameLayout;
    private RelativeLayout connectLayout;
    private LinearLayout sendingLayout;
    private ImageView sendingIcon;
    // Automatic filter button; its selection is driven through selectFilterButton and the filter
    // button rebuild in cases 544 and 545.
    CustomImageButton autoFilterButton;
    // Filter chosen as the default for the image; case 503 resets it to FilterType.DEFAULT
    // whenever a new image is loaded.
    private FilterType defaultFilter;
    // App preferences for the connected printer model, auto filter settings, the saved template
    // group and the saved temporary print state read in case 518.
    SharedPreferences settings;
    // Preferences mapping a network name to the stored printer password as an int; case 602 lists
    // its keys to recognise known access points and case 744 writes to it.
    private SharedPreferences accessPointPrefs;
    ErrorDialogHelper errorHandler;
    // One dialog reused for the access point list, password entry, connect error, retry,
    // continuous print, print end and template change confirmation, switched by its set...Mode
    // calls before show.
    AccessPointDialog accessPointDialog;
    // Loading dialog. Several cases check isShowing before dismissing, and some keep it open while
    // customFilterPending is true or when case 500 receives arg1 == 1.
    LoadingDialog progressDialog;
    SelectionDialog filterResetDialog;
    private ImageView loadingImage;
    private ImageView thumbnailImage;
    // Template setup state: case 542 sets it to 2 once a split or pair view has been set up, and
    // when it equals 1 with an overlay present case 542 marks the preview as having a template
    // applied.
    int templateInitState;
    CustomImageButton manualFilterButton;
    RelativeLayout templateSettingLayout;
    String templateGroupKey;
    CustomImageButton noFilterButton;
    // Id of the filter button to reselect in case 535; Integer.MIN_VALUE means none, and the first
    // entry of filterButtonInfos is selected instead.
    int selectedFilterButtonId;
    // Rotation handed to the split frame view and the pair view together with the first bitmap in
    // case 542.
    int initialRotate;
    // Overlay made visible in case 537 while a template change runs and hidden again in case 538,
    // so touches are blocked in between.
    private View touchBlockView;
    // Share destination chosen by the user; cases 1102 and 1103 compare it with the social network
    // menu strings to pick postToSns or postToOtherService.
    String shareMenu;
    SelectionDialog printConfirmDialog;
    TextView footerText;
    // Split frame data; case 542 drops it once a new image has been laid out.
    BunkatsuInfo[] splitInfos;
    /** アクティビティモード */
    PreviewMode mode;
    // Filter currently applied. Case 503 resets it to DEFAULT, case 545 swaps QUALITY and
    // QUALITY_SP2 to match the printer model, and case 532 shows the quality indicator when it is
    // QUALITY or QUALITY_SP2.
    FilterType currentFilterMode;
    // Descriptors of the filter buttons; the buttonId of element 0 is the fallback button that
    // cases 503 and 535 select.
    private ArrayList<ComponentItem> filterButtonInfos;
    private String menuIndexKey;
    private String imageDirName;
    private String thumbnailDirName;
    private int[] filterValues;
    private boolean layoutInitialized = false;
    /** タグ */
    String logTag;
    private boolean editing;
    // Set in cases 631 and 633 when the retry dialog is shown.
    private boolean detectCompleted;
    // True after the last sheet of a job has printed (case 709) or printing failed (case 737);
    // case 703 then ends the session with command 10 instead of sending again.
    boolean printFinished;
    // Set when the user asked to print; case 701 sends only while it is true and the printer is
    // not empty, and several error cases show printer errors only when it is set.
    boolean printRequested;
    /** 接続状態 */
    boolean connected;
    // Set in case 503 while a new image loads; case 542 clears it on the first finished bitmap,
    // dismisses the progress dialog and resets pendingBack and pendingClose.
    private boolean isLoadingTemplate;
    BitmapLoader bitmapLoader;
    /** アフィリエイトコード */
    private String affiliateCode;
    // Cleared when a new bitmap starts (case 501) and after template filters are rebuilt in case
    // 537.
    boolean templateSelected;
    // Request to go back to the library once case 506 discards the edit; it is cleared after being
    // acted on or when a new image finishes loading.
    boolean pendingBack;
    boolean pendingClose;
    // Printer reported it is out of film or battery (case 733); case 701 will not send while it is
    // set, and case 1101 keeps the connected layout while it is set.
    private boolean printerEmpty;
    // Printer reported it is used by another device; case 1101 keeps the connected layout while it
    // is set and then clears it.
    private boolean printerInUse;
    // Set when the bitmap for the current image could not be created in case 542; case 1101 reads
    // it before deciding to show the unconnected state.
    private boolean imageError;
    boolean errorShown;
    // Holds the preview layers; case 503 treats more than one child as an overlay being present,
    // and case 709 reads the split frame child found by findSplitViewIndex.
    private FrameLayout templateContainer;
    // Template overlay for print settings, or null when no overlay is shown. Its template group,
    // view mode and now/total print counts decide continuous printing, read-only states and which
    // layout an error returns to.
    EditorView printSettings;
    // Second settings view whose print count case 8100/8200 copies from printSettings when both
    // exist.
    private EditorView subPrintSettings;
    // Vertical shift applied to previewView in case 542 when an overlay exists, and undone in case
    // 518 by translating by its negative.
    float centerOffset;
    private ImageButton flipButton;
    // Set while a template is being dragged; cases 500 and 538 clear it and re-enable controls,
    // and case 506 treats it as a request to change template.
    boolean isDragging;
    // In resume mode cases 511 and 512 set it false, which lets case 701 send the image without a
    // new print request.
    private boolean isEnabledTemplate;
    // Saved overlay texts; case 503 clears all seven of these fields when a new image is loaded.
    private String savedTitle;
    private String savedComment;
    private String savedDate;
    private String savedLocation;
    private String savedMessage;
    private String savedFont;
    private String savedColor;
    private ImageButton zoomInButton;
    ImageButton cropEnableButton;
    private String templateLikeCount;
    // Index into templateList. Its group is obtained by masking the type value with ~0xffff; for
    // example a value of 0x00020003 masks to 0x00020000, so only the upper bits decide the group.
    int currentTemplateIndex;
    ArrayList<PrintTemplate> templateList;
    /** カスタムフィルター適用待ち */
    boolean customFilterPending;
    boolean finishing;
    // Template button kept as selected; case 701 reapplies its selection when a print is requested
    // and clears it before switching to the full template list.
    private CustomImageButton activeButton;
    // Neutral brightness; case 503 copies these three defaults into manualBrightness,
    // manualContrast and manualSaturation for each new image.
    int defaultBrightness;
    int defaultContrast;
    int defaultSaturation;
    // Current manual filter values; case 506 restores them from filterBackup when a custom filter
    // edit is discarded.
    int manualBrightness;
    int manualContrast;
    int manualSaturation;
    // Filter settings saved before a custom filter edit; case 506 reads back mode, button id and
    // the three manual values and then drops it.
    FilterBackup filterBackup;
    // Request code for returning to an album; Integer.MIN_VALUE means none, so cases 1102 and 1103
    // call returnToAlbum instead of opening the album screen.
    private int albumRequestCode;

    /**
     * <p>
     * メッセージ受信時コールバックメソッド
     * </p>
     * @param message メッセージ
     * @return true:処理済 false:未処理
     */
    @Override
    public boolean handleMessage(Message message) {
        AppUtil.log(logTag, "イベント受信 : " + String.valueOf(message.what));
        // messageToSend is obtained once per call; a case that needs one follow-up fills in its
        // what, arg1, arg2 and obj and sends it, while cases that need a second follow-up obtain a
        // separate message2.
        try {
            // メッセージオブジェクト生成
            Message messageToSend = Message.obtain();
            switch (message.what) {
                // Library menu: saves the resume data and empties the preview before reloading the
                // current image through case 501 with the same index.
                case 101: {
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    saveResumeData();
                    Drawable drawable = previewView.getDrawable();
                    if (drawable != null) {
                        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                        if (!bmp.isRecycled()) {
                            boolean recycled = bmp.isRecycled();
                        }
                        // Dropping the drawable before System.gc lets the old bitmap be collected
                        // before a new one is decoded for the same index.
                        previewView.setImageDrawable(null);
                    }
                    System.gc();
                    previewView.setVisibility(View.INVISIBLE);
                    previewView.resetImage();
                    Message message2 = Message.obtain();
                    message2.what = 501;
                    message2.arg1 = currentIndex;
                    handler.sendMessage(message2);
                    AppUtil.log(logTag, "onItemClick (Libraryから選択)");
                    AppUtil.log(logTag, "中断印刷データ再印刷");
                    break;
                }
                // Library menu when there is no resume data to keep: only the saved temporary
                // state is cleared.
                case 102:
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    clearSavedTempState();
                    break;
                // Closes dialogs after a connection step. arg1 == 1 keeps the loading dialog open,
                // which cases 608 and 610 rely on because they show it again right after posting
                // this.
                case 500:
                    // ダイアログを閉じる
                    AppUtil.log(logTag, "ダイアログ非表示");
                    if (accessPointDialog.isShowing()) {
                        accessPointDialog.dismiss();
                    }
                    if (progressDialog.isShowing() && message.arg1 != 1) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // Printing keeps the screen on from case 701; this releases it.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (printSettings != null) {
                        printSettings.setBusyState(0);
                    }
                    // A drag that was interrupted by the dialog is ended here so the controls
                    // become usable again.
                    if (isDragging) {
                        isDragging = false;
                        setControlsEnabled(true);
                    }
                    break;
                // Starts building the display bitmap for the index in arg1. If a split frame is
                // downloading, the image in message.obj goes into that frame instead, and case 540
                // updates its printed mark.
                case 501: {
                    AppUtil.log(logTag, "[EVENT_MAKE_BMP_START] Bitmap 作成開始");
                    AppUtil.logMemoryInfo(logTag);
                    templateSelected = false;
                    previewView.setIsScaled(false);
                    // Frame loading path: arg1 of the follow-up 540 becomes pendingIndex, arg2 the
                    // frame index and obj the path, and the downloading flag is cleared so later
                    // messages take the normal path.
                    if (getTemplateFrameView() != null && getTemplateFrameView().isDownLoading()) {
                        getTemplateFrameView().loadImage(message.obj.toString(), message.arg1);
                        messageToSend.what = 540;
                        messageToSend.arg1 = pendingIndex;
                        messageToSend.arg2 = message.arg1;
                        messageToSend.obj = message.obj.toString();
                        handler.sendMessage(messageToSend);
                        getTemplateFrameView().setDownLoading(false);
                        break;
                    }
                    // The user may have moved to another image while this message waited; building
                    // a stale index would overwrite the current preview.
                    if (message.arg1 != currentIndex) {
                        AppUtil.log(logTag, String.format("Skip([EVENT_MAKE_BMP_START]) index[%d]",
                                Integer.valueOf(message.arg1)));
                        break;
                    }
                    new BitmapMakeTask(this).execute(new Integer[]{Integer.valueOf(message.arg1)});
                    break;
                }
                // Shows the downloaded or cached thumbnail while the full image is still loading,
                // but only when arg1 is still the current index.
                case 502:
                    AppUtil.log(logTag, "[EVENT_MAKE_THUMBNAILBMP] Thumbnail画像作成, nowPosition : "
                            + String.valueOf(currentIndex) + ", selectedIndex : " + String.valueOf(message.arg1));
                    if (message.arg1 == currentIndex) {
                        String thumbnailPath = message.obj.toString();
                        // Decoded to thumbnailWidth by thumbnailHeight; a null result means the
                        // file could not be shown and falls through to the frame loading or delete
                        // path.
                        Bitmap bitmap = AppUtil.decodeBitmap(thumbnailPath, thumbnailWidth, thumbnailHeight, false);
                        if (bitmap != null) {
                            int[] position = albumData.getPosition(currentIndex);
                            int sectionIndex = position[0];
                            int itemIndex = position[1];
                            int[] imageSize = (int[]) ((AlbumSection) albumData.getSections().get(sectionIndex))
                                    .getImageSizes().get(itemIndex);
                            // 縦長画像は回転して表示
                            Bitmap displayBitmap = imageSize[0] < imageSize[1]
                                    ? AppUtil.transformBitmap(bitmap.getWidth(), bitmap.getHeight(), 90, bitmap)
                                    : bitmap;
                            // Once the full image is visible the thumbnail is not shown, so a late
                            // thumbnail never covers it.
                            if (previewView.getVisibility() != View.VISIBLE) {
                                thumbnailImage.setImageBitmap(displayBitmap);
                                thumbnailImage.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // A null decode during split frame downloading hands the path to the frame
                        // view instead of deleting it.
                        if (getTemplateFrameView() != null && getTemplateFrameView().isDownLoading()) {
                            getTemplateFrameView().loadImage(message.obj.toString(), message.arg1);
                            break;
                        }
                        // A cached thumbnail that cannot be decoded is deleted so the next visit
                        // downloads it again instead of failing on the same file.
                        File file = new File(thumbnailPath);
                        AppUtil.log(logTag, String.format("表示できないサムネイル画像を削除 : %s", filePath));
                        if (file.exists() && file.delete()) {
                        }
                    }
                    break;
                // Switches the screen to the image at currentIndex: clears overlay edits, saved
                // texts, the filter cache and filter state, empties pair or split views, shows a
                // loading indicator, then loads from the web album or the local path.
                case 503: {
                    AppUtil.log(logTag, "プレビュー画像表示変更");
                    // Returns the overlay to plain PREVIEW mode, dropping focus and edit state, so
                    // edits from the previous image do not carry over.
                    if (templateContainer.getChildCount() > 1 && printSettings != null) {
                        printSettings.clearFocusState();
                        printSettings.resetEditState();
                        if (printSettings.getViewMode() != ViewMode.PREVIEW) {
                            printSettings.setViewMode(ViewMode.PREVIEW);
                        }
                    }
                    savedTitle = null;
                    savedComment = null;
                    savedDate = null;
                    savedLocation = null;
                    savedMessage = null;
                    savedFont = null;
                    savedColor = null;
                    FilterCache.clear();
                    previewView.setVisibility(View.INVISIBLE);
                    previewView.resetImage();
                    setPrintedIconVisibility(View.INVISIBLE);
                    releaseScalableViews();
                    resetFrameSelection(null, true);
                    // Selecting the first filter button, together with the resets below, puts the
                    // new image back to no filter and the default manual values.
                    selectFilterButton((CustomImageButton) ((LinearLayout) findViewById(R.id.filterButtonsLayout))
                            .findViewById(filterButtonInfos.get(0).buttonId), false);
                    currentFilterMode = FilterType.DEFAULT;
                    defaultFilter = FilterType.DEFAULT;
                    manualBrightness = defaultBrightness;
                    manualContrast = defaultContrast;
                    manualSaturation = defaultSaturation;
                    TemplateType type = templateList.get(currentTemplateIndex).type;
                    // Only the pair and split groups hold images of their own that must be
                    // emptied; other groups use previewView alone.
                    if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        getPairView().clearImages();
                    } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getTemplateFrameView().clearFrames();
                    }
                    updateTemplateIndicator(false);
                    filterScrollView.fullScroll(View.FOCUS_LEFT);
                    // Controls stay disabled until case 542 has laid out the new bitmap and calls
                    // setControlsEnabled(true).
                    setControlsEnabled(false);
                    isLoadingTemplate = true;
                    AppUtil.log(logTag, "Drawableオブジェクトの解放");
                    Drawable drawable = previewView.getDrawable();
                    if (drawable != null) {
                        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                        if (bmp != null && !bmp.isRecycled()) {
                            boolean recycled = bmp.isRecycled();
                        }
                        previewView.setImageBitmap(null);
                        previewView.setImageDrawable(null);
                    }
                    AppUtil.logMemoryInfo(logTag);
                    // The loading indicator goes where the image will appear: inside the split
                    // frame, inside the pair view, or as the shared spinner, which is started only
                    // if it is not already visible.
                    if (getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getTemplateFrameView().showLoadingFrame();
                    } else if (getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        getPairView().showLoadingImage();
                    } else if (loadingImage.getVisibility() == View.INVISIBLE) {
                        startLoadingAnimation(loadingImage);
                        loadingImage.setVisibility(View.VISIBLE);
                    }
                    // Web albums download both a thumbnail and the full image; arg1 and the
                    // directory name go with each task so the results can be matched to
                    // currentIndex.
                    if (AppUtil.isWebAlbum(albumMode)) {
                        int[] position = albumData.getPosition(currentIndex);
                        int sectionIndex = position[0];
                        int itemIndex = position[1];
                        String thumbnailUrl = (String) ((AlbumSection) albumData.getSections().get(sectionIndex))
                                .getThumbnailUrls().get(itemIndex);
                        // The cache file name is taken from the part of the URL after the last
                        // separator, so the same URL always maps to the same cached thumbnail.
                        String fileName = thumbnailUrl.substring(thumbnailUrl.lastIndexOf(File.separator));
                        File saveDirBase = AppUtil.getSaveDir(getApplicationContext());
                        File thumbnailDir = new File(saveDirBase.getPath() + File.separator
                                + getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME));
                        // サムネイル画像の保存先
                        File cacheFile = new File(thumbnailDir.getPath() + File.separator + fileName);
                        // A thumbnail already in the cache is shown at once through case 502;
                        // otherwise ThumbnailLoadTask downloads it.
                        if (!cacheFile.exists()) {
                            new ThumbnailLoadTask(this)
                                    .execute(new String[]{thumbnailUrl, String.valueOf(currentIndex),
                                            getResources().getString(R.string.DLL_THUMBNAIL_DIR_NAME)});
                        } else {
                            Message message2 = Message.obtain();
                            message2.what = 502;
                            message2.arg1 = currentIndex;
                            message2.obj = cacheFile.getPath();
                            handler.sendMessage(message2);
                        }
                        // The full image is downloaded whether or not the thumbnail was cached;
                        // the old thumbnail is cleared so the previous image does not flash.
                        new ThumbnailLoadTask(this)
                                .execute(new String[]{(String) ((AlbumSection) albumData.getSections().get(sectionIndex))
                                        .getImageUrls().get(itemIndex),
                                        String.valueOf(currentIndex),
                                        getResources().getString(R.string.DLL_IMAGE_DIR_NAME)});
                        thumbnailImage.setVisibility(View.INVISIBLE);
                        thumbnailImage.setImageDrawable(null);
                        break;
                    }
                    // ビットマップファイルパス取得
                    filePath = albumData.getFilePath(currentIndex);
                    // Clearing the original bitmap before case 501 keeps the previous image from
                    // being reused for the new index.
                    previewView.setOriginalBmp(null);
                    messageToSend.what = 501;
                    messageToSend.arg1 = currentIndex;
                    handler.sendMessage(messageToSend);
                    break;
                }
                // Returns to the normal preview layout. Resume mode and limited templates discard
                // the saved temporary print state first and switch to PREVIEW_MODE.
                case 504:
                    if (mode == PreviewMode.RESUME_MODE
                            || printSettings != null && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                        clearSavedTempState();
                        mode = PreviewMode.PREVIEW_MODE;
                    }
                    showPreviewLayout();
                    refreshTemplateLayout();
                    break;
                // Saves canvasBitmap as a JPEG in imageDirName plus a smaller thumbnail, then
                // records the pair in the reprint history. arg1 is the number of sheets of the
                // pair already printed and obj is the template type.
                case 505:
                    AppUtil.log(logTag, "画像保存");
                    // When storage is not available nothing is saved, but canvasBitmap is still
                    // recycled below.
                    if (AppUtil.isStorageAvailable()) {
                        Date date = new Date();
                        // Name from the current time, for example a print at 2:05:09 pm gives
                        // "yyyyMMdd_145709.jpg" with the date in front.
                        String fileName = String.format("%s%s", new SimpleDateFormat("yyyyMMdd_HHmmss").format(date), ".jpg");
                        TemplateType type = (TemplateType) message.obj;
                        int printedCount = message.arg1;
                        // For a pair, the first sheet (arg1 0) fixes the shared base name in the
                        // pair view and saves as path 1; later sheets save as path 2.
                        if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            if (printedCount == 0) {
                                getPairView().setSaveFilePathName(fileName);
                                fileName = getPairView().getSaveFilePath(1);
                            } else {
                                fileName = getPairView().getSaveFilePath(2);
                            }
                        }
                        String imagePath = AppUtil.saveBitmap(AppUtil.getSaveDir(getApplicationContext()).getPath(),
                                imageDirName, canvasBitmap, fileName, Bitmap.CompressFormat.JPEG);
                        AppUtil.transformBitmap(getResources().getInteger(R.integer.REPRINT_THUMBNAIL_WIDTH),
                                getResources().getInteger(R.integer.REPRINT_THUMBNAIL_HEIGHT),
                                0, canvasBitmap);
                        String thumbnailPath = AppUtil.saveBitmap(AppUtil.getSaveDir(getApplicationContext()).getPath(),
                                thumbnailDirName,
                                AppUtil.transformBitmap(getResources().getInteger(R.integer.REPRINT_THUMBNAIL_WIDTH),
                                        getResources().getInteger(R.integer.REPRINT_THUMBNAIL_HEIGHT),
                                        0, canvasBitmap), fileName, Bitmap.CompressFormat.JPEG);
                        // Later pair sheets register the history under the first sheet's name by
                        // replacing "No2" with "No1", so both sheets share one entry; a path
                        // without "No2" is used as it is.
                        if (printedCount != 0) {
                            String reprintImagePath = imagePath.contains("No2") ? imagePath.replace("No2", "No1") : imagePath;
                            String reprintThumbnailPath = thumbnailPath.contains("No2")
                                    ? thumbnailPath.replace("No2", "No1") : thumbnailPath;
                            ReprintHistory.getInstance(getApplicationContext()).add(reprintImagePath, reprintThumbnailPath);
                        } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            getPairView().setPrintedImagePath(imagePath);
                            getPairView().setPrintedThumbnailImagePath(thumbnailPath);
                        } else {
                            ReprintHistory.getInstance(getApplicationContext()).add(imagePath, thumbnailPath);
                        }
                    } else {
                        errorHandler.showError(ErrorCode.SD_NOT_AVALABLE_EROR);
                    }
                    // canvasBitmap is recycled and nulled after each save, so a new print must
                    // render it again.
                    if (!canvasBitmap.isRecycled()) {
                        canvasBitmap.recycle();
                        canvasBitmap = null;
                    }
                    System.gc();
                    break;
                // Discards the current edit and then performs the action that was waiting for it.
                // arg1 carries a template index and arg2 a page index, each Integer.MIN_VALUE when
                // unused.
                case 506: {
                    AppUtil.log(logTag, "編集情報を破棄");
                    if (accessPointDialog.isShowing()) {
                        accessPointDialog.dismiss();
                    }
                    // A split template keeps its own filter mode per frame, so that mode is used
                    // instead of currentFilterMode.
                    FilterType filterMode = getTemplateFrameView() == null
                            ? currentFilterMode : getTemplateFrameView().getFilterMode();
                    int templateIndex = message.arg1;
                    int pageIndex = message.arg2;
                    // In preview mode the only waiting actions are leaving the screen or changing
                    // template; the first matching flag wins and it is cleared after use.
                    if (mode == PreviewMode.PREVIEW_MODE) {
                        clearSavedTempState();
                        if (pendingBack) {
                            returnToLibrary();
                            pendingBack = false;
                            break;
                        }
                        if (pendingClose) {
                            returnToHome();
                            pendingClose = false;
                            break;
                        }
                        // A template drag that triggered the confirmation continues with the new
                        // template.
                        if (isDragging) {
                            changeTemplate(templateIndex);
                            break;
                        }
                        // Leaving a local album or AppUtil.MODES[1] finishes at once; the other
                        // sources need the network, so a settings prompt is shown when it is off.
                        if (!AppUtil.isWebAlbum(albumMode) && albumMode != AppUtil.MODES[1]) {
                            finishPreview();
                            break;
                        }
                        if (AppUtil.isNetworkDisabled(getApplicationContext())) {
                            AppUtil.showNetworkSettingDialog(activity, handler, true);
                            break;
                        }
                        finishPreview();
                        break;
                    }
                    // A custom filter edit that was not confirmed is undone: the manual values and
                    // frame settings return to filterBackup, the backup is dropped and the
                    // previous mode is applied again.
                    if (filterMode == FilterType.CUSTOM && customFilterPending) {
                        // 編集前のフィルター設定に戻す
                        FilterType backupMode = filterBackup.getFilterMode();
                        // Read before filterBackup is set to null below, because the button has to
                        // be reselected after the backup is gone.
                        int backupButtonId = filterBackup.getButtonId();
                        manualBrightness = filterBackup.getBrightness();
                        manualContrast = filterBackup.getContrast();
                        manualSaturation = filterBackup.getSaturation();
                        // The split frame stores its own filter settings, so it gets the backed-up
                        // values as well as the manual fields.
                        if (getTemplateFrameView() != null) {
                            ImageControl frame = getTemplateFrameView();
                            frame.setFilterMode(filterBackup.getFilterMode());
                            frame.setFilterButtonID(filterBackup.getButtonId());
                            frame.setManualFilterBrightnessVal(filterBackup.getBrightness());
                            frame.setManualFilterContrastVal(filterBackup.getContrast());
                            frame.setManualFilterSaturarionVal(filterBackup.getSaturation());
                        }
                        filterBackup = null;
                        applyManualFilter();
                        customFilterPending = false;
                        if (getTemplateFrameView() != null) {
                            getTemplateFrameView().setSelected(false);
                            selectFilterButton((CustomImageButton) findViewById(getTemplateFrameView().getFilterButtonID()), false);
                        } else {
                            selectFilterButton((CustomImageButton) findViewById(backupButtonId), false);
                        }
                        // A backup that was itself CUSTOM is reapplied through applyCustomFilter
                        // with the restored manual values; other modes use applyFilter.
                        if (backupMode == FilterType.CUSTOM) {
                            applyCustomFilter(0, null, 0, getFilterTargets());
                            break;
                        }
                        applyFilter(backupMode, getFilterTargets());
                        break;
                    }
                    // In template mode a waiting template index takes priority over a waiting page
                    // index; if neither is set the edit mode is closed.
                    if (mode == PreviewMode.TEMPLATE_MODE && templateIndex != Integer.MIN_VALUE) {
                        changeTemplate(templateIndex);
                        break;
                    }
                    if (mode == PreviewMode.TEMPLATE_MODE && pageIndex != Integer.MIN_VALUE) {
                        selectTemplatePage(pageIndex);
                        break;
                    }
                    closeEditMode();
                    break;
                }
                // Zoom-out button. 0.952381 is about 1/1.05, so one step out undoes one step in
                // (1.05 × 0.952381 ≈ 1.0). When the view cannot zoom further the button is shown
                // as at its limit and disabled.
                case 509:
                    if (!findScalableView(imageFrameLayout).zoom(0.952381F, false) && bitmapLoader != null) {
                        updateZoomButton(cropEnableButton, null, true);
                        cropEnableButton.setEnabled(false);
                    }
                    break;
                // Zoom-in button, factor 1.05; reaching the limit updates the zoom-in button, and
                // a zoom-out button disabled earlier is enabled again once a step out is possible.
                case 510:
                    if (!findScalableView(imageFrameLayout).zoom(1.05F, false) && bitmapLoader != null) {
                        updateZoomButton(zoomInButton, null, true);
                    }
                    if (!cropEnableButton.isEnabled() && findScalableView(imageFrameLayout).canZoom(0.952381F, 0.0F)) {
                        cropEnableButton.setEnabled(true);
                    }
                    break;
                // Prints without the access point dialog: the overlay becomes read-only, the count
                // starts at 1 outside resume mode, and command 2 asks the printer for its state.
                case 511:
                    printSettings.setViewMode(ViewMode.READONLY);
                    // In resume mode the count is not reset; clearing isEnabledTemplate instead
                    // lets case 701 send the saved image.
                    if (mode != PreviewMode.RESUME_MODE) {
                        printSettings.setNowPrintCount(1);
                    } else {
                        isEnabledTemplate = false;
                    }
                    progressDialog.showLoading();
                    InstaxController.getInstance().sendCommand(2);
                    disableScalableView();
                    break;
                // Same preparation as 511 but begins with access point scanning in case 600.
                // Outside resume mode the count stays at 1 only if it already is 1; every other
                // case clears isEnabledTemplate.
                case 512: {
                    printSettings.setViewMode(ViewMode.READONLY);
                    if (mode != PreviewMode.RESUME_MODE && printSettings.getNowPrintCount() == 1) {
                        printSettings.setNowPrintCount(1);
                    } else {
                        isEnabledTemplate = false;
                    }
                    progressDialog.showLoading();
                    Message message2 = Message.obtain();
                    message2.what = 600;
                    handler.sendMessage(message2);
                    break;
                }
                // Before printing on an existing connection, the selected network must still be
                // the current one; otherwise the connection is treated as lost and the layout
                // matches the mode.
                case 513: {
                    // 再度同一プリンタに接続しているか判定
                    if (!WifiConnector.getInstance().getSelectedSsid().equals(WifiConnector.getInstance().getCurrentSsid())) {
                        errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                        connected = false;
                        dismissLoading();
                        // Normal preview and non-limited templates show the unconnected layout;
                        // resume mode and limited templates return to the resume layout.
                        if (mode != PreviewMode.RESUME_MODE
                                && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                            showUnconnectedState();
                            break;
                        }
                        toResumeLayout(false);
                        break;
                    }
                    // Still connected: mark the print request and fetch printer info in case 702,
                    // whose answer (703) leads to case 701 sending the image.
                    printRequested = true;
                    Message message2 = Message.obtain();
                    message2.what = 702;
                    handler.sendMessage(message2);
                    break;
                }
                // Forwards to case 511 one queue turn later.
                case 514: {
                    messageToSend.what = 511;
                    handler.sendMessage(messageToSend);
                    break;
                }
                // Stops continuous printing: back to the resume layout, loading closed and
                // controls released.
                case 515:
                    toResumeLayout(false);
                    dismissLoading();
                    releaseControlParts();
                    break;
                // Continuous printing ends with the printed data saved, then returns to
                // MainActivity; FLAG_ACTIVITY_CLEAR_TOP removes the screens above it.
                case 516: {
                    AppUtil.log(logTag, "連続印刷画像保存");
                    saveContinuousPrintData();
                    Intent intent = new Intent(this, MainActivity.class);
                    // Without CLEAR_TOP a second MainActivity would be stacked above this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishPreview();
                    break;
                }
                // Same exit as 516 but discarding the saved temporary state instead of saving it.
                case 517: {
                    AppUtil.log(logTag, "連続印刷画像未保存");
                    clearSavedTempState();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishPreview();
                    break;
                }
                // Restores a resumed continuous print: shows the number template read-only and
                // refills count, title and comment from the saved temporary preferences.
                case 518:
                    showTemplate(R.layout.template_number, false);
                    if (printSettings != null) {
                        printSettings.setViewMode(ViewMode.READONLY);
                        // Case 542 shifted the image down by centerOffset; this shifts it back for
                        // the number template.
                        previewView.translate(0.0F, centerOffset * -1.0F);
                        String printCount = String.valueOf(settings.getInt(getString(R.string.SAVED_TMP_PRINT_COUNT),
                                0));
                        String totalCount = String.valueOf(settings.getInt(getString(R.string.SAVED_TMP_TOTAL_COUNT),
                                0));
                        // Count text is "printed,total", for example "2,5" after two of five
                        // sheets; a missing value reads as 0.
                        printSettings.setCountText(printCount + "," + totalCount);
                        printSettings.setTitleText(settings.getString(getString(R.string.SAVED_TMP_TITLE), ""));
                        printSettings.setCommentText(settings.getString(getString(R.string.SAVED_TMP_COMMENTS),
                                ""));
                        // The quality indicator comes back only if the saved filter was QUALITY or
                        // QUALITY_SP2; an empty or missing value leaves it off.
                        String filterType = settings.getString(getString(R.string.SAVED_TEMP_FILTER), "");
                        if (!AppUtil.isEmpty(filterType) && (filterType.equals(FilterType.QUALITY.toString())
                                || filterType.equals(FilterType.QUALITY_SP2.toString()))) {
                            updateTemplateIndicator(true);
                        }
                    }
                    previewView.setVisibility(View.VISIBLE);
                    break;
                // arg1 carries the like count, which is kept as text and shown on the overlay.
                case 519: {
                    AppUtil.log(logTag, "Facebook いいね数取得完了");
                    templateLikeCount = String.valueOf(message.arg1);
                    printSettings.setLikeCntText(templateLikeCount);
                    break;
                }
                // Cases 520 and 521 do the same thing: zoom-out is enabled only if one step of
                // 0.952381 is still possible.
                case 520:
                    if (findScalableView(imageFrameLayout).canZoom(0.952381F, 0.0F)) {
                        cropEnableButton.setEnabled(true);
                        break;
                    }
                    cropEnableButton.setEnabled(false);
                    break;
                case 521:
                    if (findScalableView(imageFrameLayout).canZoom(0.952381F, 0.0F)) {
                        cropEnableButton.setEnabled(true);
                        break;
                    }
                    cropEnableButton.setEnabled(false);
                    break;
                // Image download failed: loading indicators close, the progress view is updated
                // through case 800, and an error is shown unless another error dialog is already
                // visible.
                case 526: {
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    if (thumbnailImage.getVisibility() == View.VISIBLE) {
                        thumbnailImage.setVisibility(View.INVISIBLE);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    messageToSend.what = 800;
                    messageToSend.arg1 = 0;
                    handler.sendMessage(messageToSend);
                    // Only when no error dialog is up does the overlay become read-only, so a
                    // second failure does not stack dialogs.
                    if (!errorHandler.isShowing()) {
                        if (printSettings != null) {
                            printSettings.setViewMode(ViewMode.READONLY);
                        }
                        errorHandler.showError(ErrorCode.FAILED_TO_IMAGE_DOWNLOAD);
                    }
                    break;
                }
                // Closes the preview directly.
                case 528:
                    finishPreview();
                    break;
                // Chooses and starts automatic filtering after a new image is shown.
                case 531: {
                    // 自動フィルター処理
                    String printerModel = settings.getString(getResources()
                            .getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);
                    // Default filter type when the album mode does not set one, and for
                    // AppUtil.MODES[2] when no saved model name matches a known model.
                    String filterType = AutoFilterType.FILTER_TYPE_INTELLIGENCE.getValue();
                    boolean autoFilterEnabled;
                    // AppUtil.MODES[2] takes the filter from the connected model's default; other
                    // modes read the user's auto filter preferences.
                    if (albumMode == AppUtil.MODES[2]) {
                        PrinterModel[] models = PrinterModel.values();
                        autoFilterEnabled = true;
                        // Checks every model; only the one whose name matches the saved name
                        // decides, and a default of FILTER_TYPE_OFF turns auto filtering off.
                        for (PrinterModel model : models) {
                            if (model.getName().equals(printerModel)) {
                                filterType = model.getDefaultFilterType().getValue();
                                if (AutoFilterType.FILTER_TYPE_OFF.getValue().equals(filterType)) {
                                    autoFilterEnabled = false;
                                }
                            }
                        }
                    } else {
                        filterType = settings.getString(getResources()
                                .getString(R.string.SELECTED_AUTO_FILTER_TYPE), null);
                        // The auto filter preference defaults to on for high-spec devices and off
                        // for others when the user has never set it.
                        autoFilterEnabled = AppUtil.isHighSpecDevice()
                                ? settings.getBoolean(getResources()
                                .getString(R.string.AUTO_FILTER_SETTING), true)
                                : settings.getBoolean(getResources()
                                .getString(R.string.AUTO_FILTER_SETTING), false);
                    }
                    if (autoFilterEnabled) {
                        // PRINTER_MODEL_SP2 gets CHEKI or QUALITY_SP2 depending on the chosen
                        // type; any other or missing model name gets QUALITY.
                        if (PrinterModel.PRINTER_MODEL_SP2.getName().equals(printerModel)) {
                            if (AutoFilterType.FILTER_TYPE_CHEKI.getValue().equals(filterType)) {
                                applyFilter(FilterType.CHEKI, getFilterTargets());
                            } else {
                                applyFilter(FilterType.QUALITY_SP2, getFilterTargets());
                            }
                        } else {
                            applyFilter(FilterType.QUALITY, getFilterTargets());
                        }
                        // The CHEKI path shows no filtering message; the quality filters replace
                        // any open dialog with the filtering message, which case 532 dismisses.
                        if (PrinterModel.PRINTER_MODEL_SP2.getName().equals(printerModel)
                                && AutoFilterType.FILTER_TYPE_CHEKI.getValue().equals(filterType)) {
                            break;
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog.showMessage(getResources().getString(R.string.FILTERING_MSG));
                    }
                    break;
                }
                // Receives a filtered bitmap in message.obj, sets the quality indicator and routes
                // the bitmap to the pair view, the split frame at index arg1, or the main preview.
                case 532:
                    // The indicator is on only for QUALITY and QUALITY_SP2.
                    if (currentFilterMode != FilterType.QUALITY && currentFilterMode != FilterType.QUALITY_SP2) {
                        updateTemplateIndicator(false);
                    } else {
                        updateTemplateIndicator(true);
                    }
                    // For pairs the bitmap goes to both the pair view and the main preview.
                    if (getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        getPairView().setImageWithIntelligenceFilter((Bitmap) message.obj);
                        previewView.setImageBitmap((Bitmap) message.obj);
                    } else if (getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        // The frame index is read from the image view's tag, which must hold an
                        // integer string for updateFrameState.
                        getTemplateFrameView().getImageView(message.arg1).setImageBitmap((Bitmap) message.obj);
                        getTemplateFrameView().updateFrameState(
                                Integer.valueOf(getTemplateFrameView().getImageView(message.arg1).getTag().toString()).intValue(),
                                false);
                    } else {
                        previewView.setImageBitmap((Bitmap) message.obj);
                    }
                    // A pending custom filter keeps its dialog open; case 533 or the edit flow
                    // closes it.
                    if (progressDialog.isShowing() && !customFilterPending) {
                        progressDialog.dismiss();
                    }
                    AppUtil.log(logTag, String.format("フィルター適用処理終了[%s]",
                            currentFilterMode.toString()));
                    break;
                // Filter conversion failed; arg1 == 1 reports a memory error, any other value a
                // general conversion error.
                case 533:
                    customFilterPending = false;
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (message.arg1 == 1) {
                        errorHandler.showErrorWithCallback(ErrorCode.ERROR_I2_CONVERT_MEMORY_ERROR, null);
                    } else {
                        errorHandler.showErrorWithCallback(ErrorCode.ERROR_I2_CONVERT_ETC_ERROR, null);
                    }
                    AppUtil.log(logTag, String.format("フィルター適用処理終了[%s]",
                            currentFilterMode.toString()));
                    break;
                // Hides the footer text completely, so it takes no layout space.
                case 534:
                    footerText.setVisibility(View.GONE);
                    break;
                // Reselects the remembered filter button, or the first button when none is
                // remembered.
                case 535:
                    if (selectedFilterButtonId == Integer.MIN_VALUE) {
                        selectFilterButton((CustomImageButton) ((LinearLayout) findViewById(R.id.filterButtonsLayout))
                                .findViewById(filterButtonInfos.get(0).buttonId), false);
                        break;
                    }
                    selectFilterButton((CustomImageButton) ((LinearLayout) findViewById(R.id.filterButtonsLayout))
                            .findViewById(selectedFilterButtonId), false);
                    break;
                // Changes template. arg1 is the target index, obj a boolean as text meaning
                // already confirmed, arg2 == 1 means filter buttons must be rebuilt.
                case 537: {
                    int templateIndex = message.arg1;
                    // obj is read through toString, so both a Boolean and the strings "true" or
                    // "false" work.
                    boolean confirmed = Boolean.valueOf(message.obj.toString());
                    // 編集中の分割テンプレートから切り替える場合は確認
                    if (message.arg2 == 0 && !confirmed && templateIndex != currentTemplateIndex
                            && getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                            && getTemplateFrameView().hasEditedImage()) {
                        // Leaving a split template with edited images asks first; the target index
                        // travels in the dialog.
                        accessPointDialog.setTemplateChangeConfirm(templateIndex, false);
                        accessPointDialog.show();
                        break;
                    }
                    // Touches stay blocked until case 538, posted when changeTemplate returns
                    // true, hides the overlay again.
                    touchBlockView.setVisibility(View.VISIBLE);
                    // Sending Integer.MIN_VALUE as arg1 tells case 538 to skip reapplying a frame
                    // filter and only end drag and touch blocking.
                    if (changeTemplate(templateIndex)) {
                        messageToSend.what = 538;
                        messageToSend.arg1 = Integer.MIN_VALUE;
                        handler.sendMessage(messageToSend);
                    }
                    // Rebuilding for the connected model and returning to DEFAULT is needed when
                    // the template list was reset through case 547.
                    if (message.arg2 == 1) {
                        buildFilterButtons(getApplicationContext().getResources().getDisplayMetrics().density,
                                printerInfo.modelName);
                        applyFilter(FilterType.DEFAULT, getFilterTargets());
                        templateSelected = false;
                    }
                    break;
                }
                // Finishes a template change: reapplies the saved filter of the selected split
                // frame when arg1 matches it, ends dragging and unblocks touches.
                case 538:
                    if (message.arg1 != Integer.MIN_VALUE && getTemplateFrameView().getSelectedIndex() == message.arg1) {
                        ArrayList<ScalableView> list = new ArrayList<>();
                        list.add(getTemplateFrameView().getImageView(message.arg1));
                        applyFilterInfo(getTemplateFrameView().getFrameInfo(message.arg1).filterInfo, list);
                    }
                    if (isDragging) {
                        isDragging = false;
                        setControlsEnabled(true);
                    }
                    touchBlockView.setVisibility(View.GONE);
                    break;
                // Shows the printed mark. obj is the image path, arg1 the album index and arg2 the
                // split frame index (Integer.MIN_VALUE from case 542).
                case 540: {
                    String path = message.obj.toString();
                    int printedState;
                    // Web albums look up printed state by the image id from the album section;
                    // local images by a key derived from the path. Only a value of 1 counts as
                    // printed.
                    if (AppUtil.isWebAlbum(albumMode)) {
                        int[] position = albumData.getPosition(message.arg1);
                        int sectionIndex = position[0];
                        int itemIndex = position[1];
                        printedState = AppUtil.getPrintedState(getApplicationContext(), path,
                                (String) ((AlbumSection) albumData.getSections().get(sectionIndex)).getImageIds().get(itemIndex));
                    } else {
                        printedState = AppUtil.getPrintedState(getApplicationContext(), path, AppUtil.getImageKey(path));
                    }
                    // The frame's own printed flag is updated first so hasPrintedImage below
                    // includes it.
                    if (getTemplateFrameView() != null) {
                        getTemplateFrameView().setFramePrinted(message.arg2, printedState == 1);
                    }
                    if (printedState == 1) {
                        setPrintedIconVisibility(View.VISIBLE);
                        break;
                    }
                    // The mark stays visible if any split frame holds a printed image, even when
                    // this one is not printed.
                    if (getTemplateFrameView() != null && getTemplateFrameView().hasPrintedImage()) {
                        setPrintedIconVisibility(View.VISIBLE);
                        break;
                    }
                    setPrintedIconVisibility(View.INVISIBLE);
                    break;
                }
                // Leaving after a partly printed pair: the image and thumbnail saved for the first
                // sheet are deleted before finishing.
                case 541:
                    if ((templateList.get(currentTemplateIndex).type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()
                            && getPairView() != null) {
                        AppUtil.deleteFile(new File(getPairView().getPrintedImagePath()));
                        AppUtil.deleteFile(new File(getPairView().getPrintedThumbnailImagePath()));
                    }
                    finishPreview();
                    break;
                // Lays out the bitmap from BitmapMakeTask: shows buttons, places and centres the
                // image, sets up template views, then posts 518, 540 and 531 as the mode requires.
                case 542: {
                    AppUtil.log(logTag, "[EVENT_MAKE_BMP_FIN] Bitmap 作成終了");
                    // Same stale-index guard as case 501.
                    if (message.arg1 != currentIndex) {
                        AppUtil.log(logTag, String.format("Skip([EVENT_MAKE_BMP_FIN]) index[%d]", Integer.valueOf(message.arg1)));
                        break;
                    }
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        stopLoadingAnimation(loadingImage);
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    // 作成されたビットマップ取得
                    Bitmap bitmap = (Bitmap) message.obj;
                    // ビットマップ生成失敗時
                    if (bitmap == null) {
                        // A null bitmap shows a download error for web albums and an unreadable
                        // picture error otherwise, hides navigation and print controls and marks
                        // imageError.
                        AppUtil.log(logTag, "[EVENT_MAKE_BMP_FIN] Failed Create Image");
                        if (AppUtil.isWebAlbum(albumMode)) {
                            errorHandler.showError(ErrorCode.FAILED_TO_IMAGE_DOWNLOAD);
                        } else {
                            errorHandler.showError(ErrorCode.NOT_AVALABLE_PICTURE_ERROR);
                        }
                        backButton.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                        countLabel.setVisibility(View.INVISIBLE);
                        connectLabel.setVisibility(View.INVISIBLE);
                        flipButton.setVisibility(View.INVISIBLE);
                        imageError = true;
                        setPrintedIconVisibility(View.INVISIBLE);
                        messageToSend.what = 800;
                        messageToSend.arg1 = 0;
                        handler.sendMessage(messageToSend);
                        if (printSettings != null) {
                            printSettings.setViewMode(ViewMode.READONLY);
                        }
                        break;
                    }
                    AppUtil.log(logTag, String.format("[EVENT_MAKE_BMP_FIN] ImageSize (width, height)=(%d, %d)",
                            Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())));
                    // デザインテンプレートオプション選択時、バックボタンは非表示
                    if (albumMode != AppUtil.MODES[5] && mode != PreviewMode.RESUME_MODE) {
                        backButton.setVisibility(View.VISIBLE);
                        flipButton.setVisibility(View.VISIBLE);
                    }
                    bottomBar.setVisibility(View.VISIBLE);
                    // The label that goes with whichever bottom button is visible comes back: the
                    // connect label for actionButton, the count label for printButton.
                    if (actionButton.getVisibility() == View.VISIBLE) {
                        connectLabel.setVisibility(View.VISIBLE);
                    } else if (printButton.getVisibility() == View.VISIBLE) {
                        countLabel.setVisibility(View.VISIBLE);
                    }
                    imageError = false;
                    previewView.resetImage();
                    previewView.setImageBitmap(bitmap);
                    // Only high-spec devices keep the original bitmap in the view.
                    if (AppUtil.isHighSpecDevice()) {
                        previewView.setOriginalBmp(bitmap);
                    }
                    // An empty templateList is treated as not limited, so templateList.get is not
                    // reached.
                    boolean isLimitedTemplate = templateList.size() != 0
                            && templateList.get(currentTemplateIndex).type == TemplateType.TEMPLATE_LIMITED;
                    // In AppUtil.MODES[5] the pair template type is taken from the file name,
                    // checking PAIR01, then PAIR02, then PAIR03; a name matching none falls back
                    // to the standard template with the frame shown.
                    if (albumMode == AppUtil.MODES[5] && !isLimitedTemplate) {
                        // ファイル名からペアテンプレートの種類を判定
                        TemplateType type;
                        if (filePath.contains(TemplateType.TEMPLATE_PAIR01.toString())) {
                            type = TemplateType.TEMPLATE_PAIR01;
                        } else if (filePath.contains(TemplateType.TEMPLATE_PAIR02.toString())) {
                            type = TemplateType.TEMPLATE_PAIR02;
                        } else if (filePath.contains(TemplateType.TEMPLATE_PAIR03.toString())) {
                            type = TemplateType.TEMPLATE_PAIR03;
                        } else {
                            resetTemplateViews();
                            setFrameVisibility(View.VISIBLE);
                            type = TemplateType.TEMPLATE_STANDARD;
                        }
                        selectTemplateType(type);
                        // A pair image is handed to the pair view, which is created if missing;
                        // layout stops here because the pair view shows the image itself.
                        if (type != TemplateType.TEMPLATE_STANDARD) {
                            PairEditState view = getPairView();
                            if (view == null) {
                                addPairView(type);
                            } else {
                                view.setImage(null, 0, filePath);
                                view.setTemplateType(type);
                            }
                            setFrameVisibility(View.INVISIBLE);
                            setPrintedIconVisibility(View.INVISIBLE);
                            setControlsEnabled(true);
                            break;
                        }
                    }
                    // Only non-pair images reach this point and go into the main preview.
                    previewView.setFilePath(filePath);
                    previewView.setVisibility(View.VISIBLE);
                    if (albumMode != AppUtil.MODES[5]) {
                        if (printSettings != null) {
                            previewView.setBaseSize(baseWidth, baseHeight);
                        } else {
                            previewView.setBaseSize(baseWidth, baseHeight);
                        }
                    }
                    if (thumbnailImage != null && thumbnailImage.getVisibility() == View.VISIBLE) {
                        thumbnailImage.setVisibility(View.INVISIBLE);
                        thumbnailImage.setImageDrawable(null);
                    }
                    // 画像中央座標計算
                    float scale = Math.max((viewWidth + horizontalPadding * 2.0F) / bitmap.getWidth(),
                            (viewHeight + verticalPadding * 2.0F) / bitmap.getHeight());
                    // scale is the larger of the two fit ratios, so the image covers the frame.
                    // Example: a 640×820 frame and a 1280×960 bitmap give max(0.5, 0.854) = 0.854;
                    // left = 320 − 546.7 = −226.7, top = 0, so the sides are cropped.
                    float left = (viewWidth + horizontalPadding * 2.0F) / 2.0F - bitmap.getWidth() * scale / 2.0F;
                    float top = (viewHeight + verticalPadding * 2.0F) / 2.0F - bitmap.getHeight() * scale / 2.0F;
                    previewView.setImagePosition(left, top, scale);
                    // The centre point of the padded frame, for example (320, 410) in the frame
                    // above, used as the image's reference point.
                    PointF center = new PointF();
                    center.x = (viewWidth + horizontalPadding * 2.0F) / 2.0F;
                    center.y = (viewHeight + verticalPadding * 2.0F) / 2.0F;
                    previewView.setImageCenterPoint(center);
                    // Only the first bitmap after case 503 closes the loading state; pendingBack
                    // and pendingClose are dropped because the new image supersedes them.
                    if (isLoadingTemplate) {
                        if (progressDialog.isShowing()) {
                            AppUtil.log(logTag, "処理中ダイアログを非表示");
                            progressDialog.dismiss();
                        }
                        isLoadingTemplate = !isLoadingTemplate;
                        pendingBack = false;
                        pendingClose = false;
                    }
                    // The matrix is rebuilt after position and scale are set, before the frame
                    // size is given.
                    previewView.updateMatrix();
                    previewView.setFrameSize((int) (viewWidth + horizontalPadding * 2.0F),
                            (int) (viewHeight + verticalPadding * 2.0F), new int[]{0, 0});
                    // With an overlay the image is shifted by centerOffset; without one the
                    // default template view is shown and the split or pair view is given this
                    // bitmap as its first image.
                    if (printSettings != null) {
                        // templateInitState 1 marks the preview as already having its template
                        // applied.
                        if (templateInitState == 1) {
                            previewView.setTemplateApplied(true);
                        }
                        previewView.translate(0.0F, centerOffset);
                    } else {
                        showTemplate(0, false);
                        TemplateType type = templateList.get(currentTemplateIndex).type;
                        // A split view takes the path, bitmap, rotation and type before
                        // setupFrames; templateInitState 2 records that this has run.
                        if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            ImageControl frame = getTemplateFrameView();
                            frame.setInitImagePath(filePath);
                            frame.setInitialBmp(bitmap);
                            frame.setInitialRotate(initialRotate);
                            frame.setTemplateType(templateList.get(currentTemplateIndex).type);
                            frame.setupFrames();
                            templateInitState = 2;
                        } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            PairEditState view = getPairView();
                            view.clearImages();
                            view.setImage(bitmap, initialRotate, filePath);
                            view.setTemplateType(type);
                            templateInitState = 2;
                        }
                    }
                    // Split frame data from the previous image no longer applies once a new bitmap
                    // is laid out.
                    if (splitInfos != null) {
                        splitInfos = null;
                    }
                    // Resume mode goes on to case 518 to restore the saved print settings.
                    if (mode == PreviewMode.RESUME_MODE) {
                        Message message2 = Message.obtain();
                        message2.what = 518;
                        handler.sendMessage(message2);
                    }
                    // AppUtil.MODES[1] always uses the realtime template.
                    if (albumMode == AppUtil.MODES[1]) {
                        showTemplate(R.layout.template_realtime, false);
                        previewView.setVisibility(View.VISIBLE);
                        showPublicityScreen();
                    }
                    setControlsEnabled(true);
                    // Zoom-out starts disabled because the image was just fitted; cases 510, 520
                    // and 521 enable it when possible.
                    if (albumMode != AppUtil.MODES[5]) {
                        cropEnableButton.setEnabled(false);
                    }
                    AppUtil.log(logTag, "Bitmap 作成終了");
                    // AppUtil.MODES[0] and AppUtil.MODES[1] skip the printed mark; the others ask
                    // case 540 with arg2 Integer.MIN_VALUE because no split frame is involved.
                    if (albumMode != AppUtil.MODES[0] && albumMode != AppUtil.MODES[1]) {
                        // 印刷済画像の表示切り替え
                        Message message2 = Message.obtain();
                        message2.what = 540;
                        message2.arg1 = currentIndex;
                        message2.arg2 = Integer.MIN_VALUE;
                        message2.obj = filePath;
                        handler.sendMessage(message2);
                    }
                    // Only AppUtil.MODES[0], [1] and [2] run automatic filtering.
                    if (albumMode == AppUtil.MODES[0] || albumMode == AppUtil.MODES[1] || albumMode == AppUtil.MODES[2]) {
                        // 自動フィルター処理
                        messageToSend.what = 531;
                        handler.sendMessage(messageToSend);
                    }
                    AppUtil.logMemoryInfo(logTag);
                    break;
                }
                // Rebuilds the filter buttons for the connected model; a non-default filter asks
                // the user whether to reset it.
                case 544:
                    buildFilterButtons(getApplicationContext().getResources().getDisplayMetrics().density, printerInfo.modelName);
                    if (currentFilterMode != FilterType.DEFAULT) {
                        filterResetDialog.show();
                    }
                    break;
                // Resets the filter buttons after the reset question and converts the current
                // filter to the form the connected model supports before applying it again.
                case 545:
                    resetFilterButtons();
                    setDefaultFilterButton(noFilterButton);
                    // Automatic filters are deselected so no button stays highlighted for them.
                    if (currentFilterMode == FilterType.QUALITY || currentFilterMode == FilterType.QUALITY_SP2
                            || currentFilterMode == FilterType.CHEKI) {
                        selectFilterButton(null, false);
                    }
                    // Models other than SP1 and the raw model name that case 701 also maps to SP1
                    // use QUALITY_SP2 instead of QUALITY; SP1 falls back from CHEKI or QUALITY_SP2
                    // to QUALITY.
                    if (!PrinterModel.PRINTER_MODEL_SP1.getName().equals(printerInfo.modelName)
                            && !"INSTAX-xxxx".equals(printerInfo.modelName)) {
                        if (currentFilterMode == FilterType.QUALITY) {
                            currentFilterMode = FilterType.QUALITY_SP2;
                        }
                    } else if (currentFilterMode == FilterType.CHEKI || currentFilterMode == FilterType.QUALITY_SP2) {
                        currentFilterMode = FilterType.QUALITY;
                    }
                    applyFilter(currentFilterMode, getFilterTargets());
                    releaseControlParts();
                    break;
                // Resets the template list to all groups, needed after connecting with a split or
                // pair template; with a pending print request the print confirmation opens.
                case 546: {
                    // When the connection status text is showing, the bottom bar switches from
                    // connect to print.
                    if (connectStatusText.getVisibility() == View.VISIBLE) {
                        actionButton.setVisibility(View.INVISIBLE);
                        connectLabel.setVisibility(View.INVISIBLE);
                        showFadeInView();
                        Animation animation = AnimationUtils.loadAnimation(this,
                                R.anim.alpha_animation);
                        printButton.startAnimation(animation);
                        countLabel.setVisibility(View.INVISIBLE);
                    }
                    templateSettingLayout.setVisibility(View.GONE);
                    float density = getResources().getDisplayMetrics().density;
                    selectTemplateGroup(density, TemplateGroup.TEMPLATE_GROUP_ALL.getValue());
                    buildTemplateButtons(density);
                    if (printRequested) {
                        printConfirmDialog.show();
                    }
                    break;
                }
                // Drops the saved template group and switches to template 0 through case 537, with
                // arg2 1 so filter buttons are rebuilt and obj false so no confirmation is asked.
                case 547: {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove(templateGroupKey);
                    editor.commit();
                    setSelectStatus(null, true);
                    Message message2 = Message.obtain();
                    message2.what = 537;
                    message2.arg1 = 0;
                    message2.arg2 = 1;
                    message2.obj = false;
                    handler.sendMessage(message2);
                    // The pending print request is cancelled because the template it was made for
                    // has been replaced.
                    printRequested = false;
                    previewView.setIsScaled(false);
                    releaseControlParts();
                    break;
                }
                // Starts access point scanning with the search dialog showing; results come back
                // in case 602.
                case 600:
                    AppUtil.log(logTag, "Wifi設定変更 / アクセスポイント一覧取得開始");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    accessPointDialog.setSearchingMode();
                    accessPointDialog.show();
                    // The preview stops reacting to touch while the dialog is up.
                    disableScalableView();
                    WifiConnector.getInstance().startScan();
                    break;
                case 601:
                    AppUtil.log(logTag, "アクセスポイント一覧取得スレッド開始");
                    break;
                // Shows scan results. A single access point is checked against the stored
                // passwords; any other count, zero included, fills the list.
                case 602: {
                    AppUtil.log(logTag, "アクセスポイント一覧表示");
                    ArrayList accessPoints = (ArrayList) message.obj;
                    if (accessPoints.size() == 1) {
                        // Every stored entry is read; only the keys matter here.
                        savedApPasswords = (Map<String, Integer>) accessPointPrefs.getAll();
                        boolean registered;
                        if (savedApPasswords != null && savedApPasswords.size() != 0) {
                            Iterator<Map.Entry<String, Integer>> iterator = savedApPasswords.entrySet().iterator();
                            registered = false;
                            // The loop goes over every key even after a match so each stored name
                            // is logged.
                            while (iterator.hasNext()) {
                                Map.Entry<String, Integer> entry = iterator.next();
                                if (entry.getKey().equals(accessPoints.get(0))) {
                                    registered = true;
                                }
                                AppUtil.log(logTag, "登録済みアクセスポイント : " + entry.getKey());
                            }
                        } else {
                            registered = false;
                        }
                        // An access point connected to before gets the known-access-point flow; a
                        // new one gets the single-result flow.
                        if (registered) {
                            AppUtil.log(logTag, "接続したことがあるAPに接続 : "
                                    + (String) accessPoints.get(0));
                            accessPointDialog.setKnownAccessPoint((String) accessPoints.get(0));
                            break;
                        }
                        AppUtil.log(logTag, "アクセスポイントを1件のみ検出");
                        accessPointDialog.setSingleAccessPoint((String) accessPoints.get(0));
                        break;
                    }
                    accessPointDialog.setAccessPointList(accessPoints);
                    break;
                }
                // Cancelling detection also stops the connector's search before controls are
                // released.
                case 603:
                    AppUtil.log(logTag, "Instax検出キャンセル(EVENT_DETECT_AP_CANCEL)");
                    WifiConnector.getInstance().cancelDetect();
                    releaseControlParts();
                    break;
                case 605:
                    AppUtil.log(logTag, "AP選択をキャンセル(EVENT_SELECT_AP_CANCEL)");
                    releaseControlParts();
                    break;
                case 607:
                    AppUtil.log(logTag, "Instax接続キャンセル");
                    WifiConnector.getInstance().cancelConnect();
                    releaseControlParts();
                    break;
                // Connection made: the dialog shows connected, a delayed 500 with arg1 1 closes it
                // after one second while keeping the loading dialog, then initialisation starts in
                // case 700.
                case 608: {
                    AppUtil.log(logTag, "Instax接続完了");
                    accessPointDialog.setConnectedMode();
                    messageToSend.what = 500;
                    messageToSend.arg1 = 1;
                    handler.sendMessageDelayed(messageToSend, 1000L);
                    currentSsid = null;
                    // Repeats the query until a non-null network name is returned, because case
                    // 700 uses it as the key for the stored password.
                    while (currentSsid == null) {
                        currentSsid = WifiConnector.getInstance().getCurrentSsid();
                    }
                    progressDialog.showLoading();
                    Message message2 = Message.obtain();
                    message2.what = 700;
                    handler.sendMessage(message2);
                    break;
                }
                // arg1 1 or 0 chooses the password dialog's mode; any other value reports a
                // connection failure instead.
                case 609:
                    if (message.arg1 == 1) {
                        accessPointDialog.setPasswordMode(true);
                        accessPointDialog.show();
                    } else if (message.arg1 == 0) {
                        accessPointDialog.setPasswordMode(false);
                        accessPointDialog.show();
                    } else {
                        errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // Password typed by the user arrives in arg1; initialisation (command 1) is
                // retried with it, and case 500 with arg1 1 closes the access point dialog while
                // loading stays.
                case 610: {
                    AppUtil.log(logTag, "入力したパスワードを取得");
                    progressDialog.showLoading();
                    int password = message.arg1;
                    AppUtil.log(logTag, "instax 初期化処理開始[EVENT_CONNECT_INSTAX_FIN]");
                    InstaxController.getInstance().setPassword(password);
                    InstaxController.getInstance().sendCommand(1);
                    messageToSend.what = 500;
                    messageToSend.arg1 = 1;
                    handler.sendMessage(messageToSend);
                    break;
                }
                // Opens the password settings screen with request code 103, after closing both
                // dialogs, then lets case 500 reset the screen flags.
                case 611: {
                    AppUtil.log(logTag, "設定画面を表示");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (accessPointDialog != null && accessPointDialog.isShowing()) {
                        accessPointDialog.dismiss();
                    }
                    Intent intent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                    intent.putExtra(this.menuIndexKey, AppUtil.MODES[8]);
                    startActivityForResult(intent, 103);
                    messageToSend.what = 500;
                    handler.sendMessage(messageToSend);
                    break;
                }
                case 612:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    releaseControlParts();
                    break;
                // Connection failure codes show the connect error dialog and release the controls.
                case 630:
                case 632:
                    accessPointDialog.setConnectErrorMode();
                    accessPointDialog.show();
                    releaseControlParts();
                    break;
                // Retry codes show the retry dialog and cancel the pending print request, so a
                // later connection does not print on its own.
                case 631:
                case 633:
                    accessPointDialog.setRetryMode();
                    accessPointDialog.show();
                    detectCompleted = true;
                    printRequested = false;
                    break;
                // Shows the loading dialog only if it is not already up.
                case 634:
                    if (!progressDialog.isShowing()) {
                        progressDialog.showLoading();
                    }
                    break;
                // Initialises the printer with the password stored for currentSsid, or -2 when
                // none is stored, after clearing the empty and in-use flags from earlier attempts.
                case 700: {
                    printerEmpty = false;
                    printerInUse = false;
                    AppUtil.log(logTag, "instax 初期化処理開始[EVENT_INITIAL_START]");
                    int password = accessPointPrefs.getInt(currentSsid, -2);
                    InstaxController.getInstance().setPassword(password);
                    InstaxController.getInstance().sendCommand(1);
                    break;
                }
                // Printer ready. Updates printerInfo, stores a new model, resets templates or
                // filters if the model changed, then either sends the image or shows the print
                // button.
                case 701: {
                    if (message.obj != null) {
                        printerInfo = (PrinterInfo) message.obj;
                    }
                    if (progressDialog.isShowing() && !customFilterPending) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    connected = true;
                    dismissLoading();
                    // The raw name "INSTAX-xxxx" is treated as PRINTER_MODEL_SP1 before comparing
                    // with the saved model.
                    String selectedPrinter = printerInfo.modelName;
                    // 受信したモデル名の編集
                    if (printerInfo.modelName.equals("INSTAX-xxxx")) {
                        selectedPrinter = PrinterModel.PRINTER_MODEL_SP1.getName();
                    }
                    // Only a model differing from the saved one triggers the rebuilds below; the
                    // saved value is updated only when the name matches a known PrinterModel.
                    if (!selectedPrinter.equals(settings.getString(getResources()
                            .getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null))) {
                        PrinterModel[] printerModelTypes = PrinterModel.values();
                        for (PrinterModel printerModelType : printerModelTypes) {
                            if (printerModelType.getName().equals(selectedPrinter)) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString(getResources()
                                        .getString(R.string.SELECTED_CONNECT_PRINTER_MODEL),
                                        selectedPrinter);
                                editor.commit();
                                break;
                            }
                        }
                        // Split and pair templates are reset to the full template list through
                        // case 546, and this case stops without sending.
                        int currentTemplateGroup = templateList.get(currentTemplateIndex).type.getValue() & ~0xffff;
                        if (currentTemplateGroup == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                                || currentTemplateGroup == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            messageToSend.what = 546;
                            handler.sendMessage(messageToSend);
                            activeButton = null;
                            break;
                        }
                        float density = getResources().getDisplayMetrics().density;
                        // A saved template group is reselected; without one the template buttons
                        // are rebuilt.
                        int savedGroup = settings.getInt(templateGroupKey, TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
                        if (savedGroup != TemplateGroup.TEMPLATE_GROUP_NONE.getValue()) {
                            selectTemplateGroup(density, savedGroup);
                            if (printRequested) {
                                setSelectStatus(null, false);
                                setSelectStatus(activeButton, false);
                            }
                        } else {
                            buildTemplateButtons(density);
                        }
                        messageToSend.what = 544;
                        handler.sendMessage(messageToSend);
                        // With a non-default filter the print button appears but nothing is sent,
                        // since case 544 asks whether to reset the filter first.
                        if (currentFilterMode != FilterType.DEFAULT) {
                            actionButton.setVisibility(View.INVISIBLE);
                            connectLabel.setVisibility(View.INVISIBLE);
                            showFadeInView();
                            Animation animation = AnimationUtils.loadAnimation(this,
                                    R.anim.alpha_animation);
                            printButton.startAnimation(animation);
                            countLabel.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    // && binds tighter than ||: it sends when a print was requested and the
                    // printer is not empty, or in resume mode with isEnabledTemplate false.
                    if (printRequested && !printerEmpty || mode == PreviewMode.RESUME_MODE && !isEnabledTemplate) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        showBusyState();
                        AppUtil.log(logTag, "画像送信開始");
                        // canvasBitmap must be rendered before the continuous-print save and the
                        // send that follow.
                        renderPrintBitmap();
                        if (isContinuousPrintMode()) {
                            // 印刷画像をアルバムに保存
                            saveContinuousPrintData();
                        }
                        Analytics.sendScreen(getApplicationContext(), "DataSending");
                        TemplateType type = templateList.get(currentTemplateIndex).type;
                        boolean printCount;
                        boolean uploadPref;
                        boolean reprintPref;
                        boolean normalPrint;
                        // Normal prints and resume or limited prints on their first sheet are
                        // tracked with all flags true, AppUtil.MODES[5] without upload and
                        // reprint; later sheets of a resumed or limited job report all false.
                        if (type != TemplateType.TEMPLATE_LIMITED && mode != PreviewMode.RESUME_MODE) {
                            if (albumMode == AppUtil.MODES[5]) {
                                printCount = true;
                                uploadPref = false;
                                reprintPref = false;
                                normalPrint = true;
                            } else {
                                printCount = true;
                                uploadPref = true;
                                reprintPref = true;
                                normalPrint = true;
                            }
                        } else if (printSettings != null && printSettings.getNowPrintCount() == 1) {
                            printCount = true;
                            uploadPref = true;
                            reprintPref = true;
                            normalPrint = true;
                        } else {
                            printCount = false;
                            uploadPref = false;
                            reprintPref = false;
                            normalPrint = false;
                        }
                        trackPrintSettings(normalPrint, reprintPref, uploadPref, printCount);
                        // The plain single-image path may save for reprint; realtime mode, limited
                        // or resume jobs and pair templates send with the no-reprint option.
                        if (albumMode != AppUtil.MODES[1]
                                && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)
                                && mode != PreviewMode.RESUME_MODE
                                && (type == null || (type.getValue() & ~0xffff) != TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())) {
                            // The no-save option is used only when reprint is switched off in
                            // settings and the printer is PRINTER_MODEL_SP2; otherwise the option
                            // is null.
                            String sendOption = !settings.getBoolean(getResources()
                                    .getString(R.string.REPRINT_SETTING), true)
                                    && printerInfo.modelName.equals(PrinterModel.PRINTER_MODEL_SP2.getName())
                                    ? getResources()
                                    .getString(R.string.SEND_OPTION_NO_SAVE) : null;
                            InstaxController.getInstance().sendImage(3, canvasBitmap, sendOption);
                            break;
                        }
                        InstaxController.getInstance().sendImage(3, canvasBitmap,
                                getResources().getString(R.string.SEND_OPTION_NO_REPRINT));
                        break;
                    }
                    // Nothing to send yet: the bottom bar switches to the print button with a
                    // fade, and the count label is shown.
                    actionButton.setVisibility(View.INVISIBLE);
                    connectLabel.setVisibility(View.INVISIBLE);
                    showFadeInView();
                    Animation animation = AnimationUtils.loadAnimation(this,
                            R.anim.alpha_animation);
                    printButton.startAnimation(animation);
                    countLabel.setVisibility(View.VISIBLE);
                    break;
                }
                // Requests printer info with command 2; the result is handled in case 703.
                case 702:
                    printerEmpty = false;
                    printerInUse = false;
                    AppUtil.log(logTag, "instaxInfo 取得開始");
                    InstaxController.getInstance().sendCommand(2);
                    progressDialog.showLoading();
                    break;
                // Printer info received. A continuous job with no film left asks to continue;
                // otherwise a finished job is closed, a stopped job returns to the resume layout,
                // and anything else sends through case 701.
                case 703: {
                    printerInUse = false;
                    printerEmpty = false;
                    printerInfo = (PrinterInfo) message.obj;
                    TemplateType type = templateList.get(currentTemplateIndex).type;
                    // The continue question only applies to limited templates, resume mode or
                    // pairs, and only while the job is not stopped or finished.
                    if (isContinuousPrintMode() && printerInfo.filmCount == 0 && !continuousStopped && (printSettings != null
                            && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED || mode == PreviewMode.RESUME_MODE
                            || (type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) && !printFinished) {
                        toResumeLayout(true);
                        printRequested = true;
                        accessPointDialog.setContinuePrintMode();
                        accessPointDialog.show();
                        break;
                    }
                    // Limited templates and resume mode with an overlay take the same three
                    // outcomes as the general path below.
                    if (printSettings != null
                            && (printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED || mode == PreviewMode.RESUME_MODE)) {
                        // Command 10 ends the printer session, the print end dialog shows, and the
                        // screen-on flag set for printing is released.
                        if (printFinished) {
                            InstaxController.getInstance().sendCommand(10);
                            accessPointDialog.setPrintEndMode();
                            accessPointDialog.show();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            break;
                        }
                        if (continuousStopped) {
                            toResumeLayout(false);
                            dismissLoading();
                            releaseControlParts();
                            break;
                        }
                        printFinished = false;
                        messageToSend.what = 701;
                        handler.sendMessage(messageToSend);
                        break;
                    }
                    if (printFinished) {
                        InstaxController.getInstance().sendCommand(10);
                        accessPointDialog.setPrintEndMode();
                        accessPointDialog.show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    if (continuousStopped) {
                        toResumeLayout(false);
                        dismissLoading();
                        releaseControlParts();
                        break;
                    }
                    printFinished = false;
                    messageToSend.what = 701;
                    handler.sendMessage(messageToSend);
                    break;
                }
                // Result of starting the image send: idle state with RET_OK only closes the
                // loading dialog; any other result goes to case 736 as a send failure.
                case 704: {
                    PrinterResult result = (PrinterResult) message.obj;
                    if (result.state == PrinterState.ST_IDLE && result.code == ResultCode.RET_OK) {
                        Analytics.sendScreen(getApplicationContext(), "DataSending");
                        AppUtil.log(logTag, "画像送信スレッド起動");
                        if (progressDialog.isShowing()) {
                            AppUtil.log(logTag, "処理中ダイアログを非表示");
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    messageToSend.what = 736;
                    messageToSend.obj = result;
                    handler.sendMessage(messageToSend);
                    break;
                }
                // Sending finished: shows the printing layout with a sheet counter and starts
                // printing with command 4.
                case 705: {
                    AppUtil.log(logTag, "画像送信終了");
                    TemplateType type = templateList.get(currentTemplateIndex).type;
                    sendingLayout.setVisibility(View.INVISIBLE);
                    stopLoadingAnimation(sendingIcon);
                    printProgress.setProgress(0);
                    int currentPrintCount;
                    // ペアテンプレートは2枚で1組
                    int totalPrintCount = 2;
                    // Limited templates and resume mode show "now of total" from the overlay while
                    // the current count has not passed the total; pairs show printed + 1 of 2;
                    // others show a plain message with both counts 0.
                    if (printSettings != null && (printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED
                            && printSettings.getNowPrintCount() <= printSettings.getPrintCount()
                            || mode == PreviewMode.RESUME_MODE && printSettings.getNowPrintCount() <= printSettings.getPrintCount())) {
                        currentPrintCount = printSettings.getNowPrintCount();
                        totalPrintCount = printSettings.getPrintCount();
                        printingMessageText.setText(String.format(getString(R.string.IMAGE_CONTINU_PRINTTINGMSG),
                                Integer.valueOf(currentPrintCount), Integer.valueOf(totalPrintCount)));
                    } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        // printedCnt counts sheets already done, so the second sheet of a pair
                        // shows 2 of 2.
                        currentPrintCount = getPairView().getPrintedCnt() + 1;
                        printingMessageText.setText(String.format(getString(R.string.IMAGE_CONTINU_PRINTTINGMSG),
                                Integer.valueOf(currentPrintCount), Integer.valueOf(2)));
                    } else {
                        printingMessageText.setText(R.string.IMAGE_PRINTINGMSG);
                        totalPrintCount = 0;
                        currentPrintCount = 0;
                    }
                    printingLayout.setVisibility(View.VISIBLE);
                    // The continue label appears only for multi-sheet jobs that are not stopped
                    // and not on their last sheet; for example at 3 of 3 it stays hidden.
                    if ((printSettings != null && printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || mode == PreviewMode.RESUME_MODE || (type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
                            && !continuousStopped && currentPrintCount != totalPrintCount) {
                        continueLabel.setEnabled(true);
                        continueLabel.setVisibility(View.VISIBLE);
                    }
                    Analytics.sendScreen(getApplicationContext(), "Printing");
                    AppUtil.log(logTag, "画像印刷開始");
                    InstaxController.getInstance().sendCommand(4);
                    break;
                }
                // Print start result: idle with RET_OK sends command 7, the same command case 714
                // sends with each progress update.
                case 708: {
                    AppUtil.log(logTag, "画像印刷スレッド起動");
                    PrinterResult result = (PrinterResult) message.obj;
                    if (result.state == PrinterState.ST_IDLE && result.code == ResultCode.RET_OK) {
                        InstaxController.getInstance().sendCommand(7);
                    }
                    break;
                }
                // A sheet finished printing: saves it for reprint, advances or ends a continuous
                // job, records print history and asks the printer for its state again.
                case 709: {
                    TemplateType type = templateList.get(currentTemplateIndex).type;
                    // AppUtil.MODES[1] and AppUtil.MODES[5] never save; pairs pass printedCnt
                    // before it is increased below, so the first sheet sends 0 and the second 1.
                    if (albumMode != AppUtil.MODES[1] && albumMode != AppUtil.MODES[5]) {
                        if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            messageToSend.what = 505;
                            messageToSend.arg1 = getPairView().getPrintedCnt();
                            messageToSend.obj = type;
                            handler.sendMessage(messageToSend);
                        } else if (printSettings == null) {
                            messageToSend.what = 505;
                            messageToSend.arg1 = 0;
                            messageToSend.obj = type;
                            handler.sendMessage(messageToSend);
                        } else if (printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED
                                || printSettings.getTemplateGroup() == TemplateGroup.TEMPLATE_GROUP_LIMITED
                                && printSettings.getNowPrintCount() == 1) {
                            // Non-pair overlays save on any non-limited template, and on a limited
                            // template only for the first sheet.
                            messageToSend.what = 505;
                            messageToSend.arg1 = 0;
                            messageToSend.obj = type;
                            handler.sendMessage(messageToSend);
                        }
                    }
                    if (isContinuousPrintMode()) {
                        int currentCount;
                        int totalCount;
                        // Pairs count 2 sheets and increase their own counter; other continuous
                        // jobs use the overlay's now and total counts.
                        if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            currentCount = getPairView().getPrintedCnt() + 1;
                            getPairView().addPrintedCount();
                            totalCount = 2;
                        } else {
                            currentCount = printSettings.getNowPrintCount();
                            totalCount = printSettings.getPrintCount();
                        }
                        // Example: pair, first sheet: printedCnt 0 gives 1 < 2, so the job
                        // continues and ++currentCount reaches 2, hiding the continue label; the
                        // second sheet gives 2, not less than 2, so the job finishes.
                        if (currentCount < totalCount) {
                            AppUtil.log(logTag, String.format("連続印刷中 : %d / %d枚目を印刷完了",
                                    Integer.valueOf(currentCount), Integer.valueOf(totalCount)));
                            printFinished = false;
                            if (printSettings != null) {
                                printSettings.setNowPrintCount(Integer.valueOf(printSettings.getNowPrintCount() + 1));
                            }
                            if (++currentCount == totalCount) {
                                continueLabel.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            AppUtil.log(logTag, "連続画像印刷終了");
                            onPrintFinished();
                            printFinished = true;
                        }
                    } else {
                        AppUtil.log(logTag, "画像印刷終了");
                        onPrintFinished();
                        printFinished = true;
                    }
                    // A result of RET_OK sets the progress bar to 100.
                    if (((PrinterResult) message.obj).code == ResultCode.RET_OK) {
                        printProgress.setProgress(100);
                    }
                    // アフィリエイトコード送信
                    if (!AppUtil.isEmpty(affiliateCode)) {
                        Analytics.sendEvent(getApplicationContext(), "Affiliate", affiliateCode);
                    }
                    // 印刷履歴の登録
                    if (albumMode != AppUtil.MODES[5] && albumMode != Integer.MIN_VALUE) {
                        // Web albums record by album image id; pairs only once both sheets are
                        // printed; split templates record every frame that has an image view;
                        // other images record their own path.
                        if (AppUtil.isWebAlbum(albumMode)) {
                            int[] position = albumData.getPosition(currentIndex);
                            int sectionIndex = position[0];
                            int itemIndex = position[1];
                            ImageStore.getInstance(getApplicationContext()).addPrintRecord(filePath,
                                    (String) ((AlbumSection) albumData.getSections().get(sectionIndex)).getImageIds().get(itemIndex), 1);
                        } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            int printedCount = getPairView().getPrintedCnt();
                            if (printedCount == 2) {
                                ImageStore.getInstance(getApplicationContext()).addPrintRecord(filePath, AppUtil.getImageKey(filePath), 1);
                            }
                        } else if ((type.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            int splitViewIndex = findSplitViewIndex(templateContainer);
                            ImageControl imageControl = (ImageControl) templateContainer.getChildAt(splitViewIndex);
                            BunkatsuInfo[] infos = imageControl.getBunkatsuTemplateInfo();
                            int index = 0;
                            // index follows the frame list, so a frame whose child at that
                            // position is null is skipped.
                            for (BunkatsuInfo info : infos) {
                                if (imageControl.getChildAt(index) != null) {
                                    ImageStore.getInstance(getApplicationContext()).addPrintRecord(info.imagePath,
                                            AppUtil.getImageKey(info.imagePath), 1);
                                }
                                index++;
                            }
                        } else {
                            ImageStore.getInstance(getApplicationContext()).addPrintRecord(filePath, AppUtil.getImageKey(filePath), 1);
                        }
                        // The printed mark shows only once the whole job has finished.
                        if (printFinished) {
                            setPrintedIconVisibility(View.VISIBLE);
                        }
                    }
                    accessPointDialog.setPrintEndMode();
                    // Command 2 fetches printer info again; case 703 then decides whether to
                    // continue, finish or stop.
                    InstaxController.getInstance().sendCommand(2);
                    break;
                }
                case 713:
                case 741:
                    releaseControlParts();
                    break;
                // Progress value in percent arrives as text in message.obj; updates are handled
                // only while the controller reports printing.
                case 714:
                    if (InstaxController.getInstance().isPrinting()) {
                        int progress = Integer.parseInt(message.obj.toString());
                        printProgress.setProgress(progress);
                        AppUtil.log(logTag, "画像印刷進捗率 : " + String.valueOf(progress) + "%");
                        // コマンドを送る(送信しないとプリンタがずっと印刷中になる)
                        InstaxController.getInstance().sendCommand(7);
                    }
                    break;
                // Initialisation failed. arg1 745 means a retry failure; a password mismatch asks
                // for a password only when none is stored; in-use with a pending request shows the
                // printer error; everything else is a connect failure.
                case 730: {
                    PrinterResult instaxError = (PrinterResult) message.obj;
                    AppUtil.log(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + instaxError.code);
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (message.arg1 == 745) {
                        errorHandler.showError(ErrorCode.FAILED_SEND_IMAGE_RETRY);
                    } else if (instaxError.code == ResultCode.E_UNMATCH_PASS) {
                        // -2 is the value read when no password is stored for this network, so the
                        // user is asked; a stored but wrong password is reported as an
                        // authorization error.
                        if (accessPointPrefs.getInt(currentSsid, -2) == -2) {
                            if (message.arg1 == 1) {
                                accessPointDialog.setPasswordMode(true);
                                accessPointDialog.show();
                            } else if (message.arg1 == 0) {
                                accessPointDialog.setPasswordMode(false);
                                accessPointDialog.show();
                            } else {
                                errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                            }
                        } else {
                            errorHandler.showError(ErrorCode.FAILED_AUTHORIZATION_ERROR);
                        }
                    } else if (instaxError.code == ResultCode.E_OTHER_USED && printRequested) {
                        errorHandler.showPrinterError(instaxError);
                        printerInUse = true;
                    } else {
                        errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                    }
                    // After any initialisation error the connection counts as lost, and the layout
                    // returns according to mode.
                    connected = false;
                    if (mode != PreviewMode.RESUME_MODE
                            && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                        showUnconnectedState();
                        if (albumMode == AppUtil.MODES[1]) {
                            showPublicityScreen();
                        }
                    } else {
                        toResumeLayout(false);
                    }
                    dismissLoading();
                    break;
                }
                // Printer reachable but empty during initialisation: arg1 1 is battery empty,
                // anything else film empty; the connection stays up and the print button layout or
                // resume layout is shown.
                case 731: {
                    printerInfo = (PrinterInfo) message.obj;
                    AppUtil.log(logTag, "EVENT_INITIAL_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    PrinterResult emptyError = new PrinterResult();
                    if (message.arg1 == 1) {
                        AppUtil.log(logTag, "バッテリー切れ");
                        emptyError.code = ResultCode.E_BATTERY_EMPTY;
                        errorHandler.showPrinterError(emptyError);
                    } else {
                        AppUtil.log(logTag, "フィルム切れ");
                        emptyError.code = ResultCode.E_FILM_EMPTY;
                        errorHandler.showPrinterError(emptyError);
                    }
                    connected = true;
                    actionButton.setVisibility(View.INVISIBLE);
                    filmNumText.setVisibility(View.INVISIBLE);
                    connectStatusText.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
                    if (mode != PreviewMode.RESUME_MODE
                            && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                        connectLabel.setVisibility(View.INVISIBLE);
                        showFadeInView();
                        countLabel.setVisibility(View.VISIBLE);
                    } else {
                        toResumeLayout(false);
                    }
                    dismissLoading();
                    break;
                }
                // Printer info request failed. arg1 745 is a retry error: with arg2 1 a network
                // error plus new printerInfo, otherwise a send retry error, then the connected
                // layout is rebuilt by hand for normal preview.
                case 732: {
                    AppUtil.log(logTag, "EVENT_GETINF_ERROR");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // Normal preview gets the full set of bottom and top controls back; resume
                    // mode and limited templates return to the resume layout instead.
                    if (message.arg1 == 745) {
                        AppUtil.log(logTag, "EVENT_GETINF_ERROR(Retry Error)");
                        if (message.arg2 == 1) {
                            errorHandler.showErrorMessage(R.string.INSTAX_NETWORK_ERROR);
                            printerInfo = (PrinterInfo) message.obj;
                            dismissLoading();
                        } else {
                            errorHandler.showError(ErrorCode.FAILED_SEND_IMAGE_RETRY);
                        }
                        if (mode != PreviewMode.RESUME_MODE
                                && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                            bottomBar.setVisibility(View.VISIBLE);
                            connectLayout.setVisibility(View.INVISIBLE);
                            printingLayout.setVisibility(View.INVISIBLE);
                            menuButton.setVisibility(View.VISIBLE);
                            if (albumMode == AppUtil.MODES[5]) {
                                saveButton.setVisibility(View.VISIBLE);
                                flipButton.setVisibility(View.INVISIBLE);
                            } else {
                                backButton.setVisibility(View.VISIBLE);
                                flipButton.setVisibility(View.VISIBLE);
                            }
                            if (!AppUtil.isWebAlbum(albumMode)) {
                                shareLayout.setVisibility(View.VISIBLE);
                            }
                            sendingLayout.setVisibility(View.INVISIBLE);
                            stopLoadingAnimation(sendingIcon);
                            actionButton.setVisibility(View.INVISIBLE);
                            showFadeInView();
                            countLabel.setVisibility(View.VISIBLE);
                            break;
                        }
                        toResumeLayout(false);
                        break;
                    }
                    // Other failures are told apart by code: in use, password mismatch and cover
                    // open keep the connection; any other code disconnects if it was connected.
                    PrinterResult instaxError = (PrinterResult) message.obj;
                    AppUtil.log(logTag, "EVENT_GETINF_ERROR , ErrCode : " + instaxError.code);
                    if (instaxError.code == ResultCode.E_OTHER_USED && printRequested) {
                        errorHandler.showPrinterError(instaxError);
                        printerInUse = true;
                        break;
                    }
                    if (instaxError.code == ResultCode.E_UNMATCH_PASS) {
                        // 認証エラー
                        errorHandler.showError(ErrorCode.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    if (instaxError.code == ResultCode.E_COVER_OPEN) {
                        errorHandler.showError(ErrorCode.FAILED_COVER_OPEN_ERROR);
                        break;
                    }
                    // A failure while connected also calls disconnect on the controller and shows
                    // the unconnected state.
                    if (connected) {
                        errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                        connected = false;
                        InstaxController.getInstance().disconnect();
                        showUnconnectedState();
                        dismissLoading();
                        break;
                    }
                    errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                    break;
                }
                // Printer empty on info request: the error is shown only if a print was requested,
                // but printerEmpty is always set so case 701 will not send.
                case 733:
                    printerInfo = (PrinterInfo) message.obj;
                    AppUtil.log(logTag, "EVENT_GETINF_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrinterResult emptyError = new PrinterResult();
                        if (message.arg1 == 1) {
                            AppUtil.log(logTag, "バッテリー切れ");
                            emptyError.code = ResultCode.E_BATTERY_EMPTY;
                        } else {
                            AppUtil.log(logTag, "フィルム切れ");
                            emptyError.code = ResultCode.E_FILM_EMPTY;
                        }
                        errorHandler.showPrinterError(emptyError);
                    }
                    printerEmpty = true;
                    connected = true;
                    if (mode != PreviewMode.RESUME_MODE
                            && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                        actionButton.setVisibility(View.INVISIBLE);
                        connectLabel.setVisibility(View.INVISIBLE);
                        showFadeInView();
                        countLabel.setVisibility(View.VISIBLE);
                    } else {
                        toResumeLayout(false);
                    }
                    dismissLoading();
                    break;
                // Password mismatch on info request: with a pending print only an authorization
                // error; without one the connection is dropped.
                case 734:
                    printerInfo = (PrinterInfo) message.obj;
                    AppUtil.log(logTag, "EVENT_GETINF_UNMATCH_PASS");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        errorHandler.showError(ErrorCode.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
                    connected = false;
                    showUnconnectedState();
                    dismissLoading();
                    break;
                // Cover open: the error dialog appears only for a pending print, and the
                // connection is kept with the print button shown.
                case 735:
                    printerInfo = (PrinterInfo) message.obj;
                    AppUtil.log(logTag, "EVENT_GETINF_COVER_OPEN");
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrinterResult coverError = new PrinterResult();
                        AppUtil.log(logTag, "カバーオープン");
                        coverError.code = ResultCode.E_COVER_OPEN;
                        errorHandler.showPrinterError(coverError);
                    }
                    connected = true;
                    actionButton.setVisibility(View.INVISIBLE);
                    connectLabel.setVisibility(View.INVISIBLE);
                    sendingLayout.setVisibility(View.INVISIBLE);
                    showFadeInView();
                    countLabel.setVisibility(View.VISIBLE);
                    dismissLoading();
                    break;
                // Image send failed. The rendered canvas is recycled, then the error code chooses
                // between an error with the connected layout, a silent reconnect from
                // initialisation, or a retry error with disconnection.
                case 736: {
                    PrinterResult error = (PrinterResult) message.obj;
                    AppUtil.log(logTag, "画像送信失敗 : " + error.code);
                    if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                        canvasBitmap.recycle();
                        canvasBitmap = null;
                        System.gc();
                    }
                    if (progressDialog.isShowing()) {
                        AppUtil.log(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // These codes leave the connection usable: the message depends on the code and
                    // the screen returns to the print-ready layout.
                    if (error.code == ResultCode.E_MAKE_SOCKET
                            || error.code == ResultCode.E_RCV_TIMEOUT
                            || error.code == ResultCode.E_RCV_FRAME
                            || error.code == ResultCode.E_FILM_EMPTY
                            || error.code == ResultCode.E_BATTERY_EMPTY
                            || error.code == ResultCode.E_IMAGE_SIZE_OVER
                            || error.code == ResultCode.E_NOT_IMAGE_DATA
                            || error.code == ResultCode.E_OTHER_USED
                            || error.code == ResultCode.E_PRINTING
                            || error.code == ResultCode.E_EJECTING
                            || error.code == ResultCode.E_NOT_SUPPORTED
                            || error.code == ResultCode.E_NOT_FIRMWARE_DATA
                            || error.code == ResultCode.E_FWUPDATE_FAIL
                            || error.code == ResultCode.E_SND_TIMEOUT) {
                        if (error.code == ResultCode.E_OTHER_USED) {
                            errorHandler.showPrinterError(error);
                            printerInUse = true;
                        } else if (error.code == ResultCode.E_BATTERY_EMPTY) {
                            errorHandler.showErrorMessage(R.string.BATTERY_EMPTY_ERROR);
                        } else {
                            errorHandler.showErrorMessage(R.string.INSTAX_NETWORK_ERROR);
                        }
                        bottomBar.setVisibility(View.VISIBLE);
                        actionButton.setVisibility(View.INVISIBLE);
                        filmNumText.setVisibility(View.INVISIBLE);
                        connectStatusText.setVisibility(View.VISIBLE);
                        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
                        connectLabel.setVisibility(View.VISIBLE);
                        showFadeInView();
                        countLabel.setVisibility(View.INVISIBLE);
                        connectLayout.setVisibility(View.INVISIBLE);
                        sendingLayout.setVisibility(View.INVISIBLE);
                        stopLoadingAnimation(sendingIcon);
                        printingLayout.setVisibility(View.INVISIBLE);
                        menuButton.setVisibility(View.VISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        // The share button stays hidden only for web albums while the network is
                        // off.
                        if (!AppUtil.isWebAlbum(albumMode) || !AppUtil.isNetworkDisabled(getApplicationContext())) {
                            shareLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumMode != AppUtil.MODES[1]) {
                            flipButton.setVisibility(View.VISIBLE);
                        }
                        // The preview no longer reacts to touch once this layout is restored.
                        previewView.setTouchable(false);
                    } else if (error.code == ResultCode.E_NOT_FOUND
                            || error.code == ResultCode.E_CONNECT
                            || error.code == ResultCode.E_COVER_OPEN
                            || error.code == ResultCode.E_TESTING
                            || error.code == ResultCode.E_UNMATCH_PASS) {
                        // 再接続して初期化からやり直す
                        int password = accessPointPrefs.getInt(currentSsid, -2);
                        // Connection-level codes reconnect with the stored password or -2 and the
                        // retry flag set, starting again from command 1.
                        InstaxController.getInstance().setRetry(true);
                        InstaxController.getInstance().setPassword(password);
                        InstaxController.getInstance().sendCommand(1);
                    } else {
                        errorHandler.showError(ErrorCode.FAILED_SEND_IMAGE_RETRY);
                        showUnconnectedState();
                        connected = false;
                        dismissLoading();
                    }
                    break;
                }
                // Printing failed: the job is treated as finished and the connection as lost;
                // battery empty shows its printer error, any other code a general print error.
                case 737: {
                    AppUtil.log(logTag, "EVENT_PRNT_IMAGE_ERROR");
                    connected = false;
                    printFinished = true;
                    onPrintFinished();
                    if (mode != PreviewMode.RESUME_MODE
                            && (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
                        // The unconnected layout replaces the printing layout only if that layout
                        // is still showing.
                        if (printingLayout.getVisibility() == View.VISIBLE) {
                            showUnconnectedState();
                        }
                    } else {
                        toResumeLayout(false);
                    }
                    dismissLoading();
                    PrinterResult printError = (PrinterResult) message.obj;
                    if (printError.code != ResultCode.E_BATTERY_EMPTY) {
                        errorHandler.showError(ErrorCode.FAILED_PRINT_ERROR);
                        break;
                    }
                    errorHandler.showPrinterError(printError);
                    break;
                }
                case 738:
                    AppUtil.log(logTag, "EVENT_SEND_IMAGE_CANCEL_ERROR");
                    errorHandler.showError(ErrorCode.FAILED_CANCEL_ERROR);
                    break;
                case 739:
                    releaseControlParts();
                    break;
                case 740:
                    errorHandler.showError(ErrorCode.FUNCTION_VERSION_UNMATCH_ERROR);
                    break;
                // Function version check passed: the password that worked is stored for
                // currentSsid, then command 15 is sent to the printer.
                case 744: {
                    AppUtil.log(logTag, "[EVENT_GET_FUNCTION_VER_SUCCESS]");
                    SharedPreferences.Editor editor = accessPointPrefs.edit();
                    editor.putInt(currentSsid, InstaxController.getInstance().getPassword());
                    editor.commit();
                    InstaxController.getInstance().sendCommand(15);
                    break;
                }
                // Firmware update: opens the firmware screen with request code 543, passing the
                // version from message.obj and the model from printerInfo.
                case 757: {
                    AppUtil.log(logTag, "[EVENT_FW_UPDATE]");
                    PrinterInfo updateInfo = (PrinterInfo) message.obj;
                    Intent intent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                    intent.putExtra(getResources()
                            .getString(R.string.EXTRA_MENU_SELECTED_INDEX), AppUtil.MODES[8]);
                    intent.putExtra(IntentKey.KEY_CURRENT_FW_VERSION.getKey(), updateInfo.firmwareVersion);
                    intent.putExtra(IntentKey.KEY_CURRENT_TARGET_NAME.getKey(), printerInfo.modelName);
                    startActivityForResult(intent, 543);
                    break;
                }
                // arg1 == 1 turns progress on; obj must hold an integer as text.
                case 800:
                    showProgress(message.arg1 == 1, Integer.valueOf(message.obj.toString()).intValue());
                    break;
                // Clears the printer and image error flags after a dialog closes; the unconnected
                // layout is shown only when none of them was set and no print was pending outside
                // resume mode.
                case 1101:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!printerEmpty && !printerInUse && !imageError && !printRequested && mode != PreviewMode.RESUME_MODE) {
                        showUnconnectedState();
                        connected = false;
                        dismissLoading();
                    }
                    releaseControlParts();
                    imageError = false;
                    printRequested = false;
                    printerInUse = false;
                    printerEmpty = false;
                    errorShown = false;
                    break;
                // With background posting turned off and a share target chosen, the share starts
                // now and the printer connection is dropped; otherwise the user returns to the
                // album screen or the album list.
                case 1102:
                    if (!getResources().getBoolean(R.bool.POST_WITH_BACKGROUND_ENABLE)
                            && shareMenu != null) {
                        connected = false;
                        postTarget = null;
                        // Three social network menu entries go to postToSns; every other
                        // destination goes to postToOtherService.
                        if (!shareMenu.equals(getResources().getString(R.string.SHARE_MENU_FACEBOOK))
                                && !shareMenu.equals(getResources()
                                .getString(R.string.SHARE_MENU_TWITTER))
                                && !shareMenu.equals(getResources()
                                .getString(R.string.SHARE_MENU_WEIBO))) {
                            postToOtherService(2);
                        } else {
                            postToSns(2);
                        }
                        showUnconnectedState();
                        dismissLoading();
                        flipButton.setVisibility(View.INVISIBLE);
                        releaseControlParts();
                        break;
                    }
                    connected = false;
                    postTarget = null;
                    // When an album request code is set the album screen opens again, which needs
                    // the network.
                    if (albumRequestCode != Integer.MIN_VALUE) {
                        if (!AppUtil.isNetworkDisabled(getApplicationContext())) {
                            openActivityForResult(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorHandler.showError(ErrorCode.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    returnToAlbum();
                    break;
                // Same as case 1102, except that arg1 1 finishes the preview instead, unless a web
                // album is shown while the network is off.
                case 1103:
                    if (!getResources().getBoolean(R.bool.POST_WITH_BACKGROUND_ENABLE)
                            && shareMenu != null) {
                        connected = false;
                        postTarget = null;
                        if (!shareMenu.equals(getResources().getString(R.string.SHARE_MENU_FACEBOOK))
                                && !shareMenu.equals(getResources()
                                .getString(R.string.SHARE_MENU_TWITTER))
                                && !shareMenu.equals(getResources()
                                .getString(R.string.SHARE_MENU_WEIBO))) {
                            postToOtherService(2);
                        } else {
                            postToSns(2);
                        }
                        showUnconnectedState();
                        dismissLoading();
                        flipButton.setVisibility(View.INVISIBLE);
                        releaseControlParts();
                        break;
                    }
                    if (message.arg1 == 1) {
                        if (AppUtil.isWebAlbum(albumMode) && AppUtil.isNetworkDisabled(getApplicationContext())) {
                            errorHandler.showError(ErrorCode.NETWORK_NOT_ENABLE_ERROR2);
                            break;
                        }
                        finishPreview();
                        break;
                    }
                    connected = false;
                    postTarget = null;
                    if (albumRequestCode != Integer.MIN_VALUE) {
                        if (!AppUtil.isNetworkDisabled(getApplicationContext())) {
                            openActivityForResult(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorHandler.showError(ErrorCode.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    returnToAlbum();
                    break;
                case 1104:
                    AppUtil.log(logTag, "[EVENT_GET_PASSWORD_ENABLE]");
                    break;
                // Opens a date picker on the date in message.obj, with listeners for set, dismiss
                // and cancel.
                case 1107: {
                    DateInfo item = (DateInfo) message.obj;
                    DatePickerDialog dialog = new DatePickerDialog(this, new DateSetListener(this), item.year, item.month, item.day);
                    dialog.setOnDismissListener(new DismissListener(this));
                    dialog.setOnCancelListener(new CancelListener(this));
                    dialog.show();
                    break;
                }
                // Closes with RESULT_CANCELED and "IsForceClose" true, so the caller can tell a
                // forced close from a normal one.
                case 1113: {
                    Intent intent = new Intent();
                    intent.putExtra("IsForceClose", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finishPreview();
                    break;
                }
                // Keeps the second settings view's print count equal to the main overlay's;
                // nothing happens while either is null.
                case 8100:
                case 8200:
                    if (printSettings != null && subPrintSettings != null) {
                        subPrintSettings.setPrintCount(printSettings.getPrintCount());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // The log call passes true as its final argument; the failing case is abandoned and
            // the method still returns normally.
            AppUtil.logException(logTag, "handleMessage() [Exception 発生]", e, true);
        }
        // Runs after every message, whether or not the case threw.
        AppUtil.clearLastView((View) null);
        return false;
    }
}
