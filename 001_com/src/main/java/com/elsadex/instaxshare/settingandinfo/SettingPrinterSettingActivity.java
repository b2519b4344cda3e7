/*
 * Shows the printer settings menu and sends each item to its own sub-screen, but only while the
 * Wi-Fi SSID the device is on matches the SSID selected earlier; otherwise a connection-failure
 * message is shown instead. The printer model name and firmware version come in as intent extras,
 * and when the model is empty or SP1 the reprint, firmware and auto-power-off items are hidden.
 * Sub-screens are started for result, and their results decide whether the menu stays, jumps to
 * the main screen or closes. The password item instead shows a progress dialog and hands this
 * activity's handler to the printer control singleton; the reply reaches handleMessage, which
 * dismisses the dialog and opens the password screen.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.MainActivity;

import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import app.editor.InstaxUtil;
import app.editor.WifiControl2;

import analytics.Analytics;

/**
 * プリンタ設定画面
 * プリンタとの接続を確立できない場合は、その旨のメッセージを表示する
 */
public class SettingPrinterSettingActivity extends BaseActivity implements Handler.Callback {

    private final String tag = SettingPrinterSettingActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; noRequestCode (0) marks a click that started no
     * sub-screen, so the launch step at the end of onClick is skipped.
     */
    private int noRequestCode = 0;
    private int requestPassword = 200;
    private int requestReprint = 201;
    private int requestFirmVersion = 202;
    private int requestAutoPowerOff = 203;

    private String targetName;
    /**
     * Firmware version defaults to 0x0100 (256), may be replaced from the intent or from the
     * firmware screen's result, and is passed back into the firmware screen.
     */
    private int fwVersion;

    private ErrorDialogManager printerConnection;
    private ProgressDialog2 progressDialog;

    Handler handler;

