/*
 * Reads and changes the printer's auto power off time, offered as 10 minutes, 5 minutes or never.
 * On the first onStart, LoadPowerOffTask queries printer status in the background and keeps the
 * power off seconds, which arrive in the status inkLevel field. It then checks the matching
 * button. OK turns the chosen button into four values, makes sure Wi-Fi can be enabled and starts
 * ApplyPowerOffTask, which writes the values with two password queries. Success closes the screen
 * with result -1, and failure shows an error dialog. Each task dismisses the progress dialog shown
 * before it started, and each reaches the activity only through a WeakReference.
 */
package com.elsadex.instaxshare.settingandinfo;

import firmware.PrintEvent;
import firmware.PrinterStatus;

import app.model.SingleButtonDialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;

import java.lang.ref.WeakReference;

import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import ui.IdResources;
import ui.LayoutResources;
import app.ui.StringResources;

import app.editor.InstaxUtil;
import app.editor.WifiControl;

import com.elsadex.instaxshare.ErrorDialogManager;

import analytics.Analytics;

public class SettingAutoPowerOffActivity extends BaseActivity {

	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A value of -1 means no button is checked, and the click then does nothing.
			int setValue = -1;
			int setFeedCount = -1;
			int setCutCount = -1;
			int setJamCount = -1;
			
			if (tenMinuteButton.isChecked()) {
				// 10 minutes sets 600 seconds in all four fields; 5 minutes sends 300 for power
				// off but 600 feed, 180 cut and 600 jam; never sends all zeros.
				setValue = 10 * 60;
				setFeedCount = 10 * 60;
				setCutCount = 10 * 60;
				setJamCount = 10 * 60;
			}
			else if (fiveMinuteButton.isChecked()) {
				setValue = 5 * 60;
				setFeedCount = 10 * 60;
				setCutCount = 3 * 60;
				setJamCount = 10 * 60;
			}
			else if (offButton.isChecked()) {
				setValue = 0 * 60;
				setFeedCount = 0 * 60;
				setCutCount = 0 * 60;
				setJamCount = 0 * 60;
			}
			
