/*
 * Drives an instant-film printer through an InstaxPrinter client and reports every outcome to an
 * Android Handler as a Message with a numeric what code. Callers configure the shared instance
 * (handler, target, passwords, timeout) and then start a mode through runMode, runModeWithData or
 * runSendImage, each of which spawns a ModeTask that runs one blocking printer call sequence in
 * the background. Long operations such as image send, printing, cancels and firmware transfer
 * finish later through HexListener callbacks, which post further messages to the handler. Boolean
 * flags shared between the task, the callbacks and callers (printing, imageSent, imageCancelling,
 * printFinished, retryPending) decide which follow-up messages are sent or suppressed.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.editor.InstaxUtil;
import app.editor.WifiControl2;
import firmware.HexListener;
import firmware.InstaxPrinter;
import firmware.PrintConfig;
import firmware.PrintEvent;
import firmware.PrinterStatus;

/**
 * InstaxControl
 *
 */
public class InstaxControl {

    /**
     * Log tag shared by the outer class and by every callback class; ModeTask shadows it with its
     * own tag.
     */
    private String tag       = "ControlInstaxTask";


    // Modes
    /**
     * INITIAL_MODE
     */
    private static final int INITIAL_MODE          = 1;
    /**
     * GET_INFO_MODE
     */
    private static final int GET_INFO_MODE         = 2;
    /**
     * SND_IMAG_MODE
     */
    private static final int SND_IMAG_MODE         = 3;
    /**
     * PRNT_IMG_MODE
     */
    private static final int PRNT_IMG_MODE         = 4;
    /**
     * SND_CANCEL_MODE
     */
    private static final int SND_CANCEL_MODE       = 5;
    /**
     * PRNT_CANCEL_MODE
     */
    private static final int PRNT_CANCEL_MODE      = 6;
    /**
     * GET_PRNT_PROGRESS_MODE
     */
    private static final int GET_PRNT_PROGRESS_MODE= 7;
    /**
     * GET_FUNCTION_VER_MODE
     */
    private static final int GET_FUNCTION_VER_MODE = 8;
    /**
     * PWR_OFF_MODE
     */
    private static final int PWR_OFF_MODE          = 9;
    /**
     * CANCEL_MODE
     */
    private static final int CANCEL_MODE           = 10;
    /**
     * CHANGE_PASS_MODE
     */
    private static final int CHANGE_PASS_MODE      = 13;
    /**
     * CHECK_PASSWORD_SETTING
     */
    private static final int CHECK_PASSWORD_SETTING = 14;
    /**
     * INITIAL_GET_INFO
     */
    private static final int INITIAL_GET_INFO       = 15;
    /**
     * CHECK_PASSWORD
     */
    private static final int CHECK_PASSWORD         = 16;
    /**
     * GET_PRINTER_INFO_MODE
     */
    private static final int GET_PRINTER_INFO_MODE  = 17;
    /**
     * GET_FW_UPDATE_PRINTER_INFO_MODE
     */
    private static final int GET_FW_UPDATE_PRINTER_INFO_MODE = 18;
    /**
     * SND_FW_MODE
     */
    private static final int SND_FW_MODE            = 19;
    /**
     * GET_SND_FW_PROGRESS_MODE
     */
    private static final int GET_SND_FW_PROGRESS_MODE = 20;
    /**
     * FW_UPDATE_MODE
     */
    private static final int FW_UPDATE_MODE           = 21;
    /**
     * FW_UPDATE_RESULT
     */
    private static final int FW_UPDATE_RESULT         = 22;

    
    /**
     * Static InstaxControl instance
     */
    public static InstaxControl instance = new InstaxControl();
    ;
    /**
     * Stays null until setTarget receives a non-empty address; it is passed unchanged to every
     * initialize call.
     */
    private String ipAddress = null;
    /**
     * Integer.MIN_VALUE is what setTarget stores when it is given -1, and it is also the value
     * before setTarget is first called.
     */
    private int port = Integer.MIN_VALUE;

    /**
     * Read only by INITIAL_GET_INFO, which passes it to InstaxUtil.needsForceUpdate, so setContext
     * must be called before that mode runs.
     */
    private Context       context;

    /**
     * Every callback reads this field when its event fires, while a ModeTask keeps the handler it
     * was built with, so replacing the handler mid-operation splits the messages between the old
     * and new handler.
     */
    private Handler       handler;
    /**
     * Delay in milliseconds before the 714 and 752 progress messages are delivered; it is 0 until
     * setTimeout is called, and setTimeout falls back to 1000 on null or empty input.
     */
    private long          timeout;

    /**
     * Set true after a successful startPrint and while firmware is being sent, and cleared by
     * PrintDoneCallback and FirmwareSendCallback; both progress modes post nothing while it is
     * false.
     */
    private boolean       printing = false;

    /**
     * Set when a send-cancel starts and reset only by GET_INFO_MODE and SND_IMAG_MODE; while true,
     * a repeated cancel request only logs and ImageSendCallback posts nothing.
     */
    private boolean       imageCancelling  = false;

    /**
     * Set by PrintDoneCallback so that the next GET_INFO_MODE accepts a status with sent equal to
     * 0 as 703 rather than treating it as empty.
     */
    private boolean       printFinished = false;

    /**
     * Set by ImageSendCallback once the transfer ends; after that SND_CANCEL_MODE refuses to
     * cancel.
     */
    private boolean       imageSent = false;

    /**
     * Set only after initialize (or a password change) succeeds in INITIAL_MODE, CHANGE_PASS_MODE
     * or GET_PRINTER_INFO_MODE, and cleared at the start of INITIAL_MODE and GET_PRINTER_INFO_MODE
     * and by resetInitialized.
     */
    private boolean       initialized = false;

    /**
     * Mirrors lock and unlock requests on the client so callers can query it; set by SND_IMAG_MODE
     * and SND_FW_MODE and cleared by the cancel, power-off and CANCEL_MODE paths.
     */
    private boolean       instaxLocked = false;

    /**
     * One-shot marker: when set, the next INITIAL_MODE failure or GET_INFO_MODE result carries
     * arg1 745 and clears it; SND_IMAG_MODE also clears it.
     */
    private boolean       retryPending;

    /**
     * Passed to every initialize and to changePassword; setCurrentPassword maps -2 to -1 before
     * storing.
     */
    private int           currentPassword;

    /**
     * Substituted by checkPassword whenever it is called with Integer.MIN_VALUE, which every
     * caller in this class does.
     */
    private int           defaultPassword;

    /**
     * Copied into currentPassword only after changePassword succeeds in CHANGE_PASS_MODE.
     */
    private int           newPassword;
    
    /**
     * Created lazily by the run methods and setLogMode; every ModeTask receives this same object,
     * and queryInstaxInfo and queryInstaxInfoWithPassword use it directly, so one of those methods
     * must run first.
     */
    private InstaxPrinter client;
    
