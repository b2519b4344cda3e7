/*
 * An Android activity that opens an image preview and editing screen. It reads resource constants
 * and shared preferences, points the connection and network singletons at one Handler whose
 * callback is this activity, and works out which image to show from the launch Intent extras. The
 * resulting albumMode decides which templates are loaded and which buttons get touch listeners. A
 * Wi-Fi SSID check then picks the connected or unconnected header. Later work is queued as Handler
 * messages 501 and 702 or as a LoadImageTask, so it runs after onCreate returns.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lint checks for date formats and for click accessibility on touch listeners are turned off for
 * the whole activity.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

	String logTag;

	// First element of the PREVIEW_BASE_LAYOUT integer array; baseHeight and baseWidth below take
	// elements 1 and 2, so the array needs at least three entries.
	private int groupType;
	// Grid index read from the Intent for list launches; it becomes arg1 of message 501 and the
	// input to getSectionPosition for SNS menus.
	int currentIndex;

	private String currentSsid;
	// Set true only when Wi-Fi is up, the current SSID starts with the filter pattern, and it
	// equals the SSID remembered from the last session.
	boolean connected;

	// Set to the current SSID only in the connected branch of onCreate.
	String connectedPrinterId;

	// Its callback is this activity, and it is shared with NetworkChecker, ConnectionManager, the
	// access point dialog and the error handler. In app-link and share launches with a saved temp
	// path, the field is replaced by a new Handler with the same callback.
	Handler handler;

	// Extra key under which the caller passes the menu id that becomes albumMode.
	private String cachedTag;
	private String dispText;
	private String currentTitle;
	private String currentTitle2;

	// Number of images that can be browsed: 1 for camera, share or app-link launches, the sum over
	// all sections for SNS menus, otherwise the album manager's count.
	int imageCount;
	private int[] batteryLevelThresholds;
	private int[] filmRemainThresholds;
	private int lastSelectedIndex;

	int baseWidth;
	int baseHeight;

	PreviewMode mode;
	private InstaxShareAppication app;

	private Button printButton;
	private Button actionButton;
	private ImageButton flipButton;
	private ImageButton filterButton;
	private ImageButton backButton;
	ImageButton backButton2;
	private ImageButton undoButton;
	private ImageButton rotateRightButton;
	ImageButton cropEnableButton;
	ImageButton saveButton;

	// Static, so a value parsed from BASE_RESOLUTION by one instance is seen by every instance.
	private static float pixelScale;
	private static float percentBase = 100.0F;

	private int viewWidth;
	private int viewHeight;
	private int screenWidth;

	private ImageView cropImage;
	private ImageView filterIcon;

	// コンテナ
	private RelativeLayout containerLayout;

	private float horizontalInset;

	// Loaded from the TEMPLATE_PUBLISH_FLG boolean resource rather than starting false.
	private boolean busy = false;
	private int maxHeight;

	private TextView filmNumText;

	private FontFitWithWidthTextView connectedTitle;
	private FontFitWithWidthTextView connectStatusText;
	private FontFitWithWidthTextView subtitleText;

	ImageButton menuButton;
	private boolean isScaled;

	// Holds the screen height in pixels after onCreate, and is the base for horizontalInset.
	private int lastTouchY;
	private int scrollMovement;
	float centerOffset;
	// Screen height minus the header bar band and the button band, computed in onCreate.
	private int bitmapHeight;

	ArrayList<String> fileNames;
	// GroupByDateGridView のグリッド位置
	private int fileIndex;

	// 選択状態のリスト
	private boolean[] selectedLists;

	// GroupByDateGridView 選択されたSection位置が格納される
	private int groupByDateSelectedPosition;

	// Activity
	Activity activity;

	// ProgressDialog
	LoadingDialog2 m_ProgressDlg;

	// Starts null in onCreate; creating the dialog is left to later code.
	Dialog shareDialog;

	Dialog logoutDialog;

	String shareTarget;

	// Preference key that stores the id of the selected template group.
	String lastSavedKey;

	// Set to 1 only when one of the three SNS templates (MENU_IDS 3, 4 or 10) is shown.
	int bitmapSize;

	// Both MessageDialogs show FILTER_RESELECT_MSG and cannot be cancelled; they differ only in
	// the button listener attached.
	Component.MessageDialog settingsDialog;
	Component.MessageDialog activeHelper;

	boolean isCrop;

	private int currentPageIndex;

	// エラーハンドリング用
	ErrorHandler errorHandler;

	// 遷移元メニューID
	int albumMode;

	private String editModeLabel;

	// ScalableView
	ScalableView previewView;

	// 設定
	SharedPreferences settings;

	// DLLファイル履歴
	SharedPreferences prefs;

	private SharedPreferences accessPointPrefs;

	com.a.a.h printerInfo;

	RelativeLayout rootLayout;
	private int orientationMode;
	private AlbumManager gestureListener;

	CustomImageButton lastSelectedButton;
	CustomImageButton centerButton;
	private ImageButton rightButton;
	CustomImageButton adjustButton;
	RelativeLayout bottomLayout2;
	AccessPointListDialog accessPointDialog;

	// 回転・移動の行列
	private float[] savedSrcMatrix;
	// The three save arrays are sized in onCreate: 9 floats for the matrix, 2 for the move, and 2
	// for the top and bottom offsets.
	private float[] savedTotalMove;
	private float[] savedOffsetTopBottom;
	// Four enabled flags, one per saved button state.
	private boolean[] buttonEnabledStates;

	boolean isProcessing;

	// Start as an identity transform in onCreate: scale 1, rotation 0, offset 0.
	private float savedTotalScale;
	private float savedTotalRotation;
	private float savedOffset;

	// フィルター関連
	private int savedBrightness;
	// These copy brightnessBase2, contrastBase2 and defaultSaturation as they stand when onCreate
	// runs.
	private int savedContrast;
	private int savedSaturation;

	Component.FilterMode currentFilterMode;
	private Component.FilterMode defaultFilter;

	private String publicityUrl;
	private Bitmap publicityImage;
	private String publicityImageUrl;
	// True when the launch extras carry any of: an affiliate code, a publicity image, a non-empty
	// publicity URL, or a non-empty publicity image URL.
	private boolean combiMode;
	int brightnessBase2;
	int contrastBase2;
	int defaultSaturation;

	private String affiliateCode;

	// Reset to null at the start of Intent parsing, and stays null if no launch branch assigns it
	// (resume and SNS launches).
	String filePath;
	TextView continueLabel;
	boolean isSharing;
	Component.TemplateCategory[] categories;
	private FontFitWithWidthTextView allCategoryText;
	// False when another preview was already running, true otherwise.
	private boolean isHelpShown;
	// Set to 0 for realtime-template camera launches and for launches without a menu id.
	int currentTemplateIndex;

	// Builds the screen in a fixed order: resources and preferences, then singletons, then Intent
	// parsing, then layout, then template and connection setup, then listeners.
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppUtils.log(logTag, "onCreate start");
		AppUtils.logState(logTag);

		// タイトルバー非表示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_preview);

		editModeLabel = getResources().getString(R.string.PREVIEWMODE);

		dispText = getResources().getString(R.string.EDITMODE);

		currentTitle = this.getResources().getString(R.string.REPRINT_IMAGE_DIR_NAME);

		currentTitle2 = this.getResources().getString(R.string.REPRINT_THUMBNAIL_DIR_NAME);

		// Intentに格納された選択メニューのキー
		cachedTag = this.getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX);
		
		// バッテリ残量の閾値
		batteryLevelThresholds = getResources().getIntArray(R.array.BATTERY_LEVEL_THRESHOLD);
		
		// フィルム残量の閾値
		filmRemainThresholds = getResources().getIntArray(R.array.FILM_REMAIN_NUMBER_THRESHOLD);

		currentPageIndex = getResources().getInteger(R.integer.KERARE_MARGIN_HEIGHT);

		lastSelectedIndex = getResources().getInteger(R.integer.KERARE_MARGIN_WIDTH);

		String m_strBasePixelCount = getResources().getString(R.string.BASE_RESOLUTION);
		// BASE_RESOLUTION must hold a decimal number; parseFloat runs outside the try block, so a
		// bad value stops onCreate with an exception.
		pixelScale = Float.parseFloat(m_strBasePixelCount);
	
		lastSavedKey = this.getResources().getString(R.string.SELECTED_GORUP_ID);

		// SharedPreferenceから設定値を抜き出す
		settings = getSharedPreferences(getResources().getString(R.string.SHARED_FILE_NAME), MODE_PRIVATE);

		// SharedPreferenceから設定値を抜き出す
		prefs = getSharedPreferences(getResources().getString(R.string.DLL_FILE_HISTORY), MODE_PRIVATE);

		// 接続したプリンターの一覧が保存されたプリファレンスを取得
		accessPointPrefs = getSharedPreferences(getResources().getString(R.string.CONNECTED_PRINTER_LISTS), MODE_PRIVATE);

		busy = getResources().getBoolean(R.bool.TEMPLATE_PUBLISH_FLG);

		ConnectionManager.getInstance().setPassword(getResources().getInteger(R.integer.DEFAULT_PASSWORD));

		String ipAddr = getResources().getString(R.string.IPADDR);
		// A saved address overrides the resource default only when it is neither null nor empty.
		String sipAddr = settings.getString(getResources().getString(R.string.SAVED_IPADDR), null);
		if (sipAddr != null && !sipAddr.equals("")) {
			ipAddr = sipAddr;
		}
		int port = getResources().getInteger(R.integer.PORT);
		String pt = settings.getString(getResources().getString(R.string.SAVED_PORT), null);
		if (pt != null && !pt.equals("")) {
			// Example: a saved "8080" gives port 8080, while an empty string keeps the resource
			// port. A non-numeric saved value throws here, outside the try.
			port = Integer.parseInt(pt);
		}

		String m_strSsidFilter = settings.getString(getResources().getString(R.string.SAVED_FILTER), null);
		// Only null falls back to the default filter; a saved empty string is kept and later makes
		// the SSID check skip.
		if (m_strSsidFilter == null) {
			m_strSsidFilter = getResources().getString(R.string.INSTAX_SSID_FILTER);
		}

		int [] baseLayout = getResources().getIntArray(R.array.PREVIEW_BASE_LAYOUT);
		groupType = baseLayout[0];
		baseHeight= baseLayout[1];
		baseWidth = baseLayout[2];

		app = (InstaxShareAppication)getApplication();
	
		//メッセージハンドラ初期化
		handler = new Handler(this);
		//ネットワーク変更通知ハンドラ設定
		NetworkChecker.getInstance().setHandler(handler);
		//初期化
		NetworkChecker.getInstance().setNetworkSetting(AppUtils.loadNetworkSetting(settings, getResources()));

		printerInfo = new com.a.a.h();
		
		//ハンドラ設定
		ConnectionManager.getInstance().setHandler(handler);

		ConnectionManager.getInstance().setResources(this.getApplicationContext().getResources());

		//接続先変更
		ConnectionManager.getInstance().setAddress(ipAddr, port);
		ConnectionManager.getInstance().setProgressInterval(getResources().getString(R.string.GET_PROGRESS_INTERVAL));
	
		activity = this;

		savedSrcMatrix = new float[9];
		savedTotalMove = new float[2];
		buttonEnabledStates = new boolean[4];

		isProcessing = false;
		isScaled = false;
		savedTotalScale = 1;
		savedTotalRotation = 0;
		savedOffset = 0;
		savedOffsetTopBottom = new float[2];

		savedBrightness = brightnessBase2;
		savedContrast = contrastBase2;
		savedSaturation = defaultSaturation;

		isSharing = false;
		// Integer.MIN_VALUE marks "no menu id": it survives app-link and share launches, and
		// launches whose extras are missing.
		albumMode = Integer.MIN_VALUE;

		//プレビューモードにて起動
		mode = PreviewMode.PREVIEW_MODE;

		currentFilterMode = Component.FilterMode.DEFAULT;
		defaultFilter = Component.FilterMode.DEFAULT;

		AppUtils.setFocusView((View) null);
		gestureListener = AlbumManager.getInstance();

		accessPointDialog = new AccessPointListDialog(this);
		accessPointDialog.setHandler(handler);

		m_ProgressDlg = new LoadingDialog2(this);

		settingsDialog = new Component.MessageDialog(this);
		settingsDialog.setMessage(getResources().getString(R.string.FILTER_RESELECT_MSG));
		settingsDialog.setCancelable(false);
		settingsDialog.setOnButtonListener(new SettingsDialogListener(this));

		activeHelper = new Component.MessageDialog(this);
		activeHelper.setMessage(getResources().getString(R.string.FILTER_RESELECT_MSG));
		activeHelper.setCancelable(false);
		activeHelper.setOnButtonListener(new ActiveHelperListener(this));

		fileNames = new ArrayList<String>();

		// エラーハンドリング用クラス
		errorHandler = new ErrorHandler(this, handler);

		shareDialog = null;
		logoutDialog = null;
		shareTarget = null;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float scale = dm.density;
		// 画像の高さを計算
		orientationMode = AppUtils.getBarHeight(this);
		// Example: 1920 px height with a bar height of 50 gives floor(153.6 + 100) = 253.
		int BARSIZE = (int)Math.floor((double)dm.heightPixels * 0.08 + (double)(orientationMode * 2));
		// Example: density 3 gives floor(80 × 3 × 2) = 480; on a large 1920 px screen this becomes
		// 480 + 28.8, cast down to 508.
		int BUTTONSIZE = (int)Math.floor(80f * (float)scale * 2);

		if (AppUtils.isLargeScreen(getResources())) {
			BUTTONSIZE = (int)((double)BUTTONSIZE + (double)dm.heightPixels * 0.015);
		}

		// With the numbers above on a normal screen: 1920 − 253 − 480 = 1187 px.
		bitmapHeight = dm.heightPixels - BARSIZE - BUTTONSIZE;

		lastTouchY = dm.heightPixels;
		screenWidth = dm.widthPixels;
		// Example: 1920 × 0.07 × 2 = 268.8.
		horizontalInset = lastTouchY * 0.07f * 2;

		boolean resumeFlag = false;
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			filePath = null;

			// A launch without extras is sent to the catch block, which only logs. onCreate then
			// carries on with a null filePath and albumMode at MIN_VALUE.
			if (null == bundle) {
				throw new Exception();
			} else {

				Object object = bundle.get(Intent.EXTRA_STREAM);
				Uri albumUri = intent.getParcelableExtra(getString(R.string.PREVIEW_IMAGE_URI));

				affiliateCode = bundle.getString(getString(R.string.AFILIATEID));
				publicityUrl = bundle.getString(getString(R.string.PUBLICITY_URL));
				// The cast throws ClassCastException if the extra is not a Bitmap; the catch below
				// absorbs it, and the remaining launch parsing is skipped.
				publicityImage = (Bitmap)bundle.get(getString(R.string.PUBLICITY_IMAGE));
				publicityImageUrl = bundle.getString(getString(R.string.PUBLICITY_IMAGE_URL));
				
				if(!(null == affiliateCode && null == publicityImage && AppUtils.isEmpty(publicityUrl) && AppUtils.isEmpty(publicityImageUrl))){
					combiMode = true;
				}
				
				// The app-link URI is tested first, so it wins over an EXTRA_STREAM also present.
				if (null != albumUri) {
					// アプリ連携による起動

					filePath = AppUtils.getPathFromUri(getApplicationContext(), albumUri);
					imageCount = 1;

					String m_strTmpPath = settings.getString(getString(R.string.SAVED_TMP_PATH), "");
					// A non-empty saved temp path opens an access point dialog prepared for
					// restore before the screen finishes building.
					if (!m_strTmpPath.equals("")) {
						AccessPointListDialog alg = new AccessPointListDialog(activity);
						handler = new Handler((Handler.Callback) activity);
						alg.setHandler(handler);
						alg.prepareRestore();
						alg.show();
					}
					AppUtils.prepareLog(getApplicationContext());

					// Pauses the main thread for 100 ms after prepareLog; an InterruptedException
					// lands in the catch block.
					Thread.sleep(100);

					AppUtils.log(logTag, "アプリ連携による起動");
					if (AppUtils.isLogMode()) {
						AppUtils.log(logTag, "ログモードとして起動");
					} else {
						AppUtils.log(logTag, "通常モードとして起動");
					}
				} else if (object != null) {
					// 共有機能による起動

					filePath = AppUtils.getPathFromUri(getApplicationContext(), Uri.parse(object.toString()));
					imageCount = 1;

					String m_strTmpPath = settings.getString(getString(R.string.SAVED_TMP_PATH), "");
					if (!m_strTmpPath.equals("")) {
						AccessPointListDialog alg = new AccessPointListDialog(activity);
						handler = new Handler((Handler.Callback) activity);
						alg.setHandler(handler);
						alg.prepareRestore();
						alg.show();
					}
					
					AppUtils.prepareLog(getApplicationContext());
					Thread.sleep(100);

					AppUtils.log(logTag, "共有機能による起動");
					if (AppUtils.isLogMode()) {
						AppUtils.log(logTag, "ログモードとして起動");
					} else {
						AppUtils.log(logTag, "通常モードとして起動");
					}
					
				} else {
					// Bundle.getInt returns 0 when the key is absent, so albumMode then leaves its
					// MIN_VALUE sentinel.
					albumMode = bundle.getInt(cachedTag);

					fileIndex = bundle.getInt("GroupByDateGridPosition", Integer.MIN_VALUE);
					groupByDateSelectedPosition = bundle.getInt("GroupByDateSelectedPosition", Integer.MIN_VALUE);
					selectedLists = (boolean[])bundle.getBooleanArray("SelectedLists");
					scrollMovement = bundle.getInt("ScrollMovement", Integer.MIN_VALUE);

					// 前回の状態に復帰するかを判定
					resumeFlag = bundle.getBoolean("resume");

					// On resume nothing is loaded here; createResumeData runs later, once layout
					// and templates exist.
					if (!resumeFlag) {
						if (albumMode == AppUtils.MENU_IDS[0]) {

							// カメラ撮影からの編集遷移
							AppUtils.log(logTag, "カメラ撮影から遷移");
							// A missing Intent data URI raises NullPointerException, which the
							// catch below logs.
							filePath = intent.getData().getPath();
							imageCount = 1;
							albumMode = AppUtils.MENU_IDS[0];

						} else if (albumMode == AppUtils.MENU_IDS[1]) {

							// RealTimeTemplateから編集画面へ遷移
							AppUtils.log(logTag, "カメラ撮影から遷移(RealTimeTemplate)");
							filePath = getIntent().getData().getPath();
							imageCount = 1;
							mode = PreviewMode.PREVIEW_MODE;

						} else {

							currentIndex = bundle.getInt(this.getResources()
									.getString(R.string.EXTRA_GRID_SELECTED_INDEX));

							// No filePath is set for SNS menus; LoadImageTask later resolves the
							// path from the section and item position.
							if (AppUtils.isSnsMenu(albumMode)) {

								imageCount = 0;
								// 全セクションの画像数を合計する
								for (AlbumSection group : gestureListener.getSections()) {
									// Example: two sections holding 3 and 5 images give imageCount
									// 8.
									imageCount += group.getImageCount();
								}

								AppUtils.log(logTag, String.format("一覧（SNS）から遷移 : MENU_ID = %d",
										albumMode));
							} else {

								if (this.albumMode == AppUtils.MENU_IDS[2]) {
									AppUtils.log(logTag, "一覧（ライブラリ）から遷移");
								} else if (this.albumMode == AppUtils.MENU_IDS[5]) {
									AppUtils.log(logTag, "一覧（再プリント）から遷移");
								}

								filePath = gestureListener.getFilePath(currentIndex);
								imageCount = gestureListener.getImageCount();
							}
						}
					}

					AppUtils.log(logTag, "m_FilePath : " + filePath
							+ ", mSelectImgIndex : " + currentIndex);
				}
			}
		} 
		catch (Exception e) {
			AppUtils.logError(logTag, "onCreate() [前画面からのパラメータチェック]", e, true);
		}

		// レイアウトの設定
		setupLayout(scale);

		// menuButton is never assigned in onCreate itself, and it and most other view fields are
		// first read after setupLayout(scale), so that call must stay ahead of them.
		menuButton.setOnTouchListener(new MenuButtonTouchListener(this));

		// If a preview is already running, only the error is reported. Templates, the connection
		// check and every listener below stay unset.
		if (app.isPreviewRunning()) {

			AppUtils.log(logTag, "プレビュー画面が起動中です");

			errorHandler.handleError(ErrorType.NOW_PREVIEW_EXECUTING);

            isHelpShown = false;

		} else {

			AppUtils.log(logTag, "プレビュー画面を起動");

			isHelpShown = true;

			app.setPreviewRunning(false);

			if (AppUtils.isSnsMenu(albumMode)) {

				// Controls stay disabled while the image loads in the background.
				setControlsEnabled(false);

				int[] index = gestureListener.getSectionPosition(currentIndex);
				int m_nSectionIndex = index[0];
				int m_nItemIndex = index[1];

				// 画像の読み込みはAsyncTaskで行う
				LoadImageTask s = new LoadImageTask(this);
				// Task parameters are, in order: the file path of the item at that section
				// position, the grid index as text, and the download directory name.
				String[] params = {gestureListener.getSections().get(m_nSectionIndex).getFilePaths().get(m_nItemIndex)
						, String.valueOf(currentIndex), getResources().getString(R.string.DLL_IMAGE_DIR_NAME)};
				s.execute(params);

				if (albumMode == AppUtils.MENU_IDS[3]) {
					showTemplate(R.layout.template_facebook, true);
					// Example: a 1200 px high, 900 px wide view gives centerOffset 150 and a
					// template top offset of 300.
					centerOffset = (viewHeight - viewWidth) / 2f;
					previewView.setTemplateOffSetTopY(viewHeight - viewWidth);
					bitmapSize = 1;
				} else if (albumMode == AppUtils.MENU_IDS[4]) {
					showTemplate(R.layout.template_insta, true);
					centerOffset = (viewHeight - viewWidth) / 2f;
					previewView.setTemplateOffSetTopY(viewHeight - viewWidth);
					bitmapSize = 1;
				} else if (albumMode == AppUtils.MENU_IDS[10]) {
					showTemplate(R.layout.template_weibo, true);
					centerOffset = (viewHeight - viewWidth) / 2f;
					previewView.setTemplateOffSetTopY(viewHeight - viewWidth);
					bitmapSize = 1;
				}
				applyTemplateInfo();
			} else {
				setControlsEnabled(false);
				// Non-SNS images load through message 501, which the main looper delivers to this
				// activity after onCreate returns.
				Message msg = Message.obtain();
				msg.what = 501;
				msg.arg1 = currentIndex;
				handler.sendMessage(msg);
			}

			// テンプレートの読み込み
			if (albumMode != Integer.MIN_VALUE && albumMode != AppUtils.MENU_IDS[5] && albumMode != AppUtils.MENU_IDS[1]) {
				loadTemplateList(AppUtils.getSaveDir(getApplicationContext()).getAbsolutePath() + File.separator + getString(R.string.OTHER_TEMPLATE_SAVE_FOLDER));
			}
			
			if (albumMode != AppUtils.MENU_IDS[1] && albumMode != AppUtils.MENU_IDS[5]) {
				initTemplateCategories();
				buildTemplateList(resumeFlag);
				int selectedGroupId = settings.getInt(lastSavedKey, Component.TemplateGroup.TEMPLATE_GROUP_NONE.getId());
				String strPrinterModel = settings.getString(getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);
				// Split and pair groups are reset to NONE when no printer model is saved or the
				// model is SP1. commit writes synchronously, so the reset is stored before the
				// buttons are built.
				if ((selectedGroupId == Component.TemplateGroup.TEMPLATE_GROUP_SPLIT.getId() || selectedGroupId == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getId() ) && (strPrinterModel == null || PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(strPrinterModel))) {
					selectedGroupId = Component.TemplateGroup.TEMPLATE_GROUP_NONE.getId();
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(lastSavedKey, Component.TemplateGroup.TEMPLATE_GROUP_NONE.getId());
					editor.commit();
				}
				if (selectedGroupId != Component.TemplateGroup.TEMPLATE_GROUP_NONE.getId()) {
					bottomLayout2.setVisibility(View.VISIBLE);
					// Finds the first category whose group id matches and shows its name; null
					// slots in the array are skipped.
					for(Component.TemplateCategory tmp:categories){
						if(tmp != null && tmp.group.getId() == selectedGroupId){
							allCategoryText.setDispStrings(new String[]{getResources().getString(tmp.nameResId), null});
							break;
						}
					}
					populateTemplateButtons(scale, selectedGroupId);
					allCategoryText.bringToFront();
				} else if (AppUtils.isSnsMenu(albumMode)) {
					bottomLayout2.setVisibility(View.VISIBLE);
					allCategoryText.setDispStrings(new String[]{getResources().getString(R.string.TEMPLATE_CATEGORY_ALL), null});
					populateTemplateButtons(scale, Component.TemplateGroup.TEMPLATE_GROUP_ALL.getId());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(lastSavedKey, Component.TemplateGroup.TEMPLATE_GROUP_ALL.getId());
					editor.commit();
					allCategoryText.bringToFront();
				} else {
					buildTemplateButtons(scale);
				}
			} else {

				// Reprint launches (MENU_IDS[5]) build no template list at all.
				if (albumMode == AppUtils.MENU_IDS[1]) {
					// カメラ撮影(リアルタイムテンプレート)
					currentTemplateIndex = 0;
					buildTemplateList(resumeFlag);
				} else if (albumMode == Integer.MIN_VALUE) {
					currentTemplateIndex = 0;
					buildTemplateList(resumeFlag);
				}
			}

			AppUtils.initPrinterSettings(activity, settings, handler);

			currentSsid = NetworkChecker.getInstance().getCurrentSsid();
			String previousSsid = NetworkChecker.getInstance().getLastSsid();

			AppUtils.log(logTag, "前回接続していたSSID : " + previousSsid + ", 現在接続しているSSID : " + currentSsid);
			if (NetworkChecker.getInstance().isWifiConnected()
					&& null != currentSsid && !"".equals(currentSsid)
					&& null != previousSsid && !"".equals(previousSsid)
	                && null != m_strSsidFilter && !"".equals(m_strSsidFilter)) {

				// The filter is treated as a regular expression anchored at the start, so it
				// matches SSID prefixes. Example: filter "ABC-" with current and previous SSID
				// "ABC-12" sets connected.
				Pattern pattern = Pattern.compile("^" + m_strSsidFilter);
				Matcher matcher = pattern.matcher(currentSsid);
				boolean isInstaxSsid = matcher.find();

				if (isInstaxSsid) {
					if (currentSsid.equals(previousSsid)) {
						connected = true;
					}
				}
			}

			// Both the SSID match and the manager's own connection state are needed. Message 702
			// then continues the connected setup, with the progress dialog already showing.
			if (connected && ConnectionManager.getInstance().isConnected()) {
				AppUtils.log(logTag, "onCreate 接続済み");

				m_ProgressDlg.start();

				Message m = Message.obtain();
				m.what = 702;
				handler.sendMessage(m);

				NetworkChecker.getInstance().setLastSsid(currentSsid);
				connectedPrinterId = currentSsid;
			} else {
				AppUtils.log(logTag, "onCreate 未接続");

				// 未接続時のヘッダー表示
				filmNumText.setVisibility(View.INVISIBLE);
				connectedTitle.setVisibility(View.VISIBLE);
				connectStatusText.setVisibility(View.INVISIBLE);

				rootLayout.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.unconnected_header));
			}

			if (resumeFlag) {
				createResumeData();
			}

			// Reprint mode wires only rightButton here; the edit buttons, including the rotate
			// buttons looked up below, get no listeners.
			if (albumMode == AppUtils.MENU_IDS[5]) {
				rightButton.setOnTouchListener(new RightButtonTouchListener(this));
			} else {

				flipButton.setOnTouchListener(new FlipButtonTouchListener(this));

				backButton.setOnTouchListener(new BackButtonTouchListener(this));

				backButton2.setOnTouchListener(new BackButton2TouchListener(this));

				saveButton.setOnTouchListener(new SaveButtonTouchListener(this));

				if (albumMode == AppUtils.MENU_IDS[1]) {
					lastSelectedButton.setEnabled(false);
				} else {
					lastSelectedButton.setOnTouchListener(new LastSelectedButtonTouchListener(this));
				}

				// Touchリスナー登録
				centerButton.setOnTouchListener(new CenterButtonTouchListener(this));

				// 左回転ボタン
				undoButton = (ImageButton)findViewById(R.id.leftRotateButton);
				undoButton.setImageDrawable(
						this.getResources().getDrawable(R.drawable.button_leftrotate90_selector));
				TextView leftRotate = (TextView)findViewById(R.id.leftRotateButtonName);
				leftRotate.setText(this.getResources().getString(R.string.LEFT_ROTATE90_BUTTON));
				undoButton.setOnTouchListener(new LeftRotateTouchListener(this));

				// 右回転ボタン
				rotateRightButton = (ImageButton)findViewById(R.id.rightRotateButton);
				rotateRightButton.setImageDrawable(
						this.getResources().getDrawable(R.drawable.button_rightrotate90_selector));
				TextView rightRotate = (TextView)findViewById(R.id.rightRotateButtonName);
				rightRotate.setText(this.getResources().getString(R.string.RIGHT_ROTATE90_BUTTON));
				rotateRightButton.setOnTouchListener(new RightRotateTouchListener(this));

				// The scale-down view is stored as cropEnableButton and the scale-up view as
				// filterButton; both take touch and long-click listeners.
				cropEnableButton = (ImageButton)findViewById(R.id.scaleDownButton);
				cropEnableButton.setOnTouchListener(new ScaleDownTouchListener(this));
				cropEnableButton.setOnLongClickListener(new ScaleDownLongClickListener(this));

				filterButton = (ImageButton)findViewById(R.id.scaleUpButton);
				filterButton.setOnTouchListener(new ScaleUpTouchListener(this));

				// French, Polish, Portuguese and Spanish labels switch to the extra-small text
				// style.
				if (getResources().getConfiguration().locale.getLanguage().equals("fr")
						|| getResources().getConfiguration().locale.getLanguage().equals("pl")
						|| getResources().getConfiguration().locale.getLanguage().equals("pt")
						|| getResources().getConfiguration().locale.getLanguage().equals("es") ) {
					TextView leftRotateText = (TextView)findViewById(R.id.leftRotateButtonName);
					TextView rightRotateText = (TextView)findViewById(R.id.rightRotateButtonName);
					TextView ScaleDownButtonText = (TextView)findViewById(R.id.scaleDownButtonName);
					TextView scaleUpButtonName = (TextView)findViewById(R.id.scaleUpButtonName);
					leftRotateText.setTextAppearance(getApplicationContext(),
							R.style.xxsmallWhiteTextStyle);
					rightRotateText.setTextAppearance(getApplicationContext(),
							R.style.xxsmallWhiteTextStyle);
					ScaleDownButtonText.setTextAppearance(getApplicationContext(),
							R.style.xxsmallWhiteTextStyle);
					scaleUpButtonName.setTextAppearance(getApplicationContext(),
							R.style.xxsmallWhiteTextStyle);
				}

				filterButton.setOnLongClickListener(new ScaleUpLongClickListener(this));

				adjustButton.setOnTouchListener(new AdjustButtonTouchListener(this));
			}

			// These listeners are attached in every mode, reprint included.
			actionButton.setOnTouchListener(new ActionButtonTouchListener(this));

			printButton.setOnTouchListener(new PrintButtonTouchListener(this));

			cropImage.setOnTouchListener(new CropImageTouchListener(this));
			filterIcon.setOnTouchListener(new FilterIconTouchListener(this));

			findViewById(R.id.dispPrinterInfo).setOnTouchListener(new PrinterInfoTouchListener(this));

			// ログ確認用ビューを表示する
			if (AppUtils.isLogViewEnabled()) {
				View pip = findViewById(R.id.touchPreviewLogView);
				pip.setVisibility(View.VISIBLE);
				pip.setOnTouchListener(new PreviewLogTouchListener(this));
			}

			continueLabel.setOnTouchListener(new ContinueLabelTouchListener(this));

			AppUtils.log(logTag, "onCreate finish");
		}
	}

}
