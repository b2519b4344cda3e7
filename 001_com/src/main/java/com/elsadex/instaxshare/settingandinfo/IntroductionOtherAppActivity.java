/*
 * Lists other apps read from an asset and opens a tapped app's address with an ACTION_VIEW intent,
 * but only after a Wi-Fi check run through a Handler. A tapped row stores its URL in appUrl and
 * sends message 1201 with arg1 1. handleMessage passes arg1 to checkNetworkAndOpenApp and starts
 * the intent only when that returns true. This class never sends messages 1102 and 1103; they can
 * come from WifiControl, which is given the handler, and each is turned into a 1201 with arg1 2.
 * The back button's touch listener and finishScreen both end in leaveScreen.
 */
package com.elsadex.instaxshare.settingandinfo;

import otherapps.OtherAppInfo;
import otherapp.AppListAdapter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import app.ui.BaseActivity;
import ui.IdRes;
import ui.LayoutRes;
import ui.StringRes;

import app.editor.InstaxUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;

import com.elsadex.instaxshare.ErrorDialogManager;

import analytics.Analytics;

public class IntroductionOtherAppActivity extends BaseActivity implements Handler.Callback, View.OnTouchListener {

    private final String TAG = "IntroductionOtherAppActivity";

    // ネットワーク接続用のハンドラ
    private Handler handler;

    // アプリのURL
    private String appUrl;

    // エラーダイアログ
    private ErrorDialogManager errorDialogController;

    // Activity lifecycle ---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstaxUtil.logDebug(TAG, "onCreate");

        //----------------------------------------------
        // タイトルバーを非表示にする
        //----------------------------------------------
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウト設定
        setContentView(LayoutRes.introOtherAppLayout);

        // ネットワーク接続用のハンドラを生成
        handler = new Handler(this);

        // コントロールのイベントを登録する
        final ImageView backButton = (ImageView)findViewById(IdRes.backButton);
        backButton.setOnTouchListener(this);

        ListView appListView = (ListView) findViewById(IdRes.appListView);
        AppListAdapter appAdapter = new AppListAdapter(this.getApplicationContext());

        // 他アプリの情報を読み込む
        ArrayList appUrls = InstaxUtil.getOtherAppInfos(this.getResources().getAssets(),
                "otherAppIntroductionInfo", getResources().getString(StringRes.appIntroLabel));
        // OtherInfoActivity reads the same asset with the same label to decide whether to show the
        // menu entry that opens this screen.
        appAdapter.setItems(appUrls);