    /**
     * Get InstaxControl instance
     * @return InstaxControl instance
     */
    public static InstaxControl getInstance() {        
        // Returns the eagerly created static instance, so every caller shares the same
        // configuration and flags.
        return instance;
    }

    /**
     * Probes the printer by initializing with the given password and classifies the result into 1
     * (connected, including hardware conditions such as film empty or cover open), 0 (password
     * mismatch) or 2 (anything else); callers put this number in a message's arg1.
     */
    private int checkPassword(int currentPassword) {

        // Integer.MIN_VALUE means "use the default password"; for example
        // checkPassword(Integer.MIN_VALUE) with defaultPassword 1111 initializes with 1111.
        if (currentPassword == Integer.MIN_VALUE) {
            currentPassword = defaultPassword;
        }

        PrinterStatus status = new PrinterStatus();
        PrintEvent    event;
        // Same socket choice as every other initialize call: the Wi-Fi socket factory when
        // InstaxUtil asks for it, otherwise null.
        if (InstaxUtil.useWifiSocketFactory()) {
            event = client.initialize(ipAddress, port, currentPassword, WifiControl2.getInstance().getSocketFactory());
        } else {
            event = client.initialize(ipAddress, port, currentPassword, null);
        }
        InstaxUtil.logDebug(tag, String.format("CheckInstaxPassword [InstaxState, ErrCode]=[%s, %s]", event.state.toString(), event.result.toString()));

        int result = 0;
        // These hardware states still prove that the password was accepted, so they count as
        // success (1) here.
        switch (event.result) {
            case RET_OK:
            case E_FILM_EMPTY:
            case E_COVER_OPEN:
            case E_BATTERY_EMPTY:
            case E_CAM_POINT:
            case E_MOTOR:
            case E_PI_SENSOR:
            case E_CHARGE:
                result = 1;
                break;
            case E_UNMATCH_PASS:
                result = 0;
                break;
            default:
                result = 2;
                break;
        }

        return result;
    }

    /**
     * ControlInstaxTask
     */
    private class ModeTask extends AsyncTask {

        /**
         * Shadows the outer tag, so log lines from inside the task carry the task's class name.
         */
        private String tag = ModeTask.class.getSimpleName();

        /**
         * Despite its name this is the Handler that receives the task's messages; the printer
         * client is mClient.
         */
        private Handler client;

        /**
         * Printer client used for most calls; some cases call InstaxControl.this.client instead,
         * which is the object passed here by every run method.
         */
        private InstaxPrinter mClient;

        /**
         * Constructor
         * 
         * @param handler Handler
         * @param client  InstaxPrinter
         */
        public ModeTask(Handler handler, InstaxPrinter client) {
            this.client = handler;

            this.mClient = client;
        }

        @Override
        protected PrintEvent doInBackground(Object... params) {

            // params[0] is the mode as passed to execute; params[1] is a Bitmap for SND_IMAG_MODE
            // or a firmware path string for SND_FW_MODE, and params[2] is the optional image
            // option.
            int mode = Integer.parseInt(params[0].toString());

            // One message per run; each case fills what, obj and arg1 and posts it at most once,
            // except where a case returns early after posting.
            Message    message = Message.obtain();

            switch (mode) {

                case INITIAL_MODE:
                {

                    InstaxUtil.logDebug(tag, "[INITIAL_MODE]");

                    PrintEvent event;
                    if (InstaxUtil.useWifiSocketFactory()) {
                        event = mClient.initialize(ipAddress, port, getCurrentPassword(), WifiControl2.getInstance().getSocketFactory());
                    } else {
                        event = mClient.initialize(ipAddress, port, getCurrentPassword(), null);
                    }
                    InstaxUtil.logDebug(tag, String.format("InitialInstax [InstaxState, ErrCode]=[%s, %s]", event.state.toString(), event.result.toString()));

                    // Cleared before the attempt so a failed initialize leaves the instance
                    // uninitialized even if an earlier attempt succeeded.
                    initialized = false;

                    // 正常終了
                    if (((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK))
                            || (event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                            || (event.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                            || (event.result == PrintEvent.PrintResult.E_COVER_OPEN)) {

                        initialized = true;

                        // Keys 1 through 8 are pre-filled with 0; getFunctionVersion fills in the
                        // printer's values, so an ID the printer does not report stays 0 and is
                        // skipped by the unknown-ID check.
                        Map <Integer, Integer> versions = new HashMap <>();
                        for (int i = 1; i < 9; i++) {
                            versions.put(i, 0);
                        }
                        // Uses the outer client. Every ModeTask is built with that same instance,
                        // so it is the same object as mClient. A refused password asks for one
                        // (730, arg1 as the probe); the log line repeats the initialize event.
                        PrintEvent versionEvent = InstaxControl.this.client.getFunctionVersion(versions);
                        if (versionEvent.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            message.what = 730;
                            message.obj = versionEvent;
                            message.arg1 = checkPassword(Integer.MIN_VALUE);
                            this.client.sendMessageDelayed(message, 1000);
                            return null;
                        }
                        InstaxUtil.logDebug(tag, String.format("GetFunctionVersion [InstaxState, ErrCode]=[%s, %s]", event.state.toString(), event.result.toString()));
                        // 取得した機能名とサブグループを取得
                        Iterator itr = versions.entrySet().iterator();
                        // Iteration follows HashMap order. A subgroup-count mismatch or an
                        // unknown ID with a non-zero version sends 740 at once and returns.
                        while (itr.hasNext()) {
                            Map.Entry e = (Map.Entry) itr.next();
                            // 機能IDチェック
                            Integer startNum = (Integer) e.getKey();
                            boolean found = false;
                            for (int i = 0; i < InstaxUtil.groupIds.size(); i++) {
                                if (startNum.equals(InstaxUtil.groupIds.get(i))) {
                                    // サブグループ数チェック
                                    if ((Integer) InstaxUtil.groupIdToSubgroup.get(startNum) >= versions.get(startNum)) {
                                        message.what = 744;
                                        message.obj = event;
                                    } else {
                                        InstaxUtil.logDebug(tag, String.format("バージョン情報不一致 : 機能ID %04x, バージョン情報 : %04x", startNum, versions.get(startNum)));
                                        message.what = 740;
                                        message.obj = event;
                                        this.client.sendMessageDelayed(message, 1000);
                                        return null;
                                    }
                                    found = true;
                                    break;
                                }
                            }
                            // テーブルに該当の機能IDが存在しない場合
                            if (!found && versions.get(startNum) > 0) {
                                InstaxUtil.logDebug(tag, String.format("非搭載機能 : 機能ID %04x, バージョン情報 : %04x", startNum, versions.get(startNum)));
                                message.what = 740;
                                message.obj = event;
                                this.client.sendMessageDelayed(message, 1000);
                                return null;
                            }
                        }
                    }
                    // 異常終了
                    else {
                        message.what = 730;
                        // A fresh PrintEvent carrying only state and result is sent instead of the
                        // client's event object.
                        PrintEvent event1 = new PrintEvent();
                        event1.result = event.result;
                        event1.state = event.state;
                        message.obj = event1;

                        // A pending retry takes priority over the password probe: arg1 becomes 745
                        // even when the failure is a password mismatch, and the flag is cleared so
                        // only one message is tagged.
                        if (retryPending) {
                            message.arg1 = 745;
                            InstaxControl.this.setRetryPending(false);
                        } else if (event.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            int result = checkPassword(Integer.MIN_VALUE);
                            message.arg1 = result;
                        }
                    }
                    // Posted after one second; this single send covers both the success path (744
                    // or unchanged what) and the failure path (730).
                    this.client.sendMessageDelayed(message, 1000);
                    break;
                }

                case GET_INFO_MODE:

                    InstaxUtil.logDebug(tag, "[GET_INFO_MODE]");

                    PrinterStatus status1 = new PrinterStatus();

                    PrintEvent event = mClient.getInstaxInfo(status1);

                    InstaxUtil.logDebug(tag, String.format("GetInstaxInfo [InstaxState, ErrCode]=[%s, %s]", event.state.toString(), event.result.toString()));

                    // Retry path: always 732 with the status as obj and arg2 1 only for idle plus
                    // RET_OK; it breaks before the flag resets below, so imageCancelling,
                    // imageSent and printFinished keep their values.
                    if (retryPending) {
                        message.what = 732;
                        message.obj = status1;
                        message.arg1 = 745;
                        message.arg2 = ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK) ? 1 : 0);
                        this.client.sendMessage(message);
                        InstaxControl.this.setRetryPending(false);
                        break;
                    } else {

                        // GetInstaxInfo成功（INSTAX接続完了）
                        if (((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK)) && (status1.sent != 0) && (status1.maxValue != 260) && status1.maxValue != 65535) {
                            message.what = 703;
                            message.obj = status1;
                        }
                        // 印刷完了済みの場合
                        else if (InstaxControl.this.isPrintFinished() && (status1.sent == 0) && (status1.maxValue != 260) && status1.maxValue != 65535) {
                            message.what = 703;
                            message.obj = status1;
                        }
                        // GetInstaxInfo失敗（INSTAX接続未完了）
                        else {
                            // カバーが開いている場合
                            if (event.result == PrintEvent.PrintResult.E_COVER_OPEN) {
                                message.what = 735;
                                message.obj = status1;
                            }
                            // パスワードが不一致の場合
                            else if (event.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                                message.what = 734;
                                message.obj = status1;
                            }
                            // フィルム切れの場合
                            else if (((event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY) || (event.result == PrintEvent.PrintResult.E_FILM_EMPTY))
                                || ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK) && ((status1.maxValue == 260) || status1.maxValue == 65535 || (status1.sent == 0)))) {
                                message.what = 733;
                                message.obj = status1;
                                // arg1 is 1 for battery empty or for maxValue 260 or 65535, and 2
                                // otherwise, which covers film empty and sent equal to 0.
                                message.arg1 = ((event.result == PrintEvent.PrintResult.E_BATTERY_EMPTY) || (status1.maxValue == 260) || status1.maxValue == 65535) ? 1 : 2;

                            } else {
                                message.what = 732;
                                message.obj = event;
                            }
                        }
                    }

