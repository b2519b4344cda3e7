/*
 * Handles the lifecycle of a preview screen. On start it reports one analytics screen name chosen
 * from its flags and the connection state. On pause it removes the listed files when writes are
 * pending. On resume it refreshes the access point dialog and restores saved state. On destroy it
 * dismisses the loading dialog. On the first focus change it fits the two header texts.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;
import Component.ComponentItem;
import analytics.Analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {
    private static float pixelScale;
    private InstaxShareAppication app;
    Activity activity;
    Handler handler;
    private FontFitWithWidthTextView connectedTitle;
    private FontFitWithWidthTextView connectStatusText;
    SharedPreferences prefs;
    SharedPreferences settings;
    AccessPointListDialog accessPointDialog;
    LoadingDialog progressDialog;
    ArrayList<String> fileNames;
    PreviewMode mode;
    private ArrayList<ComponentItem> filterButtonInfos;
    String logTag;
    private boolean editing;
    boolean hasPrinter;
    boolean analyticsDisabled;
    private boolean combiMode;
    private boolean isMaskShown;
    boolean hasPendingWrites;
    private boolean isHelpShown;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may never have been created, so it is checked for null and only dismissed
        // while it is showing.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Control parts are released only when the mask is not shown.
        if(!isMaskShown) {
            releaseControlParts();
        }
        if (!isMaskShown && isHelpShown && app.isReady()) {
            app.setReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (hasPendingWrites) {
            // fileNames must be non-null whenever hasPendingWrites is true; each name is removed
            // through prefs.
            for (int i = 0; i < fileNames.size(); i++) {
                AppUtil.removeFile(prefs, fileNames.get(i));
            }
            // The flag is cleared so a later pause does not remove the same files again.
            hasPendingWrites = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtil.log(logTag, "onResume Start");

        // Only a dialog that is still open is refreshed on return to the screen.
        if (accessPointDialog != null && accessPointDialog.isShowing()) {
            accessPointDialog.refresh();
        }

        AppUtil.restoreState(activity, settings, handler);
        AppUtil.log(logTag, "onResume End");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtil.log(logTag, "onStart");

        // The branches are checked in order and the first match wins: analyticsDisabled true, not
        // connected and no printer reports "DataSending" even when combiMode is set.
        if (analyticsDisabled && !ConnectionManager.getInstance().isConnected() && !hasPrinter) {
            Analytics.trackScreen(getApplicationContext(), "DataSending");
        } else if (analyticsDisabled && ConnectionManager.getInstance().isConnected() && !hasPrinter) {
            Analytics.trackScreen(getApplicationContext(), "Printing");
        } else if (combiMode) {
            Analytics.trackScreen(getApplicationContext(), "ImagePreview", "ImagePreview_Combi");
        } else if (mode == PreviewMode.PREVIEW_MODE) {
            Analytics.trackScreen(getApplicationContext(), "ImagePreview");
        } else {
            Analytics.trackScreen(getApplicationContext(), "ImageEdit");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fit the header texts once, after the window has been laid out
        if(!editing) {
            // Each header is limited to one line before fitText runs on it.
            connectedTitle.setMaxLines(1);
            connectStatusText.setMaxLines(1);
            connectedTitle.fitText();
            connectStatusText.fitText();

            // Setting editing to true makes every later focus change skip the fitting.
            editing = true;
        }
    }
}
