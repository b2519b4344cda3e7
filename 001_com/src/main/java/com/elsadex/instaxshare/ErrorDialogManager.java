/*
 * Builds and shows Android alert dialogs for printer results (from a PrintEvent), app-level errors
 * (from an ErrorType) and image-send failures, and reports the user's choice back to the owning
 * screen as Message codes on the supplied Handler. Each show method fills the single dialog field
 * through AlertDialog.Builder, and the inner button and key listener classes later dismiss that
 * dialog. dismissDialog posts 1101 unless told not to, retry posts 702, and some message types
 * post 528, 535, 744 or 1113 instead. A static send-failure type, set while a dialog is built,
 * decides whether a cancel is logged to Analytics.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

import analytics.Analytics;
import app.editor.InstaxUtil;
import firmware.PrintEvent;
import app.ui.InstaxControl;
import app.ui.StringResources;

/**
 * Holds at most one dialog at a time: every build overwrites the dialog field, so listeners that
 * read that field act on the most recently built dialog.
 */
public class ErrorDialogManager
{
    /**
     * Weak, so this manager does not keep the activity alive; it is read for the builder context,
     * for string resources and for the Analytics application context.
     */
    private WeakReference activityRef;
    /**
     * Receives the notification codes. dismissDialog and the 535 and 1113 listeners skip posting
     * when it is null.
     */
    private Handler handler;
    /**
     * Last dialog built by any show method; null until the first show call.
     */
    private Dialog dialog;
    /**
     * Format arguments stored by showMessageWithArgs and kept across later calls. They are read
     * only for ERROR_LOAD_TEMPLATE, where index 1 decides whether the detail line is added.
     */
    private String[] messageArgs;
    /**
     * Static, so it is shared by every instance. TYPE_A marks a send-failure dialog whose cancel
     * is logged; message dialogs and most printer results reset it to null.
     */
    private static DialogType sendFailType;

    /**
     * buildMessageDialog switches on ordinal(), so the order of these constants is part of the
     * contract: inserting or reordering one shifts every case. Constants with no case there, such
     * as FAILED_CANCEL_ERROR (ordinal 12) or NOTIFICATION_WIFI_ENABLE (ordinal 38), get the
     * printer-connection message, a confirm button and no key listener.
     */
    public static enum ErrorType
    {
        SD_NOT_AVALABLE_EROR,
        NOT_INSTALL_AVALABLE_APP_ERROR,
        NETWORK_NOT_ENABLE_ERROR,
        FAILED_GET_SERVER_INFOMATION,
        ERROR_REALTIMETEMPLATE_NO_APP,
        ERROR_UPLOAD_FACEBOOK,
        ERROR_UPLOAD_TWITTER,
        ERROR_UPLOAD_WEIBO,
        ERROR_UPLOAD_DROPBOX,
        ERROR_UPLOAD_GOOGLE_PHOTOS,
        ERROR_UPLOAD_FRICKR,
        FAILED_PRINT_ERROR,
        FAILED_CANCEL_ERROR,
        CURRENT_PASSWORD_WRONG_ERROR,
        NEW_PASSWORD_MISMATCH_ERROR,
        FAILED_CHANGE_PASSWORD_ERROR,
        FAILED_AUTHORIZATION_ERROR,
        FAILED_CONNECT_TO_PRINTER,
        FUNCTION_VERSION_UNMATCH_ERROR,
        PASSWORD_LENGTH_ERROR,
        FAILED_COVER_OPEN_ERROR,
        NOT_AVALABLE_PICTURE_ERROR,
        FAILED_CREATE_SAVED_FOLDER,
        FAILED_TO_GET_INFOMATION,
        LOCATION_DATA_GET_FAIL_ERROR,
        FAILED_SAVE_PICTURE,
        FAILED_TO_IMAGE_DOWNLOAD,
        NOW_PREVIEW_EXECUTING,
        IGNORE_NOT_CONNECT_RADIO_ERROR,
        ERROR_REALTIME_USE_LIMIT,
        FAILED_FILE_MOVE,
        ERROR_LOAD_TEMPLATE,
        ERROR_NOT_SUPPORT_OS,
        ERROR_I2_CONVERT_MEMORY_ERROR,
        ERROR_I2_CONVERT_ETC_ERROR,
        NETWORK_NOT_ENABLE_ERROR2,
        FAILED_SEND_IMAGE_RETRY,
        FAILED_SET_AUTOPOWEROFF,
        NOTIFICATION_WIFI_ENABLE;
    }