                    this.client.sendMessage(message);

                    // Resets per-print flags so the next image send and cancel start clean; this
                    // runs for every non-retry outcome.
                    imageCancelling = false;
                    InstaxControl.this.setImageSent(false);
                    InstaxControl.this.setPrintFinished(false);

                    break;

                case SND_IMAG_MODE:
                    InstaxUtil.logDebug(tag, "[SND_IMAG_MODE]");
                    try {

                        // Flags are reset before locking so that callbacks and cancel checks for
                        // the previous image cannot affect this send.
                        imageCancelling = false;
                        InstaxControl.this.setImageSent(false);
                        InstaxControl.this.setRetryPending(false);

                        InstaxUtil.logDebug(tag, "Instax Lock");
                        // The printer is locked before the transfer; CANCEL_MODE, a successful
                        // send-cancel, a successful print-cancel or a power-off clear the local
                        // flag again.
                        mClient.lock();

                        // Instaxロック
                        InstaxControl.this.setInstaxLocked(true);
                        // Requests a collection before the large bitmap transfer.
                        System.gc();

                        // Debug builds only: the print settings are read and logged, and do not
                        // affect the send.
                        if (InstaxUtil.isDebugBuild()) {
                            PrintConfig config = new PrintConfig();
                            PrintEvent  event1 = mClient.getPrintSetting(config);
                            InstaxUtil.logDebug(tag, String.format("GetInstaxPrintSetting [InstaxState, ErrCode]=[%s, %s]", event1.state.toString(), event1.result.toString()));
                            InstaxUtil.logDebug(tag, String.format("InstaxPrintSetting    [IMAGE_Format]=[%d]", config.retryCount));
                        }

                        PrintEvent event1 = null;
                        // A null option is passed as null rather than the string "null" that
                        // toString would not produce anyway, since params[2] is null.
                        if (params[2] == null) {
                            event1 = mClient.sendImage((android.graphics.Bitmap) params[1], new ImageSendCallback(), null);
                        } else {
                            event1 = mClient.sendImage((android.graphics.Bitmap) params[1], new ImageSendCallback(), params[2].toString());
                        }

                        InstaxUtil.logDebug(tag, String.format("SndImage [InstaxState, ErrCode]=[%s, %s]", event1.state.toString(), event1.result.toString()));
                        InstaxUtil.logDebug(tag, String.format("SndImage DataSize width=%d, height=%d", ((android.graphics.Bitmap) params[1]).getWidth(), ((android.graphics.Bitmap) params[1]).getHeight()));
                        InstaxUtil.logDebug(tag, String.format("SndImage Option = %s", (params[2] == null ? "null" : params[2].toString())));

                        // 704 means the send call returned; its result is in obj, and completion
                        // is reported separately by ImageSendCallback as 705 or 736.
                        message.what = 704;
                        message.obj = event1;

                    } catch (Exception ex) {
                        PrintEvent event1 = new PrintEvent();
                        event1.result = PrintEvent.PrintResult.E_MAKE_SOCKET;
                        InstaxUtil.logMessage(tag, "SndImage開始処理で例外発生", ex, true);
                        message.what = 736;
                        message.obj = event1;
                    } catch (OutOfMemoryError e) {
                        PrintEvent event1 = new PrintEvent();
                        event1.result = PrintEvent.PrintResult.E_MAKE_SOCKET;
                        InstaxUtil.logMessage(tag, "SndImage開始処理でエラー発生", e, true);
                        message.what = 736;
                        message.obj = event1;
                    } finally {
                        // The finally block guarantees exactly one message per run, whether the
                        // send returned or threw.
                        this.client.sendMessage(message);
                    }
                    break;
                    
                case PRNT_IMG_MODE:

