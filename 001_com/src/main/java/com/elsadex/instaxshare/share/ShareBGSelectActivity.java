/*
 * Shows a saved print image inside one or two template frames on a background of adjustable colour
 * and shape, and lets the user save or share the composed picture. Start-up reads a photo group
 * index from the intent, loads the image path through PhotoAlbumManager and builds the frame
 * views. At the first global layout it sizes the background and frames for the square, horizontal
 * or vertical shape. Touches, colour picks, camera and album results and network results all pass
 * through one Handler whose callback is this activity, so relayouts, image swaps and colour
 * changes run on the main thread. Preview and edit modes share backgroundColor, previewColor,
 * editBitmap and two flags, and back handling reads all of them.
 */
package com.elsadex.instaxshare.share;

import Component.ColorPickerView;
import Component.FontFitTextView;
import Component.TemplateSettings.TemplateGroup;
import Component.TemplateSettings.TemplateType;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.album.PhotoAlbumManager;
import analytics.Analytics;
import app.ui.BaseActivity;
import ui.ColorResources;
import ui.DrawableResources;
import ui.IdResources;
import ui.IdRes;
import ui.LayoutRes;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import app.editor.InstaxUtil;
import app.editor.NameCardTemplateUtil;
import app.editor.PrinterSettings;
import app.editor.TemplateFrameView;
import app.editor.WifiControl;
import app.editor.WifiControl2;

/**
 * Activity that is also its own Handler.Callback, so every message sent to handler lands in
 * handleMessage. That includes messages from the dialogs, WifiControl, the colour picker and
 * PhotoAlbumManager, which all receive the handler. Buttons use touch listeners rather than click
 * listeners, so a pressed look can be shown on ACTION_DOWN and the action run on ACTION_UP.
 */
@SuppressLint("ClickableViewAccessibility")
public class ShareBGSelectActivity extends BaseActivity implements Handler.Callback {
    // ログ出力用のTAG
    private String logTag = ShareBGSelectActivity.class.getName();
    // Widget座標リライト用
    private final int relayoutWhat = 1500;

    /**
     * Frame holding the first or only inserted image. setupPreviewViews creates it and adds it to
     * previewCanvas. layoutSingleTemplate or layoutPairTemplates sets its size and margins.
     */
    TemplateFrameView framePreview;
    // ペアテンプレートのプレビュー表示 - 差し込み画像2枚目用
    TemplateFrameView groupFramePreview;
    /**
     * Derived in initFromIntent from the image file name. It selects the pair or single layout and
     * the rotation applied to the inserted images.
     */
    TemplateType templateType;

    // レイアウトリスナー
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // 閲覧状態フラグ
    enum ShareMode {
        SHARE_MODE_PREVIEW,
        SHARE_MODE_EDIT
    }
    /**
     * PREVIEW at start and EDIT only after the edit button. It decides which menu is shown, which
     * screen name onStart logs, and what back and cancelEdit do.
     */
    private ShareMode shareMode;

    // 出力するカードの背景サイズ
    enum BackgroundType {
        BG_TYPE_SQUARE,
        BG_TYPE_HORIZONTAL_RECTANGLE,
        BG_TYPE_VERTICAL_RECTANGLE
    }
    /**
     * Shape applied last. The layout listener reads it at the first layout, so initFromIntent must
     * set it before setupPreviewViews registers that listener.
     */
    private ShareBGSelectActivity.BackgroundType bgType;

    // 確認ダイアログ
    private InstaxControlDialog progressDialog;
    // ハンドラー
    private Handler handler;
    /**
     * Given the handler in setupPreviewViews. Message 1117, which carries a
     * ColorPickerView.ColorTarget, is forwarded to updateBackgroundColor.
     */
    Component.ColorPickerView colorPicker;
    // エラーハンドラ
    private ErrorDialogManager errorHandler;

    // 選択した背景色保持用
    private int backgroundColor;
    /**
     * Colour committed by the done button. Edit mode starts from it, and cancelEdit restores it
     * when no bitmap was saved. backgroundColor is the working colour of an edit and drops back to
     * 0 when editing ends or a photo is picked.
     */
    private int previewColor;
    // Bitmap保持用
    private Bitmap editBitmap;

    // シェアするターゲットを保持
    private String shareTargetName;
    // 共有ダイアログ
    private Dialog shareDialog;
    // ダイアログ
    private Dialog secondaryDialog;

    // 画像選択用
    private int albumIndex;
    private int photoGroupIndex;
    /**
     * A value of -1 means no album has been chosen, and openPhotoAlbum then sends
     * ScreenId.SHARE.value. The album result updates it, and every switch into edit mode resets it
     * to -1.
     */
    private int albumSelection = -1;
    /**
     * A value of -1 means no grid position is passed to PhotoAlbumActivity. Otherwise the last
     * position returned by the album is sent back to it.
     */
    private int groupByDatePosition = -1;
    /**
     * Shared PhotoAlbumManager instance. Start-up removes its GROUP_SMART_PHONE source, entering
     * edit mode sets its source to null, and closeActivity resets it.
     */
    private PhotoAlbumManager photoRepository;

    // 画像のパス
    private String imagePath;

    // ネットワーク接続処理の種別（外部ネットワークへの接続を行う）
    private final int typeFirst = 1;

    // ネットワーク接続処理の種別（エラー表示）
    private final int typeSecond = 2;

    // Wait　ダイアログ
    private ProgressDialog2 waitDialog;

    // 編集を破棄するダイアログ表示状態フラグ
    boolean discardPromptShown = false;
    // 編集状態フラグ
    boolean edited = false;

    //*****************************************************************
    // END - define fields
    //*****************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.shareBgSelectActivity);

        // Runs before setupPreviewViews, which needs the handler, templateType, imagePath and
        // colorPicker that are set here.
        initFromIntent(getIntent());

        setupPreviewViews();
        setupTouchListeners();

