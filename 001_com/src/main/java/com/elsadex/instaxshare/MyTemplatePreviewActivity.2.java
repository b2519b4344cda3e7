package com.elsadex.instaxshare;

import Component.EditTextCustom;
import Component.EditTextPanelLayout;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;

import analytics.Analytics;
import app.editor.EditState;
import app.editor.InstaxUtil;
import firmware.PrinterStatus;
import app.model.FilterType;
import app.model.GeometryOverlayView;
import app.model.SingleButtonDialog;
import app.model.TextFrameView;
import app.ui.BaseActivity;
import ui.DrawableRes;
import ui.IdRes;
import app.ui.InstaxControl;
import ui.StringRes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.mytemplate.defaulttemplatelist.DefaultTemplateGridActivity;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// テンプレート画像のプレビュー画面
@SuppressWarnings("unchecked")
public class MyTemplatePreviewActivity extends BaseActivity implements Handler.Callback {
    private String extraKey;
    private Handler handler;
    private String connectedText;
    private PrinterStatus filmExchangeState;
    private ErrorDialogManager errorDialogHelper;
    private DisplayMetrics displayMetrics;
    private int currentEditIndex;
    private int selectedIndex;
    private boolean[] selectedFlags;
    private RelativeLayout topLayout;
    private FontFitWithWidthTextView titleText;
    private FontFitWithWidthTextView subtitleText;
    private ImageView overlayImage;
    private View dividerView;
    private TextView titleView;
    private View bottomDivider;
    private RelativeLayout previewLayout;
    private RelativeLayout adjustPanel;
    private int[] colorPalette;
    private ScalableView scalableView;
    private HorizontalScrollView toolScroll;
    private SingleButtonDialog singleButtonDialog;
    private RelativeLayout adjustModeImageLayout;
    private LinearLayout pageButtons;
    private ImageButton addButton;
    private String currentFileName;
    private ImageButton cancelButton;
    private EditTextPanelLayout editPanel;
    private Bitmap previewBitmap;
    private int baseSize;
    private ImageButton confirmButton;
    private ImageButton imageModeButton;
    private ImageButton textModeButton;
    private RelativeLayout adjustLayout;
    private List templateList;
    private EditTextCustom editText;
    private List elements;
    private LayoutEditPanel layoutEditPanel;
    private TextFrameView currentTemplate2;
    private LinearLayout actionLayout;
    private PrintTemplate[] defaultTemplates;
    private SharedPreferences preferences;
    private Map templateMap2;
    private PrintTemplate[] sortedTemplates;
    private String logTag = "MyTemplatePreviewActivity";
    private final int pageLimit;
    private FrameLayout frameContainer;
    private boolean keyboardVisible;
    private boolean busy;
    private EditMode mode; // 現在のモード
    private boolean editing;
    private int currentDisplayText;
    private boolean fromEdit;
    private boolean isImageEdited;
    private boolean fromTemplate;
    private boolean isImageEditMode;
    private boolean isConnected;
    private EditState imageEditor;
    private PrintTemplate currentTemplate;
    private PrintTemplate pendingTemplate;
    private int albumIndex;
    private int groupByDateGridPosition;
    private boolean isConnectedAtStart;
    private boolean hasChanges;
    private boolean canExit;
    private boolean controlsReleased;
    private boolean imageChanged;
    private boolean isAdShowing;
    private boolean finished;
    private int bunkatsuIndex;

    // 選択モード定義
    private enum EditMode {
        PREVIEW_MODE, // プレビュー
        IMAGE_EDIT_MODE, // 画像編集
        TEXT_APPEARANCE_MODE, // 文字装飾
        TEXT_CHANGE_MODE // 文字変更
    }

    /**
     * Orders templates by the date stored in their caption, in the pattern "yyyyMMdd HH:mm:ss".
     */
    private class DateComparator implements Comparator {
        public int compareByDate(PrintTemplate key1, PrintTemplate key2) {

            // ファイルの作成日の新しい方を上位に持ってくる。
            DateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

            long mTime1 = 0;
            long mTime2 = 0;

            try {
                mTime1 = sdf.parse(key1.getCaption()).getTime();
                mTime2 = sdf.parse(key2.getCaption()).getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The arguments are swapped so later times sort first; Long.compare avoids the
            // overflow of a subtraction.
            return Long.compare(mTime2, mTime1);
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByDate((PrintTemplate) arg0, (PrintTemplate) arg1);
        }
    }

