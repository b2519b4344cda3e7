/*
 * Lets the user change the printer's password. onCreate sizes and wires the three masked password
 * fields, the no-password image toggle and the OK/Cancel buttons, and onResume empties the fields.
 * A change request arrives as message 715 on this activity's own Handler, carrying the current and
 * new passwords in arg1 and arg2. handleMessage then points the shared InstaxController at the
 * saved or default address, gives it that same handler and runs the command. Message 716 (success)
 * stores the password and closes the screen with a result; message 742 (failure) shows an error
 * and leaves the screen open.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterSettingActivity;
import com.printer.sdk.PrinterError;
import com.printer.sdk.PrinterException;

/**
 * パスワード変更画面アクティビティクラス。
 */
public class SettingPasswordActivity extends Activity implements Handler.Callback {

    /**
     * デバッグ情報表示のためのタグ
     */
    String logTag = "SettingPasswordActivity";
    
    /**
     * メニュー・アイテム選択状態を示すインデックス。
     */
    int menuSelectedIndex;
    
    /**
     * メッセージハンドラ。
     */
    Handler handler;
    
    /**
     * 現パスワード。
     */
    EditText currentPasswordEdit;
    
    /**
     * 新パスワード。
     */
    EditText newPasswordEdit;
    
    /**
     * 新パスワード（確認用）。
     */
    EditText newPasswordConfirmEdit;
    
    /**
     * パスワード未使用時のイメージ切換ボタン。
     */
    ImageView noPasswordImage;

    /**
     * パスワード使用有無を示すフラグ。
     */
    boolean passwordEnabled;
    
    /**
     * OKボタン。
     */
    private Button okButton;
    
    /**
     * キャンセルボタン。
     */
    private Button cancelButton;

    /**
     * IPアドレス保存用のキー。
     */
    private String savedIpAddressKey;
    
    /**
     * ポート番号保存用のキー。
     */
    private String savedPortKey;
    
    /**
     * 保存ファイル名。
     */
    private String sharedFileNameKey;
    
    /**
     * 共有設定。
     */
    private SharedPreferences sharedPrefs;

    /**
     * インテントから受け取るメニュー選択時のインデックスのキー。
     */
    private String extraMenuIndexKey;
    
    /**
     * エラー発生時の処理を委譲するリスナー。
     */
    ErrorHandler passwordListener;
    
    /**
     * プログレスダイアログ。
     */
    LoadingDialog2 progressDialog;
    
    /**
     * 共有設定。
     */
    private SharedPreferences connectedPrintersPrefs;
    
    /**
     * 共有設定用キー。
     */
    private String connectedPrintersKey;
    
