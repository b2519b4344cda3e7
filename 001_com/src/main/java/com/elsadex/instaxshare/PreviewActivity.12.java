/*
 * Handles template work on the photo preview screen: choosing a template, placing the photo around
 * the template's band, and entering edit mode. applyTemplateSelection reads the group from the
 * upper 16 bits of the type code and clears state left by the previous group. It then calls one
 * select or show method per type, and each select method stores the index and highlights the
 * button whose id is that index plus one. applyTemplateOffset and setTemplateMode shift and fit
 * previewView, sharing centerOffset and bitmapSize as the current shift and fit mode.
 * enterEditMode copies view, tone and button state into saved fields, and selectSplitTemplate
 * restores split areas from that copy when filterAvailable is set.
 */
package com.elsadex.instaxshare;
import Component.BunkatsuInfo;
import Component.ComponentItem;
import Component.FilterType;
import Component.FontFitWithWidthTextView;
import Component.ImageControl;
import Component.TemplateCharacteristics;
import Component.TemplateGroup;
import Component.TemplatePhotoPosition;
import Component.TemplateType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

    private static float previewScale;
    private static float fullScale = 100.0f;

    private final int maxHeight;
    private final int maxWidth;

    // Last button highlighted through selectButton; kept so a later selection can find the
    // previous one.
    CustomImageButton lastSelectedButton;


    String filePath;
    int initialRotate;
    private int screenWidth;
    private int viewHeight;
    private int viewWidth;
    private int bitmapHeight;
    // Vertical shift, in view pixels, that applyTemplateOffset last applied to previewView. It is
    // always moved back and zeroed before a new shift, so shifts never add up. Positive moves the
    // photo down, leaving the band on top; negative moves it up.
    float centerOffset;

    int baseHeight;
    int baseWidth;
    static float borderWidth = 10.0f;


    // Current fit mode of previewView rather than a size. 1 means fitted to a baseWidth square, 0
    // means fitted to baseWidth by baseHeight, and selectSplitTemplate sets 2. applyTemplateOffset
    // also writes 0 for layouts that have no band, which makes updateOffsetButtons refit them.
    int bitmapSize;

    // PREVIEW_MODE or EDIT_MODE; enterEditMode switches to EDIT_MODE, and selectLimitedTemplate
    // only refreshes the preview while in PREVIEW_MODE.
    PreviewMode mode;

    SharedPreferences preferences;

    private RelativeLayout bottomBar;
    private RelativeLayout bottomBar2;
    private LinearLayout bottomBar3;

    CustomImageButton centerButton;

    String logTag;

    CustomImageButton rightButton;

    Handler handler;
    Activity activity;



    private float horizontalPadding;
    private float verticalPadding;

    // 現在表示しているテンプレートのIndex（＋1 = ボタンID）
    int currentTemplateIndex;

    // Zero-based page shown among imageCount images. goToNextPage and goToPreviousPage step it by
    // one without clamping, so callers decide whether another page exists.
    int currentIndex = 0;
    int imageCount;

    // When true, selectSplitTemplate rebuilds the split areas from pageStates (filled by
    // enterEditMode) instead of bunkatsuInfoArray, then clears this flag.
    boolean filterAvailable;
    // Set by every select method; enterEditMode moves it into isProcessing and clears it, so a
    // selection made during editing can be told apart from one made before.
    boolean templateSelected;


    private Button actionButton;
    private FontFitWithWidthTextView fontFitText;

    private String headerText;
    private String dispText;
    private ImageButton flipButton;
    private TextView connectLabel;
    private TextView countLabel;
    ImageButton saveButton;

    int brightnessBase2;
    int contrastBase2;
    int defaultSaturation;
    int manualBrightness;
    int manualContrast;
    int manualSaturation;

    private ArrayList<ComponentItem> filterButtonInfos;

    private ImageView cropImage;
    private ImageView filterIcon;

    ImageButton cropEnableButton;
    private ImageButton backButton;
    ImageButton backButton2;
    private ImageButton filterButton;

    // ページの状態を保持
    BunkatsuInfo[] bunkatsuInfoArray;

    private int savedBrightness;
    private int savedContrast;
    private int savedSaturation;


    private int savedFrameIndex;
    private int savedFilterIndex;
    private FilterType defaultFilter;
    // Filter in effect now; enterEditMode copies it to defaultFilter so it can be put back.
    FilterType currentFilterMode;
    int defaultFilterButtonId;

    private ImageButton undoButton;
    private ImageButton rotateRightButton;
    // Enabled state of undo, rotate, crop and filter buttons, in that order, captured by
    // enterEditMode; the array must hold at least four entries.
    private boolean[] buttonEnabledStates;

    Component.EditorView printSettings;

    private FrameLayout templateContainer;
    // Copy of printSettings built by enterEditMode from the current template's files, texts,
    // counts, group and colour, so the template can be rebuilt after editing.
    Component.EditorView backupTemplateView;


    // Index into customTemplates, read for template_frame layouts; templateList uses
    // currentTemplateIndex instead.
    private int currentTemplateIndex2;
    private int currentGroupIndex;

    boolean isProcessing;
    ScalableView previewView;

    private float savedTotalScale;
    private float savedTotalRotation;
    private float savedOffset;

    private boolean isScaled;


    ArrayList<TemplateCharacteristics> templateList;
    private ArrayList<FramePattern> customTemplates;

    // ペアの編集結果を保持
    private boolean[] initialState;
    private boolean[] enabledFlags;
    private float[] outputRange;
    private float[] inputRange;
    private ArrayList<float[]> inputCurves;
    private ArrayList<float[]> outputCurves;
    // 分割テンプレートの編集結果を保持
    private Component.BunkatsuInfo[] pageStates;

    private float[] savedTotalMove;
    private float[] savedSrcMatrix;
    // Template band offsets at edit start: index 0 holds the top offset, index 1 the bottom. The
    // array must be allocated with two entries before enterEditMode runs.
    private float[] savedOffsetTopBottom;

    private boolean busy = false;

    private int checkedIndex;

    ErrorHandler errorHandler;
    LoadingDialog2 progressDialog;



    // Leaves everything untouched and returns true when position is already current. Otherwise it
    // undoes state from the previous group: leaving the split group restores the default template,
    // entering it resets the matrix and tone values, and leaving the pair group removes the pair
    // view. It then calls one handler per type. The result is true except for split types and
    // unmatched types, which return false.
    private boolean applyTemplateSelection(int position) {
        boolean needControls = true;

        if (currentTemplateIndex != position) {

            TemplateType type = templateList.get(position).type;
            // 上位16ビットがテンプレートグループ
            int groupId = (type.getTypeCode() & 0xFFFF0000);

            if (groupId != TemplateGroup.TEMPLATE_GROUP_SPLIT.getGroupCode()) {
                restoreDefaultTemplate();
            } else {
                // Split templates draw their own areas, so the single-photo matrix, the template
                // view and the manual tone values go back to their base values before
                // selectSplitTemplate builds the areas.
                previewView.resetImageMatrix();
                showTemplate(0, false);
                manualBrightness = brightnessBase2;
                manualContrast = contrastBase2;
                manualSaturation = defaultSaturation;
            }

            if (groupId != TemplateGroup.TEMPLATE_GROUP_PAIR.getGroupCode()) {
                // The pair view and its index are dropped for every non-pair type, so switching
                // from a pair template to any other group leaves no second photo behind.
                removePairView();
                setPairIndex(0);
            }

            if (type.equals(TemplateType.TEMPLATE_STANDARD)) {
                selectStandardTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_FACEBOOK)) {
                showFacebookTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_INSTAGRAM)) {
                showInstagramTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_WEIBO)) {
                showWeiboTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_TEXT01)
                    || type.equals(TemplateType.TEMPLATE_TEXT02)
                    || type.equals(TemplateType.TEMPLATE_TEXT03)
                    || type.equals(TemplateType.TEMPLATE_TEXT04)
                    || type.equals(TemplateType.TEMPLATE_TEXT05)
                    || type.equals(TemplateType.TEMPLATE_TEXT06)
                    || type.equals(TemplateType.TEMPLATE_TEXT07)) {
                showTextTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_ONLY_PHOTO1)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)
                    || type.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                selectOnlyPhotoTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_LIMITED)) {
                selectLimitedTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_OTHER)) {
                showFrameTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_SEASONAL)) {
                selectSeasonalTemplate(position);
                needControls = true;
            } else if (type.equals(TemplateType.TEMPLATE_SPLIT01)
                    || type.equals(TemplateType.TEMPLATE_SPLIT02)
                    || type.equals(TemplateType.TEMPLATE_SPLIT03)
                    || type.equals(TemplateType.TEMPLATE_SPLIT04)
                    || type.equals(TemplateType.TEMPLATE_SPLIT05)
                    || type.equals(TemplateType.TEMPLATE_SPLIT06)
                    || type.equals(TemplateType.TEMPLATE_SPLIT07)) {
                selectSplitTemplate(position);
                needControls = false;
            } else if (type.equals(TemplateType.TEMPLATE_PAIR01)
                    || type.equals(TemplateType.TEMPLATE_PAIR02)
                    || type.equals(TemplateType.TEMPLATE_PAIR03)) {
                selectPairTemplate(position);
                needControls = true;
            } else {
                needControls = false;
            }
        }

        return needControls;
    }


    // Moves previewView vertically so the photo sits clear of the template's band and tells it the
    // band sizes. Example with viewHeight 1000 and viewWidth 800: insta sets centerOffset 100 with
    // top 200 and bottom 0; text sets -100 with top 0 and bottom 200; color keeps the photo still
    // with 100 on each side.
    final void applyTemplateOffset(int layout) {
        // Undo the previous shift first; without this, selecting two banded templates in a row
        // would move the photo twice.
        if (centerOffset != 0.0f) {
            previewView.moveImage(0.0f, -1 * centerOffset);
            centerOffset = 0.0f;
        }

        switch (layout) {
            case R.layout.template_weibo:
            case R.layout.template_insta:
            case R.layout.template_facebook:
                centerOffset = (viewHeight - viewWidth) / 2.0f;
                float offset3 = viewHeight - viewWidth;

                previewView.moveImage(0.0f, centerOffset);
                previewView.setTemplateOffSetTopY(offset3);
                previewView.setTemplateOffSetBottomY(0.0f);

                break;
            case R.layout.template_color:
                // Band split evenly above and below, so no shift is needed and centerOffset stays
                // 0 from the undo above.
                float offset2 = (viewHeight - viewWidth) / 2.0f;

                previewView.moveImage(0.0f, 0.0f);
                previewView.setTemplateOffSetTopY(offset2);
                previewView.setTemplateOffSetBottomY(offset2);
                break;
            case R.layout.template_text:
                centerOffset =
                        (viewHeight - viewWidth) * -1.0f / 2.0f;
                float offset4 = viewHeight - viewWidth;

                previewView.moveImage(0.0f, centerOffset);
                previewView.setTemplateOffSetTopY(0.0f);
                previewView.setTemplateOffSetBottomY(offset4);

                break;
            case R.layout.template_seasonal:
                // Seasonal templates choose the band from photoPosition: TOP puts the band below,
                // CENTER splits it, BOTTOM puts it above. Any other position, FULL included, gets
                // no band and sets bitmapSize to 0.
                if (templateList.get(currentTemplateIndex).photoPosition.equals(TemplatePhotoPosition.TEMPLATE_PHOTO_TOP)) {
                    centerOffset =
                            (viewHeight - viewWidth) * -1.0f / 2.0f;

                    float offset5 = viewHeight - viewWidth;
                    previewView.moveImage(0.0f, centerOffset);
                    previewView.setTemplateOffSetTopY(0.0f);
                    previewView.setTemplateOffSetBottomY(offset5);
                } else if (templateList.get(currentTemplateIndex).photoPosition.equals(TemplatePhotoPosition.TEMPLATE_PHOTO_CENTER)) {
                    float offset6 = (viewHeight - viewWidth) / 2.0f;
                    previewView.moveImage(0.0f, 0.0f);
                    previewView.setTemplateOffSetTopY(offset6);
                    previewView.setTemplateOffSetBottomY(offset6);
                } else if (templateList.get(currentTemplateIndex).photoPosition.equals(TemplatePhotoPosition.TEMPLATE_PHOTO_BOTTOM)) {
                    centerOffset = (viewHeight - viewWidth) / 2.0f;
                    float offset7 = viewHeight - viewWidth;
                    previewView.moveImage(0.0f, centerOffset);
                    previewView.setTemplateOffSetTopY(offset7);
                    previewView.setTemplateOffSetBottomY(0.0f);
                } else {
                    bitmapSize = 0;
                }
                break;
            case R.layout.template_frame:
                // Custom frames use layoutType: 1 places the band on top like insta, 2 places it
                // below like text, and any other value gets no band and sets bitmapSize to 0.
                if (customTemplates.get(currentTemplateIndex2).layoutType == 1) {
                    centerOffset = (viewHeight - viewWidth) / 2.0f;
                    float offset8 = viewHeight - viewWidth;

                    previewView.moveImage(0.0f, centerOffset);
                    previewView.setTemplateOffSetTopY(offset8);
                    previewView.setTemplateOffSetBottomY(0.0f);
                } else if (customTemplates.get(currentTemplateIndex2).layoutType == 2) {
                    centerOffset =
                            (viewHeight - viewWidth) * -1.0f / 2.0f;
                    float offset9 = viewHeight - viewWidth;

                    previewView.moveImage(0.0f, centerOffset);
                    previewView.setTemplateOffSetTopY(0.0f);
                    previewView.setTemplateOffSetBottomY(offset9);
                } else {
                    bitmapSize = 0;
                }
                break;
            case R.layout.template_number:
            case R.layout.template_realtime:
                centerOffset = (viewHeight - viewWidth) / 2.0f;
                float offset = viewHeight - viewWidth;

                previewView.moveImage(0.0f, centerOffset);
                previewView.setTemplateOffSetTopY(offset);
                previewView.setTemplateOffSetBottomY(0.0f);
                break;
            default:
                // Layouts not listed have no band, so both offsets are cleared. Setting bitmapSize
                // to 0 makes updateOffsetButtons refit with setTemplateMode(0).
                previewView.setTemplateOffSetTopY(0.0f);
                previewView.setTemplateOffSetBottomY(0.0f);
                bitmapSize = 0;
        }

    }

    // Picks the fit for a layout from the current bitmapSize. Banded layouts need the square fit
    // (mode 1) and are refitted only when not already in it, that is from 0 or the split value 2.
    // Full-size layouts get mode 0 whenever bitmapSize is not 0.
    private void updateOffsetButtons(int layout) {

        switch (layout) {
            case R.layout.template_text:
            case R.layout.template_realtime:
            case R.layout.template_number:
            case R.layout.template_insta:
            case R.layout.template_facebook:
            case R.layout.template_weibo:
            case R.layout.template_color:
                if (bitmapSize == 0 || bitmapSize == 2) {
                    setTemplateMode(1);
                }
                break;
            case R.layout.template_seasonal:
                // A seasonal template with a full-size photo has no band, so it keeps its current
                // fit; other seasonal positions are treated like the banded layouts above.
                if (!templateList.get(currentTemplateIndex).photoPosition.equals(TemplatePhotoPosition.TEMPLATE_PHOTO_FULL)
                        && (bitmapSize == 0 || bitmapSize == 2)) {
                    setTemplateMode(1);
                }
                break;
            case R.layout.template_frame:
                if (customTemplates.get(currentTemplateIndex2).layoutType == 0) {
                    if (bitmapSize != 0) {
                        setTemplateMode(0);
                    }
                } else if (bitmapSize == 0 || bitmapSize == 2) {
                    setTemplateMode(1);
                }
                break;
            default:
                if (bitmapSize != 0) {
                    setTemplateMode(0);
                }
        }
    }

    // Mode 1 resets previewView and fits the photo into a baseWidth square with square locking on.
    // Any other value moves the photo back by centerOffset, clears the offsets and fits it to
    // baseWidth by baseHeight. Either way the crop button is enabled only if canScale accepts the
    // fixed factor, and mode is stored in bitmapSize.
    private void setTemplateMode(int mode) {
        if (mode == 1) {
            previewView.resetImageMatrix();
            previewView.fitToSize(baseWidth, baseWidth);
            previewView.setTemplateOffSetTopY(0.0f);
            previewView.setTemplateOffSetBottomY(0.0f);
            previewView.setKeepSquare(true);
        } else {
            // The shift must be undone before resetImageMatrix and fitToSize, and centerOffset
            // zeroed so the next applyTemplateOffset does not undo it again.
            previewView.moveImage(0.0f, centerOffset * -1.0f);
            centerOffset = 0.0f;
            previewView.setTemplateOffSetTopY(0.0f);
            previewView.setTemplateOffSetBottomY(0.0f);
            previewView.resetImageMatrix();
            previewView.fitToSize(baseWidth, baseHeight);
        }

        float maxScaleSet = 0.952381f;
        if (previewView.canScale(maxScaleSet, 0.0f)) {
            cropEnableButton.setEnabled(true);
        } else {
            cropEnableButton.setEnabled(false);
        }

        // Stored last, so updateOffsetButtons sees the mode actually applied on its next call.
        bitmapSize = mode;
    }

    // Closes the progress dialog if it is showing, then returns true at once when
    // SettingKeyProvider reports no connection or Wi-Fi is off. Otherwise it returns false after
    // acting on message. With message 1 it disconnects when no network id was saved
    // (Integer.MIN_VALUE) and connects to the external network through handler when one was. Any
    // other message shows NETWORK_NOT_ENABLE_ERROR and resets the view.
    private boolean handleNetworkState(int message) {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();

        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        if (!SettingKeyProvider.getInstance().isConnected(connectivityManager)) {
            return true;
        }
        boolean isConnecting = AppUtil.isWifiEnabled(getApplicationContext());
        if (isConnecting) {
            if (message == 1) {
                if (SettingKeyProvider.getInstance().getSavedNetworkId() == Integer.MIN_VALUE) {
                    AppUtil.log(logTag, "接続済みのネットワークを切断する");
                    AppUtil.disconnectNetwork(activity);
                } else {
                    AppUtil.log(logTag, "外部ネットワークに接続を行う");
                    AppUtil.connectExternalNetwork(activity, handler, false);
                }
            } else {
                errorHandler.show(ErrorCode.NETWORK_NOT_ENABLE_ERROR);
                AppUtil.resetView((View) null);
            }
        } else {
            return true;
        }

        return false;
    }

    private void selectStandardTemplate(int position) {
        templateSelected = true;
        currentTemplateIndex = position;

        // A non-square fit or an existing template view means something must be removed; the
        // standard template is shown with layout 0.
        if (bitmapSize != 0 || printSettings != null) {
            showTemplate(0, false);
        }

        LinearLayout templateLayout = findViewById(R.id.templateButtonLayout);
        CustomImageButton button = templateLayout.findViewById(position + 1);
        selectButton(button, false);

    }

    private void selectOnlyPhotoTemplate(int position) {
        templateSelected = true;
        currentTemplateIndex = position;
        // The colour layout is rebuilt only when none exists or it belongs to another group, so
        // moving between only-photo colours just recolours it. printSettings must be non-null
        // after this block, since setTemplateColor is called on it.
        if (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO) {
            showTemplate(R.layout.template_color, false);
        }

        printSettings.setTemplateColor(templateList.get(position).type);
        LinearLayout templateLayout = findViewById(R.id.templateButtonLayout);
        CustomImageButton button = templateLayout.findViewById(position + 1);
        selectButton(button, false);

    }

    // Switches the bars and buttons from preview to edit and copies the state that editing can
    // change. Split templates copy their areas into pageStates, pair templates copy their
    // per-photo curves and flags, and other templates copy the preview matrix, offsets and a
    // rebuilt template view. Finally mode becomes EDIT_MODE and the template view, if any, gets
    // scroll buttons and edit view mode.
    final void enterEditMode() {
        bottomBar2.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        flipButton.setVisibility(View.INVISIBLE);


        if (connectLabel.getVisibility() == View.VISIBLE) {
            connectLabel.setVisibility(View.INVISIBLE);
        }
        if (countLabel.getVisibility() == View.VISIBLE) {
            countLabel.setVisibility(View.INVISIBLE);
        }

        backButton.setVisibility(View.INVISIBLE);
        backButton2.setVisibility(View.VISIBLE);

        bottomBar3.setVisibility(View.VISIBLE);

        fontFitText.setDispStrings(new String[]{dispText, null});
        fontFitText.fitText();

        buttonEnabledStates[0] = undoButton.isEnabled();
        buttonEnabledStates[1] = rotateRightButton.isEnabled();
        buttonEnabledStates[2] = cropEnableButton.isEnabled();
        buttonEnabledStates[3] = filterButton.isEnabled();

        isProcessing = templateSelected;
        templateSelected = false;


        defaultFilter = currentFilterMode;

        // Frame and filter button choices are saved so they can be highlighted again after
        // editing.
        savedFrameIndex = checkedIndex;
        savedFilterIndex = defaultFilterButtonId;

        currentGroupIndex = currentTemplateIndex;
        TemplateCharacteristics item = templateList.get(currentTemplateIndex);
        int group = (item.type.getTypeCode() & 0xFFFF0000);

        if (group == TemplateGroup.TEMPLATE_GROUP_SPLIT.getGroupCode()) {
            // Selects and saves area 0 first so the area state is current before the copy, then
            // clears the selection for display.
            getTemplateFrameView().selectArea(0);
            getTemplateFrameView().setEditArea(0);
            getTemplateFrameView().saveAreaState();
            pageStates = new BunkatsuInfo[getTemplateFrameView().getBunkatsuTemplateInfo().length];
            for (int i = 0; i < getTemplateFrameView().getBunkatsuTemplateInfo().length; i++) {

                // Each area is cloned so later edits to the live areas do not change this copy;
                // selectSplitTemplate reads it back when filterAvailable is set.
                pageStates[i] = (BunkatsuInfo) getTemplateFrameView().getBunkatsuTemplateInfo()[i].clone();

            }
            getTemplateFrameView().clearAreaSelection();
            getTemplateFrameView().refreshAreas();

        } else {
            savedBrightness = manualBrightness;
            savedContrast = manualContrast;
            savedSaturation = manualSaturation;

            if (group == TemplateGroup.TEMPLATE_GROUP_PAIR.getGroupCode()) {

                getPairView().setSelection(0, 0);
                initialState = getPairView().getInitialState();
                enabledFlags = getPairView().getIsScaled();
                inputCurves = getPairView().getEditValues();
                outputCurves = getPairView().getTotalMovement();
                inputRange = getPairView().getTotalScale();
                outputRange = getPairView().getTotalRotation();

                // Both pair photos are marked unscaled for the edit session; their earlier flags
                // were kept in enabledFlags above.
                getPairView().setIsScaled(
                        new boolean[]{false, false});

            } else {

                savedSrcMatrix = previewView.getSrcMatrixValues();
                savedTotalMove = previewView.getTotalMoveMent();
                savedTotalScale = previewView.getTotalScale();
                savedTotalRotation = previewView.getTotalRotation();
                savedOffset = centerOffset;
                savedOffsetTopBottom[0] = previewView.getTemplateOffSetTopY();
                savedOffsetTopBottom[1] = previewView.getTemplateOffSetBottomY();

                // Releases bitmaps held by Component.BitmapRecycler after the matrix values are
                // copied.
                Component.BitmapRecycler.releaseAll();

                // A backup is made only when the container holds more than one child, meaning a
                // template view sits over the photo, and printSettings exists to copy from.
                if (templateContainer.getChildCount() > 1 && printSettings != null) {
                    backupTemplateView = new Component.EditorView(activity);

                    backupTemplateView.setContentPadding(horizontalPadding, verticalPadding);
                    backupTemplateView.setTemplateFilePath(printSettings.getTemplateFilePath());
                    backupTemplateView.setTemplateImgResourceID(printSettings.getTemplateImgResourceID());
                    backupTemplateView.setTemplateData(printSettings.templateData);
                    backupTemplateView.setNowPrintCount(printSettings.getPrintCount());
                    backupTemplateView.setTitleText(printSettings.getTitleText());
                    backupTemplateView.setCommentText(printSettings.getCommentText());
                    backupTemplateView.setLikeCntText(printSettings.getLikeCntText());
                    backupTemplateView.setCountText(printSettings.getCountText());
                    backupTemplateView.setTemplateGroup(printSettings.getTemplateGroup());
                    backupTemplateView.setTemplateColor(printSettings.getTemplateType());
                }

                // The scaled flag is kept and then cleared on previewView for the edit session.
                isScaled = previewView.isScaled();
                previewView.setIsScaled(false);

            }
        }

        mode = PreviewMode.EDIT_MODE;

        if (printSettings != null) {
            ImageButton btnUp = findViewById(R.id.btnUp);
            ImageButton btnDown = findViewById(R.id.btnDown);
            printSettings.setScrollButtons(btnUp, btnDown, AppUtil.getScreenType(PreviewActivity.this));
            printSettings.setViewMode(Component.ViewMode.EDIT);
        }
    }

    private void selectLimitedTemplate(int position) {
        templateSelected = true;
        currentTemplateIndex = position;
        // The number layout is built only when no template view exists or it belongs to another
        // group. It is refreshed right away only in preview mode.
        if (printSettings == null || printSettings.getTemplateGroup() != TemplateGroup.TEMPLATE_GROUP_LIMITED) {
            showTemplate(R.layout.template_number, false);
            if (mode == PreviewMode.PREVIEW_MODE) {
                printSettings.refreshPreview();
            }
        }

        LinearLayout templateLayout = findViewById(R.id.templateButtonLayout);
        CustomImageButton button = templateLayout.findViewById(position + 1);
        selectButton(button, false);
    }

    // Example with imageCount 3: moving from page 1 to page 2 reaches the last page, so the crop
    // image switches to level 1. Earlier pages use level 0, and the filter icon is level 0 either
    // way. Message 503 then goes to handler.
    final void goToNextPage() {
        currentIndex++;
        if (currentIndex == imageCount - 1) {
            cropImage.setImageLevel(1);
            filterIcon.setImageLevel(0);
        } else {
            cropImage.setImageLevel(0);
            filterIcon.setImageLevel(0);
        }
        Message msg = Message.obtain();
        msg.what = 503;
        handler.sendMessage(msg);
    }

    private void selectSeasonalTemplate(int position) {
        templateSelected = true;
        currentTemplateIndex = position;
        showTemplate(R.layout.template_seasonal, false);

        LinearLayout templateLayout = findViewById(R.id.templateButtonLayout);
        CustomImageButton button = templateLayout.findViewById(position + 1);
        selectButton(button, false);
    }

    // Mirrors goToNextPage: reaching page 0 switches the filter icon to level 1 and leaves crop at
    // 0. The same message 503 is sent for both directions, so handler must use currentIndex to
    // tell which page to show.
    final void goToPreviousPage() {
        currentIndex--;


        if (currentIndex == 0) {
            cropImage.setImageLevel(0);
            filterIcon.setImageLevel(1);
        } else {
            cropImage.setImageLevel(0);
            filterIcon.setImageLevel(0);
        }
        Message msg = Message.obtain();
        msg.what = 503;
        handler.sendMessage(msg);
    }

    // Makes or reuses the ImageControl that holds the split areas and fills its areas from one of
    // three sources. The next step posts each area's content to handler, highlights the template
    // button, sets bitmapSize to 2, selects the default filter button and updates the template
    // indicator.
    private void selectSplitTemplate(int position) {
        templateSelected = true;
        currentTemplateIndex = position;

        if (printSettings != null) {
            showTemplate(0, false);
        }


        ImageControl templateplateView = getTemplateFrameView();

        // On first use the control is built from the same image as previewView, using its original
        // bitmap or the one it shows depending on AppUtil.useOriginalBitmap. previewView is then
        // hidden so only the areas show.
        if (templateplateView == null) {
            templateplateView = new ImageControl(this);
            templateplateView.setContentPadding(horizontalPadding, verticalPadding);
            templateplateView.setBaseSize(screenWidth, bitmapHeight);

            TemplateType type = templateList.get(position).type;
            templateplateView.setTemplateType(type);

            templateplateView.setInitImagePath(filePath);
            if (AppUtil.useOriginalBitmap()) {
                templateplateView.setInitialBmp(previewView.getOriginalBmp());
            } else {
                BitmapDrawable drawable = (BitmapDrawable) previewView.getDrawable();
                templateplateView.setInitialBmp(drawable.getBitmap());
            }


            templateplateView.setInitialRotate(initialRotate);
            previewView.setVisibility(View.INVISIBLE);


            templateContainer.addView(templateplateView);
        } else {


            TemplateType type = templateList.get(position).type;
            templateplateView.setTemplateType(type);
            // An existing control keeps its size; only the type changes, and its current width and
            // height are passed to updateBounds.
            templateplateView.updateBounds(0, 0, templateplateView.getWidth(), templateplateView.getHeight());

        }

        if (!filterAvailable) {
            BunkatsuInfo[] info;
            // bunkatsuInfoArray is read once: each area with non-null content gets it back by
            // position, then the array is cleared, so a later selection starts with fresh areas.
            if (bunkatsuInfoArray != null) {
                info = bunkatsuInfoArray;

                templateplateView.applyBunkatsuTemplateInfo(info, false);
                int index = 0;

                for (BunkatsuInfo item : info) {
                    if (item.content != null) {
                        getTemplateFrameView().setAreaContent(item.content, index);
                    }
                    index++;
                }

                bunkatsuInfoArray = null;
            } else {
                templateplateView.initAreas();
            }
        } else {
            // Restores the copy made in enterEditMode. The copy is then dropped and
            // filterAvailable cleared, so it is used only once; pageStates must be non-null
            // whenever filterAvailable is true.
            templateplateView.applyBunkatsuTemplateInfo(pageStates, true);

            for (int i = 0; i < pageStates.length; ++i) {
                pageStates[i] = null;
            }

            pageStates = null;

            templateplateView.initAreas();
            filterAvailable = false;
        }

        BunkatsuInfo[] bunkatsuInfos = templateplateView.getBunkatsuTemplateInfo();

        int textIndex = 0;
        // One message 540 per area, arg2 holding the area's position and obj its content, which
        // may be null. arg1 is always Integer.MIN_VALUE here.
        for (BunkatsuInfo item : bunkatsuInfos) {
            Message msg = Message.obtain();
            msg.what = 540;
            msg.arg1 = Integer.MIN_VALUE;
            msg.arg2 = textIndex;
            msg.obj = item.content;
            handler.sendMessage(msg);
            textIndex++;
        }

        LinearLayout templateLayout = findViewById(R.id.templateButtonLayout);
        CustomImageButton button = templateLayout.findViewById(position + 1);
        selectButton(button, false);

        // 2 is outside the 0 and 1 modes of setTemplateMode, and updateOffsetButtons treats it
        // like 0, so the next banded template refits to a square.
        bitmapSize = 2;


        // Only the first button with the DEFAULT filter is selected; the loop stops there.
        for (ComponentItem buttonInfo : filterButtonInfos) {
            if (FilterType.DEFAULT == buttonInfo.filterType) {

                LinearLayout layout = PreviewActivity.this.findViewById(R.id.filterButtonsLayout);
                CustomImageButton filterButton = layout.findViewById(buttonInfo.buttonId);
                selectSecondaryButton(filterButton, false);
                break;
            }
        }

        updateTemplateIndicator(false);
    }
}
