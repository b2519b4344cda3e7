/*
 * Holds everything one external-network connect check needs and starts a new ConnectCheckTask each
 * time it runs; that task re-posts this runnable on checkHandler to poll again.
 */
package app.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

class ConnectRunnable implements Runnable {
    final Activity activity;
    final boolean resultFlag;
    final Handler callback;
    final AlertDialog dialog;
    final Handler checkHandler;

    ConnectRunnable(Activity activity, boolean resultFlag, Handler handler2, AlertDialog alertDialog, Handler handler) {
        this.activity = activity;
        this.resultFlag = resultFlag;
        callback = handler2;
        dialog = alertDialog;
        checkHandler = handler;
    }

    @Override // java.lang.Runnable
    public void run() {
        new ConnectCheckTask(this).execute(new Void[0]);
    }
}
