package com.elsadex.instaxshare;

import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;

import firmware.PrinterStatus;

import app.model.FilterType;
import app.model.TextFrameView;
import app.model.GeometryOverlayView;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.NameCardTemplateUtil;
import extension.ExtensionController;
import app.ui.BaseActivity;
import ui.ColorRes;
import ui.DrawableRes;
import ui.IdRes;
import app.ui.InstaxControl;
import app.printer.PrinterInfoDialog;
import ui.StringRes;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import analytics.Analytics;

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {
	
	private static enum EditMode {
		PREVIEW_MODE,	// プレビューモード
		IMAGE_EDIT_MODE,	// 画像編集モード
		TEXT_APPEARANCE_MODE,	// テキスト見栄え編集モード
		TEXT_CHANGE_MODE,	// テキスト変更編集モード
	}
	
	// メンバー変数
	private InstaxControlDialog deleteDialog;
	private PrinterInfoDialog printerInfoDialog;
	private Handler handler;
	private String buttonLabel;
	private String currentFileName;
	private LinearLayout bottomBar;
	private PrinterStatus filmExchangeState;
	private RelativeLayout topLayout;
	private FontFitWithWidthTextView titleText;
	private FontFitWithWidthTextView connectedText;
	private ImageView overlayImage2;
	private TextView titleView;
	private ImageView backgroundIcon;
	private ImageView iconView;
	private ImageButton backButton;
	private RelativeLayout bottomLayout;
	private FontFitWithWidthTextView titleText2;
	private LinearLayout editHintLayout;
	private RelativeLayout bottomPanel2;
	private ImageView iconView2;
	private RelativeLayout middleLayout;
	private LinearLayout toolbarLayout;
	private ImageView previewImage;
	private ImageButton adjustButton;
	private TextView hintText;
	private ImageButton cancelButton;
	private boolean editing;
	private RelativeLayout previewLayout;
	private ImageButton shareButton;
	private RelativeLayout adjustPanel;
	private int[] colorPalette;
	private int[] colorPaletteAlt;
	private LinearLayout bottomBar3;
	private ScalableView scalableView;
	private RelativeLayout adjustModeImageLayout;
	private String apName;
	private String currentDisplayText;
	private ImageButton addButton;
	private RelativeLayout adjustLayout;
	private EditTextPanelLayout editPanel;
	private ImageButton imageModeButton;
	private ImageButton textModeButton;
	private float borderWidth;
	private RelativeLayout bottomPanel;
	private List templateList;
	private List elements;
	private LayoutEditPanel editPanel2;
	private LinearLayout actionLayout;
	private ExtensionController extensionController;
	private ViewGroup.LayoutParams containerParams;
	private Map templateMap2;
	private InstaxControlDialog alertDialog;
	private String logTag = "MyTemplatePreviewActivity";
	private MaskImageView maskView;
	private FrameLayout frameContainer;
	private boolean loadDirectly;
	private boolean fromTemplate;
	private EditMode mode;
	private boolean imageChanged;
	private EditState imageEditor;
	private PrintTemplate currentTemplate;
	private boolean isConnected;
	private boolean isFirstLoad;
	private boolean addingScalable;
	private boolean isConnectedAtStart;
	private boolean isAdShowing;
	
	enum SaveAction {
		/**
		 * The codes are fixed integers, read through getCode. NONE is 0.
		 */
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
	 * 読込処理を直接実行、またはハンドラに依頼
	 */
	private void requestSave() {
		// The load runs immediately only when there is no current text and direct loading is set.
		// In every other case it is posted to the handler as what 501, so it runs later on the
		// handler's thread.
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
		this.imageEditor.setEnabled(this.imageEditor.isApplied());
		this.imageEditor.restoreValues();
		this.imageEditor.commitType();
		this.imageEditor.commitX();
		this.imageEditor.restoreAdjustments();
		this.imageEditor.commitText();
		this.editPanel2.refreshFilterButtonState();
		this.imageEditor.commitText();
		this.imageEditor.saveFlag();
		
		// The scalable view's matrix, offsets, scale and rotation are copied after the editor
		// commits above, so they reflect the view's current transform.
		this.imageEditor.setMatrix(this.scalableView.getSrcMatrixValues());
		this.imageEditor.setOffsets(this.scalableView.getTotalMoveMent());
		this.imageEditor.setScale(this.scalableView.getTotalScale());
		this.imageEditor.setRotation(this.scalableView.getTotalRotation());
		
		// Every entry must be a TextFrameView, or the cast throws ClassCastException.
		for (Iterator titleItr = this.templateList.iterator(); titleItr.hasNext();) {
			TextFrameView textFrame = (TextFrameView) titleItr.next();
			
			textFrame.saveEditedTmp();
		}
		
		// Every entry must be a GeometryOverlayView, or the cast throws ClassCastException.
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
		settings.setLineSpacing(gravity);
		settings.setGravity(horizontalAlignment);
		overlayView.setEditGeometry(settings);
	}
	
	/**
	 * プリンタ情報記憶
	 */
	private void savePrinterPrefs() {
		SharedPreferences preferences = getSharedPreferences(
				getResources().getString(StringRes.printer_prefs), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		String apIdentifier = getResources().getString(StringRes.key_printer_model);
		// filmExchangeState must be non-null. Its message, paper count, ribbon level and speed are
		// stored under keys read from string resources.
		editor.putString(apIdentifier, this.filmExchangeState.message);
		
		editor.putString(getResources().getString(StringRes.key_ap_name), apName);
		
		editor.putInt(getResources().getString(StringRes.key_paper_count),
				this.filmExchangeState.paperCount);
		
		editor.putInt(getResources().getString(StringRes.key_ribbon_level),
				this.filmExchangeState.ribbonLevel);
		
		editor.putInt(getResources().getString(StringRes.key_speed),
				this.filmExchangeState.speed);
		
		// apply() writes the values asynchronously and does not report failure.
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
		// The passed settings object is changed in place before it is pushed to the view, so the
		// caller's instance keeps the new size.
		textStyle.getSizing().setWidth(containerWidth);
		textStyle.getSizing().setHeight(fallbackHeight);
		
		textView.updateEditText(textStyle);
	}
	
	/**
	 * 個人テンプレートとして保存
	 * @param newTemplate 新規作成
	 * @param template ユーザテンプレートインスタンス
	 * @return 保存が成功した場合のみtrue
	 */
	private boolean saveTemplate(boolean newTemplate, PrintTemplate template) {
        this.adjustPanel.invalidate();

        this.middleLayout.setDrawingCacheEnabled(true);
        this.previewLayout.setDrawingCacheEnabled(true);
        this.adjustPanel.setDrawingCacheEnabled(true);
        
        Bitmap bitmap = this.previewLayout.getDrawingCache();
        // Crops borderWidth pixels from every side of the preview capture. For example, a 600x800
        // cache with borderWidth 10 gives a 580x780 bitmap starting at (10,10). Caching has to be
        // enabled on these views before getDrawingCache is called.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap
                , (int)this.borderWidth
                , (int)this.borderWidth
                , (int)(bitmap.getWidth() - this.borderWidth * 2.0F)
                , (int)(bitmap.getHeight() - this.borderWidth * 2.0F));

        Canvas canvas = new Canvas(croppedBitmap);
        // The adjust panel and then the middle layout are drawn over the cropped image at its
        // origin, so the middle layout ends up on top.
        canvas.drawBitmap(this.adjustPanel.getDrawingCache(), 0.0F, 0.0F, null);
        canvas.drawBitmap(this.middleLayout.getDrawingCache(), 0.0F, 0.0F, null);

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
        
        // The cropped bitmap is recycled as soon as saveUserTemplate returns, so it must not be
        // held for later use.
        InstaxUtil.recycleBitmap(croppedBitmap);

		// A key of 0 means the save did not produce a template, and the editor state is left
		// untouched.
		if (templateKey != 0) {
			applyEditedTemplates();
			
			this.templateMap2 = 
					NameCardTemplateUtil.createUserTemplatesMap(getApplicationContext());
			buildThumbnails();
			
			updateNoticeIcon();
			
			// A fresh EditState is installed before the new template is selected and expanded, so
			// no edits carry over into it.
			this.imageEditor = new EditState();
			this.editPanel2.setCurrentValue(this.imageEditor);
			// The template map was just rebuilt, so the new key is looked up in that fresh map.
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
		// The passed settings object is changed in place, so the caller sees the new offsets.
		textStyle.getTextStyle().setOffsetX(horizontalOffset);
		textStyle.getTextStyle().setOffsetY(verticalOffset);
		
		textView.updateEditText(textStyle);
	}
	
	/**
	 * 画像編集モードを開始
	 */
	private void enterImageEditMode() {
		// Image edit mode can only be entered from preview mode. Other modes return without
		// changes.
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
		
		// The mode is switched before the frames are shown and edits are committed.
		this.mode = EditMode.IMAGE_EDIT_MODE;
		
		setFramesVisibility(View.VISIBLE);
		
		this.imageModeButton.setVisibility(View.VISIBLE);
		this.imageModeButton.setSelected(true);
		
		this.textModeButton.setVisibility(View.VISIBLE);
		this.textModeButton.setSelected(false);
		
		this.editPanel2.setVisibility(View.VISIBLE);
		
		commitEdits();
		
		// The scaled flag is copied into the editor's lock before it is reset. Swapping these two
		// lines would always store false.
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
		
		if (sendPrintSource) {
			Analytics.sendEvent(getApplicationContext(), 
					"PrintSource",
					"PrintSource_MyTemplate");
		}
		
		if (sendPrintFilter) {
			// Only these four filter types send a PrintFilter event. Any other type sends nothing.
			// The modified flag selects the custom label.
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
		
		// The template event is sent on every call, whatever the flags are.
		Analytics.sendEvent(getApplicationContext(), 
				"PrintTemplate",
				"PrintTemplate_MyTemplate");
		
		if (sendPrintModel) {
			String paperCount = null;
			
			String printerModel = this.filmExchangeState.message;
			
			// This literal model string is reported under the SP1 model name.
			if ("INSTAX-xxxx".equals(printerModel)) {
				printerModel = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
			}
			
			for (InstaxUtil.PrinterModel printerModelInfo : InstaxUtil.PrinterModel.values()) {
				if (!printerModelInfo.getModelName().equals(printerModel)) {
					continue ;
				}
				
				// The paper count label, in hex, is attached only for models other than SP1. For
				// SP1 the label stays null.
				if (!InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(printerModel)) {
					paperCount = InstaxUtil.formatHex(this.filmExchangeState.paperCount);
				}
				
				Analytics.sendEventWithLabel(getApplicationContext(), 
						"PrintModel",
						printerModelInfo.getBluetoothName(), paperCount);
				
				// Only the first matching model is reported. If no model matches, no PrintModel
				// event is sent.
				break ;
			}
		}
	}
	
	/**
	 * スケーラブルをフレームに転送
	 * @param source スケーラブルビュー
	 */
	private void addScalableToFrame(ScalableView source) {
		source.setTouchable(false);
		// Index 0 puts the view beneath the frame container's other children. Touch is disabled so
		// it does not take input there.
		this.frameContainer.addView(source, 0);

		setOverlayVisibility(View.GONE);
	}
	
	/**
	 * 「保存」ボタンを制御
	 */
	private void updateSaveButton() {
		if (this.mode != EditMode.PREVIEW_MODE) {
			// Outside preview mode the save button is always hidden.
			this.adjustButton.setVisibility(View.INVISIBLE);
			return ;
		}
		
		// In preview mode, currentTemplate must be non-null here, because the last condition
		// dereferences it.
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
		this.editPanel2.applyFilter(getTemplateViews(), 
				filterType, null, null, this.scalableView, 
				Integer.MIN_VALUE, false);
	}
	
	/**
	 * プリンタ接続表示を更新
	 */
	private void updateConnectionStatus() {
		if (this.isConnected) {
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
			
			// Values 0, 256 and 260 share level 4. Values 1 to 3 map to levels 3 to 1, and 257 to
			// 259 map to the same levels but also show connect_view. A value of 4 maps to level 0,
			// and anything else falls back to level 4.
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

			// A count at or below the first threshold shows level 3. Only an exact match with the
			// second threshold shows level 2, and every other count shows level 1.
			if (this.filmExchangeState.sent <= this.colorPaletteAlt[0]) {
				this.overlayImage2.setImageLevel(3);
			} else if (this.filmExchangeState.sent == this.colorPaletteAlt[1]) {
				this.overlayImage2.setImageLevel(2);
			} else {
				this.overlayImage2.setImageLevel(1);
			}
			
			// Once printing has finished, a remaining count of 0 overrides the connected display
			// above and shows the disconnected look.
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
		this.adjustLayout.setVisibility(View.INVISIBLE);
		this.adjustButton.setVisibility(View.INVISIBLE);
		this.cancelButton.setVisibility(View.INVISIBLE);
		this.bottomBar3.setVisibility(View.INVISIBLE);
		this.bottomLayout.setVisibility(View.VISIBLE);
		this.toolbarLayout.setVisibility(View.INVISIBLE);
		this.shareButton.setVisibility(View.INVISIBLE);
		this.addButton.setVisibility(View.INVISIBLE);
		this.editHintLayout.setVisibility(View.VISIBLE);
		
		InstaxUtil.startLoadingAnimation(this.iconView2);
	}
	
	/**
	 * ジオメトリレイヤーの表示状態を制御
	 * @param visibility 表示状態
	 */
	private void setOverlayVisibility(int visibility) {
		// A null mask view is skipped. The visibility is set only when it differs from the current
		// value.
		if (this.maskView != null 
				&& this.maskView.getVisibility() != visibility) {
			this.maskView.setVisibility(visibility);
		}
	}

	/**
	 * テンプレートを画像エディタに設定
	 */
	private void restoreTemplateState() {
		this.imageEditor.loadFrom(this.currentTemplate);
		this.editPanel2.setCurrentValue(null);
		this.scalableView.setIsScaled(true);
		this.scalableView.setSrcMatrixValues(this.currentTemplate.getBounds().getSrcMatrixValues());
		this.scalableView.setTotalMoveMent(this.currentTemplate.getBounds().getTotalMoveMent());
		// The template stores scale as a percentage offset from 100. A stored 50 becomes 1.5 and a
		// stored 0 becomes 1.0.
		this.scalableView.setTotalScale((this.currentTemplate.getBounds().getTotalScale() + 100.0F) / 100.0F);
		// The template stores rotation shifted by 180. A stored 270 becomes 90 degrees.
		this.scalableView.setTotalRotation(this.currentTemplate.getBounds().getTotalRotation() - 180);
		
		if (this.imageEditor.getQuaternaryType() == FilterType.CHEKI 
				|| this.imageEditor.getQuaternaryType() == FilterType.QUALITY_SP2 
				|| this.imageEditor.getQuaternaryType() == FilterType.HIGHKEY 
				|| this.imageEditor.getQuaternaryType() == FilterType.VIVID 
				|| this.imageEditor.getQuaternaryType() == FilterType.RETRO) {
			// For these filter types the primary type is forced to CUSTOM before the quaternary
			// filter is applied.
			this.imageEditor.setPrimaryType(FilterType.CUSTOM);
		}
		
		applyFilterToEditor(this.imageEditor.getQuaternaryType());
	}
	
	/**
	 * 調整モードを切り替え
	 */
	private void toggleAdjustMode() {
		if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
			setFramesVisibility(View.VISIBLE);
			
			ScalableView scalableView2 = findTemplateView(this.adjustModeImageLayout);
			RelativeLayout previewMaskLayout = 
					findPreviewContainer(this.adjustModeImageLayout);
			
			// A view that already has a parent cannot be added elsewhere, so the layout is cleared
			// before the scalable view moves back to the frame.
			this.adjustModeImageLayout.removeAllViews();
			addScalableToFrame(scalableView2);
			((RelativeLayout) this.findViewById(IdRes.bottomLayout))
					.addView(previewMaskLayout, this.containerParams);
		} else {
			View scalableView3 = attachScalableView();
			scalableView3.setContentDescription("Scalable");
			
			RelativeLayout previewMaskLayout = 
					findPreviewContainer((RelativeLayout) this.findViewById(IdRes.bottomLayout));
			
			((RelativeLayout) this.findViewById(IdRes.bottomLayout)).removeView(previewMaskLayout);
			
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
			
			// This is the vertical distance from the image layout to the bottom bar in window
			// coordinates. For example, a bar at y=1200 and a layout at y=200 give a 1000 top
			// margin.
			int topMargin = bottomBarLoc[1] - imageLayoutLoc[1];
			layoutParams.setMargins(0, topMargin, 0, 0);
			
			this.adjustModeImageLayout.addView(scalableView3);
			this.adjustModeImageLayout.addView(previewMaskLayout, layoutParams);
		}
	}

}
