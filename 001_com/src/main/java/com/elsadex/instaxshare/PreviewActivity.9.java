/*
 * Part of the print preview screen: it sends analytics about a print, builds the manual
 * brightness/contrast/saturation panel, and picks the film views to edit for the current template.
 * The template group decides each branch: split, pair, or single film. getFilmViews finds that
 * group by clearing the low 16 bits of the type of templateList.get(currentTemplateIndex), so that
 * list and index must be valid before any of these methods run. prepareTargetView detaches the
 * chosen view from its parent, sizes the translucent masks to that parent's window area, and gives
 * the view its display bounds. A share dialog is built once and then reused, and the connected
 * printer's details can be written to a private preferences file.
 */
package com.elsadex.instaxshare;

import Component.ComponentItem;
import Component.FilterType;
import Component.FontFitTextView;
import Component.ImageControl;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.PairEditState;
import Component.PrintTemplate;
import Component.TemplateGroup;
import Component.TemplateType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

import analytics.Analytics;
import com.printer.info.PrinterInfo;

/**
 * Activity that also receives Handler messages; the fields below hold layout sizes, template and
 * filter selection, and manual filter values shared by the methods in this part.
 */
@SuppressLint({

    "SimpleDateFormat", "ClickableViewAccessibility"

})
public class PreviewActivity extends Activity implements Handler.Callback{

    private static float pixelScale;
    // Padding around the single-film view. prepareTargetView subtracts it from the view's window
    // location and adds twice it to the width or height, and does the reverse when computing a
    // FrameLayout mask.
    private float horizontalPadding;
    private float verticalPadding;
    RelativeLayout rootLayout;
    ImageButton imageButton;
    private Button actionButton;
    SharedPreferences prefs;
    private int screenWidth;
    int albumMode;
    String connectedPrinterId;
    /* プリンタ情報を保持する為 */
    PrinterInfo printerInfo;
    private TextView countLabel;
    private ImageView indicatorImage;
    private LinearLayout filterContainer;
    private RelativeLayout adjustLayout;
    // Base size of the single-film view before padding; with viewWidth 600 and horizontalPadding
    // 20 the display width becomes 600 + 2*20 = 640.
    private int viewHeight;
    private int viewWidth;
    private LinearLayout bottomBar3;
    HorizontalScrollView adjustScroll;
    /* 画像を表示するView */
    ScalableView previewView;
    CustomImageButton customImageButton;
    LinearLayout filterButtonsLayout;
    FrameLayout contentFrame;
    Dialog shareDialog;
    TextView footerText;
    /* フィルタ選択状態 */
    FilterType currentFilterMode;
    private ArrayList<ComponentItem> filterButtonInfos;
    private String cachedTag;
    private String editModeLabel;
    // Looked up by id the first time prepareTargetView needs it and reused afterwards, as is
    // attentionMaskView.
    private MaskImageView maskView;
    private MaskImageViewWithAttentionmark attentionMaskView;
    private boolean combiMode;
    private FrameLayout templateContainer;
    /* テンプレート番号 */
    int currentTemplateIndex;
    ArrayList<PrintTemplate> templateList;
    boolean usingAnalytics;
    // The three *Base values are passed to each slider row as its base, and the three manual*
    // values are the starting slider values unless a template frame view supplies its own.
    int brightnessBase;
    private int contrastBase;
    private int saturationBase;
    int manualBrightness;
    int manualContrast;
    int manualSaturation;