                    InstaxUtil.logDebug(tag, "[PRNT_IMG_MODE]");

                    // Cleared before starting so that a later GET_INFO_MODE cannot accept an empty
                    // counter from the previous print.
                    InstaxControl.this.setPrintFinished(false);

                    PrintEvent event2 = mClient.getStatus();
                    InstaxUtil.logDebug(tag, String.format("GetInstaxStatus [InstaxState, ErrCode]=[%s, %s]", event2.state.toString(), event2.result.toString()));

                    // Printing starts only from an idle, RET_OK status; any other status is
                    // reported as 737 without calling startPrint.
                    if ((event2.state == PrintEvent.PrintState.ST_IDLE) && (event2.result == PrintEvent.PrintResult.RET_OK)) {

                        event2 = mClient.startPrint(new PrintDoneCallback());
                        InstaxUtil.logDebug(tag, String.format("StartPrint [InstaxState, ErrCode]=[%s, %s]", event2.state.toString(), event2.result.toString()));

                        PrintEvent event1 = new PrintEvent();
                        event1.state = event2.state;
                        event1.result = event2.result;

                        // 708 is sent whether or not startPrint succeeded; the copy in obj tells
                        // the handler which.
                        message.what = 708;
                        message.obj = event1;

                        // 印刷開始成功
                        if ((event2.state == PrintEvent.PrintState.ST_IDLE) && (event2.result == PrintEvent.PrintResult.RET_OK)) {

                            // Only a successful start enables progress polling; completion arrives
                            // through PrintDoneCallback.
                            printing = true;
                        }
                    } else {
                        message.what = 737;
                        PrintEvent event1 = new PrintEvent();
                        event1.state = event2.state;
                        event1.result = event2.result;
                        message.obj = event1;
                    }

                    this.client.sendMessage(message);

                    break;

                case SND_CANCEL_MODE:

                    InstaxUtil.logDebug(tag, "[SND_CANCEL_MODE]");

                    // 画像転送終了していなければ、画像転送キャンセルを行う
                    if ((!imageCancelling) && (!InstaxControl.this.isImageSent())) {

                        // Set before calling cancelImage so that an ImageSendCallback firing
                        // during the cancel posts nothing.
                        imageCancelling = true;

                        InstaxUtil.logDebug(tag, "SndImageCancel 実行");

                        PrintEvent event1 = mClient.cancelImage(new ImageCancelCallback());

                        if (event1.result == PrintEvent.PrintResult.RET_OK) {

                            InstaxUtil.logDebug(tag, "SndImageCancel 開始成功" + ", InstaxState : " + event1.state + ", ErrCode : " + event1.result);

                            // 706 acknowledges that the cancel started; ImageCancelCallback later
                            // reports the outcome as 707 or 738.
                            message.what = 706;

                            InstaxControl.this.setInstaxLocked(false);

                        } else {

                            InstaxUtil.logDebug(tag, "SndImageCancel 開始失敗" + ", InstaxState : " + event1.state + ", ErrCode : " + event1.result);

                            message.what = 738;
                            message.obj = event1;
                        }

                        // 画像転送キャンセル実行中
                        if (imageCancelling) this.client.sendMessage(message);
                    }
                    // 画像転送完了済みの場合
                    else if (InstaxControl.this.isImageSent()) {

                        // 画像転送済みのため送信キャンセルできない
                        InstaxUtil.logDebug(tag, "画像転送完了済み（キャンセル不可）");
                    }
                    // 既に画像転送キャンセル実行済みの場合
                    else InstaxUtil.logDebug(tag, "SndImageCancel 実行済み");

                    break;

                case PRNT_CANCEL_MODE:

                    InstaxUtil.logDebug(tag, "[PRNT_CANCEL_MODE]");

                    InstaxUtil.logDebug(tag, "PrintCancel 実行");

                    // The handler may receive 710 twice: once here when the cancel starts and once
                    // from PrintCancelCallback.
                    PrintEvent event1 = mClient.cancelPrint(new PrintCancelCallback());

                    if ((event1.state == PrintEvent.PrintState.ST_IDLE) && (event1.result == PrintEvent.PrintResult.RET_OK)) {

                        InstaxUtil.logDebug(tag, "PrintCancel 開始成功" + ", InstaxState : " + event1.state + ", ErrCode : " + event1.result);
                        message.what = 710;

                        InstaxControl.this.setInstaxLocked(false);

                    } else {

                        InstaxUtil.logDebug(tag, "PrintCancel 開始失敗" + ", InstaxState : " + event1.state + ", ErrCode : " + event1.result);

                        message.what = 739;
                        message.obj = event1;
                    }
                    this.client.sendMessage(message);
                    break;

                case GET_PRNT_PROGRESS_MODE:

                    InstaxUtil.logDebug(tag, "[GET_PRNT_PROGRESS_MODE]");

                    // Polling only while printing: once PrintDoneCallback clears the flag, this
                    // mode posts nothing.
                    if (InstaxControl.this.isPrinting()) {

                        InstaxUtil.logDebug(tag, "GetPrintProgress 実行");
                        int progress = mClient.getPrintProgress();
                        message.what = 714;
                        message.obj = progress;
                        // Delivery is delayed by timeout, which paces the 714 progress reports.
                        this.client.sendMessageDelayed(message, timeout);
                    }

                    break;

                case GET_FUNCTION_VER_MODE:

                    InstaxUtil.logDebug(tag, "[GET_FUNCTION_VER_MODE]");

                    InstaxUtil.logDebug(tag, "GetFunctionVersion 実行");
                    // Same 1-through-8 pre-fill as INITIAL_MODE; the filled map itself is the
                    // payload of 712, sent whatever the call's result was.
                    Map <Integer, Integer> versions = new HashMap <>();
                    for (int i = 1; i < 9; i++) {
                        versions.put(i, 0);
                    }
                    PrintEvent versionEvent = InstaxControl.this.client.getFunctionVersion(versions);

                    InstaxUtil.logDebug(tag, "GetFunctionVersion 正常終了, InstaxState : " + versionEvent.state + ", ErrCode : " + versionEvent.result);

                    message.what = 712;
                    message.obj = versions;
                    this.client.sendMessage(message);

                    break;

                case PWR_OFF_MODE:

                    // No log line is written before the call; the outcome decides between 713 (and
                    // clearing the lock flag) and 741.
                    PrintEvent event3 = mClient.powerOff();

                    if ((event3.state == PrintEvent.PrintState.ST_IDLE) && (event3.result == PrintEvent.PrintResult.RET_OK)) {

                        InstaxUtil.logDebug(tag, "PowerOFF 成功" + ", InstaxState : " + event3.state + ", ErrCode : " + event3.result);
                        message.what = 713;

                        InstaxControl.this.setInstaxLocked(false);

                    } else {

                        InstaxUtil.logDebug(tag, "PowerOFF 失敗" + ", InstaxState : " + event3.state + ", ErrCode : " + event3.result);

                        message.what = 741;
                        message.obj = event3;
                    }
                    this.client.sendMessage(message);
                    break;

