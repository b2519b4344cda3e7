/*
 * Drives the app's main menu screen: it lays out the menu panels from the display size, reacts to
 * menu taps, and routes nearly every action through one main-thread Handler whose integer codes
 * are dispatched in handleMessage. Touch listeners, dialogs, activity results, permission results
 * and helper tasks post codes such as 111 (real time template start), 114 (camera) or 130 (clock
 * tick), so most flows are chains of messages rather than direct calls. The field mode records
 * which screen the current operation targets, letting later codes such as 102 or 1102/1103 replay
 * that operation. Start-up runs printer model selection (122) or the permission check (123), and
 * onResume restarts the clock and logo animation loops, which stop themselves once onPause clears
 * resumed. Wi-Fi state is delegated to WifiControl and WifiControl2, and a saved external access
 * point diverts menu taps to the printer connection dialog.
 */
package com.elsadex.instaxshare;

import Component.FontFitWithWidthTextView;
import Component.LocationWeatherTask;
import Component.TemplateSettings;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.album.Photo;
import app.album.PhotoFolder;
import app.album.PhotoLibrary;
import app.editor.InstaxUtil;
import app.editor.InstaxUtil.ScreenId;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import app.model.SntpTask;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceGroupB;
import app.ui.ResourceGroupC;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsF;
import app.ui.ResourceIdsG;
import app.ui.SearchSettingDialog;
import app.ui.StringResources;

import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.photoalbum.hashtagprint.HashTagPrintActivity;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.settingandinfo.SettingMenuActivity;
import com.elsadex.instaxshare.settingandinfo.SettingSelectPrinterModelActivity;
import com.elsadex.instaxshare.sns.instagram.InstaLoginActivity;
import com.elsadex.instaxshare.sns.weibo.WeiboLoginActivity;
import com.elsadex.instaxshare.thumbnaillist.ReprintListActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;

import androidx.core.app.ActivityCompat;

import session.InstaSession;

import task.SnsLogoutTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

// Main entry screen with navigation buttons for all features
public class MainActivity extends BaseActivity implements Handler.Callback {

	 	// Version label TextView
	    private TextView versionLabel;
	    // Error dialog handler
	    private ErrorDialogManager errorNotifier;
	    // Application version string
	    private String versionName;
	    // Printer connection dialog
	    InstaxControlDialog printerDialog;
	    // Shared preferences for general app settings
	    private SharedPreferences prefs;
	    // Debug tag
	    private String logTag = MainActivity.class.getSimpleName();
	    // Activity reference
	    private Activity hostActivity;
	    // Modal dialogs and controllers
	    private Dialog shareMenuDialog = null;
	    /**
	     * Logout sub-menu opened from the share menu's last item; created on first use and reused
	     * afterwards, and its cancel button and back key post 107 to bring the share menu back.
	     */
	    private Dialog snsLogoutDialog = null;
	    /**
	     * Hash tag print menu built by showHashTagPrintMenu; the dialog is created once and its
	     * content view is replaced on every later call.
	     */
	    private Dialog menuDialog = null;
	    /**
	     * Progress dialog shown while a network, location or logout step runs; created in onCreate
	     * and dismissed by 500, 1101, 113 and the handlers that end a flow, which is why
	     * dismissAllAndExit uses it without a null check.
	     */
	    private ProgressDialog2 processingDialog;
	    /**
	     * Log viewer opened from the log overlay; created lazily on the first touch, refreshed on
	     * later touches, and set to null by dismissAllAndExit.
	     */
	    private LogViewDialog previewController;
	    /**
	     * Dialog shown when log mode is switched on from the icon; built and set up in onCreate
	     * and set to null by dismissAllAndExit.
	     */
	    private SearchSettingDialog progressDialog;
		// Screen the current operation belongs to
		private int mode;

	    /**
	     * Photo library singleton, fetched and cleared with clearAll each time a share menu entry
	     * is chosen, before that entry's message is posted.
	     */
	    private PhotoLibrary instaxClient = null;
	    // Templates shown in the logo animation
	    PhotoFolder templates;
	    /**
	     * True between onResume and onPause; the clock tick (130) and the logo animation (135)
	     * reschedule themselves only while it is set, which is how both loops end.
	     */
	    private boolean resumed = false;
	    // Date string the date label currently shows
	    private String shownDate;

	    // SSID prefix of the printer access point
	    private String deviceInfo;

	    /**
	     * SSID read after a printer connection (608); written from a polling runnable once
	     * WifiControl2 reports a non-null value.
	     */
	    private String currentSsid;
		// Shared preferences for known networks
		private SharedPreferences knownNetworkPrefs;

	    /**
	     * Log mode change
	     */
	    private String modePrefKey;
	    /**
	     * Intent extra key under which the target screen id is passed to the camera preview, photo
	     * album and reprint list screens.
	     */
	    private String modeExtraKey;
	    /**
	     * Number of taps on the app icon that toggles log mode, read from an integer resource in
	     * onCreate.
	     */
	    private int tapThreshold;
	    /**
	     * Touch-down count on the app icon; reset on each toggle and in onResume, so taps only add
	     * up within one visible period.
	     */
	    private int tapCount;
		/**
		 * Overlay that opens the log viewer; assigned only in setupPreviewTouchListener, which
		 * onCreate installs together with the icon toggle that shows and hides it.
		 */
		private View logOverlay;

	    /**
	     * Static, so it refers to the Handler of the most recently created instance; WifiControl,
	     * the tasks and the dialogs receive it and post their results back to handleMessage on the
	     * main thread.
	     */
	    private static Handler handler;

	    /**
	     * Request code tying requestMissingPermissions to onRequestPermissionsResult.
	     */
	    private final int permissionRequestCode = 203;
	    private Boolean permissionsGranted = false;
	    private Boolean printerSetupPending = false;

