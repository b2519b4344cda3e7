package task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;

import app.editor.InstaxUtil;
import app.loader.ImageLoaderFactory;

/**
 * Sends the logout (token removal) request of an SNS account in the background: execute(url,
 * logCategory); without a url (Dropbox) the signed-in Dropbox client revokes its token and the
 * screen set by setActivity forgets it. When it is done, whatever the answer, the screen gets
 * message 1106, on which it shows its logout result.
 */
public class SnsLogoutTask extends AsyncTask<String, Void, Integer> {

    private final Handler handler;
    private final InstaxUtil.PhotoGroup group;
    private Activity activity;

    public SnsLogoutTask(Handler handler, InstaxUtil.PhotoGroup group) {
        this.handler = handler;
        this.group = group;
    }

    /** The screen whose Dropbox sign-in (preferences "dropbox-sample") a logout without a url ends. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(String... params) {
        String category = (params.length > 1) ? params[1] : "";
        try {
            if (params[0] == null) {
                ImageLoaderFactory.create().auth().tokenRevoke();
                if (activity != null) {
                    activity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).edit()
                            .remove("access-token").commit();
                }
                InstaxUtil.logDebug(category, "Logout " + group + " : token revoked");
                return 200;
            }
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
