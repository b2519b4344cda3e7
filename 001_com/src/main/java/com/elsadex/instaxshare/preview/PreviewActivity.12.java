package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitTextView;
import Component.LayoutEditPanel;
import Component.PickerSettings;
import Component.TemplateConfig;

import firmware.PrinterStatus;

import app.model.FilterType;
import app.model.SingleButtonDialog;
import app.album.PhotoAlbumManager;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.printer.ScalePageTransformer;
import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.ui.ViewIds;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.ScalableView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback 
{

    private static float defaultMargin = 10f;

    private PrinterStatus printerInfo;
    private CustomViewPager viewPager;
    private RelativeLayout backgroundLayout;
    private ErrorDialogManager connectionMonitor;
    private AspectRatio aspectRatio;
    private InstaxControlDialog bunkatsuHelper;
    private TextView titleView;
    private LinearLayout footerLayout;
    private LogViewDialog canvasHelper;
    private RelativeLayout previewLayout;
    private int frameWidth;
    private int frameHeight;
    private ImageView centerImage;
    private int spareWidth;
    private int bitmapHeight;
    private int bitmapWidth;
    private LinearLayout adjustPanel;
    private ScalableView scalableView;
    private RelativeLayout filmFrame;
    private RelativeLayout templateContainer;
    private boolean[] featureVisibility;
    private TextView counterText;
    private RelativeLayout containerLayout;
    private TextView cancelLabel;
    private float[] scaleValues;
    private int[] buttonIds;
    private int screenWidth;
    private float paddingX;
    private PhotoAlbumManager editorModel;
    private float paddingY;
    private int printMode;
    private int editSlot;
    private Handler handler;
    private SingleButtonDialog abortDialog;
    private RelativeLayout bottomBar;
    private boolean[] printedFlags;
    private int currentIndex4;
    private EditState appController;
    private LayoutEditPanel editPanel;
    private TextView completeHintTextView;
    private String logTag = PreviewActivity.class.getSimpleName();
    private boolean autoPrint = true;
    private boolean finished = false;
    private boolean connectStatus = false;
    private boolean isResumed = false;
    private boolean recoveryFinishFlg = false;
    private boolean animating = false;
    private boolean isLoading = false;
    private FrameLayout overlayLayout = null;
    private PickerSettings templateView = null;
    private PickerSettings editOverlay = null;
    private boolean stampCanceled = false;
    private InstaxUtil.PhotoGroup currentImageInfo = null;
    private String storeData = null;
    private int currentIndex = 0;
    private int currentIndex3 = 0;
    private int photoIndexAtFilmFirst = -1;
    private ArrayList templateItems = new ArrayList<>();
    private CustomImageButton selectedFilterButton = null;
    private PreviewPagerAdapter pagerAdapter = null;
    // This flag is cleared while dragging and set again on idle or when the print state is
    // applied.
    boolean autoSave = true;

    private class PreviewAnimationListener implements Animation.AnimationListener {
        TemplateConfig.TemplateGroupInfo item;
        float scale;

        public PreviewAnimationListener(TemplateConfig.TemplateGroupInfo item, float scale) {
            this.item = item;
            this.scale = scale;
        }
        /**
         * The zoom and photo selection run before the overlay, hidden when the animation started,
         * is shown again.
         */
        @Override
        public void onAnimationEnd(Animation animation)
        {
            applyZoom(PreviewActivity.this, scale, item.group.getValue());
            getThumbnailScroll(PreviewActivity.this).setVisibility(View.VISIBLE);
            selectPhoto(PreviewActivity.this, item.group.getValue());
            getPreviewContainer(PreviewActivity.this).findViewById(ViewIds.preview_overlay).setVisibility(View.VISIBLE);
        }
        @Override
        public void onAnimationStart(Animation animation)
        {
            getPreviewContainer(PreviewActivity.this).findViewById(ViewIds.preview_overlay).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    private void setupPager() {
        // The pager is built only outside CAMERA and RTT, and only once, while pagerAdapter is
        // still null.
        if (printMode != InstaxUtil.ScreenId.CAMERA.value && printMode != InstaxUtil.ScreenId.RTT.value) {
            if (pagerAdapter == null) {

                pagerAdapter = new PreviewPagerAdapter(getApplicationContext(), aspectRatio, editorModel, previewLayout, footerLayout, this.overlayLayout, frameHeight, frameWidth, this.paddingX, this.paddingY, handler);
                viewPager = findViewById(ViewIds.preview_pager);
                viewPager.setAdapter(pagerAdapter);

                RelativeLayout.LayoutParams viewPagerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        previewLayout.getLayoutParams().height);
                viewPager.setLayoutParams(viewPagerLP);

                // Each side gets an eighth of the width not used by the preview. For example,
                // (1080 - 800) * 0.125 gives 35 px.
                int spacingWidth = (int) Math.floor((getResources().getDisplayMetrics().widthPixels - previewLayout.getWidth()) * 0.125);

                if(InstaxUtil.isLargeScreen(getResources()) ) {
                    spacingWidth = (int)Math.floor((getResources().getDisplayMetrics().widthPixels - previewLayout.getWidth()) * 0.125);
                }

                viewPager.setPadding(spacingWidth, 0, spacingWidth, 0);

                // The current item is set before the page listener is added, so this initial
                // selection does not reach the listener.
                viewPager.setCurrentItem(currentIndex4);
                viewPager.setPageTransformer(true, new ScalePageTransformer(screenWidth));
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    int lastPosition;

                    @Override
                    public void onPageSelected(int arg0) {

                        InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageSelected [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                        InstaxUtil.logDebug(getTag2(PreviewActivity.this), "");

                        if (autoSave) {
                            // While autoSave is true, a page selection is reverted to the index
                            // from getFilmType2, so the pager cannot move away. Dragging clears
                            // the flag unless the print state is applied.
                            getViewPager(PreviewActivity.this).setCurrentItem(getFilmType2(PreviewActivity.this));
                        } else {
                            setCurrentSlot(PreviewActivity.this, arg0);
                        }

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrolled [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");

                        // Outside REPRINT, every scroll step calls applyShownState with false,
                        // which the idle checks may set back to true.
                        if (getPrintMode(PreviewActivity.this) != InstaxUtil.ScreenId.REPRINT.value) {
                            applyShownState(PreviewActivity.this, false, 0);
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                        InstaxUtil.logDebug(getTag2(PreviewActivity.this), "");

                        if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
                            autoSave = false;
                            InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged Dragging1 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                            // With the print state applied, autoSave is restored at once, so the
                            // page snaps back, and the dialog from getBunkatsuHelper is shown
                            // instead.
                            if (getPrintState(PreviewActivity.this).isApplied()) {
                                autoSave = true;
                                getBunkatsuHelper(PreviewActivity.this).prepare();
                                getBunkatsuHelper(PreviewActivity.this).show();
                            } else {
                                InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged Dragging2 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                                if (getPrinterInfo(PreviewActivity.this).getState() != 1) {
                                    InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged Dragging3 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                                    setReadOnlyMode(PreviewActivity.this, false);
                                }

                            }
                        }

                        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                            InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged idle1 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                            autoSave = true;

                            // lastPosition starts at 0, so the first idle at page 0 goes straight
                            // to the checks below. A changed position refreshes the state and
                            // returns early, skipping the minimum-scale and read-only checks.
                            if (lastPosition != getFilmType2(PreviewActivity.this)) {
                                InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged idle2 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                                refreshPreviewState2(PreviewActivity.this);
                                lastPosition = getFilmType2(PreviewActivity.this);
                                return;
                            }

                            InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged idle3 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                            // The shown state is applied at most once, even if several films are
                            // below the minimum scale.
                            for (ScalableView sv : (ArrayList<ScalableView>) getFilmList(PreviewActivity.this)) {
                                if (sv.isBelowMinScale()) {
                                    applyShownState(PreviewActivity.this, true, 0);
                                    break;
                                }
                            }
                            // Read-only is turned on only when the printer state is not 1 and the
                            // current page is the selected one. The dragging branch turns it off
                            // under the same printer condition.
                            if (getPrinterInfo(PreviewActivity.this).getState() != 1 && getFilmType2(PreviewActivity.this) == getSelectedIndex2(PreviewActivity.this)) {
                                InstaxUtil.logDebug(getTag2(PreviewActivity.this), "スクロール onPageScrollStateChanged idle4 [" + getFilmType2(PreviewActivity.this) + "][" + getSelectedIndex2(PreviewActivity.this) + "]");
                                setReadOnlyMode(PreviewActivity.this, true);
                            }
                        }
                    }
                });

                viewPager.setVisibility(View.VISIBLE);
                containerLayout.setVisibility(View.INVISIBLE);
            }
        }

    }

    private void drawFooterText2(final Canvas canvas, int footerResourceId) {

        int footerHeight = (int)Math.floor(25.0);

        // Scale from the on-screen template to the 800px print width
        float ratioini = 800f / (templateView.getWidth() - paddingX);

        FontFitTextView footerText = templateView.getFooter().findViewById(footerResourceId);

        int[] templateLocation = {0, 0};

        templateView.getLocationInWindow(templateLocation);

        int[] footerLocation = {0, 0};

        footerText.getLocationInWindow(footerLocation);

        // Window offsets from the template are mapped to print pixels. With a template 410 px wide
        // and paddingX 10, the ratio is 2.0, so a 30 px offset becomes 60.
        int footerLeft2 = (int)(ratioini * (footerLocation[0]- templateLocation[0]));

        int footerTop2 = (int)(ratioini * (footerLocation[1]-templateLocation[1]));


        // The footer is drawn 12 px above its scaled position, since 25 / 2 is integer division.
        int innerFooterTop = footerTop2 - footerHeight / 2;

        int footerWidth2 = (int)(footerText.getWidth() * ratioini);
        int footerHeight2 = (int)(footerText.getHeight() * ratioini);

        Typeface type = footerText.getTypeface();
        FontFitTextView innerFooterText = new FontFitTextView(this);
        innerFooterText.setTypeface(type);

        innerFooterText.setTextColor(Color.BLACK);
        innerFooterText.setIncludeFontPadding(true);

        innerFooterText.setGravity(footerText.getGravity());

        innerFooterText.setMaxWidth(footerWidth2);
        innerFooterText.setMaxHeight(footerHeight2);

        // The scaled text size gets one extra pixel.
        innerFooterText.setFixdTextSize(footerText.getTextSize() * ratioini + 1);

        innerFooterText.setMaxLines(footerText.getLines());
        innerFooterText.setText(footerText.getText());

        innerFooterText.setDrawingCacheEnabled(true);

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        innerFooterText.measure(measuredWidth, measuredHeight);
        // The view is measured unconstrained and then laid out into the fixed scaled box, so its
        // drawing cache has that size.
        innerFooterText.layout(0, 0, footerWidth2, footerHeight2);

        innerFooterText.buildDrawingCache();
        Bitmap innerFooterBitmap = innerFooterText.getDrawingCache();

        Paint paint = new Paint();

        // The drawing cache can be null. The fallback draws the view directly with draw() instead
        // of the cached bitmap.
        if(null != innerFooterBitmap){
            paint.setFilterBitmap(true);
            canvas.drawBitmap(innerFooterBitmap, footerLeft2, innerFooterTop, paint);
        }else{
            innerFooterText.draw(canvas);
        }

        // Disabling and destroying the cache releases the bitmap built for this draw.
        innerFooterText.setDrawingCacheEnabled(false);
        innerFooterText.destroyDrawingCache();

    }

    static void setFinished(PreviewActivity activity, boolean finished) {

        activity.finished = finished;

    }

    private void setFooterVisibility(int visibility)
    {
        // For the pair template, the normal footer background stays hidden and the film view's
        // printed mark takes the requested visibility. Otherwise the footer takes it and the mark
        // is hidden.
        if (getTemplateGroupId(currentIndex3) == TemplateConfig.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() &&
                findFilmView() != null)
        {
            findViewById(ViewIds.footer_bkg_normal).setVisibility(View.INVISIBLE);
            findFilmView().setPrintedMarkVisibility(visibility);
            return;
        }
        findViewById(ViewIds.footer_bkg_normal).setVisibility(visibility);
        if (findFilmView() != null) findFilmView().setPrintedMarkVisibility(View.INVISIBLE);
    }

    private void disableScalableTouch()
    {
        InstaxUtil.logDebug(logTag, "戻るボタン、scalableView 操作不可");
        scalableView.setTouchable(false);
        // autoPrint is cleared together with touch on the scalable view.
        autoPrint = false;
    }

    private void drawTemplateText(final Canvas canvas, FrameLayout template, int templateTextResourceId, int rows, int textColorResourceId, int xPosition, int yPosition, int[] basePosition, float maxFontSize) {

        FontFitTextView canvasTextView = new FontFitTextView(getApplicationContext());

        Typeface typeFace = ((FontFitTextView)template.findViewById(templateTextResourceId)).getTypeface();
        canvasTextView.setTypeface(typeFace);

        canvasTextView.setMaxLines(rows);
        canvasTextView.setTextColor(InstaxUtil.getColorCompat(getResources(), textColorResourceId));

        canvasTextView.setIncludeFontPadding(false);

        // The smaller of the height and width ratios keeps the text inside both bounds. For
        // example, a 200x60 target over a 100x40 view gives min(1.5, 2.0) = 1.5.
        float sizeRatio = Math.min((float) yPosition / ((FontFitTextView)template.findViewById(templateTextResourceId)).getHeight(), (float) xPosition / ((FontFitTextView)template.findViewById(templateTextResourceId)).getWidth());

        // A maxFontSize of exactly 1.0f means the size is derived from the template view and
        // sizeRatio.
        if (maxFontSize != 1.0f) {

            canvasTextView.setFixdTextSize(maxFontSize);

        }

        else

        {

            canvasTextView.setFixdTextSize(((FontFitTextView)template.findViewById(templateTextResourceId)).getTextSize() * sizeRatio);

        }
        String countStr;
        countStr = ((FontFitTextView)template.findViewById(templateTextResourceId)).getText().toString();

        int productName = (int) canvasTextView.getFixdTextSize();

        // The part after the first space is about a third smaller. For example, 30 gives 30 - 10 =
        // 20.
        int unitName = productName - Math.round(productName / 3);

        SpannableString sp = new SpannableString(countStr);

        // Text before the first space at full size, the rest smaller
        sp.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, Math.round(productName), null, null), 0,countStr.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, unitName, null, null), countStr.indexOf(" ") + 1, countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        canvasTextView.setText(sp);

        canvasTextView.setDrawingCacheEnabled(true);

        // The layout height is the scaled view height plus 24 px. The view is laid out without a
        // measure pass.
        int positionH = (int)Math.floor(((FontFitTextView)template.findViewById(templateTextResourceId)).getHeight() * sizeRatio + 24.0f);

        canvasTextView.layout(0, 0, xPosition, positionH);

        canvasTextView.buildDrawingCache();

        Bitmap temaplateTexBitmap = canvasTextView.getDrawingCache();

        canvas.drawBitmap(temaplateTexBitmap, basePosition[0], basePosition[1], null);

        canvasTextView.setDrawingCacheEnabled(false);
        canvasTextView.destroyDrawingCache();

    }

    static void setEditIndex(PreviewActivity activity, int i) {

        activity.editSlot = i;

    }


    private void switchTemplateView() {
        // In adjust mode, the scalable view is moved out of the template container, the template
        // shows again, and the read-only overlay is dropped.
        if (EditState.EditorMode.EDIT_ADJUST_MODE == EditState.getMode()) {

            ScalableView view = findScalableView(templateContainer);
            templateContainer.removeAllViews();
            attachFilmView(view);
            if (templateView != null) {
                templateView.setVisibility(View.VISIBLE);
                templateView.setParentHandler(null);
                layoutTemplateOffsets(templateView.templateIndex);
                editOverlay = null;
            }
        } else {

            ScalableView scalableView = prepareTargetView();

            templateContainer.addView(scalableView);

            if (templateView != null) {
                templateView.setVisibility(View.INVISIBLE);
                templateView.setParentHandler(handler);

                int[] footerLocation = {0, 0};
                int[] scalableViewLocation = {0, 0};

                footerLayout.getLocationInWindow(footerLocation);
                this.scalableView.getLocationInWindow(scalableViewLocation);

                // Y is taken relative to the scalable view, while X stays a window coordinate.
                int footerY = footerLocation[1] - scalableViewLocation[1];

                int footerX = footerLocation[0];

                editOverlay = new PickerSettings(this);

                editOverlay.setOffset(0, 0);

                // OTHER and SEASONAL templates get a frame grown by the padding on every side. The
                // other groups use the bitmap size at the footer position.
                if (templateView.getTemplateGroup() != TemplateConfig.TemplateGroup.TEMPLATE_GROUP_OTHER && templateView.getTemplateGroup() != TemplateConfig.TemplateGroup.TEMPLATE_GROUP_SEASONAL) {

                    editOverlay.setFrameRect(footerX, footerY, footerX + bitmapWidth, footerY + bitmapHeight, true);
                } else {
                    editOverlay.setFrameRect(footerX - (int) Math.floor(paddingX), (footerY - (int) (Math.floor(paddingY))), (footerX + bitmapWidth + (int) Math.floor(paddingX)), (footerY + bitmapHeight) + (int) (Math.floor(paddingY)), true);
                }
                editOverlay.setTemplateFilePath(templateView.getTemplateFilePath());
                editOverlay.setTemplateImgResourceID(templateView.getTemplateImgResourceID());
                editOverlay.setTemplateIndex(templateView.templateIndex);
                editOverlay.setViewMode(PickerSettings.ViewMode.READONLY);
                editOverlay.setTitleText(templateView.getTitleText());
                editOverlay.setCommentText(templateView.getCommentText());
                editOverlay.setCountText(templateView.getCountText());
                editOverlay.setLikeCntText(templateView.getLikeCntText());
                editOverlay.setTemplateColor(templateView.getTemplateType());
                editOverlay.setTemplateGroup(templateView.getTemplateGroup());

                // Handler(this) routes messages to this activity's handleMessage on the current
                // thread's looper.
                templateView.setHandler(new Handler(this));

                templateContainer.addView(editOverlay);
            }

        }


    }



    private Bitmap renderPrintBitmap() {

        //print bitmap
        Map<InstaxUtil.PrinterModel, Rect> rectMaps = InstaxUtil.printerPaperRects;
        Rect rect = rectMaps.get(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1);
        float ratio = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getScale();
        // The SP1 paper and scale are used unless a model name equals printerInfo.message. The
        // first match wins.
        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
            if (model.getModelName().equals(printerInfo.message)) {
                ratio = model.getScale();
                rect = rectMaps.get(model);
                break;
            }
        }

        Bitmap resultBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        // Monotone sets saturation to 0 before the brightness, contrast and saturation settings
        // are combined. Sepia starts from sepiaMatrix, and other filters start from no matrix.
        if(appController.getQuaternaryType()== FilterType.MONOTONE) {
            //モノクロ処理
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorFilter filter =editPanel.createColorFilter(cm, appController.getBrightness(), appController.getContrast(), appController.getSaturation());
            paint.setColorFilter(filter);
        }else if(appController.getQuaternaryType()== FilterType.SEPIA){
            //セピア処理
            ColorFilter filter =editPanel.createColorFilter(new ColorMatrix(sepiaMatrix),appController.getBrightness(),appController.getContrast(),appController.getSaturation());
            paint.setColorFilter(filter);

        }else{
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        }

        float r = computeFitScale(filmFrame.getWidth(), filmFrame.getHeight(), rect.width(), rect.height());

        Matrix matrix = new Matrix();
        // The view's image matrix is copied, so scaling by r does not change what is shown on
        // screen.
        matrix.set(scalableView.getImageMatrix());
        matrix.postScale(r, r);

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        matrix.reset();
        // Indices 0 and 4 are the X and Y scale entries. They are truncated, not rounded, to three
        // decimals, so 1.23456 becomes 1.234, and the scaled bitmap's size follows from these
        // truncated factors.
        matrixValues[0] = new BigDecimal(matrixValues[0]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrixValues[4] = new BigDecimal(matrixValues[4]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrix.setValues(matrixValues);

        Bitmap workBitmap = Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable()).getBitmap(), 0, 0,
                ((BitmapDrawable) this.scalableView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) this.scalableView.getDrawable()).getBitmap().getHeight(), matrix, true);

        // The centre uses integer division, so odd sizes round down.
        PointF centerPoint = new PointF(workBitmap.getWidth() / 2, workBitmap.getHeight() / 2);
        //translation
        float[] totalMovement = scalableView.getTotalMoveMent();
        PointF movedPoint = scalableView.getFirstMovement();
        float diffX = 0;
        // The first movement is scaled by r and negated. It shifts the crop in X and Y only when a
        // template is present; without one, both offsets stay 0.
        float moveX = movedPoint.x * r * -1;
        float diffY = movedPoint.y * r * -1;
        // Without a template the first movement is ignored
        if (templateView == null) {
            diffY = 0;
        } else {
            diffX = moveX;
        }

        // Despite its name, this is the source crop taken from workBitmap, and rect is the
        // destination. It is a paper-sized window centred on the scaled image and shifted by the
        // total movement times r. For example, a 1000x1200 image with a 600x800 paper and no
        // movement gives (200, 200, 800, 1000).
        final Rect destRect = new Rect((int) (centerPoint.x - rect.width() / 2 - totalMovement[0] * r + diffX), (int) (centerPoint.y - rect.height() / 2 - totalMovement[1] * r + diffY), (int) (centerPoint.x + rect.width() / 2 - totalMovement[0] * r + diffX), (int) (centerPoint.y + rect.height() / 2 - totalMovement[1] * r + diffY));

        resultCanvas.drawBitmap(workBitmap, destRect, rect, paint);

        // Bitmap.createBitmap may return the drawable's own bitmap when nothing needs
        // transforming, so only a distinct copy is recycled; recycling the shared one would break
        // the view still showing it.
        if (workBitmap != ((BitmapDrawable) scalableView.getDrawable()).getBitmap() && !workBitmap.isRecycled()) {
            workBitmap.recycle();
        }

        return resultBitmap;

    }



}
