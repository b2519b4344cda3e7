/*
 * Runs the settings-and-information menu screen, where each button opens another screen, a web
 * page or a mail draft, and the printer-settings button starts a printer connection. All
 * connection work is driven through handleMessage. Button taps, the access-point dialog,
 * WifiControl2 and InstaxControl all post numbered messages to the one Handler built in onCreate,
 * and each case moves to the next step by posting another message or starting an Activity. The
 * fields currentSetting (the last menu item tapped) and connectedSsid (the preferences key for the
 * printer password) carry state between these messages. dismissDialogs detaches that Handler from
 * the shared singletons before the screen closes.
 */
package com.elsadex.instaxshare.settingandinfo;

import app.view.WindowCompatHelper;

import firmware.PrintEvent;
import firmware.PrinterStatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.Map;

import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import app.ui.ResourceBools;
import app.ui.ResourceIds;
import app.ui.ResourceIntegers;
import app.ui.ResourceLayouts;
import app.ui.StringResources;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import app.editor.WifiControl2;

/**
 * 「設定と情報」画面の Activity.
 * 
 */
public class SettingMenuActivity extends BaseActivity implements Handler.Callback {

	/**
	 * Log tag passed to every InstaxUtil.logDebug call in this class.
	 */
	private final String tag = SettingMenuActivity.class.getSimpleName();

	/** ダイアログキャンセル時フラグ. */
	private static final boolean NOT_CANCEL = false;

	/** SharedPreferences. */
	private SharedPreferences preferences;

	/** Handler. */
	private Handler handler;

	/** 接続したSSID. */
	private String connectedSsid;

	/** 処理中ダイアログ. */
	private ProgressDialog2 progressDialog;

	/** アクセスポイント一覧ダイアログ. */
	InstaxControlDialog accessPointDialog;

	/** エラーダイアログ表示マネージャ. */
	private ErrorDialogManager errorNotifier;

	/** FAQのURL. */
	private final String faqUrl = "http://instax.com/share/en/faq/";

