/*
 * Drives the settings menu screen and the Wi-Fi printer connection it needs before opening
 * printer-specific screens. Most of the work runs in handleMessage as a message-code state
 * machine. Code 600 starts an access-point scan and 602 shows the results. Code 608 waits for the
 * connected SSID, then 1100 configures and starts InstaxController initialisation. Code 748 saves
 * the printer model and password and opens the next screen, while 747 and 609 re-ask for the
 * password. savedSsid links these steps: it must be set before 1100 reads the stored password and
 * before 748 saves it.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import analytics.Analytics;
import com.elsadex.instaxshare.settingandinfo.QandAActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterSettingActivity;
import com.printer.sdk.InitialError;
import com.printer.sdk.PrinterDetailInfo;
import com.printer.sdk.PrinterError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own Handler.Callback, so the dialogs, SettingKeyProvider and InstaxController all
 * report back through the one handler created in onCreate.
 */
public class SettingMenuActivity extends Activity implements Callback {

	private final String logTag = "SettingMenuActivity";
	/**
	 * Result of the last checkPrinterConnection run; reset to false at the start of every run.
	 */
	private boolean isConnected = false;

	// DB用
	private SharedPreferences settingPrefs;
	/**
	 * Keyed by SSID with an int password as value: 1100 reads from it, 748 writes to it, and 602
	 * checks its keys to decide whether an access point was used before.
	 */
	private SharedPreferences printerListPrefs;

	// ハンドラー
	Handler handler;

	// プログレスダイアログ
	private LoadingDialog2 progressDialog;

	// アクセスポイントダイアログ
	AccessPointListDialog accessPointDialog;

	// エラーハンドラー
	private ErrorHandler errorHandler;

	// 選択したメニューのインデックス
	int selectedIndex;

	// 接続したプリンタのSSID
	private String savedSsid;

	/**
	 * Sets up preferences, the handler, dialogs and menu touch listeners; no connection work
	 * starts here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settingmenu);
		AppUtil.setRootView(null);

		// settingPrefs holds the saved IP address, port and selected printer model used by 1100
		// and 748.
		settingPrefs = getSharedPreferences(getResources().getString(R.string.SHARED_FILE_NAME), Context.MODE_PRIVATE);
		printerListPrefs = getSharedPreferences(getResources().getString(R.string.CONNECTED_PRINTER_LISTS), Context.MODE_PRIVATE);

		// ハンドラ作成
		handler = new Handler(this);

		// プログレスダイアログを作成
		progressDialog = new LoadingDialog2(this);

		// エラーハンドラー作成
		errorHandler = new ErrorHandler(this, null);

		accessPointDialog = new AccessPointListDialog(this);
		// The dialog needs the handler so its user actions come back as messages such as 610.
		accessPointDialog.setHandler(handler);

		// タイトル設定(メニュー or 設定)
		if(getResources().getBoolean(R.bool.SETTING_NAME_ENABLE_OLD)){
			((TextView)findViewById(R.id.settingMenuTitleText)).setText(getResources().getString(R.string.MENU_SETTING));
		} else {
			((TextView)findViewById(R.id.settingMenuTitleText)).setText(getResources().getString(R.string.MENU_SETTING_INFO));
		}

		// ボタンのリスナー設定
		// アプリ設定
		((Button)findViewById(R.id.appSettingButton)).setOnTouchListener(new MenuTouchListener(this));
		// プリンタ設定
		((Button)findViewById(R.id.printerSettingButton)).setOnTouchListener(new MenuTouchListener(this));
		// QandA
		Button qanda = (Button)findViewById(R.id.questionAnswerButton);
		// When this flag is set, only the Q&A button's label changes; its touch listener is the
		// same either way.
		if(getResources().getBoolean(R.bool.SETTING_SPECIAL_SITE_MENU_ENABLE)){
			qanda.setText(getResources().getString(R.string.SETTING_SPECIAL_SITE_MSG));
		}
		qanda.setOnTouchListener(new MenuTouchListener(this));
	    // プリンタタイプ設定
		findViewById(R.id.printerTypeSettingButton).setOnTouchListener(new MenuTouchListener(this));
		// その他情報
		findViewById(R.id.otherInfoButton).setOnTouchListener(new MenuTouchListener(this));
		// お問い合わせ・ご相談窓口
		Button contactButton = (Button)findViewById(R.id.contactButton);
		// When the contact menu is disabled, the button is removed from layout instead of just
		// losing its listener.
		if(getResources().getBoolean(R.bool.SETTING_CONTACT_MENU_ENABLE)){
			contactButton.setOnTouchListener(new MenuTouchListener(this));
		} else {
			contactButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		Analytics.sendScreen(getApplicationContext(), "Setting");
	}

	/**
	 * The network check runs on every resume, not only on first creation.
	 */
	@Override
	protected void onResume(){
		super.onResume();

		AppUtil.checkNetworkState(this, settingPrefs, handler);
	}

