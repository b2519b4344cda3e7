/*
 * Builds the preview screen's horizontal row of template buttons from templateList, filtered by a
 * group bitmask and by the saved printer model. populateTemplateButtons first clears the row and
 * its state, then adds a RelativeLayout per accepted template holding a CustomImageButton and a
 * fitted name label, with a separator image before every item but the first. While building, it
 * records each button's template index in buttonIndexes, the first and last pair-group positions,
 * the button matching currentTemplateIndex, and a default selection made through selectButton.
 * TEMPLATE_OTHER entries take their images from customTemplates in list order. templateList,
 * settings, filterScroll and currentTemplateIndex must be set before the call.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {
    // firstPairIndex and lastPairIndex hold the templateList index plus one of the first and last
    // shown pair-group template, so 0 means no pair template is in the row; each rebuild resets
    // and rewrites both.
    int lastPairIndex;
    int firstPairIndex;

    // Set to Integer.MIN_VALUE on every rebuild of the row.
    private int checkedIndex;

    // Passed to AppUtil.isAlbumMode when choosing which button starts selected.
    int albumMode;
    CustomImageButton lastSelectedButton;
    // Button of the template at currentTemplateIndex, found during a rebuild; it is not cleared
    // first, so it keeps its old value if no shown button matches.
    private CustomImageButton activeButton;

    SharedPreferences settings;
    int currentTemplateIndex;
    ArrayList<Component.PrintTemplate> templateList;
    // templateList index of each template button, in the order the buttons were added; separators
    // are not recorded here.
    ArrayList<Integer> buttonIndexes;
    // Image paths for TEMPLATE_OTHER buttons, consumed one entry per such button in list order.
    private ArrayList<FramePattern> customTemplates;
    SharedPreferences prefs;
    HorizontalScrollView filterScroll;

    // Base size in dp; populateTemplateButtons multiplies it by the screen density to get pixels.
    private static float maxScaleLimit = 100.0F;

    // Fills the template button row with one button and name label per template of the given groups.
    private void populateTemplateButtons(float screenDensity, int tmp_groups) {
        // Everything the row depends on is cleared first, so the method can be rerun for a new
        // group bitmask without leaving stale selection, indices or child views.
        checkedIndex = Integer.MIN_VALUE;
        AppUtil.setSelectedView((View) null);
        buttonIndexes.clear();
        firstPairIndex = 0;
        lastPairIndex = 0;
        LinearLayout localTemplateButtonLayout = (LinearLayout)findViewById(R.id.templateButtonLayout);
        if (localTemplateButtonLayout.getChildCount() > 0) {
            localTemplateButtonLayout.removeAllViewsInLayout();
        }
        localTemplateButtonLayout.setBackgroundResource(R.color.clear);

        // Null when no printer model has been saved; that case is treated like the SP1 model
        // below.
        String model = settings.getString(getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);

        // For example, at density 2.0 this gives 100 * 2.0 + 0.5 = 200.5 px; the name labels take
        // fractions of this height.
        float defaultImageSize = PreviewActivity.maxScaleLimit * getResources().getDisplayMetrics().density + 0.5F;

        // index of the next custom template image
        int defaultButtonIndex = 0;
        // Stays 0 until the first shown button has gone through the default-selection rules, so
        // only that first button can become selected here.
        int defaultSelected = 0;
        // Counts items added so far; a non-zero value means a separator goes before the next item.
        int gID = 0;
        int seesionID = 0;
        for(int i = 0; i < templateList.size(); i++) {
            Component.PrintTemplate obj = templateList.get(i);
            // A template is kept when its type bits overlap tmp_groups, or when it is one of the
            // four types that are always shown.
            if(((obj.type.getValue() & tmp_groups) != 0) || obj.type.equals(Component.TemplateType.TEMPLATE_STANDARD) || obj.type.equals(Component.TemplateType.TEMPLATE_FACEBOOK) || obj.type.equals(Component.TemplateType.TEMPLATE_INSTAGRAM)  || obj.type.equals(Component.TemplateType.TEMPLATE_WEIBO)) {
                // With no saved model or the SP1 model, split and pair group templates are
                // dropped. The group is the type value with its low 16 bits cleared, e.g. a value
                // 0x20005 masks to 0x20000.
                if(model == null || PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(model)) {
                    int tpID = obj.type.getValue() & ~0xffff;
                    if(tpID == Component.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        continue;
                    }
                    if(tpID == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        continue;
                    }
                }

                CustomImageButton localTemplateButton = null;
                int gid = obj.type.getValue() & ~0xffff;
                if (gID != 0 && (seesionID & gid) == 0) {
                    ImageView imgView = new ImageView(getApplicationContext());
                    LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imgView.setBackgroundResource(R.drawable.template_image_separator);
                    seesionID = gid;
                }

                localTemplateButton = new CustomImageButton(getApplicationContext());
                // The id is the templateList index plus one, the same offset used for the pair
                // markers, so the template is recovered as templateList.get(id - 1).
                localTemplateButton.setId(i+1);
                localTemplateButton.setMenuType(2);
                localTemplateButton.setSecondMenuType(0);
                localTemplateButton.setClickable(true);

                // Types alone identify most templates, but several seasonal entries share one
                // type, so a seasonal button is active only when its own index equals
                // currentTemplateIndex.
                if ( (obj.type == this.templateList.get(currentTemplateIndex).type)
                        && (obj.type != Component.TemplateType.TEMPLATE_SEASONAL
                        ||  (obj.type == Component.TemplateType.TEMPLATE_SEASONAL
                        && i == currentTemplateIndex) ) ){
                        this.activeButton = localTemplateButton;
                }
                // firstPairIndex is written only once, for the first pair template, while
                // lastPairIndex is overwritten each time, ending at the last one shown.
                if (gid == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                    if (firstPairIndex == 0) {
                        firstPairIndex = i+1;
                    }
                    lastPairIndex = i+1;
                }
                // defaultButtonIndex is advanced in the label chain below, after this lookup, so
                // the n-th TEMPLATE_OTHER button gets the n-th custom template; customTemplates
                // needs at least as many entries as there are such buttons. The tag keeps that
                // index for later lookups.
                if(obj.type.equals(Component.TemplateType.TEMPLATE_OTHER)) {
                    localTemplateButton.setNormalImageFromPath(customTemplates.get(defaultButtonIndex).normalImagePath, new Rect(0, 0, 64, 98));
                    localTemplateButton.setPressImageFromPath(customTemplates.get(defaultButtonIndex).pressImagePath, new Rect(0, 0, 64, 98));
                    localTemplateButton.setTag(Integer.valueOf(defaultButtonIndex));
                }
                else {
                    // Image names must name drawables in this package: getIdentifier returns 0 for
                    // an unknown name, and getDrawable(0) then throws Resources.NotFoundException.
                    int normalResourceID = getResources().getIdentifier(obj.normalImageName, "drawable", getPackageName());
                    int onTapResourceID = getResources().getIdentifier(obj.pressImageName, "drawable", getPackageName());
                    Drawable normalImage = getResources().getDrawable(normalResourceID);
                    Drawable onTapImage = getResources().getDrawable(onTapResourceID);
                    localTemplateButton.setNormalImageDrawable(normalImage);
                    localTemplateButton.setPressImageDrawable(onTapImage);
                    localTemplateButton.setPadding(4, 4, 4, 4);
                    localTemplateButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                // Each button gets its own TemplateTouchListener2 bound to this activity.
                localTemplateButton.setOnTouchListener(new TemplateTouchListener2(this));
                RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
                        localTemplateButton.getButtonWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);

                // Without customTemplates the first button is selected. Otherwise it is selected
                // for the OTHER group, in album mode, or when the first custom template's category
                // is non-zero. With category 0 it is selected only for the ALL group; for any
                // other group no button is selected.
                if ( defaultSelected == 0 ) {
                    if ( this.customTemplates != null ) {
                        if (tmp_groups == Component.TemplateGroup.TEMPLATE_GROUP_OTHER.getValue()) {
                            this.selectButton(localTemplateButton, false);
                            defaultSelected = 1;
                        } else if(AppUtil.isAlbumMode(this.albumMode)) {
                            this.selectButton(localTemplateButton, false);
                            defaultSelected = 1;
                        }
                        else {
                            // customTemplates must be non-empty on this path; with category 0 and
                            // a group other than ALL the flag is set without selecting, so the
                            // selection stays cleared.
                            if(customTemplates.get(0).category == 0) {
                                if(tmp_groups == Component.TemplateGroup.TEMPLATE_GROUP_ALL.getValue()) {
                                    this.selectButton(localTemplateButton, false);
                                    defaultSelected = 1;
                                }
                                else {
                                    defaultSelected = 1;
                                }
                            }
                            else {
                                this.selectButton(localTemplateButton, false);
                                defaultSelected = 1;
                            }
                        }
                    }
                    else {
                        this.selectButton(localTemplateButton, false);
                        defaultSelected = 1;
                    }
                }
                // Added for every shown button, selected or not, keeping buttonIndexes aligned
                // with button order.
                buttonIndexes.add(Integer.valueOf(i));
                FontFitWithWidthTextView templateName = new FontFitWithWidthTextView(this.getApplicationContext());
                templateName.setTextAppearance(this.getApplicationContext(), R.style.xxsmallGrayTextStyle);
                templateName.setTextColor(this.getResources().getColor(R.color.preview_template_name));

                // Each named type gets its localized label as both text and first display string.
                // OTHER, SEASONAL and any unlisted type get no label text.
                if (obj.type.equals(Component.TemplateType.TEMPLATE_STANDARD)) {
                    templateName.setText(this.getResources().getString(R.string.NONE_TEMPLATE_BUTTON));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.NONE_TEMPLATE_BUTTON), null});
                }
                else if(obj.type.equals(Component.TemplateType.TEMPLATE_FACEBOOK)) {
                    templateName.setText(this.getResources().getString(R.string.FACEBOOK_TEMPLATE_BUTTON));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.FACEBOOK_TEMPLATE_BUTTON), null});
                }
                else if(obj.type.equals(Component.TemplateType.TEMPLATE_INSTAGRAM)) {
                    templateName.setText(this.getResources().getString(R.string.INSTA_TEMPLATE_BUTTON));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.INSTA_TEMPLATE_BUTTON), null});
                }
                else if(obj.type.equals(Component.TemplateType.TEMPLATE_WEIBO)) {
                    templateName.setText(this.getResources().getString(R.string.WEIBO_TEMPLATE_BUTTON));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.WEIBO_TEMPLATE_BUTTON), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT01)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON01));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON01), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT02)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON02));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON02), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT03)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON03));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON03), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT04)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON04));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON04), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT05)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON05));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON05), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT06)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON06));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON06), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_TEXT07)) {
                    templateName.setText(this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON07));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.TEXT_TEMPLATE_BUTTON07), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO1)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON01));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON01), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO2)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON02));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON02), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO3)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON03));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON03), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO4)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON04));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON04), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO5)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON05));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON05), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO6)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON06));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON06), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                    templateName.setText(this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON07));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.ONLY_PHOTO_TEMPLATE_BUTTON07), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_LIMITED)) {
                    templateName.setText(this.getResources().getString(R.string.NUMBERING_TEMPLATE_BUTTON));
                    templateName.setDispStrings(new String[]{this.getResources().getString(R.string.NUMBERING_TEMPLATE_BUTTON), null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_OTHER)) {
                    // Advancing the counter here, after the image lookup above, moves the next
                    // TEMPLATE_OTHER button on to the following custom template.
                    defaultButtonIndex++;
                    templateName.setDispStrings(new String[]{null, null});
                }
                else if (obj.type.equals(Component.TemplateType.TEMPLATE_SEASONAL)) {
                        templateName.setText(null);
                        templateName.setDispStrings(new String[]{null, null});
                }
                else {
                    templateName.setDispStrings(new String[]{null, null});
                }

                RelativeLayout.LayoutParams templateNameLp;
                // Labels are sized from the button width and defaultImageSize. On a small screen
                // with a 150 px button at density 2.0, this gives (int)(150 * 0.65) = 97 px by
                // (int)(200.5 * 0.262) = 52 px.
                if (AppUtil.isLargeScreen(this.getResources())) {
                    templateNameLp = new RelativeLayout.LayoutParams((int)((localTemplateButton.getButtonWidth()) * 0.35), (int)(defaultImageSize * 0.3));
                    templateName.setGravity(Gravity.CENTER);
                } else {
                    templateNameLp = new RelativeLayout.LayoutParams((int)(localTemplateButton.getButtonWidth() * 0.65), (int)(defaultImageSize * 0.262));
                    templateName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }

                // The label shares the RelativeLayout with the button, whose height matches the
                // item, so pinning it bottom-centre places it over the button's lower edge.
                templateNameLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                templateNameLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                templateName.setLayoutParams(templateNameLp);
                // Called only after the label's text, size and gravity are set.
                templateName.fitTextSize();
                templateName.setMaxLines(1);

                RelativeLayout templateItemLayout = new RelativeLayout(getApplicationContext());
                templateItemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                templateItemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                templateItemLayout.addView(localTemplateButton, localLayoutParams);
                templateItemLayout.addView(templateName);
                // gID grows for every item, so a separator goes between every pair of neighbouring
                // items, not only between groups.
                if (gID != 0) {
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setImageResource(R.drawable.template_image_separator);
                    ((LinearLayout) findViewById(R.id.templateButtonLayout)).addView(imageView);
                }
                ((LinearLayout)findViewById(R.id.templateButtonLayout)).addView(templateItemLayout);

                gID++;
            }
        }
        // After the rebuild the row is scrolled back to its left end.
        filterScroll.fullScroll(View.FOCUS_LEFT);
    }

}
