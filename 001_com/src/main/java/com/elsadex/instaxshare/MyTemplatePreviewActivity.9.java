package com.elsadex.instaxshare;

import Component.LayoutEditPanel;
import Component.MaskImageView;
import analytics.Analytics;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import app.editor.EditState;
import app.editor.InstaxUtil;
import firmware.PrinterStatus;
import java.util.List;
import app.model.TextFrameView;
import app.printer.PrinterInfoDialog;
import app.ui.BaseActivity;

public class MyTemplatePreviewActivity extends BaseActivity implements
        Handler.Callback {
    private static enum EditMode {
        PREVIEW_MODE,
        IMAGE_EDIT_MODE,
        TEXT_APPEARANCE_MODE,
        TEXT_CHANGE_MODE,
        ;
    }

    private int selectedIndex;

    private boolean isPreviewReady;
    private boolean isImageEdited;

    private PrinterStatus filmExchangeState;

    private ImageView previewImage;
    private MaskImageView maskView;

    private LayoutEditPanel editPanel2;
    private PrinterInfoDialog editCallback;

    private RelativeLayout previewLayout;
    private RelativeLayout bottomBar2;
    private RelativeLayout topLayout;

    private RelativeLayout middleLayout;

    private RelativeLayout adjustPanel;
    private ImageButton confirmButton;
    private ImageButton cancelButton2;

    private ImageButton adjustButton;
    private LinearLayout actionLayout;
    private int groupByDateGridPosition;

    private PrintTemplate[] sortedTemplates;
    private int imageIndex;

    private boolean editing;
    private boolean addingScalable;

    private class TemplateTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            InstaxUtil.logDebug(getDisplayText(MyTemplatePreviewActivity.this), "OnTouchTemplateView#onTouch");

            if (isBusy(MyTemplatePreviewActivity.this)) {
                return false;
            }

            getImageEditor(MyTemplatePreviewActivity.this);
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                return false;
            }

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN and MOVE must return true: if DOWN returns false, Android stops
                    // delivering this gesture's later events, and the ACTION_UP handling below
                    // would never run.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    return true;

                case MotionEvent.ACTION_UP:
                    if (isReady(MyTemplatePreviewActivity.this)) {
                        return false;
                    }

                    // In preview mode a tap is ignored unless the film button or the adjust layout
                    // is showing.
                    if (getMode(MyTemplatePreviewActivity.this) == EditMode.PREVIEW_MODE
                            && getFilmButton(MyTemplatePreviewActivity.this).getVisibility() != View.VISIBLE
                            && getAdjustLayout(MyTemplatePreviewActivity.this).getVisibility() != View.VISIBLE) {
                        return false;
                    }

                    float x = event.getX();
                    float y = event.getY();
                    TextFrameView selectedFrame = null;
                    List<TextFrameView> scalableList = getScalableList(MyTemplatePreviewActivity.this);
                    Rect rect = null;

                    // Find the first text frame whose bounds contain the touch point
                    for (TextFrameView scalable : scalableList) {
                        rect = scalable.getRect();
                        // Strict comparisons mean a touch exactly on a frame edge selects nothing.
                        // When frames overlap, the first one in list order wins.
                        if (rect.left < x && rect.right > x
                                && rect.top < y && rect.bottom > y) {
                            selectedFrame = scalable;
                            break;
                        }
                    }

                    // In preview mode a tap never reaches text selection, even when it lands on a
                    // text frame.
                    if (getMode(MyTemplatePreviewActivity.this) == EditMode.PREVIEW_MODE) {
                        // When 30 or more entries are already edited, this shows the count alert
                        // instead of opening the album.
                        if (getEditedMap(MyTemplatePreviewActivity.this).size() >= 30) {
                            getAlertDialog(MyTemplatePreviewActivity.this).showTemplateCount(30);
                            getAlertDialog(MyTemplatePreviewActivity.this).show();
                            setRestoring(MyTemplatePreviewActivity.this, true);
                        }
                        else {
                            callOpenPhotoAlbum(MyTemplatePreviewActivity.this);
                        }
                        return false;
                    }
                    else if (getMode(MyTemplatePreviewActivity.this) == EditMode.IMAGE_EDIT_MODE
                            && selectedFrame == null) {
                        callOpenPhotoAlbum(MyTemplatePreviewActivity.this);
                        return false;
                    }

                    // A second tap on an already selected frame opens text input. A first tap only
                    // selects the frame and switches to text appearance mode.
                    if (selectedFrame != null && selectedFrame.isSelected()) {
                        callOpenTextInput(MyTemplatePreviewActivity.this);
                    }
                    else if (selectedFrame != null) {
                        if (getMode(MyTemplatePreviewActivity.this) == EditMode.IMAGE_EDIT_MODE) {
                            // Only logged when entering text editing from image edit mode, not
                            // from the other text modes.
                            Analytics.logEvent(getApplicationContext(), "MyTemplateTextEdit");
                        }

                        setViewMode(MyTemplatePreviewActivity.this, EditMode.TEXT_APPEARANCE_MODE);

                        getLayoutPanel(MyTemplatePreviewActivity.this).setVisibility(View.INVISIBLE);
                        getTextEditPanel(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);

                        getActionLayout(MyTemplatePreviewActivity.this).setVisibility(View.VISIBLE);

                        callSelectTextItem(MyTemplatePreviewActivity.this, selectedFrame);
                    }
                    break;

                default:
                    // Other actions, such as CANCEL, are consumed without any effect.
                    return true;
            }

            // ACTION_UP always ends up returning false.
            return false;
        }
    }

}