	/**
	 * プリンタと端末の接続状態をチェックします。
	 */
	final void checkPrinterConnection(){

		// 現在接続しているSSIDを取得
		String ssid = SettingKeyProvider.getInstance().getCurrentSsid();

		boolean existSSID = SettingKeyProvider.getInstance().isWifiConnected();

		// 前回接続していたSSIDを取得
		String lastPressedButtonName = SettingKeyProvider.getInstance().getPreviousSsid();

		AppUtil.log(logTag, "現在接続してるSSID : " + ssid);
		AppUtil.log(logTag, "前回接続していたSSID : " + lastPressedButtonName);

		// The SSID check runs only when Wi-Fi is up and both the current and the previous SSID are
		// non-null and non-empty; otherwise isConnected stays false.
		isConnected = false;
		if(existSSID && ssid != null && !"".equals(ssid) && lastPressedButtonName != null && !"".equals(lastPressedButtonName)){

			// The prefix is compiled as a regular expression anchored with "^". Example: prefix
			// "ABC" matches SSID "ABC-1234" but not "XABC". Any regex metacharacters in the prefix
			// take effect.
			String wifiPrefix = AppUtil.getPrinterSsidPrefix(settingPrefs, getResources());

			if(wifiPrefix != null && !"".equals(wifiPrefix)){
				Pattern pattern = Pattern.compile("^" + wifiPrefix);
				Matcher m = pattern.matcher(ssid);

				// Counts as connected only if the SSID has the printer prefix and is also the same
				// network that was connected last time.
				if(m.find() && (ssid.equals(lastPressedButtonName))){
					isConnected = true;
				}
			}
		}

		// Connected and already initialised goes to 1100; connected but not initialised falls back
		// to a fresh scan (600), as does not connected. The progress indicator is shown only on
		// the connected path.
		Message msg = Message.obtain();
		if(isConnected){
			AppUtil.log(logTag, "設定 接続済み");
			// インジケータ表示
			progressDialog.showProgress();
			if(InstaxController.getInstance().isInitialized()){
				AppUtil.log(logTag, "onCreate initialInstax 完了済み");
				msg.what = 1100;
			} else {
				AppUtil.log(logTag, "onCreate initialInstax 未完了");
				msg.what = 600;
			}
			// Records the SSID so 1100 can look up the stored password under it.
			SettingKeyProvider.getInstance().saveSsid(ssid);
			savedSsid = ssid;
		} else {
			AppUtil.log(logTag, "onCreate 未接続");
			msg.what = 600;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Returns false for every code, handled or not, so the message is never marked as consumed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message msg) {

		AppUtil.log(logTag, "受信メッセージ : " + String.valueOf(msg.what));
		Message m = null;

		switch(msg.what){

			// Only logs; nothing else reacts to this code here.
			case 601:
				AppUtil.log(logTag, "アクセスポイント一覧取得スレッド開始");
				break;

			// 表示中ダイアログ終了
			case 500:
				AppUtil.log(logTag, "ダイアログ非表示");
				if(accessPointDialog.isShowing()){
					accessPointDialog.dismiss();
				}
				if(progressDialog.isShowing()){
					AppUtil.log(logTag, "処理中ダイアログを非表示");
					progressDialog.dismiss();
				}
				break;

			// Instax接続キャンセル
			case 607:
				AppUtil.log(logTag, "Instax接続キャンセル");
				SettingKeyProvider.getInstance().cancelConnect();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;

			// Instax検出キャンセル
			case 603:
				AppUtil.log(logTag, "Instax検出キャンセル");
				SettingKeyProvider.getInstance().cancelDetect();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;

			// アクセスポイントの一覧を取得開始
			case 600:
				AppUtil.log(logTag, "Wifi設定変更 / アクセスポイント一覧取得開始");

				accessPointDialog.showSearching();
				accessPointDialog.show();

				SettingKeyProvider.getInstance().setHandler(handler);
				SettingKeyProvider.getInstance().startScanAccessPoints();
				break;

			// アクセスポイントの一覧を取得完了
			case 602:
				AppUtil.log(logTag, "アクセスポイント一覧表示");
				@SuppressWarnings("unchecked")
				ArrayList<String> aplist = (ArrayList<String>)msg.obj;

				// With exactly one access point, a previously registered one is joined directly.
				// Example: list ["X"] and a stored key "X" leads to
				// connectToRegisteredAccessPoint("X"). An empty or multi-entry list goes to
				// showAccessPointList.
				if(aplist.size() == 1){

					Map<String, ?> registedAPs = printerListPrefs.getAll();
					boolean isEquals = false;
					if(registedAPs != null && registedAPs.size() != 0){
						Set<?> set = registedAPs.entrySet();
						Iterator<?> it = set.iterator();
						// The loop keeps running after a match so that every registered key is
						// logged.
						while(it.hasNext()){
							@SuppressWarnings("unchecked")
							Map.Entry<String, ?> registedAP = (Map.Entry<String, ?>)it.next();

							if(registedAP.getKey().equals(aplist.get(0))){
								isEquals = true;
							}

							AppUtil.log(logTag, "登録済みアクセスポイント : " + registedAP.getKey());
						}
					}

					// 一覧が1件のみの場合かつ接続したことがあるAPの場合
					if(isEquals){
						AppUtil.log(logTag, "接続したことがあるAPに接続 : " + aplist.get(0));
						accessPointDialog.connectToRegisteredAccessPoint(aplist.get(0));
					} else {
						AppUtil.log(logTag, "アクセスポイントを1件のみ検出");
						accessPointDialog.showSingleAccessPoint(aplist.get(0));
					}
				} else {
					accessPointDialog.showAccessPointList(aplist);
				}
				break;

			// Both codes of each pair show the same dialog state.
			case 630:
			case 632:
				accessPointDialog.showWifiTrying();
				accessPointDialog.show();
				break;

			case 631:
			case 633:
				accessPointDialog.showWifiResult();
				accessPointDialog.show();
				break;

			// 設定画面を表示
			case 611:
				AppUtil.log(logTag, "設定画面を表示");
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}

				// ダイアログ非表示
				if(accessPointDialog != null && accessPointDialog.isShowing()){
					accessPointDialog.dismiss();
				}

				// パスワード設定画面に遷移
				Intent intent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
				// The password screen's result arrives in onActivityResult with request code 103.
				intent.putExtra(getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX), AppUtil.menuIndexes[6]);
				startActivityForResult(intent, 103);

				// Posts 500 so any dialog still showing after the activity launch is closed.
				m = Message.obtain();
				m.what = 500;
				handler.sendMessage(m);
				break;

			// インジケータ非表示
			case 1101:
				AppUtil.log(logTag, "ダイアログ非表示");
				if(progressDialog.isShowing()){
					AppUtil.log(logTag, "処理中ダイアログを非表示");
					progressDialog.dismiss();
				}
				break;

			// 入力したパスワードを取得
			case 610:

				AppUtil.log(logTag, "入力したパスワードを取得");
				progressDialog.showProgress();
				AppUtil.log(logTag, "instax 初期化処理開始");
				// The password from the dialog comes in arg1 and replaces the current one before
				// initialisation restarts.
				InstaxController.getInstance().setPassword(msg.arg1);
				InstaxController.getInstance().startInitial(17);

				if(accessPointDialog.isShowing()){
					accessPointDialog.dismiss();
				}
				break;

			// プリンタ接続失敗
			case 609:

				// arg1 selects the dialog form: 1 calls showPasswordInput(true), 0 calls
				// showPasswordInput(false), and any other value shows the connection-failure
				// error.
				if(msg.arg1 == 1){
					accessPointDialog.showPasswordInput(true);
					accessPointDialog.show();
				} else if(msg.arg1 == 0){
					accessPointDialog.showPasswordInput(false);
					accessPointDialog.show();
				} else {
					errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
				}

				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				break;

			// プリンタの詳細情報取得結果を受信
			case 748:
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				PrinterDetailInfo pDetailInfo = (PrinterDetailInfo)msg.obj;

				// 接続先がSPの場合はSP1にする
				String target_name = pDetailInfo.targetName;
				// Only this exact target name is replaced with the SP1 model name before it is
				// compared and passed on.
				if(target_name.equals("INSTAX-xxxx")){
					target_name = PrinterModel.PRINTER_MODEL_SP1.getModelName();
				}

				String before = settingPrefs.getString(getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);

				// The model is stored only if it changed and matches one of the PrinterModel
				// names; an unknown name leaves the old value in place.
				if(!target_name.equals(before)){

					// 現在接続してるプリンタのモデル名
					PrinterModel[] models = PrinterModel.values();
					for(PrinterModel model : models){
						if(model.getModelName().equals(target_name)){

							Editor editor = settingPrefs.edit();
							editor.putString(getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), target_name);
							editor.commit();
							break;
						}
					}
				}


