package com.elsadex.instaxshare;

import Component.ColorPickerView;
import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import F.N_2;
import app.album.PhotoAlbumManager;
import analytics.Analytics;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.NameCardTemplateUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import firmware.PrinterStatus;
import app.model.GeometryOverlayView;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import ui.ArrayResources;
import app.ui.BaseActivity;
import ui.DrawableResources;
import ui.IdResources;
import app.ui.InstaxControl;
import ui.IntegerResources;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {
	private InstaxControlDialog	deleteDialog;
	private String				extraKey;
	private String				defaultDisplayText;
	private Handler				handler;
	private String				buttonLabel;
	private String				currentDisplayText;
	private PrinterStatus		filmExchangeState;
	private Activity			activity;
	private ProgressDialog2		progressDialog;
	private ErrorDialogManager	errorDialogHelper;
	private DisplayMetrics		displayMetrics;
	private RelativeLayout		topLayout;
	private FontFitWithWidthTextView	notConnectedText;
	private FontFitWithWidthTextView	connectedText;
	private ImageView			backgroundIcon;
	private View				dividerView;
	private TextView			titleView;
	private View				bottomDivider;
	private ImageView			iconView;
	private RelativeLayout		contentLayout;
	private ImageView			overlayImage;
	private ImageButton			backButton;
	private RelativeLayout		bottomLayout;
	private FontFitWithWidthTextView	titleText;
	private LinearLayout		toolbarLayout;
	private RelativeLayout		bottomBar2;
	private RelativeLayout		middleLayout;
	private LinearLayout		menuLayout;
	private ImageView			previewImage;
	private ImageButton			adjustButton;
	private ImageButton			cancelButton;
	private RelativeLayout		previewLayout;
	private ImageButton			shareButton;
	private RelativeLayout		adjustPanel;
	private int[]				strings;
	private LinearLayout		bottomBar3;
	private int[]				colors;
	private int					canvasWidth;
	private ImageButton			nextButton;
	private HorizontalScrollView	toolScroll;
	private SingleButtonDialog	layoutState;
	private LinearLayout		pageButtons;
	private String				apName;
	private int					canvasHeight;
	private ImageButton			addButton;
	private String				currentFileName;
	private ImageButton			prevButton;
	private RelativeLayout		previewLayout2;
	private EditTextPanelLayout	editPanel;
	private ImageButton			cancelButton2;
	private ImageButton			imageModeButton;
	private ImageButton			textModeButton;
	private RelativeLayout		bottomPanel;
	private Button				saveButton;
	private EditTextCustom		editText;
	private Button				connectButton;
	private LayoutEditPanel		editPanel2;
	private TextFrameView		currentTemplate2;
	private LinearLayout		actionLayout;
	private List				editedItems;
	private ImageButton			addButton2;
	private Map					templateMap;
	private TextView			hintText2;
	private PrintTemplate[]		defaultTemplates;
	private ImageButton			textToolbarButton;
	private SharedPreferences	preferences;
	private SharedPreferences	appPrefs;
	private Map					templateMap3;
	private InstaxControlDialog	alertDialog;
	private PrintTemplate[]		sortedTemplates;
	private InstaxControlDialog	filterPanel;
	private String				logTag			= "MyTemplatePreviewActivity";
	private boolean				fromTemplate;
	private EditMode			mode;
	private int					currentEditIndex;
	private boolean				hasChanges;
	private boolean				isImageEdited;
	private EditState			imageEditor;
	private PrintTemplate		currentTemplate;
	private int					albumIndex;
	private int					groupByDateGridPosition;
	private boolean				keyboardVisible2;
	private boolean				isConnectedAtStart;
	private boolean				canExit;
	private boolean				isFirstLoad;
	private boolean				isFirstEdit;
	private boolean				fromEdit;
	int lastRequestCode;
	
	/**
	 * Removes the stored access point, password, IP and port entries in one batch. commit writes
	 * synchronously.
	 */
	public void clearSavedPreferences() {
		SharedPreferences.Editor edit	= appPrefs.edit();
		edit.remove(getString(StringResources.WIFI_AP_NAME_KEY));
		edit.remove(getString(StringResources.WIFI_AP_PASSWORD_KEY));
		edit.remove(getString(StringResources.WIFI_IP_KEY));
		edit.remove(getString(StringResources.WIFI_PORT_KEY));
		edit.remove(getString(StringResources.INSTAX_IP_KEY));
		edit.remove(getString(StringResources.INSTAX_PORT_KEY));
		edit.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		InstaxUtil.logDebug(logTag, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// テンプレートリストからの戻り
		if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value && resultCode == RESULT_OK) {
			// 結果がKEY_EVENTの場合は終了とする
			if(data != null) {
				// A list result carrying KEYCODE_BACK closes this screen too, before any other
				// handling.
				int key = data.getIntExtra(Intent.EXTRA_KEY_EVENT, -1);
				if(key == KeyEvent.KEYCODE_BACK) {
					finish();
					return;
				}
			}
		}
		
		// Without result data, the edit flag is cleared. If no image is being edited, the screen
		// returns to preview mode and nothing further runs.
		if(data == null) {
			// 画像編集を行っていた場合
			if(isImageEdited == true) {
				// 編集中を戻す
				isImageEdited = false;
			}
			
			// 編集中の画像が無い場合はプレビューモードへ
			if(imageEditor.getEditImage() == null) {
				switchToPreviewMode();
				return;
			}
		}
		else {
			//　写真選択画面からの戻り
			if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE.value) {
				// 編集中フラグを初期化
				isImageEdited	= false;
				
				// When the extra is absent, the source defaults to this screen's own id.
				albumIndex = data.getIntExtra(getResources().getString(StringResources.KEY_SELECTED_FROM), InstaxUtil.ScreenId.MY_TEMPLATE.value);
				groupByDateGridPosition = data.getIntExtra("GroupByDateGridPosition", -1);
				
				// 選択された写真を表示
				if(InstaxUtil.isShareTarget(albumIndex) == false) {
					imageEditor.setText(data.getStringExtra(getResources().getString(StringResources.KEY_DOWNLOADING_PHOTO)));
					this.requestSave();
				}
				else {
					// 写真のIndexを取得
					int photoIndex = data.getIntExtra(getApplicationContext().getResources().getString(StringResources.KEY_SELECTED_PHOTO_POSITION_ALBUM), -1);
					// 対象写真を読み込む
					PhotoAlbumManager.getInstance().loadPhoto(getApplicationContext(), handler, photoIndex, false);
				}
				
				// Old adjustments are dropped for the new photo. Marking it applied makes
				// finishScreen ask before leaving.
				editPanel2.resetEdits();
				// 画像変更済みのステータス
				imageEditor.setApplied(true);
			}
			
			// リストから選択された場合
			if(requestCode == InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value) {
				// リストから取得したものを表示
				currentTemplate	= (PrintTemplate) templateMap.get(data.getIntExtra(getResources().getString(StringResources.KEY_SELECTED_TEMPLATE_POSITION), 1));
				// リストから選択されたことを示す
				lastRequestCode	= InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value;
				if(imageEditor.isFlagged()) {
					imageEditor.setApplied(true);
				}
				
				// テンプレートの表示設定
				this.expandTemplate();

				hideAllControls();

				// ページボタンの選択を解除
				for(int i = 0; i < pageButtons.getChildCount(); i++) {
					View view = pageButtons.getChildAt(i);
					view.setSelected(false);
				}
			}
			
			// The handler is registered again whether or not the result is OK. runMode(2) is
			// called only on RESULT_OK.
			if(requestCode == 103) {
				// handlerを登録
				InstaxControl.getInstance().setHandler(handler);
				if(resultCode == Activity.RESULT_OK) {
					InstaxControl.getInstance().runMode(2);
				}
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutResources.screen_my_template_preview);
		
		defaultDisplayText	= this.getResources().getString(StringResources.TEMPLATE_PLEASE_EDIT_TEXT);
		buttonLabel			= this.getResources().getString(StringResources.LABEL_EDIT);
		currentDisplayText	= this.getResources().getString(StringResources.INSTAX_TEMPLATE_SAVE_DETAIL);
		extraKey			= this.getResources().getString(StringResources.KEY_SELECTED_FROM);
		this.strings		= this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_STRING_TAB0);
		this.colors			= this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_STRING_TAB1);
		
		appPrefs		= getSharedPreferences(this.getResources().getString(StringResources.SHARED_PREF_KEY_USER_PREF), MODE_PRIVATE);
		preferences		= getSharedPreferences(this.getResources().getString(StringResources.CAMERA_UTILITY_OUTPUT_FOLDER_NAME), MODE_PRIVATE);
		
		this.watchKeyboardVisibility();
		
		InstaxControl.getInstance().setDefaultPassword(getResources().getInteger(IntegerResources.DEFAULT_PASSWORD));
		// App共通IPアドレス
		String ipAddress			= this.getResources().getString(StringResources.INSTAX_DEFAULT_IP);
		String wifiIp = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_IP_ADDRESS),
				null);
		if (wifiIp != null && wifiIp.equals("")==false) {
			ipAddress=wifiIp;
		}
		// App共通ポート番号
		int port			= this.getResources().getInteger(IntegerResources.DEFAULT_PORT);
		String wifiPort = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_PORT),
				null);
		// An empty stored port is treated like a missing one. A non-numeric stored value makes
		// Integer.parseInt throw NumberFormatException.
		if (wifiPort != null && wifiPort.equals("")==false) {
			port = Integer.parseInt(wifiPort);
		}
		String apWord = appPrefs.getString(getResources().getString(StringResources.SHARED_PREF_KEY_WIFI_AP_KEY_WORD),
				null);
		// Only a missing keyword falls back to the default filter. A stored empty string is kept,
		// and then the SSID check below is skipped.
		if (apWord == null) {
			apWord = getResources().getString(StringResources.WIFI_INSTAX_FILTER);
		}
		
		// 画像変換サイズを設定
		int[] array = this.getResources().getIntArray(ArrayResources.INSTAX_TEMPLATE_SAVE_IMG_SIZE);
		// The size array needs at least two entries: width first, then height.
		this.canvasWidth	= array[0];
		this.canvasHeight	= array[1];
		
		// Wi-Fi初期化
		WifiControl.initWifiControl(this, handler = new Handler(this));
		
		filmExchangeState = new PrinterStatus();
		
		// handlerを登録
		InstaxControl.getInstance().setHandler(handler);
		InstaxControl.getInstance().setContext(getApplicationContext());
		
		// 接続先IPアドレスを書き込み
		InstaxControl.getInstance().setTarget(ipAddress, port);
		InstaxControl.getInstance().setTimeout(getResources().getString(StringResources.INSTAX_BACKGROUND_SEARCH_TIME));
		
		this.activity = this;
		
		// AlertDialogを作成
		this.alertDialog	= new InstaxControlDialog(this);
		alertDialog.buildViews(handler);
		
		// ProgressDialogを作成
		this.progressDialog = new ProgressDialog2(this);
		
		layoutState = new SingleButtonDialog(this);
		layoutState.setMessage(getResources().getString(StringResources.MES_PERMISSION_ERROR_STORAGE_AFTER));
		layoutState.setCancelable(false);
		
		layoutState.setButtonListener(new TemplateActionListener(this));
		
		this.filterPanel	= new InstaxControlDialog(this);
		filterPanel.buildViews(handler);
		
		this.deleteDialog	= new InstaxControlDialog(this);
		deleteDialog.buildViews(handler);
		
		dividerView		= (View) findViewById(IdResources.horizontal_line_8);
		bottomDivider	= (View) findViewById(IdResources.horizontal_line_10);
		
		contentLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout_3);
		backButton		= (ImageButton) findViewById(IdResources.toolbar_button_back);
		titleText		= (FontFitWithWidthTextView) findViewById(IdResources.toolbar_title);
		
		bottomBar2		= (RelativeLayout) findViewById(IdResources.bottom_bar_2);
		middleLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout_2);
		previewImage	= (ImageView) findViewById(IdResources.my_theme_preview_image);
		adjustButton	= (ImageButton) findViewById(IdResources.image_preview_image_adjust_button);
		cancelButton	= (ImageButton) findViewById(IdResources.my_theme_preview_adjust_button);
		previewLayout	= (RelativeLayout) findViewById(IdResources.my_template_preview_2_layout);
		adjustPanel		= (RelativeLayout) findViewById(IdResources.image_effect_preview_tab_rlayout);
		bottomBar3		= (LinearLayout) findViewById(IdResources.example_changer_image_edit_button_layout2);
		nextButton		= (ImageButton) findViewById(IdResources.example_changer_scroll_right_button);
		toolScroll		= (HorizontalScrollView) findViewById(IdResources.my_template_page_scroll);
		pageButtons		= (LinearLayout) findViewById(IdResources.my_template_page_center_frame);
		addButton		= (ImageButton) findViewById(IdResources.example_changer_add_button);
		prevButton		= (ImageButton) findViewById(IdResources.example_changer_scroll_left_button);
		
		editPanel		= (EditTextPanelLayout) findViewById(IdResources.my_template_preview_2_edittext_frame);
		cancelButton2	= (ImageButton) findViewById(IdResources.preview_edit_text_cancel_button);
		bottomPanel		= (RelativeLayout) findViewById(IdResources.image_effect_preview_menu_rlayout);
		editText		= (EditTextCustom) findViewById(IdResources.edit_text_input_text);

		editPanel2		= (LayoutEditPanel) findViewById(IdResources.image_preview_view_layout2);
		
		imageModeButton = (ImageButton) findViewById(IdResources.button_image_edit_button);
		textModeButton	= (ImageButton) findViewById(IdResources.button_text_edit_button);
		actionLayout	= (LinearLayout) findViewById(IdResources.action_button_layout1);
		
		hintText2		= (TextView) this.findViewById(IdResources.my_template_preview_3_toolbar_text_edit_hint);
		addButton2		= (ImageButton) this.findViewById(IdResources.my_theme_preview_3_toolbar_text_add_button1);
		textToolbarButton	= (ImageButton) this.findViewById(IdResources.text_toolbar_extra_button);
		
		// バックボタンのテキストサイズを設定
		FontFitWithWidthTextView textView	= (FontFitWithWidthTextView) findViewById(IdResources.back_button_text);
		String[] templateSource = new String[] { getResources().getString(StringResources.SHARE_ACTIVITY_PREVIEW_RETURN), null };
		textView.captureTextSize();
		textView.setDispStrings(templateSource);
		
		FontFitWithWidthTextView textView2	= (FontFitWithWidthTextView) findViewById(IdResources.back_button_text_2);
		String[] templateSource2 = new String[] { getResources().getString(StringResources.LABEL_EDIT), null };
		textView2.captureTextSize();
		textView2.setDispStrings(templateSource2);
		
		errorDialogHelper = new ErrorDialogManager(this, handler);
		
		// 色テーブルをロード
		NameCardTemplateUtil.loadColorTable(getApplicationContext());
		
		// タイトルのテキストサイズを設定
		titleText.captureTextSize();
		String[] titleSource = new String[] { defaultDisplayText, null };
		titleText.setDispStrings(titleSource);
		titleText.fitTextToWidth();
		
		displayMetrics = this.getResources().getDisplayMetrics();
		
		// レイアウトを初期化
		this.initLayout(displayMetrics.density, displayMetrics);
		this.setupListeners();
		
		// SSIDを取得
		WifiControl.initWifiControl(this, handler);
		currentFileName	= WifiControl2.getInstance().getCurrentSsid();
		String backComment	= WifiControl2.getInstance().getSelectedSsid();
		
		InstaxUtil.logDebug(logTag, "前回接続していたSSID : " + backComment + ", 現在接続しているSSID : " + currentFileName);
		
		// 接続していれば、Instax接続
		if(WifiControl2.getInstance().isWifiEnabled2() == true) {
			if(currentFileName != null && !"".equals(currentFileName)) {
				if(backComment != null && !"".equals(backComment) && apWord != null && !"".equals(apWord)) {
					// apWord is used as a regular expression anchored at the start, so the current
					// SSID must begin with it, and any regex characters in the keyword take
					// effect. The start counts as connected only if Wi-Fi is on, the current SSID,
					// the previous SSID and the keyword are all non-empty, the prefix matches, and
					// the current SSID equals the previous one.
					Matcher matcher = Pattern.compile("^" + apWord).matcher(currentFileName);
					if(matcher.find()) {
						// 前回接続していたSSIDと同じ場合、接続済みにする
						if(currentFileName.equals(backComment)) {
							this.isConnectedAtStart = true;
						}
					}
				}
			}
		}
		
		// 接続している場合は接続開始
		if(this.isConnectedAtStart == true && InstaxControl.getInstance().isInitialized() == true) {
			InstaxUtil.logDebug(logTag, "onCreate 接続済み");
			
			this.progressDialog.showProgress();
			Message message = Message.obtain();
			message.what = 702;
			handler.sendMessage(message);
			// 接続先SSIDを書き込む
			WifiControl2.getInstance().setSelectedSsid(this.currentFileName);
			this.apName = this.currentFileName;
		}
		else {
			InstaxUtil.logDebug(logTag, "onCreate 未接続");
			
			// 表示を切り替え
			titleView.setVisibility(View.INVISIBLE);
			this.notConnectedText.setVisibility(View.VISIBLE);
			connectedText.setVisibility(View.INVISIBLE);
			topLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableResources.android_drawable_color_0xFF404040));
		}
		
		// テンプレートリスト(Map)を作成
		templateMap		= NameCardTemplateUtil.createDefaultTemplatesMap(this.getApplicationContext());
		templateMap3	= NameCardTemplateUtil.createUserTemplatesMap(this.getApplicationContext());
		
		// テンプレートリスト用の配列を作成
		this.buildTemplateArray();
		
		this.buildThumbnails();
		
		// 先頭のテンプレートを表示
		currentTemplate	= (PrintTemplate) this.defaultTemplates[0];
		
		if(sortedTemplates.length != 0) {
			currentTemplate	= (PrintTemplate) sortedTemplates[0];
			
			this.selectTabById(currentTemplate.getVersion());
		}
		
		// テンプレートの表示設定
		this.expandTemplate();

		this.hideAllControls();
		
		// テンプレートがまだ無い場合
		if(templateMap3.size() == 0) {
			addButton.performClick();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Resources are released only when hasChanges is false.
		if(hasChanges == false) {
			this.releaseResources();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		InstaxUtil.logDebug(logTag, "onResume Start");
		
		// A password typed before the pause is cleared if the dialog is still open.
		if(this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.clearPasswordInput();
		}
		
		// Wi-Fi初期化
		WifiControl.initWifiControl(this, handler);
		
		InstaxUtil.logDebug(logTag, "onResume End");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		InstaxUtil.logDebug(logTag, "onStart");
		super.onStart();
		
		// 画面名を記録
		if(mode == EditMode.PREVIEW_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
		}
		else if(mode == EditMode.IMAGE_EDIT_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplateImageEdit");
		}
		else if(mode == EditMode.TEXT_APPEARANCE_MODE) {
			Analytics.logScreen(getApplicationContext(), "MyTemplateTextEdit");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// 初回のみテキストサイズを合わせる
		if(this.keyboardVisible2 == false) {
			notConnectedText.setMaxLines(1);
			connectedText.setMaxLines(1);
			
			notConnectedText.fitTextToWidth();
			connectedText.fitTextToWidth();
			
			this.keyboardVisible2 = true;
		}
	}
	
	/**
	 * 色設定ポップアップから、色設定を更新
	 * @param targetTag 色設定の対象
	 */
	public void updateColorInfo (ColorPickerView.ColorTarget targetTag, int green, int blue) {
		InstaxUtil.logDebug(this.logTag, "updateColorInfo");
		
		int getText = 0;
		int getBorder = 0;
		PrintTemplate.Settings settings;
		PrintTemplate.TextStyle textStyle;
		PrintTemplate.Spacing spacing;
		
		// 編集用のTextSettingsを取得
		settings = this.currentTemplate2.getEditText();
		
		// Each case sets fromTemplate when either incoming value differs from the stored one;
		// nothing here ever clears it. The comparison reads the old values before the apply call
		// overwrites them.
		switch (targetTag) {
			case BORDER:
				spacing		= settings.getSizing();
				
				getText		= spacing.getHorizontalSpacing();
				getBorder	= spacing.getVerticalSpacing(); 
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				this.applyLayerSize(this.currentTemplate2, settings, green, blue);
				break;
			
			case TEXT:
				textStyle	= settings.getTextStyle();
				
				getText		= textStyle.getFontWeight();
				getBorder	= textStyle.getFontSize();
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				// The offset is applied even when editedItems is null. Only the frame loop below
				// is skipped.
				this.applyLayerOffset(this.currentTemplate2, green, blue, settings);
				
				if(this.editedItems == null) {
					return;
				}
				
				for(GeometryOverlayView textFrame : (List<GeometryOverlayView>) editedItems) {
					// Every frame whose padding equals the grid row count gets the same position.
					if(textFrame.getEditGeometry().getPadding() == settings.getGrid().getRows()) {
						this.applyLayerPosition(textFrame, green, blue, textFrame.getEditGeometry());
					}
				}
			
				break;
			
			case BACKGROUND:
				if(this.editedItems == null) {
					return;
				}
				
				GeometryOverlayView imagePart = null;
				
				// 写真枠を取得
				for(GeometryOverlayView textFrame : (List<GeometryOverlayView>) editedItems) {
					// If several frames match the grid column count, the last one wins.
					if(textFrame.getEditGeometry().getPadding() == settings.getGrid().getColumns()) {
						imagePart = (GeometryOverlayView) textFrame;
					}
				}
				
				// With no matching photo frame, nothing is applied and fromTemplate is left
				// unchanged.
				if(imagePart == null) {
					return;
				}
				
				PrintTemplate.Decoration printPart = imagePart.getEditGeometry();
				
				getText		= printPart.getLineSpacing();
				getBorder	= printPart.getGravity(); 
				
				if(getText != green) {
					this.fromTemplate = true;
				}
				
				if(getBorder != blue) {
					this.fromTemplate = true;
				}
				
				this.applyLayerPosition(imagePart, green, blue, printPart);
				break;
		}
	}
	
	@Override
	public void setEdgeToEdgePadding(View target) {
		// The inset listener is attached only on API 35 and later; older versions do nothing here.
		// requestApplyInsets makes the listener run now instead of waiting for the next inset
		// change.
		if (Build.VERSION.SDK_INT >= 35) {
			N_2.r0(target, (insetsView, insets) -> applyInsetsPadding(insetsView, insets));
			target.requestApplyInsets();
		}
	}
	
	/**
	 * 画面からテキスト設定を更新
	 */
	public void updateTextInfo (int yPos, int leading, int letterSpacing) {
		InstaxUtil.logDebug(this.logTag, "updateTextInfo");
			
		PrintTemplate.Settings settings = null;
		PrintTemplate.TextStyle textStyle;
			
		// テキスト設定を取得
		settings	= this.currentTemplate2.getEditText();
		textStyle	= settings.getTextStyle();
		
		float getText	= textStyle.getLetterSpacing();
		// yPos is widened to float and stored as letter spacing. The compare uses exact float
		// inequality.
		float newText	= yPos;
		
		if(getText != newText) {
			this.fromTemplate = true;
		}
		
		if(settings.getOffset().getLeading() != leading) {
			this.fromTemplate = true;
		}
		
		if(settings.getOffset().getHorizontalSpacing() != letterSpacing) {
			this.fromTemplate = true;
		}
		
		// The new values are written only after the comparisons above, so those compare against
		// the old settings.
		settings.getTextStyle().setLetterSpacing(newText);
		settings.getOffset().setLeading(leading);
		settings.getOffset().setHorizontalSpacing(letterSpacing);
		
		this.applyTextGeometry(this.currentTemplate2, this.editedItems, settings);
	}
	
	public Handler getHandler() {
		return this.handler;
	}
	
	@Override
	public void finishScreen() {
		// When canExit is false, back is ignored entirely.
		if(canExit == true) {
			// プレビューモードの場合
			if(mode == EditMode.PREVIEW_MODE) {
				// 変更がある場合は確認ダイアログを表示
				if(this.fromTemplate == true || imageEditor.isTextModified() || imageEditor.isApplied()) {
					this.alertDialog.setMode(Integer.MIN_VALUE, false);
					this.alertDialog.show();
					return;
				}
				else {
					PhotoAlbumManager.getInstance().reset();
					this.finish();
				}
			}
			
			// 画像編集とテキスト編集の場合は、パネルを閉じる
			if(mode == EditMode.IMAGE_EDIT_MODE || mode == EditMode.TEXT_APPEARANCE_MODE) {
				this.editPanel.setBtnSelected(false);
				this.editPanel2.closeAdjustPanel();
				return;
			}
			
			// テキスト変更の場合
			if(mode == EditMode.TEXT_CHANGE_MODE) {
				// The text editor is closed first. A changed font then shows the dialog and keeps
				// TEXT_CHANGE_MODE; otherwise the screen returns to text adjustment.
				this.closeTextEditor();
				
				// フォントに変更があった場合は確認ダイアログを表示する
				if(this.currentTemplate2.getEditText().getTextStyle().getFontFamily().equals(this.currentTemplate2.getEditedTmp().getTextStyle().getFontFamily()) == false) {
					this.alertDialog.setMode(Integer.MIN_VALUE, false);
					this.alertDialog.show();
				}
				else {
					mode = EditMode.TEXT_APPEARANCE_MODE;
				}
			}
		}
	}
	
	/**
	 * 編集状態フラグ
	 */
	private enum EditMode {
		// プレビューモード
		PREVIEW_MODE,
		// 写真調整モード
		IMAGE_EDIT_MODE,
		// テキスト調整モード
		TEXT_APPEARANCE_MODE,
		// テキスト変更モード
		TEXT_CHANGE_MODE,
	}
	
	/**
	 * 保存の種類
	 */
	enum SaveAction {
		/** 選択なし */
		NONE(0),
		/** 新規テンプレート */
		NEW_TEMPLATE(1),
		/** 別名保存 */
		SAVE_ANOTHER_NAME(2);
		
		/**
		 * The int passed on in place of the enum: 0 none, 1 new, 2 save under another name.
		 */
		private final int code;
		
		private SaveAction(int code) {
			this.code = code;
		}
		
		/**
		 * コードの取得
		 * @return コード
		 */
		int getCode() {
			return this.code;
		}
	}
	
	/** text編集のWatcher */
	private class EditTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 選択中のテキストが無いときは実行しない
			if(MyTemplatePreviewActivity.getSelectedTextPart(MyTemplatePreviewActivity.this) != null) {
				MyTemplatePreviewActivity.callSetTextOfPart(MyTemplatePreviewActivity.this, MyTemplatePreviewActivity.getSelectedTextPart(MyTemplatePreviewActivity.this), s.toString());
			}
		}
	}
	
	/**
	 * 数字による比較(Id順に並べ替え用クラス)
	 *
	 */
	private class IndexComparator implements Comparator {
		/**
		 * 比較するバージョンの比較
		 * @param x
		 * @param y
		 * @return 0(同じ)、else 違う物
		 */
		public int compareByIndex(PrintTemplate x, PrintTemplate y) {
			// Ascending by version. For example, versions 3 and 5 give -2, so 3 comes first.
			return x.getVersion() - y.getVersion();
		}
		
		@Override
		public int compare(Object x, Object y) {
			return this.compareByIndex((PrintTemplate) x, (PrintTemplate) y);
		}
	}
	
	/**
	 * 日付による比較(日付順に並べ替え用クラス)
	 *
	 */
	private class DateComparator implements Comparator {
		/**
		 * 比較するテンプレートのキャプションから日付表記を比較
		 * @param x
		 * @param y
		 * @return 0(同じ)、else 違う物
		 */
		public int compareByDate(PrintTemplate x, PrintTemplate y) {
			DateFormat dateFormat	= new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			long t1					= 0;
			long t2					= 0;
			
			try {
				t1 = (dateFormat.parse(x.getCaption())).getTime();
				t2 = (dateFormat.parse(y.getCaption())).getTime();
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Sorts newest first, because the second caption's time is compared against the
			// first's. If the first caption fails to parse, the second is never parsed, both stay
			// 0, and the pair compares equal. If only the second fails, it counts as 0 and sorts
			// after the first.
			return Long.compare(t2, t1);
		}
		
		@Override
		public int compare(Object x, Object y) {
			return this.compareByDate((PrintTemplate) x, (PrintTemplate) y);
		}
	}
}