	/**
	 * Called after the runtime permission request of {@link #requestMissingPermissions()}.
	 * Enables log output when the storage permission has been granted.
	 */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the user granted, start-up continues by posting 111 with arg1 0; unless mode is
        // the real time template screen, 111 then only starts the location and weather task for
        // the top screen.
        if (requestCode == permissionRequestCode) {
            permissionsGranted = true;
            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result. In debug builds a granted storage write permission turns on InstaxControl's
            // log output into the app log directory.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if ((permission.equals("android.permission.WRITE_EXTERNAL_STORAGE") && (grantResult == PackageManager.PERMISSION_GRANTED)) && InstaxUtil.isDebugBuild()) {
                    InstaxControl.getInstance().setLogMode(InstaxUtil.getLogDir()
                            .getAbsolutePath());
                }
            }
            Message m = Message.obtain();
            m.what = 111;
            handler.sendMessage(m);
        }
    }

    /**
     * Handles the results of the camera, the location settings resolution
     * and the printer model selection screen.
     *
     * @param requestCode The request code passed to startActivityForResult.
     * @param resultCode The result code returned by the child activity.
     * @param data Optional data from the result.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            InstaxUtil.logDebug(logTag, "onActivityResult -- resultCode  : " + String.valueOf(resultCode) + ", requestCode : " + String.valueOf(requestCode));
            // 1512 is the location settings prompt started by requestLocationSettings; once the
            // user turns location on, 111 is posted with arg1 1 to retry the real time template
            // start from its network check.
            if ((requestCode == 1512) && (resultCode == Activity.RESULT_OK)) {
                Message m = Message.obtain();
                m.arg1 = 1;
                m.what = 111;
                handler.sendMessage(m);
            }else if (requestCode == 100) {
                // Camera Activity
                if (resultCode == Activity.RESULT_CANCELED) {
                    InstaxUtil.logDebug(logTag, "カメラ撮影キャンセル");
                } else if (resultCode == Activity.RESULT_OK) {
                    InstaxUtil.logDebug(logTag, "カメラプレビューを起動");
                    // The camera wrote its image to the URI passed as EXTRA_OUTPUT in 114, so the
                    // preview receives that same URI and the file path from InstaxUtil, together
                    // with read and write grants for the URI.
                    Intent intent = new Intent(getApplicationContext(),CameraPreviwActivity.class);
                    intent.putExtra(modeExtraKey, ScreenId.CAMERA.value);
                    intent.putExtra("CameraDataPath", InstaxUtil.getFilePath());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setData(InstaxUtil.getShareUri());
                    startActivity(intent);
                } else {
                    InstaxUtil.logDebug(logTag, "カメラ撮影後に 異常発生");
                }
            } else if (requestCode == 104) {
                if (resultCode == Activity.RESULT_OK) {
                    InstaxUtil.logDebug(logTag, "カメラプレビューを起動");
                    // Request 104 comes from 115, the real time template capture; the preview gets
                    // the RTT screen id and realtime set to true, and unlike the plain camera path
                    // no URI grant flags are added.
                    Intent intent = new Intent(getApplicationContext(),CameraPreviwActivity.class);
                    intent.putExtra(modeExtraKey, ScreenId.RTT.value);
                    intent.putExtra("realtime", true);
                    intent.putExtra("CameraDataPath", InstaxUtil.getFilePath());
                    intent.setData(InstaxUtil.getShareUri());
                    startActivity(intent);
                } else {
                    // A non-OK result may carry ErrorReason in its extras. For TimeLimitError mode
                    // is set to the real time template and 111 is posted with arg1 1, restarting
                    // that flow from the storage and network checks; any other non-OK result is
                    // only logged as a cancel.
                    boolean timeLmitError = false;
                    if (data != null) {
                        Bundle bun = data.getExtras();
                        if (bun != null) {
                            String errReason = bun.getString("ErrorReason");
                            if ("TimeLimitError".equals(errReason)) {
                                timeLmitError = true;

                                InstaxUtil.logDebug(logTag,
                                        "リアルタイムテンプレート使用制限時間超過");
                                mode = ScreenId.RTT.value;
                                Message m = Message.obtain();
                                m.what = 111;
                                m.arg1 = 1;
                                handler.sendMessage(m);
                            }
                        }
                    }
                    if (!timeLmitError) {
                        InstaxUtil.logDebug(logTag, "カメラ撮影キャンセル");
                    }
                }
            } else if(requestCode == 125) {
                // Back from the printer model selection screen
                printerSetupPending = false;

                Message m = Message.obtain();
                m.what = 123;
                handler.sendMessage(m);

            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "MainActivity(onActivityResult)で例外発生",
                    e, true);
            InstaxUtil.logException(logTag, e);
        } catch (Error e1) {
            InstaxUtil.logMessage(logTag, "MainActivity(onActivityResult)で例外発生",
                    e1, true);
            InstaxUtil.logException(logTag, e1);
        }
    }

	/**
	 * Initializes the activity, loads preferences, dialogs and Wi-Fi control,
	 * shows the version, handles launch extras, lays out the menu
	 * and starts the printer model selection or the permission check.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to come before setContentView; Android throws if a window
			// feature is requested after the content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(ResourceIdsG.main);

            // CrashReporter captures the current default handler in its constructor and forwards
            // to it after logging, so each onCreate wraps whatever handler was installed before
            // it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

            // Resource-backed values are read before any listener that uses them is installed:
            // tapThreshold and tapCount feed the icon toggle, the two keys name the log mode
            // preference and the screen-id extra.
            this.tapThreshold = getResources().getInteger(ResourceIdsF.mainactivity_tag_count);
            this.modePrefKey = getResources().getString(StringResources.printer_mode_key);
            this.modeExtraKey = getResources().getString(StringResources.print_execute_mode_key);
            this.hostActivity = MainActivity.this;
            this.tapCount = 0;

            // Two preference files are used: prefs holds general settings such as the printer
            // model, the launch flags and the saved external access point, while knownNetworkPrefs
            // maps SSIDs seen after a printer connection to a network id.
            this.prefs = getSharedPreferences(
                    getResources().getString(StringResources.file_key),
                    Context.MODE_PRIVATE);

            this.knownNetworkPrefs = getSharedPreferences(
                    getResources().getString(StringResources.network_preference_key_string),
                    Context.MODE_PRIVATE);


			// Access point filter for printer SSIDs; read again at the end of onResume.
			this.deviceInfo = PrinterSettings.getApFilter(this);

			progressDialog = new SearchSettingDialog(hostActivity);
			progressDialog.setupViews();

			// The Handler has to exist before WifiControl is initialized with it and before any
			// message below is posted. It is bound to the main thread's looper, so messages posted
			// during onCreate are handled only after onCreate returns.
			MainActivity.handler = new Handler(this);

			processingDialog = new ProgressDialog2(hostActivity);

			WifiControl.initWifiControl(hostActivity, handler);
			// WifiControl2 keeps external network values that dismissAllAndExit later compares
			// with the current network to decide whether to reconnect before exiting.
			WifiControl2.getInstance().saveExternalNetworkInfo();

			InstaxUtil.setLockedView(null);
			InstaxUtil.logDebug(logTag, "onCreate strat");

			TextView txtVersion = (TextView) findViewById(ResourceIdsE.VersionText);
			versionLabel = txtVersion;
			// Falls back to 1.0 when the package lookup fails; the version string also gates the
			// log tools further down, which are installed only when it contains an L.
			versionName = "1.0";
			PackageManager pManager = getPackageManager();
			try {
				versionName = pManager.getPackageInfo(getPackageName(),
						PackageManager.GET_ACTIVITIES).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				InstaxUtil.logException(logTag, e);
			}
			updateVersionLabel();

			// Created before the launch extras are read, because the template load error below is
			// reported through it.
			errorNotifier = new ErrorDialogManager(this, null);

			// Launch extras hold a boolean array whose index 0 requests the camera (114) and index
			// 1 the real time template (111 with arg1 1). If neither is true, a message with what
			// 0 is posted and falls to the default branch of handleMessage.
			Bundle exBundle = this.getIntent().getExtras();
			if (exBundle != null) {
				boolean[] modes = exBundle.getBooleanArray(
						getResources().getString(StringResources.mode_extrakey));
				if (modes != null) {
					Message intenMessage = Message.obtain();
					if (modes[0]) {
						// Camera mode
						mode = ScreenId.CAMERA.value;
						intenMessage.what = 114;
					} else if (modes[1]) {
						// Camera mode(Real Time Template)
						mode = ScreenId.RTT.value;
						intenMessage.arg1 = 1;
						intenMessage.what = 111;
					}
					handler.sendMessage(intenMessage);
				}

				// A template folder name in the extras, with its companion value, produces the
				// template load error dialog with both strings as arguments; an empty name shows
				// nothing.
				String errFileName = exBundle
						.getString(getResources().getString(StringResources.extra_invalid_folder));
				if (!InstaxUtil.isEmpty(errFileName)) {
					String errDate = exBundle
							.getString(getResources().getString(StringResources.extra_invalid_file));
					String[] errArgs = { errFileName, errDate };

					errorNotifier.showMessageWithArgs(
							ErrorDialogManager.ErrorType.ERROR_LOAD_TEMPLATE, errArgs);
				}
			}

			if( versionName.contains("L")) {
				setupLogModeToggle();
				setupPreviewTouchListener();
			}

			// Layout depends on display metrics; a failure is logged and the layout is tried once
			// more, and a second failure is logged and ignored so the menu still opens.
			try {
				layoutMainViews();
			} catch (Exception e) {
				InstaxUtil.logMessage(logTag, "setLayout1 error", e, true);
				try {
					layoutMainViews();
				} catch (Exception e1) {
					InstaxUtil.logMessage(logTag, "setLayout2 error", e1, true);
				}
			}

			// Labels and touch listeners are bound after layout; layoutMenuViews is also rerun
			// whenever the window gains focus.
			setButtonLabels();
			setMenuTouchListeners();
			layoutMenuViews();

			// An empty stored printer model means first launch: 122 opens model selection and its
			// result (request 125) later posts 123. Otherwise 123 runs straight away to check
			// permissions.
			String modelName = prefs.getString(getResources().getString(StringResources.capture_settings_key), null);
			boolean notRegister = InstaxUtil.isEmpty(modelName);

			if (notRegister) {
				printerSetupPending = true;
				Message m = Message.obtain();
				m.what = 122;
				handler.sendMessage(m);
			}else{
				Message m = Message.obtain();
				m.what = 123;
				handler.sendMessage(m);
			}
			InstaxUtil.logDebug(logTag, "onCreate Finish");
		} catch (Exception e) {
			InstaxUtil.logMessage(logTag, "MainActivity(onCreate)で例外発生",
					e, true);
			InstaxUtil.logException(logTag, e);
		} catch (Error e1) {
			InstaxUtil.logException(logTag, e1);
			InstaxUtil.logMessage(logTag, "MainActivity(onCreate)でエラー発生",
					e1, true);
		}
	}

	/**
	 * Starts the camera or the real time template when the activity
	 * is launched again with a mode extra.
	 */

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same boolean-array convention as the launch extras in onCreate, used when the running
        // activity is brought forward; mode is set before the message so later replays through 102
        // or 1102/1103 target the requested screen.
        Bundle exBundle = intent.getExtras();
        if ((exBundle != null) && exBundle.containsKey(getResources().getString(StringResources.mode_extrakey))) {
            boolean[] modes = exBundle.getBooleanArray(getResources().getString(
                    StringResources.mode_extrakey));
            Message intenMessage = Message.obtain();
            if (modes[0]) {
                // カメラ起動
                mode = ScreenId.CAMERA.value;
                intenMessage.what = 114;
            } else if (modes[1]) {
                // リアルタイムテンプレート起動
                mode = ScreenId.RTT.value;
                intenMessage.arg1 = 1;
                intenMessage.what = 111;
            }
            handler.sendMessage(intenMessage);
        }
    }

	/**
	 * Stops the clock and the logo animation.
	 */

	@Override
	protected void onPause() {
		// Clearing resumed ends both self-rescheduling loops: the next 130 tick queues no further
		// tick, and animateSplashImage returns without starting another fade.
		super.onPause();
        resumed = false;
	}

	/**
	 * Opens a URL received with a push message, restarts the clock and the
	 * logo animation, reloads the templates, deletes old captured files,
	 * reinitializes Wi-Fi control and updates the My Template button.
	 */

    @Override
    protected void onResume() {
        try {
            super.onResume();
            InstaxUtil.logDebug(logTag, "onResume");

            // Restarting the count means a partial tap sequence from before the pause never
            // completes the log mode toggle.
            tapCount = 0;

            // A launch from a push message carries google.message_id and a url. On the first run
            // the url opens in the app that handles a plain https view intent, and the message id
            // is removed so later resumes do not open it again; if no app resolves or the start
            // fails, nothing opens.
            if (getIntent().getExtras() != null) {
                String msgId = (String) getIntent().getExtras().get("google.message_id");
                if(msgId != null) {
                    String movingUrl = (String) getIntent().getExtras().get("url");
                    if (movingUrl != null && InstaxShareAppication.isFirstRun()) {
                        Intent localIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://"));
                        ResolveInfo resolveInfo = getPackageManager()
                                .resolveActivity(localIntent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        if (resolveInfo != null) {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(movingUrl));
                            intent.setPackage(resolveInfo.activityInfo.packageName);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                        getIntent().removeExtra("google.message_id");
                    }
                }
            }
            // resumed is set before the first tick and the date are posted, because 130 and
            // animateSplashImage both check it.
            resumed = true;
            // A tick still queued from before the pause is dropped so only one clock loop runs.
            handler.removeMessages(130);

            // 130 starts the clock loop and 129 draws the date immediately instead of waiting for
            // the first date change seen by a tick.
            Message m = Message.obtain();
            m.what = 130;
            handler.sendMessage(m);

            Message m2 = Message.obtain();
            m2.what = 129;
            handler.sendMessage(m2);

            if (templates != null) {
                templates = null;
            }
            // Templates for the logo animation are copied from the first folder returned by
            // InstaxUtil.getFolderPhotos; if the list is empty or the clone fails, the new empty
            // folder stays and animateSplashImage shows a built-in image instead.
            templates = new PhotoFolder();

            ArrayList photoList = InstaxUtil.getFolderPhotos(
                    getApplicationContext(), PrinterSettings.isPrinterModelSp3(getApplicationContext()));
            try {
                templates = (PhotoFolder) ((PhotoFolder) photoList.get(0)).clone();

            } catch (Exception exception) {
                // keep the empty folder
            }

            if ((templates != null) && (templates.photos.size() != 0)) {
                // Pair template paths are collected first and removed in a second pass. Each
                // removal is followed by break, so the loop over templates.photos never continues
                // after changing the list and no ConcurrentModificationException arises; with five
                // photos of which two contain a pair type name, three remain.
                ArrayList<String> stringList = new ArrayList<String>();
                for (int i = 0; i < templates.photos.size(); i++) {
                    String path = ((Photo) templates.photos.get(i)).path;
                    if (path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())
                            || path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())
                            || path.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString())) {
                        stringList.add(path);
                    }
                }
                if (stringList.size() != 0) {
                    for (String pair : stringList) {
                        for (Photo photo : (ArrayList<Photo>) templates.photos) {
                            String path = photo.path;
                            if ((path == null) ? false : path.equals(pair)) {
                                templates.photos.remove(photo);
                                break;
                            }
                        }
                    }
                }
            }

            // Keep only the newest captured files
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread. Capture paths are stored under the keys 0, 1, 2
                    // and so on; when there are more than the live_preview_maxcount resource
                    // allows, the files under the lowest keys are deleted and the remaining
                    // entries renumbered from 0.
                    SharedPreferences savePathPref = getSharedPreferences(
                            getResources().getString(StringResources.capture_save_file_path_key),
                            Context.MODE_PRIVATE);

                    Map<String, String> pathMap = (Map<String, String>) savePathPref.getAll();
                    int maxCount = getResources().getInteger(ResourceIdsF.live_preview_maxcount);
                    if (maxCount < pathMap.size()) {
                        // Example: 12 stored paths with a maximum of 10 give targetCount 2, so the
                        // files under keys 0 and 1 are deleted if they exist.
                        int targetCount = pathMap.size() - maxCount;
                        boolean isDeleted = false;

                        for (int i = 0; i < targetCount; i++) {
                            File targetFile = new File(pathMap.get(String.valueOf(i)));
                            if (targetFile.exists()) {
                                if (targetFile.delete()) {
                                    InstaxUtil.logDebug(logTag,
                                            "削除ファイル : " + pathMap.get(String.valueOf(i)));
                                    isDeleted = true;
                                } else {
                                    InstaxUtil.logDebug(logTag, "削除失敗");
                                }
                            }

                        }

                        // Renumbering happens only if at least one file was actually deleted; the
                        // preference file is then cleared and, in the example, keys 2 to 11 are
                        // written back as 0 to 9, each with its own commit.
                        if (isDeleted) {
                            SharedPreferences.Editor editor = savePathPref.edit();
                            editor.clear();
                            editor.commit();

                            for (int i = targetCount; i < pathMap.size(); i++) {
                                SharedPreferences.Editor e = savePathPref.edit();
                                e.putString(String.valueOf(i - targetCount), pathMap.get(String.valueOf(i)));
                                e.commit();
                            }
                            InstaxUtil.logDebug(logTag, String.format("保存ファイル個数 : %d", savePathPref.getAll().size()));
                        }
                    }
                    return null;
                }
            }.execute();

            // WifiControl is initialized with the handler again on every resume, and the My
            // Template button and the access point filter are refreshed from the current printer
            // model.
            WifiControl.initWifiControl(hostActivity, handler);

            updateMyTemplateButton();

            deviceInfo = PrinterSettings.getApFilter(this);
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "MainActivity(onResume)で例外発生",
                    e, true);
            InstaxUtil.logException(logTag, e);
        } catch (Error e1) {
            InstaxUtil.logMessage(logTag, "MainActivity(onResume)で例外発生",
                    e1, true);
            InstaxUtil.logException(logTag, e1);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		InstaxUtil.logDebug(logTag, "onStart");
        // Records a Menu screen view each time the screen becomes visible.
        Analytics.trackScreen(getApplicationContext(), "Menu");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// On gaining focus the logo block is laid out again and 135 starts the logo fade; by then
		// the views have their sizes, which animateSplashImage uses to sample the template bitmap.
		if (hasFocus) {
			layoutMenuViews();
            Message m = Message.obtain();
            m.what = 135;
            handler.sendMessage(m);
		}
	}

    /**
	 * Handles the back key.
	 */

    @Override
    public void finishScreen() {
        // In debug builds the back key only has the app and SDK log files scanned into the media
        // store and stays on the menu; otherwise 1115 runs dismissAllAndExit with a full exit.
        InstaxUtil.logDebug(logTag, "onBackPressed");
        Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_Back");
        if (InstaxUtil.isDebugBuild()) {
            InstaxUtil.scanMediaFiles(getApplicationContext(),
                    new String[] { InstaxUtil.getAppLogPath(), InstaxUtil.getSdkLogPath() }, handler);
            return;
        }
        Message m = Message.obtain();
        m.what = 1115;
        handler.sendMessage(m);
    }

    // Toggles the log mode when the icon is tapped the configured number of times.
    private void setupLogModeToggle() {
        // Counts touch-downs and checks on each touch-up; the toggle fires only when the count
        // equals the threshold exactly, so extra taps pass it and the count returns to 0 only
        // through a toggle or onResume. Returning true consumes the gesture so its later events
        // still reach this listener.
        findViewById(ResourceIdsE.MainInstaxIcon).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tapCount++;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (tapCount == tapThreshold) {
                            // Switching log mode off stores 0 in the mode preference, stops
                            // InstaxControl logging, hides the overlay and releases the UI lock if
                            // the overlay held it.
                            if (InstaxUtil.isDebugEnabled()) {
                                InstaxUtil.logDebug(logTag, "ログモード解除");
                                InstaxUtil.setDebugEnabled(false);
                                tapCount = 0;

                                saveModePref(0);
                                InstaxControl.getInstance().setLogMode(null);

                                logOverlay.setVisibility(View.GONE);
                                if (InstaxUtil.getLockedView() == logOverlay) {
                                    InstaxUtil.setLockedView(null);
                                }
                            } else {
                                // Switching it on stores 1, starts InstaxControl logging into the
                                // log directory, logs active networks where InstaxUtil.isSupported
                                // allows, shows the search setting dialog and the overlay. The
                                // version label is refreshed after either change.
                                InstaxUtil.setDebugEnabled(true);
                                InstaxUtil.logDebug(logTag, "ログモードへ移行");
                                tapCount = 0;

                                saveModePref(1);
                                InstaxControl.getInstance().setLogMode(InstaxUtil.getLogDir()
                                        .getAbsolutePath());
                                if (InstaxUtil.isSupported()) {
                                    WifiControl2.getInstance().logActiveNetworks(MainActivity.this.getApplicationContext());
                                }
                                progressDialog.show();

                                logOverlay.setVisibility(View.VISIBLE);
                            }
                            updateVersionLabel();
                        }
                        break;
                    default:
                        break;
                }
                return true;  // return false　だとACTION_MOVEが来ない
            }
        });
    }

    // Shows the app name and version, marked while the log mode is on.
    private void updateVersionLabel() {
        // With the fallback version 1.0 the label ends in Ver 1.0 in normal mode and Ver 1.0(LOG)
        // while log mode is on.
        if (InstaxUtil.isDebugEnabled()) {
            String appVer = String.format("%s Ver %s(LOG)", getResources().getString(
                    StringResources.app_name), versionName);
            versionLabel.setText(appVer);
        } else {
            String appVer = String.format("%s Ver %s", getResources().getString(
                    StringResources.app_name), versionName);
            versionLabel.setText(appVer);
        }
    }


    // Places a menu icon and its label inside its panel.
    private void layoutMenuButton(int topViewIdRes, int bottomViewIdRes, double ratio, double panelRatio) {

        // All sizes derive from the screen: usable height is the display height minus the system
        // bar inset, minus 7 percent of that, minus the status bar. The icon is a square 8 percent
        // of the usable height, centered in a panel panelRatio times the screen width.
        double leftMenuWidth = this.getResources().getDisplayMetrics().widthPixels;
        double phisicalHeight = ((double)this.getResources().getDisplayMetrics().heightPixels - getSystemBarsVerticalInset());

        // Example for the gallery panel with 1920 pixels after the inset, 1080 width and a 72
        // pixel status bar: availableHeight 1920 - 134.4 - 72 = 1713.6, icon 137, leftMargin
        // floor((1080 - 137) / 2) = 471, text height 47.95, btnAreaHeight 1713.6 × 0.275 - 137 -
        // 47.95 = 286.29, topMargin 0.42 × 286.29 = 120.
        double availableHeight = phisicalHeight - phisicalHeight * 0.07 - InstaxUtil.getStatusBarHeight(this);
        double menuWidth = leftMenuWidth * panelRatio;
        double menuHeight = availableHeight * 0.08;

        int iconWidth = (int)Math.floor(menuHeight);
        int iconHeight = (int)Math.floor(menuHeight);
        int leftMargin = (int)Math.floor((menuWidth - iconWidth) * 0.5);

        double gap = 0.07;
        double topMargin;
        double textHeight = 0.35 * iconHeight;
        double btnAreaHeight = availableHeight * ratio - iconHeight - textHeight;

        // The top margin places the icon inside the height left over in the panel: at 89 percent
        // for the real time template and camera panels and at 42 percent for gallery, share, My
        // Template and reprint. gap sets the label's side margins, 10 percent for gallery, 7 by
        // default and 0 for any other id.
        if ((topViewIdRes == ResourceIdsE.rtt_layout)
                || (topViewIdRes == ResourceIdsE.camera_layout)) {
            topMargin = btnAreaHeight * 0.89;
        } else if (topViewIdRes == ResourceIdsE.gallery_layout) {
            topMargin = 0.42 * btnAreaHeight;
            gap = 0.10;
        } else if ((topViewIdRes == ResourceIdsE.share_layout)
                || (topViewIdRes == ResourceIdsE.my_template_layout)
                || (topViewIdRes == ResourceIdsE.reprint_layout) ) {
            topMargin = 0.42 * btnAreaHeight;
        } else {
            gap = 0.00;
            topMargin = 0.0;
        }

        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        btnLayoutParams.leftMargin = leftMargin;
        btnLayoutParams.topMargin = (int)Math.floor(topMargin);

        this.findViewById(topViewIdRes).setLayoutParams(btnLayoutParams);

        // The label is the panel width minus gap on each side and sits directly under the icon;
        // with gap 0.10 on a 1080 pixel panel it is 864 wide with 108 pixel margins.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams((int)Math.floor(menuWidth * (1-gap*2.0)), (int)Math.floor(textHeight));
        textParams.topMargin = (int)Math.floor(topMargin + iconHeight);
        textParams.leftMargin = (int)Math.floor(menuWidth * gap);
        textParams.rightMargin = (int)Math.floor(menuWidth * gap);

        this.findViewById(bottomViewIdRes).setLayoutParams(textParams);

        // Only the real time template panel holds the date and time views, stacked above its icon:
        // the date takes 57 percent and the time 43 percent of 94 percent of the leftover height.
        // With btnAreaHeight 183.47 they get heights 98 and 74, and the time view's top margin is
        // floor(5.50 + 98.31) = 103.
        if (topViewIdRes == ResourceIdsE.rtt_layout) {
            double rttIconWidth = menuWidth * 0.92;
            double rttIconHeight = btnAreaHeight * 0.94;
            double topMarginRef = btnAreaHeight * 0.03;
            double startXRef = btnAreaHeight * 0.04;

            double scale = 0.57;
            ViewGroup.MarginLayoutParams rttParams = new RelativeLayout.LayoutParams((int)Math.floor(rttIconWidth), (int)Math.floor(rttIconHeight * scale));
            rttParams.setMargins((int)Math.floor(startXRef), (int)Math.floor(topMarginRef),  0, 0);
            this.findViewById(ResourceIdsE.datew).setLayoutParams(rttParams);

            double scale1 = 0.43;
            ViewGroup.MarginLayoutParams rttParams2 = new RelativeLayout.LayoutParams((int)Math.floor(rttIconWidth), (int)Math.floor(rttIconHeight * scale1));
            rttParams2.setMargins((int)Math.floor(startXRef), (int)Math.floor(topMarginRef + (rttIconHeight * scale)),  0, 0);
            this.findViewById(ResourceIdsE.timew).setLayoutParams(rttParams2);
        }

    }

    // Lays out all menu panels and the top and bottom background images.
    private void layoutMainViews() {
        // Height shares of the usable area per panel are 0.215 for the real time template and
        // camera, 0.275 for gallery, 0.19 for share and My Template and 0.13 for reprint, with
        // width shares 0.5, 1.0 and 0.4; the double templates button uses its own method with 0.49
        // and 0.6.
        layoutMenuButton(ResourceIdsE.rtt_layout, ResourceIdsE.rtt_text, 0.215, 0.5);
        layoutMenuButton(ResourceIdsE.camera_layout, ResourceIdsE.camera_text, 0.215, 0.5);
        layoutMenuButton(ResourceIdsE.gallery_layout, ResourceIdsE.gallery_text, 0.275, 1.0);
        layoutMenuButton(ResourceIdsE.share_layout, ResourceIdsE.share_text, 0.19, 0.4);
        layoutMenuButton(ResourceIdsE.my_template_layout, ResourceIdsE.my_template_text, 0.19, 0.4);
        layoutMenuButton(ResourceIdsE.reprint_layout, ResourceIdsE.reprint_text, 0.13, 0.4);
        layoutSecondaryButton(ResourceIdsE.double_templates_layout, ResourceIdsE.double_templates_text, 0.49, 0.6);

        // The top background is scaled by the larger of its width and height factors, then cropped
        // from its top-left corner to the screen width and 27 percent of the height less one
        // density unit, e.g. 0.27 × 1920 - 3 = 515 pixels at density 3. Bitmap.createBitmap throws
        // if the scaled bitmap is smaller than that region, which the retry in onCreate catches.
        float screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        float screenHeight = this.getResources().getDisplayMetrics().heightPixels - getSystemBarsVerticalInset();
        float density = this.getResources().getDisplayMetrics().density;

        Bitmap topBitmap = BitmapFactory.decodeResource(getResources(), ResourceGroupD.main_top_bk);
        ImageView topImage = (ImageView) this.findViewById(ResourceIdsE.main_top_image);
        int topHeight = (int) (0.27F * screenHeight - density);
        topImage.setImageBitmap(Bitmap.createBitmap(scaleBitmapToFit(topBitmap, screenWidth / topBitmap.getWidth(),
                (float) topHeight / topBitmap.getHeight()), 0, 0, (int) screenWidth, topHeight));

        // The bottom background is scaled toward half the screen width and 21 percent of the
        // height less one density unit and is shown without cropping.
        Bitmap bottomBitmap = BitmapFactory.decodeResource(getResources(), ResourceGroupD.main_bottom_bk);
        Bitmap scaledBottom = scaleBitmapToFit(bottomBitmap, (float) (int) (screenWidth * 0.5F) / bottomBitmap.getWidth(),
                (float) (int) (screenHeight * 0.21F - density) / bottomBitmap.getHeight());
        ((ImageView) this.findViewById(ResourceIdsE.main_bottom_image)).setImageBitmap(scaledBottom);
    }

    // Closes all dialogs and finishes the activity; on a full exit it
    // deletes the unused capture and reconnects the external network first.
    private void dismissAllAndExit(boolean fullExit) {
        // Every dialog that may be open is dismissed first; the log viewer and the search setting
        // dialog are also set to null.
        try {
            Dialog logDialog = this.previewController;
            if (logDialog != null) {
                if (logDialog.isShowing()) {
                    this.previewController.dismiss();
                }
                this.previewController = null;
            }

            Dialog progressDialogBox = this.progressDialog;
            if (progressDialogBox != null) {
                if (progressDialogBox.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.progressDialog = null;
            }

            if (this.processingDialog.isShowing()) {
                this.processingDialog.dismiss();
            }

            if (this.shareMenuDialog != null) {
                if (this.shareMenuDialog.isShowing()) {
                    this.shareMenuDialog.dismiss();
                }
            }

            if (this.snsLogoutDialog != null) {
                if (this.snsLogoutDialog.isShowing()) {
                    this.snsLogoutDialog.dismiss();
                }
            }

            if (this.menuDialog != null) {
                if (this.menuDialog.isShowing()) {
                    this.menuDialog.dismiss();
                }
            }

            // A full exit first deletes the capture file left at the share URI, then settles
            // Wi-Fi. With an external network saved (a type other than Integer.MIN_VALUE) the app
            // ends at once if the current network matches it by non-empty SSID or by id, and
            // otherwise reconnects to it first. Without one, a live Wi-Fi connection is handed to
            // connectExternalNetwork, and no connection ends the app directly.
            if (fullExit) {
                if (InstaxUtil.isExternalStorageMounted()) {
                    Uri sharedURI = InstaxUtil.createShareUri(
                            getApplicationContext(),
                            getResources().getString(StringResources.capture_file_name),
                            getResources().getString(StringResources.capture_file_type));
                    if (sharedURI != null) {
                        File unUsedFile = new File(sharedURI.getPath());
                        if (unUsedFile.exists()) {
                            if (unUsedFile.delete()) {
                                InstaxUtil.logDebug(logTag, "使用されなかった撮影画像を削除");
                            }
                        }
                    }
                }

                if (WifiControl2.getInstance().getExternalNetworkType() != Integer.MIN_VALUE) {
                    InstaxUtil.logDebug(logTag, "保存した外部ネットワークが存在する");
                    InstaxUtil.logDebug(logTag, String.format("External SSID : %s, ID : %d",
                            WifiControl2.getInstance().getExternalNetwork(),
                            WifiControl2.getInstance().getExternalNetworkId()));
                    InstaxUtil.logDebug(logTag, String.format("Current SSID : %s, ID : %d",
                            WifiControl2.getInstance().getCurrentSsid(),
                            WifiControl2.getInstance().getCurrentNetworkId()));

                    if (((!InstaxUtil.isEmpty(WifiControl2.getInstance().getExternalNetwork()))
                            && (WifiControl2.getInstance().getExternalNetwork()
                            .equals(WifiControl2.getInstance().getCurrentSsid())))
                            || (WifiControl2.getInstance().getExternalNetworkId() == WifiControl2.getInstance().getCurrentNetworkId())) {
                        // Ending means releasing the root view tree, finishing and killing the
                        // process, so no part of the app keeps running.
                        InstaxUtil.recycleView(findViewById(ResourceIdsE.core_root_layout));
                        this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        WifiControl.connectExternalNetwork(this, handler, true);
                    }
                } else if(WifiControl.isConnected()){
                    WifiControl.connectExternalNetwork(this, handler, true);
                } else {
                    InstaxUtil.recycleView(findViewById(ResourceIdsE.core_root_layout));
                    this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                // A plain exit (119) only releases the view tree and finishes, keeping the process
                // and the current Wi-Fi state.
                InstaxUtil.recycleView(findViewById(ResourceIdsE.core_root_layout));
                this.finish();
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "MainActivity(finishAcivity)で例外発生", e, true);
            InstaxUtil.logException(logTag, e);
        } catch (Error er) {
            InstaxUtil.logMessage(logTag, "MainActivity(finishAcivity)で例外発生", er, true);
            InstaxUtil.logException(logTag, er);
        }

    }

	/**
	 * Handles all UI messages such as button clicks,
	 * printer setup, server communication, camera actions,
	 * navigation changes, clock updates, and cleanup events.
	 * 
	 * @param msg
	 *            Message from system event queue
	 * @return always false
	 */

	@Override
	public boolean handleMessage(Message msg) {
		// Every code posted to handler arrives here on the main thread, so each case may touch
		// views and dialogs. Returning false lets the Handler's own handleMessage run as well,
		// which does nothing for a plain Handler.
		InstaxUtil.logDebug(logTag, "受信メッセージ : " + String.valueOf(msg.what));
        try {
            switch (msg.what) {
                // 101 resumes an interrupted print by reopening the preview with resume set;
                // FLAG_ACTIVITY_CLEAR_TOP reuses a preview already in the task instead of stacking
                // a new one.
                case 101: {
                    Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("resume", true);
                    startActivity(intent);
                    InstaxUtil.logDebug(logTag, "onItemClick (Libraryから選択)");
                    InstaxUtil.logDebug(logTag, "中断印刷データ再印刷");
                    break;
                }
                // 102 forgets the saved external access point, so loadExternalSsid returns null
                // and later menu taps go straight to their message. It then replays the operation
                // for mode: camera 114, real time template 128 with arg1 1, gallery 116, reprint
                // 118, hash tag print 132, share 133, My Template 134, settings 1100; any other
                // mode posts nothing.
                case 102: {
                    Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_Library");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(getString(StringResources.shared_preference_external_ap_key));
                    editor.remove(getString(StringResources.shared_preference_external_ap_password_key));
                    editor.remove(getString(StringResources.shared_preference_external_ap_security_key));
                    editor.remove(getString(StringResources.shared_preference_external_ap_id_key));
                    editor.remove(getString(StringResources.shared_preference_external_ap_info_key));
                    editor.commit();
                    Message m = Message.obtain();
                    if (mode == ScreenId.CAMERA.value) {
                        m.what = 114;
                    } else if (mode == ScreenId.RTT.value) {
                        m.what = 128;
                        m.arg1 = 1;
                    } else if (mode == ScreenId.GALLERY.value) {
                        m.what = 116;
                    } else if (mode == ScreenId.REPRINT.value) {
                        m.what = 118;
                    } else if (mode == ScreenId.HASH_TAG_PRINT.value) {
                        m.what = 132;
                    } else if (mode == ScreenId.SHARE.value) {
                        m.what = 133;
                    } else if (mode == ScreenId.MY_TEMPLATE.value) {
                        m.what = 134;
                    } else if (mode == ScreenId.SETTING.value) {
                        m.what = 1100;
                    } else {
                        m.what = -1;
                    }
                    if (m.what != -1) {
                        handler.sendMessage(m);
                    }
                    break;
                }
                // 118 opens the reprint list and 119 performs the plain exit that keeps the
                // process.
                case 118:
                    openReprintList(msg.what);
                    break;
                case 119:
                    dismissAllAndExit(false);
                    break;
                // 122 opens printer model selection flagged as first launch; its result arrives in
                // onActivityResult as request 125.
                case 122: {
                    Intent intent = new Intent(getApplicationContext(),
                            SettingSelectPrinterModelActivity.class);
                    intent.putExtra("firstLaunchKey", true);
                    startActivityForResult(intent, 125);
                    break;
                }
                // On the first pass, with the launch flag unset, an explanation is shown and
                // permissions are requested only after the user confirms; the flag is stored right
                // away, so later start-ups request missing permissions directly.
                case 123:
                    if (prefs.getString(getResources().getString(StringResources.path_file_launch_key),
                            null) == null) {
                        AlertDialog alert = new AlertDialog.Builder(this)
                                .setMessage(
                                        getResources().getString(StringResources.dialog_retry_permmsion))
                                .setPositiveButton(
                                        getResources().getString(StringResources.dialog_yes_btn_string),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int sumthin) {
                                                dialog.dismiss();
                                                requestMissingPermissions();
                                            }
                                        }).create();
                        alert.show();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getResources()
                                        .getString(StringResources.path_file_launch_key),
                                "launched");
                        editor.commit();
                    } else {
                        requestMissingPermissions();
                    }
                    break;
                // 607 cancels a printer connection in progress; 603 further down cancels printer
                // detection in the same way.
                case 607:
                    InstaxUtil.logDebug(logTag, "Instax接続キャンセル");
                    WifiControl2.getInstance().cancelConnect();
                    if (this.processingDialog.isShowing()) {
                        this.processingDialog.dismiss();
                    }
                    break;
                // 608 follows a successful printer connection: the dialog shows the connection
                // attempt and the settings menu opens one second later through 1100.
                case 608: {
                    InstaxUtil.logDebug(logTag, "Instax接続完了");
                    printerDialog.showConnectAttempt();
                    Message settingMessage = Message.obtain();
                    settingMessage.what = 1100;
                    handler.sendMessageDelayed(settingMessage, 1000);

                    // Wait until the connected SSID can be read, asking again every 100 ms from
                    // the handler instead of spinning on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentSsid = WifiControl2.getInstance().getCurrentSsid();
                            if (currentSsid == null) {
                                handler.postDelayed(this, 100L);
                                return;
                            }

                            // Once read, the SSID is recorded with INVALID_NETWORK_ID if it is
                            // new; 602 treats these keys as printers connected before and connects
                            // to them without asking.
                            if (!knownNetworkPrefs.contains(currentSsid)) {
                                SharedPreferences.Editor editor = knownNetworkPrefs.edit();
                                editor.putInt(currentSsid, WifiConfiguration.INVALID_NETWORK_ID);
                                editor.commit();
                            }
                        }
                    });
                    break;
                }
                // 1105 is the network check for the SNS logout entries; arg1 1 is the first try
                // and 2 the replay from 1102/1103. An exception here leads to the error dialog
                // 1106 through the catch at the end.
                case 1105:
                    ensureNetworkConnected(msg.arg1);
                    break;
                // 1106 reports that the Wi-Fi state could not be changed; the dialog cannot be
                // cancelled, so only its button closes it, and its key listener never consumes a
                // key.
                case 1106: {
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(hostActivity)
                            .setMessage(getResources().getString(StringResources.wifi_state_change_error_text))
                            .setPositiveButton(getResources().getString(StringResources.dialog_yes_btn_string), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int sumthin) {
                                    dialog.dismiss();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                                        return false;
                                    }
                                    return false;
                                }
                            }).setCancelable(false).create();
                    alertDialog.show();
                    break;
                }
                // 107 shows the share menu and needs mounted external storage. Items 0 to 2 set
                // mode to the Facebook, Instagram or Weibo screen and post 108, 109 or 110 with
                // arg1 1; item 3 opens the logout sub-menu.
                case 107: {
                    if (!InstaxUtil.isExternalStorageMounted()) {
                        errorNotifier.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                        InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
                        return false;
                    }

                    LayoutInflater inflater = (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout = (LinearLayout) inflater.inflate(ResourceIdsG.webview, null,
                            false);

                    ListView list = (ListView) layout.findViewById(ResourceIdsE.web_view);
                    list.setDivider(getResources().getDrawable(ResourceGroupC.dialog_list_item_selector));
                    list.setDividerHeight(2);
                    final ArrayList<String> items = new ArrayList<String>();
                    items.add(getResources().getString(StringResources.sns_list_twitter_facebook));
                    items.add(getResources().getString(StringResources.sns_list_instagram));
                    items.add(getResources().getString(StringResources.sns_list_weibo));
                    items.add(getResources().getString(StringResources.sns_list_logout));
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getApplicationContext(), android.R.layout.simple_list_item_1, items) {
                        // simple_list_item_1 produces a TextView, so the cast holds; each entry is
                        // centered and drawn in the dialog gray color.
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            TextView tv = (TextView) view;
                            tv.setGravity(Gravity.CENTER);
                            tv.setTextColor(MainActivity.this.getResources().getColor(ResourceGroupC.dialog_gray));
                            return view;
                        }
                    };
                    list.setAdapter(adapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView arg0, View arg1, int position,
                                                long arg3) {
                            // The progress dialog appears only if the share menu was still open,
                            // and PhotoLibrary is cleared before any choice is dispatched.
                            if (shareMenuDialog.isShowing()) {
                                shareMenuDialog.dismiss();
                                processingDialog.showProgress();
                            }

                            instaxClient = PhotoLibrary.getInstance();
                            instaxClient.clearAll();

                            Message m = Message.obtain();
                            if (position == 0) {
                                mode = ScreenId.FACEBOOK.value;
                                Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_FaceBook");
                                m.arg1 = 1;
                                m.what = 108;
                                handler.sendMessage(m);
                            } else if (position == 1) {
                                mode = ScreenId.INSTAGRAM.value;
                                Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_Instagram");
                                m.arg1 = 1;
                                m.what = 109;
                                handler.sendMessage(m);
                            } else if (position == 2) {
                                mode = ScreenId.WEIBO.value;
                                Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_Weibo");
                                m.arg1 = 1;
                                m.what = 110;
                                handler.sendMessage(m);
                            } else if (position == 3) {
                                // The logout sub-menu uses the same list layout; each entry sets a
                                // LOGOUT mode and posts 1105 with arg1 1, and 1102/1103 replay
                                // 1105 with arg1 2 for any of these modes.
                                Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_SNSLogout");

                                LayoutInflater inflater = (LayoutInflater) getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                                LinearLayout layout = (LinearLayout) inflater.inflate(ResourceIdsG.webview, null,
                                        false);

                                ListView list = (ListView) layout.findViewById(ResourceIdsE.web_view);
                                list.setDivider(getResources().getDrawable(ResourceGroupC.dialog_list_item_selector));
                                list.setDividerHeight(2);
                                final ArrayList<String> items = new ArrayList<String>();
                                items.add(getResources().getString(StringResources.logout_facebook));
                                items.add(getResources().getString(StringResources.logout_instagram));
                                items.add(getResources().getString(StringResources.logout_weibo));
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                        getApplicationContext(), android.R.layout.simple_list_item_1, items) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        TextView tv = (TextView) view;
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setTextColor(MainActivity.this.getResources().getColor(ResourceGroupC.dialog_gray));
                                        return view;
                                    }
                                };
                                list.setAdapter(adapter);
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView arg0, View arg1, int position,
                                                            long arg3) {
                                        processingDialog.showProgress();

                                        Message m = Message.obtain();
                                        if (position == 0) {
                                            // FB
                                            InstaxUtil
                                                    .logDebug(logTag, "FaceBookaからログアウト");
                                            Analytics.trackEvent(getApplicationContext(), "Menu",
                                                    "Menu_FacebookLogout");

                                            mode = ScreenId.LOGOUT_FACEBOOK.value;
                                            m.what = 1105;
                                            m.arg1 = 1;
                                            handler.sendMessage(m);
                                        } else if (position == 1) {
                                            // Instagram
                                            InstaxUtil
                                                    .logDebug(logTag, "Instagramからログアウト");
                                            Analytics.trackEvent(getApplicationContext(), "Menu",
                                                    "Menu_InstagramLogout");

                                            mode = ScreenId.LOGOUT_INSTAGRAM.value;
                                            m.what = 1105;
                                            m.arg1 = 1;
                                            handler.sendMessage(m);
                                        } else if (position == 2) {
                                            // Weibo
                                            InstaxUtil.logDebug(logTag, "Weiboからログアウト");
                                            Analytics.trackEvent(getApplicationContext(), "Menu", "Menu_WeiboLogout");

                                            mode = ScreenId.LOGOUT_WEIBO.value;
                                            m.what = 1105;
                                            m.arg1 = 1;
                                            handler.sendMessage(m);
                                        }
                                        if (snsLogoutDialog.isShowing()) {
                                            snsLogoutDialog.dismiss();
                                        }
                                    }
                                });

                                // The sub-dialog is created once with the layout inflated on that
                                // first call; later calls reuse it with that first layout, whose
                                // list and cancel listeners act through fields and behave the same
                                // as the newly built ones, while the key listener below is
                                // replaced each time.
                                if (snsLogoutDialog == null) {
                                    snsLogoutDialog = new Dialog(hostActivity);
                                    snsLogoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    snsLogoutDialog.setContentView(layout);
                                }
                                // Back on release, like the cancel button, closes the sub-menu and
                                // posts 107 to reopen the share menu.
                                snsLogoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            if ((event.getAction() == KeyEvent.ACTION_UP)) {
                                                dialog.dismiss();
                                                Message m = Message.obtain();
                                                m.what = 107;
                                                handler.sendMessage(m);
                                                return false;
                                            }
                                        }
                                        return false;
                                    }
                                });
                                Button cancel = (Button) layout.findViewById(ResourceIdsE.cancel);
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        snsLogoutDialog.dismiss();

                                        Message m = Message.obtain();
                                        m.what = 107;
                                        handler.sendMessage(m);
                                    }
                                });
                                snsLogoutDialog.show();
                                // The progress dialog from the share menu choice is dismissed once
                                // the sub-menu is up.
                                if (processingDialog.isShowing()) {
                                    processingDialog.dismiss();
                                }
                            }
                        }
                    });

                    Button cancel = (Button) layout.findViewById(ResourceIdsE.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareMenuDialog.dismiss();
                        }
                    });

                    // The share dialog also takes its layout only when first created; later calls
                    // show it with that first layout and its cancel button.
                    if (shareMenuDialog == null) {
                        shareMenuDialog = new Dialog(hostActivity);
                        shareMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        shareMenuDialog.setContentView(layout);
                    }
                    shareMenuDialog.show();
                    break;
                }
                // 109 and 110 open the Instagram or Weibo login once the network check passes;
                // when it fails, the check itself has started a reconnection or shown an error,
                // and the case ends here.
                case 109:
                    if (ensureNetworkConnected(msg.arg1) == false) return false;

                    if (this.processingDialog.isShowing()) {
                        this.processingDialog.dismiss();
                    }
                    startActivity(new Intent(getApplicationContext(), InstaLoginActivity.class));
                    break;
                case 110:
                    if (ensureNetworkConnected(msg.arg1) == false) return false;

                    if (this.processingDialog.isShowing()) {
                        this.processingDialog.dismiss();
                    }
                    startActivity(new Intent(getApplicationContext(), WeiboLoginActivity.class));
                    break;
                // 111 has two roles. Outside the real time template it only starts the location
                // and weather task for the top screen. For the real time template it checks
                // storage, Wi-Fi and location, shows progress, clears the cached device, printer
                // and clock date, and starts the task in real time template mode.
                case 111: {
                    if (mode != ScreenId.RTT.value) {
                        LocationWeatherTask locationWeatherTask = new LocationWeatherTask(hostActivity,
                                handler);
                        locationWeatherTask.setResultMode(ScreenId.TOP.value);
                        locationWeatherTask.execute(hostActivity);
                        break;
                    }

                    if (!InstaxUtil.isExternalStorageMounted()) {
                        errorNotifier.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                        InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
                        break;
                    }

                    if (ensureNetworkConnected(msg.arg1) == false) return false;

                    // With no location provider on, checkLocationEnabled has already shown its
                    // dialog; a successful settings change comes back through request 1512, which
                    // posts 111 again.
                    if (!checkLocationEnabled()) {
                        InstaxUtil.setLockedView(null);
                        return false;
                    }

                    if (this.mode == ScreenId.RTT.value) {
                        this.processingDialog.showProgress();
                    }

                    InstaxUtil.logDebug(logTag, "位置情報の取得開始");

                    InstaxUtil.setCurrentDevice(null);
                    InstaxUtil.setCurrentPrinter(null);
                    InstaxUtil.setClockDate(null);

                    LocationWeatherTask locationWeatherTask2 = new LocationWeatherTask(hostActivity, handler);
                    locationWeatherTask2.setResultMode(ScreenId.RTT.value);
                    locationWeatherTask2.execute(hostActivity);
                    break;
                }
                // 112 asks the NTP server from InstaxUtil for the time with a 30000 ms timeout;
                // the task gets this handler to post its result to.
                case 112: {
                    InstaxUtil.logDebug(logTag, "時刻の取得開始");
                    SntpTask sntp = new SntpTask(handler,
                            InstaxUtil.getNtpServer(getApplicationContext()), 30000);
                    sntp.execute();
                    break;
                }
                // 113 means fetching server information failed: the progress dialog closes and an
                // error dialog is shown.
                case 113:
                    if (processingDialog.isShowing()) {
                        processingDialog.dismiss();
                    }
                    errorNotifier
                            .showMessage(ErrorDialogManager.ErrorType.FAILED_GET_SERVER_INFOMATION);
                    break;
                // 114 opens a camera app that writes to a share URI built from the capture file
                // name and type; the result returns as request 100. A null URI means the save
                // folder could not be created, and a missing camera app gets its own error and
                // releases the UI lock.
                case 114:
                    if (!InstaxUtil.checkStoragePermission(this, handler)) {
                        return false;
                    }
                    try {
                        if (InstaxUtil.isExternalStorageMounted()) {
                            Uri shareUri = InstaxUtil.createShareUri(
                                    getApplicationContext(),
                                    getResources().getString(StringResources.capture_file_name),
                                    getResources().getString(StringResources.capture_file_type));

                            if (shareUri != null) {
                                Intent captureIntent = new Intent();
                                captureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                captureIntent
                                        .setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri);
                                startActivityForResult(captureIntent, 100);
                                InstaxUtil.logDebug(logTag, "カメラ起動");
                            } else {
                                errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CREATE_SAVED_FOLDER);
                                InstaxUtil.logDebug(logTag, "保存先ディレクトリの作成に失敗しました。");
                            }
                        } else {
                            errorNotifier.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                            InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
                        }
                    } catch (ActivityNotFoundException e) {
                        InstaxUtil.logDebug(logTag, "カメラアプリがインストールされていない、もしくは無効になっています。");
                        InstaxUtil.logException(logTag, e);
                        errorNotifier.showMessage(ErrorDialogManager.ErrorType.NOT_INSTALL_AVALABLE_APP_ERROR);
                        InstaxUtil.setLockedView(null);
                    } catch (Exception e) {
                        InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)で例外発生", e, true);
                        InstaxUtil.logException(logTag, e);
                    } catch (Error e1) {
                        InstaxUtil.logException(logTag, e1);
                        InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)でエラー発生", e1, true);
                    }
                    break;
                // 115 carries a Date in msg.obj; it is stored as the clock date and, if mode is
                // still the real time template, the camera opens with request 104 so the result
                // reaches the realtime branch of onActivityResult.
                case 115:
                    try {
                        if (this.processingDialog.isShowing()) {
                            this.processingDialog.dismiss();
                        }

                        Date date = (Date) msg.obj;
                        InstaxUtil.setClockDate(date);

                        if (mode == ScreenId.RTT.value) {
                            Uri rttUri = InstaxUtil.createShareUri(getApplicationContext(),
                                    getResources().getString(StringResources.capture_file_name),
                                    getResources().getString(StringResources.capture_file_type));
                            if (rttUri != null) {
                                Intent captureIntentRtt = new Intent();
                                captureIntentRtt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                captureIntentRtt.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                captureIntentRtt.putExtra(MediaStore.EXTRA_OUTPUT, rttUri);
                                startActivityForResult(captureIntentRtt, 104);
                                InstaxUtil.logDebug(logTag, "カメラ起動");
                            } else {
                                errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CREATE_SAVED_FOLDER);
                                InstaxUtil.logDebug(logTag, "保存先ディレクトリの作成に失敗しました。");
                            }
                        }
                    } catch (ActivityNotFoundException e) {
                        InstaxUtil.logDebug(logTag, "カメラアプリがインストールされていない、もしくは無効になっています。");
                        InstaxUtil.logException(logTag, e);
                        errorNotifier.showMessage(ErrorDialogManager.ErrorType.ERROR_REALTIMETEMPLATE_NO_APP);
                        InstaxUtil.setLockedView(null);
                    } catch (Exception e) {
                        InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)で例外発生", e, true);
                        InstaxUtil.logException(logTag, e);
                    } catch (Error e1) {
                        InstaxUtil.logException(logTag, e1);
                        InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)でエラー発生", e1, true);
                    }
                    break;
                // 116 opens the photo album in gallery mode after the storage read check.
                case 116: {
                    if (!InstaxUtil.checkStoragePermissionOnly(this, handler)) {
                        return false;
                    }
                    Intent intent = new Intent(getApplicationContext(), PhotoAlbumActivity.class);
                    intent.putExtra(modeExtraKey, ScreenId.GALLERY.value);
                    startActivity(intent);
                    InstaxUtil.logDebug(logTag, "onItemClick (Libraryから選択)");
                    InstaxUtil.logDebug(logTag, "一覧表示");
                    break;
                }
                // Expects showPrinterDialog to have created printerDialog, as do 602, 608 and 630
                // to 633.
                case 500:
                    InstaxUtil.logDebug(logTag, "ダイアログ非表示");

                    if (this.printerDialog.isShowing()) {
                        this.printerDialog.dismiss();
                    }

                    if (this.processingDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        this.processingDialog.dismiss();
                    }
                    break;
                // 1110 to 1112 all open this app's page in the system settings, where permissions
                // can be granted by hand.
                case 1110:
                case 1111:
                case 1112: {
                    Intent appIntent = new Intent();
                    appIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri appUri = Uri.parse("package:" + getPackageName());
                    appIntent.setData(appUri);
                    startActivity(appIntent);
                    break;
                }
                case 1115:
                    dismissAllAndExit(true);
                    break;
                // 128 starts the real time template: after the permission check, the first use
                // shows a notice and stores the launch flag, and the notice's button or any key
                // then continues with 111 or the printer dialog. Later uses post 111 with arg1 1
                // at once.
                case 128:
                    if (!InstaxUtil.checkAllPermissions(this, handler)) {
                        return false;
                    }
                    if (isFirstLaunch()) {
                        showRetryAlertDialog();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getResources()
                                        .getString(StringResources.rtt_launch_key),
                                "launched");
                        editor.commit();
                        return false;
                    } else {
                        Message intentMessage = Message.obtain();
                        intentMessage.arg1 = 1;
                        intentMessage.what = 111;
                        handler.sendMessage(intentMessage);
                    }
                    break;
                // 129 draws today's date in yyyy/MM/dd form and remembers it in shownDate, which
                // each 130 tick compares against.
                case 129: {
                    String[] dateDispStrings = { new SimpleDateFormat("yyyy/MM/dd")
                            .format(new Date(System.currentTimeMillis())), null };
                    FontFitWithWidthTextView dt = (FontFitWithWidthTextView) this
                            .findViewById(ResourceIdsE.datew);
                    dt.setDispStrings(dateDispStrings);
                    dt.fitTextToWidth();
                    shownDate = dateDispStrings[0];
                    break;
                }
                // 130 is the clock tick: it redraws the time fitted to the label width and, while
                // resumed, schedules the next tick 1000 ms later; once resumed is false no tick is
                // queued and the loop ends.
                case 130: {
                    String[] timeDispStrings = new String[2];
                    // 24-hour format.
                    timeDispStrings[0] = new SimpleDateFormat("HH:mm:ss").format(new Date(System
                            .currentTimeMillis()));
                    timeDispStrings[1] = null;
                    FontFitWithWidthTextView tt = (FontFitWithWidthTextView) this
                            .findViewById(ResourceIdsE.timew);
                    tt.setDispStrings(timeDispStrings);
                    tt.fitTextToWidth();

                    if (resumed) {
                        // The date label is refreshed whenever the current date differs from the
                        // one it shows, so the first tick after midnight shows the new day. Any
                        // other tick leaves the date alone.
                        if (!new SimpleDateFormat("yyyy/MM/dd").format(new Date(System
                                .currentTimeMillis())).equals(shownDate)) {
                            Message m = Message.obtain();
                            m.what = 129;
                            handler.sendMessage(m);
                        }
                        Message m = Message.obtain();
                        m.what = 130;
                        handler.sendMessageDelayed(m, 1000);
                    }
                    break;
                }
                // 131 shows the printer connection text passed as a String array in msg.obj; a
                // null obj leaves the label unchanged.
                case 131:
                    if (msg.obj != null) {
                        FontFitWithWidthTextView typoOneline = (FontFitWithWidthTextView) this
                                .findViewById(ResourceIdsE.PrinterConnected);
                        String[] typoOnelineDisp = (String[]) msg.obj;
                        typoOneline.setDispStrings(typoOnelineDisp);
                        typoOneline.fitTextToWidth();
                    }
                    break;
                // 132 shows the hash tag print menu; 133 opens the list in share mode after the
                // storage read check.
                case 132:
                    showHashTagPrintMenu();
                    break;
                case 133:
                    if (!InstaxUtil.checkStoragePermissionOnly(this, handler)) {
                        return false;
                    }
                    openReprintList(msg.what);
                    break;
                // 134 opens My Template only when the saved model name equals the
                // PRINTER_MODEL_SP3 name; any other model ends the case, matching the button that
                // updateMyTemplateButton disables.
                case 134: {
                    String modelName = prefs.getString(getResources().getString(StringResources.capture_settings_key), null);

                    if (!InstaxUtil.PrinterModel.PRINTER_MODEL_SP3.getModelName().equals(modelName)) {
                        // SP-1/2接続時は対応していない
                        return false;
                    }
                    startActivity(new Intent(getApplicationContext(), MyTemplatePreviewActivity.class));
                    break;
                }
                // 135 runs one fade cycle of the logo template; the animation posts 135 again when
                // it ends.
                case 135:
                    animateSplashImage();
                    break;
                case 601:
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧取得スレッド開始");
                    break;
                // 602 receives the found access points. A single one that is already a key in
                // knownNetworkPrefs is connected at once, a single unknown one asks for
                // confirmation, and zero or several go to the list; one SSID recorded earlier by
                // 608 therefore skips the prompt.
                case 602: {
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧表示");
                    final ArrayList<String> accessPointList = (ArrayList<String>) msg.obj;
                    if (accessPointList.size() == 1) {
                        int count = 0;
                        Map<String, ?> list = knownNetworkPrefs.getAll();
                        if ((list != null) && (list.size() != 0)) {
                            for (Map.Entry<String, ?> entry : list.entrySet()) {
                                if (entry.getKey().equals(accessPointList.get(0))) {
                                    count = 1;
                                }
                                InstaxUtil.logDebug(logTag, "登録済みアクセスポイント : " + entry.getKey());
                            }
                        }

                        if (count != 0) {
                            // 接続したことがある
                            InstaxUtil.logDebug(logTag, "接続したことがあるAPに接続 : " + accessPointList.get(0));
                            printerDialog.connectToAccessPoint(accessPointList.get(0));
                        } else {
                            // 接続したことがない
                            InstaxUtil.logDebug(logTag, "アクセスポイントを1件のみ検出");
                            printerDialog.showConnectConfirm(accessPointList.get(0));
                        }
                    } else {
                        printerDialog.showAccessPointList(accessPointList);
                    }
                    break;
                }
                case 603:
                    InstaxUtil.logDebug(logTag, "Instax検出キャンセル");
                    WifiControl2.getInstance().cancelDetect();
                    if (this.processingDialog.isShowing()) {
                        this.processingDialog.dismiss();
                    }
                    break;
                // 630 and 632 show a printer search timeout, 631 and 633 a connection timeout,
                // both in the printer dialog.
                case 630:
                case 632:
                    printerDialog.showPrinterSearchTimeout();
                    printerDialog.show();
                    break;
                case 631:
                case 633:
                    printerDialog.showConnectTimeout();
                    printerDialog.show();
                    break;
                // 1100 opens the settings menu; it is also posted one second after a printer
                // connection in 608 and replayed by 102.
                case 1100: {
                    Intent intent = new Intent(getApplicationContext(),
                            SettingMenuActivity.class);
                    startActivity(intent);
                    break;
                }
                case 1101:
                    InstaxUtil.logDebug(logTag, "ダイアログ非表示");
                    if (processingDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        processingDialog.dismiss();
                    }
                    break;
                // 1102/1103 with arg1 1 end the app: the view tree is released, a garbage
                // collection is requested and the process is killed. Otherwise the operation in
                // mode is replayed with arg1 2 under a progress dialog: 111, 108, 109 or 110 for
                // the real time template and SNS screens, 1105 for the three logouts; other modes
                // replay nothing.
                case 1102:
                case 1103: {
                    if (msg.arg1 == 1) {
                        InstaxUtil.logDebug(logTag, "アクティビティを終了");
                        InstaxUtil.recycleView(findViewById(ResourceIdsE.core_root_layout));
                        System.gc();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        return false;
                    }
                    if (!processingDialog.isShowing()) {
                        processingDialog.showProgress();
                    }
                    Message m = Message.obtain();
                    if (mode == ScreenId.RTT.value) {
                        m.arg1 = 2;
                        m.what = 111;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.FACEBOOK.value) {
                        m.arg1 = 2;
                        m.what = 108;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.INSTAGRAM.value) {
                        m.arg1 = 2;
                        m.what = 109;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.WEIBO.value) {
                        m.arg1 = 2;
                        m.what = 110;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.LOGOUT_FACEBOOK.value) {
                        m.arg1 = 2;
                        m.what = 1105;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.LOGOUT_INSTAGRAM.value) {
                        m.arg1 = 2;
                        m.what = 1105;
                        handler.sendMessage(m);
                    } else if (mode == ScreenId.LOGOUT_WEIBO.value) {
                        m.arg1 = 2;
                        m.what = 1105;
                        handler.sendMessage(m);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "メッセージ受信時に例外発生", e, true);
            if (msg.what == 1105) {
                Message m = Message.obtain();
                m.what = 1106;
                handler.sendMessage(m);
            }
        }
        return false;

    }

    // Enables the My Template button only for the SP-3 printer.
    private void updateMyTemplateButton() {
        // The button stays disabled for any model other than PRINTER_MODEL_SP3; onResume calls
        // this so a model chosen in settings takes effect on return.
        findViewById(ResourceIdsE.my_template_image).setEnabled(PrinterSettings.isPrinterModelSp3(getApplicationContext()));
    }

    // Lays out the logo block and the template image shown in it.
    private void layoutMenuViews() {
        // The logo block is 60 percent of the width and 90 percent of a 44 percent share of the
        // usable height, with 5 percent of that share above it; with 1080 by 1713.6 usable it is
        // 648 by 678 with a top margin of 37.
        double screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        double screenHeight = ((double)this.getResources().getDisplayMetrics().heightPixels - getSystemBarsVerticalInset());
        double availableHeight = screenHeight - 0.07 * screenHeight - InstaxUtil.getStatusBarHeight(this);
        double logoWidth = screenWidth * 0.6;
        double logoAreaHeight = availableHeight * 0.44;
        double logoHeight = 0.9 * logoAreaHeight;

        RelativeLayout menuButtonBlock2 = (RelativeLayout) this.findViewById(ResourceIdsE.logo);
        ViewGroup.MarginLayoutParams params2 = new RelativeLayout.LayoutParams(
                (int) Math.floor(logoWidth), (int) Math.floor(logoHeight));
        params2.setMargins(0, (int) Math.floor(logoAreaHeight * 0.05), 0, 0);
        menuButtonBlock2.setLayoutParams(params2);

        ImageView mainTopImage2 = (ImageView) this.findViewById(ResourceIdsE.logo_image2);
        mainTopImage2.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                PrinterSettings.isPrinterModelSp3(getApplicationContext()) ? ResourceGroupD.main_logo_sp3 : ResourceGroupD.main_logo));

        // The template image is 69 percent of the logo height, square for the SP3 model and 3:4
        // otherwise, centered horizontally and 11.5 percent down. Its view is then enlarged by
        // 1/16 and shifted up and left by 1/32, so it grows equally on every side; a height of
        // 468.2 becomes 497 and moves up by about 14.6.
        double imageHeight = 0.69 * logoHeight;
        double imageWidth;
        if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
            imageWidth = imageHeight;
        } else {
            imageWidth = 0.75 * imageHeight;
        }
        double topMargin = logoHeight * 0.115;
        double leftMargin = (logoWidth - imageWidth) * 0.5;

        ImageView logoBlock2 = (ImageView) this.findViewById(ResourceIdsE.logo_image);
        ViewGroup.MarginLayoutParams shiftLayoutParams2 = new RelativeLayout.LayoutParams((int) Math.floor(imageWidth * 1.0625),
                (int) Math.floor(1.0625 * imageHeight));
        shiftLayoutParams2.setMargins((int) Math.floor(leftMargin - imageWidth * 0.03125),
                (int) Math.floor(topMargin - imageHeight * 0.03125), 0, 0);
        logoBlock2.setLayoutParams(shiftLayoutParams2);
    }

    // Returns the saved external access point, or null when none is saved.
    private String loadExternalSsid() {
        // An empty stored string counts as none; menu taps and the first-use notice open the
        // printer dialog only when this returns non-null.
        String externalSsid = prefs.getString(getString(StringResources.shared_preference_external_ap_key), "");
        if (!externalSsid.equals("")) {
            return externalSsid;
        }
        return null;
    }

    // Checks the Wi-Fi state before network use; returns false when the
    // operation has to stop or wait for a reconnection.
    private boolean ensureNetworkConnected(int mode) {
        if (!WifiControl2.getInstance().isWifiSettingChanged()) {
            // Still on the saved external network: every screen, the real time template too,
            // continues (1102/1103 replay the operation here once that network is back).
            return true;
        }

        // The Wi-Fi setting has changed here, and if WifiControl.enableWifi returns false the
        // check still passes. Otherwise the parameter, which is the message's arg1 and not the
        // screen field of the same name, decides: 1 reconnects to the saved external network or
        // disconnects when none is saved (id Integer.MIN_VALUE) and returns false to wait for a
        // replay; any other value closes the progress dialog, shows the network error and releases
        // the UI lock.
        if (WifiControl.enableWifi(hostActivity.getApplicationContext())) {
            if (mode == 1) {
                if (WifiControl2.getInstance().getExternalNetworkId() != Integer.MIN_VALUE) {
                    InstaxUtil.logDebug(logTag, "外部ネットワークに接続を行う");
                    WifiControl.connectExternalNetwork(hostActivity, handler, false);
                } else {
                    InstaxUtil.logDebug(logTag, "接続済みのネットワークを切断する");
                    WifiControl.disconnectWifi(hostActivity);
                }
                return false;
            }
            if (this.processingDialog.isShowing()) {
                this.processingDialog.dismiss();
            }
            errorNotifier.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
            InstaxUtil.setLockedView(null);
            return false;
        }
        return true;
    }

    // True until the real time template notice has been shown once.
    private boolean isFirstLaunch() {
        // The flag is written by 128 when the notice is shown, so this is true only before the
        // real time template is first used.
        String launchFlag = prefs.getString(getResources().getString(StringResources.rtt_launch_key), null);
        return (launchFlag == null);
    }

    // Asks the user to turn on location services.
    private void requestLocationSettings() {
        // Checks the settings needed for a request with a 100 ms interval; only failure is
        // handled. A resolvable failure opens the system prompt to change location settings, whose
        // result reaches onActivityResult as 1512; other failures and errors starting the prompt
        // are only logged.
        LocationRequest locationRequest = new LocationRequest.Builder(100L).build();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ResolvableApiException) {
                            try {
                                Log.d("LocationSettings", "requestDeviceLocationSettings onFailure: task");
                                ((ResolvableApiException)e).startResolutionForResult(MainActivity.this, 1512);
                            } catch (Exception e2) {
                                Log.d("LocationSettings", "requestDeviceLocationSettings onFailure: task "
                                        + e2.getMessage());
                            }
                        }
                    }
                });
    }

    // Returns true when a location provider is enabled; otherwise offers the location settings.
    private boolean checkLocationEnabled() {

        try {
            // Either the GPS or the network provider being on is enough. When both are off the
            // dialog offers the settings prompt and false returns at once so the caller stops; an
            // exception also returns false.
            LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            // GPS位置情報が有効化どうかの判断する
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d("LocationSettings", "checkGpsSettings isGPSProviderEnabled: " + isGPSEnabled
                    + " isNetworkProviderEnabled: " + isNetworkEnabled);

            if (!isGPSEnabled && !isNetworkEnabled) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(StringResources.serect_lederlog_message))
                        .setPositiveButton(getResources().getString(StringResources.dialog_yes_btn_string), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestLocationSettings();
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();

                return false;
            } else {
                return true;
            }
        } catch (Exception | Error e) {
            InstaxUtil.logMessage(logTag, "MainActivity(onActivityResult)で例外発生",
                    e, true);
            InstaxUtil.logException(logTag, e);
        }
        return false;
    }

    // Requests the storage, camera and location permissions not granted yet.
    private void requestMissingPermissions() {
        // From API level 33 on, READ_MEDIA_IMAGES replaces the storage write permission, and both
        // location permissions are requested together. If nothing is missing no request is made,
        // so onRequestPermissionsResult does not run and does not post 111.
        ArrayList<String> permissionList = new ArrayList();

        if (!InstaxUtil.hasStoragePermission(this)) {
            if (Build.VERSION.SDK_INT >= 33) {
                permissionList.add("android.permission.READ_MEDIA_IMAGES");
            } else {
                permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }

        if (!InstaxUtil.hasExtraPermission(this)) {
            permissionList.add("android.permission.CAMERA");
        }

        if (!InstaxUtil.hasLocationPermission(this)) {
            permissionList.add("android.permission.ACCESS_FINE_LOCATION");
            permissionList.add("android.permission.ACCESS_COARSE_LOCATION");
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[])permissionList.toArray(new String[0]), permissionRequestCode);
        }
    }

    /**
     * Persists the log mode flag, 1 for on and 0 for off, under modePrefKey in the general
     * preferences with a synchronous commit; failures are logged only.
     */
    private void saveModePref(int mode) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(modePrefKey, mode);
            editor.commit();
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "MainActivity(onActivityResult)で例外発生",
                    e, true);
            InstaxUtil.logException(logTag, e);
        } catch (Error e1) {
            InstaxUtil.logMessage(logTag, "MainActivity(onActivityResult)で例外発生",
                    e1, true);
            InstaxUtil.logException(logTag, e1);
        }
    }

    // Shows the log overlay in log mode and opens the log view when it is touched.
    private void setupPreviewTouchListener() {
        // The overlay starts visible only if log mode is already on. Touches act only in log mode:
        // InstaxUtil.onExclusiveTouch returning true consumes the event, otherwise the log dialog
        // is created on first use or refreshed and shown at the bottom. Returning false leaves the
        // event to other handlers.
        logOverlay = findViewById(ResourceIdsE.hidden_button_layout);
        if (InstaxUtil.isDebugEnabled()) {
            logOverlay.setVisibility(View.VISIBLE);
        }

        logOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (InstaxUtil.isDebugEnabled()) {
                    if (InstaxUtil.onExclusiveTouch(v, event)) {
                        return true;
                    }

                    if (previewController == null) {
                        previewController = new LogViewDialog(hostActivity);
                        previewController.setupViews();
                    } else {
                        previewController.refreshLog();
                    }
                    previewController.showAtBottom();
                }
                return false;
            }
        });


    }

    // Places the icon and label of the secondary menu button.
    private void layoutSecondaryButton(int topViewIdRes, int bottomViewIdRes, double ratio, double panelRatio) {
        // Same geometry as layoutMenuButton, but the icon sits at 95 percent of the leftover
        // height and the label spans 80 percent of the panel with 10 percent margins. For 0.49 and
        // 0.6 with 1713.6 usable height and a 137 pixel icon: 1713.6 × 0.49 - 137 - 47.95 =
        // 654.71, top margin 621, label 518 wide on a 648 pixel panel.
        double leftMenuWidthSaved = this.getResources().getDisplayMetrics().widthPixels;
        double leftMenuHeightSaved = ((double)this.getResources().getDisplayMetrics().heightPixels - getSystemBarsVerticalInset());
        double leftMenuHeightAdj = leftMenuHeightSaved - leftMenuHeightSaved * 0.07;
        leftMenuHeightAdj -=  InstaxUtil.getStatusBarHeight(this);
        double menuWidth = leftMenuWidthSaved * panelRatio;
        double menuHeight = leftMenuHeightAdj * 0.08;

        int iconWidth = (int)Math.floor(menuHeight);
        int iconHeight = (int)Math.floor(menuHeight);
        int leftMargin = (int)Math.floor((menuWidth - iconWidth) * 0.5);

        double textHeight = 0.35 * iconHeight;
        double btnAreaHeight = leftMenuHeightAdj * ratio - iconHeight - textHeight;
        btnAreaHeight = btnAreaHeight * 0.95;
        double topMargin = btnAreaHeight;

        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        btnLayoutParams.leftMargin = leftMargin;
        btnLayoutParams.topMargin = (int)Math.floor(topMargin);

        this.findViewById(topViewIdRes).setLayoutParams(btnLayoutParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams((int)Math.floor(menuWidth * 0.8), (int)Math.floor(textHeight));
        textParams.topMargin = (int)Math.floor(topMargin + iconHeight);
        textParams.leftMargin = (int)Math.floor(menuWidth * 0.1);
        textParams.rightMargin = (int)Math.floor(menuWidth * 0.1);

        this.findViewById(bottomViewIdRes).setLayoutParams(textParams);
    }

    /**
     * Resource booleans choose the texts: printer_is_saved picks the saving label over the double
     * templates label, and printer_is_reprinted picks the second reprint label.
     */
    private void setButtonLabels() {
        boolean isSaved = this.getResources().getBoolean(ResourceGroupB.printer_is_saved);
        String buttunName = "";
        if( !isSaved ) {
            buttunName = this.getResources().getString(StringResources.str_double_templates);
        }else {
            buttunName = this.getResources().getString(StringResources.str_saving);
        }
        TextView dt2 = (TextView) this.findViewById(ResourceIdsE.double_templates_text);
        dt2.setText(buttunName);

        boolean isReprinted = this.getResources().getBoolean(ResourceGroupB.printer_is_reprinted);
        if( !isReprinted ) {
            buttunName = this.getResources().getString(StringResources.str_reprint_en);
        }else{
            buttunName = this.getResources().getString(StringResources.str_reprint_en2);
        }
        TextView dt3 = (TextView) this.findViewById(ResourceIdsE.reprint_text);
        dt3.setText(buttunName);
    }

    // Binds the touch listener to all menu buttons.
    private void setMenuTouchListeners() {
        // One listener instance serves all seven buttons and tells them apart by view id.
        MenuTouchListener touchListener = new MenuTouchListener();
        ((ImageButton) this.findViewById(ResourceIdsE.camera_image)).setOnTouchListener(touchListener);
        ((ImageButton) this.findViewById(ResourceIdsE.rtt_image)).setOnTouchListener(touchListener);
        ((ImageButton) this.findViewById(ResourceIdsE.gallery_image)).setOnTouchListener(touchListener);
        ((ImageButton) this.findViewById(ResourceIdsE.share_image)).setOnTouchListener(touchListener);
        ((ImageButton) this.findViewById(ResourceIdsE.my_template_image)).setOnTouchListener(touchListener);
        ((Button) this.findViewById(ResourceIdsE.reprint_image)).setOnTouchListener(touchListener);
        ((Button) this.findViewById(ResourceIdsE.setting_image)).setOnTouchListener(touchListener);
    }

    // Shows the hash tag print menu.
    private void showHashTagPrintMenu() {
        // The first item reads as the signed-in or the guest hash tag print label depending on
        // whether an Instagram access token is stored, and the second removes the account;
        // selections go to MenuItemClickListener.
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(ResourceIdsG.webview, null,
                false);

        ListView list = (ListView) layout.findViewById(ResourceIdsE.web_view);
        list.setDivider(getResources().getDrawable(ResourceGroupC.dialog_list_item_selector));
        list.setDividerHeight(2);
        final ArrayList<String> items = new ArrayList<String>();
        if (new InstaSession(this).getAccessToken() != null) {
            items.add(getResources().getString(StringResources.hashtag_print_str));
            items.add(getResources().getString(StringResources.logout_instagram));
        } else {
            items.add(getResources().getString(StringResources.hashtag_print_guest_str));
            items.add(getResources().getString(StringResources.logout_instagram));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getApplicationContext(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(MainActivity.this.getResources().getColor(ResourceGroupC.dialog_gray));
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new MenuItemClickListener());

        Button cancel = (Button) layout.findViewById(ResourceIdsE.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuDialog.dismiss();
            }
        });

        // Unlike the share menu, the content is replaced on every call, so the newly built list
        // and cancel button are the ones shown. Touches outside do not cancel it; the back key on
        // release dismisses it.
        if (menuDialog == null) {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(layout);
            menuDialog.setCancelable(false);
        } else {
            menuDialog.setContentView(layout);
        }
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        menuDialog.show();
    }

    // Shows the printer connection dialog.
    private void showPrinterDialog() {
        // A new dialog is built for each call and kept in printerDialog, which the printer
        // connection messages (500, 602, 608, 630-633) use.
        printerDialog = new InstaxControlDialog(hostActivity);
        printerDialog.buildViews(handler);
        printerDialog.showPrintRestart();
        printerDialog.show();
    }

    // Opens the reprint list, or the share list for the share button.
    private void openReprintList(int what) {
        // Needs mounted external storage. 133 opens the list in share mode and any other code, 118
        // here, in reprint mode; FLAG_ACTIVITY_CLEAR_TOP brings back a list already in the task
        // instead of stacking another.
        if (InstaxUtil.isExternalStorageMounted()) {
            Intent intent = new Intent(getApplicationContext(), ReprintListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (what != 133) {
                InstaxUtil.logDebug(logTag, "onItemClick (再プリント)");
                intent.putExtra(modeExtraKey, ScreenId.REPRINT.value);
            } else {
                InstaxUtil.logDebug(logTag, "onItemClick (Share)");
                intent.putExtra(modeExtraKey, ScreenId.SHARE.value);
            }
            startActivity(intent);
            InstaxUtil.logDebug(logTag, "一覧表示");
            return;
        }
        InstaxUtil.logDebug(logTag, "/mnt/sdcard配下が利用可能な状態になっていません。");
        errorNotifier.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
    }

    // Fades a random template in and out inside the logo; repeats while resumed.
    private void animateSplashImage() {
        // Returns without posting anything when paused, which ends the loop until onResume or a
        // focus gain posts 135 again.
        if (!resumed) {
            return;
        }
        ImageView view = (ImageView) findViewById(ResourceIdsE.logo_image);
        // A random template is decoded at the view's current size; with no templates, a built-in
        // image for the printer model is shown.
        if (templates != null && templates.photos.size() != 0) {
            int index = new Random().nextInt(templates.photos.size());
            view.setImageBitmap(InstaxUtil.loadSampledBitmap(((Photo) templates.photos.get(index)).path,
                    view.getWidth(), view.getHeight(), true));
        } else if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
            view.setImageBitmap(BitmapFactory.decodeResource(getResources(), ResourceGroupD.main_template_sp3));
        } else {
            view.setImageBitmap(BitmapFactory.decodeResource(getResources(), ResourceGroupD.main_template));
        }
        // An AlphaAnimation from 0 to 1 repeated once in reverse fades in and then out; with the
        // default 3500 ms one cycle lasts 7000 ms, after which onAnimationEnd posts 135 for the
        // next image.
        int duration = prefs.getInt(getResources().getString(StringResources.image_animation_duration_key), 3500);
        Animation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(duration);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Message m = Message.obtain();
                m.what = 135;
                handler.sendMessage(m);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
        view.startAnimation(animation);
    }

    /**
     * Acts on touch release only. It sets mode, logs an analytics event and, unless an external
     * access point is saved, posts the button's message; with one saved it opens the printer
     * dialog and posts nothing. An unknown id posts -1, which the default branch ignores, and
     * returning false leaves the button's own press handling in place.
     */
    private final class MenuTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(final View view, final MotionEvent motionevent) {

            int id = view.getId();
            if (motionevent.getAction() == MotionEvent.ACTION_UP) {
                String externalAp = loadExternalSsid();

                String page = "Menu";
                String modeName;
                int what;
                if (id == ResourceIdsE.rtt_image) {
                    mode = ScreenId.RTT.value;
                    modeName = "Menu_RealTimeTemplate";
                    what = 128;
                } else if (id == ResourceIdsE.camera_image) {
                    mode = ScreenId.CAMERA.value;
                    modeName = "Menu_Camera";
                    what = 114;
                } else if (id == ResourceIdsE.gallery_image) {
                    mode = ScreenId.GALLERY.value;
                    modeName = "Menu_Library";
                    what = 116;
                } else if (id == ResourceIdsE.share_image) {
                    mode = ScreenId.SHARE.value;
                    modeName = "Menu_Share";
                    what = 133;
                } else if (id == ResourceIdsE.my_template_image) {
                    mode = ScreenId.MY_TEMPLATE.value;
                    modeName = "Menu_MyTemplate";
                    what = 134;
                } else if (id == ResourceIdsE.reprint_image) {
                    mode = ScreenId.REPRINT.value;
                    modeName = "Menu_Reprint";
                    what = 118;
                } else if (id == ResourceIdsE.setting_image) {
                    mode = ScreenId.SETTING.value;
                    modeName = "Menu_Setting";
                    what = 1100;
                } else {
                    page = null;
                    what = -1;
                    modeName = null;
                }

                Analytics.trackEvent(getApplicationContext(), page, modeName);

                if (externalAp != null) {
                    showPrinterDialog();
                } else {
                    Message m = Message.obtain();
                    m.what = what;
                    handler.sendMessage(m);
                }
            }

            return false;
        }
    }

    // Notice shown before the first use of the real time template.
    private void showRetryAlertDialog() {
        // Both the button and any key continue the same way: with no external access point saved,
        // 111 with arg1 1 starts the real time template, otherwise the printer dialog opens.
        AlertDialog alert = new AlertDialog.Builder(hostActivity)
                .setMessage(getResources().getString(StringResources.rtt_launch_message))
                .setPositiveButton(getResources().getString(StringResources.dialog_yes_btn_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int sumthin) {
                                if (loadExternalSsid() == null) {
                                    Message m = Message.obtain();
                                    m.arg1 = 1;
                                    m.what = 111;
                                    handler.sendMessage(m);
                                } else {
                                    showPrinterDialog();
                                }
                                dialog.dismiss();
                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (loadExternalSsid() == null) {
                            Message m = Message.obtain();
                            m.arg1 = 1;
                            m.what = 111;
                            handler.sendMessage(m);
                        } else {
                            showPrinterDialog();
                        }
                        dialog.dismiss();
                        return false;
                    }
                }).create();
        alert.show();
    }

    // Handles the hash tag print menu: opens hash tag printing or removes the Instagram account.
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Position 0 opens hash tag printing. Position 1 with a stored token runs SnsLogoutTask
         * against the account deletion address with the token as a query parameter and the
         * Instagram log category, then clears the session as soon as execute returns; without a
         * token 1106 is shown.
         */
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {

            if (menuDialog.isShowing()) {
                menuDialog.dismiss();
            }
            if (i == 0) {
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), HashTagPrintActivity.class);
                MainActivity.this.startActivity(intent);
            } else if (i == 1) {
                InstaSession session = new InstaSession(MainActivity.this);
                String accessToken = session.getAccessToken();
                if (accessToken != null) {
                    String targetUrl = MainActivity.this.getResources().getString(StringResources.server_address_deluser)
                                       + "?" + "access_token=" + accessToken;
                    String logCategory = InstaxUtil.shareAppNames[1];
                    String[] params = {targetUrl, logCategory};

                    new SnsLogoutTask(handler, InstaxUtil.PhotoGroup.GROUP_INSTAGRAM).execute(params);

                    session.clearSession();
                } else {
                    Message m = Message.obtain();
                    m.what = 1106;
                    handler.sendMessage(m);
                }
            }
        }
    }

    /**
     * Logs an uncaught exception and passes it on to the handler that was default when this
     * reporter was built, so the platform's usual crash handling still runs; a failure while doing
     * so is only logged.
     */
    private class CrashReporter implements Thread.UncaughtExceptionHandler {
        private String tag;
        private Thread.UncaughtExceptionHandler defaultHandler;
        public CrashReporter() {
            this.tag = "InstaxUncaughtExceptionHandler";
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                InstaxUtil.logMessage(this.tag, "処理されない例外を受信", throwable, true);
                this.defaultHandler.uncaughtException(thread, throwable);
            } catch (Exception e) {
                InstaxUtil.logException(tag, e);
            }
        }
    }

	/**
	 * The parameters are scale factors, not sizes, and the larger one is passed to
	 * InstaxUtil.scaleBitmap; factors 1.2 for width and 0.9 for height give 1.2.
	 */
	public Bitmap scaleBitmapToFit(Bitmap photoBitmap, float imageWidth,
			float imageHeight) {
		float scaleSize = imageWidth;
		if (imageWidth < imageHeight) {
			scaleSize = imageHeight;
		}
		Bitmap miniBitmap =InstaxUtil.scaleBitmap(photoBitmap, scaleSize);
		return miniBitmap;
	}

}
