package com.elsadex.instaxshare.preview;

import Component.FontFitTextView;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.Template;

import app.ui.BaseActivity;
import app.ColorResources;
import app.DrawableResources;
import app.LayoutResources;
import app.model.PrintSettings;
import app.ResourceIds;
import app.ui.StringResources;
import app.ui.StyleResources;
import app.editor.EditState;
import app.editor.InstaxUtil;
import model.TemplateInfo;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ScalableView;
import java.lang.ref.WeakReference;

/**
 * プレビュー画面の画面アクティビティ
 *
 */

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    //印刷モード
    private int printMode;
    private String appNameKey;              //表示名キー

    private String imagePath;

    private String lastDeviceName;
    private TemplateInfo[] bunkatsuTemplateInfo;

    private EditState appController;
    private PrintSettings printSettings;
    private int rangeStart;

    private SharedPreferences preferences;

    private int screenWidth;

    private boolean animating = false;
    private boolean hideControls = false;    // 一部のボタンを非表示にするフラグ

    private ImageView previewImage;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView centerImage;
    private ImageView groupImage;
    private RelativeLayout filmFrame;
    private RelativeLayout frameLayout;
    private RelativeLayout bottomBar;
    private RelativeLayout mainLayout;
    private TextView titleView;

    ImageButton leftArrowButton;      //←
    ImageButton rightArrowButton;     //→

    ImageButton firstOptionButton;
    private ImageButton backButton;           //戻る
    private ImageButton shareButton;

    private LinearLayout adjustPanel;              //アジャストボタン行
    private LinearLayout buttonRow;
    private LinearLayout footerLayout;

    //サムネイル
    private HorizontalScrollView thumbnailScroll;
    private LinearLayout.LayoutParams contentParams;

    private RelativeLayout previewLayout;
    private RelativeLayout containerLayout;

    private FontFitWithWidthTextView titleText;              //ヘッダタイトル
    private FontFitWithWidthTextView subtitleText;
    private FontFitWithWidthTextView titleText2;

    private ImageButton backButton2;
    private ImageButton menuButton;
    private ImageButton closeButton;          //閉じる

    private CustomProgress progress;
    private TextView counterText;
    private TextView statusText;

    private TextView cancelLabel;
    private Button printButton;
    private Button nextButton;
    private TextView completeHintTextView;
    private Button cancelButton;
    private View overlayView;

    private ScalableView scalableView;
    private boolean editingEnabled;

    private LayoutEditPanel editPanel;

    private RelativeLayout buttonLayout;

    private Handler handler;

    private LinearLayout bottomLayout;

    //プレビュー画像のサイズ関連
    private int bitmapWidth;         //プレビュー画像横サイズ
    private int bitmapHeight;        //プレビュー画像縦サイズ

    private int editId;
    private float paddingX;        //プレビュー画像横原点
    private float paddingY;            //プレビュー画像縦原点

    private int frameWidth;
    private int frameHeight;
    private float cellSize;

    private boolean hasPendingChange = false;

    private ImageView bannerImage;

    private int imageCount = 0;

    boolean bunkatsuPending = false;

    private RelativeLayout filmLayout;
    private FontFitWithWidthTextView captionView;

    private String affiliateId = null;

    private MaskImageView maskImage = null;
    private MaskImageViewWithAttentionmark attentionMaskImage = null;

    private boolean initialEmptyFlag = false;

    private FrameLayout overlayLayout = null;
    private boolean isOverlayVisible = false;

    //メインレイアウト初期化
    private void initViews(float density) {
        mainLayout = (RelativeLayout) findViewById(ResourceIds.mainLayout);

        rightImage = (ImageView) findViewById(ResourceIds.rightImage);

        titleView = (TextView)findViewById(ResourceIds.titleView);
        leftImage = (ImageView) findViewById(ResourceIds.leftImage);
        previewImage = (ImageView) findViewById(ResourceIds.previewImage);

        titleText  = (FontFitWithWidthTextView) findViewById(ResourceIds.titleText);   //ヘッダタイトル
        titleText.captureTextSize();
        titleText.setDispStrings(new String[]{this.getResources().getString(StringResources.previewTitle), null});
        subtitleText  = (FontFitWithWidthTextView) findViewById(ResourceIds.subtitleText);
        menuButton = (ImageButton) findViewById(ResourceIds.menuButton);

        editPanel = (LayoutEditPanel) findViewById(ResourceIds.editPanel);

        filmFrame = (RelativeLayout) findViewById(ResourceIds.filmFrame);
        frameLayout = (RelativeLayout)findViewById(ResourceIds.frameLayout);

        containerLayout = (RelativeLayout)findViewById(ResourceIds.containerLayout);
        footerLayout = (LinearLayout)findViewById(ResourceIds.footerLayout);

        previewLayout = (RelativeLayout)findViewById(ResourceIds.previewLayout);
        previewLayout.setContentDescription("OuterFrame");
        shareButton = (ImageButton)findViewById(ResourceIds.shareButton);
        backButton2 = (ImageButton)findViewById(ResourceIds.backButton2);

        titleText2 = (FontFitWithWidthTextView)findViewById(ResourceIds.titleText2);
        adjustPanel = (LinearLayout)findViewById(ResourceIds.adjustPanel);

        firstOptionButton = (ImageButton) findViewById(ResourceIds.firstOptionButton);
        leftArrowButton = (ImageButton) findViewById(ResourceIds.leftArrowButton);
        rightArrowButton = (ImageButton) findViewById(ResourceIds.rightArrowButton);

        backButton = (ImageButton) findViewById(ResourceIds.backButton);
        closeButton = (ImageButton) findViewById(ResourceIds.closeButton);

        bottomBar = (RelativeLayout) findViewById(ResourceIds.bottomBar);
        statusText = (TextView)findViewById(ResourceIds.statusText);
        completeHintTextView = (TextView)findViewById(ResourceIds.completeHintText);
        printButton = (Button)findViewById(ResourceIds.printButton);

        nextButton = (Button)findViewById(ResourceIds.nextButton);

        overlayView = findViewById(ResourceIds.overlayView);

        layoutHeaderButton(density);
        initLogoView();
        setupReprintButton(density);
        resizePreview(density);

        adjustPreviewScale(density);

        editPanel.initialize(this.handler, this, rangeStart, screenWidth, this.printMode, appController);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        scalableView = (ScalableView)inflater.inflate( LayoutResources.scalableView, null );

        scalableView.setEditPanel(editPanel);

        scalableView.setTag(Integer.valueOf(0));

        //オーバーレイ表示用に元画像よりパディング分位置ずらして大きくとる
        contentParams = new LinearLayout.LayoutParams(screenWidth, editId);
        // Negative margins pull the content up and left by the padding, so it lines up with
        // scalableLayout, which is pushed down and right by the same padding at 248. The cast
        // binds before the negation: paddingX 12.7 gives a margin of -12.
        contentParams.setMargins((int)paddingX * -1, (int)paddingY * -1, 0, 0);

        // The content starts hidden while centerImage runs the loading animation in the middle of
        // the frame.
        scalableView.setVisibility(View.INVISIBLE);

        overlayLayout = new FrameLayout(this);
        // The overlay is the bitmap plus padding on every side. For a 600×800 bitmap with 20/30
        // padding, this gives floor(640)×floor(860). The matching negative margins center it over
        // the bitmap area.
        LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams((int) Math.floor(this.bitmapWidth + 2 * paddingX), (int) Math.floor(this.bitmapHeight + 2 * paddingY));
        overlayParams.setMargins((int)paddingX * -1, (int)paddingY * -1, 0, 0);
        overlayLayout.setLayoutParams(overlayParams);
        // No params are given here, so FrameLayout's default MATCH_PARENT params make scalableView
        // fill the overlay. The root params were dropped by inflating with a null parent.
        overlayLayout.addView(scalableView);

        LinearLayout scalableLayout = new LinearLayout(this.getApplicationContext());
        RelativeLayout.LayoutParams scalableParams = new RelativeLayout.LayoutParams(this.bitmapWidth, this.bitmapHeight);
        scalableParams.setMargins((int)paddingX, (int)paddingY, 0, 0);

        // This clips to the bitmap-sized box, so the overlay's padding band is cut off and only
        // the bitmap area shows inside filmFrame.
        scalableLayout.setClipChildren(true);
        scalableLayout.addView(this.overlayLayout);
        scalableLayout.setLayoutParams(scalableParams);
        filmFrame.addView(scalableLayout);

        InstaxUtil.isSnsScreen(printMode);

        centerImage = new ImageView(this.getApplicationContext());

        RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerImage.setLayoutParams(loadParams);
        centerImage.setScaleType(ImageView.ScaleType.CENTER);
        InstaxUtil.startProgressAnimation(centerImage);

        filmFrame.addView(centerImage);
        centerImage.setVisibility(View.VISIBLE);

        titleText2.captureTextSize();
        titleText2.setDispStrings(new String[]{appNameKey, null});

        // On tablets the share icon is drawn unscaled; elsewhere it is shrunk to fit.
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            shareButton.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            shareButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        FontFitWithWidthTextView adjustText = (FontFitWithWidthTextView)findViewById(ResourceIds.adjustText);
        adjustText.captureTextSize();
        adjustText.setDispStrings(new String[]{this.getResources().getString(StringResources.adjustLabel), null});

        FontFitWithWidthTextView userAdjustText = (FontFitWithWidthTextView)findViewById(ResourceIds.userAdjustText);
        userAdjustText.captureTextSize();
        userAdjustText.setDispStrings(new String[]{this.getResources().getString(StringResources.userAdjustLabel), null});


        // bottomBar, adjustPanel and cancelLabel all get 11.5% of rangeStart and align to the
        // parent bottom, so they share one strip. rangeStart 1920 gives 220 px.
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.115 * rangeStart));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomParams);

        RelativeLayout.LayoutParams adjustParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(rangeStart * 0.115));
        adjustParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // With splitting disabled, every pointer goes to the child touched first, so two adjust
        // buttons cannot be pressed at once.
        adjustPanel.setMotionEventSplittingEnabled(false);
        adjustPanel.setLayoutParams(adjustParams);

        buttonLayout = (RelativeLayout)findViewById(ResourceIds.buttonLayout);
        bottomLayout = (LinearLayout)findViewById(ResourceIds.bottomLayout);
        bannerImage = (ImageView)findViewById(ResourceIds.bannerImage);

        buttonRow = (LinearLayout)findViewById(ResourceIds.buttonRow);
        progress = (CustomProgress)findViewById(ResourceIds.progress);

        counterText = (TextView)findViewById(ResourceIds.counterText);
        cancelLabel = (Button) findViewById(ResourceIds.cancelLabel);

        //Cancel button Layout
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(rangeStart * 0.115));
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cancelLabel.setLayoutParams(cancelParams);

        // Scale is the smaller of two fits, each for a frame 1.25 times the frame size. Example:
        // editId 1000, frameWidth 400 gives 2.0; screenWidth 1080, cellSize 80, frameHeight 500
        // gives 1.6. The result is 1.6.
        float scale = Math.min(this.editId/ (1.25f * this.frameWidth), (float) (this.screenWidth - this.cellSize)/ (1.25f * this.frameHeight));
        // The button row is 1.15 times the scaled frame height. With the numbers above, floor(500
        // × 1.15 × 1.6) = 920 px.
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams((int)Math.floor( this.frameHeight * 1.15f * scale), RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ABOVE, ResourceIds.cancelLabel);
        btnLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        btnLayoutParams.setMargins(0, (int)(8 * density),0,0);
        buttonRow.setLayoutParams(btnLayoutParams);

        setupHelpPanel(density);

        if(this.imageCount == 1){
            int cameraValue = InstaxUtil.ScreenId.CAMERA.value;
        }

        // hideControls の場合は編集ボタンを表示しない。
        if (this.hideControls) {
        	// INVISIBLE keeps the areas' space, so the surrounding layout does not shift.
        	this.findViewById(ResourceIds.editButtonArea).setVisibility(View.INVISIBLE);
        	this.findViewById(ResourceIds.templateButtonArea).setVisibility(View.INVISIBLE);
        }
        else {
        	// The edit area is shown for every mode but REPRINT. The template area is shown only
        	// when the mode is neither REPRINT nor RTT. Areas not set here keep their layout
        	// visibility.
        	if(printMode != InstaxUtil.ScreenId.REPRINT.value){
				this.findViewById(ResourceIds.editButtonArea).setVisibility(View.VISIBLE);
				if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != InstaxUtil.ScreenId.REPRINT.value) {
					this.findViewById(ResourceIds.templateButtonArea).setVisibility(View.VISIBLE);
				}
			}
        }
    }

    /**
     * テンプレートの文字項目を、拡大率に合わせてキャンバス上に描画する
     * @param canvas 描画先のキャンバス
     * @param item 描画領域・文字色・種別を持つテンプレートの文字項目
     * @param source 描画する文字と書式を持つTextView
     * @param scale 描画領域の拡大率
     */
    private void drawTemplateText(Canvas canvas, Template.TextItem item, FontFitTextView source, float scale) {
        Rect area = item.rect;
        // Template coordinates are scaled and truncated. left 101 at scale 2.5 gives 252.
        Rect rect = new Rect((int) (area.left * scale), (int) (area.top * scale), (int) (area.right * scale),
                (int) (area.bottom * scale));
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        textView.setTypeface(source.getTypeface());
        textView.setText(source.getText().toString());
        textView.setMaxLines(1);
        textView.setLines(1);
        textView.setTextColor(item.textColor);
        textView.setIncludeFontPadding(false);
        if (item.editType.equals(Template.EditType.TEMPLATE_EDIT_CALENDAR)) {
            textView.applyCalendarStyle();
        }
        // The smaller ratio keeps the source's aspect while fitting both the height and the width
        // of the scaled rect. The source must already be laid out: a zero width or height makes
        // the float division infinite.
        float scaleRatio = Math.min((float) (rect.bottom - rect.top) / source.getHeight(),
                (float) (rect.right - rect.left) / source.getWidth());
        // The size comes from the source's print text size, not its on-screen size, times the fit
        // ratio.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getPrintTextSize() * scaleRatio);
        textView.setGravity(source.getGravity());
        textView.setDrawingCacheEnabled(true);
        // The new view is never attached, so it is laid out by hand to give the drawing cache a
        // size. That size is the source box scaled, which can be smaller than rect in one
        // dimension; the source's gravity places the text inside it.
        textView.layout(0, 0, (int) Math.floor(source.getWidth() * scaleRatio), (int) Math.floor(source.getHeight() * scaleRatio));
        textView.buildDrawingCache();
        canvas.drawBitmap(textView.getDrawingCache(), rect.left, rect.top, null);
        // The cache bitmap is released right after drawing so each call does not keep one alive.
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }

    /**
     * テンプレートグループ選択帯を設定する
     */
    private void setupHelpPanel(float density){
        //プレビュー画像下部
        LinearLayout previewBay = (LinearLayout)findViewById(ResourceIds.previewBay);
        // The bay is 18.7% of rangeStart tall and sits directly above the adjust row.
        RelativeLayout.LayoutParams bayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.187 * rangeStart));
        bayParams.addRule(RelativeLayout.ABOVE, ResourceIds.adjustPanel);
        previewBay.setLayoutParams(bayParams);

        filmLayout = (RelativeLayout) findViewById(ResourceIds.filmLayout);
        // -1 is MATCH_PARENT; the width is 26% of screenWidth.
        LinearLayout.LayoutParams stripeParams = new LinearLayout.LayoutParams((int)(screenWidth * 0.26), -1);

        filmLayout.setLayoutParams(stripeParams);

        //フィルムのアイテム幅を割り出す
        int itemWidth = (int)Math.floor(this.getResources().getDisplayMetrics().widthPixels / 4.8);

        LinearLayout filmItem = (LinearLayout)filmLayout.findViewById(ResourceIds.filmItem);

        RelativeLayout.LayoutParams filmItemParams = new RelativeLayout.LayoutParams((int)(screenWidth * 0.26), -1);
        filmItemParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        filmItem.setLayoutParams(filmItemParams);

        FontFitWithWidthTextView filmTitle = new FontFitWithWidthTextView(getApplicationContext());
        filmTitle.setDispStrings(new String[]{this.getResources().getString(StringResources.filmTitle), null});
        filmTitle.setTextAppearance(this.getApplicationContext(), StyleResources.filmTextStyle);
        filmTitle.setMaxLines(1);
        filmTitle.setIncludeFontPadding(false);
        filmTitle.setGravity(Gravity.CENTER_VERTICAL);
        filmTitle.captureTextSize();
        filmTitle.setTextColor(this.getResources().getColor(ColorResources.filmTextColor));

        // The label is 20 dp narrower than a film item and 20 dp tall. At density 3 and itemWidth
        // 225, that is 165×60.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                itemWidth - (int)Math.floor( 20 * density) ,
                (int)Math.floor(20 * density)
        );

        filmItem.addView(filmTitle, labelParams);

        captionView = new FontFitWithWidthTextView(getApplicationContext());
        captionView.setGravity(Gravity.CENTER_HORIZONTAL);
        captionView.setMaxLines(1);
        captionView.setDispStrings(new String[]{this.getResources().getString(StringResources.filmCaption), null});
        captionView.setTextAppearance(this.getApplicationContext(), StyleResources.filmTextStyle);
        captionView.captureTextSize();
        captionView.setTextColor(this.getResources().getColor(ColorResources.filmTextColor));

        RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(itemWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        captionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Left and top margins are raw pixels; the bottom margin is 4 dp.
        captionParams.setMargins(4, 4, 0, (int)Math.floor( 4 * density));

        filmLayout.addView(captionView, captionParams);

        groupImage = new ImageView(getApplicationContext());
        groupImage.setImageResource(DrawableResources.templateGroupIcon);
        groupImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        groupImage.setLayoutParams(stripeParams);
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            // Tablets pad the icon 13 px at the bottom; phones pad the top by 6% of screenWidth.
            groupImage.setPadding(0,0,0,13);
        } else {
            groupImage.setPadding(0, (int)(screenWidth * 0.06),0,0);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read into options; no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), DrawableResources.templateGroupIcon, options);

        RelativeLayout.LayoutParams groupParams;
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            //グループイメージ画像の幅
            groupParams = new RelativeLayout.LayoutParams( (int)Math.floor(options.outWidth * density * 1.5), RelativeLayout.LayoutParams.MATCH_PARENT);
            groupParams.setMargins(0, (int)Math.floor((int)Math.floor( 16 * density)), 0, 0);
        }
        else {
            //グループイメージ画像の幅
            groupParams = new RelativeLayout.LayoutParams( (int)(screenWidth * 0.18), (int)( rangeStart * 0.14));
        }
        groupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        filmLayout.addView(groupImage, groupParams);

        thumbnailScroll = (HorizontalScrollView) findViewById(ResourceIds.thumbnailScroll);
        // This is a minimum only; content can make the scroll taller than 17% of rangeStart.
        thumbnailScroll.setMinimumHeight((int)(rangeStart * 0.17));


        //キャンセルボタン
        cancelButton = (Button) findViewById(ResourceIds.cancelButton);
        // The cancel button is one film item wide.
        RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        cancelButton.setLayoutParams(cancelButtonParams);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener acts only on ACTION_UP, whatever the finger's position then.
                // Returning true for every event consumes the whole gesture.
                if(event.getAction() == MotionEvent.ACTION_UP){                 //キャンセルボタン動作時の処理
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(400);
							anim.setAnimationListener(new LayoutAnimationListener(PreviewActivity.getPreviewContainer(PreviewActivity.this)));
					PreviewActivity.getPreviewContainer(PreviewActivity.this).startAnimation(anim);

                    AlphaAnimation anim3 = new AlphaAnimation(1.0f, 0.0f);
                    anim3.setDuration(400);
							anim3.setAnimationListener(new LayoutAnimationListener(PreviewActivity.getThumbnailScroll(PreviewActivity.this)));

                    PreviewActivity.getThumbnailScroll(PreviewActivity.this).startAnimation(anim);

                    AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
                    anim2.setDuration(400);
					// commit() writes synchronously, so the NONE group is stored before the 400 ms
					// fade ends.
					SharedPreferences.Editor editor = PreviewActivity.getPreferences(PreviewActivity.this).edit();
					editor.putInt( PreviewActivity.getTemplateGroupKey(PreviewActivity.this), Template.TemplateGroup.TEMPLATE_GROUP_NONE.getValue() );
                    editor.commit();
                }
                return true;
            }
        });
    }

    /**
     * フェードアウト終了時にテンプレートグループ選択帯を閉じるリスナー
     */

    private class LayoutAnimationListener implements Animation.AnimationListener{
        WeakReference layoutRef;

        /**
         * コンストラクタ
         * @param view フェードアウトするView（RelativeLayoutのときのみ保持する）
         */
        public LayoutAnimationListener(View view){
            // Only a RelativeLayout is kept. For any other view the end callback does nothing.
            if(view instanceof RelativeLayout){
                this.layoutRef = new WeakReference((RelativeLayout)view);
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Only whether a reference was stored is checked. The views acted on are fetched again
            // from the activity, and the weak reference does not keep the view alive.
            if(this.layoutRef!=null){
								float density = PreviewActivity.this.getResources().getDisplayMetrics().density;
								PreviewActivity.applyScrollOffset(PreviewActivity.this, density);
								PreviewActivity.getThumbnailScroll(PreviewActivity.this).setVisibility(View.VISIBLE);
                // GONE also frees the container's space in the layout, unlike INVISIBLE.
                PreviewActivity.getPreviewContainer(PreviewActivity.this).setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * FrameLayout内のテキストをキャンバス上に描画する
     * @param canvas 描画先のキャンバス
     * @param text    テキストViewを含むFrameLayout
     * @param textId 描画するテキストViewのID
     * @param maxLines 最大行
     * @param textColor 文字色のリソース
     * @param destWidth 描画幅
     * @param destHeight 描画高さ
     * @param margin 描画位置（左、上）
     * @param adjust 固定文字サイズ（1.0のときは拡大率から算出）
     */
    private void drawTextLayer(
            Canvas canvas,
            FrameLayout text,
            int textId,
            int maxLines,
            int textColor,
            int destWidth,
            int destHeight,
            int[] margin,
            float adjust )
    {
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        textView.setTypeface(((FontFitTextView)text.findViewById(textId)).getTypeface());

        textView.setText(((FontFitTextView)text.findViewById(textId)).getText().toString());
        textView.setMaxLines(maxLines);
        textView.setTextColor(InstaxUtil.getColorCompat(this.getResources(), textColor));
        textView.setIncludeFontPadding(false);
        textView.setPadding(4,4,4,4);
        float scaleRatio = Math.min(
                (float)destHeight/((FontFitTextView)text.findViewById(textId)).getHeight(),
                (float)destWidth/((FontFitTextView)text.findViewById(textId)).getWidth()
        );

        // 1.0 is the marker for "derive the size from the fit ratio". It is an exact float
        // compare, so any other value, even 1.0001, is used as a fixed size.
        if (adjust != 1.0f) {
            textView.setFixdTextSize(adjust);
        } else {
            textView.setFixdTextSize(((FontFitTextView)text.findViewById(textId)).getTextSize() * scaleRatio);
        }
        textView.setDrawingCacheEnabled(true);

        final int padding = 24;
        // The width is the full destWidth, but the height is the scaled source height plus 24 px.
        // A 40 px source at ratio 2 gives 80 + 24 = 104.
        textView.layout(0, 0, destWidth, (int)Math.floor(((FontFitTextView)text.findViewById(textId)).getHeight()*scaleRatio+padding));

        textView.buildDrawingCache();

        // margin must hold at least two entries: left, then top.
        canvas.drawBitmap(textView.getDrawingCache(), margin[0], margin[1], null);
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }


	// Package-level setter for the private editingEnabled flag.
	static void setEditingEnabled(PreviewActivity activity, boolean b) {
    	activity.editingEnabled = b;
	}

	// Sets hasPendingChange.
	static void setPrintPending(PreviewActivity activity, boolean b) {
    	activity.hasPendingChange = b;
	}

    /**
     * マスクイメージの表示状態を切り替える
     * @param visibility
     */
    private void setMaskVisibility(int visibility) {
        // This does nothing while no mask exists, and it skips the call when the state already
        // matches.
        if (maskImage != null && maskImage.getVisibility() != visibility) {
            maskImage.setVisibility(visibility);
        }
    }

    /**
     * アテンションマスクの表示状態を切り替える
     * @param visibility
     */
    private void setAttentionVisibility(int visibility) {
        // This does nothing while no attention mask exists, and it skips the call when the state
        // already matches.
        if (attentionMaskImage != null && attentionMaskImage.getVisibility() != visibility) {
            attentionMaskImage.setVisibility(visibility);
        }
    }
	private class PreviewAnimationListener implements Animation.AnimationListener{
		Template.TemplateGroupInfo item;
		float scale;

		public PreviewAnimationListener(Template.TemplateGroupInfo item, float scale){
			this.item = item;
			this.scale = scale;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// The zoom is applied before the scroll is shown and the photo is selected for the
			// same group value.
			PreviewActivity.applyZoom(PreviewActivity.this, scale, item.group.getValue());
			PreviewActivity.getThumbnailScroll(PreviewActivity.this).setVisibility(View.VISIBLE);
			PreviewActivity.selectPhoto(PreviewActivity.this, item.group.getValue());
			PreviewActivity.getPreviewContainer(PreviewActivity.this).findViewById(ResourceIds.filmItem).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// filmItem is hidden for the length of the animation and shown again at its end.
			PreviewActivity.getPreviewContainer(PreviewActivity.this).findViewById(ResourceIds.filmItem).setVisibility(View.INVISIBLE);
		}
	}
}
