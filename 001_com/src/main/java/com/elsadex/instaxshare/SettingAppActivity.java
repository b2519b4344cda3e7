/*
 * Shows the app's auto-filter settings as radio buttons and reconciles the stored filter choice
 * with device support, feature flags and the saved printer model. When filters are not supported,
 * onCreate hides both filter options and saves the filter as off. Otherwise it hides the Cheki
 * option when no printer model is saved, the model is SP1, or the soft-focus flag is off, and
 * checks the radio that matches the stored choice. The OK and Cancel buttons are handled by
 * SettingTouchListener, and back press tracks a cancel event and recycles the view tree.
 */
package com.elsadex.instaxshare;

import Component.FontFitTextView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import analytics.Analytics;

public class SettingAppActivity extends Activity {

    SharedPreferences preferences;
    final String logTag = SettingAppActivity.class.getSimpleName();

    /**
     * Drops the preferences reference, recycles the root view tree and finishes; onBackPressed
     * calls it before the default back handling.
     */
    final void closeSettings() {
        this.preferences = null;

        View v = (View) findViewById(R.id.settingAppRootLayout);
        AppUtil.recycleView(v);

        finish();
    }

    @Override
    public void onBackPressed() {
        //RootViewをRecycleして、Activityを終了する
        Analytics.trackEvent(getApplicationContext(), "SettingApp", "SettingApp_Cancel");
        closeSettings();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_settingapp);

        View v = null;
        // Clears the view registered with AppUtil by passing null.
        AppUtil.setCurrentView(v);

        this.preferences = getSharedPreferences(getResources().getString(R.string.SHARED_FILE_NAME)
                , MODE_PRIVATE);

        // On tablets the component label is fitted to a single line.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            FontFitTextView textView = (FontFitTextView) findViewById(R.id.settingAppComponentText);
            textView.setLines(1);
            textView.refitText();
        }

        View settingAppOkButton = findViewById(R.id.settingAppOkButton);
        settingAppOkButton.setOnTouchListener(new SettingTouchListener(this));

        View cancel = findViewById(R.id.settingAppCancelButton);
        cancel.setOnTouchListener(new SettingTouchListener(this));

        // With no filter support both filter radios are hidden and the stored setting is forced
        // off; in this branch no radio is checked.
        if (!AppUtil.isFilterSupported()) {

            ((RadioButton) findViewById(R.id.radioIntelligenceFilter)).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.radioChekiFilter)).setVisibility(View.GONE);

            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean(getResources().getString(R.string.AUTO_FILTER_SETTING), false);
            editor.putString(getResources().getString(R.string.SELECTED_AUTO_FILTER_TYPE),
                    FilterType.FILTER_TYPE_OFF.getValue());
            editor.commit();

        } else {

            final String connectedPrinterModelStr = this.preferences.getString(
                    getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), null);

            // A missing printer model is handled like SP1 here: the Cheki filter is not offered.
            if (connectedPrinterModelStr == null || PrinterModel.PRINTER_MODEL_SP1.getValue().equals(connectedPrinterModelStr)) {
                findViewById(R.id.radioChekiFilter).setVisibility(View.GONE);
            }

            final boolean isEnable = getResources().getBoolean(R.bool.SOFT_FOCUS_FUNCTION_ENABLE);
            if (!isEnable) {
                findViewById(R.id.radioChekiFilter).setVisibility(View.GONE);
            }

            // Auto-filter counts as enabled when the key has never been saved, because the default
            // is true.
            final boolean filterEnabled = this.preferences.getBoolean(getResources().getString(R.string.AUTO_FILTER_SETTING), true);
            if (filterEnabled) {
                final String selectedFilter =
                        this.preferences.getString(getResources().getString(R.string.SELECTED_AUTO_FILTER_TYPE), null);

                // With filters enabled but no type saved, intelligence is shown as selected;
                // nothing is written to preferences in this case.
                if (selectedFilter == null) {
                    ((RadioButton) findViewById(R.id.radioIntelligenceFilter)).setChecked(true);
                } else {
                    //プリンターモデルが未保存ならSP1として保存する
                    String printerModelStr = connectedPrinterModelStr;
                    // A missing printer model is written as SP1, so later reads treat it as SP1.
                    if (connectedPrinterModelStr == null) {


                        SharedPreferences.Editor editor = this.preferences.edit();
                        editor.putString(getResources().getString(R.string.SELECTED_CONNECT_PRINTER_MODEL), PrinterModel.PRINTER_MODEL_SP1.getValue());
                        editor.commit();

                        printerModelStr = PrinterModel.PRINTER_MODEL_SP1.getValue();
                    }
                    // For SP1 intelligence is always shown as checked, and a stored Cheki choice
                    // is saved again as intelligence because Cheki is hidden for SP1.
                    if (PrinterModel.PRINTER_MODEL_SP1.getValue().equals(printerModelStr)) {
                        //PrinterModel.PRINTER_MODEL_SP1の場合、FILTER_TYPE_CHEKIの選択は無効になるので
                        //FILTER_TYPE_INTELLIGENCEで再保存
                        ((RadioButton) findViewById(R.id.radioIntelligenceFilter)).setChecked(true);
                        if (FilterType.FILTER_TYPE_CHEKI.getValue().equals(selectedFilter)) {
                            SharedPreferences.Editor editor = this.preferences.edit();
                            editor.putBoolean(getResources().getString(R.string.AUTO_FILTER_SETTING), true);
                            editor.putString(getResources().getString(R.string.SELECTED_AUTO_FILTER_TYPE), FilterType.FILTER_TYPE_INTELLIGENCE.getValue());
                            editor.commit();
                        }
                    } else if (PrinterModel.PRINTER_MODEL_SP2.getValue().equals(printerModelStr)) {
                        // For SP2 the stored type picks the radio; any other type value leaves all
                        // three unchecked.
                        if (FilterType.FILTER_TYPE_INTELLIGENCE.getValue().equals(selectedFilter)) {
                            ((RadioButton) findViewById(R.id.radioIntelligenceFilter)).setChecked(true);
                        } else if (FilterType.FILTER_TYPE_CHEKI.getValue().equals(selectedFilter)) {
                            ((RadioButton) findViewById(R.id.radioChekiFilter)).setChecked(true);
                        }
                    } else {
                        //SP1でもSP2でもないときはオフ
                        ((RadioButton) findViewById(R.id.radioOff)).setChecked(true);
                    }
                }
            } else {
                ((RadioButton) findViewById(R.id.radioOff)).setChecked(true);
            }
        }

        //ラジオボタンの文言を設定
        ((RadioButton) findViewById(R.id.radioIntelligenceFilter)).setText(String.format("  %s", this.getResources().getString(R.string.FILTER_QUALITY_FILTER_BUTTON)));
        ((RadioButton) findViewById(R.id.radioChekiFilter)).setText(String.format("  %s", this.getResources().getString(R.string.CHECK_FILTER_BUTTON)));
        ((RadioButton) findViewById(R.id.radioOff)).setText(String.format("  %s", this.getResources().getString(R.string.FILTER_OFF)));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.trackScreen(getApplicationContext(), "SettingApp");
    }
}