    public ErrorDialogManager(Activity activity, Handler handler) {
        this.activityRef = new WeakReference(activity);
        this.handler = handler; 
    }

    /**
     * Passing true suppresses the 1101 notification. Nothing happens at all when no dialog exists
     * or the current one is already hidden.
     */
    public void dismissDialog(boolean notDismissNotify)
    {
        if ((this.dialog != null) && (this.dialog.isShowing())) {
            this.dialog.dismiss();
            if ((!notDismissNotify) && (this.handler != null)) {
                // notify the handler that the dialog was dismissed
                Message msg = Message.obtain();
                // Posted only after a dialog that was actually showing has been dismissed.
                msg.what = 1101;
                this.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Returns false before the first dialog has been built.
     */
    public boolean isDialogShowing() {
        if (this.dialog == null) {
            return false;
        }
        return this.dialog.isShowing();
    }

    /**
     * Unlike showMessage, this replaces a dialog that is showing; the dismissal posts 1101 before
     * the new dialog appears.
     */
    public void showError(PrintEvent errorInfo)
    {
        dismissDialog(false);
        buildErrorDialog(errorInfo);
        (this.dialog).show();
    }

    public void showMessage(ErrorType errorType)
    {
        // An already visible dialog wins: the new message is dropped rather than queued or shown.
        if ((this.dialog != null) && (this.dialog.isShowing())) {
            return;
        }
        buildMessageDialog(errorType);
        // Cleared after building so that cancelling a message dialog never logs a send-failure
        // cancel, even if an earlier send-failure dialog left TYPE_A behind.
        sendFailType = null;
        (this.dialog).show();
    }

    public void showMessageWithArgs(ErrorType errorType, String[] args)
    {
        // The arguments stay stored after the call, so a later showMessage(ERROR_LOAD_TEMPLATE)
        // without arguments reuses them.
        this.messageArgs = args;
        showMessage(errorType);
    }

    /**
     * errorCode is passed to setMessage(int), so it is a string resource id, not a numeric code.
     * Retry posts 702; cancel or back logs DataSendFail_Cancel because of TYPE_A, then posts 1101.
     */
    public void showSendFailDialog(int errorCode)
    {
        sendFailType = DialogType.TYPE_A;
        dismissDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)this.activityRef.get());
        builder.setMessage(errorCode);
        builder.setPositiveButton(StringResources.retryButton, new RetryListener());
        builder.setNegativeButton(StringResources.cancelButton, new CancelListener());
        builder.setOnKeyListener(new CancelKeyListener());
        // Not cancelable, so the back key and outside touches do not close the dialog on their
        // own; the back key is handled only by CancelKeyListener.
        builder.setCancelable(false);
        this.dialog = builder.create();
        (this.dialog).show();
    }

    private void buildErrorDialog(PrintEvent errorInfo) {
        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnClickListener positiveListener2 = null;
        DialogInterface.OnKeyListener keyListener = null;
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)this.activityRef.get());     

        sendFailType = null;
        // Defaults used by any result that does not override them; a resource id of 0 would
        // suppress the matching button.
        int message = StringResources.failedConnectToPrinterMessage;
        int posi = StringResources.confirmButton;
        int nega = StringResources.defaultNegativeButton;