                case CANCEL_MODE:

                    // Clears the lock flag and unlocks without any message to the handler, so
                    // callers get no confirmation.
                    InstaxControl.this.setInstaxLocked(false);

                    mClient.unlock();

                    InstaxUtil.logDebug(tag, "Instaxのロックを解除");

                    break;

                case CHANGE_PASS_MODE:
                {
                    InstaxUtil.logDebug(tag, "[CHANGE_PASS_MODE]");

                    // The session is re-initialized with the current password first, since
                    // changePassword requires both passwords from an open connection.
                    PrintEvent event4;
                    if (InstaxUtil.useWifiSocketFactory()) {
                        event4 = mClient.initialize(ipAddress, port, getCurrentPassword(), WifiControl2.getInstance().getSocketFactory());
                    } else {
                        event4 = mClient.initialize(ipAddress, port, getCurrentPassword(), null);
                    }
                    InstaxUtil.logDebug(tag, "InitialInstax, InstaxState : " + event4.state + ", ErrCode : " + event4.result);


                    // 正常終了
                    if (((event4.state == PrintEvent.PrintState.ST_IDLE) && (event4.result == PrintEvent.PrintResult.RET_OK))
                            || (event4.result == PrintEvent.PrintResult.E_COVER_OPEN)
                            || (event4.result == PrintEvent.PrintResult.E_FILM_EMPTY)) {

                        InstaxUtil.logDebug(tag, "NewPassword     : ****");
                        InstaxUtil.logDebug(tag, "CurrentPassword : ****");

                        PrintEvent event5 = mClient.changePassword(getCurrentPassword(), getNewPassword());
                        if ((event5.state == PrintEvent.PrintState.ST_IDLE) && (event5.result == PrintEvent.PrintResult.RET_OK)) {
                            InstaxUtil.logDebug(tag, "InstaxChangePassword に成功しました。（CHANGE_PASS_MODE）"
                                    + ", InstaxState : " + event5.state + ", ErrCode : " + event5.result);

                            // Only after the printer accepts the change does the new password
                            // become current, so later initialize calls use it.
                            currentPassword = newPassword;

                            initialized = true;

                            message.what = 716;
                            message.obj = event5;
                        } else {
                            InstaxUtil.logDebug(tag, "InstaxChangePassword に失敗しました。（CHANGE_PASS_MODE）");
                            message.what = 742;
                            message.obj = event5;
                        }
                    } else {
                        InstaxUtil.logDebug(tag, "InitialInstax に失敗しました。（CHANGE_PASS_MODE）");

                        message.what = 742;
                        message.obj = event4;
                    }
                    this.client.sendMessage(message);
                    break;
                }

                case CHECK_PASSWORD_SETTING:

                    InstaxUtil.logDebug(tag, "[CHECK_PASSWORD_SETTING]");

                    PrinterStatus pwStatus = new PrinterStatus();

                    // Whatever the call returns, 1104 carries pwStatus.paused as obj; the event
                    // result is only logged.
                    PrintEvent event4 = InstaxControl.this.client.getPasswordEnable(pwStatus);

                    InstaxUtil.logDebug(tag, String.format("GetInstaxPasswordEnable [InstaxState, ErrCode]=[%s, %s]", event4.state.toString(), event4.result.toString()));

                    message.obj = pwStatus.paused;
                    message.what = 1104;

                    this.client.sendMessage(message);
                    break;

                case INITIAL_GET_INFO:

                    InstaxUtil.logDebug(tag, "[INITIAL_GET_INFO]");

                    PrinterStatus status2 = new PrinterStatus();

                    PrintEvent event5 = mClient.getInstaxInfo(status2);

                    InstaxUtil.logDebug(tag, String.format("GetInstaxInfo [InstaxState, ErrCode]=[%s, %s]", event5.state.toString(), event5.result.toString()));