    static PrintTemplate[] getDefaultTemplates(MyTemplatePreviewActivity activity) {
        return activity.defaultTemplates;
    }

    static void callStartTemplateGrid(MyTemplatePreviewActivity activity) {
        activity.startTemplateGrid();
    }

    /**
     * Rebuilds the thumbnail strip from templateMap2, newest first. For example, on a phone with
     * baseSize 1000: height 187, width 159, margin 7, imgSize 119, x 20, and each thumbnail bitmap
     * is 159x126.
     */
    private void buildThumbnails() {
        // レイアウトを組み立てる
        int height =
                (int) (baseSize * (InstaxUtil
                        .isTabletResource(getResources()) ? 0.17 : 0.187));
        int width = (int) (height * 0.854);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, height);

        sortedTemplates = null;

        // Bitmaps are detached from the old buttons before the buttons are removed.
        for (int i = 0; i < pageButtons.getChildCount(); i++) {
            ImageButton button = (ImageButton) pageButtons.getChildAt(i);
            button.setImageBitmap(null);
        }

        pageButtons.removeAllViews();
        System.gc();

        sortedTemplates = new PrintTemplate[templateMap2.size()];
        int idx = 0;
        for (Map.Entry pairs : (Set<Map.Entry>) templateMap2.entrySet()) {
            sortedTemplates[idx] = (PrintTemplate) pairs.getValue();
            idx++;
        }

        Arrays.sort(sortedTemplates, new DateComparator());
        ImageButton imgButton = null;
        Paint paint = new Paint();

        int margin = (int) (width * 0.05f);
        int imgSize = (int) (width * 0.75f);
        // サムネイルを横方向の中央に配置する
        int x = (width - imgSize) / 2;

        for (PrintTemplate item : sortedTemplates) {

            imgButton = new ImageButton(this);

            imgButton.setScaleType(ImageView.ScaleType.FIT_START);

            Bitmap baseBitmap = InstaxUtil.decodeFile(item.getNote());

            Bitmap bmp = Bitmap.createBitmap(width, imgSize + margin, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            // The whole source image is stretched into an imgSize square placed below the top
            // margin.
            cv.drawBitmap(baseBitmap, new Rect(0, 0, baseBitmap.getWidth(),
                            baseBitmap.getHeight()), new Rect(x, margin, x
                            + imgSize, imgSize + margin), paint);
            imgButton.setImageBitmap(bmp);

            imgButton.setBackgroundResource(DrawableRes.s);

            imgButton.setLayoutParams(params);
            // The version is used as the view id because the click handler reads the template back
            // through v.getId().
            imgButton.setId(item.getVersion());

            imgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyTemplatePreviewActivity activity = MyTemplatePreviewActivity.this;
                    setEditTextData(activity,
                            (PrintTemplate) getEditedMap(activity).get(v.getId()));

                    // Switches template directly only when idle and no text change or image
                    // adjustment is pending. Otherwise a confirmation dialog is shown.
                    // setEditTextData runs in both cases.
                    if (!isBusy(MyTemplatePreviewActivity.this)
                            && !getImageEditor(MyTemplatePreviewActivity.this).isTextModified()
                            && !getImageEditor(MyTemplatePreviewActivity.this).isApplied()) {
                        hasPendingEdit(MyTemplatePreviewActivity.this);
                        resetAdjustView(MyTemplatePreviewActivity.this);
                        callSelectTemplate(MyTemplatePreviewActivity.this, v.getId());
                        return;
                    }

                    getAlertDialog(MyTemplatePreviewActivity.this).setBusy(true);
                    getAlertDialog(MyTemplatePreviewActivity.this).show();
                }
            });

