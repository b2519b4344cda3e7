/*
 * Lets the user pick a printer model with radio buttons and stores it under the printer model key
 * in the settings preferences. On opening, a radio button is checked from the stored value; OK
 * writes the checked model and closes, while Cancel closes without writing. When the intent has
 * firstLaunchKey true, the back and cancel views are hidden, the hardware back key is swallowed,
 * and OK sets RESULT_OK before finishing so the caller can tell a model was saved. Every path that
 * closes the screen goes through dismissAndFinish, which drops the preferences reference and
 * recycles the view tree.
 */
package com.elsadex.instaxshare.settingandinfo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import app.ui.BaseActivity;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import app.editor.InstaxUtil;

import analytics.Analytics;

/**
 * プリンタ機種設定画面。
 * タッチイベント（キャンセルとOK）と端末のハードボタンに対するイベントを設定してある
 */
public class SettingSelectPrinterModelActivity extends BaseActivity {

    private SharedPreferences preferences;
    private boolean firstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsG.activitySelectPrinterModel);

        InstaxUtil.setLockedView(null);

        // Without extras, firstLaunch stays false and the screen behaves as an ordinary settings
        // dialog.
        if (getIntent().getExtras() != null) {
            firstLaunch = getIntent().getExtras().getBoolean("firstLaunchKey", false);
        }

        if (firstLaunch) {
            findViewById(ResourceIdsE.selectModelBack).setVisibility(View.GONE);
            findViewById(ResourceIdsE.selectModelCancel).setVisibility(View.GONE);
        }
        preferences = getSharedPreferences(getResources().getString(StringResources.settingsPrefsName), MODE_PRIVATE);

        // Touch listeners rather than click listeners are used, and the single listener class
        // tells OK from Cancel by view id.
        Button okButton = findViewById(ResourceIdsE.selectModelOk);
        okButton.setOnTouchListener(new ModelTouchListener());
        Button cancelButton = findViewById(ResourceIdsE.selectModelCancel);
        cancelButton.setOnTouchListener(new ModelTouchListener());

        // 以前の設定を開く
        String modelName = preferences.getString(getResources().getString(StringResources.printerModelKey), null);

        // A missing value, "SP1" or "SP2" checks the SP2 radio; any other stored name, such as
        // "SP3", checks the SP3 radio.
        if (modelName != null && !InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(modelName) && !InstaxUtil.PrinterModel.PRINTER_MODEL_SP2.getModelName().equals(modelName)) {
            if (InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getModelName().equals(modelName)) {
                RadioButton modelRadio = findViewById(ResourceIdsE.radioModelSp3);
                modelRadio.setChecked(true);

            } else {
                RadioButton modelRadio = findViewById(ResourceIdsE.radioModelSp3);
                modelRadio.setChecked(true);
            }
        } else {
            RadioButton modelRadio = findViewById(ResourceIdsE.radioModelSp2);
            modelRadio.setChecked(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(getApplicationContext(), "SettingPrinterModel");
    }

    // 機種選択（OK/キャンセルボタン）押下時の処理
    private class ModelTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            //連続タッチイベントの場合は何もしない
            if (InstaxUtil.onExclusiveTouch(v, motionEvent)) {
                // Returning false leaves the touch unconsumed, so the button still gets its normal
                // touch handling.
                return false;
            }
            if (v.getId() == ResourceIdsE.selectModelOk) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinterModel", "SettingPrinterModel_OK");
                // 設定値の保存処理

                SharedPreferences.Editor edit = preferences.edit();
                // SP3 is checked first and SP2 second; SP1 is written only when neither radio is
                // checked.
                if (((RadioButton) findViewById(ResourceIdsE.radioModelSp3)).isChecked()) {
                    edit.putString(getResources().getString(StringResources.printerModelKey), InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getModelName());
                } else if (((RadioButton) findViewById(ResourceIdsE.radioModelSp2)).isChecked()) {
                    edit.putString(getResources().getString(StringResources.printerModelKey), InstaxUtil.PrinterModel.PRINTER_MODEL_SP2.getModelName());
                } else {
                    edit.putString(getResources().getString(StringResources.printerModelKey), InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName());
                }
                // commit writes synchronously, so the model is saved before the screen finishes
                // and before the caller reads it.
                edit.commit();

                if (firstLaunch) {
                    setResult(RESULT_OK);
                } else {
                    dismissAndFinish();
                }
                dismissAndFinish();

            } else if (v.getId() == ResourceIdsE.selectModelCancel) {
                Analytics.trackEvent(getApplicationContext(), "SettingPrinterModel", "SettingPrinterModel_Cancel");
                //ダイアログを閉じる
                dismissAndFinish();
            }
            // OK and Cancel act on every touch event that passes the exclusive-touch check, not
            // only on release.
            return false;
        }
    }

    /**
     * ダイアログの終了処理
     */
    private void dismissAndFinish() {
        // After this call preferences is null, so nothing that reads it may run later on this
        // instance.
        preferences = null;
        InstaxUtil.recycleView(findViewById(ResourceIdsE.selectModelRoot));
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //戻る場合
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The cancel event is logged even on first launch, where the key is then swallowed.
            Analytics.trackEvent(getApplicationContext(), "SettingPrinterModel", "SettingPrinterModel_Cancel");
            // 初回起動時は操作無効
            if (firstLaunch) {
                // Consuming the release stops the default back handling, so the user must press OK
                // to leave.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
