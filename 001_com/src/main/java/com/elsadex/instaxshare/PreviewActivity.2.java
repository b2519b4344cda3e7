/*
 * Builds the printer-sized output image for the previewed photo and leaves it in canvasBitmap.
 * renderPrintBitmap reads the activity's shared fields, which must be filled in before it runs. It
 * first picks the print size, scale and resource set that match printerInfo.modelName. Split and
 * pair templates are handed to their own drawing routines, which finish the job. Otherwise the
 * photo is redrawn from the preview view's image matrix and pan offsets, a color filter is
 * applied, and the decoration for printSettings' template group is painted on top: colored bars,
 * an overlay file, a frame with text, or a header block with icons, counts and text copied from
 * views.
 */
package com.elsadex.instaxshare;

import Component.FilterType;
import Component.FontFitTextView;
import Component.ImageControl;
import Component.PairEditState;
import Component.PrintSettings;
import Component.PrintTemplate;
import Component.TemplateGroup;
import Component.TemplateResource;
import Component.TemplateType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.printer.sdk.PrinterInfo;
import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

    private float currentScale;
    private Button actionButton;
    SharedPreferences preferences;
    // Output of renderPrintBitmap. Every render recycles the previous bitmap and replaces it, so
    // any reference kept from an earlier render must not be drawn afterwards.
    private Bitmap canvasBitmap;
    // modelName is compared with the PrinterModel and TemplateResource keys to choose the output
    // size, the scale and the assets. A name that matches no key falls back to the SP1 entries.
    PrinterInfo printerInfo;
    // Supplies the photo bitmap, the on-screen image matrix and the accumulated pan offsets, which
    // together reproduce the preview framing at print size.
    ScalableView previewView;
    private RelativeLayout containerLayout;
    CustomImageButton filterButton;
    // Only MONOTONE, SEPIA and CUSTOM attach a color filter to the photo paint; any other value
    // draws the photo unfiltered.
    FilterType currentFilterMode;
    private String imagePath;
    // Searched by findSplitViewIndex for the ImageControl child that the split-template path draws
    // from.
    private FrameLayout templateContainer;
    // When null, the output is only the filtered photo with no template decoration.
    PrintSettings printSettings;
    // Index into templateList of the chosen template. It decides the split or pair path and
    // supplies the resource prefix and textSpecs for frame templates.
    int currentTemplateIndex;
    ArrayList<PrintTemplate> templateList;
    // Twenty-value color matrix passed to ColorMatrix.set when the SEPIA mode is active.
    float[] sepiaMatrix;
    // These three values take effect only in CUSTOM mode, where they are passed to
    // createColorFilter.
    int manualBrightness;
    int manualContrast;
    int manualSaturation;


    // Produces the print image in a fixed order: free the old output, size a new canvas for the
    // model, draw the photo (or delegate to the split or pair routine), then draw the decoration.
    // The decoration must come after the photo because every later draw paints over it.
    private void renderPrintBitmap() {
        // The previous output is recycled before the new allocation so two print-sized ARGB
        // bitmaps are not held at once. The gc call that follows is only a hint to reclaim that
        // memory before the large allocation.
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
            canvasBitmap.recycle();
            canvasBitmap = null;
        }
        System.gc();
        // Starts from the SP1 size and scale and replaces them with those of the first
        // PrinterModel whose key equals the model name. The loop breaks on the first match, so if
        // two keys were equal the earlier enum constant wins.
        Rect printSize = AppUtil.printSizes.get(PrinterModel.PRINTER_MODEL_SP1);
        float scale = PrinterModel.PRINTER_MODEL_SP1.getScale();
        for (PrinterModel p : PrinterModel.values()) {
            if (p.getKey().equals(printerInfo.modelName)) {
                printSize = AppUtil.printSizes.get(p);
                scale = p.getScale();
                break;
            }
        }
        // The same first-match lookup picks the resource set whose suffix and icon ids are used by
        // the frame and header templates below.
        TemplateResource specificTemplateResource = TemplateResource.TEMPLATE_RESOURCE_SP1;
        for (TemplateResource r : TemplateResource.values()) {
            if (r.getKey().equals(printerInfo.modelName)) {
                specificTemplateResource = r;
                break;
            }
        }

        // ARGB_8888 takes four bytes per pixel. For example, a 600 by 800 print area needs
        // 1,920,000 bytes, which is why the old bitmap is freed first.
        canvasBitmap = Bitmap.createBitmap(printSize.width(),
                printSize.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        // An empty template list skips both group checks and goes straight to the single-photo
        // path.
        if (templateList.size() != 0) {
            // Masking with 0xFFFF0000 keeps only the upper 16 bits of the type value, which are
            // compared with the group's value. For example, a type value of 0x00020003 masks to
            // 0x00020000.
            TemplateType templateType = templateList.get(currentTemplateIndex).templateType;
            // 分割画像の描画
            if ((templateType.getValue() & 0xFFFF0000) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                // The split path draws from the ImageControl child of templateContainer and
                // returns early. For split templates the filter, framing and decoration code below
                // never runs.
                int index = findSplitViewIndex(templateContainer);
                ImageControl editorView = (ImageControl) templateContainer.getChildAt(index);
                drawBunkatsuTemplate(canvas, editorView, templateType, scale);
                return;
            }

            // ペア画像の描画
            else if ((templateType.getValue() & 0xFFFF0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                // Pair templates also return early. drawPairTemplate receives the print rectangle
                // rather than the scale.
                PairEditState pairView = getPairView();
                drawPairTemplate(canvas, pairView, templateType, printSize);
                return;
            }
        }

        // The paint stays null for any mode other than the three handled here, and a null paint
        // draws the photo with no color filter.
        Paint p = null;
        if (currentFilterMode == FilterType.MONOTONE) {
            p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 reduces each pixel to its luminance, which gives a grayscale print.
            cm.setSaturation(0);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        } else if (currentFilterMode == FilterType.SEPIA) {
            p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.set(sepiaMatrix);
            p.setColorFilter(new ColorMatrixColorFilter(cm));
        } else if (currentFilterMode == FilterType.CUSTOM) {
            p = new Paint();
            p.setColorFilter(createColorFilter(manualBrightness, manualContrast, manualSaturation));
        }

        // The preview's image matrix is post-scaled by the factor computeFitScale derives from the
        // container size and the print size. The same factor is reused below as the rate for the
        // pan offsets.
        float fitScale = computeFitScale(containerLayout.getWidth(), containerLayout.getHeight(), printSize.width(), printSize.height());
        Matrix matrix = new Matrix();
        matrix.set(previewView.getImageMatrix());
        matrix.postScale(fitScale, fitScale);

        float[] motrixValue = new float[9];    //マトリクスから拡大率,座標(X,Y)取得
        matrix.getValues(motrixValue);
        // setValues later writes all nine captured entries back. The net effect is the scaled
        // matrix with only its two scale entries truncated.
        matrix.reset();    //拡大率が変化してるもの以外は初期設定

        //縮小率
        motrixValue[Matrix.MSCALE_X] = new BigDecimal(motrixValue[Matrix.MSCALE_X]).setScale(3, BigDecimal.ROUND_DOWN).floatValue(); //小数点第三位を切り捨て
        // ROUND_DOWN truncates toward zero at three decimals. For example, 1.23789 becomes 1.237
        // and -0.0049 becomes -0.004.
        motrixValue[Matrix.MSCALE_Y] = new BigDecimal(motrixValue[Matrix.MSCALE_Y]).setScale(3, BigDecimal.ROUND_DOWN).floatValue(); //小数点第三位を切り捨て
        matrix.setValues(motrixValue);

        // createBitmap sizes its result to the transformed bounds of the source, so translation in
        // the matrix does not carry over. That is why the pan is applied again below from
        // totalMoveMent. Passing true smooths the scaled pixels.
        Bitmap fileBitmap = Bitmap.createBitmap(((BitmapDrawable) previewView.getDrawable()).getBitmap(), 0, 0,
                ((BitmapDrawable) previewView.getDrawable()).getBitmap().getWidth(),
                ((BitmapDrawable) previewView.getDrawable()).getBitmap().getHeight(), matrix, true);


        // Integer division floors the center for odd sizes. For example, a width of 1001 gives an
        // x of 500.
        PointF center = new PointF(fileBitmap.getWidth() / 2, fileBitmap.getHeight() / 2); //重心の座標

        float moveMentRate = fitScale;

        // The source rectangle is a print-sized window centered on the transformed photo and
        // shifted against the pan. Take a 1000 by 1000 photo, a 600 by 800 print, a pan of (10, 0)
        // and a rate of 2: left = 500 - 300 - 20 = 180 and top = 500 - 400 = 100, so the window
        // (180,100)-(780,900) fills the whole canvas.
        float totalMoveMent[] = previewView.getTotalMoveMent();
        canvas.drawBitmap(fileBitmap, new Rect(
                        (int) (center.x - printSize.width() / 2 - totalMoveMent[0] * moveMentRate),
                        (int) (center.y - printSize.height() / 2 - totalMoveMent[1] * moveMentRate),
                        (int) (center.x + printSize.width() / 2 - totalMoveMent[0] * moveMentRate),
                        (int) (center.y + printSize.height() / 2 - totalMoveMent[1] * moveMentRate))
                , printSize, p);

        // createBitmap can return its source bitmap unchanged when no transform is needed.
        // Recycling is skipped in that case so the preview's own drawable stays usable.
        if (fileBitmap != ((BitmapDrawable) previewView.getDrawable()).getBitmap() && !fileBitmap.isRecycled()) {
            fileBitmap.recycle();
        }


        // Every branch below draws in a 480 by 640 base layout and multiplies each coordinate by
        // the model's scale. For example, at scale 1.25 the point (480, 88) lands at (600, 110).
        if (printSettings != null) {
            Paint paintText = new Paint();
            paintText.setStyle(Paint.Style.FILL);

            TemplateType templateType = printSettings.getTemplateType();
            TemplateGroup templateGroup = printSettings.getTemplateGroup();

            //Only Photo系の四角形の描画
            if (templateGroup.equals(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO)) {
                if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate01_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate02_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate03_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate04_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate05_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate06_header));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate07_header));
                }
                // If the type matches none of the seven cases, the paint keeps its default color,
                // which is opaque black.
                canvas.drawRect(0, 0, 480 * scale, 88 * scale, paintText);

                if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate01_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate02_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate03_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate04_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate05_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate06_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.photoTemplate07_footer));
                }
                canvas.drawRect(0, 560 * scale, 480 * scale, 640 * scale, paintText);

            }
            //Text系の四角形の描画
            else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_TEXT) {
                if (templateType.equals(TemplateType.TEMPLATE_TEXT01)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate01));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT02)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate02));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT03)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate03));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT04)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate04));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT05)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate05));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT06)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate06));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT07)) {
                    paintText.setColor(AppUtil.getColor(getResources(), R.color.textTemplate07));
                }
                canvas.drawRect(0, 480 * scale, 480 * scale, 640 * scale, paintText);
                drawFittedText(canvas, printSettings.getFooter(),
                        R.id.txtContents1,
                        1,
                        R.color.textTemplateDefaultBlack,
                        (int) (408 * scale),
                        (int) (36 * scale),
                        new int[]{(int) (40 * scale), (int) (510 * scale)},
                        1.0F);
                drawFittedText(canvas, printSettings.getFooter(),
                        R.id.txtContents2,
                        2,
                        R.color.textTemplateDefaultBlack,
                        (int) (408 * scale),
                        (int) (60 * scale),
                        new int[]{(int) (40 * scale), (int) (551 * scale)},
                        1.0F);

            }
            // TEMPLATE_GROUP_OTHER ならテンプレート画像を重ねる
            else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_OTHER) {
                // The overlay is decoded from printSettings' file path and stretched, unfiltered,
                // to the full print size over the photo. Nothing else is drawn for this group.
                Bitmap mergeForeGroundLimitImage = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeFile(printSettings.getTemplateFilePath()), printSize.width(), printSize.height(), false);
                canvas.drawBitmap(mergeForeGroundLimitImage, 0, 0, null);
            }
            // ヘッダーを持たない枠テンプレート
            else if (templateGroup != TemplateGroup.TEMPLATE_GROUP_LIMITED
                    && templateGroup != TemplateGroup.TEMPLATE_GROUP_FACEBOOK
                    && templateGroup != TemplateGroup.TEMPLATE_GROUP_INSTAGRAM
                    && templateGroup != TemplateGroup.TEMPLATE_GROUP_WEIBO
                    && templateGroup != TemplateGroup.TEMPLATE_GROUP_RTT) {

                // リソース名はテンプレートのprefixと機種ごとのsuffixから作る
                String templateIconResourceId = templateList.get(currentTemplateIndex).resourcePrefix + specificTemplateResource.getSuffix();

                // The drawable id is resolved by name at run time. getIdentifier returns 0 when no
                // resource has that name, so a missing frame shows up only when the app runs. The
                // frame is scaled to the print size with filtering.
                Bitmap mergeForeGroundImage = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(
                                getResources(), getResources().getIdentifier(templateIconResourceId, "drawable", getPackageName())),
                        printSize.width(), printSize.height(), true);
                canvas.drawBitmap(mergeForeGroundImage, 0, 0, null);
                RelativeLayout cameraEditorViewFrame = printSettings.getFrame();
                // FontFitTextView children of the frame are matched, in child order, to successive
                // textSpecs entries. Other child types are skipped without using up a spec, so
                // textSpecs needs at least as many entries as there are FontFitTextView children.
                if (cameraEditorViewFrame != null) {
                    PrintTemplate currentPrintTemplate = templateList.get(currentTemplateIndex);
                    int count = 0;
                    for (int i = 0; i < cameraEditorViewFrame.getChildCount(); i++) {
                        View view = cameraEditorViewFrame.getChildAt(i);
                        if (view instanceof FontFitTextView) {
                            drawTextOnCanvas(canvas, currentPrintTemplate.textSpecs[count], (FontFitTextView) view, scale);
                            count++;
                        }
                    }
                }
                // The scaled frame is no longer needed once it has been drawn onto the canvas.
                if (!mergeForeGroundImage.isRecycled()) {
                    mergeForeGroundImage.recycle();
                }
            }
            // ヘッダー付きテンプレートの描画
            else {
                // Header templates first paint a white band over the top 160 base units. Their
                // group's icons and text are then drawn on top of it.
                paintText.setColor(getResources().getColor(R.color.white));
                canvas.drawRect(0, 0, (int) (480 * scale), (int) (160 * scale), paintText);
                // The limited header is built from throwaway views that are never attached. Each
                // one is given a size with layout, turned into a bitmap through its drawing cache,
                // drawn, and then has its cache destroyed.
                if (templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                    ImageView bitmimageview = new ImageView(getApplicationContext());
                    bitmimageview.setImageDrawable(AppUtil.getDrawable(getResources(), specificTemplateResource.getIconJ()));
                    bitmimageview.setDrawingCacheEnabled(true);
                    // Without this explicit layout the detached view would have no size, so its
                    // drawing cache would be empty. The icon is drawn 114 units square at (35,
                    // 29).
                    bitmimageview.layout(0, 0, (int) (114 * scale), (int) (114 * scale));
                    bitmimageview.buildDrawingCache();
                    canvas.drawBitmap(bitmimageview.getDrawingCache(), (int) (35 * scale), (int) (29 * scale), null);
                    bitmimageview.setDrawingCacheEnabled(false);
                    bitmimageview.destroyDrawingCache();
                    AppUtil.recycleView(bitmimageview);


                    // nowPrintCount goes in an 80 by 50 box at (51, 41) and printCount in an 80 by
                    // 60 box at (51, 90). Both are centered, bold sans serif, white, 42 units
                    // high, with font padding removed so the digits sit in the box.
                    Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    TextView textviews = new TextView(getApplicationContext());
                    textviews.setText(String.valueOf(printSettings.getNowPrintCount()));
                    textviews.setTypeface(tf);
                    textviews.setTextColor(AppUtil.getColor(getResources(), R.color.white));
                    textviews.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42 * scale);
                    textviews.setGravity(Gravity.CENTER);
                    textviews.setIncludeFontPadding(false);
                    textviews.setDrawingCacheEnabled(true);
                    textviews.layout(0, 0, (int) (80 * scale), (int) (50 * scale));
                    textviews.buildDrawingCache();
                    canvas.drawBitmap(textviews.getDrawingCache(), (int) (51 * scale), (int) (41 * scale), null);
                    textviews.setDrawingCacheEnabled(false);
                    textviews.destroyDrawingCache();

                    TextView textviewp = new TextView(getApplicationContext());
                    textviewp.setText(String.valueOf(printSettings.getPrintCount()));
                    textviewp.setTypeface(tf);
                    textviewp.setTextColor(AppUtil.getColor(getResources(), R.color.white));
                    textviewp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42 * scale);
                    textviewp.setGravity(Gravity.CENTER);
                    textviewp.setIncludeFontPadding(false);
                    textviewp.setDrawingCacheEnabled(true);
                    textviewp.layout(0, 0, (int) (80 * scale), (int) (60 * scale));
                    textviewp.buildDrawingCache();
                    canvas.drawBitmap(textviewp.getDrawingCache(), (int) (51 * scale), (int) (90 * scale), null);
                    textviewp.setDrawingCacheEnabled(false);
                    textviewp.destroyDrawingCache();


                    // Header text from txtContents1 and txtContents2 is placed to the right of the
                    // counters, at x 163, with the lower block given the taller box.
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents1,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (220 * scale),
                            (int) (35 * scale),
                            new int[]{(int) (163 * scale), (int) (40 * scale)},
                            24 * scale);
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents2,
                            3,
                            R.color.textTemplateDefaultBlack,
                            (int) (225 * scale),
                            (int) (70 * scale),
                            new int[]{(int) (163 * scale), (int) (74 * scale)},
                            20 * scale);
                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconI(),
                            (int) (86 * scale), (int) (92 * scale),
                            new int[]{(int) (375 * scale), (int) (36 * scale)});
                }
                // FacebookTemplate
                else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {
                    // The profile view's cache is copied whole, using its current on-screen width
                    // and height as the source, into a 114 by 114 unit square at (30, 25). Its
                    // cache is turned off again afterwards.
                    printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).setDrawingCacheEnabled(true);
                    Rect facebookProfileImageSrc = new Rect(0, 0, printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).getWidth(), printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).getHeight());
                    Rect facebookProfileImageDst = new Rect((int) (30 * scale), (int) (25 * scale), (int) (144 * scale), (int) (139 * scale));
                    canvas.drawBitmap(printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).getDrawingCache(), facebookProfileImageSrc, facebookProfileImageDst, null);
                    printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).setDrawingCacheEnabled(false);
                    printSettings.getHeader().findViewById(R.id.facebookUserProfileImage).destroyDrawingCache();

                    // The Facebook header stacks, at x 169, a name line, icon D with the
                    // txtLikeCntText count beside it, and a two-box text block. Icon C is drawn 64
                    // units square at the top right.
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents1,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (226 * scale),
                            (int) (31 * scale),
                            new int[]{(int) (169 * scale), (int) (25 * scale)},
                            24 * scale);

                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconD(), (int) (32 * scale), (int) (32 * scale),
                            new int[]{(int) (169 * scale), (int) (60 * scale)});


                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtLikeCntText,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (194 * scale),
                            (int) (24 * scale),
                            new int[]{(int) (203 * scale), (int) (66 * scale)},
                            18 * scale);
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents2,
                            2,
                            R.color.textTemplateDefaultBlack,
                            (int) (280 * scale),
                            (int) (48 * scale),
                            new int[]{(int) (169 * scale), (int) (94 * scale)},
                            24 * scale);

                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconC(), (int) (64 * scale), (int) (64 * scale),
                            new int[]{(int) (385 * scale), (int) (25 * scale)});
                }
                // InstagramTemplate
                else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
                    // Uses the same layout and sizes as the Facebook header, but reads
                    // userProfileImage and draws icons F and E.
                    printSettings.getHeader().findViewById(R.id.userProfileImage).setDrawingCacheEnabled(true);
                    Rect profileImageSrc = new Rect(0, 0, printSettings.getHeader().findViewById(R.id.userProfileImage).getWidth(), printSettings.getHeader().findViewById(R.id.userProfileImage).getHeight());
                    Rect profileImageDst = new Rect((int) (30 * scale), (int) (25 * scale), (int) (144 * scale), (int) (139 * scale));
                    canvas.drawBitmap(printSettings.getHeader().findViewById(R.id.userProfileImage).getDrawingCache(), profileImageSrc, profileImageDst, null);
                    printSettings.getHeader().findViewById(R.id.userProfileImage).setDrawingCacheEnabled(false);
                    printSettings.getHeader().findViewById(R.id.userProfileImage).destroyDrawingCache();

                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents1,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (226 * scale),
                            (int) (31 * scale),
                            new int[]{(int) (169 * scale), (int) (25 * scale)},
                            24 * scale);
                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconF(), (int) (32 * scale), (int) (32 * scale),
                            new int[]{(int) (169 * scale), (int) (60 * scale)});


                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtLikeCntText,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (194 * scale),
                            (int) (24 * scale),
                            new int[]{(int) (203 * scale), (int) (66 * scale)},
                            18 * scale);
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents2,
                            2,
                            R.color.textTemplateDefaultBlack,
                            (int) (280 * scale),
                            (int) (48 * scale),
                            new int[]{(int) (169 * scale), (int) (94 * scale)},
                            24 * scale);

                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconE(), (int) (64 * scale), (int) (64 * scale),
                            new int[]{(int) (385 * scale), (int) (25 * scale)});
                }
                // WeiboTemplate
                else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO) {
                    // Matches the Instagram header line for line except that it draws icons H and
                    // G.
                    printSettings.getHeader().findViewById(R.id.userProfileImage).setDrawingCacheEnabled(true);
                    Rect profileImageSrc = new Rect(0, 0, printSettings.getHeader().findViewById(R.id.userProfileImage).getWidth(), printSettings.getHeader().findViewById(R.id.userProfileImage).getHeight());
                    Rect profileImageDst = new Rect((int) (30 * scale), (int) (25 * scale), (int) (144 * scale), (int) (139 * scale));
                    canvas.drawBitmap(printSettings.getHeader().findViewById(R.id.userProfileImage).getDrawingCache(), profileImageSrc, profileImageDst, null);
                    printSettings.getHeader().findViewById(R.id.userProfileImage).setDrawingCacheEnabled(false);
                    printSettings.getHeader().findViewById(R.id.userProfileImage).destroyDrawingCache();

                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents1,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (226 * scale),
                            (int) (31 * scale),
                            new int[]{(int) (169 * scale), (int) (25 * scale)},
                            24 * scale);
                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconH(), (int) (32 * scale), (int) (32 * scale),
                            new int[]{(int) (169 * scale), (int) (60 * scale)});


                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtLikeCntText,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (194 * scale),
                            (int) (24 * scale),
                            new int[]{(int) (203 * scale), (int) (66 * scale)},
                            18 * scale);
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtContents2,
                            2,
                            R.color.textTemplateDefaultBlack,
                            (int) (280 * scale),
                            (int) (48 * scale),
                            new int[]{(int) (169 * scale), (int) (94 * scale)},
                            24 * scale);

                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconG(), (int) (64 * scale), (int) (64 * scale),
                            new int[]{(int) (385 * scale), (int) (25 * scale)});
                } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT) {
                    //日付、時間
                    drawFittedText(canvas, printSettings.getHeader(),
                            R.id.txtRealDateTime,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (310 * scale),
                            (int) (36 * scale),
                            new int[]{(int) (43 * scale), (int) (34 * scale)},
                            1.0F);
                    //ロケーション
                    drawLocationText(canvas, printSettings.getHeader(),
                            R.id.txtSerchPlace,
                            1,
                            R.color.textTemplateDefaultBlack,
                            (int) (310 * scale),
                            (int) (26 * scale),
                            new int[]{(int) (43 * scale), (int) (72 * scale)},
                            1.0F * scale);
                    // A bar 310 by 9 units is drawn through a temporary ImageView at (40, 101). It
                    // separates the date and location lines from the weather row.
                    ImageView barImage = new ImageView(getApplicationContext());
                    barImage.setImageDrawable(AppUtil.getDrawable(getResources(), specificTemplateResource.getIconL()));
                    barImage.setDrawingCacheEnabled(true);
                    barImage.layout(0, 0, (int) (310 * scale), (int) (9 * scale));
                    barImage.buildDrawingCache();
                    canvas.drawBitmap(barImage.getDrawingCache(), (int) (40 * scale), (int) (101 * scale), null);
                    barImage.setDrawingCacheEnabled(false);
                    barImage.destroyDrawingCache();
                    AppUtil.recycleView(barImage);

                    //天気
                    int weatherIconWallet = specificTemplateResource.getIconId(printSettings.iconIndex).intValue();
                    // printSettings.iconIndex selects the weather icon from the resource set's
                    // icon table. The icon is drawn 37 units square at (43, 112).
                    drawDrawableOnCanvas(canvas, weatherIconWallet, (int) (37 * scale), (int) (37 * scale), new int[]{(int) (43 * scale), (int) (112 * scale)});

                    // 温度テキストの高さの半分と幅から縮小率を求める
                    int RTTtemperetureMaxHbase = Math.round(((FontFitTextView) printSettings.getHeader().findViewById(R.id.txtTemp)).getHeight() / 2);
                    // Takes the smaller of two ratios: 170 units over the txtTemp view's width,
                    // and 26 units over half its height. For example, at scale 1 with a 340 by 60
                    // view this is min(0.5, 26/30) = 0.5. The same factor is reused for
                    // txtRealRain so both values match in size.
                    float MaxAdjustMsize = Math.min((170 * scale) / ((FontFitTextView) printSettings.getHeader().findViewById(R.id.txtTemp)).getWidth(), (26 * scale) / RTTtemperetureMaxHbase);
                    drawSpannedTemperatureText(canvas, printSettings.getHeader(),
                            R.id.txtTemp,
                            1,
                            R.color.textTemplateDefaultBlack,
                            MaxAdjustMsize,
                            new int[]{(int) (90 * scale), (int) (107 * scale)},
                            true);

                    // Icon M is drawn at (245, 112), ahead of the rain value at (284, 107) on the
                    // same row as the temperature.
                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconM(), (int) (37 * scale), (int) (37 * scale),
                            new int[]{(int) (245 * scale), (int) (112 * scale)});
                    drawSpannedTemperatureText(canvas, printSettings.getHeader(),
                            R.id.txtRealRain,
                            1,
                            R.color.textTemplateDefaultBlack,
                            MaxAdjustMsize,
                            new int[]{(int) (284 * scale), (int) (107 * scale)},
                            false);

                    //Weather
                    drawDrawableOnCanvas(canvas, specificTemplateResource.getIconK(), (int) (82 * scale), (int) (96 * scale),
                            new int[]{(int) (362 * scale), (int) (34 * scale)});
                }

            }

        }
        // A second gc hint, given after all temporary bitmaps and views have been released.
        System.gc();
    }


}
