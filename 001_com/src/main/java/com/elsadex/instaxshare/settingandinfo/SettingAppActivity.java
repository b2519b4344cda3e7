/*
 * Lets the user pick the automatic photo filter mode (intelligence, cheki or off) and saves the
 * choice in a private SharedPreferences file. onCreate opens the preferences and hides the radio
 * buttons that do not apply to the device, stored printer model or configuration. It then checks
 * the button that matches the stored state, and in some cases rewrites stored values while doing
 * so. The OK touch handler writes the auto filter flag and filter type from the checked button;
 * Cancel writes nothing. OK, Cancel and finishScreen all end in resetAndFinish, which nulls prefs,
 * so nothing may use prefs after that.
 */
package com.elsadex.instaxshare.settingandinfo;

import Component.FontFitTextView;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import ui.BoolResources;
import ui.IdResources;
import ui.LayoutResources;
import app.ui.StringResources;

import analytics.Analytics;

public class SettingAppActivity extends BaseActivity {
	/**
	 * Tag passed to the debug log calls.
	 */
	private final String tag = SettingAppActivity.class.getSimpleName();
	/**
	 * Assigned in onCreate and set back to null by resetAndFinish, so the touch handler only works
	 * between those two points.
	 */
	private SharedPreferences prefs = null;

