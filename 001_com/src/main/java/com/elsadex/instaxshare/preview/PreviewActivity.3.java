package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.LayoutEditPanel;
import Component.PickerSettings;
import Component.TemplateBunkatsuView;
import Component.TemplateSettings;

import firmware.PrinterStatus;

import app.model.PrintSettings;
import app.model.SingleButtonDialog;

import app.printer.PrinterInfoDialog;

import app.ui.BaseActivity;
import app.ui.BoolRes;
import app.ui.ColorRes;
import app.ui.DrawableRes;
import app.ui.InstaxControl;
import app.ui.LayoutRes;
import app.ui.ProgressDialog2;
import app.ui.StringRes;
import app.ui.ViewIds;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.TemplateUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.InstaxControlDialog;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * プレビュー画面
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    // Static, so the value is shared by every instance of this activity.
    private static float scalePercent = 100.0F;
    private PrinterStatus printerInfo;
    private int lastPosition;
    private int lastSlot;
    private SharedPreferences preferences;
    private Button nextButton;
    SharedPreferences appPrefs;
    private boolean hasPendingChange;
    private TextView statusText;
    private ErrorDialogManager connectionMonitor;
    private AspectRatio aspectRatio;
    private Button printButton;
    private InstaxControlDialog bunkatsuHelper;
    private TextView completeHintTextView;
    private PrinterInfoDialog editorHelper;
    PrintSettings[] bunkatsuTemplates;
    private ProgressDialog2 progressDialog;
    private SingleButtonDialog cancelDialog;
    private HorizontalScrollView thumbnailScroll;
    private ScalableView scalableView;
    private RelativeLayout templateContainer;
    private float[] templateOffsets;
    private float zoomLevel;
    private int pendingButtonId;
    private int currentIndex2;
    private boolean[] visibleFlags;
    private ArrayList cachedBitmaps;
    private ArrayList editHistory;
    private float[] editScales;
    private float[] cropValues;
    private PrintSettings[] bunkatsuTemplateInfo;
    private TemplateSettings.TemplateGroupInfo[] groupButtonInfos;
    private RelativeLayout filmLayout;
    private String imagePath;
    private Activity activity;
    private Handler handler;
    private SingleButtonDialog modelDialog;
    private int currentIndex4;
    private EditState appController;
    private LayoutEditPanel editPanel;
    private String logTag = PreviewActivity.class.getSimpleName();
    private int pairGroupButtonId = 0;
    private int allGroupButtonId = 0;
    private String dataPath = null;
    private String currentFilePath = null;
    private boolean isFinished = false;
    private boolean isBusy = false;
    private FrameLayout overlayLayout = null;
    private PickerSettings templateView = null;
    private PickerSettings editOverlay = null;
    private PickerSettings copyTemplateView = null;
    private float scrollOffset = 0.0F;
    private String draftTitle = null;
    private String discardKey = null;
    private String draftSubtitle = null;
    private String cropKey = null;
    // Integer.MIN_VALUE marks "nothing selected" for both fields.
    private int lastSelectedIndex = Integer.MIN_VALUE;
    private int selectedButtonId = Integer.MIN_VALUE;
    private String activeTag = null;
    private ArrayList editInfoList = null;
    private int selectedGroup = 0;
    private int currentIndex3 = 0;
    private ArrayList templateItems = new ArrayList<>();
    private boolean cropEnabled = false;
    private PreviewPagerAdapter pagerAdapter = null;
    boolean autoSave = true;

    // Returns true when the index is already current or its type was dispatched. Split types are
    // shown but return false, as does a type no branch matches. The item at templateIndex must be
    // a TemplateSettings.Template.
    private boolean applyTemplate(int templateIndex) {
        if (currentIndex3 == templateIndex) {
            return true;
        }

        TemplateSettings.TemplateType type = ((TemplateSettings.Template) templateItems.get(templateIndex)).type;

        // 上位ビットがテンプレートグループを表す
        int groupValue = (type.getValue() & 0xFFFF0000);
        // Leaving the split group recycles the split view; staying in it resets the scalable view
        // to its initial values and hides the template overlay instead.
        if (groupValue != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            recycleTemplateView();
        } else {
            scalableView.restoreInitialValues();
            showTemplateOverlay(0, false);
        }

        // Any group other than pair drops the editable view and hides its panels, so those panels
        // only stay up between pair templates.
        if (groupValue != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            recycleEditableView();
            setPanelsVisibility(0);
        }

        if (type.equals(TemplateSettings.TemplateType.TEMPLATE_STANDARD)) {
            selectTemplateSlot(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_FACEBOOK)) {
            selectFacebookTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_INSTAGRAM)) {
            selectInstagramTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_WEIBO)) {
            selectWeiboTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_DROPBOX)) {
            selectDropboxTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_GOOGLEPHOTOS)) {
            selectGooglePhotosTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_FLICKR)) {
            selectFlickrTemplate(templateIndex);
            return true;
        } else if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT01)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT02)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT03)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT04)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT05)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT06)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT07)) {
            if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO1)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO2)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO3)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO4)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO5)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO6)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                if (type.equals(TemplateSettings.TemplateType.TEMPLATE_LIMITED)) {
                    selectPrintIndex(templateIndex);
                    return true;
                } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_OTHER)) {
                    selectItem(templateIndex);
                    return true;
                } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_SEASONAL)) {
                    selectTemplatePairSlot(templateIndex);
                    return true;
                } else if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT01)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT02)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT03)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT04)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT05)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT06)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT07)) {
                    if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR02)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR03)) {
                        return false;
                    }
                    selectTemplateIndex(templateIndex);
                    return true;
                } else {
                    showTemplate(templateIndex);
                    return false;
                }
            } else {
                selectTemplate(templateIndex);
                return true;
            }
        } else {
            selectTextTemplate(templateIndex);
            return true;
        }
    }

    static ProgressDialog2 getEditorController(PreviewActivity p1) {
        return p1.progressDialog;
    }

    static void selectTemplateAt(PreviewActivity a, int index) {
        a.selectItem2(index);
    }

    private void restoreEditState() {
        TemplateBunkatsuView view;
        int k;
        // Three cases: a split view is selected, a film view exists, or the plain scalable view is
        // used. The split view's saved info is copied once and then cleared, so a later call only
        // reloads its bitmaps.
        if ((view = getSelectedTemplateView()) != null) {
            if (bunkatsuTemplateInfo != null) {
                getSelectedTemplateView().copyFrom(bunkatsuTemplateInfo, true);

                for (k = 0; k < bunkatsuTemplateInfo.length; ++k) {
                    bunkatsuTemplateInfo[k] = null;
                }

                bunkatsuTemplateInfo = null;
            }

            getSelectedTemplateView().loadAllBitmaps();
        } else if (findFilmView() != null) {
            findFilmView().restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
            findFilmView().setInitialState(visibleFlags);
            applyFilters(appController.getFilterType(), collectAnimatedViews(), false);
            findFilmView().setBorderVisibility(View.INVISIBLE);
        } else {
            // Matrix, offsets, scale and rotation are restored before applyEditedLayout, which
            // works on the scalable view's current state.
            scalableView.setSrcMatrixValues(appController.getMatrix());
            scalableView.setTotalMoveMent(appController.getOffsets());
            scalableView.setTotalScale(appController.getScale());
            scalableView.setTotalRotation(appController.getRotation());
            applyEditedLayout();
            applyFilters(appController.getFilterType(), collectAnimatedViews(), false);
        }
    }

    private void showPendingTemplate() {
        TemplateSettings.restore();
        int slotIndex;
        int groupId;
        if (copyTemplateView != null) {
            // Only the first PickerSettings child is removed; the loop stops right after
            // removeViewAt because the remaining children shift down one index.
            for (slotIndex = 0; slotIndex < overlayLayout.getChildCount(); ++slotIndex) {
                if (overlayLayout.getChildAt(slotIndex) instanceof PickerSettings) {
                    overlayLayout.removeViewAt(slotIndex);
                    break;
                }
            }

            templateView = copyTemplateView;
            // Index 1 places the restored template directly above the child at index 0.
            overlayLayout.addView(templateView, 1);
            copyTemplateView = null;
            scrollOffset = zoomLevel;
            // templateOffsets needs at least two entries: top offset first, bottom offset second.
            scalableView.setTemplateOffSetTopY(templateOffsets[0]);
            scalableView.setTemplateOffSetBottomY(templateOffsets[1]);
            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
        } else {
            if (overlayLayout.getChildCount() > 1) {
                showTemplateOverlay(0, false);
            }

            copyTemplateView = null;
        }

        // The split and pair views are only torn down when the pending template's type differs
        // from the current one; the same type keeps its views and state.
        TemplateSettings.TemplateType nextType = TemplateUtil.getTemplateType(currentIndex2);
        groupId = getTemplateGroupId(currentIndex2);
        if (nextType != TemplateUtil.getTemplateType(currentIndex3)) {
            if (groupId != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                recycleTemplateView();
                bunkatsuTemplates = null;
            }

            if (groupId != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                recycleEditableView();
                setPanelsVisibility(0);
            }

            // applyTemplate returns at once when its index equals currentIndex3, so this call must
            // come before currentIndex3 is moved to currentIndex2 below; otherwise the new
            // template would never be applied.
            applyTemplate(currentIndex2);
        }

        currentIndex3 = currentIndex2;
        // The group bar selection is only changed when the pending button differs from the one
        // already selected.
        if (pendingButtonId != selectedButtonId) {
            selectGroupButton((CustomImageButton) findViewById(pendingButtonId), false);
        }

        lastPosition = lastSlot;
    }

    private void selectGroupButton(final CustomImageButton myImageButton, boolean reset) {
        // Integer.MIN_VALUE in selectedButtonId means no button is selected. A null button clears
        // any selection; pressing the selected button again changes nothing.
        if (myImageButton == null) {
            if (selectedButtonId != Integer.MIN_VALUE) {
                if (findViewById(selectedButtonId) instanceof CustomImageButton) {
                    final CustomImageButton currentToggleButton = (CustomImageButton) findViewById(selectedButtonId);
                    if (null != currentToggleButton) {
                        currentToggleButton.setSelected(false);
                    }
                }
                selectedButtonId = Integer.MIN_VALUE;
            }
        } else if (selectedButtonId == Integer.MIN_VALUE) {
            // With reset set, the new button is not selected; in the branch below the previous
            // button is still deselected.
            if (!reset) {
                myImageButton.setSelected(true);
                // 次にフォーカスがあるもの（自身）を設定
                selectedButtonId = myImageButton.getId();
            }
        } else if (selectedButtonId != myImageButton.getId()) {
            // 前にフォーカスがあった有効ボタンを解除
            if (findViewById(selectedButtonId) instanceof CustomImageButton) {
                final CustomImageButton currentToggleButton = (CustomImageButton) findViewById(selectedButtonId);
                if (null != currentToggleButton) {
                    currentToggleButton.setSelected(false);
                }
            }

            // 次にフォーカスがあるもの（自身）を設定
            if (!reset) {
                myImageButton.setSelected(true);
                selectedButtonId = myImageButton.getId();
            }
        }
    }

    static SingleButtonDialog getCancelDialog(PreviewActivity a) {
        return a.cancelDialog;
    }

    static void applyShownState(PreviewActivity p3, boolean p4, int p5) {
        p3.updateControlVisibility(p4, p5);
    }

    private void dismissDialog(Dialog dialog) {
        // The dialog must be non-null; it is dismissed only while it is showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    private void applyEditedLayout() {
        ScalableView scalableView = findScalableView(templateContainer);
        if (scalableView != null) {
            float value = appController.getCurrentValue();
            // Last value 1 also zeroes both template offsets, re-lays them for the current
            // template and moves by scrollOffset; that path needs templateView to be set. Every
            // other value only restores moved values.
            if (appController.getLastValue() == 0) {
                scalableView.restoreMovedValues();
            } else if (appController.getLastValue() == 1) {
                scalableView.restoreMovedValues();
                scalableView.setTemplateOffSetTopY(0);
                scalableView.setTemplateOffSetBottomY(0);
                layoutTemplateOffsets(templateView.templateIndex);
                scalableView.moveAndRecord(0, scrollOffset);
            } else {
                scalableView.restoreMovedValues();
            }

            alignOverlayToTarget(true);
            editPanel.rotateImage(value, scalableView);
            // Marks the edit as applied and, when a split view is selected, flags it as edited.
            appController.setApplied(true);
            if (getSelectedTemplateView() != null) {
                getSelectedTemplateView().setIsBunkatsuViewEdited(true);
            }
        }
    }

    private void initTemplateGroups() {
        EnumSet<TemplateSettings.TemplateGroup> templateGroupEnumSet = EnumSet.allOf(TemplateSettings.TemplateGroup.class);
        // The array has one slot per enum constant, so slots 17 and 18 need at least 19 groups.
        // Slot 1 stays null without edit info.
        groupButtonInfos = new TemplateSettings.TemplateGroupInfo[templateGroupEnumSet.size()];

        setTemplateSlot(0, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL, DrawableRes.groupAllIcon, StringRes.groupAllLabel);

        if(editInfoList != null) {
            setTemplateSlot(1, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_OTHER, DrawableRes.groupOtherIcon, StringRes.groupOtherLabel);
        }

        setTemplateSlot(2, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SIMPLE, DrawableRes.groupSimpleIcon, StringRes.groupSimpleLabel);
        setTemplateSlot(3, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SEASONAL, DrawableRes.groupSeasonalIcon, StringRes.groupSeasonalLabel);
        setTemplateSlot(4, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED, DrawableRes.groupLimitedIcon, StringRes.groupLimitedLabel);
        // Slots with 0 for both icon and label are skipped when the bar is built, so these groups
        // get no button.
        setTemplateSlot(5, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE, 0, 0);
        setTemplateSlot(6, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_STANDARD, 0, 0);
        setTemplateSlot(7, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_RTT, 0, 0);
        setTemplateSlot(8, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_FACEBOOK, 0, 0);
        setTemplateSlot(9, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM, 0, 0);
        setTemplateSlot(10, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_WEIBO, 0, 0);
        setTemplateSlot(11, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_TEXT, 0, 0);
        setTemplateSlot(12, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SQUAR, 0, 0);
        setTemplateSlot(13, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO, 0, 0);
        setTemplateSlot(14, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON, 0, 0);
        setTemplateSlot(15, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON_STANDARD, 0, 0);
        setTemplateSlot(16, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON_SNS, 0, 0);

        // Split and pair slots exist only when their resource flag is true; otherwise they are
        // null.
        if (getResources().getBoolean(BoolRes.splitTemplateEnabled)) {
            setTemplateSlot(17, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT, DrawableRes.groupSplitIcon, StringRes.groupSplitLabel);
        } else {
            groupButtonInfos[17] = null;
        }

        if (getResources().getBoolean(BoolRes.pairTemplateEnabled)) {
            setTemplateSlot(18, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR, DrawableRes.groupPairIcon, StringRes.groupPairLabel);
        } else {
            groupButtonInfos[18] = null;
        }
    }

    static SingleButtonDialog getModelDialog(PreviewActivity a) {
        return a.modelDialog;
    }

    static void resetTemplateOffset(PreviewActivity p1) {
        p1.createPagerAdapter();
    }

    private void checkFilmExchange() {

        InstaxUtil.logDebug(logTag, "Judge Show FilmExchangeActivity");

        // Only runs when nothing has been sent and the editor is not resuming. A changed Wi-Fi
        // setting reconnects the external network; otherwise Wi-Fi is dropped.
        if (printerInfo.sent == 0 && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
            InstaxControl.getInstance().resetInitialized();
            if(WifiControl2.getInstance().isWifiSettingChanged()) {
                WifiControl.connectExternalNetwork(activity, handler, false);
            } else {
                WifiControl.disconnectWifi(activity);
            }
        }
    }

    private void saveTemplateToPreferences() {
        int i = currentIndex3;
        TemplateSettings.Template tmpTemplate = (TemplateSettings.Template) templateItems.get(i);
        int bits1 = tmpTemplate.type.getValue();
        int bits2 = (bits1 & 0xFFFF0000);
        // Pair templates save nothing here. For others, values are written only when
        // isPairTemplate is true.
        if (bits2 == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()){
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (isPairTemplate()) {
            InstaxUtil.logDebug(logTag, "連続印刷画像保存");

            if (cropEnabled) {
                // With crop enabled the source image path is stored instead of a rendered bitmap.
                editor.putString(getString(StringRes.imagePathKey), imagePath);
            } else {
                // The template is hidden while rendering so the saved JPEG leaves it out, and
                // shown again afterwards.
                templateView.setVisibility(View.INVISIBLE);
                Bitmap bitmap = renderPrintBitmap();
                String path;
                if (InstaxUtil.isExternalStorageMounted()) {
                    path = InstaxUtil.saveJpegToAppDir(getApplicationContext(), getString(StringRes.bitmapPathKey), bitmap);
                } else {
                    connectionMonitor.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
                    // An empty path is stored when external storage is not mounted, after the
                    // error message is shown.
                    path = "";
                }

                editor.putString(getString(StringRes.imagePathKey), path);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                System.gc();
                templateView.setVisibility(View.VISIBLE);
            }

            int printed = templateView.getNowPrintCount();
            editor.putInt(getString(StringRes.nowPrintCountKey), printed);
            int count = templateView.getPrintCount();
            editor.putInt(getString(StringRes.printCountKey), count);
            String title = templateView.getTitleText();
            editor.putString(getString(StringRes.titleKey), title);
            String comment = templateView.getCommentText();
            editor.putString(getString(StringRes.commentKey), comment);
            String currentValue = appController.getFilterType().toString();
            editor.putString(getString(StringRes.filterTypeKey), currentValue);
            // commit writes synchronously, so the values are on disk before this method returns.
            editor.commit();
        }
    }

    private void buildGroupButtons(float density) {

        selectedButtonId = Integer.MIN_VALUE;

        LinearLayout thumbnailLayout = (LinearLayout) findViewById(ViewIds.thumbnailLayoutId);

        if (thumbnailLayout.getChildCount() > 0) {
            thumbnailLayout.removeAllViewsInLayout();
        }

        thumbnailLayout.setBackgroundDrawable(getResources().getDrawable(DrawableRes.groupBarBackground));

        // A slot gets a button only when it is non-null and has an icon or a label; start holds
        // the icon resource and count the label resource.
        for (int i = 0; i < groupButtonInfos.length; i++) {
            TemplateSettings.TemplateGroupInfo groupInfo = groupButtonInfos[i];
            if (groupInfo != null && (groupInfo.start != 0 || groupInfo.count != 0)) {
                // The SP-3 model gets no simple or seasonal buttons; pair and split groups never
                // get a button here.
                if (PrinterSettings.isPrinterModelSp3(getApplicationContext())
                        && (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SIMPLE
                        || groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SEASONAL)) {
                    continue;
                }

                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR || groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT) {
                    continue;
                }

                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(LayoutRes.thumbnailItemLayout, null);
                ImageButton groupButton = (ImageButton) layout.findViewById(ViewIds.thumbButtonId);
                // Each button is 98% of the screen width divided by four, floored: 1080 px gives
                // floor(1080 × 0.98 / 4) = 264 px.
                int ww = (int) Math.floor((double) getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.98 / 4.0);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) groupButton.getLayoutParams();
                params.width = ww;
                groupButton.setLayoutParams(params);
                // Button ids start at 1, one above the slot index kept in the tag.
                groupButton.setId(i + 1);
                groupButton.setClickable(true);
                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR) {
                    pairGroupButtonId = i + 1;
                }

                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL) {
                    allGroupButtonId = i + 1;
                }

                groupButton.setImageResource(groupButtonInfos[i].start);
                groupButton.setTag(i);
                groupButton.setOnTouchListener(new ThumbTouchListener());
                int countRes = groupButtonInfos[i].count;
                TextView labelTextView = (TextView) layout.findViewById(ViewIds.thumbLabelId);
                labelTextView.setText(getResources().getString(countRes));
                labelTextView.setTextColor(getResources().getColor(ColorRes.groupLabelColor));
                labelTextView.setTextSize(InstaxUtil.isLargeScreen(getResources()) ? 16 : 12);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
                ((LinearLayout) findViewById(ViewIds.thumbnailLayoutId)).addView(layout, layoutParams);
                // Every button except the limited group is followed by a separator.
                if (groupButtonInfos[i].group != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                    View view = new ImageView(getApplicationContext());
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(-2, -1);
                    view.setBackgroundResource(DrawableRes.groupSeparator);
                    viewParams.setMargins(4, 0, 0, 0);
                    ((LinearLayout) findViewById(ViewIds.thumbnailLayoutId)).addView(view, viewParams);
                }
            }
        }

        thumbnailScroll.fullScroll(View.FOCUS_LEFT);
        // After a rebuild no group is selected and the bar is scrolled to the left end.
        selectedGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue();
    }

    static EditState getPrintState(PreviewActivity p6) {
        return p6.appController;
    }

    static void tryStartPrint(PreviewActivity previewActivity) {
        previewActivity.startPrintCommand();
    }

    private void sendHandlerMessage() {
        // The counter is raised before message 503 is posted to this activity's handler.
        currentIndex4++;
        Message message = Message.obtain();
        message.what = 503;
        handler.sendMessage(message);
    }

}