				AppUtil.log(logTag, String.format("Save Password SSID=%s", savedSsid));

				// パスワードを保存
				Editor editor = printerListPrefs.edit();
				// Stores the password that initialisation succeeded with, keyed by the SSID
				// captured in 608 or checkPrinterConnection.
				editor.putInt(savedSsid, InstaxController.getInstance().getPassword());
				editor.commit();

				Intent next = null;
				// If a firmware update is required, the firmware screen opens with menuIndexes[6];
				// otherwise the printer settings screen opens with selectedIndex. Both receive the
				// firmware version and target name.
				if(!AppUtil.isFirmwareUpdateRequired(getResources(), pDetailInfo)){
					next = new Intent(getApplicationContext(), SettingPrinterSettingActivity.class);
					next.putExtra(getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX), selectedIndex);
				} else {
					next = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
					next.putExtra(getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX), AppUtil.menuIndexes[6]);
				}
				next.putExtra(IntentKey.KEY_CURRENT_FW_VERSION.getKey(), pDetailInfo.firmwareVersion);
				next.putExtra(IntentKey.KEY_CURRENT_TARGET_NAME.getKey(), target_name);
				startActivity(next);

				break;

			// Instax接続完了
			case 608:

				AppUtil.log(logTag, "Instax接続完了");
				// The SSID may not be available yet right after connecting. This re-posts 608
				// every 100 ms until it is non-null, and releaseAndFinish removes any pending
				// retry.
				savedSsid = SettingKeyProvider.getInstance().getCurrentSsid();
				if(savedSsid == null){
					handler.sendEmptyMessageDelayed(608, 100);
					break;
				}

				accessPointDialog.showConnected();

				m = Message.obtain();
				m.what = 1100;
				// Waits one second with the connected state showing before starting
				// initialisation.
				handler.sendMessageDelayed(m, 1000);
				break;

			// instax Api初期化待ち(Instax初期化要求)
			case 1100:
				if(accessPointDialog != null && accessPointDialog.isShowing()){
					accessPointDialog.dismiss();
				}
				progressDialog.showProgress();

				InstaxController.getInstance().setHandler(handler);
				InstaxController.getInstance().setDefaultPassword(getResources().getInteger(R.integer.DEFAULT_PASSWORD));

				// -2 is the fallback when no password is stored for this SSID, and it is passed to
				// the controller as is.
				int pass = printerListPrefs.getInt(savedSsid, -2);
				InstaxController.getInstance().setPassword(pass);

				String ipStr = settingPrefs.getString(getResources().getString(R.string.SAVED_IPADDR), null);
				// A missing or empty saved IP falls back to the IPADDR resource.
				if(ipStr == null || ipStr.equals("")){
					ipStr = getResources().getString(R.string.IPADDR);
				}

				String portStr = settingPrefs.getString(getResources().getString(R.string.SAVED_PORT), null);
				int port = getResources().getInteger(R.integer.PORT);
				// A saved port must be a decimal string. Example: "8080" gives 8080, while null or
				// "" keeps the PORT resource value.
				if(portStr != null && !portStr.equals("")){
					port = Integer.parseInt(portStr);
				}

				InstaxController.getInstance().setAddress(ipStr, port);
				InstaxController.getInstance().setProgressInterval(getResources().getString(R.string.GET_PROGRESS_INTERVAL));

				// 初期化開始
				InstaxController.getInstance().startInitial(17);
				break;

			// ネットワーク接続確認を要求
			case 1102:
			case 1103:
				m = Message.obtain();
				// arg1 = 2 makes ensureNetwork take its non-1 branches.
				m.arg1 = 2;
				m.what = 1200;
				handler.sendMessage(m);
				break;

			// ネットワーク接続確認
			case 1200:
				int nextMenu = msg.arg1;

				// Q&A opens only when ensureNetwork returns true.
				if(ensureNetwork(nextMenu))
					startActivity(new Intent(getApplicationContext(), QandAActivity.class));
				break;

			// 初期化エラー
			case 747:
				InitialError ie = (InitialError)msg.obj;

				AppUtil.log(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + ie.errorCode);

				// 進捗ダイアログを非表示
				if(progressDialog.isShowing()){
					AppUtil.log(logTag, "処理中ダイアログを非表示");
					progressDialog.dismiss();
				}

				// Only a password mismatch can reopen the password dialog, again choosing the form
				// by arg1. Every other init error shows the connection-failure message.
				if(ie.errorCode == PrinterError.E_UNMATCH_PASS){

					if(msg.arg1 == 1){
						accessPointDialog.showPasswordInput(true);
						accessPointDialog.show();
					} else if(msg.arg1 == 0){
						accessPointDialog.showPasswordInput(false);
						accessPointDialog.show();
					} else {
						errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
					}
				} else {
					errorHandler.showError(ErrorCode.FAILED_CONNECT_TO_PRINTER);
				}
				break;

			// アプリの設定画面に遷移
			case 1112:
				// Opens the system app-details page for this package.
				Intent goToSetting = new Intent();
				goToSetting.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		        goToSetting.setData(Uri.parse("package:" + getPackageName()));
				startActivity(goToSetting);
				break;

			default:
				return false;
		}
		return false;
	}

	/**
	 * ネットワークの接続状態を確認します。
	 */
	private boolean ensureNetwork(final int nextMenu){

		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);

		// ネットワーク未接続
		if(!SettingKeyProvider.getInstance().isNetworkAvailable(connectivityManager)){
			// Offline handling. If the selected menu matches menuIndexes[20], the method returns
			// true. With nextMenu 1, it shows the network settings dialog instead. Example:
			// offline, a different menu and nextMenu 2 skips both checks and reaches the final
			// return true.
			if(selectedIndex == AppUtil.menuIndexes[20]){
				return true;
			}

			if(nextMenu == 1){
				AppUtil.showNetworkSettingDialog(this);
				return false;
			}
		} else if(AppUtil.isPrinterNetwork(this)){
			if(nextMenu == 1){

				// With nextMenu 1 on the printer network, it switches to an external network if a
				// previous network ID was recorded (not Integer.MIN_VALUE). Otherwise it
				// disconnects. Either way it returns false.
				if(SettingKeyProvider.getInstance().getPreviousNetworkId() != Integer.MIN_VALUE){
					AppUtil.log(logTag, "外部ネットワークに接続を行う");
					AppUtil.connectExternalNetwork(this, handler, false);
				} else {
					AppUtil.log(logTag, "接続済みのネットワークを切断する");
					AppUtil.disconnectNetwork(this);
				}
				return false;
			} else {
				// With any other nextMenu on the printer network, it clears the indicator and
				// shows the network-not-enabled error.
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				errorHandler.showError(ErrorCode.NETWORK_NOT_ENABLE_ERROR);
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The handler is re-attached because the password screen may have replaced it. A cancelled
		// result does nothing, so no initialisation starts.
		if(requestCode == 103){
			InstaxController.getInstance().setHandler(handler);
			// パスワードキャンセルボタンは無処理にする
			if(resultCode == RESULT_OK) InstaxController.getInstance().startInitial(17);
		}
	}

	/**
	 * リソースを解放してActivityを終了します。
	 */
	private void releaseAndFinish(){

		// Drops the delayed 608 retry and 1100 start so they cannot run after the dialogs below
		// are set to null.
		handler.removeMessages(608);
		handler.removeMessages(1100);

		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = null;
		}

		if(accessPointDialog != null){
			if(accessPointDialog.isShowing()){
				accessPointDialog.dismiss();
			}
			accessPointDialog = null;
		}

		if(errorHandler != null){
			errorHandler.setDestroyed(true);
		}

		// Detaches this activity and its handler from the shared singletons, so later controller
		// or provider events no longer reach it.
		InstaxController.getInstance().setHandler((Handler)null);
		SettingKeyProvider.getInstance().setActivity((Activity)null);
		SettingKeyProvider.getInstance().setHandler((Handler)null);

		// viewの参照を解除
		AppUtil.setRootView(null);
		AppUtil.releaseViews(findViewById(R.id.settingMenuRootLayout));

		finish();
	}

	/**
	 * システムリソースを明示的に解放します
	 */
	@Override
	public void onBackPressed() {
		// releaseAndFinish already calls finish(); the analytics event and the default back
		// handling follow it.
		releaseAndFinish();
		Analytics.sendEvent(getApplicationContext(), "Setting", "Setting_Back");
		super.onBackPressed();
	}

}