        // アダプタをセット
        appListView.setAdapter(appAdapter);
        appListView.setScrollingCacheEnabled(false);
        appListView.setOnItemClickListener(new AppStoreItemClickListener());
    }


    @Override
    protected void onResume() {
        // The handler is handed to WifiControl again on each resume, so any message it sends to
        // that handler lands in handleMessage below.
        super.onResume();
        // ネットワーク接続用のモジュールを初期化
        WifiControl.initWifiControl(this, handler);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // This runs on each onStart, so coming back from the opened app counts the screen again.
        Analytics.trackScreen(this.getApplicationContext(), "CorrespondingApp");
    }


    // Touch listener impl. -------------------------------------------------------------------------
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // ボタンの押下状態を解除する
            view.setPressed(false);
            // Any ACTION_UP delivered to the back button leaves the screen. A cancelled gesture
            // only clears the pressed look.
            leaveScreen();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
        }
        // Returning true for every action keeps the later ACTION_UP or ACTION_CANCEL of the same
        // gesture coming to this listener.
        return true;
    }


    // 画面の後片付けを行う
    private void leaveScreen() {
        //画面からエラーダイアログを破棄しておく
        if (errorDialogController != null) {
            // A showing error dialog is dismissed before finish, and the field is then cleared.
            if (errorDialogController.isDialogShowing()) {
                errorDialogController.dismissDialog(true);
            }
            errorDialogController = null;
        }


        Analytics.trackEvent(this.getApplicationContext(), "CorrespondingApp", "CorrespondingApp_Back");
        finish();
    }
    
    @Override
    public void finishScreen() {
        leaveScreen();
        super.finishScreen();
    }


    // Handler impl ---------------------------------------------------------------------------------
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // 1102 and 1103 re-enter as 1201 with arg1 2, which is the pass that does not reconnect.
        // Sending a new message instead of calling directly runs the check in a later pass of the
        // message loop.
        case 1102:
        case 1103:
            // Webサイトを開く(接続状態の確認なし)
            Message openSite = Message.obtain();
            openSite.arg1 = 2;
            openSite.what = 1201;
            handler.sendMessage(openSite);
            break;
        case 1201:
            // Example: a row tap arrives as 1201 with arg1 1. If binding fails, the method
            // reconnects Wi-Fi and returns false, so nothing opens until a later 1102 or 1103
            // brings arg1 2. There a failed binding returns true and the stored appUrl is opened.
            boolean isBindNetwork = checkNetworkAndOpenApp(msg.arg1);
            if (isBindNetwork == true) {
                // アプリを開く
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appUrl));
                startActivity(intent);
            }
            break;
        default:
            break;
        }

        // Returning false lets the Handler also run its own handleMessage, which a plain Handler
        // leaves empty.
        return false;
    }
    
    // argument が 1 のときは接続状態を確認してから開く
    private boolean checkNetworkAndOpenApp(int argument) {
        // Outcomes: if binding fails with argument 1, it reconnects and returns false. If binding
        // fails with any other argument, it returns true. If binding succeeds and enableWifi
        // returns false, it returns true. If enableWifi returns true with argument 1, it connects
        // or disconnects and returns false. With any other argument it shows the network error and
        // returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiControl2 wifiControl = WifiControl2.getInstance();
        boolean isBindNetwork = wifiControl.bindToConnectedNetwork(cm);
        if (isBindNetwork == false) {
            if (argument == 1) {
                WifiControl.reconnectWifi(this);
                return false;
            }
        } else {
            boolean isEnable = WifiControl.enableWifi(this.getApplicationContext());
            if (isEnable == true) {
                if (argument == 1) {
                    int exNetId = wifiControl.getExternalNetworkId();
                    // Any id other than Integer.MIN_VALUE leads to connectExternalNetwork, which
                    // is also given the handler. Integer.MIN_VALUE leads to disconnectWifi.
                    if (exNetId != Integer.MIN_VALUE) {
                        InstaxUtil.logDebug(TAG, "外部ネットワークに接続を行う");
                        WifiControl.connectExternalNetwork(this, handler, false);
                    } else {
                        InstaxUtil.logDebug(TAG, "接続済みのネットワークを切断する");
                        // ネットワークとの切断する
                        WifiControl.disconnectWifi(this);
                    }
                    return false;
                }
                // エラーを通知
                if (errorDialogController == null) {
                    // エラーダイアログコントローラーを生成
                    errorDialogController = new ErrorDialogManager(this, null);
                }
                // The dialog manager is created once and reused for later errors until leaveScreen
                // clears it.
                errorDialogController.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                return false;
            }
        }
        return true;
    }

    private class AppStoreItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Analytics.trackEvent(IntroductionOtherAppActivity.this.getApplicationContext(),
                    "CorrespondingApp", "CorrespondingApp_ShowAppStore");

            // Each row view's tag must hold an OtherAppInfo. The URL is kept in a field because the
            // open happens later, in handleMessage.
            OtherAppInfo appItem = (OtherAppInfo) view.getTag();

            appUrl = appItem.getUrl();

            // ハンドラへメッセージを送信する
            Message reconnectWifi = Message.obtain();
            reconnectWifi.what = 1201;
            reconnectWifi.arg1 = 1;

            handler.sendMessage(reconnectWifi);
        }
    }
}