        InstaxUtil.logDebug("ErrorDialog", "ErrorCode : " + errorInfo.result);
        // Transfer and busy-state results give a two-button retry/cancel dialog and mark it TYPE_A
        // so that a cancel is logged.
        switch (errorInfo.result) {
        case E_MAKE_SOCKET:
        case E_RCV_TIMEOUT:
        case E_RCV_FRAME:
        case E_IMAGE_SIZE_OVER:
        case E_NOT_IMAGE_DATA:
        case E_PRINTING:
        case E_EJECTING : 
            sendFailType = DialogType.TYPE_A;
            message = StringResources.sendImageFailedMessage;
            posi = StringResources.retryButton;
            nega = StringResources.cancelButton;
            positiveListener = new RetryListener();
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        // The positive listener stays null, so only a negative button (labelled confirm) is added;
        // film, battery and other-used results share this shape.
        case E_FILM_EMPTY:
            message = StringResources.filmEmptyMessage;
            nega = StringResources.confirmButton;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_BATTERY_EMPTY:
            message = StringResources.batteryEmptyMessage;
            nega = StringResources.confirmButton;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_OTHER_USED:
            message = StringResources.otherUsedMessage;
            nega = StringResources.confirmButton;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_MEMORY :
            // Hardware faults keep the default connection-failure text (except cover open) and use
            // TYPE_C, which reportSendFailCancel ignores.
            sendFailType = DialogType.TYPE_C;
            positiveListener = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_CAM_POINT :
            sendFailType = DialogType.TYPE_C;
            positiveListener = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_MOTOR :
            sendFailType = DialogType.TYPE_C;
            positiveListener = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case E_COVER_OPEN:
            sendFailType = DialogType.TYPE_C;
            message = StringResources.coverOpenMessage;
            positiveListener = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        // Unlisted results show the connection-failure text with a single confirm button and clear
        // sendFailType.
        default:
            positiveListener = new CancelListener();
            keyListener = new CancelKeyListener();
        }

