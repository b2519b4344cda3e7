package com.elsadex.instaxshare.preview;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.Template;
import Component.TemplateBunkatsuView;
import Component.TemplateKumiView;
import Component.TemplateLayout;

import firmware.PrinterStatus;

import app.model.SingleButtonDialog;
import app.model.FilterType;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;
import dialog.EditDialog;
import editor.EditorModel;
import util.AppController;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import app.ui.BaseActivity;
import ui.CanvasInfoDialog;
import ui.DrawableRes;
import ui.IdRes;
import app.ui.InstaxControl;
import ui.LayoutRes;
import ui.PrintProgressDialog;
import ui.StringRes;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.MainActivity;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.InstaxControlDialog;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {
    // This field is static, so one value is shared by every instance of this activity.
    private static float baseScale;
    private static float scaleLimit = 10.0F;
    private FontFitWithWidthTextView titleText;
    private FontFitWithWidthTextView subtitleText;
    private ImageView previewImage;
    private PrinterStatus printerInfo;
    private FontFitWithWidthTextView titleText2;
    private ImageButton reprintButton;
    private CustomViewPager viewPager;
    private RelativeLayout bottomBar;
    private Button printButton;
    private TextView statusText;
    private ErrorDialogManager connectionMonitor;
    private AspectRatio aspectRatio;
    private InstaxControlDialog bunkatsuHelper;
    private TextView completeHintTextView;
    private EditDialog editorHelper;
    private CanvasInfoDialog canvasHelper;
    private PrintProgressDialog progressDialog;
    private int displayWidth;
    private SingleButtonDialog modelDialog;
    private int displayHeight;
    private ImageView centerImage;
    private ArrayList imageList;
    private ImageView cropImage;
    private ImageButton backButton2;
    private ScalableView scalableView;
    private RelativeLayout buttonLayout;
    private LinearLayout bottomLayout;
    private ImageView bannerImage;
    private LinearLayout buttonRow;
    private boolean[] selectedFlags;
    private CustomProgress customProgress;
    private ArrayList pageList;
    private RelativeLayout containerLayout;
    private ImageButton menuButton;
    private Button cancelButton;
    private EditorModel editorModel;
    private int printMode;
    private InstaxShareAppication app;
    private Handler handler;
    private RelativeLayout backgroundLayout;
    private ImageView leftImage;
    private AppController appController;
    private ImageView rightImage;
    private LayoutEditPanel editPanel;
    private Bitmap previewBitmap;
    private String logTag = PreviewActivity.class.getSimpleName();
    private Bitmap cachedBitmap = null;
    private MaskImageView maskImage = null;
    private MaskImageViewWithAttentionmark attentionMaskImage = null;
    private boolean combiMode = false;
    private boolean editing = false;
    private boolean animating2 = false;
    private boolean animating = false;
    private FrameLayout overlayLayout = null;
    private TemplateLayout templateView = null;
    private String imagePath = null;
    private float scaleValue = 0.0F;
    private int touchStartX = Integer.MIN_VALUE;
    private int touchStartY = Integer.MIN_VALUE;
    private boolean isLoaded = false;
    private InstaxUtil.PrintOption printOption = null;
    private String selectedPath = null;
    private int currentIndex3 = 0;
    private ArrayList templateItems = new ArrayList<>();
    private ArrayList addedIndices = new ArrayList<>();
    private PreviewPagerAdapter pagerAdapter = null;

    /**
     * フィルムタイプ
     */
    public static enum AspectRatio {
        /**
         * 3:4
         */
        FILM_3_4(0),

        /**
         * 1:1
         */
        FILM_1_1(1);

        private final int code;

        private AspectRatio(int numericCode) {
            this.code = numericCode;
        }
    }

    private void trackPrintAnalytics(boolean trackSource, boolean trackTemplate,
                                     boolean trackFilter, boolean trackModel) {
        if (trackSource) {
            // Only the first matching screen is logged. Combi is checked last, so it is logged
            // only when printMode matches none of the listed screens.
            if (this.printMode == InstaxUtil.ScreenId.CAMERA.value) {
                // カメラからの印刷
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Camera");
            } else if (this.printMode == InstaxUtil.ScreenId.RTT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_RealTimeTemplate");
            } else if (printMode == InstaxUtil.ScreenId.GALLERY.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Album");
            } else if (this.printMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Facebook");
            } else if (this.printMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Instagram");
            } else if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Reprint");
            } else if (this.printMode == InstaxUtil.ScreenId.WEIBO.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Weibo");
            } else if (this.printMode == InstaxUtil.ScreenId.DROPBOX.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Dropbox");
            } else if (this.printMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_GooglePhotos");
            } else if (this.printMode == InstaxUtil.ScreenId.FLICKR.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Flicker");
            } else if (this.printMode == InstaxUtil.ScreenId.HASH_TAG_PRINT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Tag");
            } else if (combiMode == true) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Combi");
            }
        }

        if (trackTemplate) {

            // Realtime templates on an SP-3 printer are logged by layout id, and only the two
            // known layouts produce an event. All other cases log the label of the item at
            // currentIndex3, so templateItems must still be populated.
            if (this.printMode == InstaxUtil.ScreenId.RTT.value
                    && PrinterSettings.isPrinterModelSp3(this)) {
                if (this.templateView.layoutId == LayoutRes.realtime_template_1) {
                    Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                            "PrintTemplate_SQ_Realtime1");
                } else if (this.templateView.layoutId == LayoutRes.realtime_template_2) {
                    Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                            "PrintTemplate_SQ_Realtime2");
                }
            } else {
                // 選択しているテンプレートを送信
                Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                        ((Template.Item) this.templateItems.get(this.currentIndex3)).label);
            }
        }

        // フィルタのアナリティクス対応
        if (trackFilter) {

            // Only these four filter types are logged. Any other type sends no filter event.
            if (appController.getQuaternaryType() == FilterType.DEFAULT) {
                // スタンダード
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Standard");
                }

            } else if (appController.getQuaternaryType() == FilterType.QUALITY_SP2) {
                // インテリジェンス
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_I2");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Intelligence");
                }

            } else if (appController.getQuaternaryType() == FilterType.MONOTONE) {
                // モノトーン
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_Monotone");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Monotone");
                }

            } else if (appController.getQuaternaryType() == FilterType.SEPIA) {
                // セピア
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_Sepia");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Sepia");
                }

            }
        }

        if (trackModel) {
            // 印刷機種名を送信
            String c = this.printerInfo.message;

            // This name is replaced with the SP-1 model name so that the loop below can match it.
            if ("INSTAX-xxxx".equals(c) == true) {
                // SP-1機種対応
                c = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
            }

            for (InstaxUtil.PrinterModel pm : InstaxUtil.PrinterModel.values()) {
                if (pm.getModelName().equals(c)) {
                    String labelName = null;
                    // SP-1 is logged with no label; every other model sends its paper count in
                    // hex.
                    if (InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(c) != true) {
                        labelName = InstaxUtil.formatFwVersion(this.printerInfo.paperCount);
                    }
                    Analytics.logEventWithValue(getApplicationContext(),
                            "PrintModel", pm.getBluetoothName(),
                            labelName);
                    // Only the first model with a matching name is logged. If no model matches, no
                    // model event is sent.
                    break;
                }
            }
        }
    }

    private void showPrintingState() {
        this.bottomBar.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
        this.printButton.setVisibility(View.VISIBLE);
        ((TextView) findViewById(IdRes.message_text)).setText(getString(StringRes.print_message));
        this.completeHintTextView.setVisibility(View.INVISIBLE);
        hideHint();
        this.buttonLayout.setVisibility(View.INVISIBLE);
        this.bottomLayout.setVisibility(View.INVISIBLE);
        InstaxUtil.stopProgressAnimation(this.bannerImage);
        this.buttonRow.setVisibility(View.INVISIBLE);
        this.menuButton.setVisibility(View.VISIBLE);
        // The reprint button is shown only for reprints. It is never hidden here, so it keeps any
        // visibility set elsewhere.
        if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
            this.reprintButton.setVisibility(View.VISIBLE);
        }
        if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
            findViewById(IdRes.btn_next).setVisibility(View.INVISIBLE);
            findViewById(IdRes.btn_prev).setVisibility(View.INVISIBLE);
        } else {
            findViewById(IdRes.btn_next).setVisibility(View.VISIBLE);
            findViewById(IdRes.btn_prev).setVisibility(View.VISIBLE);
        }
        this.titleText.setVisibility(View.INVISIBLE);
        this.subtitleText.setVisibility(View.VISIBLE);

        this.backgroundLayout.setBackgroundDrawable(getResources().getDrawable(
                DrawableRes.print_background));

        if (this.printMode == InstaxUtil.ScreenId.RTT.value) {
        } else if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
        }

        // Wi-Fi is re-enabled only for share targets.
        if (InstaxUtil.isSnsScreen(this.printMode)) {
            WifiControl.enableWifi(getApplicationContext());
        }
    }

    // These package-level static accessors let other classes in this package read fields and call
    // private methods of a given activity.
    static AspectRatio getFilmType(PreviewActivity activity) {
        return activity.aspectRatio;
    }

    static void invokeFinish(PreviewActivity activity) {
        activity.releaseAndFinish();
    }

    private void drawFilmImage(Canvas canvas, TemplateKumiView filmView,
                               Template.TemplateType templateType, Rect bounds) {

        ScalableView filmScalableView;
        // A printed count of 0 draws the first film image; any other count draws the second.
        if (filmView.getPrintedCnt() == 0) {
            filmScalableView = filmView.getFirstFilmImageView();
        } else {
            filmScalableView = filmView.getSecondFilmImageView();
        }

        Bitmap srcBitmap = ((BitmapDrawable) filmScalableView.getDrawable()).getBitmap();
        LinearLayout parentLayout = (LinearLayout) filmScalableView.getParent();

        // 余白を含めた表示領域のサイズ
        int imageWidth = parentLayout.getWidth() + filmView.getKumiKerareMargin()[0] * 2;
        // The film's parent layout size plus the kumi kerare margin on each side gives the area
        // the film is fitted from. PAIR01 targets bounds as they are; the other pair types target
        // width and height swapped, because the canvas is turned 90 degrees further down.
        int imageHeight = parentLayout.getHeight() + filmView.getKumiKerareMargin()[1] * 2;
        // 出力サイズへの倍率
        float scaleFromView = computeFitScale(imageWidth, imageHeight
                , (templateType == Template.TemplateType.TEMPLATE_PAIR01) ? bounds.width() : bounds.height()
                , (templateType == Template.TemplateType.TEMPLATE_PAIR01) ? bounds.height() : bounds.width());

        Matrix matrix = new Matrix();
        matrix.set(filmScalableView.getImageMatrix());
        // The view's own image matrix comes first and the output scale is applied after it, so the
        // bitmap built below is already at output size.
        matrix.postScale(scaleFromView, scaleFromView);

        Bitmap transformedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        PointF transformedCenter = new PointF(transformedBitmap.getWidth() / 2,
                transformedBitmap.getHeight() / 2);

        // 移動量の取得＆座標調整
        float[] totalMovement = filmScalableView.getTotalMoveMent();
        // Subtracting the template offset leaves only the user's drag, which is then scaled by
        // scaleFromView when the source rect is placed.
        totalMovement[0] -= filmScalableView.getTemplateOffsetX();
        totalMovement[1] -= filmScalableView.getTemplateOffsetY();

        // 始点座標算出
        Rect srcRect = new Rect(
                (int) (transformedCenter.x
                        - ((templateType == Template.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.width()
                        : bounds.height()) / 2.0f - totalMovement[0] * scaleFromView),
                (int) (transformedCenter.y
                        - ((templateType == Template.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.height()
                        : bounds.width()) / 2.0f - totalMovement[1] * scaleFromView),
                (int) (transformedCenter.x
                        + ((templateType == Template.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.width()
                        : bounds.height()) / 2.0f - totalMovement[0] * scaleFromView),
                (int) (transformedCenter.y
                        + ((templateType == Template.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.height()
                        : bounds.width()) / 2.0f - totalMovement[1] * scaleFromView));
        // 終点座標設定
        Rect destRect = new Rect(0, 0,
                (templateType == Template.TemplateType.TEMPLATE_PAIR01) ? bounds.width() : bounds.height(),
                (templateType == Template.TemplateType.TEMPLATE_PAIR01) ? bounds.height() : bounds.width());

        // The source rect is a window the size of the output, centred on the transformed bitmap
        // and shifted against the drag. For example, with bounds 600x800 and PAIR02, the window is
        // 800x600 and destRect is (0, 0, 800, 600).
        Paint paint = new Paint();

        // フィルタタイプごとに色調変更
        if (appController.getQuaternaryType() == FilterType.MONOTONE) {
            // モノトーン効果
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint.setColorFilter(editPanel.createColorFilter(cm, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));

        } else if (appController.getQuaternaryType() == FilterType.SEPIA) {
            // セピア効果
            ColorMatrix cm = new ColorMatrix();
            cm.set(sepiaMatrix);
            paint.setColorFilter(editPanel.createColorFilter(cm, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));

        } else {
            // スタンダード・インテリジェンス効果
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));
        }


        // 縦版の場合は回転させる
        if (templateType == Template.TemplateType.TEMPLATE_PAIR02) {
            // For 600x800 bounds the translate after this rotation is (-100, 100), which moves the
            // 800x600 drawing back over the 600x800 canvas. The rotation and translation are still
            // on the canvas when this method returns.
            canvas.rotate(90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            // 画面外に行ったものを戻す
            canvas.translate((bounds.width() - bounds.height()) / 2.0f,
                    (bounds.height() - bounds.width()) / 2.0f);
        } else if (templateType == Template.TemplateType.TEMPLATE_PAIR03) {
            canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            // 画面外に行ったものを戻す
            canvas.translate((bounds.width() - bounds.height()) / 2.0f,
                    (bounds.height() - bounds.width()) / 2.0f);
        }

        canvas.drawBitmap(transformedBitmap, srcRect, destRect, paint);

        // The transformed bitmap is only needed for this one draw, so it is recycled at once to
        // limit memory use.
        transformedBitmap.recycle();
    }

    private void attachFilmView(ScalableView view) {
        // The attached film is made untouchable, so it can no longer be moved by touch after it is
        // handed to a template.
        view.setTouchable(false);
        // Masking off the low 16 bits of the item type leaves its group value, which is what
        // TemplateGroup values are compared against.
        int templateGroup = ((Template.Item) this.templateItems.get(this.currentIndex3)).type.getValue() & 0xffff0000;
        if (templateGroup == Template.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {

            TemplateBunkatsuView templateView = getSelectedTemplateView();
            templateView.setOverlayVisibility(View.VISIBLE);
            templateView.setTargetBunkatsuView(view);
        } else if (templateGroup == Template.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {

            // If no pair view is found, the film is not attached, but the masks below are still
            // hidden.
            TemplateKumiView templateKumiView = findFilmView();
            if (templateKumiView != null) {
                templateKumiView.setTargetFilmImageView(view);
            }
        } else {
            // Index 0 puts the film beneath the overlay's other children, so anything already
            // added is drawn on top of it.
            this.overlayLayout.addView(view, 0);
        }
        // 8 is View.GONE. Both masks are hidden whichever branch attached the film.
        setMaskVisibility(8);
        setAttentionVisibility(8);
    }

    private void showEditLayout() {
        this.bottomBar.setVisibility(View.INVISIBLE);
        if (this.statusText.getVisibility() == View.VISIBLE) {
            this.statusText.setVisibility(View.INVISIBLE);
        }
        if (this.completeHintTextView.getVisibility() == View.VISIBLE) {
            this.completeHintTextView.setVisibility(View.INVISIBLE);
        }
        // This reverses showPrintingState: the bottom bar and hints are hidden, and the edit
        // container and film view replace the pager.
        this.containerLayout.setVisibility(View.VISIBLE);
        View templateView = findFilmView();
        if (templateView != null) {
            templateView.setVisibility(View.VISIBLE);
        }
        if (this.viewPager != null) {
            this.viewPager.setVisibility(View.INVISIBLE);
        }
    }

    static Handler getHandler(PreviewActivity activity) {
        return activity.handler;
    }

    static ArrayList getFilmList(PreviewActivity activity) {
        return activity.collectAnimatedViews();
    }

    private void releaseAndFinish() {
        // 二重呼び出し防止
        if (this.animating2) {
            InstaxUtil.logDebug(this.logTag, "finishActivity \u6e08\u307f");
            return;
        }
        this.animating2 = true;

        InstaxUtil.logDebug(this.logTag, "finishActivity \u958b\u59cb");

        InstaxUtil.setLockedView(null);

        // Dialogs are dismissed before their owner finishes, and their references are dropped so
        // they cannot be shown again.
        if (this.connectionMonitor != null) {
            this.connectionMonitor.dismissDialog(true);
        }

        if (this.editorHelper != null) {
            if (this.editorHelper.isShowing()) {
                this.editorHelper.dismiss();
            }
            this.editorHelper = null;
        }

        if (this.bunkatsuHelper != null) {
            this.dismissDialog(this.bunkatsuHelper);
            this.bunkatsuHelper = null;
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        if (this.canvasHelper != null) {
            if (this.canvasHelper.isShowing()) {
                this.canvasHelper.dismiss();
            }
            this.canvasHelper = null;
        }

        if (this.modelDialog != null) {
            if (this.modelDialog.isShowing()) {
                this.modelDialog.dismiss();
            }
            modelDialog.release();
            modelDialog = null;
        }

        // プレビューBitmap解放
        if (this.previewBitmap != null) {
            // previewBitmap is cleared only when it was not yet recycled. An already recycled
            // bitmap keeps its reference.
            if (this.previewBitmap.isRecycled() == false) {
                this.previewBitmap.recycle();
                this.previewBitmap = null;
            }
        }

        // メインビューの解放
        Drawable d = this.scalableView.getDrawable();
        if (d != null) {
            // ここでRecycle
            InstaxUtil.recycleBitmap(((BitmapDrawable) d).getBitmap());

            // フレームワーク側の管理から削除
            d.setCallback(null);

            // ScalableViewから削除
            this.scalableView.setImageDrawable(null);
        }

        // These shared flags are reset so that the next screen does not see a print from this one
        // as still in progress.
        InstaxControl.getInstance().setPrinting(false);
        InstaxControl.getInstance().setImageSent(false);
        InstaxControl.getInstance().setPrintFinished(false);

        // Camera, realtime template and reprints with nothing selected return to MainActivity.
        // CLEAR_TOP drops the screens above it.
        if (this.printMode == InstaxUtil.ScreenId.CAMERA.value
                || this.printMode == InstaxUtil.ScreenId.RTT.value
                || (this.printMode == InstaxUtil.ScreenId.REPRINT.value && this.editorModel
                .getSelectedCount() == 0)) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // The shared controllers keep no reference to this activity or its handler after it
        // finishes.
        InstaxControl.getInstance().setHandler(null);
        InstaxControl.getInstance().setContext(null);

        WifiControl2.getInstance().setActivity(null);
        WifiControl2.getInstance().setHandler(null);

        this.customProgress.release();
        this.addedIndices.clear();
        this.addedIndices = null;
        this.templateItems.clear();
        this.templateItems = null;
        Template.clear();
        InstaxUtil.recycleView(findViewById(IdRes.header));
        InstaxUtil.recycleImageView(this.leftImage);
        this.leftImage = null;
        InstaxUtil.recycleImageView(this.rightImage);
        this.rightImage = null;
        InstaxUtil.recycleImageView(this.previewImage);
        this.previewImage = null;
        InstaxUtil.recycleImageView(this.bannerImage);
        this.bannerImage = null;
        InstaxUtil.recycleImageView(this.centerImage);
        this.centerImage = null;
        InstaxUtil.recycleImageView(this.cropImage);
        this.cropImage = null;
        InstaxUtil.recycleImageView(this.maskImage);
        this.maskImage = null;
        InstaxUtil.recycleImageView(this.attentionMaskImage);
        this.attentionMaskImage = null;
        this.backButton2 = null;
        this.menuButton = null;
        if (this.templateItems != null) {
            this.templateItems.clear();
            this.templateItems = null;
        }
        this.cancelButton = null;

        // The editor's previous index is restored before finish.
        this.editorModel.restorePreviousIndex();
        // finish() does not stop this method. The cleanup below still runs in the same call.
        finish();

        if (this.isLoaded == true) {
            // updateArmed(true) is called only if isLoaded was set.
            app.updateArmed(true);
        }

        if (this.cachedBitmap != null) {
            InstaxUtil.recycleBitmap(this.cachedBitmap);
            this.cachedBitmap = null;
        }

        if (this.pagerAdapter != null) {
            // The pager is detached from its adapter only when an adapter was set.
            this.viewPager.setAdapter(null);
            this.viewPager = null;
            this.pagerAdapter = null;
        }

        if (editPanel != null) {
            editPanel.clearEditState();
            editPanel = null;
        }

        if (this.appController != null) {
            this.appController = null;
        }

        if (this.titleText2 != null) {
            // The title is set to an empty string before its reference is dropped. The two headers
            // below are cleared the same way.
            this.titleText2.setDispStrings(new String[]{"", null});
            this.titleText2 = null;
        }

        ((FontFitWithWidthTextView) findViewById(IdRes.header_memories)).setDispStrings(new String[]{"", null});
        ((FontFitWithWidthTextView) findViewById(IdRes.title_small)).setDispStrings(new String[]{"", null});

        System.gc();

        InstaxUtil.logDebug(this.logTag, "finishActivity \u7d42\u4e86");
    }

}
