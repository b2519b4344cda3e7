package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitTextView;
import Component.LayoutEditPanel;
import Component.PickerSettings;
import Component.TemplateBunkatsuView;
import Component.TemplateSettings;

import editor.ColorUtils;
import app.editor.EditState;
import app.editor.PrinterSettings;
import app.editor.TemplateUtil;
import firmware.PrinterStatus;
import app.model.EditElement;
import app.model.FilterType;
import app.printer.PrinterInfoDialog;
import app.ui.BaseActivity;
import ui.LayoutIds;
import app.ui.StringResources;
import ui.ViewIds;
import com.elsadex.instaxshare.ScalableView;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity
        implements Handler.Callback {

    private ImageButton backButton2;
    private ScalableView scalableView;
    private String logTag = PreviewActivity.class.getSimpleName();
    private PrinterInfoDialog editorHelper;
    private PrinterStatus printerStatus;
    private EditState appController;
    private PickerSettings templateView = null;
    private FrameLayout overlayLayout = null;
    private boolean editFlag = false;
    private RelativeLayout templateContainer;
    private LayoutEditPanel editPanel;
    private int selectedPosition = -1;
    private int previousPosition = -1;
    private String activeTag = null;
    private boolean isLoaded = false;
    private ArrayList templateItems = new ArrayList<>();
    private TextView titleView;
    private int frameWidth;
    private int frameHeight;
    private float scrollOffset = 0.0F;
    private int lastSelectedIndex = Integer.MIN_VALUE;
    private int currentIndex3 = 0;
    private int bitmapWidth;
    private int bitmapHeight;
    private String adjustKey = null;
    private String pendingText = null;
    private int printMode;
    private float paddingX;
    private float paddingY;
    private int albumRequest = Integer.MIN_VALUE;
    private Handler handler;
    private SharedPreferences preferences;
    private Bitmap cachedBitmap = null;
    private Bitmap sourceBitmap;
    private Button nextButton;
    private String titleText3 = null;
    private String commentText = null;
    private String defaultValue = "0";
    private int photoCount = 0;


    // Renders the text of a view from the layout into the canvas at the given position, scaled.
    private void drawTextToCanvas(Canvas canvas, FrameLayout layout, int viewId, int maxLines, int colorId,
                                  float scale, int[] position, boolean useAlternateStyle) {
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        // The source view must be a FontFitTextView present in layout, or the cast or the lookup
        // fails.
        textView.setTypeface(((FontFitTextView) layout.findViewById(viewId)).getTypeface());
        textView.setMaxLines(maxLines);
        textView.setTextColor(ColorUtils.getColor(getResources(), colorId));
        textView.setIncludeFontPadding(false);
        if (useAlternateStyle) {
            textView.setText(buildAlternateStyledText(((FontFitTextView) layout.findViewById(viewId)).getText().toString(), 30, 24, 0));
        } else {
            textView.setText(buildStyledText(((FontFitTextView) layout.findViewById(viewId)).getText().toString(), 30, 24, 0));
        }
        textView.setDrawingCacheEnabled(true);
        // The throwaway view is laid out at the scaled size before the cache is built, because the
        // cache bitmap takes the view's laid-out size. Math.floor rounds down, so a width of 301
        // at scale 0.5 gives 150.
        textView.layout(0, 0, (int) Math.floor(((FontFitTextView) layout.findViewById(viewId)).getWidth() * scale),
                (int) Math.floor(((FontFitTextView) layout.findViewById(viewId)).getHeight() * scale));
        textView.buildDrawingCache();
        canvas.drawBitmap(textView.getDrawingCache(), position[0], position[1], null);
        // The cache is dropped right after drawing so the throwaway view does not keep its bitmap.
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }

    // Gives code outside the class read access to the private log tag.
    static String getLogTag(PreviewActivity activity) {
        return activity.logTag;
    }

    static void setPrinterStatus(PreviewActivity activity, PrinterStatus status) {
        activity.printerStatus = status;
    }

    private void applyEditMode(int mode) {

        // Mode 1 resets to the initial values and refits. Any other mode first removes the scroll
        // offset.
        if (mode == 1) {

            scalableView.restoreInitialValues();

            scalableView.updateInitResolution(
                    frameHeight, frameHeight);

            scalableView.setTemplateOffSetTopY(0f);
            scalableView.setTemplateOffSetBottomY(0f);

            scalableView.fitToView(true);
            editPanel.resetToDefaults();

        } else {

            // The recorded scroll offset is undone before the initial values are restored. It is
            // then zeroed so a later mode-1 applyTemplateEdit starts from no offset.
            scalableView.moveAndRecord(0f, (scrollOffset) * -1);
            scrollOffset = 0f;

            scalableView.setTemplateOffSetTopY(0f);
            scalableView.setTemplateOffSetBottomY(0f);

            scalableView.restoreInitialValues();
            scalableView.updateInitResolution(frameHeight, frameWidth);

            editPanel.resetToDefaults();
        }

        // remember the current edit mode
        appController.setLastValue(mode);
    }


    private void hideHint() {
        nextButton.clearAnimation();
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        nextButton.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(ViewIds.hintText)).setText(getString(StringResources.hintMessage)); // re-set text hint
    }

    public void setPreviewBitmap(Bitmap bit) {
        cachedBitmap = bit;
    }

    public void clearPreferences() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(this.getString(StringResources.savedStateKey));
        editor.remove(this.getString(StringResources.savedModeKey));
        editor.remove(this.getString(StringResources.savedValueKey));
        editor.remove(this.getString(StringResources.savedIndexKey));
        editor.remove(this.getString(StringResources.savedFlagKey));
        editor.remove(this.getString(StringResources.savedDataKey));
        // commit writes on the calling thread and its success result is ignored.
        editor.commit();
    }

    public void applyTemplateEdit() {
        ScalableView scalableView = findScalableView(templateContainer);
        if (scalableView != null) {

            if (this.appController.getLastValue() == 0) {

                scalableView.restoreMovedValues();
            } else if (this.appController.getLastValue() == 1) {

                scalableView.restoreMovedValues();

                scalableView.setTemplateOffSetTopY(0f);
                scalableView.setTemplateOffSetBottomY(0f);

                // Both offsets are cleared first so the layout is computed from zero. The scroll
                // offset is then reapplied, mirroring the negative move in applyEditMode.
                layoutTemplateOffsets(this.templateView.offsetMode);
                scalableView.moveAndRecord(0f, scrollOffset);

            } else {

                scalableView.restoreMovedValues();
            }

            // The overlay is realigned after the image values are restored, so it follows the
            // restored position.
            alignOverlayToTarget(true);

            boolean needUpdate = editPanel.scaleImage(scalableView);
            // The edited flag is only ever set here, never cleared, and only when a template view
            // exists and scaleImage reports a change.
            if (getSelectedTemplateView() != null && needUpdate == true)
                getSelectedTemplateView().setIsBunkatsuViewEdited(true);
        }
    }

    public void selectTextTemplate(int position) {

        this.appController.setApplied(true);
        currentIndex3 = position;

        // The text group keeps its overlay while the group is unchanged, but the color below is
        // applied on every selection.
        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_TEXT)
            showTemplateOverlay(LayoutIds.textTemplate, false);

        this.templateView.setTemplateColor(((TemplateSettings.TemplateItem) templateItems.get(position)).type);

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        // Each button's id in the bar is the template position plus one. A position with no button
        // makes findViewById return null.
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public void selectWeiboTemplate(int position) {

        this.appController.setApplied(true);
        currentIndex3 = position;

        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_WEIBO) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.weiboTemplateSp3;
            } else {
                templateLayout = LayoutIds.weiboTemplate;
            }
            // showTemplateOverlay must leave templateView non-null, because it is dereferenced on
            // the next lines.
            showTemplateOverlay(templateLayout, false);
            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public TemplateBunkatsuView getSelectedTemplateView() {

        // -1 from findTemplateIndex means no template child, and null is returned.
        int index = findTemplateIndex(overlayLayout);
        if (index != -1)
            return (TemplateBunkatsuView) overlayLayout.getChildAt(index);

        return null;
    }

    public void setEditParams(int brightness, int contrast, int saturation) {
        this.appController.setBrightness(brightness);
        this.appController.setContrast(contrast);
        this.appController.setSaturation(saturation);
    }

    // Picks the larger of the two image-to-frame ratios, then enlarges it by the padding factor of
    // whichever axis grows more. The width is divided by frameHeight and the height by frameWidth,
    // so the frame is measured turned a quarter. Example: a 1000x800 bitmap in a 400x500 frame
    // gives 1000/500 = 2.0 and 800/400 = 2.0. With paddingX 50 and paddingY 0 the factors are 1.1
    // and 1.0, so the result is 2.2. Float division does not throw, so a zero bitmap side gives
    // NaN and a zero frame side gives Infinity.
    public float computeScale() {
        float imageW = bitmapWidth;
        float imageH = bitmapHeight;

        float scale1 = imageW / frameHeight;
        float scale2 = imageH / frameWidth;

        float w1, h1, scale;
        if (scale1 < scale2) {
            scale = scale2;
        } else {
            scale = scale1;
        }

        w1 = (imageW + 2 * paddingX) / imageW;
        h1 = (imageH + 2 * paddingY) / imageH;

        if (w1 < h1) {
            scale = h1 * scale;
        } else {
            scale = w1 * scale;
        }

        return scale;
    }

    public void selectDropboxTemplate(int position) {
        this.appController.setApplied(true);
        // The type is read at the old currentIndex3 before it is overwritten, so the check
        // compares against the previous template. An empty templateItems throws here.
        TemplateSettings.TemplateType currTmpType = ((TemplateSettings.TemplateItem) templateItems.get(currentIndex3)).type;

        currentIndex3 = position;

        // The overlay is rebuilt only when the previous template was of another type. On a rebuild
        // the title, comment and count fields are refilled, so staying on the same type keeps the
        // texts already shown.
        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_DROPBOX) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public void selectFacebookTemplate(int position) {

        appController.setApplied(true);
        currentIndex3 = position;


        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.facebookTemplateSp3;
            } else {
                templateLayout = LayoutIds.facebookTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public void refreshPreviewMode() {
        // The template bitmap is captured only in preview mode; other modes do nothing.
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            captureTemplateBitmap();
        }
    }

    public Bitmap captureTemplateBitmap2() {

        // Only the two listed filter types yield a bitmap; every other type returns null.
        if (appController.getQuaternaryType() != FilterType.QUALITY_SP2 && appController.getQuaternaryType() != FilterType.CHEKI)
            return null;

        // Assumes the view's drawable is a BitmapDrawable; any other drawable fails the cast.
        BitmapDrawable drawable = (BitmapDrawable) scalableView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        return bitmap;
    }

    public void applyFilters(FilterType type, ArrayList arrFilterType, boolean type_change) {

        editPanel.applyFilter(arrFilterType, type, getSelectedTemplateView(), findFilmView(), scalableView, TemplateUtil.getTemplateCategory(currentIndex3), type_change);
    }

    public void clearCurrentValue() {
        editPanel.setCurrentValue(null);
    }

    public void setFilterModeAndRefresh(int filterId, FilterType type) {

        editPanel.setFilterMode(type);

        // The loop does not stop at a match. If no entry has filterId, only the filter mode
        // changes.
        for (EditElement fbinfo : editPanel.getFilterButtonsInfo()) {
            if (fbinfo.index == filterId) {

                editPanel.setFilterButtonState(editPanel.findFilterButton(filterId));
            }
        }
    }

    public void resumeEditMode() {
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            captureTemplateBitmap();
        }
    }

    public void selectFlickrTemplate(int position) {

        appController.setApplied(true);
        TemplateSettings.TemplateType currTmpType = ((TemplateSettings.TemplateItem) templateItems.get(currentIndex3)).type;

        currentIndex3 = position;

        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_FLICKR) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public Handler getHandler() {
        return handler;
    }

    public void selectGooglePhotosTemplate(int position) {
        appController.setApplied(true);
        TemplateSettings.TemplateType currTmpType = ((TemplateSettings.TemplateItem) templateItems.get(currentIndex3)).type;

        currentIndex3 = position;

        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_GOOGLEPHOTOS) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

    public Bitmap getPreviewBitmap() {
        return cachedBitmap;
    }

    // The rotation is stored shifted by 180, so -30 becomes 150. The zoom is stored as a percent
    // change truncated toward zero, so a scale of 1.255 stores 25 and 1.0 stores 0.
    public void applyRotationZoom(int value, float scale, float lastScale) {

        this.appController.setStrength(lastScale);

        value += 180;
        this.appController.setRotationValue(value);

        value = (int) (scale * 100f - 100f);
        this.appController.setZoomValue(value);
    }

    public int getRotation() {
        return printMode;
    }

    public void selectInstagramTemplate(int position) {
        appController.setApplied(true);
        currentIndex3 = position;


        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.instagramTemplateSp3;
            } else {
                templateLayout = LayoutIds.instagramTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }

}
