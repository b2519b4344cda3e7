/*
 * Starts Wi-Fi operations through the WifiControl2 singleton, shows a progress dialog and polls
 * for the result every 500 ms on a Handler. reconnectWifi and disconnectWifi wait for the
 * connecting flag to become true, then dismiss the dialog and clear the flag.
 * connectExternalNetwork hands polling to ConnectRunnable and ConnectCheckTask, which read
 * connectFailed. initWifiControl gives WifiControl2 the activity, the saved AP filter and the
 * handler.
 */
package app.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import app.ui.StringResources;

/**
 * Static state shared with ConnectCheckTask. pendingCheck is the most recently started polling
 * runnable, and the two flags are read by the loops.
 */
public abstract class WifiControl {

    private static final String TAG = "WifiControl";
    private static Runnable pendingCheck;
    private static boolean connecting;
    private static boolean connectFailed;

    static String getTag() {
        return TAG;
    }

    static boolean isConnecting() {
        return connecting;
    }

    static boolean isConnectFailed() {
        return connectFailed;
    }

    static Runnable getPendingCheck() {
        return pendingCheck;
    }

    static void setConnecting(boolean state) {
        connecting = state;
    }

    static void setConnectFailed(boolean state) {
        connectFailed = state;
    }

    public static void reconnectWifi(Activity activity) {
        InstaxUtil.logDebug(TAG, "chgWifiStateAndConnect start");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(StringResources.wifiProcessingMessage));
        // Unlike the dialogs in connectExternalNetwork and disconnectWifi, this one is left
        // cancelable.
        builder.setOnKeyListener(null);
        AlertDialog dialog = builder.create();
        dialog.show();
        WifiControl2.getInstance().toggleWifiAndReconnect();
        // new Handler() binds to the calling thread's Looper, so this method runs on a thread that
        // has one, normally the main thread.
        Handler handler = new Handler();
        // pendingCheck is assigned before posting so it holds the most recently started check.
        // The loop re-posts itself, so a later call that replaces pendingCheck does not change it.
        handler.postDelayed(pendingCheck = new Runnable() {

            @Override
            public void run() {
                try {
                    // A true flag marks the end of the operation; until then the check re-posts
                    // itself every 500 ms. Resetting the flag to false makes the next operation
                    // wait again.
                    if (!isConnecting()) {
                        handler.postDelayed(this, 500L);
                        return;
                    }
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        InstaxUtil.logDebug(getTag(), "chgWifiStateAndConnect end");
                    }
                    setConnecting(false);
                } catch (Exception e) {
                    // An exception also clears the flag, and nothing is re-posted, so the loop
                    // stops.
                    setConnecting(false);
                }
            }
        }, 500L);
    }

    /**
     * Synchronized on the class, so dialog creation and the pendingCheck assignment from two calls
     * cannot interleave. isStart becomes resultFlag, which ConnectCheckTask sends as arg1 of
     * message 1103.
     */
    public static synchronized void connectExternalNetwork(Activity activity, Handler responseHandler, boolean isStart) {
        try {
            InstaxUtil.logDebug(TAG, "connectExternalNetWork start");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getResources().getString(StringResources.wifiProcessingMessage));
            builder.setOnKeyListener(null);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            Handler mHandler = new Handler();
            mHandler.postDelayed(pendingCheck = new ConnectRunnable(activity, isStart, responseHandler, dialog, mHandler), 500L);
        } catch (Exception e) {
            InstaxUtil.logMessage(TAG, "connectExternalNetWork の最中に例外発生", e, true);
        }
    }

    public static void disconnectWifi(Activity activity) {
        try {
            InstaxUtil.logDebug(TAG, "Wifi切断-切断処理開始");
            // The dialog and polling start only when WifiControl2 reports that the network was
            // disabled; otherwise this returns silently.
            if (WifiControl2.getInstance().disableCurrentNetwork()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(StringResources.wifiProcessingMessage));
                builder.setOnKeyListener(null);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                Handler handler = new Handler();
                handler.postDelayed(pendingCheck = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!isConnecting()) {
                                handler.postDelayed(this, 500L);
                                return;
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                InstaxUtil.logDebug(getTag(), "切断処理終了");
                                // Here the flag is cleared only while the dialog is still showing;
                                // if the dialog was already dismissed, the flag stays true.
                                setConnecting(false);
                            }
                        } catch (Exception e) {
                            setConnecting(false);
                        }
                    }
                }, 500L);
            }
        } catch (Exception e) {
            // Failures are only logged, and nothing is reported to the caller.
            InstaxUtil.logDebug(TAG, "切断処理失敗");
        }
    }

    public static void initWifiControl(Activity activity, Handler handler) {
        InstaxUtil.logDebug(TAG, "initWifiControl start");
        WifiControl2 instance = WifiControl2.getInstance();
        instance.setActivity(activity);
        String filter = PrinterSettings.getApFilterOrDefault(activity.getApplicationContext());
        instance.setSsidFilter(filter);
        instance.setHandler(handler);
        InstaxUtil.logDebug(TAG, "initWifiControl fin");
    }

    /**
     * Returns WifiControl2's SSID-filter check for this context's WifiManager; this method makes
     * no other call.
     */
    public static boolean enableWifi(Context context) {
        WifiControl2 instance = WifiControl2.getInstance();
        WifiManager wm = (WifiManager) context.getSystemService("wifi");
        return instance.isSsidMatchingFilter(wm);
    }

    public static boolean isConnected() {
        return WifiControl2.getInstance().isWifiToggled();
    }

    /**
     * Same effect as setConnecting, but public.
     */
    public static void setConnectingState(boolean state) {
        connecting = state;
    }

    public static void setConnectFailedState(boolean state) {
        connectFailed = state;
    }
}