			// The check uses >= 0 so that the never option (0) still gets applied.
			if (setValue >= 0) {
				// If Wi-Fi cannot be enabled, a dialog is shown whose button closes the screen
				// with result 0.
				if (!WifiControl.enableWifi(SettingAutoPowerOffActivity.this)) {
					confirmDialog.setMessage(getResources().getString(StringResources.msg_wifi_unavailable));
					confirmDialog.setButtonListener(new DialogCancelListener());
					confirmDialog.show();
				}
				else {
					// Analytics label in the form previous -> new, for example "600 -> 300", or
					// "-1 -> 300" when loading failed.
					String prevInrontime = String.format("%d -> %d", powerOffSeconds, setValue);
					Analytics.trackEventWithLabel(getApplicationContext(),
							"SettingAutoPowerOff",
							"SettingAutoPowerOff_OK",
							prevInrontime);
					progressDialog.showProgress();
					new ApplyPowerOffTask(SettingAutoPowerOffActivity.this).execute(
							setValue,
							setFeedCount,
							setCutCount,
							setJamCount);
				}
			}
		}
	}
	
	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Cancel returns -1, the same code as a successful apply; only the Wi-Fi failure path
			// returns 0.
			setResult(-1);
			finishFromListener(SettingAutoPowerOffActivity.this);
		}
	}

	private static void finishFromListener(SettingAutoPowerOffActivity activity) {
		activity.closeAndFinish();
	}

	private InstaxControl printer = null;
	private ProgressDialog2 progressDialog = null;
	private ErrorDialogManager errorNotifier = null;
	private SingleButtonDialog confirmDialog = null;
	private RadioButton tenMinuteButton = null;
	private RadioButton fiveMinuteButton = null;
	private RadioButton offButton = null;

	/**
	 * Stays -1 until LoadPowerOffTask reads a value from the printer.
	 */
	private int powerOffSeconds = -1;
	
	/**
	 * Makes sure the printer is queried only once per activity instance, not on every onStart.
	 */
	private boolean loaded = false;

	/**
	 * The parameters, in order, are power off seconds, feed, cut and jam values.
	 */
	private static class ApplyPowerOffTask extends AsyncTask<Integer, Integer, Boolean> {
		WeakReference<SettingAutoPowerOffActivity> activityRef;

		ApplyPowerOffTask(SettingAutoPowerOffActivity activity) {
			activityRef = new WeakReference<SettingAutoPowerOffActivity>(activity);
		}

		/**
		 * The first query is sent with 0 and the second with 1, but the second runs only when the
		 * first returns OK, film empty, battery empty or cover open. The result reported comes
		 * from the last query made.
		 */
		protected Boolean applyPowerOffSetting(Integer... params) {
			PrintEvent event = null;
			PrinterStatus newInfo = new PrinterStatus();
			newInfo.inkLevel = params[0];
			newInfo.feedCount = params[1];
			newInfo.cutCount = params[2];
			newInfo.jamCount = params[3];
			
			InstaxControl printer = activityRef.get().getPrinter();
			event = printer.queryInstaxInfoWithPassword(newInfo, 0);
			if (event.result == PrintEvent.PrintResult.RET_OK ||
					event.result == PrintEvent.PrintResult.E_FILM_EMPTY ||
					event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY ||
					event.result == PrintEvent.PrintResult.E_COVER_OPEN) {
				event = activityRef.get().getPrinter().queryInstaxInfoWithPassword(newInfo, 1);
			}
			
			if (event.result == PrintEvent.PrintResult.RET_OK ||
					event.result == PrintEvent.PrintResult.E_FILM_EMPTY ||
					event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY ||
					event.result == PrintEvent.PrintResult.E_COVER_OPEN) {
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}
		}

		/**
		 * Runs on the UI thread through onPostExecute, after the background work is done.
		 */
		protected void onApplyResult(Boolean result) {
			super.onPostExecute(result);
			activityRef.get().progressDialog.dismiss();
			
			if (result) {
				activityRef.get().setResult(-1);
				finishFromListener(activityRef.get());
			}
			else {
				activityRef.get().errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_SET_AUTOPOWEROFF);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			return applyPowerOffSetting(params);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			onApplyResult(success);
		}
	}

	private static class LoadPowerOffTask extends AsyncTask<String, Void, Boolean> {
		WeakReference<SettingAutoPowerOffActivity> activityRef;

		LoadPowerOffTask(SettingAutoPowerOffActivity activity) {
			activityRef = new WeakReference<SettingAutoPowerOffActivity>(activity);
		}

		/**
		 * On OK or one of the three tolerated printer errors, inkLevel is stored as the current
		 * power off seconds.
		 */
		protected Boolean loadPowerOffSetting(String... params) {
			PrintEvent event = null;
			PrinterStatus info = new PrinterStatus();

			InstaxControl printer = activityRef.get().getPrinter();
			event = printer.queryInstaxInfo(info);
			if (event.result == PrintEvent.PrintResult.RET_OK ||
					event.result == PrintEvent.PrintResult.E_FILM_EMPTY ||
					event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY ||
					event.result == PrintEvent.PrintResult.E_COVER_OPEN) {
				activityRef.get().setPowerOffSeconds(info.inkLevel);
				return Boolean.TRUE;
			}
			else {
				return Boolean.FALSE;
			}
		}

		protected void applyLoadedSetting(Boolean result) {
			super.onPostExecute(result);
			activityRef.get().progressDialog.dismiss();
			
			if (result) {
				// Integer division maps 600 to 10, 300 to 5 and 0 to 0; any other value, such as
				// 180 (giving 3), or a failed load leaves no button checked.
				int actualMin = activityRef.get().getPowerOffSeconds() / 60;
				if (actualMin == 10) {
					activityRef.get().getTenMinuteButton().setChecked(true);
				}
				else if (actualMin == 5) {
					activityRef.get().getFiveMinuteButton().setChecked(true);
				}
				else if (actualMin == 0) {
					activityRef.get().getOffButton().setChecked(true);
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return loadPowerOffSetting(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			applyLoadedSetting(result);
		}
	}

	/**
	 * Recycles the views under the root layout and requests garbage collection before closing.
	 */
	private void closeAndFinish() {
		InstaxUtil.recycleView(findViewById(IdResources.auto_power_off_root));
		System.gc();
		finish();
	}

	private class DialogCancelListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			confirmDialog.dismiss();
			// Result 0 marks the exit caused by Wi-Fi being unavailable.
			SettingAutoPowerOffActivity.this.setResult(0);
			finishFromListener(SettingAutoPowerOffActivity.this);
		}
	}

	protected int getPowerOffSeconds() {
		return powerOffSeconds;
	}

	protected RadioButton getFiveMinuteButton() {
		return fiveMinuteButton;
	}

	protected InstaxControl getPrinter() {
		return printer;
	}

	private RadioButton getOffButton() {
		return offButton;
	}

	private RadioButton getTenMinuteButton() {
		return tenMinuteButton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutResources.activity_setting_auto_power_off);
		
		// Every read and write goes through this shared printer control instance.
		printer = InstaxControl.getInstance();

		tenMinuteButton = (RadioButton)findViewById(IdResources.radio_auto_power_off_10min);
		fiveMinuteButton = (RadioButton)findViewById(IdResources.radio_auto_power_off_5min);
		offButton = (RadioButton)findViewById(IdResources.radio_auto_power_off_never);

		findViewById(IdResources.auto_power_off_ok).setOnClickListener(new ConfirmClickListener());
		findViewById(IdResources.auto_power_off_cancel).setOnClickListener(new CancelClickListener());

		progressDialog = new ProgressDialog2(this);
		errorNotifier = new ErrorDialogManager(this, new Handler());
		confirmDialog = new SingleButtonDialog(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (!loaded) {
			loaded = true;
			progressDialog.showProgress();
			// The string argument is passed to the task, but loadPowerOffSetting never reads it.
			new LoadPowerOffTask(SettingAutoPowerOffActivity.this).execute("");
		}
		Analytics.trackScreen(getApplicationContext(), "SettingAutoPowerOff");
	}

	/**
	 * Called from the background thread in loadPowerOffSetting; the value is read later in
	 * applyLoadedSetting on the UI thread.
	 */
	private void setPowerOffSeconds(int powerOffSeconds) {
		this.powerOffSeconds = powerOffSeconds;
	}
}
