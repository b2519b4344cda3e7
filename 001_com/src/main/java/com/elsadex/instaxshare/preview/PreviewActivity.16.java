package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageViewWithAttentionmark;
import Component.PickerSettings;
import Component.TemplateBunkatsuView;
import Component.TemplateKumiView;
import Component.TemplateSettings;

import album.Photo;
import app.album.PhotoAlbumManager;

import analytics.Analytics;

import app.editor.EditState;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import editor.WifiConnector;
import app.editor.WifiControl;

import firmware.PrintEvent;
import firmware.PrinterStatus;

import model.FilterType;
import app.model.PrintSettings;
import app.model.SingleButtonDialog;

import ui.AnimResources;
import app.ui.BaseActivity;
import ui.ColorResources;
import ui.IdResources;
import app.ui.InstaxControl;
import ui.IntegerResources;
import ui.OverlayResources;
import ui.ProcessingDialog;
import app.ui.StringResources;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.MainActivity;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.photoalbum.PhotoSNSAlbumActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {
    private static float previewScale;
    private static float minZoom = 10.0F;
    private static float maxZoom = 100.0F;
    private FontFitWithWidthTextView statusTitleText;
    ImageButton adjustButton;
    private FontFitWithWidthTextView errorTitleText;
    ImageButton scaleButton;
    private String currentSsid;
    private ImageView backgroundImage;
    private String lastSsid;
    private int screenWidth;
    private PrinterStatus printerInfo;
    private int layoutMode;
    private FontFitWithWidthTextView messageText;
    private ImageButton reprintButton;
    private ImageButton homeButton;
    private SharedPreferences preferences;
    private CustomViewPager viewPager;
    private RelativeLayout infoLayout;
    private SharedPreferences passwordPreferences;
    private Button nextButton;
    SharedPreferences settingsPreferences;
    private TextView statusText;
    private ErrorDialogManager errorDialog;
    private PreviewPageAdapter pageAdapter;
    private Button cancelButton;
    private InstaxControlDialog connectDialog;
    private TextView completeHintText;
    PrintSettings[] splitPrintSettings;
    private LinearLayout footerLayout;
    private RelativeLayout headerLayout;
    private ProcessingDialog progressDialog;
    private int frameHeight;
    private SingleButtonDialog printerChangedDialog;
    private int frameWidth;
    private ImageView centerImage;
    private ArrayList filmViews;
    private int screenHeight;
    private ImageView cropImage;
    private int bitmapHeight;
    private ImageButton shareButton;
    private int bitmapWidth;
    private float density;
    private LinearLayout editButtonLayout;
    private ScalableView scalableView;
    private RelativeLayout previewLayout;
    private RelativeLayout editLayout;
    private float[] cropValues;
    private RelativeLayout actionLayout;
    private float zoomLevel;
    private LinearLayout sendingLayout;
    private ImageView sendingImage;
    private int itemCount;
    private LinearLayout printingLayout;
    private boolean[] selectedFlags;
    private CustomProgress printProgress;
    private ArrayList thumbnailPaths;
    private TextView printCountText;
    private ArrayList imagePaths;
    private RelativeLayout rootLayout;
    private TextView stopPrintText;
    private boolean[] editedFlags;
    private String extraScreenKey;
    private boolean cancelled;
    private String extraImageKey;
    private ImageButton backButton;
    private float[] tempOffsets;
    private String extraFolderKey;
    private String extraTemplateKey;
    private int marginTop;
    private RelativeLayout guideLayout;
    private int[] colorArray;
    private int marginBottom;
    private Button guideButton;
    private int marginSide;
    private ImageView guideImage;
    private float paddingX;
    private String imagePath;
    private int orientation;
    private PhotoAlbumManager editorModel;
    private String templatePrefKey;
    private float paddingY;
    private int printMode;
    private Map accessPoints;
    private int imageRotation;
    private InstaxShareAppication app;
    private View overlayView;
    private Activity activity;
    private int printIndex;
    private Handler handler;
    private SingleButtonDialog reprintDialog;
    private RelativeLayout statusLayout;
    private boolean[] printedFlags;
    private ImageView printerIcon;
    private int nowPosition;
    private EditState appController;
    private ImageView batteryIcon;
    private LayoutEditPanel editPanel;
    private TextView titleText;
    private Bitmap printBitmap;
    private ImageButton rotateButton;
    private boolean initialized = false;
    private String logTag = PreviewActivity.class.getSimpleName();
    private boolean layoutDone = false;
    // Index of the last bitmap that finished decoding, -1 before the first.
    private int lastBitmapIndex = -1;
    private boolean retryEnabled = true;
    // Set when a single print or a continuous run ends; 703 then closes the run instead of sending
    // again.
    private boolean printFinished = false;
    // Set by 513 and 703. It lets 701 send and decides which errors are shown.
    private boolean printRequested = false;
    private boolean printerReady = false;
    private Bitmap cachedBitmap = null;
    private boolean paused = false;
    private int retryCount = 0;
    private MaskImageViewWithAttentionmark attentionMaskImage = null;
    private boolean changingImage = false;
    private String affiliateId = null;
    private String affiliateName = null;
    private Bitmap extraBitmap = null;
    private String shareText = null;
    private boolean cameraRequested = false;
    private boolean galleryRequested = false;
    private boolean shareRequested = false;
    private boolean filmEmpty = false;
    private boolean otherUserConnected = false;
    private boolean imageLoadFailed = false;
    private boolean apChanged = false;
    private FrameLayout overlayLayout = null;
    private PickerSettings templateView = null;
    private PickerSettings subTemplateView = null;
    private PickerSettings sharedTemplateView = null;
    private float scrollOffset = 0.0F;
    private boolean templateSwitching = false;
    private boolean editFlag = false;
    // Cleared when a resume-mode print starts; 701 then sends every later print in resume mode.
    private boolean firstPrint = true;
    private String discardKey = null;
    private String scaleKey = null;
    private String adjustKey = null;
    private String cropKey = null;
    private String lastTemplateKey = null;
    private String activeTemplateKey = null;
    private String templateDataKey = null;
    private int lastSelectedIndex = Integer.MIN_VALUE;
    private int cachedHeight = Integer.MIN_VALUE;
    private InstaxUtil.PhotoGroup currentImageInfo = null;
    private int photoIndex = -1;
    private String albumId = null;
    private String likeCount = "0";
    private int templateOffset = 0;
    private int selectedPosition = 0;
    private int selectedTemplateId = -1;
    private ArrayList templateItems = new ArrayList<>();
    private CustomImageButton selectedFilterButton = null;
    private TemplateListAdapter listAdapter = null;
    boolean editEnabled = true;
    // Integer.MIN_VALUE means no frame slot is waiting for a downloaded image; 501 resets it after
    // use, and 1102 and 1103 check it.
    private int downloadSlot = Integer.MIN_VALUE;

    // Central dispatcher for every event code. message.what picks the case, and what arg1, arg2
    // and obj mean depends on that case. Any exception is logged and swallowed, so the rest of
    // that case is skipped and nothing is rethrown. The method returns false on every path, so the
    // Handler's own handling also runs.
    @Override
    public boolean handleMessage(Message message) {
        InstaxUtil.logDebug(logTag, "\u30a4\u30d9\u30f3\u30c8\u53d7\u4fe1 : " + String.valueOf(message.what));
        try {
            // A Message can be queued only once. next is sent at most once per case, and cases
            // that need more messages obtain extra ones.
            Message next = Message.obtain();
            int what = message.what;
            switch (what) {
                case 101: {
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    prepareLibraryImage();
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (!bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        scalableView.setImageDrawable(null);
                    }
                    System.gc();
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.clearImage();
                    // 501 compares arg1 with nowPosition, so the current position is sent to have
                    // the bitmap rebuilt.
                    Message startMessage = Message.obtain();
                    startMessage.what = 501;
                    startMessage.arg1 = nowPosition;
                    handler.sendMessage(startMessage);
                    InstaxUtil.logDebug(logTag, "onItemClick (Library\u304b\u3089\u9078\u629e)");
                    InstaxUtil.logDebug(logTag, "\u4e2d\u65ad\u5370\u5237\u30c7\u30fc\u30bf\u518d\u5370\u5237");
                    break;
                }
                case 102:
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    discardEditedImage();
                    break;
                case 531: {
                    String printerModel = preferences.getString(getResources().getString(StringResources.prefKeyPrinterModel), null);
                    String filterLabel = InstaxUtil.FilterType.FILTER_TYPE_INTELLIGENCE.getName();
                    boolean applyFilter;
                    // In gallery mode the filter follows the printer model saved in preferences.
                    // If no model matches, the intelligence label stays and the filter is applied.
                    if (printMode == InstaxUtil.ScreenId.GALLERY.value) {
                        applyFilter = true;
                        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                            if (model.getModelName().equals(printerModel)) {
                                filterLabel = model.getFilterSetting().getLabel();
                                if (InstaxUtil.FilterType.FILTER_TYPE_OFF.getName().equals(filterLabel)) {
                                    applyFilter = false;
                                }
                            }
                        }
                    } else {
                        // Other modes use the filter type and the on/off switch from preferences,
                        // with the switch on by default.
                        filterLabel = preferences.getString(getResources().getString(StringResources.prefKeyFilterType), null);
                        applyFilter = preferences.getBoolean(getResources().getString(StringResources.prefKeyIntelligentFilter), true);
                    }
                    if (applyFilter) {
                        // Only the CHEKI label maps to the CHEKI filter. Every other label,
                        // including a missing one, maps to QUALITY_SP2.
                        if (InstaxUtil.FilterType.FILTER_TYPE_CHEKI.getName().equals(filterLabel)) {
                            appController.saveFilter();
                            FilterType filterType = FilterType.CHEKI;
                            appController.setFilterValue(filterType.getValue());
                            applyFilters(filterType, collectAnimatedViews(), true);
                        } else {
                            appController.saveFilter();
                            FilterType filterType = FilterType.QUALITY_SP2;
                            appController.setFilterValue(filterType.getValue());
                            applyFilters(filterType, collectAnimatedViews(), true);
                        }
                    }
                    break;
                }
                case 532:
                    editPanel.onFilterApplied();
                    // For pair templates obj holds the filtered bitmap. For split templates arg1
                    // is the frame index, and that frame's tag must hold a number string.
                    if (getTemplateGroupId(selectedPosition) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        findFilmView().setImageWithIntelligenceFilter((Bitmap) message.obj);
                    } else if (getTemplateGroupId(selectedPosition) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().applyFrameFilter(
                                Integer.valueOf(getSelectedTemplateView().getFrameView(message.arg1).getTag().toString()), false);
                    }
                    InstaxUtil.logDebug(logTag, String.format("\u30d5\u30a3\u30eb\u30bf\u30fc\u9069\u7528\u51e6\u7406\u7d42\u4e86[%s]",
                            appController.getFilterType().toString()));
                    break;
                case 537: {
                    // arg1 is the template index and arg2 1 resets the filter to DEFAULT after
                    // selecting. obj is a Boolean whose string form says whether this is a
                    // reselection.
                    int index = message.arg1;
                    boolean reselect = Boolean.valueOf(message.obj.toString());
                    // Leaving a split template with edited frames asks first. No selection is made
                    // here and this message ends.
                    if (message.arg2 == 0 && !reselect) {
                        int position = selectedPosition;
                        if (index != position && getTemplateGroupId(position) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                                && getSelectedTemplateView().hasEditedFrame()) {
                            // Ask before leaving an edited split template
                            connectDialog.showDiscardConfirm(index, false);
                            connectDialog.show();
                            break;
                        }
                    }
                    // The overlay blocks touches until 538 hides it.
                    overlayView.setVisibility(View.VISIBLE);
                    if (selectTemplate(index)) {
                        next.what = 538;
                        // Integer.MIN_VALUE tells 538 not to reapply any frame filter.
                        next.arg1 = Integer.MIN_VALUE;
                        handler.sendMessage(next);
                    }
                    if (message.arg2 == 1) {
                        applyFilters(FilterType.DEFAULT, collectAnimatedViews(), false);
                        appController.setApplied(false);
                    }
                    break;
                }
                case 538: {
                    // A frame filter is reapplied only if that frame is still the selected one.
                    if (message.arg1 != Integer.MIN_VALUE && getSelectedTemplateView().getSelectedIndex() == message.arg1) {
                        ArrayList list = new ArrayList<>();
                        list.add(getSelectedTemplateView().getFrameView(message.arg1));
                        applyFilters(getSelectedTemplateView().getFrameInfo(message.arg1).filterMode, list, false);
                    }
                    if (templateSwitching) {
                        templateSwitching = false;
                        setEditButtonsEnabled(true);
                    }
                    overlayView.setVisibility(View.GONE);
                    break;
                }
                case 559:
                case 560:
                    updatePrintCountInfo();
                    break;
                case 500: {
                    InstaxUtil.logDebug(logTag, "\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a");
                    dismissDialog(connectDialog);
                    // arg1 1 keeps the progress dialog, as 608 and 610 send it while the
                    // connection goes on.
                    if (progressDialog.isShowing() && message.arg1 != 1) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // Undoes the keep-screen-on flag set when sending starts in 701.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (templateView != null) {
                        templateView.setProgressState(0);
                    }
                    if (templateSwitching) {
                        templateSwitching = false;
                        setEditButtonsEnabled(true);
                    }
                    break;
                }
                case 501: {
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_START] Bitmap \u4f5c\u6210\u958b\u59cb");
                    InstaxUtil.logMemoryInfo(logTag);
                    appController.setApplied(false);
                    scalableView.setIsScaled(false);
                    // A downloaded image picked for a frame slot. The slot comes from
                    // downloadSlot, which is reset to Integer.MIN_VALUE once used.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().isSetDownloadImageFlag()) {
                        String path = "";
                        Object obj = message.obj;
                        if (obj != null) {
                            if (obj instanceof File) {
                                path = ((File) obj).getAbsolutePath();
                            } else {
                                path = obj.toString();
                            }
                        }
                        Photo photo = editorModel.getPhotoFor(currentImageInfo, photoIndex);
                        getSelectedTemplateView().setSourceInfo(path, photo.folderName, downloadSlot);
                        getSelectedTemplateView().setmIsSetDownloadImage(false);
                        next.what = 540;
                        next.arg1 = Integer.MIN_VALUE;
                        next.arg2 = downloadSlot;
                        next.obj = path;
                        handler.sendMessage(next);
                        downloadSlot = Integer.MIN_VALUE;
                        break;
                    }
                    // While a frame download is in progress, arg1 carries the frame slot, not the
                    // photo index.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().isDownLoading()) {
                        Photo photo = editorModel.getPhoto(nowPosition);
                        getSelectedTemplateView().setSourceInfo(message.obj.toString(), photo.folderName, message.arg1);
                        next.what = 540;
                        next.arg1 = printIndex;
                        next.arg2 = message.arg1;
                        next.obj = message.obj.toString();
                        handler.sendMessage(next);
                        getSelectedTemplateView().setDownLoading(false);
                        break;
                    }
                    int index = message.arg1;
                    // Otherwise arg1 is the photo index. Results for a page the user has already
                    // left are dropped.
                    if (index != nowPosition) {
                        InstaxUtil.logDebug(logTag, String.format("Skip([EVENT_MAKE_BMP_START]) index[%d]", Integer.valueOf(index)));
                        break;
                    }
                    // obj may be a File or a path string; a null obj keeps the previous imagePath.
                    if (InstaxUtil.isSnsScreen(printMode)) {
                        Object obj = message.obj;
                        if (obj != null) {
                            if (obj instanceof File) {
                                imagePath = ((File) obj).getAbsolutePath();
                            } else {
                                imagePath = obj.toString();
                            }
                        }
                    }
                    // Decode the preview bitmap off the UI thread
                    new AsyncTask<Integer, Void, Bitmap>() {
                        int index;
                        boolean skipped;

                        @Override
                        protected Bitmap doInBackground(Integer... params) {
                            index = params[0];
                            skipped = false;
                            Bitmap bitmap = null;
                            try {
                                // Rotation is reset first so a failed EXIF read leaves 0 rather
                                // than the previous image's value.
                                PreviewActivity.setImageRotation(PreviewActivity.this, 0);
                                PreviewActivity activity = PreviewActivity.this;
                                PreviewActivity.setImageRotation(activity,
                                        InstaxUtil.getExifRotation(PreviewActivity.getImagePath(activity)));
                                // The returned array holds width, height and the rotation to use,
                                // in that order. That rotation replaces the EXIF value.
                                int[] size = InstaxUtil.getDecodeSize(PreviewActivity.getFilmType(PreviewActivity.this),
                                        PreviewActivity.getImagePath(PreviewActivity.this),
                                        PreviewActivity.getImageRotation(PreviewActivity.this),
                                        PreviewActivity.getMaxWidth(PreviewActivity.this),
                                        PreviewActivity.getMaxHeight(PreviewActivity.this));
                                PreviewActivity.setImageRotation(PreviewActivity.this, size[2]);
                                // The index is checked again right before decoding, since the user
                                // may have swiped meanwhile. A skipped task posts nothing.
                                if (index == PreviewActivity.getNowPosition(PreviewActivity.this)) {
                                    bitmap = InstaxUtil.loadThumbnail(PreviewActivity.getImagePath(PreviewActivity.this),
                                            size[0], size[1], size[2],
                                            PreviewActivity.getMaxHeight(PreviewActivity.this),
                                            PreviewActivity.getMaxWidth(PreviewActivity.this));
                                } else {
                                    skipped = true;
                                    InstaxUtil.logDebug(PreviewActivity.getLogTag(PreviewActivity.this),
                                            String.format("Cancel Create Bitmap([AsyncTask]) index[%d]", Integer.valueOf(index)));
                                }
                            } catch (Exception e) {
                                InstaxUtil.logMessage(PreviewActivity.getLogTag(PreviewActivity.this),
                                        "Bitmap\u4f5c\u6210\u51e6\u7406\u3067\u4f8b\u5916\u304c\u767a\u751f", e, true);
                            } catch (Error e) {
                                InstaxUtil.logMessage(PreviewActivity.getLogTag(PreviewActivity.this),
                                        "Bitmap\u4f5c\u6210\u51e6\u7406\u3067\u4f8b\u5916\u304c\u767a\u751f", e, true);
                            } finally {
                                // A shared image that cannot be shown is removed
                                if (bitmap == null && InstaxUtil.isSnsScreen(PreviewActivity.getPrintMode(PreviewActivity.this))) {
                                    InstaxUtil.logDebug(PreviewActivity.getLogTag(PreviewActivity.this),
                                            String.format("\u8868\u793a\u3067\u304d\u306a\u3044\u753b\u50cf\u3092\u524a\u9664 : %s",
                                                    PreviewActivity.getImagePath(PreviewActivity.this)));
                                    File file = new File(PreviewActivity.getImagePath(PreviewActivity.this));
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            // A null result is still posted, so 542 can show the load failure.
                            if (!skipped) {
                                Message finished = Message.obtain();
                                finished.what = 542;
                                finished.arg1 = index;
                                finished.obj = result;
                                PreviewActivity.getHandler(PreviewActivity.this).sendMessage(finished);
                            }
                        }
                    }.execute(Integer.valueOf(message.arg1));
                    break;
                }
                case 502:
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_THUMBNAILBMP] Thumbnail\u753b\u50cf\u4f5c\u6210, nowPosition : "
                            + String.valueOf(nowPosition) + ", selectedIndex : " + String.valueOf(message.arg1));
                    break;
                case 503: {
                    InstaxUtil.logDebug(logTag, "\u30d7\u30ec\u30d3\u30e5\u30fc\u753b\u50cf\u8868\u793a\u5909\u66f4");
                    int index = message.arg1;
                    // More than one child in the overlay layout means a template is on screen. It
                    // is stopped and put back into preview mode.
                    if (overlayLayout.getChildCount() > 1) {
                        if (templateView != null) {
                            templateView.stopEditing();
                            templateView.resetPosition();
                            PickerSettings.ViewMode viewMode = templateView.getViewMode();
                            PickerSettings.ViewMode previewMode = PickerSettings.ViewMode.PREVIEW;
                            if (viewMode != previewMode) {
                                templateView.setViewMode(previewMode);
                            }
                        }
                    }
                    // All edit keys and template settings belong to the old image and are cleared
                    // before the new one loads.
                    discardKey = null;
                    scaleKey = null;
                    adjustKey = null;
                    cropKey = null;
                    lastTemplateKey = null;
                    activeTemplateKey = null;
                    templateDataKey = null;
                    TemplateSettings.clear();
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.clearImage();
                    setFooterVisibility(View.INVISIBLE);
                    updateTemplateInfoText();
                    selectTabButton(null, true);
                    appController.setFilterType(FilterType.DEFAULT);
                    TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                    // The group id sits above the low 16 bits of the template type value, so
                    // masking with ~0xffff keeps only the group. Example: a type value of
                    // 0x00020003 yields 0x00020000, which is then compared with the group values.
                    int group = type.getValue() & ~0xffff;
                    TemplateSettings.TemplateGroup pairGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR;
                    if (group == pairGroup.getValue()) {
                        findFilmView().reset();
                    } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().resetFrames();
                    }
                    setEditButtonsEnabled(false);
                    // Tells 542 to close the progress dialog for this image change.
                    changingImage = true;
                    InstaxUtil.logDebug(logTag, "Drawable\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u89e3\u653e");
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        scalableView.setImageBitmap(null);
                        scalableView.setImageDrawable(null);
                    }
                    InstaxUtil.logMemoryInfo(logTag);
                    if (getTemplateGroupId(selectedPosition) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().showLoading();
                    } else if (getTemplateGroupId(selectedPosition) == pairGroup.getValue()) {
                        findFilmView().showLoading();
                    } else if (centerImage.getVisibility() == View.INVISIBLE) {
                        InstaxUtil.startProgressAnimation(centerImage);
                        centerImage.setVisibility(View.VISIBLE);
                    }
                    // Share targets load the photo through the album model instead of posting 501
                    // here; the two calls differ only in the flag.
                    if (InstaxUtil.isSnsScreen(printMode)) {
                        editorModel.loadPhoto(getApplicationContext(), handler, index, true);
                        editorModel.loadPhoto(getApplicationContext(), handler, index, false);
                        ImageView view = cropImage;
                        if (view != null) {
                            view.setVisibility(View.INVISIBLE);
                            cropImage.setImageDrawable(null);
                        }
                        break;
                    }
                    imagePath = editorModel.getPhotoName(index);
                    scalableView.setOriginalBmp(null);
                    // arg1 must equal nowPosition for 501 to build the bitmap.
                    next.what = 501;
                    next.arg1 = index;
                    handler.sendMessage(next);
                    break;
                }
                case 504: {
                    CustomViewPager pager = viewPager;
                    if (pager != null) {
                        pager.setSwipe(false);
                    }
                    // In resume mode edits are always discarded; otherwise only for limited
                    // templates.
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView != null
                                && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            discardEditedImage();
                            appController.setMode(EditState.EditorMode.PREVIEW_MODE);
                        }
                    } else {
                        discardEditedImage();
                        appController.setMode(EditState.EditorMode.PREVIEW_MODE);
                    }
                    hideEditPanel();
                    refreshPreviewLayout();
                    break;
                }
                case 505: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u4fdd\u5b58");
                    if (InstaxUtil.isExternalStorageMounted()) {
                        Date date = new Date();
                        // The name is the time to the second plus ".jpg", so two saves within the
                        // same second get the same name.
                        String fileName = String.format("%s%s", new SimpleDateFormat("yyyyMMdd_HHmmss").format(date), ".jpg");
                        TemplateSettings.TemplateType type = (TemplateSettings.TemplateType) message.obj;
                        int printedCount = message.arg1;
                        int group = type.getValue() & ~0xffff;
                        TemplateSettings.TemplateGroup pairGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR;
                        if (group == pairGroup.getValue()) {
                            // For a pair, the first print (arg1 0) sets the base name on the pair
                            // view and takes file 1; the second print takes file 2.
                            if (printedCount == 0) {
                                findFilmView().setSaveFilePathName(fileName);
                                fileName = findFilmView().getSaveFilePath(1);
                            } else {
                                fileName = findFilmView().getSaveFilePath(2);
                            }
                        }
                        // SP3 printers save into their own image and thumbnail folders.
                        boolean sp3 = PrinterSettings.isPrinterModelSp3(this);
                        String imageFolder = getResources().getString(sp3 ? StringResources.imageDirSp3 : StringResources.imageDir);
                        String thumbnailFolder = getResources().getString(sp3 ? StringResources.thumbnailDirSp3 : StringResources.thumbnailDir);
                        String path = InstaxUtil.getAppFilesDir(getApplicationContext()).getPath();
                        Bitmap bitmap = printBitmap;
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        String savedPath = InstaxUtil.saveBitmap(path, imageFolder, bitmap, fileName, format);
                        InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                getResources().getInteger(IntegerResources.thumbnailHeight), 0, printBitmap);
                        String thumbnailPath = InstaxUtil.saveBitmap(InstaxUtil.getAppFilesDir(getApplicationContext()).getPath(),
                                thumbnailFolder,
                                InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                        getResources().getInteger(IntegerResources.thumbnailHeight), 0, printBitmap),
                                fileName, format);
                        // After the second pair print the pair is registered once, under the first
                        // file's path, found by swapping "No2" for "No1".
                        if (printedCount != 0) {
                            String firstPath = savedPath.contains("No2") ? savedPath.replace("No2", "No1") : savedPath;
                            String firstThumbnailPath = thumbnailPath.contains("No2") ? thumbnailPath.replace("No2", "No1") : thumbnailPath;
                            InstaxUtil.getDbLong(getApplicationContext(), firstPath, firstThumbnailPath);
                        } else if ((type.getValue() & ~0xffff) == pairGroup.getValue()) {
                            findFilmView().setPrintedImagePath(savedPath);
                            findFilmView().setPrintedThumbnailImagePath(thumbnailPath);
                        } else {
                            InstaxUtil.getDbLong(getApplicationContext(), savedPath, thumbnailPath);
                        }
                    } else {
                        errorDialog.showError(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    }
                    // printBitmap must be non-null here. It is released after saving, so each
                    // print's bitmap is saved once.
                    if (!printBitmap.isRecycled()) {
                        printBitmap.recycle();
                        printBitmap = null;
                    }
                    System.gc();
                    break;
                }
                case 506: {
                    InstaxUtil.logDebug(logTag, "\u7de8\u96c6\u60c5\u5831\u3092\u7834\u68c4");
                    dismissDialog(connectDialog);
                    FilterType filterMode;
                    if (getSelectedTemplateView() == null) {
                        filterMode = appController.getFilterType();
                    } else {
                        filterMode = getSelectedTemplateView().getFilterMode();
                    }
                    // arg1 is a template index and arg2 a frame index; Integer.MIN_VALUE in either
                    // means none.
                    int templateIndex = message.arg1;
                    int frameIndex = message.arg2;
                    // In preview mode, pending camera or gallery requests come first, then a
                    // template switch, then closing.
                    if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                        discardEditedImage();
                        if (cameraRequested) {
                            startCamera();
                            cameraRequested = false;
                            break;
                        }
                        if (galleryRequested) {
                            startGallery();
                            galleryRequested = false;
                            break;
                        }
                        if (templateSwitching) {
                            selectTemplate(templateIndex);
                            break;
                        }
                        // Screens that are neither share targets nor RTT close at once. The others
                        // first ask to disconnect from printer Wi-Fi while still connected.
                        if (!InstaxUtil.isSnsScreen(printMode) && printMode != InstaxUtil.ScreenId.RTT.value) {
                            closePreview();
                            break;
                        }
                        if (WifiControl.isInstaxConnected(getApplicationContext())) {
                            WifiControl.showDisconnectDialog(activity, handler, true);
                            break;
                        }
                        closePreview();
                        break;
                    }
                    FilterType customFilter = FilterType.CUSTOM;
                    // Only a custom filter being edited is cancelled here. The panel button goes
                    // back to the view's filter button, or to id 200 without a template view.
                    if (filterMode == customFilter && appController.isCustomEditing()) {
                        cancelCustomFilter();
                        appController.setCustomEditing(false);
                        if (getSelectedTemplateView() != null) {
                            getSelectedTemplateView().setSelected(false);
                            editPanel.setFilterButtonState((CustomImageButton) findViewById(getSelectedTemplateView().getFilterButtonID()));
                        } else {
                            editPanel.setFilterButtonState((CustomImageButton) findViewById(200));
                        }
                        if (filterMode == customFilter) {
                            break;
                        }
                        applyFilters(filterMode, collectAnimatedViews(), false);
                        break;
                    }
                    EditState.EditorMode mode = EditState.getMode();
                    EditState.EditorMode templateMode = EditState.EditorMode.EDIT_TEMPLATE_MODE;
                    // In template editing a pending template or frame choice is carried out
                    // instead of leaving edit mode.
                    if (mode == templateMode && templateIndex != Integer.MIN_VALUE) {
                        selectTemplate(templateIndex);
                        break;
                    }
                    if (EditState.getMode() == templateMode && frameIndex != Integer.MIN_VALUE) {
                        selectFrame(frameIndex);
                        break;
                    }
                    exitEditMode();
                    break;
                }
                case 511:
                    templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                    // Resume mode keeps its count and only marks that the first print is done.
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        templateView.setNowPrintCount(1);
                    } else {
                        firstPrint = false;
                    }
                    progressDialog.showProgress();
                    InstaxControl.getInstance().setEvent(2);
                    lockControls();
                    break;
                case 512: {
                    templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE && templateView.getNowPrintCount() == 1) {
                        templateView.setNowPrintCount(1);
                    } else {
                        firstPrint = false;
                    }
                    progressDialog.showProgress();
                    // Same setup as 511, but the connection goes through the Wi-Fi scan in 600
                    // first.
                    Message wifiMessage = Message.obtain();
                    wifiMessage.what = 600;
                    handler.sendMessage(wifiMessage);
                    break;
                }
                case 513: {
                    // The phone must be on the target SSID. Otherwise the request fails and the
                    // layout goes back to ready, or to the limited-template view.
                    if (!WifiConnector.getInstance().getTargetSsid().equals(WifiConnector.getInstance().getCurrentSsid())) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        printerReady = false;
                        updatePrinterStatusView();
                        if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if (templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                                showPrintReadyLayout();
                                break;
                            }
                        }
                        updateLimitedPrintLayout(false);
                        break;
                    }
                    // printRequested makes 701 send the image once the printer reports in.
                    printRequested = true;
                    Message infoMessage = Message.obtain();
                    infoMessage.what = 702;
                    handler.sendMessage(infoMessage);
                    break;
                }
                case 514:
                    next.what = 511;
                    handler.sendMessage(next);
                    break;
                case 515:
                    updateLimitedPrintLayout(false);
                    updatePrinterStatusView();
                    restoreScreen();
                    break;
                case 516: {
                    InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u5370\u5237\u753b\u50cf\u4fdd\u5b58");
                    saveEditedImage();
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP returns to the existing main screen instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    closePreview();
                    break;
                }
                case 517: {
                    InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u5370\u5237\u753b\u50cf\u672a\u4fdd\u5b58");
                    discardEditedImage();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    closePreview();
                    break;
                }
                case 518: {
                    showTemplateOverlay(PrinterSettings.isPrinterModelSp3(getApplicationContext())
                            ? OverlayResources.resumeSp3 : OverlayResources.resume, false);
                    if (templateView != null) {
                        templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        // Moves the image back by scrollOffset, the opposite of the shift in 542.
                        scalableView.moveImage(0.0F, scrollOffset * -1.0F);
                        String printCount = String.valueOf(preferences.getInt(getString(StringResources.prefKeyPrintCount), 0));
                        String totalCount = String.valueOf(preferences.getInt(getString(StringResources.prefKeyTotalCount), 0));
                        // The count text is "printed,total", for example "1,3".
                        templateView.setCountText(printCount + "," + totalCount);
                        templateView.setTitleText(preferences.getString(getString(StringResources.prefKeyTitle), ""));
                        templateView.setCommentText(preferences.getString(getString(StringResources.prefKeyComment), ""));
                    }
                    scalableView.setVisibility(View.VISIBLE);
                    next.what = 559;
                    handler.sendMessage(next);
                    break;
                }
                case 519:
                    InstaxUtil.logDebug(logTag, "Facebook \u3044\u3044\u306d\u6570\u53d6\u5f97\u5b8c\u4e86");
                    likeCount = String.valueOf(message.arg1);
                    templateView.setLikeCntText(likeCount);
                    break;
                case 526:
                    if (centerImage.getVisibility() == View.VISIBLE) {
                        centerImage.setVisibility(View.INVISIBLE);
                    }
                    if (cropImage.getVisibility() == View.VISIBLE) {
                        cropImage.setVisibility(View.INVISIBLE);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // arg1 0 asks 800 to hide the image.
                    next.what = 800;
                    next.arg1 = 0;
                    handler.sendMessage(next);
                    if (!errorDialog.isShowing()) {
                        if (templateView != null) {
                            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        }
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                    }
                    break;
                case 528:
                    // Returns at once, so the debug reset after the switch does not run.
                    finish();
                    return false;
                case 540: {
                    String path = message.obj.toString();
                    int printedState;
                    // A menu pick in a template view is looked up by album folder and then reset.
                    // Share targets use the current photo's folder. Local files use their
                    // last-modified string.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().getmSelectedMenuIndex() > 0) {
                        Photo photo = editorModel.getPhotoFor(currentImageInfo, photoIndex);
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, photo.folderName);
                        getSelectedTemplateView().setmSelectedMenuIndex(-1);
                    } else if (InstaxUtil.isSnsScreen(printMode)) {
                        Photo photo = editorModel.getPhoto(nowPosition);
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, photo.folderName);
                    } else {
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path));
                    }
                    if (getSelectedTemplateView() != null) {
                        // arg2 is the frame slot the result belongs to.
                        getSelectedTemplateView().setPrintResult(message.arg2, printedState == 1);
                    }
                    // The footer shows if this image or any frame has been printed.
                    if (printedState == 1) {
                        setFooterVisibility(View.VISIBLE);
                        break;
                    }
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().hasPrintedFrame()) {
                        setFooterVisibility(View.VISIBLE);
                        break;
                    }
                    setFooterVisibility(View.INVISIBLE);
                    break;
                }
                case 541:
                    if ((((TemplateSettings.Template) templateItems.get(selectedPosition)).type.getValue() & ~0xffff)
                            == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()
                            && findFilmView() != null) {
                        FileUtils.delete(new File(findFilmView().getPrintedImagePath()));
                        FileUtils.delete(new File(findFilmView().getPrintedThumbnailImagePath()));
                    }
                    closePreview();
                    break;
                case 542: {
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Bitmap \u4f5c\u6210\u7d42\u4e86");
                    int index = message.arg1;
                    // Records every finished decode, stale ones included.
                    lastBitmapIndex = index;
                    if (index != nowPosition) {
                        InstaxUtil.logDebug(logTag, String.format("Skip([EVENT_MAKE_BMP_FIN]) index[%d]", Integer.valueOf(index)));
                        break;
                    }
                    if (centerImage.getVisibility() == View.VISIBLE) {
                        InstaxUtil.stopProgressAnimation(centerImage);
                        centerImage.setVisibility(View.INVISIBLE);
                    }
                    Bitmap bitmap = (Bitmap) message.obj;
                    // On failure the print and crop controls are hidden and imageLoadFailed is
                    // set, which keeps 1101 from showing the ready layout.
                    if (bitmap == null) {
                        InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Failed Create Image");
                        if (InstaxUtil.isSnsScreen(printMode)) {
                            errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                        } else {
                            errorDialog.showError(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
                        }
                        findViewById(IdResources.printCountButton).setVisibility(View.INVISIBLE);
                        findViewById(IdResources.cropButton).setVisibility(View.INVISIBLE);
                        infoLayout.setVisibility(View.INVISIBLE);
                        completeHintText.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        imageLoadFailed = true;
                        setFooterVisibility(View.INVISIBLE);
                        next.what = 800;
                        next.arg1 = 0;
                        handler.sendMessage(next);
                        if (templateView != null) {
                            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        }
                        break;
                    }
                    InstaxUtil.logDebug(logTag, String.format("[EVENT_MAKE_BMP_FIN] ImageSize (width, height)=(%d, %d)",
                            Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())));
                    InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                    // Print count and info controls appear only outside reprint and resume mode.
                    // Crop is also kept hidden in RTT.
                    if (printMode != reprint.value && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                        if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != reprint.value) {
                            findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                        }
                        infoLayout.setVisibility(View.VISIBLE);
                        if (printerReady) {
                            completeHintText.setVisibility(View.VISIBLE);
                        } else {
                            statusText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (infoLayout.getVisibility() == View.VISIBLE) {
                        if (nextButton.getVisibility() == View.VISIBLE) {
                            statusText.setVisibility(View.VISIBLE);
                        } else if (cancelButton.getVisibility() == View.VISIBLE) {
                            completeHintText.setVisibility(View.VISIBLE);
                        }
                    }
                    imageLoadFailed = false;
                    scalableView.clearImage();
                    scalableView.setImageBitmap(bitmap);
                    scalableView.setOriginalBmp(bitmap);
                    // In reprint the image may itself be a pair print; limited templates are left
                    // out of this check.
                    if (printMode == reprint.value && !(templateItems.size() != 0
                            && ((TemplateSettings.Template) templateItems.get(selectedPosition)).type
                            == TemplateSettings.TemplateType.TEMPLATE_LIMITED)) {
                        // A reprinted pair image is recognised by the template name in its path
                        TemplateSettings.TemplateType pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR01;
                        if (!imagePath.contains(pairType.toString())) {
                            pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR02;
                            if (!imagePath.contains(pairType.toString())) {
                                pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR03;
                                if (!imagePath.contains(pairType.toString())) {
                                    removePairTemplate();
                                    setPairViewsVisibility(View.VISIBLE);
                                    pairType = TemplateSettings.TemplateType.TEMPLATE_STANDARD;
                                }
                            }
                        }
                        setTemplateType(pairType);
                        // A recognised pair image goes to the pair view, created on demand, and
                        // the normal preview setup below is skipped.
                        if (pairType != TemplateSettings.TemplateType.TEMPLATE_STANDARD) {
                            TemplateKumiView pairView = findFilmView();
                            if (pairView == null) {
                                pairView = createPairView(pairType);
                            } else {
                                pairView.setImage(null, 0, imagePath);
                                pairView.setTemplateType(pairType);
                            }
                            setPairViewsVisibility(View.INVISIBLE);
                            setFooterVisibility(View.INVISIBLE);
                            setEditButtonsEnabled(true);
                            pairView.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    scalableView.setFilePath(imagePath);
                    scalableView.setVisibility(View.VISIBLE);
                    if (printMode != reprint.value) {
                        if (templateView != null) {
                            scalableView.updateInitResolution(frameWidth, frameHeight);
                        } else {
                            scalableView.updateInitResolution(frameWidth, frameHeight);
                        }
                    }
                    View view = cropImage;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        cropImage.setVisibility(View.INVISIBLE);
                        cropImage.setImageDrawable(null);
                    }
                    // Scale so the bitmap covers the whole padded frame. Taking the larger ratio
                    // means neither side falls short, and the overflow is centred. Example: a
                    // 600x400 frame with no padding and a 1200x1200 bitmap gives max(0.5, 0.333) =
                    // 0.5. That is a 600x600 image with left 0 and top -100, so 100 pixels hang
                    // over at the top and at the bottom.
                    float scale = Math.max((bitmapWidth + paddingX * 2.0F) / bitmap.getWidth(),
                            (bitmapHeight + paddingY * 2.0F) / bitmap.getHeight());
                    float left = (bitmapWidth + paddingX * 2.0F) / 2.0F - bitmap.getWidth() * scale / 2.0F;
                    float top = (bitmapHeight + paddingY * 2.0F) / 2.0F - bitmap.getHeight() * scale / 2.0F;
                    scalableView.setImageScale(left, top, scale, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
                    PointF center = new PointF();
                    center.x = (bitmapWidth + paddingX * 2.0F) / 2.0F;
                    center.y = (bitmapHeight + paddingY * 2.0F) / 2.0F;
                    scalableView.setImageCenterPoint(center);
                    // changingImage was set by 503. The first bitmap after an image change closes
                    // the progress dialog and clears pending camera and gallery requests. ^= true
                    // flips the flag back to false.
                    if (changingImage) {
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                            progressDialog.dismiss();
                        }
                        changingImage ^= true;
                        cameraRequested = false;
                        galleryRequested = false;
                    }
                    scalableView.resetState();
                    // The view size includes padding on both sides. Example: a 600x400 frame with
                    // paddingX 10 and paddingY 5 gives 620x410.
                    scalableView.setViewSize((int) (bitmapWidth + paddingX * 2.0F),
                            (int) (bitmapHeight + paddingY * 2.0F), new int[]{0, 0});
                    // With a template view the image is shifted by scrollOffset; 518 moves it by
                    // the opposite amount.
                    if (templateView != null) {
                        // A last value of 1 fits the image to the centre; the split and pair setup
                        // below store 2.
                        if (appController.getLastValue() == 1) {
                            scalableView.fitCenter(true);
                        }
                        scalableView.moveImage(0.0F, scrollOffset);
                    } else {
                        showTemplateOverlay(0, false);
                        TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            TemplateBunkatsuView splitView = getSelectedTemplateView();
                            if (InstaxUtil.isSnsScreen(printMode)) {
                                Photo photo = editorModel.getPhoto(nowPosition);
                                splitView.setImageSource(imagePath, photo.folderName);
                            } else {
                                splitView.setImageSource(imagePath, InstaxUtil.getLastModifiedString(imagePath));
                            }
                            splitView.setInitialBmp(bitmap);
                            splitView.setInitialRotate(imageRotation);
                            splitView.setTemplateType(((TemplateSettings.Template) templateItems.get(selectedPosition)).type);
                            splitView.startLayout();
                            appController.setLastValue(2);
                        } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            TemplateKumiView pairView = findFilmView();
                            pairView.reset();
                            pairView.setImage(bitmap, imageRotation, imagePath);
                            pairView.setTemplateType(type);
                            appController.setLastValue(2);
                        }
                    }
                    // Split print settings from an earlier image are dropped.
                    if (splitPrintSettings != null) {
                        splitPrintSettings = null;
                    }
                    // Resume mode restores the overlay, counts and texts through 518.
                    if (EditState.getMode() == EditState.EditorMode.RESUME_MODE) {
                        Message resumeMessage = Message.obtain();
                        resumeMessage.what = 518;
                        handler.sendMessage(resumeMessage);
                    }
                    InstaxUtil.ScreenId rtt = InstaxUtil.ScreenId.RTT;
                    if (printMode == rtt.value) {
                        showTemplateOverlay(PrinterSettings.isPrinterModelSp3(getApplicationContext())
                                ? OverlayResources.rttSp3 : OverlayResources.rtt, false);
                        scalableView.setVisibility(View.VISIBLE);
                        onResumeLayoutDone();
                    }
                    if (editEnabled) {
                        setEditButtonsEnabled(true);
                    }
                    InstaxUtil.logDebug(logTag, "Bitmap \u4f5c\u6210\u7d42\u4e86");
                    InstaxUtil.ScreenId camera = InstaxUtil.ScreenId.CAMERA;
                    // Printed state is looked up in every mode except camera and RTT. obj carries
                    // the path, and arg2 Integer.MIN_VALUE means no frame slot.
                    if (printMode != camera.value && printMode != rtt.value) {
                        Message infoMessage = Message.obtain();
                        infoMessage.what = 540;
                        infoMessage.arg1 = nowPosition;
                        infoMessage.arg2 = Integer.MIN_VALUE;
                        infoMessage.obj = imagePath;
                        handler.sendMessage(infoMessage);
                    }
                    // Camera, RTT and gallery images get the automatic filter chosen in 531.
                    if (printMode == camera.value || printMode == rtt.value || printMode == InstaxUtil.ScreenId.GALLERY.value) {
                        next.what = 531;
                        handler.sendMessage(next);
                    }
                    updatePrintCountInfo();
                    InstaxUtil.logMemoryInfo(logTag);
                    break;
                }
                case 544:
                    // Only a non-default filter raises the printer-changed dialog.
                    if (appController.getFilterType() != FilterType.DEFAULT) {
                        printerChangedDialog.show();
                    }
                    break;
                case 545: {
                    resetFilterPanel();
                    FilterType current = appController.getFilterType();
                    FilterType quality = FilterType.QUALITY_SP2;
                    if (current == quality || appController.getFilterType() == FilterType.CHEKI) {
                        editPanel.setFilterButtonState(null);
                    }
                    // On printers other than SP1 the filter always becomes QUALITY_SP2. On SP1,
                    // CHEKI and QUALITY_SP2 become QUALITY_SP2 and other filters stay. printerInfo
                    // must be set.
                    if (!InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(printerInfo.modelName)
                            && !"INSTAX-xxxx".equals(printerInfo.modelName)) {
                        appController.setFilterType(quality);
                    } else if (appController.getFilterType() == FilterType.CHEKI || appController.getFilterType() == quality) {
                        appController.setFilterType(quality);
                    }
                    applyFilters(appController.getFilterType(), collectAnimatedViews(), false);
                    restoreScreen();
                    break;
                }
                case 546: {
                    if (errorTitleText.getVisibility() == View.VISIBLE) {
                        nextButton.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        showStatusLayout();
                        Animation animation = AnimationUtils.loadAnimation(this, AnimResources.blink);
                        cancelButton.startAnimation(animation);
                        completeHintText.setVisibility(View.INVISIBLE);
                    }
                    guideLayout.setVisibility(View.GONE);
                    float displayDensity = getResources().getDisplayMetrics().density;
                    layoutTemplateButtons(displayDensity, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL.getValue());
                    layoutFilterButtons(displayDensity);
                    // A print requested earlier is offered again.
                    if (printRequested) {
                        reprintDialog.show();
                    }
                    break;
                }
                case 547: {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Forgets the saved template; template 0 is then selected with the filter
                    // reset.
                    editor.remove(templatePrefKey);
                    editor.commit();
                    updateTemplateSelection(null, true);
                    Message selectMessage = Message.obtain();
                    selectMessage.what = 537;
                    selectMessage.arg1 = 0;
                    selectMessage.arg2 = 1;
                    selectMessage.obj = Boolean.FALSE;
                    handler.sendMessage(selectMessage);
                    printRequested = false;
                    scalableView.setIsScaled(false);
                    restoreScreen();
                    break;
                }
                case 548:
                    dismissDialog(connectDialog);
                    break;
                case 549:
                    dismissDialog(connectDialog);
                    editPanel.resetValues();
                    appController.setApplied(false);
                    resetCustomFilter();
                    break;
                case 550: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_SET_FILTER]");
                    FilterType filter = (FilterType) message.obj;
                    FilterType current = appController.getFilterType();
                    if (getSelectedTemplateView() != null) {
                        current = getSelectedTemplateView().getFilterMode();
                    } else if (findFilmView() != null) {
                        current = findFilmView().getTemplateKumiFilterMode();
                    }
                    // arg1 1 forces a fresh apply; otherwise picking the current filter again only
                    // reapplies it. The current filter comes from the split view, else the pair
                    // view, else the controller.
                    if (message.arg1 != 1 && filter == current) {
                        appController.reapplyFilter();
                        break;
                    }
                    applyFilters(filter, collectAnimatedViews(), false);
                    break;
                }
                case 551: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_TO_PREVIEW]");
                    closeEditPanel();
                    restoreEditButtons();
                    LayoutEditPanel.EditResult result = (LayoutEditPanel.EditResult) message.obj;
                    // Discard reverts the layout edit; the template view commits in either case.
                    if (result == LayoutEditPanel.EditResult.DISCARD) {
                        editPanel.setCurrentValue(null);
                        discardLayoutEdit();
                    }
                    if (templateView != null) {
                        templateView.commitEdit();
                    }
                    if (printMode == InstaxUtil.ScreenId.RTT.value && PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                        findViewById(IdResources.rttGuide).setVisibility(View.VISIBLE);
                    }
                    next.what = 560;
                    next.obj = result;
                    handler.sendMessage(next);
                    break;
                }
                case 553: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_CHANGED_CUSTOM_FILTER]");
                    SeekBar seekBar = (SeekBar) message.obj;
                    // The passed range leaves out zoomSteps at both ends of the seek bar. Example:
                    // a max of 200 with zoomSteps 50 gives 100.
                    editPanel.onCustomFilterChanged(message.arg1, (EditState.ColorAdjustment) seekBar.getTag(),
                            seekBar.getMax() - EditState.zoomSteps * 2, collectAnimatedViews(), getSelectedTemplateView());
                    break;
                }
                case 554:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ADJUST]");
                    applyEditMode();
                    break;
                case 555:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_SCALE]");
                    showScaleEdit();
                    break;
                case 556:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ROTATE]");
                    showRotateEdit();
                    break;
                case 557:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_INVISIBLE_ADJUST_MASK]");
                    closeEditPanel();
                    appController.setMode((EditState.EditorMode) message.obj);
                    break;
                case 600:
                    InstaxUtil.logDebug(logTag, "Wifi\u8a2d\u5b9a\u5909\u66f4 / \u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u53d6\u5f97\u958b\u59cb");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    connectDialog.showSearching();
                    connectDialog.show();
                    // Controls stay locked until a later event restores the screen.
                    lockControls();
                    WifiConnector.getInstance().startScan();
                    break;
                case 601:
                    InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u53d6\u5f97\u30b9\u30ec\u30c3\u30c9\u958b\u59cb");
                    break;
                case 602: {
                    InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u8868\u793a");
                    ArrayList list = (ArrayList) message.obj;
                    // With exactly one access point, it is joined directly if a password is stored
                    // under its SSID, else the user is asked about it. Any other count, zero
                    // included, shows the list.
                    if (list.size() == 1) {
                        Map all = passwordPreferences.getAll();
                        accessPoints = all;
                        boolean registered;
                        if (all != null && all.size() != 0) {
                            Iterator iterator = accessPoints.entrySet().iterator();
                            registered = false;
                            // The loop runs over every entry without stopping so each stored SSID
                            // is logged; the stored values are masked.
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                if (((String) entry.getKey()).equals(list.get(0))) {
                                    registered = true;
                                }
                                InstaxUtil.logDebug(logTag, "\u767b\u9332\u6e08\u307f\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8 : "
                                        + (String) entry.getKey() + ", \u30d1\u30b9\u30ef\u30fc\u30c9 : ****");
                            }
                        } else {
                            registered = false;
                        }
                        if (registered) {
                            InstaxUtil.logDebug(logTag, "\u63a5\u7d9a\u3057\u305f\u3053\u3068\u304c\u3042\u308bAP\u306b\u63a5\u7d9a : "
                                    + (String) list.get(0));
                            connectDialog.connectKnownAccessPoint((String) list.get(0));
                            break;
                        }
                        InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u30921\u4ef6\u306e\u307f\u691c\u51fa");
                        connectDialog.showSingleAccessPoint((String) list.get(0));
                        break;
                    }
                    connectDialog.showAccessPointList(list);
                    break;
                }
                case 603:
                    InstaxUtil.logDebug(logTag, "Instax\u691c\u51fa\u30ad\u30e3\u30f3\u30bb\u30eb(EVENT_DETECT_AP_CANCEL)");
                    WifiConnector.getInstance().cancelDetect();
                    restoreScreen();
                    break;
                case 605:
                    InstaxUtil.logDebug(logTag, "AP\u9078\u629e\u3092\u30ad\u30e3\u30f3\u30bb\u30eb(EVENT_SELECT_AP_CANCEL)");
                    restoreScreen();
                    break;
                case 607:
                    InstaxUtil.logDebug(logTag, "Instax\u63a5\u7d9a\u30ad\u30e3\u30f3\u30bb\u30eb");
                    WifiConnector.getInstance().cancelConnect();
                    restoreScreen();
                    break;
                case 608: {
                    InstaxUtil.logDebug(logTag, "Instax\u63a5\u7d9a\u5b8c\u4e86");
                    connectDialog.showConnected();
                    // arg1 1 keeps the progress dialog when 500 closes the connect dialog a second
                    // later.
                    next.what = 500;
                    next.arg1 = 1;
                    handler.sendMessageDelayed(next, 1000L);
                    currentSsid = null;
                    // Wait until the connected SSID can be read
                    while (currentSsid == null) {
                        currentSsid = WifiConnector.getInstance().getCurrentSsid();
                    }
                    progressDialog.showProgress();
                    // 700 needs currentSsid to look up the stored password.
                    Message initialMessage = Message.obtain();
                    initialMessage.what = 700;
                    handler.sendMessage(initialMessage);
                    break;
                }
                case 609: {
                    int inputMode = message.arg1;
                    // arg1 1 and 0 pick the two password input variants; any other value is a
                    // connection failure.
                    if (inputMode == 1) {
                        connectDialog.showPasswordInput(true);
                        connectDialog.show();
                    } else if (inputMode == 0) {
                        connectDialog.showPasswordInput(false);
                        connectDialog.show();
                    } else {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }
                case 610: {
                    InstaxUtil.logDebug(logTag, "\u5165\u529b\u3057\u305f\u30d1\u30b9\u30ef\u30fc\u30c9\u3092\u53d6\u5f97");
                    progressDialog.showProgress();
                    // The password arrives as an int in arg1 and is not logged.
                    int password = message.arg1;
                    InstaxUtil.logDebug(logTag, "\u30d1\u30b9\u30ef\u30fc\u30c9(int) : ****");
                    InstaxUtil.logDebug(logTag, "instax \u521d\u671f\u5316\u51e6\u7406\u958b\u59cb[EVENT_CONNECT_INSTAX_FIN]");
                    InstaxControl.getInstance().setPassword(password);
                    InstaxControl.getInstance().setEvent(1);
                    next.what = 500;
                    next.arg1 = 1;
                    handler.sendMessage(next);
                    break;
                }
                case 611: {
                    InstaxUtil.logDebug(logTag, "\u8a2d\u5b9a\u753b\u9762\u3092\u8868\u793a");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    Intent intent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                    intent.putExtra(extraScreenKey, InstaxUtil.ScreenId.PREVIEW.value);
                    // The password screen's result comes back with request code 103.
                    startActivityForResult(intent, 103);
                    next.what = 500;
                    handler.sendMessage(next);
                    break;
                }
                case 612:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    restoreScreen();
                    break;
                case 630:
                case 632:
                    connectDialog.showConnectFailed();
                    connectDialog.show();
                    restoreScreen();
                    break;
                case 631:
                case 633:
                    connectDialog.showRetry();
                    connectDialog.show();
                    // A retry clears printRequested, so the print has to be requested again.
                    retryEnabled = true;
                    printRequested = false;
                    break;
                case 634:
                    if (!progressDialog.isShowing()) {
                        progressDialog.showProgress();
                    }
                    break;
                case 700: {
                    // Flags from the last attempt are cleared before connecting again.
                    filmEmpty = false;
                    otherUserConnected = false;
                    InstaxUtil.logDebug(logTag, "instax \u521d\u671f\u5316\u51e6\u7406\u958b\u59cb[EVENT_INITIAL_START]");
                    // -2 means no password is stored for this SSID; 730 checks for it.
                    int password = passwordPreferences.getInt(currentSsid, -2);
                    InstaxControl.getInstance().setPassword(password);
                    InstaxControl.getInstance().setEvent(1);
                    break;
                }
                case 701: {
                    Object obj = message.obj;
                    if (obj != null) {
                        printerInfo = (PrinterStatus) obj;
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    printerReady = true;
                    updatePrinterStatusView();
                    // obj may be null, in which case printerInfo from an earlier event is kept. It
                    // must be set by the time modelName is read.
                    String modelName = printerInfo.modelName;
                    // This model name is handled as the SP1 name here, in 545 and when choosing
                    // the send option.
                    if (modelName.equals("INSTAX-xxxx")) {
                        modelName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
                    }
                    String savedModelName = preferences.getString(getResources().getString(StringResources.prefKeyPrinterModel), null);
                    InstaxUtil.PrinterModel savedModel = null;
                    for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                        if (model.getModelName().equals(savedModelName)) {
                            savedModel = model;
                        }
                    }
                    // A different model is written to preferences before the series check. A
                    // second connection to the same printer therefore compares equal and goes on
                    // to print.
                    if (!modelName.equals(savedModelName)) {
                        InstaxUtil.PrinterModel connectedModel = null;
                        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                            if (model.getModelName().equals(modelName)) {
                                connectedModel = model;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getResources().getString(StringResources.prefKeyPrinterModel), modelName);
                                editor.commit();
                                break;
                            }
                        }
                        // A change of printer series stops here without sending; the
                        // printer-changed dialog is shown instead.
                        if (connectedModel.getSeries() != savedModel.getSeries()) {
                            printerChangedDialog.show();
                            break;
                        }
                    }
                    // && binds tighter than ||. Sending happens when a print was requested and the
                    // film is not empty. In resume mode it also happens for every print after the
                    // first.
                    if (printRequested && !filmEmpty
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE && !firstPrint) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        hideEditButtons();
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u958b\u59cb");
                        prepareSending();
                        // In continuous printing the edited image is saved as sending starts.
                        if (isContinuousPrint()) {
                            saveEditedImage();
                        }
                        // Decides which result actions stay enabled. Standard templates enable
                        // everything, except share and edit on reprint. Pair templates enable them
                        // only before the first of the two prints. Limited templates and resume
                        // mode enable them only on the first print of the set.
                        TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                        boolean enableSave;
                        boolean enableShare;
                        boolean enableEdit;
                        boolean enableRetry;
                        if (type != TemplateSettings.TemplateType.TEMPLATE_LIMITED
                                && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                                enableSave = true;
                                if (printMode == InstaxUtil.ScreenId.REPRINT.value) {
                                    enableShare = false;
                                    enableEdit = false;
                                } else {
                                    enableShare = true;
                                    enableEdit = true;
                                }
                                enableRetry = true;
                            } else if (findFilmView().getPrintedCnt() == 0) {
                                enableSave = true;
                                enableShare = true;
                                enableEdit = true;
                                enableRetry = true;
                            } else {
                                enableSave = false;
                                enableShare = false;
                                enableEdit = false;
                                enableRetry = false;
                            }
                        } else if (templateView != null && templateView.getNowPrintCount() == 1) {
                            enableSave = true;
                            enableShare = true;
                            enableEdit = true;
                            enableRetry = true;
                        } else {
                            enableSave = false;
                            enableShare = false;
                            enableEdit = false;
                            enableRetry = false;
                        }
                        setSendingOptions(enableSave, enableShare, enableEdit, enableRetry);
                        if (printMode != InstaxUtil.ScreenId.RTT.value) {
                            // Plain images may be sent without a border. Limited, resume, pair and
                            // RTT images are always sent with the template option.
                            if ((templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED)
                                    && EditState.getMode() != EditState.EditorMode.RESUME_MODE
                                    && (type == null || (type.getValue() & ~0xffff)
                                    != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())) {
                                // The no-border option is used only when the border preference is
                                // off and the printer is not SP1; otherwise the option is null.
                                String sendOption = !preferences.getBoolean(getResources().getString(StringResources.prefKeyPrintBorder), true)
                                        && !printerInfo.modelName.equals(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName())
                                        ? getResources().getString(StringResources.sendOptionNoBorder)
                                        : null;
                                InstaxControl.getInstance().sendImage(3, printBitmap, sendOption);
                            } else {
                                InstaxControl.getInstance().sendImage(3, printBitmap,
                                        getResources().getString(StringResources.sendOptionTemplate));
                            }
                        } else {
                            InstaxControl.getInstance().sendImage(3, printBitmap,
                                    getResources().getString(StringResources.sendOptionTemplate));
                        }
                        // Swipe is turned back on once sending starts; 504 and 736 turn it off.
                        CustomViewPager pager = viewPager;
                        if (pager != null) {
                            pager.setSwipe(true);
                        }
                        break;
                    }
                    // With no pending request the printer is only shown as ready and nothing is
                    // sent.
                    nextButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    showStatusLayout();
                    Animation animation = AnimationUtils.loadAnimation(this, AnimResources.blink);
                    cancelButton.startAnimation(animation);
                    completeHintText.setVisibility(View.VISIBLE);
                    break;
                }
                case 702:
                    filmEmpty = false;
                    otherUserConnected = false;
                    InstaxUtil.logDebug(logTag, "instaxInfo \u53d6\u5f97\u958b\u59cb");
                    InstaxControl.getInstance().setEvent(2);
                    progressDialog.showProgress();
                    break;
                case 703: {
                    otherUserConnected = false;
                    filmEmpty = false;
                    printerInfo = (PrinterStatus) message.obj;
                    TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                    // A continuous run goes on only while the printer reports status 0, the user
                    // has not cancelled and the run is not finished.
                    if (isContinuousPrint() && printerInfo.status == 0 && !cancelled) {
                        if ((templateView != null
                                && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                                || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                                || (type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
                                && !printFinished) {
                            updateLimitedPrintLayout(true);
                            printRequested = true;
                            connectDialog.showContinuousPrint();
                            connectDialog.show();
                            break;
                        }
                    }
                    // Both blocks below act alike. After a finished run, event 10 is sent and the
                    // finished dialog shown. After a cancel, the screen is restored. Otherwise 701
                    // runs again to send the next image.
                    if (templateView != null
                            && (templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE)) {
                        if (printFinished) {
                            InstaxControl.getInstance().setEvent(10);
                            connectDialog.showPrintFinished();
                            connectDialog.show();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            break;
                        }
                        if (cancelled) {
                            updateLimitedPrintLayout(false);
                            updatePrinterStatusView();
                            restoreScreen();
                            break;
                        }
                        printFinished = false;
                        next.what = 701;
                        handler.sendMessage(next);
                        break;
                    }
                    if (printFinished) {
                        InstaxControl.getInstance().setEvent(10);
                        connectDialog.showPrintFinished();
                        connectDialog.show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    if (cancelled) {
                        updateLimitedPrintLayout(false);
                        updatePrinterStatusView();
                        restoreScreen();
                        break;
                    }
                    printFinished = false;
                    next.what = 701;
                    handler.sendMessage(next);
                    break;
                }
                case 704: {
                    PrintEvent event = (PrintEvent) message.obj;
                    // Only idle with RET_OK means the send thread started; anything else goes to
                    // 736.
                    if (event.state == PrintEvent.State.ST_IDLE && event.result == PrintEvent.ResultCode.RET_OK) {
                        Analytics.sendScreen(getApplicationContext(), "DataSending");
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u30b9\u30ec\u30c3\u30c9\u8d77\u52d5");
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    next.what = 736;
                    next.obj = event;
                    handler.sendMessage(next);
                    break;
                }
                case 705: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u7d42\u4e86");
                    TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                    sendingLayout.setVisibility(View.INVISIBLE);
                    InstaxUtil.stopProgressAnimation(sendingImage);
                    printProgress.setProgress(0);
                    int nowPrintCount;
                    int printCount;
                    // Limited templates and resume mode show "now of total" from the template
                    // view. Pairs show "n of 2". Other prints show only a printing text.
                    if (templateView != null && (templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            && templateView.getNowPrintCount() <= templateView.getPrintCount()
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                            && templateView.getNowPrintCount() <= templateView.getPrintCount())) {
                        nowPrintCount = templateView.getNowPrintCount();
                        printCount = templateView.getPrintCount();
                        printCountText.setText(String.format(getString(StringResources.printCountFormat),
                                Integer.valueOf(nowPrintCount), Integer.valueOf(printCount)));
                    } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        nowPrintCount = findFilmView().getPrintedCnt() + 1;
                        printCountText.setText(String.format(getString(StringResources.printCountFormat),
                                Integer.valueOf(nowPrintCount), Integer.valueOf(2)));
                        printCount = 2;
                    } else {
                        printCountText.setText(StringResources.printingText);
                        nowPrintCount = 0;
                        printCount = 0;
                    }
                    printingLayout.setVisibility(View.VISIBLE);
                    // Stop is offered during a multi-print run while prints remain and nothing was
                    // cancelled.
                    if ((templateView != null && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                            || (type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
                            && !cancelled && nowPrintCount != printCount) {
                        stopPrintText.setEnabled(true);
                        stopPrintText.setVisibility(View.VISIBLE);
                    }
                    Analytics.sendScreen(getApplicationContext(), "Printing");
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u958b\u59cb");
                    InstaxControl.getInstance().setEvent(4);
                    break;
                }
                case 708: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u30b9\u30ec\u30c3\u30c9\u8d77\u52d5");
                    PrintEvent event = (PrintEvent) message.obj;
                    // Event 7 is also sent by 714 after each progress value.
                    if (event.state == PrintEvent.State.ST_IDLE && event.result == PrintEvent.ResultCode.RET_OK) {
                        InstaxControl.getInstance().setEvent(7);
                    }
                    break;
                }
                case 709: {
                    TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(selectedPosition)).type;
                    int screenMode = printMode;
                    // Printed images are saved in every mode except RTT and reprint. A limited
                    // template saves only on the first print of its set. For a pair, the printed
                    // count goes along so 505 can pick the first or the second file.
                    if (screenMode != InstaxUtil.ScreenId.RTT.value && screenMode != InstaxUtil.ScreenId.REPRINT.value) {
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            next.what = 505;
                            next.arg1 = findFilmView().getPrintedCnt();
                            next.obj = type;
                            handler.sendMessage(next);
                        } else if (templateView == null) {
                            next.what = 505;
                            next.arg1 = 0;
                            next.obj = type;
                            handler.sendMessage(next);
                        } else {
                            TemplateSettings.TemplateGroup templateGroup = templateView.getTemplateGroup();
                            TemplateSettings.TemplateGroup limited = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED;
                            if (templateGroup != limited
                                    || templateView.getTemplateGroup() == limited && templateView.getNowPrintCount() == 1) {
                                next.what = 505;
                                next.arg1 = 0;
                                next.obj = type;
                                handler.sendMessage(next);
                            }
                        }
                    }
                    if (isContinuousPrint()) {
                        int printedCount;
                        int totalCount;
                        // A pair always counts as two prints; countUpPrinted advances the pair
                        // view.
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            printedCount = findFilmView().getPrintedCnt() + 1;
                            findFilmView().countUpPrinted();
                            totalCount = 2;
                        } else {
                            printedCount = templateView.getNowPrintCount();
                            totalCount = templateView.getPrintCount();
                        }
                        // This was not the last print of the run. The count moves on, and the run
                        // continues when the next status arrives in 703.
                        if (printedCount < totalCount) {
                            InstaxUtil.logDebug(logTag,
                                    String.format("\u9023\u7d9a\u5370\u5237\u4e2d : %d / %d\u679a\u76ee\u3092\u5370\u5237\u5b8c\u4e86",
                                            Integer.valueOf(printedCount), Integer.valueOf(totalCount)));
                            printFinished = false;
                            if (templateView != null) {
                                templateView.setNowPrintCount(templateView.getNowPrintCount() + 1);
                                updatePrintCountInfo();
                            }
                            // The next print is the last one, so stopping is no longer offered.
                            if (printedCount + 1 == totalCount) {
                                stopPrintText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u753b\u50cf\u5370\u5237\u7d42\u4e86");
                            finishPrinting();
                            printFinished = true;
                        }
                    } else {
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u7d42\u4e86");
                        finishPrinting();
                        printFinished = true;
                    }
                    if (((PrintEvent) message.obj).result == PrintEvent.ResultCode.RET_OK) {
                        printProgress.setProgress(100);
                    }
                    if (!InstaxUtil.isEmpty(affiliateId)) {
                        Analytics.sendEvent(getApplicationContext(), "Affiliate", affiliateId);
                    }
                    int currentMode = printMode;
                    // Integer.MIN_VALUE in printMode means no screen mode, and then no printed
                    // state is stored.
                    if (currentMode != InstaxUtil.ScreenId.REPRINT.value && currentMode != Integer.MIN_VALUE) {
                        if (InstaxUtil.isSnsScreen(currentMode)) {
                            if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                                int printedCnt = findFilmView().getPrintedCnt();
                                // A pair image counts as printed only after both halves, when its
                                // printed count reaches 2.
                                if (printedCnt == 2) {
                                    Photo photo = editorModel.getPhoto(nowPosition);
                                    InstaxUtil.getAlbumId(getApplicationContext(), imagePath, photo.folderName, 1);
                                }
                            } else if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                                Photo photo = editorModel.getPhoto(nowPosition);
                                InstaxUtil.getAlbumId(getApplicationContext(), imagePath, photo.folderName, 1);
                            }
                        } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            int printedCnt = findFilmView().getPrintedCnt();
                            if (printedCnt == 2) {
                                String path = imagePath;
                                InstaxUtil.getAlbumId(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path), 1);
                            }
                        } else if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            String path = imagePath;
                            InstaxUtil.getAlbumId(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path), 1);
                        }
                        // For split templates each frame's own source image is marked printed.
                        // Only frame slots that have a child view are marked.
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            int selected = getSelectedIndexOf(overlayLayout);
                            TemplateBunkatsuView splitView = (TemplateBunkatsuView) overlayLayout.getChildAt(selected);
                            PrintSettings[] frameInfos = splitView.getBunkatsuTemplateInfo();
                            int childIndex = 0;
                            for (PrintSettings frameInfo : frameInfos) {
                                if (splitView.getChildAt(childIndex) != null) {
                                    InstaxUtil.getAlbumId(getApplicationContext(), frameInfo.imagePath, frameInfo.folderName, 1);
                                }
                                childIndex++;
                            }
                        }
                        if (printFinished) {
                            setFooterVisibility(View.VISIBLE);
                        }
                    }
                    if (printFinished) {
                        Analytics.sendScreen(getApplicationContext(), "ImagePreview");
                    }
                    connectDialog.showPrintFinished();
                    // Event 2 is the same request 511 and 702 send before a print.
                    InstaxControl.getInstance().setEvent(2);
                    break;
                }
                case 713:
                case 741:
                    restoreScreen();
                    break;
                case 714:
                    if (InstaxControl.getInstance().isPrinting()) {
                        // obj must be an integer string; it is read as a percent.
                        int progress = Integer.parseInt(message.obj.toString());
                        printProgress.setProgress(progress);
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u9032\u6357\u7387 : " + String.valueOf(progress) + "%");
                        InstaxControl.getInstance().setEvent(7);
                    }
                    break;
                case 730: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + event.result);
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // arg1 745 marks a failed retry.
                    if (message.arg1 == 745) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                    } else {
                        PrintEvent.ResultCode result = event.result;
                        // A wrong password with none stored asks for one; with one stored, it is
                        // an authorization error.
                        if (result == PrintEvent.ResultCode.E_UNMATCH_PASS) {
                            if (passwordPreferences.getInt(currentSsid, -2) == -2) {
                                int inputMode = message.arg1;
                                if (inputMode == 1) {
                                    connectDialog.showPasswordInput(true);
                                    connectDialog.show();
                                } else if (inputMode == 0) {
                                    connectDialog.showPasswordInput(false);
                                    connectDialog.show();
                                } else {
                                    errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                                }
                            } else {
                                errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                            }
                        } else if (result == PrintEvent.ResultCode.E_OTHER_USED && printRequested) {
                            errorDialog.showPrinterError(event);
                            otherUserConnected = true;
                        } else {
                            errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        }
                    }
                    printerReady = false;
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            showPrintReadyLayout();
                            if (printMode == InstaxUtil.ScreenId.RTT.value) {
                                onResumeLayoutDone();
                            }
                        } else {
                            updateLimitedPrintLayout(false);
                        }
                    } else {
                        updateLimitedPrintLayout(false);
                    }
                    updatePrinterStatusView();
                    break;
                }
                case 731: {
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    PrintEvent event = new PrintEvent();
                    // arg1 1 means battery empty, otherwise film empty; the printer still counts
                    // as ready, shown with an error status.
                    if (message.arg1 == 1) {
                        InstaxUtil.logDebug(logTag, "\u30d0\u30c3\u30c6\u30ea\u30fc\u5207\u308c");
                        event.result = PrintEvent.ResultCode.E_BATTERY_EMPTY;
                        errorDialog.showPrinterError(event);
                    } else {
                        InstaxUtil.logDebug(logTag, "\u30d5\u30a3\u30eb\u30e0\u5207\u308c");
                        event.result = PrintEvent.ResultCode.E_FILM_EMPTY;
                        errorDialog.showPrinterError(event);
                    }
                    printerReady = true;
                    nextButton.setVisibility(View.INVISIBLE);
                    statusTitleText.setVisibility(View.INVISIBLE);
                    errorTitleText.setVisibility(View.VISIBLE);
                    statusLayout.setBackgroundColor(getResources().getColor(ColorResources.errorBackground));
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            statusText.setVisibility(View.INVISIBLE);
                            showStatusLayout();
                            completeHintText.setVisibility(View.VISIBLE);
                        } else {
                            updateLimitedPrintLayout(false);
                        }
                    } else {
                        updateLimitedPrintLayout(false);
                    }
                    updatePrinterStatusView();
                    break;
                }
                case 732: {
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // arg1 745 is a failed retry; arg2 1 carries a new printer status in obj.
                    if (message.arg1 == 745) {
                        InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR(Retry Error)");
                        if (message.arg2 == 1) {
                            errorDialog.showMessage(StringResources.printErrorMessage);
                            printerInfo = (PrinterStatus) message.obj;
                            updatePrinterStatusView();
                        } else {
                            errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                        }
                        if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if (templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                                infoLayout.setVisibility(View.VISIBLE);
                                actionLayout.setVisibility(View.INVISIBLE);
                                printingLayout.setVisibility(View.INVISIBLE);
                                backButton.setVisibility(View.VISIBLE);
                                InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                                if (printMode == reprint.value) {
                                    reprintButton.setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                                    if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != reprint.value) {
                                        findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                                    }
                                }
                                InstaxUtil.isSnsScreen(printMode);
                                sendingLayout.setVisibility(View.INVISIBLE);
                                InstaxUtil.stopProgressAnimation(sendingImage);
                                nextButton.setVisibility(View.INVISIBLE);
                                showStatusLayout();
                                completeHintText.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        updateLimitedPrintLayout(false);
                        break;
                    }
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR , ErrCode : " + event.result);
                    PrintEvent.ResultCode result = event.result;
                    if (result == PrintEvent.ResultCode.E_OTHER_USED && printRequested) {
                        errorDialog.showPrinterError(event);
                        otherUserConnected = true;
                        break;
                    }
                    if (result == PrintEvent.ResultCode.E_UNMATCH_PASS) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    if (result == PrintEvent.ResultCode.E_COVER_OPEN) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_COVER_OPEN_ERROR);
                        break;
                    }
                    // If the printer was ready, this failure disconnects and returns to the ready
                    // layout.
                    if (printerReady) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        printerReady = false;
                        InstaxControl.getInstance().disconnect();
                        showPrintReadyLayout();
                        updatePrinterStatusView();
                        break;
                    }
                    errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    break;
                }
                case 733:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent event = new PrintEvent();
                        if (message.arg1 == 1) {
                            InstaxUtil.logDebug(logTag, "\u30d0\u30c3\u30c6\u30ea\u30fc\u5207\u308c");
                            event.result = PrintEvent.ResultCode.E_BATTERY_EMPTY;
                        } else {
                            InstaxUtil.logDebug(logTag, "\u30d5\u30a3\u30eb\u30e0\u5207\u308c");
                            event.result = PrintEvent.ResultCode.E_FILM_EMPTY;
                        }
                        errorDialog.showPrinterError(event);
                    }
                    // filmEmpty blocks sending in 701 and the ready layout in 1101 until it is
                    // cleared.
                    filmEmpty = true;
                    printerReady = true;
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            nextButton.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                            showStatusLayout();
                            completeHintText.setVisibility(View.VISIBLE);
                        } else {
                            updateLimitedPrintLayout(false);
                        }
                    } else {
                        updateLimitedPrintLayout(false);
                    }
                    updatePrinterStatusView();
                    break;
                case 734:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_UNMATCH_PASS");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // With a print requested only the authorization error is shown and the printer
                    // state is left as it was.
                    if (printRequested) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    printerReady = false;
                    showPrintReadyLayout();
                    updatePrinterStatusView();
                    break;
                case 735:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_COVER_OPEN");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent event = new PrintEvent();
                        InstaxUtil.logDebug(logTag, "\u30ab\u30d0\u30fc\u30aa\u30fc\u30d7\u30f3");
                        event.result = PrintEvent.ResultCode.E_COVER_OPEN;
                        errorDialog.showPrinterError(event);
                    }
                    printerReady = true;
                    nextButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    sendingLayout.setVisibility(View.INVISIBLE);
                    showStatusLayout();
                    completeHintText.setVisibility(View.VISIBLE);
                    updatePrinterStatusView();
                    break;
                case 736: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u5931\u6557 : " + event.result);
                    // printBitmap is recycled and nulled before anything else, so every branch
                    // below leaves it null. Any later send reads null unless printBitmap is set
                    // again.
                    Bitmap bitmap = printBitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        printBitmap.recycle();
                        printBitmap = null;
                        System.gc();
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    PrintEvent.ResultCode result = event.result;
                    // These result codes end this send with only a message. The screen switches to
                    // the error status and no retry is started.
                    if (result != PrintEvent.ResultCode.E_MAKE_SOCKET
                            && result != PrintEvent.ResultCode.E_RCV_TIMEOUT
                            && result != PrintEvent.ResultCode.E_RCV_FRAME
                            && result != PrintEvent.ResultCode.E_FILM_EMPTY
                            && result != PrintEvent.ResultCode.E_BATTERY_EMPTY
                            && result != PrintEvent.ResultCode.E_IMAGE_SIZE_OVER
                            && result != PrintEvent.ResultCode.E_NOT_IMAGE_DATA
                            && result != PrintEvent.ResultCode.E_OTHER_USED
                            && result != PrintEvent.ResultCode.E_PRINTING
                            && result != PrintEvent.ResultCode.E_EJECTING
                            && result != PrintEvent.ResultCode.E_NOT_SUPPORTED
                            && result != PrintEvent.ResultCode.E_NOT_FIRMWARE_DATA
                            && result != PrintEvent.ResultCode.E_FWUPDATE_FAIL
                            && result != PrintEvent.ResultCode.E_SND_TIMEOUT) {
                        // Connection-class codes reconnect with the stored password and retry.
                        // Codes in neither list show the generic retry dialog and drop the printer
                        // back to not ready.
                        if (result != PrintEvent.ResultCode.E_NOT_FOUND
                                && result != PrintEvent.ResultCode.E_CONNECT
                                && result != PrintEvent.ResultCode.E_COVER_OPEN
                                && result != PrintEvent.ResultCode.E_TESTING
                                && result != PrintEvent.ResultCode.E_UNMATCH_PASS) {
                            errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                            showPrintReadyLayout();
                            printerReady = false;
                            updatePrinterStatusView();
                        } else {
                            // Reconnect with the stored password and retry
                            int password = passwordPreferences.getInt(currentSsid, -2);
                            // -2 is the value read when no password is stored for this SSID, the
                            // same default 700 and 730 use.
                            InstaxControl.getInstance().setRetry(true);
                            InstaxControl.getInstance().setPassword(password);
                            InstaxControl.getInstance().setEvent(1);
                        }
                    } else {
                        if (result == PrintEvent.ResultCode.E_OTHER_USED) {
                            errorDialog.showPrinterError(event);
                            otherUserConnected = true;
                        } else if (result == PrintEvent.ResultCode.E_BATTERY_EMPTY) {
                            errorDialog.showMessage(StringResources.batteryEmptyMessage);
                        } else {
                            errorDialog.showMessage(StringResources.printErrorMessage);
                        }
                        infoLayout.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        statusTitleText.setVisibility(View.INVISIBLE);
                        errorTitleText.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(ColorResources.errorBackground));
                        statusText.setVisibility(View.VISIBLE);
                        showStatusLayout();
                        completeHintText.setVisibility(View.INVISIBLE);
                        actionLayout.setVisibility(View.INVISIBLE);
                        sendingLayout.setVisibility(View.VISIBLE);
                        InstaxUtil.startProgressAnimation(sendingImage);
                        printingLayout.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                        if (printMode == reprint.value) {
                            reprintButton.setVisibility(View.VISIBLE);
                        }
                        findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                        InstaxUtil.ScreenId rtt = InstaxUtil.ScreenId.RTT;
                        if (printMode != rtt.value && printMode != reprint.value) {
                            findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                        }
                        if (InstaxUtil.isSnsScreen(printMode)) {
                            WifiControl.isInstaxConnected(getApplicationContext());
                        }
                        int rttValue = rtt.value;
                        scalableView.setTouchable(false);
                    }
                    CustomViewPager pager = viewPager;
                    if (pager != null) {
                        pager.setSwipe(false);
                    }
                    break;
                }
                case 737: {
                    InstaxUtil.logDebug(logTag, "EVENT_PRNT_IMAGE_ERROR");
                    printerReady = false;
                    printFinished = true;
                    finishPrinting();
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            if (printingLayout.getVisibility() == View.VISIBLE) {
                                showPrintReadyLayout();
                            }
                        } else {
                            updateLimitedPrintLayout(false);
                        }
                    } else {
                        updateLimitedPrintLayout(false);
                    }
                    updatePrinterStatusView();
                    PrintEvent event = (PrintEvent) message.obj;
                    // Battery empty gets the printer's own message; everything else gets the
                    // generic print error.
                    if (event.result != PrintEvent.ResultCode.E_BATTERY_EMPTY) {
                        errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_PRINT_ERROR);
                        break;
                    }
                    errorDialog.showPrinterError(event);
                    break;
                }
                case 738:
                    InstaxUtil.logDebug(logTag, "EVENT_SEND_IMAGE_CANCEL_ERROR");
                    errorDialog.showError(ErrorDialogManager.ErrorType.FAILED_CANCEL_ERROR);
                    break;
                case 739:
                    restoreScreen();
                    break;
                case 740:
                    errorDialog.showError(ErrorDialogManager.ErrorType.FUNCTION_VERSION_UNMATCH_ERROR);
                    break;
                case 744: {
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_FUNCTION_VER_SUCCESS]");
                    SharedPreferences.Editor editor = passwordPreferences.edit();
                    editor.putInt(currentSsid, InstaxControl.getInstance().getFunctionVersion());
                    editor.commit();
                    InstaxControl.getInstance().setEvent(15);
                    break;
                }
                case 757: {
                    InstaxUtil.logDebug(logTag, "[EVENT_FW_UPDATE]");
                    PrinterStatus status = (PrinterStatus) message.obj;
                    Intent intent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                    intent.putExtra(getResources().getString(StringResources.extraScreenId), InstaxUtil.ScreenId.PREVIEW.value);
                    intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), status.firmwareVersion);
                    intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey(), printerInfo.modelName);
                    // The firmware screen's result comes back with request code 543.
                    startActivityForResult(intent, 543);
                    break;
                }
                case 800:
                    // arg1 1 shows the image and any other value hides it; obj is read as an int
                    // through its string form.
                    changeImageVisibility(message.arg1 == 1, Integer.valueOf(message.obj.toString()));
                    break;
                case 1101:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The ready layout is shown only when there is no film, user, image or print
                    // problem and the screen is not in resume mode.
                    if (!filmEmpty && !otherUserConnected && !imageLoadFailed && !printRequested
                            && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        showPrintReadyLayout();
                        printerReady = false;
                        updatePrinterStatusView();
                    }
                    restoreScreen();
                    // All per-attempt flags are reset after the check above.
                    imageLoadFailed = false;
                    printRequested = false;
                    otherUserConnected = false;
                    filmEmpty = false;
                    apChanged = false;
                    break;
                case 1102:
                    printerReady = false;
                    lastSsid = null;
                    // A pending download slot opens the album screen when not on printer Wi-Fi,
                    // else shows a network error.
                    if (downloadSlot != Integer.MIN_VALUE) {
                        if (!WifiControl.isInstaxConnected(getApplicationContext())) {
                            startAlbumActivity(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialog.showError(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    reloadImage();
                    break;
                case 1103:
                    // arg1 1 closes the preview, unless a share target is still on printer Wi-Fi.
                    if (message.arg1 == 1) {
                        if (InstaxUtil.isSnsScreen(printMode) && WifiControl.isInstaxConnected(getApplicationContext())) {
                            errorDialog.showError(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR2);
                            break;
                        }
                        closePreview();
                        break;
                    }
                    printerReady = false;
                    lastSsid = null;
                    if (downloadSlot != Integer.MIN_VALUE) {
                        if (!WifiControl.isInstaxConnected(getApplicationContext())) {
                            startAlbumActivity(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialog.showError(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    reloadImage();
                    break;
                case 1104:
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_PASSWORD_ENABLE]");
                    break;
                case 1107: {
                    TemplateSettings.IntTriple date = (TemplateSettings.IntTriple) message.obj;
                    DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int year, int month, int day) {
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            // month is 0-based, as in Calendar and DatePickerDialog.
                            calendar.set(year, month, day);
                            PreviewActivity.getDateEditTarget(PreviewActivity.this).setEditText(format.format(calendar.getTime()));
                            // The chosen date is stored so dismiss and cancel can redraw it.
                            TemplateSettings.put(TemplateSettings.SettingKey.TEMPLATE_EDIT_CALENDAR,
                                    new TemplateSettings.IntTriple(year, month, day));
                            PreviewActivity.getAppController(PreviewActivity.this).setApplied(true);
                        }
                    }, date.year, date.month, date.day);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // onDateSet runs before dismiss, so this shows the newly chosen date.
                            // After a cancel it shows the last stored date.
                            TemplateSettings.IntTriple saved = (TemplateSettings.IntTriple) TemplateSettings.get(
                                    TemplateSettings.SettingKey.TEMPLATE_EDIT_CALENDAR);
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(saved.year, saved.month, saved.day);
                            PreviewActivity.getDateEditTarget(PreviewActivity.this).setEditText(format.format(calendar.getTime()));
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            TemplateSettings.IntTriple saved = (TemplateSettings.IntTriple) TemplateSettings.get(
                                    TemplateSettings.SettingKey.TEMPLATE_EDIT_CALENDAR);
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(saved.year, saved.month, saved.day);
                            PreviewActivity.getDateEditTarget(PreviewActivity.this).setEditText(format.format(calendar.getTime()));
                            dialogInterface.cancel();
                        }
                    });
                    dialog.show();
                    break;
                }
                case 1113: {
                    Intent intent = new Intent();
                    // IsForceClose tells the caller the screen was closed by force.
                    intent.putExtra("IsForceClose", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    closePreview();
                    break;
                }
                case 8100:
                case 8200:
                    // The print count is copied to the sub template only when both views exist.
                    if (templateView != null) {
                        if (subTemplateView != null) {
                            subTemplateView.setPrintCount(templateView.getPrintCount());
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "handleMessage() [Exception \u767a\u751f]", e, true);
        }
        // Runs after every event except 528, which returns early.
        InstaxUtil.setDebugEnabled(null);
        return false;
    }
}
