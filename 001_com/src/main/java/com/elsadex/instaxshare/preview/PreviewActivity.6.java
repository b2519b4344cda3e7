package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.PickerSettings;
import Component.TemplateBunkatsuView;
import Component.TemplateKumiView;
import Component.TemplateSettings;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.ui.LogViewDialog;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import editor.TemplateInfoManager;
import app.model.EditElement;
import app.model.FilterType;
import app.model.PrintSettings;
import app.printer.PrinterInfoDialog;
import app.ui.BaseActivity;
import ui.ColorIds;
import ui.DrawableIds;
import firmware.PrinterStatus;
import app.ui.StringResources;
import ui.TemplateIds;
import ui.ViewIds;

import com.elsadex.instaxshare.FilmExchangeActivity;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.ScalableView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    private static float MAX_ZOOM = 100.0F;
    private LogViewDialog canvasHelper;
    private int lastPosition;
    private FontFitWithWidthTextView titleText2;
    private int lastSlot;
    private ImageButton shareButton;
    private Button printButton;
    private Button nextButton;
    private InstaxControlDialog bunkatsuHelper;
    private PrinterInfoDialog editorHelper;
    PrintSettings[] bunkatsuTemplates;
    private LinearLayout footerLayout;
    private PrinterStatus printerInfo;
    private int bitmapSize;
    private ImageView cropImage;
    private int bitmapHeight;
    private ImageButton backButton2;
    private int bitmapWidth;
    private float cellSize;
    private LinearLayout adjustPanel;
    private ScalableView scalableView;
    private float[] templateOffsets;
    private float zoomLevel;
    private int previousCachedHeight;
    private int currentIndex2;
    private boolean[] visibleFlags;
    private ArrayList cachedBitmaps;
    private ArrayList editHistory;
    private boolean[] selectedFlags;
    private float[] editScales;
    private float[] cropValues;
    private PrintSettings[] bunkatsuTemplateInfo;
    private String displayText;
    private int editId;
    private int screenWidth;
    private float paddingX;
    private String imagePath;
    private FontFitWithWidthTextView captionView;
    private PhotoAlbumManager editorModel;
    private float paddingY;
    private int printMode;
    private int editSlot;
    private View overlayView;
    private Activity activity;
    private Handler handler;
    private int currentIndex4;
    private EditState appController;
    private LayoutEditPanel editPanel;

    private String logTag = PreviewActivity.class.getSimpleName();
    private Bitmap cachedBitmap = null;
    private boolean busy = false;
    private int leftMarginValue = 0;
    private MaskImageView maskImage = null;
    private MaskImageViewWithAttentionmark attentionMaskImage = null;
    private String dataPath = null;
    private Bitmap extraBitmap = null;
    private String currentFilePath = null;
    private boolean animating2 = false;
    private boolean initialEmpty = false;
    // テンプレート表示
    private FrameLayout overlayLayout = null;
    // プレビュー用テンプレート情報
    private PickerSettings templateView = null;
    private PickerSettings copyTemplateView = null;
    private float scrollOffset2 = 0.0F;
    private boolean hasPendingFiles = false;
    // 選択中タブボタンのID
    private int lastSelectedIndex = Integer.MIN_VALUE;
    private int cachedHeight = Integer.MIN_VALUE;
    private String activeTag = null;
    private ArrayList editInfoList = null;
    private int photoCount = 0;
    private int currentIndex3 = 0;
    private int selectedPosition2 = -1;
    private ArrayList templateItems = new ArrayList<>();
    //分割テンプレートの適用保留フラグ
    boolean isBunkatsuPending = false;
    private CustomImageButton selectedFilterButton = null;

    // On animation end, shows the selected split template's overlay when showOnEnd is set and
    // hides it otherwise; showOnEnd defaults to false.
    private class VisibilityAnimationListener implements Animation.AnimationListener {
        boolean showOnEnd = false;

        //アニメーション終了後に呼ばれる
        @Override
        public void onAnimationEnd(Animation anim) {

            //アニメーションを終了時に操作ボタン表示
            if (showOnEnd) {
                // There may be no split template view, so each call is guarded against null.
                if (getSelectedTemplateView() != null) {
                    getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                return;
            }
            if (getSelectedTemplateView() != null) {
                getSelectedTemplateView().setOverlayVisibility(View.INVISIBLE);
            }
        }

        //アニメーションの繰り返し時に呼ばれる
        @Override
        public void onAnimationRepeat(Animation anim) {
        }

        //アニメーションの開始時に呼ばれる
        @Override
        public void onAnimationStart(Animation anim) {
        }
    }

    /**
     * 分割テンプレートを表示する.
     * @param type テンプレート一覧での位置
     */
    private void showTemplate(int type) {
        appController.setApplied(true);
        currentIndex3 = type;
        if (templateView != null) {
            showTemplateOverlay(0, false);
        }

        // An existing split view is reused and only its type is changed. A new one is built from
        // the scalable view's original bitmap and rotation, and the scalable view is then hidden
        // behind it.
        TemplateBunkatsuView tbkv = getSelectedTemplateView();
        if (tbkv == null) {
            tbkv = new TemplateBunkatsuView(this);
            tbkv.setLayoutEditPanel(editPanel);
            tbkv.setOffset(paddingX, paddingY);
            tbkv.setLayoutSize(screenWidth, editId);
            tbkv.setContentDescription("分割テンプレートView");
            // type must be a valid position in templateItems.
            tbkv.setTemplateType(((TemplateSettings.Template) templateItems.get(type)).type);
            // Share targets use the photo's folder name as the second source value; otherwise the
            // file's last-modified string is used.
            if (InstaxUtil.isSnsScreen(printMode)) {
                Photo photo = editorModel.getPhoto(currentIndex4);
                tbkv.setSourcePath(imagePath, photo.folderName);
            } else {
                tbkv.setSourcePath(imagePath, InstaxUtil.getLastModifiedString(imagePath));
            }
            tbkv.setInitialBmp(scalableView.getOriginalBmp());
            tbkv.setInitialRotate(editSlot);
            scalableView.setVisibility(View.INVISIBLE);
            overlayLayout.addView(tbkv);
        } else {
            tbkv.setTemplateType(((TemplateSettings.Template) templateItems.get(type)).type);
            tbkv.requestLayout();
        }

        //適応保留中の情報があれば展開
        if (isBunkatsuPending) {
            tbkv.copyFrom(bunkatsuTemplateInfo, true);

            for (int i = 0; i < bunkatsuTemplateInfo.length; i++) {
                bunkatsuTemplateInfo[i] = null;
            }
            bunkatsuTemplateInfo = null;
            tbkv.loadAllBitmaps();
            isBunkatsuPending = false;
        } else if (bunkatsuTemplates != null) {
            // Without pending info, bunkatsuTemplates is copied with false instead of true, its
            // labels are applied per frame position, and the array is then released so it is
            // applied only once.
            tbkv.copyFrom(bunkatsuTemplates, false);
            {
                int i = 0;
                for (PrintSettings bti : bunkatsuTemplates) {
                    if (null != bti.label) {
                        getSelectedTemplateView().applyInfo(bti.label, bti.comment, i);
                    }
                    i++;
                }
            }
            bunkatsuTemplates = null;
        } else {
            tbkv.loadAllBitmaps();
        }

        // 各分割枠の情報をハンドラーへ通知する
        {
            int index = 0;
            for (PrintSettings bti : tbkv.getBunkatsuTemplateInfo()) {
                // One message is sent per frame, with what 540, arg1 set to Integer.MIN_VALUE,
                // arg2 set to the frame position and obj set to the frame's label.
                Message msg = Message.obtain();
                msg.what = 540;
                msg.arg1 = Integer.MIN_VALUE;
                msg.arg2 = index;
                msg.obj = bti.label;
                handler.sendMessage(msg);
                index++;
            }
        }

        // テンプレートを選択状態に変更
        setTemplateButtonState((CustomImageButton) ((LinearLayout) findViewById(ViewIds.templateButtonList)).findViewById(type + 1), false);

        // 編集機能ボタン状態の更新
        appController.setLastValue(2);
        // Only the first filter of kind DEFAULT is refreshed; the loop stops after it even when
        // the filter button list is missing.
        for (EditElement filterButtonInfo : editPanel.getFilterButtonsInfo()) {
            if (FilterType.DEFAULT != filterButtonInfo.kind) {
                continue;
            }
            // デフォルトフィルタのボタン状態を更新
            if (findViewById(ViewIds.filterButtonList) != null) {
                editPanel.setFilterButtonState((CustomImageButton) ((LinearLayout) findViewById(ViewIds.filterButtonList)).findViewById(filterButtonInfo.index));
            }
            break;
        }
    }

    // These static accessors give other classes access to private members of this activity.
    static InstaxControlDialog getBunkatsuHelper(PreviewActivity apr) {
        return apr.bunkatsuHelper;
    }

    static boolean isPanelReady(PreviewActivity apr) {
        return apr.isSwipeAllowed();
    }

    /**
     * 編集対象のViewを親から外し、マスクと表示位置を設定する.
     * @return 編集対象のView
     */
    private ScalableView prepareTargetView() {
        int[] location = new int[2];
        int maskVisible = View.VISIBLE;
        location[0] = 0;
        location[1] = 0;
        int[] _DlLn = {0, 0};
        ScalableView targetView;
        int W;
        int H;

        if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            // 現在選択しているフレームのみを取得
            TemplateBunkatsuView tbkv = getSelectedTemplateView();
            targetView = tbkv.getTargetBunkatsuView();
            location = tbkv.getTargetDispViewLocation();
            int[] s = tbkv.getTargetDispViewBoundsSize();
            W = s[0];
            H = s[1];
            tbkv.setOverlayVisibility(View.INVISIBLE);
            _DlLn = tbkv.getAttentionMarkLocation();
        } else if (getTemplateGroupId(currentIndex3) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            // トリミング可能なView
            int i1 = 0;
            // The first ScalableView child of overlayLayout is used; if there is none, the target
            // is null and the size is 0.
            while (true) {
                if (i1 >= overlayLayout.getChildCount()) {
                    targetView = null;
                    H = 0;
                    W = 0;
                    break;
                }
                View child = overlayLayout.getChildAt(i1);
                if (!(child instanceof ScalableView)) {
                    i1++;
                    continue;
                }
                targetView = (ScalableView) child;

                // The frame origin is the footer's window position moved up and left by the
                // padding.
                footerLayout.getLocationInWindow(location);
                location[0] = (int) (location[0] - paddingX);
                location[1] = (int) (location[1] - paddingY);

                // The drag frame is the bitmap plus padding on both sides, e.g. a width of 600
                // with paddingX 20 gives 640.
                W = (int) (bitmapWidth + paddingX * 2.0F);
                H = (int) (bitmapHeight + paddingY * 2.0F);
                break;
            }

            //テンプレートの表示サイズ調整
            TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(currentIndex3)).type;
            // On the SP3 model, or for any non-standard template, the frame is made square by
            // using the width as the height.
            if (PrinterSettings.isPrinterModelSp3(this) || type != TemplateSettings.TemplateType.TEMPLATE_STANDARD) {
                H = W;
            }
        } else {
            TemplateKumiView kumiView = findFilmView();
            targetView = kumiView.getTargetFilmImageView();

            // スケール後の表示位置を取得
            location = kumiView.getTargetFilmViewLocation();

            int[] s = kumiView.getTargetFilmBoundsSize();
            W = s[0];
            H = s[1];
            _DlLn = kumiView.getAttentionMarkLocation();
        }

        // 編集画像表示領域
        int[] windowLocation = new int[2];
        int width;
        int height;

        // The target view is detached from its parent before the mask is placed. A FrameLayout
        // parent is shrunk by the padding on each side and its origin is moved inward, e.g. width
        // 640 with paddingX 20 gives 600 and x moves by 20. Any other parent gives a zero size.
        ViewParent parent = targetView.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) parent;
            ll.removeView(targetView);
            ll.getLocationInWindow(windowLocation);

            width = ll.getWidth();
            height = ll.getHeight();
        } else if (parent instanceof FrameLayout) {
            FrameLayout pl = (FrameLayout) parent;
            pl.removeView(targetView);
            pl.getLocationInWindow(windowLocation);

            windowLocation[0] = (int) (windowLocation[0] + paddingX);
            windowLocation[1] = (int) (windowLocation[1] + paddingY);

            width = (int) (pl.getWidth() - paddingX * 2.0F);
            height = (int) (pl.getHeight() - paddingY * 2.0F);
        } else {
            width = 0;
            height = 0;
        }

        if (maskImage == null) {
            maskImage = (MaskImageView) findViewById(ViewIds.maskImage);
        }

        // マスク部分のViewSize設定
        int[] xy = new int[2];
        int[] maskXy = new int[2];
        maskImage.getLocationInWindow(maskXy);
        xy[0] = windowLocation[0];
        // Only the y coordinate is converted into the mask view's own frame; the x coordinate is
        // passed on as the window x.
        xy[1] = windowLocation[1] - maskXy[1];
        maskImage.applyMask(xy, width, height);

        if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() || getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            if (attentionMaskImage == null) {
                attentionMaskImage = (MaskImageViewWithAttentionmark) findViewById(ViewIds.attentionMaskImage);
            }
            // アテンションマスク部分のViewSize設定
            attentionMaskImage.getLocationInWindow(maskXy);
            // The attention mark position is converted into the attention mask's frame in the same
            // way, subtracting only its y.
            int[] _ln = new int[]{_DlLn[0], _DlLn[1] - maskXy[1]};
            attentionMaskImage.applyMask(xy, width, height, _ln);
        }

        // アテンションマーク対応
        int attVisible = View.GONE;

        // The tag must hold the frame position as a decimal string; Integer.valueOf throws
        // NumberFormatException on any other text or on a null-free non-numeric tag.
        int targetIndex = Integer.valueOf(targetView.getTag().toString());
        if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            // A locked split frame or a scaled film swaps the plain mask for the attention mask,
            // so exactly one of the two is visible.
            if (getSelectedTemplateView().isLockedAt(targetIndex)) {
                maskVisible = View.GONE;
                attVisible = View.VISIBLE;
            }
        } else if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            if (findFilmView().isScaled(targetIndex)) {
                maskVisible = View.GONE;
                attVisible = View.VISIBLE;
            }
        }

        setMaskVisibility(maskVisible);
        setAttentionVisibility(attVisible);

        // ドラッグフレーム設定
        targetView.setViewSize(W, H, location);
        targetView.setTouchable(true);

        return targetView;
    }

    /**
     * ボタン制御 編集モード・表示モード用.
     * @param canEdit true:編集モード false:表示モード
     */
    private void setEditButtonsEnabled(boolean canEdit) {
        backButton2.setEnabled(canEdit);
        shareButton.setEnabled(canEdit);
        printButton.setEnabled(canEdit);
        nextButton.setEnabled(canEdit);
        if (canEdit) {
            ((ImageView) findViewById(ViewIds.editStateIcon)).setImageResource(DrawableIds.editIconEnabled);
            return;
        }
        ((ImageView) findViewById(ViewIds.editStateIcon)).setImageResource(DrawableIds.editIconDisabled);
    }

    /**
     * 編集モードに遷移する.
     */
    private void enterEditMode() {

        // Records the height, template position and slot as they were before editing started.
        previousCachedHeight = cachedHeight;
        currentIndex2 = currentIndex3;
        lastSlot = lastPosition;

        // 選択中テンプレートのグループを判定
        int type = ((TemplateSettings.Template) templateItems.get(currentIndex2)).type.getValue() & 0xFFFF0000;
        if (type == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {

            getSelectedTemplateView().selectIndex(0);
            getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);

            //スナップショット作成
            getSelectedTemplateView().saveState();
            // The snapshot clones each frame's info one by one, and it is taken before the edited
            // flags and scales are cleared below, so it keeps the values from before editing.
            bunkatsuTemplateInfo = new PrintSettings[getSelectedTemplateView().getBunkatsuTemplateInfo().length];
            for (int i = 0; i < getSelectedTemplateView().getBunkatsuTemplateInfo().length; i++) {
                bunkatsuTemplateInfo[i] = (PrintSettings) getSelectedTemplateView().getBunkatsuTemplateInfo()[i].clone();
            }

            //編集フラグもクリア
            getSelectedTemplateView().clearEditedFlags();

            //編集スケールクリア
            getSelectedTemplateView().resetScales();

        } else if (type == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {

            findFilmView().selectView(0, 0);
            //表示状態を保存
            visibleFlags = findFilmView().getInitialState();
            //スケールを一旦保存
            selectedFlags = findFilmView().getIsScaled();
            //編集パラメータを保存
            cachedBitmaps = findFilmView().getEditValues();
            //移動量を保存
            editHistory = findFilmView().getTotalMovement();
            //スケールを保存
            editScales = findFilmView().getTotalScale();
            //回転を保存
            cropValues = findFilmView().getTotalRotation();
            // Pair templates hold two films, so both scale flags are reset after being saved
            // above.
            findFilmView().setIsScaled(new boolean[]{false, false});
        } else {
            //表示位置を保存
            appController.setMatrix(scalableView.getSrcMatrixValues());
            appController.setOffsets(scalableView.getTotalMoveMent());
            appController.setScale(scalableView.getTotalScale());
            appController.setRotation(scalableView.getTotalRotation());

            //テンプレートレイアウトを保存
            zoomLevel = scrollOffset2;
            // Both template offsets are stored, so templateOffsets must hold at least two entries.
            templateOffsets[0] = scalableView.getTemplateOffSetTopY();
            templateOffsets[1] = scalableView.getTemplateOffSetBottomY();

            //テンプレートのスナップショットを作成
            TemplateSettings.snapshot();

            // テンプレートが存在する場合は複製を作成
            if (overlayLayout.getChildCount() > 1 && templateView != null) {
                copyTemplateView = new PickerSettings(activity);
                // 位置調整
                copyTemplateView.setOffset(paddingX, paddingY);
                // パスをセットする
                copyTemplateView.setTemplateFilePath(templateView.getTemplateFilePath());
                copyTemplateView.setTemplateImgResourceID(templateView.getTemplateImgResourceID());
                copyTemplateView.setOrientation(templateView.orientation);
                // プリント予約数
                copyTemplateView.setNowPrintCount(templateView.getPrintCount());
                // タイトル
                copyTemplateView.setTitleText(templateView.getTitleText());
                // コメント
                copyTemplateView.setCommentText(templateView.getCommentText());
                copyTemplateView.setLikeCntText(templateView.getLikeCntText());
                // カウント表示
                copyTemplateView.setCountText(templateView.getCountText());
                // グループ
                copyTemplateView.setTemplateGroup(templateView.getTemplateGroup());
                copyTemplateView.setTemplateColor(templateView.getTemplateType());

            }
            // The scaled flag is saved to the controller before it is cleared on the view.
            appController.setLocked(scalableView.isScaled());
            scalableView.setIsScaled(false);
        }

        showEditLayout();
        editPanel.setVisibility(View.INVISIBLE);
        adjustPanel.setVisibility(View.VISIBLE);
        titleText2.setDispStrings(new String[]{displayText, null});
        titleText2.fitTextToWidth();

        appController.setMode(EditState.EditorMode.EDIT_TEMPLATE_MODE);

    }

    static LogViewDialog getCanvasHelper(PreviewActivity apr) {
        return apr.canvasHelper;
    }

    static boolean canEditTemplate(PreviewActivity apr) {
        return apr.isPairTemplate();
    }

    /**
     * 分割テンプレートViewの位置を返す.
     * @return 子Viewの位置 (無い場合は-1)
     */
    private int findBunkatsuViewIndex(ViewGroup group) {
        // Returns the first matching child.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TemplateBunkatsuView) {
                return i;
            }
        }
        return -1;
    }

    /**
     * タブボタンの選択状態を変更する.
     * @param targetButton 選択対象ボタン
     * @param doUnselect   true:新しいボタンを選択しない
     */
    private void selectTabButton(ImageButton targetButton, boolean doUnselect) {


        ((TextView) findViewById(ViewIds.firstTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));
        ((TextView) findViewById(ViewIds.secondTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));
        ((TextView) findViewById(ViewIds.thirdTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));

        // 対象ボタンがない場合は選択を解除
        if (targetButton == null) {
            // The previous button is looked up by its stored id, which is only valid while it
            // differs from Integer.MIN_VALUE.
            if (lastSelectedIndex != Integer.MIN_VALUE) {
                ((ImageButton) findViewById(lastSelectedIndex)).setSelected(false);
                lastSelectedIndex = Integer.MIN_VALUE;
            }
        } else if (lastSelectedIndex == Integer.MIN_VALUE) {
            // 選択中のボタンがない場合
            if (!doUnselect) {
                targetButton.setSelected(true);
                lastSelectedIndex = targetButton.getId();
            }
        } else {
            // 押されたボタンが選択中のボタンと同じ場合
            if ((lastSelectedIndex == targetButton.getId())) {
                targetButton.setSelected(false); // 選択を解除
                lastSelectedIndex = Integer.MIN_VALUE; // 未選択にする
            } else {
                // 押されたボタンが選択中のボタンと違う場合
                ((ImageButton) findViewById(lastSelectedIndex)).setSelected(false); // 選択中のボタンを選択解除
                if (!doUnselect) {
                    targetButton.setSelected(true); // 新規ボタン選択
                    lastSelectedIndex = targetButton.getId();
                }
            }
        }

        // All labels were reset to the normal colour above, so only the label of the button left
        // selected is highlighted.
        if (targetButton != null && targetButton.isSelected()) {
            if (targetButton.getId() == ViewIds.firstTabButton) {

                ((TextView) findViewById(ViewIds.firstTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            } else if (targetButton.getId() == ViewIds.secondTabButton) {

                ((TextView) findViewById(ViewIds.secondTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            } else if (targetButton.getId() == ViewIds.thirdTabButton) {

                ((TextView) findViewById(ViewIds.thirdTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            }
        }
    }

    /**
     * 次画面(広告画面)を開く.
     */
    private void launchFilmExchange() {
        InstaxUtil.logDebug(logTag, "広告画面を表示する");

        Intent intent = new Intent(getApplicationContext(), FilmExchangeActivity.class);
        // Extras are added only when a bitmap or file path came from another app; dataPath is
        // passed as it is and may be null.
        if (extraBitmap != null || currentFilePath != null) {
            InstaxUtil.logDebug(logTag, "他アプリから連携起動");
            Bundle bundle = new Bundle();
            intent.putExtra(getString(StringResources.keyDataPath), dataPath);
            intent.putExtra(getString(StringResources.keyFilePath), currentFilePath);
            bundle.putParcelable(getString(StringResources.keyBitmap), extraBitmap);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    static PrinterInfoDialog getPreviewHelper(PreviewActivity apr) {
        return apr.editorHelper;
    }

    static void applyScale(PreviewActivity apr, float scale) {
        apr.initViews(scale);
    }

    // 移動量0のアニメーションを作成する (開始はしない)
    private void animateEditPanelHide() {
        int[] location = new int[2];
        editPanel.getLocationInWindow(location);
        float offset = 0;
        Animation animation = new TranslateAnimation(0.0F, 0.0F, offset, offset);
        animation.setDuration(300L);
        animation.setFillAfter(true);
        animation.setAnimationListener(new VisibilityAnimationListener());
    }

    static PrinterStatus getEditHelper(PreviewActivity apr) {
        return apr.printerInfo;
    }

    static void resetPreview(PreviewActivity apr) {
        apr.disableScalableTouch();
    }

    /**
     * 選択中テンプレートで編集対象となるViewの一覧を返す.
     */
    private ArrayList getEditableViews() {
        ArrayList list = new ArrayList<>();
        TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(currentIndex3)).type;
        // A split template edits only the frame that is currently selected.
        if ((type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            list.add(getSelectedTemplateView().getTargetBunkatsuView());
            return list;
        }
        if ((type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            ViewGroup group = (RelativeLayout) findViewById(ViewIds.templateContainer);
            // Only the first TemplateKumiView is used, adding both films plus the scalable view;
            // with none found, the list is empty.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TemplateKumiView) {
                    list.add(((TemplateKumiView) group.getChildAt(i)).getFirstFilmImageView());
                    list.add(((TemplateKumiView) group.getChildAt(i)).getSecondFilmImageView());
                    list.add(scalableView);
                    return list;
                }
            }
            return list;
        }
        list.add(scalableView);
        return list;
    }

    private void applyInitialOffset() {
        //スクロール処理はリストの0位置のテンプレートのみ対応
        if (editInfoList != null && !InstaxUtil.isSnsScreen(printMode) && editInfoList.size() != 0 && ((TemplateInfoManager.TemplateInfo) editInfoList.get(0)).group == 1) {
            selectedPosition2 = 0;

            if (((TemplateInfoManager.TemplateInfo) editInfoList.get(0)).count == 1) {
                // For count 1 the scroll offset is half the height-width difference and the top
                // offset is the whole of it, e.g. height 800 and width 600 give 100 and 200.
                scrollOffset2 = (bitmapHeight - bitmapWidth) / 2.0F;
                scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);

                appController.setLastValue(1);
            } else if (((TemplateInfoManager.TemplateInfo) editInfoList.get(0)).count == 2) {
                // For count 2 both values take the opposite sign, e.g. height 800 and width 600
                // give -100 and -200.
                scrollOffset2 = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
                scalableView.setTemplateOffSetTopY(bitmapWidth - bitmapHeight);

                appController.setLastValue(1);
            } else {
                appController.setLastValue(0);
            }
            showTemplateOverlay(TemplateIds.initialTemplate, true);
        }
    }

}