        builder.setMessage(message);
        // A button is added only when both its label and its listener exist. For example,
        // E_FILM_EMPTY has posi set but positiveListener null, so it gets no positive button.
        if ((posi != 0) && (positiveListener != null)) {
            builder.setPositiveButton(posi, positiveListener);
        }
        if ((nega != 0) && (positiveListener2 != null)) {
            builder.setNegativeButton(nega, positiveListener2);
        }
        // Every branch above assigns a key listener, so back always goes through CancelKeyListener
        // here.
        builder.setOnKeyListener(keyListener);
        builder.setCancelable(false);
        this.dialog = builder.create();
    }

    /**
     * Maps an ErrorType to a one-button dialog. Unlike buildErrorDialog, it never sets
     * sendFailType; showMessage clears it after this returns.
     */
    private void buildMessageDialog(ErrorType type)
    {
        DialogInterface.OnClickListener positiveListener2 = null;
        DialogInterface.OnKeyListener keyListener = null;
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)this.activityRef.get());
        int message = StringResources.failedConnectToPrinterMessage;
        int posi = StringResources.confirmButton;

        // Fallback listener for ordinals without a case; keyListener stays null for them, so no
        // key listener is attached.
        positiveListener2 = new CancelListener();
        String str = null;
        // Case numbers are ErrorType ordinals, e.g. 0 is SD_NOT_AVALABLE_EROR, 16
        // FAILED_AUTHORIZATION_ERROR, 31 ERROR_LOAD_TEMPLATE and 35 NETWORK_NOT_ENABLE_ERROR2.
        switch (type.ordinal()) {
        case 1:
            message = StringResources.noAvailableAppMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 5:
            message = StringResources.uploadFacebookFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 7:
            message = StringResources.uploadWeiboFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 8:
            message = StringResources.uploadDropboxFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 6:
            message = StringResources.uploadTwitterFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 9:
            message = StringResources.uploadGooglePhotosFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 10:
            message = StringResources.uploadFlickrFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 15:
            message = StringResources.changePasswordFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 16:
            message = StringResources.authorizationFailedMessage;
            // The confirm button switches InstaxControl to run mode 16 and does not dismiss the
            // dialog itself; the back key still cancels through CancelKeyListener.
            positiveListener2 = new OpenSettingsListener();
            new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 17:
            message = StringResources.failedConnectToPrinterMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 0:
            message = StringResources.sdNotAvailableMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 20:
            message = StringResources.coverOpenMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 21:
            message = StringResources.pictureNotAvailableMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 2:
            message = StringResources.networkNotEnabledMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 19:
            message = StringResources.passwordLengthMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 3:
            message = StringResources.failedGetServerInfoMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 4:
            message = StringResources.realtimeTemplateNoAppMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 26:
            message = StringResources.imageDownloadFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 25:
            message = StringResources.savePictureFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 29:
            message = StringResources.realtimeUseLimitMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 11:
            message = StringResources.printFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 30:
            message = StringResources.fileMoveFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 31:
            StringBuffer str2 = new StringBuffer();
            // The text is assembled from resource strings because it needs format arguments;
            // message keeps its default and is ignored for this type.
            str2.append(((Activity)this.activityRef.get()).getResources().getString(StringResources.loadTemplateErrorMessage));

            // A non-empty second argument adds the detail resource on a new line.
            if (!InstaxUtil.isEmpty(this.messageArgs[1])) {
                str2.append("\n");
                str2.append(((Activity)this.activityRef.get()).getResources().getString(StringResources.loadTemplateErrorDetailMessage));
            }

            // The array is passed as the varargs, so each element fills one placeholder in order.
            // Extra elements are ignored by String.format when the base text uses fewer
            // placeholders.
            str = String.format(str2.toString(), this.messageArgs);
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 13:
            message = StringResources.currentPasswordWrongMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 14:
            message = StringResources.newPasswordMismatchMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 27:
            message = StringResources.previewExecutingMessage;
            // Confirm and any key both dismiss and post 528.
            positiveListener2 = new DismissAndNotify528Listener();
            keyListener = new DismissAndNotify528KeyListener();
            break;
        case 18:
            message = StringResources.functionVersionUnmatchMessage;
            // Confirm and any key both dismiss and post 744.
            positiveListener2 = new DismissAndNotifyListener();
            keyListener = new DismissAndNotifyKeyListener();
            break;
        case 33:
            message = StringResources.convertMemoryErrorMessage;
            // Conversion errors close silently; no Handler message is posted.
            positiveListener2 = new DismissListener();
            keyListener = new DismissKeyListener();
            break;
        case 34:
            message = StringResources.convertErrorMessage;
            positiveListener2 = new DismissListener();
            keyListener = new DismissKeyListener();
            break;
        case 32:
            message = StringResources.notSupportedOsMessage;
            // Both listeners post 535 even if the dialog was already hidden.
            positiveListener2 = new DismissAndNotify535Listener();
            keyListener = new DismissAndNotify535KeyListener();
            break;
        case 35:
            // Same text as NETWORK_NOT_ENABLE_ERROR, but closing it posts 1113 instead of going
            // through CancelListener.
            message = StringResources.networkNotEnabledMessage;
            positiveListener2 = new DismissAndNotify1113Listener();
            keyListener = new DismissAndNotify1113KeyListener();
            break;
        case 36:
            message = StringResources.sendImageFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        case 37:
            message = StringResources.setAutoPowerOffFailedMessage;
            positiveListener2 = new CancelListener();
            keyListener = new CancelKeyListener();
            break;
        }

        // Only the template case produces its own text; every other type uses the resource id held
        // in message.
        if (type == ErrorType.ERROR_LOAD_TEMPLATE)
            builder.setMessage(str);
        else {
            builder.setMessage(message);
        }

        // posi is always the confirm button here, so exactly one positive button is added.
        if (posi != 0) {
            builder.setPositiveButton(posi, positiveListener2);
        }

        // Null only for ordinals without a case, which leaves the back key without a handler on a
        // non-cancelable dialog.
        if (keyListener != null)
            builder.setOnKeyListener(keyListener);
        builder.setCancelable(false);
        this.dialog = builder.create();
    }

    /**
     * Logs only TYPE_A dialogs, that is, send failures from showSendFailDialog or from the
     * transfer results in buildErrorDialog.
     */
    private void reportSendFailCancel() {
        if ((sendFailType != null) && (sendFailType == DialogType.TYPE_A))
            Analytics.logEvent(((Activity)this.activityRef.get()).getApplicationContext(), "DataSendFail", "DataSendFail_Cancel");
    }

    /**
     * Tags the current dialog through sendFailType; only TYPE_A changes any behaviour.
     */
    private static enum DialogType
    {
        TYPE_A, TYPE_B, TYPE_C;
    }

    private class DismissAndNotify1113KeyListener
            implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Key code 4 is KeyEvent.KEYCODE_BACK. Returning false leaves the event unconsumed.
            if (4 == keyCode) {
                (ErrorDialogManager.this.dialog).dismiss();
                if (ErrorDialogManager.this.handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1113;
                    ErrorDialogManager.this.handler.sendMessage(msg);
                }
            }

            return false;
        }
    }

    private class DismissAndNotify1113Listener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Checks the field rather than the callback argument, so no message is posted if the
            // current dialog is already hidden.
            if ((ErrorDialogManager.this.dialog != null) && ((ErrorDialogManager.this.dialog).isShowing())) {
                (ErrorDialogManager.this.dialog).dismiss();
                if (ErrorDialogManager.this.handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1113;
                    ErrorDialogManager.this.handler.sendMessage(msg);
                }
            }
        }
    }

    private class DismissKeyListener
            implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Dismisses the dialog that received the key, without any Handler message.
            if (4 == keyCode)
                dialog.dismiss();
            return false;
        }
    }

    private class DismissListener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }
    }

    private class DismissAndNotify535KeyListener implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (4 == keyCode) {
                // The dismissal is guarded by isShowing, but 535 is still posted whenever the back
                // key arrives.
                if ((ErrorDialogManager.this.dialog != null) && ((ErrorDialogManager.this.dialog).isShowing())) {
                    (ErrorDialogManager.this.dialog).dismiss();
                }
                if (ErrorDialogManager.this.handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 535;
                    ErrorDialogManager.this.handler.sendMessage(msg);
                }
            }
            return false;
        }
    }

    private class DismissAndNotify535Listener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which) {
            if ((ErrorDialogManager.this.dialog != null) && ((ErrorDialogManager.this.dialog).isShowing())) {
                (ErrorDialogManager.this.dialog).dismiss();
            }
            if (ErrorDialogManager.this.handler != null) {
                Message msg = Message.obtain();
                msg.what = 535;
                ErrorDialogManager.this.handler.sendMessage(msg);
            }
        }
    }

    private class DismissAndNotify528KeyListener implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Runs for every key event, not just back, because keyCode is never checked.
            dialog.dismiss();
            Message msg = Message.obtain();
            msg.what = 528;
            ErrorDialogManager.this.handler.sendMessage(msg);
            return false;
        }
    }

    private class DismissAndNotify528Listener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Message msg = Message.obtain();
            msg.what = 528;
            ErrorDialogManager.this.handler.sendMessage(msg);
        }
    }

    private class DismissAndNotifyKeyListener
            implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Runs for every key event. Returning true consumes the event, so the dialog does no
            // further key handling.
            dialog.dismiss();
            Message msg = Message.obtain();
            msg.what = 744;
            ErrorDialogManager.this.handler.sendMessage(msg);

            return true;
        }
    }

    private class DismissAndNotifyListener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            Message msg = Message.obtain();
            msg.what = 744;
            ErrorDialogManager.this.handler.sendMessage(msg);
        }
    }

    private class OpenSettingsListener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Only switches mode; the dialog stays open until the back key closes it.
            InstaxControl.getInstance().runMode(16);
        }
    }

    private class CancelKeyListener implements DialogInterface.OnKeyListener
    {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back logs the cancel (for TYPE_A) and dismisses with the 1101 notification.
            if (4 == keyCode) {
                ErrorDialogManager.this.reportSendFailCancel();
                ErrorDialogManager.this.dismissDialog(false);
            }
            return false;
        }
    }

    private class CancelListener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Logging happens before dismissal, while sendFailType still describes this dialog.
            ErrorDialogManager.this.reportSendFailCancel();
            ErrorDialogManager.this.dismissDialog(false);
        }
    }

    private class RetryListener
            implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Logs DataSendFail_Retry and posts 702. It dismisses the callback's dialog directly
            // instead of calling dismissDialog, so no 1101 notification follows a retry.
            Analytics.logEvent(((Activity)ErrorDialogManager.this.activityRef.get()).getApplicationContext(), "DataSendFail", "DataSendFail_Retry");
            Message msg = Message.obtain();
            msg.what = 702;
            ErrorDialogManager.this.handler.sendMessage(msg);
            dialog.dismiss();
        }
    }
}
