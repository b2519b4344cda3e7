package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.TemplateSettings;

import firmware.PrinterStatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import analytics.Analytics;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.TemplateUtil;
import app.editor.WifiControl;
import app.ui.BaseActivity;
import ui.Colors;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import ui.ResourceValues;
import ui.ViewIds;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback
{
    // 定数
    public enum AspectRatio {
        /**
         * Codes are 0 for 3:4 and 1 for 1:1.
         */
        FILM_3_4(0),
        FILM_1_1(1);

        private final int code;
        AspectRatio(int mode) {
            code = mode;
        }
    }

    // ログ用
    private String logTag = PreviewActivity.class.getSimpleName();

    // ハンドラ
    private Handler handler;

    SharedPreferences settingsPreferences;

    private boolean ignoreEvents = false;

    // 状態
    private int mode;

    private int imageCount = 0;
    private int[] buttonIds;
    private boolean[] enabledFlags;
    private boolean[] visibleFlags;

    // カスタムプログレス＆プログレス
    private CustomProgress progress;

    private int printMode;
    private boolean isLoaded = false;

    private int frameWidth;
    private int frameHeight;
    // Integer.MIN_VALUE means openPhotoAlbum has not stored a request yet.
    private int albumRequest = Integer.MIN_VALUE;

    private class ThumbTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The view tag must hold a decimal integer; anything else throws
                // NumberFormatException, and the value must be a valid index into the template
                // slots.
                int idx = Integer.valueOf( v.getTag().toString() );
                final PreviewActivity activity = PreviewActivity.this;
                TemplateSettings.TemplateGroupInfo item = getTemplateSlots(activity)[idx];
                InstaxUtil.getColorCompat(getResources(), Colors.normalColor);
                if (isBusyState(PreviewActivity.this)) {
                    if (getCurrentSlot(PreviewActivity.this) == v.getId() && isLoadingState(PreviewActivity.this)) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                    } else {
                        setMoveLocked(activity, false);
                    }
                    if (getScreenWidth(activity) == v.getId()) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                        setMoveLocked(activity, true);
                    }
                }
                TemplateSettings.Template currentItem = (TemplateSettings.Template) getPhotoItems(activity).get( getCurrentIndex(PreviewActivity.this) );
                // The tapped group differs from the group bits of the current template
                boolean edited = (currentItem.type.getValue()&0xFFFFF000) != item.group.getValue();
                edited = edited && item.group != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL;
                if (!edited) {
                    selectTemplateAt(activity, idx);
                } else {
                    // Switching to another group while the selected template view has edits goes
                    // through the helper dialog instead of switching at once.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().hasEdits()) {
                        getBunkatsuHelper(PreviewActivity.this).setTemplateIndex(idx, true);
                        getBunkatsuHelper(PreviewActivity.this).show();
                    } else {
                        selectTemplateAt(activity, idx);
                    }
                }
            } else {
                event.getAction();
            }
            // Returning true for every action keeps the rest of the gesture coming to this view.
            return true;
        }
    }

    private class DragTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CustomImageButton btn = (CustomImageButton) v;
            if (isBusyState(PreviewActivity.this)) {
                setMoveLocked(PreviewActivity.this, false);
                InstaxUtil.getColorCompat(getResources(), Colors.normalColor);
                // The lock is set again only when the id lies within the left and right bounds,
                // both ends inclusive.
                if (getLeftMargin(PreviewActivity.this) <= btn.getId()) {
                    if (getRightMargin(PreviewActivity.this) >= btn.getId()) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                        setMoveLocked(PreviewActivity.this, true);
                    }
                }
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean consumed = InstaxUtil.onExclusiveTouchWithFlag(btn, event, false);
                // Moving starts only when the exclusive touch is taken and the panel is ready; the
                // touch x is stored for later distance checks.
                if (consumed && isPanelReady(PreviewActivity.this)) {
                    setMoving(PreviewActivity.this, true);
                    setScaleOffset(PreviewActivity.this, event.getX());
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Once the finger is farther than getDensityScale() from getZoomScale(), moving is
                // cleared.
                float distance = Math.abs(getZoomScale(PreviewActivity.this) - event.getX());
                float density = getDensityScale();
                if (distance > density) {
                    setMoving(PreviewActivity.this, false);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isIgnoreEvents(PreviewActivity.this)) {
                    // Button ids are one-based, so id 3 sends slot index 2; selectItem looks
                    // buttons up with the same index + 1 rule.
                    int idx = btn.getId() - 1;
                    Message m = Message.obtain();
                    m.what = 537;
                    m.arg1 = idx;
                    m.obj = Boolean.FALSE;
                    getHandler(PreviewActivity.this).sendMessage(m);
                }
                InstaxUtil.onExclusiveTouchWithFlag(btn, event, false);
                // The stored offset is reset on both up and cancel, so the next gesture starts
                // from 0.
                setScaleOffset(PreviewActivity.this, 0);
            }
            return true;
        }
    }

    private ArrayList<String> filmViews;
    private RelativeLayout filmLayout;
    private ScalableView scalableView;
    private boolean animating2 = false;
    private InstaxShareAppication app;
    private float zoomLevel;
    private int rangeStart;
    private int filmCount;
    private int editSlot;

    private class PreviewAnimationListener implements Animation.AnimationListener
    {
        TemplateSettings.TemplateGroupInfo item;
        float scale;

        public PreviewAnimationListener(TemplateSettings.TemplateGroupInfo item, float initialScale) {
            this.item = item;
            this.scale = initialScale;
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Zoom is applied before the thumbnails are shown and the photo is selected, so the
            // group value is in place first.
            applyZoom(PreviewActivity.this, scale, item.group.getValue());
            HorizontalScrollView scroll = getThumbnailScroll(PreviewActivity.this);
            scroll.setVisibility(View.VISIBLE);
            selectPhoto(PreviewActivity.this, item.group.getValue());
            View layout = getPreviewContainer(PreviewActivity.this).findViewById(ViewIds.previewPanel);
            layout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The preview panel stays hidden while the animation runs and is shown again in
            // onAnimationEnd.
            View thumbs = getPreviewContainer(PreviewActivity.this).findViewById(ViewIds.previewPanel);
            thumbs.setVisibility(View.INVISIBLE);
        }
    }

    private class VisibilityAnimationListener implements Animation.AnimationListener
    {
        boolean showOnEnd = false;
        @Override
        public void onAnimationEnd(Animation animation) {
            // showOnEnd picks the overlay's final state; with no selected template view, nothing
            // changes.
            if (showOnEnd) {
                if (getSelectedTemplateView() != null) {
                    getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);
                }
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            else {
                if (getSelectedTemplateView() != null) {
                    getSelectedTemplateView().setOverlayVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    private float[] cropValues;

    private float[] editScales;
    private int pendingButtonId;

    private boolean editingEnabled = false;
    private RelativeLayout buttonLayout;

    private class LayoutAnimationListener implements Animation.AnimationListener
    {

        /**
         * Set only for a RelativeLayout; for any other view it stays null and onAnimationEnd does
         * nothing.
         */
        WeakReference layoutRef;
        public LayoutAnimationListener(View layout) {
            if (layout instanceof RelativeLayout) {
                layoutRef = new WeakReference<RelativeLayout>( (RelativeLayout) layout);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (layoutRef != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float scale = dm.density;
                applyScrollOffset(PreviewActivity.this, scale);
                HorizontalScrollView scroll = getThumbnailScroll(PreviewActivity.this);
                scroll.setVisibility(View.VISIBLE);
                RelativeLayout layout = getPreviewContainer(PreviewActivity.this);
                layout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageButton closeButton;
    private ImageButton reprintButton;
    private boolean finished = false;
    private LinearLayout bottomLayout;
    private RelativeLayout bottomBar;
    private PrinterStatus printerInfo;
    private SharedPreferences preferences;
    private FontFitWithWidthTextView titleText;
    private FontFitWithWidthTextView subtitleText;
    private ImageButton backButton;
    private LinearLayout buttonRow;

    private boolean combiMode = false;
    private LinearLayout adjustPanel;

    private String imagePath;
    private int editId;

    private ProgressDialog2 progressDialog;
    private ImageView bannerImage;
    private ImageView cropImage;
    private InstaxControlDialog bunkatsuHelper;
    private EditState appController;
    private boolean cancelled;
    private boolean hasPendingFiles = false;
    private Activity activity;
    private int lastSelectedIndex = Integer.MIN_VALUE;
    private int currentIndex3 = 0;
    // -1 until selectItem finds a matching entry.
    private int selectedPosition2 = -1;
    private ArrayList<TemplateSettings.Template> templateItems = new ArrayList<TemplateSettings.Template>();

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A dialog still showing is dismissed when the activity is destroyed.
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        // Release runs only when animating2 is false, and the armed state is refreshed only for a
        // loaded screen that is still armed.
        if (!animating2) {
            releaseAndFinish();
        }
        if (!animating2 && isLoaded) {
            if (app.isArmed()) {
                app.updateArmed(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Files are registered once per pending batch; clearing the flag stops a later pause from
        // registering them again.
        if (hasPendingFiles) {
            for (int i = 0; i < filmViews.size(); i++) {
                PrinterSettings.registerFile( getApplicationContext(), filmViews.get(i) );
            }
            hasPendingFiles = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        InstaxUtil.logDebug(logTag, "onResume Start");
        // A visible dialog has its password input cleared each time the screen resumes.
        if (bunkatsuHelper != null) {
            if (bunkatsuHelper.isShowing()) {
                bunkatsuHelper.clearPasswordInput();
            }
        }
        WifiControl.initWifiControl( activity, handler);
        InstaxUtil.logDebug(logTag, "onResume End");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        InstaxUtil.logDebug(logTag, "onStart");
        // Sending and printing take priority over combi and editor modes; any other editor mode
        // tracks nothing.
        if (editingEnabled && !InstaxControl.getInstance().isImageSent() && !finished) {
            Analytics.trackScreen(getApplicationContext(), "DataSending");
            return;
        } else if (editingEnabled && InstaxControl.getInstance().isImageSent() && !finished) {
            Analytics.trackScreen(getApplicationContext(), "Printing");
            return;
        } else if (combiMode) {
            Analytics.trackEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Combi");
            return;
        } else {
            if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                Analytics.trackScreen(getApplicationContext(), "ImagePreview");
                return;
            } else if (EditState.getMode() == EditState.EditorMode.EDIT_MODE) {
                Analytics.trackScreen(getApplicationContext(), "ImageEdit");
                return;
            } else if (EditState.getMode() == EditState.EditorMode.EDIT_TEMPLATE_MODE) {
                Analytics.trackScreen(getApplicationContext(), "TemplateEdit");
                return;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ignoreEvents stays true after the first pass, so single-line fitting of the titles runs
        // only once.
        if (!animating2) {
            if (!ignoreEvents) {
                titleText.setMaxLines(1);
                subtitleText.setMaxLines(1);
                titleText.fitTextToWidth();
                subtitleText.fitTextToWidth();
                ignoreEvents = true;
            }
        }
    }

    private int currentIndex;

    public void selectItem(int idx) {
        appController.setApplied(true);
        int i = 0;
        currentIndex3 = idx;
        // If no entry has this index, selectedPosition2 keeps its previous value.
        for (TemplateUtil.TemplateInfo item : editInfoList) {
            if (item.index == idx) {
                selectedPosition2 = i;
                break;
            }
            i++;
        }
        showTemplateOverlay(ResourceValues.templateOverlay, false);
        LinearLayout layout = findViewById(ViewIds.templateGroupList);
        // Group buttons are found by id index + 1, matching the one-based ids the drag listener
        // subtracts 1 from.
        CustomImageButton button = layout.findViewById(currentIndex3 + 1);
        selectGroupButton(button, false);
    }

    private ArrayList<TemplateUtil.TemplateInfo> editInfoList = null;

    // Floats are compared exactly, so any change counts; both arrays from appController must be at
    // least as long as the view's arrays.
    public boolean hasMatrixChanged() {
        float scrollMatrix[] = scalableView.getSrcMatrixValues();
        for (int i = 0; i < scrollMatrix.length; i++) {
            if (scrollMatrix[i] != appController.getMatrix()[i]) {
                return true;
            }
        }
        float scrollOffsets[] = scalableView.getTotalMoveMent();
        for (int i = 0; i < scrollOffsets.length; i++) {
            if (scrollOffsets[i] != appController.getOffsets()[i]) {
                return true;
            }
        }
        return false;
    }

    // Reprint, preview and adjust modes never allow editing, and filter mode blocks pair-group
    // templates.
    public boolean isEditable() {
        if (printMode == InstaxUtil.ScreenId.REPRINT.value) {
            return false;
        }
        // This mask keeps the top 16 bits, while the tap handler masks with 0xFFFFF000 (top 20
        // bits); the pair group is matched on the wider group bits only.
        if (EditState.getMode() == EditState.EditorMode.EDIT_FILTER_MODE && (templateItems.get(currentIndex3).type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            return false;
        }
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            return false;
        }
        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            return false;
        }
        return true;
    }

    @Override
    public void finishScreen() {
        InstaxUtil.logDebug(logTag, "戻るボタン（ハードキー）押下");
        // Back events go to analytics only while editing is disabled; handleBackKey runs in every
        // case.
        if (!editingEnabled) {
            if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                Analytics.trackEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Back");
            } else {
                Analytics.trackEvent(getApplicationContext(), "ImageEdit", "ImageEdit_Back");
            }
        }
        handleBackKey();
    }

    public void openPhotoAlbum(int value) {
        // The request value is stored before the album opens.
        albumRequest = value;
        openActivity(PhotoAlbumActivity.class);
    }
}
