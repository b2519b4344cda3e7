package com.elsadex.instaxshare.preview;
import Component.FontFitTextView;
import Component.FontFitWithWidthTextView;
import Component.TemplateGroups.TemplateGroupInfo;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import app.ui.BaseActivity;
import app.ui.ResourceIdsE;
import app.editor.InstaxUtil;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {
    private ImageView groupImage;
    private TemplateGroupInfo[] groupButtonInfos;
    private FontFitWithWidthTextView captionView;
    private int selectedIndex = -1;
    private RelativeLayout filmLayout;
    private HorizontalScrollView thumbnailScroll;
    private String lastDeviceName;
    private SharedPreferences preferences;

    private boolean isFinished = false;
    private boolean isBusy = false;

    private int selectedPosition = -1;
    private int photoCount = 0;

    private AspectRatio aspectRatio;

    public enum AspectRatio {
        FILM_3_4(0),
        FILM_1_1(1);

        private final int code;

        AspectRatio(int code) {
            this.code = code;
        }
    }

    static void setAspectRatio(PreviewActivity activity, AspectRatio ratio) {
        activity.aspectRatio = ratio;
    }

    private ArrayList templateItems = new ArrayList();

    private class PreviewAnimationListener implements Animation.AnimationListener {
        float scale;
        TemplateGroupInfo item;

        public PreviewAnimationListener(TemplateGroupInfo it, float s) {
            item = it;
            scale = s;
        }

        public void onAnimationEnd(Animation animation) {


            applyZoom(PreviewActivity.this, scale, item.group.getCode());
            getThumbnailScroll(
                    PreviewActivity.this
            ).setVisibility(View.VISIBLE);
            selectPhoto(
                    PreviewActivity.this,
                    item.group.getCode());
            getPreviewContainer(PreviewActivity.this)
                    .findViewById(ResourceIdsE.previewOverlay)

                    .setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * The overlay stays hidden for the whole slide and is shown again in onAnimationEnd.
         */
        public void onAnimationStart(Animation animation) {

            getPreviewContainer(
                    PreviewActivity.this

            ).findViewById(ResourceIdsE.previewOverlay).setVisibility(View.INVISIBLE);

        }
    }

    private void drawScaledText(Canvas canvas, FrameLayout parentView, int resId, int lines, int colorResId, float scale, int[] pos, boolean invert) {
        FontFitTextView tmp = new FontFitTextView(this.getApplicationContext());

        tmp.setTypeface(((FontFitTextView) parentView.findViewById(resId)).getTypeface());
        tmp.setMaxLines(lines);
        tmp.setTextColor(InstaxUtil.getColorCompat(getResources(), colorResId));
        tmp.setIncludeFontPadding(false);
        if (invert) {
            tmp.setText(buildTemperatureSpan(
                    ((FontFitTextView) parentView.findViewById(resId)).getText().toString(),
                    (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale),
                    ((int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale)) - Math.round(((int) Math.floor((double) (((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale))) / 3),
                    1));
        } else {
            tmp.setText(buildCountSpan(
                    ((FontFitTextView) parentView.findViewById(resId)).getText().toString(),
                    (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale),
                    ((int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale)) - Math.round(((int) Math.floor((double) (((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale))) / 3),
                    1));
        }

        tmp.setDrawingCacheEnabled(true);
        // The view is never attached, so it is laid out by hand at the scaled size of the
        // on-screen view; without this the cache would have no size.
        tmp.layout(
                0,
                0,
                (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getWidth() * scale),
                (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getHeight() * scale));
        tmp.buildDrawingCache();

        // The cache bitmap must be drawn before caching is switched off and destroyed below.
        canvas.drawBitmap(tmp.getDrawingCache(), pos[0], pos[1], null);

        tmp.setDrawingCacheEnabled(false);
        tmp.destroyDrawingCache();
    }

    private void selectItem2(int i) {
        // i must be a valid index into groupButtonInfos.
        TemplateGroupInfo item = this.groupButtonInfos[i];
        this.filmLayout.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(this.lastDeviceName, item.group.getCode());
        // commit writes synchronously, so the group code is stored before the animation starts.
        editor.commit();
        this.photoCount = item.group.getCode();

        ViewGroup linearLayout = (LinearLayout) findViewById(ResourceIdsE.groupButtonRows);
        int[] loc = new int[]{0, 0};

        // Find the on-screen position of the button whose tag matches the selected index
        for (int i1 = 0; i1 < linearLayout.getChildCount(); ++i1) {
            if (linearLayout.getChildAt(i1) instanceof LinearLayout) {
                ViewGroup ll = (LinearLayout) linearLayout.getChildAt(i1);
                for (int i2 = 0; i2 < ll.getChildCount(); ++i2) {
                    // Every ImageButton in these rows needs a tag whose text parses as an integer,
                    // or Integer.valueOf throws.
                    if ((ll.getChildAt(i2) instanceof ImageButton) && Integer.valueOf(ll.getChildAt(i2).getTag().toString()).intValue() == i) {
                        ll.getChildAt(i2).getLocationOnScreen(loc);
                        // This break leaves only the inner loop, so later rows are still scanned
                        // and the last matching button sets loc. With no match, loc stays {0, 0}
                        // and the film does not slide.
                        break;
                    }
                }
            }
        }

        this.groupImage.setImageResource(item.start);
        this.captionView.setDispStrings(new String[]{this.getResources().getString(item.count), null});
        this.captionView.bringToFront();
        // Relative to the view itself, so the 1.4x to 1.0x shrink is centred. Both animations last
        // 500 ms and end together.
        Animation caption_scale_anime = new ScaleAnimation(1.4F, 1.0F, 1.4F, 1.0F, 1, 0.5F, 1, 0.5F);
        caption_scale_anime.setDuration(500L);
        caption_scale_anime.setFillAfter(true);
        this.groupImage.startAnimation(caption_scale_anime);
        float density = this.getResources().getDisplayMetrics().density;
        // Slides from the matched button's screen x back to the layout's own position.
        Animation translate_anime = new TranslateAnimation((float) loc[0], 0.0F, 0.0F, 0.0F);

        translate_anime.setDuration(500L);
        translate_anime.setFillAfter(true);
        // The screen density is passed as the zoom scale applied when the slide ends.
        translate_anime.setAnimationListener(new PreviewActivity.PreviewAnimationListener(item, density));
        // Hidden until the listener's onAnimationEnd shows it again after the slide.
        this.thumbnailScroll.setVisibility(View.INVISIBLE);
        this.filmLayout.setAnimation(translate_anime);

    }
}
