/*
 * Manages Wi-Fi for the app: it scans for access points whose SSID starts with a prefix, switches
 * the device to a chosen SSID, and later returns to the network that was in use before. Each
 * outcome is reported to a Handler as a numbered Message. One shared instance holds the Activity,
 * Handler, timeouts and saved network state, and setActivity must come first because most methods
 * reach system services through that Activity. Scanning starts on a worker thread and continues
 * through a scan-results receiver until access points are found, the timeout passes or detection
 * is cancelled. Connecting runs connectToSsid on a worker thread: on Android 10 and later it uses
 * a network suggestion and a NetworkRequest callback, and before that it uses configured networks
 * and enableNetwork, then polls the supplicant state until connected or timed out. A chain of
 * receivers and a polling thread follow the switch away from a network and re-save the outside
 * network.
 */
package app.editor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import app.ui.StringResources;

public class WifiControl2 {
    /**
     * Eagerly created instance returned by getInstance; the worker threads, receivers and
     * callbacks created by an instance act on that same instance.
     */
    private static WifiControl2 sInstance = new WifiControl2();

    /**
     * Set true only when a connect poll sees the requested SSID connected with a usable state;
     * finishConnect reads it to choose between success, cancel and failure.
     */
    boolean connected;
    /**
     * Network ID recorded in onAvailable of the NetworkRequest callback. On Android 10 and later
     * connectToSsid reuses it as the target ID, so -1 means no callback has fired yet.
     */
    int previousNetworkId = -1;
    /**
     * ID of the network connectToSsid is switching to, with -1 meaning none found or added. On
     * Android 10 and later, after a successful suggestion, it is set to currentNetworkId + 1,
     * which differs from the current ID so the switch branch runs.
     */
    int targetNetworkId;
    private final String logTag = "WifiControl";

    private Activity activity;
    private Handler handler;

    /**
     * Wall-clock start in milliseconds, set when detection or connecting begins; getApLists
     * measures elapsed time from it against timeout.
     */
    private long startTime = 0;
    private String ssidFilter;
    /**
     * Both values are milliseconds loaded by loadTimeouts. timeout bounds access-point detection
     * and the wait for Wi-Fi to turn on; connectTimeout bounds adding and joining the target
     * network.
     */
    private long timeout;
    private long connectTimeout;

    /**
     * Cleared by startDetect and set by cancelDetect; getApLists and startScan poll it to stop
     * detection.
     */
    private boolean scanCancelled = false;
    /**
     * Read by the add loop in connectToSsid, by both loops in connectAndWait and by finishConnect;
     * connectToSsid resets it to false whenever it starts.
     */
    private boolean connectCancelled = false;
    /**
     * True when this class switched Wi-Fi on; restoreWifiSettings uses it to switch Wi-Fi back
     * off, then clears it.
     */
    private boolean wifiToggled = false;
    private String savedSsid = null;
    /**
     * Network ID current before connectToSsid switched away, saved alongside savedSsid.
     * restoreWifiSettings re-enables it when it is 0 or above, then resets it to -1.
     */
    private int currentNetworkId = -1;

    /**
     * Outside network saved by saveExternalNetworkInfo; Integer.MIN_VALUE in the ID and type
     * fields marks that no active network was seen.
     */
    private String externalNetwork = null;
    private int externalNetworkId = Integer.MIN_VALUE;
    private int externalNetworkType = Integer.MIN_VALUE;
    /**
     * Whether Wi-Fi was on when saveExternalNetworkInfo last ran; setExternalNetworkState switches
     * Wi-Fi off only if it was off then and is on now.
     */
    private boolean wifiEnabledBefore = false;

    /**
     * SSID the app wants to join; getSocketFactory searches for a factory only when the current
     * SSID equals it, ignoring case.
     */
    private String selectedSsid = null;

    /**
     * The flags are static, so every WifiControl2 shares them, while the receivers belong to each
     * instance.
     */
    static boolean scanReceiverRegistered = false;
    static boolean stateReceiverRegistered = false;
    static boolean networkReceiverRegistered = false;

    /**
     * Network delivered by the NetworkRequest callback. getSocketFactory prefers it over
     * searching, and stopNetworkCallback clears it.
     */
    private Network boundNetwork = null;
    /**
     * Callback of the pending or active NetworkRequest made by connectWithSpecifier; null when
     * none is registered.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Waits up to about 20 s for the active network to connect, then re-saves the outside network
     * and reports message 1102. It is started by networkReceiver and by toggleWifiAndReconnect.
     */
    private class CheckConnectNetworkThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                InstaxUtil.logDebug(logTag, "CheckConnectNetworkThread start");
                // Polls every 100 ms for at most 200 passes. The counter adds sleep time only, so
                // time spent in system calls lengthens the real wait.
                for(int interval = 0; interval < 20000; interval += 100)
                {
                    WifiManager wifiManager = (WifiManager)getActivityOf(WifiControl2.this).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    ConnectivityManager connectivityManager = (ConnectivityManager)getActivityOf(WifiControl2.this).getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                    int ipNum = wifiManager.getConnectionInfo().getIpAddress();

                    // connected or ipaddress obtained
                    if (info != null && info.isConnected() && (state == NetworkInfo.DetailedState.CONNECTED || (state == DetailedState.OBTAINING_IPADDR && ipNum != 0)))
                    {
                        String IPAddress = String.format("IP Adrress : %02d.%02d.%02d.%02d"
                                ,(ipNum >> 0) & 0xff
                                ,(ipNum >> 8) & 0xff
                                ,(ipNum >> 16) & 0xff
                                ,(ipNum >> 24) & 0xff);
                        InstaxUtil.logDebug(logTag, String.format("SSID : %s, IPAddr : %s",wifiManager.getConnectionInfo().getSSID(),IPAddress));
                        InstaxUtil.logDebug(logTag, "connected");
                        break;
                    }
                    // Sleeps only while not yet connected; an interrupt lands in the catch block,
                    // and the finally block still runs.
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                InstaxUtil.logMessage(logTag, "wifi設定変更中に例外が発生", ex, true);
                WifiControl.setConnectingState(true);
            } finally {
                InstaxUtil.logDebug(logTag, "CheckConnectNetworkThread 終了処理開始");
                WifiManager wifiManager = (WifiManager)getActivityOf(WifiControl2.this).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                ConnectivityManager connectivityManager = (ConnectivityManager)getActivityOf(WifiControl2.this).getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Update the external access information only when the current SSID does not match the filter
                if (!isSsidMatchingFilter(wifiManager)) {
                    InstaxUtil.logDebug(logTag, "Wifi切り替え時に外部ネットワークへの接続に成功");
                    // Runs whether or not the poll loop saw a connection, so a timed-out wait can
                    // still overwrite the saved outside network with whatever is active now.
                    saveExternalNetworkInfo();
                }

                // Only a connected Wi-Fi or WiMAX active network leads to re-enabling all
                // configured networks, which happens only before Android 10 (see
                // resetNetworkStatus).
                if (info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX)) {
                    resetNetworkStatusOn(WifiControl2.this, wifiManager);
                }

                // Message 1102 is sent on every exit (connected, timed out or failed), so the
                // handler cannot tell these apart from this message alone.
                Message msg = Message.obtain();
                msg.what = 1102;
                if (handler != null) {
                    handler.sendMessage(msg);
                }

