package com.elsadex.instaxshare;

import Component.ColorPickerView;
import Component.EditTextCustom;
import Component.FontFitWithWidthTextView;
import Component.FontFormatPanelLayout;
import Component.LayoutEditPanel;

import analytics.Analytics;
import app.album.PhotoAlbumManager;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.NameCardTemplateUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import app.model.FilterType;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import app.template.TemplateLoader;
import app.ui.AttrResources;
import app.ui.BaseActivity;
import app.ui.ColorResources;
import app.ui.InstaxControl;
import app.ui.IntegerResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import firmware.PrintEvent;
import firmware.PrinterStatus;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.elsadex.instaxshare.photoalbum.PhotoSNSAlbumActivity;
import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Previews and edits a print template; printer, editor and dialog events arrive through the handler.
public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {

    private int printMode;
    private String extraKey;
    private ImageView loadingImage;
    private ImageView overlayImage;
    private Handler handler;
    private String templateTitle;
    private LinearLayout menuLayout;
    private PrinterStatus printerStatus;
    private ProgressDialog2 progressDialog;
    private ErrorDialogManager errorDialogHelper;
    private RelativeLayout topLayout;
    private FontFitWithWidthTextView statusText;
    private FontFitWithWidthTextView connectedText;
    private ImageView noticeIcon;
    private View dividerView;
    private View overlayView;
    private ImageView frameImage;
    private ImageButton backButton;
    private RelativeLayout bottomLayout;
    private FontFitWithWidthTextView titleText;
    private LinearLayout editHintLayout;
    private RelativeLayout previewLayout;
    private ImageView printingIcon;
    private RelativeLayout headerLayout;
    private LinearLayout printingLayout;
    private CustomProgress loadingProgress;
    private ImageButton cancelButton;
    private TextView printingText;
    private ImageButton shareButton;
    private boolean cancelRequested;
    private RelativeLayout editPanelLayout;
    private ImageButton addButton;
    private RelativeLayout textPanelLayout;
    private int[] colorList;
    private LinearLayout templateListLayout;
    private int[] colorListAlt;
    private int screenWidth;
    private ImageButton editButton;
    private ScalableView scalableView;
    private HorizontalScrollView templateScroll;
    private SingleButtonDialog paperChangeDialog;
    private RelativeLayout frameLayout;
    private String apName;
    /**
     * The same value is used for both axes in updateInitResolution.
     */
    private int previewResolution;
    private ImageButton templateButton;
    private String currentFileName;
    private int screenHeight;
    private ImageButton closeButton;
    private RelativeLayout resultLayout;
    private int marginPx;
    private Bitmap previewBitmap;
    private ImageButton textButton;
    /**
     * The preview is a square of previewSize plus borderWidth on each side.
     */
    private int previewSize;
    private ImageButton deleteButton;
    private float borderWidth;
    private Button connectButton;
    private List editedItems;
    private EditTextCustom textInput;
    private Button printButton;
    private List elements;
    private LayoutEditPanel editPanel;
    private TextFrameView textFrame;
    private TemplateLoader templateLoader;
    private List templateList;
    private Map itemMap;
    private TextView hintText;
    /**
     * These entries are read from passwordPrefs, whose keys are SSIDs.
     */
    private Map savedAccessPoints;
    private PrintTemplate[] defaultTemplates;
    private SharedPreferences passwordPrefs;
    private SharedPreferences preferences;
    private Map userTemplateMap;
    private PrinterConnectDialog connectDialog;
    private PrintTemplate[] userTemplates;
    private PrinterConnectDialog templateDialog;
    private String logTag = "MyTemplatePreviewActivity";
    private final int maxTemplates;
    private boolean discardEdits;
    private boolean fromTemplate;
    private EditMode mode;
    private boolean textChanged;
    private boolean editing;
    private boolean albumRequested;
    private boolean openAlbumAfterLimit;
    private boolean isDirty;
    private EditState editState;
    private PrintTemplate currentTemplate;
    private PrintTemplate pendingTemplate;
    /**
     * This is true while the app treats the printer as connected. Error paths clear it before
     * updating the status.
     */
    private boolean isConnectedAtStart;
    private boolean connectFailed;
    private boolean printRequested;
    private boolean resumeRequested;
    private boolean printFinished;
    private boolean imageLoading;
    private boolean filmEmpty;
    private boolean otherUserError;
    private boolean resumeHandled;
    private boolean hasResult;
    /**
     * Integer.MIN_VALUE marks "no album source", as the 1102 and 1103 cases show.
     */
    private int albumSource;

    /**
     * The 506 case discards edits differently for each of these modes.
     */
    private enum EditMode {
        PREVIEW_MODE,
        IMAGE_EDIT_MODE,
        TEXT_APPEARANCE_MODE,
        TEXT_CHANGE_MODE
    }

    // Applies typed text to the template's text frame.
    private class TextInputWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (MyTemplatePreviewActivity.getTextFrame(MyTemplatePreviewActivity.this) != null) {
                MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
                MyTemplatePreviewActivity.applyFrameText(activity, MyTemplatePreviewActivity.getTextFrame(activity),
                        sequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
    }

    /**
     * These numeric values stand for the save choices.
     */
    enum SaveType {
        NONE(0),
        NEW_TEMPLATE(1),
        SAVE_ANOTHER_NAME(2);

        private final int value;

        SaveType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        InstaxUtil.logDebug(logTag, "イベント受信 : " + String.valueOf(message.what));

        try {
            // This is obtained once per event. The cases that forward with it send it at most
            // once, because a Message must not be queued twice.
            Message handlerMsg = Message.obtain();

            switch (message.what) {
                case 101: {
                    // Image chosen from the library: drop the current preview and rebuild it
                    Analytics.logEvent(getApplicationContext(), "Menu", "Menu_Library");
                    // Resume data is created before the current drawable is detached, and case 501
                    // then decodes the image again from editState.
                    createResumeData();
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (!bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        scalableView.setImageDrawable(null);
                    }
                    // The view is emptied and hidden before the new decode starts, so the old
                    // bitmap is no longer referenced while the next one is allocated.
                    System.gc();
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.resetMatrix();
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 501;
                    handler.sendMessage(nextMsg);
                    InstaxUtil.logDebug(logTag, "onItemClick (Libraryから選択)");
                    InstaxUtil.logDebug(logTag, "中断印刷データ再印刷");
                    break;
                }

                case 102:
                    Analytics.logEvent(getApplicationContext(), "Menu", "Menu_Library");
                    clearSavedPreferences();
                    break;

                case 500:
                    InstaxUtil.logDebug(logTag, "ダイアログ非表示");
                    // The 608 and 610 cases pass arg1 == 1 because work continues after the
                    // dialogs close, so the progress dialog must stay up. Any other arg1 also
                    // dismisses it.
                    dismissDialogs();
                    // Any template chosen but not yet confirmed is dropped along with the dialogs.
                    pendingTemplate = null;
                    if (mode == EditMode.TEXT_CHANGE_MODE) {
                        restoreTextEdit();
                    }
                    if (progressDialog.isShowing() && message.arg1 != 1) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // This clears the keep-screen-on flag that the 701 case sets when sending
                    // starts.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case 501: {
                    // Decode the selected image in the background
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_START] Bitmap 作成開始");
                    // A path in obj replaces the stored image path. A message without obj, such as
                    // the one from case 101, decodes whatever path editState already holds.
                    Object obj = message.obj;
                    if (obj != null) {
                        editState.setImagePath(obj.toString());
                    }
                    // When the album was requested, no decode happens: the pending state and the
                    // image path are cleared instead.
                    if (albumRequested) {
                        editState.setPending(false);
                        if (editState.isFlagged() || editState.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        editState.setImagePath(null);
                        albumRequested = false;
                    } else if (editState.getImagePath() != null && editState.getImagePath().length() != 0
                            && InstaxUtil.fileExists(editState.getImagePath())) {
                        InstaxUtil.startLoadingAnimation(loadingImage);
                        scalableView.setIsScaled(false);

                        new AsyncTask<Integer, Void, Bitmap>() {
                            public int decodedSampleSize;
                            boolean cancelled;

                            protected Bitmap decodeBitmap(Integer... params) {
                                cancelled = false;
                                Bitmap decodedBitmap = null;
                                try {
                                    // This field first holds the getExifRotation result, which
                                    // computePreviewSize takes as input. It is then replaced by
                                    // sizes[2], which loadThumbnail receives together with
                                    // sizes[0] and sizes[1].
                                    decodedSampleSize = 0;
                                    decodedSampleSize = InstaxUtil.getExifRotation(
                                            MyTemplatePreviewActivity.getEditState(MyTemplatePreviewActivity.this)
                                                    .getImagePath());
                                    int[] sizes = InstaxUtil.computePreviewSize(PreviewActivity.AspectRatio.FILM_1_1,
                                            MyTemplatePreviewActivity.getEditState(MyTemplatePreviewActivity.this)
                                                    .getImagePath(),
                                            decodedSampleSize,
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this),
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this));
                                    decodedSampleSize = sizes[2];
                                    decodedBitmap = InstaxUtil.loadThumbnail(
                                            MyTemplatePreviewActivity.getEditState(MyTemplatePreviewActivity.this)
                                                    .getImagePath(),
                                            sizes[0], sizes[1], sizes[2],
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this),
                                            MyTemplatePreviewActivity.getDecodeSize(MyTemplatePreviewActivity.this));
                                } catch (Exception e) {
                                    InstaxUtil.logMessage(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                            "Bitmap作成処理で例外が発生", e, true);
                                } catch (Error e) {
                                    InstaxUtil.logMessage(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                            "Bitmap作成処理で例外が発生", e, true);
                                } finally {
                                    // An image that cannot be shown is removed when it came from the share target
                                    if (decodedBitmap == null && InstaxUtil.isShareTarget(
                                            MyTemplatePreviewActivity.getPrintMode(MyTemplatePreviewActivity.this))) {
                                        InstaxUtil.logDebug(MyTemplatePreviewActivity.getLogTag(MyTemplatePreviewActivity.this),
                                                String.format("表示できない画像を削除 : %s",
                                                        MyTemplatePreviewActivity.getEditState(MyTemplatePreviewActivity.this)
                                                                .getImagePath()));
                                        File brokenFile = new File(
                                                MyTemplatePreviewActivity.getEditState(MyTemplatePreviewActivity.this)
                                                        .getImagePath());
                                        if (brokenFile.exists()) {
                                            brokenFile.delete();
                                        }
                                    }
                                }
                                return decodedBitmap;
                            }

                            // The result is always posted back to the handler as a 542 message,
                            // including a null bitmap, so the UI thread can clear the loading
                            // state.
                            protected void deliverResult(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                if (!cancelled) {
                                    Message resultMsg = Message.obtain();
                                    resultMsg.what = 542;
                                    resultMsg.obj = bitmap;
                                    MyTemplatePreviewActivity.getHandler(MyTemplatePreviewActivity.this)
                                            .sendMessage(resultMsg);
                                }
                            }

                            @Override
                            protected Bitmap doInBackground(Integer... args) {
                                return decodeBitmap(args);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                deliverResult(bitmap);
                            }
                        }.execute(message.arg1, 0);
                    } else {
                        editState.setPending(false);
                        if (editState.isFlagged() || editState.hasTextChanged()) {
                            hideStatusView(false);
                        }
                    }
                    break;
                }

                case 504:
                    refreshPreviewState();
                    checkFilmExchange();
                    break;

                case 505: {
                    InstaxUtil.logDebug(logTag, "画像保存");
                    if (InstaxUtil.isExternalStorageMounted()) {
                        Date date = new Date();
                        String fileName = String.format("%s%s",
                                new SimpleDateFormat("yyyyMMdd_HHmmss").format(date), ".jpg");
                        boolean isSP3 = PrinterSettings.isPrinterModelSp3(this);
                        String folderName;
                        String secondFolder;
                        if (isSP3) {
                            folderName = getResources().getString(StringResources.folderNameSp3);
                            secondFolder = getResources().getString(StringResources.secondFolderNameSp3);
                        } else {
                            folderName = getResources().getString(StringResources.folderName);
                            secondFolder = getResources().getString(StringResources.secondFolderName);
                        }
                        String savePath = InstaxUtil.getExternalFilesDirectory(getApplicationContext()).getPath();
                        Bitmap bitmap = this.previewBitmap;
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        String path1 = InstaxUtil.saveBitmap(savePath, folderName, bitmap, fileName, format);
                        InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                getResources().getInteger(IntegerResources.thumbnailHeight), 0, this.previewBitmap);
                        String path2 = InstaxUtil.saveBitmap(
                                InstaxUtil.getExternalFilesDirectory(getApplicationContext()).getPath(), secondFolder,
                                InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                        getResources().getInteger(IntegerResources.thumbnailHeight), 0,
                                        this.previewBitmap),
                                fileName, format);
                        InstaxUtil.registerSavedImages(getApplicationContext(), path1, path2);
                    } else {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    }
                    // The preview bitmap is recycled after saving, whether or not storage was
                    // mounted.
                    if (!this.previewBitmap.isRecycled()) {
                        this.previewBitmap.recycle();
                        this.previewBitmap = null;
                    }
                    System.gc();
                    break;
                }

                case 506: {
                    InstaxUtil.logDebug(logTag, "編集情報を破棄");
                    dismissDialogs();
                    // Discarding depends on the mode. In preview mode the album is reset and the
                    // activity closed. In the edit modes the template's own image comes back, but
                    // only if it differs from the current one. In text change mode the saved text
                    // is restored.
                    EditMode currentMode = mode;
                    if (currentMode == EditMode.PREVIEW_MODE) {
                        PhotoAlbumManager.getInstance().reset();
                        finish();
                    } else if (currentMode == EditMode.IMAGE_EDIT_MODE
                            || currentMode == EditMode.TEXT_APPEARANCE_MODE) {
                        fromTemplate = false;
                        editState.setPending(false);
                        if (editState.isFlagged() || editState.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        if (!editState.getImagePath().equals(currentTemplate.getImagePath())) {
                            editState.setImagePath(currentTemplate.getImagePath());
                            updateNoticeIcon();
                            clearPreviewImage();
                        }
                        applyEditedTemplates();
                        switchToPreviewMode();
                    } else if (currentMode == EditMode.TEXT_CHANGE_MODE) {
                        TextFrameView frame = textFrame;
                        setTextContent(frame, frame.getEditedTmp().getData().getText());
                        textInput.setText(textFrame.getEditedTmp().getData().getText());
                        // The hint shows only the first line. For example, "Name\nTitle" shows
                        // "Name".
                        hintText.setText(textFrame.getEditedTmp().getData().getText().split("\n")[0]);
                        setFramesVisibility(0);
                        mode = EditMode.TEXT_APPEARANCE_MODE;
                    }
                    break;
                }

                case 511:
                    progressDialog.showProgress();
                    InstaxControl.getInstance().runMode(2);
                    disableScalableView();
                    break;

                case 512: {
                    progressDialog.showProgress();
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 600;
                    handler.sendMessage(nextMsg);
                    break;
                }

                case 513: {
                    // The SSID must still be the target's, otherwise printing stops with a
                    // connection error. A match starts the status fetch in the 702 case.
                    if (!WifiControl2.getInstance().getTargetSsid().equals(WifiControl2.getInstance().getCurrentSsid())) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        isConnectedAtStart = false;
                        updateConnectionStatus();
                        showPreviewLayout();
                        break;
                    }
                    printRequested = true;
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 702;
                    handler.sendMessage(nextMsg);
                    break;
                }

                case 514:
                    handlerMsg.what = 511;
                    handler.sendMessage(handlerMsg);
                    break;

                case 515:
                    resumeLayout(false);
                    updateConnectionStatus();
                    releaseControlParts();
                    break;

                case 517: {
                    InstaxUtil.logDebug(logTag, "連続印刷画像未保存");
                    clearSavedPreferences();
                    Intent toMainIntent = new Intent(this, MainActivity.class);
                    toMainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toMainIntent);
                    releaseResources();
                    break;
                }

                case 518:
                    scalableView.setVisibility(View.VISIBLE);
                    break;

                case 526:
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    if (overlayImage.getVisibility() == View.VISIBLE) {
                        overlayImage.setVisibility(View.INVISIBLE);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    handlerMsg.what = 800;
                    handlerMsg.arg1 = 0;
                    handler.sendMessage(handlerMsg);
                    // The full bitmap goes to the first folder and a resized copy to the second,
                    // both with the same timestamp name (yyyyMMdd_HHmmss.jpg). The folder pair
                    // depends on whether the printer model is SP3.
                    if (!errorDialogHelper.isErrorShown()) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                    }
                    break;

                case 528:
                    releaseResources();
                    break;

                case 532:
                    editPanel.refreshPanel();
                    break;

                case 540: {
                    String filePath = message.obj.toString();
                    if (InstaxUtil.isShareTarget(printMode)) {
                        break;
                    }
                    InstaxUtil.scanMediaFile(getApplicationContext(), filePath, InstaxUtil.getMimeType(filePath));
                    break;
                }

                case 541:
                    releaseResources();
                    break;

                case 542: {
                    // The decoded image arrived: fit it into the preview
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Bitmap 作成終了");
                    if (loadingImage.getVisibility() == View.VISIBLE) {
                        InstaxUtil.stopLoadingAnimation(loadingImage);
                        loadingImage.setVisibility(View.INVISIBLE);
                    }
                    Bitmap bitmap = (Bitmap) message.obj;
                    if (bitmap == null) {
                        // Share-target files are not added to the media scan.
                        editState.setPending(false);
                        if (editState.isFlagged() || editState.hasTextChanged()) {
                            hideStatusView(false);
                        }
                        InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Failed Create Image");
                        if (InstaxUtil.isShareTarget(printMode)) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
                        }
                        handlerMsg.what = 800;
                        handlerMsg.arg1 = 0;
                        handler.sendMessage(handlerMsg);
                        // The seek bar range minus twice zoomSteps is passed along with the
                        // position and the adjustment stored in the bar's tag.
                        break;
                    }
                    InstaxUtil.logDebug(logTag,
                            String.format("[EVENT_MAKE_BMP_FIN] ImageSize (width, height)=(%d, %d)",
                                    Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())));
                    closeButton.setVisibility(View.VISIBLE);
                    imageLoading = false;
                    scalableView.resetMatrix();
                    scalableView.setImageBitmap(bitmap);
                    scalableView.invalidate();
                    scalableView.setOriginalBmp(bitmap);
                    scalableView.setFilePath(editState.getImagePath());
                    scalableView.setVisibility(View.VISIBLE);
                    View view = overlayImage;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        overlayImage.setVisibility(View.INVISIBLE);
                        overlayImage.setImageDrawable(null);
                    }
                    // Cover fit: the larger of the two ratios makes the image fill the square side
                    // (previewSize + 2 * borderWidth), and the overflow is cropped. For example,
                    // with side 620 and a 1240x930 bitmap, the scale is max(0.5, 0.667) = 0.667
                    // and the scaled size is 827x620.
                    float scaleFactor = Math.max((this.previewSize + borderWidth * 2.0F) / bitmap.getWidth(),
                            (this.previewSize + borderWidth * 2.0F) / bitmap.getHeight());
                    // Offsets center the scaled image in the square. In the example above, tx =
                    // 310 - 413.3 = -103.3 and ty = 310 - 310 = 0, so only the wide axis shifts.
                    float tx = (this.previewSize + borderWidth * 2.0F) / 2.0F - bitmap.getWidth() * scaleFactor / 2.0F;
                    float ty = (this.previewSize + borderWidth * 2.0F) / 2.0F - bitmap.getHeight() * scaleFactor / 2.0F;
                    scalableView.setImageScale(tx, ty, scaleFactor, bitmap.getWidth() * scaleFactor,
                            bitmap.getHeight() * scaleFactor);
                    PointF centerPoint = new PointF();
                    centerPoint.x = (this.previewSize + borderWidth * 2.0F) / 2.0F;
                    centerPoint.y = (this.previewSize + borderWidth * 2.0F) / 2.0F;
                    scalableView.setImageCenterPoint(centerPoint);
                    scalableView.updateMatrix();
                    scalableView.setViewSize((int) (this.previewSize + borderWidth * 2.0F),
                            (int) (this.previewSize + borderWidth * 2.0F), new int[]{0, 0});
                    scalableView.updateInitResolution(previewResolution, previewResolution);
                    // Saved edit values are restored only for the template's own image. A newly
                    // picked image, or a discard, starts from the reset matrix.
                    if (!discardEdits && currentTemplate.getImagePath().equals(editState.getImagePath())) {
                        initEditValues();
                    }
                    // Because && binds tighter than ||, a default template always marks the state
                    // pending, while a user template does so only when its text was modified.
                    if (currentTemplate.getType() == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue()
                            || currentTemplate.getType() == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()
                            && editState.isTextModified()) {
                        editState.setPending(true);
                    }
                    if (discardEdits) {
                        applyDiscardedEdits();
                    }
                    InstaxUtil.logDebug(logTag, "Bitmap 作成終了");
                    updateTextHint();
                    refreshEditButtons();
                    updateDetailVisibility();
                    editPanelLayout.setVisibility(View.VISIBLE);
                    InstaxUtil.logMemoryUsage(logTag);
                    break;
                }

                case 550: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_SET_FILTER]");
                    FilterType filterType = (FilterType) message.obj;
                    // arg1 == 1 forces the filter to be applied again even when it equals the
                    // current one.
                    if (message.arg1 == 1 || filterType != editState.getFilter()) {
                        applyFilterToEditor(filterType);
                    }
                    // Settings open with request code 103. The 500 message that follows has arg1
                    // 0, so the progress dialog is dismissed too.
                    break;
                }

                case 551:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_TO_PREVIEW]");
                    // Only a DISCARD result reverts the templates. Every result returns to preview
                    // mode.
                    if ((LayoutEditPanel.ResultAction) message.obj == LayoutEditPanel.ResultAction.DISCARD) {
                        discardEdits = true;
                        applyEditedTemplates();
                        setFramesVisibility(0);
                        updateNoticeIcon();
                    }
                    Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
                    switchToPreviewMode();
                    break;

                case 553: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_CHANGED_CUSTOM_FILTER]");
                    SeekBar seekBar = (SeekBar) message.obj;
                    editState.setCustomFilterApplied(true);
                    // Retryable connection failures close the control parts. Case 631 and case 633
                    // keep them and clear the print request instead.
                    editPanel.setManualFilterValue(message.arg1, (EditState.ColorAdjustment) seekBar.getTag(),
                            seekBar.getMax() - EditState.zoomSteps * 2, getTemplateViews(), null);
                    break;
                }

                case 554:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ADJUST]");
                    startAdjustEdit();
                    break;

                case 555:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_SCALE]");
                    startScaleEdit();
                    break;

                case 556:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ROTATE]");
                    startRotateEdit();
                    break;

                case 557:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_INVISIBLE_ADJUST_MASK]");
                    hideAdjustMask();
                    editState.setMode((EditState.EditorMode) message.obj);
                    break;

                case 600:
                    InstaxUtil.logDebug(logTag, "Wifi設定変更 / アクセスポイント一覧取得開始");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    this.connectDialog.showSearching();
                    this.connectDialog.show();
                    disableScalableView();
                    WifiControl2.getInstance().startDetect();
                    break;

                case 601:
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧取得スレッド開始");
                    break;

                case 602: {
                    InstaxUtil.logDebug(logTag, "アクセスポイント一覧表示");
                    ArrayList accessPointList = (ArrayList) message.obj;
                    // Exactly one access point found: if its SSID is already a key in
                    // passwordPrefs, the app connects directly. Otherwise the user confirms the
                    // single entry. Zero or several results go to the list.
                    if (accessPointList.size() == 1) {
                        Map storedKeys = passwordPrefs.getAll();
                        savedAccessPoints = storedKeys;
                        boolean knownAccessPoint = false;
                        if (storedKeys != null && storedKeys.size() != 0) {
                            Iterator iterator = savedAccessPoints.entrySet().iterator();
                            // The loop runs over every entry, even after a match, so that each
                            // registered access point is logged.
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                if (((String) entry.getKey()).equals(accessPointList.get(0))) {
                                    knownAccessPoint = true;
                                }
                                InstaxUtil.logDebug(logTag, "登録済みアクセスポイント : " + (String) entry.getKey());
                            }
                        }
                        if (knownAccessPoint) {
                            InstaxUtil.logDebug(logTag, "接続したことがあるAPに接続 : " + (String) accessPointList.get(0));
                            this.connectDialog.connectToAccessPoint((String) accessPointList.get(0));
                            break;
                        }
                        InstaxUtil.logDebug(logTag, "アクセスポイントを1件のみ検出");
                        this.connectDialog.showSingleAccessPoint((String) accessPointList.get(0));
                        break;
                    }
                    this.connectDialog.showAccessPointList(accessPointList);
                    break;
                }

                case 603:
                    InstaxUtil.logDebug(logTag, "Instax検出キャンセル(EVENT_DETECT_AP_CANCEL)");
                    WifiControl2.getInstance().cancelDetect();
                    releaseControlParts();
                    break;

                case 605:
                    InstaxUtil.logDebug(logTag, "AP選択をキャンセル(EVENT_SELECT_AP_CANCEL)");
                    releaseControlParts();
                    break;

                case 607:
                    InstaxUtil.logDebug(logTag, "Instax接続キャンセル");
                    WifiControl2.getInstance().cancelConnect();
                    releaseControlParts();
                    break;

                case 608: {
                    InstaxUtil.logDebug(logTag, "Instax接続完了");
                    this.connectDialog.showConnected();
                    handlerMsg.what = 500;
                    handlerMsg.arg1 = 1;
                    // The connected dialog stays visible for one second. arg1 = 1 keeps the
                    // progress dialog that is shown next.
                    handler.sendMessageDelayed(handlerMsg, 1000L);
                    apName = null;
                    // getCurrentSsid is polled until it returns a non-null value, because the SSID
                    // becomes the key for the stored password in the 700 and 744 cases.
                    while (apName == null) {
                        apName = WifiControl2.getInstance().getCurrentSsid();
                    }
                    progressDialog.showProgress();
                    Message nextMsg = Message.obtain();
                    nextMsg.what = 700;
                    handler.sendMessage(nextMsg);
                    break;
                }

                case 609: {
                    // The 745 value in arg1 marks a retry failure and is checked by both the 730
                    // and 732 cases.
                    int hasPassword = message.arg1;
                    if (hasPassword == 1) {
                        this.connectDialog.showPasswordInput(true);
                        this.connectDialog.show();
                    } else if (hasPassword == 0) {
                        this.connectDialog.showPasswordInput(false);
                        this.connectDialog.show();
                    } else {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }

                case 610: {
                    InstaxUtil.logDebug(logTag, "入力したパスワードを取得");
                    progressDialog.showProgress();
                    int password = message.arg1;
                    InstaxUtil.logDebug(logTag, "instax 初期化処理開始[EVENT_CONNECT_INSTAX_FIN]");
                    InstaxControl.getInstance().setCurrentPassword(password);
                    InstaxControl.getInstance().runMode(1);
                    handlerMsg.what = 500;
                    handlerMsg.arg1 = 1;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                case 611: {
                    InstaxUtil.logDebug(logTag, "設定画面を表示");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Dialog dialog = this.connectDialog;
                    if (dialog != null && dialog.isShowing()) {
                        this.connectDialog.dismiss();
                    }
                    Intent settingsIntent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                    settingsIntent.putExtra(extraKey, InstaxUtil.ScreenId.PREVIEW.value);
                    startActivityForResult(settingsIntent, 103);
                    handlerMsg.what = 500;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                case 612:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    releaseControlParts();
                    break;

                case 630:
                case 632:
                    this.connectDialog.showRetry();
                    this.connectDialog.show();
                    releaseControlParts();
                    break;

                case 631:
                case 633:
                    this.connectDialog.showConnectFailed();
                    this.connectDialog.show();
                    connectFailed = true;
                    printRequested = false;
                    // The failure also drops the print request, so a later status event does not
                    // start sending.
                    break;

                case 634:
                    if (!progressDialog.isShowing()) {
                        progressDialog.showProgress();
                    }
                    break;

                case 700: {
                    filmEmpty = false;
                    otherUserError = false;
                    InstaxUtil.logDebug(logTag, "instax 初期化処理開始[EVENT_INITIAL_START]");
                    // -2 is passed when no password was ever stored for this SSID. The
                    // password-mismatch branch in the 730 case tests for the same -2 to decide
                    // whether to ask for input.
                    int savedPassword = passwordPrefs.getInt(apName, -2);
                    InstaxControl.getInstance().setCurrentPassword(savedPassword);
                    InstaxControl.getInstance().runMode(1);
                    break;
                }

                case 701: {
                    // Printer info received: check the paper type, then send the image if a print was requested
                    Object obj = message.obj;
                    if (obj != null) {
                        printerStatus = (PrinterStatus) obj;
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    isConnectedAtStart = true;
                    updateConnectionStatus();
                    // The model name is normalized before comparison: the generic "INSTAX-xxxx"
                    // reply is treated as the SP1 model.
                    String modelName = printerStatus.message;
                    if (modelName.equals("INSTAX-xxxx")) {
                        modelName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
                    }
                    String printerModelKey = getResources().getString(StringResources.printerModelKey);
                    String savedModelName = preferences.getString(printerModelKey, null);
                    InstaxUtil.PrinterModel[] models = InstaxUtil.PrinterModel.values();
                    InstaxUtil.PrinterModel savedModel = null;
                    for (int i = 0; i < models.length; i++) {
                        InstaxUtil.PrinterModel model = models[i];
                        if (model.getModelName().equals(savedModelName)) {
                            savedModel = model;
                        }
                    }
                    // A changed model is saved synchronously with commit() before the check below.
                    // The paper change dialog then stops this event, so nothing is sent when the
                    // aspect ratio differs.
                    if (!modelName.equals(savedModelName)) {
                        InstaxUtil.PrinterModel[] connectedModels = InstaxUtil.PrinterModel.values();
                        InstaxUtil.PrinterModel connectedModel = null;
                        for (int i = 0; i < connectedModels.length; i++) {
                            InstaxUtil.PrinterModel model = connectedModels[i];
                            if (model.getModelName().equals(modelName)) {
                                connectedModel = model;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getResources().getString(StringResources.printerModelKey), modelName);
                                editor.commit();
                                break;
                            }
                        }
                        if (connectedModel.getAspectRatio() != savedModel.getAspectRatio()) {
                            this.paperChangeDialog.show();
                            break;
                        }
                    }
                    // Precedence groups this as (printRequested && !filmEmpty) || (RESUME_MODE &&
                    // !resumeHandled), so a resume send ignores filmEmpty and an explicit print
                    // request ignores resumeHandled.
                    if (printRequested && !filmEmpty
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE && !this.resumeHandled) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        showSendingState();
                        InstaxUtil.logDebug(logTag, "画像送信開始");
                        renderEditedImage();
                        Analytics.logScreen(getApplicationContext(), "DataSending");
                        sendPrintAnalytics(true, true, true);
                        // A warning text is passed only when the confirmation preference is false
                        // (it defaults to true) and the printer is not SP1. Otherwise null is
                        // sent.
                        String warningText = !preferences.getBoolean(
                                getResources().getString(StringResources.confirmPrefKey), true)
                                && !printerStatus.message.equals(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName())
                                ? getResources().getString(StringResources.sendWarningText)
                                : null;
                        InstaxControl.getInstance().runSendImage(3, this.previewBitmap, warningText);
                        break;
                    }
                    // This point is reached when no send is due, so the print button is swapped
                    // for the connect button animation.
                    printButton.setVisibility(View.INVISIBLE);
                    updatePrintButtons();
                    Animation animation = AnimationUtils.loadAnimation(this, AttrResources.spinnerAnimation);
                    this.connectButton.startAnimation(animation);
                    break;
                }

                case 702:
                    filmEmpty = false;
                    otherUserError = false;
                    InstaxUtil.logDebug(logTag, "instaxInfo 取得開始");
                    InstaxControl.getInstance().runMode(2);
                    progressDialog.showProgress();
                    break;

                case 703:
                    otherUserError = false;
                    filmEmpty = false;
                    printerStatus = (PrinterStatus) message.obj;
                    // printFinished is set by the 709 and 737 cases, so the status that arrives
                    // after a print shows completion instead of starting another send.
                    if (this.printFinished) {
                        InstaxControl.getInstance().runMode(10);
                        this.connectDialog.showPrintComplete();
                        this.connectDialog.show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    // A pending cancel stops here, before the 701 step can start a send.
                    if (cancelRequested) {
                        resumeLayout(false);
                        updateConnectionStatus();
                        releaseControlParts();
                        break;
                    }
                    this.printFinished = false;
                    // This message carries no obj, so the 701 case keeps the printerStatus just
                    // assigned here rather than overwriting it.
                    handlerMsg.what = 701;
                    handler.sendMessage(handlerMsg);
                    break;

                case 704: {
                    PrintEvent event = (PrintEvent) message.obj;
                    if (event.status == PrintEvent.Status.ST_IDLE && event.errorCode == PrintEvent.ErrorCode.RET_OK) {
                        Analytics.logScreen(getApplicationContext(), "DataSending");
                        InstaxUtil.logDebug(logTag, "画像送信スレッド起動");
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    handlerMsg.what = 736;
                    handlerMsg.obj = event;
                    handler.sendMessage(handlerMsg);
                    break;
                }

                case 705:
                    InstaxUtil.logDebug(logTag, "画像送信終了");
                    editHintLayout.setVisibility(View.INVISIBLE);
                    InstaxUtil.stopLoadingAnimation(printingIcon);
                    loadingProgress.setProgress(0);
                    this.printingText.setText(StringResources.printingText);
                    this.printingLayout.setVisibility(View.VISIBLE);
                    Analytics.logScreen(getApplicationContext(), "Printing");
                    InstaxUtil.logDebug(logTag, "画像印刷開始");
                    InstaxControl.getInstance().runMode(4);
                    break;

                case 708: {
                    InstaxUtil.logDebug(logTag, "画像印刷スレッド起動");
                    PrintEvent event = (PrintEvent) message.obj;
                    if (event.status == PrintEvent.Status.ST_IDLE && event.errorCode == PrintEvent.ErrorCode.RET_OK) {
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;
                }

                case 709: {
                    // Printing finished: save the printed image
                    handlerMsg.what = 505;
                    handlerMsg.arg1 = 0;
                    handlerMsg.obj = null;
                    handler.sendMessage(handlerMsg);
                    InstaxUtil.logDebug(logTag, "画像印刷終了");
                    savePrinterPrefs();
                    this.printFinished = true;
                    // The progress bar is set to 100 only on success. Otherwise the last reported
                    // value stays.
                    if (((PrintEvent) message.obj).errorCode == PrintEvent.ErrorCode.RET_OK) {
                        loadingProgress.setProgress(100);
                    }
                    int currentPrintMode = printMode;
                    if (currentPrintMode != InstaxUtil.ScreenId.REPRINT.value && currentPrintMode != Integer.MIN_VALUE) {
                        InstaxUtil.isShareTarget(currentPrintMode);
                    }
                    Analytics.logScreen(getApplicationContext(), "MyTemplatePreview");
                    this.connectDialog.showPrintComplete();
                    InstaxControl.getInstance().runMode(2);
                    break;
                }

                case 713:
                case 741:
                    releaseControlParts();
                    break;

                case 714:
                    if (InstaxControl.getInstance().isPrinting()) {
                        // obj arrives as text, and the value is parsed. A non-numeric value ends
                        // in the outer catch. Polling with runMode(7) continues only while the
                        // control reports printing.
                        int progress = Integer.parseInt(message.obj.toString());
                        loadingProgress.setProgress(progress);
                        InstaxUtil.logDebug(logTag, "画像印刷進捗率 : " + String.valueOf(progress) + "%");
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;

                case 730: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + event.errorCode);
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (message.arg1 == 745) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                    } else {
                        PrintEvent.ErrorCode errorCode = event.errorCode;
                        if (errorCode == PrintEvent.ErrorCode.E_UNMATCH_PASS) {
                            // No stored password yet: ask for one
                            if (passwordPrefs.getInt(apName, -2) == -2) {
                                int hasPassword = message.arg1;
                                // The arg1 values 1 and 0 choose the two variants of the password
                                // input, the same way as in the 609 case. Any other value is
                                // treated as a connection failure.
                                if (hasPassword == 1) {
                                    this.connectDialog.showPasswordInput(true);
                                    this.connectDialog.show();
                                } else if (hasPassword == 0) {
                                    this.connectDialog.showPasswordInput(false);
                                    this.connectDialog.show();
                                } else {
                                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                                }
                            } else {
                                errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                            }
                        } else if (errorCode == PrintEvent.ErrorCode.E_OTHER_USED && printRequested) {
                            errorDialogHelper.showError(event);
                            otherUserError = true;
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        }
                    }
                    isConnectedAtStart = false;
                    showPreviewLayout();
                    updateConnectionStatus();
                    break;
                }

                case 731: {
                    printerStatus = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    PrintEvent emptyEvent = new PrintEvent();
                    // arg1 == 1 means the battery is empty; any other value is reported as empty
                    // film. The printer stays marked connected.
                    if (message.arg1 == 1) {
                        InstaxUtil.logDebug(logTag, "バッテリー切れ");
                        emptyEvent.errorCode = PrintEvent.ErrorCode.E_BATTERY_EMPTY;
                        errorDialogHelper.showError(emptyEvent);
                    } else {
                        InstaxUtil.logDebug(logTag, "フィルム切れ");
                        emptyEvent.errorCode = PrintEvent.ErrorCode.E_FILM_EMPTY;
                        errorDialogHelper.showError(emptyEvent);
                    }
                    isConnectedAtStart = true;
                    printButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    connectedText.setVisibility(View.VISIBLE);
                    topLayout.setBackgroundColor(getResources().getColor(ColorResources.disconnectedColor));
                    updatePrintButtons();
                    updateConnectionStatus();
                    break;
                }

                case 732: {
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // arg1 == 745 marks a failed retry, and arg2 == 1 chooses the send-failed
                    // dialog over the generic retry message.
                    if (message.arg1 == 745) {
                        InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR(Retry Error)");
                        if (message.arg2 == 1) {
                            errorDialogHelper.showSendFailDialog(StringResources.printErrorMessage);
                            printerStatus = (PrinterStatus) message.obj;
                            updateConnectionStatus();
                        } else {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                        }
                        resultLayout.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        refreshButtons();
                        bottomLayout.setVisibility(View.INVISIBLE);
                        this.printingLayout.setVisibility(View.INVISIBLE);
                        this.addButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                        InstaxUtil.isShareTarget(printMode);
                        editHintLayout.setVisibility(View.INVISIBLE);
                        InstaxUtil.stopLoadingAnimation(printingIcon);
                        printButton.setVisibility(View.INVISIBLE);
                        updatePrintButtons();
                        break;
                    }
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR , ErrCode : " + event.errorCode);
                    PrintEvent.ErrorCode errorCode = event.errorCode;
                    if (errorCode == PrintEvent.ErrorCode.E_OTHER_USED && printRequested) {
                        errorDialogHelper.showError(event);
                        otherUserError = true;
                        break;
                    }
                    if (errorCode == PrintEvent.ErrorCode.E_UNMATCH_PASS) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    if (errorCode == PrintEvent.ErrorCode.E_COVER_OPEN) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_COVER_OPEN_ERROR);
                        break;
                    }
                    // A failure after a connection had been made also resets the control's
                    // initialized state. Without a prior connection, only the message appears.
                    if (isConnectedAtStart) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        isConnectedAtStart = false;
                        InstaxControl.getInstance().resetInitialized();
                        showPreviewLayout();
                        updateConnectionStatus();
                        break;
                    }
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    break;
                }

                case 733:
                    printerStatus = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    // A dialog appears only when the user actually asked to print. A plain status
                    // check just updates the buttons.
                    if (printRequested) {
                        PrintEvent emptyEvent = new PrintEvent();
                        if (message.arg1 == 1) {
                            InstaxUtil.logDebug(logTag, "バッテリー切れ");
                            emptyEvent.errorCode = PrintEvent.ErrorCode.E_BATTERY_EMPTY;
                        } else {
                            InstaxUtil.logDebug(logTag, "フィルム切れ");
                            emptyEvent.errorCode = PrintEvent.ErrorCode.E_FILM_EMPTY;
                        }
                        errorDialogHelper.showError(emptyEvent);
                    }
                    // filmEmpty stops the 701 case from sending and the 1101 case from resetting
                    // the layout, until the 700, 702 or 703 cases clear it.
                    filmEmpty = true;
                    isConnectedAtStart = true;
                    printButton.setVisibility(View.INVISIBLE);
                    updatePrintButtons();
                    updateConnectionStatus();
                    break;

                case 734:
                    printerStatus = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_UNMATCH_PASS");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    isConnectedAtStart = false;
                    showPreviewLayout();
                    updateConnectionStatus();
                    break;

                case 735:
                    printerStatus = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_COVER_OPEN");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent coverEvent = new PrintEvent();
                        InstaxUtil.logDebug(logTag, "カバーオープン");
                        coverEvent.errorCode = PrintEvent.ErrorCode.E_COVER_OPEN;
                        errorDialogHelper.showError(coverEvent);
                    }
                    isConnectedAtStart = true;
                    printButton.setVisibility(View.INVISIBLE);
                    editHintLayout.setVisibility(View.INVISIBLE);
                    updatePrintButtons();
                    updateConnectionStatus();
                    break;

                case 736: {
                    // Sending the image failed
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "画像送信失敗 : " + event.errorCode);
                    Bitmap bitmap = this.previewBitmap;
                    // The prepared bitmap is released on any send failure, so a later print
                    // renders it again.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        this.previewBitmap.recycle();
                        this.previewBitmap = null;
                        System.gc();
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "処理中ダイアログを非表示");
                        progressDialog.dismiss();
                    }
                    PrintEvent.ErrorCode errorCode = event.errorCode;
                    // These codes end the send with a dialog and the result layout. The order of
                    // the two checks matters: a code in this first list never reaches the
                    // reconnect path below, even if it also looks connection-related.
                    if (errorCode != PrintEvent.ErrorCode.E_MAKE_SOCKET
                            && errorCode != PrintEvent.ErrorCode.E_RCV_TIMEOUT
                            && errorCode != PrintEvent.ErrorCode.E_RCV_FRAME
                            && errorCode != PrintEvent.ErrorCode.E_FILM_EMPTY
                            && errorCode != PrintEvent.ErrorCode.E_BATTERY_EMPTY
                            && errorCode != PrintEvent.ErrorCode.E_IMAGE_SIZE_OVER
                            && errorCode != PrintEvent.ErrorCode.E_NOT_IMAGE_DATA
                            && errorCode != PrintEvent.ErrorCode.E_OTHER_USED
                            && errorCode != PrintEvent.ErrorCode.E_PRINTING
                            && errorCode != PrintEvent.ErrorCode.E_EJECTING
                            && errorCode != PrintEvent.ErrorCode.E_NOT_SUPPORTED
                            && errorCode != PrintEvent.ErrorCode.E_NOT_FIRMWARE_DATA
                            && errorCode != PrintEvent.ErrorCode.E_FWUPDATE_FAIL
                            && errorCode != PrintEvent.ErrorCode.E_SND_TIMEOUT) {
                        // Codes not in either list show the retry message and drop to
                        // disconnected. The codes listed here fall through to a fresh
                        // initialization with the retry flag set.
                        if (errorCode != PrintEvent.ErrorCode.E_NOT_FOUND
                                && errorCode != PrintEvent.ErrorCode.E_CONNECT
                                && errorCode != PrintEvent.ErrorCode.E_COVER_OPEN
                                && errorCode != PrintEvent.ErrorCode.E_TESTING
                                && errorCode != PrintEvent.ErrorCode.E_UNMATCH_PASS) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                            showPreviewLayout();
                            isConnectedAtStart = false;
                            updateConnectionStatus();
                            break;
                        }
                        // Connection-level error: initialize again and retry
                        int savedPassword = passwordPrefs.getInt(apName, -2);
                        InstaxControl.getInstance().setRetry(true);
                        InstaxControl.getInstance().setCurrentPassword(savedPassword);
                        InstaxControl.getInstance().runMode(1);
                        break;
                    }
                    // Other-user errors also set otherUserError, which keeps the 1101 case from
                    // resetting the layout.
                    if (errorCode == PrintEvent.ErrorCode.E_OTHER_USED) {
                        errorDialogHelper.showError(event);
                        otherUserError = true;
                    } else if (errorCode == PrintEvent.ErrorCode.E_BATTERY_EMPTY) {
                        errorDialogHelper.showSendFailDialog(StringResources.batteryEmptyMessage);
                    } else {
                        errorDialogHelper.showSendFailDialog(StringResources.printErrorMessage);
                    }
                    resultLayout.setVisibility(View.VISIBLE);
                    printButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    connectedText.setVisibility(View.VISIBLE);
                    topLayout.setBackgroundColor(getResources().getColor(ColorResources.disconnectedColor));
                    updatePrintButtons();
                    cancelButton.setVisibility(View.VISIBLE);
                    shareButton.setVisibility(View.VISIBLE);
                    refreshButtons();
                    bottomLayout.setVisibility(View.INVISIBLE);
                    editHintLayout.setVisibility(View.VISIBLE);
                    InstaxUtil.startLoadingAnimation(printingIcon);
                    this.printingLayout.setVisibility(View.INVISIBLE);
                    this.addButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    refreshButtons();
                    if (InstaxUtil.isShareTarget(printMode)) {
                        WifiControl.isNetworkUnavailable(getApplicationContext());
                    }
                    scalableView.setTouchable(false);
                    break;
                }

                case 737: {
                    InstaxUtil.logDebug(logTag, "EVENT_PRNT_IMAGE_ERROR");
                    isConnectedAtStart = false;
                    // Set even on error, so the next status event closes the print flow.
                    this.printFinished = true;
                    savePrinterPrefs();
                    showPreviewLayout();
                    updateConnectionStatus();
                    PrintEvent event = (PrintEvent) message.obj;
                    // An empty battery gets the specific error dialog. Every other code gets the
                    // generic print failure.
                    if (event.errorCode != PrintEvent.ErrorCode.E_BATTERY_EMPTY) {
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_PRINT_ERROR);
                        break;
                    }
                    errorDialogHelper.showError(event);
                    break;
                }

                case 738:
                    InstaxUtil.logDebug(logTag, "EVENT_SEND_IMAGE_CANCEL_ERROR");
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FAILED_CANCEL_ERROR);
                    break;

                case 739:
                    releaseControlParts();
                    break;

                case 740:
                    errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.FUNCTION_VERSION_UNMATCH_ERROR);
                    break;

                case 744: {
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_FUNCTION_VER_SUCCESS]");
                    SharedPreferences.Editor editor = passwordPrefs.edit();
                    editor.putInt(apName, InstaxControl.getInstance().getCurrentPassword());
                    editor.commit();
                    InstaxControl.getInstance().runMode(15);
                    break;
                }

                case 757: {
                    InstaxUtil.logDebug(logTag, "[EVENT_FW_UPDATE]");
                    PrinterStatus fwStatus = (PrinterStatus) message.obj;
                    Intent fwUpdateIntent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                    fwUpdateIntent.putExtra(getResources().getString(StringResources.firmwareExtraKey),
                            InstaxUtil.ScreenId.PREVIEW.value);
                    fwUpdateIntent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(),
                            fwStatus.firmwareVersion);
                    fwUpdateIntent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey(),
                            printerStatus.message);
                    // Request code 543 identifies this firmware screen's result.
                    startActivityForResult(fwUpdateIntent, 543);
                    break;
                }

                case 800:
                    hideStatusView(message.arg1 == 1);
                    break;

                case 1101:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The layout falls back to the preview only if no film, other-user, loading,
                    // print or resume state wants it kept. All of these flags are cleared
                    // afterwards regardless.
                    if (!filmEmpty && !otherUserError && !imageLoading && !printRequested
                            && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        showPreviewLayout();
                        isConnectedAtStart = false;
                        updateConnectionStatus();
                    }
                    releaseControlParts();
                    imageLoading = false;
                    printRequested = false;
                    otherUserError = false;
                    filmEmpty = false;
                    resumeRequested = false;
                    break;

                case 1102:
                    isConnectedAtStart = false;
                    this.currentFileName = null;
                    // Integer.MIN_VALUE means no album source, so the ad screen opens. Any other
                    // value opens the album activity, which needs a network.
                    if (albumSource != Integer.MIN_VALUE) {
                        if (!WifiControl.isNetworkUnavailable(getApplicationContext())) {
                            launchWithState(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    showAdScreen();
                    break;

                case 1103:
                    // arg1 == 1 releases the activity, but in share-target mode only when the
                    // network is available.
                    if (message.arg1 == 1) {
                        if (InstaxUtil.isShareTarget(printMode)
                                && WifiControl.isNetworkUnavailable(getApplicationContext())) {
                            errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR2);
                            break;
                        }
                        releaseResources();
                        break;
                    }
                    isConnectedAtStart = false;
                    this.currentFileName = null;
                    if (albumSource != Integer.MIN_VALUE) {
                        if (!WifiControl.isNetworkUnavailable(getApplicationContext())) {
                            launchWithState(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialogHelper.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    showAdScreen();
                    break;

                case 1104:
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_PASSWORD_ENABLE]");
                    break;

                case 1113: {
                    Intent closeIntent = new Intent();
                    closeIntent.putExtra("IsForceClose", true);
                    // Callers can tell a forced close apart by the IsForceClose extra on a
                    // canceled result.
                    setResult(RESULT_CANCELED, closeIntent);
                    releaseResources();
                    break;
                }

                case 1117:
                    updateColorInfo((ColorPickerView.ColorInfo) message.obj, message.arg1, message.arg2);
                    break;

                case 1118: {
                    FontFormatPanelLayout.TextAlignment align = (FontFormatPanelLayout.TextAlignment) message.obj;
                    // Alignments are passed by ordinal, so reordering those enums changes the
                    // values updateTextInfo receives.
                    updateTextInfo(message.arg1, align.getVerticalAlign().ordinal(),
                            align.getHorizontalAlign().ordinal());
                    break;
                }

                case 1500: {
                    InstaxUtil.logDebug(logTag, "プレビュー画面でマイテンプレートを変更する");
                    dismissDialogs();
                    PrintTemplate template = pendingTemplate;
                    if (template != null) {
                        currentTemplate = template;
                    }
                    pendingTemplate = null;
                    // While the album is requested, -1 is passed so no template is selected, and
                    // the template button is then clicked to reopen the list.
                    selectTemplate(albumRequested ? -1 : currentTemplate.getId());
                    applyEditedTemplates();
                    editState = new EditState();
                    editPanel.setCurrentValue(editState);
                    loadPreviewImage();
                    hideAllControls();
                    if (albumRequested) {
                        templateButton.performClick();
                    }
                    break;
                }

                case 1501:
                    InstaxUtil.logDebug(logTag, "プレビュー画面(編集あり)で、破棄確認→破棄が押下された");
                    dismissDialogs();
                    applyEditedTemplates();
                    editState = new EditState();
                    editPanel.setCurrentValue(editState);
                    loadPreviewImage();
                    hideAllControls();
                    break;

                case 1502: {
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート削除確認で、削除確認→削除が押下された");
                    dismissDialogs();
                    NameCardTemplateUtil.deleteUserTemplate(getApplicationContext(), currentTemplate.getId());
                    userTemplateMap = NameCardTemplateUtil.createUserTemplatesMap(getApplicationContext());
                    refreshButtons();
                    buildThumbnails();
                    // After a deletion, the first default template is the fallback. If a user
                    // template remains, the first one is used and its thumbnail selected.
                    currentTemplate = defaultTemplates[0];
                    PrintTemplate[] templates = userTemplates;
                    if (templates.length != 0) {
                        currentTemplate = templates[0];
                        selectTemplate(currentTemplate.getId());
                    }
                    editState = new EditState();
                    editPanel.setCurrentValue(editState);
                    loadPreviewImage();
                    hideAllControls();
                    break;
                }

                case 1503:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート上書き保存");
                    dismissDialogs();
                    saveTemplate(false, currentTemplate);
                    break;

                case 1504:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート新規保存");
                    dismissDialogs();
                    // showTemplateLimitDialog returns true when it took over, and then nothing is
                    // saved.
                    if (showTemplateLimitDialog()) {
                        break;
                    }
                    saveTemplate(true, currentTemplate);
                    break;

                case 1505:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート数オーバーメッセージ");
                    dismissDialogs();
                    break;

                case 1506:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバーで編集：開始");
                    dismissDialogs();
                    // The limit dialog can come from two places: this flag sends the user to the
                    // album, and otherwise image editing starts. The flag is cleared after one
                    // use.
                    if (openAlbumAfterLimit) {
                        openPhotoAlbum();
                        openAlbumAfterLimit = false;
                        break;
                    }
                    enterImageEditMode();
                    break;

                case 1507:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバー編集：戻る");
                    dismissDialogs();
                    openAlbumAfterLimit = false;
                    break;

                case 1508:
                    InstaxUtil.logDebug(logTag, "ユーザーテンプレート保存可能数オーバーでデフォルトテンプレート一覧：継続");
                    dismissDialogs();
                    // fromTemplate decides whether the list opens in the dialog or in the template
                    // grid screen.
                    if (fromTemplate) {
                        templateDialog.showTemplateList();
                        templateDialog.show();
                        break;
                    }
                    startTemplateGrid();
                    break;

                case 1509:
                    InstaxUtil.logDebug(logTag, "テキスト編集状態で、デフォルトテンプレート一覧を開く：継続");
                    dismissDialogs();
                    applyEditedTemplates();
                    updateDetailVisibility();
                    startTemplateGrid();
                    break;

                case 1511:
                    dismissDialogs();
                    albumRequested = false;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            InstaxUtil.logMessage(logTag, "handleMessage() [Exception 発生]", ex, true);
        }
        return false;
    }
}
