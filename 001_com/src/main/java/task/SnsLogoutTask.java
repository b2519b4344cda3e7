package task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

import app.editor.InstaxUtil;

/**
 * Sends the logout (token removal) request of an SNS account in the background: execute(url,
 * logCategory). When it is done, whatever the answer, the screen gets message 1106, on which it
 * shows its logout result.
 */
public class SnsLogoutTask extends AsyncTask<String, Void, Integer> {

    private final Handler handler;
    private final InstaxUtil.PhotoGroup group;

    public SnsLogoutTask(Handler handler, InstaxUtil.PhotoGroup group) {
        this.handler = handler;
        this.group = group;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String category = (params.length > 1) ? params[1] : "";
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            int code = con.getResponseCode();
            con.disconnect();
            InstaxUtil.logDebug(category, "Logout " + group + " : HTTP " + code);
            return code;
        } catch (Exception e) {
            InstaxUtil.logMessage(category, "Logout " + group + " failed", e, true);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        Message message = Message.obtain();
        message.what = 1106;
        message.arg1 = code;
        handler.sendMessage(message);
    }
}