                WifiControl.setConnectingState(true);
                InstaxUtil.logDebug(logTag, "CheckConnectNetworkThread end");
            }
        }
    }

    public static WifiControl2 getInstance() {
        return sInstance;
    }

    /**
     * Broadcast receiver for handling APList detection.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each scan-results broadcast reruns getApLists, which either reports the list, starts
            // another scan, or stops on timeout or cancel; this is the detection loop.
            if (intent.getAction().equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                InstaxUtil.logDebug(logTag, "mWifiManagerStartScanReceiver, receive Time");
                getApListsOn(WifiControl2.this);
            }
        }
    };

    /**
     * BroadcastReceiver to monitor supplicant state changes after the current network was disabled.
     * When DISCONNECTED or COMPLETED is detected, the registered receivers are unregistered and
     * the receiver that monitors the network's connection state is registered.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstaxUtil.logDebug(logTag, String.format("切断時のステータス監視 ,status : %s", intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).toString()));
            // 一度でも状態被遷移（ネットワークDisconnected）を検知
            if (intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).equals(SupplicantState.DISCONNECTED)
                    || intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE).equals(SupplicantState.COMPLETED)) {
                // stopReceivers also unregisters this receiver, so only the first DISCONNECTED or
                // COMPLETED event acts; any other state is ignored and monitoring continues.
                stopReceiversOn(WifiControl2.this);
                // networkReceiver listens for the same supplicant-state action, so the next state
                // change after this one starts CheckConnectNetworkThread.
                getActivityOf(WifiControl2.this).registerReceiver(getNetworkReceiverOf(WifiControl2.this), new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                networkReceiverRegistered = true;
            }
        }
    };

    /**
     * BroadcastReceiver for monitoring network cut and reconnection
     * When it is detected, the registered receivers are unregistered
     * and a thread checking the network connection is started.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstaxUtil.logDebug(logTag, "ネットワークの接続状況変更を検知");
            // Any state change triggers this path. Unregistering first keeps a burst of events
            // from starting more than one checking thread.
            stopReceiversOn(WifiControl2.this);
            Thread thread = new CheckConnectNetworkThread();
            thread.start();
        }
    };

    public WifiControl2()
    {
    }

    /**
     * Sets the Activity (used to get a valid context for the receivers).
     * @param activity
     */
    public void setActivity(Activity activity)
    {
        // Unregister the receivers before the activity is cleared
        if (activity == null) stopReceivers();
        this.activity = activity;

        // Timeouts are reloaded for each non-null activity; with null, timeout and connectTimeout
        // keep their earlier values.
        loadTimeouts();
    }

    /**
     * Sets the Handler that the session will use for communicating with the instance operator.
     * @param handler
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Sets the SSID string prefix that should be used for filtering.
     * @param ssid
     */
    public void setSsidFilter(String ssid)
    {
        // The filter is used as a regular expression after a '^' anchor in getApLists,
        // saveExternalNetworkInfo and isSsidMatchingFilter, so characters such as '.' or '(' keep
        // their regex meaning.
        ssidFilter = ssid;
    }

    /**
     * Sets the SSID of the access point to establish connection to.
     * @param ssid
     */
    public void setSelectedSsid(String ssid)
    {
        selectedSsid = ssid;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public int getExternalNetworkId()
    {
        return externalNetworkId;
    }

    public String getExternalNetwork() {
        return externalNetwork;
    }

    /***
     * Queries whether the network state differs from the saved external network
     * @return true if the network type or network ID differs from the saved external network
     */
    public boolean isWifiSettingChanged() {
        // Example: the saved type is TYPE_WIFI with ID 3. If the active network is Wi-Fi but the
        // connection info reports ID 5, the ID test returns true. For a saved mobile type, the ID
        // compared is the one WifiManager reported when it was saved.
        InstaxUtil.logDebug(logTag,"isChangedWifiSetting");
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager =  (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Current network state
        InstaxUtil.logDebug(logTag, String.format("初期Wifi状態 [ NetworkType : %d, NetworkID : %d ]",externalNetworkType,externalNetworkId));

        //新たに接続したネットワークの状態から設定変更チェック
        //If the network ID of the external network is different, it is judged as changed.
        if (networkInfo == null)
        {
            // With no active network this reports a change unless no external network was saved.
            if (externalNetworkType != Integer.MIN_VALUE)
            {
                return true;
            }
        }
        else
        {
            //If the network type of the external connection differs, it is judged as changed.
            if (externalNetworkType != networkInfo.getType())
            {
                return true;
            }
            else if (externalNetworkId != wifiManager.getConnectionInfo().getNetworkId())
            {
                return true;
            }
        }
        // Reached when the active network has the saved type and ID, or when there is no active
        // network and nothing was saved.
        return false;
    }

    public int getExternalNetworkType() {
        return externalNetworkType;
    }

    public String getSelectedSsid()
    {
        return selectedSsid;
    }

    public String getCurrentSsid()
    {
        String ssid = null;
        // Double quotes are stripped, so a reported SSID in quotes comes back bare; this depends
        // on the activity set by setActivity.
        ssid = ((WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        if(ssid != null){
            return ssid.replace("\"","");
        }
        return null;
    }

    public String getCurrentSsidFrom(Context context)
    {
        String ssid = null;
        // Same as getCurrentSsid, but reads the service through the given context, so it works
        // before setActivity.
        ssid = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        if(ssid != null){
            return ssid.replace("\"","");
        }
        return null;
    }

    /**
     * Get the current network ID
     * @return network ID number
     */
    public int getCurrentNetworkId()
    {
        return ((WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getNetworkId();
    }

    public SocketFactory getSocketFactory(){
        InstaxUtil.logDebug(logTag,"Call getSocketFactory.");

        // Without an activity there is no context for ConnectivityManager, so null is returned.
        if(activity == null)
        {
            return null;
        }

        // A network delivered by the NetworkRequest callback takes priority over the search below.
        if(boundNetwork != null)
        {
            return boundNetwork.getSocketFactory();
        }

        SocketFactory socketFactory = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networkList = connectivityManager.getAllNetworks();
        InstaxUtil.logDebug(logTag,"Get All Networks");
        // The current SSID does not depend on nw. The first Wi-Fi network with internet capability
        // wins whenever the current SSID equals selectedSsid ignoring case; otherwise the result
        // stays null.
        for(Network nw : networkList)
        {
            NetworkCapabilities nwCapabilities = connectivityManager.getNetworkCapabilities(nw);
            if(nwCapabilities == null)
            {
                continue;
            }
            if(nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                if(nwCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    InstaxUtil.logDebug(logTag,String.format("NetworkCapabilities [%s]", nwCapabilities.toString()));
                    String ssid = getCurrentSsid();
                    InstaxUtil.logDebug(logTag,String.format("CurrentSSID : %s, SelectedSSID : %s",ssid, selectedSsid));
                    if(ssid != null && ssid.equalsIgnoreCase(selectedSsid))
                    {
                        socketFactory = nw.getSocketFactory();
                        break;
                    }
                }
            }
        }
        InstaxUtil.logDebug(logTag,"Finish getSocketFactory.");
        return socketFactory;
    }

    /**
     * Saves the external access information
     * The external access information is below
     * 1. The Network ID of the connected network
     * 2. The type of network connected
     * 3. The SSID of the connected Wi-Fi ("MOBILE" for mobile networks)
     * If the connected Wi-Fi SSID matches the SSID filter, the external access information is not overwritten
     */
    public void saveExternalNetworkInfo() {
        // wifiEnabledBefore is refreshed on every call, even when the rest of the record is kept
        // because the SSID matches the filter.
        InstaxUtil.logDebug(logTag, "saveExternalAccessNetworkInfo");
        String ssid = null;
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiEnabledBefore = wifiManager.isWifiEnabled();

        ssid = wifiManager.getConnectionInfo().getSSID();
        if(ssid != null){
            ssid = ssid.replace("\"","");
        }

        ConnectivityManager connectivityManager =  (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // For Wi-Fi and WiMAX the old record is kept when the SSID starts with the filter, so
            // joining a matching access point never replaces the outside network. Mobile types
            // always overwrite it, with the name MOBILE and the Wi-Fi network ID reported at that
            // moment.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    // Example with filter CAM: SSID CAM_01 matches and nothing is saved; SSID
                    // HomeNet does not match, so its type, name and ID are saved.
                    if (!Pattern.compile("^" + ssidFilter).matcher(ssid).find()) {
                        externalNetworkType = networkInfo.getType();
                        externalNetwork = ssid;
                        externalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                    }
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    externalNetwork = "MOBILE";
                    externalNetworkType = networkInfo.getType();
                    externalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    if (!Pattern.compile("^" + ssidFilter).matcher(ssid).find()) {
                        externalNetworkType = networkInfo.getType();
                        externalNetwork = ssid;
                        externalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                    }
                    break;
                // Any other type is saved without filtering, and unlike the Wi-Fi cases the SSID
                // keeps its surrounding quotes.
                default:
                    InstaxUtil.logDebug(logTag,"接続しているネットワークの種類 :未接続");
                    externalNetworkType = networkInfo.getType();
                    externalNetwork = wifiManager.getConnectionInfo().getSSID();
                    externalNetworkId = wifiManager.getConnectionInfo().getNetworkId();
                    break;
            }
            InstaxUtil.logDebug(logTag, String.format("接続しているネットワークの種類 : %s, NETWORK_TYPE : %s, NETWORK_ID : %d",externalNetwork, externalNetworkType,externalNetworkId));
        }
        else {
            // With no active network, all three fields go back to the not-saved markers that
            // isWifiSettingChanged and setExternalNetworkState test against.
            externalNetworkId = Integer.MIN_VALUE;
            externalNetworkType = Integer.MIN_VALUE;
            externalNetwork = null;
            InstaxUtil.logDebug(logTag, String.format("接続しているネットワークの種類 : 未接続, NETWORK_TYPE : %s",externalNetworkType));
        }
    }

    public boolean bindToConnectedNetwork(ConnectivityManager connectivityManager)
    {
        // On Android 10 and later, the whole process is bound to the first network reporting
        // internet capability, which need not be Wi-Fi, and true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for(Network network : allNetworks)
            {
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                if(nc == null)
                {
                    continue;
                }
                if(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    connectivityManager.bindProcessToNetwork(network);
                    return true;
                }
            }
            // Reached only when no network had internet capability; returns whether any SSID is
            // reported, without binding anything.
            String ssid = getCurrentSsid();
            return ssid != null;
        }
        else{
            // Before Android 10 nothing is bound; the result only reflects whether the active
            // network is connected.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info ==null) return false;
            return info.isConnected();
        }
    }

    /**
     * Starts scanning for access points.<br />
     * The scanCancelled flag allows the instance method to detect and exit if the cancel method is called.
     */
    public void startDetect()
    {
        InstaxUtil.logDebug(logTag, "detect");
        // Clearing the flag here lets a new detection run after an earlier cancelDetect.
        scanCancelled = false;

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // Message 601 is sent before any work. Message 632 with arg1 0 follows if
                // switching Wi-Fi on, resetting networks or starting the scan throws.
                Message msg = Message.obtain();
                msg.what = 601;
                if (handler!=null)handler.sendMessage(msg);

                try
                {
                    WifiManager wifiManager;
                    setStartTime(WifiControl2.this, System.currentTimeMillis());
                    InstaxUtil.logDebug(logTag, "Start Time");

                    wifiManager = (WifiManager)getActivityOf(WifiControl2.this).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Passing false means that before Android 10 an enabled Wi-Fi stays on, and a
                    // disabled one is switched on and waited for. On Android 10 and later the
                    // Wi-Fi panel opens only when Wi-Fi is off.
                    toggleWifiOn(WifiControl2.this, wifiManager, false);

                    //Reset Network WIFI
                    resetNetworkStatusOn(WifiControl2.this, wifiManager);

                    //スキャン開始
                    startScanOn(WifiControl2.this, wifiManager);
                }
                catch (Exception ex)
                {
                    msg = Message.obtain();
                    msg.what = 632;
                    msg.arg1 = 0;

                    if (handler!=null)handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }
    /**
     * Stops scanning for access points and unregisters the scanReceiver.<br />
     * A future call to startDetect should be able to ensure a fresh instance.
     */
    public void cancelDetect()
    {
        // Setting the flag first lets a running getApLists stop on its next pass. The receiver is
        // unregistered only when the shared flag shows it as registered.
        scanCancelled = true;
        if (scanReceiverRegistered)
        {
            activity.unregisterReceiver(scanReceiver);
            scanReceiverRegistered=false;
        }
    }

    /**
     * Starts the process of connecting to the access point.
     * Uses a separate Thread to do all processing, so this method will return before connect completion.
     */
    public void connectInBackground(String SSID)
    {
        // Stored before the thread starts, so getSocketFactory and the failure message see the new
        // SSID at once.
        selectedSsid = SSID;

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = 606;
                // Message 606 marks the start. Both Exceptions and Errors are caught, and either
                // sends 633 with arg1 0 and the SSID as obj, provided a handler is set.
                if (getHandlerOf(WifiControl2.this)!=null)getHandlerOf(WifiControl2.this).sendMessage(msg);

                try
                {
                    //開始時間取得
                    InstaxUtil.logDebug(logTag, "開始時間の取得");
                    setStartTime(WifiControl2.this, System.currentTimeMillis());

                    InstaxUtil.logDebug(logTag,"Call connectInstax");
                    // The whole connection runs on this worker thread. On Android 10 and later the
                    // final wait continues in the NetworkRequest callback instead.
                    connectToSsidOn(WifiControl2.this, getSelectedSsidOf(WifiControl2.this));
                    InstaxUtil.logDebug(logTag, "End connectInstax");
                }
                catch (Exception ex)
                {
                    if (getHandlerOf(WifiControl2.this) !=null)
                    {
                        InstaxUtil.logException(logTag, ex);
                        Message msg2 = Message.obtain();
                        msg2.what = 633;
                        msg2.arg1 = 0;
                        msg2.obj = getSelectedSsidOf(WifiControl2.this);
                        getHandlerOf(WifiControl2.this).sendMessage(msg2);
                    }
                }
                catch (Error ex)
                {
                    if (getHandlerOf(WifiControl2.this) !=null)
                    {
                        Message msg2;
                        InstaxUtil.logDebug("Error " , "Error 発生");
                        msg2 = Message.obtain();
                        msg2.what = 633;
                        msg2.arg1 = 0;
                        msg2.obj = getSelectedSsidOf(WifiControl2.this);
                        getHandlerOf(WifiControl2.this).sendMessage(msg2);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels a connection attempt by setting connectCancel to true.<br />
     * This flag can be checked periodically by the method doing the connection.<br />
     * When cancellation is detected, a cleanup process attempts to revert any changes made.
     */
    public void cancelConnect()
    {
        // Takes effect only for an attempt already running, because connectToSsid resets the flag
        // when it starts.
        connectCancelled = true;
    }

    private void loadTimeouts()
    {
        // Empty resource strings fall back to 20000 ms. A non-numeric value makes Long.parseLong
        // throw NumberFormatException out of setActivity.
        if(activity != null)
        {
            String wifiTimeout = activity.getResources().getString(StringResources.WIFI_TIMEOUT);
            if(wifiTimeout != null && !"".equals(wifiTimeout))
            {
                timeout = Long.parseLong(wifiTimeout);
            }
            else
            {
                timeout = 20000;
            }

            String wifiConnectTimeout = activity.getResources().getString(StringResources.WIFI_CONNECT_TIMEOUT);
            if(wifiConnectTimeout != null && !"".equals(wifiConnectTimeout))
            {
                connectTimeout = Long.parseLong(wifiConnectTimeout);
            }
            else
            {
                connectTimeout = 20000;
            }
        }
    }

    /**
     * Attempts to disable the current network connection. </br>
     * This method does not wait for the action to complete.</br>
     * @return true if the network callback was stopped or there was a current connection, otherwise false.</br>
     */
    boolean disableCurrentNetwork()
    {
        // On Android 10 and later this only drops the NetworkRequest and the process binding and
        // reports true; the device's own Wi-Fi choice is left as it is.
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            stopNetworkCallback();
            WifiControl.setConnectingState(true);
            return true;
        }
        else {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                // Before Android 10 the current network is disabled and stateReceiver is
                // registered to follow the resulting supplicant-state changes; the method returns
                // without waiting.
                wifiManager.disableNetwork(info.getNetworkId());
                //再切断検知
                activity.registerReceiver(stateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                stateReceiverRegistered = true;
                return true;
            }
        }
        // Reached only before Android 10, when getConnectionInfo returns null.
        return false;
    }

    /**
     * Restores fallback network and access point information.
     */
    private void restoreWifiSettings()
    {
        InstaxUtil.logDebug(logTag,"chgWifiSettingBeforeConect");
        // Runs after a cancelled connect: it re-enables all configured networks, reconnects to the
        // network saved by connectToSsid, and switches Wi-Fi back off if this class had switched
        // it on.
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // 保持していた無効ネットワークを有効化
            resetNetworkStatus(wifiManager);

            //保存しているWifiネットワークを有効化

            if (currentNetworkId >= 0)
            {
                boolean isEnable = false;

                // enableNetwork with disableOthers true is retried every 100 ms while it fails.
                // Once it succeeds, the loop ends as soon as Wi-Fi reports enabled, within 20000
                // ms in total.
                isEnable = wifiManager.enableNetwork(currentNetworkId, true);
                for(int interval = 0; interval < 20000; interval += 100)
                {
                    if(isEnable){
                        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                            break;
                        }
                    }
                    else{
                        isEnable = wifiManager.enableNetwork(currentNetworkId, true);
                    }

                    wait(100);
                }
            }

            //Enabling Wifi with Toggle
            if(wifiToggled)
            {
                // Passing true means that before Android 10 an enabled Wi-Fi is switched off,
                // undoing the earlier switch-on. On Android 10 and later the panel opens only when
                // Wi-Fi is off.
                toggleWifi(wifiManager, wifiToggled);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            // Saved state is cleared even after an interrupt, so a second restore neither
            // re-enables the old network nor touches the Wi-Fi switch.
            wifiToggled = false;
            savedSsid = null;
            currentNetworkId = -1;
        }
    }

    /**
     * Returns the device to the saved outside network. For a non-Wi-Fi outside network it
     * disconnects Wi-Fi and may switch it off. For a Wi-Fi or WiMAX one it disconnects, re-enables
     * the saved network ID and polls until connected.
     */
    synchronized void setExternalNetworkState() {
        InstaxUtil.logDebug(logTag, "setExternalNetworkState");
        try {
            InstaxUtil.logDebug(logTag, "setExternalNetworkState() -- start");
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            resetNetworkStatus(wifiManager);
            // Also true when nothing was saved, since Integer.MIN_VALUE is neither Wi-Fi nor
            // WiMAX.
            if ((externalNetworkType != ConnectivityManager.TYPE_WIFI && externalNetworkType != ConnectivityManager.TYPE_WIMAX))
            {
                //通信断
                wifiManager.disconnect();
                //結果待機
                if (isConnectedToSsid(getSelectedSsid())) {
                    InstaxUtil.logDebug(logTag, "切断待機中");
                }
                // Wi-Fi is switched off only if it was off when the outside network was saved and
                // is on now. toggleWifi receives wifiToggled, so before Android 10 it switches off
                // only when that flag is true.
                if (!wifiEnabledBefore && wifiManager.isWifiEnabled())
                {
                    //wifi offに変更
                    toggleWifi(wifiManager, wifiToggled);
                }
                else {

                    // Otherwise the method waits while the state is DISCONNECTED or DISCONNECTING,
                    // checking every 500 ms for at most 20000 ms; any other state ends the wait at
                    // once.
                    NetworkInfo.DetailedState detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                    InstaxUtil.logDebug(logTag, "Network detailed state : " + detailState.toString());

                    for (int interval = 0; (detailState == DetailedState.DISCONNECTED || detailState == DetailedState.DISCONNECTING) && 20000 > interval; interval += 500) {
                        detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                        wait(500);
                    }
                }
            }
            else
            {

                // Wi-Fi has to be on before the saved network can be enabled.
                if (!wifiManager.isWifiEnabled()) {
                    //wifi onに変更
                    toggleWifi(wifiManager, wifiToggled);
                }

                //通信断
                wifiManager.disconnect();
                //結果待機
                int interval = 0;
                // interval carries over into the next loop, so the disconnect wait and the
                // reconnect wait share 20000 ms; a 3000 ms disconnect leaves 17000 ms to
                // reconnect.
                for (interval = 0; interval < 20000; interval += 100) {
                    NetworkInfo.DetailedState detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                    if (detailState == NetworkInfo.DetailedState.DISCONNECTED) {
                        break;
                    }
                    wait(100);
                }

                // external network connect
                boolean isEnable = wifiManager.enableNetwork(externalNetworkId, true);
                InstaxUtil.logDebug(logTag, "mExternalNetworkID : " + externalNetworkId + ", isEnable : " + String.valueOf(isEnable));

                //結果待機
                for (; interval < 20000; interval += 100) {
                    if(isEnable)
                    {
                        wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        DetailedState detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                        int ipNum = wifiManager.getConnectionInfo().getIpAddress();

                        // Success requires the saved SSID on a Wi-Fi network, plus either a
                        // CONNECTED state or an obtained non-zero IP address.
                        if ((isConnectedToSsid(externalNetwork))
                                && (detailState == DetailedState.CONNECTED ||
                                (detailState == DetailedState.OBTAINING_IPADDR && ipNum != 0))) {
                            String IPAddress = String.format("IP Adrress : %02d.%02d.%02d.%02d"
                                    , (ipNum >> 0) & 0xff
                                    , (ipNum >> 8) & 0xff
                                    , (ipNum >> 16) & 0xff
                                    , (ipNum >> 24) & 0xff);

                            InstaxUtil.logDebug(logTag, String.format("SSID : %s, IPAddr : %s", wifiManager.getConnectionInfo().getSSID(), IPAddress));
                            InstaxUtil.logDebug(logTag, "connected");
                            resetNetworkStatus(wifiManager);
                            break;
                        }
                    }
                    else{
                        //外部通信再開
                        isEnable = wifiManager.enableNetwork(externalNetworkId, true);
                        InstaxUtil.logDebug(logTag, String.format("Network 切り替え作業中 interval : %d, isEnable : %s",interval,String.valueOf(isEnable)));
                    }
                    wait(100);
                }
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "setExternalNetworkState 実行中に例外発生", e, true);
        }
        finally {
            // Runs on every path, including success and exceptions.
            WifiControl.setConnectFailedState(true);
        }
        InstaxUtil.logDebug(logTag, "setExternalNetworkState() -- End");
    }

    /**
     * Switches Wi-Fi on only when it is off, then starts the checking thread and returns without
     * waiting for it.
     */
    void toggleWifiAndReconnect() {
        try {
            if (!isWifiEnabled()) {
                WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                toggleWifi(wifiManager, false);
            }
            CheckConnectNetworkThread thread = new CheckConnectNetworkThread();
            thread.start();
        }catch (Exception ex)
        {
            InstaxUtil.logMessage(logTag, "chgWifiStateAndConnect 実行中に例外発生", ex, true);
        }
    }

    /**
     * Unregisters every registered receiver (scanReceiver, stateReceiver and networkReceiver).
     */
    private synchronized void stopReceivers()
    {
        // Each flag guards its own unregister call, so a second call unregisters nothing. Every
        // call uses the current activity, which is why setActivity(null) runs this before clearing
        // it.
        if (scanReceiverRegistered) {
            activity.unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        if (stateReceiverRegistered) {
            activity.unregisterReceiver(stateReceiver);
            stateReceiverRegistered = false;
        }
        if (networkReceiverRegistered) {
            activity.unregisterReceiver(networkReceiver);
            networkReceiverRegistered = false;
        }
    }

    /**
     * Static forwarders that let the anonymous classes and threads reach this instance's private
     * members; each one calls or reads the member on the given session.
     */
    static void stopReceiversOn(WifiControl2 session) {
        session.stopReceivers();
    }

    static void startScanOn(WifiControl2 session, WifiManager wifiManager){
        session.startScan(wifiManager);
    }

    static void getApListsOn(WifiControl2 session){
        session.getApLists();
    }

    static void resetNetworkStatusOn(WifiControl2 session, WifiManager wifiManager){
        session.resetNetworkStatus(wifiManager);
    }

    static void connectToSsidOn(WifiControl2 session, String instaxSSID) throws Exception {
        session.connectToSsid(instaxSSID);
    }

    static void connectAndWaitOn(WifiControl2 session, String instaxSSID, boolean isEnable) throws InterruptedException {
        session.connectAndWait(instaxSSID, isEnable);
    }

    static void toggleWifiOn(WifiControl2 session, WifiManager wifiManager, boolean mWifiBefState) throws InterruptedException {
        session.toggleWifi(wifiManager, mWifiBefState);
    }

    static void setBoundNetwork(WifiControl2 session, Network network) {
        session.boundNetwork = network;
    }

    static void setStartTime(WifiControl2 session, long tickCount) {
        session.startTime = tickCount;
    }

    static BroadcastReceiver getNetworkReceiverOf(WifiControl2 session) {
        return session.networkReceiver;
    }

    // May return null
    static String getSelectedSsidOf(WifiControl2 session) {
        return session.selectedSsid;
    }

    // May return null
    static Handler getHandlerOf(WifiControl2 session) {
        return session.handler;
    }

    // May return null
    static Activity getActivityOf(WifiControl2 session) {
        return session.activity;
    }

    /**
     * Sets the wifi state to on or off depending on the previous state
     * and waits until Wi-Fi is enabled when it was switched on.
     * @param wifiManager
     * @param mWifiBefState
     * @throws InterruptedException
     */
    private synchronized void toggleWifi(WifiManager wifiManager, boolean mWifiBefState) throws InterruptedException {

        // Android 10 and later open the Wi-Fi settings panel with request code 636 instead of
        // switching directly. startActivityForResult returns at once, so the wait below runs only
        // if Wi-Fi is already on by then or the caller passed true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if(wifiManager.isWifiEnabled() == false)
            {
                Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                activity.startActivityForResult(panelIntent, 636);
                if(wifiManager.isWifiEnabled()) {
                    wifiToggled = true;
                    mWifiBefState = true;
                }
            }
        }
        else{
            // Before Android 10, an enabled Wi-Fi is switched off only when mWifiBefState is true;
            // a disabled one is always switched on and recorded in wifiToggled.
            if (wifiManager.isWifiEnabled())
            {
                if (wifiManager.isWifiEnabled() && mWifiBefState) {
                    wifiManager.setWifiEnabled(false);
                    wifiToggled = false;
                    mWifiBefState = false;
                }
            }
            else {
                wifiManager.setWifiEnabled(true);
                wifiToggled = true;
                mWifiBefState = true;
            }
        }

        // After a switch-on, waits in 100 ms steps for up to timeout ms until WIFI_STATE_ENABLED.
        // wait releases this object's lock while sleeping, so other synchronized methods can run
        // meanwhile.
        if (mWifiBefState) {
            for (int interval = 0; interval < timeout; interval += 100) {
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    break;
                }
                wait(100);
            }
        }
    }

    private void resetNetworkStatus(WifiManager wifiManager)
    {
        // Before Android 10, enables every configured network without disabling the others, which
        // undoes earlier disableOthers and disableNetwork calls, then saves. On Android 10 and
        // later it does nothing.
        InstaxUtil.logDebug(logTag,"resetNetWorkStatus");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (wifiManager.getConfiguredNetworks() != null) {
                for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
                    wifiManager.enableNetwork(wifiConf.networkId, false);
                }

                wifiManager.saveConfiguration();
            }
        }

    }

    /**
     * Collects the SSIDs of the scan results (filtered by the SSID prefix) and sends them to the handler.
     * Rescans when nothing was found, until the timeout expires.
     */
    private void getApLists()
    {
        InstaxUtil.logDebug(logTag, "getAPLists, receive Time1");
        WifiManager wifiManager;
        // With no activity there is no WifiManager, so the run is treated as cancelled.
        if (activity != null) {
            wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        else {
            scanCancelled = true;
            wifiManager = null;
        }
        ArrayList<String> apList = new ArrayList<>();
        try {
            InstaxUtil.logDebug(logTag, "getAPLists, receive Time2");
            // Example with timeout 20000: results that arrive 21000 ms after startDetect take the
            // timeout branch and send message 630.
            if (!scanCancelled && timeout > System.currentTimeMillis() - startTime) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                InstaxUtil.logDebug(logTag, "getAPLists, wifiList.size() : " + String.valueOf(scanResults.size()));
                if (scanResults.size() > 0) {
                    InstaxUtil.logDebug(logTag, "Filter : " + ssidFilter);
                    for (ScanResult result : scanResults) {
                        InstaxUtil.logDebug(logTag, "APLists SSID : " + result.SSID);
                        // With a filter, matching SSIDs are listed as reported, quotes included;
                        // without one, every SSID is listed with its quotes removed.
                        if (ssidFilter != null && !"".equals(ssidFilter)) {
                            // Only SSIDs starting with the filter are listed
                            String ssid = result.SSID;
                            // Example with filter CAM: CAM_01 is listed, while XCAM and cam_01 are
                            // skipped, because the match is anchored and case-sensitive.
                            if (ssid == null || !Pattern.compile("^" + ssidFilter).matcher(result.SSID).find()) {
                                continue;
                            }
                            apList.add(result.SSID);
                            continue;
                        }
                        apList.add(result.SSID.replace("\"", ""));
                    }
                }
                InstaxUtil.logDebug(logTag, "getAPLists, wifiList.size() : " + String.valueOf(apList.size()));
                // When nothing is found, a new scan starts after 300 ms and the receiver stays
                // registered, so its next broadcast runs this method again.
                if (scanResults.size() == 0 || apList.size() == 0) {
                    InstaxUtil.logDebug(logTag, "再検出開始");
                    Thread.sleep(300);
                    wifiManager.startScan();
                }
            }
            else if (scanCancelled) {
                InstaxUtil.logDebug(logTag, "AP検出をキャンセルしました。");
                stopReceivers();
            }
            else {
                InstaxUtil.logDebug(logTag, "アクセスポイント一覧検出\u3000タイムアウト");
                Message msg = Message.obtain();
                msg.what = 630;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
                stopReceivers();
            }
        }
        catch (Exception ex) {
            InstaxUtil.logDebug(logTag, "アクセスポイント一覧\u3000Exception");
            Message msg = Message.obtain();
            msg.what = 632;
            if (handler != null) {
                handler.sendMessage(msg);
            }
            stopReceivers();
        }
        // Runs after the try block too: a non-empty list stops the receivers and sends message 602
        // with the ArrayList as obj, and each call builds a new list.
        if (apList.size() > 0) {
            stopReceivers();
            Message msg = Message.obtain();
            msg.what = 602;
            msg.obj = apList;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Registers the scan receiver and starts scanning for access points unless detection was cancelled.
     */
    private void startScan(WifiManager wifiManager)
    {
        // The flag is set before startScan, so cancelDetect and stopReceivers can still unregister
        // the receiver if the scan fails; the startScan result is only logged.
        if (!scanCancelled) {
            // Register AccessPoint search receiver
            InstaxUtil.logDebug(logTag, "アクセスポイント検出開始");
            activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanReceiverRegistered = true;

            InstaxUtil.logDebug(logTag,"StartScan");
            boolean checker = wifiManager.startScan();
            InstaxUtil.logDebug(logTag,String.format("WifiManager StartScan %s", checker? "Success":"Failed"));
        }
    }

    /**
     * Starts a connection to the access point with instaxSSID.
     * The current SSID and network ID are saved so that they can be restored.
     * If no network ID is known for the SSID, the network is added (or suggested on Android 10 and later).
     * If the target network is already the current one, waits until it is connected;
     * otherwise switches to the target network.
     * @param instaxSSID SSID of the destination access point
     * @throws Exception if the access point could not be added
     */
    private synchronized void connectToSsid(String instaxSSID) throws Exception {
        InstaxUtil.logDebug(logTag,"connectInstax");
        // All three fields are reset for each attempt, so a connected flag or cancel left from an
        // earlier attempt does not carry over.
        connected = false;
        targetNetworkId = -1;
        connectCancelled = false;

        InstaxUtil.logDebug(logTag,"connectInstax Start");
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //Save current state
        savedSsid = wifiManager.getConnectionInfo().getSSID();
        currentNetworkId = wifiManager.getConnectionInfo().getNetworkId();


        InstaxUtil.logDebug(logTag, String.format("接続処理開始（接続対象 : %s )" ,instaxSSID));
        InstaxUtil.logDebug(logTag,             "\t\t  （切り替え前 : [SSID] " + savedSsid + ",  [NetWorkID] " + String.valueOf(currentNetworkId) + ")");

        long interval = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Configured networks are not read on Android 10 and later, so the ID seen by the last
            // NetworkRequest callback is reused. If that ID equals the current one but the SSID
            // differs, it is dropped and the network is added again.
            targetNetworkId = previousNetworkId;
            if (targetNetworkId == currentNetworkId && !isConnectedToSsid(instaxSSID)) {
                targetNetworkId = -1;
            }
        }
        else
        {
            // Find WifiConfiguration corresponding to SSID
            InstaxUtil.logDebug(logTag,"ネットワークIDをチェック開始");
            // Before Android 10, the target is the first configured network whose unquoted SSID
            // equals the requested one, ignoring case.
            if (wifiManager.getConfiguredNetworks().size() > 0) {
                InstaxUtil.logDebug(logTag, "WifiConfiguration -------------------------------");
                for (WifiConfiguration wifi : wifiManager.getConfiguredNetworks()) {
                    InstaxUtil.logDebug(logTag, String.format("[%s] networkID [%d]", wifi.SSID, wifi.networkId));
                    if (wifi.SSID.replace("\"", "").equalsIgnoreCase(instaxSSID)) {
                        targetNetworkId = wifi.networkId;
                        InstaxUtil.logDebug(logTag, "有効なネットワークID : " + String.valueOf(targetNetworkId));
                        break;
                    }
                }
            }
        }
        InstaxUtil.logDebug(logTag,"ネットワークIDをチェック開始終了");

        if(targetNetworkId == -1) {
            InstaxUtil.logDebug(logTag, "ネットワークの追加処理");
            interval = 0;

            // Retries every 100 ms until connectTimeout or a cancel. The WifiConfiguration is
            // rebuilt on each pass but used only before Android 10.
            while (interval < connectTimeout) {
                if (connectCancelled) {
                    break;
                }
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = "\"" + instaxSSID + "\"";
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                wifiConfig.allowedAuthAlgorithms.clear();

                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                // Android 10 and later use network suggestions instead of adding the configuration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The suggestion builder comes from a factory class. Both a success and an
                    // already-present duplicate count as added.
                    NetworkSuggestionHelper.prepare();
                    WifiNetworkSuggestion.Builder builder = WifiSuggestionFactory.newBuilder();

                    builder.setSsid(instaxSSID);
                    WifiNetworkSuggestion suggestion = builder.build();
                    List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                    suggestionList.add(suggestion);
                    int result = wifiManager.addNetworkSuggestions(suggestionList);
                    if (result == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS || result == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                        // This is not a real network ID: currentNetworkId + 1 differs from
                        // currentNetworkId, so with current ID 4 the target becomes 5 and the
                        // branch below calls connectWithSpecifier.
                        targetNetworkId = currentNetworkId + 1;
                    }
                }
                else{
                    // add network info to network manager.
                    targetNetworkId = wifiManager.addNetwork(wifiConfig);
                    wifiManager.saveConfiguration();
                    wifiManager.updateNetwork(wifiConfig);
                }
                // addNetwork returns -1 on failure, which keeps the loop retrying.
                InstaxUtil.logDebug(logTag, "追加したネットワークID : " + String.valueOf(targetNetworkId));

                if (targetNetworkId != -1) {
                    break;
                }
                // A failed add is retried every 100 ms until connectTimeout.
                wait(100);
                interval += 100;
            }

            // A cancel leaves targetNetworkId at -1 and also ends here with an exception, which
            // connectInBackground reports as message 633.
            if (targetNetworkId == -1 || interval >= connectTimeout) {
                // Error if the network can't be added
                InstaxUtil.logDebug(logTag, "アクセスポイントの追加に失敗");
                throw new Exception();
            }
            // After an add, the 1 s wait is counted, so the later time budget starts at 1000 ms.
            wait(1000);
            interval = 1000;
        }

        //Same Network ID
        if (currentNetworkId == targetNetworkId)
        {
            InstaxUtil.logDebug(logTag, "Wifiの状態を確認");
            // Times out if a connection does not occur within the connect timeout.
            wait(1000);
            // Checks once a second. With connectTimeout 20000 and an already known network, checks
            // run from 1000 to 19000 ms, and the pass that reaches 20000 calls finishConnect with
            // connected false, which sends message 631.
            while (true)
            {
                interval += 1000;
                if (interval >= connectTimeout) {
                    finishConnect();
                    break;
                }
                DetailedState detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
                int ipNum = wifiManager.getConnectionInfo().getIpAddress();
                InstaxUtil.logDebug(logTag, "Network detailed state : " + detailState.toString());
                // Connected when the state is CONNECTED or an IP address has been obtained
                if (isConnectedToSsid(instaxSSID) &&
                        (detailState == DetailedState.CONNECTED ||
                                (detailState == DetailedState.OBTAINING_IPADDR && ipNum != 0)))
                {
                    InstaxUtil.logDebug(logTag, String.format("IP Adrress : %02d.%02d.%02d.%02d"
                            ,(ipNum >> 0) & 0xff
                            ,(ipNum >> 8) & 0xff
                            ,(ipNum >> 16) & 0xff
                            ,(ipNum >> 24) & 0xff));

                    connected = true;
                    finishConnect();
                    break;
                }

                wait(1000);
            }
        }
        else // Other than the same Wi-Fi
        {
            InstaxUtil.logDebug(logTag, "アクセスポイントへの帰属処理 開始");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // The request completes later; waiting and reporting happen in the callback's
                // onAvailable through connectAndWait.
                connectWithSpecifier(instaxSSID);
            }
            else {
                // disableOthers true leaves only the target enabled; resetNetworkStatus at the end
                // of this method reverses that.
                boolean isEnable = wifiManager.enableNetwork(targetNetworkId, true);
                connectAndWait(instaxSSID, isEnable);
            }
        }

        // Before Android 10 this re-enables all configured networks once the switch is over; on
        // Android 10 and later it does nothing.
        resetNetworkStatus(wifiManager);
    }

    /**
     * Two phases share one time budget. The first waits until the network is enabled and Wi-Fi is
     * on, retrying the enable every 1500 ms; the second polls each second until the requested SSID
     * is connected.
     */
    private synchronized void connectAndWait(String instaxSSID, boolean isEnable) throws InterruptedException
    {
        InstaxUtil.logDebug(logTag,"connectInstax");
        // reset connected flag to prevent true value from previous connect attempt
        connected = false;

        InstaxUtil.logDebug(logTag,"connectInstax Start");
        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Times out if it does not switch within the connect timeout.
        long interval = 0;
        wait(1000);
        interval = 1000;
        // With connectTimeout 20000 the checks run at 1000, 2500, and so on up to 19000 ms; the
        // next step reaches 20500, which counts as a timeout.
        for ( ; interval < connectTimeout; interval += 1500) {

            if(connectCancelled) {
                InstaxUtil.logDebug(logTag,"接続処理キャンセル");
                // A cancel restores the earlier network and returns without finishConnect, so no
                // success or failure message is sent.
                restoreWifiSettings();
                return;
            }

            // If it is not enabled yet, try again to connect to the target network.
            InstaxUtil.logDebug(logTag,"isEnable : "  + String.valueOf(isEnable));
            if(isEnable)
            {
                // Only skip waiting when the state is already on
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    break;
                }
            }
            else
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later each retry calls connectWithSpecifier, which
                    // replaces the previous NetworkRequest callback.
                    connectWithSpecifier(instaxSSID);
                }
                else{
                    isEnable = wifiManager.enableNetwork(targetNetworkId, true);
                }
            }
            wait(1500);
        }

        InstaxUtil.logDebug(logTag, "アクセスポイントへの帰属処理 終了" );

        // A timeout in the first phase sends 631 and returns without finishConnect, so
        // resetNetworkStatus is not called from here.
        if (interval >= connectTimeout)
        {
            InstaxUtil.logDebug(logTag, "アクセスポイント帰属処理タイムアウト発生" );
            Message msg = Message.obtain();
            msg.what = 631;
            if (handler!=null)handler.sendMessage(msg);

            return;
        }

        //After switching is complete, judge the connection result.
        // If it is within the defined timeout, continue waiting
        for ( ; interval < connectTimeout; interval += 1000)
        {
            // Continues from the interval at which the first phase broke off, so both phases
            // together stay within connectTimeout.
            InstaxUtil.logDebug(logTag,"切り替え終了検知待ち" );
            InstaxUtil.logDebug(logTag,"isConnectCancel : " + String.valueOf(connectCancelled) );

            if ( connectCancelled ) {
                InstaxUtil.logDebug(logTag,"接続処理キャンセル" );
                restoreWifiSettings();

                return;
            }
            DetailedState detailState = WifiInfo.getDetailedStateOf(wifiManager.getConnectionInfo().getSupplicantState());
            int ipNum = wifiManager.getConnectionInfo().getIpAddress();
            InstaxUtil.logDebug(logTag,"Network detailed state : " + detailState.toString());


            // If the ssid of the connected network is different, the connection is judged to have failed.
            if (isConnectedToSsid(instaxSSID) &&
                    (detailState == DetailedState.CONNECTED ||
                            (detailState == DetailedState.OBTAINING_IPADDR && ipNum !=0)))
            {
                InstaxUtil.logDebug(logTag, String.format("IP Adrress : %02d.%02d.%02d.%02d"
                        ,(ipNum >> 0) & 0xff
                        ,(ipNum >> 8) & 0xff
                        ,(ipNum >> 16) & 0xff
                        ,(ipNum >> 24) & 0xff));
                connected = true;
                break;
            }
            wait(1000);
        }
        // Reached on success or when the second phase runs out of time; finishConnect picks the
        // message from connected and connectCancelled.
        finishConnect();
    }

    /***
     * The connection process has ended
     * If the connection succeeded, a success message is sent to the handler.
     * If the connection was cancelled, the previous Wi-Fi settings are restored.
     * Otherwise a failure message is sent.
     * In every case the networks disabled before connecting are enabled again.
     */
    private void finishConnect()
    {
        // Success is reported as message 608 after a 500 ms delay, and only if no cancel arrived;
        // a cancel wins over a set connected flag.
        if(connected && !connectCancelled)
        {
            // 成功
            InstaxUtil.logDebug(logTag,"Wifiの切り替えに成功" );
            Message msg = Message.obtain();
            msg.what = 608;
            msg.arg1 = 0;
            if (handler!=null)handler.sendMessageDelayed(msg, 500);
        }
        else if(connectCancelled)
        {
            // Cancel Connect, set the network to the previous state again
            InstaxUtil.logDebug(logTag,"接続処理キャンセル" );

            //ネット状況ステータス復元
            restoreWifiSettings();
        }
        else
        {
            // 失敗
            InstaxUtil.logDebug(logTag,"Wifiの切り替えに失敗" );
            Message msg = Message.obtain();
            msg.what = 631;
            if (handler!=null)handler.sendMessage(msg);
        }
        WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InstaxUtil.logDebug(logTag,"無効化したネットワークを有効にする。" );

        //Reset network status
        resetNetworkStatus(manager);
        InstaxUtil.logDebug(logTag,"接続処理終了" );
    }

    /***
     * compare SSID
     */
    private boolean isConnectedToSsidLegacy(String instaxSSID){
        // The SSID checked does not depend on net, so the result is true when some Wi-Fi network
        // with internet capability exists and the current SSID equals the requested one, ignoring
        // case.
        ConnectivityManager manager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] nets = manager.getAllNetworks();
        boolean connected = false;
        for(Network net : nets)
        {
            NetworkCapabilities information = manager.getNetworkCapabilities(net);
            if(information.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                if(information.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    // 現在接続しているWi-FiのSSIDを取得
                    String ap = getCurrentSsid();
                    InstaxUtil.logDebug(logTag,String.format("現在接続しているSSID : %s",ap));

                    if(ap != null && ap.equalsIgnoreCase(instaxSSID))
                    {
                        InstaxUtil.logDebug(logTag,"Connected.");
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * compare SSID version 29+
     * @param instaxSSID
     * @return true if a Wi-Fi network is present and the current SSID matches
     */
    private boolean isConnectedToSsidModern(String instaxSSID){
        // Unlike the legacy check, internet capability is not required: any Wi-Fi transport plus a
        // matching current SSID gives true.
        ConnectivityManager manager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] nets = manager.getAllNetworks();
        boolean connected = false;
        for(Network net : nets)
        {
            NetworkCapabilities information = manager.getNetworkCapabilities(net);
            if(information.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                // 現在接続しているWi-FiのSSIDを取得
                String ap = getCurrentSsid();
                InstaxUtil.logDebug(logTag,String.format("現在接続しているSSID : %s",ap));

                if(ap != null && ap.equalsIgnoreCase(instaxSSID))
                {
                    InstaxUtil.logDebug(logTag,"Connected.");
                    connected = true;
                }
            }
        }
        return connected;
    }

    /**
     * compare SSID
     */
    private synchronized boolean isConnectedToSsid(String instaxSSID)
    {
        InstaxUtil.logDebug(logTag, "ネットワークの切り替えを探知");
        // An exception from either check is logged and treated as not connected.
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return isConnectedToSsidLegacy(instaxSSID);
            }
            else{
                return isConnectedToSsidModern(instaxSSID);
            }
        }
        catch (Exception ex)
        {
            InstaxUtil.logException(logTag, ex);
            return false;
        }
    }

    /**
     * Matches the unquoted current SSID against ssidFilter as an anchored regex and returns false
     * when no SSID is reported. Example with filter CAM: CAM_01 gives true and Home gives false.
     */
    boolean isSsidMatchingFilter(WifiManager manager)
    {
        String ssid = null;

        if(manager.getConnectionInfo() != null) {
            ssid = manager.getConnectionInfo().getSSID();
            if(ssid != null)
            {
                ssid = ssid.replace("\"", "");
            }
        }

        if(ssid != null) {
            // Filter from the beginning of SSID
            Pattern pattern = Pattern.compile("^" + ssidFilter);
            return (pattern.matcher(ssid)).find();
        }

        return false;
    }

    public boolean isWifiEnabled()
    {
        WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    public boolean isWifiToggled()
    {
        return wifiToggled;
    }

    /**
     * Always returns false; the outcome arrives later through networkCallback.
     */
    boolean connectWithSpecifier(String ssid){
        WifiManager manager = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Specifier(SSID)
        WifiNetworkSpecifier.Builder builder = WifiSpecifierFactory.newBuilder();
        builder.setSsid(ssid);
        WifiNetworkSpecifier specifier = builder.build();

        // TransportType
        NetworkRequest.Builder request_builder = new NetworkRequest.Builder();
        request_builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        request_builder.setNetworkSpecifier(specifier);
        NetworkRequest request = request_builder.build();

        ConnectivityManager connectivityManager =  (ConnectivityManager)this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is kept in the field so that stopNetworkCallback can unregister it. A later
        // call unregisters the previous callback first and replaces the field.
        stopNetworkCallback();
        // onAvailable binds the whole process to the joined network, stores that network for
        // getSocketFactory, and records its ID for the next connectToSsid. It then runs
        // connectAndWait on the callback thread with isEnable true.
        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                setBoundNetwork(WifiControl2.this, network);
                connectivityManager.bindProcessToNetwork(network);
                try {
                    previousNetworkId = manager.getConnectionInfo().getNetworkId();
                    connectAndWaitOn(WifiControl2.this, ssid, true);
                }catch ( InterruptedException ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }
        };

        // The request stays registered until stopNetworkCallback unregisters it; onUnavailable
        // does nothing beyond the default.
        connectivityManager.requestNetwork(request, networkCallback);

        return  false;
    }

    /**
     * Logs the active network, each network's capabilities, and the current SSID once per Wi-Fi
     * network; it changes no state.
     */
    public void logActiveNetworks(Context context)
    {
        InstaxUtil.logDebug(logTag,"Call checkActiveNetwork");
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info == null)
        {
            InstaxUtil.logDebug(logTag, "No Active Network.");
        }
        else
        {
            InstaxUtil.logDebug(logTag,String.format("Active Network Info %s", info.toString()));
        }
        Network[] networkList = connectivityManager.getAllNetworks();
        InstaxUtil.logDebug(logTag,"Get All Networks");
        for(Network nw : networkList)
        {
            NetworkCapabilities nwCapabilities = connectivityManager.getNetworkCapabilities(nw);
            InstaxUtil.logDebug(logTag,String.format("NetworkCapabilities [%s]", nwCapabilities.toString()));

            if(nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            {
                WifiManager manager =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                String ssid = manager.getConnectionInfo().getSSID();
                if(ssid != null)
                    InstaxUtil.logDebug(logTag, String.format("CurrentSSID : %s",ssid.replace("\"","")));
            }
        }
        InstaxUtil.logDebug(logTag,"Finish checkActiveNetwork");

    }

    // Stops the network callback monitoring
    public void stopNetworkCallback()
    {
        // With no callback registered nothing changes, so a process binding made by
        // bindToConnectedNetwork stays in place.
        ConnectivityManager manager = (ConnectivityManager) this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null && manager != null) {
            manager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            // Passing null removes the process binding, so new sockets use the default network
            // again.
            manager.bindProcessToNetwork(null);
            boundNetwork = null;
        }
    }
}