    @Override
    public boolean handleMessage(Message message) {
        // Message codes are shared with ErrorDialogManager and InstaxControl, which post to the
        // same handler.
        switch (message.what) {
            case 1101:// 設定画面を終了する
                closeSettings();
                break;
            case 1104:// パスワードの有効可否
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The reply object is turned into text and parsed with Boolean.valueOf, so only
                // "true" (any case) enables the password and every other text disables it.
                InstaxUtil.setEnabled(Boolean.valueOf(message.obj.toString()));

                Intent checkPasswordIntent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                checkPasswordIntent.putExtra(getResources().getString(StringResources.extraMenuType), InstaxUtil.ScreenId.SETTING_PRINTER.value);
                startActivityForResult(checkPasswordIntent, requestPassword);
                break;
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }

    /**
     * Resets the printer control's initialized state and clears the selected SSID before
     * finishing, so the next entry to settings must select and connect again.
     */
    private void closeSettings() {
        InstaxControl.getInstance().resetInitialized();
        WifiControl2.getInstance().setSelectedSsid(null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPassword) {
            if (resultCode == RESULT_OK) {
                // On a successful password check, CLEAR_TOP returns to an existing MainActivity in
                // the task and finishes every activity above it, this menu included.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (requestCode == requestReprint) {
        } else if (requestCode == requestFirmVersion) {
            if (resultCode == RESULT_OK) {
                // The fallback 256 is never used here because hasExtra was checked first; without
                // the extra, the previous fwVersion is kept.
                if (data != null && data.hasExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey())) {
                    fwVersion = data.getIntExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), 256);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling the firmware screen closes the whole settings menu, not just the
                // sub-screen.
                closeSettings();
            }
        } else if (requestCode == requestAutoPowerOff) {
            // Any result other than RESULT_OK from the auto-power-off screen, including a cancel,
            // closes the menu.
            if (resultCode != RESULT_OK) {
                closeSettings();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsG.activitySettingPrinter);

        findViewById(ResourceIdsE.settingChangePassword).setOnClickListener(new SettingClickListener());

        // Defaults apply only when the intent carries no extras; with extras, the name is whatever
        // the intent holds under that key.
        fwVersion = 0x0100;
        targetName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
        if (getIntent().getExtras() != null) {
            fwVersion = getIntent().getIntExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), 0x0100);
            targetName = getIntent().getStringExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey());

        }
        // For example, targetName "SP1" hides the three items and leaves only change-password
        // clickable; any other non-empty name gets listeners on all four.
        if (InstaxUtil.isEmpty(targetName) || InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(targetName)) {
            findViewById(ResourceIdsE.settingReprint).setVisibility(View.GONE);
            findViewById(ResourceIdsE.settingFirmVersion).setVisibility(View.GONE);
            findViewById(ResourceIdsE.settingAutoPowerOff).setVisibility(View.GONE);

        } else {
            findViewById(ResourceIdsE.settingReprint).setOnClickListener(new SettingClickListener());
            findViewById(ResourceIdsE.settingFirmVersion).setOnClickListener(new SettingClickListener());
            findViewById(ResourceIdsE.settingAutoPowerOff).setOnClickListener(new SettingClickListener());
        }

        getSharedPreferences(getResources().getString(StringResources.settingsPrefsName), MODE_PRIVATE);

        // The handler runs this class's handleMessage on the thread that created it and is shared
        // with the error dialog manager and, on password clicks, with InstaxControl.
        handler = new Handler(this);
        printerConnection = new ErrorDialogManager(this, handler);
        progressDialog = new ProgressDialog2(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(getApplicationContext(), "SettingPrinter");
    }

    //プリンタ設定メインメニューの各項目をクリックした時
    private class SettingClickListener implements View.OnClickListener {
        // 各ボタンにより項目の選択によるイベント処理
        @Override
        public void onClick(View view) {

            WifiControl2 wifiControl = WifiControl2.getInstance();
            // The SSID chosen earlier is compared with the one the device reports now; e.g.
            // selected "A" and current "B", or either empty, shows the failure message and opens
            // nothing.
            String selectedSsid = wifiControl.getSelectedSsid();

            //現在接続しているプリンタのSSIDを取得しプリンタのSSIDと比較します。
            String currentSsid = wifiControl.getCurrentSsidFrom(getApplicationContext());

            if (TextUtils.isEmpty(selectedSsid) || TextUtils.isEmpty(currentSsid) || !selectedSsid.equals(currentSsid)) {
                printerConnection.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);//接続失敗
                return;
            }

            Intent activityIntent = null;
            int rcode = noRequestCode;

            if (view.getId() == ResourceIdsE.settingReprint) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinter", "SettingPrinter_SettingReprint");
                activityIntent = new Intent(getApplicationContext(), SettingPrinterReprintActivity.class);
                rcode = requestReprint;
            } else if (view.getId() == ResourceIdsE.settingFirmVersion) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinter", "SettingPrinter_SettingFirmVersion");
                activityIntent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                activityIntent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), fwVersion);
                activityIntent.putExtra(getResources().getString(StringResources.extraMenuType), InstaxUtil.ScreenId.SETTING_PRINTER.value);
                rcode = requestFirmVersion;
            } else if (view.getId() == ResourceIdsE.settingChangePassword) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinter", "SettingPrinter_SettingChgPassword");
                // The progress dialog stays up until handleMessage dismisses it on message 1104.
                progressDialog.show();
                InstaxControl.getInstance().setHandler(handler);
                // The handler must be set before runMode so the reply reaches this activity.
                InstaxControl.getInstance().runMode(14);
            } else if (view.getId() == ResourceIdsE.settingAutoPowerOff) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinter", "SettingPrinter_SettingAutoPowerOff");
                activityIntent = new Intent(getApplicationContext(), SettingAutoPowerOffActivity.class);
                rcode = requestAutoPowerOff;
            }

            // The password branch leaves activityIntent null, so only the reprint, firmware and
            // auto-power-off clicks reach startActivityForResult.
            if (activityIntent != null && rcode != noRequestCode) {
                activityIntent.putExtra(getResources().getString(StringResources.extraMenuType), InstaxUtil.ScreenId.SETTING_PRINTER.value);
                startActivityForResult(activityIntent, rcode);
            }
        }
    }

    @Override
    public void finishScreen() {
        // closeSettings runs before the base class's finishScreen, so state is reset even if the
        // base class adds its own closing steps.
        Analytics.trackEvent(getApplicationContext(), "SettingPrinter", "SettingPrinter_Back");
        closeSettings();
        super.finishScreen();
    }
}
