/*
 * Runs one background check of an external Wi-Fi connection attempt for a ConnectRunnable, using
 * its activity, dialog, handlers and result flag. Each check either reports failure to the
 * caller's handler as message 1103 and dismisses the progress dialog, or re-posts the owning
 * runnable on checkHandler so another task checks again 500 ms later.
 */
package app.editor;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;

class ConnectCheckTask extends AsyncTask {

    final ConnectRunnable owner;

    ConnectCheckTask(ConnectRunnable connectRunnable) {
        this.owner = connectRunnable;
    }

    /**
     * Returns null on every path. The failure decision reads the static connectFailed flag in
     * WifiControl, so that flag is either set before this check or set by the API 29 branch.
     */
    protected Void runConnectCheck(Void... params) {
        try {
            WifiControl2 instance = WifiControl2.getInstance();
            // On API 29 and later, the network callback is stopped and a non-matching SSID counts
            // as failure. Older versions call setExternalNetworkState and rely on the shared
            // connectFailed flag.
            if (Build.VERSION.SDK_INT >= 29) {
                instance.stopNetworkCallback();
                WifiManager wm = (WifiManager) owner.activity.getSystemService("wifi");
                if (!WifiControl2.getInstance().isSsidMatchingFilter(wm)) {
                    WifiControl.setConnectFailed(true);
                }
            } else {
                instance.setExternalNetworkState();
            }
            if (WifiControl.isConnectFailed()) {
                Message message = Message.obtain();
                message.what = 1103;
                // arg1 is 1 when the runnable was built with resultFlag true and stays 0
                // otherwise.
                if (owner.resultFlag) {
                    message.arg1 = 1;
                }
                owner.callback.sendMessage(message);
                owner.dialog.dismiss();
                InstaxUtil.logDebug(WifiControl.getTag(), "connectExternalNetWork end");
                return null;
            }
            // While the flag stays false, re-posting the same runnable starts a fresh task, so
            // checks repeat every 500 ms.
            owner.checkHandler.postDelayed(owner, 500L);
            return null;
        } catch (Exception e) {
            // An exception ends the polling: the dialog is dismissed, but no message reaches the
            // caller.
            InstaxUtil.logMessage(WifiControl.getTag(), "connectExternalNetWork の処理監視中に例外発生", e, true);
            owner.dialog.dismiss();
            return null;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runConnectCheck((Void[]) params);
    }
}
