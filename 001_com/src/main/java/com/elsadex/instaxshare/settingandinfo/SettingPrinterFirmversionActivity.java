/*
 * Drives the printer firmware screen: it shows the installed and bundled firmware versions and
 * runs an update as a chain of events handled one at a time on the main-thread Handler. An update
 * starts with a printer query. It goes on to unzipping a model-specific firmware archive, a
 * confirmation dialog, the file transfer with a progress bar, an updating notice and a wait for
 * the user, then a Wi-Fi search for the printer's access point and a final result request.
 * InstaxControl and WifiControl2 are given the same Handler. screenMode and errorState, shared by
 * the handler and the dialog listeners, decide what each dialog button does next. forceUpdate, set
 * from the launch extras, keeps the user on the screen until the flow ends or the warning is
 * dismissed.
 */
package com.elsadex.instaxshare.settingandinfo;

import Component.FontFitTextView;

import firmware.PrintEvent;
import firmware.PrinterStatus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.model.MessageDialog;
import app.model.SingleButtonDialog;
import app.model.TwoButtonDialog;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import ui.LayoutResources;
import app.ui.StringResources;
import app.ui.StyleResources;
import app.ui.XmlResources;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl2;
import analytics.Analytics;

import com.elsadex.instaxshare.CustomProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * プリンタのファームウェアバージョン表示・更新画面
 */
public class SettingPrinterFirmversionActivity extends BaseActivity implements Handler.Callback {

    private static String TAG = SettingPrinterFirmversionActivity.class.getName();

    // イベントID
    private static final int EVENT_WIFICHANGE_START = 600;
    /**
     * handleMessage switches on these codes, whether they are posted here or delivered through the
     * Handler handed to InstaxControl and WifiControl2, so each value must stay distinct from the
     * others.
     */
    private static final int EVENT_ACCESSPOINT_SERACHING = 601;
    private static final int EVENT_DETECT_AP_RESULT = 602;
    private static final int EVENT_CONNECT_INSTAX_START = 606;
    private static final int EVENT_CONNECT_INSTAX_FIN = 608;
    private static final int EVENT_DETECT_AP_ERROR = 630;
    private static final int EVENT_CONNECT_AP_ERROR = 631;
    private static final int EVENT_DETECT_INSTAX_ERROR = 632;
    private static final int EVENT_CONNECT_INSTAX_ERROR = 633;
    private static final int EVENT_PRINTER_ERROR = 637;
    private static final int EVENT_GET_PRINTER_INFO_MODE_ERROR = 747;
    private static final int EVENT_GET_PRINTER_INFO_MODE_SUCCESS = 748;
    private static final int EVENT_SEND_FW_START = 749;
    private static final int EVENT_UPDATE_START_DIRECTLY = 750;
    private static final int EVENT_SEND_FW_ERROR = 751;
    private static final int EVENT_SEND_FW_PROGRESS = 752;
    private static final int EVENT_FW_UPDATE_CONNECTION_ERROR = 754;
    private static final int EVENT_FW_UPDATE_SUCCESS = 755;
    private static final int EVENT_FW_UPDATE_FAILED = 756;
    private static final int SHOW_FORCE_UPDATE_WARNING = 758;
    private static final int EVENT_FINISH_SCREEN = 759;
    private static final int EVENT_FW_UPDATE_PROCESSING = 760;
    private static final int EVENT_FW_UPDATE_WAIT_RECONNECT = 761;
    /**
     * Posted by prepareFirmwareFile with the hex file path, or with null when the file could not
     * be prepared.
     */
    private static final int EVENT_UPDATE_CONFIRM = 1114;
    /**
     * These two re-post themselves every second to alternate the second half of the updating and
     * waiting messages.
     */
    private static final int EVENT_UPDATE_FW_UPDATING_DIALOG = 1400;
    private static final int EVENT_UPDATE_FW_WAITING_DIALOG = 1401;

    //初期値
    private int initialVersion = 256;
    //バージョン取得値
    private int currentVersion;
    //表示テキスト
    private String versionText = null;

    // 各種ダイアログ
    TwoButtonDialog choiceDialog; //2択選択
    /**
     * Each choiceDialog use shares the same left and right listeners. noticeDialog shows
     * single-button results and errors and routes its button through NoticeDismissListener.
     * progressNoticeDialog holds the search, connect and updating messages, firmProgressDialog
     * shows transfer progress, and waitingDialog is the spinner shown while a printer call is
     * pending.
     */
    SingleButtonDialog noticeDialog; //通知等
    MessageDialog progressNoticeDialog; //プログレスダイアログ（更新中など）
    FirmwareProgressDialog firmProgressDialog;
    ProgressDialog2 waitingDialog;

    //ファームウェアファイルパス
    private String firmwarePath;

    /**
     * メッセージ送信・受信
     */
    private Handler Handler;

    /**
     * Set when a printer search starts or is retried by the user; EVENT_DETECT_AP_RESULT measures
     * the time since then against the WifiControl2 timeout to choose between retrying and asking
     * the user.
     */
    private long searchStartTime;
    private long connectStartTime;

    /**
     * Keys from getShareTargetNames; only the first is read, and its table entry is the bundled
     * firmware version as a hex string, parsed with radix 16 wherever it is used.
     */
    private String[] VersionKeys;
    HashMap versionTable;

    /**
     * Guards dismissAndFinish so the dialogs are released and finish is called only once.
     */
    private boolean Finishing;

    /**
     * スクリーン状態
     */
    ScreenMode screenMode;
    /**
     * Current step of the update flow. The three dialog listeners branch on it, and the two
     * repeating message events stop once it leaves MODE_UPDATE_START or MODE_UPDATE_WAITING.
     */
    private enum ScreenMode{
        MODE_NONE,
        MODE_UPDATE_CONFIRM,
        MODE_UPDATE_FILE_TRANSFER,
        MODE_UPDATE_START,
        MODE_UPDATE_WAITING,
        MODE_SEARCH_PRINTER,
        MODE_CONNECT_PRINTER,
        MODE_UPDATE_RESULT
    }
    /**
     * エラー状態
     */
    ErrorState errorState;
    /**
     * Outcome of the last step. ERROR_COMMUNICATION also works as a latch: the detect, connect and
     * transfer error events skip their dialog while it is set, so one failure shows one message;
     * startUpdateConfirm and a successful update reset it to NO_ERROR.
     */
    private enum ErrorState{
        NO_ERROR,
        ERROR,
        ERROR_NO_UPDATE,
        ERROR_BATTERY,
        ERROR_COMMUNICATION,
        ERROR_UPDATE_FAILED,
        ERROR_WARNING,
    }

