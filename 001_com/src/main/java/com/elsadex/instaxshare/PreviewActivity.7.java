/*
 * Builds the row of print filter buttons, recolours photo views from the manual brightness,
 * contrast and saturation sliders, swaps the template overlay view in and out, and draws
 * split-layout photos, template text and drawable resources onto a print canvas.
 * buildFilterButtons creates the buttons once. On every call it then shows or hides them for the
 * connected printer model, finding each view by a sequential ID: buttons start at 200 and each
 * separator takes its button's ID plus 50. applyAdjustment keeps slider values in the manual*
 * fields and applies one colour filter to every changed photo view. showTemplate releases any
 * previous template view before adding a new one to templateContainer, sized from
 * filterContainer's bounds widened by the paddings.
 */
package com.elsadex.instaxshare;

import Component.FontFitTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * SimpleDateFormat and ClickableViewAccessibility are lint checks for date formats built without
 * an explicit locale and for views given touch listeners, as the filter buttons are.
 */
@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends Activity implements Handler.Callback {

	private static float			pixelScale;
    // A size in dp that buildFilterButtons converts to pixels with the display density; filter
    // labels take 32.5% or 35% of the result as their height. It is static and not final, so it is
    // shared by every instance.
    private static float			baseTextSize = 100.0F;
	// Together with verticalPadding, this widens filterContainer's bounds in showTemplate, floored
	// to whole pixels first.
	private float					horizontalPadding;
	private float					verticalPadding;
	ImageButton						printButton;
	SharedPreferences				preferences;
	// Compared with the first two AppUtils.albumModeIds to decide whether automatic filter
	// preselection applies.
	int								albumMode;
	private LinearLayout			filterContainer;
	SharedPreferences				settings;
	// When zero, showTemplate(0, ...) skips updateOffsetButtons.
	int								bitmapSize;
	CustomImageButton				selectedFilterButton;
	Component.ItemSlot[]			categories;
	TextView						footerText;
	// Picks the template view mode: TEMPLATE_MODE gives EDIT, and every other value, null
	// included, gives PREVIEW.
	ScreenMode						mode;
	// Filled only on the first buildFilterButtons call. Its order must match the button IDs (200 +
	// index), because the visibility pass finds views by that offset.
	private ArrayList<Component.FilterButtonInfo>	filterButtons;
	private String					connectedPrinterModel;
	private int						baseSize;
	// ID of the CUSTOM filter button, which sits in GroupFilterLayout and not in the filter row.
	private int						customButtonId;
	private FrameLayout				templateContainer;
	// The template overlay currently inside templateContainer, or null when none is shown;
	// showTemplate releases and replaces it.
	Component.TemplateView			printSettings;
	private String					editText1Plain;
	private String					editText1Plain_2;
	private String					brightness_title;
	private String					contrast_title;
	private String					editText2Facebook;
	private String					editText2Instagram;
	private String					editText2Weibo;
	private ArrayList<CustomTemplate>	customTemplates;
	// Index into templateList for seasonal templates; currentTemplateIndex2 indexes
	// customTemplates for frame templates.
	int								currentTemplateIndex;
	private int						currentTemplateIndex2;
	ArrayList<Component.SeasonalTemplate>	templateList;
	// Passed to ColorMatrix.set when drawing SEPIA pieces, so it must hold the 20 values of a 4x5
	// colour matrix.
	float[]							sepiaMatrix;
	// Slider positions; applyAdjustment shows each as an offset from MAX / 2, so the midpoint
	// reads as zero.
	int								manualBrightness;
	int								manualContrast;
	int								manualSaturation;

	// Creates the filter buttons only while filterButtonsLayout has no children, then on every
	// call sets each button's visibility for printerModel. fontReducRate scales the label's bottom
	// margin. A later call with another model only re-runs the visibility pass, which relies on
	// filterButtons from the first call.
	private void buildFilterButtons(float fontReducRate, String printerModel) {
        LinearLayout filterButtonsLayout = (LinearLayout) findViewById(R.id.filterButtonsLayout);
        // This guard keeps buttons from being added twice when the method runs again.
        if (filterButtonsLayout.getChildCount() == 0) {
            // Define FilterButtonInfo array.
            filterButtons = new ArrayList<>();
            filterButtons.add(new Component.FilterButtonInfo(null, Component.FilterType.DEFAULT,
                    R.drawable.filter_image_default_normal, R.drawable.filter_image_default_press,
                    R.string.DEFAULT_FILTER_BUTTON, "PrintFilter_Standard"));
            filterButtons.add(new Component.FilterButtonInfo(com.elsadex.instaxshare.i2fdia.PrintMode.MODE_NORMAL_SP1, Component.FilterType.QUALITY, R.drawable.filter_image_intelligence_normal, R.drawable.filter_image_intelligence_normal_press,
                    R.string.QUALITY_FILTER_BUTTON, "PrintFilter_Intelligence"));
            filterButtons.add(new Component.FilterButtonInfo(com.elsadex.instaxshare.i2fdia.PrintMode.MODE_NORMAL_SP2, Component.FilterType.QUALITY_SP2, R.drawable.filter_image_intelligence_normal, R.drawable.filter_image_intelligence_normal_press,
                    R.string.QUALITY_FILTER_BUTTON, "PrintFilter_Intelligence"));
            // The optional entries depend on resource flags; because IDs are assigned in list
            // order, enabling one shifts the IDs of every later button.
            if (getResources().getBoolean(R.bool.SOFT_FOCUS_FUNCTION_ENABLE)) {
                filterButtons.add(new Component.FilterButtonInfo(com.elsadex.instaxshare.i2fdia.PrintMode.MODE_SOFT_FOCUS, Component.FilterType.CHEKI, R.drawable.filter_image_cheki_normal, R.drawable.filter_image_cheki_press,
                        R.string.CHECK_FILTER_BUTTON, "PrintFilter_SoftFocus"));
            }
            if (getResources().getBoolean(R.bool.MANUAL_FILTER_ENABLE)) {
                filterButtons.add(new Component.FilterButtonInfo(null, Component.FilterType.CUSTOM, R.drawable.filter_image_manual_normal, R.drawable.filter_image_manual_press,
                        R.string.MANUAL_FILTER_BUTTON, "PrintFilter_Custom"));
            }
            filterButtons.add(new Component.FilterButtonInfo(null, Component.FilterType.MONOTONE, R.drawable.filter_image_monochrome_normal, R.drawable.filter_image_monochrome_press,
                    R.string.MONOTONE_FILTER_BUTTON, "PrintFilter_Monotone"));
            filterButtons.add(new Component.FilterButtonInfo(null, Component.FilterType.SEPIA, R.drawable.filter_image_sepia_normal, R.drawable.filter_image_sepia_press, R.string.SEPIA_FILTER_BUTTON, "PrintFilter_Sepia"));
            // Create and add FilterButton.
            int filterButtonId = 200;
            for (final Component.FilterButtonInfo buttonDefine : filterButtons) {
                // Each button and its label share a RelativeLayout wrapper, so hiding the wrapper
                // hides both.
                final RelativeLayout rellayoutAndChild = new RelativeLayout(getApplicationContext());
                // Set the child to RelativeLayout.
                rellayoutAndChild.setGravity(Gravity.CENTER_HORIZONTAL);
                rellayoutAndChild.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                if (buttonDefine.filterType == Component.FilterType.CUSTOM) {
                    // Remembers which sequential ID went to the CUSTOM button.
                    customButtonId = filterButtonId;
                }
                // Create and set Filter-Button.
                final CustomImageButton filterButton = new CustomImageButton(getApplicationContext());
                filterButton.setId(filterButtonId);
                // The info object keeps the same ID as the view.
                buttonDefine.buttonId = filterButtonId;
                filterButton.setMenuType(2);
                if (buttonDefine.filterType == Component.FilterType.CUSTOM) {
                    filterButton.setSecondMenuType(3);
                } else {
                    filterButton.setSecondMenuType(2);
                }
                filterButton.setClickable(true);
                filterButton.setNormalImageDrawable(AppUtils.loadDrawable(getResources(), buttonDefine.normalImageId));
                filterButton.setPressImageDrawable(AppUtils.loadDrawable(getResources(), buttonDefine.pressImageId));
                // Large screens fit the image to the button; other screens draw it centred without
                // scaling.
                if (AppUtils.isLargeScreen(getResources())) {
                    filterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    filterButton.setScaleType(ImageView.ScaleType.CENTER);
                }
                // The tag carries this button's filter type.
                filterButton.setTag(buttonDefine.filterType);
                filterButton.setOnTouchListener(new FilterButtonTouchListener(this));
                final RelativeLayout.LayoutParams paramButton_1 = new RelativeLayout.LayoutParams(filterButton.getButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
                paramButton_1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rellayoutAndChild.addView(filterButton, paramButton_1);
                // Label under the button; the manual filter label is smaller in Polish and German.
                final TextView name = new TextView(getApplicationContext());
                if (getResources().getString(R.string.MANUAL_FILTER_BUTTON).equals(getResources().getString(buttonDefine.labelId))
                        && (getResources().getConfiguration().locale.getLanguage().equals("pl")
                        || getResources().getConfiguration().locale.getLanguage().equals("de"))) {
                    name.setTextAppearance(getApplicationContext(), R.style.xxsmallTextStyle);
                } else {
                    name.setTextAppearance(getApplicationContext(), R.style.xsmallTextStyle);
                }
                name.setText(getResources().getString(buttonDefine.labelId));
                // With density 2.0 this gives 0.5 + 200 = 200.5 px; the label is then (int)(200.5
                // * 0.325) = 65 px tall, or (int)(200.5 * 0.35) = 70 px for the Polish or German
                // manual label, and 90% of the button width wide.
                float textAreaSize = 0.5F + baseTextSize * getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams paramText;
                if (getResources().getString(R.string.MANUAL_FILTER_BUTTON).equals(getResources().getString(buttonDefine.labelId))
                        && (getResources().getConfiguration().locale.getLanguage().equals("pl")
                        || getResources().getConfiguration().locale.getLanguage().equals("de"))) {
                    paramText = new RelativeLayout.LayoutParams((int) (filterButton.getButtonWidth() * 0.9), (int) (textAreaSize * 0.35));
                } else {
                    paramText = new RelativeLayout.LayoutParams((int) (filterButton.getButtonWidth() * 0.9), (int) (textAreaSize * 0.325));
                }
                name.setGravity(49);
                paramText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramText.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // For example, fontReducRate 0.8 gives floor(3.2) = 3 px of bottom margin.
                paramText.setMargins(0, 0, 0, (int) Math.floor(4.0F * fontReducRate));
                name.setLayoutParams(paramText);
                name.setTextColor(getResources().getColor(R.color.white));
                rellayoutAndChild.addView(name);
                // Add FilterButton and ImageSeparator.
                if (buttonDefine.filterType == Component.FilterType.CUSTOM) {
                    // The CUSTOM button goes into GroupFilterLayout, outside filterButtonsLayout,
                    // so the row lookups below cannot reach it.
                    final RelativeLayout groupLayout = (RelativeLayout) findViewById(R.id.GroupFilterLayout);
                    groupLayout.addView(rellayoutAndChild);
                } else {
                    filterButtonsLayout.addView(rellayoutAndChild);
                }
                // Every row button except SEPIA gets a separator after it, with ID button + 50;
                // SEPIA therefore has none.
                if (buttonDefine.filterType != Component.FilterType.SEPIA && buttonDefine.filterType != Component.FilterType.CUSTOM) {
                    ImageView imageSepalator = new ImageView(getApplicationContext());
                    imageSepalator.setBackgroundColor(getResources().getColor(R.color.clear));
                    imageSepalator.setImageResource(R.drawable.filter_image_separator);
                    imageSepalator.setId(filterButtonId + 50);
                    filterButtonsLayout.addView(imageSepalator);
                }
                // Make the button selected if the setting is Auto function
                if (AppUtils.isAutoFilterAvailable() && (albumMode == AppUtils.albumModeIds[0] || albumMode == AppUtils.albumModeIds[1])) {
                    if (settings.getBoolean(getResources().getString(R.string.AUTO_FILTER_SETTING), true)
                            && (buttonDefine.filterType == Component.FilterType.QUALITY || buttonDefine.filterType == Component.FilterType.QUALITY_SP2 || buttonDefine.filterType == Component.FilterType.CHEKI)) {
                        selectSecondaryButton(filterButton, false);
                    } else if (buttonDefine.filterType == Component.FilterType.DEFAULT) {
                        // Make the default button selected
                        selectSecondaryButton(filterButton, false);
                    }
                } else if (buttonDefine.filterType == Component.FilterType.DEFAULT) {
                    selectSecondaryButton(filterButton, false);
                }
                // Increment ID for next pairs.
                filterButtonId++;
            }
        }
        // Set visibility for each filter button
        int count = 0;
        for (final Component.FilterButtonInfo buttonDefine : filterButtons) {
            int customVisibility = View.VISIBLE;
            // The SP-1 intelligence button is hidden only when printerModel equals the SP-2 model
            // name; the SP-2 intelligence and soft focus buttons are hidden in every other case.
            // With a null printerModel, equals returns false, so SP-1 shows and the other two
            // hide.
            if (buttonDefine.printMode == com.elsadex.instaxshare.i2fdia.PrintMode.MODE_NORMAL_SP1) {
                if (PrinterModel.PRINTER_MODEL_SP2.getModelName().equals(printerModel)) {
                    // Disable "Intelligence SP-1 button"
                    customVisibility = View.GONE;
                }
            } else {
                if (buttonDefine.printMode == com.elsadex.instaxshare.i2fdia.PrintMode.MODE_NORMAL_SP2
                        || buttonDefine.printMode == com.elsadex.instaxshare.i2fdia.PrintMode.MODE_SOFT_FOCUS) {
                    if (!PrinterModel.PRINTER_MODEL_SP2.getModelName().equals(printerModel)) {
                        // Disable "Intelligence SP-2 button" and "Soft focus button"
                        customVisibility = View.GONE;
                    }
                }
            }
            // CUSTOM is skipped because its view lives in GroupFilterLayout, where this row lookup
            // would not find it.
            if (buttonDefine.filterType != Component.FilterType.CUSTOM) {
                // Hides or shows the wrapper, so the label follows the button.
                final RelativeLayout filterButtonLayout = (RelativeLayout) filterButtonsLayout.findViewById(count + 200).getParent();
                filterButtonLayout.setVisibility(customVisibility);
                // The lookup can return null, since SEPIA has no separator.
                if (filterButtonsLayout.findViewById(count + 200 + 50) != null) {
                    final View imageSepalator = filterButtonsLayout.findViewById(count + 200 + 50);
                    imageSepalator.setVisibility(customVisibility);
                }
            }
            count++;
        }
    }

	private void setItemSlot(int index, Component.MoveDirection moveDir, int arg1, int arg2) {
		// Replaces one entry of the existing categories array; index must fall inside it, or an
		// ArrayIndexOutOfBoundsException is thrown.
		categories[index] = new Component.ItemSlot(moveDir, arg1, arg2);
	}

    /**
     * set the slider view contents (normal)
     *
     * @param progress
     * @param adjustID
     * @param MAX
     * @param changedPhotoViewList
     */
    private void applyAdjustment(int progress, AdjustType adjustID, final int MAX, ArrayList<ScalableView> changedPhotoViewList) {
        // Starts from the three stored values and overwrites only the one named by adjustID, also
        // pushing it to the edit template view when there is one. A null adjustID leaves the
        // values and the footer text alone but still reapplies the filter to the given views.
        int brightness = manualBrightness;
        int contrast = manualContrast;
        int score = manualSaturation;
        Component.EditTemplateView editTemplateWrapper = getTemplateFrameView();
        if (adjustID == AdjustType.BRIGHTNESS) {
            manualBrightness = progress;
            brightness = progress;
            if (editTemplateWrapper != null) {
                editTemplateWrapper.setManualFilterBrightnessVal(progress);
            }
        } else if (adjustID == AdjustType.CONTRAST) {
            manualContrast = progress;
            contrast = progress;
            if (editTemplateWrapper != null) {
                editTemplateWrapper.setManualFilterContrastVal(progress);
            }
        } else if (adjustID == AdjustType.SATURATION) {
            manualSaturation = progress;
            score = progress;
            if (editTemplateWrapper != null) {
                editTemplateWrapper.setManualFilterSaturarionVal(progress);
            }
        }
        if (adjustID != null) {
            // Shows the offset from the midpoint. With MAX 200, progress 130 shows "+30", 100
            // shows "0", and 70 shows "-30", since the minus sign comes from valueOf. Integer
            // division makes MAX 201 centre on 100.
            String value2 = String.valueOf(progress - MAX / 2);
            if (progress - MAX / 2 > 0) {
                value2 = "+" + value2;
            }
            footerText.setText(value2);
        }
        // One filter instance is built and shared by every view in the list.
        ColorMatrixColorFilter colorFiles = createColorFilter(brightness, contrast, score);
        for (ScalableView photoView : changedPhotoViewList) {
            Drawable drawable = photoView.getDrawable();
            // Assumes each photo view has a drawable; invalidateSelf makes it redraw with the new
            // filter.
            drawable.setColorFilter(colorFiles);
            drawable.invalidateSelf();
        }
    }

    // A viewID of 0 means no template. Any previous template view is released and removed first,
    // so at most one sits in templateContainer. wasSrcChanged true skips updating the offset
    // buttons and template offset.
    private void showTemplate(int viewID, boolean wasSrcChanged) {
        if (printSettings != null) {
            printSettings.release();
            templateContainer.removeView(printSettings);
            printSettings = null;
        }
        if (viewID == 0) {
            if (bitmapSize != 0) {
                updateOffsetButtons(0);
            }
        } else {
            printSettings = new Component.TemplateView(this);
            printSettings.setOffsets(horizontalPadding, verticalPadding);
            // A right edge of 0 is taken to mean filterContainer has not been laid out, so the
            // bounds start at the origin with the layout-param size. Otherwise, with padding 12.7
            // floored to 12, laid-out bounds (0, 100, 720, 820) become (-12, 88, 732, 832).
            if (filterContainer.getRight() == 0) {
                printSettings.setOffsets(0 - (int) Math.floor(horizontalPadding), 0 - (int) Math.floor(verticalPadding), filterContainer.getLayoutParams().width + (int) Math.floor(horizontalPadding),
                        filterContainer.getLayoutParams().height + (int) Math.floor(verticalPadding));
            } else {
                printSettings.setOffsets(filterContainer.getLeft() - (int) Math.floor(horizontalPadding), filterContainer.getTop() - (int) Math.floor(verticalPadding), filterContainer.getRight() + (int) Math.floor(horizontalPadding),
                        filterContainer.getBottom() + (int) Math.floor(verticalPadding));
            }
            if (customTemplates != null && viewID == R.layout.template_frame) {
                // The custom template path comes from customTemplates at currentTemplateIndex2
                // only when the list exists and a frame template is requested.
                printSettings.setTemplateFilePath(customTemplates.get(currentTemplateIndex2).filePath);
            } else if (viewID == R.layout.template_seasonal) {
                String templareResource = templateList.get(currentTemplateIndex).resourceName + Component.TemplateResource.TEMPLATE_RESOURCE_SP2.getSuffix();
                // The drawable is looked up by name, resourceName plus the SP-2 suffix;
                // getIdentifier returns 0 when no such drawable exists.
                int resId = getResources().getIdentifier(templareResource, "drawable", getPackageName());
                printSettings.setTemplateImgResourceID(resId);
            }
            printSettings.setTemplateType(viewID);
            templateContainer.addView(printSettings);
            if (mode == ScreenMode.PREVIEW_MODE)
                printSettings.setViewMode(Component.ViewMode.PREVIEW);
            else if (mode == ScreenMode.TEMPLATE_MODE)
                printSettings.setViewMode(Component.ViewMode.EDIT);
            else
                printSettings.setViewMode(Component.ViewMode.PREVIEW);
            if (!wasSrcChanged) {
                updateOffsetButtons(viewID);
                applyTemplateOffset(viewID);
            }
            // The template group decides which stored texts are pushed. The limited group also
            // gets the up and down buttons and display info.
            switch (printSettings.getTemplateGroup()) {
                case TEMPLATE_GROUP_LIMITED:
                    printSettings.setTitleText(brightness_title);
                    printSettings.setCommentText(contrast_title);
                    printSettings.setNavigationButtons((ImageButton) findViewById(R.id.btnUp),
                            (ImageButton) findViewById(R.id.btnDown), AppUtils.getDisplayInfo(this));
                    break;
                case TEMPLATE_GROUP_TEXT:
                    printSettings.setTitleText(editText1Plain);
                    printSettings.setCommentText(editText1Plain_2);
                    break;
                case TEMPLATE_GROUP_FACEBOOK:
                    printSettings.setCommentText(editText2Facebook);
                    break;
                case TEMPLATE_GROUP_INSTAGRAM:
                    printSettings.setCommentText(editText2Instagram);
                    break;
                case TEMPLATE_GROUP_WEIBO:
                    printSettings.setCommentText(editText2Weibo);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawResourceImage(Canvas canvas, int drawableId, int width, int height, int[] position) {
        // Renders the drawable through a throwaway ImageView laid out at width by height, then
        // draws its cache with the top-left at position[0], position[1]; position needs at least
        // two entries.
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageDrawable(AppUtils.loadDrawable(getResources(), drawableId));
        imageView.setDrawingCacheEnabled(true);
        imageView.layout(0, 0, width, height);
        imageView.buildDrawingCache();
        // The cache bitmap is drawn before caching is turned off and destroyed, since the bitmap
        // is only valid until then.
        canvas.drawBitmap(imageView.getDrawingCache(), position[0], position[1], null);
        imageView.setDrawingCacheEnabled(false);
        imageView.destroyDrawingCache();
        AppUtils.releaseView((View) imageView);
    }

    private void drawTemplateText(Canvas canvas, Component.TextAreaInfo textArea, FontFitTextView sourceView, float scale) {
        // Moves the template's text area from screen coordinates to print coordinates.
        Rect rect = new Rect((int) (textArea.area.left * scale), (int) (textArea.area.top * scale), (int) (textArea.area.right * scale),
                (int) (textArea.area.bottom * scale));
        FontFitTextView printView = new FontFitTextView(getApplicationContext());
        printView.setTypeface(sourceView.getTypeface());
        printView.setText(sourceView.getText().toString());
        printView.setMaxLines(1);
        printView.setLines(1);
        printView.setTextColor(textArea.textColor);
        printView.setIncludeFontPadding(false);
        if (textArea.type.equals(Component.TextAreaType.TEMPLATE_EDIT_CALENDAR)) {
            printView.setCalendarStyle();
        }
        // Fit the on-screen text into the print area.
        float min = Math.min((float) (rect.bottom - rect.top) / sourceView.getHeight(),
                (float) (rect.right - rect.left) / sourceView.getWidth());
        // Size unit 0 is raw pixels, scaled from the source view's print text size.
        printView.setTextSize(0, sourceView.getPrintTextSize() * min);
        printView.setGravity(sourceView.getGravity());
        printView.setDrawingCacheEnabled(true);
        printView.layout(0, 0, (int) Math.floor(sourceView.getWidth() * min), (int) Math.floor(min * sourceView.getHeight()));
        printView.buildDrawingCache();
        canvas.drawBitmap(printView.getDrawingCache(), rect.left, rect.top, null);
        printView.setDrawingCacheEnabled(false);
        printView.destroyDrawingCache();
    }

    // Draws one photo piece per split-template info at print scale. The piece at index i uses
    // child view i and position entry i, an int array of left, top, right and bottom at base
    // scale. index advances even when a child is missing, so info, child and position stay
    // aligned.
    private void drawBunkatsuImages(Canvas canvas, Component.EditTemplateView templateView, Component.BunkatsuType bunkatsuType, float scale) {
        ArrayList positions = AppUtils.bunkatsuPositions.get(bunkatsuType);
        Component.BunkatsuTemplateInfo[] bunkatsuTemplateInfo = templateView.getBunkatsuTemplateInfo();
        int index = 0;
        for (Component.BunkatsuTemplateInfo info : bunkatsuTemplateInfo) {
            View childAt = templateView.getChildAt(index);
            if (childAt != null) {
                int[] area = new int[((int[]) positions.get(index)).length];
                for (int k = 0; k < area.length; k++) {
                    // Each coordinate is scaled to print size and floored.
                    area[k] = (int) Math.floor(((int[]) positions.get(index))[k] * scale);
                }
                // calcScale relates the child view's size to the target area's size; the result
                // scales the photo's current image matrix.
                float viewScale = calcScale(childAt.getWidth(), childAt.getHeight(), area[2] - area[0], area[3] - area[1]);
                Matrix matrix = new Matrix();
                matrix.set(((ScalableView) childAt.findViewById(R.id.bunkatsuView))
                        .getImageMatrix());
                matrix.postScale(viewScale, viewScale);
                float[] values = new float[9];
                matrix.getValues(values);
                matrix.reset();
                // Round the scale factors down to three decimals.
                values[0] = new BigDecimal(values[0]).setScale(3, 1).floatValue();
                values[4] = new BigDecimal(values[4]).setScale(3, 1).floatValue();
                matrix.setValues(values);
                Bitmap bitmap = Bitmap.createBitmap(((BitmapDrawable) ((ScalableView) childAt.findViewById(R.id.bunkatsuView))
                        .getDrawable()).getBitmap(), 0, 0,
                        ((BitmapDrawable) ((ScalableView) childAt.findViewById(R.id.bunkatsuView))
                        .getDrawable()).getBitmap().getWidth(),
                        ((BitmapDrawable) ((ScalableView) childAt.findViewById(R.id.bunkatsuView))
                        .getDrawable()).getBitmap().getHeight(), matrix, true);
                // The centre uses integer division, so odd bitmap sizes round down.
                PointF center = new PointF(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                float[] totalMoveMent = ((ScalableView) childAt.findViewById(R.id.bunkatsuView))
                        .getTotalMoveMent();
                // A window the size of the target area, centred on the scaled bitmap and shifted
                // by the user's pan times viewScale. For a 1000x800 bitmap, a 400x300 area,
                // movement (20, -10) and viewScale 1.5, this gives (270, 265, 670, 565).
                Rect srcRect = new Rect((int) (center.x - (area[2] - area[0]) / 2 - totalMoveMent[0] * viewScale),
                        (int) (center.y - (area[3] - area[1]) / 2 - totalMoveMent[1] * viewScale),
                        (int) (center.x + (area[2] - area[0]) / 2 - totalMoveMent[0] * viewScale),
                        (int) (center.y + (area[3] - area[1]) / 2 - totalMoveMent[1] * viewScale));
                Rect dstRect = new Rect(area[0], area[1], area[2], area[3]);
                Paint paint;
                // MONOTONE sets saturation to zero, SEPIA uses sepiaMatrix, CUSTOM uses the
                // piece's own stored brightness, contrast and saturation, and every other type
                // draws with no paint.
                if (info.filterType == Component.FilterType.MONOTONE) {
                    paint = new Paint();
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.setSaturation(0.0F);
                    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                } else if (info.filterType == Component.FilterType.SEPIA) {
                    paint = new Paint();
                    ColorMatrix colorMatrix = new ColorMatrix();
                    colorMatrix.set(sepiaMatrix);
                    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                } else if (info.filterType == Component.FilterType.CUSTOM) {
                    paint = new Paint();
                    paint.setColorFilter(createColorFilter(info.brightness, info.contrast, info.saturation));
                } else {
                    paint = null;
                }
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
            index++;
        }
    }
}
