package com.elsadex.instaxshare;

import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import F.g0_2;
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
import film.FilmExchangeState;
import firmware.PrinterStatus;
import x.g_2;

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

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {

    // Mode enum to track the current edit mode
    private enum EditMode {
        PREVIEW_MODE,
        IMAGE_EDIT_MODE,
        TEXT_APPEARANCE_MODE,
        TEXT_CHANGE_MODE
    }

    private int imageIndex;
    private TextAttributes textAttributes3;
    private String resultText;
    private ImageView loadingImage;
    private LogViewDialog logViewDialog;
    private ImageView frameImage;
    private String buttonLabel;
    private Handler handler;
    private String currentDisplayText;
    private String defaultDisplayText;
    private LinearLayout bottomBar;
    private FilmExchangeState filmExchangeState;
    private Activity mActivity;
    private ProgressDialog2 progressDialog;
    private PreviewController previewController;
    private DisplayMetrics windowMetrics;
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
    private int canvasWidth;
    private ImageButton menuButton;
    private ScalableView scalableView;
    private HorizontalScrollView thumbnailScrollView;
    private SingleButtonDialog singleButtonDialog;
    private RelativeLayout adjustModeImageLayout;
    private LinearLayout thumbnailLayout;
    private String templateId;
    private int canvasHeight;
    private ImageButton optionButton;
    private String templateTitle;
    private int lastPosition;
    private ImageButton cancelButton2;
    private RelativeLayout adjustLayout;
    private int maxCount;
    private EditTextPanelLayout editPanel;
    private Bitmap templateBitmap;
    private int baseSize;
    private ImageButton confirmButton;
    private int screenWidth;
    private ImageButton imageModeButton;
    private int paddingPx;
    private ImageButton textModeButton;
    private float borderWidth;
    private RelativeLayout textEditLayout;
    private Button connectButton;
    private List templateList;
    private EditTextCustom editText;
    private Button saveButton;
    private List elements;
    private LayoutEditPanel editPanel2;
    private TextFrameView currentTemplate2;
    private LinearLayout actionLayout;
    private PrinterStatus printerStatus;
    private List itemList;
    private ImageButton prevButton;
    private TextView countText;
    private Map templateMap;
    private Map imageMap;
    private TemplateElement[] templateElements;
    private ImageButton addButton2;
    private SharedPreferences appPrefs;
    private SharedPreferences preferences;
    private ViewGroup.LayoutParams containerParams;
    private Map textMap;
    private TextAttributes textAttributes;
    private TemplateElement[] savedElements;
    private TextAttributes textAttributes2;
    private String logTag = "MyTemplatePreviewActivity";
    /**
     * Upper bound kept as a constant; it is never reassigned.
     */
    private final int pageLimit = 30;
    private MaskImageView maskImageView = null;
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
    private boolean finished = false;
    private EditState imageEditor = new EditState();
    private TemplateElement currentElement = new TemplateElement();
    private TemplateElement selectedElement = null;
    private int albumIndex = -1;
    private int groupByDateGridPosition = -1;
    private boolean keyboardVisible = false;
    private boolean isConnectedAtStart = false;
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
     * Both start at Integer.MIN_VALUE until set. resetTemplateList compares lastRequestCode
     * against the template list screen id.
     */
    int lastRequestCode = Integer.MIN_VALUE;
    private int lastResultCode = Integer.MIN_VALUE;

    /**
     * CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above it.
     */
    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Leaves edit mode and restores the preview controls. The branch depends on
     * filmExchangeState.sent.
     */
    private void refreshPreviewState() {
        releaseControlParts();
        scalableView.setIsScaled(false);
        imageEditor.setApplied(false);
        // With nothing sent, the save button is shown, the spinner is hidden and
        // isConnectedAtStart is cleared. Otherwise the spinner shows, save is hidden and
        // cancelButton2 appears.
        if (filmExchangeState.sent == 0) {
            adjustLayout.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            hideProgressSpinner();
            editHintLayout.setVisibility(View.VISIBLE);
            InstaxUtil.startLoadingAnimation(iconView2);
            adjustButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            bottomLayout.setVisibility(View.INVISIBLE);
            toolbarLayout.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            if (InstaxUtil.isShareTarget(imageIndex)) {
                WifiControl.enableWifi(this.getApplicationContext());
            }
            isConnectedAtStart = false;
        } else {
            adjustLayout.setVisibility(View.VISIBLE);
            showProgressSpinner();
            InstaxUtil.startLoadingAnimation(iconView2);
            editHintLayout.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
            adjustButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            bottomLayout.setVisibility(View.INVISIBLE);
            toolbarLayout.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            updateNoticeIcon();
            if (InstaxUtil.isShareTarget(imageIndex)) {
                WifiControl.enableWifi(this.getApplicationContext());
            }
            cancelButton2.setVisibility(View.VISIBLE);
        }

        // Runs after the visibility changes so the connection status reflects the final layout.
        updateConnectionStatus();

        // progressDialogを表示している時
        if (progressDialog.isShowing()) {
            InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
            progressDialog.dismiss();
        }
    }

    private void resetTemplateList() {
        elements = null;
        templateList = null;

        // Coming back from the template list screen keeps the current matrix and image. Any other
        // request code resets the zoom and drops the image.
        if (InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value != lastRequestCode) {
            scalableView.initMatrix();
            recycleImage();
        }
    }
    /**
     * The drawable is cast to BitmapDrawable, so any other drawable type throws
     * ClassCastException. Both the bitmap and the drawable are cleared so the view holds no image.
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
     * The edit widgets are hidden first, then the dependent states are recomputed.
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
     * Moves the preview container out of adjustModeImageLayout back into preview_container_layout,
     * using the containerParams captured in initLayout. Does nothing if no template view is found.
     */
    private void attachScalableView() {
        ScalableView view = findTemplateView(adjustModeImageLayout);
        if (view != null) {
            setFramesVisibility(View.VISIBLE);
            // Must be looked up before removeAllViews, which detaches it. Adding a view that still
            // has a parent throws IllegalStateException.
            RelativeLayout item = findPreviewContainer(adjustModeImageLayout);
            adjustModeImageLayout.removeAllViews();
            RelativeLayout main = findViewById(ResourceIdsE.preview_container_layout);
            main.addView(item, containerParams);
            addScalableToFrame(view);
            alignScalableView(false);
            // Touch is off once the view is back in the preview.
            scalableView.setTouchable(false);
        }
    }

    private boolean isScalableIdle(){
        return !scalableView.isTouching();
    }

    // ウインドウインセット処理の定義
    private g0_2 applyInsetsPadding (View view, g0_2 insets) {
        g_2 systemBarsInsets = insets.f(g0_2.m_2.c());
        g_2 imeInsets = insets.f(g0_2.m_2.a());
        int paddingLeft = systemBarsInsets.a;
        int paddingTop = systemBarsInsets.b;
        int paddingRight = systemBarsInsets.c;
        int paddingBottom = 0;
        if (finished) {
            paddingBottom = imeInsets.d;
        } else {
            paddingBottom = systemBarsInsets.d;
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return insets;
    }

    /**
     * Precondition: canvasWidth, canvasHeight, windowMetrics and the views used without a lookup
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

        maxCount = InstaxUtil.getStatusBarHeight(this);
        // Sizes come from the full screen height. Example: 2000 px high with a 50 px status bar
        // gives topLimit = floor(160 + 100) = 260 and bottomLimit = floor(460) = 460. With a 100
        // px vertical system-bar inset, lastPosition = 2000 - 100 - 260 - 460 = 1180 and baseSize
        // = 1900.
        int topLimit = (int) Math.floor(displayMetrics.heightPixels * 0.08 + maxCount * 2);
        int bottomLimit = (int) Math.floor(displayMetrics.heightPixels * 0.115 * 2);
        lastPosition = displayMetrics.heightPixels - this.getSystemBarsVerticalInset() - topLimit - bottomLimit;
        baseSize = displayMetrics.heightPixels - this.getSystemBarsVerticalInset();
        screenWidth = displayMetrics.widthPixels;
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


        Bitmap originalBmp = Bitmap.createBitmap(maxCount * 2, maxCount, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        Path path = InstaxUtil.createTrianglePath(maxCount * 2.0F);
        canvas.drawPath(path, paint);
        iconView.setImageBitmap(originalBmp);
        float contentWidth = screenWidth - baseSize * 0.07F * 2.0F;
        float scaleHeight = lastPosition / (canvasHeight * 1.25F);
        float scaleWidth = contentWidth / (canvasHeight * 1.25F);
        // The preview is fitted to whichever of the free height or the free width is tighter.
        // Example: canvasHeight 600, width 1080, baseSize 1900 gives contentWidth 814. scaleHeight
        // = 1180 / 750 ≈ 1.57 and scaleWidth = 814 / 750 ≈ 1.085, so ratio ≈ 1.085.
        float ratio = Math.min(scaleHeight, scaleWidth);
        ViewGroup.LayoutParams bottomBar2LayoutParams;
        bottomBar2LayoutParams = bottomBar2.getLayoutParams();
        bottomBar2LayoutParams.width = (int) Math.floor(canvasHeight * 1.15F * ratio);
        bottomBar2LayoutParams.height = (int) Math.floor(canvasWidth * ratio);
        bottomBar2.setLayoutParams(bottomBar2LayoutParams);
        containerParams = middleLayout.getLayoutParams();

        // paddingPx is the square edge of the preview area. Example: floor(600 * 1.085) = 651,
        // while the bar is floor(600 * 1.15 * 1.085) = 748 wide.
        paddingPx = (int) Math.floor(canvasHeight * ratio);
        // Both operands are int, so the halving truncates before the float is stored. Example: a
        // 748 px frame bar and a 651 px preview give (748 - 651) / 2 = 48, not 48.5.
        float halfDx = (bottomBar2LayoutParams.width - paddingPx)/2;
        ((ViewGroup.MarginLayoutParams) containerParams).setMargins((int)halfDx, (int)halfDx, (int)halfDx, ((ViewGroup.MarginLayoutParams) containerParams).bottomMargin);
        containerParams.width = paddingPx;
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
        // The bordered preview is the square plus one border on each side. Example: 651 + 2 * 20 =
        // 691 px, with its top margin pulled up by the border, 48 - 20 = 28 px.
        borderLayoutParams.height = borderLayoutParams.width = (int) Math.floor(paddingPx + 2 * borderWidth);
        borderLayoutParams.setMargins(0, (int) (halfDx - borderWidth), 0, 0);
        previewLayout.setLayoutParams(borderLayoutParams);
        previewLayout.setVisibility(View.VISIBLE);

        adjustModeImageLayout = (RelativeLayout) findViewById(ResourceIdsE.adjust_mode_image_layout);
        adjustModeImageLayout.setContentDescription("mAdjustModeImageDispViewLayout");
        adjustPanel.setLayoutParams(containerParams);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        scalableView = (ScalableView) inflater.inflate(ResourceIdsG.scalable_view, null);

        scalableView.setEditPanel(editPanel2);
        scalableView.setTag(0);
        // 作成のみで適用はしない
        ViewGroup.MarginLayoutParams scalableViewLayoutParams =
                new LinearLayout.LayoutParams((int) Math.floor(paddingPx - 2 * borderWidth), (int) Math.floor(paddingPx - 2 * borderWidth));

        // These params are built but not applied here, so the view keeps the size it gets from
        // frameContainer.
        scalableViewLayoutParams.setMargins((int)borderWidth * -1, (int)borderWidth * -1, 0, 0);
        scalableView.setVisibility(View.VISIBLE);

        // ScalableView + Frame
        frameContainer = new FrameLayout(this);
        // The frame is one border larger than paddingPx on every side and is shifted by
        // -borderWidth. It is centred over the paddingPx-sized bottomBar, which clips whatever
        // falls outside its bounds.
        ViewGroup.MarginLayoutParams frameLayoutParams = new LinearLayout.LayoutParams((int) Math.floor(paddingPx + 2 * borderWidth), (int) Math.floor(paddingPx + 2 * borderWidth));
        frameLayoutParams.setMargins((int)borderWidth * -1, (int)borderWidth * -1, 0, 0);
        frameContainer.setVisibility(View.VISIBLE);
        frameContainer.setLayoutParams(frameLayoutParams);
        frameContainer.addView(scalableView);

        bottomBar = new LinearLayout((this).getApplicationContext());

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(paddingPx, paddingPx);
        relativeLayoutParams.setMargins((int)borderWidth, (int)borderWidth, 0, 0);
        // Clipping keeps the enlarged frame and the zoomed image inside the preview square.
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
        int width = (int) (windowMetrics.widthPixels * 0.107);
        int height = (int) (baseSize * 0.055);
        RelativeLayout.LayoutParams imageModeButtonLayoutParams = (RelativeLayout.LayoutParams) imageModeButton.getLayoutParams();
        imageModeButtonLayoutParams.width = width;
        imageModeButtonLayoutParams.height = height;
        imageModeButtonLayoutParams.setMargins(0, 0, width, 0);
        imageModeButton.setLayoutParams(imageModeButtonLayoutParams);
        RelativeLayout.LayoutParams textModeButtonLayoutParams = (RelativeLayout.LayoutParams) textModeButton.getLayoutParams();
        textModeButtonLayoutParams.width = width;
        textModeButtonLayoutParams.height = height;
        textModeButtonLayoutParams.setMargins(0, 0, 0, 0);
        textModeButton.setLayoutParams(textModeButtonLayoutParams);
        InstaxUtil.isShareTarget(imageIndex);
        loadingImage = new ImageView(this.getApplicationContext());
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingImage.setLayoutParams(layoutParams);
        loadingImage.setScaleType(ImageView.ScaleType.CENTER);
        previewLayout.addView(loadingImage);
        loadingImage.setVisibility(View.VISIBLE);
        bottomLayout = (findViewById(ResourceIdsE.bottom_layout));
        editHintLayout = (findViewById(ResourceIdsE.edit_hint_layout));
        iconView2 = (findViewById(ResourceIdsE.loading_icon));
        toolbarLayout = findViewById(ResourceIdsE.toolbar_layout);
        loadingProgress = findViewById(ResourceIdsE.loading_progress);
        hintText = findViewById(ResourceIdsE.hint_text);
        // TextButtons
        int orgHeight;
        if (InstaxUtil.isTabletResource(getResources())) {
            orgHeight = (int) (baseSize * 0.17);
        } else {
            orgHeight = (int) (baseSize * 0.187);
        }

        RelativeLayout.LayoutParams textLayoutParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, orgHeight);
        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIdsE.preview_area_layout);
        textLayoutParams.addRule(RelativeLayout.ABOVE, ResourceIdsE.adjust_layout);
        // This top margin is a raw 8 px and is not scaled by density.
        textLayoutParams.setMargins(0, 8, 0, 0);
        bottomBar3.setLayoutParams(textLayoutParams);
        // 編集パネル
        editPanel.initializeView(this.handler, baseSize, screenWidth);
        editPanel2.initialize(this.handler, this, baseSize, screenWidth, imageIndex, imageEditor);
        RelativeLayout.LayoutParams tParams
                = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tParams.addRule(RelativeLayout.ABOVE, ResourceIdsE.bottom_menu_layout);
        actionLayout.setLayoutParams(tParams);
        actionLayout.bringToFront();
        LinearLayout.LayoutParams addImageLayoutParams;
        addImageLayoutParams = new LinearLayout.LayoutParams((int) (screenWidth * 0.15), RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout linearlayout = findViewById(ResourceIdsE.add_image_layout);

        linearlayout.setLayoutParams(addImageLayoutParams);
        adjustLayout = findViewById(ResourceIdsE.adjust_layout);
        connectButton = findViewById(ResourceIdsE.connect_button);
        saveButton = findViewById(ResourceIdsE.save_button);
        RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (baseSize * 0.1150));
        pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adjustLayout.setLayoutParams(pageLayoutParams);
        // These locals shadow the fields of the same name. The fields are not assigned by this
        // method.
        ImageButton adjustButton = findViewById(ResourceIdsE.adjust_button);
        ImageButton cancelButton = findViewById(ResourceIdsE.cancel_button);
        RelativeLayout.LayoutParams adjustButtonlayoutParams = (RelativeLayout.LayoutParams) adjustButton.getLayoutParams();
        RelativeLayout.LayoutParams cancelButtonlayoutParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        // Buttons get absolute margins only when the space above the bottom 30.2 % of baseSize
        // cannot hold the header plus the frame bar. Otherwise they align to the bottom of the
        // preview container.
        int swapHeight = (int) Math.floor(baseSize * 0.302);
        // centerX is the gap left of the centred frame bar, computed with int division. Example:
        // (1080 - 748) / 2 = 166.
        double centerX = Math.floor((displayMetrics.widthPixels - bottomBar2LayoutParams.width) / 2);
        double btnWidth = displayMetrics.widthPixels * 0.130;
        if (InstaxUtil.isTabletResource(getResources())) {
            btnWidth = displayMetrics.widthPixels * 0.100;
        }
        adjustButtonlayoutParams.width = (int) Math.floor(btnWidth);
        adjustButtonlayoutParams.height = (int) Math.floor(btnWidth);
        cancelButtonlayoutParams.width = (int) Math.floor(btnWidth);
        cancelButtonlayoutParams.height = (int) Math.floor(btnWidth);
        if ((baseSize - swapHeight) < (topLimit + bottomBar2LayoutParams.height)) {
            ViewGroup.MarginLayoutParams adjustPanelLayoutParams = (RelativeLayout.LayoutParams) ((TextView) findViewById(ResourceIdsE.adjust_panel_text)).getLayoutParams();
            
            int bottomPos = (baseSize - swapHeight) - (lastPosition + topLimit);
            adjustPanelLayoutParams.setMargins(0, bottomPos, 0, 0);
            findViewById(ResourceIdsE.adjust_panel_text).setLayoutParams(adjustPanelLayoutParams);
            // The adjust button sits two thirds outside the bar's left edge, and the cancel button
            // sits two thirds outside its right edge. Example: btnWidth 140.4 gives floor(166 -
            // 93.6) = 72 and floor(1080 - 166 - 46.8) = 867.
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

}
