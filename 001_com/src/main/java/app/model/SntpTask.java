/*
 * Runs SntpClient off the main thread and reports to the handler: message 115 carrying a Date on
 * success, or message 113 with no object on failure.
 */
package app.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.editor.InstaxUtil;

import java.util.Date;

public class SntpTask extends AsyncTask {

	private Handler handler;
	private final String tag = "SNTPUtility";
	private String host;
	private int timeout;

	private boolean done = false;

	public SntpTask(Handler handler, String host, int timeout) {
		this.handler = handler;
		this.host = host;
		this.timeout = timeout;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		SntpClient sntp = new SntpClient();
		if (sntp.requestTime(host, timeout)) {
			// getNtpTime returns Unix milliseconds, which Date takes directly.
			Date date = new Date(sntp.getNtpTime());
			return date;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object) {
		// done flips to true after the first report, so this instance never sends a second
		// message.
		if (done == false) {
			if (object != null) {
				InstaxUtil.logDebug(tag, "時刻の取得に成功");
				Message msg = Message.obtain();
				msg.what = 115;
				msg.obj = object;
				handler.sendMessage(msg);
			} else {
				InstaxUtil.logDebug(tag, "時刻の取得に失敗");
				Message msg = Message.obtain();
				msg.what = 113;
				handler.sendMessage(msg);
			}
			done = !done;
		}
	}

}