        // WiFi制御クラスの初期化
        WifiControl.initWifiControl(ShareBGSelectActivity.this, handler);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // WiFi制御クラスの初期化
        WifiControl.initWifiControl(ShareBGSelectActivity.this, handler);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logs the screen name for the current mode. Coming back from the camera or the album
        // while in edit mode therefore logs ShareEdit again.
        if (shareMode == ShareMode.SHARE_MODE_PREVIEW)
            Analytics.logScreen(getApplicationContext(), "SharePreview");
        else if (shareMode == ShareMode.SHARE_MODE_EDIT)
            Analytics.logScreen(getApplicationContext(), "ShareEdit");
    }

    //*****************************************************************
    //  エラーハンドリング・メッセージ処理
    //*****************************************************************
    /**
     * Handler.Callbackによるメッセージ処理
     * */
    @Override
    public boolean handleMessage(Message msg) {

        // Every path ends in return false, which under Handler.Callback lets the Handler's own
        // handleMessage run as well. Message numbers not listed below are ignored here.
        switch (msg.what) {

            // Posted by both layout methods after they change frame layout params. It asks the
            // canvas for a new layout pass and redraws the frames, the second one only when a pair
            // template created it.
            case relayoutWhat:
                // 配置指定
                findViewById(IdResources.previewCanvas).requestLayout();
                framePreview.invalidate();
                if (groupFramePreview != null)
                    groupFramePreview.invalidate();
                break;

            case 500:
                // Message 500 only closes progressDialog.
                progressDialog.dismiss();
                break;

            case 506:
                // Message 506 closes the dialog and calls cancelEdit. In edit mode that rolls the
                // edit back; in preview mode it closes the activity.
                InstaxUtil.logDebug(logTag, "[EVENT_EDITINFO_DISCARD]");
                Analytics.logScreen(getApplicationContext(), "SharePreview");
                progressDialog.dismiss();
                cancelEdit();
                break;

            case 1117:
                // msg.obj must be a ColorPickerView.ColorTarget and arg1 the colour. arg2 goes
                // into the alpha parameter, which updateBackgroundColor ignores because it always
                // applies 255.
                this.updateBackgroundColor((ColorPickerView.ColorTarget) msg.obj, msg.arg1, msg.arg2);

                break;
            case 501: // 画像切り替え
                // obj may be a File or any object whose toString is a path. A null obj leaves the
                // shown image unchanged.
                if (msg.obj != null) {
                    String filePath;
                    if (msg.obj instanceof File)
                        filePath = ((File)msg.obj).getAbsolutePath();
                    else
                        filePath = msg.obj.toString();

                    // Bitmapファイル読み込み
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InstaxUtil.decodeFileSafe(filePath, options);

                    options.inJustDecodeBounds = false;
                    ImageView imgView = (ImageView) this.findViewById(IdResources.backgroundImage);
                    // The photo is rotated by its Exif angle and fitted to the current width and
                    // height of backgroundImage. This replaces any colour-only look with the
                    // picked photo.
                    imgView.setImageBitmap(InstaxUtil.resizeBitmap(imgView.getWidth(), imgView.getHeight(),
                            InstaxUtil.getExifRotation(filePath),
                            InstaxUtil.decodeFile(filePath)));
                }

                break;
            case 1102:
            case 1103:
                // Both numbers resume a share for shareTargetName, so the share menu must already
                // have set it. For the six known targets the share is retried with typeSecond, so
                // a second network failure shows an error rather than starting another connection
                // attempt. Any other name goes to showNotAvailableDialog.
                if (shareTargetName.equals(getResources().getString(StringResources.shareTargetFacebook)) || shareTargetName.equals(getResources().getString(StringResources.shareTargetTwitter)) || shareTargetName.equals(getResources().getString(StringResources.shareTargetWeibo))
                        || shareTargetName.equals(getResources().getString(StringResources.shareTargetDropbox)) || shareTargetName.equals(getResources().getString(StringResources.shareTargetGooglePhotos)) || shareTargetName.equals(getResources().getString(StringResources.shareTargetFlickr))) {
                    shareToSnsApp(typeSecond);
                } else {
                    showNotAvailableDialog(typeSecond);
                }
                break;

        }
        return false;
    }

    /*
    ・選択された共有先に応じて実行、ファイル保存・アプリ起動
     */
    private void shareToSnsApp(int typeCode) {
        // A false result ends the attempt here. The handler cases 1102 and 1103 re-enter with
        // typeSecond.
        if (!ensureNetworkAvailable(typeCode)) {
            return;
        }

        try {
            InstaxUtil.ShareTarget packageName = null;

            // The name is matched against the same localized strings the share menu lists. A name
            // that matches none leaves packageName null.
            if (shareTargetName.equals(getResources().getString(StringResources.shareTargetFacebook))) {
                packageName = InstaxUtil.ShareTarget.PACKAGE_NAME_FACEBOOK;

            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetTwitter))) {
                // Twitter and Flickr are looked up over several package variants. The first
                // variant with a share activity wins, and the result is null when none has one.
                packageName = findTwitterPackage();

            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetWeibo))) {
                packageName = InstaxUtil.ShareTarget.PACKAGE_NAME_WEIBO;

            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetDropbox))) {
                packageName = InstaxUtil.ShareTarget.PACKAGE_NAME_DROPBOX;

            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetGooglePhotos))) {
                packageName = InstaxUtil.ShareTarget.PACKAGE_NAME_GOOGLE_PHOTOS;

            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetFlickr))) {
                packageName = findFlickrPackage();
            }

            // shareToPackage throws ActivityNotFoundException when nothing can receive the share.
            // The catch below turns that into an error dialog for the chosen target.
            shareToPackage(packageName);
        } catch (ActivityNotFoundException e) {
            InstaxUtil.logMessage(logTag, "共有失敗（公式アプリ未インストール）", e, true);

            // Chooses the error dialog by the same name matching as above. A name that matches
            // none is only logged.
            if (shareTargetName.equals(getResources().getString(StringResources.shareTargetFacebook))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_FACEBOOK);
            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetTwitter))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_TWITTER);
            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetWeibo))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_WEIBO);
            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetDropbox))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_DROPBOX);
            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetGooglePhotos))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_GOOGLE_PHOTOS);
            } else if (shareTargetName.equals(getResources().getString(StringResources.shareTargetFlickr))) {
                // エラーポップアップ表示
                errorHandler.showMessage(ErrorDialogManager.ErrorType.ERROR_UPLOAD_FRICKR);
            }
        }
    }

    // Wi-Fi接続不正時にエラーを表示、それ以外はtrueを返す
    private boolean ensureNetworkAvailable(int typeCode) {
        // On every path, a wait dialog that is showing is closed first.
        if (waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // Returns true when sharing may go ahead now. If bindToConnectedNetwork returns false, the
        // result is true. If it returns true and enableWifi returns false, the result is also
        // true. If both return true, the result is false, after starting a network change
        // (typeFirst) or showing NETWORK_NOT_ENABLE_ERROR (typeSecond).
        if (!WifiControl2.getInstance().bindToConnectedNetwork((ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            return true;
        }

        boolean result = false;
        if (WifiControl.enableWifi(getApplicationContext())) {

            if (typeCode == typeFirst) {

                // Integer.MIN_VALUE means no external network id is stored. In that case the
                // current Wi-Fi connection is dropped instead of switching networks.
                if (WifiControl2.getInstance().getExternalNetworkId() != Integer.MIN_VALUE) {
                    InstaxUtil.logDebug(logTag, "外部ネットワークに接続を行う");

                    WifiControl.connectExternalNetwork(this, handler, false);
                } else {
                    InstaxUtil.logDebug(logTag, "接続済みのネットワークを切断する");

                    WifiControl.disconnectWifi(this);
                }
            } else {
                errorHandler.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                InstaxUtil.setLockedView(null);
            }
        } else {
            result = true;
        }
        return result;
    }

    // 選択されたアプリに応じてShareActivityをstart
    private void shareToPackage(InstaxUtil.ShareTarget packageName) {
        // Only the first matching activity is used. An empty list or a null first entry raises
        // ActivityNotFoundException, which shareToSnsApp reports.
        ArrayList<Map<InstaxUtil.ShareInfoKey, Object>> resolveInfos = InstaxUtil
                .findShareActivities(getApplicationContext(), packageName);

        if (resolveInfos.size() == 0) {
            throw new ActivityNotFoundException();
        }

        // 共有先のActivity情報
        Map<InstaxUtil.ShareInfoKey, Object> resolveInfo = resolveInfos.get(0);
        if (resolveInfo == null) {
            throw new ActivityNotFoundException();
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                (String) resolveInfo.get(InstaxUtil.ShareInfoKey.KEY_PACKAGE_NAME),
                (String) resolveInfo.get(InstaxUtil.ShareInfoKey.KEY_ACTIVITY_NAME)));
        intent.setAction(Intent.ACTION_SEND);
        // The composed image is written before any URI is built. If saving fails, the error is
        // shown, no activity starts and the share dialog stays open.
        String savedPath = saveEditedImageToFile();
        if (savedPath == null) {
            errorHandler.showMessage(ErrorDialogManager.ErrorType.FAILED_SAVE_PICTURE);
            return;
        }
        File file = new File(savedPath);
        Uri fileUri;
        // Below API 23 a plain file URI is sent. From API 23 a FileProvider content URI is used,
        // and read and write access is granted to the target package, since another app can only
        // open a content URI with such a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fileUri = Uri.fromFile(file);
        }else {
            fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.elsadex.instaxshare.fileprovider", file);
            grantUriPermission((String)resolveInfo.get(InstaxUtil.ShareInfoKey.KEY_PACKAGE_NAME), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The MIME type matches the JPEG written by saveEditedImageToFile.
        intent.setType("image/jpeg");

        startActivity(intent);

        // 共有ダイアログを消去
        if (shareDialog.isShowing()) {
            shareDialog.dismiss();
        }

        InstaxUtil.logDebug(logTag, "Share File : " + fileUri.toString());
    }

    //*****************************************************************
    //  リサイズ・切替
    //*****************************************************************

    // カメラプレビュー用Bitmapの作成
    private Bitmap createPreviewBitmap(String filePath) {
        // Returns null if any step throws. onActivityResult puts the result straight into the
        // ImageView.
        Bitmap result = null;

        try {
            InstaxUtil.logDebug(logTag, "カメラプレビュー Bitmap　の作成 開始");
            InstaxUtil.logDebug(logTag, "filePath : " + filePath);

            // ビットマップ拡大縮小処理（イメージサイズ計算）
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // The target size is the screen width and the screen height minus the system bars. For
            // example, a 1080 x 2340 screen with 150 px of bars asks for a bitmap sampled for 1080
            // x 2190.
            int width = dm.widthPixels;
            int height = dm.heightPixels - this.getSystemBarsVerticalInset();

            // イメージの回転角を取得
            int rotate = InstaxUtil.getExifRotation(filePath);
            // loadSampledBitmap is first tried with its last flag false. If that returns null, it
            // is tried once more with the flag true.
            Bitmap captureBitmap = null;

            // 画面サイズ基準でリサイズされたBitmapを取得する
            captureBitmap = InstaxUtil.loadSampledBitmap(filePath, width, height, false);
            // 取得できなかった場合は再取得する
            if (captureBitmap == null)
                captureBitmap = InstaxUtil.loadSampledBitmap(filePath, width, height, true);

            // resizeBitmap runs only for a non-zero Exif rotation. A photo with no rotation keeps
            // its sampled size.
            if (rotate != 0) {
                result = InstaxUtil.resizeBitmap(width, height, rotate, captureBitmap);
            } else {
                result = captureBitmap;
            }

            InstaxUtil.logDebug(logTag, "カメラプレビュー Bitmap　の作成 終了");
        } catch(Exception e) {
            InstaxUtil.logException(logTag, e);
        }
        return result;
    }

    //*****************************************************************
    // カメラ
    //*****************************************************************

    // プレビュー画面より、カメラ起動
    private void openCamera() {
        // Checks run in order: storage mounted, output URI created, camera started. Each failure
        // shows its own error dialog. Request code 100 is the code onActivityResult treats as a
        // camera result.
        try {
            if (InstaxUtil.isExternalStorageMounted()) {
                // 保存先を取得
                Uri mediaRecordVideoUrl = InstaxUtil.createShareUri(getApplicationContext(),
                        getResources().getString(StringResources.cameraFolder),
                        getResources().getString(StringResources.cameraFileName));

                if (mediaRecordVideoUrl != null) {
                    // Intent動作カメラ起動
                    Intent capture = new Intent();
                    // The camera writes to the EXTRA_OUTPUT URI. onActivityResult reads the result
                    // through InstaxUtil.getFilePath and not from the returned intent.
                    capture.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    capture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    capture.putExtra(MediaStore.EXTRA_OUTPUT, mediaRecordVideoUrl);
                    startActivityForResult(capture, 100);

                    InstaxUtil.logDebug(logTag, "カメラ起動");
                } else {
                    errorHandler.showMessage(ErrorDialogManager.ErrorType.FAILED_CREATE_SAVED_FOLDER);
                    InstaxUtil.logDebug(logTag, "保存先ディレクトリの作成に失敗しました。");
                }
            } else {
                // 画像保存先が使用できない場合、エラーをだすのみ
                errorHandler.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
            }
        } catch (ActivityNotFoundException e) {
            InstaxUtil.logDebug(logTag, "カメラアプリがインストールされていない、もしくは無効になっています。");
            InstaxUtil.logException(logTag, e);

            // ダイアログ表示
            errorHandler.showMessage(ErrorDialogManager.ErrorType.NOT_INSTALL_AVALABLE_APP_ERROR);
            InstaxUtil.setLockedView(null);

        } catch (Exception e) {
            // Other exceptions, and Errors such as OutOfMemoryError caught below, are only logged.
            // No dialog is shown and the screen stays as it was.
            InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)で例外発生", e, true);
            InstaxUtil.logException(logTag, e);
        } catch (Error e) {
            InstaxUtil.logException(logTag, e);
            InstaxUtil.logMessage(logTag, "MainActivity(カメラ起動)でエラー発生", e, true);
        }
    }

    //*****************************************************************
    // 写真アルバム
    //*****************************************************************
    private void openPhotoAlbum() {
        // onActivityResult matches request code ScreenId.SHARE.value. The album index sent is the
        // last one returned, or ScreenId.SHARE.value when none has been returned since edit mode
        // was entered.
        Intent intent = new Intent(getApplicationContext(), PhotoAlbumActivity.class);
        // PhotoAlbumList選択時index
        if (albumSelection >= 0) {
            intent.putExtra(getResources().getString(StringResources.extraAlbumIndex), albumSelection);
        } else {
            intent.putExtra(getResources().getString(StringResources.extraAlbumIndex), InstaxUtil.ScreenId.SHARE.value);
        }
        // GroupByDateGridView選択時index
        if (groupByDatePosition >= 0)
            intent.putExtra("GroupByDateGridPosition", groupByDatePosition);
        // This screen always sends 1 as selectedShareIndex.
        intent.putExtra("selectedShareIndex", 1);
        startActivityForResult(intent, InstaxUtil.ScreenId.SHARE.value);
    }

    //******************************************************************
    // ActivityResultDelegate
    //******************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result sets edited, so a later back press in edit mode asks for confirmation.
        if (resultCode == RESULT_OK) {
            edited = true;

            if (requestCode == 100) {
                ImageView imgView = (ImageView) this.findViewById(IdResources.backgroundImage);
                // InstaxUtil.getFilePath supplies the path the camera wrote to.
                imgView.setImageBitmap(this.createPreviewBitmap(InstaxUtil.getFilePath()));
                ((ImageButton) findViewById(IdResources.cameraButton)).setSelected(false); // 常時OFF状態にしておく
            } else if (requestCode == InstaxUtil.ScreenId.SHARE.value) {
                // data must be non-null for an OK album result. Missing extras fall back to
                // ScreenId.SHARE.value and -1.
                albumSelection = data.getIntExtra(getResources().getString(StringResources.extraAlbumIndex),
                        InstaxUtil.ScreenId.SHARE.value);

                groupByDatePosition = data.getIntExtra("GroupByDateGridPosition", -1);

                // A local variable; the photoGroupIndex field set at start does not change.
                int photoGroupIndex = data.getIntExtra(getApplicationContext().getResources().getString(StringResources.extraPhotoGroupIndex), -1);

                // SNS albums load the photo through PhotoAlbumManager, which is given this
                // handler. A local file is shown by posting message 501 with its path, so decoding
                // runs after this callback returns.
                if (InstaxUtil.isSnsScreen(albumSelection)) {
                    PhotoAlbumManager.getInstance().loadPhoto(getApplicationContext(), handler, photoGroupIndex, false);
                } else {
                    // ファイルパスから画像をセット
                    String filePath = data.getStringExtra(getResources().getString(StringResources.extraFilePath));

                    Message m = Message.obtain();
                    m.what = 501;
                    m.obj = filePath;
                    handler.sendMessage(m);
                }
                ((ImageButton) findViewById(IdResources.albumButton)).setSelected(false); // 常時OFF状態にしておく
            }
            // A picked photo replaces the colour, so the working colour is cleared. A later done
            // then commits 0 as previewColor.
            backgroundColor = 0;
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled pick only clears the selected look of the button that started it.
            if (requestCode == 100) {
                ((ImageButton) findViewById(IdResources.cameraButton)).setSelected(false); // 常時OFF状態にしておく
            } else if (requestCode == InstaxUtil.ScreenId.SHARE.value) {
                ((ImageButton) findViewById(IdResources.albumButton)).setSelected(false); // 常時OFF状態にしておく
            }
        }
    }

    //******************************************************************
    //
    //******************************************************************

    // 起動用の初期化
    private void initFromIntent(Intent intent) {
        // The colour table is loaded before NameCardTemplateUtil.getColorArgbWithAlpha is first
        // used in setupPreviewViews.
        NameCardTemplateUtil.loadColorTable(ShareBGSelectActivity.this);
        // Created before progressDialog, errorHandler and WifiControl, because all three take it.
        handler = new Handler(ShareBGSelectActivity.this);

        bgType = BackgroundType.BG_TYPE_SQUARE;
        shareMode = ShareMode.SHARE_MODE_PREVIEW;
        updateModeTitle(shareMode);

        // Repositoryの取得
        photoRepository = PhotoAlbumManager.getInstance();

        photoRepository.removeSource(InstaxUtil.PhotoGroup.GROUP_SMART_PHONE);

        // ダイアログ生成
        progressDialog = new InstaxControlDialog(this);
        progressDialog.buildViews(handler);

        colorPicker = (ColorPickerView) this.findViewById(IdResources.colorPicker);
        colorPicker.setBackgroundColor(getResources().getColor(ColorResources.colorPickerBackground));
        colorPicker.setSeekAlphaVisibility(View.GONE);
        colorPicker.setColorTextVisibility(View.GONE);

        // プログレスダイアログ
        waitDialog = new ProgressDialog2(this);

        errorHandler = new ErrorDialogManager(this, handler);

        // Intentから情報取得
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras, since the bundle is used without a null check. A
        // missing key reads as 0.
        albumIndex = bundle.getInt(getApplicationContext().getResources().getString(StringResources.extraAlbumIndex));
        photoGroupIndex = bundle.getInt(getResources().getString(StringResources.extraPhotoGroupIndex));

        backgroundColor = 0;
        previewColor = 0;
        editBitmap = null;

        // 差し込み画像のテンプレートタイプを取得
        imagePath = photoRepository.getPhotoNameFor(InstaxUtil.PhotoGroup.GROUP_REPRINT, photoGroupIndex);
        // The template type comes from the image path. The first of PAIR01, PAIR02 and PAIR03
        // whose name appears in the path wins; otherwise the type is STANDARD.
        if (imagePath.contains(TemplateType.TEMPLATE_PAIR01.toString()))
            templateType = TemplateType.TEMPLATE_PAIR01;
        else if (imagePath.contains(TemplateType.TEMPLATE_PAIR02.toString()))
            templateType = TemplateType.TEMPLATE_PAIR02;
        else if (imagePath.contains(TemplateType.TEMPLATE_PAIR03.toString()))
            templateType = TemplateType.TEMPLATE_PAIR03;
        else
            templateType = TemplateType.TEMPLATE_STANDARD;

        shareDialog =  null;
        secondaryDialog =  null;

        // Marks the square button so the display matches the SQUARE bgType set above.
        selectBackgroundButton(IdResources.squareButton);
    }

    private void setupTouchListeners() {

        // All buttons share one listener class that branches on the view id. A new button needs
        // both a line here and a branch in ButtonTouchListener.
        findViewById(IdResources.squareButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 正方形背景ボタン
        findViewById(IdResources.horizontalButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 横長背景ボタン
        findViewById(IdResources.verticalButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 縦長背景ボタン
        findViewById(IdResources.saveButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 保存ボタン
        findViewById(IdResources.shareButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 共有ボタン
        findViewById(IdResources.editButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 編集　ボタン
        findViewById(IdResources.backButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener()); // 戻る ボタン
        findViewById(IdResources.colorPickerButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener());
        findViewById(IdResources.cameraButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener());
        findViewById(IdResources.albumButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener());
        findViewById(IdResources.doneButton).setOnTouchListener(new ShareBGSelectActivity.ButtonTouchListener());
    }

    // タイトルの変更
    private void updateModeTitle(ShareBGSelectActivity.ShareMode shareMode) {

        int stringResourceId = shareMode == ShareMode.SHARE_MODE_EDIT ? StringResources.titleEdit : StringResources.titlePreview;
        String title = getString(stringResourceId);
        ((TextView) findViewById(IdResources.titleText)).setText(title);
    }

    private void setupPreviewViews() {
        // レイアウトリスナーを作成
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs at the first global layout of previewArea, when the canvas has real sizes. It
            // then removes itself, so it runs only once.
            @Override
            public void onGlobalLayout() {

                // 画像の背景サイズを調整する
                applyBackgroundType(bgType);

                // Removes the listener
                if (InstaxUtil.isLessThan(android.os.Build.VERSION_CODES.JELLY_BEAN, Build.VERSION.SDK_INT)) {
                    // isLessThan compares JELLY_BEAN with the running SDK level to choose between
                    // the newer removal call and the deprecated one.
                    removeLayoutListener(findViewById(IdResources.previewArea));
                } else {
                    removeLayoutListenerLegacy(findViewById(IdResources.previewArea));
                }
            }
        };

        LinearLayout canvas = (LinearLayout) findViewById(IdResources.previewArea);
        ViewTreeObserver vto = canvas.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);

        // プレビュー画像のフレームを作成
        framePreview = new TemplateFrameView(this);
        // fitWidth takes whatever PrinterSettings.isPrinterModelSp3 reports for this device.
        framePreview.fitWidth = PrinterSettings.isPrinterModelSp3(this);
        framePreview.templateType = this.templateType;

        // プレビュー画像のロード
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads bounds into options. The second decode reuses the same
        // options with inJustDecodeBounds cleared to load pixels. resizeBitmap then receives the
        // decoded width and height together with the template rotation.
        options.inJustDecodeBounds = true;
        InstaxUtil.decodeFileSafe(this.imagePath, options);
        int rotate = 0;
        // PAIR02 images are turned 270 degrees and PAIR03 images 90 degrees. All other templates
        // are not rotated.
        if (this.templateType == TemplateType.TEMPLATE_PAIR02)
            rotate = 270;
        else if (this.templateType == TemplateType.TEMPLATE_PAIR03)
            rotate = 90;

        options.inJustDecodeBounds = false;
        framePreview.innerImage.setImageBitmap(InstaxUtil.resizeBitmap(
                options.outWidth, options.outHeight, rotate, InstaxUtil.decodeFileSafe(this.imagePath, options)));
        ((RelativeLayout)findViewById(IdResources.previewCanvas)).addView(framePreview);

        // ペアテンプレートのプレビュー表示 - 2枚目
        if ((templateType.getValue() & ~0xffff) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            groupFramePreview = new TemplateFrameView(this);
            groupFramePreview.fitWidth = PrinterSettings.isPrinterModelSp3(this);
            groupFramePreview.templateType = this.templateType;

            // プレビュー画像のロード
            groupFramePreview.innerImage.setImageBitmap(InstaxUtil.resizeBitmap(
                    options.outWidth, options.outHeight, rotate,
                    InstaxUtil.decodeFileSafe(this.imagePath.replace("No1", "No2"), options)));
            ((RelativeLayout)findViewById(IdResources.previewCanvas)).addView(groupFramePreview);
        }

        // 背景色を設定
        findViewById(IdResources.backgroundImage).setBackgroundColor(NameCardTemplateUtil.getColorArgbWithAlpha(0, 255));

        // ColorPickerの初期化
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The picker's initialize call takes height before width, both measured from the screen
        // minus the system bars.
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels - this.getSystemBarsVerticalInset();
        colorPicker.initialize(1.0, handler, screenHeight, screenWidth);

        colorPicker.setColorTarget(ColorPickerView.ColorTarget.BACKGROUND);
    }

    /**
     * Called by message 1117 and by cancelEdit. colorTarget and alpha are not used: the colour is
     * always applied fully opaque, and the shown image is removed so the colour is visible.
     * cancelEdit calls this after switching to preview, so restoring a colour there does not set
     * edited.
     */
    public void updateBackgroundColor(ColorPickerView.ColorTarget colorTarget, int argb,
                                      int alpha) {

        // colorPickerCallback
        int bgColor = argb;

        // 背景色を変更
        ImageView imgView = (ImageView) this.findViewById(IdResources.backgroundImage);
        imgView.setBackgroundColor(NameCardTemplateUtil.getColorArgbWithAlpha(bgColor, 255));
        // 背景色を変更したら、イメージを削除
        imgView.setImageBitmap(null);
        backgroundColor = argb;

        // 編集状態に遷移
        if (shareMode == ShareMode.SHARE_MODE_EDIT) {
            edited = true;
        }
    }

    //******************************************************************

    // 背景サイズ選択ボタンの選択状態を更新
    private void selectBackgroundButton(int viewId) {

        // Only ImageButton children of backgroundTypeButtons change. The child whose id equals
        // viewId is selected and every other one is cleared.
        LinearLayout layout = (LinearLayout) findViewById(IdResources.backgroundTypeButtons);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof ImageButton) {
                view.setSelected(view.getId() == viewId);
            }
        }
    }

    // 表示状態の背景サイズを決める
    private void applyBackgroundType(BackgroundType type) {

        // The shape is stored first, so message handlers and later calls see the new shape.
        bgType = type;

        RelativeLayout canvas = (RelativeLayout) this.findViewById(IdResources.previewCanvas);

        // 背景サイズの調整（横長、縦長に設定できるように）
        int width = 0;
        int height = 0;


        switch (type) {
            // Width is 95% of the canvas and height is 3/4 of 95% of that width. Example on a 1000
            // x 800 canvas: width 950, height floor(902.5 * 0.75) = 676. 676 fits in 800, so no
            // fallback is needed. Only when the canvas is too short is the size recomputed from
            // 95% of its height.
            case BG_TYPE_HORIZONTAL_RECTANGLE:
                width = (int) Math.floor(canvas.getWidth() * 0.95);
                height = (int) Math.floor((width * 0.95) * (3d / 4d));

                if (canvas.getHeight() < height) {
                    int screenHeight = canvas.getHeight();
                    height = (int) Math.floor(screenHeight * 0.95);
                    width = (int) Math.floor((height / 0.95) * (4d / 3d));
                }
                break;
            case BG_TYPE_VERTICAL_RECTANGLE:
                // The height wanted is 4/3 of 95% of the width. On a 1000 x 800 canvas that is
                // floor(1203.3) = 1203, which is more than 800. So the height becomes 760 and the
                // width floor(760 * 0.95 * 0.75) = 541.
                width = (int) Math.floor(canvas.getWidth() * 0.95);
                height = (int) Math.floor(width * 0.95 * 4.0 / 3.0);

                if (canvas.getHeight() < height) {
                    int screenHeight = canvas.getHeight();
                    height = (int) Math.floor(screenHeight * 0.95);
                    width = (int) Math.floor((height * 0.95) * (3d / 4d));
                }
                break;
            case BG_TYPE_SQUARE:
            default:
                // Takes the smaller of 95% width and 95% height. On a 1000 x 800 canvas, 950 and
                // 760 give a 760 x 760 square.
                width = (int) Math.floor(canvas.getWidth() * 0.95);
                height = (int) Math.floor(canvas.getHeight() * 0.95);

                if (width >= height) {
                    width = height;
                } else {
                    height = width;
                }
                break;
        }

        ImageView imgView = (ImageView) this.findViewById(IdResources.backgroundImage);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // The margins centre the background on the canvas. For 760 x 760 on 1000 x 800 they are
        // 120 left and 20 top. saveEditedImageToFile relies on this centring when it crops.
        lp.setMargins((int) Math.floor((canvas.getWidth() - width) * 0.5), (int) Math.floor((canvas.getHeight() - height) * 0.5), 0, 0);
        findViewById(IdResources.backgroundImage).setLayoutParams(lp);

        // テンプレート画像を配置
        int theme = this.templateType.getValue() & ~0xffff;
        // The pair layout needs groupFramePreview. That view exists exactly when this same mask
        // test passed in setupPreviewViews.
        if (theme == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
            this.layoutPairTemplates(this.bgType, width, height);
        else
            this.layoutSingleTemplate(this.bgType, width, height);
    }

    // テンプレート画像の配置（単一テンプレート）
    private void layoutSingleTemplate(BackgroundType type, int width, int height) {
        // Vertical shapes size the frame from the background width, and the others from its
        // height. Sp3 models use a 1.2 height-to-width ratio; the others use 1.5. Example: a 760 x
        // 760 square on a 1000 x 800 canvas, not Sp3, gives h = floor(0.87 * 760) = 661, w =
        // floor(661 / 1.5) = 440, and margins floor(560 * 0.5) = 280 and floor(139 * 0.5) = 69.
        RelativeLayout canvas = (RelativeLayout) this.findViewById(IdResources.previewCanvas);

        // プレビュー画像の大きさを決定
        int w = 0;
        int h = 0;
        switch (type) {
            case BG_TYPE_VERTICAL_RECTANGLE:
                if (PrinterSettings.isPrinterModelSp3(this)) {
                    w = (int) Math.floor(0.73 * width);
                    h = (int) Math.floor(w * 1.2);
                }
                else {
                    w = (int) Math.floor(0.77 * width);
                    h = (int) Math.floor(w * 1.5);
                }
                break;
            case BG_TYPE_HORIZONTAL_RECTANGLE:
            case BG_TYPE_SQUARE:
            default:
                if (PrinterSettings.isPrinterModelSp3(this)) {
                    h = (int) Math.floor(0.87 * height);
                    w = (int) Math.floor(h / 1.2);
                }
                else {
                    h = (int) Math.floor(0.87 * height);
                    w = (int) Math.floor(h / 1.5);
                }
                break;
        }

        // プレビュー画像の位置を決定
        int dx = canvas.getWidth() - w;
        int dy = canvas.getHeight() - h;
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams)framePreview.getLayoutParams();
        frameParams.width = w;
        frameParams.height =  h;
        frameParams.setMargins(
            (int)Math.floor(dx * 0.5), (int)Math.floor(dy * 0.5), 0, 0);
        framePreview.setLayoutParams(frameParams);

        // The relayout is sent as a message rather than done inline, so it runs only after the
        // current callback has returned.
        Message m = Message.obtain();
        m.what = this.relayoutWhat;
        handler.sendMessage(m);
    }

    // テンプレート画像の配置（ペアテンプレート）
    private void layoutPairTemplates(BackgroundType type, int width, int height) {
        // groupFramePreview must be non-null here; applyBackgroundType only calls this method for
        // pair templates.
        RelativeLayout canvas = (RelativeLayout) this.findViewById(IdResources.previewCanvas);

        framePreview.requestLayout();

        // プレビュー画像の大きさを計算
        int w = 0;
        int h = 0;
        // PAIR02 and PAIR03 stack two wide frames vertically. PAIR01 goes to the else branch,
        // which places two narrow frames side by side. The ratios 1.2 and 1.5 depend on the
        // printer model, as in the single layout.
        if (this.templateType == TemplateType.TEMPLATE_PAIR02 ||
            this.templateType == TemplateType.TEMPLATE_PAIR03) {
            // 縦に並んだ幅広の画像を格納
            switch (type) {
                case BG_TYPE_HORIZONTAL_RECTANGLE:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        h = (int)Math.floor(height * 0.76 * 0.5);
                        w = (int)Math.floor(h * 1.2);
                    }
                    else {
                        h = (int)Math.floor(height * 0.97 * 0.5);
                        w = (int)Math.floor(h * 1.5);
                    }
                    break;
                case BG_TYPE_VERTICAL_RECTANGLE:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        h = (int)Math.floor(height * 0.47);
                        w = (int)Math.floor(h * 1.2);
                    }
                    else {
                        h = (int)Math.floor(height * 0.47);
                        w = (int)Math.floor(h * 1.5);
                    }
                    break;
                case BG_TYPE_SQUARE:
                default:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        w = (int)Math.floor(width * 0.57);
                        h = (int)Math.floor(w / 1.2);
                    }
                    else {
                        w = (int)Math.floor(width * 0.725);
                        h = (int)Math.floor(w / 1.5);
                    }
                    break;
            }
        }
        else {
            // 横に並んだ幅狭の画像を格納
            switch (type) {
                case BG_TYPE_HORIZONTAL_RECTANGLE:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        h = (int)Math.floor(height * 0.76);
                        w = (int)Math.floor(h / 1.2);
                    }
                    else {
                        h = (int)Math.floor(height * 0.97);
                        w = (int)Math.floor(h / 1.5);
                    }
                    break;
                case BG_TYPE_VERTICAL_RECTANGLE:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        w = (int)Math.floor(width * 0.47);
                        h = (int)Math.floor(w * 1.2);
                    }
                    else {
                        w = (int)Math.floor(width * 0.47);
                        h = (int)Math.floor(w * 1.5);
                    }
                    break;
                case BG_TYPE_SQUARE:
                default:
                    if (PrinterSettings.isPrinterModelSp3(this)) {
                        h = (int)Math.floor(height * 0.57);
                        w = (int)Math.floor(h / 1.2);
                    }
                    else {
                        h = (int)Math.floor(height * 0.725);
                        w = (int)Math.floor(h / 1.5);
                    }
                    break;
            }
        }

        // 写真のフレームのサイズと位置を設定
        RelativeLayout.LayoutParams frameParams =
            (RelativeLayout.LayoutParams)framePreview.getLayoutParams();
        RelativeLayout.LayoutParams group2SecondParams =
            (RelativeLayout.LayoutParams)groupFramePreview.getLayoutParams();
        // The spare width, gap = width - 2w, is split into thirds: left of the first frame,
        // between the frames, and right of the second. Example: a 760 square on a 1000 x 800
        // canvas, Sp3, gives h = 433 and w = 360. Then gap = 40, dx = 120 and dy = 183, so the
        // left margins are floor(133.3) = 133 and floor(506.7) = 506.
        if (this.templateType == TemplateType.TEMPLATE_PAIR01) {
            // 横に並んだ幅狭の画像を格納
            int dx = (int)Math.floor((canvas.getWidth() - width) * 0.5);
            int dy = (int)Math.floor((canvas.getHeight() - h) * 0.5);

            // 差し込み用写真の間隔
            int gap = (int)Math.floor(width - w * 2.0);

            // プレビュー画像の位置を決定
            frameParams.width = w;
            frameParams.height =  h;
            frameParams.setMargins(
                (int)Math.floor(gap / 3.0 + dx), dy, 0, 0);

            group2SecondParams.width = w;
            group2SecondParams.height =  h;
            group2SecondParams.setMargins(
                (int)Math.floor(dx + gap * 2.0 / 3.0 + w), dy, 0, 0);
        }
        else {
            // 縦に並んだ幅広の画像を格納
            int dx = (int)Math.floor((canvas.getWidth() - w) * 0.5);
            int dy = (int)Math.floor((canvas.getHeight() - height) * 0.5);

            // 差し込み用写真の間隔
            int gap = (int)Math.floor(height - h * 2.0);

            // プレビュー画像の位置を決定
            frameParams.width = w;
            frameParams.height =  h;
            frameParams.setMargins(
                dx, (int)Math.floor(dy + gap / 3.0), 0, 0);

            group2SecondParams.width = w;
            group2SecondParams.height =  h;
            group2SecondParams.setMargins(
                dx, (int)Math.floor(dy + gap * 2.0 / 3.0 + h), 0, 0);
        }
        framePreview.setLayoutParams(frameParams);
        groupFramePreview.setLayoutParams(group2SecondParams);

        Message m = Message.obtain();
        m.what = this.relayoutWhat;
        handler.sendMessage(m);
    }

    // 編集をキャンセルしてプレビューに戻す、プレビュー中なら終了
    private void cancelEdit() {

        // In edit mode this returns to the preview title and menu, hides the picker, and clears
        // the working colour and edited. In preview mode it closes the activity.
        if (shareMode == ShareMode.SHARE_MODE_EDIT) {
            shareMode = ShareMode.SHARE_MODE_PREVIEW;
            updateModeTitle(shareMode);

            // 編集前の画像に戻す
            if (editBitmap != null) {
                // A mutable ARGB_8888 copy is shown, and editBitmap is then dropped so a later
                // cancel falls back to previewColor. Without a saved bitmap, updateBackgroundColor
                // restores previewColor and clears the image.
                ImageView img = (ImageView) findViewById(IdResources.backgroundImage);
                img.setImageBitmap(editBitmap.copy(Bitmap.Config.ARGB_8888, true));
                editBitmap = null;
            }
            else {
                updateBackgroundColor(null, previewColor, 0);
            }

            hideColorPicker();

            // プレビューに戻す
            findViewById(IdResources.previewMenu).setVisibility(View.VISIBLE);
            findViewById(IdResources.editMenu).setVisibility(View.GONE);

            backgroundColor = 0;
            edited = false;
        } else {
            closeActivity();
        }
    }

    private void closeActivity() {

        // Open dialogs are dismissed and their fields set to null, then the shared repository is
        // reset before finish.
        if (shareDialog != null){
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        }
        shareDialog = null;

        if (secondaryDialog != null) {
            if (secondaryDialog.isShowing()) {
                secondaryDialog.dismiss();
            }
        }
        secondaryDialog = null;

        // Repositoryのクリア
        photoRepository.reset();

        this.finish();
    }

    @Override
    public void finishScreen(){
        // BaseActivity's finishScreen goes through the same logic as the back button, so it may
        // show the confirmation dialog instead of closing.
        handleBackPress();
    }

    // カラーピッカーを隠す
    private void hideColorPicker() {
        ColorPickerView colorPickerView = (ColorPickerView)findViewById(IdResources.colorPicker);
        // INVISIBLE rather than GONE matters, because the picker button decides whether to open or
        // close by testing for INVISIBLE.
        colorPickerView.setVisibility(View.INVISIBLE);
        ((ImageButton)findViewById(IdResources.colorPickerButton)).setSelected(false);
        ((TextView)findViewById(IdResources.colorPickerLabel)).setTextColor(getResources().getColor(ColorResources.colorPickerLabelNormal));
    }

    // ボタンのタッチ処理
    private class ButtonTouchListener implements View.OnTouchListener {

        /**
         * Always returns false, so the view's own touch handling still runs. ACTION_DOWN only
         * changes looks. ACTION_UP and ACTION_CANCEL restore them, and only ACTION_UP runs an
         * action, so a cancelled gesture does nothing.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                if (view.getId() == IdResources.saveButton) {  // 保存
                    ((ImageView) findViewById(IdResources.saveIcon)).setImageResource(DrawableResources.iconSavePressed);
                    ((FontFitTextView) findViewById(IdResources.saveLabel)).setTextColor(getResources().getColor(ColorResources.labelPressed));
                } else if (view.getId() == IdResources.colorPickerButton) { // カラーピッカー
                    ImageButton imgButton = (ImageButton) view;
                    imgButton.setSelected(true);
                    ((TextView) findViewById(IdResources.colorPickerLabel)).setTextColor(getResources().getColor(ColorResources.labelPressed));
                } else if (view.getId() == IdResources.cameraButton) { // CameraPick

                    ImageButton imgButton = (ImageButton) view;
                    imgButton.setSelected(true);
                } else if (view.getId() == IdResources.albumButton) { // LibraryPick

                    ImageButton imgButton = (ImageButton) view;
                    imgButton.setSelected(true);
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP | motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                if (view.getId() == IdResources.saveButton) {  // 保存
                    ((ImageView) findViewById(IdResources.saveIcon)).setImageResource(DrawableResources.iconSave);
                    ((FontFitTextView) findViewById(IdResources.saveLabel)).setTextColor(getResources().getColor(ColorResources.saveLabelNormal));
                } else if (view.getId() == IdResources.colorPickerButton) { // カラーピッカー

                    // The picker button's selected look is cleared here only while the picker is
                    // visible, because the ACTION_UP branch then hides it. When the picker is
                    // about to open, the button stays selected.
                    if (findViewById(IdResources.colorPicker).getVisibility() == View.VISIBLE) {
                        ImageButton imgButton = (ImageButton) view;
                        imgButton.setSelected(false);
                        ((TextView) findViewById(IdResources.colorPickerLabel)).setTextColor(getResources().getColor(ColorResources.colorPickerLabelNormal));
                    }

                    ((ImageButton) findViewById(IdResources.cameraButton)).setSelected(false); // CameraPick
                    ((ImageButton) findViewById(IdResources.albumButton)).setSelected(false); // LibraryPick
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (view.getId() == IdResources.saveButton) { // 保存
                        // イメージをギャラリーに保存する
                        saveImageToGallery();
                    } else if (view.getId() == IdResources.shareButton) { // 共有
                        showShareMenu();
                    } else if (view.getId() == IdResources.editButton) { // 編集
                        // Entering edit mode resets the album choices and clears the repository
                        // source, then swaps the menus. The working colour starts from
                        // previewColor, and the picker shows it at full alpha.
                        Analytics.logScreen(getApplicationContext(), "ShareEdit");
                        // 編集モードに遷移
                        shareMode = ShareBGSelectActivity.ShareMode.SHARE_MODE_EDIT;
                        updateModeTitle(shareMode);

                        albumSelection = -1;
                        groupByDatePosition = -1;

                        photoRepository.setSource(null);
                        findViewById(IdResources.previewMenu).setVisibility(View.GONE);
                        findViewById(IdResources.editMenu).setVisibility(View.VISIBLE);

                        backgroundColor = previewColor;
                        colorPicker.setColor(ColorPickerView.ColorTarget.BACKGROUND, backgroundColor, 0xff);

                        // プレビュー画像保存（編集キャンセル時に利用）
                        ImageView imageView = (ImageView) findViewById(IdResources.backgroundImage);
                        // The shown bitmap is copied so cancelEdit can restore it. The cast
                        // requires backgroundImage to hold a BitmapDrawable.
                        Drawable drawable = imageView.getDrawable();
                        Bitmap previewBitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (previewBitmap != null) {
                            editBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }

                        ((ImageButton) findViewById(IdResources.cameraButton)).setSelected(false); // 写真を撮る
                        ((ImageButton) findViewById(IdResources.albumButton)).setSelected(false); // ライブラリ

                    } else if (view.getId() == IdResources.colorPickerButton) { // カラーピッカー
                        // カラーピッカーを開くか閉じる
                        ColorPickerView colorPickerView = (ColorPickerView) findViewById(IdResources.colorPicker);

                        // Opens the picker when it is hidden; otherwise hideColorPicker closes it
                        // and resets the button's looks.
                        if (colorPickerView.getVisibility() == View.INVISIBLE) {
                            colorPickerView.setVisibility(View.VISIBLE);
                        } else {
                            hideColorPicker();
                        }
                    } else if (view.getId() == IdResources.cameraButton) { // CameraPick
                        // The picker is hidden before leaving for the camera or the album, so it
                        // is closed on return.
                        hideColorPicker();
                        openCamera();
                    } else if (view.getId() == IdResources.albumButton) { // LibraryPick
                        hideColorPicker();
                        openPhotoAlbum();
                    } else if (view.getId() == IdResources.backButton) { // Back
                        handleBackPress();
                    } else if (view.getId() == IdResources.doneButton) { // Done
                        // Commits the working colour to previewColor and leaves edit mode. If
                        // anything was edited, discardPromptShown becomes true and never returns
                        // to false, so a later back press from preview asks before closing.
                        Analytics.logScreen(getApplicationContext(), "SharePreview");

                        shareMode = ShareBGSelectActivity.ShareMode.SHARE_MODE_PREVIEW;
                        updateModeTitle(shareMode);

                        hideColorPicker();

                        //プレビューに戻す
                        findViewById(IdResources.previewMenu).setVisibility(View.VISIBLE);
                        findViewById(IdResources.editMenu).setVisibility(View.GONE);

                        previewColor = backgroundColor;
                        backgroundColor = 0;

                        if (discardPromptShown == false && edited == true) {
                            discardPromptShown = true;
                        }
                        edited = false;//状態フラグの初期化

                        // 背景選択
                    } else if (view.getId() == IdResources.horizontalButton) { // 横長
                        // Each shape button resizes first and then marks itself as the selected
                        // shape.
                        applyBackgroundType(BackgroundType.BG_TYPE_HORIZONTAL_RECTANGLE);
                        selectBackgroundButton(IdResources.horizontalButton);

                    } else if (view.getId() == IdResources.verticalButton) { // 縦長
                        applyBackgroundType(BackgroundType.BG_TYPE_VERTICAL_RECTANGLE);
                        selectBackgroundButton(IdResources.verticalButton);

                    } else if (view.getId() == IdResources.squareButton) { // 正方形
                        applyBackgroundType(BackgroundType.BG_TYPE_SQUARE);
                        selectBackgroundButton(IdResources.squareButton);
                    }
                }
            }
            return false;
        }
    }

    // 画像を保存
    private String saveEditedImageToFile() {

        // Returns the path of a new JPEG of the background rectangle as shown on screen, or null
        // on any failure.
        FileOutputStream fos = null;
        File file = null;

        try {
            View rl = this.findViewById(IdResources.previewCanvas);
            // The canvas gets the save colour before the capture, and it keeps that colour
            // afterwards.
            rl.setBackgroundColor(getResources().getColor(ColorResources.saveBackground));

            View iv = this.findViewById(IdResources.backgroundImage);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();

            // The offsets assume backgroundImage is centred, as applyBackgroundType places it.
            // Example: a 1000 x 800 canvas and a 760 x 760 image give the source rect (120, 20,
            // 880, 780).
            int offsetX = (int)Math.floor((rl.getWidth() - iv.getWidth()) * 0.5);
            int offsetY = (int)Math.floor((rl.getHeight() - iv.getHeight()) * 0.5);

            // プレビュー領域をキャプチャ
            rl.setDrawingCacheEnabled(true);
            // The cache is copied so the capture survives destroyDrawingCache and the cache being
            // disabled.
            Bitmap nowBitmap = rl.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
            rl.destroyDrawingCache();
            rl.setDrawingCacheEnabled(false);

            // 背景画像の範囲を切り出す
            Bitmap bitmap = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(nowBitmap,
                    new Rect(offsetX, offsetY, offsetX + iv.getWidth(), offsetY + iv.getHeight()),
                    new Rect(0, 0, iv.getWidth(), iv.getHeight()),
                    null);

            File saveDir = new File(InstaxUtil.getAppFilesDir(getApplicationContext()), getResources().getString(StringResources.tempShareFolder));
            if (!saveDir.exists() && !saveDir.mkdirs()){
                InstaxUtil.logDebug(logTag, "一時保存領域の作成に失敗(saveImageWithFilm)");
                return null;
            }
            // Every file already in the temp share folder is deleted first, so the folder holds
            // only the newest capture.
            for (File content : saveDir.listFiles()) {
                content.delete();
            }

            // 保存先ファイルを取得
            String thisNow = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The timestamp has second resolution, so two saves in the same second share one name
            // and the older file is deleted first.
            String fileName = thisNow + ".jpg";

            // file is assigned before writing starts, so a partly written file can be removed
            // when writing fails.
            file = new File(saveDir, fileName);
            if (file.exists()) {
                file.delete();
            }
            // ファイル出力
            fos = new FileOutputStream(file);
            // A false result from compress becomes an IOException, so the catch deletes the partly
            // written file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                throw new IOException("JPEG compression failed");
            }

        } catch (Exception ex) {
            InstaxUtil.logMessage(logTag, "フィルム込み画像作成中に例外発生", ex, true);
            file = discardFile(file);
        } catch (OutOfMemoryError oome) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to get the
            // same cleanup.
            InstaxUtil.logMessage(logTag, "フィルム込み画像作成中にエラー発生", oome, true);
            file = discardFile(file);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // do nothing.
            }
        }
        return file != null ? file.getPath() : null;
    }

    // 書き込みに失敗したファイルを削除する
    private File discardFile(File file) {
        // Deletes the file when there is one and always returns null, so callers can write file =
        // discardFile(file) to record the failure.
        if (file != null) {
            file.delete();
        }
        return null;
    }

    // イメージをギャラリーに保存する
    private void saveImageToGallery() {

        // Returns silently when checkStoragePermissionOnly reports false; the handler is passed to
        // that helper.
        if (!InstaxUtil.checkStoragePermissionOnly(ShareBGSelectActivity.this, handler)) {
            return;
        }

        if (InstaxUtil.isExternalStorageMounted()) {

            InstaxUtil.logDebug(logTag, "画像のコピー開始");

            String filePath = this.saveEditedImageToFile();
            // The temp JPEG is copied by copyFileToCamera, which also receives imagePath. A null
            // result, from either saving or copying, shows FAILED_SAVE_PICTURE.
            Uri mediaRecordVideoUrl = filePath != null
                    ? InstaxUtil.copyFileToCamera(getApplicationContext(), filePath, imagePath) : null;

            InstaxUtil.logDebug(logTag, "画像のコピー終了");

            if (mediaRecordVideoUrl != null) {
                // 保存完了OKダイアログの表示

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(StringResources.savedMessage))
                        .setPositiveButton(getResources().getString(StringResources.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                alertDialog.show();
            } else {
                // 画像保存に失敗した場合
                errorHandler.showMessage(ErrorDialogManager.ErrorType.FAILED_SAVE_PICTURE);
            }
        } else {
            // 画像保存先が使用できない場合、保存先が使用できない旨をユーザーに示す
            errorHandler.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
        }
    }

    /**
     * The share menu: one row per share target. A tap remembers the target in shareTargetName and
     * shares at once, or once message 1102/1103 tells that the Internet is reached.
     */
    private void showShareMenu() {
        // The list position indexes this array, so the adapter and the click handler must use the
        // same array and order.
        final String[] targets = {
                getString(StringResources.shareTargetFacebook), getString(StringResources.shareTargetTwitter),
                getString(StringResources.shareTargetWeibo), getString(StringResources.shareTargetDropbox),
                getString(StringResources.shareTargetGooglePhotos), getString(StringResources.shareTargetFlickr)};
        View menu = getLayoutInflater().inflate(LayoutRes.dialog_share_menu, null, false);
        ListView list = (ListView) menu.findViewById(IdRes.share_menu_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, targets));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                shareTargetName = targets[position];
                shareToSnsApp(typeFirst);
            }
        });
        menu.findViewById(IdRes.share_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
        // Stored in shareDialog before it is shown. shareToPackage, closeActivity and the cancel
        // button all reach it through that field.
        shareDialog = new Dialog(this);
        shareDialog.setContentView(menu);
        shareDialog.show();
    }

    // インストールされている共有先アプリを探す
    private InstaxUtil.ShareTarget findFlickrPackage() {
        List<InstaxUtil.ShareTarget> targets = Arrays.asList(
                InstaxUtil.ShareTarget.PACKAGE_NAME_FLICLR,
                InstaxUtil.ShareTarget.PACKAGE_NAME_FLICLR_4_13);
        return findInstalledPackage(targets);
    }
    private InstaxUtil.ShareTarget findTwitterPackage() {
        List<InstaxUtil.ShareTarget> targets = Arrays.asList(
                InstaxUtil.ShareTarget.PACKAGE_NAME_TWITTER,
                InstaxUtil.ShareTarget.PACKAGE_NAME_TWITTER_NEW_VERSION,
                InstaxUtil.ShareTarget.PACKAGE_NAME_TWITTER_NEW_VERSION_7_18,
                InstaxUtil.ShareTarget.PACKAGE_NAME_TWITTER_NEW_VERSION_7_38
        );
        return findInstalledPackage(targets);
    }
    private InstaxUtil.ShareTarget findInstalledPackage(List<InstaxUtil.ShareTarget> installCandidates) {

        // Candidates are checked in list order, and the first with at least one share activity is
        // returned. The result is null when none has one.
        for (InstaxUtil.ShareTarget target : installCandidates) {

            ArrayList<Map<InstaxUtil.ShareInfoKey, Object>> resolveInfos = InstaxUtil
                    .findShareActivities(getApplicationContext(), target);

            if (!resolveInfos.isEmpty()) {
                return target;
            }
        }

        return null;
    }
    private void showNotAvailableDialog(int typeCode) {

        // Runs the same network check as a share, and shows the message only when that check
        // returns true. The name is compared with the service strings, not the shareTarget strings
        // the menu uses. If nothing matches, the dialog has no message.
        if (!ensureNetworkAvailable(typeCode)) {
            return;
        }

        String message = null;

        if (shareTargetName.equals(getString(StringResources.serviceFacebook))) {
            message = getString(StringResources.serviceFacebookMessage);
        } else if (shareTargetName.equals(getString(StringResources.serviceTwitter))) {
            message = getString(StringResources.serviceTwitterMessage);
        } else if (shareTargetName.equals(getString(StringResources.serviceWeibo))) {
            message = getString(StringResources.serviceWeiboMessage);
        } else if (shareTargetName.equals(getString(StringResources.serviceDropbox))) {
            message = getString(StringResources.serviceDropboxMessage);
        } else if (shareTargetName.equals(getString(StringResources.serviceGooglePhotos))) {
            message = getString(StringResources.serviceGooglePhotosMessage);
        } else if (shareTargetName.equals(getString(StringResources.serviceFlickr))) {
            message = getString(StringResources.serviceFlickrMessage);
        }

        AlertDialog alertDialog = new AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(StringResources.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // The key listener consumes no keys, and setCancelable(false) stops back
                        // from closing the dialog, so only OK dismisses it.
                        return false;
                    }
                })
                .setCancelable(false)
                .create();

        alertDialog.show();
    }


    @SuppressWarnings("deprecation")
    /**
     * レイアウトリスナー削除
     * @param view 対象View
     */
    private void removeLayoutListenerLegacy(View view) {
        // Deprecated removal call, chosen by setupPreviewViews for older API levels.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    /**
     * レイアウトリスナー削除
     * @param view 対象View
     */
    private void removeLayoutListener(View view) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private void handleBackPress() {
        // Edit mode with changes, and preview mode after a committed edit, both show the undo
        // confirmation; the 506 case in handleMessage then runs cancelEdit. Edit mode with no
        // changes returns to preview without a dialog, and preview mode that was never edited
        // closes the activity.
        if (shareMode == ShareMode.SHARE_MODE_EDIT) {
            if (edited) {
                // 変更確認ダイアログ表示
                progressDialog.showImageEditUndo(0, false);
                progressDialog.show();
            }
            else {
                Analytics.logScreen(getApplicationContext(), "SharePreview");
                shareMode = ShareMode.SHARE_MODE_PREVIEW;
                updateModeTitle(shareMode);
                hideColorPicker();
                findViewById(IdResources.previewMenu).setVisibility(View.VISIBLE);
                findViewById(IdResources.editMenu).setVisibility(View.GONE);
            }
        }
        else {
            if (discardPromptShown) {
                // 変更確認ダイアログ表示
                progressDialog.showImageEditUndo(0, false);
                progressDialog.show();
            }
            else {
                // 完全終了
                closeActivity();
            }
        }
    }

}
