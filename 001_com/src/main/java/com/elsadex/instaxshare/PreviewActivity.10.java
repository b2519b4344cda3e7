/*
 * Builds and drives parts of the print preview screen: the template category button bar, the
 * single-entry template list, button selection state, the resume-print layout and the date stamp
 * indicator. buildTemplateButtons creates one button per shown category, and populateTemplates
 * fills templateList for the chosen type. The indicator and pair checks then read the type of
 * templateList.get(currentTemplateIndex). Primary and secondary selection are tracked through view
 * ids held in checkedIndex and defaultFilterButtonId, with Integer.MIN_VALUE meaning nothing is
 * selected. Layout switches also change the mode field, which toggleTemplatePanel reads to decide
 * whether adjust mode must be closed first.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;
import Component.EditorView;
import Component.PairEditState;
import Component.PrintTemplate;
import Component.TemplateCategory;
import Component.TemplateConfig;
import Component.TemplateGroup;
import Component.TemplateType;
import Component.ViewMode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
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
import java.util.ArrayList;

/**
 * 印刷プレビュー画面
 */
@SuppressLint({
        "SimpleDateFormat", "ClickableViewAccessibility"
})
public class PreviewActivity extends Activity implements Handler.Callback {

    private static float pixelScale;

    // 日付スタンプ
    private ImageView indicatorImage;
    TextView dateText;
    // Set by updateTemplateIndicator to match the image level it picks: true with level 1, false
    // with level 0.
    boolean indicatorOn;
    TextView continueLabel;

    private LinearLayout progressLayout;

    private TextView connectLabel;

    private RelativeLayout hiddenLayout;

    RelativeLayout rootLayout;

    private LinearLayout actionLayout;

    private RelativeLayout bottomBar2;

    // View id of the selected secondary button, or Integer.MIN_VALUE when none is selected; read
    // and written only by selectSecondaryButton here.
    int defaultFilterButtonId;

    RelativeLayout bottomLayout;

    LinearLayout templateLayout;

    LinearLayout adjustLayout2;

    LinearLayout adjustControlFrame;

    ScalableView previewView;

    EditorView printSettings;

    HorizontalScrollView adjustScroll;

    HorizontalScrollView templateScroll;

    private ImageView previewImage;

    ImageButton menuButton;

    private RelativeLayout bottomBar;

    private Button actionButton;

    private Button printButton;

    // 画面モード
    PreviewMode mode;

    CustomImageButton lastSelectedButton;

    // Chooses the branch of toResumeLayout: when false, the connect label and resume button are
    // shown; when true, the count label and fade-in view are shown.
    boolean connected;

    // Cleared by toResumeLayout only in its connected branch.
    boolean isSharing;

    int albumMode;

    // 共有設定
    SharedPreferences settings;

    SharedPreferences prefs;

    // Log tag
    String logTag;

    private TextView countLabel;

    // List of print templates
    ArrayList<PrintTemplate> templateList;

    // Indexed by buildTemplateButtons; a null entry or one with both imageRes and labelRes zero
    // gets no button.
    TemplateCategory[] categories;

    // Set to the id (category index + 1) of the last pair-group button built, and left unchanged
    // if no pair button is built.
    int pairButtonId;

    // Set the same way as pairButtonId, for the category whose group is TEMPLATE_GROUP_ALL.
    int allButtonId;

    // View id of the selected primary button, or Integer.MIN_VALUE for none; buildTemplateButtons
    // resets it because the old buttons are removed.
    private int checkedIndex;

    private ImageButton flipButton;

    CustomImageButton rightButton;

    CustomImageButton centerButton;

    LoadingDialog progressDialog;

    // Index into templateList; populateTemplates always leaves exactly one entry and resets this
    // to 0.
    int currentTemplateIndex;

    private ImageButton backButton;

    ImageButton saveButton;

    private String currentTitle;

