/*
 * Shows one thumbnail tile, built from stacked image views inside a frame layout, and fills it
 * asynchronously through a Handler callback. Callers set thumbWidth, thumbHeight, imagePath, the
 * child views and pendingRequestId, then post a message whose arg1 is a request id, arg2 a badge
 * code and obj an optional bitmap. handleMessage drops any message whose id differs from
 * pendingRequestId. For a matching message it loads or substitutes the thumbnail, picks a backdrop
 * through setBackgraundStateDrawable, applyDefaultLayout or setKumiPictureThumbnailImage, sets
 * badges and stops the loading animation. Paths naming one of the three pair templates get a
 * two-photo mount image composed on a canvas.
 */
package com.elsadex.instaxshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ui.DrawableResources;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

/**
 * The view is the callback of its own handler, so results posted to that handler arrive in
 * handleMessage on the handler's looper thread.
 */
public class CustomThumbnailView extends FrameLayout implements Handler.Callback {
    /**
     * サムネイル表示モードの種別.
     */
    public enum ThumbnailMode {
        PHOTO_ALBUM_OR_RE_PRINT,    // フォトアルバムまたは再印刷
        /**
         * Only DEFAULT_TEMPLATE sends a square tile with no EXIF rotation to applyDefaultLayout;
         * PHOTO_ALBUM_OR_RE_PRINT gives it the plain pressed/normal background.
         */
        DEFAULT_TEMPLATE                // デフォルトテンプレート
    }

    /**ログ用TAG */
    private final String logTag = CustomThumbnailView.class.getSimpleName();
    /** ハンドラ */
    public Handler handler;
    /** 待ち受けるリクエストID */
    public int pendingRequestId;
    /** リトライ回数 */
    public int retryCount;
    /** 画像パス */
    public String imagePath;

    // 画像表示用View
    public ImageView borderImage;
    public ImageView thumbnailImage;       // サムネイル表示View
    public ImageView overlayImage;
    public ImageView placeholderImage;
    public TextView statusText;            // 文字列表示用TextView

    // 幅と高さ
    public int thumbWidth;
    /**
     * Both sizes must be set before a message is handled: composeDrawable creates its canvas
     * bitmap from them, and Bitmap.createBitmap rejects a zero size. Whether they are equal also
     * picks the branch in handleMessage.
     */
    public int thumbHeight;

    // 表示モード
    public ThumbnailMode thumbnailMode = ThumbnailMode.PHOTO_ALBUM_OR_RE_PRINT;

    public ImageView badgeImage;
    public ImageView secondBadgeImage;
    /**
     * handleMessage fills this with a pair-template icon and, on non-square tiles, sizes it from
     * the view width.
     */
    public ImageView pairIcon;            // 組写真アイコン表示View
    /**
     * Its background must be an AnimationDrawable or null, because handleMessage casts it when
     * hiding the indicator.
     */
    public ImageView loadingIndicator;    // ローディング表示View
    public boolean pairLayout = false;
    public ImageView checkImage;          // 選択チェック表示View
    public int status;

