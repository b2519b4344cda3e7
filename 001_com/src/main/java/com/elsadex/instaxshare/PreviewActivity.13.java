/*
 * Runs a photo print-preview and editing screen. Its fields hold the views, the template and
 * filter state and the printer status, and every method reads or changes these fields. The user
 * moves between preview, adjust and resume modes, picks templates and template categories, sees a
 * connection header built from printerInfo, and uses back-key handling that opens dialogs, steps
 * back to preview mode, or closes the screen. Some steps post Messages to handler instead of
 * acting at once. finishPreviewScreen must come last, because it dismisses dialogs, recycles
 * bitmaps and sets many view and list fields to null, and the other methods dereference those
 * fields.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity
        implements Handler.Callback
{

    // Guard flag for finishPreviewScreen: it is set at the start of the first call, so any later
    // call returns at once.
    private boolean isMaskShown;

    // Extra margin added above and below the read-only editor copy in toggleTemplateView, used
    // only for the OTHER and SEASONAL template groups; the value is floored before use.
    private float verticalPadding;
    // Extra margin added left and right of the read-only editor copy, used under the same group
    // rule as verticalPadding.
    private float horizontalPadding;
    private static float pixelScale;
    // Preview width in pixels, used with viewHeight to size the read-only editor copy that
    // toggleTemplateView lays over the preview.
    private int viewWidth;
    private int viewHeight;
    // Cleared and set to null during teardown, so no code may use it after finishPreviewScreen.
    ArrayList<Integer> buttonIndexes;
    // Templates in button order: template index i matches the button whose view id is i + 1 inside
    // templateButtonLayout.
    ArrayList<Component.PrintTemplate> templateList;

    // Current screen mode; enterPreviewMode sets PREVIEW_MODE, and toggleTemplateView and
    // handleBackPressed branch on this value.
    PreviewMode mode;
    boolean isProcessing;
    boolean connected;
    // While false, handleBackPressed does nothing beyond logging.
    private boolean controlReleased;
    // Becomes true once a template is applied; when leaving edit mode it is set to isProcessing
    // only if it is still false, so it never goes from true back to false there.
    boolean templateSelected;

    // Indexed directly by animateCategorySelect, so the index must lie within the array bounds.
    Component.TemplateCategory[] categories;
    private boolean isHelpShown;
    private InstaxShareAppication app;

    RelativeLayout rootLayout;
    ScalableView previewView;
    private ImageView previewImage;
    private TextView filmNumText;
    private ImageView filmStatusIcon;
    private FontFitWithWidthTextView connectedTitle;
    private FontFitWithWidthTextView connectStatusText;
    private ImageView bannerImage;
    private Button printButton;
    private Button actionButton;
    private Button retryButton;
    CustomImageButton lastSelectedButton;
    CustomImageButton rightButton;
    CustomImageButton centerButton;
    private TextView connectLabel;
    private TextView countLabel;
    LinearLayout filterButtonsLayout;
    private RelativeLayout bottomBar2;
    private LinearLayout bottomBar3;
    ImageButton saveButton;
    private ImageButton backButton2;
    ImageButton menuButton;
    ImageButton backButton;
    private RelativeLayout bottomBar;
    private Bitmap canvasBitmap;
    private ImageView cropImage;
    private ImageView filterIcon;
    private ImageView centerImage;
    private ImageView thumbnailImage;
    private FontFitWithWidthTextView modeTitleText;
    private ImageButton flipButton, undoButton, cropEnableButton;
    ImageButton rotateRightButton;
    private ImageButton filterButton;
    private RelativeLayout adjustLayout;
    private ImageView animatedIcon;

    RelativeLayout adjustLayout3;
    LinearLayout adjustLayout2;
    private LinearLayout filterContainer;
    private RelativeLayout containerLayout;
    private CustomProgress printProgress;
    private MaskImageView maskView;
    private MaskImageViewWithAttentionmark attentionMaskView;
    private FrameLayout templateContainer;
    HorizontalScrollView adjustScroll, filterScroll;
    private ImageView allCategoryIcon;
    private FontFitWithWidthTextView allCategoryText;
    LinearLayout adjustControlFrame;
    private String editModeLabel;
    // Printer status read by refreshConnectionHeader; remainingFilm and batteryState pick the
    // header texts and icon levels.
    com.printer.sdk.PrinterStatus printerInfo;
    // SharedPreferences key under which animateCategorySelect stores the id of the chosen
    // category's group.
    String lastSavedKey;
    LinearLayout templateLayout;
    RelativeLayout bottomLayout;
    RelativeLayout bottomLayout2;

    private ArrayList<Component.ComponentItem> filterButtonInfos;
    // Index into templateList of the template now applied; selectTemplateGroup and
    // handleBackPressed derive its group from this index.
    int currentTemplateIndex;
    private Component.FilterType defaultFilter;
    Component.FilterType currentFilterMode;
    private ArrayList<float[]> inputCurves, outputCurves;
    private float[] inputRange, outputRange;
    private boolean[] enabledFlags, initialState;
    // Saved left and right page ranges, one entry per page, written back to the template frame
    // view when leaving edit mode for a SPLIT group template.
    private Component.BunkatsuInfo[] pageStates;
    // One-shot flag: when a pair view exists, applyTemplateIndex pushes the saved curves and the
    // default filter only while this is true, then clears it.
    boolean filterAvailable;
    private String currentTitle, currentTitle2;
    // Only the first two entries are read: at or below entry 0 sets the film icon to level 3, and
    // exactly entry 1 sets level 2.
    private int[] filmRemainThresholds;
    private int[] batteryLevelThresholds;
    SharedPreferences settings;
    // Scale state restored on previewView when leaving edit mode for templates that are neither
    // SPLIT nor PAIR.
    private boolean isScaled;
    boolean isColorAdjusted;
    String logTag;
    private String cachedTag;
    boolean analyticsDisabled;
    SharedPreferences prefs;
    // Compared with AppUtil.modeIds[0] and [1]; the match decides the intent extras on exit and
    // whether the flip button is shown.
    int albumMode;
    int selectionState;
    PhotoSaveDialog photoSaver;
    LoadingDialog2 progressDialog;
    LoadingDialog twitterHelper;
    Activity activity;
    Handler handler;
    Dialog shareDialog;
    Dialog logoutDialog;
    ErrorHandler errorHandler;
    AccessPointListDialog accessPointDialog;
    Component.SettingsDialog settingsDialog;

    Component.EditorView printSettings;
    // Read-only copy of printSettings that exists only while toggleTemplateView has the adjust
    // layout shown; it is set to null when the layout is toggled back.
    private Component.EditorView previewSettings;

    private int currentGroupIndex;

    // Closes the screen once. It dismisses each dialog and drops its reference, recycles the
    // canvas and preview bitmaps, switches off controller busy, pairing and scan, may start
    // MainActivity, clears the singleton references, releases the views and then calls finish().
    // Many fields are null afterwards, so nothing may call other methods of this class later.
    private void finishPreviewScreen()
    {
        // The flag is set before any release step, so a call that re-enters during teardown also
        // stops here.
        if (isMaskShown) {
            AppUtil.logDebug(logTag, "finishActivity 済み");
            return;
        }

        isMaskShown = true;
        AppUtil.logDebug(logTag, "finishActivity 開始");
        AppUtil.setActiveView(null);
        // A dialog is dismissed only if it is showing, but its reference is cleared either way.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();

        }
        shareDialog = null;

        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();

        }
        logoutDialog = null;

        // The error handler keeps its reference and is only marked suppressed, unlike the dialogs,
        // which are set to null.
        if (errorHandler != null) {
            errorHandler.setSuppressed(true);


        }
        if (photoSaver != null)
        {
            if (photoSaver.isShowing()) {
                photoSaver.dismiss();

            }
            photoSaver = null;
        }
        if (accessPointDialog != null) {
            if (accessPointDialog.isShowing()) {
                accessPointDialog.dismiss();

            }
            accessPointDialog = null;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

            }
            progressDialog = null;
        }

        if (twitterHelper != null) {
            if (twitterHelper.isShowing()) {
                twitterHelper.dismiss();


            }
            twitterHelper = null;
        }
        if (settingsDialog != null) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();

            }
            // The settings dialog also gets release() after dismiss, before its reference is
            // dropped.
            settingsDialog.release();
            settingsDialog = null;
        }
        // The isRecycled check avoids recycling the same bitmap twice.
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            canvasBitmap.recycle();
            canvasBitmap = null;
        }

        // Precondition: any drawable on previewView must be a BitmapDrawable, or the cast throws.
        // The callback and the image are cleared so the view no longer points at the recycled
        // bitmap.
        Drawable localDrawable = previewView.getDrawable();
        if (localDrawable != null)
        {
            AppUtil.recycleBitmap(((BitmapDrawable)localDrawable).getBitmap());
            localDrawable.setCallback(null);
            previewView.setImageDrawable(null);
        }

        // Controller activity is switched off here, before the screen starts another activity or
        // finishes.
        InstaxController.getInstance().setBusyState(false);
        InstaxController.getInstance().setPairingEnabled(false);
        InstaxController.getInstance().setScanEnabled(false);

        // The boolean pair sent under SELECTED_CAMERAVIEW follows the mode: modeIds[0] sends
        // {true,false} and modeIds[1] sends {false,true}. Any other albumMode starts no activity,
        // and the screen only finishes.
        if(albumMode == AppUtil.modeIds[0])
        {
            Intent localIntent = new Intent(getApplicationContext(), MainActivity.class);
            localIntent.setFlags(67108864);
            localIntent.putExtra(getResources().getString(R.string.SELECTED_CAMERAVIEW), new boolean[] { true, false });
            startActivity(localIntent);
        }
        else if(albumMode == AppUtil.modeIds[1])
        {
            Intent localIntent = new Intent(getApplicationContext(), MainActivity.class);
            localIntent.setFlags(67108864);
            localIntent.putExtra(getResources().getString(R.string.SELECTED_CAMERAVIEW), new boolean[] { false, true });
            startActivity(localIntent);
        }

        // Singleton handler, resources and activity references are cleared so the controller and
        // key provider stop pointing at this screen.
        InstaxController.getInstance().setHandler(null);
        InstaxController.getInstance().setResources(null);
        SettingKeyProvider.getInstance().setActivity(null);
        SettingKeyProvider.getInstance().setHandler(null);
        printProgress.release();
        buttonIndexes.clear();
        buttonIndexes = null;
        templateList.clear();
        templateList = null;
        // All tracked bitmaps are recycled first, then the root layout is released, then each
        // image view is recycled and its field set to null.
        Component.BitmapRecycler.recycleAll();
        AppUtil.releaseView(findViewById(R.id.previewMainRootLayout));
        AppUtil.recycleView(previewImage);
        previewImage = null;
        AppUtil.recycleView(filmStatusIcon);
        filmStatusIcon = null;
        AppUtil.recycleView(bannerImage);
        bannerImage = null;
        AppUtil.recycleView(cropImage);
        cropImage = null;
        AppUtil.recycleView(filterIcon);
        filterIcon = null;
        AppUtil.recycleView(animatedIcon);
        animatedIcon = null;
        AppUtil.recycleView(centerImage);
        centerImage = null;
        AppUtil.recycleView(thumbnailImage);
        thumbnailImage = null;
        AppUtil.recycleView(maskView);
        maskView = null;
        AppUtil.recycleView(attentionMaskView);
        attentionMaskView = null;
        // Custom buttons go through releaseButton instead of recycleView before their fields are
        // cleared.
        releaseButton(lastSelectedButton);
        lastSelectedButton = null;
        releaseButton(rightButton);
        rightButton = null;
        releaseButton(centerButton);
        centerButton = null;
        cropEnableButton = null;
        rotateRightButton = null;
        undoButton = null;
        filterButton = null;
        menuButton = null;
        if (templateList != null)
        {
            templateList.clear();
            templateList = null;
        }
        retryButton = null;
        // finish() only schedules the close, so the help flag and background bitmap steps below
        // still run in this call.
        finish();
        if (isHelpShown) {
            app.setHelpFlag(true);
        }
        if (backgroundBitmap != null)
        {
            AppUtil.recycleBitmap(backgroundBitmap);
            backgroundBitmap = null;
        }
        // Requests a garbage collection after the bulk release; the VM may ignore it.
        System.gc();
        AppUtil.logDebug(logTag, "finishActivity 終了");
    }


    // Recycled and set to null at the end of finishPreviewScreen.
    private Bitmap backgroundBitmap;

    // Applies template `index`. It marks a template as selected and resets the editor to template
    // 0 when printSettings exists. Then it handles three cases: with no pair view it adds a fresh
    // preview view; with a pair view and filterAvailable set it loads the saved curves once;
    // otherwise it carries the current filter onto the new template type. It then hides the
    // editing containers and highlights the button for the index.
    private void applyTemplateIndex(int index)
    {
        templateSelected = true;
        currentTemplateIndex = index;
        if (this.printSettings != null) {
            showTemplate(0, false);
        }

        Component.PairEditState pairState = getPairView();
        if (pairState == null) {
            // The printed icon's current visibility is copied again after the new preview view is
            // added.
            addPreviewView(this.templateList.get(index).templateType);
            setPrintedIconVisibility(findViewById(R.id.printedIconImage_preview).getVisibility());
        } else if (filterAvailable){

            pairState.setCurves(inputCurves, outputCurves, inputRange, outputRange);
            pairState.setInitialState(initialState);
            pairState.setTemplateKumiFilterMode(defaultFilter);
            pairState.setTemplateType(templateList.get(index).templateType);
            // Edit mode 4 matches the value enterPreviewMode gives the pair view.
            pairState.setEditMode(4);
          // Clearing the flag here means later template changes take the else branch and keep
          // currentFilterMode.
          filterAvailable=false;
        }  else {
            // currentTemplateIndex already equals index, set above.
            Component.TemplateType templateType = templateList.get(currentTemplateIndex).templateType;
            pairState.setTemplateKumiFilterMode(currentFilterMode);
            pairState.setTemplateType(templateType);
        }


        setChromeVisibility(View.INVISIBLE);
        // Button ids are the template index plus one, so index 0 selects the view with id 1.
        selectButton((CustomImageButton)((LinearLayout)findViewById(R.id.templateButtonLayout)).findViewById(index + 1), false);
        selectionState = 2;
    }

    // Switches the screen to preview mode. It hides the template, filter and adjust panels, shows
    // the bottom bar and back button, makes previewView ignore touches, and sets the template
    // frame, pair view and editor to their preview state. At the end it clears the selected
    // button.
    final void enterPreviewMode()
    {
        this.backButton.setVisibility(View.INVISIBLE);
        this.bottomBar3.setVisibility(View.INVISIBLE);

        if (this.templateLayout.getVisibility() == View.VISIBLE) {
            this.templateLayout.setVisibility(View.INVISIBLE);
            this.filterScroll.setVisibility(View.INVISIBLE);
        }
        if (this.adjustControlFrame.getVisibility() == View.VISIBLE) {
            this.adjustControlFrame.setVisibility(View.INVISIBLE);

        }

        if (this.adjustScroll.getVisibility() == View.VISIBLE)
        {
            this.adjustScroll.setVisibility(View.INVISIBLE);
            this.adjustLayout2.setVisibility(View.INVISIBLE);
            this.bottomLayout.setVisibility(View.INVISIBLE);
        }

        this.bottomBar.setVisibility(View.VISIBLE);
        // Each label follows its button: connectLabel is visible only when actionButton is, and
        // countLabel only when printButton is.
        if (this.actionButton.getVisibility() == View.VISIBLE) {
            this.connectLabel.setVisibility(View.VISIBLE);
        } else {
            this.connectLabel.setVisibility(View.INVISIBLE);
        }
        if (this.printButton.getVisibility() == View.VISIBLE) {
            this.countLabel.setVisibility(View.VISIBLE);
        } else {
            this.countLabel.setVisibility(View.INVISIBLE);
        }

        this.backButton2.setVisibility(View.VISIBLE);
        this.modeTitleText.setDispStrings(new String[] { this.editModeLabel, null });
        this.modeTitleText.refresh();
        // bottomBar2 is shown when the mode is not valid or there is no network; this method never
        // hides it.
        if ((!AppUtil.isValidMode(this.albumMode)) || (!AppUtil.hasNetwork(getApplicationContext()))) {
            this.bottomBar2.setVisibility(View.VISIBLE);
        }
        // The flip button is shown for every album mode except modeIds[1]; this method never hides
        // it.
        if (this.albumMode != AppUtil.modeIds[1]) {
            this.flipButton.setVisibility(View.VISIBLE);
        }

        this.previewView.setTouchable(false);
        if (this.printSettings != null) {
            this.printSettings.setViewMode(Component.ViewMode.PREVIEW);
        }
        if (this.getTemplateFrameView() != null)
        {
            // Page state and slot state 4 put the template frame into its preview state, the same
            // value the pair view gets.
            this.getTemplateFrameView().setPageState(4);
            this.getTemplateFrameView().setSlotState(4);
        }

        if (this.getPairView() != null) {
            this.getPairView().setEditMode(4);
        }
        this.mode = PreviewMode.PREVIEW_MODE;
        setSelectedButton(null, true);
    }

    // Animates the selection of category `index`. It stores the category's group id in settings,
    // finds the screen position of the category button whose tag equals the index, and slides
    // bottomLayout2 in from that x position while the all-category icon shrinks into place.
    // Follow-up work happens in CategoryAnimationListener, which receives the category and the
    // display density.
    final void animateCategorySelect(int index)
    {
        Component.TemplateCategory templateCategory = categories[index];

        // bottomLayout2 is made visible before this local variable is reused for the button rows
        // below.
        RelativeLayout localRelativeLayout = bottomLayout2;
        localRelativeLayout.setVisibility(View.VISIBLE);

        SharedPreferences.Editor localEditor = settings.edit();
        localEditor.putInt(lastSavedKey, templateCategory.group.getId());
        // commit() writes the preference synchronously before the animation starts.
        localEditor.commit();
        int[] location = { 0, 0 };

        LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.templateButtonLayout);
        int i = 0;


            // Every RelativeLayout row is scanned. The break inside stops only the inner loop, so
            // if several buttons match, the last match sets location; with no match, location
            // stays {0,0} and the slide starts from x 0.
            for (i = 0; true; i++) {
                if (i >= localLinearLayout.getChildCount()) {
                    break;
                }
                if ((localLinearLayout.getChildAt(i) instanceof RelativeLayout)) {
                    localRelativeLayout = (RelativeLayout)localLinearLayout.getChildAt(i);
                    int k = 0;
                    for (;;) {
                        if (k >= localRelativeLayout.getChildCount()) {
                            break;
                        }
                        if ((localRelativeLayout.getChildAt(k) instanceof CustomImageButton)){
                            // Each button tag must be an integer string, or Integer.valueOf throws
                            // NumberFormatException.
                            int n = Integer.valueOf(localRelativeLayout.getChildAt(k).getTag().toString()).intValue();
                            if (n == index){
                                localRelativeLayout.getChildAt(k).getLocationOnScreen(location);
                                break;
                            }
                        }
                        k++;
                    }
                }
            }

        this.allCategoryIcon.setImageResource(templateCategory.iconResId);
        this.allCategoryText.setDispStrings(new String[] { getResources().getString(templateCategory.labelResId), null });
        this.allCategoryText.bringToFront();
        // h holds the icon width and i1 its height.
        int h = this.allCategoryIcon.getWidth();
        int i1 = this.allCategoryIcon.getHeight();
        float f2 = h * 1.4F - h * 1.0F;
        float f3 = i1 * 1.4F - i1 * 1.0F;
        // The pivot sits at 0.4 of the size halved. A 100 by 50 icon gives f2 = 140 - 100 = 40 and
        // f3 = 20, so the 1.4 to 1.0 scale pivots on (20, 10).
        ScaleAnimation localScaleAnimation = new ScaleAnimation(1.4F, 1.0F, 1.4F, 1.0F, f2 / 2.0F, f3 / 2.0F);
        localScaleAnimation.setDuration(500L);
        localScaleAnimation.setFillAfter(true);
        this.allCategoryIcon.startAnimation(localScaleAnimation);

        float f4 = getResources().getDisplayMetrics().density;
        // The slide runs only on x, from the button's screen x to 0, over 500 ms; setFillAfter
        // keeps the end position.
        TranslateAnimation localTranslateAnimation = new TranslateAnimation(location[0], 0.0F, 0.0F, 0.0F  );
        localTranslateAnimation.setDuration(500L);
        localTranslateAnimation.setFillAfter(true);
        localTranslateAnimation.setAnimationListener(new CategoryAnimationListener(this, templateCategory, f4));
        this.filterScroll.setVisibility(View.INVISIBLE);

        // The animation is attached with setAnimation rather than startAnimation, so it begins
        // when the view is next drawn.
        this.bottomLayout2.setAnimation(localTranslateAnimation);
    }

    // Switches the adjust overlay. In ADJUST_MODE it moves the scalable view out of adjustLayout3
    // back to its target and shows the real editor again. In any other mode it puts a prepared
    // scalable view into adjustLayout3 and hides the editor behind a read-only EditorView copy at
    // the same position. It does not change mode itself.
    final void toggleTemplateView()
    {
        if (this.mode == PreviewMode.ADJUST_MODE)
        {
            ScalableView localScalableView = findScalableView(this.adjustLayout3);
            this.adjustLayout3.removeAllViews();
            attachTargetView(localScalableView);
            if (this.printSettings != null)
            {
                this.printSettings.setVisibility(View.VISIBLE);
                this.printSettings.setParentHandler(null);
                // The editor's own template index is applied again, and the read-only copy is
                // dropped.
                applyTemplateOffset(this.printSettings.templateIndex);
                this.previewSettings = null;
            }
        }
        else
        {
            ScalableView localScalableView = prepareTargetView();
            this.adjustLayout3.addView(localScalableView);
            if (this.printSettings != null)
            {
                int[] windowPos = new int[2];
                int[] viewPos = new int[2];
                int offsetY = 0;
                int offsetX = 0;
                this.printSettings.setVisibility(View.INVISIBLE);
                this.printSettings.setParentHandler(this.handler);
                this.filterContainer.getLocationInWindow(windowPos);
                this.previewView.getLocationInWindow(viewPos);
                // The copy's offset is relative to previewView. With filterContainer at window
                // position (0, 300) and previewView at (0, 120), offsetY is 180 and offsetX is 0.
                offsetY = windowPos[1] - viewPos[1];
                offsetX = windowPos[0];
                this.previewSettings = new Component.EditorView(this);
                this.previewSettings.setOrigin(0.0F, 0.0F);
                if ((this.printSettings.getTemplateGroup() == Component.TemplateGroup.TEMPLATE_GROUP_OTHER) ||
                        (this.printSettings.getTemplateGroup() == Component.TemplateGroup.TEMPLATE_GROUP_SEASONAL)) {
                    // For OTHER and SEASONAL groups each side is widened by the floored padding.
                    // With viewWidth 600, horizontalPadding 12.7 and offsetX 0, the left edge is
                    // -12 and the right edge is 612.
                    this.previewSettings.setBounds(offsetX - (int)Math.floor(this.horizontalPadding), offsetY - (int)Math.floor(this.verticalPadding), offsetX + this.viewWidth + (int)Math.floor(this.horizontalPadding), offsetY + this.viewHeight + (int)Math.floor(this.verticalPadding));
                } else {
                    this.previewSettings.setBounds(offsetX, offsetY, offsetX + this.viewWidth, offsetY + this.viewHeight);
                }
                // Template, texts, color and group are copied from printSettings so the read-only
                // copy looks the same.
                this.previewSettings.setTemplateFilePath(this.printSettings.getTemplateFilePath());
                this.previewSettings.setTemplateImgResourceID(this.printSettings.getTemplateImgResourceID());
                this.previewSettings.setTemplateIndex(this.printSettings.templateIndex);
                this.previewSettings.setViewMode(Component.ViewMode.READONLY);
                this.previewSettings.setTitleText(this.printSettings.getTitleText());
                this.previewSettings.setCommentText(this.printSettings.getCommentText());
                this.previewSettings.setCountText(this.printSettings.getCountText());
                this.previewSettings.setLikeCntText(this.printSettings.getLikeCntText());
                this.previewSettings.setTemplateColor(this.printSettings.getTemplateType());
                this.previewSettings.setTemplateGroup(this.printSettings.getTemplateGroup());
                // Handler(this) sends printSettings' messages to this activity's handleMessage,
                // because the class is a Handler.Callback.
                this.printSettings.setHandler(new Handler(this));
                adjustLayout3.addView(this.previewSettings);
            }
        }
    }

    // Chooses a template for `groupId` and posts message 537 with its index in arg1 and true in
    // obj. It keeps the current template if that already belongs to the group. The ALL group
    // accepts the standard, facebook, instagram and weibo types. Other groups take the first
    // template whose group bits match. If nothing matches, no message is sent.
    final void selectTemplateGroup(int groupId)
    {
        int index = 0;
        // Integer.MIN_VALUE means no template has been found yet.
        int targetIndex = Integer.MIN_VALUE;
        Component.TemplateType currentTemplateType = templateList.get(currentTemplateIndex).templateType;
        // the bits above the low 16 of a template value identify its group
        if ((currentTemplateType.getValue() & ~0xffff) == groupId) {
            targetIndex = currentTemplateIndex;
            // When the current template is kept, its button is highlighted at once; in the search
            // cases the highlight waits for the posted message.
            selectButton((CustomImageButton)((LinearLayout)findViewById(R.id.templateButtonLayout)).findViewById(targetIndex + 1), false);
        }
        else if (groupId == Component.TemplateGroup.TEMPLATE_GROUP_ALL.getId())
        {
            if ((currentTemplateType == Component.TemplateType.TEMPLATE_STANDARD) || (currentTemplateType == Component.TemplateType.TEMPLATE_FACEBOOK) ||
                    (currentTemplateType == Component.TemplateType.TEMPLATE_INSTAGRAM) || (currentTemplateType == Component.TemplateType.TEMPLATE_WEIBO))
            {
                targetIndex = currentTemplateIndex;
                selectButton((CustomImageButton)((LinearLayout)findViewById(R.id.templateButtonLayout)).findViewById(targetIndex + 1), false);
            } else {
                // Scans templateList in order and takes the first standard, facebook, instagram or
                // weibo template.
                for (index = 0; index < templateList.size(); index++)
                {
                    Component.PrintTemplate template = templateList.get(index);
                    if ((template.templateType == Component.TemplateType.TEMPLATE_FACEBOOK) || (template.templateType == Component.TemplateType.TEMPLATE_INSTAGRAM) ||
                            (template.templateType == Component.TemplateType.TEMPLATE_WEIBO) || (template.templateType == Component.TemplateType.TEMPLATE_STANDARD))
                    {
                        targetIndex = index;
                        break;
                    }
                }
            }
        } else {
            for (int i = 0; i < templateList.size(); i++) {
                if ((templateList.get(i).templateType.getValue() & ~0xffff) == groupId)
                {
                    targetIndex = i;
                    break;
                }
            }
        }
        if (targetIndex != Integer.MIN_VALUE)
        {
            Message localMessage = Message.obtain();
            localMessage.what = 537;
            localMessage.arg1 = targetIndex;
            localMessage.obj = true;
            handler.sendMessage(localMessage);

        }
    }

    // Rebuilds the printer header from connected and printerInfo: the remaining-film text, the
    // battery banner level, the USB icon, the film icon level and the header background.
    final void refreshConnectionHeader()
    {
        if (connected)
        {
            AppUtil.logDebug(logTag, "接続状況表示領域 : 接続状態に更新");
            String remainText = String.format(getString(R.string.REMAIN_FILM_STATE), new Object[] { Integer.valueOf(printerInfo.remainingFilm)  });
            filmNumText.setText(remainText);
            filmNumText.setVisibility(View.VISIBLE);
            connectedTitle.setVisibility(View.INVISIBLE);
            connectStatusText.setVisibility(View.VISIBLE);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
            previewImage.setVisibility(View.VISIBLE);
            bannerImage.setVisibility(View.VISIBLE);


            // Battery states map to banner levels: 0, 256 and 260 give level 4; 1, 2 and 3 give
            // levels 3, 2 and 1; 257, 258 and 259 give levels 3, 2 and 1 and show the USB icon; 4
            // gives level 0; any other value gives level 4 with no USB icon.
            if ((printerInfo.batteryState == 0) || (256 == printerInfo.batteryState) || (260 == printerInfo.batteryState))
            {
                bannerImage.setImageLevel(4);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }
            else if (1 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(3);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }
            else if (2 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(2);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }
            else if (3 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(1);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }

            else if (257 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(3);
                findViewById(R.id.usbConnectIcon).setVisibility(View.VISIBLE);
            }
            else if (258 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(2);
                findViewById(R.id.usbConnectIcon).setVisibility(View.VISIBLE);
            }
            else if (259 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(1);
                findViewById(R.id.usbConnectIcon).setVisibility(View.VISIBLE);
            }


            else if (4 == printerInfo.batteryState)
            {
                bannerImage.setImageLevel(0);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }
            else
            {
                bannerImage.setImageLevel(4);
                findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            }
            // With thresholds {1, 2}, a remaining count of 0 or 1 gives level 3, 2 gives level 2,
            // and 5 gives level 1.
            if (printerInfo.remainingFilm <= this.filmRemainThresholds[0]) {
                this.filmStatusIcon.setImageLevel(3);
            } else if (printerInfo.remainingFilm == this.filmRemainThresholds[1]) {
                this.filmStatusIcon.setImageLevel(2);
            } else {
                this.filmStatusIcon.setImageLevel(1);
            }

            if (InstaxController.getInstance().isConnected())
            {
                // Zero film with a live controller connection replaces the connected look set
                // above with the unconnected header, and the film icon goes to level 0.
                if (printerInfo.remainingFilm == 0)
                {
                    filmStatusIcon.setImageLevel(0);
                    filmNumText.setVisibility(View.INVISIBLE);
                    bannerImage.setVisibility(View.INVISIBLE);
                    previewImage.setVisibility(View.INVISIBLE);
                    connectedTitle.setVisibility(View.VISIBLE);
                    connectStatusText.setVisibility(View.INVISIBLE);
                    rootLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.unconnected_header));
                }
                else
                {
                    String remainText2 = String.format(getString(R.string.REMAIN_FILM_STATE), new Object[]{Integer.valueOf(printerInfo.remainingFilm)});
                    filmNumText.setText(remainText2);
                    filmNumText.setVisibility(View.VISIBLE);
                    connectedTitle.setVisibility(View.INVISIBLE);
                    connectStatusText.setVisibility(View.VISIBLE);
                    rootLayout.setBackgroundColor(this.getResources().getColor(R.color.black));
                }
            }
        }
        else
        {
            AppUtil.logDebug(this.logTag, "接続状況表示領域 : 未接続状態に更新");
            // Disconnected: both icon levels go to 0 and every status view except the title is
            // hidden.
            this.filmStatusIcon.setImageLevel(0);
            this.bannerImage.setImageLevel(0);
            this.bannerImage.setVisibility(View.INVISIBLE);
            this.connectedTitle.setVisibility(View.VISIBLE);
            this.connectStatusText.setVisibility(View.INVISIBLE);
            this.filmNumText.setVisibility(View.INVISIBLE);
            this.previewImage.setVisibility(View.INVISIBLE);
            this.findViewById(R.id.usbConnectIcon).setVisibility(View.INVISIBLE);
            this.rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.unconnected_header));
        }
    }

    // Gives the same visibility to the five editing containers; applyTemplateIndex passes
    // INVISIBLE.
    private void setChromeVisibility(int flag){
        this.adjustLayout.setVisibility(flag);
        this.filterContainer.setVisibility(flag);
        this.containerLayout.setVisibility(flag);
        this.adjustLayout3.setVisibility(flag);
        this.templateContainer.setVisibility(flag);
    }

    // Handles the back key, only while controlReleased is true. In order it checks: a visible
    // filter-button layout whose tag is Boolean false; then RESUME_MODE, which shows the pair or
    // default list dialog; then, when confirmDiscardIfNeeded returns false, it either returns from
    // edit mode to preview mode or leaves the screen. The active view is always cleared at the
    // end.
    final void handleBackPressed()
    {
        AppUtil.logDebug(logTag, "[pressedBackKeyAction] isBackBtnEnable : " + String.valueOf(this.controlReleased));
        if (!this.controlReleased)
        {
            if (this.analyticsDisabled && !InstaxController.getInstance().isBusy()) {
            }
        }
        else
        {
            if (printSettings != null) {
                printSettings.setOverlayState(8);
            }
            if ((this.filterButtonsLayout != null) && (this.filterButtonsLayout.getVisibility() == View.VISIBLE)) {
                // The layout tag must be a Boolean, or the cast or the unboxing throws.
                if (!(Boolean) this.filterButtonsLayout.getTag()) {
                    if (isColorAdjusted) {
                        // After a color adjustment the dialog opens with selection MIN_VALUE;
                        // otherwise message 506 is posted instead.
                        accessPointDialog.setSelection(Integer.MIN_VALUE, false);
                        accessPointDialog.show();
                    }
                    else {
                        Message message = Message.obtain();
                        message.what = 506;
                        handler.sendMessage(message);
                    }
                }
            } else if (mode == PreviewMode.RESUME_MODE) {
                if(getTemplateGroupAt(currentTemplateIndex) == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getId()){
                    accessPointDialog.showPairList();
                    accessPointDialog.show();
                }else{
                    accessPointDialog.showDefaultList();
                    accessPointDialog.show();
                }
            }
            else if (!confirmDiscardIfNeeded())
            {
                if (mode != PreviewMode.PREVIEW_MODE)
                {
                    enterPreviewMode();
                    if (!this.templateSelected) {
                        // Only a false value can change here, and it takes isProcessing.
                        this.templateSelected = (this.isProcessing);
                    }
                    int j;
                    // The restore depends on the current template's group: SPLIT restores each
                    // page's left and right ranges, PAIR restores enabledFlags on the pair view,
                    // and any other group restores isScaled on previewView.
                    if (getTemplateGroupAt(currentTemplateIndex) == Component.TemplateGroup.TEMPLATE_GROUP_SPLIT.getId())
                    {
                        for (j = 0; j < this.pageStates.length; j++)
                        {
                            this.getTemplateFrameView().setLeftPage(j, this.pageStates[j].leftRange);
                            this.getTemplateFrameView().setRightPage(j, this.pageStates[j].rightRange);
                        }
                    }
                    else if (getTemplateGroupAt(currentTemplateIndex) == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getId())
                    {
                        this.getPairView().setIsScaled(this.enabledFlags);
                    }
                    else
                    {
                        this.previewView.setIsScaled(this.isScaled);
                    }
                }
                else if ((AppUtil.isValidMode(this.albumMode)) || (this.albumMode == AppUtil.modeIds[1]))
                {
                    if (AppUtil.hasNetwork(getApplicationContext()))
                    {
                        AppUtil.showExitDialog(this.activity, this.handler, true);
                    }
                    else
                    {
                        finishPreviewScreen();
                    }
                }
                else
                {
                    finishPreviewScreen();
                }
            }
            AppUtil.setActiveView(null);
        }
    }
    // Changes the mask's visibility only when it differs. The null check makes this a no-op after
    // teardown, because maskView is set to null there.
    private void setMaskVisibility(int paramInt)
    {
        if ((this.maskView != null) && (this.maskView.getVisibility() != paramInt)) {
            this.maskView.setVisibility(paramInt);
        }
    }

    // Same rule for the attention mask, whose field is also set to null during teardown.
    private void setAttentionMaskVisibility(int paramInt)
    {
        if ((this.attentionMaskView != null) && (this.attentionMaskView.getVisibility() != paramInt)) {
            this.attentionMaskView.setVisibility(paramInt);
        }
    }



}