    // Rebuilds the category bar from categories, giving the button for categories[i] the view id i
    // + 1 so that no id is zero. For example, index 3 gets id 4, and the tag keeps 3 for
    // TemplateTouchListener.
    private void buildTemplateButtons(float scaleRatio) {
        CustomImageButton button;

        // 元のボタンを全て削除
        checkedIndex = Integer.MIN_VALUE;
        LinearLayout layout = (LinearLayout) findViewById(R.id.templateButtonLayout);
        if (layout.getChildCount() > 0) {
            layout.removeAllViewsInLayout();
        }
        layout.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.button_background_color_second_template_group));
        // May be null when no printer model is stored, which changes which categories pass the
        // filter below.
        String modelName = settings.getString(
                getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);
        LinearLayout.LayoutParams params;
        for (int i = 0; i < categories.length; i++) {
            // Entries with neither an image nor a label are skipped, so ids can have gaps, e.g. 1,
            // 2, 4.
            if (categories[i] == null || (categories[i].imageRes == 0 && categories[i].labelRes == 0)) {
                continue;
            }
            // Split and pair categories are shown only when a stored model name exists and differs
            // from the SP1 model name. With no stored name, or with SP1, those two groups are
            // skipped; every other group is always shown.
            if ((modelName != null && !PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(modelName))
                    || (categories[i].group != TemplateGroup.TEMPLATE_GROUP_SPLIT
                            && categories[i].group != TemplateGroup.TEMPLATE_GROUP_PAIR)) {
                RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.clear));
                relativeLayout.setGravity(14);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Margins scale with scaleRatio; for example, a ratio of 1.5 gives 6 px on the
                // left, top and bottom and none on the right.
                params.setMargins((int) (4f * scaleRatio), (int) (4f * scaleRatio), 0, (int) (4f * scaleRatio));
                relativeLayout.setLayoutParams(params);
                button = new CustomImageButton(getApplicationContext());
                button.setId(i + 1);
                button.setMenuType(2);
                button.setSecondMenuType(1);
                button.setClickable(true);
                if (categories[i].group == TemplateGroup.TEMPLATE_GROUP_PAIR) {
                    pairButtonId = i + 1;
                }
                if (categories[i].group == TemplateGroup.TEMPLATE_GROUP_ALL) {
                    allButtonId = i + 1;
                }
                int label = categories[i].labelRes;
                button.setImageResource(categories[i].imageRes);
                button.setBackgroundColor(getResources().getColor(R.color.clear));
                button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // カテゴリ配列のインデックスをタグに保持
                button.setTag(i);
                button.setOnTouchListener(new TemplateTouchListener(this));
                // The button and its label are given the same width, button.getButtonWidth(), so
                // the label lines up under the image.
                relativeLayout.addView(button, new RelativeLayout.LayoutParams(button.getButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT));

                FontFitWithWidthTextView fontFitWithWidthTextView = new FontFitWithWidthTextView(getApplicationContext());
                fontFitWithWidthTextView.setTextAppearance(getApplicationContext(), R.style.xsmallTextStyle);
                fontFitWithWidthTextView.applyDefaults();
                // The second display string is null, so only the category label is passed for
                // display.
                fontFitWithWidthTextView.setDispStrings(new String[]{
                        getResources().getString(label), null
                });
                fontFitWithWidthTextView.setTextColor(getResources().getColor(R.color.white));
                RelativeLayout.LayoutParams complexParams = new RelativeLayout.LayoutParams(button.getButtonWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                fontFitWithWidthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                complexParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                complexParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // The bottom margin is floored before the cast, e.g. a ratio of 1.3 gives
                // floor(5.2) = 5 px.
                complexParams.setMargins(0, 0, 0, (int) (Math.floor(4f * scaleRatio)));
                fontFitWithWidthTextView.setLayoutParams(complexParams);
                fontFitWithWidthTextView.setMaxLines(1);
                relativeLayout.addView(fontFitWithWidthTextView);
                // Add the button cell to the button container
                LinearLayout container = (LinearLayout) findViewById(R.id.templateButtonLayout);
                container.addView(relativeLayout);

                // A separator follows every category except the pair one, so the pair button sits
                // directly against the next cell.
                if (categories[i].group != TemplateGroup.TEMPLATE_GROUP_PAIR) {
                    // ボタンの区切り枠を追加
                    ImageView imageView = new ImageView(getApplicationContext());
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    imageView.setBackgroundResource(R.drawable.template_image_separator);
                    params.setMargins((int) (4), 0, 0,
                            0);
                    container.addView(imageView, params);
                }
            }
        }

        // 画像を最初から表示(左寄せ)
        templateScroll.fullScroll(View.FOCUS_LEFT);
    }

    // Always leaves templateList with exactly one PrintTemplate. The three pair types map to their
    // own entries with TEMPLATE_PHOTO_FULL, and any other type falls back to TEMPLATE_STANDARD
    // with a null config.
    private void populateTemplates(TemplateType templateTypeIndex) {

        // Clear the existing template list
        if (templateList.size() != 0) {
            templateList.clear();
        }

        // Rebuild the template list based on the selected template
        switch (templateTypeIndex) {
            case TEMPLATE_PAIR01:
                templateList.add(new PrintTemplate(TemplateType.TEMPLATE_PAIR01, null, null, null,
                        null, TemplateConfig.TEMPLATE_PHOTO_FULL, "PrintTemplate_Soritie1"));
                break;
            case TEMPLATE_PAIR02:
                templateList.add(new PrintTemplate(TemplateType.TEMPLATE_PAIR02, null, null, null,
                        null, TemplateConfig.TEMPLATE_PHOTO_FULL, "PrintTemplate_Soritie2"));
                break;
            case TEMPLATE_PAIR03:
                templateList.add(new PrintTemplate(TemplateType.TEMPLATE_PAIR03, null, null, null,
                        null, TemplateConfig.TEMPLATE_PHOTO_FULL, "PrintTemplate_Soritie3"));
                break;
            default:
                templateList.add(new PrintTemplate(TemplateType.TEMPLATE_STANDARD, null, null, null,
                        null, null, "PrintTemplate_Standard"));
                break;
        }
        // 先頭のテンプレートを選択
        currentTemplateIndex = 0;
    }

    // Renders a copy of the on-screen text view with id frameDin from frame into cacheCanvas at
    // xy, scaled so it fits the target box. The scale is the smaller of height/viewHeight and
    // width/viewWidth. For example, a 200x100 view into a 400x300 box gives min(3, 2) = 2, so the
    // text size doubles and the copy is laid out at 400 by floor(100*2 + 24) = 224.
    private void drawTextOnCanvas(Canvas cacheCanvas, FrameLayout frame, int frameDin, int lines,
            int color, int width, int height, int[] xy, float scaleRatio) {
        FontFitWithWidthTextView frameText = new FontFitWithWidthTextView(getApplicationContext());
        frameText.setTypeface(((FontFitWithWidthTextView) frame.findViewById(frameDin))
                .getTypeface());
        frameText.setText(((FontFitWithWidthTextView) frame.findViewById(frameDin)).getText()
                .toString());
        frameText.setDispStrings(((FontFitWithWidthTextView) frame.findViewById(frameDin))
                .getDispStrings());
        frameText.setMaxLines(lines);
        frameText.setTextColor(AppUtil.getColor(getResources(), color));
        frameText.setIncludeFontPadding(false);
        frameText.setPadding(4, 4, 4, 4);
        // Taking the minimum keeps the aspect ratio, so the scaled copy never exceeds the target
        // on the tighter side.
        float scale = Math.min((float) height
                / ((FontFitWithWidthTextView) frame.findViewById(frameDin)).getHeight(), (float) width
                / ((FontFitWithWidthTextView) frame.findViewById(frameDin)).getWidth());
        frameText.setFixdTextSize(((FontFitWithWidthTextView) frame.findViewById(frameDin))
                .getTextSize()
                * scale);
        // The copy is never attached to a window, so layout() followed by buildDrawingCache is
        // what gives it a size and a bitmap to draw.
        frameText.setDrawingCacheEnabled(true);
        frameText.layout(0, 0, (int) Math
                .floor(((FontFitWithWidthTextView) frame.findViewById(frameDin)).getWidth() * scale),
                (int) Math.floor(((FontFitWithWidthTextView) frame.findViewById(frameDin))
                        .getHeight() * scale + 24.0F));
        frameText.buildDrawingCache();
        cacheCanvas.drawBitmap(frameText.getDrawingCache(), xy[0], xy[1], null);
        // The cache is released right after drawing, so the bitmap is used only for this one
        // drawBitmap call.
        frameText.setDrawingCacheEnabled(false);
        frameText.destroyDrawingCache();
    }

    // Stops the background animation of currentLayout if it is running; a view without a
    // background is a no-op.
    private void stopProgressAnimation(View currentLayout) {
        Drawable frame = null;
        if ((frame = currentLayout.getBackground()) != null) {
            try {
                // A background that is not an AnimationDrawable makes this cast throw a
                // ClassCastException, which is logged in the catch below instead of being thrown
                // further.
                if (((AnimationDrawable) frame).isRunning()) {
                    // アニメーションストップ
                    ((AnimationDrawable) frame).stop();
                }
            } catch (RuntimeException e) {
                AppUtil.logError(logTag, "stopProgressAnimation", e, true);
            }
        }
    }

    /**
     * Toggle the visibility of the template selection panel when the template
     * button is clicked
     */
    private void toggleTemplatePanel(CustomImageButton view) {
        // If in adjust mode, close the adjust controls
        if (mode == PreviewMode.ADJUST_MODE) {
            // Adjust mode is closed before the panel toggles: the pending adjustment is applied
            // and the preview stops taking touches.
            adjustScroll.setVisibility(View.INVISIBLE);
            adjustLayout2.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            applyAdjust();
            setAdjustMode(false);
            previewView.setTouchable(false);
        }
        // Hide or show the template selection panel as needed
        if (templateLayout.getVisibility() == View.INVISIBLE) {
            templateLayout.setVisibility(View.VISIBLE);
            templateScroll.setVisibility(View.VISIBLE);
            adjustControlFrame.setVisibility(View.INVISIBLE);
            adjustScroll.setVisibility(View.INVISIBLE);
            adjustLayout2.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);

            mode = PreviewMode.TEMPLATE_MODE;

            // If pair template, select first page of pair
            if ((templateList.get(currentTemplateIndex).type.getFlags() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getFlags()) {
                getPairView().selectPage(0);
            }
        } else {
            templateLayout.setVisibility(View.INVISIBLE);
            templateScroll.setVisibility(View.INVISIBLE);

            mode = PreviewMode.EDIT_MODE;
        }
        // Select this button
        selectButton(view, false);
    }

    /**
     * Set the passed button as the selected button, unselecting the previously
     * selected button
     *
     * @param btnView
     * @param dummy
     */
    private void selectButton(CustomImageButton btnView, boolean dummy) {
        // Do nothing if no button was selected, but make sure the previously
        // selected button is deselected
        if (btnView == null) {
            // The instanceof check also covers a missing view, because findViewById returning null
            // fails instanceof.
            if (checkedIndex != Integer.MIN_VALUE) {
                if (findViewById(checkedIndex) instanceof CustomImageButton) {
                    CustomImageButton lastView = (CustomImageButton) findViewById(checkedIndex);
                    if (lastView != null) {
                        lastView.setSelected(false);
                    }
                }
                checkedIndex = Integer.MIN_VALUE;
            }
        } else {
            // With dummy true and nothing selected, neither branch changes anything. A button
            // whose id is already in checkedIndex also falls through both branches, so pressing it
            // again changes nothing.
            if (checkedIndex == Integer.MIN_VALUE) {
                if (!dummy) {
                    // 指定ボタンが押されたことを画面に伝える
                    btnView.setSelected(true);
                    // 新規に指定されたものを選択したとして保持
                    checkedIndex = btnView.getId();
                }
            } else if (checkedIndex != btnView.getId()) {
                // 前に選択されていたものを一旦選択状態から除去
                if (findViewById(checkedIndex) instanceof CustomImageButton) {
                    CustomImageButton lastView = (CustomImageButton) findViewById(checkedIndex);
                    if (lastView != null) {
                        lastView.setSelected(false);
                    }
                }
                // With dummy true, the old button is still deselected but checkedIndex keeps its
                // id, so a later call tries to deselect it again.
                if (!dummy) {
                    // 指定ボタンが押されたことを画面に伝える
                    btnView.setSelected(true);
                    // 新規に指定されたものを選択したとして保持
                    checkedIndex = btnView.getId();
                }
            }
        }
    }

    // Always sets RESUME_MODE, but changes the layout only when isOnShare is false; while sharing,
    // only the mode changes.
    private void toResumeLayout(boolean isOnShare) {
        AppUtil.log(logTag, "toResumeLayout");

        // 画面のモードを設定(再開復帰)
        mode = PreviewMode.RESUME_MODE;

        if (!isOnShare) {
            // The loading dialog is dismissed first so the resume controls below are not hidden
            // behind it.
            if (progressDialog.isShowing()) {
                AppUtil.log(logTag, "処理中ダイアログを非表示");
                progressDialog.dismiss();
            }

            AppUtil.log(logTag, "画面表示要素を印刷再開用に変更変更");

            // Show the bottom bar
            bottomBar.setVisibility(View.VISIBLE);

            // 画面下部のバーのタイトルを非表示
            connectLabel.setVisibility(View.INVISIBLE);

            countLabel.setVisibility(View.INVISIBLE);

            hiddenLayout.setVisibility(View.INVISIBLE);

            actionLayout.setVisibility(View.INVISIBLE);

            progressLayout.setVisibility(View.INVISIBLE);

            // メニューを表示
            menuButton.setVisibility(View.VISIBLE);

            backButton.setVisibility(View.INVISIBLE);

            bottomBar2.setVisibility(View.INVISIBLE);

            // Hide the flip button
            flipButton.setVisibility(View.INVISIBLE);

            // The settings editor is switched to read-only so print settings cannot be changed
            // while a print is being resumed.
            if (printSettings != null) {
                printSettings.setViewMode(ViewMode.READONLY);
            }
            // Both branches label actionButton and printButton with the resume text. Only the
            // disconnected branch makes actionButton visible and hides the fade view; the
            // connected branch shows the count label and fade-in view instead.
            if (!connected) {
                // 画面下部のバーのタイトルを表示
                connectLabel.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                countLabel.setVisibility(View.INVISIBLE);

                hideFadeView();

                // ボタン表示を"再開"に設定
                actionButton.setText(getString(R.string.PREVIEW_BUTTON_RESUME));
                printButton.setText(getString(R.string.PREVIEW_BUTTON_RESUME));

            } else {
                // 画面下部のバーのタイトルを非表示
                connectLabel.setVisibility(View.INVISIBLE);

                actionButton.setVisibility(View.INVISIBLE);

                countLabel.setVisibility(View.VISIBLE);

                showFadeInView();

                // ボタン表示を"再開"に設定
                actionButton.setText(getString(R.string.PREVIEW_BUTTON_RESUME));
                printButton.setText(getString(R.string.PREVIEW_BUTTON_RESUME));
                continueLabel.setEnabled(true);

                // Leaving the connected resume layout also ends the sharing state.
                isSharing = false;
            }
        }
    }

    // Returns the index of the first direct child that is a PairEditState, or -1 when there is
    // none, including an empty parent.
    private int findTemplateChildIndex(ViewGroup parentView) {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View v = parentView.getChildAt(i);
            if (v instanceof PairEditState) {
                return i;
            }

        }
        return -1;
    }

    // Hides the button and removes its drawables and listeners. Clearing the drawable callbacks
    // stops the drawables from holding a reference back to the view. A null button is ignored.
    private void releaseButton(CustomImageButton button) {
        if (button != null) {
            button.setVisibility(View.GONE);
            Drawable backgroundDrawable = button.getBackground();
            if (backgroundDrawable != null) {
                // コールバックを外して参照を解除
                backgroundDrawable.setCallback(null);
                button.setBackgroundDrawable(null);
            }

            Drawable imageDrawable = button.getDrawable();
            if (imageDrawable != null) {
                // コールバックを外して参照を解除
                imageDrawable.setCallback(null);

                // Both the drawable and the bitmap setter are called with null so that no image is
                // left on the button.
                button.setImageDrawable(null);
                button.setImageBitmap(null);

            }
            button.setOnClickListener(null);
            button.setOnTouchListener(null);

        }
    }

    /**
     * Set the passed button as the selected button, unselecting the previously
     * selected button
     *
     * @param btnView
     * @param dummy
     */
    private void selectSecondaryButton(CustomImageButton btnView, boolean dummy) {
        // Do nothing if no button was selected, but make sure the previously
        // selected button is deselected
        if (btnView == null) {
            // Unlike selectButton, the id is cast with no instanceof check, so it must still
            // belong to a CustomImageButton in the current layout.
            if (defaultFilterButtonId != Integer.MIN_VALUE) {
                ((CustomImageButton) findViewById(defaultFilterButtonId)).setSelected(false);
                defaultFilterButtonId = Integer.MIN_VALUE;
            }
        } else {
            // Follows the same rules as selectButton: dummy true deselects the old button without
            // selecting the new one, and a repeat press of the same id is ignored.
            if (defaultFilterButtonId == Integer.MIN_VALUE) {
                if (!dummy) {
                    // 指定ボタンが押されたことを画面に伝える
                    btnView.setSelected(true);
                    // 新規に指定されたものを選択したとして保持
                    defaultFilterButtonId = btnView.getId();
                }
            } else if (defaultFilterButtonId != btnView.getId()) {
                // 前に選択されていたものを一旦選択状態から除去
                ((CustomImageButton) findViewById(defaultFilterButtonId)).setSelected(false);

                if (!dummy) {
                    // 指定ボタンが押されたことを画面に伝える
                    btnView.setSelected(true);
                    // 新規に指定されたものを選択したとして保持
                    defaultFilterButtonId = btnView.getId();
                }
            }
        }
    }

    // Turns the back, flip, action and print controls on or off together.
    private void setControlsEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        flipButton.setEnabled(enabled);
        actionButton.setEnabled(enabled);
        printButton.setEnabled(enabled);
    }

    /**
     * Update the date indicator for the current template
     *
     * @param pairModeOn true to always show the indicator
     */
    private void updateTemplateIndicator(boolean pairModeOn) {

        // Update the indicator image and text color
        if (!(AppUtil.isFeatureEnabled() && albumMode != AppUtil.albumModes[5])) {
            indicatorImage.setVisibility(View.INVISIBLE);
            dateText.setVisibility(View.INVISIBLE);

        } else {
            TemplateType prevType = templateList.get(currentTemplateIndex).type;

            // テンプレートグループフラグの抽出
            int pageflg = prevType.getFlags() & 0xffff0000;
            // テンプレート種別の抽出
            int typeflg = prevType.getFlags() & 0xfffff000;

            // 日付スタンプの文字色をチェック
            int indicatorColor = AppUtil.getColor(getResources(), R.color.textColor);

            // ペアテンプレートは白
            if (pageflg == TemplateGroup.TEMPLATE_GROUP_PAIR.getFlags()) {
                indicatorColor = AppUtil.getColor(getResources(), R.color.white);
            }

            // This check comes after the pair check, so a TEMPLATE_ONLY_PHOTO1 type gets textColor
            // even if its group is pair.
            if (typeflg == TemplateType.TEMPLATE_ONLY_PHOTO1.getFlags()) {
                indicatorColor = AppUtil.getColor(getResources(), R.color.textColor);
            }

            // pairModeOn overrides the group rules: the indicator is turned on with the computed
            // color even for split templates whose frame is inactive.
            if (pairModeOn) {
                indicatorImage.setImageLevel(1);
                indicatorOn = true;
                dateText.setTextColor(indicatorColor);
            } else if (pageflg == TemplateGroup.TEMPLATE_GROUP_SPLIT.getFlags()) {
                // スプリット用の場合はフレームが有効な場合のみ表示
                if (getTemplateFrameView() != null && getTemplateFrameView().isActive()) {
                    indicatorImage.setImageLevel(1);
                    dateText.setTextColor(indicatorColor);
                    indicatorOn = true;
                } else {
                    indicatorImage.setImageLevel(0);
                    dateText.setTextColor(AppUtil.getColor(getResources(),
                            R.color.texthintgray));
                    indicatorOn = false;
                }
            } else {
                // Groups other than split, without pairModeOn, always show the indicator as off in
                // hint gray.
                indicatorImage.setImageLevel(0);
                dateText.setTextColor(AppUtil.getColor(getResources(), R.color.texthintgray));
                indicatorOn = false;
            }
        }
    }

}
