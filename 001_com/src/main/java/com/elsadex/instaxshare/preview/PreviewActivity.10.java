package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;

import app.album.PhotoAlbumManager;
import analytics.Analytics;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.WifiControl;
import firmware.PrinterStatus;
import app.ui.BaseActivity;
import ui.ColorRes;
import ui.DrawableRes;
import app.ui.InstaxControl;
import ui.LayoutRes;
import ui.StringRes;
import ui.ViewIds;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.ScalableView;
import java.util.ArrayList;

/**
 * Preview screen. It switches between preview, edit and adjust modes, positions template overlays,
 * renders template parts onto a canvas and shows the printer connection state.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    private String logTag = PreviewActivity.class.getSimpleName();

    private FrameLayout overlayLayout = null;

    // Index into templateItems for the current template.
    private int currentIndex3 = 0;

    private ArrayList templateItems = new ArrayList();

    private String dataPath = null;

    private RelativeLayout filmFrame;

    private RelativeLayout templateContainer;

    private RelativeLayout previewLayout;

    private RelativeLayout backgroundLayout;

    private boolean animating = false;

    private LinearLayout footerLayout;

    private boolean autoPrint = true;

    private CustomViewPager viewPager;

    private boolean cancelled;

    private FontFitWithWidthTextView captionView;

    private FontFitWithWidthTextView titleText;

    private FontFitWithWidthTextView subtitleText;

    private ImageView rightImage;

    private TextView statusText;

    private TextView titleView;

    private ImageView leftImage;

    private ImageView previewImage;

    private PrinterStatus printerInfo;

    private Button printButton;

    private Button nextButton;

    private RelativeLayout bottomBar;

    private TextView completeHintTextView;

    private LayoutEditPanel editPanel;

    private LinearLayout adjustPanel;

    private int[] colorArray;

    private String lastDeviceName;

    private int printMode;

    private FontFitWithWidthTextView titleText2;

    private RelativeLayout containerLayout;

    private EditState appController;

    private HorizontalScrollView thumbnailScroll;

    private boolean[] visibleFlags;

    private ArrayList cachedBitmaps;

    private PhotoAlbumManager editorModel;

    private float paddingX;

    private InstaxControlDialog bunkatsuHelper;

    private boolean cropEnabled = false;

    private int lastSelectedIndex = Integer.MIN_VALUE;

    private int photoCount = 0;

    private ScalableView scalableView;

    private String appNameKey;

    private String templateName;

    private InstaxUtil.PrintSize printSize;

    private int imageWidth;

    private int imageHeight;

    private int selectedColorIndex;

    private boolean connectStatus = false;

    private String imagePath = null;

    private Bitmap previewBitmap = null;

    private String outputPath = null;

    private boolean printStarted = false;

    private boolean editStarted = false;

    private Component.PickerSettings templateView = null;

    private boolean isMoving = false;

    // Static accessors like this one let other classes in the package read or set private state of
    // the activity.
    static void setAutoPrint(final PreviewActivity previewActivity, final boolean b) {
        previewActivity.autoPrint = b;
    }

    static CustomViewPager getViewPager(final PreviewActivity previewActivity) {
        return previewActivity.viewPager;
    }

    private void alignOverlayToTarget(final boolean b) {
        int[] array = { 0, 0 };
        final int[] array2 = { 0, 0 };
        // This expects templateItems to be non-empty and currentIndex3 to be in range; unlike
        // isPairTemplate, it does not check the size.
        final Component.TemplateSettings.TemplateType currentTemplateType = ((Component.TemplateSettings.Template)this.templateItems.get(this.currentIndex3)).type;
        // The upper bits of the template type hold its template group.
        if ((currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            array = this.getSelectedTemplateView().getTargetDispViewLocation();
        }
        else if ((currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            array = this.findFilmView().getTargetFilmViewLocation();
        } else {
            filmFrame.getLocationInWindow(array);
        }
        this.templateContainer.getLocationInWindow(array2);
        // x stays an absolute window coordinate, while y is made relative to templateContainer.
        // Example: a target at (40, 300) with the container at y 120 gives a translation of (40,
        // 180).
        final float n = array[0];
        final float n2 = array[1] - array2[1];
        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            // When b is true, the image inside templateContainer moves toward the target and the
            // method returns. Otherwise the overlay's image moves back by the same offset, and
            // templateContainer is shown only for the length of that call.
            if (b) {
                final ScalableView scalableImage = this.findScalableView(this.templateContainer);
                if (scalableImage != null) {
                    scalableImage.translateImage(n, n2, true);
                }
                return;
            }
            final ScalableView scalableImage2 = this.findScalableView(this.overlayLayout);
            this.templateContainer.setVisibility(View.VISIBLE);
            if (scalableImage2 != null) {
                scalableImage2.translateImage(-n, -n2, false);
            }
            this.templateContainer.setVisibility(View.INVISIBLE);
        } else {
            final ScalableView scalableImage3 = this.findScalableView(this.templateContainer);
            this.templateContainer.setVisibility(View.VISIBLE);
            scalableImage3.translateImage(n, n2, false);
        }
    }

    private boolean isSwipeAllowed() {
        // A null templateView counts as not being touched; swipes are blocked while either view is
        // being touched.
        return !this.scalableView.isTouching() && (this.templateView == null || !this.templateView.isTouching());
    }

    private void selectTemplate(final int i) {
        this.appController.setApplied(true);
        this.currentIndex3 = i;
        // The color overlay is shown unless the current template view is in the ONLY_PHOTO group.
        // setApplied runs first, so the selection counts as applied even on that path.
        if (this.templateView == null || this.templateView.getTemplateGroup() != Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO) {
            this.showTemplateOverlay(LayoutRes.templateColor, false);
        }
        this.templateView.setTemplateColor(((Component.TemplateSettings.Template)this.templateItems.get(i)).type);
        // Color buttons have one-based ids, so template index i maps to the button with id i+1.
        this.selectGroupButton((CustomImageButton)((LinearLayout)this.findViewById(ViewIds.templateColorButtons)).findViewById(i + 1), false);
    }

    // Sources are checked in priority order: the selected template view, then the film view, then
    // the plain scalable view. In adjust mode, scaling counts as a change instead of an image
    // change, and text changes count in either case.
    private boolean hasActiveSelection() {
        if (this.getSelectedTemplateView() != null) {
            boolean b;
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                b = this.findScalableView(this.templateContainer).isScaled();
            }
            else {
                b = this.getSelectedTemplateView().isImageChanged();
            }
            if (!b) {
                b = this.getSelectedTemplateView().isTextChanged();
            }
            return b;
        }
        if (this.findFilmView() != null) {
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                return this.findScalableView(this.templateContainer).isScaled();
            }
            return this.findFilmView().hasChanges();
        } else {
            return this.scalableView.isScaled();
        }
    }

    private void hideEditPanel() {
        if (this.editPanel.getVisibility() == View.VISIBLE) {
            this.editPanel.setVisibility(View.INVISIBLE);
        }
        this.resetToPreviewMode();
    }

    // Applies the same visibility to all five preview layouts at once.
    private void setPanelsVisibility(final int n) {
        this.previewLayout.setVisibility(n);
        this.footerLayout.setVisibility(n);
        this.filmFrame.setVisibility(n);
        this.templateContainer.setVisibility(n);
        this.overlayLayout.setVisibility(n);
    }

    private boolean showErrorIfBusy() {
        // In edit or adjust mode the edit is cancelled without a dialog. In every other mode the
        // dialog appears only if something was applied or changed. Returns true whenever it
        // cancelled an edit or showed the dialog.
        if (EditState.getMode() == EditState.EditorMode.EDIT_MODE || EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            this.editPanel.cancelEdit();
            return true;
        }
        if (EditState.getMode() != EditState.EditorMode.PREVIEW_MODE) {
            if (this.appController.isApplied() || this.hasActiveSelection()) {
                this.bunkatsuHelper.prepare(Integer.MIN_VALUE, false);
                this.bunkatsuHelper.show();
                return true;
            }
        }
        else if (this.appController.isApplied() || this.hasActiveSelection()) {
            this.bunkatsuHelper.prepare(Integer.MIN_VALUE, false);
            this.bunkatsuHelper.show();
            return true;
        }
        return false;
    }

    private void drawImageView(final Canvas canvas, final int imageResource, final int width, final int height, final int[] array) {
        final ImageView imageView = new ImageView(this.getApplicationContext());
        imageView.setImageDrawable(InstaxUtil.getDrawableCompat(this.getResources(), imageResource));
        imageView.setDrawingCacheEnabled(true);
        // Laying the throwaway view out at width x height sets the size of its drawing cache,
        // which is then drawn 1:1 at array's offset.
        imageView.layout(0, 0, width, height);
        imageView.buildDrawingCache();
        // The drawing cache is drawn before it is disabled and destroyed, because destroying it
        // releases that bitmap.
        canvas.drawBitmap(imageView.getDrawingCache(), (float)array[0], (float)array[1], (Paint)null);
        imageView.setDrawingCacheEnabled(false);
        imageView.destroyDrawingCache();
        InstaxUtil.recycleView(imageView);
    }

    private void drawTextOverlay(final Canvas canvas, final FrameLayout frameLayout, final int id, final int maxLines, final int color, final int width, final int height, final int[] array, final float n) {
        final FontFitWithWidthTextView fontFitTextView = new FontFitWithWidthTextView(this.getApplicationContext());
        fontFitTextView.setTypeface(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getTypeface());
        fontFitTextView.setText((CharSequence)((FontFitWithWidthTextView)frameLayout.findViewById(id)).getText().toString());
        fontFitTextView.setDispStrings(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getDispStrings());
        fontFitTextView.setMaxLines(maxLines);
        fontFitTextView.setTextColor(InstaxUtil.getColorCompat(this.getResources(), color));
        fontFitTextView.setIncludeFontPadding(false);
        fontFitTextView.setPadding(4, 4, 4, 4);
        // The scale is the smaller of the height and width ratios, so the copied text fits both
        // limits. Example: an on-screen view of 200x50 and a target of 400x150 give ratios 2 and
        // 3, so the scale is 2. The text size doubles and the layout becomes 400 by 100+24. The
        // on-screen view must already be laid out, because a zero width or height makes its ratio
        // infinite.
        final float min = Math.min((float)height / ((FontFitWithWidthTextView)frameLayout.findViewById(id)).getHeight(), (float)width / ((FontFitWithWidthTextView)frameLayout.findViewById(id)).getWidth());
        fontFitTextView.setFixdTextSize(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getTextSize() * min);
        fontFitTextView.setDrawingCacheEnabled(true);
        fontFitTextView.layout(0, 0, (int)Math.floor(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getWidth() * min), (int)Math.floor(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getHeight() * min + 24.0f));
        fontFitTextView.buildDrawingCache();
        canvas.drawBitmap(fontFitTextView.getDrawingCache(), (float)array[0], (float)array[1], (Paint)null);
        fontFitTextView.setDrawingCacheEnabled(false);
        fontFitTextView.destroyDrawingCache();
    }

    private boolean isPairTemplate() {
        // An empty template list never counts as a pair, and this check also keeps the get below
        // in range.
        if (this.templateItems.size() == 0) {
            return false;
        }
        final Component.TemplateSettings.TemplateType currentTemplateType = ((Component.TemplateSettings.Template)this.templateItems.get(this.currentIndex3)).type;
        // With more than one overlay child and a templateView present, the answer depends only on
        // the template view's group being LIMITED. The type bits of the current item are then
        // ignored.
        if (this.overlayLayout.getChildCount() > 1) {
            if (this.templateView != null) {
                return this.templateView.getTemplateGroup() == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED;
            }
        }
        return (currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue();
    }

    private void drawFooterIcon(final Canvas canvas, final int n, final int imageResource) {
        Math.floor(25.0);
        final int b2 = (int)Math.floor(25.0);
        // Scale from the on-screen template width to the 800px print width.
        final float n6 = 800.0f / (this.templateView.getWidth() - this.paddingX);
        final View imageView = (ImageView)this.templateView.getFooter().findViewById(n);
        final ImageView imageView2 = new ImageView(this);
        imageView2.setImageDrawable(InstaxUtil.getDrawableCompat(this.getResources(), imageResource));
        final int[] array = new int[2];
        this.templateView.getLocationInWindow(array);
        final int[] array2 = new int[2];
        imageView.getLocationInWindow(array2);
        // Offsets are taken relative to templateView's window position and then scaled. Example: a
        // scale of 2.0 and an icon at (30, 500) relative to it give x 60 and y 1000-12=988,
        // because b2/2 is integer division of 25.
        final int n7 = (int)((array2[0] - array[0]) * n6);
        final int n8 = (int)((array2[1] - array[1]) * n6) - b2 / 2;
        final int n9 = (int)(imageView.getWidth() * n6);
        final int n10 = (int)(imageView.getHeight() * n6);
        imageView2.setDrawingCacheEnabled(true);
        // Both specs are UNSPECIFIED with size 0. The layout call that follows fixes the size at
        // the scaled icon dimensions anyway.
        imageView2.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        imageView2.layout(0, 0, n9, n10);
        imageView2.buildDrawingCache();
        final Bitmap drawingCache = imageView2.getDrawingCache();
        if (drawingCache != null) {
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(drawingCache, (float)n7, (float)n8, paint);
        }
        else {
            // When no drawing cache was produced, the view draws straight onto the canvas at the
            // canvas's current origin, not at the computed offset.
            imageView2.draw(canvas);
        }
        imageView2.setDrawingCacheEnabled(false);
        imageView2.destroyDrawingCache();
        InstaxUtil.recycleView(imageView2);
    }

    private void resetToPreviewMode() {
        Analytics.sendScreenView(this.getApplicationContext(), "ImagePreview");
        if (this.editPanel.getVisibility() == View.VISIBLE) {
            this.editPanel.setVisibility(View.INVISIBLE);
        }
        if (this.adjustPanel.getVisibility() == View.VISIBLE) {
            this.adjustPanel.setVisibility(View.INVISIBLE);
        }
        final View viewById = this.findViewById(ViewIds.thumbnailPanel);
        if (viewById.getVisibility() == View.VISIBLE) {
            viewById.setVisibility(View.INVISIBLE);
            this.thumbnailScroll.setVisibility(View.INVISIBLE);
        }
        this.bottomBar.setVisibility(View.VISIBLE);
        // The status text and the completion hint follow the visibility of the print and next
        // buttons.
        if (this.printButton.getVisibility() == View.VISIBLE) {
            this.statusText.setVisibility(View.VISIBLE);
        }
        else {
            this.statusText.setVisibility(View.INVISIBLE);
        }
        if (this.nextButton.getVisibility() == View.VISIBLE) {
            this.completeHintTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.completeHintTextView.setVisibility(View.INVISIBLE);
        }
        this.findViewById(ViewIds.previewToolbar).setVisibility(View.VISIBLE);
        // The edit button is only ever shown here, never hidden, so in RTT and REPRINT modes it
        // keeps whatever visibility it already had.
        if (this.printMode != InstaxUtil.ScreenId.RTT.value && this.printMode != InstaxUtil.ScreenId.REPRINT.value) {
            this.findViewById(ViewIds.editButton).setVisibility(View.VISIBLE);
        }
        this.titleText2.setDispStrings(new String[] { this.appNameKey, null });
        this.titleText2.refresh();
        if (InstaxUtil.isSnsScreen(this.printMode)) {
            WifiControl.enableWifi(this.getApplicationContext());
        }
        final int value = InstaxUtil.ScreenId.RTT.value;
        this.scalableView.setTouchable(false);
        if (this.templateView != null) {
            this.templateView.setViewMode(Component.PickerSettings.ViewMode.PREVIEW);
        }
        if (this.getSelectedTemplateView() != null) {
            this.getSelectedTemplateView().setGuideVisibility(View.INVISIBLE);
            this.getSelectedTemplateView().setHandleVisibility(View.INVISIBLE);
        }
        if (this.findFilmView() != null) {
            this.findFilmView().setGuideVisibility(View.INVISIBLE);
        }
        // The mode switches to preview only after the guides and handles have been hidden.
        this.appController.setMode(EditState.EditorMode.PREVIEW_MODE);
        // With a pager present, the pager replaces the film view and the container layout as the
        // visible preview.
        if (this.viewPager != null) {
            final View filmView = this.findFilmView();
            if (filmView != null) {
                filmView.setVisibility(View.INVISIBLE);
            }
            this.containerLayout.setVisibility(View.INVISIBLE);
            this.viewPager.setVisibility(View.VISIBLE);
        }
    }

    static void setMoving(final PreviewActivity previewActivity, final boolean isMoving) {
        previewActivity.isMoving = isMoving;
    }

    static void setCancelled(final PreviewActivity previewActivity, final boolean cancelled) {
        previewActivity.cancelled = cancelled;
    }

    static HorizontalScrollView getThumbnailScroll(final PreviewActivity previewActivity) {
        return previewActivity.thumbnailScroll;
    }

    static void setConnected(final PreviewActivity previewActivity, final boolean connectStatus) {
        previewActivity.connectStatus = connectStatus;
    }

    private void updateConnectionStatus() {
        if (this.connectStatus) {
            InstaxUtil.logDebug(logTag, "接続状況表示領域 : 接続状態に更新");
            final String string = String.format(this.getString(StringRes.printCountFormat), this.printerInfo.sent);
            this.titleView.setText(string);
            this.titleView.setVisibility(View.VISIBLE);
            this.titleText.setVisibility(View.INVISIBLE);
            this.subtitleText.setVisibility(View.VISIBLE);
            this.backgroundLayout.setBackgroundColor(this.getResources().getColor(ColorRes.connectedBackground));
            this.leftImage.setVisibility(View.VISIBLE);
            this.previewImage.setVisibility(View.VISIBLE);
            final int maxValue = this.printerInfo.maxValue;
            // Codes 257 to 259 are 256 plus codes 1 to 3: they pick the same image levels (3, 2,
            // 1) and also show the charging icon. Codes 256 and 260 share level 4 with code 0, and
            // any code not listed also falls to level 4 with the icon hidden.
            if (0 == maxValue || 256 == maxValue || 260 == maxValue) {
                this.previewImage.setImageLevel(4);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (1 == maxValue) {
                this.previewImage.setImageLevel(3);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (2 == maxValue) {
                this.previewImage.setImageLevel(2);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (3 == maxValue) {
                this.previewImage.setImageLevel(1);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (257 == maxValue) {
                this.previewImage.setImageLevel(3);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (258 == maxValue) {
                this.previewImage.setImageLevel(2);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (259 == maxValue) {
                this.previewImage.setImageLevel(1);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (4 == maxValue) {
                this.previewImage.setImageLevel(0);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else {
                this.previewImage.setImageLevel(4);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            // The thresholds are not a closed range. With colorArray {2, 5}, sent 0 to 2 gives
            // level 3, only sent 5 gives level 2, and sent 3, 4 or 6 gives level 1.
            if (this.printerInfo.sent <= this.colorArray[0]) {
                this.rightImage.setImageLevel(3);
            }
            else if (this.printerInfo.sent == this.colorArray[1]) {
                this.rightImage.setImageLevel(2);
            }
            else {
                this.rightImage.setImageLevel(1);
            }
            // Once printing has finished, a count of zero switches the panel back to the
            // disconnected look even though connectStatus is still true. Any other count reapplies
            // the connected look.
            if (InstaxControl.getInstance().isPrintFinished()) {
                if (this.printerInfo.sent == 0) {
                    this.rightImage.setImageLevel(0);
                    this.titleView.setVisibility(View.INVISIBLE);
                    this.previewImage.setVisibility(View.INVISIBLE);
                    this.leftImage.setVisibility(View.INVISIBLE);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.subtitleText.setVisibility(View.INVISIBLE);
                    this.backgroundLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableRes.disconnectedBackground));
                }
                else {
                    final String string2 = String.format(this.getString(StringRes.printCountFormat), this.printerInfo.sent);
                    this.titleView.setText(string2);
                    this.titleView.setVisibility(View.VISIBLE);
                    this.titleText.setVisibility(View.INVISIBLE);
                    this.subtitleText.setVisibility(View.VISIBLE);
                    this.backgroundLayout.setBackgroundColor(this.getResources().getColor(ColorRes.connectedBackground));
                }
            }
        }
        else {
            InstaxUtil.logDebug(logTag, "接続状況表示領域 : 未接続状態に更新");
            // The disconnected state resets both image levels to 0 and leaves only titleText
            // visible in the status area.
            this.rightImage.setImageLevel(0);
            this.previewImage.setImageLevel(0);
            this.previewImage.setVisibility(View.INVISIBLE);
            this.titleText.setVisibility(View.VISIBLE);
            this.subtitleText.setVisibility(View.INVISIBLE);
            this.titleView.setVisibility(View.INVISIBLE);
            this.leftImage.setVisibility(View.INVISIBLE);
            this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            this.backgroundLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableRes.disconnectedBackground));
        }
    }
}