    /**
     * プリント元・テンプレート・フィルタ・プリンタ機種の解析イベントを送信する
     */
    @SuppressWarnings("deprecation")
    private void trackPrintSettings(boolean printSource, boolean template, boolean filter, boolean printer) {
        // Each of the four flags sends its own event, so one call may send from zero to four
        // events. In the source chain the first matching albumMode entry wins, and combiMode is
        // checked only when albumMode matches none of the listed entries.
        if (printSource) {
            if (albumMode == AppUtil.albumModes[0]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Camera");
            } else if (albumMode == AppUtil.albumModes[1]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_RealTimeTemplate");
            } else if (albumMode == AppUtil.albumModes[2]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Album");
            } else if (albumMode == AppUtil.albumModes[3]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Facebook");
            } else if (albumMode == AppUtil.albumModes[4]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Instagram");
            } else if (albumMode == AppUtil.albumModes[5]) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Reprint");
            } else if (albumMode == AppUtil.albumModes[10]) {
            	Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Weibo");
            } else if (combiMode) {
                Analytics.sendEvent(getApplicationContext(), "PrintSource", "PrintSource_Combi");
            }
        }
        if (template) {
            // Uses the template's own analytics name, so currentTemplateIndex must be a valid
            // index into templateList here.
            Analytics.sendEvent(getApplicationContext(), "PrintTemplate", templateList.get(currentTemplateIndex).analyticsName);
        }
        if (filter) {
            // Sends only for the first item whose filter type matches; if none matches, no filter
            // event is sent.
            for (ComponentItem item : filterButtonInfos) {
                if (item.filterType == currentFilterMode) {
                    Analytics.sendEvent(getApplicationContext(), "PrintFilter", item.analyticsName);
                    break;
                }
            }
        }
        if (printer) {
            String modelToSearch = printerInfo.modelName;
            // This model string is mapped to the SP1 model name before the lookup, so it is
            // reported as SP1.
            if ("INSTAX-xxxx".equals(modelToSearch)) {
                modelToSearch = PrinterModel.PRINTER_MODEL_SP1.getModelName();
            }
            // A model name that matches no PrinterModel sends nothing; the loop stops at the first
            // match.
            for (PrinterModel m : PrinterModel.values()) {
                if (m.getModelName().equals(modelToSearch)) {
                    String modelName = modelToSearch;
                    String subCategory;
                    // SP1 is sent with a null sub-category; every other model sends its formatted
                    // firmware version.
                    if (!PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(modelName)) {
                        subCategory = AppUtil.formatVersion(printerInfo.firmwareVersion);
                    } else {
                        subCategory = null;
                    }
                    Analytics.sendEventWithValue(getApplicationContext(), "PrintModel", m.getAnalyticsName(), subCategory);
                    break;
                }
            }
        }
    }

    /**
     * マニュアルフィルタのパネルを生成する
     */
	@SuppressWarnings("deprecation")	
	private void createManualFilterPanel() {
		
        // The three columns take 72%, 7% and 21% of screenWidth. With a width of 1080 that gives
        // 777, 75 and 226 pixels, since each value is truncated by the int cast.
        filterButtonsLayout = new LinearLayout(this.getApplicationContext());
        filterButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterButtonsLayout.setMotionEventSplittingEnabled(false);
        LinearLayout.LayoutParams pbh = new LinearLayout.LayoutParams((int) (screenWidth * 0.72), LayoutParams.FILL_PARENT);

        LinearLayout sliderLayout = new LinearLayout(this.getApplicationContext());
        sliderLayout.setOrientation(LinearLayout.VERTICAL);
        sliderLayout.setMotionEventSplittingEnabled(false);
        // getHeight returns 0 until layout has run, so this method must be called after the views
        // are laid out or every size below collapses.
        int headerHeight = findViewById(R.id.menuItemLayout).getHeight() + rootLayout.getHeight();
        int bottomBarHeight = bottomBar3.getHeight();

        // The slider panel is as tall as the adjust scroll bar plus the bottom bar; for example
        // 150 + 100 = 250.
        int contentBottomPadding = adjustScroll.getHeight() + bottomBarHeight;
        // rootLayout's height is already in headerHeight and is subtracted once more here. With a
        // display height of 1920, a header of 300 (200 + 100) and a bottom of 250, this gives 1920
        // - 300 - 250 - 100 = 1270.
        int contentHeight = getResources().getDisplayMetrics().heightPixels - headerHeight - contentBottomPadding - rootLayout.getHeight();
        LinearLayout.LayoutParams sliderBtnLayout = new LinearLayout.LayoutParams((int) (screenWidth * 0.07),
        		LayoutParams.FILL_PARENT);
        View sliderBtn = new View(this.getApplicationContext());

        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams((int) (screenWidth * 0.21), LayoutParams.FILL_PARENT);

        RelativeLayout buttonLayout = new RelativeLayout(this.getApplicationContext());
        RelativeLayout.LayoutParams originalButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        originalButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageButton originalButtonIcon = new ImageButton(this.getApplicationContext());
        originalButtonIcon.setImageResource(R.drawable.button_undo_original);
        originalButtonIcon.setBackgroundColor(getResources().getColor(R.color.clear));
        // The fixed id lets the label below use ALIGN_BOTTOM against this button inside the same
        // RelativeLayout.
        originalButtonIcon.setId(300);
        originalButtonIcon.setOnTouchListener(new OriginalButtonTouchListener(this));
        FontFitTextView originalButtonText = new FontFitTextView(this.getApplicationContext());
        originalButtonText.enableFontFit();
        originalButtonText.applyFontFit();
        originalButtonText.setLines(1);
        originalButtonText.setText(R.string.FILTER_ORIGINAL_BUTTON);
        originalButtonText.setTextAppearance(getApplicationContext(), R.style.normalWhiteTextStyle);

        // The label height is 0.75 * 0.35 = 0.2625 of the panel height; a 250-pixel panel gives 65
        // after truncation.
        RelativeLayout.LayoutParams originalButtonTextParams = new RelativeLayout.LayoutParams((int) (screenWidth * 0.21), (int) (contentBottomPadding * 0.75 * 0.35));
        // 元に戻すボタンの下端に文字を揃える
        originalButtonTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, 300);
        originalButtonText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        buttonLayout.addView(originalButtonIcon, originalButtonParams);
        buttonLayout.addView(originalButtonText, originalButtonTextParams);

		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),R.drawable.upper_base));
        bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
        filterButtonsLayout.setBackgroundResource(R.drawable.custom_base);

        // The panel is pinned to the bottom of the preview root and is exactly as tall as the
        // scroll bar plus the bottom bar.
        RelativeLayout.LayoutParams previewMainRootParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, contentBottomPadding);
        previewMainRootParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // テンプレートViewがあればその値を初期値にする
        int brightness = manualBrightness;
        int contrast = manualContrast;
        int saturation = manualSaturation;
        
        // An existing template frame view overrides the stored manual values, so the sliders show
        // that frame's current settings.
        if (getTemplateFrameView() != null) {
        	brightness = getTemplateFrameView().getManualFilterBrightnessVal();
        	contrast = getTemplateFrameView().getManualFilterContrastVal();
        	saturation = getTemplateFrameView().getManualFilterSaturationVal();
        }
        // The rows are added in order: brightness, contrast, saturation. Each row gets its tag,
        // base and starting value.
        sliderLayout.addView(createSeekBarRow(contentBottomPadding,
        		getResources().getString(R.string.MANUAL_FILTER_BRIGHTNESS),
        		FilterAdjustTag.BRIGHTNESS, brightnessBase, brightness));
        sliderLayout.addView(createSeekBarRow(contentBottomPadding,
        		getResources().getString(R.string.MANUAL_FILTER_CONTRAST),
        		FilterAdjustTag.CONTRAST, contrastBase, contrast));
        sliderLayout.addView(createSeekBarRow(contentBottomPadding,
        		getResources().getString(R.string.MANUAL_FILTER_SATURATION),
        		FilterAdjustTag.SATURATION, saturationBase, saturation));
        // Column order is sliders, a blank spacer view, then the undo-to-original button with its
        // label.
        filterButtonsLayout.addView(sliderLayout, pbh);
        filterButtonsLayout.addView(sliderBtn, sliderBtnLayout);
        filterButtonsLayout.addView(buttonLayout, ll);
        footerText = (TextView) findViewById(R.id.sliderSettingTextView);
        
        RelativeLayout previewMainLayout = (RelativeLayout) findViewById(R.id.previewMainRootLayout);
        previewMainLayout.addView(filterButtonsLayout, previewMainRootParams);
        // The panel is added hidden (GONE) with its tag set to false.
        filterButtonsLayout.setVisibility(LinearLayout.GONE);
        filterButtonsLayout.setClickable(true);
        filterButtonsLayout.setTag(false);
        
        // A clickable frame fills the area between the header and the bottom panel. It is offset
        // by headerHeight and sized to contentHeight, and its clicks go to
        // ContentFrameClickListener.
        contentFrame = new FrameLayout(getApplicationContext());
        RelativeLayout.LayoutParams contentFrameParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, contentHeight);
        contentFrameParams.setMargins(0, headerHeight, 0, 0);
        ((RelativeLayout) findViewById(R.id.previewMainRootLayout)).addView(contentFrame, contentFrameParams);
        contentFrame.setOnClickListener(new ContentFrameClickListener(this));
        
        contentFrame.setClickable(true);
    }

	final ArrayList<ScalableView> getFilmViews() {
        ArrayList<ScalableView> targets = new ArrayList<ScalableView>();
        TemplateType type = templateList.get(currentTemplateIndex).type;
        // Clearing the low 16 bits leaves only the group part of the type value, so any type in a
        // group matches that group's value.
        if (TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() == (type.getValue() & ~0xffff)) {
            targets.add(getTemplateFrameView().getTargetBunkatsuView());
        } else if (TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() == (type.getValue() & ~0xffff)) {
            // This local shadows the rootLayout field; the search runs over the preview root
            // layout's children.
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.previewMainRootLayout);
            for (int i = 0; i < rootLayout.getChildCount(); i++) {

                // Only the first PairEditState child is used. It contributes both film views plus
                // previewView. If no such child exists, the list is returned empty.
                if (rootLayout.getChildAt(i) instanceof PairEditState) {

                    targets.add(((PairEditState) rootLayout.getChildAt(i)).getFirstFilmImageView());
                    targets.add(((PairEditState) rootLayout.getChildAt(i)).getSecondFilmImageView());
                    targets.add(previewView);
                    return targets;
                }
            }
            
        } else {
            // Templates that are neither split nor pair only ever edit previewView.
            targets.add(previewView);
        }
        return targets;
    }
	
    /**
     * 選択したフィルムViewを設定
     */
    private ScalableView prepareTargetView() {
        // Location, size and attention-mark position are filled by whichever group branch runs;
        // for a single film the attention mark stays at {0, 0}.
        ScalableView target = null;

        int[] location = new int[] {0, 0};
        int width = 0;
        int height = 0;
        int[] attentionMarkLocation = new int[] {0, 0};
        
        // 編集対象のフィルムViewを判別してLocationを設定する
        if (TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            ImageControl frame = getTemplateFrameView();
            target = frame.getTargetBunkatsuView();

            location = frame.getTargetDispViewLocation();
            int[] size = frame.getTargetDispViewBoundsSize();
            width = size[0];
            height = size[1];

            // 分割線を非表示にする
            frame.setDivisionLineVisibility(View.INVISIBLE);
            attentionMarkLocation = frame.getAttentionMarkLocation();

        } else if (TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() == getTemplateGroupAt(currentTemplateIndex)) {

            PairEditState pair = getPairView();
            target = pair.getTargetFilmImageView();
            location = pair.getTargetFilmViewLocation();
            int[] size = pair.getTargetFilmBoundsSize();
            width = size[0];
            height = size[1];

            attentionMarkLocation = pair.getAttentionMarkLocation();

        } else {
            // Takes the first ScalableView child of templateContainer. If none exists, target
            // stays null and the getParent call below fails, so such a child must be present.
            for (int i = 0; i < templateContainer.getChildCount(); i++) {
                View child = templateContainer.getChildAt(i);
                if (child instanceof ScalableView) {
                    target = (ScalableView) child;
                    int[] startPoint = new int[2];
                    // Uses the window position of filterContainer, not of the view itself, then
                    // widens the area by the padding on every side.
                    filterContainer.getLocationInWindow(startPoint);
                    location = startPoint;
                    location[0] -= horizontalPadding;
                    location[1] -= verticalPadding;
                    width = (int) (viewWidth + (2 * horizontalPadding));
                    height = (int) (viewHeight + (2 * verticalPadding));
                    break;
                }
            }
        }

        // targetViewを親Viewから外し、親Viewの座標から半透明マスクの範囲を求める
        int[] dispPoint = new int[] {0, 0};
        int maskWidth = 0;
        int maskHeight = 0;
        // The target is removed from its parent, and the parent's window position and size become
        // the mask opening. For a FrameLayout parent the opening is inset by the padding, e.g. a
        // 640-pixel-wide frame with 20 padding gives 600. Any other parent type leaves a
        // zero-sized opening at {0, 0}.
        ViewParent targetParentView = target.getParent();
        if (targetParentView instanceof LinearLayout) {
            ((LinearLayout) targetParentView).removeView(target);
            ((LinearLayout) targetParentView).getLocationInWindow(dispPoint);
            maskWidth = ((LinearLayout) targetParentView).getWidth();
            maskHeight = ((LinearLayout) targetParentView).getHeight();

        } else if (targetParentView instanceof FrameLayout) {
            ((FrameLayout) targetParentView).removeView(target);
            ((FrameLayout) targetParentView).getLocationInWindow(dispPoint);
            dispPoint[0] += horizontalPadding;
            dispPoint[1] += verticalPadding;
            maskWidth = (int) (((FrameLayout) targetParentView).getWidth() - (2 * horizontalPadding));
            maskHeight = (int) (((FrameLayout) targetParentView).getHeight() - (2 * verticalPadding));
        }

        // 半透明マスクが表示するようにする
        if (maskView == null) {
            maskView = (MaskImageView) findViewById(R.id.adjustModeMaskView);
        }
        int[] windowDisp = new int[2];
        maskView.getLocationInWindow(windowDisp);
        // Only y is made relative to the mask view by subtracting the mask's window y; x stays a
        // window coordinate.
        int[] tempDispPoint = new int[] {dispPoint[0], dispPoint[1] - windowDisp[1]};
        maskView.setMaskArea(tempDispPoint, maskWidth, maskHeight);
        // The attention-mark mask is set only for split and pair templates, and it uses the same
        // opening as the plain mask.
        if (TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() == getTemplateGroupAt(currentTemplateIndex)
        || TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            if (attentionMaskView == null) {
                attentionMaskView =
                    (MaskImageViewWithAttentionmark) findViewById(R.id.adjustModeMaskViewWithAttentionMark);
            }

            // Reuses windowDisp, overwriting the plain mask's position with the attention mask's.
            attentionMaskView.getLocationInWindow(windowDisp);
            int[] tempAmLocation = new int[] {attentionMarkLocation[0], attentionMarkLocation[1] - windowDisp[1]};
            attentionMaskView.setMaskArea(tempDispPoint, maskWidth, maskHeight, tempAmLocation);
        }

        // 表示するフレームを設定
        int targetTag = Integer.valueOf(target.getTag().toString());

        // Exactly one frame is shown. A film already selected in its split or pair view shows the
        // orange frame and hides the green one; single-film templates always show the green frame.
        int showGreen;
        int showOrange;
        if (TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            boolean selected = getTemplateFrameView().isSelectedFilm(targetTag);
            if (selected) {
                showGreen = View.GONE;
                showOrange = View.VISIBLE;
            } else {
                showGreen = View.VISIBLE;
                showOrange = View.GONE;
            }

        } else if (TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            boolean selected = getPairView().isSelectedFilm(targetTag);
            if (selected) {
                showGreen = View.GONE;
                showOrange = View.VISIBLE;
            } else {
                showGreen = View.VISIBLE;
                showOrange = View.GONE;
            }

        } else {
            showGreen = View.VISIBLE;
            showOrange = View.GONE;
        }

        setUnselectedFrameVisibility(showGreen);
        setSelectedFrameVisibility(showOrange);
        // 編集対象のフィルムViewを描画
        target.setDisplayBounds(width, height, location);
        target.setTouchable(true);

        return target;
    }

    /**
     * フィルムイメージ編集処理中かチェック
     */
    final boolean isTargetPressed() {
        // Only split and pair templates can report a press; any other group, or a missing view,
        // gives false.
        boolean res = false;
        if (TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            if (getTemplateFrameView() != null) {
                res = getTemplateFrameView().isPressed();
            }
        } else if (TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() == getTemplateGroupAt(currentTemplateIndex)) {
            if (getPairView() != null) {
                res = getPairView().isPressed();
            }
        }
        return res;
    }

    /**
     * 共有メニュー画面を表示
     */
    final void showShareMenu() {
        // The dialog is inflated and wired only on the first call; later calls reuse it and just
        // show it if it is hidden.
        if (shareDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(
                    R.layout.select_share_menu_dialog, null, false);
            // ダイアログのListView
            ListView selectShareMenuListView = (ListView) dialogLayout.findViewById(
                    R.id.selectShareMenuListView);
            selectShareMenuListView.setDivider(getResources().getDrawable(R.color.gray));
            // Divider height is in pixels, since ListView.setDividerHeight takes pixels.
            selectShareMenuListView.setDividerHeight(2);
            // ListViewの中身となる文字列のリスト
            ArrayList<String> shareMenuItems = new ArrayList<String>();
            // 以下リストへ追加していく
            shareMenuItems.add(getResources().getString(R.string.SHARE_MENU_SAVEGALLERY));
            // Item order defines list positions: gallery, Facebook, Twitter, Weibo, then logout.
            shareMenuItems.add(getResources().getString(R.string.SHARE_MENU_FACEBOOK));
            shareMenuItems.add(getResources().getString(R.string.SHARE_MENU_TWITTER));
            shareMenuItems.add(getResources().getString(R.string.SHARE_MENU_WEIBO));
            shareMenuItems.add(getResources().getString(R.string.SNS_LOGOUT_BUTTON));
            // 文字列アダプターを生成
            selectShareMenuListView.setAdapter(new ShareMenuArrayAdapter(this, getApplicationContext(),
                    android.R.layout.simple_list_item_1, shareMenuItems));
            // ListViewのイベントハンドリング
            selectShareMenuListView.setOnItemClickListener(new ShareMenuItemClickListener(this));
            // ダイアログのCANCELボタン
            Button selectCancelBtn = (Button) dialogLayout.findViewById(R.id.selectCancelBtn);
            selectCancelBtn.setOnClickListener(new ShareCancelClickListener(this));
          // ネイティブのDialogをカスタマイズ
            shareDialog = new Dialog(PreviewActivity.this);
            shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            shareDialog.setContentView(dialogLayout);
            shareDialog.setOnKeyListener(new ShareDialogKeyListener(this));

        }
        if (!shareDialog.isShowing()) {
            shareDialog.show();
        }
    }

    /**
     * 接続中のプリンタ情報を共有データとして保存
     */
    private void saveContactPreferences() {
    	// Keys and the file name come from string resources, so readers of this file must use the
    	// same resources. printerInfo must be non-null here.
    	SharedPreferences contactPreferences = getSharedPreferences(getResources()
    			.getString(R.string.CONTACT_PREFERENCE_NAME), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = contactPreferences.edit();
    	editor.putString(getResources().getString(R.string.CONTACT_INSTAX_MODEL), printerInfo.modelName);
    	// The SSID key stores connectedPrinterId.
    	editor.putString(getResources().getString(R.string.CONTACT_INSTAX_SSID), connectedPrinterId);
    	editor.putInt(getResources().getString(R.string.CONTACT_INSTAX_FIRM_VERSION), printerInfo.firmwareVersion);
    	editor.putInt(getResources().getString(R.string.CONTACT_INSTAX_HARD_VERSION), printerInfo.hardwareVersion);
    	editor.putInt(getResources().getString(R.string.CONTACT_INSTAX_PRINT_COUNT), printerInfo.printCount);
    	// apply commits to memory at once and writes to disk asynchronously, without reporting
    	// failure.
    	editor.apply();
    }

    /**
     * 分割テンプレートViewのインデックスを返す。無い場合は-1
     */
    private int findSplitViewIndex(ViewGroup parent) {
        // Returns the index of the first ImageControl child; children [FrameLayout, ImageControl]
        // give 1, and no match or no children give -1.
        int ret = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ImageControl) {
                ret = i;
                break;
            }
        }
        return ret;
    }

}