            pageButtons.addView(imgButton);
        }

        // Scrolls back to the start so the newest template is visible.
        toolScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }

    static SingleButtonDialog getSingleButtonDialog(MyTemplatePreviewActivity activity) {
        return activity.singleButtonDialog;
    }

    static void callOpenPhotoAlbum(MyTemplatePreviewActivity activity) {
        activity.openPhotoAlbum();
    }

    /**
     * Also blocks leaving the screen through canExit.
     */
    private void disableScalableView() {
        InstaxUtil.logDebug(logTag, "戻るボタン、scalableView 操作不可");
        scalableView.setTouchable(false);
        canExit = false;
    }

    static EditMode getMode(MyTemplatePreviewActivity activity) {
        return activity.mode;
    }

    static void callOpenTextInput(MyTemplatePreviewActivity activity) {
        activity.openTextInput();
    }

    /**
     * Builds the final print image at the paper size of the printer whose model name equals
     * filmExchangeState.message. The SP1 paper rect is used when no model name matches.
     */
    private void renderEditedImage() {
        // The previous result is recycled before a new full-paper bitmap is allocated, so two are
        // never held at once.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        System.gc();

        Rect renderRect = (Rect) InstaxUtil.printerPaperRects.get(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1);

        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
            String modelName = model.getModelName();
            if (modelName.equals(filmExchangeState.message)) {
                renderRect = (Rect) InstaxUtil.printerPaperRects.get(model);
                break;
            }
        }

        // 描画結果保持用のBitmapを生成
        previewBitmap =
                Bitmap.createBitmap(renderRect.width(), renderRect.height(),
                        Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(previewBitmap);
        Paint paint = new Paint();

        // Monotone starts from a zero-saturation matrix and sepia from SEPIA_MATRIX; any other
        // filter passes null. Brightness, contrast and saturation are applied through
        // buildColorFilter in every case.
        if (imageEditor.getQuaternaryType() == FilterType.MONOTONE) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint
                    .setColorFilter(layoutEditPanel.buildColorFilter(matrix, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));

        } else if (imageEditor.getQuaternaryType() == FilterType.SEPIA) {

            ColorMatrix matrix = new ColorMatrix();
            matrix.set(LayoutEditPanel.SEPIA_MATRIX);
            paint
                    .setColorFilter(layoutEditPanel.buildColorFilter(matrix, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));

        } else {
            paint
                    .setColorFilter(layoutEditPanel.buildColorFilter(null, imageEditor
                                    .getBrightness(),
                            imageEditor.getContrast(), imageEditor
                                    .getSaturation()));
        }

        // Converts from preview-layout coordinates to paper coordinates, and is used again below
        // to scale the movement offsets.
        float scale =
                getFitScale(previewLayout.getWidth(), previewLayout.getHeight(),
                        renderRect.width(), renderRect.height());

        // The view's matrix is copied first, so postScale does not change the matrix held by
        // scalableView.
        Matrix copyMatrix = new Matrix();
        copyMatrix.set(scalableView.getImageMatrix());
        copyMatrix.postScale(scale, scale);

        float[] values = new float[9];
        copyMatrix.getValues(values);
        copyMatrix.reset();
        // Both scale factors are truncated toward zero to three decimals, so 0.51279 becomes 0.512
        // and -0.51279 becomes -0.512.
        values[Matrix.MSCALE_X] =
                new BigDecimal(values[Matrix.MSCALE_X])
                        .setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        values[Matrix.MSCALE_Y] =
                new BigDecimal(values[Matrix.MSCALE_Y])
                        .setScale(3, BigDecimal.ROUND_DOWN).floatValue();

        copyMatrix.setValues(values);

        // 表示している画像からrenderRect相当のサイズで画像を切り出し
        Bitmap outBmp =
                Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable())
                        .getBitmap(), 0, 0, ((BitmapDrawable) scalableView
                        .getDrawable()).getBitmap().getWidth(),
                        ((BitmapDrawable) scalableView.getDrawable())
                                .getBitmap().getHeight(), copyMatrix, true);

        // 比率を元に中心位置を計算
        PointF centralPos =
                new PointF(outBmp.getWidth() / 2, outBmp.getHeight() / 2);

        float[] arr = scalableView.getTotalMoveMent();

        // Cuts a renderRect-sized window centred on outBmp and shifted against the user's total
        // movement, scaled into paper units. For example, with outBmp 1000x1200, renderRect
        // 600x800, movement (50, 20) and scale 2, the source is left 500-300-100=100, top
        // 600-400-40=160, right 700, bottom 960.
        canvas.drawBitmap(outBmp, new Rect((int) (centralPos.x
                                        - renderRect.width() / 2 - arr[0] * scale),
                        (int) (centralPos.y - renderRect.height() / 2 - arr[1]
                                * scale),
                        (int) (centralPos.x
                                + renderRect.width()
                                / 2 - arr[0] * scale),
                        (int) (centralPos.y + renderRect.height() / 2 - arr[1] * scale)),
                renderRect, paint);

        // Bitmap.createBitmap can hand back the source bitmap itself when the matrix changes
        // nothing, so it is recycled only when it is a separate copy; recycling the source would
        // destroy the image still shown in scalableView.
        if (outBmp != ((BitmapDrawable) scalableView.getDrawable()).getBitmap()) {
            if (!outBmp.isRecycled()) {
                outBmp.recycle();
            }
        }

        // A separate paint without the colour filter is used, so the photo adjustments never tint
        // text or decorations.
        Paint paint2 = new Paint();
        paint2.setFilterBitmap(true);

        // テキストや文字装飾を描画する
        drawAllParts(canvas, renderRect, paint2);
        System.gc();
    }

    static TextFrameView getCurrentTemplate2(MyTemplatePreviewActivity activity) {
        return activity.currentTemplate2;
    }

    static boolean callCanApplyTemplate(MyTemplatePreviewActivity activity, boolean force, PrintTemplate template) {
        return activity.canApplyTemplate(force, template);
    }

    /**
     * Draw order sets the stacking: decorations not tied to text first, then decorations tied to
     * text, then the text itself on top.
     */
    private void drawAllParts(Canvas canvas, Rect rect, Paint paint2) {

        currentTemplate.getExtras();

        // 仮枠をGeometryOverlayViewに紐づける
        List<TextFrameView> tmpList = new ArrayList<>();
        // Fresh views are created at the paper rect size, so text renders at print scale instead
        // of the on-screen preview scale.
        for (TextFrameView tv : (List<TextFrameView>) templateList) {
            TextFrameView item = new TextFrameView(getApplicationContext());
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(rect.width(), rect.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            item.setLayoutParams(params);

            // スケール・横幅中心・縦幅中心
            item.bind(tv.getEditText(), rect.width(), 0);

            tmpList.add(item);
        }

        List<GeometryOverlayView> elementList = new ArrayList<>();

        for (GeometryOverlayView el : (List<GeometryOverlayView>) elements) {

            TextFrameView target = null;

            // A decoration is linked to the first text frame whose index list contains its group
            // id; later matches are ignored.
            for (TextFrameView tv : tmpList) {
                for (int i = 0; i < tv.getDefaultEditText().getEditInfo().getIndexList().size(); i++) {
                    if (el.getEditGeometry().getGroupId()
                            == ((Integer) tv.getDefaultEditText().getEditInfo().getIndexList().get(i)).intValue()) {
                        target = tv;
                        break;
                    }
                }

                if (target != null) {
                    break;
                }
            }

            GeometryOverlayView view =
                    new GeometryOverlayView(getApplicationContext());
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(rect.width(), rect.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            view.setLayoutParams(params);

            // スケール・横幅中心・縦幅中心
            view.bind(el.getEditGeometry(), rect.width(), 0, target);

            if (target == null) {
                // テキストと紐づかない装飾物はそのまま描画する
                view.setDrawingCacheEnabled(true);
                // These views are never attached to a parent, so layout is called by hand to give
                // them the rect size before their drawing cache is built.
                view.layout(0, 0, rect.width(), rect.height());
                view.buildDrawingCache();
                Bitmap viewBitmap = view.getDrawingCache();
                // Falls back to drawing the view directly when no drawing cache could be produced.
                if (viewBitmap != null) {
                    canvas.drawBitmap(viewBitmap, 0, 0, paint2);
                } else {
                    view.draw(canvas);
                }
            } else {
                elementList.add(view);
            }

        }

        // 文字と紐づく場合
        for (GeometryOverlayView geo : elementList) {

            geo.setDrawingCacheEnabled(true);

            geo.layout(0, 0, rect.width(), rect.height());
            geo.buildDrawingCache();
            Bitmap viewBitmap = geo.getDrawingCache();

            if (viewBitmap != null) {
                canvas.drawBitmap(viewBitmap, 0, 0, paint2);
            } else {
                geo.draw(canvas);
            }
        }

        // 文字の描画
        for (TextFrameView text : tmpList) {
            // Each text frame is rendered into its own full-paper bitmap and then composited onto
            // the result.
            Bitmap textBmp =
                    Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            Canvas textCanvas = new Canvas(textBmp);
            text.getTextView().drawOnCanvas(textCanvas);
            canvas.drawBitmap(textBmp, 0, 0, paint2);
        }

        // Drawing caches are released once compositing is finished.
        for (GeometryOverlayView vw : elementList) {
            vw.destroyDrawingCache();
            vw.setDrawingCacheEnabled(false);
        }

        for (TextFrameView vw : tmpList) {
            vw.destroyDrawingCache();
            vw.setDrawingCacheEnabled(false);
        }

        adjustPanel.invalidate();
    }

    static EditTextCustom getEditText(MyTemplatePreviewActivity activity) {
        return activity.editText;
    }

    static void callApplyFilter(MyTemplatePreviewActivity activity, FilterType filterType) {
        activity.applyFilter(filterType);
    }

    private void watchKeyboardVisibility() {
        // ソフトウェアキーボードの表示/非表示を監視する
        final View root = getWindow().getDecorView().getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        int screenHeight = root.getRootView().getHeight();

                        // The keyboard counts as shown when more than 15% of the root height lies
                        // below the visible frame. For example, with a 2000 px screen and r.bottom
                        // at 1400, 600 > 300 means it is shown.
                        boolean isKeyboardVisible =
                                (screenHeight - r.bottom > screenHeight * 0.15);

                        // 閉じる動作
                        if (isInputActive(MyTemplatePreviewActivity.this) && !isKeyboardVisible) {
                            if (getMode(MyTemplatePreviewActivity.this) != EditMode.TEXT_APPEARANCE_MODE) {
                                MyTemplatePreviewActivity.this.finishScreen();
                            } else {
                                MyTemplatePreviewActivity.this.closeTextEditor();
                            }
                        }

                        // Runs on every global layout pass, not only when visibility changes.
                        setPrinting(MyTemplatePreviewActivity.this, isKeyboardVisible);
                    }
                });
    }

    static EditState getImageEditor(MyTemplatePreviewActivity activity) {
        return activity.imageEditor;
    }

    static void callSelectFrame(MyTemplatePreviewActivity activity, TextFrameView view) {
        activity.selectFrame(view);
    }

    /**
     * toggleAdjustMode runs in both directions before the view is realigned. Leaving adjust mode
     * disables touch and returns the editor to EDIT_MODE.
     */
    private void toggleEditMode() {

        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {

            // 編集モードを解除
            toggleAdjustMode();

            alignScalableView(false);

            scalableView.setTouchable(false);

            imageEditor.setMode(EditState.EditorMode.EDIT_MODE);

        } else {

            // 編集モードを開始
            toggleAdjustMode();
            alignScalableView(false);
            scalableView.setTouchable(true);
        }

        layoutEditPanel.refreshView();
    }

    static boolean isBusy(MyTemplatePreviewActivity activity) {
        return activity.busy;
    }

    static void callShowPreviewLayout(MyTemplatePreviewActivity activity) {
        activity.showPreviewLayout();
    }

    /**
     * Passes the default templates, and the current version only when the current template is a
     * default one. Edited templates are applied before the list screen starts.
     */
    private void startTemplateGrid() {

        Intent intent =
                new Intent(getApplicationContext(), DefaultTemplateGridActivity.class);

        ArrayList<PrintTemplate> defaultList = new ArrayList<>();

        for (PrintTemplate pr : defaultTemplates) {
            defaultList.add(pr);
        }

        intent.putParcelableArrayListExtra(getResources().getString(
                StringRes.h0), defaultList);

        if (currentTemplate.getCopies() == PrintTemplate.TemplateType.DEFAULT_TEMPLATE.getValue()) {
            intent.putExtra(getResources().getString(StringRes.n0), currentTemplate.getVersion());
        }

        applyEditedTemplates();

        startActivityForResult(intent, InstaxUtil.ScreenId.MY_TEMPLATE_LIST.value);
    }

    static ErrorDialogManager getErrorDialogHelper(MyTemplatePreviewActivity activity) {
        return activity.errorDialogHelper;
    }

    static void callSelectTemplate(MyTemplatePreviewActivity activity, int templateId) {
        activity.selectTemplate(templateId);
    }

    /*
     * フォトアルバム画面を呼び出す
     */
    private void openPhotoAlbum() {

        if (isImageEdited) {
            return;
        }

        isImageEdited = true;

        Intent intent =
                new Intent(getApplicationContext(), PhotoAlbumActivity.class);

        // A negative albumIndex sends the MY_TEMPLATE screen id instead.
        if (albumIndex >= 0) {
            intent.putExtra(extraKey, albumIndex);
        } else {
            intent.putExtra(extraKey, InstaxUtil.ScreenId.MY_TEMPLATE.value);
        }
        intent.putExtra("selectedMyTemplateIndex", 1);

        // The grid position is sent only when it is zero or greater.
        if (groupByDateGridPosition >= 0) {
            // 日付別表示モードからの遷移の場合
            intent.putExtra("GroupByDateGridPosition", groupByDateGridPosition);
        }

        intent.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
        startActivityForResult(intent, InstaxUtil.ScreenId.MY_TEMPLATE
                .value);
    }

    static Handler getHandler(MyTemplatePreviewActivity activity) {
        return activity.handler;
    }

    static void callRefreshPreview(MyTemplatePreviewActivity activity) {
        activity.refreshPreview();
    }

    /**
     * Hides the editing controls, loads the current frame's text and forces the soft keyboard
     * open.
     */
    private void openTextInput() {

        InstaxUtil.logDebug(logTag, "キーボードを開く");

        editing = true;

        editText.setText(currentTemplate2.getEditText().getTextData().getText());
        editText.setVisibility(View.VISIBLE);

        imageModeButton.setVisibility(View.INVISIBLE);
        textModeButton.setVisibility(View.INVISIBLE);
        adjustLayout.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        editPanel.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        findViewById(IdRes.t7).setVisibility(View.INVISIBLE);

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mode = EditMode.TEXT_CHANGE_MODE;
    }

    static ImageButton getImageModeButton(MyTemplatePreviewActivity activity) {
        return activity.imageModeButton;
    }

    static void callSetTextContent(MyTemplatePreviewActivity activity, TextFrameView targetView, String data) {
        activity.setTextContent(targetView, data);
    }

    /**
     * Allows leaving the screen again. runMode(10) is sent only when the image is unchanged and
     * the printer control is locked.
     */
    private void releaseControlParts() {

        InstaxUtil.logDebug(logTag, "releaseControlParts");

        canExit = true;
        controlsReleased = false;

        if (!imageChanged && InstaxControl.getInstance().isInstaxLocked()) {
            InstaxControl.getInstance().runMode(10);
        }
    }

    static ImageButton getTextModeButton(MyTemplatePreviewActivity activity) {
        return activity.textModeButton;
    }

    /**
     * x is the preview's window offset and y is the vertical gap between the preview and the
     * adjust layout.
     */
    private void alignScalableView(boolean selectImage) {
        int[] a = new int[2];
        int[] b = new int[2];
        previewLayout.getLocationInWindow(a);
        adjustModeImageLayout.getLocationInWindow(b);

        float x = a[0];
        float y = a[1] - b[1];

        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            // The frame view is shifted back by the offset while the adjust layout is briefly made
            // visible, then the layout is hidden again.
            if (!selectImage) {
                ScalableView temp = findTemplateView(frameContainer);
                adjustModeImageLayout.setVisibility(View.VISIBLE);

                if (temp != null) {
                    temp.translateImage(-x, -y, false);
                }

                adjustModeImageLayout.setVisibility(View.INVISIBLE);

            } else {
                ScalableView temp =
                        findTemplateView(adjustModeImageLayout);
                if (temp != null) {
                    temp.translateImage(x, y, true);
                }
            }
        } else {
            // Outside adjust mode the adjust view is shifted by the offset and the layout is left
            // visible.
            ScalableView temp = findTemplateView(adjustModeImageLayout);
            adjustModeImageLayout.setVisibility(View.VISIBLE);
            temp.translateImage(x, y, false);
        }
    }

    private void rotateRight() {

        Analytics.trackEvent(getApplicationContext(), "ImageTune", "ImageTune_RotateRight");

        // 回転
        ScalableView temp = findTemplateView(adjustModeImageLayout);

        if (temp == null) {
            return;
        }

        float targetValue = imageEditor.getCurrentValue();

        if ((!(targetValue > 0.0F) || !(targetValue <= 90.0F)) && targetValue > 180.0F) {
            int direction = targetValue < 270.0F ? -1 : targetValue == 270.0F ? 0 : 1;
        }

        // 動きを初期化する
        temp.restoreMovedValues();

        // 移動量を補正
        alignScalableView(true);

        layoutEditPanel.applyRotation(targetValue, temp);
        // Marking the change as applied makes a later thumbnail tap ask for confirmation instead
        // of switching.
        imageEditor.setApplied(true);
    }

    static ImageButton getAddButton(MyTemplatePreviewActivity activity) {
        return activity.addButton;
    }
}
