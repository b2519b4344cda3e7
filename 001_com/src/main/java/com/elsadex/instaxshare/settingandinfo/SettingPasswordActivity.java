/*
 * Runs the screen for changing the printer password, with the change carried out through the
 * InstaxControl singleton. The OK touch checks the inputs and posts message 715 to this activity's
 * own handler. Message 715 carries the current password in arg1 (-1 when empty) and the new one in
 * arg2 (-1 when the toggle is on). Handling 715 points InstaxControl at the saved printer address
 * and registers the same handler, so its outcome comes back as 716 or 742. Message 716 saves the
 * new value in the password preferences and sets a result for the caller; message 742 shows an
 * error and keeps the screen open.
 */
package com.elsadex.instaxshare.settingandinfo;

import firmware.PrintEvent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.ErrorDialogManager.ErrorType;
import com.elsadex.instaxshare.preview.PreviewActivity;

import app.ui.BaseActivity;
import app.ui.InstaxControl;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import ui.ViewIds;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl2;
import app.editor.WifiControl;

import analytics.Analytics;

public class SettingPasswordActivity extends BaseActivity implements Handler.Callback {
    
    private String logTag = "SettingPasswordActivity";
    
    /**
     * Created on the first accepted OK press and reused after that; it stays up until a failure
     * message or cleanupAndFinish dismisses it.
     */
    ProgressDialog2 progressDialog;
    
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private ImageView passwordToggleIcon;
    private Button okButton;
    private Button cancelButton;
    /**
     * When true, the new and confirm fields are ignored and -1 is sent as the new password.
     * onCreate and onResume reset it to false.
     */
    private boolean passwordSet;
    
    /**
     * Created lazily on the first OK press, before any check can report an error. Every later use,
     * including the 742 case, follows such a press.
     */
    private ErrorDialogManager errorNotifier = null;
    
    private Handler handler;
    
    /**
     * Resource string naming the launch-intent extra that holds the caller's screen id.
     */
    private String intentExtraKey;
    private String settingsPrefsName;
    private SharedPreferences passwordPrefs;
    
    /**
     * Caller's screen id. Comparing it with the PREVIEW id decides which result intent is set and
     * whether the current-password field is shown.
     */
    private int callerMode = 0;
    
