/*
 * Shows one name-card template over a square photo, lets the user edit the photo and the
 * template's text, saves the result as a user template, and sends a rendered copy to a Wi-Fi
 * printer. The photo lives in a ScalableView that moves between frameContainer (the preview
 * square) and adjustModeImageLayout (adjust mode). Text frames (TextFrameView) and decorations
 * (GeometryOverlayView) are stacked above it in adjustPanel, built by expandTemplate from
 * currentTemplate. Decoding, Wi-Fi detection, printer setup, sending, printing and dialog buttons
 * all report back as Message codes to handleMessage on the one Handler made in onCreate, which
 * WifiControl, InstaxControl, the dialogs and both edit panels share. Shared state is mode,
 * imageEditor, currentTemplate, templateList, elements and filmExchangeState, and onCreate has to
 * run initLayout before setupListeners and expandTemplate.
 */
package com.elsadex.instaxshare;

import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import androidx.core.view.WindowInsetsCompat;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.WifiControl;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;
import firmware.PrinterStatus;
import androidx.core.graphics.Insets;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import analytics.Analytics;
import app.model.FilterType;
import app.model.GeometryOverlayView;
import ui.DrawableRes;
import ui.IdRes;
import app.ui.InstaxControl;
import ui.StringRes;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import com.elsadex.instaxshare.mytemplate.defaulttemplatelist.DefaultTemplateGridActivity;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import app.editor.NameCardTemplateUtil;
import ui.ColorRes;
import app.printer.PrinterInfoDialog;
import android.os.Message;
import java.util.Iterator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import app.editor.WifiControl2;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import Component.ColorPickerView;
import Component.FontFormatPanelLayout;
import app.album.PhotoAlbumManager;
import app.editor.PrinterSettings;
import app.ui.AttrResources;
import app.ui.ColorResources;
import firmware.PrintEvent;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.SeekBar;
import com.elsadex.instaxshare.photoalbum.PhotoSNSAlbumActivity;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;
import java.io.File;
import java.util.Date;
import androidx.core.view.ViewCompat;
import app.ui.ArrayResources;
import ui.DrawableResources;
import ui.IdResources;
import app.ui.IntegerResources;
import ui.LayoutResources;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// テンプレート画像のプレビュー画面
@SuppressWarnings("unchecked")
public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {


    // Mode enum to track the current edit mode
    private enum EditMode {
        /**
         * PREVIEW_MODE is the start value and the only mode where a tap on the template opens the
         * album or a save is offered; IMAGE_EDIT_MODE shows editPanel2; TEXT_APPEARANCE_MODE shows
         * editPanel for the selected frame; TEXT_CHANGE_MODE is set only by openTextInput while
         * the keyboard edits a frame's text.
         */
        PREVIEW_MODE,
        IMAGE_EDIT_MODE,
        TEXT_APPEARANCE_MODE,
        TEXT_CHANGE_MODE
    }
    /**
     * Screen id the photo came from, copied from the album result in onActivityResult; isSnsScreen
     * tests it, and showPreviewLayout compares it with the REPRINT id to hide cancelButton2.
     */
    private int imageIndex;
    private String resultText;
    private ImageView loadingImage;
    private LogViewDialog logViewDialog;
    private ImageView frameImage;
    private String buttonLabel;
    private Handler handler;
    private String currentDisplayText;
    private String defaultDisplayText;
    private LinearLayout bottomBar;
    /**
     * Latest printer status. The handler replaces it in cases 701, 703, 731, 733, 734 and 735; its
     * sent field is shown as the film count, message holds the model name, and maxValue picks the
     * header icon level.
     */
    private PrinterStatus filmExchangeState;
    private Activity mActivity;
    /**
     * Blocking progress dialog shown while the printer link is being set up; many handler cases
     * dismiss it only when it is showing.
     */
    private ProgressDialog2 progressDialog;
    private DisplayMetrics displayMetrics;
    private int selectedFontIndex;
    private int selectedColorIndex;
    private boolean[] checkedStates;
    private RelativeLayout topLayout;
    private FontFitWithWidthTextView titleText;
    private FontFitWithWidthTextView connectedText;
    private ImageView overlayImage2;
    private View dividerView;
    private TextView titleView;
    private View headerView;
    private ImageView backgroundIcon;
    private RelativeLayout contentLayout;
    private ImageView iconView;
    private ImageButton backButton;
    private RelativeLayout bottomLayout;
    private FontFitWithWidthTextView headerTitleText;
    private LinearLayout editHintLayout;
    private RelativeLayout bottomBar2;
    private ImageView iconView2;
    private RelativeLayout middleLayout;
    private LinearLayout toolbarLayout;
    private ImageView previewImage;
    private CustomProgress loadingProgress;
    private ImageButton adjustButton;
    private TextView hintText;
    private ImageButton cancelButton;
    private boolean textEdited;
    private RelativeLayout previewLayout;
    private ImageButton shareButton;
    private int[] colorValues;
    private RelativeLayout adjustPanel;
    private LinearLayout bottomBar3;
    private int[] fontValues;
    /**
     * Read from the INSTAX_TEMPLATE_SAVE_IMG_SIZE array in onCreate before initLayout, which sizes
     * the preview from it; getDecodeSize also hands it to the decoder as both bounds.
     */
    private int canvasWidth;
    private ImageButton menuButton;
    /**
     * Photo view inflated in initLayout. It is reparented between frameContainer and
     * adjustModeImageLayout, so findTemplateView is used to see where it sits now.
     */
    private ScalableView scalableView;
    private HorizontalScrollView thumbnailScrollView;
    private SingleButtonDialog singleButtonDialog;
    private RelativeLayout adjustModeImageLayout;
    private LinearLayout thumbnailLayout;
    private String templateId;
    /**
     * Second entry of the same size array; initLayout uses it for the preview's square side and
     * the bottomBar2 width.
     */
    private int canvasHeight;
    private ImageButton optionButton;
    private String templateTitle;
    /**
     * Height left for the preview after the header and footer bands, computed in initLayout.
     */
    private int lastPosition;
    private ImageButton cancelButton2;
    private RelativeLayout adjustLayout;
    /**
     * Status bar height in pixels; initLayout also uses it as the size of the header triangle
     * bitmap.
     */
    private int maxCount;
    private EditTextPanelLayout editPanel;
    private Bitmap templateBitmap;
    /**
     * Screen height minus the system bars' vertical inset; most sizes on this screen are fractions
     * of it.
     */
    private int baseSize;
    private ImageButton confirmButton;
    private int screenWidth;
    private ImageButton imageModeButton;
    /**
     * Side in pixels of the square photo area, floor(canvasHeight * ratio) from initLayout.
     */
    private int paddingPx;
    private ImageButton textModeButton;
    /**
     * One thirty-second of paddingPx, floored; the preview square, the clipping box and the photo
     * view are offset or enlarged by it.
     */
    private float borderWidth;
    private RelativeLayout textEditLayout;
    private Button connectButton;
    /**
     * One TextFrameView per text setting of currentTemplate, in template order. expandTemplate
     * rebuilds it and resetTemplateList sets it to null, so methods that iterate it run only after
     * a template has been expanded.
     */
    private List templateList;
    private EditTextCustom editText;
    private Button saveButton;
    /**
     * One GeometryOverlayView per decoration of currentTemplate, rebuilt with templateList by
     * expandTemplate.
     */
    private List elements;
    private LayoutEditPanel editPanel2;
    /**
     * Text frame that is selected for editing, set by selectFrame and cleared to null by
     * applyEditedTemplates.
     */
    private TextFrameView currentTemplate2;
    private LinearLayout actionLayout;
    private List itemList;
    private ImageButton prevButton;
    private TextView countText;
    /**
     * Default templates from createDefaultTemplatesMap; onActivityResult looks up the one chosen
     * in the default grid by its integer key.
     */
    private Map templateMap;
    private Map imageMap;
    private ImageButton addButton2;
    /**
     * Holds the Wi-Fi and printer address keys that onCreate reads and clearSavedPreferences
     * removes.
     */
    private SharedPreferences appPrefs;
    /**
     * Holds the saved printer model name compared in case 701, and the send confirmation flag.
     */
    private SharedPreferences preferences;
    /**
     * Maps an access point SSID to the password last accepted for it; case 744 writes it, cases
     * 602, 700, 730 and 736 read it.
     */
    private SharedPreferences passwordPrefs;
    /**
     * middleLayout's layout params, reused whenever the preview container is put back into its
     * parent.
     */
    private ViewGroup.LayoutParams containerParams;
    private Map textMap;
    private String logTag = "MyTemplatePreviewActivity";
    private final int pageLimit = 30;
    /**
     * Looked up lazily in attachScalableView2; setOverlayVisibility does nothing while it is still
     * null.
     */
    private MaskImageView maskView = null;
    /**
     * FrameLayout that holds the photo view while not in adjust mode, built in initLayout.
     */
    private FrameLayout frameContainer = null;
    private boolean mIsConnected = false;
    private boolean isEditing = false;
    private EditMode mode = EditMode.PREVIEW_MODE;
    private boolean layoutLoaded = false;
    private int retryCount = 0;
    private boolean imageChanged = false;
    private boolean textChanged = false;
    private boolean isSaving = false;
    private boolean isClosing = false;
    /**
     * Current photo edit state: path, filter, adjustments and saved transform. Several paths
     * replace it with a new EditState, so code has to read this field again instead of keeping an
     * older reference.
     */
    EditState imageEditor = new EditState();
    /**
     * Album source handed to PhotoAlbumActivity; stays -1 until an album result sets it.
     */
    private int albumIndex = -1;
    private int groupByDateGridPosition = -1;
    private boolean keyboardVisible = false;
    /**
     * True while the screen treats the printer as connected; updateConnectionStatus draws the
     * header from it and canShowPrinterInfo returns it.
     */
    private boolean isConnectedAtStart = false;
    /**
     * Cleared by disableScalableView and set back by releaseControlParts; while false,
     * finishScreen does nothing and the print buttons ignore touches through canPrint.
     */
    private boolean canExit = true;
    private boolean isPrinting = false;
    private boolean addingScalable = false;
    private boolean isSaved = false;
    private boolean isDialogShowing = false;
    private boolean isLoading = false;
    private boolean isUpdating = false;
    private boolean isFirstLoad = true;
    private boolean backPressed = false;
    /**
     * Set to the template-list screen id by onActivityResult just before expandTemplate, which
     * reads it to keep the current photo and then resets it to Integer.MIN_VALUE.
     */
    int lastRequestCode = Integer.MIN_VALUE;
    private int lastResultCode = Integer.MIN_VALUE;
    /**
     * The KEY_SELECTED_FROM resource string, used as the intent extra name for the source screen.
     */
    private String extraKey;
    private ErrorDialogManager errorDialogHelper;
    /**
     * Index into templateList of the selected frame; -1 after the cancel button resets the
     * template.
     */
    private int currentEditIndex;
    private int selectedIndex;
    private boolean[] selectedFlags;
    private FontFitWithWidthTextView subtitleText;
    private View bottomDivider;
    private int[] colorPalette;
    private HorizontalScrollView toolScroll;
    private LinearLayout pageButtons;
    private ImageButton addButton;
    private String currentFileName;
    private Bitmap previewBitmap;
    /**
     * Default templates sorted by ascending getVersion; element 0 is the fallback when no user
     * template exists.
     */
    private PrintTemplate[] defaultTemplates;
    /**
     * User templates keyed by the id stored on each thumbnail button; its size is compared with 30
     * before a new template may be made.
     */
    Map templateMap2;
    /**
     * User templates sorted newest first by buildThumbnails; element 0 is the one selected at
     * start and after a delete.
     */
    private PrintTemplate[] sortedTemplates;
    /**
     * Touch lock set through setTouchLocked by the cancel button; isBusy and isProcessing both
     * return it.
     */
    private boolean busy; // 現在のモード
    /**
     * True while the keyboard edits a frame's text; the keyboard watcher acts on a close only
     * while it is set.
     */
    private boolean editing;
    private boolean fromEdit;
    /**
     * Stops openPhotoAlbum from starting the album twice; onActivityResult clears it.
     */
    private boolean isImageEdited;
    /**
     * Marks that a frame's text or style values differ from what they were; the save, discard and
     * back-button logic read it and applyEditedTemplates clears it.
     */
    boolean fromTemplate;
    private boolean isImageEditMode;
    private boolean isConnected;
    PrintTemplate currentTemplate;
    /**
     * Template waiting to replace currentTemplate; case 1500 takes it and case 500 drops it.
     */
    private PrintTemplate pendingTemplate;
    private boolean hasChanges;
    private boolean controlsReleased;
    private boolean isAdShowing;
    private int bunkatsuIndex;
	
	// メンバー変数
	private InstaxControlDialog deleteDialog;
	/**
	 * Created on the first touch of the printer info area and reused afterwards.
	 */
	private PrinterInfoDialog printerInfoDialog;
	private FontFitWithWidthTextView titleText2;
	private RelativeLayout bottomPanel2;
	/**
	 * Integer array from INSTAX_TEMPLATE_SAVE_STRING_TAB1; updateConnectionStatus compares the
	 * film count with its first two entries.
	 */
	private int[] colors;
	/**
	 * SSID of the joined printer network, the key for its stored password.
	 */
	private String apName;
	private RelativeLayout bottomPanel;
	/**
	 * Main confirmation dialog, built with the handler in onCreate; it shows save, discard, limit,
	 * access point and password content.
	 */
	private InstaxControlDialog alertDialog;
	/**
	 * Read only by requestSave: with no photo path and this set, the preview is reset at once
	 * instead of posting message 501.
	 */
	private boolean loadDirectly;
  private InstaxControlDialog confirmDialog;
  private ImageView backgroundImage;
  private String templateName;
  /**
   * Set to this in onCreate; getDialogContext returns it for PrinterInfoDialog.
   */
  private Activity activity;
  private ErrorDialogManager dialogHelper;
  private int beforeIndex;
  private int afterIndex;
  private boolean[] editFlags;
  private RelativeLayout topToolbar;
  private FontFitWithWidthTextView insertedText;
  private View logButton;
  private RelativeLayout editLayout;
  private LinearLayout toolLayout;
  private ImageButton defaultTemplateButton;
  private RelativeLayout textPanelLayout;
  private SingleButtonDialog dialog;
  private RelativeLayout rootLayout;
  private int fontSize;
  private ImageButton editButton;
  private RelativeLayout editPanelContainer;
  private TextView hintText2;
  private Map templateData;
  private InstaxControlDialog customDialog;
  private boolean printerConnected;
  private boolean printing;
  private int pageIndex;
  private boolean isEdited;
  private boolean isImageEditting;
  private boolean justCreated;
  private boolean uploadStarted;
  private PrintTemplate template;
  private int cvsWidth;
  private int cvsHeight;
  private boolean checkTemplate;
  private boolean fromLifecycle;
	private int[] backgroundHex;
	private int[] backgroundRgb;
	/**
	 * Third dialog built with the handler; case 1508 shows its unknown-count content.
	 */
	private InstaxControlDialog filterPanel;
	private ImageButton nextButton;
	private boolean dirty;
	/**
	 * Decorations linked to the selected frame, from findLinkedItems; updateColorInfo and
	 * updateTextInfo change them together with the text.
	 */
	private List editedItems;
	private boolean isAdShowing2;
	/**
	 * While true, template taps are ignored at ACTION_UP.
	 */
	private boolean isPreviewReady;
	private boolean controlsEnabled;
	private boolean isRestoring;
	private ImageView headerIcon;
	private int currentIndex;
	private SingleButtonDialog messageDialog;
	private Map itemMap;
	private int groupByDateSelectedPosition;
	private boolean editFinished;
	private String savedText;
    private LinearLayout menuLayout;
    private ImageView noticeIcon;
    private View overlayView;
    private RelativeLayout headerLayout;
    /**
     * Checked by case 703: when set, the screen goes back to the resume layout instead of
     * continuing to the send step.
     */
    private boolean cancelRequested;
    private int[] colorList;
    private LinearLayout templateListLayout;
    private int[] colorListAlt;
    private HorizontalScrollView templateScroll;
    private RelativeLayout frameLayout;
    private int screenHeight;
    private int marginPx;
    private ImageButton textButton;
    private ImageButton deleteButton;
    private Map savedAccessPoints;
    /**
     * Set by case 551 when the edit panel closes with DISCARD; case 542 then skips the template's
     * stored transform and loads the editor's own state.
     */
    private boolean discardEdits;
    /**
     * When set, case 501 drops the photo path instead of decoding it, and case 1500 reopens the
     * template grid.
     */
    private boolean albumRequested;
    private boolean openAlbumAfterLimit;
    private boolean isDirty;
    private boolean connectFailed;
    /**
     * Set by the print buttons; case 701 sends the image only while it is true and the film is not
     * empty.
     */
    private boolean printRequested;
    private boolean resumeRequested;
    /**
     * Set after a print ends (709) or fails (737); case 703 then shows the end dialog instead of
     * starting a send.
     */
    private boolean printFinished;
    private boolean imageLoading;
    /**
     * Cleared at the start of cases 700, 702 and 703 and set by case 733; cases 701 and 1101 read
     * both flags.
     */
    private boolean filmEmpty;
    private boolean otherUserError;
    private boolean resumeHandled;
    private boolean hasResult;
	/**
	 * Integer array from INSTAX_TEMPLATE_SAVE_STRING_TAB0, loaded in onCreate.
	 */
	private int[]				strings;
	/**
	 * Non-cancelable dialog with the storage permission message, built in onCreate.
	 */
	SingleButtonDialog	layoutState;
	private RelativeLayout		previewLayout2;
	/**
	 * Makes onWindowFocusChanged fit the header texts only the first time the window gains focus.
	 */
	private boolean				keyboardVisible2;
	private boolean				isFirstEdit;

    /**
     * If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the activities
     * above it, this one included.
     */
    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Puts the bottom controls back into the preview state after a print round; case 504 calls it
     * before checkFilmExchange.
     */
    private void refreshPreviewState() {
        releaseControlParts();
        scalableView.setIsScaled(false);
        imageEditor.setApplied(false);
        // A film count of 0 shows the print button and hides the spinner; any other count runs the
        // spinner on connectButton, hides the print button and shows cancelButton2.
        if (filmExchangeState.sent == 0) {
            adjustLayout.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            hideProgressSpinner();
            editHintLayout.setVisibility(View.VISIBLE);
            InstaxUtil.startProgressAnimation(iconView2);
            adjustButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            bottomLayout.setVisibility(View.INVISIBLE);
            toolbarLayout.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            if (InstaxUtil.isSnsScreen(imageIndex)) {
                WifiControl.enableWifi(this.getApplicationContext());
            }
            // Only the empty-film branch drops the connected flag, so the header below is drawn
            // disconnected in that case alone.
            isConnectedAtStart = false;
        } else {
            adjustLayout.setVisibility(View.VISIBLE);
            showProgressSpinner();
            InstaxUtil.startProgressAnimation(iconView2);
            editHintLayout.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            adjustButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            bottomLayout.setVisibility(View.INVISIBLE);
            toolbarLayout.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            if (InstaxUtil.isSnsScreen(imageIndex)) {
                WifiControl.enableWifi(this.getApplicationContext());
            }
            cancelButton2.setVisibility(View.VISIBLE);
        }

        // Has to follow the branch because it reads isConnectedAtStart, which the first branch may
        // just have cleared.
        updateConnectionStatus();

        // progressDialogを表示している時
        if (progressDialog.isShowing()) {
            InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
            progressDialog.dismiss();
        }
    }
    /**
     * expandTemplate calls this before it builds new frame lists.
     */
    private void resetTemplateList() {
        elements = null;
        templateList = null;

        // When returning from the template list the photo and its matrix stay, so the chosen
        // template is laid over the same picture.
        if (InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value != lastRequestCode) {
            scalableView.initMatrix();
            recycleImage();
        }
    }
    /**
     * Empties scalableView; does nothing when no drawable is set, and the drawable has to be a
     * BitmapDrawable or the cast throws.
     */
    private void recycleImage() {
        Drawable drawable = scalableView.getDrawable();
        if (drawable != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.isRecycled();
            }
            scalableView.setImageBitmap(null);
            scalableView.setImageDrawable(null);
        }
    }

    /**
     * Hides every edit control, then lets the four update methods recompute the buttons from mode
     * and imageEditor, so callers set those first.
     */
    private void hideAllControls() {
        editPanel.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        editPanel2.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.INVISIBLE);
        imageModeButton.setVisibility(View.INVISIBLE);
        textModeButton.setVisibility(View.INVISIBLE);
        updateDetailVisibility();
        updateSaveButton();
        updatePrintButtonState();
        updateNoticeIcon();
    }

    /**
     * Undoes adjust mode when the photo sits in adjustModeImageLayout: the preview container goes
     * back into preview_container_layout and the photo back into frameContainer. Outside adjust
     * mode findTemplateView returns null and nothing happens.
     */
    private void attachScalableView() {
        ScalableView view = findTemplateView(adjustModeImageLayout);
        if (view != null) {
            setFramesVisibility(View.VISIBLE);
            RelativeLayout item = findPreviewContainer(adjustModeImageLayout);
            adjustModeImageLayout.removeAllViews();
            RelativeLayout main = findViewById(ResourceIdsE.preview_container_layout);
            main.addView(item, containerParams);
            addScalableToFrame(view);
            alignScalableView(false);
            scalableView.setTouchable(false);
        }
    }
    private boolean isScalableIdle(){
        return !scalableView.isTouching();
    }

    // ウインドウインセット処理の定義
    private WindowInsetsCompat applyInsetsPadding (View view, WindowInsetsCompat insets) {
        // Pads the root by the system bars on three sides. The bottom uses the IME inset while
        // keyboardVisible is set, so the input stays above the keyboard, and the insets are
        // returned so children still get them.
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        int paddingLeft = systemBarsInsets.left;
        int paddingTop = systemBarsInsets.top;
        int paddingRight = systemBarsInsets.right;
        int paddingBottom = 0;
        if (keyboardVisible) {
            paddingBottom = imeInsets.bottom;
        } else {
            paddingBottom = systemBarsInsets.bottom;
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return insets;
    }

    /**
     * Precondition: canvasWidth, canvasHeight, displayMetrics and the views used without a lookup
     * here (dividerView, contentLayout, backButton, bottomBar2, middleLayout, previewLayout,
     * adjustPanel, editPanel, editPanel2, the mode buttons and others) must already be set.
     * adjustLayout, saveButton, bottomLayout, editHintLayout and iconView2 are first assigned
     * here, so refreshPreviewState only works after this method has run.
     */
    private void initLayout(float scale, DisplayMetrics displayMetrics) {
        InstaxUtil.logDebug(logTag, "loadLayout");
        topLayout = findViewById(ResourceIdsE.header_layout);
        // イメージ画像
        overlayImage2 = findViewById(ResourceIdsE.overlay_image);
        iconView = findViewById(ResourceIdsE.header_icon);
        titleView = findViewById(ResourceIdsE.title_text_view);
        backgroundIcon = findViewById(ResourceIdsE.background_icon);
        int textId = StringResources.title_label;
        titleText = findViewById(ResourceIdsE.title_text);
        titleText.captureTextSize();
        String[] textList = new String[]{getResources().getString(textId), null};
        titleText.setDispStrings(textList);
        textId = StringResources.connected_label;
        connectedText = findViewById(ResourceIdsE.connected_text);
        connectedText.captureTextSize();
        textList = new String[]{getResources().getString(textId), null};
        connectedText.setDispStrings(textList);
        shareButton = findViewById(ResourceIdsE.share_button);

        // topLimit is 8% of screen height plus twice the status bar, bottomLimit 23%. With 2000 px
        // height, a 100 px inset and a 50 px status bar, topLimit is 260, bottomLimit 460,
        // lastPosition 2000-100-260-460 = 1180 and baseSize 1900.
        maxCount = InstaxUtil.getStatusBarHeight(this);
        int topLimit = (int) Math.floor(displayMetrics.heightPixels * 0.08 + maxCount * 2);
        int bottomLimit = (int) Math.floor(displayMetrics.heightPixels * 0.115 * 2);
        lastPosition = displayMetrics.heightPixels - this.getSystemBarsVerticalInset() - topLimit - bottomLimit;
        baseSize = displayMetrics.heightPixels - this.getSystemBarsVerticalInset();
        screenWidth = displayMetrics.widthPixels;
        // 14 is RelativeLayout.CENTER_HORIZONTAL.
        int sType = 14;
        RelativeLayout.LayoutParams dividerLayoutParams;
        dividerLayoutParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.5), (int) Math.floor(25 * scale));
        dividerLayoutParams.addRule(sType);
        dividerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        dividerView.setLayoutParams(dividerLayoutParams);

        RelativeLayout.LayoutParams connectedLayoutParams;
        connectedLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (baseSize * 0.080));
        connectedLayoutParams.addRule(RelativeLayout.BELOW, ResourceIdsE.header_layout);
        connectedLayoutParams.setMargins(0, 0, 0, (int) (baseSize * 0.025));
        contentLayout.setLayoutParams(connectedLayoutParams);
        connectedText = findViewById(ResourceIdsE.connected_text);

        RelativeLayout.LayoutParams backButtonLayoutParams;
        backButtonLayoutParams = new RelativeLayout.LayoutParams((int) (baseSize * 0.07f), (int) (baseSize * 0.07f));
        backButton.setLayoutParams(backButtonLayoutParams);


        // White triangle bitmap twice as wide as the status bar height and as tall as it, used as
        // the header icon.
        Bitmap originalBmp = Bitmap.createBitmap(maxCount * 2, maxCount, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        Path path = InstaxUtil.createTrianglePath(maxCount * 2.0F);
        canvas.drawPath(path, paint);
        iconView.setImageBitmap(originalBmp);
        // The preview fits both the free height and the width left after two back-button sizes.
        // With width 1080, baseSize 1900 and canvasHeight 800: contentWidth 814, scaleHeight 1.18,
        // scaleWidth 0.814, so ratio 0.814.
        float contentWidth = screenWidth - baseSize * 0.07F * 2.0F;
        float scaleHeight = lastPosition / (canvasHeight * 1.25F);
        float scaleWidth = contentWidth / (canvasHeight * 1.25F);
        float ratio = Math.min(scaleHeight, scaleWidth);
        ViewGroup.LayoutParams bottomBar2LayoutParams;
        bottomBar2LayoutParams = bottomBar2.getLayoutParams();
        // Continuing the example, bottomBar2 is floor(800*1.15*0.814) = 748 wide, and its height
        // uses canvasWidth instead.
        bottomBar2LayoutParams.width = (int) Math.floor(canvasHeight * 1.15F * ratio);
        bottomBar2LayoutParams.height = (int) Math.floor(canvasWidth * ratio);
        bottomBar2.setLayoutParams(bottomBar2LayoutParams);
        containerParams = middleLayout.getLayoutParams();

        // Continuing the example, paddingPx is floor(800*0.814) = 651.
        paddingPx = (int) Math.floor(canvasHeight * ratio);
        // Computed in integers before it becomes a float, so (748-651)/2 gives 48, not 48.5.
        float halfDx = (bottomBar2LayoutParams.width - paddingPx)/2;
        ((ViewGroup.MarginLayoutParams) containerParams).setMargins((int)halfDx, (int)halfDx, (int)halfDx, ((ViewGroup.MarginLayoutParams) containerParams).bottomMargin);
        containerParams.width = paddingPx;
        // Width and height both equal paddingPx, making middleLayout square.
        containerParams.height = containerParams.width;
        middleLayout.setLayoutParams(containerParams);

        middleLayout.setLayoutParams(containerParams);
        RelativeLayout middleSubLayout = findViewById(ResourceIdsE.middle_sub_layout);
        ViewGroup.LayoutParams middleSubParams = middleSubLayout.getLayoutParams();
        middleSubParams.width = paddingPx;
        middleSubParams.height = middleSubParams.width;
        ((ViewGroup.MarginLayoutParams) middleSubParams).setMargins(0, (int)halfDx, 0, 0);
        middleSubLayout.setLayoutParams(middleSubParams);

        // borderWidth はここで定義
        borderWidth = (int) Math.floor((float)paddingPx * 0.03125f);

        ViewGroup.MarginLayoutParams borderLayoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // The preview square grows by one border on each side (651+40 = 691), and its top margin
        // shrinks by one border so the inner area lines up with middleLayout.
        borderLayoutParams.height = borderLayoutParams.width = (int) Math.floor(paddingPx + 2 * borderWidth);
        borderLayoutParams.setMargins(0, (int) (halfDx - borderWidth), 0, 0);
        previewLayout.setLayoutParams(borderLayoutParams);
        previewLayout.setVisibility(View.VISIBLE);

        // Adjust mode moves the photo and preview container into this layout; later code finds it
        // by this reference.
        adjustModeImageLayout = (RelativeLayout) findViewById(ResourceIdsE.adjust_mode_image_layout);
        adjustModeImageLayout.setContentDescription("mAdjustModeImageDispViewLayout");
        adjustPanel.setLayoutParams(containerParams);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it takes its size from frameContainer.
        scalableView = (ScalableView) inflater.inflate(ResourceIdsG.scalable_view, null);

        scalableView.setEditPanel(editPanel2);
        scalableView.setTag(0);
        // 作成のみで適用はしない
        ViewGroup.MarginLayoutParams scalableViewLayoutParams =
                new LinearLayout.LayoutParams((int) Math.floor(paddingPx - 2 * borderWidth), (int) Math.floor(paddingPx - 2 * borderWidth));

        scalableViewLayoutParams.setMargins((int)borderWidth * -1, (int)borderWidth * -1, 0, 0);
        scalableView.setVisibility(View.VISIBLE);

        // ScalableView + Frame
        frameContainer = new FrameLayout(this);
        // The frame is the border-enlarged square shifted up and left by one border; bottomBar
        // clips it to paddingPx.
        ViewGroup.MarginLayoutParams frameLayoutParams = new LinearLayout.LayoutParams((int) Math.floor(paddingPx + 2 * borderWidth), (int) Math.floor(paddingPx + 2 * borderWidth));
        frameLayoutParams.setMargins((int)borderWidth * -1, (int)borderWidth * -1, 0, 0);
        frameContainer.setVisibility(View.VISIBLE);
        frameContainer.setLayoutParams(frameLayoutParams);
        frameContainer.addView(scalableView);

        // Clipping box of side paddingPx placed one border inside previewLayout, so the
        // overflowing edge of frameContainer is cut off.
        bottomBar = new LinearLayout((this).getApplicationContext());

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(paddingPx, paddingPx);
        relativeLayoutParams.setMargins((int)borderWidth, (int)borderWidth, 0, 0);
        bottomBar.setClipChildren(true);
        bottomBar.addView(frameContainer);
        bottomBar.setVisibility(View.VISIBLE);
        previewLayout.addView(bottomBar, relativeLayoutParams);
        previewLayout.setVisibility(View.VISIBLE);
        // imageEditPanel
        int margin = (int) (baseSize * 0.062);
        prevButton.setLayoutParams(new LinearLayout.LayoutParams(margin, margin));
        addButton2.setLayoutParams(new LinearLayout.LayoutParams(margin, margin));

        // Image/Text Buttons
        int width = (int) (displayMetrics.widthPixels * 0.107);
        int height = (int) (baseSize * 0.055);
        RelativeLayout.LayoutParams imageModeButtonLayoutParams = (RelativeLayout.LayoutParams) imageModeButton.getLayoutParams();
        imageModeButtonLayoutParams.width = width;
        imageModeButtonLayoutParams.height = height;
        // A right margin equal to its own width leaves a one-button gap before the text button.
        imageModeButtonLayoutParams.setMargins(0, 0, width, 0);
        imageModeButton.setLayoutParams(imageModeButtonLayoutParams);
        RelativeLayout.LayoutParams textModeButtonLayoutParams = (RelativeLayout.LayoutParams) textModeButton.getLayoutParams();
        textModeButtonLayoutParams.width = width;
        textModeButtonLayoutParams.height = height;
        textModeButtonLayoutParams.setMargins(0, 0, 0, 0);
        textModeButton.setLayoutParams(textModeButtonLayoutParams);
        InstaxUtil.isSnsScreen(imageIndex);
        // Spinner centred in the preview; case 501 starts it and case 542 stops and hides it.
        loadingImage = new ImageView(this.getApplicationContext());
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingImage.setLayoutParams(layoutParams);
        loadingImage.setScaleType(ImageView.ScaleType.CENTER);
        previewLayout.addView(loadingImage);
        loadingImage.setVisibility(View.VISIBLE);
        // These views are first assigned here, and showLoadingState and the handler cases use
        // them.
        bottomLayout = (findViewById(ResourceIdsE.bottom_layout));
        editHintLayout = (findViewById(ResourceIdsE.edit_hint_layout));
        iconView2 = (findViewById(ResourceIdsE.loading_icon));
        toolbarLayout = findViewById(ResourceIdsE.toolbar_layout);
        loadingProgress = findViewById(ResourceIdsE.loading_progress);
        hintText = findViewById(ResourceIdsE.hint_text);
        // TextButtons
        int orgHeight;
        // Same 17% or 18.7% height buildThumbnails uses, so the thumbnail strip fits this row.
        if (InstaxUtil.isLargeScreen(getResources())) {
            orgHeight = (int) (baseSize * 0.17);
        } else {
            orgHeight = (int) (baseSize * 0.187);
        }

        RelativeLayout.LayoutParams textLayoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, orgHeight);
        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIdsE.preview_area_layout);
        textLayoutParams.addRule(RelativeLayout.ABOVE, ResourceIdsE.adjust_layout);
        textLayoutParams.setMargins(0, 8, 0, 0);
        bottomBar3.setLayoutParams(textLayoutParams);
        // 編集パネル
        editPanel.initializeView(this.handler, baseSize, screenWidth);
        editPanel2.initialize(this.handler, this, baseSize, screenWidth, imageIndex, imageEditor);
        RelativeLayout.LayoutParams tParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tParams.addRule(RelativeLayout.ABOVE, ResourceIdsE.bottom_menu_layout);
        actionLayout.setLayoutParams(tParams);
        // Keeps the action buttons above the views added to the same parent before.
        actionLayout.bringToFront();
        LinearLayout.LayoutParams addImageLayoutParams;
        addImageLayoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.15), RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearlayout = findViewById(ResourceIdsE.add_image_layout);

        linearlayout.setLayoutParams(addImageLayoutParams);
        // adjustLayout, connectButton and saveButton are first set here; refreshPreviewState and
        // the listeners from setupListeners need them.
        adjustLayout = findViewById(ResourceIdsE.adjust_layout);
        connectButton = findViewById(ResourceIdsE.connect_button);
        saveButton = findViewById(ResourceIdsE.save_button);
        RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (baseSize * 0.1150));
        pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adjustLayout.setLayoutParams(pageLayoutParams);
        // These locals shadow the fields of the same names and look up other ids, so the fields
        // are not touched below.
        ImageButton adjustButton = findViewById(ResourceIdsE.adjust_button);
        ImageButton cancelButton = findViewById(ResourceIdsE.cancel_button);
        RelativeLayout.LayoutParams adjustButtonlayoutParams = (RelativeLayout.LayoutParams) adjustButton.getLayoutParams();
        RelativeLayout.LayoutParams cancelButtonlayoutParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        // In the example swapHeight is floor(1900*0.302) = 573, so 1327 px lie above it.
        int swapHeight = (int) Math.floor(baseSize * 0.302);
        // Left edge of bottomBar2 on screen: floor((1080-748)/2) = 166 in the example, with
        // btnWidth 140.4.
        double centerX = Math.floor((displayMetrics.widthPixels - bottomBar2LayoutParams.width) / 2);
        double btnWidth = displayMetrics.widthPixels * 0.130;
        if (InstaxUtil.isLargeScreen(getResources())) {
            btnWidth = displayMetrics.widthPixels * 0.100;
        }
        adjustButtonlayoutParams.width = (int) Math.floor(btnWidth);
        adjustButtonlayoutParams.height = (int) Math.floor(btnWidth);
        cancelButtonlayoutParams.width = (int) Math.floor(btnWidth);
        cancelButtonlayoutParams.height = (int) Math.floor(btnWidth);
        // Taken only when the space above swapHeight is less than the header band plus the frame
        // height; then both buttons get explicit top margins. In the example 1327 is not less than
        // 260+651, so they align to the preview container's bottom.
        if ((baseSize - swapHeight) < (topLimit + bottomBar2LayoutParams.height)) {
            ViewGroup.MarginLayoutParams adjustPanelLayoutParams = (RelativeLayout.LayoutParams) ((TextView) findViewById(ResourceIdsE.adjust_panel_text)).getLayoutParams();
            
            int bottomPos = (baseSize - swapHeight) - (lastPosition + topLimit);
            adjustPanelLayoutParams.setMargins(0, bottomPos, 0, 0);
            findViewById(ResourceIdsE.adjust_panel_text).setLayoutParams(adjustPanelLayoutParams);
            // The left button starts two thirds of its width left of the frame edge:
            // floor(166-93.6) = 72 in the example; the right one ends one third of its width right
            // of the other edge: floor(1080-166-46.8) = 867.
            adjustButtonlayoutParams.setMargins((int) Math.floor(centerX - btnWidth * 2 / 3)
                    , (baseSize - swapHeight) - (int) (btnWidth * 1.35), 0, 0);
            cancelButtonlayoutParams.setMargins((int) Math.floor(displayMetrics.widthPixels - centerX - btnWidth * 1 / 3)
                    , (baseSize - swapHeight) - (int) (btnWidth * 1.35), 0, 0);
        } else {
            adjustButtonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceIdsE.preview_container_layout);
            adjustButtonlayoutParams.setMargins((int) Math.floor(centerX - btnWidth * 2 / 3), 0, 0, 0);
            cancelButtonlayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceIdsE.preview_container_layout);
            cancelButtonlayoutParams.setMargins((int) Math.floor(displayMetrics.widthPixels - centerX - btnWidth * 1 / 3), 0, 0, 0);
        }
        findViewById(ResourceIdsE.adjust_button).setLayoutParams(adjustButtonlayoutParams);
        findViewById(ResourceIdsE.cancel_button).setLayoutParams(cancelButtonlayoutParams);
    }

    /**
     * Newest first: each caption is parsed as "yyyyMMdd HH:mm:ss" and compared in reverse.
     */
    private class DateComparator implements Comparator {
        public int compareByDate(PrintTemplate key1, PrintTemplate key2) {

            // ファイルの作成日の新しい方を上位に持ってくる。
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            long mTime1 = 0;
            long mTime2 = 0;

            try {
                // If the first caption fails to parse, neither time is set and both stay 0, so the
                // pair compares equal; if only the second fails, it sorts as the oldest.
                mTime1 = sdf.parse(key1.getCaption()).getTime();
                mTime2 = sdf.parse(key2.getCaption()).getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Swapping the arguments gives a descending order, so the later caption comes first.
            return Long.compare(mTime2, mTime1);
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByDate((PrintTemplate) arg0, (PrintTemplate) arg1);
        }
    }
	
	/**
	 * The code value travels with the dialog request: NONE from the save button, NEW_TEMPLATE from
	 * showTemplateLimitDialog.
	 */
	enum SaveAction {
		NONE(0),
		NEW_TEMPLATE(1),
		SAVE_ANOTHER_NAME(2),
		;
		
		private final int code;
		
		SaveAction(int code) {
			this.code = code;
		}
		
		/**
		 * @return 保存処理区分コード
		 */
		int getCode() {
			return code;
		}
	}

  /**
   * Copies each text change into the selected frame through setTextContent. When openTextInput
   * loads the frame's own text, the text is unchanged, so fromTemplate stays as it was.
   */
  private class EditTextWatcher implements TextWatcher
  {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      if (getCurrentTemplate2(MyTemplatePreviewActivity.this) != null)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        callSetTextContent(activity, getCurrentTemplate2(activity), s.toString());
      }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  }
	/**
	 * Ascending by getVersion; buildTemplateArray uses it so defaultTemplates[0] has the lowest
	 * version.
	 */
	private class IndexComparator implements Comparator {
		public int compareByIndex(PrintTemplate first, PrintTemplate second) {
			int result = first.getVersion() - second.getVersion();
			return result;
		}

		@Override
		public int compare(Object a0, Object a1) {
			return this.compareByIndex(((PrintTemplate)a0),((PrintTemplate)a1));
		}
	}
    /**
     * Set on every text frame by expandTemplate. DOWN and MOVE are consumed so the same view also
     * gets the UP, where the tap is handled.
     */
    private class TemplateTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "OnTouchTemplateView#onTouch");

            // While the cancel button has the touch locked, frames pass touches on.
            if (isBusy(MyTemplatePreviewActivity.this)) {
                return false;
            }

            getImageEditor(MyTemplatePreviewActivity.this);
            // In adjust mode the photo takes gestures, so frames pass them through.
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                return false;
            }

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    return true;

                case MotionEvent.ACTION_MOVE:
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isReady(MyTemplatePreviewActivity.this)) {
                        return false;
                    }

                    // In preview mode with both the print button and the adjust bar hidden, as
                    // after showLoadingState, taps are ignored.
                    if (getMode(MyTemplatePreviewActivity.this) == EditMode.PREVIEW_MODE
                            && getFilmButton(MyTemplatePreviewActivity.this).getVisibility() != View.VISIBLE
                            && getAdjustLayout(MyTemplatePreviewActivity.this).getVisibility() != View.VISIBLE) {
                        return false;
                    }

                    float x = event.getX();
                    float y = event.getY();
                    TextFrameView selectedFrame = null;
                    List<TextFrameView> scalableList = getTextParts(MyTemplatePreviewActivity.this);
                    Rect rect = null;

                    // Find the first text frame whose bounds contain the touch point
                    for (TextFrameView scalable : scalableList) {
                        rect = scalable.getRect();
                        if (rect.left < x && rect.right > x
                                && rect.top < y && rect.bottom > y) {
                            selectedFrame = scalable;
                            break;
                        }
                    }

                    // In preview mode a tap never selects text: at 30 user templates the count
                    // dialog is shown, otherwise the album opens.
                    if (getMode(MyTemplatePreviewActivity.this) == EditMode.PREVIEW_MODE) {
                        if (getEditedMap(MyTemplatePreviewActivity.this).size() >= 30) {
                            getAlertDialog(MyTemplatePreviewActivity.this).showTemplateCount(30);
                            getAlertDialog(MyTemplatePreviewActivity.this).show();
                            setRestoring(MyTemplatePreviewActivity.this, true);
                        }
                        else {
                            callOpenPhotoAlbum(MyTemplatePreviewActivity.this);
                        }
                        return false;
                    }
                    else if (getMode(MyTemplatePreviewActivity.this) == EditMode.IMAGE_EDIT_MODE
                            && selectedFrame == null) {
                        callOpenPhotoAlbum(MyTemplatePreviewActivity.this);
                        return false;
                    }

                    // A second tap on the selected frame opens the keyboard; a tap on another
                    // frame switches to text appearance mode and selects it.
                    if (selectedFrame != null && selectedFrame.isSelected()) {
                        callOpenTextInput(MyTemplatePreviewActivity.this);
                    }
                    else if (selectedFrame != null) {
                        if (getMode(MyTemplatePreviewActivity.this) == EditMode.IMAGE_EDIT_MODE) {
                            Analytics.logScreen(getApplicationContext(), "MyTemplateTextEdit");
                        }

                        setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);

                        getImageEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
                        getEditTextLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);

                        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);

                        callSelectFrame(MyTemplatePreviewActivity.this, selectedFrame);
                    }
                    // Falls out of the switch to return false, so the handled UP is not consumed.
                    break;

                default:
                    return true;
            }

            return false;
        }
    }
    /**
     * The static accessors below give the anonymous listeners, the keyboard watcher and the
     * decoding task access to private state.
     */
    static PrintTemplate[] getDefaultTemplates(MyTemplatePreviewActivity activity) {
        return activity.defaultTemplates;
    }
    static void callStartTemplateGrid(MyTemplatePreviewActivity activity) {
        activity.startTemplateGrid();
    }

    /**
     * Rebuilds the thumbnail strip from templateMap2, newest first. With baseSize 1900 on a small
     * screen: button 303x355, top margin 15, image side 227 at x = 38, drawn into a 303x242
     * bitmap.
     */
    private void buildThumbnails() {
        // レイアウトを組み立てる
        int height =
                (int) (baseSize * (InstaxUtil
                        .isLargeScreen(getResources()) ? 0.17 : 0.187));
        int width = (int) (height * 0.854);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, height);

        sortedTemplates = null;

        for (int i = 0; i < pageButtons.getChildCount(); i++) {
            ImageButton button = (ImageButton) pageButtons.getChildAt(i);
            // Bitmaps are detached before the buttons are removed, and System.gc only requests a
            // collection.
            button.setImageBitmap(null);
        }

        pageButtons.removeAllViews();
        System.gc();

        sortedTemplates = new PrintTemplate[templateMap2.size()];
        int idx = 0;
        for (Map.Entry pairs : (Set<Map.Entry>) templateMap2.entrySet()) {
            sortedTemplates[idx] = (PrintTemplate) pairs.getValue();
            idx++;
        }

        Arrays.sort(sortedTemplates, new DateComparator());
        ImageButton imgButton = null;
        Paint paint = new Paint();

        int margin = (int) (width * 0.05f);
        int imgSize = (int) (width * 0.75f);
        // サムネイルを横方向の中央に配置する
        int x = (width - imgSize) / 2;

        for (PrintTemplate item : sortedTemplates) {

            imgButton = new ImageButton(this);

            imgButton.setScaleType(ImageView.ScaleType.FIT_START);

            // getNote holds the image file path of each user template.
            Bitmap baseBitmap = InstaxUtil.decodeFile(item.getNote());

            Bitmap bmp = Bitmap.createBitmap(width, imgSize + margin, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            cv.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth(),
                            baseBitmap.getHeight()), new Rect(x, margin, x
                            + imgSize, imgSize + margin), paint);
            imgButton.setImageBitmap(bmp);

            imgButton.setBackgroundResource(DrawableRes.s);

            imgButton.setLayoutParams(params);
            // The click handler looks templateMap2 up with this id, so each template's key in that
            // map has to equal its getVersion; selectTabById also matches on it.
            imgButton.setId(item.getVersion());

            imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
                    // currentTemplate changes before the checks below, so even when the warning
                    // dialog is shown it already points at the tapped template.
                    setEditTextData(activity,
                            (PrintTemplate) getEditedMap(activity).get(v.getId()));

                    // Switching happens only when nothing is locked and no text or photo change is
                    // pending; otherwise the broken-layout warning is shown.
                    if (!isBusy(MyTemplatePreviewActivity.this)
                            && !getImageEditor(MyTemplatePreviewActivity.this).isTextModified()
                            && !getImageEditor(MyTemplatePreviewActivity.this).isApplied()) {
                        MyTemplatePreviewActivity.this.hasEditedItems(false);
                        MyTemplatePreviewActivity.this.clearSelectedTemplate();
                        callSelectTemplate(MyTemplatePreviewActivity.this, v.getId());
                        return;
                    }

                    getAlertDialog(MyTemplatePreviewActivity.this).showTemplateBrokenLayout();
                    getAlertDialog(MyTemplatePreviewActivity.this).show();
                }
            });

            pageButtons.addView(imgButton);
        }

        // Scrolls to the start so the newest template is visible.
        toolScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }
    static SingleButtonDialog getSingleButtonDialog(MyTemplatePreviewActivity activity) {
        return activity.singleButtonDialog;
    }
    static void callOpenPhotoAlbum(MyTemplatePreviewActivity activity) {
        activity.openPhotoAlbum();
    }

    /**
     * Blocks the back button and both print buttons (canPrint) until releaseControlParts sets
     * canExit again.
     */
    private void disableScalableView() {
        InstaxUtil.logDebug(logTag, "戻るボタン、scalableView 操作不可");
        scalableView.setTouchable(false);
        canExit = false;
    }
    static EditMode getMode(MyTemplatePreviewActivity activity) {
        return activity.mode;
    }
    static void callOpenTextInput(MyTemplatePreviewActivity activity) {
        activity.openTextInput();
    }

    /**
     * Renders the print image into previewBitmap at the paper size of the connected model:
     * filtered photo crop, then decorations and text through drawAllParts.
     */
    private void renderEditedImage() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        System.gc();

        // SP1's paper rectangle is the default when no model name equals
        // filmExchangeState.message.
        Rect renderRect = (Rect) InstaxUtil.printerPaperRects.get(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1);

        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
            String modelName = model.getModelName();
            if (modelName.equals(filmExchangeState.message)) {
                renderRect = (Rect) InstaxUtil.printerPaperRects.get(model);
                break;
            }
        }

        // 描画結果保持用のBitmapを生成
        previewBitmap =
                Bitmap.createBitmap(renderRect.width(), renderRect.height(),
                        Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(previewBitmap);
        Paint paint = new Paint();

        // Monotone starts from zero saturation, sepia from SEPIA_MATRIX, and any other type gets
        // only brightness, contrast and saturation.
        if (imageEditor.getQuaternaryType() == FilterType.MONOTONE) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint
                    .setColorFilter(editPanel2.createColorFilter(matrix, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));

        } else if (imageEditor.getQuaternaryType() == FilterType.SEPIA) {

            ColorMatrix matrix = new ColorMatrix();
            matrix.set(LayoutEditPanel.SEPIA_MATRIX);
            paint
                    .setColorFilter(editPanel2.createColorFilter(matrix, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));

        } else {
            paint
                    .setColorFilter(editPanel2.createColorFilter(null, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));
        }

        // Scale from the on-screen preview to the paper size, chosen by getFitScale.
        float scale =
                getFitScale(previewLayout.getWidth(), previewLayout.getHeight(),
                        renderRect.width(), renderRect.height());

        Matrix copyMatrix = new Matrix();
        copyMatrix.set(scalableView.getImageMatrix());
        copyMatrix.postScale(scale, scale);

        float[] values = new float[9];
        copyMatrix.getValues(values);
        copyMatrix.reset();
        // The scales are cut to three decimals with ROUND_DOWN, so 1.23456 becomes 1.234.
        values[Matrix.MSCALE_X] =
                new BigDecimal(values[Matrix.MSCALE_X])
                        .setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        values[Matrix.MSCALE_Y] =
                new BigDecimal(values[Matrix.MSCALE_Y])
                        .setScale(3, BigDecimal.ROUND_DOWN).floatValue();

        copyMatrix.setValues(values);

        // 表示している画像からrenderRect相当のサイズで画像を切り出し
        Bitmap outBmp =
                Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable())
                        .getBitmap(), 0, 0, ((BitmapDrawable) scalableView
                        .getDrawable()).getBitmap().getWidth(),
                        ((BitmapDrawable) scalableView.getDrawable())
                                .getBitmap().getHeight(), copyMatrix, true);

        // 比率を元に中心位置を計算
        PointF centralPos =
                new PointF(outBmp.getWidth() / 2, outBmp.getHeight() / 2);

        float[] arr = scalableView.getTotalMoveMent();

        // Source window of paper size centred on the scaled photo and shifted by the user's total
        // movement scaled the same way; it fills the whole renderRect.
        canvas.drawBitmap(outBmp, new Rect((int) (centralPos.x
                                        - renderRect.width() / 2 - arr[0] * scale),
                        (int) (centralPos.y - renderRect.height() / 2 - arr[1]
                                * scale),
                        (int) (centralPos.x
                                + renderRect.width()
                                / 2 - arr[0] * scale),
                        (int) (centralPos.y + renderRect.height() / 2 - arr[1] * scale)),
                renderRect, paint);

        // Recycles only a real copy, never the bitmap still shown in scalableView.
        if (outBmp != ((BitmapDrawable) scalableView.getDrawable()).getBitmap()) {
            if (!outBmp.isRecycled()) {
                outBmp.recycle();
            }
        }

        Paint paint2 = new Paint();
        paint2.setFilterBitmap(true);

        // テキストや文字装飾を描画する
        drawAllParts(canvas, renderRect, paint2);
        System.gc();
    }
    static TextFrameView getCurrentTemplate2(MyTemplatePreviewActivity activity) {
        return activity.currentTemplate2;
    }
    static boolean callCanApplyTemplate(MyTemplatePreviewActivity activity, boolean force, PrintTemplate template) {
        return activity.saveTemplate(force, template);
    }

    /**
     * Draws decorations and text at print size with fresh, unattached views, so the on-screen
     * frames are left as they are; unlinked decorations go first, then linked ones, then the text,
     * the same order expandTemplate stacks them.
     */
    private void drawAllParts(Canvas canvas, Rect rect, Paint paint2) {

        currentTemplate.getExtras();

        // 仮枠をGeometryOverlayViewに紐づける
        List<TextFrameView> tmpList = new ArrayList<>();
        for (TextFrameView tv : (List<TextFrameView>) templateList) {
            TextFrameView item = new TextFrameView(getApplicationContext());
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(rect.width(), rect.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            item.setLayoutParams(params);

            // スケール・横幅中心・縦幅中心
            item.bind(tv.getEditText(), rect.width(), 0);

            tmpList.add(item);
        }

        List<GeometryOverlayView> elementList = new ArrayList<>();

        for (GeometryOverlayView el : (List<GeometryOverlayView>) elements) {

            TextFrameView target = null;

            for (TextFrameView tv : tmpList) {
                // A decoration belongs to the first frame whose default grid lists its getPadding
                // value among the cells.
                for (int i = 0; i < tv.getDefaultEditText().getGrid().getCells().size(); i++) {
                    if (el.getEditGeometry().getPadding()
                            == ((Integer) tv.getDefaultEditText().getGrid().getCells().get(i)).intValue()) {
                        target = tv;
                        break;
                    }
                }

                if (target != null) {
                    break;
                }
            }

            GeometryOverlayView view =
                    new GeometryOverlayView(getApplicationContext());
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(rect.width(), rect.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            view.setLayoutParams(params);

            // スケール・横幅中心・縦幅中心
            view.bind(el.getEditGeometry(), rect.width(), 0, target);

            if (target == null) {
                // テキストと紐づかない装飾物はそのまま描画する
                view.setDrawingCacheEnabled(true);
                // The views are never attached, so they are laid out by hand before a drawing
                // cache can exist; when no cache is built the view draws straight onto the canvas.
                view.layout(0, 0, rect.width(), rect.height());
                view.buildDrawingCache();
                Bitmap viewBitmap = view.getDrawingCache();
                if (viewBitmap != null) {
                    canvas.drawBitmap(viewBitmap, 0, 0, paint2);
                } else {
                    view.draw(canvas);
                }
            } else {
                elementList.add(view);
            }

        }

        // 文字と紐づく場合
        for (GeometryOverlayView geo : elementList) {

            geo.setDrawingCacheEnabled(true);

            geo.layout(0, 0, rect.width(), rect.height());
            geo.buildDrawingCache();
            Bitmap viewBitmap = geo.getDrawingCache();

            if (viewBitmap != null) {
                canvas.drawBitmap(viewBitmap, 0, 0, paint2);
            } else {
                geo.draw(canvas);
            }
        }

        // 文字の描画
        for (TextFrameView text : tmpList) {
            // Each frame's lines go into their own full-size bitmap, which is then composited onto
            // the print canvas.
            Bitmap textBmp =
                    Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textBmp);
            text.getTextView().drawLines(textCanvas);
            canvas.drawBitmap(textBmp, 0, 0, paint2);
        }

        for (GeometryOverlayView vw : elementList) {
            vw.destroyDrawingCache();
            vw.setDrawingCacheEnabled(false);
        }

        for (TextFrameView vw : tmpList) {
            vw.destroyDrawingCache();
            vw.setDrawingCacheEnabled(false);
        }

        adjustPanel.invalidate();
    }
    static EditTextCustom getEditText(MyTemplatePreviewActivity activity) {
        return activity.editText;
    }
    static void callApplyFilter(MyTemplatePreviewActivity activity, FilterType filterType) {
        activity.applyFilterToEditor(filterType);
    }
    /**
     * Runs on every global layout pass. The keyboard counts as open when more than 15% of the root
     * height is below the visible frame: with a 2000 px root and a visible bottom of 1100, 900 >
     * 300.
     */
    private void watchKeyboardVisibility() {
        // ソフトウェアキーボードの表示/非表示を監視する
        final View root = getWindow().getDecorView().getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        int screenHeight = root.getRootView().getHeight();

                        boolean isKeyboardVisible =
                                (screenHeight - r.bottom > screenHeight * 0.15);

                        // 閉じる動作
                        if (isInputActive(MyTemplatePreviewActivity.this) && !isKeyboardVisible) {
                            // Outside text appearance mode finishScreen handles it, which in text
                            // change mode closes the editor and may ask to undo the text change.
                            if (getMode(MyTemplatePreviewActivity.this) != EditMode.TEXT_APPEARANCE_MODE) {
                                MyTemplatePreviewActivity.this.finishScreen();
                            } else {
                                MyTemplatePreviewActivity.this.closeTextEditor();
                            }
                        }

                        setKeyboardVisible(MyTemplatePreviewActivity.this, isKeyboardVisible);
                    }
                });
    }
    static EditState getImageEditor(MyTemplatePreviewActivity activity) {
        return activity.imageEditor;
    }
    static void callSelectFrame(MyTemplatePreviewActivity activity, TextFrameView view) {
        activity.selectFrame(view);
    }

    /**
     * Switches the photo between adjust and normal editing. toggleAdjustMode reads the same static
     * mode as the check here; only the leaving branch sets EDIT_MODE.
     */
    private void toggleEditMode() {

        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {

            // 編集モードを解除
            toggleAdjustMode();

            alignScalableView(false);

            scalableView.setTouchable(false);

            imageEditor.setMode(EditState.EditorMode.EDIT_MODE);

        } else {

            // 編集モードを開始
            toggleAdjustMode();
            alignScalableView(false);
            scalableView.setTouchable(true);
        }

        // Lets the filter buttons follow the new editor mode.
        editPanel2.refreshFilterButtonState();
    }
    static boolean isBusy(MyTemplatePreviewActivity activity) {
        return activity.busy;
    }
    static void callShowPreviewLayout(MyTemplatePreviewActivity activity) {
        activity.showPreviewLayout();
    }

    /**
     * Opens the default template grid with all defaults as a parcelable list and, when the current
     * template is a default, its version so it can be marked.
     */
    private void startTemplateGrid() {

        Intent intent =
                new Intent(getApplicationContext(), DefaultTemplateGridActivity.class);

        ArrayList<PrintTemplate> defaultList = new ArrayList<>();

        for (PrintTemplate pr : defaultTemplates) {
            defaultList.add(pr);
        }

        intent.putParcelableArrayListExtra(getResources().getString(
                StringRes.h0), defaultList);

        if (currentTemplate.getCopies() == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue()) {
            intent.putExtra(getResources().getString(StringRes.n0), currentTemplate.getVersion());
        }

        // Frames are rolled back to their saved state before leaving, so unsaved text edits are
        // lost.
        applyEditedTemplates();

        // The result comes back to onActivityResult with the template-list request code.
        startActivityForResult(intent, InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value);
    }
    static ErrorDialogManager getErrorDialogHelper(MyTemplatePreviewActivity activity) {
        return activity.errorDialogHelper;
    }
    static void callSelectTemplate(MyTemplatePreviewActivity activity, int templateId) {
        activity.selectTemplate(templateId);
    }

    /*
     * フォトアルバム画面を呼び出す
     */
    private void openPhotoAlbum() {

        if (isImageEdited) {
            return;
        }

        isImageEdited = true;

        Intent intent =
                new Intent(getApplicationContext(), PhotoAlbumActivity.class);

        // A known album source is passed back; otherwise the template screen's own id.
        if (albumIndex >= 0) {
            intent.putExtra(extraKey, albumIndex);
        } else {
            intent.putExtra(extraKey, InstaxUtil.ScreenId.MY_TEMPLATE.value);
        }
        intent.putExtra("selectedMyTemplateIndex", 1);

        if (groupByDateGridPosition >= 0) {
            // 日付別表示モードからの遷移の場合
            intent.putExtra("GroupByDateGridPosition", groupByDateGridPosition);
        }

        intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
        startActivityForResult(intent, InstaxUtil.ScreenId.MY_TEMPLATE
                .value);
    }
    static Handler getHandler(MyTemplatePreviewActivity activity) {
        return activity.handler;
    }
    static void callRefreshPreview(MyTemplatePreviewActivity activity) {
        activity.adjustPanel.invalidate();
    }

    /**
     * The frame's text is stored in its TextStyle font family field, and setTextContent writes it
     * there too.
     */
    private void openTextInput() {

        InstaxUtil.logDebug(logTag, "キーボードを開く");

        editing = true;

        editText.setText(currentTemplate2.getEditText().getTextStyle().getFontFamily());
        editText.setVisibility(View.VISIBLE);

        imageModeButton.setVisibility(View.INVISIBLE);
        textModeButton.setVisibility(View.INVISIBLE);
        adjustLayout.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        findViewById(IdRes.t7).setVisibility(View.INVISIBLE);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        // Keeps the keyboard up; closeTextEditor later sets mode 3,
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mode = EditMode.TEXT_CHANGE_MODE;
    }
    static ImageButton getImageModeButton(MyTemplatePreviewActivity activity) {
        return activity.imageModeButton;
    }
    static void callSetTextContent(MyTemplatePreviewActivity activity, TextFrameView targetView, String data) {
        activity.setTextContent(targetView, data);
    }

    /**
     * Releases the locks set for a print: exit and print buttons work again.
     */
    void releaseControlParts() {

        InstaxUtil.logDebug(logTag, "releaseControlParts");

        canExit = true;
        controlsReleased = false;

        // Asks the printer control to run mode 10 only when it reports itself locked and
        // imageChanged is false.
        if (!imageChanged && InstaxControl.getInstance().isInstaxLocked()) {
            InstaxControl.getInstance().runMode(10);
        }
    }
    static ImageButton getTextModeButton(MyTemplatePreviewActivity activity) {
        return activity.textModeButton;
    }

    /**
     * Keeps the photo in the same place on screen while it changes parent. x is previewLayout's
     * window x and y its distance below adjustModeImageLayout; with them at (100, 400) and y 300,
     * the shift is (100, 100).
     */
    private void alignScalableView(boolean selectImage) {
        int[] a = new int[2];
        int[] b = new int[2];
        previewLayout.getLocationInWindow(a);
        adjustModeImageLayout.getLocationInWindow(b);

        float x = a[0];
        float y = a[1] - b[1];

        // In adjust mode, selectImage false shifts the photo still in frameContainer back by the
        // offset; selectImage true shifts the one in the adjust layout forward.
        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            if (!selectImage) {
                ScalableView temp = findTemplateView(frameContainer);
                adjustModeImageLayout.setVisibility(View.VISIBLE);

                if (temp != null) {
                    temp.translateImage(-x, -y, false);
                }

                adjustModeImageLayout.setVisibility(View.INVISIBLE);

            } else {
                ScalableView temp =
                        findTemplateView(adjustModeImageLayout);
                if (temp != null) {
                    temp.translateImage(x, y, true);
                }
            }
        } else {
            // Outside adjust mode the photo is expected in adjustModeImageLayout, since temp is
            // used without a null check.
            ScalableView temp = findTemplateView(adjustModeImageLayout);
            adjustModeImageLayout.setVisibility(View.VISIBLE);
            temp.translateImage(x, y, false);
        }
    }
    /**
     * Rotates the photo in adjust mode by the editor's current value after clearing earlier moves,
     * then marks the photo as changed.
     */
    private void rotateRight() {

        Analytics.trackEvent(getApplicationContext(), "ImageTune", "ImageTune_RotateRight");

        // 回転
        ScalableView temp = findTemplateView(adjustModeImageLayout);

        if (temp == null) {
            return;
        }

        float targetValue = imageEditor.getCurrentValue();

        if ((!(targetValue > 0.0F) || !(targetValue <= 90.0F)) && targetValue > 180.0F) {
            int direction = targetValue < 270.0F ? -1 : targetValue == 270.0F ? 0 : 1;
        }

        // 動きを初期化する
        temp.restoreMovedValues();

        // 移動量を補正
        alignScalableView(true);

        editPanel2.rotateImage(targetValue, temp);
        imageEditor.setApplied(true);
    }
    static ImageButton getAddButton(MyTemplatePreviewActivity activity) {
        return activity.addButton;
    }
	
	/**
	 * 読込処理を直接実行、またはハンドラに依頼
	 */
	private void requestSave() {
		// Message 501 decodes the editor's current path, or clears the preview when that path is
		// missing or names no file.
		if (this.imageEditor.getCurrentText() == null && this.loadDirectly) {
			loadPreviewImage();
			
			updatePrintButtonState();
		} else {
			Message message = Message.obtain();
			message.what = 501;
			this.handler.sendMessage(message);
		}
	}
	
	/**
	 * 編集を確定
	 */
	private void commitEdits() {
		// Snapshot point for later rollbacks: the editor commits its values, the view's transform
		// is stored in it, and each frame and decoration saves an edited copy that
		// applyEditedTemplates restores. templateList and elements must exist.
		this.imageEditor.setEnabled(this.imageEditor.isApplied());
		this.imageEditor.commitValues();
		this.imageEditor.commitType();
		this.imageEditor.commitHistory();
		this.imageEditor.saveAdjustments();
		this.imageEditor.commitText();
		this.editPanel2.refreshFilterButtonState();
		this.imageEditor.commitText();
		this.imageEditor.saveFlag();
		
		// The matrix, movement, scale and rotation written here are what loadPreviewImage pushes
		// back into the view.
		this.imageEditor.setMatrix(this.scalableView.getSrcMatrixValues());
		this.imageEditor.setOffsets(this.scalableView.getTotalMoveMent());
		this.imageEditor.setScale(this.scalableView.getTotalScale());
		this.imageEditor.setRotation(this.scalableView.getTotalRotation());
		
		for (Iterator titleItr = this.templateList.iterator(); titleItr.hasNext();) {
			TextFrameView textFrame = (TextFrameView) titleItr.next();
			
			textFrame.saveEditedTmp();
		}
		
		for (Iterator elementItr = this.elements.iterator(); elementItr.hasNext();) {
			GeometryOverlayView geometryFrame = (GeometryOverlayView) elementItr.next();
			
			geometryFrame.saveEditedTmp();
		}
	}
	
	/**
	 * レイヤーの配置情報を設定
	 * @param overlayView ジオメトリレイヤー
	 * @param gravity 配置
	 * @param horizontalAlignment 水平配置
	 * @param settings 設定情報
	 */
	private void applyLayerPosition(GeometryOverlayView overlayView, 
			int gravity, int horizontalAlignment, PrintTemplate.Decoration settings) {
		// Stores the two values in the decoration's line spacing and gravity fields and hands the
		// decoration back to the view.
		settings.setLineSpacing(gravity);
		settings.setGravity(horizontalAlignment);
		overlayView.setEditGeometry(settings);
	}
	
	/**
	 * プリンタ情報記憶
	 */
	private void savePrinterPrefs() {
		// Stores the model name, access point, paperCount, ribbonLevel and speed of the last
		// printer status; apply writes them in the background. Cases 709 and 737 call it.
		SharedPreferences preferences = getSharedPreferences(
				getResources().getString(StringRes.printer_prefs), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		String apIdentifier = getResources().getString(StringRes.key_printer_model);
		editor.putString(apIdentifier, this.filmExchangeState.message);
		
		editor.putString(getResources().getString(StringRes.key_ap_name), apName);
		
		editor.putInt(getResources().getString(StringRes.key_paper_count),
				this.filmExchangeState.paperCount);
		
		editor.putInt(getResources().getString(StringRes.key_ribbon_level),
				this.filmExchangeState.ribbonLevel);
		
		editor.putInt(getResources().getString(StringRes.key_speed),
				this.filmExchangeState.speed);
		
		editor.apply();
	}
	
	/**
	 * レイヤーのサイズを設定
	 * @param textView テキストレイヤー
	 * @param textStyle テキスト設定情報
	 * @param containerWidth 幅
	 * @param fallbackHeight 高さ
	 */
	private void applyLayerSize(TextFrameView textView, 
			PrintTemplate.Settings textStyle, int containerWidth, int fallbackHeight) {
		// Stores the two values in the settings' horizontal and vertical spacing and reapplies the
		// settings to the frame.
		textStyle.getSizing().setHorizontalSpacing(containerWidth);
		textStyle.getSizing().setVerticalSpacing(fallbackHeight);
		
		textView.updateEditText(textStyle);
	}
	
	/**
	 * 個人テンプレートとして保存
	 * @param newTemplate 新規作成
	 * @param template ユーザテンプレートインスタンス
	 * @return 保存が成功した場合のみtrue
	 */
	private boolean saveTemplate(boolean newTemplate, PrintTemplate template) {
        // Saves the current picture with its layers as a user template. The preview cache includes
        // the border, so it is cut by borderWidth on each side: a 691 px cache with border 20
        // gives a 651 px square at (20, 20).
        this.adjustPanel.invalidate();

        this.middleLayout.setDrawingCacheEnabled(true);
        this.previewLayout.setDrawingCacheEnabled(true);
        this.adjustPanel.setDrawingCacheEnabled(true);
        
        Bitmap bitmap = this.previewLayout.getDrawingCache();
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap
                , (int)this.borderWidth
                , (int)this.borderWidth
                , (int)(bitmap.getWidth() - this.borderWidth * 2.0F)
                , (int)(bitmap.getHeight() - this.borderWidth * 2.0F));

        Canvas canvas = new Canvas(croppedBitmap);
        // Decorations and frames (adjustPanel) and middleLayout are drawn over the cropped photo.
        canvas.drawBitmap(this.adjustPanel.getDrawingCache(), 0.0F, 0.0F, null);
        canvas.drawBitmap(this.middleLayout.getDrawingCache(), 0.0F, 0.0F, null);

		// Returns the new template's key, or 0 when saving failed.
		int templateKey = NameCardTemplateUtil.saveUserTemplate(getApplicationContext(), 
				newTemplate, template, 
				this.imageEditor.getCurrentText(), croppedBitmap, 
				this.templateList, this.elements, 
				this.scalableView, this.imageEditor);
        
        this.middleLayout.destroyDrawingCache();
        this.previewLayout.destroyDrawingCache();
        this.adjustPanel.destroyDrawingCache();
        this.middleLayout.setDrawingCacheEnabled(false);
        this.previewLayout.setDrawingCacheEnabled(false);
        this.adjustPanel.setDrawingCacheEnabled(false);
        
        InstaxUtil.recycleBitmap(croppedBitmap);

		// templateMap2 is reloaded before buildThumbnails and the lookup, both of which need the
		// new entry.
		if (templateKey != 0) {
			applyEditedTemplates();
			
			this.templateMap2 = 
					NameCardTemplateUtil.createUserTemplatesMap(getApplicationContext());
			buildThumbnails();
			
			updateNoticeIcon();
			
			// A fresh editor after saving, so the saved state no longer counts as an unsaved
			// change.
			this.imageEditor = new EditState();
			this.editPanel2.setCurrentValue(this.imageEditor);
			this.currentTemplate = (PrintTemplate) this.templateMap2.get(templateKey);
			
			selectTabById(templateKey);
			
			expandTemplate();
			
			hideAllControls();
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * レイヤーの表示位置を設定
	 * @param textView テキストレイヤー
	 * @param horizontalOffset 水平位置
	 * @param verticalOffset 垂直位置
	 * @param textStyle テキスト設定情報
	 */
	private void applyLayerOffset(TextFrameView textView, 
			int horizontalOffset, int verticalOffset, PrintTemplate.Settings textStyle) {
		// Stores the two values in the text style's font weight and font size fields and reapplies
		// the settings.
		textStyle.getTextStyle().setFontWeight(horizontalOffset);
		textStyle.getTextStyle().setFontSize(verticalOffset);
		
		textView.updateEditText(textStyle);
	}
	
	/**
	 * 画像編集モードを開始
	 */
	private void enterImageEditMode() {
		// Acts only from preview mode, so a second call while editing does nothing.
		if (this.mode != EditMode.PREVIEW_MODE) {
			return ;
		}

		this.bottomPanel.setVisibility(View.INVISIBLE);
		this.editPanel2.setVisibility(View.VISIBLE);
		this.adjustButton.setVisibility(View.INVISIBLE);
		this.cancelButton.setVisibility(View.INVISIBLE);
		this.bottomBar3.setVisibility(View.INVISIBLE);
		
		this.titleText2.setDispStrings(new String[] {this.buttonLabel, null});
		this.titleText2.fitTextToWidth();
		
		this.mode = EditMode.IMAGE_EDIT_MODE;
		
		setFramesVisibility(View.VISIBLE);
		
		this.imageModeButton.setVisibility(View.VISIBLE);
		this.imageModeButton.setSelected(true);
		
		this.textModeButton.setVisibility(View.VISIBLE);
		this.textModeButton.setSelected(false);
		
		this.editPanel2.setVisibility(View.VISIBLE);
		
		// The snapshot is taken on entry, so discarding the image edit returns to this point.
		commitEdits();
		
		// The editor is locked when the photo had been scaled, and the view's scaled flag is then
		// cleared.
		this.imageEditor.setLocked(this.scalableView.isScaled());
		this.scalableView.setIsScaled(false);
		
		this.imageEditor.setMode(EditState.EditorMode.EDIT_MODE);
	}
	
	/**
	 * プリントに関するアナリティクスを送信
	 * @param sendPrintSource ソース
	 * @param sendPrintFilter フィルター
	 * @param sendPrintModel モデル
	 */
	private void sendPrintAnalytics(boolean sendPrintSource, boolean sendPrintFilter, boolean sendPrintModel) {
		
		// Each flag selects one group of events; the template event is always sent.
		if (sendPrintSource) {
			Analytics.sendEvent(getApplicationContext(), 
					"PrintSource",
					"PrintSource_MyTemplate");
		}
		
		// Filter label follows the editor's type and whether its values were modified; other types
		// send no filter event.
		if (sendPrintFilter) {
			if (this.imageEditor.getQuaternaryType() == FilterType.DEFAULT) {
				if (this.imageEditor.isModified()) {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Custom");
				} else {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Standard");
				}
			} else if (this.imageEditor.getQuaternaryType() == FilterType.QUALITY_SP2) {
				if (this.imageEditor.isModified()) {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Custom_I2");
				} else {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Intelligence");
				}
			} else if (this.imageEditor.getQuaternaryType() == FilterType.MONOTONE) {
				if (this.imageEditor.isModified()) {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Custom_Monotone");
				} else {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Monotone");
				}
			} else if (this.imageEditor.getQuaternaryType() == FilterType.SEPIA) {
				if (this.imageEditor.isModified()) {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Custom_Sepia");
				} else {
					Analytics.sendEvent(getApplicationContext(), 
							"PrintFilter",
							"PrintFilter_Sepia");
				}
			}
		}
		
		Analytics.sendEvent(getApplicationContext(), 
				"PrintTemplate",
				"PrintTemplate_MyTemplate");
		
		if (sendPrintModel) {
			String paperCount = null;
			
			String printerModel = this.filmExchangeState.message;
			
			// This literal model name is reported as SP1.
			if ("INSTAX-xxxx".equals(printerModel)) {
				printerModel = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
			}
			
			for (InstaxUtil.PrinterModel printerModelInfo : InstaxUtil.PrinterModel.values()) {
				if (!printerModelInfo.getModelName().equals(printerModel)) {
					continue ;
				}
				
				// SP1 is sent without a label; other models carry the formatted paperCount.
				if (!InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(printerModel)) {
					paperCount = InstaxUtil.formatFwVersion(this.filmExchangeState.paperCount);
				}
				
				Analytics.sendEventWithLabel(getApplicationContext(), 
						"PrintModel",
						printerModelInfo.getKey(), paperCount);
				
				break ;
			}
		}
	}
	
	/**
	 * スケーラブルをフレームに転送
	 * @param source スケーラブルビュー
	 */
	private void addScalableToFrame(ScalableView source) {
		// Index 0 puts the photo behind anything else in frameContainer, and the adjust mask is
		// hidden.
		source.setTouchable(false);
		this.frameContainer.addView(source, 0);

		setOverlayVisibility(View.GONE);
	}
	
	/**
	 * 「保存」ボタンを制御
	 */
	private void updateSaveButton() {
		// adjustButton opens the save dialog. In preview mode it is shown when text, photo, filter
		// or adjustments changed or the template is a user template.
		if (this.mode != EditMode.PREVIEW_MODE) {
			this.adjustButton.setVisibility(View.INVISIBLE);
			return ;
		}
		
		if (this.fromTemplate 
				|| this.imageEditor.isTextModified() 
				|| this.imageEditor.isApplied() 
				|| this.imageEditor.hasTypeChanged() 
				|| this.imageEditor.hasAdjustmentsChanged() 
				|| this.currentTemplate.getCopies() == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()) {
			this.adjustButton.setVisibility(View.VISIBLE);
		} else {
			this.adjustButton.setVisibility(View.INVISIBLE);
			hideStatusView(false);
		}
	}
	
	/**
	 * テンプレート上限ダイアログを表示
	 * @return 表示された場合のみtrue
	 */
	private boolean showTemplateLimitDialog() {
		// テンプレートの最大数を超える場合
		if (this.templateMap2.size() >= 30) {
			this.deleteDialog.showTemplateOverwrite(
					30, SaveAction.NEW_TEMPLATE);
			this.deleteDialog.show();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 編集フィルターを設定
	 * @param filterType フィルタータイプ
	 */
	private void applyFilterToEditor(FilterType filterType) {
		// Applies the filter to the one photo view; getTemplateViews supplies it.
		this.editPanel2.applyFilter(getTemplateViews(), 
				filterType, null, null, this.scalableView, 
				Integer.MIN_VALUE, false);
	}
	
	/**
	 * プリンタ接続表示を更新
	 */
	private void updateConnectionStatus() {
		// Redraws the header from isConnectedAtStart and filmExchangeState.
		if (this.isConnectedAtStart) {
			InstaxUtil.logDebug(this.logTag, "接続状況表示領域 : 接続状態に更新");
			
			String countMessage = String.format(getString(StringRes.film_count_format), this.filmExchangeState.sent);
			this.titleView.setText(countMessage);
			this.titleView.setVisibility(View.VISIBLE);
			this.titleText.setVisibility(View.INVISIBLE);
			this.connectedText.setVisibility(View.VISIBLE);
			this.topLayout.setBackgroundColor(getResources().getColor(
					ColorRes.status_connected));
			this.iconView.setVisibility(View.VISIBLE);
			this.backgroundIcon.setVisibility(View.VISIBLE);
			
			// maxValue 0, 256 and 260 give level 4 with connect_view hidden; 1, 2, 3 give 3, 2, 1
			// hidden; 257, 258, 259 give 3, 2, 1 shown; 4 gives 0; anything else gives 4.
			if (this.filmExchangeState.maxValue == 0 
					|| 256 == this.filmExchangeState.maxValue 
					|| 260 == this.filmExchangeState.maxValue) {
				this.backgroundIcon.setImageLevel(4);
				this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
			} else {
				if (1 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(3);
					this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
				} else if (2 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(2);
					this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
				} else if (3 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(1);
					this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
				} else if (257 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(3);
					this.findViewById(IdRes.connect_view).setVisibility(View.VISIBLE);
				} else if (258 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(2);
					this.findViewById(IdRes.connect_view).setVisibility(View.VISIBLE);
				} else if (259 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(1);
					this.findViewById(IdRes.connect_view).setVisibility(View.VISIBLE);
				} else if (4 == this.filmExchangeState.maxValue) {
					this.backgroundIcon.setImageLevel(0);
					this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
				} else {
					this.backgroundIcon.setImageLevel(4);
					this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
				}
			}

			// Checked in order, so a count at or under colors[0] gets level 3 even if it also
			// equals colors[1].
			if (this.filmExchangeState.sent <= this.colors[0]) {
				this.overlayImage2.setImageLevel(3);
			} else if (this.filmExchangeState.sent == this.colors[1]) {
				this.overlayImage2.setImageLevel(2);
			} else {
				this.overlayImage2.setImageLevel(1);
			}
			
			// Once printing has finished, a film count of 0 switches the header to the
			// disconnected look although isConnectedAtStart stays true.
			if (InstaxControl.getInstance().isPrintFinished()) {
				if (this.filmExchangeState.sent == 0) {
					// 残数が0の場合
					this.overlayImage2.setImageLevel(0);
					this.titleView.setVisibility(View.INVISIBLE);
					this.backgroundIcon.setVisibility(View.INVISIBLE);
					this.iconView.setVisibility(View.INVISIBLE);
					this.titleText.setVisibility(View.VISIBLE);
					this.connectedText.setVisibility(View.INVISIBLE);
					this.topLayout.setBackgroundDrawable(getResources().getDrawable(
							DrawableRes.status_disconnected));
				} else {
					String countMessage2 = String.format(getString(StringRes.film_count_format), this.filmExchangeState.sent);
					this.titleView.setText(countMessage2);
					this.titleView.setVisibility(View.VISIBLE);
					this.titleText.setVisibility(View.INVISIBLE);
					this.connectedText.setVisibility(View.VISIBLE);
					this.topLayout.setBackgroundColor(getResources().getColor(
							ColorRes.status_connected));
				}
			}
		} else {
			InstaxUtil.logDebug(this.logTag, "接続状況表示領域 : 未接続状態に更新");
			
			this.overlayImage2.setImageLevel(0);
			this.backgroundIcon.setImageLevel(0);
			this.backgroundIcon.setVisibility(View.INVISIBLE);
			this.titleText.setVisibility(View.VISIBLE);
			this.connectedText.setVisibility(View.INVISIBLE);
			this.titleView.setVisibility(View.INVISIBLE);
			this.iconView.setVisibility(View.INVISIBLE);
			this.findViewById(IdRes.connect_view).setVisibility(View.INVISIBLE);
			this.topLayout.setBackgroundDrawable(getResources().getDrawable(
					DrawableRes.status_disconnected));
		}
	}
	
	/**
	 * ローディングを表示
	 */
	private void showLoadingState() {
		// Layout while the image is being sent: edit and print controls hidden, bottomLayout and
		// the progress hint shown.
		this.adjustLayout.setVisibility(View.INVISIBLE);
		this.adjustButton.setVisibility(View.INVISIBLE);
		this.cancelButton.setVisibility(View.INVISIBLE);
		this.bottomBar3.setVisibility(View.INVISIBLE);
		this.bottomLayout.setVisibility(View.VISIBLE);
		this.toolbarLayout.setVisibility(View.INVISIBLE);
		this.shareButton.setVisibility(View.INVISIBLE);
		this.addButton.setVisibility(View.INVISIBLE);
		this.editHintLayout.setVisibility(View.VISIBLE);
		
		InstaxUtil.startProgressAnimation(this.iconView2);
	}
	
	/**
	 * ジオメトリレイヤーの表示状態を制御
	 * @param visibility 表示状態
	 */
	private void setOverlayVisibility(int visibility) {
		// Does nothing before maskView is found, and sets visibility only when it changes.
		if (this.maskView != null 
				&& this.maskView.getVisibility() != visibility) {
			this.maskView.setVisibility(visibility);
		}
	}

	/**
	 * テンプレートを画像エディタに設定
	 */
	private void restoreTemplateState() {
		// Loads the template's stored photo state. The scale is stored as a percent added to 100
		// (25 gives 1.25) and the rotation offset by 180 (270 gives 90).
		this.imageEditor.loadFrom(this.currentTemplate);
		this.editPanel2.setCurrentValue(null);
		this.scalableView.setIsScaled(true);
		this.scalableView.setSrcMatrixValues(this.currentTemplate.getBounds().getNormals());
		this.scalableView.setTotalMoveMent(this.currentTemplate.getBounds().getVertices());
		this.scalableView.setTotalScale((this.currentTemplate.getBounds().getScale() + 100.0F) / 100.0F);
		this.scalableView.setTotalRotation(this.currentTemplate.getBounds().getCount() - 180);
		
		// Stored types in this group are marked as CUSTOM in the primary type before the filter is
		// applied.
		if (this.imageEditor.getQuaternaryType() == FilterType.CHEKI 
				|| this.imageEditor.getQuaternaryType() == FilterType.QUALITY_SP2 
				|| this.imageEditor.getQuaternaryType() == FilterType.HIGHKEY 
				|| this.imageEditor.getQuaternaryType() == FilterType.VIVID 
				|| this.imageEditor.getQuaternaryType() == FilterType.RETRO) {
			this.imageEditor.setPrimaryType(FilterType.CUSTOM);
		}
		
		applyFilterToEditor(this.imageEditor.getQuaternaryType());
	}
	
	/**
	 * 調整モードを切り替え
	 */
	private void toggleAdjustMode() {
		// Leaving adjust mode puts the photo back into frameContainer and the preview container
		// back into bottomLayout.
		if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
			setFramesVisibility(View.VISIBLE);
			
			ScalableView scalableView2 = findTemplateView(this.adjustModeImageLayout);
			RelativeLayout previewMaskLayout = 
					findPreviewContainer(this.adjustModeImageLayout);
			
			this.adjustModeImageLayout.removeAllViews();
			addScalableToFrame(scalableView2);
			((RelativeLayout) this.findViewById(IdRes.bottomLayout))
					.addView(previewMaskLayout, this.containerParams);
		} else {
			// Entering adjust mode: the photo comes out of frameContainer with the mask fitted,
			// and the preview container moves from bottomLayout into the adjust layout.
			View scalableView3 = attachScalableView2();
			scalableView3.setContentDescription("Scalable");
			
			RelativeLayout previewMaskLayout = 
					findPreviewContainer((RelativeLayout) this.findViewById(IdRes.bottomLayout));
			
			((RelativeLayout) this.findViewById(IdRes.bottomLayout)).removeView(previewMaskLayout);
			
			// Locations are read before the frames are hidden and the views re-added.
			int[] bottomBarLoc = new int[2];
			this.bottomBar.getLocationInWindow(bottomBarLoc);
			
			int[] imageLayoutLoc = new int[2];
			this.adjustModeImageLayout.getLocationInWindow(imageLayoutLoc);
			
			setFramesVisibility(View.GONE);
			
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			// Same vertical place as before: bottomBar at y 500 and the adjust layout at y 300
			// give a top margin of 200.
			int topMargin = bottomBarLoc[1] - imageLayoutLoc[1];
			layoutParams.setMargins(0, topMargin, 0, 0);
			
			this.adjustModeImageLayout.addView(scalableView3);
			this.adjustModeImageLayout.addView(previewMaskLayout, layoutParams);
		}
	}

  /**
   * Uses views that initLayout assigns, such as saveButton, connectButton and adjustLayout, so
   * onCreate calls it after initLayout.
   */
  private void setupListeners()
  {
    // Connect-and-print: on DOWN, once exclusive touch and canPrint pass and location permission
    // is granted, the print flags are reset and message 600 opens the access point search.
    final View.OnTouchListener connectAndPrint = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this))
          {
            Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_ConnectAndPrint");
            MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
            if (InstaxUtil.checkLocationPermission(activity, getHandler(activity)))
            {
              setImageShown(MyTemplatePreviewActivity.this, false);
              InstaxControl.getInstance().setImageSent(false);
              InstaxControl.getInstance().setPrintFinished(false);
              setPrintRequested(MyTemplatePreviewActivity.this, true);
              getProgressDialog(MyTemplatePreviewActivity.this).showProgress();
              Message msg = Message.obtain();
              msg.what = 600;
              getHandler(MyTemplatePreviewActivity.this).sendMessage(msg);
            }
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          // UP and CANCEL end the exclusive touch taken on DOWN; returning false leaves the view's
          // own handling in place.
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        return false;
      }
    };
    connectButton.setOnTouchListener(connectAndPrint);

    saveButton.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // With no printer chosen yet, print searches for one and connects as the connect button does.
        if (WifiControl2.getInstance().getSelectedSsid() == null)
        {
          return connectAndPrint.onTouch(v, event);
        }
        // With a printer already chosen, printing goes straight to the printer over the current
        // network.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this))
          {
            Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Print");
            setImageShown(MyTemplatePreviewActivity.this, false);
            InstaxControl.getInstance().setImageSent(false);
            InstaxControl.getInstance().setPrintFinished(false);
            setPrintRequested(MyTemplatePreviewActivity.this, true);

            // the phone must still be joined to the printer that was selected
            if (!WifiControl2.getInstance().getSelectedSsid().equals(WifiControl2.getInstance().getCurrentSsid()))
            {
              getErrorDialogHelper(MyTemplatePreviewActivity.this)
                  .showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
              // The request is undone and the buttons re-enabled when the joined network is not
              // the chosen printer.
              setPrintRequested(MyTemplatePreviewActivity.this, false);
              MyTemplatePreviewActivity.this.releaseControlParts();
              callUpdatePrintButtonState(MyTemplatePreviewActivity.this);
            }
            else
            {
              getProgressDialog(MyTemplatePreviewActivity.this).showProgress();
              // The printer's reply comes back through the handler; disableScalableView blocks
              // exit and repeat presses until then.
              InstaxControl.getInstance().runMode(2);
              MyTemplatePreviewActivity.this.disableScalableView();
            }
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        return false;
      }
    });

    // Opens printer info only while connected; the event label follows whether data is being sent
    // or printed.
    findViewById(ResourceIdsE.printer_info).setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && canPrint(MyTemplatePreviewActivity.this)
              && canShowPrinterInfo(MyTemplatePreviewActivity.this))
          {
            if (isSendingData(MyTemplatePreviewActivity.this) && !InstaxControl.getInstance().isImageSent()
                && !isPrinterBusy(MyTemplatePreviewActivity.this))
            {
              Analytics.sendEvent(getApplicationContext(), "DataSending", "DataSending_PrinterInfo");
            }
            else if (isSendingData(MyTemplatePreviewActivity.this) && InstaxControl.getInstance().isImageSent()
                && !isPrinterBusy(MyTemplatePreviewActivity.this))
            {
              Analytics.sendEvent(getApplicationContext(), "Printing", "Printing_PrinterInfo");
            }
            else
            {
              Analytics.sendEvent(getApplicationContext(), "ImagePreview", "ImagePreview_PrinterInfo");
            }

            // Built on first use with the shared handler, then reused.
            if (getPrinterInfoDialog(MyTemplatePreviewActivity.this) == null)
            {
              setEditCallback(MyTemplatePreviewActivity.this,
                  new PrinterInfoDialog(getDialogContext(MyTemplatePreviewActivity.this)));
              getPrinterInfoDialog(MyTemplatePreviewActivity.this).initContent();
              getPrinterInfoDialog(MyTemplatePreviewActivity.this).setHandler(getHandler(MyTemplatePreviewActivity.this));
            }
            getPrinterInfoDialog(MyTemplatePreviewActivity.this)
                .showPrinterInfo(getPrinterStatus(MyTemplatePreviewActivity.this),
                    getDeviceName(MyTemplatePreviewActivity.this));
          }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
        }
        return false;
      }
    });

    // The log button is shown and wired only when InstaxUtil.isDebugEnabled() is true.
    if (InstaxUtil.isDebugEnabled())
    {
      logButton.setVisibility(View.VISIBLE);
      logButton.setOnTouchListener(new View.OnTouchListener()
      {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            // The log dialog is made on first touch and only refreshed afterwards.
            if (getLogViewDialog(MyTemplatePreviewActivity.this) == null)
            {
              setTemplateData(MyTemplatePreviewActivity.this, new LogViewDialog(MyTemplatePreviewActivity.this));
              getLogViewDialog(MyTemplatePreviewActivity.this).setupViews();
            }
            else
            {
              getLogViewDialog(MyTemplatePreviewActivity.this).refreshLog();
            }
            getLogViewDialog(MyTemplatePreviewActivity.this).showAtBottom();
          }
          return false;
        }
      });
    }

    // At 30 user templates editing is refused. Without a photo the album opens first;
    // enterImageEditMode then runs either way and acts only in preview mode.
    editButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mImageBtnEdit touch");
        if (getEditedMap(MyTemplatePreviewActivity.this).size() >= 30)
        {
          getAlertDialog(MyTemplatePreviewActivity.this).showTemplateOverLimitDialog();
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        if (getImageEditor(MyTemplatePreviewActivity.this).getCurrentText() == null)
        {
          callOpenPhotoAlbum(MyTemplatePreviewActivity.this);
        }
        else
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateImageEdit");
        }
        MyTemplatePreviewActivity.this.enterImageEditMode();
      }
    });

    // Opens the default grid unless the count limit is reached or text edits would be lost;
    // onCreate clicks it when no user templates exist.
    addButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mImageBtnTemplate touch");
        if (getEditedMap(MyTemplatePreviewActivity.this).size() >= 30)
        {
          getAlertDialog(MyTemplatePreviewActivity.this).showTemplateLimitDialog();
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        if (MyTemplatePreviewActivity.this.hasEditedItems(true))
        {
          getAlertDialog(MyTemplatePreviewActivity.this).showTextEditPrompt();
          getAlertDialog(MyTemplatePreviewActivity.this).show();
          return;
        }
        callStartTemplateGrid(MyTemplatePreviewActivity.this);
      }
    });

    // Consumes every event and acts on UP by the panel's selected button: OK returns to preview,
    // CANCEL goes through finishScreen, KEYBOARD opens text input.
    editPanel.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "mLayoutEditText touch");
        if (event.getAction() != MotionEvent.ACTION_UP)
        {
          return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.OK)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "OKボタン押下");
          Analytics.sendScreen(getApplicationContext(), "MyTemplatePreview");
          MyTemplatePreviewActivity.this.switchToPreviewMode();
        }
        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.CANCEL)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "キャンセルボタン押下");
          MyTemplatePreviewActivity.this.finishScreen();
        }
        if (event.getAction() == MotionEvent.ACTION_UP
            && getEditTextLayout(MyTemplatePreviewActivity.this).getSelect() == EditTextPanelLayout.PanelSelection.KEYBOARD)
        {
          InstaxUtil.logDebug(getLogTag(MyTemplatePreviewActivity.this), "キーボードボタン押下");
          callOpenTextInput(MyTemplatePreviewActivity.this);
        }
        return true;
      }
    });

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        Context context = MyTemplatePreviewActivity.this;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // keyboardVisible is set before the insets are requested again, so applyInsetsPadding pads
        // by the keyboard or by the system bar.
        if (hasFocus)
        {
          // キーボード表示時の処理
          setKeyboardVisible(MyTemplatePreviewActivity.this, true);
          imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
          // キーボードクローズ時の処理
          setKeyboardVisible(MyTemplatePreviewActivity.this, false);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        // Acts only on API level 35 and above; see setEdgeToEdgePadding.
        activity.setEdgeToEdgePadding(activity.getWindow().getDecorView().getRootView());
      }
    });

    editText.addTextChangedListener(new EditTextWatcher());

    editText.setOnKeyListener(new View.OnKeyListener()
    {
      @Override
      public boolean onKey(View view, int key, KeyEvent keyEvent)
      {
        // split drops trailing empty strings, so "a\nb\n" counts as 2 lines.
        int length = getEditText(MyTemplatePreviewActivity.this).getText().toString().split("\n").length;
        // Enter closes the editor only once the text already fills every line of the part
        if (getCurrentTemplate2(MyTemplatePreviewActivity.this).getEditText().getLayout().getRowCount() != length)
        {
          return false;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_ENTER)
        {
          MyTemplatePreviewActivity.this.closeTextEditor();
          setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);
          return true;
        }
        return false;
      }
    });

    // Closes the keyboard editor and returns to text appearance mode.
    confirmButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity.this.closeTextEditor();
        setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);
      }
    });

    backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        MyTemplatePreviewActivity.this.finishScreen();
      }
    });

    // Without any change, only a user template shows the limit dialog and nothing is saved; with
    // changes the overwrite dialog opens with the current count and NONE.
    adjustButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (!MyTemplatePreviewActivity.this.hasEditedItems(true)
            && !getImageEditor(MyTemplatePreviewActivity.this).isApplied()
            && !getImageEditor(MyTemplatePreviewActivity.this).isTextModified())
        {
          if (getSelectedTemplate(MyTemplatePreviewActivity.this).getCopies()
              == PrintTemplate.TemplateType.USER_TEMPLATE.getValue())
          {
            getAlertDialog(MyTemplatePreviewActivity.this).showTemplateLimitDialog();
            getAlertDialog(MyTemplatePreviewActivity.this).show();
          }
          return;
        }
        getAlertDialog(MyTemplatePreviewActivity.this).showTemplateOverwrite(MyTemplatePreviewActivity.this.templateMap2.size(), SaveAction.NONE);
        getAlertDialog(MyTemplatePreviewActivity.this).show();
      }
    });

    // Acts only when something changed. A non-default template gets the unknown-count dialog; a
    // default one, when not locked, is saved as a new user template.
    defaultTemplateButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (MyTemplatePreviewActivity.this.hasEditedItems(true)
            || getImageEditor(MyTemplatePreviewActivity.this).isApplied()
            || getImageEditor(MyTemplatePreviewActivity.this).isTextModified())
        {
          boolean isDefaultTemplate;
          if (getSelectedTemplate(MyTemplatePreviewActivity.this).getCopies()
              == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue())
          {
            isDefaultTemplate = true;
          }
          else
          {
            isDefaultTemplate = false;
          }
          if (!isDefaultTemplate)
          {
            getAlertDialog(MyTemplatePreviewActivity.this).showUnknownCount();
            getAlertDialog(MyTemplatePreviewActivity.this).show();
            return;
          }
          if (!isProcessing(MyTemplatePreviewActivity.this))
          {
            MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
            callCanApplyTemplate(activity, isDefaultTemplate, getSelectedTemplate(activity));
            return;
          }
        }
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Touch is locked only after the processing check passes, and both branches below release it
        // once the reset has run or the confirmation dialog is shown.
        if (isProcessing(MyTemplatePreviewActivity.this))
        {
          return;
        }
        setTouchLocked(MyTemplatePreviewActivity.this, true);
        // With no frame edits, no photo change and no filter change, the template is reset in
        // place: fresh editor, stored state restored, preview reloaded and image mode selected
        // again. Otherwise the editor flag is saved and the warning dialog shown.
        if (!MyTemplatePreviewActivity.this.hasEditedItems(true)
            && !getImageEditor(MyTemplatePreviewActivity.this).isApplied()
            && (!getImageEditor(MyTemplatePreviewActivity.this).hasTypeChanged()
            || getImageEditor(MyTemplatePreviewActivity.this).getQuaternaryType() == null))
        {
          // Replaces imageEditor, so the next getImageEditor returns the new one.
          setMoveHistory(MyTemplatePreviewActivity.this, new EditState());
          getImageEditPanel(MyTemplatePreviewActivity.this).setCurrentValue(getImageEditor(MyTemplatePreviewActivity.this));
          MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
          activity.restoreTemplateState();
          MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
          getImageEditor(activity1).applyFlag();
          MyTemplatePreviewActivity.this.loadPreviewImage();
          MyTemplatePreviewActivity.this.hideAllControls();
          setCurrentTextIndex(MyTemplatePreviewActivity.this, -1);
          getImageModeButton(MyTemplatePreviewActivity.this).performClick();
          setTouchLocked(MyTemplatePreviewActivity.this, false);
          return;
        }
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        getImageEditor(activity).saveFlag();
        getAlertDialog(MyTemplatePreviewActivity.this).showTemplateBrokenLayout();
        getAlertDialog(MyTemplatePreviewActivity.this).show();
        setTouchLocked(MyTemplatePreviewActivity.this, false);
      }
    });

    // Previous frame with wrap-around: with 3 frames, index 0 becomes -1 and then 2.
    prevButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        setCurrentTextIndex(activity, getSelectedIndex(activity) - 1);
        if (getSelectedIndex(MyTemplatePreviewActivity.this) < 0)
        {
          MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
          setCurrentTextIndex(activity1, getTextParts(activity1).size() - 1);
        }
        MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
        callSelectFrame(activity1,
            (TextFrameView) getTextParts(activity1).get(getSelectedIndex(MyTemplatePreviewActivity.this)));
      }
    });

    // Next frame with wrap-around: with 3 frames, index 2 becomes 3 and then 0.
    addButton2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
        setCurrentTextIndex(activity, getSelectedIndex(activity) + 1);
        if (getSelectedIndex(MyTemplatePreviewActivity.this) == getTextParts(MyTemplatePreviewActivity.this).size())
        {
          setCurrentTextIndex(MyTemplatePreviewActivity.this, 0);
        }
        MyTemplatePreviewActivity activity1 = MyTemplatePreviewActivity.this;
        callSelectFrame(activity1,
            (TextFrameView) getTextParts(activity1).get(getSelectedIndex(MyTemplatePreviewActivity.this)));
      }
    });

    // Any touch on the hint, DOWN included, opens the keyboard editor.
    hintText2.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        callOpenTextInput(MyTemplatePreviewActivity.this);
        return false;
      }
    });

    // Shows the image edit panel and the edit title; the screen name is logged only when the mode
    // actually changes.
    imageModeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EditMode current = getMode(MyTemplatePreviewActivity.this);
        EditMode target = EditMode.IMAGE_EDIT_MODE;
        if (current != target)
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateImageEdit");
        }
        getImageModeButton(MyTemplatePreviewActivity.this).setSelected(true);
        getTextModeButton(MyTemplatePreviewActivity.this).setSelected(false);
        String value = getDisplayText(MyTemplatePreviewActivity.this);
        getTemplateTextView(MyTemplatePreviewActivity.this).setDispStrings(new String[]{value, null});
        getTemplateTextView(MyTemplatePreviewActivity.this).fitTextToWidth();
        setViewMode(MyTemplatePreviewActivity.this, target);
        getImageEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        getEditTextLayout(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        setPanelState(MyTemplatePreviewActivity.this, 0);
      }
    });

    // Selects the current frame, or the first one when none is selected, which needs at least one
    // frame in templateList.
    textModeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EditMode current = getMode(MyTemplatePreviewActivity.this);
        EditMode target = EditMode.TEXT_APPEARANCE_MODE;
        if (current != target)
        {
          Analytics.sendScreen(getApplicationContext(), "MyTemplateTextEdit");
        }
        getImageModeButton(MyTemplatePreviewActivity.this).setSelected(false);
        getTextModeButton(MyTemplatePreviewActivity.this).setSelected(true);
        setViewMode(MyTemplatePreviewActivity.this, target);
        getImageEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
        getEditTextLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);
        TextFrameView part = getCurrentTemplate2(MyTemplatePreviewActivity.this) != null
            ? getCurrentTemplate2(MyTemplatePreviewActivity.this)
            : (TextFrameView) getTextParts(MyTemplatePreviewActivity.this).get(0);
        callSelectFrame(MyTemplatePreviewActivity.this, part);
        callRefreshPreview(MyTemplatePreviewActivity.this);
        getImageEditPanel(MyTemplatePreviewActivity.this).refreshFilterButtonState();
      }
    });
  }
	/**
	 * Hides the status view whatever the argument is.
	 */
	private void hideStatusView(boolean cancellable) {
		findViewById(IdRes.statusView).setVisibility(View.INVISIBLE);
	}
	/**
	 * Stops and hides the spinner that runs on connectButton and shows the ready text.
	 */
	private void hideProgressSpinner() {
		connectButton.clearAnimation();
		connectButton.setVisibility(View.INVISIBLE);
		TextView statusText = (TextView)findViewById(IdRes.statusText);
		statusText.setText(getString(StringRes.readyText));
	}
	/**
	 * Runs the loading animation on connectButton and shows the loading text.
	 */
	private void showProgressSpinner() {
		Animation rotateAnim = AnimationUtils.loadAnimation(this, AttrResources.animation_loading);
		connectButton.startAnimation(rotateAnim);
		connectButton.setVisibility(View.VISIBLE);
		TextView statusText = (TextView)findViewById(IdRes.statusText);
		statusText.setText(getString(StringRes.loadingText));
	}
	private void createResumeData() {
		InstaxUtil.logDebug(this.logTag, "createResumeData");
		this.resumeLayout(false);
	}

	/**
	 * The discard button shows only in preview mode, with a photo, and when text or the photo
	 * changed.
	 */
	private void updateDetailVisibility() {
		if (this.mode != EditMode.PREVIEW_MODE) {
			this.cancelButton.setVisibility(View.INVISIBLE);
			return;
		}
		if (this.imageEditor.getCurrentText() == null) {
			this.cancelButton.setVisibility(View.INVISIBLE);
			return;
		}
		if (this.fromTemplate || this.imageEditor.isApplied() || this.imageEditor.isTextModified()) {
			this.cancelButton.setVisibility(View.VISIBLE);
			return;
		}
		this.cancelButton.setVisibility(View.INVISIBLE);
		return;
	}
	/**
	 * Selects one frame, clears selection on all others and records its index by equality.
	 */
	private void selectFrame(TextFrameView block) {
		Iterator<TextFrameView> it = templateList.iterator();
		int index = 0;
		for(;it.hasNext();index++) {
			TextFrameView target = it.next();
			if (block.equals(target)) {
				this.currentEditIndex = index;
			}
			target.setEnableFrame(false);
			target.setIsSelected(false);
		}
		// Previous and next are disabled when there is at most one frame.
		if (this.templateList.size() <= 1) {
			this.prevButton.setEnabled(false);
			this.nextButton.setEnabled(false);
		}
		else {
			this.prevButton.setEnabled(true);
			this.nextButton.setEnabled(true);
		}
		TextFrameView templateView = block;
		this.currentTemplate2 = templateView;
		templateView.setEnableFrame(true);
		this.currentTemplate2.setIsSelected(true);
		this.hintText2.setTextColor(Color.BLACK);
		// Shows only the first line of the block's text. The negative limit keeps empty strings, so
		// index 0 is always present.
		this.hintText2.setText(this.currentTemplate2.getEditText().getTextStyle().getFontFamily().split("\n", -1)[0]);
		// The hint numbers frames from 1, so index 0 reads "テキスト1".
		this.hintText2.setHint((new StringBuilder("テキスト")).append(this.currentEditIndex + 1).toString());
		this.hintText2.invalidate();
		// Linked decorations are handed to the panel with the frame so style changes reach them
		// too.
		this.editedItems = this.findLinkedItems(this.currentTemplate2);
		this.editPanel.bindEditItem(this.currentTemplate2, this.editedItems);
		this.imageModeButton.setSelected(false);
		this.textModeButton.setSelected(true);
		this.titleText2.setDispStrings(new String[] { this.currentDisplayText, null });
		this.titleText2.fitTextToWidth();
	}

	/**
	 * Rolls each frame and decoration back to the copy saved by commitEdits: text, geometry,
	 * offsets, sizes. Parts without a saved copy stay as they are. Afterwards no frame is selected
	 * and fromTemplate is false.
	 */
	private void applyEditedTemplates() {
		PrintTemplate.Settings editedTemplate;
		PrintTemplate.Decoration editedGeometry;
		TextFrameView blockItem2;

		Iterator<TextFrameView> it2_ = this.templateList.iterator();
		while (it2_.hasNext()) {
			blockItem2 = it2_.next();
			editedTemplate = blockItem2.getEditedTmp();
			if (editedTemplate == null) {
				continue;
			}
			// テキスト生成状態を設定して、テキスト生成および表示位置調整
			this.setTextContent(blockItem2, editedTemplate.getTextStyle().getFontFamily());
			this.applyTextGeometry(blockItem2, this.findLinkedItems(blockItem2),editedTemplate);
			this.applyLayerOffset(blockItem2, editedTemplate.getTextStyle().getFontWeight(), editedTemplate.getTextStyle().getFontSize(), editedTemplate);
			this.applyLayerSize(blockItem2, editedTemplate, editedTemplate.getSizing().getHorizontalSpacing(), editedTemplate.getSizing().getVerticalSpacing());
			blockItem2.invalidate();
		}
		Iterator<GeometryOverlayView> it2__ = this.elements.iterator();
		while (it2__.hasNext()) {
			GeometryOverlayView geometry = it2__.next();
			editedGeometry = geometry.getEditedTmpGeometry();
			if (editedGeometry == null) {
				continue;
			}
			this.applyLayerPosition(geometry,editedGeometry.getLineSpacing(),editedGeometry.getGravity(),editedGeometry);
			geometry.invalidate();
		}
		this.currentTemplate2 = null;
		this.editedItems = null;
		this.fromTemplate = false;
		return;
	}
	/**
	 * Back from loading or sending to the idle preview: print button, adjust and discard controls
	 * shown, progress hidden, header in its connected style.
	 */
	private void showPreviewLayout() {
		this.adjustLayout.setVisibility(View.VISIBLE);
		this.saveButton.setVisibility(View.VISIBLE);
		this.hideProgressSpinner();
		this.adjustButton.setVisibility(View.VISIBLE);
		this.cancelButton.setVisibility(View.VISIBLE);
		this.updateNoticeIcon();
		this.bottomLayout.setVisibility(View.INVISIBLE);
		this.editHintLayout.setVisibility(View.INVISIBLE);
		InstaxUtil.stopProgressAnimation(this.iconView2);
		this.toolbarLayout.setVisibility(View.INVISIBLE);
		this.shareButton.setVisibility(View.VISIBLE);
		this.updateNoticeIcon();
		if (this.imageIndex == InstaxUtil.ScreenId.REPRINT.value) {
			this.cancelButton2.setVisibility(View.INVISIBLE);
		}
		else {
			this.cancelButton2.setVisibility(View.VISIBLE);
		}
		this.titleText.setVisibility(View.INVISIBLE);
		this.connectedText.setVisibility(View.VISIBLE);
		Drawable lineDrawable = this.getResources().getDrawable(DrawableRes.headerBackground);
		this.topLayout.setBackgroundDrawable(lineDrawable);
		if (!InstaxUtil.isSnsScreen(this.imageIndex)) return;

		WifiControl.enableWifi(this.getApplicationContext());
		return;
	}
	/**
	 * Pushes the editor's stored transform into the photo view. With no photo path the view is
	 * emptied, otherwise the editor's filter is applied again.
	 */
	private void loadPreviewImage() {
		this.editPanel2.setCurrentValue(null);
		this.scalableView.setSrcMatrixValues(this.imageEditor.getMatrix());
		this.scalableView.setTotalMoveMent(this.imageEditor.getOffsets());
		this.scalableView.setTotalScale(this.imageEditor.getScale());
		this.scalableView.setTotalRotation(this.imageEditor.getRotation());
		this.isConnected = false;
		if (this.imageEditor.getCurrentText() == null) {
			this.scalableView.setImageBitmap(null);
			this.scalableView.setImageDrawable(null);
			this.scalableView.setFilePath(this.imageEditor.getCurrentText());
			return;
		}
		this.applyFilterToEditor(this.imageEditor.getQuaternaryType());
		return;
	}

	/**
	 * Marks the thumbnail whose id equals the given id and unmarks the rest; an id with no button,
	 * such as -1, unmarks all.
	 */
	private void selectTabById(int id) {
		int count = this.pageButtons.getChildCount();
		int index = 0;
		while (index < count) {
			View pageBtn = this.pageButtons.getChildAt(index);
			boolean selected = false;
			if (id == pageBtn.getId()) {
				selected = true;
			}
			pageBtn.setSelected(selected);
			index++;
		}
	}
	/**
	 * Drops the photo bitmaps from the view and clears the editor's pending flag.
	 */
	private void clearPreviewImage() {
		this.scalableView.setImageBitmap(null);
		this.scalableView.setOriginalBmp(null);
		System.gc();
		this.imageEditor.setPending(false);
		if (this.imageEditor.isPending() || this.imageEditor.hasTextChanged()) {
			this.hideStatusView(false);
		}
		return;
	}
	/**
	 * The thumbnail strip is hidden while no user template is stored.
	 */
	private void updateNoticeIcon() {
		if (NameCardTemplateUtil.getUserTemplateCount(this.getApplicationContext()) == 0) {
			this.toolScroll.setVisibility(View.INVISIBLE);
			return;
		}
		this.toolScroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the three dialogs built in onCreate.
	 */
	private void dismissDialogs() {
		if (this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
		if (this.filterPanel.isShowing()) {
			this.filterPanel.dismiss();
		}
		if (this.deleteDialog.isShowing()) {
			this.deleteDialog.dismiss();
		}
		return;
	}
	/**
	 * attachScalableView runs before the mode check, so adjust mode is left even when the mode
	 * does not change.
	 */
	private void switchToPreviewMode() {
		this.attachScalableView();
		if (this.mode != EditMode.TEXT_APPEARANCE_MODE && this.mode != EditMode.IMAGE_EDIT_MODE) return;

		this.setFramesVisibility(View.VISIBLE);
		this.editPanel.hideOptionPanels();
		this.editPanel.setVisibility(View.INVISIBLE);
		this.actionLayout.setVisibility(View.INVISIBLE);
		this.editPanel2.setVisibility(View.INVISIBLE);
		this.bottomPanel.setVisibility(View.VISIBLE);
		this.imageModeButton.setVisibility(View.INVISIBLE);
		this.textModeButton.setVisibility(View.INVISIBLE);
		this.updateNoticeIcon();
		// The mode is set before updateDetailVisibility and updateSaveButton, which only act in
		// preview mode.
		this.mode = EditMode.PREVIEW_MODE;
		this.updateDetailVisibility();
		this.updateSaveButton();
		this.titleText2.setDispStrings(new String[] { this.defaultDisplayText, null });
		this.titleText2.fitTextToWidth();
		if (this.templateList != null) {
			// この枠表示を無効化設定
			Iterator<TextFrameView> it2 = this.templateList.iterator();
			while (it2.hasNext()) {
				TextFrameView templateBlock = it2.next();
				templateBlock.setVisibilityFrame(View.INVISIBLE);
			}
			this.imageEditor.setMode(EditState.EditorMode.PREVIEW_MODE);
			return;
		}
		return;
	}
	/**
	 * With a film count of 0 the printer setup is reset; after a Wi-Fi setting change the phone
	 * rejoins the external network, otherwise Wi-Fi is disconnected.
	 */
	private void checkFilmExchange() {
		InstaxUtil.logDebug(this.logTag, "Judge Show FilmExchangeActivity");
		if (this.filmExchangeState.sent == 0) {
			InstaxControl.getInstance().resetInitialized();
			WifiControl2 wifiCtrl = WifiControl2.getInstance();
			if (wifiCtrl.isWifiSettingChanged()) {
				WifiControl.connectExternalNetwork(this, this.handler, false);
				return;
			}
			WifiControl.disconnectWifi(this);
		}
	}
	/**
	 * Print is enabled only when the editor has a pending photo or changed text; a visible connect
	 * spinner is stopped or restarted to match, and both branches show the loading text.
	 */
	private void updatePrintButtonState() {
		ImageView progressIcon = (ImageView)findViewById(IdRes.progressIcon);
		if (!this.imageEditor.isPending() && !this.imageEditor.hasTextChanged()) {
			progressIcon.setImageResource(DrawableRes.printIconDisabled);
			this.saveButton.setEnabled(false);
			this.connectButton.setEnabled(false);
			if (this.connectButton.getVisibility() == View.VISIBLE) {
				this.connectButton.clearAnimation();
				TextView loadingText = (TextView)findViewById(IdRes.statusText);
				loadingText.setText(this.getString(StringRes.loadingText));
			}
		} else {
			progressIcon.setImageResource(DrawableRes.printIconEnabled);
			this.saveButton.setEnabled(true);
			this.connectButton.setEnabled(true);
			if (this.connectButton.getVisibility() == View.VISIBLE) {
				Animation rotateAnim = AnimationUtils.loadAnimation(this, AttrResources.animation_loading);
				this.connectButton.startAnimation(rotateAnim);
				TextView connectedText = (TextView)findViewById(IdRes.statusText);
				connectedText.setText(this.getString(StringRes.loadingText));
			}
		}
	}
	/**
	 * Also deselects every frame; templateList must exist.
	 */
	private void setFramesVisibility(int visibility) {
		Iterator<TextFrameView> it = this.templateList.iterator();
		while (it.hasNext()) {
			TextFrameView blockView = it.next();
			blockView.setEnableFrame(false);
			blockView.setIsSelected(false);
			blockView.setVisibilityFrame(visibility);
		}
		return;
	}
	/**
	 * Copies templateMap's values into defaultTemplates and sorts them by ascending version.
	 */
	private void buildTemplateArray() {
		int index = 0;
		this.defaultTemplates = new PrintTemplate[this.templateMap.size()];
		Iterator it = this.templateMap.entrySet().iterator();
		while (it.hasNext()) {
			this.defaultTemplates[index] = (PrintTemplate) ((Map.Entry) it.next()).getValue();
			++index;
		}
		Arrays.sort(this.defaultTemplates, new IndexComparator());
		return;
	}
	/**
	 * Rebuilds the overlay layers for currentTemplate. Unlinked decorations are added first,
	 * linked ones next, text frames last, so frames are on top and receive taps. Always returns
	 * true.
	 */
	private boolean expandTemplate() {
		InstaxUtil.logDebug(this.logTag, (new StringBuilder("START 対象のテンプレートを展開する：")).append(this.currentTemplate.getVersion()).toString());
		this.adjustPanel.removeAllViews();
		this.resetTemplateList();
		System.gc();
		List decorations = this.currentTemplate.getExtras();
		List settingsList = this.currentTemplate.getItems();
		// Frames and decorations are bound at the border-enlarged size, 651+40 = 691 in the
		// initLayout example.
		int frameSize = ((int)((((float)this.paddingPx)) + ((2f * this.borderWidth))));
		this.elements = new ArrayList<GeometryOverlayView>();
		List<GeometryOverlayView> linkedElements = new ArrayList<GeometryOverlayView>();
		this.templateList = new ArrayList<TextFrameView>();
		for(Object o : settingsList) {
			PrintTemplate.Settings settings = (PrintTemplate.Settings) o;
			TextFrameView frameView = new TextFrameView(this.getApplicationContext());
			RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(this.paddingPx,this.paddingPx);
			// 13 is RelativeLayout.CENTER_IN_PARENT.
			frameParams.addRule(13);
			frameView.setLayoutParams(frameParams);
			frameView.bind(settings,frameSize,this.borderWidth);
			frameView.setOnTouchListener(new TemplateTouchListener());
			this.templateList.add(frameView);
		}
		Iterator decorationIt = decorations.iterator();
		while (decorationIt.hasNext()) {
			PrintTemplate.Decoration geometry = (PrintTemplate.Decoration) decorationIt.next();
			// テキストを貼りつけ枠を検索
			TextFrameView linkedFrame = null;
			Iterator<TextFrameView> frameIt = this.templateList.iterator();
			while(frameIt.hasNext()) {
				TextFrameView candidate = frameIt.next();
				int idIndex = 0;
				while (idIndex < candidate.getDefaultEditText().getGrid().getCells().size()) {
					// A decoration links to the first frame whose default grid lists its
					// getPadding value; with no match it is drawn on its own.
					if (geometry.getPadding() == ((Integer) candidate.getDefaultEditText().getGrid().getCells().get(idIndex)).intValue()) {
						linkedFrame = candidate;
						break;
					}
					++idIndex;
				}
				if (linkedFrame != null) break;
			}
			GeometryOverlayView overlayView = new GeometryOverlayView(this.getApplicationContext());
			RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(this.paddingPx,this.paddingPx);
			overlayParams.addRule(13);
			overlayView.setLayoutParams(overlayParams);
			overlayView.bind(geometry,frameSize,this.borderWidth,linkedFrame);
			this.elements.add(overlayView);
			if (linkedFrame == null) {
				this.adjustPanel.addView(overlayView);
				continue;
			}
			linkedElements.add(overlayView);
		}
		Iterator<GeometryOverlayView> linkedIt = linkedElements.iterator();
		while (linkedIt.hasNext()) {
			this.adjustPanel.addView(linkedIt.next());
		}
		Iterator<TextFrameView> frameViewIt = this.templateList.iterator();
		while (frameViewIt.hasNext()) {
			this.adjustPanel.addView(frameViewIt.next());
		}
		this.adjustPanel.invalidate();
		this.imageEditor.setBaseText(null);
		// A user template stores its photo path in getFooter; the editor takes it as both current
		// and base path and marks it pending.
		if (this.currentTemplate.getCopies() == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()) {
			this.imageEditor.setText(this.currentTemplate.getFooter());
			this.imageEditor.setBaseText(this.currentTemplate.getFooter());
			this.imageEditor.setPending(true);
		}
		if (this.imageEditor.isPending()) {
			// Coming back from the default grid with a pending photo keeps the photo already on
			// screen.
			if (this.lastRequestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
				this.imageEditor.setText(this.scalableView.getFilePath());
				this.imageEditor.setBaseText(this.scalableView.getFilePath());
				this.imageEditor.setPending(true);
			}
		}
		// The photo is decoded again only when not coming from the grid.
		if (this.lastRequestCode != InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
			this.requestSave();
		}
		// Reset so the next expansion behaves like a normal one.
		this.lastRequestCode = Integer.MIN_VALUE;
		InstaxUtil.logDebug(this.logTag, "END 対象のテンプレートを展開した");
		return true;
	}
	/**
	 * Starts FilmExchangeActivity.
	 */
	private void showAdScreen() {
		InstaxUtil.logDebug(this.logTag, "広告画面を表示する");
		Intent intent = new Intent(this.getApplicationContext(), FilmExchangeActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Dismisses the dialogs, clears image views and drops views, lists and maps. Several fields
	 * are null afterwards, so nothing that uses them may run later; onDestroy and cases 517, 528,
	 * 541, 1103 and 1113 call it.
	 */
	private void releaseResources() {
		InstaxUtil.logDebug(this.logTag, "finishActivity");
		InstaxUtil.dismissDialog(this.alertDialog);
		InstaxUtil.dismissDialog(this.filterPanel);
		InstaxUtil.dismissDialog(this.deleteDialog);
		InstaxUtil.dismissDialog(this.logViewDialog);
		InstaxUtil.recycleImageView(this.backButton);
		InstaxUtil.recycleImageView(this.adjustButton);
		InstaxUtil.recycleImageView(this.cancelButton);
		InstaxUtil.recycleImageView(this.editButton);
		InstaxUtil.recycleImageView(this.addButton);
		InstaxUtil.recycleImageView(this.cancelButton2);
		InstaxUtil.recycleImageView(this.confirmButton);
		InstaxUtil.recycleImageView(this.loadingImage);
		InstaxUtil.recycleImageView(this.previewImage);
		InstaxUtil.recycleImageView(this.previewImage);
		if (this.adjustPanel != null) {
			this.adjustPanel.removeAllViews();
		}
		this.adjustPanel = null;
		if (this.pageButtons != null) {
			this.pageButtons.removeAllViews();
			this.pageButtons = null;
		}
		InstaxUtil.releaseView(this.scalableView);
		this.sortedTemplates = null;
		if (this.templateList != null) {
			this.templateList.clear();
			this.templateList = null;
		}
		if (this.elements != null) {
			this.elements.clear();
			this.elements = null;
		}
		if (this.templateMap != null) {
			this.templateMap.clear();
			this.templateMap = null;
		}
		if (this.templateMap2 != null) {
			this.templateMap2.clear();
			this.templateMap2 = null;
		}
		if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
			this.previewBitmap.recycle();
			this.previewBitmap = null;
		}
		if (this.printerInfoDialog != null) {
			if (this.printerInfoDialog.isShowing()) {
				this.printerInfoDialog.dismiss();
			}
			this.printerInfoDialog = null;
		}

		System.gc();
		return;
	}
	/**
	 * Sets the editor to RESUME_MODE; with skipLayout that is all. Otherwise the preview controls
	 * come back, with the spinner instead of the print button while connected.
	 */
	private void resumeLayout(boolean skipLayout) {
		InstaxUtil.logDebug(this.logTag, "toResumeLayout");
		this.imageEditor.setMode(EditState.EditorMode.RESUME_MODE);
		if (skipLayout) {
			return;
		}
		else {
			if (this.progressDialog.isShowing()) {
				InstaxUtil.logDebug(this.logTag, "処理中ダイアログを非表示");
				this.progressDialog.dismiss();
			}
			InstaxUtil.logDebug(this.logTag, "画面表示要素を印刷再開用に変更変更");
			this.adjustLayout.setVisibility(View.VISIBLE);
			this.adjustButton.setVisibility(View.VISIBLE);
			this.cancelButton.setVisibility(View.VISIBLE);
			this.updateNoticeIcon();
			this.bottomLayout.setVisibility(View.INVISIBLE);
			this.editHintLayout.setVisibility(View.INVISIBLE);
			this.toolbarLayout.setVisibility(View.INVISIBLE);
			this.shareButton.setVisibility(View.VISIBLE);
			this.updateNoticeIcon();
			this.cancelButton2.setVisibility(View.INVISIBLE);
			if (!this.isConnectedAtStart) {
				this.saveButton.setVisibility(View.VISIBLE);
				this.hideProgressSpinner();
			}
			else {
				this.saveButton.setVisibility(View.INVISIBLE);
				this.showProgressSpinner();
				this.dirty = false;
			}
			return;
		}
	}

	// Takes the photo view out of its container and fits the mask to the container's area.
	private ScalableView attachScalableView2() {
		int outWidth = 0;
		int outHeight = 0;
		int[] outLocation = new int[]{0,0};
		ScalableView scalableView = null;
		// The photo view is the first ScalableView child. Its new view box is middleLayout's
		// window position minus one border, with side paddingPx + 2 * borderWidth: at (214, 400)
		// with 651 and 20, (194, 380) and 691.
		for(int childIndex = 0; childIndex < this.frameContainer.getChildCount(); ++childIndex) {
			View childItem = this.frameContainer.getChildAt(childIndex);
			if (childItem instanceof ScalableView) {
				scalableView = (ScalableView)childItem;
				this.middleLayout.getLocationInWindow(outLocation);
				outLocation[0] = (int)(((float)outLocation[0]) - this.borderWidth);
				outLocation[1] = (int)(((float)outLocation[1]) - this.borderWidth);
				outWidth = (int)(((float)this.paddingPx) + (2f * this.borderWidth));
				outHeight = (int)(((float)this.paddingPx) + (2f * this.borderWidth));
				break;
			}
		}
		// Requires frameContainer to hold a ScalableView child. The loop above is the only place
		// scalableView is assigned, and it is dereferenced here without a check.
		ViewParent parentItem = scalableView.getParent();
		int height = 0;
		int width = 0;
		int[] parentLocation = new int[2];
		// A FrameLayout parent is the border-enlarged frame, so its box is moved in and shrunk by
		// the border: 691 becomes 651.
		if (parentItem instanceof LinearLayout) {
			LinearLayout layoutNameCard = (LinearLayout)parentItem;
			layoutNameCard.removeView(scalableView);
			layoutNameCard.getLocationInWindow(parentLocation);
			width = layoutNameCard.getWidth();
			height = layoutNameCard.getHeight();
		} else if (parentItem instanceof FrameLayout) {
			FrameLayout layoutPhoto = (FrameLayout)parentItem;
			layoutPhoto.removeView(scalableView);
			layoutPhoto.getLocationInWindow(parentLocation);
			parentLocation[0] = (int) (((float) parentLocation[0]) + borderWidth);
			parentLocation[1] = (int) (((float) parentLocation[1]) + borderWidth);
			width = (int)(((float)layoutPhoto.getWidth()) - (2f * this.borderWidth));
			height = (int)(((float)layoutPhoto.getHeight()) - (2f * this.borderWidth));
		}
		if (maskView == null) {
			maskView = (MaskImageView)findViewById(IdRes.maskView);
		}
		int[] offset = new int[2];
		int[] maskLocation = new int[2];
		maskView.getLocationInWindow(maskLocation);
		// The mask offset keeps the window x but makes y relative to the mask.
		offset[0] = parentLocation[0];
		offset[1] = parentLocation[1] - maskLocation[1];
		maskView.applyMask(offset,width,height);
		this.setOverlayVisibility(View.VISIBLE);
		scalableView.setViewSize(outWidth,outHeight,outLocation);
		scalableView.setTouchable(true);
		return scalableView;
	}

	/**
	 * Returns the direct child with the previewContainer id, or null.
	 */
	private RelativeLayout findPreviewContainer(ViewGroup group) {
		RelativeLayout result = null;
		int index = 0;
		while (index < group.getChildCount()) {
			View child = group.getChildAt(index);
			if (child.getId() == IdRes.previewContainer) {
				result = (RelativeLayout)child;
				break;
			}
			++index;
		}
		return result;
	}
	/**
	 * editPanel2 takes a list of views; here it holds only the photo view.
	 */
	private ArrayList getTemplateViews() {
		ArrayList templates = new ArrayList();
		templates.add(scalableView);
		return templates;
	}
	public void onTextEditReady() {}
	/**
	 * Searches direct children only and returns the first ScalableView, or null.
	 */
	private ScalableView findTemplateView(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof ScalableView)
				return (ScalableView) container.getChildAt(i);

		return null;
	}

	/**
	 * Stores the log dialog.
	 */
	static void setTemplateData(MyTemplatePreviewActivity templatePreviewActivity, LogViewDialog logViewDialog) {
		templatePreviewActivity.logViewDialog = logViewDialog;
	}
	/**
	 * Stores the printer info dialog.
	 */
	static void setEditCallback(MyTemplatePreviewActivity templatePreviewActivity, PrinterInfoDialog callback) {
		templatePreviewActivity.printerInfoDialog = callback;
	}
	/**
	 * Replaces currentTemplate.
	 */
	static void setEditTextData(MyTemplatePreviewActivity templatePreviewActivity, PrintTemplate currentEditText) {
		templatePreviewActivity.currentTemplate = currentEditText;
	}
	/**
	 * Stores the template that case 1500 will switch to.
	 */
	static void setPreviousEditTextData(MyTemplatePreviewActivity templatePreviewActivity, PrintTemplate previousEditText) {
		templatePreviewActivity.pendingTemplate = previousEditText;
	}
	static void setCurrentTextIndex(MyTemplatePreviewActivity templatePreviewActivity, int index) {
		templatePreviewActivity.currentEditIndex = index;
	}
	/**
	 * Replaces imageEditor with the given state.
	 */
	static void setMoveHistory(MyTemplatePreviewActivity templatePreviewActivity, EditState moveHistory) {
		templatePreviewActivity.imageEditor = moveHistory;
	}
    /**
     * Clears the photo's moves in adjust mode and rescales it; without the photo in the adjust
     * layout nothing happens.
     */
    public void clearSelectedTemplate() {
		ScalableView view = findTemplateView(adjustModeImageLayout);
		if (view == null) return;
		view.restoreMovedValues();
		alignScalableView(true);
        editPanel2.scaleImage(view);
    }
	/**
	 * Reapplies letter spacing and offsets to the frame, then redraws the linked decorations so
	 * they follow the text.
	 */
	private void applyTextGeometry(TextFrameView templ, List<GeometryOverlayView> linkedItems, PrintTemplate.Settings editData) {
		PrintTemplate.TextStyle textStyle = editData.getTextStyle();
		textStyle.setLetterSpacing(editData.getTextStyle().getLetterSpacing());
		PrintTemplate.Offset offset = editData.getOffset();
		offset.setLeft(editData.getOffset().getLeft());
		offset.setTop(editData.getOffset().getTop());
		editData.setTextStyle(textStyle);
		templ.applyEditText(editData);
		if (linkedItems != null) {
			Iterator iterator = linkedItems.iterator();

			while (iterator.hasNext()) {
				GeometryOverlayView view = (GeometryOverlayView) iterator.next();
				view.refresh();
			}
		}
	}

	// Items whose geometry id matches one of the ids on the text's grid.
	private List findLinkedItems(TextFrameView template) {
		// A decoration is included when its padding equals the grid's rows value or its columns
		// value.
		List linkedItems = new ArrayList();
		Iterator iterator = elements.iterator();
		while (iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			if (template.getEditText().getGrid().getRows() == item.getEditGeometry().getPadding() || template.getEditText().getGrid().getColumns() == item.getEditGeometry().getPadding())
				linkedItems.add(item);
		}
		return linkedItems;
	}
	/**
	 * Writes new text into the frame and redraws its decorations; fromTemplate is set only for the
	 * selected frame and only when the text differs.
	 */
	private void setTextContent(TextFrameView previousEditText, String textContent) {
		PrintTemplate.Settings tempEditData = previousEditText.getEditText();
		if (previousEditText == currentTemplate2 && !tempEditData.getTextStyle().getFontFamily().equals(textContent))
			fromTemplate = true;
		PrintTemplate.TextStyle textStyle = tempEditData.getTextStyle();
		textStyle.setFontFamily(textContent);
		tempEditData.setTextStyle(textStyle);
		previousEditText.applyEditText(tempEditData);
		List linkedItems = findLinkedItems(previousEditText);
		Iterator iterator = linkedItems.iterator();
		while (iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			item.refresh();
		}
	}
	/**
	 * Opens the given album screen with the selection state; the result uses request code 536.
	 */
	private void launchWithState(Class target) {
		Intent intent = new Intent(this.getApplicationContext(), target);
		intent.putExtra("SelectedLists", selectedFlags);
		intent.putExtra("ScrollMovement", selectedIndex);
		intent.putExtra("GroupByDateGridPosition", groupByDateGridPosition);
		intent.putExtra("GroupByDateSelectedPosition", groupByDateSelectedPosition);
		intent.putExtra(extraKey, imageIndex);
		intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
		startActivityForResult(intent, 536);
	}
	/**
	 * With allItems true, parts are compared with the template's defaults; with false, with the
	 * copies saved by commitEdits. Returns at the first difference.
	 */
	public boolean hasEditedItems(boolean allItems) {
		Iterator iterator = templateList.iterator();

		TextFrameView template;
		while(iterator.hasNext()) {
			template = (TextFrameView) iterator.next();
			if (allItems) {
				if (template.isDefaultChanged()) {
					return true;
				}
			} else if (template.isEditedTmpChanged()) {
				return true;
			}
		}

		iterator = elements.iterator();

		while(iterator.hasNext()) {
			GeometryOverlayView item = (GeometryOverlayView) iterator.next();
			if (allItems) {
				if (item.hasGeometryChange()) {
					return true;
				}
			} else if (item.hasEditedTmpChange()) {
				return true;
			}
		}

		return false;
	}
	/**
	 * True when any movement value differs from the editor's stored offsets.
	 */
	public boolean hasMovedTemplate() {
		float[] offsets = scalableView.getTotalMoveMent();
		for (int i = 0; i < offsets.length; ++i)
			if (offsets[i] != imageEditor.getOffsets()[i])
				return true;

		return false;
	}
	/**
	 * Leaves keyboard editing and shows the text controls again; mode is left unchanged. The hint
	 * changes only when the first line is not empty; 4 is View.INVISIBLE and 0 View.VISIBLE.
	 */
	public void closeTextEditor() {
		editing = false;
		getWindow().setSoftInputMode(3);
		String text = ((TextFrameView) templateList.get(currentEditIndex)).getEditText().getTextStyle().getFontFamily();
		String[] lines = text.split("\n");
		if (lines.length > 0 && lines[0].length() > 0)
			hintText2.setText(lines[0]);
		confirmButton.setVisibility(4);
		imageModeButton.setVisibility(0);
		textModeButton.setVisibility(0);
		editPanel.setVisibility(0);
		editText.setVisibility(4);
		editText.clearFocus();
		actionLayout.setVisibility(0);
		findViewById(ResourceIdsE.editControls).setVisibility(0);
		adjustLayout.setVisibility(0);
	}

	// Shrinks to fit inside the target when the overlay is at least as large, otherwise enlarges to cover it.
	private float getFitScale(int overlayWidth, int overlayHeight, int targetWidth, int targetHeight) {
		float scale;
		// A 600x600 preview for 800x600 paper is narrower, so max(1.0, 1.333) = 1.333; 1000x1000
		// for 600x800 gives min(0.8, 0.6) = 0.6.
		if (overlayHeight < targetHeight || overlayWidth < targetWidth) {
			float heightScale = (float) targetHeight / (float) overlayHeight;
			float widthScale = (float) targetWidth / (float) overlayWidth;
			scale = Math.max(heightScale, widthScale);
		} else {
			float heightScaleFit = (float) targetHeight / (float) overlayHeight;
			float widthScaleFit = (float) targetWidth / (float) overlayWidth;
			scale = Math.min(heightScaleFit, widthScaleFit);
		}
		return scale;
	}
    // Reads the current SSID, trying again on the handler every 100 ms until one is available,
    // then starts initialization.
    private void waitForCurrentSsid() {
        apName = WifiControl2.getInstance().getCurrentSsid();
        if (apName == null) {
            handler.postDelayed(() -> waitForCurrentSsid(), 100L);
            return;
        }
        // Once the SSID is known, message 700 reads the stored password under it and starts the
        // printer setup; the polling has no limit.
        progressDialog.showProgress();
        Message nextMsg = Message.obtain();
        nextMsg.what = 700;
        handler.sendMessage(nextMsg);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every asynchronous result of this screen arrives here on the main thread. Any exception
        // is logged so one failing case does not end the activity, and returning false lets the
        // Handler run its own handleMessage as well.
        InstaxUtil.logDebug(logTag, "イベント受信 : " + String.valueOf(message.what));

        try {
            // Reused by the cases that forward a follow-up message; the others leave it unsent.
            Message handlerMsg = Message.obtain();

            switch (message.what) {
                case 101: {
                    // Image chosen from the library: drop the current preview and rebuild it
                    Analytics.logEvent(getApplicationContext(), "Menu", "Menu_Library");
                    // Resume data is created before the current drawable is detached, and case 501
                    // then decodes the image again from imageEditor.
                    createResumeData();
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (!bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        scalableView.setImageDrawable(null);
                    }
                    System.gc();
                    // Stays hidden until case 518 or the decoded image in case 542 shows it.
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.initMatrix();
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 501;
                    handler.sendMessage(nextMsg);
                    InstaxUtil.logDebug(logTag, "onItemClick (Libraryから選択)");
                    InstaxUtil.logDebug(logTag, "中断印刷データ再印刷");
                    break;
                }

                // Clears the stored Wi-Fi and printer address keys.
                case 102:
                    Analytics.logEvent(getApplicationContext(), "Menu", "Menu_Library");
                    clearSavedPreferences();
                    break;

                // Closes the dialogs and drops the pending template. arg1 1 keeps the progress
                // dialog, as cases 608 and 610 need; keep-screen-on from case 701 is cleared.
                case 500:
                    InstaxUtil.logDebug(logTag, "ダイアログ非表示");
                    dismissDialogs();
                    pendingTemplate = null;
                    if (mode == EditMode.TEXT_CHANGE_MODE) {
                        closeTextEditor();
                    }
                    if (progressDialog.isShowing() && message.arg1 != 1) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case 501: {
                    // Decode the selected image in the background
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_START] Bitmap 作成開始");
                    // A path in obj replaces the stored image path. A message without obj, such as
                    // the one from case 101, decodes whatever path imageEditor already holds.
                    Object obj = message.obj;
                    if (obj != null) {
                        imageEditor.setText(obj.toString());
                    }
                    // A pending album request cancels the decode and drops the path.
                    if (albumRequested) {
                        imageEditor.setPending(false);
                        if (imageEditor.isPending() || imageEditor.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        imageEditor.setText(null);
                        albumRequested = false;
                    } else if (imageEditor.getCurrentText() != null && imageEditor.getCurrentText().length() != 0
                            && InstaxUtil.fileExists(imageEditor.getCurrentText())) {
                        InstaxUtil.startProgressAnimation(loadingImage);
                        scalableView.setIsScaled(false);

                        // Decodes off the main thread; the result, null included, returns as
                        // message 542.
                        new AsyncTask<Integer, Void, Bitmap>() {
                            public int decodedSampleSize;
                            boolean cancelled;

                            protected Bitmap decodeBitmap(Integer... params) {
                                cancelled = false;
                                Bitmap decodedBitmap = null;
                                try {
                                    decodedSampleSize = 0;
                                    // Holds the EXIF rotation first and then the sample size from
                                    // sizes[2]; the decode bounds are canvasWidth on both sides.
                                    decodedSampleSize = InstaxUtil.getExifRotation(
                                            MyTemplatePreviewActivity.getImageEditor(MyTemplatePreviewActivity.this).getCurrentText());
                                    int[] sizes = InstaxUtil.getDecodeSize(PreviewActivity.AspectRatio.FILM_1_1,
                                            MyTemplatePreviewActivity.getImageEditor(MyTemplatePreviewActivity.this).getCurrentText(),
                                            decodedSampleSize,
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this),
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this));
                                    decodedSampleSize = sizes[2];
                                    decodedBitmap = InstaxUtil.loadThumbnail(
                                            MyTemplatePreviewActivity.getImageEditor(MyTemplatePreviewActivity.this).getCurrentText(),
                                            sizes[0], sizes[1], sizes[2],
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this),
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this));
                                } catch (Exception e) {
                                    InstaxUtil.logMessage(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                            "Bitmap作成処理で例外が発生", e, true);
                                } catch (Error e) {
                                    InstaxUtil.logMessage(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                            "Bitmap作成処理で例外が発生", e, true);
                                } finally {
                                    // An image that cannot be shown is removed when it came from the share target
                                    if (decodedBitmap == null && InstaxUtil.isSnsScreen(
                                            MyTemplatePreviewActivity.getPrintMode(MyTemplatePreviewActivity.this))) {
                                        InstaxUtil.logDebug(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                                String.format("表示できない画像を削除 : %s",
                                                        MyTemplatePreviewActivity.getImageEditor(MyTemplatePreviewActivity.this).getCurrentText()));
                                        File brokenFile = new File(
                                                MyTemplatePreviewActivity.getImageEditor(MyTemplatePreviewActivity.this).getCurrentText());
                                        if (brokenFile.exists()) {
                                            brokenFile.delete();
                                        }
                                    }
                                }
                                return decodedBitmap;
                            }

                            protected void deliverResult(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                if (!cancelled) {
                                    Message resultMsg = Message.obtain();
                                    resultMsg.what = 542;
                                    resultMsg.obj = bitmap;
                                    MyTemplatePreviewActivity.getHandler(MyTemplatePreviewActivity.this)
                                            .sendMessage(resultMsg);
                                }
                            }

                            @Override
                            protected Bitmap doInBackground(Integer... args) {
                                return decodeBitmap(args);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                deliverResult(bitmap);
                            }
                        }.execute(message.arg1, 0);
                    } else {
                        imageEditor.setPending(false);
                        if (imageEditor.isPending() || imageEditor.hasTextChanged()) {
                            hideStatusView(false);
                        }
                    }
                    break;
                }

                // Refreshes the preview layout, then checks the film count.
                case 504:
                    refreshPreviewState();
                    checkFilmExchange();
                    break;

                // Saves previewBitmap as a JPEG named by the timestamp into the model's folder,
                // and a thumbnail into the second folder. previewBitmap must still exist, as set
                // by renderEditedImage; case 709 posts this.
                case 505: {
                    InstaxUtil.logDebug(logTag, "画像保存");
                    if (InstaxUtil.isExternalStorageMounted()) {
                        Date date = new Date();
                        String fileName = String.format("%s%s",
                                new SimpleDateFormat("yyyyMMdd_HHmmss").format(date), ".jpg");
                        boolean isSP3 = PrinterSettings.isPrinterModelSp3(this);
                        String folderName;
                        String secondFolder;
                        if (isSP3) {
                            folderName = getResources().getString(StringResources.folderNameSp3);
                            secondFolder = getResources().getString(StringResources.secondFolderNameSp3);
                        } else {
                            folderName = getResources().getString(StringResources.folderName);
                            secondFolder = getResources().getString(StringResources.secondFolderName);
                        }
                        String savePath = InstaxUtil.getAppFilesDir(getApplicationContext()).getPath();
                        Bitmap bitmap = this.previewBitmap;
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        String path1 = InstaxUtil.saveBitmap(savePath, folderName, bitmap, fileName, format);
                        InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                getResources().getInteger(IntegerResources.thumbnailHeight), 0, this.previewBitmap);
                        String path2 = InstaxUtil.saveBitmap(
                                InstaxUtil.getAppFilesDir(getApplicationContext()).getPath(), secondFolder,
                                InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                        getResources().getInteger(IntegerResources.thumbnailHeight), 0,
                                        this.previewBitmap),
                                fileName, format);
                        InstaxUtil.getDbLong(getApplicationContext(), path1, path2);
                    } else {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    }
                    // Recycled even when storage is not mounted, so the next print renders again.
                    if (!this.previewBitmap.isRecycled()) {
                        this.previewBitmap.recycle();
                        this.previewBitmap = null;
                    }
                    System.gc();
                    break;
                }

                // Discards edits according to mode: preview leaves the screen; image or text
                // appearance mode restores the template's photo and frames and returns to preview;
                // text change mode restores the frame's text and stays in text appearance mode.
                case 506: {
                    InstaxUtil.logDebug(logTag, "編集情報を破棄");
                    dismissDialogs();
                    EditMode currentMode = mode;
                    if (currentMode == EditMode.PREVIEW_MODE) {
                        PhotoAlbumManager.getInstance().reset();
                        finish();
                    } else if (currentMode == EditMode.IMAGE_EDIT_MODE
                            || currentMode == EditMode.TEXT_APPEARANCE_MODE) {
                        fromTemplate = false;
                        imageEditor.setPending(false);
                        if (imageEditor.isPending() || imageEditor.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        if (!imageEditor.getCurrentText().equals(currentTemplate.getFooter())) {
                            imageEditor.setText(currentTemplate.getFooter());
                            updateNoticeIcon();
                            clearPreviewImage();
                        }
                        applyEditedTemplates();
                        switchToPreviewMode();
                    } else if (currentMode == EditMode.TEXT_CHANGE_MODE) {
                        TextFrameView frame = currentTemplate2;
                        setTextContent(frame, frame.getEditedTmp().getTextStyle().getFontFamily());
                        editText.setText(currentTemplate2.getEditedTmp().getTextStyle().getFontFamily());
                        hintText2.setText(currentTemplate2.getEditedTmp().getTextStyle().getFontFamily().split("\n", -1)[0]);
                        setFramesVisibility(0);
                        mode = EditMode.TEXT_APPEARANCE_MODE;
                    }
                    break;
                }

                // Starts the same printer request the print button sends when the network already
                // matches.
                case 511:
                    progressDialog.showProgress();
                    InstaxControl.getInstance().runMode(2);
                    disableScalableView();
                    break;

                // Shows progress and opens the access point search through 600.
                case 512: {
                    progressDialog.showProgress();
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 600;
                    handler.sendMessage(nextMsg);
                    break;
                }

                // Requests printer info through 702 only while joined to the chosen printer's
                // network; otherwise the screen returns to disconnected preview.
                case 513: {
                    if (!WifiControl2.getInstance().getSelectedSsid().equals(WifiControl2.getInstance().getCurrentSsid())) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        isConnectedAtStart = false;
                        updateConnectionStatus();
                        showPreviewLayout();
                        break;
                    }
                    printRequested = true;
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 702;
                    handler.sendMessage(nextMsg);
                    break;
                }

                // Goes through the queue to 511.
                case 514:
                    handlerMsg.what = 511;
                    handler.sendMessage(handlerMsg);
                    break;

                case 515:
                    resumeLayout(false);
                    updateConnectionStatus();
                    releaseControlParts();
                    break;

                // Clears saved network data, returns to the main screen and releases this screen's
                // resources.
                case 517: {
                    InstaxUtil.logDebug(logTag, "連続印刷画像未保存");
                    clearSavedPreferences();
                    Intent toMainIntent = new Intent(this, MainActivity.class);
                    toMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toMainIntent);
                    releaseResources();
                    break;
                }

                case 518:
                    scalableView.setVisibility(View.VISIBLE);
                    break;

                // Image download failed: indicators hidden, status view hidden through 800, error
                // shown once.
                case 526:
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    if (previewImage.getVisibility() == View.VISIBLE) {
                        previewImage.setVisibility(View.INVISIBLE);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    handlerMsg.what = 800;
                    handlerMsg.arg1 = 0;
                    handler.sendMessage(handlerMsg);
                    if (!errorDialogHelper.isDialogShowing()) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                    }
                    break;

                case 528:
                    releaseResources();
                    break;

                case 532:
                    editPanel2.refreshFilterButtonState();
                    break;

                // Scans the saved file into the media store unless the photo came from the share
                // target.
                case 540: {
                    String filePath = message.obj.toString();
                    if (InstaxUtil.isSnsScreen(imageIndex)) {
                        break;
                    }
                    InstaxUtil.scanMediaFiles(getApplicationContext(), new String[]{filePath}, null);
                    break;
                }

                case 541:
                    releaseResources();
                    break;

                case 542: {
                    // The decoded image arrived: fit it into the preview
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Bitmap 作成終了");
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        InstaxUtil.stopProgressAnimation(loadingImage);
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    Bitmap bitmap = (Bitmap) message.obj;
                    // A failed decode clears the pending flag, shows the fitting error and hides
                    // the status view.
                    if (bitmap == null) {
                        imageEditor.setPending(false);
                        if (imageEditor.isPending() || imageEditor.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Failed Create Image");
                        if (InstaxUtil.isSnsScreen(imageIndex)) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
                        }
                        handlerMsg.what = 800;
                        handlerMsg.arg1 = 0;
                        handler.sendMessage(handlerMsg);
                        break;
                    }
                    InstaxUtil.logDebug(logTag,
                            String.format("[EVENT_MAKE_BMP_FIN] ImageSize (width, height)=(%d, %d)",
                                    Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())));
                    // Successful decode: the bitmap becomes the photo and original, and its path
                    // is stored on the view.
                    cancelButton2.setVisibility(View.VISIBLE);
                    imageLoading = false;
                    scalableView.initMatrix();
                    scalableView.setImageBitmap(bitmap);
                    scalableView.invalidate();
                    scalableView.setOriginalBmp(bitmap);
                    scalableView.setFilePath(imageEditor.getCurrentText());
                    scalableView.setVisibility(View.VISIBLE);
                    View view = previewImage;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        previewImage.setVisibility(View.INVISIBLE);
                        previewImage.setImageDrawable(null);
                    }
                    // Cover fit: the larger of the two ratios makes the image fill the square side
                    // (paddingPx + 2 * borderWidth), and the overflow is cropped. For example,
                    // with side 620 and a 1240x930 bitmap, the scale is max(0.5, 0.667) = 0.667
                    // and the scaled size is 827x620.
                    float scaleFactor = Math.max((this.paddingPx + borderWidth * 2.0F) / bitmap.getWidth(),
                            (this.paddingPx + borderWidth * 2.0F) / bitmap.getHeight());
                    float tx = (this.paddingPx + borderWidth * 2.0F) / 2.0F - bitmap.getWidth() * scaleFactor / 2.0F;
                    float ty = (this.paddingPx + borderWidth * 2.0F) / 2.0F - bitmap.getHeight() * scaleFactor / 2.0F;
                    scalableView.setImageScale(tx, ty, scaleFactor, bitmap.getWidth() * scaleFactor,
                            bitmap.getHeight() * scaleFactor);
                    PointF centerPoint = new PointF();
                    centerPoint.x = (this.paddingPx + borderWidth * 2.0F) / 2.0F;
                    centerPoint.y = (this.paddingPx + borderWidth * 2.0F) / 2.0F;
                    scalableView.setImageCenterPoint(centerPoint);
                    scalableView.saveInitialValues();
                    scalableView.setViewSize((int) (this.paddingPx + borderWidth * 2.0F),
                            (int) (this.paddingPx + borderWidth * 2.0F), new int[]{0, 0});
                    // Both dimensions use canvasWidth.
                    scalableView.updateInitResolution(canvasWidth, canvasWidth);
                    // The template's stored transform is reapplied only when this is the
                    // template's own photo and edits are not being discarded.
                    if (!discardEdits && currentTemplate.getFooter().equals(imageEditor.getCurrentText())) {
                        restoreTemplateState();
                    }
                    // && binds tighter than ||: a default template always marks the photo pending,
                    // a user template only when its text was modified.
                    if (currentTemplate.getCopies() == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue()
                            || currentTemplate.getCopies() == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()
                            && imageEditor.isTextModified()) {
                        imageEditor.setPending(true);
                    }
                    if (discardEdits) {
                        loadPreviewImage();
                    }
                    InstaxUtil.logDebug(logTag, "Bitmap 作成終了");
                    updatePrintButtonState();
                    updateSaveButton();
                    updateDetailVisibility();
                    bottomPanel.setVisibility(View.VISIBLE);
                    InstaxUtil.logMemoryInfo(logTag);
                    break;
                }

                // Applies the filter when forced with arg1 1 or when the type differs from the
                // current one.
                case 550: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_SET_FILTER]");
                    FilterType filterType = (FilterType) message.obj;
                    if (message.arg1 == 1 || filterType != imageEditor.getQuaternaryType()) {
                        applyFilterToEditor(filterType);
                    }
                    break;
                }

                // The edit panel closed; DISCARD rolls the frames back before the screen returns
                // to preview.
                case 551:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_TO_PREVIEW]");
                    if ((LayoutEditPanel.ResultAction) message.obj == LayoutEditPanel.ResultAction.DISCARD) {
                        discardEdits = true;
                        applyEditedTemplates();
                        setFramesVisibility(0);
                        updateNoticeIcon();
                    }
                    Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
                    switchToPreviewMode();
                    break;

                case 553: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_CHANGED_CUSTOM_FILTER]");
                    // The seek bar's tag names the adjustment, and its maximum less twice
                    // zoomSteps is passed as the range.
                    SeekBar seekBar = (SeekBar) message.obj;
                    imageEditor.setPending(true);
                    editPanel2.setManualFilterValue(message.arg1, (EditState.ColorAdjustment) seekBar.getTag(),
                            seekBar.getMax() - EditState.zoomSteps * 2, getTemplateViews(), null);
                    break;
                }

                // Toggles adjust mode.
                case 554:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ADJUST]");
                    toggleEditMode();
                    break;

                case 555:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_SCALE]");
                    clearSelectedTemplate();
                    break;

                case 556:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ROTATE]");
                    rotateRight();
                    break;

                case 557:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_INVISIBLE_ADJUST_MASK]");
                    setOverlayVisibility(View.INVISIBLE);
                    imageEditor.setMode((EditState.EditorMode) message.obj);
                    break;

                // Shows the access point content, blocks exit and starts detection.
                case 600:
                    InstaxUtil.logDebug(logTag, "Wifi設定変更 / アクセスポイント一覧取得開始");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    this.alertDialog.showAccessPointLayout();
                    this.alertDialog.show();
                    disableScalableView();
                    WifiControl2.getInstance().startDetect();
                    break;

                case 601:
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧取得スレッド開始");
                    break;

                // One found access point with a stored password is joined directly, one unknown
                // one is offered for confirmation, and any other count, zero included, shows the
                // list.
                case 602: {
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧表示");
                    ArrayList accessPointList = (ArrayList) message.obj;
                    if (accessPointList.size() == 1) {
                        Map storedKeys = passwordPrefs.getAll();
                        savedAccessPoints = storedKeys;
                        boolean knownAccessPoint = false;
                        if (storedKeys != null && storedKeys.size() != 0) {
                            Iterator iterator = savedAccessPoints.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                if (((String) entry.getKey()).equals(accessPointList.get(0))) {
                                    knownAccessPoint = true;
                                }
                                InstaxUtil.logDebug(logTag, "登録済みアクセスポイント : " + (String) entry.getKey());
                            }
                        }
                        if (knownAccessPoint) {
                            InstaxUtil.logDebug(logTag, "接続したことがあるAPに接続 : " + (String) accessPointList.get(0));
                            this.alertDialog.connectToAccessPoint((String) accessPointList.get(0));
                            break;
                        }
                        InstaxUtil.logDebug(logTag, "アクセスポイントを1件のみ検出");
                        this.alertDialog.showConnectConfirm((String) accessPointList.get(0));
                        break;
                    }
                    this.alertDialog.showAccessPointList(accessPointList);
                    break;
                }

                // Cases 603, 605 and 607 cancel detection, selection or connection and release the
                // print locks.
                case 603:
                    InstaxUtil.logDebug(logTag, "Instax検出キャンセル(EVENT_DETECT_AP_CANCEL)");
                    WifiControl2.getInstance().cancelDetect();
                    releaseControlParts();
                    break;

                case 605:
                    InstaxUtil.logDebug(logTag, "AP選択をキャンセル(EVENT_SELECT_AP_CANCEL)");
                    releaseControlParts();
                    break;

                case 607:
                    InstaxUtil.logDebug(logTag, "Instax接続キャンセル");
                    WifiControl2.getInstance().cancelConnect();
                    releaseControlParts();
                    break;

                // Connected: the dialog closes one second later through 500 with arg1 1, and SSID
                // polling leads to 700.
                case 608: {
                    InstaxUtil.logDebug(logTag, "Instax接続完了");
                    this.alertDialog.showConnectAttempt();
                    handlerMsg.what = 500;
                    handlerMsg.arg1 = 1;
                    handler.sendMessageDelayed(handlerMsg, 1000L);
                    apName = null;
                    waitForCurrentSsid();
                    break;
                }

                // arg1 1 or 0 chooses the password input form; any other value is a connection
                // error.
                case 609: {
                    int hasPassword = message.arg1;
                    if (hasPassword == 1) {
                        this.alertDialog.showPasswordInput(true);
                        this.alertDialog.show();
                    } else if (hasPassword == 0) {
                        this.alertDialog.showPasswordInput(false);
                        this.alertDialog.show();
                    } else {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }

                // Starts printer setup with the password carried in arg1.
                case 610: {
                    InstaxUtil.logDebug(logTag, "入力したパスワードを取得");
                    progressDialog.showProgress();
                    int password = message.arg1;
                    InstaxUtil.logDebug(logTag, "instax 初期化処理開始[EVENT_CONNECT_INSTAX_FIN]");
                    InstaxControl.getInstance().setCurrentPassword(password);
                    InstaxControl.getInstance().runMode(1);
                    handlerMsg.what = 500;
                    handlerMsg.arg1 = 1;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                // Opens the password settings with request code 103; onActivityResult registers
                // the handler again and on RESULT_OK runs mode 2.
                case 611: {
                    InstaxUtil.logDebug(logTag, "設定画面を表示");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Dialog dialog = this.alertDialog;
                    if (dialog != null && dialog.isShowing()) {
                        this.alertDialog.dismiss();
                    }
                    Intent settingsIntent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                    settingsIntent.putExtra(extraKey, InstaxUtil.ScreenId.PREVIEW.value);
                    startActivityForResult(settingsIntent, 103);
                    handlerMsg.what = 500;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                case 612:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    releaseControlParts();
                    break;

                // Search timeout shows its dialog and releases the locks.
                case 630:
                case 632:
                    this.alertDialog.showPrinterSearchTimeout();
                    this.alertDialog.show();
                    releaseControlParts();
                    break;

                // Connect timeout marks the failure and cancels the print request, leaving the
                // locks as they are.
                case 631:
                case 633:
                    this.alertDialog.showConnectTimeout();
                    this.alertDialog.show();
                    connectFailed = true;
                    printRequested = false;
                    break;

                case 634:
                    if (!progressDialog.isShowing()) {
                        progressDialog.showProgress();
                    }
                    break;

                // -2 is the value read when no password is stored for apName; case 730 checks for
                // the same value.
                case 700: {
                    filmEmpty = false;
                    otherUserError = false;
                    InstaxUtil.logDebug(logTag, "instax 初期化処理開始[EVENT_INITIAL_START]");
                    int savedPassword = passwordPrefs.getInt(apName, -2);
                    InstaxControl.getInstance().setCurrentPassword(savedPassword);
                    InstaxControl.getInstance().runMode(1);
                    break;
                }

                case 701: {
                    // Printer info received: check the paper type, then send the image if a print was requested
                    Object obj = message.obj;
                    if (obj != null) {
                        filmExchangeState = (PrinterStatus) obj;
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    isConnectedAtStart = true;
                    updateConnectionStatus();
                    // This literal model name is treated as SP1.
                    String modelName = filmExchangeState.message;
                    if (modelName.equals("INSTAX-xxxx")) {
                        modelName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
                    }
                    String printerModelKey = getResources().getString(StringResources.printerModelKey);
                    String savedModelName = preferences.getString(printerModelKey, null);
                    InstaxUtil.PrinterModel[] models = InstaxUtil.PrinterModel.values();
                    InstaxUtil.PrinterModel savedModel = null;
                    for (int i = 0; i < models.length; i++) {
                        InstaxUtil.PrinterModel model = models[i];
                        if (model.getModelName().equals(savedModelName)) {
                            savedModel = model;
                        }
                    }
                    // A different model from the stored one is stored; if both models are known
                    // and their aspect ratios differ, the dialog that leads back to the main
                    // screen stops the print here.
                    if (!modelName.equals(savedModelName)) {
                        InstaxUtil.PrinterModel[] connectedModels = InstaxUtil.PrinterModel.values();
                        InstaxUtil.PrinterModel connectedModel = null;
                        for (int i = 0; i < connectedModels.length; i++) {
                            InstaxUtil.PrinterModel model = connectedModels[i];
                            if (model.getModelName().equals(modelName)) {
                                connectedModel = model;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getResources().getString(StringResources.printerModelKey), modelName);
                                editor.commit();
                                break;
                            }
                        }
                        if (savedModel != null && connectedModel.getAspectRatio() != savedModel.getAspectRatio()) {
                            this.singleButtonDialog.show();
                            break;
                        }
                    }
                    // Sends when (a print was requested and film is not empty) or (resume mode has
                    // not yet been handled).
                    if (printRequested && !filmEmpty
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE && !this.resumeHandled) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        showLoadingState();
                        InstaxUtil.logDebug(logTag, "画像送信開始");
                        renderEditedImage();
                        Analytics.logScreen(getApplicationContext(), "DataSending");
                        sendPrintAnalytics(true, true, true);
                        // The warning goes with the send only when the confirm preference is false
                        // and the model is not SP1.
                        String warningText = !preferences.getBoolean(
                                getResources().getString(StringResources.confirmPrefKey), true)
                                && !filmExchangeState.message.equals(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName())
                                ? getResources().getString(StringResources.sendWarningText)
                                : null;
                        InstaxControl.getInstance().runSendImage(3, this.previewBitmap, warningText);
                        break;
                    }
                    // No send: the connected spinner is shown instead of the print button.
                    saveButton.setVisibility(View.INVISIBLE);
                    connectButton.setVisibility(View.VISIBLE);
                    updatePrintButtonState();
                    Animation animation = AnimationUtils.loadAnimation(this, AttrResources.spinnerAnimation);
                    this.connectButton.startAnimation(animation);
                    break;
                }

                // Clears the error flags and asks the printer for its info with progress shown.
                case 702:
                    filmEmpty = false;
                    otherUserError = false;
                    InstaxUtil.logDebug(logTag, "instaxInfo 取得開始");
                    InstaxControl.getInstance().runMode(2);
                    progressDialog.showProgress();
                    break;

                case 703:
                    otherUserError = false;
                    filmEmpty = false;
                    filmExchangeState = (PrinterStatus) message.obj;
                    // A finished print ends the round with the end dialog; a cancel request
                    // returns to the resume layout.
                    if (this.printFinished) {
                        InstaxControl.getInstance().runMode(10);
                        this.alertDialog.showPrintEnd();
                        this.alertDialog.show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    if (cancelRequested) {
                        resumeLayout(false);
                        updateConnectionStatus();
                        releaseControlParts();
                        break;
                    }
                    this.printFinished = false;
                    // This message carries no obj, so the 701 case keeps the filmExchangeState just
                    // assigned here rather than overwriting it.
                    handlerMsg.what = 701;
                    handler.sendMessage(handlerMsg);
                    break;

                // A successful send start closes the progress dialog; any other result is handled
                // as a send failure by 736.
                case 704: {
                    PrintEvent event = (PrintEvent) message.obj;
                    if (event.state == PrintEvent.PrintState.ST_IDLE && event.result == PrintEvent.PrintResult.RET_OK) {
                        Analytics.logScreen(getApplicationContext(), "DataSending");
                        InstaxUtil.logDebug(logTag, "画像送信スレッド起動");
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    handlerMsg.what = 736;
                    handlerMsg.obj = event;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                // Send done: the hint changes to printing, progress restarts at 0 and printing
                // begins.
                case 705:
                    InstaxUtil.logDebug(logTag, "画像送信終了");
                    editHintLayout.setVisibility(View.INVISIBLE);
                    InstaxUtil.stopProgressAnimation(iconView2);
                    loadingProgress.setProgress(0);
                    this.hintText.setText(StringResources.printingText);
                    this.toolbarLayout.setVisibility(View.VISIBLE);
                    Analytics.logScreen(getApplicationContext(), "Printing");
                    InstaxUtil.logDebug(logTag, "画像印刷開始");
                    InstaxControl.getInstance().runMode(4);
                    break;

                case 708: {
                    InstaxUtil.logDebug(logTag, "画像印刷スレッド起動");
                    PrintEvent event = (PrintEvent) message.obj;
                    if (event.state == PrintEvent.PrintState.ST_IDLE && event.result == PrintEvent.PrintResult.RET_OK) {
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;
                }

                // 505 is queued first to save the printed image, then the printer prefs are
                // written and progress reaches 100 on success.
                case 709: {
                    // Printing finished: save the printed image
                    handlerMsg.what = 505;
                    handlerMsg.arg1 = 0;
                    handlerMsg.obj = null;
                    handler.sendMessage(handlerMsg);
                    InstaxUtil.logDebug(logTag, "画像印刷終了");
                    savePrinterPrefs();
                    this.printFinished = true;
                    if (((PrintEvent) message.obj).result == PrintEvent.PrintResult.RET_OK) {
                        loadingProgress.setProgress(100);
                    }
                    int currentPrintMode = imageIndex;
                    if (currentPrintMode != InstaxUtil.ScreenId.REPRINT.value && currentPrintMode != Integer.MIN_VALUE) {
                        InstaxUtil.isSnsScreen(currentPrintMode);
                    }
                    Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
                    this.alertDialog.showPrintEnd();
                    InstaxControl.getInstance().runMode(2);
                    break;
                }

                case 713:
                case 741:
                    releaseControlParts();
                    break;

                // Progress percent comes as text in obj.
                case 714:
                    if (InstaxControl.getInstance().isPrinting()) {
                        int progress = Integer.parseInt(message.obj.toString());
                        loadingProgress.setProgress(progress);
                        InstaxUtil.logDebug(logTag, "画像印刷進捗率 : " + String.valueOf(progress) + "%");
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;

                // Setup error. With no stored password (-2) the password form is offered; with
                // one, an authorization error. "Other user" counts only during a print request.
                // The screen ends disconnected.
                case 730: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + event.result);
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (message.arg1 == 745) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                    } else {
                        PrintEvent.PrintResult errorCode = event.result;
                        if (errorCode == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            // No stored password yet: ask for one
                            if (passwordPrefs.getInt(apName, -2) == -2) {
                                int hasPassword = message.arg1;
                                if (hasPassword == 1) {
                                    this.alertDialog.showPasswordInput(true);
                                    this.alertDialog.show();
                                } else if (hasPassword == 0) {
                                    this.alertDialog.showPasswordInput(false);
                                    this.alertDialog.show();
                                } else {
                                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                                }
                            } else {
                                errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                            }
                        } else if (errorCode == PrintEvent.PrintResult.E_OTHER_USED && printRequested) {
                            errorDialogHelper.showError(event);
                            otherUserError = true;
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        }
                    }
                    isConnectedAtStart = false;
                    showPreviewLayout();
                    updateConnectionStatus();
                    break;
                }

                // Battery (arg1 1) or film empty during setup; the header stays connected but
                // printing is off.
                case 731: {
                    filmExchangeState = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    PrintEvent emptyEvent = new PrintEvent();
                    if (message.arg1 == 1) {
                        InstaxUtil.logDebug(logTag, "バッテリー切れ");
                        emptyEvent.result = PrintEvent.PrintResult.E_BATTERY_EMPTY;
                        errorDialogHelper.showError(emptyEvent);
                    } else {
                        InstaxUtil.logDebug(logTag, "フィルム切れ");
                        emptyEvent.result = PrintEvent.PrintResult.E_FILM_EMPTY;
                        errorDialogHelper.showError(emptyEvent);
                    }
                    isConnectedAtStart = true;
                    saveButton.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    connectedText.setVisibility(View.VISIBLE);
                    topLayout.setBackgroundColor(getResources().getColor(ColorResources.disconnectedColor));
                    updatePrintButtonState();
                    updateConnectionStatus();
                    break;
                }

                // arg1 745 restores the preview controls; arg2 1 then also takes the status from
                // obj.
                case 732: {
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (message.arg1 == 745) {
                        InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR(Retry Error)");
                        if (message.arg2 == 1) {
                            errorDialogHelper.showSendFailDialog(StringResources.printErrorMessage);
                            filmExchangeState = (PrinterStatus) message.obj;
                            updateConnectionStatus();
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                        }
                        adjustLayout.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        updateNoticeIcon();
                        bottomLayout.setVisibility(View.INVISIBLE);
                        this.toolbarLayout.setVisibility(View.INVISIBLE);
                        this.addButton.setVisibility(View.VISIBLE);
                        cancelButton2.setVisibility(View.VISIBLE);
                        InstaxUtil.isSnsScreen(imageIndex);
                        editHintLayout.setVisibility(View.INVISIBLE);
                        InstaxUtil.stopProgressAnimation(iconView2);
                        saveButton.setVisibility(View.INVISIBLE);
                        updatePrintButtonState();
                        break;
                    }
                    // Without 745, obj is a PrintEvent; other-user, password and cover errors keep
                    // the link, other errors disconnect only if connected.
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR , ErrCode : " + event.result);
                    PrintEvent.PrintResult errorCode = event.result;
                    if (errorCode == PrintEvent.PrintResult.E_OTHER_USED && printRequested) {
                        errorDialogHelper.showError(event);
                        otherUserError = true;
                        break;
                    }
                    if (errorCode == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    if (errorCode == PrintEvent.PrintResult.E_COVER_OPEN) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_COVER_OPEN_ERROR);
                        break;
                    }
                    if (isConnectedAtStart) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        isConnectedAtStart = false;
                        InstaxControl.getInstance().resetInitialized();
                        showPreviewLayout();
                        updateConnectionStatus();
                        break;
                    }
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    break;
                }

                // Empty film or battery is reported only during a print request, but the
                // film-empty flag is always set.
                case 733:
                    filmExchangeState = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent emptyEvent = new PrintEvent();
                        if (message.arg1 == 1) {
                            InstaxUtil.logDebug(logTag, "バッテリー切れ");
                            emptyEvent.result = PrintEvent.PrintResult.E_BATTERY_EMPTY;
                        } else {
                            InstaxUtil.logDebug(logTag, "フィルム切れ");
                            emptyEvent.result = PrintEvent.PrintResult.E_FILM_EMPTY;
                        }
                        errorDialogHelper.showError(emptyEvent);
                    }
                    filmEmpty = true;
                    isConnectedAtStart = true;
                    saveButton.setVisibility(View.INVISIBLE);
                    updatePrintButtonState();
                    updateConnectionStatus();
                    break;

                // A password mismatch during a print request is an authorization error; otherwise
                // the screen disconnects.
                case 734:
                    filmExchangeState = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_UNMATCH_PASS");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    isConnectedAtStart = false;
                    showPreviewLayout();
                    updateConnectionStatus();
                    break;

                // Cover open: the message appears only during a print request, the connection
                // stays.
                case 735:
                    filmExchangeState = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_COVER_OPEN");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent coverEvent = new PrintEvent();
                        InstaxUtil.logDebug(logTag, "カバーオープン");
                        coverEvent.result = PrintEvent.PrintResult.E_COVER_OPEN;
                        errorDialogHelper.showError(coverEvent);
                    }
                    isConnectedAtStart = true;
                    saveButton.setVisibility(View.INVISIBLE);
                    editHintLayout.setVisibility(View.INVISIBLE);
                    updatePrintButtonState();
                    updateConnectionStatus();
                    break;

                case 736: {
                    // Sending the image failed
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "画像送信失敗 : " + event.result);
                    Bitmap bitmap = this.previewBitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        this.previewBitmap.recycle();
                        this.previewBitmap = null;
                        System.gc();
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // Codes in this first set show a send-failure dialog and keep the connected
                    // layout; the second set restarts setup with retry pending; any other code
                    // shows the retry error and disconnects.
                    PrintEvent.PrintResult errorCode = event.result;
                    if (errorCode != PrintEvent.PrintResult.E_MAKE_SOCKET
                            && errorCode != PrintEvent.PrintResult.E_RCV_TIMEOUT
                            && errorCode != PrintEvent.PrintResult.E_RCV_FRAME
                            && errorCode != PrintEvent.PrintResult.E_FILM_EMPTY
                            && errorCode != PrintEvent.PrintResult.E_BATTERY_EMPTY
                            && errorCode != PrintEvent.PrintResult.E_IMAGE_SIZE_OVER
                            && errorCode != PrintEvent.PrintResult.E_NOT_IMAGE_DATA
                            && errorCode != PrintEvent.PrintResult.E_OTHER_USED
                            && errorCode != PrintEvent.PrintResult.E_PRINTING
                            && errorCode != PrintEvent.PrintResult.E_EJECTING
                            && errorCode != PrintEvent.PrintResult.E_NOT_SUPPORTED
                            && errorCode != PrintEvent.PrintResult.E_NOT_FIRMWARE_DATA
                            && errorCode != PrintEvent.PrintResult.E_FWUPDATE_FAIL
                            && errorCode != PrintEvent.PrintResult.E_SND_TIMEOUT) {
                        if (errorCode != PrintEvent.PrintResult.E_NOT_FOUND
                                && errorCode != PrintEvent.PrintResult.E_CONNECT
                                && errorCode != PrintEvent.PrintResult.E_COVER_OPEN
                                && errorCode != PrintEvent.PrintResult.E_TESTING
                                && errorCode != PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                            showPreviewLayout();
                            isConnectedAtStart = false;
                            updateConnectionStatus();
                            break;
                        }
                        // Connection-level error: initialize again and retry
                        int savedPassword = passwordPrefs.getInt(apName, -2);
                        InstaxControl.getInstance().setRetryPending(true);
                        InstaxControl.getInstance().setCurrentPassword(savedPassword);
                        InstaxControl.getInstance().runMode(1);
                        break;
                    }
                    if (errorCode == PrintEvent.PrintResult.E_OTHER_USED) {
                        errorDialogHelper.showError(event);
                        otherUserError = true;
                    } else if (errorCode == PrintEvent.PrintResult.E_BATTERY_EMPTY) {
                        errorDialogHelper.showSendFailDialog(StringResources.batteryEmptyMessage);
                    } else {
                        errorDialogHelper.showSendFailDialog(StringResources.printErrorMessage);
                    }
                    adjustLayout.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    connectedText.setVisibility(View.VISIBLE);
                    topLayout.setBackgroundColor(getResources().getColor(ColorResources.disconnectedColor));
                    updatePrintButtonState();
                    cancelButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    updateNoticeIcon();
                    bottomLayout.setVisibility(View.INVISIBLE);
                    editHintLayout.setVisibility(View.VISIBLE);
                    InstaxUtil.startProgressAnimation(iconView2);
                    this.toolbarLayout.setVisibility(View.INVISIBLE);
                    this.addButton.setVisibility(View.VISIBLE);
                    cancelButton2.setVisibility(View.VISIBLE);
                    updateNoticeIcon();
                    if (InstaxUtil.isSnsScreen(imageIndex)) {
                        WifiControl.enableWifi(getApplicationContext());
                    }
                    scalableView.setTouchable(false);
                    break;
                }

                // Print failed: the round ends, prefs are saved, and only an empty battery gets
                // its own message.
                case 737: {
                    InstaxUtil.logDebug(logTag, "EVENT_PRNT_IMAGE_ERROR");
                    isConnectedAtStart = false;
                    this.printFinished = true;
                    savePrinterPrefs();
                    showPreviewLayout();
                    updateConnectionStatus();
                    PrintEvent event = (PrintEvent) message.obj;
                    if (event.result != PrintEvent.PrintResult.E_BATTERY_EMPTY) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_PRINT_ERROR);
                        break;
                    }
                    errorDialogHelper.showError(event);
                    break;
                }

                case 738:
                    InstaxUtil.logDebug(logTag, "EVENT_SEND_IMAGE_CANCEL_ERROR");
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CANCEL_ERROR);
                    break;

                case 739:
                    releaseControlParts();
                    break;

                case 740:
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FUNCTION_VERSION_UNMATCH_ERROR);
                    break;

                // The password is stored under apName once the printer accepts it, then mode 15
                // runs.
                case 744: {
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_FUNCTION_VER_SUCCESS]");
                    SharedPreferences.Editor editor = passwordPrefs.edit();
                    editor.putInt(apName, InstaxControl.getInstance().getCurrentPassword());
                    editor.commit();
                    InstaxControl.getInstance().runMode(15);
                    break;
                }

                // Opens the firmware screen with the current version and model; the result uses
                // request code 543.
                case 757: {
                    InstaxUtil.logDebug(logTag, "[EVENT_FW_UPDATE]");
                    PrinterStatus fwStatus = (PrinterStatus) message.obj;
                    Intent fwUpdateIntent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                    fwUpdateIntent.putExtra(getResources().getString(StringResources.firmwareExtraKey),
                            InstaxUtil.ScreenId.PREVIEW.value);
                    fwUpdateIntent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(),
                            fwStatus.paperCount);
                    fwUpdateIntent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey(),
                            filmExchangeState.message);
                    startActivityForResult(fwUpdateIntent, 543);
                    break;
                }

                case 800:
                    hideStatusView(message.arg1 == 1);
                    break;

                // End of a printer session: unless film, other-user, loading, print or resume work
                // is pending, the screen returns to disconnected preview; every flag is then
                // cleared.
                case 1101:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!filmEmpty && !otherUserError && !imageLoading && !printRequested
                            && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        showPreviewLayout();
                        isConnectedAtStart = false;
                        updateConnectionStatus();
                    }
                    releaseControlParts();
                    imageLoading = false;
                    printRequested = false;
                    otherUserError = false;
                    filmEmpty = false;
                    resumeRequested = false;
                    break;

                // Unless albumIndex is Integer.MIN_VALUE, Wi-Fi is enabled; a false return opens
                // PhotoSNSAlbumActivity and a true one shows the network error. With
                // Integer.MIN_VALUE FilmExchangeActivity starts.
                case 1102:
                    isConnectedAtStart = false;
                    this.currentFileName = null;
                    if (albumIndex != Integer.MIN_VALUE) {
                        if (!WifiControl.enableWifi(getApplicationContext())) {
                            launchWithState(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    showAdScreen();
                    break;

                case 1103:
                    // arg1 1 shows a network error when enableWifi returns true for a share-target
                    // photo, otherwise releases resources; other values act as 1102 does.
                    if (message.arg1 == 1) {
                        if (InstaxUtil.isSnsScreen(imageIndex)
                                && WifiControl.enableWifi(getApplicationContext())) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR2);
                            break;
                        }
                        releaseResources();
                        break;
                    }
                    isConnectedAtStart = false;
                    this.currentFileName = null;
                    if (albumIndex != Integer.MIN_VALUE) {
                        if (!WifiControl.enableWifi(getApplicationContext())) {
                            launchWithState(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    showAdScreen();
                    break;

                case 1104:
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_PASSWORD_ENABLE]");
                    break;

                // Sets RESULT_CANCELED with IsForceClose before releasing resources.
                case 1113: {
                    Intent closeIntent = new Intent();
                    closeIntent.putExtra("IsForceClose", true);
                    setResult(RESULT_CANCELED, closeIntent);
                    releaseResources();
                    break;
                }

                // Colour and text panel changes with the two values in arg1 and arg2.
                case 1117:
                    updateColorInfo((ColorPickerView.ColorTarget) message.obj, message.arg1, message.arg2);
                    break;

                case 1118: {
                    FontFormatPanelLayout.TextAlignment align = (FontFormatPanelLayout.TextAlignment) message.obj;
                    updateTextInfo(message.arg1, align.getVerticalAlign().ordinal(),
                            align.getHorizontalAlign().ordinal());
                    break;
                }

                // Switches to the pending template, or selects id -1 (no thumbnail) while the
                // album request is open, then starts from a fresh editor.
                case 1500: {
                    InstaxUtil.logDebug(logTag, "プレビュー画面でマイテンプレートを変更する");
                    dismissDialogs();
                    PrintTemplate template = pendingTemplate;
                    if (template != null) {
                        currentTemplate = template;
                    }
                    pendingTemplate = null;
                    selectTemplate(albumRequested ? -1 : currentTemplate.getVersion());
                    applyEditedTemplates();
                    imageEditor = new EditState();
                    editPanel2.setCurrentValue(imageEditor);
                    loadPreviewImage();
                    hideAllControls();
                    if (albumRequested) {
                        addButton.performClick();
                    }
                    break;
                }

                // Discard confirmed in preview: frames and editor reset.
                case 1501:
                    InstaxUtil.logDebug(logTag, "プレビュー画面(編集あり)で、破棄確認→破棄が押下された");
                    dismissDialogs();
                    applyEditedTemplates();
                    imageEditor = new EditState();
                    editPanel2.setCurrentValue(imageEditor);
                    loadPreviewImage();
                    hideAllControls();
                    break;

                // Deletes the current user template; the newest remaining one is selected, or
                // defaultTemplates[0] becomes current without being expanded here.
                case 1502: {
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート削除確認で、削除確認→削除が押下された");
                    dismissDialogs();
                    NameCardTemplateUtil.deleteUserTemplate(getApplicationContext(), currentTemplate.getVersion());
                    templateMap2 = NameCardTemplateUtil.createUserTemplatesMap(getApplicationContext());
                    updateNoticeIcon();
                    buildThumbnails();
                    currentTemplate = defaultTemplates[0];
                    PrintTemplate[] templates = sortedTemplates;
                    if (templates.length != 0) {
                        currentTemplate = templates[0];
                        selectTemplate(currentTemplate.getVersion());
                    }
                    imageEditor = new EditState();
                    editPanel2.setCurrentValue(imageEditor);
                    loadPreviewImage();
                    hideAllControls();
                    break;
                }

                // Overwrites the current user template.
                case 1503:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート上書き保存");
                    dismissDialogs();
                    saveTemplate(false, currentTemplate);
                    break;

                // Saves as new unless the limit dialog was shown.
                case 1504:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート新規保存");
                    dismissDialogs();
                    if (showTemplateLimitDialog()) {
                        break;
                    }
                    saveTemplate(true, currentTemplate);
                    break;

                case 1505:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート数オーバーメッセージ");
                    dismissDialogs();
                    break;

                // After the limit warning, either opens the album or enters image edit mode.
                case 1506:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバーで編集：開始");
                    dismissDialogs();
                    if (openAlbumAfterLimit) {
                        openPhotoAlbum();
                        openAlbumAfterLimit = false;
                        break;
                    }
                    enterImageEditMode();
                    break;

                case 1507:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバー編集：戻る");
                    dismissDialogs();
                    openAlbumAfterLimit = false;
                    break;

                // Opens the grid unless text changes exist, in which case the unknown-count dialog
                // asks first.
                case 1508:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバーでデフォルトテンプレート一覧：継続");
                    dismissDialogs();
                    if (fromTemplate) {
                        filterPanel.showUnknownCount();
                        filterPanel.show();
                        break;
                    }
                    startTemplateGrid();
                    break;

                // Drops the text edits, then opens the grid.
                case 1509:
                    InstaxUtil.logDebug(logTag, "テキスト編集状態で、デフォルトテンプレート一覧を開く：継続");
                    dismissDialogs();
                    applyEditedTemplates();
                    updateDetailVisibility();
                    startTemplateGrid();
                    break;

                case 1511:
                    dismissDialogs();
                    albumRequested = false;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            InstaxUtil.logMessage(logTag, "handleMessage() [Exception 発生]", ex, true);
        }
        return false;
    }
	
	/**
	 * Removes the stored Wi-Fi and printer address keys; commit writes synchronously.
	 */
	public void clearSavedPreferences() {
		SharedPreferences.Editor edit	= appPrefs.edit();
		edit.remove(getString(StringResources.WIFI_AP_NAME_KEY));
		edit.remove(getString(StringResources.WIFI_AP_PASSWORD_KEY));
		edit.remove(getString(StringResources.WIFI_IP_KEY));
		edit.remove(getString(StringResources.WIFI_PORT_KEY));
		edit.remove(getString(StringResources.INSTAX_IP_KEY));
		edit.remove(getString(StringResources.INSTAX_PORT_KEY));
		edit.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		InstaxUtil.logDebug(logTag, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// テンプレートリストからの戻り
		if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value && resultCode == RESULT_OK) {
			// 結果がKEY_EVENTの場合は終了とする
			if(data != null) {
				// A back key in the template list's result closes this screen as well.
				int key = data.getIntExtra(Intent.EXTRA_KEY_EVENT, -1);
				if(key == KeyEvent.KEYCODE_BACK) {
					finish();
					return;
				}
			}
		}
		
		// Without data the album lock is released and, with no photo, the screen returns to
		// preview.
		if(data == null) {
			// 画像編集を行っていた場合
			if(isImageEdited == true) {
				// 編集中を戻す
				isImageEdited = false;
			}
			
			// 編集中の画像が無い場合はプレビューモードへ
			if(imageEditor.getCurrentText() == null) {
				switchToPreviewMode();
				return;
			}
		}
		else {
			//　写真選択画面からの戻り
			if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE.value) {
				// 編集中フラグを初期化
				isImageEdited	= false;
				
				// imageIndex and albumIndex both take the source screen id.
				imageIndex = albumIndex = data.getIntExtra(getResources().getString(StringResources.KEY_SELECTED_FROM), InstaxUtil.ScreenId.MY_TEMPLATE.value);
				groupByDateGridPosition = data.getIntExtra("GroupByDateGridPosition", -1);
				
				// 選択された写真を表示
				if(InstaxUtil.isSnsScreen(albumIndex) == false) {
					imageEditor.setText(data.getStringExtra(getResources().getString(StringResources.KEY_DOWNLOADING_PHOTO)));
					// Local paths are decoded through 501; share-target photos are loaded by
					// PhotoAlbumManager, which reports to the shared handler.
					this.requestSave();
				}
				else {
					// 写真のIndexを取得
					int photoIndex = data.getIntExtra(getApplicationContext().getResources().getString(StringResources.KEY_SELECTED_PHOTO_POSITION_ALBUM), -1);
					// 対象写真を読み込む
					PhotoAlbumManager.getInstance().loadPhoto(getApplicationContext(), handler, photoIndex, false);
				}
				
				// The panel's edits are reset and the photo counts as changed.
				editPanel2.resetEdits();
				// 画像変更済みのステータス
				imageEditor.setApplied(true);
			}
			
			// リストから選択された場合
			if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
				// リストから取得したものを表示
				currentTemplate	= (PrintTemplate) templateMap.get(data.getIntExtra(getResources().getString(StringResources.KEY_SELECTED_TEMPLATE_POSITION), 1));
				// リストから選択されたことを示す
				lastRequestCode	= InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value;
				// lastRequestCode is set before expandTemplate, which keeps the photo and then
				// resets it.
				if(imageEditor.isPending()) {
					imageEditor.setApplied(true);
				}
				
				// テンプレートの表示設定
				this.expandTemplate();

				hideAllControls();

				// ページボタンの選択を解除
				for(int i = 0; i < pageButtons.getChildCount(); i++) {
					View view = pageButtons.getChildAt(i);
					view.setSelected(false);
				}
			}
			
			// Back from password settings: the handler is registered again and RESULT_OK asks the
			// printer for its info.
			if(requestCode == 103) {
				// handlerを登録
				InstaxControl.getInstance().setHandler(handler);
				if(resultCode == Activity.RESULT_OK) {
					InstaxControl.getInstance().runMode(2);
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutResources.screen_my_template_preview);
		
		// Labels used for the title in the different modes.
		defaultDisplayText	= this.getResources().getString(StringResources.TEMPLATE_PLEASE_EDIT_TEXT);
		buttonLabel			= this.getResources().getString(StringResources.LABEL_EDIT);
		currentDisplayText	= this.getResources().getString(StringResources.INSTAX_TEMPLATE_SAVE_DETAIL);
		extraKey			= this.getResources().getString(StringResources.KEY_SELECTED_FROM);
		this.strings		= this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_STRING_TAB0);
		this.colors			= this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_STRING_TAB1);
		
		appPrefs		= getSharedPreferences(this.getResources().getString(StringResources.SHARED_PREF_KEY_USER_PREF), MODE_PRIVATE);
		preferences		= getSharedPreferences(this.getResources().getString(StringResources.CAMERA_UTILITY_OUTPUT_FOLDER_NAME), MODE_PRIVATE);
		passwordPrefs	= getSharedPreferences(this.getResources().getString(StringResources.passwordPrefName), MODE_PRIVATE);
		
		this.watchKeyboardVisibility();
		
		// Default printer password from resources.
		InstaxControl.getInstance().setDefaultPassword(getResources().getInteger(IntegerResources.DEFAULT_PASSWORD));
		// App共通IPアドレス
		String ipAddress			= this.getResources().getString(StringResources.INSTAX_DEFAULT_IP);
		String wifiIp = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_IP_ADDRESS),
				null);
		// A stored, non-empty IP replaces the default.
		if (wifiIp != null && wifiIp.equals("")==false) {
			ipAddress=wifiIp;
		}
		// App共通ポート番号
		int port			= this.getResources().getInteger(IntegerResources.DEFAULT_PORT);
		String wifiPort = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_PORT),
				null);
		if (wifiPort != null && wifiPort.equals("")==false) {
			// A stored port must be numeric, or parseInt throws.
			port = Integer.parseInt(wifiPort);
		}
		String apWord = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_AP_KEY_WORD),
				null);
		// Without a stored keyword the resource filter is used.
		if (apWord == null) {
			apWord = getResources().getString(StringResources.WIFI_INSTAX_FILTER);
		}
		
		// 画像変換サイズを設定
		int[] array = this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_IMG_SIZE);
		// Needed by initLayout further down.
		this.canvasWidth	= array[0];
		this.canvasHeight	= array[1];
		
		// Wi-Fi初期化
		WifiControl.initWifiControl(this, handler = new Handler(this));
		
		// Default status so the header code can read fields before any printer answers.
		filmExchangeState = new PrinterStatus();
		
		// handlerを登録
		InstaxControl.getInstance().setHandler(handler);
		InstaxControl.getInstance().setContext(getApplicationContext());
		
		// 接続先IPアドレスを書き込み
		InstaxControl.getInstance().setTarget(ipAddress, port);
		InstaxControl.getInstance().setTimeout(getResources().getString(StringResources.INSTAX_BACKGROUND_SEARCH_TIME));
		
		this.activity = this;
		
		// AlertDialogを作成
		this.alertDialog	= new InstaxControlDialog(this);
		alertDialog.buildViews(handler);
		
		// ProgressDialogを作成
		this.progressDialog = new ProgressDialog2(this);
		
		layoutState = new SingleButtonDialog(this);
		layoutState.setMessage(getResources().getString(StringResources.MES_PERMISSION_ERROR_STORAGE_AFTER));
		layoutState.setCancelable(false);
		
		layoutState.setButtonListener(new TemplateActionListener(this));
		
		// A printer with another paper shape than the saved model: back to the main menu
		singleButtonDialog = new SingleButtonDialog(this);
		singleButtonDialog.setMessage(getResources().getString(StringResources.msg_setting_dialog));
		singleButtonDialog.setCancelable(false);
		singleButtonDialog.setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singleButtonDialog.dismiss();
				startMainActivity();
			}
		});
		
		this.filterPanel	= new InstaxControlDialog(this);
		filterPanel.buildViews(handler);
		
		this.deleteDialog	= new InstaxControlDialog(this);
		deleteDialog.buildViews(handler);
		
		// These views must exist before initLayout and setupListeners run.
		dividerView		= (View) findViewById(IdResources.horizontal_line_8);
		bottomDivider	= (View) findViewById(IdResources.horizontal_line_10);
		
		contentLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout_3);
		backButton		= (ImageButton) findViewById(IdResources.toolbar_button_back);
		titleText2		= (FontFitWithWidthTextView) findViewById(IdResources.toolbar_title);
		
		bottomBar2		= (RelativeLayout) findViewById(IdResources.bottom_bar_2);
		middleLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout_2);
		previewImage	= (ImageView) findViewById(IdResources.my_theme_preview_image);
		adjustButton	= (ImageButton) findViewById(IdResources.image_preview_image_adjust_button);
		cancelButton	= (ImageButton) findViewById(IdResources.my_theme_preview_adjust_button);
		previewLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout);
		adjustPanel		= (RelativeLayout) findViewById(IdResources.image_effect_preview_tab_rlayout);
		bottomBar3		= (LinearLayout) findViewById(IdResources.example_changer_image_edit_button_layout2);
		nextButton		= (ImageButton) findViewById(IdResources.example_changer_scroll_right_button);
		toolScroll		= (HorizontalScrollView) findViewById(IdResources.my_template_page_scroll);
		pageButtons		= (LinearLayout) findViewById(IdResources.my_template_page_center_frame);
		addButton		= (ImageButton) findViewById(IdResources.example_changer_add_button);
		prevButton		= (ImageButton) findViewById(IdResources.example_changer_scroll_left_button);
		
		editPanel		= (EditTextPanelLayout) findViewById(IdResources.my_template_preview_2_edittext_frame);
		cancelButton2	= (ImageButton) findViewById(IdResources.preview_edit_text_cancel_button);
		bottomPanel		= (RelativeLayout) findViewById(IdResources.image_effect_preview_menu_rlayout);
		editText		= (EditTextCustom) findViewById(IdResources.edit_text_input_text);

		editPanel2		= (LayoutEditPanel) findViewById(IdResources.image_preview_view_layout2);
		
		imageModeButton = (ImageButton) findViewById(IdResources.button_image_edit_button);
		textModeButton	= (ImageButton) findViewById(IdResources.button_text_edit_button);
		actionLayout	= (LinearLayout) findViewById(IdResources.action_button_layout1);
		
		hintText2		= (TextView) this.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint);
		addButton2		= (ImageButton) this.findViewById(IdResources.my_theme_preview_3_toolbar_text_add_button1);
		confirmButton	= (ImageButton) this.findViewById(IdResources.text_toolbar_extra_button);
		editButton		= (ImageButton) this.findViewById(IdResources.image_edit_button);
		defaultTemplateButton	= (ImageButton) this.findViewById(IdResources.default_template_button);
		logButton		= this.findViewById(IdResources.log_button);
		
		// バックボタンのテキストサイズを設定
		FontFitWithWidthTextView textView	= (FontFitWithWidthTextView) findViewById(IdResources.back_button_text);
		String[] templateSource = new String[] { getResources().getString(StringResources.SHARE_ACTIVITY_PREVIEW_RETURN), null };
		textView.captureTextSize();
		textView.setDispStrings(templateSource);
		
		FontFitWithWidthTextView textView2	= (FontFitWithWidthTextView) findViewById(IdResources.back_button_text_2);
		String[] templateSource2 = new String[] { getResources().getString(StringResources.LABEL_EDIT), null };
		textView2.captureTextSize();
		textView2.setDispStrings(templateSource2);
		
		errorDialogHelper = new ErrorDialogManager(this, handler);
		
		// 色テーブルをロード
		NameCardTemplateUtil.loadColorTable(getApplicationContext());
		
		// タイトルのテキストサイズを設定
		titleText2.captureTextSize();
		String[] titleSource = new String[] { defaultDisplayText, null };
		titleText2.setDispStrings(titleSource);
		titleText2.fitTextToWidth();
		
		displayMetrics = this.getResources().getDisplayMetrics();
		
		// レイアウトを初期化
		this.initLayout(displayMetrics.density, displayMetrics);
		this.setupListeners();
		
		// SSIDを取得
		WifiControl.initWifiControl(this, handler);
		currentFileName	= WifiControl2.getInstance().getCurrentSsid();
		String backComment	= WifiControl2.getInstance().getSelectedSsid();
		
		InstaxUtil.logDebug(logTag, "前回接続していたSSID : " + backComment + ", 現在接続しているSSID : " + currentFileName);
		
		// 接続していれば、Instax接続
		if(WifiControl2.getInstance().isWifiEnabled() == true) {
			// Counts as already connected when Wi-Fi is on, the current SSID is non-empty, starts
			// with the keyword taken as a regex, and equals the last chosen SSID.
			if(currentFileName != null && !"".equals(currentFileName)) {
				if(backComment != null && !"".equals(backComment) && apWord != null && !"".equals(apWord)) {
					Matcher matcher = Pattern.compile("^" + apWord).matcher(currentFileName);
					if(matcher.find()) {
						// 前回接続していたSSIDと同じ場合、接続済みにする
						if(currentFileName.equals(backComment)) {
							this.isConnectedAtStart = true;
						}
					}
				}
			}
		}
		
		// 接続している場合は接続開始
		if(this.isConnectedAtStart == true && InstaxControl.getInstance().isInitialized() == true) {
			InstaxUtil.logDebug(logTag, "onCreate 接続済み");
			
			this.progressDialog.showProgress();
			Message message = Message.obtain();
			message.what = 702;
			handler.sendMessage(message);
			// 接続先SSIDを書き込む
			WifiControl2.getInstance().setSelectedSsid(this.currentFileName);
			this.apName = this.currentFileName;
		}
		else {
			InstaxUtil.logDebug(logTag, "onCreate 未接続");
			
			// 表示を切り替え
			titleView.setVisibility(View.INVISIBLE);
			this.titleText.setVisibility(View.VISIBLE);
			connectedText.setVisibility(View.INVISIBLE);
			topLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableResources.android_drawable_color_0xFF404040));
		}
		
		// テンプレートリスト(Map)を作成
		templateMap		= NameCardTemplateUtil.createDefaultTemplatesMap(this.getApplicationContext());
		templateMap2	= NameCardTemplateUtil.createUserTemplatesMap(this.getApplicationContext());
		
		// テンプレートリスト用の配列を作成
		this.buildTemplateArray();
		
		this.buildThumbnails();
		
		// 先頭のテンプレートを表示
		currentTemplate	= (PrintTemplate) this.defaultTemplates[0];
		
		// The newest user template wins over the first default.
		if(sortedTemplates.length != 0) {
			currentTemplate	= (PrintTemplate) sortedTemplates[0];
			
			this.selectTabById(currentTemplate.getVersion());
		}
		
		// テンプレートの表示設定
		this.expandTemplate();

		this.hideAllControls();
		
		// テンプレートがまだ無い場合
		if(templateMap2.size() == 0) {
			addButton.performClick();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Resources stay when hasChanges is true.
		if(hasChanges == false) {
			this.releaseResources();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		InstaxUtil.logDebug(logTag, "onResume Start");
		
		// Clears a typed password when the dialog is showing on return.
		if(this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.clearPasswordText();
		}
		
		// Wi-Fi初期化
		WifiControl.initWifiControl(this, handler);
		
		InstaxUtil.logDebug(logTag, "onResume End");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		InstaxUtil.logDebug(logTag, "onStart");
		super.onStart();
		
		// 画面名を記録
		if(mode == EditMode.PREVIEW_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
		}
		else if(mode == EditMode.IMAGE_EDIT_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplateImageEdit");
		}
		else if(mode == EditMode.TEXT_APPEARANCE_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplateTextEdit");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// 初回のみテキストサイズを合わせる
		if(this.keyboardVisible2 == false) {
			titleText.setMaxLines(1);
			connectedText.setMaxLines(1);
			
			titleText.fitTextToWidth();
			connectedText.fitTextToWidth();
			
			this.keyboardVisible2 = true;
		}
	}
	
	/**
	 * 色設定ポップアップから、色設定を更新
	 * @param targetTag 色設定の対象
	 */
	public void updateColorInfo (ColorPickerView.ColorTarget targetTag, int green, int blue) {
		InstaxUtil.logDebug(this.logTag, "updateColorInfo");
		
		int getText = 0;
		int getBorder = 0;
		PrintTemplate.Settings settings;
		PrintTemplate.TextStyle textStyle;
		PrintTemplate.Spacing spacing;
		
		// 編集用のTextSettingsを取得
		settings = this.currentTemplate2.getEditText();
		
		switch (targetTag) {
			case BORDER:
				spacing		= settings.getSizing();
				
				getText		= spacing.getHorizontalSpacing();
				getBorder	= spacing.getVerticalSpacing(); 
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				this.applyLayerSize(this.currentTemplate2, settings, green, blue);
				break;
			
			case TEXT:
				textStyle	= settings.getTextStyle();
				
				getText		= textStyle.getFontWeight();
				getBorder	= textStyle.getFontSize();
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				this.applyLayerOffset(this.currentTemplate2, green, blue, settings);
				
				if(this.editedItems == null) {
					return;
				}
				
				for(GeometryOverlayView textFrame : (List<GeometryOverlayView>) editedItems) {
					if(textFrame.getEditGeometry().getPadding() == settings.getGrid().getRows()) {
						this.applyLayerPosition(textFrame, green, blue, textFrame.getEditGeometry());
					}
				}
			
				break;
			
			case BACKGROUND:
				if(this.editedItems == null) {
					return;
				}
				
				// When several linked decorations match, the last one wins; with none the change
				// is dropped.
				GeometryOverlayView imagePart = null;
				
				// 写真枠を取得
				for(GeometryOverlayView textFrame : (List<GeometryOverlayView>) editedItems) {
					if(textFrame.getEditGeometry().getPadding() == settings.getGrid().getColumns()) {
						imagePart = (GeometryOverlayView) textFrame;
					}
				}
				
				if(imagePart == null) {
					return;
				}
				
				PrintTemplate.Decoration printPart = imagePart.getEditGeometry();
				
				getText		= printPart.getLineSpacing();
				getBorder	= printPart.getGravity(); 
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				this.applyLayerPosition(imagePart, green, blue, printPart);
				break;
		}
	}
	
	@Override
	public void setEdgeToEdgePadding(View target) {
		// Only on API level 35 and above; lower levels keep the default insets.
		if (Build.VERSION.SDK_INT >= 35) {
			ViewCompat.setOnApplyWindowInsetsListener(target, (insetsView, insets) -> applyInsetsPadding(insetsView, insets));
			target.requestApplyInsets();
		}
	}
	
	/**
	 * 画面からテキスト設定を更新
	 */
	public void updateTextInfo (int yPos, int leading, int letterSpacing) {
		InstaxUtil.logDebug(this.logTag, "updateTextInfo");
			
		PrintTemplate.Settings settings = null;
		PrintTemplate.TextStyle textStyle;
			
		// テキスト設定を取得
		settings	= this.currentTemplate2.getEditText();
		textStyle	= settings.getTextStyle();
		
		float getText	= textStyle.getLetterSpacing();
		float newText	= yPos;
		
		if(getText != newText) {
			this.fromTemplate = true;
		}
		
		if(settings.getOffset().getLeft() != leading) {
			this.fromTemplate = true;
		}
		
		if(settings.getOffset().getTop() != letterSpacing) {
			this.fromTemplate = true;
		}
		
		settings.getTextStyle().setLetterSpacing(newText);
		settings.getOffset().setLeft(leading);
		settings.getOffset().setTop(letterSpacing);
		
		this.applyTextGeometry(this.currentTemplate2, this.editedItems, settings);
	}
	
	public Handler getHandler() {
		return this.handler;
	}
	
	@Override
	public void finishScreen() {
		// Does nothing while a print holds the lock. In preview, changes ask before leaving; in
		// the edit modes the panels close; in text change mode the editor closes and a changed
		// text asks to undo, with mode still text change for case 506.
		if(canExit == true) {
			// プレビューモードの場合
			if(mode == EditMode.PREVIEW_MODE) {
				// 変更がある場合は確認ダイアログを表示
				if(this.fromTemplate == true || imageEditor.isTextModified() || imageEditor.isApplied()) {
					this.alertDialog.showImageEditUndo(Integer.MIN_VALUE, false);
					this.alertDialog.show();
					return;
				}
				else {
					PhotoAlbumManager.getInstance().reset();
					this.finish();
				}
			}
			
			// 画像編集とテキスト編集の場合は、パネルを閉じる
			if(mode == EditMode.IMAGE_EDIT_MODE || mode == EditMode.TEXT_APPEARANCE_MODE) {
				this.editPanel.setBtnSelected(false);
				this.editPanel2.requestClose();
				return;
			}
			
			// テキスト変更の場合
			if(mode == EditMode.TEXT_CHANGE_MODE) {
				this.closeTextEditor();
				
				// フォントに変更があった場合は確認ダイアログを表示する
				if(this.currentTemplate2.getEditText().getTextStyle().getFontFamily().equals(this.currentTemplate2.getEditedTmp().getTextStyle().getFontFamily()) == false) {
					this.alertDialog.showImageEditUndo(Integer.MIN_VALUE, false);
					this.alertDialog.show();
				}
				else {
					mode = EditMode.TEXT_APPEARANCE_MODE;
				}
			}
		}
	}

    static InstaxControlDialog getAlertDialog(MyTemplatePreviewActivity activity) {
        return activity.alertDialog;
    }

    static LinearLayout getActionLayout(MyTemplatePreviewActivity activity) {
        return activity.actionLayout;
    }

    static RelativeLayout getAdjustLayout(MyTemplatePreviewActivity activity) {
        return activity.adjustLayout;
    }

    /**
     * Returns saveButton, the print button.
     */
    static Button getFilmButton(MyTemplatePreviewActivity activity) {
        return activity.saveButton;
    }

    static EditTextPanelLayout getEditTextLayout(MyTemplatePreviewActivity activity) {
        return activity.editPanel;
    }

    static LayoutEditPanel getImageEditPanel(MyTemplatePreviewActivity activity) {
        return activity.editPanel2;
    }

    static FontFitWithWidthTextView getTemplateTextView(MyTemplatePreviewActivity activity) {
        return activity.titleText2;
    }

    /**
     * Returns the edit label.
     */
    static String getDisplayText(MyTemplatePreviewActivity activity) {
        return activity.buttonLabel;
    }

    static String getLogTag(MyTemplatePreviewActivity activity) {
        return activity.logTag;
    }

    static LogViewDialog getLogViewDialog(MyTemplatePreviewActivity activity) {
        return activity.logViewDialog;
    }

    static PrinterInfoDialog getPrinterInfoDialog(MyTemplatePreviewActivity activity) {
        return activity.printerInfoDialog;
    }

    static PrinterStatus getPrinterStatus(MyTemplatePreviewActivity activity) {
        return activity.filmExchangeState;
    }

    static String getDeviceName(MyTemplatePreviewActivity activity) {
        return activity.apName;
    }

    /**
     * Returns the activity field set in onCreate.
     */
    static Activity getDialogContext(MyTemplatePreviewActivity activity) {
        return activity.activity;
    }

    static ProgressDialog2 getProgressDialog(MyTemplatePreviewActivity activity) {
        return activity.progressDialog;
    }

    static Map getEditedMap(MyTemplatePreviewActivity activity) {
        return activity.templateMap2;
    }

    static List getTextParts(MyTemplatePreviewActivity activity) {
        return activity.templateList;
    }

    static int getSelectedIndex(MyTemplatePreviewActivity activity) {
        return activity.currentEditIndex;
    }

    static PrintTemplate getSelectedTemplate(MyTemplatePreviewActivity activity) {
        return activity.currentTemplate;
    }

    /**
     * Returns canvasWidth, the decode bound.
     */
    static int getDecodeSize(MyTemplatePreviewActivity activity) {
        return activity.canvasWidth;
    }

    static int getPrintMode(MyTemplatePreviewActivity activity) {
        return activity.imageIndex;
    }

    static boolean isInputActive(MyTemplatePreviewActivity activity) {
        return activity.editing;
    }

    static boolean isReady(MyTemplatePreviewActivity activity) {
        return activity.isPreviewReady;
    }

    /**
     * Reads the same busy flag as isBusy.
     */
    static boolean isProcessing(MyTemplatePreviewActivity activity) {
        return activity.busy;
    }

    /**
     * Returns canExit.
     */
    static boolean canPrint(MyTemplatePreviewActivity activity) {
        return activity.canExit;
    }

    static boolean canShowPrinterInfo(MyTemplatePreviewActivity activity) {
        return activity.isConnectedAtStart;
    }

    static boolean isSendingData(MyTemplatePreviewActivity activity) {
        return activity.printRequested;
    }

    static boolean isPrinterBusy(MyTemplatePreviewActivity activity) {
        return activity.isPrinting;
    }

    static void setViewMode(MyTemplatePreviewActivity activity, EditMode mode) {
        activity.mode = mode;
    }

    static void setKeyboardVisible(MyTemplatePreviewActivity activity, boolean visible) {
        activity.keyboardVisible = visible;
    }

    static void setPrintRequested(MyTemplatePreviewActivity activity, boolean requested) {
        activity.printRequested = requested;
    }

    /**
     * Sets printFinished.
     */
    static void setImageShown(MyTemplatePreviewActivity activity, boolean shown) {
        activity.printFinished = shown;
    }

    static void setTouchLocked(MyTemplatePreviewActivity activity, boolean locked) {
        activity.busy = locked;
    }

    static void setRestoring(MyTemplatePreviewActivity activity, boolean restoring) {
        activity.isRestoring = restoring;
    }

    /**
     * Stores the value in pageIndex.
     */
    static void setPanelState(MyTemplatePreviewActivity activity, int state) {
        activity.pageIndex = state;
    }

    static void callUpdatePrintButtonState(MyTemplatePreviewActivity activity) {
        activity.updatePrintButtonState();
    }

    /**
     * Selects the template's thumbnail and lays the template out over the photo.
     */
    private void selectTemplate(int templateId) {
        // An id with no thumbnail leaves none selected; the template laid out is always
        // currentTemplate.
        selectTabById(templateId);
        expandTemplate();
    }
}