	/** 現在選択している設定項目 */
	private int currentSetting;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowCompatHelper.setEdgeToEdge(getWindow(), true);

		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceLayouts.activitySettingMenu);

		InstaxUtil.setLockedView(null);

		// SharedPreference取得
		preferences = getSharedPreferences(getResources().getString(StringResources.passwordPrefName),
				Context.MODE_PRIVATE);

		// Handler設定
		handler = new Handler(this);

		// 処理中ダイアログの生成
		progressDialog = new ProgressDialog2(this);

		// エラーダイアログ表示マネージャーの生成
		errorNotifier = new ErrorDialogManager(this, null);

		// アクセスポイント一覧ダイアログの生成
		accessPointDialog = new InstaxControlDialog(this);
		// The dialog is given the same Handler that handleMessage serves, so it is built only
		// after the Handler exists.
		accessPointDialog.buildViews(handler);

		// The resource flag chooses between two title strings; both branches write into the same
		// titleText view.
		if (getResources().getBoolean(ResourceBools.altTitleEnabled)) {
			// 表示文言の設定
			final TextView versionText = (TextView) findViewById(ResourceIds.titleText);
			versionText.setText(getResources().getString(StringResources.titleAlt));
		} else {
			// 表示文言の設定
			final TextView versionText = (TextView) findViewById(ResourceIds.titleText);
			versionText.setText(getResources().getString(StringResources.titleDefault));
		}

		// ボタン
		final Button buttonDetailSetting = (Button) findViewById(ResourceIds.buttonAppSetting);
		buttonDetailSetting.setOnTouchListener(new ButtonTouchListener());

		final Button buttonPrinterSetting = (Button) findViewById(ResourceIds.buttonPrinterSetting);
		buttonPrinterSetting.setOnTouchListener(new ButtonTouchListener());

		final Button buttonFaq = (Button) findViewById(ResourceIds.buttonFaq);
		// When the special-site flag is set, the FAQ button shows that site's title. The 1200 case
		// checks the same flag to choose the page title and analytics labels.
		if (getResources().getBoolean(ResourceBools.specialSiteEnabled)) {
			buttonFaq.setText(getResources().getString(StringResources.specialSiteTitle));
		}
		buttonFaq.setOnTouchListener(new ButtonTouchListener());

		final Button buttonPrivacy = (Button) findViewById(ResourceIds.buttonPrivacyPolicy);
		buttonPrivacy.setOnTouchListener(new ButtonTouchListener());

		final View buttonTargetPrinter = findViewById(ResourceIds.buttonPrinterModel);
		buttonTargetPrinter.setOnTouchListener(new ButtonTouchListener());

		final View buttonOtherInfo = findViewById(ResourceIds.buttonOtherInfo);
		buttonOtherInfo.setOnTouchListener(new ButtonTouchListener());

		final Button btnContact = (Button) findViewById(ResourceIds.buttonContact);
		// With contact disabled the button is hidden and never gets a listener, so the contact
		// branch of ButtonTouchListener cannot run.
		if (!getResources().getBoolean(ResourceBools.contactEnabled)) {
			btnContact.setVisibility(View.GONE);
		} else {
			btnContact.setOnTouchListener(new ButtonTouchListener());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		InstaxUtil.logDebug(tag, "onResume");

		// WiFi制御の初期化
		WifiControl.initWifiControl(this, handler);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.logScreen(this.getApplicationContext(), "Setting");
	}

	@Override
	public void finishScreen() {
		// Dialogs and Handler links are torn down, and finish() is called, before the back event
		// is logged and the base class runs.
		dismissDialogs();

		Analytics.logEvent(this.getApplicationContext(), "Setting", "Setting_Back");

		super.finishScreen();
	}

	/**
	 * 各ダイアログを閉じる.
	 */
	private void dismissDialogs() {
		// Each dialog field is set to null after dismissal, so this method can run more than once
		// without dismissing a dialog twice.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}

		if (accessPointDialog != null) {
			if (accessPointDialog.isShowing()) {
				accessPointDialog.dismiss();
			}
			accessPointDialog = null;
		}

		// 全エラーダイアログの非表示にする.
		if (errorNotifier != null) {
			errorNotifier.dismissDialog(true);
		}

		// The singletons outlive this Activity, so their Handler and Activity references are
		// cleared here to stop callbacks into a finished screen.
		InstaxControl.getInstance().setHandler(null);
		WifiControl2.getInstance().setActivity(null);
		WifiControl2.getInstance().setHandler(null);
		// 608 and 1100 are the messages this class posts to itself with a delay; removing them
		// stops a pending SSID poll or printer start from running after the screen closes.
		handler.removeMessages(608);
		handler.removeMessages(1100);

		InstaxUtil.setLockedView(null);
		InstaxUtil.recycleView(findViewById(ResourceIds.settingMenuRoot));

		// 画面自体を閉じる
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 103 is the password screen started by case 611. On return the Handler is
		// attached to InstaxControl again, and only RESULT_OK repeats runMode(17).
		super.onActivityResult(requestCode, resultCode, data);

		// パスワードダイアログの結果
		if (requestCode == 103) {
			// InstaxControlにHandlerを再設定する
			InstaxControl.getInstance().setHandler(handler);

			if (resultCode == RESULT_OK) {
				// パスワード変更OK
				InstaxControl.getInstance().runMode(17);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatches on msg.what. Cases that need payloads read msg.obj (PrinterStatus, PrintEvent
		// or a list of SSIDs) or msg.arg1.
		InstaxUtil.logDebug(tag, "受信メッセージ : " + String.valueOf(msg.what));

		String targetName = "";

		switch (msg.what) {
		// プリンタ初期化処理完了
		case 748:
			// Case 748 arrives with a PrinterStatus. It stores the target model and the working
			// password, then opens the firmware or printer-settings screen.
			if (progressDialog.isShowing()) {
				// 進捗ダイアログ非表示
				progressDialog.dismiss();
			}

			PrinterStatus results = (PrinterStatus) msg.obj;

			// Targetの保存
			targetName = results.message;
			// "INSTAX-xxxx"の場合、SP-1のモデル名とする
			if (targetName.equals("INSTAX-xxxx")) {
				// A reported name equal to the fixed literal is replaced by the PRINTER_MODEL_SP1
				// model name before it is compared or saved.
				targetName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
			}

			// The AP filter changes only when the name differs from the stored one and matches
			// some PrinterModel name; an unknown name leaves the filter untouched.
			if (!targetName.equals(PrinterSettings.getApFilter(getApplicationContext()))) {
				final InstaxUtil.PrinterModel[] printerModels = InstaxUtil.PrinterModel.values();
				for (InstaxUtil.PrinterModel printerModel : printerModels) {
					if (printerModel.getModelName().equals(targetName)) {
						PrinterSettings.setApFilter(getApplicationContext(), targetName);
						break;
					}
				}
			}

			// 成功した場合のみパスワードを保存する
			InstaxUtil.logDebug(tag, String.format("Save Password SSID=%s", connectedSsid));
			// The password is stored under the SSID key set by case 608 or connectPrinter. Case
			// 1100 reads it back under the same key, so the next connection to that SSID starts
			// with this password.
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(connectedSsid, InstaxControl.getInstance().getCurrentPassword());
			editor.commit();

			Intent intent;
			// A printer that needs a forced update opens the firmware screen with
			// ScreenId.SETTING. Otherwise the printer settings screen opens with the menu item
			// that started this flow.
			if (InstaxUtil.needsForceUpdate(getApplicationContext(), results)) {
				intent = new Intent(this.getApplicationContext(), SettingPrinterFirmversionActivity.class);
				intent.putExtra(this.getResources().getString(StringResources.extraMenuType),
						InstaxUtil.ScreenId.SETTING.value);
			} else {
				intent = new Intent(this.getApplicationContext(), SettingPrinterSettingActivity.class);
				intent.putExtra(this.getResources().getString(StringResources.extraMenuType), currentSetting);
			}
			// Both target screens receive the same two extras, taken from the PrinterStatus and
			// from the model name resolved above.
			intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), results.paperCount);
			intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey(), targetName);
			startActivity(intent);
			break;

		// プリンタ初期化処理エラー
		case 747:
			// Case 747 carries a PrintEvent. Only an E_UNMATCH_PASS result reopens the
			// access-point dialog; every other result shows the connect-failure error.
			PrintEvent events = (PrintEvent) msg.obj;
			InstaxUtil.logDebug(tag, "EVENT_INITIAL_ERROR , ErrCode : " + events.result);

			if (progressDialog != null && progressDialog.isShowing()) {
				InstaxUtil.logDebug(tag, "処理中ダイアログを非表示");
				progressDialog.dismiss();
			}

			// パスワードが違う場合
			if (events.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
				// arg1 1 or 0 is passed to showPasswordInput as true or false; any other arg1
				// shows the connect-failure error instead.
				if (msg.arg1 == 1) {
					accessPointDialog.showPasswordInput(true);
					// アクセスポイント一覧ダイアログの表示
					accessPointDialog.show();
				} else if (msg.arg1 == 0) {
					accessPointDialog.showPasswordInput(false);
					// アクセスポイント一覧ダイアログの表示
					accessPointDialog.show();
				} else {
					errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
				}
			} else {
				errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
			}
			break;

		// Case 500 hides both dialogs. Case 611 posts it right after launching the password
		// screen.
		case 500:
			InstaxUtil.logDebug(tag, "ダイアログ非表示");
			if (accessPointDialog.isShowing()) {
				// ダイアログを非表示にする
				accessPointDialog.dismiss();
			}
			if (progressDialog.isShowing()) {
				InstaxUtil.logDebug(tag, "処理中ダイアログを非表示");
				progressDialog.dismiss();
			}
			break;

		// アクセスポイント一覧取得開始
		case 600:
			// Case 600 shows the access-point layout and only then attaches the Handler to
			// WifiControl2 and starts detection, so scan results (601, 602) come back here.
			InstaxUtil.logDebug(tag, "Wifi設定変更 / アクセスポイント一覧取得開始");
			// アクセスポイント一覧ダイアログの表示
			accessPointDialog.showAccessPointLayout();
			accessPointDialog.show();
			WifiControl2.getInstance().setHandler(handler);
			WifiControl2.getInstance().startDetect(); // ここでStart
			break;

		// SSIDスキャン開始時
		case 601:
			InstaxUtil.logDebug(tag, "アクセスポイント一覧取得スレッド開始");
			break;

		// スキャン終了時
		case 602:
			// Case 602 gets the scanned SSIDs in msg.obj. Exactly one result skips the list; two
			// or more show the full list.
			InstaxUtil.logDebug(tag, "アクセスポイント一覧表示");

			// アクセスポイント情報を取得
			@SuppressWarnings("unchecked")
			final ArrayList<String> accessPointSsidList = (ArrayList<String>) msg.obj;

			// アクセスポイントが1件の場合はSSIDダイアログをスキップ
			if (1 == accessPointSsidList.size()) {

				// An SSID counts as known when it is a key in the password preferences. Every key
				// is checked and logged, and the loop does not stop at a match.
				SharedPreferences pref = preferences;

				final Map<String, ?> passwordMap = pref.getAll();
				boolean isSaved = false;
				// A null or empty map leaves isSaved false, so a first-time SSID always goes to
				// the connect confirmation.
				if (passwordMap != null && passwordMap.size() != 0) {
					for (Map.Entry<String, ?> entry : passwordMap.entrySet()) {

						// 接続したことのあるSSIDか？
						if (entry.getKey().equals(accessPointSsidList.get(0))) {
							isSaved = true;
						}
						InstaxUtil.logDebug(tag, "登録済みアクセスポイント : " + entry.getKey());
					}
				}

				// 一度も登録していない場合はパスワード入力する
				if (!isSaved) {

					InstaxUtil.logDebug(tag,
							"アクセスポイントを1件のみ検出");
					// アクセスポイント一覧ダイアログの表示
					accessPointDialog.showConnectConfirm(accessPointSsidList.get(0));
					// This break leaves the whole switch, so connectToAccessPoint below runs only
					// for an SSID that was saved before.
					break;

				}

				// Example: one scan result whose SSID is already a preferences key connects
				// straight away with no confirmation.
				InstaxUtil.logDebug(tag,
						"接続したことがあるAPに接続 : " + accessPointSsidList.get(0));

				// 前回と同じアクセスポイントに接続
				accessPointDialog.connectToAccessPoint(accessPointSsidList.get(0));

			} else {
				// アクセスポイント一覧ダイアログの表示
				accessPointDialog.showAccessPointList(accessPointSsidList);
			}
			break;

		// アクセスポイント検出キャンセル時
		case 603:
			// Case 603 cancels detection in WifiControl2 and hides only the progress dialog.
			InstaxUtil.logDebug(tag, "Instax検出キャンセル");
			// 検出をキャンセルする
			WifiControl2.getInstance().cancelDetect();

			// 進捗ダイアログを非表示にする
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;

		// Instax接続完了時
		case 608:
			InstaxUtil.logDebug(tag, "Instax接続完了");
			// 接続先のSSIDが取得できるまで待つ
			connectedSsid = null;
			// connectedSsid is the SharedPreferences key that 1100 reads and 748 writes the
			// password under, so it must be non-null before 1100 is posted; this case is
			// posted again every 100 ms until WifiControl2 reports an SSID.
			connectedSsid = WifiControl2.getInstance().getCurrentSsid();
			if (connectedSsid == null) {
				handler.sendEmptyMessageDelayed(608, 100);
				break;
			}
			// After the SSID is known, the connect-attempt view is shown and case 1100 is posted
			// with a 1000 ms delay to start the printer.
			accessPointDialog.showConnectAttempt();

			Message connectedMessage = Message.obtain();
			connectedMessage.what = 1100;
			handler.sendMessageDelayed(connectedMessage, 1000L);
			break;

		// Case 609 uses the same arg1 rule as the E_UNMATCH_PASS branch of case 747, and it also
		// hides the progress dialog.
		case 609:
			if (msg.arg1 == 1) {
				accessPointDialog.showPasswordInput(true);
				accessPointDialog.show();
			} else if (msg.arg1 == 0) {
				accessPointDialog.showPasswordInput(false);
				accessPointDialog.show();
			} else {
				errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
			}
			// 進捗ダイアログを非表示にする
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;

		case 610:
			InstaxUtil.logDebug(tag,
					"入力したパスワードを取得");
			// 進捗ダイアログの表示
			progressDialog.showProgress();

			InstaxUtil.logDebug(tag, "instax 初期化処理開始");

			// Case 610 carries the entered password as an int in arg1. It becomes the current
			// password before runMode(17) starts again.
			InstaxControl.getInstance().setCurrentPassword(msg.arg1);
			InstaxControl.getInstance().runMode(17);
			if (accessPointDialog.isShowing()) {
				accessPointDialog.dismiss();
			}
			break;

		// 設定画面の表示
		case 611:
			InstaxUtil.logDebug(tag, "設定画面を表示");

			// 進捗ダイアログを非表示にする
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// アクセスポイント検出ダイアログを非表示にする
			if (accessPointDialog != null && accessPointDialog.isShowing()) {
				accessPointDialog.dismiss();
			}

			// The password screen is started with request code 103, so its result comes back
			// through onActivityResult.
			intent = new Intent(this.getApplicationContext(), SettingPasswordActivity.class);
			intent.putExtra(this.getResources().getString(StringResources.extraMenuType),
					InstaxUtil.ScreenId.SETTING.value);
			startActivityForResult(intent, 103);

			// msg is reused for a new 500 message that hides both dialogs after the launch.
			msg = Message.obtain();
			msg.what = 500;
			handler.sendMessage(msg);
			break;

		// Instax接続キャンセル時
		case 607:
			// Case 607 cancels the connection in WifiControl2 and hides the progress dialog.
			InstaxUtil.logDebug(tag, "Instax接続キャンセル");
			// 接続キャンセルを行う
			WifiControl2.getInstance().cancelConnect();
			// 進捗ダイアログを非表示にする
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			break;

		// Cases 630 and 632 share the search-timeout view, and 631 and 633 share the
		// connect-timeout view; each shows the access-point dialog again.
		case 630:
		case 632:
			accessPointDialog.showPrinterSearchTimeout();
			accessPointDialog.show();
			break;

		case 631:
		case 633:
			accessPointDialog.showConnectTimeout();
			accessPointDialog.show();
			break;

		// 処理中ダイアログ非表示
		case 1101:
			InstaxUtil.logDebug(tag, "ダイアログ非表示");
			if (progressDialog.isShowing()) {
				InstaxUtil.logDebug(tag, "処理中ダイアログを非表示");
				progressDialog.dismiss();
			}

			break;

		// 接続先を再度開く
		case 1102:
		case 1103:
			// Cases 1102 and 1103 repeat the last web item with arg1 2, which ensureNetwork does
			// not treat as connection-required. Example: with currentSetting at
			// SETTING_PRIVACY_POLICY the retry is 1202, otherwise it is 1200.
			Message retryMessage = Message.obtain();
			retryMessage.arg1 = 2;
			retryMessage.what = 1200;
			if (currentSetting == InstaxUtil.ScreenId.SETTING_PRIVACY_POLICY.value) {
				retryMessage.what = 1202;
			}
			handler.sendMessage(retryMessage);
			break;

		// インスタックス初期化処理を実行
		case 1100:
			// アクセスポイント一覧ダイアログを非表示にする
			if (null != accessPointDialog && accessPointDialog.isShowing()) {
				// ダイアログを非表示にする
				accessPointDialog.dismiss();
			}

			// 進捗ダイアログの表示
			progressDialog.showProgress();

			// InstaxControlにターゲットを設定
			InstaxControl.getInstance().setHandler(handler);
			InstaxControl.getInstance().setDefaultPassword(getResources().getInteger(ResourceIntegers.defaultPassword));
			// When connectedSsid has no saved entry, -2 is passed as the current password.
			InstaxControl.getInstance().setCurrentPassword(preferences.getInt(connectedSsid, -2));
			String ip = PrinterSettings.getPrinterIp(getApplicationContext());
			int port = PrinterSettings.getPrinterPort(getApplicationContext());
			InstaxControl.getInstance().setTarget(ip, port);
			InstaxControl.getInstance().setTimeout(getResources().getString(StringResources.instaxTimeout));
			// Every printer start in this class goes through runMode(17) after the Handler,
			// passwords, target address and timeout are set.
			InstaxControl.getInstance().runMode(17);

			break;

		// プライバシーポリシー選択時の処理
		case 1202:
			// Case 1202 opens the privacy page only when ensureNetwork returns true.
			if (ensureNetwork(msg.arg1)) {
				intent = new Intent(this.getApplicationContext(), QandAActivity.class);
				intent.putExtra(QandAActivity.EXTRA_TITLE, "Privacy Policy");
				intent.putExtra(QandAActivity.EXTRA_URL, "http://www.elsadex.com/privacy_policy/");
				intent.putExtra(QandAActivity.EXTRA_GA_START, "PrivacyPolicy");
				intent.putExtra(QandAActivity.EXTRA_GA_BACK, "PrivacyPolicy_Back");
				intent.putExtra(QandAActivity.EXTRA_GA_FINISH, "PrivacyPolicy_Fin");
				startActivity(intent);
			}
			break;

		// パーミッション設定選択時の処理
		case 1112:
			// 本体の設定画面に遷移
			Intent i = new Intent();
			// Case 1112 opens the system details page for this app, identified by a package: URI
			// built from getPackageName().
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.parse("package:" + getPackageName()));
			startActivity(i);
			break;

		// FAQを選択
		case 1200:
			// Case 1200 opens the FAQ page only when ensureNetwork returns true; the title and
			// analytics labels follow the special-site flag.
			if (ensureNetwork(msg.arg1)) {
				intent = new Intent(this.getApplicationContext(), QandAActivity.class);
				if (getResources().getBoolean(ResourceBools.specialSiteEnabled)) {
					intent.putExtra(QandAActivity.EXTRA_TITLE,
							getResources().getString(StringResources.specialSiteTitle));
					intent.putExtra(QandAActivity.EXTRA_GA_START, "SpecialSite");
					intent.putExtra(QandAActivity.EXTRA_GA_BACK, "SpecialSite_Back");
					intent.putExtra(QandAActivity.EXTRA_GA_FINISH, "SpecialSite_Fin");
				} else {
					intent.putExtra(QandAActivity.EXTRA_TITLE,
							this.getResources().getString(StringResources.faqTitle));
					intent.putExtra(QandAActivity.EXTRA_GA_START, "QuestionAndAnswer");
					intent.putExtra(QandAActivity.EXTRA_GA_BACK, "QuestionAndAnswer_Back");
					intent.putExtra(QandAActivity.EXTRA_GA_FINISH, "QuestionAndAnswer_Fin");
				}

				String tmpUrl = getResources().getString(StringResources.faqUrl);
				String url;
				// An empty faqUrl resource falls back to the faqUrl field.
				if (InstaxUtil.isEmpty(tmpUrl)) {
					url = faqUrl;
				} else {
					url = tmpUrl;
				}

				// 言語設定がロシア語の場合
				if (this.getApplicationContext().getResources().getConfiguration().locale.getLanguage()
						.equalsIgnoreCase("ru")) {
					// When the language is Russian, this fixed URL replaces whichever URL was
					// chosen above, whether it came from the resource or the field.
					url = "https://instax.com/share/ru/faq/";
				}

				intent.putExtra(QandAActivity.EXTRA_URL, url);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
		// Returning false lets Handler go on to its own handleMessage after this callback.
		return false;
	}

	/**
	 * プリンター接続を行う.
	 */
	private void connectPrinter() {
		// Decides whether the phone is already on the printer's network. It then sends either 1100
		// (start the printer now) or 600 (scan for access points).
		InstaxUtil.logDebug(tag, "connectPrinter");
		// SSIDの取得
		String currentSsid = WifiControl2.getInstance().getCurrentSsid();
		// wifiが使用可能か
		boolean wifiEnable = WifiControl2.getInstance().isWifiEnabled();
		// 前回接続したSSIDを取得する
		String selectedSsid = WifiControl2.getInstance().getSelectedSsid();

		InstaxUtil.logDebug(tag, "現在接続してるSSID : " + currentSsid);
		InstaxUtil.logDebug(tag, "前回接続していたSSID : " + selectedSsid);

		boolean connected = false;

		// ネットワークに接続の場合
		if (wifiEnable == true && currentSsid != null && !"".equals(currentSsid) && selectedSsid != null
				&& !"".equals(selectedSsid)) {
			String filterText = PrinterSettings.getApFilterOrDefault(getApplicationContext());
			if (filterText != null && !"".equals(filterText)) {
				// The filter is put after ^ as a regular expression, so find() is a prefix match.
				// Example: filter ABC matches ABC-1234 but not X-ABC.
				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^" + filterText);
				java.util.regex.Matcher matcher = pattern.matcher(currentSsid);
				// 現在接続しているSSIDがINSTAXか判定
				if (matcher.find()) {
					// 前回接続したSSIDと今接続しているSSIDが同じ場合
					if (currentSsid.equals(selectedSsid)) {
						connected = true;
					}
				}
			}
		}

		Message msg = Message.obtain();
		if (connected == true) {
			InstaxUtil.logDebug(tag, "設定 接続済み");
			// 処理中ダイアログ表示
			progressDialog.showProgress();
			// Even on the right network, an InstaxControl that reports itself uninitialized is
			// sent to the scan path (600) rather than to 1100.
			if (InstaxControl.getInstance().isInitialized() == false) {
				InstaxUtil.logDebug(tag, "onCreate initialInstax 未完了");
				msg.what = 600;
			} else {
				InstaxUtil.logDebug(tag, "onCreate initialInstax 完了済み");
				msg.what = 1100;
			}
			// connectedSsid is set here because 1100 reads the password under it, and case 608 is
			// skipped on this path.
			WifiControl2.getInstance().setSelectedSsid(currentSsid);
			connectedSsid = currentSsid;
		} else {
			InstaxUtil.logDebug(tag, "onCreate 未接続");
			msg.what = 600;
		}
		handler.sendMessage(msg);
	}

	/**
	 * ネットワークのステータスを調査する.<br>
	 * 表示すべきかを判定する.
	 * 
	 * @param connectionRequired
	 *            ネットワーク接続が必要か
	 * @return 遷移してよい場合 true
	 */
	private boolean ensureNetwork(int connectionRequired) {
		// Returns true when the caller may open the web page. It returns false when it has started
		// a Wi-Fi change or shown an error itself.
		boolean needAlertOpen = true;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// When binding fails and currentSetting is SETTING_FAQ, or connectionRequired is not 1,
		// nothing is done and true is returned. When binding succeeds but enableWifi returns
		// false, true is also returned.
		if (WifiControl2.getInstance().bindToConnectedNetwork(manager) == true) {
			// ネットワークが使用可能の場合
			if (WifiControl.enableWifi(this) == true) {
				// ネットワーク接続が必要の場合
				if (connectionRequired == 1) {
					// Integer.MIN_VALUE means no external network id is stored; in that case Wi-Fi
					// is disconnected instead of switching networks.
					if (WifiControl2.getInstance().getExternalNetworkId() != Integer.MIN_VALUE) {
						InstaxUtil.logDebug(tag, "外部ネットワークに接続を行う");
						// いったんカメラと切断して利用しようとしている外部ネットワークに接続する
						WifiControl.connectExternalNetwork(this, handler, NOT_CANCEL);
					} else {
						InstaxUtil.logDebug(tag, "接続済みのネットワークを切断する");

						WifiControl.disconnectWifi(this);
					}
					// アラートは出さない
					needAlertOpen = false;
				} else {
					// When binding succeeds and connectionRequired is not 1 (for example, 2 from
					// cases 1102 and 1103), the progress dialog is hidden and a network error is
					// shown instead of the page.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// Wifi未接続のため、エラーダイアログの表示
					errorNotifier.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
					needAlertOpen = false;
				}
			}
		} else {
			// ネットワークに接続していない場合
			// FAQはそのまま遷移、それ以外はアラートを発行
			if (currentSetting != InstaxUtil.ScreenId.SETTING_FAQ.value) {
				// Only a first request (arg1 1) for a non-FAQ item asks WifiControl to reconnect,
				// and it blocks the page.
				if (connectionRequired == 1) {
					needAlertOpen = false;
					// Dialog を表示する
					WifiControl.reconnectWifi(this);
				}
			}
		}
		return needAlertOpen;
	}

	/**
	 * ボタンタッチリスナー.
	 */
	private class ButtonTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only when InstaxUtil.onExclusiveTouch returns false, and always returns false
			// so the touch is not consumed.
			InstaxUtil.logDebug(tag, "OnButtonTouchListener#onTouch");
			if (false == InstaxUtil.onExclusiveTouch(v, event)) {
				// 「詳細設定」ボタンをタッチ
				if (v.getId() == ResourceIds.buttonAppSetting) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_SettingApp");

					// currentSetting is written before any navigation, because handleMessage and
					// ensureNetwork read it later to choose the retry message and the FAQ
					// exception.
					currentSetting = InstaxUtil.ScreenId.SETTING_APP.value;

					final Intent intent = new Intent(getApplicationContext(), SettingAppActivity.class);
					startActivity(intent);

					// 「プリンタ設定と利用」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonPrinterSetting) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_SettingPrinter");

					// The printer connection starts only when checkLocationPermission returns
					// true; it is given the Handler as well.
					currentSetting = InstaxUtil.ScreenId.SETTING_PRINTER.value;
					// 位置情報許可を確認できた場合だけ、対象のプリンタへの接続処理を開始する
					if (InstaxUtil.checkLocationPermission(SettingMenuActivity.this, handler)) {
						connectPrinter();
					}

					// 「対象機種の選択」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonPrinterModel) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_SettingPrinterModel");

					currentSetting = InstaxUtil.ScreenId.SETTING_PRINTER_MODEL.value;
					// 対象機種選択画面に遷移
					Intent intent = new Intent(getApplicationContext(), SettingSelectPrinterModelActivity.class);
					startActivity(intent);

					// 「その他の情報」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonOtherInfo) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_OtherInfo");

					currentSetting = InstaxUtil.ScreenId.SETTING_OTHER.value;
					// その他の情報へ遷移
					Intent intent = new Intent(getApplicationContext(), OtherInfoActivity.class);
					startActivity(intent);

					// 「FAQ」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonFaq) {
					if (getResources().getBoolean(ResourceBools.specialSiteEnabled)) {
						Analytics.logEvent(getApplicationContext(), "Setting", "Setting_SpecialSite");
					} else {
						Analytics.logEvent(getApplicationContext(), "Setting", "Setting_QuestionAndAnswer");
					}

					currentSetting = InstaxUtil.ScreenId.SETTING_FAQ.value;
					// すでにネットワークに接続している場合、バインドする
					Message message = Message.obtain();
					// FAQ and privacy taps do not open pages directly. They post 1200 or 1202 with
					// arg1 1, which marks the request as needing a network.
					message.arg1 = 1;
					message.what = 1200;
					handler.sendMessage(message);

					// 「プライバシーポリシー」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonPrivacyPolicy) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_PrivacyPolicy");

					currentSetting = InstaxUtil.ScreenId.SETTING_PRIVACY_POLICY.value;
					// すでにネットワークに接続している場合、バインドする
					Message message = Message.obtain();
					message.arg1 = 1;
					message.what = 1202;
					handler.sendMessage(message);

					// 「お問い合わせ」ボタンをタッチ
				} else if (v.getId() == ResourceIds.buttonContact) {
					Analytics.logEvent(getApplicationContext(), "Setting", "Setting_Contact");

					// Contact data comes from its own preferences file; missing keys read as an
					// empty string or 0.
					SharedPreferences pref = getSharedPreferences(
							getResources().getString(StringResources.contactPrefName), Context.MODE_PRIVATE);
					String name = pref.getString(getResources().getString(StringResources.contactKeyName), "");
					String email = pref.getString(getResources().getString(StringResources.contactKeyEmail), "");
					int connectCount = pref.getInt(getResources().getString(StringResources.contactKeyConnectCount),
							0);
					int transferCount = pref.getInt(
							getResources().getString(StringResources.contactKeyTransferCount), 0);
					int printCount = pref.getInt(getResources().getString(StringResources.contactKeyPrintCount), 0);
					String phoneModel = Build.MODEL;
					String androidVersion = Build.VERSION.RELEASE;
					String appVersion = "3.4.10";

					StringBuilder builder = new StringBuilder();
					builder.append(String.format("%s %s\n",
							getResources().getString(StringResources.contactLabelModel), phoneModel));
					builder.append(String.format("%s %s\n",
							getResources().getString(StringResources.contactLabelOsVersion), androidVersion));
					builder.append(String.format("%s %s\n",
							getResources().getString(StringResources.contactLabelAppVersion), appVersion));

					// Name, email and print count are added only when a name is stored. Connect
					// and transfer counts are added only when that name equals the
					// contactCountedName resource.
					if (!name.isEmpty()) {
						builder.append(String.format("%s %s\n",
								getResources().getString(StringResources.contactLabelName), name));
						builder.append(String.format("%s %s\n",
								getResources().getString(StringResources.contactLabelEmail), email));
						if (name.equals(getResources().getString(StringResources.contactCountedName))) {
							builder.append(String.format("%s %s\n",
									getResources().getString(StringResources.contactLabelConnectCount),
									connectCount));
							builder.append(String.format("%s %s\n",
									getResources().getString(StringResources.contactLabelTransferCount),
									transferCount));
						}
						builder.append(String.format("%s %s\n",
								getResources().getString(StringResources.contactLabelPrintCount), printCount));
					}

					Intent intent = new Intent();
					// ACTION_SENDTO with the mailto-style URI from resources opens a mail draft
					// with the subject and the built body as EXTRA_TEXT.
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(getResources().getString(StringResources.contactMailUri)));
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringResources.contactMailSubject));
					intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

					startActivity(intent);
				}
			}
			// Every touch returns false, so the event still reaches the view's own handling.
			return false;
		}
	}

}