                    // GetInstaxInfo成功（INSTAX接続完了）
                    if ((((event5.state == PrintEvent.PrintState.ST_IDLE) && (event5.result == PrintEvent.PrintResult.RET_OK))
                            || (event5.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                            || (event5.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                            || (event5.result == PrintEvent.PrintResult.E_CAM_POINT)
                            || (event5.result == PrintEvent.PrintResult.E_MOTOR)
                            || (event5.result == PrintEvent.PrintResult.E_COVER_OPEN)
                            || (event5.result == PrintEvent.PrintResult.E_PI_SENSOR)
                            || (event5.result == PrintEvent.PrintResult.E_CHARGE)) && InstaxUtil.needsForceUpdate(context, status2)) {

                        message.what = 757;
                        message.obj = status2;

                        this.client.sendMessageDelayed(message,1000);
                        break;

                    } else

                        // GetInstaxInfo成功（INSTAX接続完了）
                        if (((event5.state == PrintEvent.PrintState.ST_IDLE) && (event5.result == PrintEvent.PrintResult.RET_OK)) && (status2.sent != 0) && (status2.maxValue != 260) && (status2.maxValue != 65535)) {

                            message.what = 701;
                            message.obj = status2;
                        }
                        // GetInstaxInfo失敗（INSTAX接続未完了）
                        else {

                            // カバーが開いている場合
                            if (event5.result == PrintEvent.PrintResult.E_COVER_OPEN) {

                                message.what = 735;
                                message.obj = status2;
                            }
                            // パスワードが不一致の場合
                            else if (event5.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {

                                message.what = 734;
                                message.obj = status2;

                            }
                            // フィルム切れの場合
                            else if (((event5.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                                    || (event5.result == PrintEvent.PrintResult.E_FILM_EMPTY))
                                    || (((event5.state == PrintEvent.PrintState.ST_IDLE)
                                    && (event5.result == PrintEvent.PrintResult.RET_OK))
                                    && ((status2.maxValue == 260) || (status2.maxValue == 65535)
                                    || (status2.sent == 0)))) {

                                InstaxUtil.logDebug(tag, "GetInstaxInfo Empty Error");

                                // Same split as GET_INFO_MODE's 733, under code 731: arg1 1 for
                                // battery empty or maxValue 260 or 65535, otherwise 2.
                                message.what = 731;
                                message.obj = status2;
                                message.arg1 = ((event5.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                                        || (status2.maxValue == 260) || (status2.maxValue == 65535)) ? 1:2;
                            } else {

                                message.what = 732;

                                PrintEvent event6 = new PrintEvent();
                                event6.result = event5.result;
                                event6.state = event5.state;

                                message.obj = event6;

                                // Any other failure also probes the password, so arg1 is 1, 0 or 2
                                // as returned by checkPassword.
                                int result = checkPassword(Integer.MIN_VALUE);
                                message.arg1 = result;
                            }
                        }

                    this.client.sendMessageDelayed(message, 1000);
                    break;

                case CHECK_PASSWORD:

                    message.what = 609;

                    int result = checkPassword(Integer.MIN_VALUE);
                    message.arg1 = result;

                    this.client.sendMessage(message);

                    break;

                case GET_PRINTER_INFO_MODE:

                    InstaxUtil.logDebug(tag, "[GET_PRINTER_INFO_MODE]");

                    PrinterStatus status3 = new PrinterStatus();

                    // Cleared first so it reflects only this attempt, then set once initialize
                    // gives an accepted result.
                    initialized = false;

                    PrintEvent event6;

                    if (InstaxUtil.useWifiSocketFactory()) {
                        event6 = mClient.initialize(ipAddress, port, getCurrentPassword(), WifiControl2.getInstance().getSocketFactory());
                    } else {
                        event6 = mClient.initialize(ipAddress, port, getCurrentPassword(), null);
                    }

                    InstaxUtil.logDebug(tag, String.format("InitialInstax [InstaxState, ErrCode]=[%s, %s]", event6.state.toString(), event6.result.toString()));

                    if (((event6.state == PrintEvent.PrintState.ST_IDLE) && (event6.result == PrintEvent.PrintResult.RET_OK))
                            || (event6.result == PrintEvent.PrintResult.E_COVER_OPEN)
                            || (event6.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                            || (event6.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                            || (event6.result == PrintEvent.PrintResult.E_CAM_POINT)
                            || (event6.result == PrintEvent.PrintResult.E_MOTOR)
                            || (event6.result == PrintEvent.PrintResult.E_PI_SENSOR)
                            || (event6.result == PrintEvent.PrintResult.E_CHARGE)) {

                        initialized = true;

                        // event6 is replaced by the info result, so the mismatch check below tests
                        // initialize only when initialize failed.
                        event6 = mClient.getInstaxInfo(status3);

                        InstaxUtil.logDebug(tag, String.format("GetInstaxInfo [InstaxState, ErrCode]=[%s, %s]", event6.state.toString(), event6.result.toString()));

                        if (((event6.state == PrintEvent.PrintState.ST_IDLE) && (event6.result == PrintEvent.PrintResult.RET_OK))
                                || (event6.result == PrintEvent.PrintResult.E_COVER_OPEN)
                                || (event6.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                                || (event6.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                                || (event6.result == PrintEvent.PrintResult.E_CAM_POINT)
                                || (event6.result == PrintEvent.PrintResult.E_MOTOR)
                                || (event6.result == PrintEvent.PrintResult.E_PI_SENSOR)
                                || (event6.result == PrintEvent.PrintResult.E_CHARGE)) {

                            message.what = 748;
                            message.obj = status3;
                        } else {
                            message.what = 747;
                            message.obj = event6;
                        }
                    } else {

                        PrintEvent event7 = new PrintEvent();
                        event7.result = event6.result;
                        event7.state = event6.state;

                        message.what = 747;
                        message.obj = event7;
                    }

                    // Runs after either failure path, so a mismatch from initialize or from
                    // getInstaxInfo attaches a checkPassword result in arg1.
                    if (event6.result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                        int ret = checkPassword(Integer.MIN_VALUE);
                        message.arg1 = ret;
                    }

                    this.client.sendMessage(message);

                    break;


                case GET_FW_UPDATE_PRINTER_INFO_MODE:

                    InstaxUtil.logDebug(tag, "[GET_FW_UPDATE_PRINTER_INFO_MODE]");

                    PrinterStatus status4 = new PrinterStatus();
                    // No initialize is done here; it relies on a connection opened by an earlier
                    // mode.
                    PrintEvent    event7 = mClient.getInstaxInfo(status4);

                    InstaxUtil.logDebug(tag, String.format("GetInstaxInfo [InstaxState, ErrCode]=[%s, %s]", event7.state.toString(), event7.result.toString()));

                    // GetInstaxInfo成功（INSTAX接続成功）
                    if ((((event7.state == PrintEvent.PrintState.ST_IDLE) && (event7.result == PrintEvent.PrintResult.RET_OK))
                            || (event7.result == PrintEvent.PrintResult.E_COVER_OPEN)
                            || (event7.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                            || (event7.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                            || (event7.result == PrintEvent.PrintResult.E_CAM_POINT)
                            || (event7.result == PrintEvent.PrintResult.E_MOTOR)
                            || (event7.result == PrintEvent.PrintResult.E_PI_SENSOR)
                            || (event7.result == PrintEvent.PrintResult.E_CHARGE))) {

                        message.what = 748;

                        // arg1 is 1 for charge or battery empty, or for idle RET_OK with maxValue
                        // 260 or 65535, else 0; for example E_FILM_EMPTY gives 748 with arg1 0.
                        message.arg1 = (((event7.result == PrintEvent.PrintResult.E_CHARGE)
                                || (event7.result == PrintEvent.PrintResult.E_BATTERY_EMPTY))
                                ||
                                (((event7.state == PrintEvent.PrintState.ST_IDLE)
                                        && (event7.result == PrintEvent.PrintResult.RET_OK))
                                        &&
                                        ((status4.maxValue == 260) || (status4.maxValue == 65535))))? 1:0;

                        message.obj = status4;

                    } else {
                        message.what = 747;
                        message.obj = event7;
                    }
                    this.client.sendMessage(message);

                    break;


                case SND_FW_MODE:

                    InstaxUtil.logDebug(tag, "[SND_FW_MODE]");

                    // A fresh event is filled in both the success and the failure path and always
                    // becomes obj in the finally block.
                    PrintEvent event8 = new PrintEvent();

                    try {

                        InstaxUtil.logDebug(tag, "Instax Lock");
                        mClient.lock();
                        InstaxControl.this.setInstaxLocked(true);
                        // The printing flag is reused to enable GET_SND_FW_PROGRESS_MODE polling;
                        // FirmwareSendCallback clears it.
                        printing = true;

                        // params[1] carries the firmware data string passed to runModeWithData.
                        PrintEvent event9 = mClient.sendFirmware(params[1].toString(), new FirmwareSendCallback());
                        InstaxUtil.logDebug(tag, String.format("SndFirmware [ State=%s, ErrCode=%s ]", event9.state.toString(), event9.result.toString()));

                        message.what = 749;
                        event8.state = event9.state;
                        event8.result = event9.result;

                    } catch (Exception | OutOfMemoryError e) {
                        event8.result = PrintEvent.PrintResult.E_MAKE_SOCKET;
                        message.what = 751;
                        printing = false;
                        InstaxControl.this.setInstaxLocked(false);
                        mClient.unlock();
                    } finally {
                        message.obj = event8;
                        this.client.sendMessage(message);
                    }
                    break;

                case GET_SND_FW_PROGRESS_MODE:

                    InstaxUtil.logDebug(tag, "[GET_SND_FW_PROGRESS_MODE]");

                    if (InstaxControl.this.isPrinting()) {

                        int        progress= mClient.getSndFirmwareProgress();
                        InstaxUtil.logDebug(tag, String.format("GetSndFirmwareProgress [Progress=%d]", progress));
                        message.what = 752;
                        message.obj = progress;
                        // Same delayed pacing as print progress, using timeout.
                        this.client.sendMessageDelayed(message, timeout);
                    }
                    break;

                case FW_UPDATE_MODE:

                    InstaxUtil.logDebug(tag, "[FW_UPDATE_MODE]");

                    // event1 is the variable declared in the PRNT_CANCEL_MODE case, which is in
                    // scope across the whole switch.
                    event1 = mClient.startFirmwareUpdate(new FirmwareUpdateCallback());

                    InstaxUtil.logDebug(tag, String.format("StartFirmwareUpdate [ State=%s, ErrCode=%s ]", event1.state.toString(), event1.result.toString()));

                    if ((event1.state == PrintEvent.PrintState.ST_IDLE) && (event1.result == PrintEvent.PrintResult.RET_OK)) {

                        // 760 means the update started; FirmwareUpdateCallback later reports 761
                        // or 754.
                        message.what = 760;
                    } else {

                        message.what = 754;
                    }
                    message.obj = event1;
                    this.client.sendMessage(message);
                    break;

                case FW_UPDATE_RESULT:

                    InstaxUtil.logDebug(tag, "[FW_UPDATE_RESULT]");

                    PrintEvent event12;
                    if (InstaxUtil.useWifiSocketFactory()) {
                        event12 = mClient.initialize(ipAddress, port, getCurrentPassword(), WifiControl2.getInstance().getSocketFactory());
                    } else {
                        event12 = mClient.initialize(ipAddress, port, getCurrentPassword(), null);
                    }

                    InstaxUtil.logDebug(tag, String.format("InitialInstax [ State=%s, ErrCode=%s ]", event12.state.toString(), event12.result.toString()));

                    // getFirmwareUpdateResult is asked only after an accepted reconnect; otherwise
                    // event12 stays the initialize result and is judged below.
                    if (((event12.state == PrintEvent.PrintState.ST_IDLE) && (event12.result == PrintEvent.PrintResult.RET_OK))
                            || (event12.result == PrintEvent.PrintResult.E_COVER_OPEN)
                            || (event12.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                            || (event12.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                            || (event12.result == PrintEvent.PrintResult.E_CAM_POINT)
                            || (event12.result == PrintEvent.PrintResult.E_MOTOR)
                            || (event12.result == PrintEvent.PrintResult.E_PI_SENSOR)
                            || (event12.result == PrintEvent.PrintResult.E_CHARGE)) {

                        event12 = mClient.getFirmwareUpdateResult();

                        InstaxUtil.logDebug(tag, String.format("GetFirmwareUpdateResult [ State=%s, ErrCode=%s ]", event12.state.toString(), event12.result.toString()));
                    }

                    // Success yields 755; obj is the fresh status only if getInstaxInfo also gives
                    // an accepted result, otherwise obj stays null.
                    if ((event12.state == PrintEvent.PrintState.ST_IDLE) && (event12.result == PrintEvent.PrintResult.RET_OK)) {

                        InstaxUtil.logDebug(tag, "Firm Update Success");

                        message.what = 755;

                        PrinterStatus status5 = new PrinterStatus();

                        // GetInstaxInfo呼出
                        PrintEvent event13 = mClient.getInstaxInfo(status5);

                        if (((event13.state == PrintEvent.PrintState.ST_IDLE) && (event13.result == PrintEvent.PrintResult.RET_OK))
                                || (event13.result == PrintEvent.PrintResult.E_COVER_OPEN)
                                || (event13.result == PrintEvent.PrintResult.E_BATTERY_EMPTY)
                                || (event13.result == PrintEvent.PrintResult.E_FILM_EMPTY)
                                || (event13.result == PrintEvent.PrintResult.E_CAM_POINT)
                                || (event13.result == PrintEvent.PrintResult.E_MOTOR)
                                || (event13.result == PrintEvent.PrintResult.E_PI_SENSOR)
                                || (event13.result == PrintEvent.PrintResult.E_CHARGE)) {

                            message.obj = status5;
                        }
                    } else if ((event12.result == PrintEvent.PrintResult.E_NOT_FIRMWARE_DATA)
                            || (event12.result == PrintEvent.PrintResult.E_FWUPDATE_FAIL)) {

                        InstaxUtil.logDebug(tag, "Firm Update Failed");

                        message.what = 756;
                        message.obj = event12;
                    } else {

                        InstaxUtil.logDebug(tag, "Can not get FirmUpdate Result");

                        message.what = 756;
                        message.obj = event12;
                    }
                    this.client.sendMessage(message);
                    break;

                default:
                    break;
            }
            return null;
        }
    }

    /**
     * cancel message
     */
    private class PrintCancelCallback implements HexListener {
        /**
         * cancel message
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "画像印刷キャンセル（コールバック）");

            Message message = Message.obtain();

            message.what = 710;

            handler.sendMessage(message);
        }
    }

    /**
     * print done
     */
    private class PrintDoneCallback implements HexListener {
        /**
         * print done
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "印刷完了（コールバック）");

            InstaxControl.this.setPrintFinished(true);

            printing = false;

            Message message = Message.obtain();

            if ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK)) {

                InstaxUtil.logDebug(tag, "印刷完了（コールバック）　正常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 709;

            } else {

                InstaxUtil.logDebug(tag, "印刷完了（コールバック）　異常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 737;
            }

            PrintEvent event1 = new PrintEvent();
            event1.state = event.state;
            event1.result = event.result;

            message.obj = event1;

            handler.sendMessage(message);

        }
    }

    /**
     * image cancel
     */
    private class ImageCancelCallback implements HexListener {
        /**
         * image cancel
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "画像転送キャンセル（コールバック）");

            Message message = Message.obtain();

            if (event.result == PrintEvent.PrintResult.RET_OK) {

                InstaxUtil.logDebug(tag, "画像転送キャンセル（コールバック）　正常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);

                message.what = 707;

            } else {

                InstaxUtil.logDebug(tag, "画像転送キャンセル（コールバック）　異常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = (738);
            }
            handler.sendMessage(message);
        }
    }

    /**
     * image send
     */
    private class ImageSendCallback implements HexListener {
        /**
         * image send
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "画像転送完了（コールバック）");

            InstaxControl.this.setImageSent(true);

            Message message = Message.obtain();

            if ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK)) {

                InstaxUtil.logDebug(tag, "画像転送完了（コールバック）　正常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);

                message.what = 705;

            } else {

                InstaxUtil.logDebug(tag, "画像転送完了（コールバック）　異常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 736;
                message.obj = event;
            }
            // 画像転送キャンセル実行中でない場合
            if (!imageCancelling) {
                handler.sendMessage(message);
            }
        }
    }
    /**
     * FirmwareUpdate
     */
    private class FirmwareUpdateCallback implements HexListener {
        /**
         * FirmwareUpdate
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "FWアップデート（コールバック）");

            Message message = Message.obtain();

            if ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK)) {

                InstaxUtil.logDebug(tag, "FWアップデート（コールバック）　正常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 761;
                message.obj = event;
                handler.sendMessageDelayed(message, 9000);
                return;
            }

            InstaxUtil.logDebug(tag, "FWアップデート（コールバック）　異常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
            message.what = 754;

            message.obj = event;
            handler.sendMessage(message);
        }
    }

    /**
     * FirmwareSend
     */
    private class FirmwareSendCallback implements HexListener {
        /**
         * FirmwareSend
         * @param event PrintEvent
         */
        @Override
        public void onEvent(PrintEvent event) {

            InstaxUtil.logDebug(tag, "FW転送（コールバック）");

            printing = false;

            Message message = Message.obtain();

            if ((event.state == PrintEvent.PrintState.ST_IDLE) && (event.result == PrintEvent.PrintResult.RET_OK)) {

                InstaxUtil.logDebug(tag, "FW転送（コールバック）　正常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 750;

            } else {

                InstaxUtil.logDebug(tag, "FW転送（コールバック）　異常終了" + ", InstaxState : " + event.state + ", ErrCode : " + event.result);
                message.what = 751;
            }
            message.obj = event;
            handler.sendMessage(message);
        }
    }

    /**
     * @return True if the Control-Instax is printing.
     */
    public boolean isPrinting() {
        return printing;
    }

    /**
     * @param printing true if the Control-Instax is printing.
     */
    public void setPrinting(boolean printing) {
        this.printing = printing;
    }
    /**
     * @return true if the Control-Instax is printFinished.
     */
    public boolean isPrintFinished() {
        return printFinished;
    }

    /**
     * @param printFinished true if the Control-Instax is printFinished.
     */
    public void setPrintFinished(boolean printFinished) {
        this.printFinished = printFinished;
    }
    /**
     * @return true if the Control-Instax is imageSent.
     */
    public boolean isImageSent() {
        return imageSent;
    }

    /**
     * @param imageSent true if the Control-Instax is imageSent.
     */
    public void setImageSent(boolean imageSent) {
        this.imageSent = imageSent;
    }
    
    /**
     * @return true if the Control-Instax is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * @return true if the Instax is locked.
     */
    public boolean isInstaxLocked() {
        return instaxLocked;
    }
    /**
     * @param instaxLocked true if the Instax is locked.
     */
    public void setInstaxLocked(boolean instaxLocked) {
        this.instaxLocked = instaxLocked;
    }

    public void resetInitialized() {
        initialized = false;
    }

    /**
     * @param context Context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return current passwowd
     */
    public int getCurrentPassword() {
        return currentPassword;
    }

    /**
     * @param currentPassword current password
     */
    public void setCurrentPassword(int currentPassword) {
        // -2 is stored as -1; any other value, including Integer.MIN_VALUE, is stored unchanged.
        if (currentPassword == -2) {
            this.currentPassword = -1;
        } else {
            this.currentPassword = currentPassword;
        }
        InstaxUtil.logDebug(tag, "Current Password [****]");
    }

    /**
     * @param newPass new password
     */
    public void setNewPassword(int newPass) {
        this.newPassword = newPass;
    }

    /**
     * @param handler Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * @param defaultPassword default pwd
     */
    public void setDefaultPassword(int defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    /**
     * @param ip ip address
     * @param port port
     */
    public void setTarget(String ip, int port) {
        // Null or empty input stores null, so a blank address never reaches initialize as an empty
        // string.
        if ( ip == null || "".equals(ip)) {
            ipAddress = null;
        } else{
            ipAddress = ip;
        }
        // -1 is stored as Integer.MIN_VALUE; any other value is stored as given.
        if ( port != -1) {
            this.port = port;
        } else {
            this.port = Integer.MIN_VALUE;
        }
        InstaxUtil.logDebug(tag, String.format("target IP address [%s], target Port No [%d]", ipAddress, this.port));
    }

    /**
     * @return new password
     */
    public int getNewPassword() {
        return newPassword;
    }

    /**
     * @param timeout timeout as string.
     */
    public void setTimeout(String timeout) {
        // Non-numeric text makes Long.parseLong throw NumberFormatException; null or empty gives
        // 1000.
        if ((timeout != null) && !"".equals(timeout)) {
            this.timeout = Long.parseLong(timeout);
        } else {
            this.timeout = 1000;
        }
    }

    /**
     * @param s log output setting, or null for no log mode
     */
    public void setLogMode(String s) {
        // Creates the client if needed, so log mode can be set before any mode runs;
        // setOutputLog's boolean only chooses the log text.
        if (client == null) {
            client = new InstaxPrinter();
        }
        if (client.setOutputLog(s)) {
            InstaxUtil.logDebug(tag, String.format("Change %s Success.", (s != null ? "Log Mode" : "No Log Mode")));
        } else {
            InstaxUtil.logDebug(tag, String.format("Change %s Failed..", (s != null ? "Log Mode" : "No Log Mode")));
        }
    }

    /**
     * @param bool retry pending flag
     */
    public void setRetryPending(boolean bool) {
        this.retryPending = bool;
    }

    /**
     * Run the mode.
     * @param mode mode to run
     */
    public void runMode(int mode) {
        if (client == null) {
           client = new InstaxPrinter();
        }
        // Each call builds a new ModeTask; AsyncTask.execute runs it on the shared serial
        // executor, and the handler is captured now rather than when the task runs.
        new ModeTask(handler, client).execute(mode);
    }

    /**
     * Run the mode and new data.
     * @param mode mode to run
     * @param data new data
     */
    public void runModeWithData(int mode, String data) {
        if (client == null) {
            client = new InstaxPrinter();
        }
        // Debug builds point the client's log output at the base directory before running the
        // mode.
        if (InstaxUtil.isDebugBuild()) {
            client.setOutputLog(InstaxUtil.getBaseDirPath());
        }
        // data becomes params[1]; SND_FW_MODE reads it as the firmware path.
        new ModeTask(handler, client).execute(mode, data);
    }

    /**
     * Run the mode and image.
     * @param mode mode to run
     * @param image image data
     * @param s option
     */
    public void runSendImage(int mode, Bitmap image, String s) {
        if (client == null) {
            client = new InstaxPrinter();
        }
        // image and s become params[1] and params[2]; s may be null.
        new ModeTask(handler, client).execute(mode, image, s);
    }

    /**
     * @param status PrinterStatus
     */
    public PrintEvent queryInstaxInfo(PrinterStatus status) {
        // Runs synchronously on the caller's thread and calls getAutoPowerOffTime on the client;
        // client must already exist.
        return client.getAutoPowerOffTime(status);
    }

    /**
     * Synchronous as well; it passes intValue to setAutoPowerOffTime and returns the client's
     * event.
     */
    public PrintEvent queryInstaxInfoWithPassword(PrinterStatus status, int intValue) {
        return client.setAutoPowerOffTime(status, intValue);
    }
}
