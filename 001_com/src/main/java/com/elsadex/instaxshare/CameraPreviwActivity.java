/*
 * Shows the photo just taken and lets the user either retake it or use it. onCreate reads the base
 * image Uri, the photo path, the realtime flag and a preview index from the Intent. Both buttons
 * and the photo check post message codes to handleMessage, which does all the work in order.
 * Retaking stores the current Uri in preferences, launches the system camera, and on cancel
 * restores that Uri and sets needsReset so onRestart closes the screen. Using the photo either
 * moves the file and opens PreviewActivity directly, or, in realtime mode, starts an SntpTask and
 * waits for case 113 (failure) or 115 (a Date in msg.obj) before it checks a time limit.
 */
package com.elsadex.instaxshare;

import app.model.SntpTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.elsadex.instaxshare.preview.PreviewActivity;

import java.io.File;
import java.util.Date;

import app.editor.InstaxUtil;
import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import ui.ViewIds;
import ui.IntegerResources;
import ui.LayoutResources;
import app.ui.StringResources;
import analytics.Analytics;

/**
 *  カメラプレビューActivityクラス
 */
public class CameraPreviwActivity extends BaseActivity implements
        Callback {

    // 自社リソースファイル

    private String prefsName;
    private String prefKey;
    private String extraKeyName;

    /**
     * Set only when the camera returns without RESULT_OK; onRestart then closes this screen
     * instead of showing it again.
     */
    private boolean needsReset = false;
    /**
     * Chooses the analytics event names, camera request code 104 over 100, and the SNTP time check
     * instead of the direct file move when the photo is used.
     */
    private boolean realtime = false;

    /**
     * Base image Uri, saved under prefKey before leaving or retaking. Case 201 replaces it with
     * the new capture Uri, and a camera cancel restores it from preferences.
     */
    private Uri imageUri;

    /**
     * Forwarded unchanged to PreviewActivity; it becomes 99 when the Intent has no extra under
     * extraKeyName.
     */
    private int previewIndex;

    private ImageView previewView;

    /**
     * Path of the captured photo file, read by checkPicture and createBitmap and passed on to
     * PreviewActivity.
     */
    private String dataPath;

    private SharedPreferences prefs;

    private Handler handler;

    ErrorDialogManager errorNotifier;

    private Activity activity;

    private ProgressDialog2 progressDialog;
    private LogViewDialog touchOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* Removes title bar */
        InstaxUtil.logDebug("CameraPreView", "onCreate");
        // Must come before setContentView; Android throws if a window feature is requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(LayoutResources.camera_preview);

        prefKey = getResources().getString(StringResources.pref_key_image_uri);
        prefsName = getResources().getString(StringResources.pref_name);
        extraKeyName = getResources().getString(StringResources.extra_key);

        activity = this;

        prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // CameraAcitivity で呼び出し時に作成されたベース画像 Uri を取得する。
        imageUri = getIntent().getData();

        dataPath = getIntent().getStringExtra("CameraDataPath");

        previewView = (ImageView) findViewById(ViewIds.preview_image);

        // Bound to the main looper, so every message posted below, including the 200 queued by
        // checkPicture, is handled by handleMessage after onCreate returns.
        handler = new Handler(this);

        progressDialog = new ProgressDialog2(activity);

        // Clears InstaxUtil's locked-view state before the buttons below start using
        // onExclusiveTouch. The same reset is repeated before every finish() in this class.
        InstaxUtil.setLockedView(null);
        // 写真の確認
        checkPicture(dataPath);

        Intent intent = getIntent();

        // リアルタイム 引数 TRUEの場合
        if (intent.getBooleanExtra("realtime", false)) {
            realtime = true;
        }

        // 99 is the fallback when the caller sent no index.
        previewIndex = intent.getIntExtra(extraKeyName, 99);

        errorNotifier = new ErrorDialogManager(activity, handler);

        Button retryBtn = (Button)findViewById(ViewIds.reshoot_button);
        retryBtn.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View view, MotionEvent event) {
                // The action runs only when onExclusiveTouch reports the view as not locked.
                // Returning false leaves the event to the button's normal handling.
                boolean isLocked = InstaxUtil.onExclusiveTouch(view, event);
                if (!isLocked) {
                    InstaxUtil.logDebug("CameraPreView", "再撮影ボタン");
                    if(realtime == true) {
                        Analytics.logEvent(getApplicationContext(), "RealTimeCameraPreview", "RealTimeCameraPreview_Reshoot");
                    } else {
                        Analytics.logEvent(getApplicationContext(), "CameraPreview", "CameraPreview_Reshoot");
                    }
                    Message msg = Message.obtain();
                    msg.what = 201;
                    // The camera launch itself happens in case 201 of handleMessage.
                    handler.sendMessage(msg);
                }
                return false;
            }

        });

        Button useBtn = (Button) findViewById(ViewIds.use_button);
        useBtn.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean isLocked = InstaxUtil.onExclusiveTouch(view, event);
                if (!isLocked) {

                    InstaxUtil.logDebug("CameraPreView", "使用するボタン");

                    if(realtime == true) {
                        Analytics.logEvent(getApplicationContext(), "RealTimeCameraPreview", "RealTimeCameraPreview_Used");

                        // The dialog stays up until case 113 or 115 dismisses it.
                        progressDialog.showProgress();

                        // 時刻の取得開始メッセージを
                        // ハンドラに送信する。

                        Message msg = Message.obtain();
                        msg.what = 112;
                        handler.sendMessage(msg);
                    } else {
                        Analytics.logEvent(getApplicationContext(), "CameraPreview", "CameraPreview_Used");

                        // A null return means the file could not be moved; the error dialog is
                        // shown and the screen stays open.
                        String copiedPath = InstaxUtil.moveFileToCamera(
                                getApplicationContext(), dataPath);
                        if (copiedPath == null) {
                            // ファイルデータのコピーができなかった
                            errorNotifier
                                    .showMessage(ErrorDialogManager.ErrorType.FAILED_FILE_MOVE);
                            return false;
                        }
                        Intent i = new Intent(getApplicationContext(),
                                PreviewActivity.class);
                        // Unlike the realtime path, this passes the moved copy's path rather than
                        // dataPath.
                        i.putExtra(extraKeyName, previewIndex);
                        i.putExtra("CameraDataPath", copiedPath);

                        startActivity(i);

                        // Stores the current base Uri under prefKey before this screen finishes.
                        Editor editor = prefs.edit();
                        editor.putString(prefKey, imageUri.toString());
                        editor.commit();

                        // Releases the layout's and the preview's images and drops the preview
                        // reference before finish(), so the bitmap is not kept by a closing
                        // activity.
                        InstaxUtil.recycleView(findViewById(ViewIds.root_layout));
                        InstaxUtil
                                .recycleImageView(previewView);
                        previewView = null;

                        InstaxUtil.setLockedView(null);
                        System.gc();

                        finish();
                    }

                }
                return false;
            }

        });

        if (InstaxUtil.isDebugEnabled()) {
            View touchView = findViewById(ViewIds.debug_log_button);
            if(touchView.getVisibility() == View.GONE) {
                touchView.setVisibility(View.VISIBLE);
            }

            touchView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    InstaxUtil.logDebug("CameraPreView",
                            "MOTION_EVENT : " + event.getAction());

                    boolean isLocked = InstaxUtil.onExclusiveTouch(v, event);
                    if (!isLocked) {

                        // The log dialog is built once and reused; later touches only refresh its
                        // contents before showing it.
                        if (touchOverlay == null) {

                            touchOverlay =

                                    new LogViewDialog(activity);
                            touchOverlay.setupViews();
                        }
                        else {
                            touchOverlay.refreshLog();
                        }
                        touchOverlay.showAtBottom();
                        return false;
                    }
                    // While locked, the event is consumed so the view does nothing with it.
                    return true;
                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        InstaxUtil.logDebug("CameraPreView", "onActivityResult");

        // 100 and 104 are the request codes case 201 uses for a normal and a realtime camera
        // launch. Any other code is ignored.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                InstaxUtil.logDebug("CameraPreView", "カメラ撮影正常終了");
                // カメラ正常終了
                // 写真の確認
                checkPicture(dataPath);
            } else {
                // カメラキャンセル
                InstaxUtil.logDebug("CameraPreView", "カメラ撮影キャンセル");

                // A cancel restores the Uri saved in case 201 and removes the key, so the old
                // value is not picked up later.
                imageUri = Uri.parse(prefs.getString(prefKey, ""));
                prefs.edit().remove(prefKey).commit();

                needsReset = true;

                // Case 201 hid the preview when the camera started, so it is shown again here.
                previewView.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == 104) {

            // 104 is used only when realtime was set, so the flag is set again to keep the
            // realtime flow.
            realtime = true;

            if (resultCode == Activity.RESULT_OK) {
                InstaxUtil.logDebug("CameraPreView", "カメラ撮影正常終了");
                // カメラ正常終了
                // 写真の確認
                checkPicture(dataPath);
            } else {
                // カメラキャンセル
                InstaxUtil.logDebug("CameraPreView", "カメラ撮影キャンセル");

                imageUri = Uri.parse(prefs.getString(prefKey, ""));
                prefs.edit().remove(prefKey).commit();

                needsReset = true;

                previewView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InstaxUtil.logDebug("CameraPreView",  "onStart");
        Analytics.logScreen(getApplicationContext(), "CameraPreview");
    }

    @Override
    protected void onRestart() {
        InstaxUtil.logDebug("CameraPreView",  "onRestart");
        super.onRestart();
        // Set by a camera cancel, so returning from the camera in that case frees the views and
        // closes this screen.
        if (needsReset) {
            InstaxUtil.recycleView(findViewById(ViewIds.root_layout));
            InstaxUtil.setLockedView(null);
            System.gc();
            finish();
        }
    }

    /**
     * 戻る操作で画面を終了する。
     */
    @Override
    public void finishScreen() {
        if(realtime == true) {
            Analytics.logEvent(getApplicationContext(), "RealTimeCameraPreview", "RealTimeCameraPreview_Back");
        } else {
            Analytics.logEvent(getApplicationContext(), "CameraPreview", "CameraPreview_Back");
        }
        // An error dialog that is still showing is dismissed before finish().
        if (errorNotifier != null && errorNotifier.isDialogShowing()) {
            errorNotifier.dismissDialog(true);
        }
        finish();
    }

    /**
     * メッセージ受信
     */
    @Override
    public boolean handleMessage(Message msg) {

        InstaxUtil.logDebug("CameraPreView", "イベント受信 : " + msg.what);

        // Every case returns false, so Handler also runs its own handleMessage after this. Codes:
        // 112 starts the time request, 113 and 115 are its results, 200 draws the preview, 201
        // retakes, and 1101 returns to the main screen.
        switch (msg.what) {
            case 112: {
                InstaxUtil.logDebug("CameraPreView", "時刻の取得開始");

                // サーバー時刻の取得
                SntpTask sntp = new SntpTask(
                        handler,
                        InstaxUtil.getNtpServer(getApplicationContext()),
                        30000
                );
                sntp.execute();
            }
            break;
            case 113: {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                errorNotifier.showMessage(
                        ErrorDialogManager.ErrorType.FAILED_GET_SERVER_INFOMATION);
            }

            break;
            case 115: {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Both values come from Date.getTime(), so the difference is in milliseconds. Only
                // a server time ahead of the clock can exceed the limit. For example, with a limit
                // of 60000, a clock of 1,000,000 and a server time of 1,070,000, the difference is
                // 70,000 and the error is shown. A server time behind the clock gives a negative
                // difference and always passes.
                long current = InstaxUtil.getClockDate().getTime();
                long server = ((Date)msg.obj).getTime();

                if(getResources().getInteger(IntegerResources.realtime_use_limit) < server - current) {
                    errorNotifier.showMessage(ErrorDialogManager.ErrorType.ERROR_REALTIME_USE_LIMIT);
                    return false;
                } else {
                    // Passes the original dataPath together with realtime=true; this path does not
                    // move the file.
                    Intent i = new Intent(getApplicationContext(), PreviewActivity.class);
                    i.putExtra(extraKeyName, previewIndex);
                    i.putExtra("realtime", true);
                    i.putExtra("CameraDataPath", dataPath);
                    startActivity(i);

                    Editor editor = prefs.edit();
                    editor.putString(prefKey, imageUri.toString());
                    editor.commit();

                    InstaxUtil.recycleView(findViewById(ViewIds.root_layout));
                    InstaxUtil.recycleImageView(previewView);
                    previewView = null;

                    InstaxUtil.setLockedView(null);
                    System.gc();

                    finish();
                }
            }
            break;

            case 200:

                // createBitmap returns null on failure, which leaves the view with no image.
                previewView.setImageBitmap(createBitmap());
                previewView.setVisibility(View.VISIBLE);
                System.gc();

                break;
            case 201:
                // カメラ起動

                // 現在のベース画像 Uri を保存する。
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(prefKey, imageUri.toString());
                editor.commit();

                if (InstaxUtil.isExternalStorageMounted()) {
                    // A null result means the save location could not be prepared; the error
                    // dialog covers that case and the case where external storage is not mounted.
                    Uri imageUri2 = InstaxUtil.createShareUri(
                                    getApplicationContext(),
                                    getResources().getString(StringResources.camera_dir_name),
                                    getResources().getString(StringResources.camera_file_name));
                    if (imageUri2 != null) {
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri2);
                        // Grants the camera app read access to the output Uri it writes the photo
                        // to.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if(realtime) {
                            startActivityForResult(intent, 104);
                        } else {
                            startActivityForResult(intent, 100);
                        }

                        InstaxUtil.logDebug("CameraPreView", "カメラ起動");

                        // ベース画像を変更する。
                        imageUri = imageUri2;
                        previewView.setVisibility(View.INVISIBLE);

                    } else {
                        // エラーダイアログ
                        errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CREATE_SAVED_FOLDER);
                        InstaxUtil.logDebug("CameraPreView", "保存先ディレクトリの作成に失敗しました。");
                    }
                } else {
                    // エラーダイアログ
                    errorNotifier.showMessage(ErrorDialogManager.ErrorType.FAILED_CREATE_SAVED_FOLDER);
                    InstaxUtil.logDebug("CameraPreView", "保存先ディレクトリの作成に失敗しました。");
                }

            break;
            case 1101:

                // Frees this screen and finishes it, then opens MainActivity with CLEAR_TOP. When
                // a base Uri exists, it also adds a two-flag extra.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                InstaxUtil.recycleView(findViewById(ViewIds.root_layout));
                InstaxUtil.recycleImageView(previewView);
                previewView = null;

                InstaxUtil.setLockedView(null);
                System.gc();

                finish();

                // Uri が存在しない場合、メイン画面を表示する。
                if (imageUri == null) {
                    Intent i = new Intent(getApplicationContext(),
                            MainActivity.class);
                    i.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }

                // Uri が存在する場合、フラグを付けてメイン画面を表示する。
                else {
                    Intent intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(getResources().getString(StringResources.extra_main_flags), new boolean[] {false,true});
                    startActivity(intent);
                }

            break;
        }

        return false;
    }

    /**
     *  プレビュー表示するBitmapを作成する。
     *
     * @return Bitmap
     */
    private Bitmap createBitmap() {

        Bitmap ret = null;

        try {

            InstaxUtil.logDebug("CameraPreView", "カメラプレビュー Bitmap　の作成 開始");

            InstaxUtil.logDebug("CameraPreView", "filePath : " + dataPath);

            // 縦横サイズを取得する。
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            // The available height leaves out the vertical space taken by the system bars.
            int height = metrics.heightPixels
                    - getSystemBarsVerticalInset();

            int orientation = InstaxUtil.getExifRotation(dataPath);

            // A second load with the last argument set to true is tried only when the first
            // returns null.
            Bitmap correct = InstaxUtil.loadSampledBitmap(
                    dataPath, width, height, false);
            if(correct == null){
                correct = InstaxUtil.loadSampledBitmap(
                        dataPath, width, height, true);
            }

            // Only photos with a non-zero EXIF rotation go through resizeBitmap; the others keep
            // the loaded bitmap as is.
            if (orientation != 0) {
                ret = InstaxUtil.resizeBitmap(width, height, orientation,
                        correct);
            }
            else {
                ret = correct;
            }

            InstaxUtil.logDebug("CameraPreView", "カメラプレビュー Bitmap　の作成 終了");

        } catch (Exception e) {
            InstaxUtil.logException("CameraPreView", e);
        }
        return ret;
    }

    /**
     * 写真のサイズチェックとサイズが0の写真はエラーダイアログ表示
     * @param filePath    : カメラの写真パス
     */
    private void checkPicture(String filePath) {
        File file = new File(filePath);
        // Only an existing file with non-zero length is drawn, through message 200. A missing or
        // empty file clears the preview and shows an error from a separate ErrorDialogManager that
        // has no handler.
        if (file.exists() && file.length() != 0) {
            Message msg = Message.obtain();
            msg.what = 200;
            handler.sendMessage(msg);
        } else {
            previewView.setImageDrawable(null);
            ErrorDialogManager error = new ErrorDialogManager(activity, null);
            error.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
        }
    }

}