    /***
     * 戻る・アップデートボタン
     */
    private class TopButtonListener implements View.OnClickListener {
        /**
         * The first branch returns RESULT_OK and adds the new firmware version only when an update
         * has changed currentVersion, so the caller can refresh its display; the second branch
         * restarts the update flow through startUpdateConfirm.
         */
        @Override
        public void onClick(View view) {

            if (view.getId() == ResourceIdsE.l2) {
                //トップボタン戻る
                Analytics.trackEvent(getApplication(),"SettingFirmVersion", "SettingFirmVersion_Back");

                // currentVersion starts equal to initialVersion and only EVENT_FW_UPDATE_SUCCESS
                // changes it, so inequality means the printer reported a version after an update.
                if(getCurrentVersion() != getInitialVersion()){
                    Intent intent = new Intent();
                    intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), getCurrentVersion());
                    SettingPrinterFirmversionActivity.this.setResult(RESULT_OK, intent);
                }else{
                    SettingPrinterFirmversionActivity.this.setResult(RESULT_OK);
                }
                SettingPrinterFirmversionActivity.this.dismissAndFinish();

            } else if (view.getId() == ResourceIdsE.i2) {
                //アップデート
                Analytics.trackEvent(getApplication(),"SettingFirmVersion", "SettingFirmVersion_Update");
                startUpdateConfirm();
            }
        }
    }

    /**
     * 確認（OK）
     */
    private class ConfirmOkListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // The spinner is closed first in every mode; the MODE_UPDATE_CONFIRM branch shows it
            // again right away while the transfer starts.
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }

            if (screenMode == ScreenMode.MODE_UPDATE_CONFIRM) {
                //インフォ取得中ダイアログ出して実行
                waitingDialog.showProgress();

                screenMode = ScreenMode.MODE_UPDATE_FILE_TRANSFER;

                Analytics.trackEvent(getApplicationContext(), "FirmUpdateConfirm", "FirmUpdateConfirm_OK");

                // firmwarePath was stored by EVENT_UPDATE_CONFIRM, which shows this dialog only
                // when the path is non-null.
                InstaxControl.getInstance().runModeWithData(19, firmwarePath);

            }else if(screenMode == ScreenMode.MODE_SEARCH_PRINTER || screenMode == ScreenMode.MODE_CONNECT_PRINTER){
                // Retry of a failed search or connection: the timeout window restarts from now, so
                // the new search gets the full WifiControl2 timeout.
                setSearchStartTime(System.currentTimeMillis());
                postMessage(EVENT_WIFICHANGE_START, 0, 0, null);

            }else if(screenMode == ScreenMode.MODE_UPDATE_RESULT){
                // In MODE_UPDATE_RESULT this dialog is the retry prompt raised by
                // EVENT_FW_UPDATE_FAILED.
                Analytics.trackEvent(getApplicationContext(), "FirmUpdateFailed", "FirmUpdateFailed_Retry");
                //リトライはUpdateConfirmへ戻す
                startUpdateConfirm();
            }

            // Dismissed in every mode, including any mode not matched above.
            choiceDialog.dismiss();
        }
    }

    /**
     * 確認（Cancel）
     */
    private class ConfirmCancelListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // These branches only record analytics or log; what a cancel actually does depends on
            // forceUpdate.
            if (screenMode == ScreenMode.MODE_UPDATE_CONFIRM) {
                Analytics.trackEvent(getApplicationContext(), "FirmUpdateConfirm", "FirmUpdateConfirm_Cancel");

            }else if(screenMode == ScreenMode.MODE_SEARCH_PRINTER || screenMode == ScreenMode.MODE_CONNECT_PRINTER){
                InstaxUtil.logDebug(TAG,"ReSearch Printer Cancel.");
            }else if(screenMode == ScreenMode.MODE_UPDATE_RESULT){
                Analytics.trackEvent(getApplicationContext(), "FirmUpdateFailed", "FirmUpdateFailed_Cancel");
            }

            // During a forced update a cancel never just closes the dialog: it queues the warning,
            // and dismissing that warning finishes the screen through the MODE_NONE branch of
            // NoticeDismissListener.
            if(forceUpdate) {
                postMessage(SHOW_FORCE_UPDATE_WARNING, 0, 0, null);
            }

            choiceDialog.dismiss();

            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    /**
     * 通知 Dismiss
     */
    private class NoticeDismissListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Decides what closing a notice does. Example for a forced update:
            // SHOW_FORCE_UPDATE_WARNING sets MODE_NONE, so dismissing the warning reaches the last
            // branch, sets doFinish and posts EVENT_FINISH_SCREEN. Dismissing a notice in any
            // other mode not matched earlier shows the warning first.
            boolean setWarningMsg = false;
            boolean doFinish = false;

            // Pressing the button of the waiting notice starts the printer search with a fresh
            // start time.
            if(screenMode == ScreenMode.MODE_UPDATE_WAITING){
                setSearchStartTime(System.currentTimeMillis());
                postMessage(EVENT_WIFICHANGE_START, 0, 0, null);
            }else if(screenMode == ScreenMode.MODE_UPDATE_RESULT && errorState == ErrorState.NO_ERROR) {
                // After a successful update a normal screen stays open so the new version can be
                // read, while a forced one closes.
                if (forceUpdate) {
                    //Result Finishへ
                    doFinish = true;
                }
            }else if(screenMode == ScreenMode.MODE_UPDATE_CONFIRM){
                //エラーがある場合は何もしない
                if (!forceUpdate) {
                    // No-update and battery notices leave the screen open; other error states,
                    // such as ERROR_COMMUNICATION, close it.
                    if (!(errorState == ErrorState.ERROR_BATTERY || errorState == ErrorState.ERROR_NO_UPDATE)) {
                        //Result Finishへ
                        doFinish = true;
                    }

                } else {
                    //Finishの前にWarning
                    setWarningMsg = true;
                }
            }else if(forceUpdate){
                if(screenMode == ScreenMode.MODE_NONE){
                    doFinish = true;
                }else{
                    //Finishの前にWarning
                    setWarningMsg = true;
                }
            }

            // The notice is dismissed before the follow-up is posted; the follow-up runs on a
            // later Handler pass, so the warning can reuse this same dialog.
            noticeDialog.dismiss();

            if (setWarningMsg) {
                postMessage(SHOW_FORCE_UPDATE_WARNING, 0, 0, null);
            } else if (doFinish) {
                postMessage(EVENT_FINISH_SCREEN, 0, 0, null);
            }

            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
        }
    }

    /**
     * Splits the two parts of the updating and waiting messages. createStyleString looks for it to
     * place its two styles, and the repeating events look for the text of each part to pick the
     * next one.
     */
    private String textSeparator = "\n\n";

    /**
     * 区切り文字の前後で異なるスタイルを適用した文字列の生成
     * @return スタイル付き文字列
     */
    private SpannableStringBuilder createStyleString(Context context,String dispText){
        // Gives the text before the first textSeparator one appearance and the text after it
        // another, and leaves the separator itself unstyled. Example: for "A\n\nB", start is 1, so
        // the first span covers 0 to 1 and the second 3 to 4. Every caller passes a string joined
        // with textSeparator, so indexOf finds it.
        TextAppearanceSpan NormalStyle = new TextAppearanceSpan(context, StyleResources.b);
        TextAppearanceSpan EmphasisStyle = new TextAppearanceSpan(context, StyleResources.e);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(dispText);
        int start = dispText.indexOf(textSeparator);
        ssb.setSpan(NormalStyle,0,start,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(EmphasisStyle,start + textSeparator.length(),ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }


    /**
     * ファイル転送の進捗ダイアログ
     */
    public class FirmwareProgressDialog extends Dialog {
        /**
         * Null until onCreate runs on the first show, which is why the value is also kept in
         * progress.
         */
        CustomProgress progressBar;
        int progress = 0;

        /**
         * コンストラクタ
         *
         * @param context
         */
        public FirmwareProgressDialog(Context context) {
            super(context);
        }

        /**
         * Can be called before the dialog is first shown: the value is kept in progress and
         * applied in onCreate once progressBar exists. EVENT_SEND_FW_START resets it to 0 and
         * EVENT_UPDATE_START_DIRECTLY sets 100.
         */
        public void setProgressValue(int value){
            progress = value;

            if(progressBar != null) {
                progressBar.setProgress(value);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(LayoutResources.J);

            //アップデート中のテキスト表示
            TextView fwValueText = (TextView) this.findViewById(ResourceIdsE.e7);
            // Shows versionText as it is when the dialog is first created; Dialog runs onCreate
            // once, so a later change to versionText does not reach this label.
            fwValueText.setText(getVersionText());

            progressBar = (CustomProgress)this.findViewById(ResourceIdsE.h2);
            progressBar.setProgress(progress);

            // Not cancelable, so the back key cannot close it during a transfer; it is closed by
            // the handler events and by dismissAndFinish.
            setCancelable(false);
        }
    }

    /**
     * Set in onCreate when the launch extras name one of two launching screens. It disables both
     * buttons, starts the confirmation at once, blocks finishScreen, turns every cancel into the
     * warning and makes dismissAndFinish reset InstaxControl.
     */
    private boolean forceUpdate = false;

    /**
     * Firmwareダイアログ開始
     */
    private void startUpdateConfirm(){
        // Start or restart of the flow. It shows the spinner, resets errorState so an earlier
        // communication error no longer silences dialogs, and calls runMode(18). The printer's
        // answer is handled by EVENT_GET_PRINTER_INFO_MODE_SUCCESS, which compares versions, or by
        // the error events.
        waitingDialog.showProgress();
        screenMode = ScreenMode.MODE_UPDATE_CONFIRM;
        errorState = ErrorState.NO_ERROR;

        InstaxControl.getInstance().runMode(18);
    }
    /**
     * 更新ファイルのZip解凍
     */
    private void prepareFirmwareFile(){

        // Unzips the bundled archive for the printer model on a background thread and hands the
        // path of the extracted hex file to the main thread as EVENT_UPDATE_CONFIRM. The archive
        // is extracted into the temp directory itself while the hex file is looked up under its
        // fwupdate folder, so the archive has to contain that folder.
        new AsyncTask<Void, Void, Boolean>(){
            /**
             * フォルダ名
             */
            final String folderName = "fwupdate";

            /**
             * ファイル名
             */
            final String zipName = "fwupdate.zip";
            /**
             * ファイル名
             */
            final String zipNameSp3 = "fwupdate_sp3.zip";
            /**
             * ファイル名
             */
            final String hexName = "firmware.hex";

            // Assigned in doInBackground and read in onPostExecute, which AsyncTask runs
            // afterwards on the main thread.
            File fwDir; //フォルダ
            long elapsedMillis;
            @Override
            protected Boolean doInBackground(Void... params) {

                long start = System.currentTimeMillis();

                Boolean result = true;
                try {
                    //ZipFile
                    File unzipDir = SettingPrinterFirmversionActivity.this.getDir("temp", MODE_PRIVATE);
                    fwDir = new File(unzipDir, folderName);
                    //Old Folder Delete
                    if (fwDir.exists()) {

                        InstaxUtil.logDebug(TAG,String.format(
                                "Delete Folder [%s] Start",
                                fwDir.getAbsolutePath()));

                        // Old contents are removed first so files from an earlier extraction are
                        // not mixed with the new ones.
                        FileUtils.deleteRecursively(fwDir);

                        InstaxUtil.logDebug(TAG,"Delete Folder Finish");
                    }

                    // Checked again after deletion: if the folder could not be removed, extraction
                    // is skipped and whatever it still holds is used.
                    if (!fwDir.exists()) {
                        //UnZip
                        String targetZipName;

                        // isPrinterModelSp3 selects zipNameSp3; every other model uses zipName.
                        if(PrinterSettings.isPrinterModelSp3(SettingPrinterFirmversionActivity.this)){
                            targetZipName = zipNameSp3;
                        }else{
                            targetZipName = zipName;
                        }

                        FileUtils.unzip(
                                SettingPrinterFirmversionActivity.this.getApplicationContext().getResources().getAssets().open(targetZipName, AssetManager.ACCESS_STREAMING),
                                unzipDir);
                    }

                } catch (Exception oe) {
                    // Any failure, including a missing asset, returns false so onPostExecute
                    // removes partial output.
                    result = false;

                    InstaxUtil.logMessage(TAG,"Zipファイル解凍中に例外発生", oe, true);
                }

                elapsedMillis = System.currentTimeMillis() - start;
                return result;
            }


            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Stays null on any failure. A null path makes EVENT_UPDATE_CONFIRM show the
                // communication error instead of the confirmation.
                String bundleHexPath = null;
                try {
                    if (!result) {
                        if (fwDir.exists()) {
                            FileUtils.deleteRecursively(fwDir);
                        }

                        InstaxUtil.logDebug(TAG,"UnZip Operation Failed.");

                    } else {
                        File updateFile = new File(fwDir,hexName);
                        // Extraction can succeed without producing the hex file; that case also
                        // leaves the path null.
                        if(updateFile.exists()){
                            bundleHexPath = updateFile.getAbsolutePath();

                            InstaxUtil.logDebug(TAG,"update File Exists.");

                        }else{
                            InstaxUtil.logDebug(TAG,"update File Not Exists.");
                        }
                    }
                } catch (Exception oe) {
                    InstaxUtil.logMessage(TAG,"Updateフォルダの削除に失敗", oe, true);

                }

                String fwPath = bundleHexPath; //FilePath

                // Posting puts the confirmation on the Handler's queue after any messages already
                // waiting there.
                postMessage(EVENT_UPDATE_CONFIRM, 0, 0, fwPath);
            }

        }.execute();

    }

    private void postMessage(int what, int arg1, int arg2, Object obj) {
        // Queues an event for handleMessage on the Handler's thread; Message.obtain takes a
        // message from the pool. Steps that need a delay call Handler.sendEmptyMessageDelayed
        // directly.
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        Handler.sendMessage(msg);
    }

    /**
     * Communication Error
     */
    private void showCommunicationError() {
        // Setting ERROR_COMMUNICATION keeps later detect, connect and transfer errors silent until
        // startUpdateConfirm or a successful update resets it.
        errorState = ErrorState.ERROR_COMMUNICATION;
        noticeDialog.setMessage(getResources().getString(StringResources.i));
        noticeDialog.show();

    }

    /**
     * Finish this Activity
     */
    private void dismissAndFinish() {
        // Keep-screen-on is cleared on every call, before the guard; everything after the guard
        // runs once. Each dialog is dismissed if showing, released and its field nulled before
        // finish.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Finishing) {
            return;
        }
        Finishing = true;
        if (choiceDialog != null) {
            if (choiceDialog.isShowing()) {
                choiceDialog.dismiss();
            }
            choiceDialog.release();
            choiceDialog = null;
        }
        if (noticeDialog != null) {
            if (noticeDialog.isShowing()) {
                noticeDialog.dismiss();
            }
            noticeDialog.release();
            noticeDialog = null;
        }
        if (progressNoticeDialog != null) {
            if (progressNoticeDialog.isShowing()) {
                progressNoticeDialog.dismiss();
            }
            progressNoticeDialog.release();
            progressNoticeDialog = null;
        }
        if (choiceDialog != null) {
            if (choiceDialog.isShowing()) {
                choiceDialog.dismiss();
            }
            choiceDialog.release();
            choiceDialog = null;
        }

        if(firmProgressDialog != null){
            if(firmProgressDialog.isShowing()){
                firmProgressDialog.dismiss();
            }
            firmProgressDialog = null;
        }
        // A forced update resets InstaxControl's initialized state on the way out.
        if(forceUpdate){
            InstaxControl.getInstance().resetInitialized();
        }

        finish();
    }

    /**
     * 現在のバージョンの取得
     * @return 現在のバージョン
     */
    private int getCurrentVersion(){
        return currentVersion;
    }

    private int getInitialVersion(){
        return initialVersion;
    }

    /**
     *
     * @return バージョン表示テキスト
     */
    private String getVersionText(){
        // Read by FirmwareProgressDialog.onCreate for its label.
        return versionText;
    }

    /**
     *
     * @param startTime
     */
    private void setSearchStartTime(long startTime){
        searchStartTime = startTime;
    }

    /**
     * Runs every step of the flow on the main thread, one message at a time. Returning false lets
     * the Handler also call its own handleMessage, which is the empty default because the Handler
     * is a plain Handler built with this callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Taken once per message; only the search timeout check uses it.
        long currentTime = System.currentTimeMillis();
        switch (msg.what) {
            case EVENT_UPDATE_CONFIRM: {
                Analytics.trackScreen(getApplicationContext(), "FirmUpdateConfirm");
                // A null path means the firmware file could not be prepared.
                if (msg.obj == null) {
                    showCommunicationError();
                    break;
                }
                firmwarePath = msg.obj.toString();

                // The prompt is the confirmation text followed by versionText, which holds the
                // installed and bundled versions.
                choiceDialog.setMessage(String.format("%s\n%s",getResources().getString(StringResources.v2),versionText));
                choiceDialog.showDefault();
                break;
            }

            case EVENT_UPDATE_FW_UPDATING_DIALOG: {
                InstaxUtil.logDebug(TAG,String.format("EVENT=[%s]", "EVENT_UPDATE_FW_UPDATING_DIALOG"));
                String targetDialog = null;

                // The loop continues only while MODE_UPDATE_START holds and the updating notice is
                // on screen. EVENT_FW_UPDATE_WAIT_RECONNECT changes the mode and dismisses the
                // notice, which ends it.
                if (SettingPrinterFirmversionActivity.this.screenMode == ScreenMode.MODE_UPDATE_START){
                    if(SettingPrinterFirmversionActivity.this.progressNoticeDialog == null || !SettingPrinterFirmversionActivity.this.progressNoticeDialog.isShowing()){
                        targetDialog = null;
                    }else{
                        InstaxUtil.logDebug(TAG, "Update Message Updating");
                        // Swaps the second half: a message containing the C0 text is replaced by
                        // one ending in D0, and the other way round. Example: B2 + separator + C0
                        // becomes B2 + separator + D0 one second later, then goes back again.
                        if(progressNoticeDialog.getMessageText().contains(getResources().getString(StringResources.B2))) {
                            if (progressNoticeDialog.getMessageText().contains(getResources().getString(StringResources.C0))) {
                                //textSeparatorを挟む
                                targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.B2), getResources().getString(StringResources.D0)}, textSeparator);
                            } else if (progressNoticeDialog.getMessageText().contains(getResources().getString(StringResources.D0))) {
                                targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.B2), getResources().getString(StringResources.C0)}, textSeparator);
                            }
                        }
                    }
                }

                if (targetDialog != null) {
                    // The state checks are repeated, so a null targetDialog or a changed state
                    // ends the loop without re-posting.
                    if(SettingPrinterFirmversionActivity.this.screenMode == ScreenMode.MODE_UPDATE_START) {
                        if (SettingPrinterFirmversionActivity.this.progressNoticeDialog != null && SettingPrinterFirmversionActivity.this.progressNoticeDialog.isShowing()) {

                            InstaxUtil.logDebug(TAG, "Send Update Message [updating]");
                            progressNoticeDialog.setMessage(createStyleString(getApplicationContext(), targetDialog));

                            Handler.sendEmptyMessageDelayed(EVENT_UPDATE_FW_UPDATING_DIALOG, 1 * 1000);
                        }
                    }
                }
                break;
            }

            case EVENT_UPDATE_FW_WAITING_DIALOG: {
                InstaxUtil.logDebug(TAG,String.format("EVENT=[%s]", "EVENT_UPDATE_FW_UPDATING_DIALOG"));
                String targetDialog = null;
                // Same alternation as the updating message, but on noticeDialog with the D2
                // heading while in MODE_UPDATE_WAITING. Tapping the notice starts the search,
                // which changes the mode and so ends this loop.
                if(screenMode == ScreenMode.MODE_UPDATE_WAITING) {
                    //近接待機
                    if (SettingPrinterFirmversionActivity.this.noticeDialog == null || !SettingPrinterFirmversionActivity.this.noticeDialog.isShowing()) {
                        targetDialog = null;
                    }else if(SettingPrinterFirmversionActivity.this.noticeDialog.getMessageText().contains(getResources().getString(StringResources.D2))){
                        InstaxUtil.logDebug(TAG, "Update Message Waiting");

                        if (SettingPrinterFirmversionActivity.this.noticeDialog.getMessageText().contains(getResources().getString(StringResources.C0))) {
                            targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.D2), getResources().getString(StringResources.D0)}, textSeparator);
                        } else if (SettingPrinterFirmversionActivity.this.noticeDialog.getMessageText().contains(getResources().getString(StringResources.D0))) {
                            targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.D2), getResources().getString(StringResources.C0)}, textSeparator);
                        }
                    }
                    if(targetDialog != null){
                        if(screenMode == ScreenMode.MODE_UPDATE_WAITING) {
                            if (SettingPrinterFirmversionActivity.this.noticeDialog != null && SettingPrinterFirmversionActivity.this.noticeDialog.isShowing()) {
                                InstaxUtil.logDebug(TAG, "Send Update Message [waiting]");
                                SettingPrinterFirmversionActivity.this.noticeDialog.setMessage(createStyleString(getApplicationContext(), targetDialog));
                                Handler.sendEmptyMessageDelayed(EVENT_UPDATE_FW_WAITING_DIALOG, 1 * 1000);
                            }
                        }
                    }
                }


                break;
            }

            //Wifi制御
            //Wifi 変更開始
            case EVENT_WIFICHANGE_START:
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_WIFICHANGE_START"));
                // Every search attempt, including each automatic retry from
                // EVENT_DETECT_AP_RESULT, passes through here and shows the search notice again.
                screenMode = ScreenMode.MODE_SEARCH_PRINTER;

                //注意ダイアログ
                progressNoticeDialog.setMessage(getResources().getString(StringResources.t2));
                progressNoticeDialog.setCancelable(false);
                progressNoticeDialog.show();
                // WifiControl2 gets the Handler here, before its detection starts.
                WifiControl2.getInstance().setHandler(Handler);

                WifiControl2.getInstance().startDetect();

                break;
            case EVENT_ACCESSPOINT_SERACHING:{
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_ACCESSPOINT_SERACHING"));
                break;
            }

            case EVENT_DETECT_AP_RESULT: {
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_DETECT_AP_RESULT"));

                // The result is a list of SSIDs. The loop stops at the first exact match with the
                // SSID selected in WifiControl2, leaving that name in accessPointName.
                ArrayList<String> ssidList = (ArrayList<String>) msg.obj;
                boolean findSsid = false;
                Iterator<String> iterator = ssidList.iterator();
                String accessPointName = null;

                while (iterator.hasNext()) {
                    accessPointName = iterator.next();
                    if (accessPointName.equals(WifiControl2.getInstance().getSelectedSsid())) {
                        findSsid = true;
                        break;
                    }
                }

                if (findSsid) {
                    screenMode = ScreenMode.MODE_CONNECT_PRINTER;
                    connectStartTime = System.currentTimeMillis();
                    // The background connect call is made only on API 29 (Q) and later; on older
                    // versions no connect call is made here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        WifiControl2.getInstance().connectInBackground(accessPointName);
                    }
                    if (progressNoticeDialog.isShowing()) {

                        progressNoticeDialog.dismiss();
                    }

                } else {
                    InstaxUtil.logDebug(TAG, "Failed Find Printer.");


                    //サーチやり直し
                    long elapsedTime = currentTime - searchStartTime;

                    //設定した時間を超えていた場合、通知
                    if (elapsedTime < WifiControl2.getInstance().getTimeout()) {
                        // Example: the search started at 10,000 ms, this result arrives at 25,000
                        // ms and the timeout is 30,000 ms. 15,000 is below the timeout, so the
                        // search restarts and searchStartTime stays unchanged. Once the difference
                        // reaches the timeout the user is asked through choiceDialog instead, and
                        // its OK restarts with a new start time.
                        postMessage(EVENT_WIFICHANGE_START, 0, 0, null);
                    }else {

                        if(progressNoticeDialog.isShowing()){
                            progressNoticeDialog.dismiss();
                        }

                        choiceDialog.setMessage(getResources().getString(StringResources.u2));
                        choiceDialog.showAlternate();
                    }
                }

                break;
            }

            case EVENT_DETECT_AP_ERROR:
            case EVENT_DETECT_INSTAX_ERROR: {
                InstaxUtil.logDebug(TAG, "[ERROR DETECT_ERROR]");
                // Skipped after a communication error so that message is not replaced. The mode is
                // set so the choice dialog's OK restarts the search.
                if (errorState != ErrorState.ERROR_COMMUNICATION) {
                    screenMode = ScreenMode.MODE_SEARCH_PRINTER;
                    if (progressNoticeDialog.isShowing()) {
                        progressNoticeDialog.dismiss();
                    }
                    choiceDialog.setMessage(getResources().getString(StringResources.u2));
                    choiceDialog.showAlternate();
                }
                break;
            }

            case EVENT_CONNECT_AP_ERROR:
            case EVENT_CONNECT_INSTAX_ERROR: {
                InstaxUtil.logDebug(TAG, "[ERROR CONNECT]");
                // Same as the detect errors but with a connect-failure message naming the selected
                // SSID; MODE_CONNECT_PRINTER also routes OK to a fresh search.
                if (errorState != ErrorState.ERROR_COMMUNICATION) {
                    screenMode = ScreenMode.MODE_CONNECT_PRINTER;
                    if (progressNoticeDialog.isShowing()) {
                        progressNoticeDialog.dismiss();
                    }
                    String connectErrorText = String.format(getResources().getString(StringResources.o), WifiControl2.getInstance().getSelectedSsid());
                    choiceDialog.setMessage(connectErrorText);
                    choiceDialog.showAlternate();
                }
                break;
            }

            //プリンタへ接続中
            case EVENT_CONNECT_INSTAX_START: {
                // The connecting notice names the selected SSID. It is closed by the connect
                // errors, EVENT_FW_UPDATE_SUCCESS or EVENT_FW_UPDATE_FAILED.
                progressNoticeDialog.setMessage(String.format(getResources().getString(StringResources.n), WifiControl2.getInstance().getSelectedSsid()));
                progressNoticeDialog.setCancelable(false);
                progressNoticeDialog.show();
                break;
            }

            //WIFI接続成功
            case EVENT_CONNECT_INSTAX_FIN: {
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_CONNECT_INSTAX_FIN"));

                // The spinner is not shown once the Activity is finishing.
                if(!isFinishing()) {
                    waitingDialog.showProgress();
                }
                // MODE_UPDATE_RESULT makes a retry from the failure prompt call
                // startUpdateConfirm, and lets a forced update close after the success notice.
                screenMode = ScreenMode.MODE_UPDATE_RESULT;

                //Update Result
                InstaxControl.getInstance().runMode(22);

                break;
            }
            case EVENT_PRINTER_ERROR:
            case EVENT_GET_PRINTER_INFO_MODE_ERROR: {
                InstaxUtil.logDebug(TAG, "[EVENT_GET_PRINTER_INFO_MODE_ERROR]");

                //Error
                errorState = ErrorState.ERROR_COMMUNICATION;
                // dismissAndFinish nulls noticeDialog, so it is checked before use.
                if (noticeDialog != null) {
                    //Communication Errorダイアログ表示
                    noticeDialog.setMessage(getResources().getString(StringResources.i));
                    noticeDialog.show();
                }

                break;
            }
            case EVENT_GET_PRINTER_INFO_MODE_SUCCESS: {
                int maxValue;
                PrinterStatus result;

                // The printer's answer; its paperCount field holds the value compared with, and
                // later shown as, the firmware version.
                result = (PrinterStatus) msg.obj;
                // Example: a table entry "1A" parses to 26. If the printer reports 26 or more
                // there is nothing newer to send, and the no-update notice is shown.
                if (Integer.parseInt((String) versionTable.get(VersionKeys[0]), 16) <= result.paperCount) {
                    //バージョンアップなし
                    errorState = ErrorState.ERROR_NO_UPDATE;
                    noticeDialog.setMessage(getResources().getString(StringResources.s2));
                    noticeDialog.show();
                    break;
                }
                // When arg1 is 1, or maxValue equals one of the five listed values, the code falls
                // through to ERROR_BATTERY; any other maxValue goes on to unzipping the firmware.
                if (msg.arg1 != 1) {
                    maxValue = result.maxValue;
                    if (maxValue != 0
                            && maxValue != 1
                            && maxValue != 0x100
                            && maxValue != 0x104
                            && maxValue != 0xffff) {

                        // The confirmation dialog appears only after the unzip finishes and posts
                        // EVENT_UPDATE_CONFIRM.
                        prepareFirmwareFile();

                        break;
                    }
                }

                //バッテリーエラー
                errorState = ErrorState.ERROR_BATTERY;
                noticeDialog.setMessage(getResources().getString(StringResources.x2));
                noticeDialog.show();

                break;
            }

            //ダイアログ→ファイル送信
            //インジゲータ表示
            case EVENT_UPDATE_START_DIRECTLY: {
                // Sets MODE_UPDATE_START, which the updating-message loop needs, and fills the bar
                // to 100 before runMode(21).
                waitingDialog.showProgress();
                screenMode = ScreenMode.MODE_UPDATE_START;
                firmProgressDialog.setProgressValue(100);

                InstaxControl.getInstance().runMode(21);

                break;
            }
            //ファイル送信失敗
            case EVENT_SEND_FW_ERROR: {
                InstaxUtil.logDebug(TAG, "[EVENT_SEND_FW_ERROR]");

                // A transfer failure ends the keep-screen-on period that began at
                // EVENT_SEND_FW_START.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(firmProgressDialog.isShowing()){
                    firmProgressDialog.dismiss();
                }

                if(errorState != ErrorState.ERROR_COMMUNICATION) {
                    InstaxUtil.logDebug(TAG, "Show Communication Error Dialog.");
                    errorState = ErrorState.ERROR_COMMUNICATION;

                    noticeDialog.setMessage(getResources().getString(StringResources.y2));
                    noticeDialog.show();

                    if (msg.obj != null) {

                        PrintEvent error = (PrintEvent) msg.obj;
                        // runMode(10) is issued only for results other than the five listed ones,
                        // and only while InstaxControl reports itself locked.
                        if(error.result != PrintEvent.PrintResult.E_NOT_FOUND
                                && error.result != PrintEvent.PrintResult.E_CONNECT
                                && error.result != PrintEvent.PrintResult.E_MAKE_SOCKET
                                && error.result != PrintEvent.PrintResult.E_RCV_FRAME
                                && error.result != PrintEvent.PrintResult.E_RCV_TIMEOUT ){
                            if(InstaxControl.getInstance().isInstaxLocked()) {
                                //状態がLockなときだけ
                                InstaxControl.getInstance().runMode(10);
                            }
                        }
                    }
                }

                break;
            }
            case EVENT_SEND_FW_PROGRESS: {
                // Progress is applied only while InstaxControl reports printing; otherwise the
                // message is dropped and no further runMode(20) follows, which ends the progress
                // loop.
                if(InstaxControl.getInstance().isPrinting()) {
                    // msg.obj must be a decimal integer string; parseInt uses radix 10.
                    int progress = Integer.parseInt(msg.obj.toString());

                    firmProgressDialog.setProgressValue(progress);

                    String logStr = String.format("FWファイル転送進捗率 : %s%%",String.valueOf(progress));

                    InstaxUtil.logDebug(TAG,logStr);

                    // Each progress report triggers the next runMode(20) call, so the transfer
                    // moves forward one report at a time.
                    InstaxControl.getInstance().runMode(20);
                }
                break;
            }
            case EVENT_SEND_FW_START: {
                // Keeps the screen on from the start of the transfer. The flag is cleared on
                // transfer and connection errors, at EVENT_FW_UPDATE_WAIT_RECONNECT and in
                // dismissAndFinish.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                PrintEvent pe = (PrintEvent) msg.obj;

                InstaxUtil.logDebug(TAG,String.format("[EVENT_SEND_FW_START] [ State=%s, ErrCode=%s ]",
                        pe.state.toString(),pe.result.toString()));
                //ステータスチェックしてから
                if(pe.state == PrintEvent.PrintState.ST_IDLE && pe.result == PrintEvent.PrintResult.RET_OK) {
                    //fwファイル送信へ
                    Analytics.trackScreen(getApplicationContext(), "FirmFileSending");

                    // Only the idle state with RET_OK starts the transfer; any other combination
                    // is re-posted as EVENT_SEND_FW_ERROR with the same PrintEvent.
                    firmProgressDialog.setProgressValue(0);
                    firmProgressDialog.show();

                    InstaxControl.getInstance().runMode(20);

                }else{
                    postMessage(EVENT_SEND_FW_ERROR, 0, 0, pe);
                }
                break;
            }
            case EVENT_FW_UPDATE_CONNECTION_ERROR: {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Unlike EVENT_SEND_FW_ERROR, this closes every open dialog before showing the
                // message, and calls runMode(10) without any condition inside the guard.
                if (errorState != ErrorState.ERROR_COMMUNICATION) {
                    errorState = ErrorState.ERROR_COMMUNICATION;

                    if (firmProgressDialog.isShowing()) {
                        firmProgressDialog.dismiss();
                    }
                    if (noticeDialog.isShowing()) {
                        noticeDialog.dismiss();
                    }
                    if (progressNoticeDialog.isShowing()) {
                        progressNoticeDialog.dismiss();
                    }

                    noticeDialog.setMessage(getResources().getString(StringResources.y2));
                    noticeDialog.show();

                    InstaxControl.getInstance().runMode(10);
                }
                break;
            }
            case EVENT_FW_UPDATE_SUCCESS: {
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_FW_UPDATE_SUCCESS"));

                // The analytics label joins a model string with versionText, which still holds the
                // versions from before the update at this point.
                final String printerSeriesStr = PrinterSettings.isPrinterModelSp3(getApplicationContext())?"SP-3":"SP-2";

                String analisisLabel = String.format("%s_%s",printerSeriesStr,versionText);

                Analytics.trackEventWithLabel(getApplicationContext(), "FirmUpdateResult", "FirmUpdateResult_Success", analisisLabel);
                Analytics.trackScreen(getApplicationContext(), "FirmUpdateSuccess");

                if (progressNoticeDialog.isShowing()) {
                    progressNoticeDialog.dismiss();
                }

                // Without a status object the labels and currentVersion keep their old values, so
                // the back button returns no new version.
                if(msg.obj != null){
                    PrinterStatus printerStatus = (PrinterStatus)msg.obj;
                    //画面表示するテキスト
                    TextView fwValueText = (TextView) this.findViewById(ResourceIdsE.j2);

                    //アップデート後のテキスト表示
                    fwValueText.setText(String.format(getResources().getString(StringResources.C2), InstaxUtil.formatFwVersion(printerStatus.paperCount)));

                    //アップデート後のテキスト表示
                    versionText = String.format(
                            getResources().getString(StringResources.A2),
                            InstaxUtil.formatFwVersion(printerStatus.paperCount),
                            InstaxUtil.formatFwVersion(Integer.parseInt((String) versionTable.get(VersionKeys[0]), 16)));

                    // Updating currentVersion is what makes the back button and finishScreen
                    // return the new version to the caller.
                    currentVersion = printerStatus.paperCount;
                }

                //Updateフラグ
                errorState = ErrorState.NO_ERROR;
                // With NO_ERROR in MODE_UPDATE_RESULT, dismissing this notice closes a forced
                // update and leaves a normal one open.
                noticeDialog.setMessage(getResources().getString(StringResources.z2));
                noticeDialog.show();

                break;
            }

            case EVENT_FW_UPDATE_FAILED:{
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_FW_UPDATE_FAILED"));

                if (progressNoticeDialog.isShowing()) {

                    progressNoticeDialog.dismiss();
                }

                PrintEvent pe = (PrintEvent)msg.obj;
                // Only these two results count as a failed update and offer a retry; any other
                // result is shown as a communication error.
                if(pe.result == PrintEvent.PrintResult.E_NOT_FIRMWARE_DATA || pe.result == PrintEvent.PrintResult.E_FWUPDATE_FAIL) {

                    errorState = ErrorState.ERROR_UPDATE_FAILED;

                    final String printerSeriesStr = PrinterSettings.isPrinterModelSp3(getApplicationContext())?"SP-3":"SP-2";

                    String analisisLabel = String.format("%s_%s",printerSeriesStr,versionText);

                    Analytics.trackEventWithLabel(getApplicationContext(), "FirmUpdateResult", "FirmUpdateResult_Failed", analisisLabel);
                    Analytics.trackScreen(getApplicationContext(), "FirmUpdateFailed");

                    //リトライする
                    choiceDialog.setMessage(getResources().getString(StringResources.w2));
                    // In MODE_UPDATE_RESULT the OK button of this prompt restarts the flow from
                    // startUpdateConfirm.
                    choiceDialog.showDefault();
                }else{

                    showCommunicationError();
                }

                break;
            }

            case SHOW_FORCE_UPDATE_WARNING: {
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_SHOW_FORCE_UPDATE_WARNING"));
                // MODE_NONE is what makes NoticeDismissListener finish the screen when this
                // warning is dismissed during a forced update.
                screenMode = ScreenMode.MODE_NONE;
                errorState = ErrorState.ERROR_WARNING;

                noticeDialog.setMessage(getResources().getString(StringResources.E2));
                noticeDialog.show();
                break;
            }

            case EVENT_FINISH_SCREEN:
                InstaxUtil.logDebug(TAG, String.format("EVENT=[%s]", "EVENT_FINISH_SCREEN"));
                // The finish event always reports RESULT_CANCELED, unlike the back button's
                // RESULT_OK.
                SettingPrinterFirmversionActivity.this.setResult(RESULT_CANCELED);
                dismissAndFinish();
                break;

            //更新中メッセージの表示
            case EVENT_FW_UPDATE_PROCESSING: {
                // This case does not set the mode, so the one-second loop it starts keeps running
                // only if EVENT_UPDATE_START_DIRECTLY already set MODE_UPDATE_START.
                if (firmProgressDialog.isShowing()) {
                    firmProgressDialog.dismiss();
                }
                if (noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                }

                String targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.B2), getResources().getString(StringResources.C0)}, textSeparator);
                progressNoticeDialog.setMessage(createStyleString(getApplicationContext(), targetDialog));
                progressNoticeDialog.show();
                Handler.sendEmptyMessageDelayed(EVENT_UPDATE_FW_UPDATING_DIALOG, 1 * 1000);
                break;
            }

            //再接続待ちメッセージの表示
            case EVENT_FW_UPDATE_WAIT_RECONNECT: {
                Analytics.trackScreen(getApplicationContext(), "FirmUpdateNavigate");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // MODE_UPDATE_WAITING keeps the waiting-message loop alive and makes the notice
                // button start the printer search.
                screenMode = ScreenMode.MODE_UPDATE_WAITING;

                if (progressNoticeDialog.isShowing()) {
                    progressNoticeDialog.dismiss();
                }

                String targetDialog = InstaxUtil.join(new String[]{getResources().getString(StringResources.D2), getResources().getString(StringResources.C0)}, textSeparator);
                noticeDialog.setMessage(createStyleString(getApplicationContext(), targetDialog));
                noticeDialog.show();
                Handler.sendEmptyMessageDelayed(EVENT_UPDATE_FW_WAITING_DIALOG, 1 * 1000);
                break;
            }
        }

        return false;
    }

    /**
     * 起動元画面
     */
    int launchMode;

    /**
     * The order matters: the handler, the screen state and the InstaxControl registration come
     * first, then the version table, labels, listeners and dialogs. The forced start comes last
     * because it needs the dialogs to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウトをセットする
        this.setContentView(LayoutResources.v);

        screenMode = ScreenMode.MODE_NONE;
        errorState = ErrorState.NO_ERROR;
        // ハンドラの作成
        Handler = new Handler(this);
        Finishing = false;
        // currentVersion starts at initialVersion, so the back button sends no version unless an
        // update succeeds.
        currentVersion = initialVersion;

        InstaxControl.getInstance().setHandler(Handler);

        int version_fw = initialVersion;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With extras present but no version key, version_fw becomes -1; with no extras at all
            // it stays initialVersion. launchMode is -1 when its key is missing.
            version_fw = bundle.getInt(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(),-1);

            launchMode = bundle.getInt(getResources().getString(StringResources.extraMenuType),-1);

            if (launchMode == InstaxUtil.ScreenId.PREVIEW.value || launchMode == InstaxUtil.ScreenId.SETTING.value) {

                InstaxUtil.logDebug(TAG,"Force Update!");
                forceUpdate = true;
            }
        }

        // バージョンキーを取得する
        VersionKeys = InstaxUtil.getShareTargetNames(getResources());

        // 値を取得する
        boolean isSp3 = PrinterSettings.isPrinterModelSp3(getApplicationContext());
        // The version table is read from the XML resource that matches the printer model.
        int targetVersionKey = isSp3 ? XmlResources.fwUpdateSp3 : XmlResources.fwUpdate;

        versionTable = InstaxUtil.parseXmlValues(getResources(), targetVersionKey,VersionKeys);

        //バージョンアップの可否
        //Check Version
        boolean enableVersionup = true;

        // Here the bundled version is compared with initialVersion, not with the printer's
        // version; the printer comparison happens later in EVENT_GET_PRINTER_INFO_MODE_SUCCESS.
        int latestVersion = Integer.parseInt((String)versionTable.get(VersionKeys[0]),16);

        if(latestVersion > initialVersion){
            enableVersionup = true;
        }else{
            enableVersionup = false;
        }

        // INVISIBLE hides the button but keeps its space in the layout.
        if(!enableVersionup){
            //バージョンアップが必要ない場合は、アップデートボタンを非表示に
            findViewById(ResourceIdsE.i2).setVisibility(View.INVISIBLE);
        }

        // versionText pairs the installed version from the extras with the bundled one. It feeds
        // the confirmation prompt, the progress dialog and the analytics labels until a successful
        // update rewrites it.
        versionText = String.format(getResources().getString(StringResources.A2),InstaxUtil.formatFwVersion(version_fw), InstaxUtil.formatFwVersion(Integer.parseInt((String)versionTable.get(VersionKeys[0]),16)));

        //画面表示するテキスト
        FontFitTextView fwValueText = (FontFitTextView) this.findViewById(ResourceIdsE.j2);

        //現在のバージョンのテキスト表示
        fwValueText.setText(String.format(getResources().getString(StringResources.C2), InstaxUtil.formatFwVersion(version_fw)));
        fwValueText.captureTextSize();
        //ボタン初期化
        findViewById(ResourceIdsE.l2).setOnClickListener(new TopButtonListener());
        findViewById(ResourceIdsE.i2).setOnClickListener(new TopButtonListener());

        //ダイアログ初期化
        choiceDialog = new TwoButtonDialog(this);
        // The left button goes to ConfirmOkListener and the right one to ConfirmCancelListener for
        // every use of choiceDialog.
        choiceDialog.setLeftListener(new ConfirmOkListener());
        choiceDialog.setRightListener(new ConfirmCancelListener());

        noticeDialog = new SingleButtonDialog(this);
        noticeDialog.setButtonListener(new NoticeDismissListener());
        progressNoticeDialog = new MessageDialog(this);

        firmProgressDialog = new FirmwareProgressDialog(this);
        waitingDialog = new ProgressDialog2(this);

        // A forced update disables both buttons and starts the confirmation at once.
        if(forceUpdate) {
            //アップデート・戻るを反応させない
            findViewById(ResourceIdsE.i2).setEnabled(false);
            findViewById(ResourceIdsE.l2).setEnabled(false);

            startUpdateConfirm();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        InstaxUtil.logDebug(TAG, "onStart");

        Analytics.trackScreen(getApplicationContext(), "SettingFirmVersion");
    }

    /***
     * 画面を終了する
     */
    @Override
    public void finishScreen() {
        // Overrides BaseActivity's finishScreen. During a forced update it returns without
        // finishing; otherwise it sets the same result as the back button before the base
        // implementation runs.
        if (forceUpdate){
            return;
        }
        Analytics.trackEvent(getApplication(), "SettingFirmVersion", "SettingFirmVersion_Back");
        if(currentVersion != initialVersion){
            Intent intent = new Intent();
            intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(),currentVersion);
            SettingPrinterFirmversionActivity.this.setResult(RESULT_OK, intent);
        }else{
            SettingPrinterFirmversionActivity.this.setResult(RESULT_OK);
        }
        super.finishScreen();
    }

}