    /**
     * The handler is created here, so it binds to the looper of the thread that constructs the
     * view.
     */
    public CustomThumbnailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    /**
     * デフォルトテンプレートの組み写真の表示
     *
     * @param imagePath 画像パス
     */
    private void setKumiPictureThumbnailImage(final String imagePath) {

        Bitmap photo1Bitmap;
        Bitmap photo2Bitmap;

        float tmpRatio = 0;
        // Paths are matched by substring against the template type names. For PAIR01 the given
        // file is photo1 and the same path with "No1" replaced by "No2" is photo2; PAIR02 and
        // PAIR03 swap the two. Example: a PAIR01 path containing "No1" loads itself as photo1 and
        // its "No2" sibling as photo2.
        if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())) {
            photo1Bitmap = InstaxUtil.decodeFile(imagePath);
            photo2Bitmap = InstaxUtil.decodeFile(imagePath.replace("No1", "No2"));
            // An angle of -90 selects the first drawing branch of composeDrawable; any other
            // angle, here 90, takes the second.
            tmpRatio = -90;

        } else if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())) {
            photo2Bitmap = InstaxUtil.decodeFile(imagePath);
            photo1Bitmap = InstaxUtil.decodeFile(imagePath.replace("No1", "No2"));
            tmpRatio = -90;

        } else if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString())) {
            photo2Bitmap = InstaxUtil.decodeFile(imagePath);
            photo1Bitmap = InstaxUtil.decodeFile(imagePath.replace("No1", "No2"));
            tmpRatio = 90;

        } else {

            photo1Bitmap = null;
            photo2Bitmap = null;
        }
        // 通常時と押下時の２枚
        StateListDrawable stateListDrawable = new StateListDrawable();
        // photo2Bitmap goes into composeDrawable's first photo slot and photo1Bitmap into the
        // second, so for PAIR01 the No2 image is drawn at the top. Each state composes its own
        // bitmap, so the photos are drawn twice.
        stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, composeDrawable(DrawableResources.mountNormal, photo2Bitmap, photo1Bitmap, tmpRatio));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, composeDrawable(DrawableResources.mountPressed, photo2Bitmap, photo1Bitmap, tmpRatio));

        // 背景画像として設定
        this.setBackgroundDrawable(stateListDrawable);
    }

    /**
     * 台紙と２枚の写真を重ねたDrawableを構成
     *
     * @param drawableID   台紙画像のリソースID
     * @param photo1Bitmap 1枚目のBitmap
     * @param photo2Bitmap 2枚目のBitmap
     * @param rotate       回転角度
     * @return 構成されたDrawable
     */
    private Drawable composeDrawable(final int drawableID, final Bitmap photo1Bitmap, final Bitmap photo2Bitmap, final float rotate) {

        // 描画対象の取得
        final Bitmap bgBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
        // Everything is drawn into a new ARGB bitmap of exactly thumbWidth by thumbHeight, which
        // becomes the returned drawable.
        final Canvas canvas = new Canvas(bgBitmap);

        // 台紙画像の読み込み

        Bitmap bitmapOrg = BitmapFactory.decodeResource(this.getContext().getResources(), drawableID);
        // When isPrinterModelSp3 is true, the mount is stretched to a height of 1.3 times its
        // width whatever its original height. For example, a 100-pixel-wide mount becomes 100 by
        // 130.
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            // 縦を横幅の1.3倍にしたリソースを作成する。
            final Bitmap tmpBitmap = Bitmap.createBitmap((int)bitmapOrg.getWidth() ,
                    (int)(bitmapOrg.getWidth() * 1.3) , Bitmap.Config.ARGB_8888);
            final Canvas tmpCanvas = new Canvas(tmpBitmap);
            tmpCanvas.drawBitmap(bitmapOrg,
                    new Rect(0,0,bitmapOrg.getWidth(),bitmapOrg.getHeight()),
                    new Rect(0,0,bitmapOrg.getWidth() ,
                            (int)(bitmapOrg.getWidth() * 1.3) ), new Paint());
            bitmapOrg = tmpBitmap;
        }

        // 写真枠画像


        Bitmap frameBitmap = BitmapFactory.decodeResource(this.getResources(), DrawableResources.photoFrame);

        // Likewise, the frame overlay is stretched to a square whose side is its own width.
        if (PrinterSettings.isPrinterModelSp3(getContext())) {
            // 正方形のリソースを作成する。
            final Bitmap tmpBitmap2 = Bitmap.createBitmap((int)frameBitmap.getWidth() ,
                    (int)frameBitmap.getWidth() , Bitmap.Config.ARGB_8888);
            final Canvas tmpCanvas2 = new Canvas(tmpBitmap2);
            tmpCanvas2.drawBitmap(frameBitmap,
                    new Rect(0,0,frameBitmap.getWidth(),frameBitmap.getHeight()),
                    new Rect(0,0,frameBitmap.getWidth() ,frameBitmap.getWidth() ), new Paint());
            frameBitmap = tmpBitmap2;
        }

        InstaxUtil.isLargeScreen(this.getResources());
        float photoTopMarPer = 0.96f;
        float photoTopMarPer2 = 0.02f;

        // The mount is drawn rotated by ±90, so its height runs across the tile width and two
        // mounts share the tile height. Two scales are tried and the smaller wins so both mounts
        // fit. Example: tile 200x300, mount 100x130 gives tmpScale1 = 192/130 ≈ 1.477 and
        // tmpScale2 = 144/100 = 1.44, so scale = 1.44.
        float tmpScale1 = (thumbWidth * photoTopMarPer) / (float) bitmapOrg.getHeight();
        float tmpScale2 = ((thumbHeight * photoTopMarPer) / 2F) / (float) bitmapOrg.getWidth();

        // Margins are 2% of each side; for the 200x300 tile, 4 and 6 pixels.
        float photoTopMar = thumbWidth * photoTopMarPer2;
        float photoTopMar2 = thumbHeight * photoTopMarPer2;

        float scale = 1F;
        if (tmpScale1 < tmpScale2) {
            scale = tmpScale1; // 縦に合わせる
        } else {
            scale = tmpScale2; // 横に合わせる
        }

        // These are the scaled mount sizes before rotation. After rotation, height1 is the
        // horizontal extent and width1 the vertical one; in the example, 187.2 and 144.
        float height1 = (bitmapOrg.getHeight() * scale);
        float width1 = (bitmapOrg.getWidth() * scale);

        float photoLeftPer = 0.08f;
        float photoRightPer = 0.09f;

        // デフォルトテンプレートの配置設定
        float photoTopGap = width1 * photoLeftPer;
        float photoBottomGap = width1 * photoRightPer;
        float photoWidth = width1 - photoTopGap * 2F;

        // Photo and frame each get their own scale fitting their width to the photo window, so the
        // frame drawn over the photo has the same on-screen width.
        float photoScaleWidth = photoWidth / (float)photo1Bitmap.getWidth();
        float nophotoScaleHeight = photoWidth / (float)frameBitmap.getWidth();

        // Rotating by -90 about the origin maps the image into negative y, so each translation
        // adds the rotated height (width1 for a mount, the window plus its gap for a photo) back
        // to y. The second mount and photo sit a further width1 lower.
        if (rotate == -90) {
            Matrix matrix = new Matrix();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(scale, scale);
            matrix.postTranslate(photoTopMar, photoTopMar2 + width1);
            canvas.drawBitmap(bitmapOrg,  matrix, null);
            // The matrix must be reset before each draw because post* calls compose onto whatever
            // the matrix already holds.
            matrix.reset();

            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(photoScaleWidth, photoScaleWidth);
            matrix.postTranslate(photoBottomGap + photoTopMar, photoTopMar2 + photoWidth + photoTopGap);
            canvas.drawBitmap(photo1Bitmap,  matrix, null);

            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(nophotoScaleHeight, nophotoScaleHeight);
            matrix.postTranslate(photoBottomGap + photoTopMar, photoTopMar2 + photoWidth + photoTopGap);
            // The frame is drawn after the photo at the same translation, so it lies on top of it.
            canvas.drawBitmap(frameBitmap,  matrix, null);


            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(scale, scale);
            matrix.postTranslate(photoTopMar, photoTopMar2 + width1 * 2F);
            canvas.drawBitmap(bitmapOrg,  matrix, null);
            matrix.reset();

            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(photoScaleWidth, photoScaleWidth);
            matrix.postTranslate(photoBottomGap + photoTopMar, photoTopMar2 + width1 + photoWidth + photoTopGap);
            canvas.drawBitmap(photo2Bitmap,  matrix, null);

            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(nophotoScaleHeight, nophotoScaleHeight);
            matrix.postTranslate(photoBottomGap + photoTopMar, photoTopMar2 + width1 + photoWidth + photoTopGap);
            canvas.drawBitmap(frameBitmap,  matrix, null);


        } else {

            // Rotating by +90 maps the image into negative x, so height1 is added to x to bring
            // the mount back on canvas. The photo's right edge lands at height1 minus
            // photoBottomGap, and the second pair again sits width1 lower.
            Matrix matrix = new Matrix();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(scale, scale);
            matrix.postTranslate(photoTopMar + height1,photoTopMar2);
            canvas.drawBitmap(bitmapOrg,  matrix, null);

            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(photoScaleWidth, photoScaleWidth);
            matrix.postTranslate(height1 - photoBottomGap + photoTopMar, photoTopGap + photoTopMar2);
            canvas.drawBitmap(photo1Bitmap,  matrix, null);

            // プレースホルダをはる
            matrix.reset();
            matrix.postRotate(rotate);
            matrix.postScale(nophotoScaleHeight, nophotoScaleHeight);
            matrix.postTranslate(height1 - photoBottomGap + photoTopMar, photoTopGap + photoTopMar2);
            canvas.drawBitmap(frameBitmap,  matrix, null);

            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(scale, scale);
            matrix.postTranslate(height1 + photoTopMar,width1 + photoTopMar2);
            canvas.drawBitmap(bitmapOrg,  matrix, null);


            matrix.reset();
            //画像を回転する
            matrix.postRotate(rotate);
            //画像をリサイズする
            matrix.postScale(photoScaleWidth, photoScaleWidth);
            matrix.postTranslate(height1 - photoBottomGap + photoTopMar, photoTopGap + photoTopMar2 + width1);
            canvas.drawBitmap(photo2Bitmap,  matrix, null);

            // プレースホルダをはる
            matrix.reset();
            matrix.postRotate(rotate);
            matrix.postScale(nophotoScaleHeight, nophotoScaleHeight);
            matrix.postTranslate(height1 - photoBottomGap + photoTopMar, photoTopGap + photoTopMar2 + width1);
            canvas.drawBitmap(frameBitmap,  matrix, null);

        }

        // Only the mount and frame working bitmaps are recycled here. bgBitmap lives on inside the
        // returned drawable.
        bitmapOrg.recycle();
        frameBitmap.recycle();
        return new BitmapDrawable(bgBitmap);
    }

    /**
     * Handlerの初期化.
     */
    private void initHandler() {
        handler = new Handler(this);
        // Integer.MIN_VALUE serves as the no-request value, so no message matches until a caller
        // assigns a real id.
        pendingRequestId = Integer.MIN_VALUE;
        retryCount = 0;
    }

    /**
     * 再配置処理
     */
    private void applyDefaultLayout(){

        // With isPrinterModelSp3 true, the thumbnail becomes a square of 75% of thumbWidth with a
        // top margin of 10% of thumbHeight, e.g. 150x150 at 30 for a 200x300 tile. Otherwise it
        // takes 80% of each side with an 8% top margin, i.e. 160x240 at 24. Math.floor drops
        // fractional pixels.
        if (PrinterSettings.isPrinterModelSp3(getContext())) {

            ViewGroup.MarginLayoutParams lytParams = (FrameLayout.LayoutParams) new FrameLayout.LayoutParams((int) Math.floor(thumbWidth * 0.75f),(int) Math.floor(thumbWidth * 0.75f), Gravity.CENTER_HORIZONTAL);
            lytParams.setMargins(0, (int) Math.floor(thumbHeight * 0.1f), 0, 0);
            thumbnailImage.setLayoutParams(lytParams);
            thumbnailImage.setBackgroundDrawable(getContext().getResources().getDrawable(DrawableResources.photoFrameSquare));

        }else {

            ViewGroup.MarginLayoutParams lytParams = (FrameLayout.LayoutParams) new FrameLayout.LayoutParams((int) Math.floor(thumbWidth * 0.8f), (int) Math.floor(thumbHeight * 0.8f), Gravity.CENTER_HORIZONTAL);
            lytParams.setMargins(0, (int) Math.floor(thumbHeight * 0.08f), 0, 0);
            thumbnailImage.setLayoutParams(lytParams);
            thumbnailImage.setBackgroundDrawable(getContext().getResources().getDrawable(DrawableResources.photoFrame));
        }
        // タッチ処理
        setBackgraundStateDrawable(true);
    }

    /**
     * タッチ時の背景を設定する.
     * @param isMandatory true の場合は台紙画像、false の場合は標準の背景を使う
     */
    private void setBackgraundStateDrawable(boolean isMandatory) {
        StateListDrawable listDrawable= new StateListDrawable();
        // Each call builds a new state list with a not-pressed and a pressed drawable. The true
        // branch decodes fresh mount bitmaps, using the square versions when isPrinterModelSp3 is
        // true.
        if (isMandatory) {

            Bitmap bitmapOrg1 = BitmapFactory.decodeResource(this.getContext().getResources(),
                    PrinterSettings.isPrinterModelSp3(getContext()) ? DrawableResources.mountSquareNormal : DrawableResources.mountNormal);
            Bitmap bitmapOrg2 = BitmapFactory.decodeResource(this.getContext().getResources(),
                    PrinterSettings.isPrinterModelSp3(getContext()) ? DrawableResources.mountSquarePressed : DrawableResources.mountPressed);

            final Drawable dr1 = new BitmapDrawable(bitmapOrg1);
            final Drawable dr2 = new BitmapDrawable(bitmapOrg2);
            listDrawable.addState(new int[]{-android.R.attr.state_pressed}, dr1);
            listDrawable.addState(new int[]{android.R.attr.state_pressed}, dr2);

        }else{
            listDrawable.addState(new int[]{-android.R.attr.state_pressed}, getContext().getResources().getDrawable(DrawableResources.thumbnailBackgroundNormal));
            listDrawable.addState(new int[]{android.R.attr.state_pressed}, getContext().getResources().getDrawable(DrawableResources.thumbnailBackgroundPressed));
        }
        this.setBackgroundDrawable(listDrawable);
    }

    // Viewのタッチ処理を取り込む
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // サムネイル表示も文字列表示も行っていない場合はクリックとして扱う
        if (thumbnailImage.getVisibility() != View.VISIBLE && statusText.getVisibility() != View.VISIBLE) {
            // While both views are hidden, every event delivered here is consumed, and a release
            // calls performClick.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.performClick();
            }
            // Returning true for ACTION_DOWN is what makes the later ACTION_UP of the same gesture
            // reach this method.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * onTouchEvent calls this on release while both views are hidden.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // arg1 carries the request id and arg2 a two-digit badge code. Messages for any other id
        // are dropped but still reported as handled, since the method returns true.
        final int requestId = msg.arg1;
        final int mode = msg.arg2;
        if (requestId == pendingRequestId) {
            // A thumbnail view set to GONE is revealed for every matching message, even when
            // loading then fails.
            if (thumbnailImage.getVisibility() == View.GONE) {
                thumbnailImage.setVisibility(View.VISIBLE);
            }
            Bitmap thumbnailBitmap = (Bitmap)msg.obj;
            boolean pairResource = false;
            // A null bitmap means none was supplied. Pair-template paths show an icon instead of a
            // photo; other paths are decoded here, sampled to the tile size.
            if (thumbnailBitmap == null) {
                // サムネイルが渡されなかった場合
                int pairIconRes = Integer.MIN_VALUE;
                if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())) {
                    pairIconRes = DrawableResources.pairTemplateIcon01;
                    pairResource = true;
                } else if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())) {
                    pairIconRes = DrawableResources.pairTemplateIcon02;
                    pairResource = true;
                } else if (imagePath.contains(Component.TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString())) {
                    pairIconRes = DrawableResources.pairTemplateIcon03;
                    pairResource = true;
                } else {
                    // 組写真でない場合はファイルからサムネイルを作成
                    thumbnailBitmap = InstaxUtil.loadSampledBitmap(imagePath, thumbWidth, thumbHeight, false);
                }
                if (pairIconRes != Integer.MIN_VALUE) {

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = 1;
                    // inSampleSize 1 decodes the icon at full resolution.
                    pairIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), pairIconRes, opt));
                }
            }

            int exifRotate = InstaxUtil.getExifRotation(imagePath);

            // Only a plain path that yields no bitmap counts as a failure. Pair templates continue
            // with a null bitmap because their picture comes from the composed background.
            if (thumbnailBitmap == null && !pairResource) {
                InstaxUtil.logDebug(logTag, "サムネイルの作成に失敗しました。");
                thumbnailImage.setImageBitmap(null);

            } else {
                // The branch order is EXIF rotation first, then non-square tiles, then square
                // tiles by thumbnailMode. For example, a 200x300 tile with no rotation and a
                // PAIR02 path gets the composed pair mount, while the same tile with a plain path
                // gets applyDefaultLayout.
                Bitmap tmpBitmap = thumbnailBitmap;
                // EXIFで回転有りの場合

                if (exifRotate != 0) {
                    // リサイズ後角度補正
                    tmpBitmap = InstaxUtil.resizeBitmap(thumbWidth, thumbHeight, exifRotate, thumbnailBitmap);
                    // A rotated image is resized and rotated by InstaxUtil and shown over the
                    // plain background instead of a mount.
                    setBackgraundStateDrawable(false);

                    //Exif情報がない場合デフォルトにあわせる
                }else if(thumbHeight != thumbWidth){
                    if(pairResource){

                        // The icon is sized from the view's laid-out width: a quarter of it wide
                        // and 1.29 times that tall, pinned top-right. For a width of 200 that is
                        // 50x64. The view must already be measured for this to give a non-zero
                        // size.
                        setKumiPictureThumbnailImage(imagePath);
                        // 組写真アイコンの配置
                        ViewGroup.MarginLayoutParams lytParams = (FrameLayout.LayoutParams) new FrameLayout.LayoutParams((int) Math.floor(getWidth() * 0.25), (int) Math.floor(getWidth() * 0.25 * 1.29), Gravity.RIGHT | Gravity.TOP);
                        if(PrinterSettings.isPrinterModelSp3(getContext())) {
                            // The right margin is 10% of the width here and 1% otherwise, i.e. 20
                            // or 2 pixels for a width of 200.
                            lytParams.setMargins(0, 0, (int) (getWidth() * 0.1), 0);
                        }else {
                            lytParams.setMargins(0, 0, (int) (getWidth() * 0.01), 0);
                        }
                        pairIcon.setLayoutParams(lytParams);
                        pairIcon.setVisibility(View.VISIBLE);

                    }else {

                        applyDefaultLayout();
                    }

                }else if(thumbnailMode == ThumbnailMode.PHOTO_ALBUM_OR_RE_PRINT) {

                    setBackgraundStateDrawable(false);
                }else if(thumbnailMode == ThumbnailMode.DEFAULT_TEMPLATE){
                    applyDefaultLayout();
                }

                // 続いてImageViewに当てはめる
                thumbnailImage.setImageBitmap(tmpBitmap);

                // 各バッジ表示処理
                if (mode % 10 == 1) {
                    // A ones digit of 1 in arg2 shows the first badge, and arg2 from 10 to 19
                    // hides the second. For example, 11 does both, 10 only hides the second and 1
                    // only shows the first. Neither branch hides the first badge or shows the
                    // second.
                    badgeImage.setVisibility(View.VISIBLE);
                }
                if (mode / 10 == 1) {
                    secondBadgeImage.setVisibility(View.GONE);
                }
            }
            // ローディング表示を終了
            if (loadingIndicator.getVisibility() == View.VISIBLE) {
                // The indicator is only touched while visible; its animation, if any, is stopped
                // so it does not keep running hidden.
                loadingIndicator.setVisibility(View.GONE);
                final AnimationDrawable backgroundDrawable = (AnimationDrawable)loadingIndicator.getBackground();
                if (backgroundDrawable != null) {
                    backgroundDrawable.stop();
                }
            }
        }
        return true;
    }
}
