/*
 * Part of an Android Activity that previews a photo for printing, lets the user pick a template
 * and a colour filter, and can undo those choices. The show*Template methods set templateSelected
 * and currentTemplateIndex, swap in a template layout and highlight its button.
 * confirmDiscardIfNeeded and hasPendingChanges decide whether edits exist, and revertChanges
 * undoes them through applyTemplateChange. applyFilter colours the target ScalableViews and stores
 * the chosen filter per frame slot, on the pair view, or in currentFilterMode. Its finally block
 * decides whether the progress dialog closes.
 */
package com.elsadex.instaxshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementing Handler.Callback lets handlers built with this activity, as in
 * showLocationDataError, deliver their messages to this activity.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

    String logTag;

    Activity activity;

    Handler handler;

    // Static, so every instance of the activity shares one value; getFilterFlag returns it.
    private static float pixelScale;

    // Stored and returned by reference through setPreviewBitmap and getPreviewBitmap, with no copy
    // made in either direction.
    private Bitmap backgroundBitmap;

    ScalableView previewView;

    // Template editor view currently inside templateContainer; applyTemplateChange replaces it
    // with backupTemplateView when a backup exists.
    Component.EditorView printSettings;

    // Editor view to restore on revert; non-null means applyTemplateChange puts it back at child
    // index 1 and then clears this field.
    Component.EditorView backupTemplateView;
    
    RelativeLayout adjustLayout3;
    

    private FrameLayout templateContainer;

    // Set true by each show*Template method and read by confirmDiscardIfNeeded; revertChanges
    // falls it back to keepTemplateSelected.
    boolean templateSelected;

    // Value that templateSelected takes on revert; revertChanges always resets it to false
    // afterwards.
    boolean keepTemplateSelected;

    // True only while revertChanges runs its restore sequence.
    boolean restoringState;

    // Copied back into centerOffset when applyTemplateChange restores the backup view.
    private float savedOffset;

    // Two entries: index 0 is passed to setTemplateOffSetTopY and index 1 to
    // setTemplateOffSetBottomY on restore.
    private float[] savedOffsetTopBottom;

    private int checkedIndex;
    
    // Used as a view id; when it differs from checkedIndex, applyTemplateChange reselects the
    // button with this id.
    private int savedFrameIndex;

    LinearLayout filterButtonsLayout;


    // Padding added on both sides when getDisplayScale computes its horizontal growth factor.
    private float horizontalPadding;

    private float verticalPadding;

    Component.BunkatsuInfo[] bunkatsuInfoArray;

    // Template index restored on revert; applyTemplateChange copies it into currentTemplateIndex.
    private int currentGroupIndex;

    // Position within customTemplates of the frame last shown by showFrameTemplate.
    private int currentTemplateIndex2;

    private int currentPageIndex;

    private boolean busy = false;

    PreviewMode mode;

    private Button printButton;

    private ImageButton backButton;

    private Button actionButton;

    private RelativeLayout bottomBar;

    private TextView countLabel;

    private TextView connectLabel;

    private String cachedTag;

    private String currentTitle;

    private String currentTitle2;

    // viewWidth/viewHeight against baseWidth/baseHeight give the scale ratios in getDisplayScale.
    private int viewWidth;

    private int viewHeight;

    int baseWidth;

    int baseHeight;

    // The three *Base values are passed as the base argument of each applyAdjustment call for
    // custom filters.
    private int contrastBase;

    int brightnessBase;

    private int saturationBase;

    LoadingDialog2 progressDialog;

    // Dialog shown by confirmDiscardIfNeeded when there is something to discard.
    AccessPointListDialog accessPointDialog;

    float centerOffset;

    CustomImageButton lastSelectedButton;

    CustomImageButton centerButton;

    CustomImageButton rightButton;

    // The like count, selectedFilterName and templateComment are pushed into the Facebook,
    // Instagram and Weibo templates when their layout is created.
    private String templateLikeCount;

    // Set true at the start of applyFilter; its finally block clears it only on some paths.
    boolean customFilterPending;

    private String selectedFilterName;

    private String templateComment;

    // Indexed by currentTemplateIndex; getTemplateItem returns null when the list is empty.
    ArrayList<Component.PrintTemplate> templateList;

    private ArrayList<FramePattern> customTemplates;

    int currentTemplateIndex;

    private ArrayList<Component.ComponentItem> filterButtonInfos;

    SharedPreferences prefs;

    SharedPreferences settings;

    // Created lazily on the first custom filter and reused afterwards.
    ColorAdjuster colorAdjuster;
    
    Component.FilterType currentFilterMode;

    // The manual* values are the custom filter settings used when no frame view exists;
    // applyFilter refreshes them from the frame view when one does.
    int manualBrightness;

    int manualContrast;

    int manualSaturation;

    // Passed to ColorMatrix.set, which reads it as a 4x5 matrix of 20 floats.
    float[] sepiaMatrix;

    int defaultFilterButtonId;

    ImageButton saveButton;

    private int[] batteryLevelThresholds;

    // Recorded by openPhotoSource before it branches, so it is set even when a login or token
    // request runs instead of an album screen.
    private int albumRequestCode;

    int albumMode;
    
    // Returns true when the discard dialog was shown, so the caller must wait for the user. In
    // edit modes with nothing to discard it only leaves adjust mode. Example: mode ADJUST_MODE,
    // templateSelected false and no edits, so leaveAdjustMode and updateFilmViewPosition(false)
    // run and the method returns false.
    final boolean confirmDiscardIfNeeded() {
        boolean retVal = false;
        if (this.mode != PreviewMode.PREVIEW_MODE) {
            if (this.templateSelected || hasPendingChanges()) {
                this.accessPointDialog.setup(Integer.MIN_VALUE, false);
                this.accessPointDialog.show();
                retVal = true;
            } else if (this.mode == PreviewMode.ADJUST_MODE) {
                leaveAdjustMode();
                updateFilmViewPosition(false);
            }
        } else if (this.templateSelected || hasPendingChanges()) {
            this.accessPointDialog.setup(Integer.MIN_VALUE, false);
            this.accessPointDialog.show();
            retVal = true;
        }
        return retVal;
    }

    // For pair templates the icon is shown by the pair view instead of the preview's own icon.
    private void setPrintedIconVisibility(int visibility) {
        if (getTemplateGroupAt(this.currentTemplateIndex) == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getCode()
                && getPairView() != null) {
            // 4 is View.INVISIBLE: the preview's own icon is hidden and the requested visibility
            // goes to the pair view.
            findViewById(R.id.printedIconImage_preview).setVisibility(4);
            getPairView().setIconVisibility(visibility);
        } else {
            findViewById(R.id.printedIconImage_preview).setVisibility(visibility);
            // The pair view may be absent, so it is hidden only when it exists.
            if (getPairView() != null) {
                getPairView().setIconVisibility(4);
            }
        }
    }

    // Checks sources in order: the frame template view, then the pair view, then the plain
    // preview. In ADJUST_MODE the answer comes from the ScalableView inside adjustLayout3 instead.
    // For a frame view, layout changes count even when no image changed.
    private boolean hasPendingChanges() {
        boolean pending;
        if (getTemplateFrameView() != null) {
            if (this.mode == PreviewMode.ADJUST_MODE) {
                pending = findScalableView(this.adjustLayout3).isEdited();
            } else {
                pending = getTemplateFrameView().hasImageChanges();
            }
            if (!pending) {
                pending = getTemplateFrameView().hasLayoutChanges();
            }
        } else if (getPairView() != null) {
            if (this.mode == PreviewMode.ADJUST_MODE) {
                pending = findScalableView(this.adjustLayout3).isEdited();
            } else {
                pending = getPairView().isEdited();
            }
        } else {
            pending = this.previewView.isEdited();
        }
        return pending;
    }

    // Returns null for an empty list. Otherwise index must be in range, or ArrayList.get throws
    // IndexOutOfBoundsException.
    final Component.TemplateType getTemplateItem(int index) {
        return this.templateList.size() != 0 ? this.templateList.get(index).templateType : null;
    }

    // Undoes the current session. Adjust mode is left first, then the template view, template
    // state, layout and filters are restored in that order. restoringState is true for exactly the
    // span of these calls.
    private void revertChanges() {
        this.restoringState = true;
        if (this.mode == PreviewMode.ADJUST_MODE) {
            leaveAdjustMode();
            updateFilmViewPosition(false);
        }
        applyTemplateChange();
        resetTemplateState();
        applyTemplateLayout();
        applyFilterSettings();
        if (this.templateSelected) {
            this.templateSelected = this.keepTemplateSelected;
        }
        this.keepTemplateSelected = false;
        this.restoringState = false;
    }

    // The template group is held in the upper 16 bits of the template code.
    final int getTemplateGroupAt(int index) {
        Component.TemplateType type = getTemplateItem(index);
        return type != null ? type.getCode() & ~0xffff : Integer.MIN_VALUE;
    }

    private void applyTemplateChange() {
        // Recycles bitmaps before any view is swapped or rebuilt.
        Component.BitmapRecycler.recycleAll();
        if (this.backupTemplateView != null) {
            // Removes only the first EditorView child; the break matters because removal shifts
            // the indices of the remaining children.
            for (int i = 0; i < this.templateContainer.getChildCount(); i++) {
                if (this.templateContainer.getChildAt(i) instanceof Component.EditorView) {
                    this.templateContainer.removeViewAt(i);
                    break;
                }
            }
            this.printSettings = this.backupTemplateView;
            // Inserted at index 1, so the restored editor sits directly above the container's
            // first child.
            this.templateContainer.addView(this.printSettings, 1);
            this.backupTemplateView = null;
            this.centerOffset = this.savedOffset;
            this.previewView.setTemplateOffSetTopY(this.savedOffsetTopBottom[0]);
            this.previewView.setTemplateOffSetBottomY(this.savedOffsetTopBottom[1]);
            this.printSettings.setViewMode(Component.ViewMode.READONLY);
        } else {
            // showTemplate(0, false) is called only when the container holds more than one child.
            if (this.templateContainer.getChildCount() > 1) {
                showTemplate(0, false);
            }
            this.backupTemplateView = null;
        }
        // Compares the type currently shown with the type to restore; the template is re-applied
        // only when they differ.
        Component.TemplateType oldType = getTemplateItem(this.currentTemplateIndex);
        Component.TemplateType newType = getTemplateItem(this.currentGroupIndex);
        int newGroup = getTemplateGroupAt(this.currentGroupIndex);
        if (newType != oldType) {
            // Split templates keep their bunkatsuInfoArray; any other group restores the default
            // template and drops the array.
            if (newGroup != Component.TemplateGroup.TEMPLATE_GROUP_SPLIT.getCode()) {
                restoreDefaultTemplate();
                this.bunkatsuInfoArray = null;
            }
            // Any group other than pair removes the pair view and clears template slot 0.
            if (newGroup != Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getCode()) {
                removePairView();
                clearTemplateSlot(0);
            }
            applyTemplateSelection(this.currentGroupIndex);
        }
        this.currentTemplateIndex = this.currentGroupIndex;
        if (this.savedFrameIndex != this.checkedIndex) {
            selectButton((CustomImageButton) findViewById(this.savedFrameIndex), false);
        }
    }

    public void showLocationDataError() {
        // The Handler built on this activity routes the error dialog's messages back here.
        new ErrorHandler(this.activity, new Handler(this)).showError(ErrorCode.LOCATION_DATA_GET_FAIL_ERROR);
    }

    // Reselects the button only when buttonId belongs to filterButtonInfos. The loop does not
    // break, so a duplicate id is selected again for each match.
    public void updateFilterButton(int buttonId) {
        Iterator iterator = this.filterButtonInfos.iterator();
        while (iterator.hasNext()) {
            Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
            if (buttonItem.buttonId == buttonId) {
                selectSecondaryButton((CustomImageButton) ((LinearLayout) findViewById(R.id.filterButtonsLayout)).findViewById(buttonId), false);
            }
        }
    }

    // Applies a filter to targetViews. With a frame view, the first view's tag is the slot index
    // whose filter state is updated. With a pair view, the pair's filter mode is set. DEFAULT,
    // MONOTONE and SEPIA are applied at once with a ColorMatrix. CUSTOM loads the slider values
    // into colorAdjuster. Any other type that matches a filter button is converted by
    // ImageConvertTask. Each return inside the try still runs finally, which selects the button
    // and may close the progress dialog.
    public void applyFilter(Component.FilterType type, ArrayList<ScalableView> targetViews) {
        Drawable drawable;
        ColorMatrix cm;
        ColorMatrixColorFilter fil;
        boolean dismiss = true;
        try {
            this.customFilterPending = true;
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.showProgress();
            }
            // Integer.MIN_VALUE stays when no frame view exists; it is passed to setFilterMode
            // only when imgControl is non-null, and in that case it has already been replaced.
            int templateIdx = Integer.MIN_VALUE;
            Component.FilterType oldType = this.currentFilterMode;
            Component.ImageControl imgControl = getTemplateFrameView();
            Component.PairEditState pairView = getPairView();
            if (getTemplateFrameView() != null) {
                // The tag is parsed as an integer. A non-numeric tag throws NumberFormatException,
                // which the catch below logs.
                templateIdx = Integer.valueOf(targetViews.get(0).getTag().toString()).intValue();
                oldType = imgControl.getFilterMode(templateIdx);
                getTemplateFrameView().setFilterBusy(templateIdx, true);
            } else if (pairView != null) {
                oldType = pairView.getTemplateKumiFilterMode();
            }

            // A reload is considered when leaving QUALITY for any other type, or when leaving
            // CHEKI or QUALITY_SP2 for a type outside that pair. Example: CHEKI to QUALITY_SP2
            // never reloads; CHEKI to SEPIA reloads if needsImageReload(CHEKI) is true.
            if ((oldType == Component.FilterType.QUALITY && type != Component.FilterType.QUALITY)
                    || ((oldType == Component.FilterType.CHEKI && (type != Component.FilterType.QUALITY_SP2 && type != Component.FilterType.CHEKI))
                    || (oldType == Component.FilterType.QUALITY_SP2 && (type != Component.FilterType.QUALITY_SP2 && type != Component.FilterType.CHEKI)))) {
                if (AppUtil.needsImageReload((oldType))) {
                    // For a pair view the new mode is set before the preview reloads; otherwise
                    // each target view reloads its own image.
                    if (pairView != null) {
                        pairView.setTemplateKumiFilterMode(type);
                        this.previewView.reloadImage();
                    } else {
                        Iterator iterator = targetViews.iterator();
                        while (iterator.hasNext()) {
                            ScalableView targetView = (ScalableView) iterator.next();
                            targetView.reloadImage();
                        }
                    }
                }
            }
            Iterator iterator;
            // Clears any colour filter, then records DEFAULT against the first DEFAULT button
            // found. If no such button exists, the views are cleared but no mode is recorded.
            if (type == Component.FilterType.DEFAULT) {
                iterator = targetViews.iterator();
                while (iterator.hasNext()) {
                    ScalableView targetView = (ScalableView) iterator.next();
                    drawable = targetView.getDrawable();
                    drawable.setColorFilter(null);
                    drawable.invalidateSelf();
                }
                iterator = this.filterButtonInfos.iterator();
                while (iterator.hasNext()) {
                    Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
                    if (buttonItem.filterType == Component.FilterType.DEFAULT) {
                        if (imgControl != null) {
                            imgControl.setFilterMode(templateIdx, Component.FilterType.DEFAULT);
                            imgControl.setFilterButtonId(templateIdx, buttonItem.buttonId);
                        } else if (pairView != null) {
                            pairView.setTemplateKumiFilterMode(Component.FilterType.DEFAULT);
                        }
                        this.currentFilterMode = Component.FilterType.DEFAULT;
                        return;
                    }
                }
                return;
            } else if (type == Component.FilterType.MONOTONE) {
                // A saturation of 0 turns the image greyscale.
                cm = new ColorMatrix();
                cm.setSaturation(0.0f);
                fil = new ColorMatrixColorFilter(cm);
                iterator = targetViews.iterator();
                while (iterator.hasNext()) {
                    ScalableView targetView = (ScalableView) iterator.next();
                    drawable = targetView.getDrawable();
                    drawable.setColorFilter(fil);
                    drawable.invalidateSelf();
                }
                iterator = this.filterButtonInfos.iterator();
                while (iterator.hasNext()) {
                    Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
                    if (buttonItem.filterType == Component.FilterType.MONOTONE) {
                        if (imgControl != null) {
                            imgControl.setFilterMode(templateIdx, Component.FilterType.MONOTONE);
                            imgControl.setFilterButtonId(templateIdx, buttonItem.buttonId);
                        } else if (pairView != null) {
                            pairView.setTemplateKumiFilterMode(Component.FilterType.MONOTONE);
                        }
                        this.currentFilterMode = Component.FilterType.MONOTONE;
                        return;
                    }
                }
                return;
            } else if (type == Component.FilterType.SEPIA) {
                cm = new ColorMatrix();
                cm.set(this.sepiaMatrix);
                fil = new ColorMatrixColorFilter(cm);
                iterator = targetViews.iterator();
                while (iterator.hasNext()) {
                    ScalableView targetView = (ScalableView) iterator.next();
                    drawable = targetView.getDrawable();
                    drawable.setColorFilter(fil);
                    drawable.invalidateSelf();
                }
                iterator = this.filterButtonInfos.iterator();
                while (iterator.hasNext()) {
                    Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
                    if (buttonItem.filterType == Component.FilterType.SEPIA) {
                        if (imgControl != null) {
                            imgControl.setFilterMode(templateIdx, Component.FilterType.SEPIA);
                            imgControl.setFilterButtonId(templateIdx, buttonItem.buttonId);
                        } else if (pairView != null) {
                            pairView.setTemplateKumiFilterMode(Component.FilterType.SEPIA);
                        }
                        this.currentFilterMode = Component.FilterType.SEPIA;
                        return;
                    }
                }
                return;
            } else if (type == Component.FilterType.CUSTOM) {
                // An existing filter is cleared only when arriving from a non-custom mode, so
                // earlier custom adjustments stay on the drawable.
                if (oldType != Component.FilterType.CUSTOM) {
                    iterator = targetViews.iterator();
                    while (iterator.hasNext()) {
                        ScalableView targetView = (ScalableView) iterator.next();
                        targetView.getDrawable().setColorFilter(null);
                    }
                }
                this.backButton.setVisibility(4);
                iterator = this.filterButtonInfos.iterator();
                while (iterator.hasNext()) {
                    Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
                    if (buttonItem.filterType == Component.FilterType.CUSTOM) {
                        if (imgControl != null) {
                            imgControl.setFilterMode(templateIdx, Component.FilterType.CUSTOM);
                            imgControl.setFilterButtonId(templateIdx, buttonItem.buttonId);
                        } else if (pairView != null) {
                            pairView.setTemplateKumiFilterMode(Component.FilterType.CUSTOM);
                        }
                        this.currentFilterMode = Component.FilterType.CUSTOM;
                        break;
                    }
                }
                // Button id and the three slider values come from the frame view's state when one
                // exists, and from the activity's fields otherwise.
                int buttonId;
                if (imgControl == null) {
                    buttonId = this.defaultFilterButtonId;
                } else {
                    buttonId = imgControl.getFilterButtonID();
                }
                int brightness;
                if (imgControl == null) {
                    brightness = this.manualBrightness;
                } else {
                    brightness = imgControl.getManualFilterBrightnessVal();
                }
                int contrast;
                if (imgControl == null) {
                    contrast = this.manualContrast;
                } else {
                    contrast = imgControl.getManualFilterContrastVal();
                }
                int saturation;
                if (imgControl == null) {
                    saturation = this.manualSaturation;
                } else {
                    saturation = imgControl.getManualFilterSaturationVal();
                }
                // The activity fields are then overwritten from the frame view, so they hold the
                // last frame slot's values.
                if (imgControl != null) {
                    this.manualBrightness = imgControl.getManualFilterBrightnessVal();
                    this.manualContrast = imgControl.getManualFilterContrastVal();
                    this.manualSaturation = imgControl.getManualFilterSaturationVal();
                }
                if (this.colorAdjuster == null) {
                    this.colorAdjuster = new ColorAdjuster(this);
                }
                // colorAdjuster receives the filter mode that was active before this call, not
                // CUSTOM.
                this.colorAdjuster.setFilterMode(oldType);
                this.colorAdjuster.setButtonId(buttonId);
                this.colorAdjuster.setBrightness(brightness);
                this.colorAdjuster.setContrast(contrast);
                this.colorAdjuster.setSaturation(saturation);
                // In FILTER_MODE the manual panel is built if missing, adjustments are applied
                // with their slider tags, and the slide panel is toggled. Outside that mode the
                // adjustments are applied untagged.
                if (this.mode == PreviewMode.FILTER_MODE) {
                    if (this.filterButtonsLayout == null) {
                        createManualFilterPanel();
                    }
                    applyAdjustment(brightness, FilterAdjustTag.BRIGHTNESS, this.brightnessBase, targetViews);
                    applyAdjustment(contrast, FilterAdjustTag.CONTRAST, this.contrastBase, targetViews);
                    applyAdjustment(saturation, FilterAdjustTag.SATURATION, this.saturationBase, targetViews);
                    toggleSlidePanel();
                    return;
                }
                applyAdjustment(brightness, null, this.brightnessBase, targetViews);
                applyAdjustment(contrast, null, this.contrastBase, targetViews);
                applyAdjustment(saturation, null, this.saturationBase, targetViews);
                return;
            } else {
                // Only a type that matches a filter button is applied; an unmatched type changes
                // nothing here.
                iterator = this.filterButtonInfos.iterator();
                while (iterator.hasNext()) {
                    Component.ComponentItem buttonItem = (Component.ComponentItem) iterator.next();
                    if (type == buttonItem.filterType) {
                        this.currentFilterMode = type;
                        if (imgControl != null) {
                            imgControl.setFilterMode(templateIdx, type);
                            imgControl.setFilterButtonId(templateIdx, buttonItem.buttonId);
                        } else if (pairView != null) {
                            pairView.setTemplateKumiFilterMode(type);
                        }
                        String templatePath = targetViews.get(0).getFilePath();
                        int index = Integer.valueOf(targetViews.get(0).getTag().toString()).intValue();
                        // Supported files are converted from the original bitmap on a background
                        // task. Unsupported files make the activity post a message to its own
                        // handler instead.
                        if (!AppUtil.isUnsupportedFile(templatePath)) {
                            AppUtil.logDebug(this.logTag, "ConvertI2ImageAsyncTask Start");
                            new ImageConvertTask(this, templatePath, buttonItem, index).execute(targetViews.get(0).getOriginalBmp());
                            return;
                        } else {
                            Message convertMessage = Message.obtain();
                            convertMessage.arg1 = 2;
                            convertMessage.what = 533;
                            this.handler.sendMessage(convertMessage);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtil.logError(this.logTag, "画像変換処理中に例外発生", e, true);
        } finally {
            // For types other than CUSTOM, QUALITY, QUALITY_SP2 and CHEKI, the slot's busy flag is
            // cleared. customFilterPending is cleared only when no frame view exists or none of
            // its conversions remain; otherwise the dialog stays open.
            if (type != Component.FilterType.CUSTOM && type != Component.FilterType.QUALITY
                    && type != Component.FilterType.QUALITY_SP2 && type != Component.FilterType.CHEKI) {
                if (getTemplateFrameView() == null) {
                    this.customFilterPending = false;
                } else {
                    getTemplateFrameView().setFilterBusy(Integer.valueOf(targetViews.get(0).getTag().toString()).intValue(), false);
                    if (!getTemplateFrameView().hasPendingConversion()) {
                        this.customFilterPending = false;
                    } else {
                        dismiss = false;
                    }
                }
            } else if (type == Component.FilterType.CUSTOM) {
                if (this.mode != PreviewMode.FILTER_MODE) {
                    this.customFilterPending = false;
                }
            } else {
                // QUALITY, QUALITY_SP2 and CHEKI keep the progress dialog open.
                dismiss = false;
            }
            // The template indicator is refreshed for every type except QUALITY and QUALITY_SP2.
            if (type != Component.FilterType.QUALITY && type != Component.FilterType.QUALITY_SP2) {
                updateTemplateIndicator(false);
            }
            // Selects the first button of the applied type; the CUSTOM button is looked up in
            // GroupFilterLayout, all others in filterButtonsLayout.
            for (Component.ComponentItem buttonItem : this.filterButtonInfos) {
                if (type != buttonItem.filterType) {
                    continue;
                }
                if (type == Component.FilterType.CUSTOM) {
                    selectSecondaryButton((CustomImageButton) findViewById(R.id.GroupFilterLayout).findViewById(buttonItem.buttonId), false);
                } else {
                    selectSecondaryButton((CustomImageButton) ((LinearLayout) findViewById(R.id.filterButtonsLayout)).findViewById(buttonItem.buttonId), false);
                }
                break;
            }
            if (this.progressDialog.isShowing() && dismiss) {
                this.progressDialog.dismiss();
            }
        }
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        this.backgroundBitmap = bitmap;
    }

    public float getFilterFlag() {
        return pixelScale;
    }

    // If frameNo is not found in customTemplates, currentTemplateIndex2 keeps its old value.
    public void showFrameTemplate(int frameNo) {
        this.templateSelected = true;
        this.currentTemplateIndex = frameNo;
        int index = 0;
        Iterator iterator = this.customTemplates.iterator();
        while (iterator.hasNext()) {
            if (((FramePattern) iterator.next()).frameNo == frameNo) {
                this.currentTemplateIndex2 = index;
                break;
            }
            index++;
        }
        showTemplate(R.layout.template_frame, false);
        // Template buttons have id index + 1; for example, frameNo 0 selects the button with id 1.
        selectButton((CustomImageButton) ((LinearLayout) findViewById(R.id.templateButtonLayout)).findViewById(frameNo + 1), false);
    }

    public Bitmap getPreviewBitmap() {
        return this.backgroundBitmap;
    }

    // The layout is rebuilt, and the title, comment and like count are set, only when the current
    // view is missing or belongs to another group. Switching within the Facebook group only moves
    // the button selection.
    public void showFacebookTemplate(int typeIndex) {
        this.templateSelected = true;
        this.currentTemplateIndex = typeIndex;
        if (this.printSettings == null || this.printSettings.getTemplateGroup() != Component.TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {
            showTemplate(R.layout.template_facebook, false);
            this.printSettings.setTitleText(selectedFilterName);
            this.printSettings.setCommentText(this.templateComment);
            this.printSettings.setLikeCntText(this.templateLikeCount);
        }
        selectButton((CustomImageButton) ((LinearLayout) findViewById(R.id.templateButtonLayout)).findViewById(typeIndex + 1), false);
    }

    public Component.PrintTemplate getCurrentTemplate() {
        // Unlike getTemplateItem, this throws on an empty list or an out-of-range index.
        return this.templateList.get(this.currentTemplateIndex);
    }

    // Same flow as showFacebookTemplate, using the Instagram layout and group.
    public void showInstagramTemplate(int typeIndex) {
        this.templateSelected = true;
        this.currentTemplateIndex = typeIndex;
        if (this.printSettings == null || this.printSettings.getTemplateGroup() != Component.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
            showTemplate(R.layout.template_insta, false);
            this.printSettings.setTitleText(selectedFilterName);
            this.printSettings.setCommentText(this.templateComment);
            this.printSettings.setLikeCntText(this.templateLikeCount);
        }
        selectButton((CustomImageButton) ((LinearLayout) findViewById(R.id.templateButtonLayout)).findViewById(typeIndex + 1), false);
    }

    // Takes the larger of the width and height ratios, then multiplies it by the larger padding
    // growth factor. Example: a 1000x800 view with a 500x500 base gives ratios 2.0 and 1.6, so
    // scale is 2.0. Padding 50 and 20 gives factors 1100/1000 = 1.1 and 840/800 = 1.05, so the
    // result is 2.2. A zero size gives infinity or NaN from float division, not an exception.
    public float getDisplayScale() {
        float heightScale;
        float widthScale = ((float) this.viewWidth) / ((float) this.baseWidth);
        float scale = widthScale < ((float) this.viewHeight) / ((float) this.baseHeight) ? ((float) this.viewHeight) / ((float) this.baseHeight) : widthScale;
        float HalfScale = (((float) this.viewWidth) + (this.horizontalPadding * 2.0f)) / ((float) this.viewWidth);
        float vHalfScale = (((float) this.viewHeight) + (this.verticalPadding * 2.0f)) / ((float) this.viewHeight);
        if (HalfScale < vHalfScale) {
            heightScale = scale * vHalfScale;
        } else {
            heightScale = scale * HalfScale;
        }
        return heightScale;
    }

    // Same flow as showFacebookTemplate, using the Weibo layout and group.
    public void showWeiboTemplate(int typeIndex) {
        this.templateSelected = true;
        this.currentTemplateIndex = typeIndex;
        if (this.printSettings == null || this.printSettings.getTemplateGroup() != Component.TemplateGroup.TEMPLATE_GROUP_WEIBO) {
            showTemplate(R.layout.template_weibo, false);
            this.printSettings.setTitleText(selectedFilterName);
            this.printSettings.setCommentText(this.templateComment);
            this.printSettings.setLikeCntText(this.templateLikeCount);
        }
        selectButton((CustomImageButton) ((LinearLayout) findViewById(R.id.templateButtonLayout)).findViewById(typeIndex + 1), false);
    }

    // Removes the saved temporary path, counts, title, comments and filter. commit writes
    // synchronously, and its boolean result is ignored.
    public void clearSavedTempState() {
        SharedPreferences.Editor editor = this.settings.edit();
        editor.remove(getString(R.string.SAVED_TMP_PATH));
        editor.remove(getString(R.string.SAVED_TMP_PRINT_COUNT));
        editor.remove(getString(R.string.SAVED_TMP_TOTAL_COUNT));
        editor.remove(getString(R.string.SAVED_TMP_TITLE));
        editor.remove(getString(R.string.SAVED_TMP_COMMENTS));
        editor.remove(getString(R.string.SAVED_TEMP_FILTER));
        editor.commit();
    }

    // Unlike the other groups, the template colour is set on every call, even when the text layout
    // is already shown.
    public void showTextTemplate(int typeIndex) {
        this.templateSelected = true;
        this.currentTemplateIndex = typeIndex;
        if (this.printSettings == null || this.printSettings.getTemplateGroup() != Component.TemplateGroup.TEMPLATE_GROUP_TEXT) {
            showTemplate(R.layout.template_text, false);
        }
        this.printSettings.setTemplateColor(this.templateList.get(typeIndex).templateType);
        selectButton((CustomImageButton) ((LinearLayout) findViewById(R.id.templateButtonLayout)).findViewById(typeIndex + 1), false);
    }

    public Handler getUiHandler() {
        return this.handler;
    }

    // Non-SNS modes open the local album. SNS modes needing authorization request a token when
    // credentials are stored, or show the SNS login otherwise. Authorized SNS modes open the SNS
    // album.
    public void openPhotoSource(int requestCode) {
        this.albumRequestCode = requestCode;
        if (!AppUtil.isSnsMode(this.albumMode)) {
            openActivityForResult(PhotoAlbumActivity.class);
        } else if (AppUtil.needsSnsAuthorization(getApplicationContext())) {
            if (SettingKeyProvider.getInstance().hasStoredCredentials()) {
                AppUtil.requestSnsToken(this.activity, this.handler, false);
            } else {
                AppUtil.showSnsLogin(this.activity);
            }
        } else {
            openActivityForResult(PhotoSNSAlbumActivity.class);
        }
    }

    public int getAlbumMode() {
        return this.albumMode;
    }
}