    /**
     * Returning false lets the Handler run its own handleMessage next. That default does nothing
     * here, because the Handler is built only with this callback.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        String succeedLogMessage = "\u30d1\u30b9\u30ef\u30fc\u30c9\u306e\u5909\u66f4\u6210\u529f";
        
        switch (msg.what) {
            // パスワード変更成功
            case 716:
                InstaxUtil.logDebug(logTag, succeedLogMessage);
                
                final SharedPreferences.Editor editor = passwordPrefs.edit();
                
                // Saved under the printer's SSID in the password list that the connect code reads.
                // The value is the one passed to setNewPassword from msg.arg2, so it is -1 when
                // the toggle was on.
                editor.putInt(WifiControl2.getInstance().getCurrentSsidFrom(getApplicationContext()), InstaxControl.getInstance().
                        getNewPassword());
                editor.commit();
                
                // A PREVIEW caller gets PreviewActivity as the result intent; every other caller
                // gets SettingPrinterSettingActivity. The result code is RESULT_OK either way.
                if (callerMode == InstaxUtil.ScreenId.PREVIEW.value) {
                    
                    setResult(Activity.RESULT_OK, new Intent(getApplicationContext(),
                            PreviewActivity.class));
                } else {
                    
                    setResult(Activity.RESULT_OK, new Intent(getApplicationContext(),
                            SettingPrinterSettingActivity.class));
                }
                
                cleanupAndFinish();
                break;
                
            // パスワード変更開始
            case 715:
                InstaxUtil.logDebug(logTag,
                        "\u30d1\u30b9\u30ef\u30fc\u30c9\u306e\u5909\u66f4\u3092\u5b9f\u884c");
                
                // The handler has to be registered before runMode, or the 716/742 reply would not
                // reach this activity.
                InstaxControl.getInstance().setHandler(handler);
                InstaxControl.getInstance().setTarget(PrinterSettings.getPrinterIp(getApplicationContext()),
                        PrinterSettings.getPrinterPort(getApplicationContext()));
                InstaxControl.getInstance().setTimeout(getResources().getString(
                        StringResources.instaxTimeout));
                // The values come straight from the message built in PasswordTouchListener.
                // InstaxControl keeps the new one, which case 716 later reads back with
                // getNewPassword.
                InstaxControl.getInstance().setCurrentPassword(msg.arg1);
                InstaxControl.getInstance().setNewPassword(msg.arg2);
                InstaxControl.getInstance().runMode(13);
                break;
                
            // パスワード変更失敗
            case 742:
                InstaxUtil.logDebug(logTag, "\u30d1\u30b9\u30ef\u30fc\u30c9\u306e\u5909\u66f4\u5931\u6557");
                
                // Errors that this screen words itself are shown through showMessage. The battery
                // and other-used results are passed whole to showError.
                final PrintEvent event = (PrintEvent)msg.obj;
                
                if (event.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                    
                    errorNotifier.showMessage(ErrorType.CURRENT_PASSWORD_WRONG_ERROR);
                }
                else if (event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY) {
                    
                    errorNotifier.showError(event);
                }
                else if (event.result == PrintEvent.PrintResult.E_OTHER_USED) {
                    
                    errorNotifier.showError(event);
                }
                else {
                    
                    errorNotifier.showMessage(ErrorType.FAILED_CHANGE_PASSWORD_ERROR);
                }
                
                // The screen stays open after a failure, so only the progress dialog is closed.
                // The user can correct the input and press OK again.
                if (null != progressDialog && progressDialog.isShowing()) {
                    
                    progressDialog.dismiss();
                }
                break;

            default:
                break;
        }
        
        return false;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        InstaxUtil.logDebug(logTag, "onCreate Start");
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(LayoutResources.settingPassword);
        
        passwordSet = false;
        
        handler = new Handler(this);
        
        intentExtraKey = getResources().getString(StringResources.extraMenuType);
        
        settingsPrefsName = getResources().getString(StringResources.passwordPrefName);
        
        final Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the extra is missing, and 0 then counts as a non-preview caller.
        callerMode = extras.getInt(intentExtraKey);
        
        passwordPrefs = getSharedPreferences(
                settingsPrefsName, Context.MODE_PRIVATE);
        
        currentPasswordInput = (EditText) this.findViewById(
                ViewIds.currentPasswordEdit);
        
        // 画面の高さからシステムバー分を引いた高さ
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Usable height, which sizes every widget below. For example, with 1800 px usable the
        // fields are 126 px tall, the toggle icon is 126×126, the content area is at least 1368
        // px, the header text is 144 px and the spacer is 54 px.
        final int COMMON_HEADER_HEIGHT = dm.heightPixels - getSystemBarsVerticalInset();
        final double rate = 0.07;
        
        // One params object is shared by all three password fields, so they keep the same height.
        final LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(COMMON_HEADER_HEIGHT * rate));
        
        currentPasswordInput.setLayoutParams(param1);
        currentPasswordInput
        
        // ＊を表示する記述
        .setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        newPasswordInput = (EditText) this.findViewById(
                ViewIds.newPasswordEdit);
        
        newPasswordInput.setLayoutParams(param1);
        newPasswordInput
        
        // ＊を表示する記述
        .setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        confirmPasswordInput = (EditText) this.findViewById(
                ViewIds.confirmPasswordEdit);
        
        confirmPasswordInput.setLayoutParams(param1);
        
        // ＊を表示する記述
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        final int fixedImageWidth = (int)(COMMON_HEADER_HEIGHT * rate);
        
        final LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(fixedImageWidth,
                fixedImageWidth);
        
        passwordToggleIcon = (ImageView) this.findViewById(
                ViewIds.passwordToggle);
        passwordToggleIcon.setLayoutParams(param3);
        
        // Only the local flag and the icon level change here: level 1 means on and level 0 means
        // off. Nothing is sent until OK is pressed.
        passwordToggleIcon.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                if (passwordSet) {
                    InstaxUtil.logDebug(logTag, "Password 設定有");
                    passwordToggleIcon.setImageLevel(0);
                    
                } else {
                    InstaxUtil.logDebug(logTag, "Password 設定無");
                    passwordToggleIcon.setImageLevel(1);
                }
                
                passwordSet = !passwordSet;
            }
        });
        
        final LinearLayout upperPort = (LinearLayout)this.findViewById(
                ViewIds.passwordContent);
        upperPort.setMinimumHeight((int)(COMMON_HEADER_HEIGHT * 0.76));
        
        final RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (int)(COMMON_HEADER_HEIGHT * 0.08));
        
        final TextView t_num = (TextView)this.findViewById(
                ViewIds.passwordHeaderText);
        t_num.setLayoutParams(param4);
        
        final LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(COMMON_HEADER_HEIGHT * 0.03));
        
        final View sign = (View)this.findViewById(
                ViewIds.passwordSpacer);
        sign.setLayoutParams(param5);
        sign.setVisibility(View.VISIBLE);
        
        okButton = (Button)this.findViewById(
                ViewIds.passwordOkButton);
        
        // Each button gets its own listener instance; the listener tells OK from cancel by the
        // touched view's id.
        okButton.setOnTouchListener(new PasswordTouchListener());
        
        cancelButton = (Button)this.findViewById(
                ViewIds.passwordCancelButton);
        
        cancelButton.setOnTouchListener(new PasswordTouchListener());
        
        // The current-password row is hidden only when InstaxUtil.isEnabled() is false and the
        // caller is not PREVIEW. The OK checks require a four-character current password only when
        // isEnabled() is true, so a shown but empty field is sent as -1.
        if (false == InstaxUtil.isEnabled()
                && callerMode != InstaxUtil.ScreenId.PREVIEW.value) {
            
            final TextView pass = (TextView)findViewById(
                    ViewIds.currentPasswordLabel);
            pass.setVisibility(View.INVISIBLE);
            
            currentPasswordInput.setVisibility(View.INVISIBLE);
        } else {
            
            final TextView pass = (TextView)findViewById(
                    ViewIds.currentPasswordLabel);
            pass.setVisibility(View.VISIBLE);
            
            currentPasswordInput.setVisibility(View.VISIBLE);
        }
        
        InstaxUtil.logDebug(logTag, "onCreate finish");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        InstaxUtil.logDebug(logTag, "onResume");
        
        // Clearing runs on every resume, so text typed before the activity went to the background
        // is discarded.
        currentPasswordInput.setText(null);
        newPasswordInput.setText(null);
        confirmPasswordInput.setText(null);
        
        // The toggle state and its icon are both reset here.
        passwordSet = false;
        passwordToggleIcon.setImageLevel(0);
        // Focus goes to the current-password field even when onCreate has made it invisible.
        currentPasswordInput.requestFocus();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        InstaxUtil.logDebug(logTag, "onStart");
        
        Analytics.trackScreen(getApplicationContext(),
                "SettingChgPassword");
    }
    
    /**
     * The closing path shared by success, cancel and back. It closes any dialogs, recycles the
     * root view, then finishes.
     */
    private void cleanupAndFinish() {
        if (null != errorNotifier) {
            errorNotifier.dismissDialog(true);
        }
        if (null != progressDialog && progressDialog.isShowing()) {
            
            progressDialog.dismiss();
        }
        
        InstaxUtil.recycleView(this.findViewById(ViewIds.settingPasswordRoot));
        System.gc();
        
        finish();
    }
    