    /**
     * 画面後始末の処理を行う。
     */
    final void finishWithCleanup() {
        // Every step here is null-guarded, so cleanup can run from either the success reply or a
        // back press, whatever state the screen reached.
        if (passwordListener != null) {
            passwordListener.setFinishing(true);
        }
        // The dialog is dismissed before finish() so it does not outlive the activity's window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Releases the views under the root layout, then asks for a garbage collection before
        // finishing; System.gc() is only a hint to the VM.
        AppUtil.releaseViews(findViewById(R.id.settingPasswordRootLayout));
        System.gc();
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {

        // These stay null or 0 unless the 715 case fills them.
        String ip = null;
        int nPort = 0;
        String port = null;
        switch (msg.what) {

        // パスワードの変更を実行
        case 715:
            AppUtil.log(logTag, "パスワードの変更を実行");

            // IPアドレスを設定する
            ip = sharedPrefs.getString(savedIpAddressKey, null);
            // An unsaved key (null) and an empty saved string both fall back to R.string.IPADDR.
            if (ip == null || ip.equals("")) {
                // 保存されていなければデフォルトを使用
                ip = this.getResources().getString(R.string.IPADDR);
            }

            // ポートを設定する
            port = sharedPrefs.getString(savedPortKey, null);
            // A saved port is parsed as a decimal int, so "8080" becomes 8080; non-numeric text
            // makes Integer.parseInt throw NumberFormatException, which is not caught here.
            if (port == null || port.equals("")) {
                // 保存されていなければデフォルトを使用
                nPort = this.getResources().getInteger(R.integer.PORT);
            } else {
                nPort = Integer.parseInt(port);
            }

            // The handler is set before the command runs, so the controller's replies can reach
            // this activity's handleMessage. Address, progress interval and both passwords are all
            // set before executeCommand(13) is called.
            InstaxController.getInstance().setHandler(handler);
            InstaxController.getInstance().setAddress(ip, nPort);
            InstaxController.getInstance().setProgressInterval(
                    this.getResources().getString(R.string.GET_PROGRESS_INTERVAL));
            
            // The passwords travel as the int fields of the message, so only numeric passwords can
            // pass through this path.
            InstaxController.getInstance().setCurrentPassword(msg.arg1);
            InstaxController.getInstance().setNewPassword(msg.arg2);
            InstaxController.getInstance().executeCommand(13);
            break;

        // パスワードの変更が成功
        case 716:
            AppUtil.log(logTag, "パスワードの変更成功");
            
            // Stores the value that InstaxController.getPassword() returns, not msg.arg2. commit()
            // writes synchronously, so the value is saved before the activity finishes.
            SharedPreferences.Editor editor = connectedPrintersPrefs.edit();
            editor.putInt(SettingKeyProvider.getInstance().getCurrentPrinterKey(), InstaxController.getInstance()
                    .getPassword());
            editor.commit();
            Intent intent = null;
            // Both branches return RESULT_OK; only the class named in the result intent differs,
            // and it depends on whether the screen was opened with AppUtil.menuIndices[8].
            if (this.menuSelectedIndex == AppUtil.menuIndices[8]) {
                intent = new Intent(this.getApplicationContext(),
                        PreviewActivity.class);
                setResult(Activity.RESULT_OK, intent);
            } else {
                intent = new Intent(this.getApplicationContext(),
                        SettingPrinterSettingActivity.class);
                setResult(Activity.RESULT_OK, intent);
            }
            finishWithCleanup();
            break;

        // パスワードの変更が失敗
        case 742:
            AppUtil.log(logTag, "パスワードの変更失敗");
            
            // The 742 reply must carry a PrinterException in msg.obj; any other object type would
            // cause a ClassCastException here.
            final PrinterException exception = (PrinterException) msg.obj;
            // A wrong current password and any unlisted error each map to an ErrorCode. An empty
            // battery and another user being connected pass the exception itself to
            // showPrinterError.
            if (exception.error == PrinterError.E_UNMATCH_PASS) {
                // 入力したパスワードが間違っている場合
                passwordListener.showError(ErrorCode.CURRENT_PASSWORD_WRONG_ERROR);
            } else if (exception.error == PrinterError.E_BATTERY_EMPTY){
                // 電池残量切れ 
                passwordListener.showPrinterError(exception);
            } else if (exception.error == PrinterError.E_OTHER_USED) {
                // 他の利用者が接続中 
                passwordListener.showPrinterError(exception);
            } else {
                // その他の場合
                passwordListener.showError(ErrorCode.FAILED_CHANGE_PASSWORD_ERROR);
            }
            // On failure the activity stays open, so only the dialog is closed and the typed text
            // is kept for another try.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            break;

        default:
            break;
        }
        
        // Returning false for every case, handled or not, also lets Handler.handleMessage run, and
        // its default does nothing.
        return false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.trackEvent(this.getApplicationContext(), "SettingChgPassword", "SettingChgPassword_Back");

        Intent intent = null;
        // A result is set only for the menuIndices[8] caller. Any other caller gets the default
        // result, RESULT_CANCELED with no data.
        if (this.menuSelectedIndex == AppUtil.menuIndices[8]) {
            intent = new Intent(this.getApplicationContext(), PreviewActivity.class);
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finishWithCleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.log(logTag, "onCreate Start");

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // requestWindowFeature must be called before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settingpassword);
        
        // ###########################################
        // パスワード使用時初期化 
        // ###########################################
        passwordEnabled = false;
        
        // The Handler is bound to the current thread's looper and sends every message to this
        // class's handleMessage.
        handler = new Handler(this);
        
        // アクティビティキー
        extraMenuIndexKey = this.getResources().getString(R.string.EXTRA_MENU_SELECTED_INDEX);
        // 接続済みプリンタリスト
        connectedPrintersKey = this.getResources()
                .getString(R.string.CONNECTED_PRINTER_LISTS);
        // IPアドレス
        savedIpAddressKey = this.getResources().getString(R.string.SAVED_IPADDR);
        // ポート番号
        savedPortKey = this.getResources().getString(R.string.SAVED_PORT);
        // 共有ファイル名
        sharedFileNameKey = this.getResources().getString(R.string.SHARED_FILE_NAME);
        sharedPrefs = getSharedPreferences(sharedFileNameKey,
                Context.MODE_PRIVATE);
        
        // ###########################################
        // 前画面からのデータ取得
        // ###########################################
        // 選択状態のインデックスを取得
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // getInt returns 0 when the key is absent.
        this.menuSelectedIndex = extra.getInt(extraMenuIndexKey);
        
        // ###########################################
        // 保存データ初期化設定
        // ###########################################
        connectedPrintersPrefs = getSharedPreferences(connectedPrintersKey,
                Context.MODE_PRIVATE);

        // ###########################################
        // 現パスワード初期化設定
        // ###########################################
        this.currentPasswordEdit = (EditText) findViewById(R.id.settingCurrentPasswordEdit);
        
        // Sizes are fractions of the screen height. On a 1920 px screen the edit fields are 134 px
        // (1920 × 0.07 = 134.4, truncated), the title is 153 px, the spacer 57 px, and the input
        // layout is at least 1459 px tall.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        LinearLayout.LayoutParams params = 
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(metrics.heightPixels * 0.07));
        this.currentPasswordEdit.setLayoutParams(params);
        this.currentPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        // ###########################################
        // 新パスワード初期化設定
        // ###########################################
        this.newPasswordEdit = (EditText) findViewById(R.id.settingNewPasswordEdit);
        // The same LayoutParams object is shared by all three edit fields.
        this.newPasswordEdit.setLayoutParams(params);
        this.newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        this.newPasswordConfirmEdit = (EditText) findViewById(R.id.settingNewPasswordConfirmEdit);
        this.newPasswordConfirmEdit.setLayoutParams(params);
        this.newPasswordConfirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        
        // ###########################################
        // パスワード未使用時初期化設定
        // ###########################################
        params = 
                new LinearLayout.LayoutParams((int)(metrics.heightPixels * 0.07), (int)(metrics.heightPixels * 0.07));
        this.noPasswordImage = (ImageView) findViewById(R.id.settingNoPasswordImage);
        // The toggle image is a square whose side equals the edit field height.
        this.noPasswordImage.setLayoutParams(params);
        
        this.noPasswordImage.setOnClickListener(new NoPasswordClickListener(this));
        
        LinearLayout passwordLayout = (LinearLayout)findViewById(R.id.inputPasswordLayout);
        passwordLayout.setMinimumHeight((int) (metrics.heightPixels * 0.76));

        RelativeLayout.LayoutParams titlelayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, (int) (metrics.heightPixels * 0.08));
        TextView titleLayout = (TextView)findViewById(R.id.titleLayout);
        titleLayout.setLayoutParams(titlelayoutParams);
        
        LinearLayout.LayoutParams emptyLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, (int) (metrics.heightPixels * 0.03));
        View emptyLayout = findViewById(R.id.emptyView);
        emptyLayout.setLayoutParams(emptyLayoutParams);
        emptyLayout.setVisibility(View.VISIBLE);
        