	private class AutoFilterTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// Buttons react only when InstaxUtil.onExclusiveTouch returns false; the method
			// returns false in every case, so the touch is never consumed.
			if (!InstaxUtil.onExclusiveTouch(v, e)) {
				if (v.getId() == IdResources.setting_app_ok) {
					// OK button
					Analytics.trackEvent(getApplicationContext(), "SettingApp", "SettingApp_OK");
					
					final SharedPreferences.Editor editor = prefs.edit();
					// Auto filter counts as on when either filter button is checked; any other
					// state, including the off button or no button, saves it as off.
					if (((RadioButton)SettingAppActivity.this.findViewById(IdResources.radio_filter_intelligence)).isChecked() || 
							((RadioButton)SettingAppActivity.this.findViewById(IdResources.radio_filter_cheki)).isChecked()) {
						// Auto Filter ON
						editor.putBoolean(
								getResources().getString(StringResources.pref_key_auto_filter),
								true);
						// The filter type string is picked from whichever of the two filter
						// buttons is checked, and the flag is stored as true in both cases.
						if (((RadioButton)SettingAppActivity.this.findViewById(IdResources.radio_filter_cheki)).isChecked()) {
							InstaxUtil.logDebug(tag, "Cheki Filter ON.");
							editor.putBoolean(
									getResources().getString(StringResources.pref_key_auto_filter),
									true);
							editor.putString(
									getResources().getString(StringResources.pref_key_filter_type),
									InstaxUtil.FilterType.FILTER_TYPE_CHEKI.getName());
						}
						else {
							InstaxUtil.logDebug(tag, "Intelligence Filter ON.");
							editor.putBoolean(
									getResources().getString(StringResources.pref_key_auto_filter),
									true);
							editor.putString(
									getResources().getString(StringResources.pref_key_filter_type),
									InstaxUtil.FilterType.FILTER_TYPE_INTELLIGENCE.getName());
						}
					}
					else {
						// Auto Filter OFF
						InstaxUtil.logDebug(tag, "Auto Filter OFF.");
						editor.putBoolean(
								getResources().getString(StringResources.pref_key_auto_filter),
								false);
						editor.putString(
								getResources().getString(StringResources.pref_key_filter_type),
								InstaxUtil.FilterType.FILTER_TYPE_OFF.getName());
					}
					// commit writes synchronously, so the new values are stored before the screen
					// closes.
					editor.commit();
					cancelFromListener(SettingAppActivity.this);
				}
				else if (v.getId() == IdResources.setting_app_cancel) {
					// cancel button
					Analytics.trackEvent(getApplicationContext(), "SettingApp", "SettingApp_Cancel");
					InstaxUtil.logDebug(tag, "Select Auto Filter Cancel");
					cancelFromListener(SettingAppActivity.this);
				}
			}
			return false;
		}
	}

	/**
	 * Static bridge that lets the inner listener close the outer activity.
	 */
	private static void cancelFromListener(SettingAppActivity activity) {
		activity.resetAndFinish();
	}

	/**
	 * Drops the preferences reference, recycles the view tree under the root layout and closes the
	 * screen.
	 */
	private void resetAndFinish() {
		prefs = null;
		InstaxUtil.recycleView(findViewById(IdResources.setting_app_root));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutResources.activity_setting_app);
		
		InstaxUtil.setLockedView(null);

		prefs = getSharedPreferences(
				getResources().getString(StringResources.settingsPrefsName),
				Context.MODE_PRIVATE);

		// On configurations flagged single_line_title, the title is held to one line and shrunk to
		// fit the width.
		if (getResources().getBoolean(BoolResources.single_line_title)) {
			FontFitTextView version = (FontFitTextView) findViewById(IdResources.setting_app_title);
			version.setLines(1);
			version.enableWidthFit();
		}

		findViewById(IdResources.setting_app_ok).setOnTouchListener(new AutoFilterTouchListener());
		findViewById(IdResources.setting_app_cancel).setOnTouchListener(new AutoFilterTouchListener());
		
		// Legacy devices keep only the off button visible and have their stored state forced to
		// off straight away, without waiting for OK; this branch checks no radio button itself.
		if (!InstaxUtil.isModernDevice()) {
			// layout for legacy device
			findViewById(IdResources.radio_filter_intelligence).setVisibility(View.GONE);
			findViewById(IdResources.radio_filter_cheki).setVisibility(View.GONE);

			// turn filter off for legacy device
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(
					getResources().getString(StringResources.pref_key_auto_filter),
					false);
			editor.putString(
					getResources().getString(StringResources.pref_key_filter_type),
					InstaxUtil.FilterType.FILTER_TYPE_OFF.getName());
			editor.commit();
		}
		else {
			// layout for modern device
			String strPrinterModel = prefs.getString(
					getResources().getString(StringResources.printerModelKey), null);
			
			// The cheki option is hidden when no printer model is stored or the stored model is
			// SP1.
			if (strPrinterModel == null ||
					InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(strPrinterModel)) {
				((RadioButton)findViewById(IdResources.radio_filter_cheki)).setVisibility(View.GONE);
			}
			
			// Cheki filter disabled by configuration
			if (!getResources().getBoolean(BoolResources.cheki_filter_enabled)) {
				((RadioButton)findViewById(IdResources.radio_filter_cheki)).setVisibility(View.GONE);
			}

			// A missing flag defaults to true, so a first run goes on to read the filter type.
			if (prefs.getBoolean(getResources().getString(StringResources.pref_key_auto_filter), true)) {
				String strFilterType = prefs.getString(
						getResources().getString(StringResources.pref_key_filter_type), null);

				// With no stored type, intelligence is preselected, and nothing is saved until OK
				// is pressed.
				if (strFilterType == null) {
					// init filter
					((RadioButton)findViewById(IdResources.radio_filter_intelligence)).setChecked(true);
				}
				else {
					// A stored type with no stored model sets the model to SP1, both in the file
					// and locally, so the SP1 branch below applies.
					if (strPrinterModel == null) {
						// init printer model config
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putString(
								getResources().getString(StringResources.printerModelKey),
								InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName());
						editor.commit();
						strPrinterModel = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
					}
					
					// SP1 always shows intelligence checked, and a stored cheki type is rewritten
					// to intelligence because cheki is not offered for SP1.
					if (InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(strPrinterModel)) {
						((RadioButton)findViewById(IdResources.radio_filter_intelligence)).setChecked(true);
						if (InstaxUtil.FilterType.FILTER_TYPE_CHEKI.getName().equals(strFilterType)) {
							final SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(getResources().getString(StringResources.pref_key_auto_filter), true);
							editor.putString(
									getResources().getString(StringResources.pref_key_filter_type),
									InstaxUtil.FilterType.FILTER_TYPE_INTELLIGENCE.getName());
							editor.commit();
						}
					}
					else if (InstaxUtil.PrinterModel.PRINTER_MODEL_SP2.getModelName().equals(strPrinterModel) ||
							InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getModelName().equals(strPrinterModel)) {
						// For SP2 or SP3 the stored type picks the button; any other stored type
						// string leaves no button checked here.
						if(InstaxUtil.FilterType.FILTER_TYPE_INTELLIGENCE.getName().equals(strFilterType)) {
							((RadioButton)findViewById(IdResources.radio_filter_intelligence)).setChecked(true);
						}
						else if(InstaxUtil.FilterType.FILTER_TYPE_CHEKI.getName().equals(strFilterType)) {
							((RadioButton)findViewById(IdResources.radio_filter_cheki)).setChecked(true);
						}
					}
					else {
						((RadioButton)findViewById(IdResources.radio_filter_off)).setChecked(true);						
					}
				}
			}
			else {
				((RadioButton)findViewById(IdResources.radio_filter_off)).setChecked(true);
			}
		}
		
		((RadioButton)findViewById(IdResources.radio_filter_intelligence)).setText(String.format("  %s", getResources().getString(StringResources.filter_intelligence)));
		((RadioButton)findViewById(IdResources.radio_filter_cheki)).setText(String.format("  %s", getResources().getString(StringResources.filter_cheki)));
		((RadioButton)findViewById(IdResources.radio_filter_off)).setText(String.format("  %s", getResources().getString(StringResources.filter_off)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logged on every start, including returns to the screen.
		Analytics.trackScreen(getApplicationContext(), "SettingApp");
	}
	
	/**
	 * Back navigation is logged as a cancel, and the local cleanup runs before the base class
	 * handles finishScreen.
	 */
	@Override
	public void finishScreen() {
		Analytics.trackEvent(getApplicationContext(), "SettingApp", "SettingApp_Cancel");
		resetAndFinish();
		super.finishScreen();
	}
}