    @Override
    public void finishScreen() {
        // Back always tracks the Back action. Only a PREVIEW caller gets an explicit
        // RESULT_CANCELED; other callers receive whatever result the activity already holds.
        super.finishScreen();
        
        Analytics.trackAction(getApplicationContext(),
                "SettingChgPassword",
                "SettingChgPassword_Back");
        
        if (callerMode == InstaxUtil.ScreenId.PREVIEW.value) {
            
            setResult(Activity.RESULT_CANCELED, new Intent(getApplicationContext(),
                    PreviewActivity.class));
        }
        
        cleanupAndFinish();
    }
    
    private class PasswordTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v,
                final MotionEvent event) {
            // The listener is called for each touch event the button receives. When
            // InstaxUtil.onExclusiveTouch returns true, that event is passed over and nothing
            // below runs.
            if (InstaxUtil.onExclusiveTouch(v, event)) {
                
                return false;
            }
            
            int newPass = 0;
            Message msg = null;
            
            if (v.getId() ==
                    ViewIds.passwordOkButton) {
                Analytics.trackAction(
                        getApplicationContext(),
                        "SettingChgPassword",
                        "SettingChgPassword_OK");
                
                final String currentPassword = currentPasswordInput.getText().toString();
                String newPasswordStr = newPasswordInput.getText().toString();
                String confirmPasswordStr = confirmPasswordInput.getText()
                        .toString();
                
                if (errorNotifier == null) {
                    errorNotifier = new ErrorDialogManager(SettingPasswordActivity.this, new Handler());
                }
                
                // With the toggle on, only the current-password and Wi-Fi checks below still
                // apply. For example, toggle on with current "1234" sends arg1=1234 and arg2=-1.
                if (passwordSet == true) {
                    
                    newPasswordStr = String.valueOf(-1);
                } else {
                    
                    if (newPasswordStr == null) {
                        newPasswordStr = "";
                    }
                    if (confirmPasswordStr == null) {
                        confirmPasswordStr = "";
                    }
                    // The mismatch check runs before the length check. For example, "12" against
                    // "123" reports a mismatch, not a length error.
                    if (newPasswordStr.compareTo(confirmPasswordStr) != 0) {
                        InstaxUtil.logDebug(logTag,
                                String.format(
                                        "\u65b0\u30d1\u30b9\u30ef\u30fc\u30c9\u3001\u3068\u78ba\u8a8d\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u4e0d\u4e00\u81f4\u3067\u3042\u308b\u3002  \u65b0 : %s, \u78ba\u8a8d\u7528 : %s",
                                        "****", "****"));
                        
                        errorNotifier.showMessage(ErrorType.NEW_PASSWORD_MISMATCH_ERROR);
                        
                        return false;
                    }
                    if (false == InstaxUtil.isFourChars(newPasswordStr)
                            || false == InstaxUtil.isFourChars(confirmPasswordStr)) {
                        InstaxUtil.logDebug(logTag, String.format(
                                "\u65b0\u30d1\u30b9\u30ef\u30fc\u30c9\u3001\u3082\u3057\u304f\u306f\u78ba\u8a8d\u7528\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u306a\u3044\u3002\u3082\u3057\u304f\u306f\u30014\u6841\u672a\u6e80\u3067\u3042\u308b\u3002 \u65b0 : %s, \u78ba\u8a8d\u7528 : %s",
                                "****", "****"));
                        
                        errorNotifier.showMessage(ErrorType.PASSWORD_LENGTH_ERROR);
                        
                        return false;
                    }
                }
                
                // This check applies on both toggle paths.
                if (false == InstaxUtil.isFourChars(currentPassword) && true == InstaxUtil.isEnabled()) {
                    InstaxUtil.logDebug(logTag,
                            "\u73fe\u5728\u306e\u30d1\u30b9\u30ef\u30fc\u30c9\u306b\u8a2d\u5b9a\u3055\u308c\u305f\u5024\u304c\u5b58\u5728\u3057\u306a\u3044\u3002\u3082\u3057\u304f\u306f\u30014\u6841\u672a\u6e80\u3067\u3042\u308b\u3002\u3000\u8a2d\u5b9a\u5024 : "
                            + "****");
                    
                    errorNotifier.showMessage(ErrorType.PASSWORD_LENGTH_ERROR);
                    
                    return false;
                }
                
                // If WifiControl.enableWifi reports false, nothing is sent and the connection
                // error is shown.
                if (false == WifiControl.enableWifi(
                        SettingPasswordActivity.this)) {
                    InstaxUtil.logDebug(logTag,
                            "\u30d7\u30ea\u30f3\u30bf\u30fc\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u306a\u3044");
                    
                    errorNotifier.showMessage(ErrorType.FAILED_CONNECT_TO_PRINTER);
                    
                    return false;
                }
                
                InstaxUtil.logDebug(logTag, "CurrentPassword : " + "****");
                InstaxUtil.logDebug(logTag, "NewPasswordStr  : " + "****");
                
                msg = Message.obtain();
                // パスワード変更開始
                msg.what = 715;
                
                // An empty current password becomes -1. This happens when the field is blank and
                // isEnabled() is false.
                if (currentPassword != null &&
                    false == "".equals(currentPassword)){
                    
                    msg.arg1 = Integer.parseInt(currentPassword);
                }
                else {
                    
                    msg.arg1 = -1;
                }
                
                newPass = Integer.parseInt(newPasswordStr);
                msg.arg2 = newPass;
                // The message goes through the handler rather than a direct call, so the printer
                // setup in case 715 runs on the handler's looper after this touch returns.
                handler.sendMessage(msg);
                
                // The dialog is shown right after posting. It is dismissed only by a 742 message
                // or by cleanupAndFinish after a 716.
                if (null == progressDialog) {
                    
                    progressDialog = new ProgressDialog2(SettingPasswordActivity.this);
                }
                progressDialog.showProgress();
            }
            else {
                Analytics.trackAction(
                        getApplicationContext(),
                        "SettingChgPassword",
                        "SettingChgPassword_Cancel");
                Intent nextScreen = null;
                // Cancel sets RESULT_CANCELED only for a PREVIEW caller, the same as finishScreen.
                if (callerMode == InstaxUtil.ScreenId.PREVIEW.value) {
                    nextScreen =
                            new Intent(getApplicationContext(),
                                    PreviewActivity.class);
                    
                    setResult(Activity.RESULT_CANCELED, nextScreen);
                }
                
                cleanupAndFinish();
            }
        
            return false;
        }
    }
}