        // ########################################### 
        // ＯＫボタン押下時処理設定
        // ###########################################
        okButton = (Button) findViewById(R.id.settingOkButton);
        // OK and Cancel each get a separate ButtonTouchListener bound to this activity, and they
        // react to touch events rather than clicks.
        okButton.setOnTouchListener(new ButtonTouchListener(this));
        // ###########################################
        // キャンセルボタン押下時処理設定
        // ###########################################
        cancelButton = (Button) findViewById(R.id.settingCancelButton);
        cancelButton.setOnTouchListener(new ButtonTouchListener(this));

        // パスワード設定済み、またはプレビュー画面からの遷移時は現パスワード入力欄を表示する
        if (AppUtil.isPasswordSet()
                || this.menuSelectedIndex == AppUtil.menuIndices[8]) {
            ((TextView)findViewById(R.id.settingCurrentPasswordText)).setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the hidden field's space, so the other fields keep
            // their position either way.
            this.currentPasswordEdit.setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.settingCurrentPasswordText)).setVisibility(View.INVISIBLE);
            this.currentPasswordEdit.setVisibility(View.INVISIBLE);
        }
        
        AppUtil.log(logTag, "onCreate finish");
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtil.log(logTag, "onResume");

        // 各テキストビューの値をクリアする
        this.currentPasswordEdit.setText(null);
        // This runs on every resume, so text typed before the screen was paused is discarded.
        this.newPasswordEdit.setText(null);
        this.newPasswordConfirmEdit.setText(null);

        // Resets only the image level to 0; the passwordEnabled flag is not touched here.
        this.noPasswordImage.setImageLevel(0);

        // 現在パスワードテキストビューにフォーカスをあわせておく
        this.currentPasswordEdit.requestFocus();

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtil.log(logTag, "onStart");
        // Sent on every start, including a return from another screen.
        Analytics.trackScreen(this.getApplicationContext(), "SettingChgPassword");
    }
}
