package com.elsadex.instaxshare.preview;

import Component.FontFitTextView;
import Component.LayoutEditPanel;
import Component.PickerSettings;
import Component.PickerSettings.WeatherIconMaps;
import Component.TemplateBunkatsuView;
import Component.TemplateDefinitions.Template;
import Component.TemplateDefinitions.TemplateGroup;
import Component.TemplateDefinitions.TemplateType;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.InstaxUtil.PhotoGroup;
import app.editor.InstaxUtil.PrinterModel;
import app.editor.InstaxUtil.ScreenId;
import app.editor.PrinterSettings;
import firmware.PrinterStatus;
import app.model.FilterType;
import app.ui.BaseActivity;
import ui.Colors;
import ui.Drawables;
import ui.Ids;
import ui.Layouts;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elsadex.instaxshare.ScalableView;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * プレビューを表示する画面
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {
    private LayoutEditPanel editPanel;

    // 画像の各編集情報を保持
    private EditState appController;

    private ImageButton backButton2;

    // スケーリング用プレビュー
    private ScalableView scalableView;

    private boolean editing = false;

    private Bitmap previewBitmap;

    private boolean combiMode = false;

    private RelativeLayout filmFrame;

    private float editScales[];

    private int printMode;

    private float zoomLevel;
    // Its message is compared with printer model names to pick the print area, scale and icon set.
    // It must be set before renderPreviewBitmap runs.
    private PrinterStatus printerInfo;

    private boolean isFinished = false;

    private boolean[] visibleFlags;

    // In split mode this must contain the TemplateBunkatsuView that renderPreviewBitmap draws
    // from.
    private FrameLayout overlayLayout = null;
    private PickerSettings templateView = null;

    private ArrayList cachedBitmaps;

    private boolean isMoving = false;
    private float offset = 0;

    private PhotoGroup currentImageInfo = null;
    private String activeTag = null;
    private int currentIndex3 = 0;

    // Holds Template entries; currentIndex3 selects the active one.
    private ArrayList templateItems = new ArrayList();

    private boolean cropEnabled = false;

    // Rebuilds previewBitmap at the print resolution of the printer whose model name matches
    // printerInfo.message, falling back to SP1. It draws the filtered, panned photo and then any
    // template overlay on top.
    private void renderPreviewBitmap() {
        // Recycle and null the previous preview before allocating, so two full-size bitmaps are
        // not held at once and no caller sees a recycled one.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        // Only a request to collect after freeing the old bitmap; the VM may ignore it.
        System.gc();

        // SP1 is the default when no model name equals printerInfo.message. printerInfo must be
        // non-null here; a null message matches no model.
        PrinterModel currentPrinterModel = PrinterModel.PRINTER_MODEL_SP1;
        Rect currentPrintRect = (Rect) InstaxUtil.printerPaperRects.get(currentPrinterModel);
        float currentScale = currentPrinterModel.getScale();

        for (PrinterModel m : PrinterModel.values()) {
            if (m.getModelName().equals(printerInfo.message)) {
                currentPrintRect = (Rect) InstaxUtil.printerPaperRects.get(m);
                currentScale = m.getScale();
                break;
            }
        }

        // The icon set is chosen the same way, with SP1 as the fallback.
        WeatherIconMaps weatherIconMaps = WeatherIconMaps.TEMPLATE_RESOURCE_SP1;
        for(WeatherIconMaps w : WeatherIconMaps.values()) {
            if(w.getModelName().equals(printerInfo.message)){
                weatherIconMaps = w;
                break;
            }
        }

        // The canvas is exactly the print area. ARGB_8888 uses 4 bytes per pixel, so 600x800 takes
        // 1,920,000 bytes.
        previewBitmap = Bitmap.createBitmap(
                currentPrintRect.width(),
                currentPrintRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);


        // Template dispatch runs only when templateItems is non-empty. currentIndex3 must then be
        // a valid index into it, or get throws.
        if(templateItems.size() != 0) {

            TemplateType currentTemplateType = ((Template) templateItems.get(currentIndex3)).type;

            // The upper 16 bits of a template type value select its group. For example, a value of
            // 0x00020003 masked with 0xffff0000 gives 0x00020000, which is then compared with the
            // group value.
            if ((currentTemplateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                // Split templates are drawn entirely by drawTemplateImages and return at once. No
                // colour filter, template overlay or final System.gc from this method applies to
                // them. overlayLayout must hold a TemplateBunkatsuView at the index found.
                int index = findTemplateIndex(overlayLayout);

                TemplateBunkatsuView viewGroup = (TemplateBunkatsuView) overlayLayout.getChildAt(index);
                drawTemplateImages(canvas, viewGroup, currentTemplateType, currentScale);
                return;

            } else if((currentTemplateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                // Pair templates also return early, so everything below applies only to
                // single-photo rendering.
                drawFilmImage(canvas, findFilmView(), currentTemplateType, currentPrintRect);
                return;

            }
        }

        Paint paint = new Paint();
        // Monotone starts from a zero-saturation matrix and sepia from sepiaMatrix; other filters
        // pass null. Brightness, contrast and saturation are always applied on top.
        if(appController.getFilterType() == FilterType.MONOTONE) {
            ColorMatrix colorMonotone = new ColorMatrix();
            colorMonotone.setSaturation(0);
            paint.setColorFilter(editPanel.createColorFilter(colorMonotone, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        } else if(appController.getFilterType() == FilterType.SEPIA) {
            ColorMatrix color1 = new ColorMatrix();
            color1.set(sepiaMatrix);
            paint.setColorFilter(editPanel.createColorFilter(color1, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        } else {
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        }

        // previewScale carries the view's image matrix from on-screen frame pixels to print
        // pixels. This matters because the frame and the print area differ in size.
        float previewScale = computeFitScale(filmFrame.getWidth(), filmFrame.getHeight(),
                currentPrintRect.width(), currentPrintRect.height());
        Matrix matrix = new Matrix();
        // Work on a copy, so the view's own image matrix is not changed.
        matrix.set(scalableView.getImageMatrix());
        matrix.postScale(previewScale, previewScale);
        // Truncate the X and Y scale entries (indices 0 and 4) to three decimals, always rounding
        // down. For example, 1.23456 becomes 1.234 and 0.99999 becomes 0.999. Only these two
        // entries change; the others go back unchanged through setValues.
        float[] arrayOfFloat = new float[9];
        matrix.getValues(arrayOfFloat);
        matrix.reset();
        arrayOfFloat[0] = new BigDecimal(arrayOfFloat[0]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        arrayOfFloat[4] = new BigDecimal(arrayOfFloat[4]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrix.setValues(arrayOfFloat);
        // Bitmap.createBitmap with a matrix can return the source bitmap itself, for example when
        // the matrix is identity. That is why the recycle step below compares against the view's
        // own bitmap.
        Bitmap resize = Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable()).getBitmap(), 0, 0, ((BitmapDrawable) scalableView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) scalableView.getDrawable()).getBitmap().getHeight(), matrix, true);
        // Integer division: an odd width or height puts the centre half a pixel to the left or up.
        PointF setImageCenterCoordinateScale = new PointF(resize.getWidth() / 2, resize.getHeight() / 2);

        float[] totalTranslation = scalableView.getTotalMoveMent();

        PointF firstTouchPosition = scalableView.getFirstMovement();
        // The first movement is negated and scaled like the pan. It is used only when a template
        // view exists; otherwise both offsets are forced to 0 below.
        float offsetX = firstTouchPosition.x * previewScale * -1;
        float offsetY = firstTouchPosition.y * previewScale * -1;
        if (this.templateView == null) {
            offsetX = offsetY = 0;
        }


        // This is the source window inside the resized image. It has the print area's size, is
        // centred on the image centre and is shifted against the accumulated pan, scaled to print
        // pixels. For example, with a 1200x1600 resized image, a 600x800 print area, a pan of (10,
        // 20), previewScale 2 and zero offsets, the window is (280, 360)-(880, 1160).
        Rect rect2 = new Rect
                ((int) (setImageCenterCoordinateScale.x - (currentPrintRect.width() / 2) - (totalTranslation[0] * previewScale) + offsetX),
                        (int) (setImageCenterCoordinateScale.y - (currentPrintRect.height() / 2) - (totalTranslation[1] * previewScale) + offsetY),
                        (int) (setImageCenterCoordinateScale.x + (currentPrintRect.width() / 2) - (totalTranslation[0] * previewScale) + offsetX),
                        (int) (setImageCenterCoordinateScale.y + (currentPrintRect.height() / 2) - (totalTranslation[1] * previewScale) + offsetY));



        // Crop path, used only on non-SP3 printers with cropEnabled. It ignores the pan window and
        // copies from a quarter of the image width down, into the print area from a quarter of the
        // print width down. For example, a print width of 600 puts the destination top at 150.
        if(!PrinterSettings.isPrinterModelSp3(this.getApplicationContext()) && cropEnabled) {
            Rect src = new Rect(0, resize.getWidth() / 4, resize.getWidth(), resize.getHeight());
            Rect dst = new Rect(0, currentPrintRect.width() / 4, currentPrintRect.width(), currentPrintRect.height());

            canvas.drawBitmap(resize, src, dst, paint);
        } else {
            canvas.drawBitmap(resize, rect2, currentPrintRect, paint);
        }


        // Recycle only a copy. If createBitmap returned the view's bitmap itself, recycling it
        // would break the on-screen image.
        if (resize != ((BitmapDrawable) scalableView.getDrawable()).getBitmap() && !resize.isRecycled()) {
            resize.recycle();
        }

        //テンプレート情報がある場合
        if(templateView != null){
            Paint footPaint = new Paint();
            footPaint.setStyle(Paint.Style.FILL);

            TemplateType templateType = templateView.getTemplateType();
            TemplateGroup templateGroup = templateView.getTemplateGroup();
            if(templateGroup.equals(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO)){

                // If the type is none of the seven listed, footPaint keeps the Paint default
                // colour.
                if(templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1))  {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo1_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo2_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo3_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo4_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo5_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo6_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo7_top));
                }
                // Template coordinates are in 480x640 reference units multiplied by currentScale.
                // For example, with a scale of 1.25 this top band is 600 by 110 pixels.
                canvas.drawRect(0, 0, 480*currentScale, 88*currentScale, footPaint);

                if(templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1))  {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo1_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo2_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo3_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo4_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo5_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo6_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo7_bottom));
                }
                // The bottom band covers reference units 560 to 640, which is the last 80 units of
                // the 640-high layout.
                canvas.drawRect(0, 560 * currentScale, 480 * currentScale, 640 * currentScale, footPaint);
            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_TEXT) {

                // One colour serves both footer text layers.
                int header_text1_color = Colors.template_text;
                if(templateType.equals(TemplateType.TEMPLATE_TEXT01)) {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text01_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT02)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text02_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT03)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text03_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT04)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text04_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT05)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text05_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT06)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text06_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT07)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text07_footer));
                }
                // The text footer band covers reference units 480 to 640. The two text layers are
                // drawn on it afterwards, so the band must be painted first.
                canvas.drawRect(0,
                        480*currentScale,
                        480*currentScale,
                        640*currentScale,
                        footPaint);
                // ここにテキスト系の描画処理を入れる。
                drawTextLayer( canvas, templateView.getFooter(), Ids.header_text1_period_text, 1, header_text1_color, (int)(408*currentScale), (int)(36*currentScale), new int[] {(int)(40*currentScale),(int)(510*currentScale)}, 1f);
                drawTextLayer(canvas, templateView.getFooter(), Ids.text01_body_txt, 2, header_text1_color, (int)(408*currentScale), (int)(60*currentScale), new int[] {(int)(40*currentScale),(int)(551*currentScale)}, 1f);

            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_OTHER) {
                // The user template file is scaled to the whole print area without filtering and
                // drawn over the photo.
                final Bitmap userTemplate = InstaxUtil.decodeFile(templateView.getTemplateFilePath());
                Bitmap scale = Bitmap.createScaledBitmap(userTemplate, currentPrintRect.width(), currentPrintRect.height(), false);
                canvas.drawBitmap(scale, 0, 0, null);

            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED || templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK || templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM || templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO || templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS|| templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT)  {
                // On SP3, only the SNS and limited groups get the footer image; RTT gets none
                // here. Other printers get a header band 0 to 160 reference units tall for every
                // group in this branch.
                if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                    if(templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        //Facebook/ Instagram/ Weibo/ Limited
                        Bitmap resource = BitmapFactory.decodeResource(getResources(), Drawables.sp3_sns_footer);
                        // These coordinates are fixed pixels and are not multiplied by
                        // currentScale, unlike the other template drawing. The footer image is
                        // stretched to the full canvas width between y = 620 and y = 800.
                        canvas.drawBitmap(resource,
                                new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                new Rect(0, 620, canvas.getWidth(), 800), null);
                    }
                } else {
                    footPaint.setColor(getResources().getColor(Colors.template_base));
                    canvas.drawRect(0,
                            0,
                            (int)(480 * currentScale),
                            (int)(160 * currentScale), footPaint);
                }


                // On SP3 the content goes into the footer through the footer helpers. The else
                // branch below lays out the header variants in reference units instead.
                if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                    if (templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED ) {
                        drawPickerIcon(canvas);
                        drawPickerText(canvas, Ids.hana1_txt);
                        drawPickerText(canvas, Ids.hana2_txt2);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_address_icon, weatherIconMaps.getLimitedIcon());


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_txt6_txt, weatherIconMaps.getInstagramIcon());

                        drawSnsProfileImage(canvas);
                        drawFooterIcon(canvas, Ids.node_txt3_icon, weatherIconMaps.getInstagramSmallIcon());
                        drawFooterText(canvas, Ids.account_txt);


                    } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_txt6_txt, weatherIconMaps.getWeiboIcon());

                        drawSnsProfileImage(canvas);
                        drawFooterIcon(canvas, Ids.node_txt3_icon, weatherIconMaps.getSnsSmallIcon());
                        drawFooterText(canvas, Ids.account_txt);

                        } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        int commonSnsResource = weatherIconMaps.getCommonSnsIcon();

                        // printMode selects the service icon. Google Photos and Dropbox have their
                        // own; every other mode uses the common SNS icon.
                        if (printMode == ScreenId.GOOGLEPHOTOS.value) {
                            commonSnsResource = weatherIconMaps.getGooglePhotosIcon();
                        } else if (printMode == ScreenId.DROPBOX.value) {
                            commonSnsResource = weatherIconMaps.getDropboxIcon();
                        }

                        drawFooterIcon(canvas, Ids.node_txt6_txt, commonSnsResource);

                        } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT ) {
                            // layoutId chooses between the top and bottom RTT layouts. Any other
                            // layout id draws nothing more for this group.
                            int mTemplateType = templateView.layoutId;
                            if (mTemplateType == Layouts.template_rtt_top) {
                                // The header bitmap is stretched to the upper half of the canvas,
                                // whatever its own size.
                                Bitmap resource = BitmapFactory.decodeResource(this.getResources(), Drawables.rtt_header);
                                canvas.drawBitmap(resource,
                                        new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                        new Rect(0,
                                                0,
                                                canvas.getWidth(),
                                                canvas.getHeight() / 2), null);

                                drawTemplateText(canvas, templateView.getHeader(), Ids.rtt_title_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (398 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (27 * currentScale)},
                                        1.0f);

                                drawTextOverlay(canvas, templateView.getHeader(), Ids.rtt_subtitle_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (368 * currentScale),
                                        (int) (28 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (99 * currentScale)},
                                        1.0f * currentScale);

                                ImageView dottedLine = new ImageView(getApplicationContext());
                                dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                                // The view is never attached to a window. layout() must give it
                                // its size before buildDrawingCache, or the cache has no pixels.
                                dottedLine.setDrawingCacheEnabled(true);
                                dottedLine.layout(0, 0, (int) (600 * currentScale), (int) (6 * currentScale));
                                dottedLine.buildDrawingCache();

                                // ロゴ部分の点線を描画
                                canvas.drawBitmap(dottedLine.getDrawingCache(),
                                        (int) (111 * currentScale),
                                        (int) (89 * currentScale), null);

                                // Release the cache and the view right after drawing, so each
                                // render builds them fresh.
                                dottedLine.setDrawingCacheEnabled(false);
                                dottedLine.destroyDrawingCache();
                                InstaxUtil.releaseView(dottedLine);


                                int resource3 = weatherIconMaps.getRttIcon(templateView.iconIndex);


                                drawImageView(canvas, resource3,
                                        (int) (76 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (450 * currentScale), (int) (27 * currentScale)});


                                int resource1 = Drawables.rtt_calendar;
                                // CALENDAR
                                drawImageView(canvas, resource1,
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (24 * currentScale)});


                                // The date text scale is the smaller of a width fit and a height
                                // fit against half the view's height. For example, a 292x60 view
                                // with currentScale 1.25 gives maxheight 30, scaleX 182.5/292 =
                                // 0.625 and scaleY 37.5/30 = 1.25, so 0.625. If the view has not
                                // been laid out and its height is 0 or 1, scaleY is Infinity and
                                // the width fit wins.
                                int maxheight = Math.round(((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                                float scaleX_1 = (146 * currentScale) / ((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getWidth();
                                float scaleY_1 = (30 * currentScale) / maxheight;
                                float scale = Math.min(scaleX_1, scaleY_1);
                                drawFittedText(canvas, templateView.getHeader(), Ids.rtt_date_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (25 * currentScale)}, true);


                                drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (56 * currentScale)});


                                // The info line reuses the date scale, so both lines render at the
                                // same size.
                                drawScaledText(canvas, templateView.getHeader(), Ids.rtt_info_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (57 * currentScale)}, false);


                                drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                        (int) (82 * currentScale),
                                        (int) (96 * currentScale),
                                        new int[]{(int) (31 * currentScale), (int) (24 * currentScale)});
                            } else if (mTemplateType == Layouts.template_rtt_bottom) {

                                // The bottom variant repeats the top layout with every y
                                // coordinate moved down by 641 reference units. For example, 27
                                // becomes 668, 89 becomes 730 and 24 becomes 665. x coordinates
                                // and sizes are unchanged.
                                Bitmap resource = BitmapFactory.decodeResource(this.getResources(), Drawables.rtt_footer);
                                canvas.drawBitmap(resource,
                                        new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                        new Rect(0,
                                                canvas.getHeight() / 2,
                                                canvas.getWidth(),
                                                canvas.getHeight()), null);

                                drawTemplateText(canvas, templateView.getFooter(), Ids.rtt_title_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (398 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (668 * currentScale)},
                                        1.0f);

                                drawTextOverlay(canvas, templateView.getFooter(), Ids.rtt_subtitle_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (368 * currentScale),
                                        (int) (28 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (740 * currentScale)},
                                        1.0f * currentScale);

                                ImageView dottedLine = new ImageView(getApplicationContext());
                                dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                                dottedLine.setDrawingCacheEnabled(true);
                                dottedLine.layout(0, 0, (int) (600 * currentScale), (int) (6 * currentScale));
                                dottedLine.buildDrawingCache();

                                // ロゴ部分の点線を描画
                                canvas.drawBitmap(dottedLine.getDrawingCache(),
                                        (int) (111 * currentScale),
                                        (int) (730 * currentScale), null);

                                dottedLine.setDrawingCacheEnabled(false);
                                dottedLine.destroyDrawingCache();
                                InstaxUtil.releaseView(dottedLine);


                                int resource3 = weatherIconMaps.getRttIcon(templateView.iconIndex);


                                drawImageView(canvas, resource3,
                                        (int) (76 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (450 * currentScale), (int) (668 * currentScale)});


                                int resource1 = Drawables.rtt_calendar;
                                // CALENDAR
                                drawImageView(canvas, resource1,
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (665 * currentScale)});


                                int maxheight = Math.round(((FontFitTextView) templateView.getFooter().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                                float scaleX_1 = (146 * currentScale) / ((FontFitTextView) templateView.getFooter().findViewById(Ids.rtt_date_txt)).getWidth();
                                float scaleY_1 = (30 * currentScale) / maxheight;
                                float scale = Math.min(scaleX_1, scaleY_1);
                                drawFittedText(canvas, templateView.getFooter(), Ids.rtt_date_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (666 * currentScale)}, true);


                                drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (697 * currentScale)});


                                drawScaledText(canvas, templateView.getFooter(), Ids.rtt_info_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (698 * currentScale)}, false);


                                drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                        (int) (82 * currentScale),
                                        (int) (96 * currentScale),
                                        new int[]{(int) (31 * currentScale), (int) (665 * currentScale)});
                            }
                        }


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED) {

                        // Limited header on non-SP3: a 114x114 face image at (35, 29), then the
                        // current count and the total count as centred text at y = 41 and y = 90.
                        ImageView faceImage = new ImageView(getApplicationContext());
                        faceImage.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getLimitedFace()));

                        faceImage.setDrawingCacheEnabled(true);
                        faceImage.layout(0, 0, (int) (114 * currentScale), (int) (114 * currentScale));
                        faceImage.buildDrawingCache();
                        Bitmap drawingCache = faceImage.getDrawingCache();
                        canvas.drawBitmap(drawingCache, (int) (35 * currentScale), (int) (29 * currentScale), null);

                        faceImage.setDrawingCacheEnabled(false);
                        faceImage.destroyDrawingCache();
                        InstaxUtil.releaseView(faceImage);


                        Typeface vr = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

                        // A detached TextView is laid out by hand and rendered through its drawing
                        // cache. The fixed 80x50 box is what centres the number.
                        TextView text1 = new TextView(getApplicationContext());
                        text1.setText(String.valueOf(templateView.getNowPrintCount()));
                        text1.setTypeface(vr);
                        text1.setTextColor(InstaxUtil.getColorCompat(getResources(), Colors.template_base));
                        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (42 * currentScale));
                        text1.setGravity(Gravity.CENTER);
                        text1.setIncludeFontPadding(false);
                        text1.setDrawingCacheEnabled(true);
                        text1.layout(0, 0, (int) (80 * currentScale), (int) (50 * currentScale));

                        text1.buildDrawingCache();
                        Bitmap drawingCache2 = text1.getDrawingCache();

                        canvas.drawBitmap(drawingCache2, (int) (51 * currentScale), (int) (41 * currentScale), null);

                        text1.setDrawingCacheEnabled(false);
                        text1.destroyDrawingCache();


                        TextView text2 = new TextView(getApplicationContext());
                        text2.setText(String.valueOf(templateView.getPrintCount()));
                        text2.setTypeface(vr);
                        text2.setTextColor(InstaxUtil.getColorCompat(getResources(), Colors.template_base));
                        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (42 * currentScale));
                        text2.setGravity(Gravity.CENTER);
                        text2.setIncludeFontPadding(false);
                        text2.setDrawingCacheEnabled(true);
                        text2.layout(0, 0, (int) (80 * currentScale), (int) (60 * currentScale));

                        text2.buildDrawingCache();
                        Bitmap drawingCache3 = text2.getDrawingCache();

                        canvas.drawBitmap(drawingCache3, (int) (51 * currentScale), (int) (90 * currentScale), null);

                        text2.setDrawingCacheEnabled(false);
                        text2.destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (220 * currentScale), (int) (35 * currentScale), new int[]{(int) (163 * currentScale), (int) (40 * currentScale)}, 24 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 3, Colors.template_text, (int) (225 * currentScale), (int) (70 * currentScale), new int[]{(int) (163 * currentScale), (int) (74 * currentScale)}, 20 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getLimitedIcon(),
                                (int) (86 * currentScale),
                                (int) (92 * currentScale),
                                new int[]{(int) (375 * currentScale), (int) (36 * currentScale)});

                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {

                        // The profile image is copied from the attached header view's drawing
                        // cache into a 114x114 reference box at (30, 25). The cache is disabled
                        // and destroyed afterwards, so the next render reads the current image.
                        templateView.getHeader().findViewById(Ids.facebook_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.facebook_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.facebook_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.facebook_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.facebook_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.facebook_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getSnsSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getFacebookIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getInstagramSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getInstagramIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO) {

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getSnsSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getWeiboIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});
                   } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        // SNS共通テンプレート

                        /* ヘッダー部 */
                        // アイコン
                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();

                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);

                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt,
                                2,
                                Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        // SNS種類アイコン
                        int snsResourceId = weatherIconMaps.getCommonSnsIcon();

                        // Same icon choice as the SP3 footer path: the default is the common SNS
                        // icon.
                        if (printMode == ScreenId.GOOGLEPHOTOS.value) {
                            snsResourceId =  weatherIconMaps.getGooglePhotosIcon();
                        } else if (printMode == ScreenId.DROPBOX.value) {
                            snsResourceId = weatherIconMaps.getDropboxIcon();
                        }

                        drawImageView(canvas, snsResourceId, (int) (64 * currentScale), (int) (64 * currentScale),
                                new int[] {(int) (385 * currentScale), (int) (25 * currentScale)});
                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT) {

                        drawTextLayer(canvas, templateView.getHeader(), Ids.rtt_title_txt,
                                1,
                                Colors.template_text,
                                (int) (310 * currentScale),
                                (int) (36 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (34 * currentScale)},
                                1.0f);

                        drawTextOverlay(canvas, templateView.getHeader(), Ids.rtt_subtitle_txt,
                                1,
                                Colors.template_text,
                                (int) (310 * currentScale),
                                (int) (26 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (72 * currentScale)},
                                1.0f * currentScale);

                        ImageView dottedLine = new ImageView(getApplicationContext());
                        dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                        dottedLine.setDrawingCacheEnabled(true);
                        dottedLine.layout(0, 0, (int) (310 * currentScale), (int) (9 * currentScale));
                        dottedLine.buildDrawingCache();

                        canvas.drawBitmap(dottedLine.getDrawingCache(),
                                (int) (40 * currentScale),
                                (int) (101 * currentScale), null);

                        dottedLine.setDrawingCacheEnabled(false);
                        dottedLine.destroyDrawingCache();
                        InstaxUtil.releaseView(dottedLine);

                        drawImageView(canvas, weatherIconMaps.getRttSmallIcon(templateView.iconIndex),
                                (int) (37 * currentScale),
                                (int) (37 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (112 * currentScale)});

                        int maxheight = Math.round(((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                        float scaleX_1 = (170 * currentScale) / ((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getWidth();
                        float scaleY_1 = (26 * currentScale) / maxheight;
                        float scale = Math.min(scaleX_1, scaleY_1);
                        drawScaledText(canvas, templateView.getHeader(), Ids.rtt_date_txt,
                                1,
                                Colors.template_text,
                                scale,
                                new int[]{(int) (90 * currentScale), (int) (107 * currentScale)}, true);

                        drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                (int) (37 * currentScale),
                                (int) (37 * currentScale),
                                new int[]{(int) (245 * currentScale), (int) (112 * currentScale)});

                        drawScaledText(canvas, templateView.getHeader(), Ids.rtt_info_txt,
                                1,
                                Colors.template_text,
                                scale,
                                new int[]{(int) (284 * currentScale), (int) (107 * currentScale)}, false);

                        drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                (int) (82 * currentScale),
                                (int) (96 * currentScale),
                                new int[]{(int) (362 * currentScale), (int) (34 * currentScale)});
                    }
                } else {

                // Remaining groups load a drawable named by the template description plus the
                // model's suffix. That name must exist as a drawable resource in this package.
                String templateFileName = ((Template) templateItems.get(currentIndex3)).description + weatherIconMaps.getResourceSuffix();
                Bitmap temp = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(templateFileName, "drawable", getPackageName()));
                Bitmap scale = Bitmap.createScaledBitmap(temp, currentPrintRect.width(), currentPrintRect.height(), true);

                canvas.drawBitmap(scale, 0, 0, null);

                ViewGroup header = templateView.getFrame();
                if(header != null) {
                    // curr is the same Template whose description chose the background above.
                    Template curr = (Template) templateItems.get(currentIndex3);

                    int id1 = 0;

                    // Each FontFitTextView child takes the next entry of curr.elements, in child
                    // order. Other child views are skipped and do not advance the index, so
                    // elements must have at least as many entries as there are text children.
                    for(int i = 0; i < header.getChildCount(); i++) {
                        View view = header.getChildAt(i);

                        if(view instanceof FontFitTextView) {
                            drawTextOnCanvas(canvas, curr.elements[id1], (FontFitTextView) view, currentScale);
                            id1++;
                        }
                    }
                }

                // Free the scaled template copy once it has been drawn.
                if(!scale.isRecycled()) {
                    scale.recycle();
                }
            }
        }
        // A collection request after the temporary template bitmaps are released; like the first,
        // the VM may ignore it.
        System.gc();
    }

}
