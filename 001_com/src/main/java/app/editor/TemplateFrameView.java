/*
 * Draws a template frame as stacked layers: a full-size background image, a clipping container
 * holding the inner image view, and an overlay image drawn over the clip area. Callers set
 * fitWidth and templateType. Each layout pass sizes and places the clip area from the view's width
 * and height, lets the inner image extend slightly past the clip edges, and makes the overlay
 * cover the clip area exactly.
 */
package app.editor;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import Component.TemplateSettings;
import app.ui.ResourceGroupD;

public class TemplateFrameView extends RelativeLayout {

    public ImageView backgroundImage;
    public RelativeLayout clipLayout;
    public ImageView innerImage;
    public ImageView overlayImage;

    /**
     * When true the clip area is square; when false it is 4:3 landscape for pair templates and 3:4
     * portrait for the rest.
     */
    public boolean fitWidth;
    public TemplateSettings.TemplateType templateType;
    /** What the layers were last sized for: the same again sets no layout (which would relayout for ever). */
    private String laidOutFor;

    public TemplateFrameView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        backgroundImage = new ImageView(getContext());
        backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        // The background and overlay bitmaps are decoded once and stretched by FIT_XY to whatever
        // size onLayout gives them.
        backgroundImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), ResourceGroupD.templateFrameBackground));
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundImage);

        clipLayout = new RelativeLayout(getContext());
        clipLayout.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        // Children are cut off at this container's bounds, so the enlarged inner image shows only
        // inside the clip area.
        clipLayout.setClipChildren(true);
        addView(clipLayout);

        innerImage = new ImageView(getContext());
        innerImage.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        clipLayout.addView(innerImage);

        overlayImage = new ImageView(getContext());
        overlayImage.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        overlayImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), ResourceGroupD.templateFrameOverlay));
        overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(overlayImage);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        if ((width + "x" + height + fitWidth + templateType).equals(laidOutFor)) {
            return;
        }
        laidOutFor = width + "x" + height + fitWidth + templateType;

        LayoutParams backgroundLp = (LayoutParams) backgroundImage.getLayoutParams();
        backgroundLp.width = width;
        backgroundLp.height = height;
        backgroundLp.setMargins(0, 0, 0, 0);
        backgroundImage.setLayoutParams(backgroundLp);

        LayoutParams clipLp = (LayoutParams) clipLayout.getLayoutParams();

        if (fitWidth) {
            // Pair templates use a clip area 84% of the height, centred vertically; PAIR02 sits at
            // the left with a left margin of about 1.3 times the vertical margin. Example: height
            // 1000 gives an 840 square with a top margin of 80.
            if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
                double scaledSize = height * 0.84;
                clipLp.width = (int) Math.floor(scaledSize);
                clipLp.height = (int) Math.floor(scaledSize);
                int margin = (int) Math.floor((height - clipLp.height) / 2);
                clipLp.setMargins((int) (margin * 1.3f), margin, 0, 0);
            } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
                double scaledSize = height * 0.84;
                clipLp.width = (int) Math.floor(scaledSize);
                clipLp.height = (int) Math.floor(scaledSize);
                int margin = (int) Math.floor((height - clipLp.height) / 2);
                int rightMargin = (int) (margin * 1.3f);
                // PAIR03 mirrors PAIR02: the left margin is set so the right edge stays about 1.3
                // times the vertical margin from the view's right edge.
                clipLp.setMargins(width - clipLp.width - rightMargin, margin, 0, 0);
            } else {
                // Other templates get an 8% left and top margin and a side of 84% of the width;
                // width 1000 gives margins of 80 and an 840 square.
                double margin = width * 0.08;
                clipLp.setMargins((int) Math.floor(margin), (int) Math.floor(margin), 0, 0);
                double scaledSize = width * 0.84;
                clipLp.width = (int) Math.floor(scaledSize);
                clipLp.height = (int) Math.floor(scaledSize);
            }
        } else {
            if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
                double scaledSize = height * 0.84;
                // Without fitWidth, pair clips keep 84% of the height and are 4/3 as wide; height
                // 900 gives 1008×756.
                clipLp.width = (int) Math.floor(scaledSize * 4.0 / 3.0);
                clipLp.height = (int) Math.floor(scaledSize);
                int margin = (int) Math.floor((height - clipLp.height) / 2);
                clipLp.setMargins((int) (margin * 1.3f), margin, 0, 0);
            } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
                double scaledSize = height * 0.84;
                clipLp.width = (int) Math.floor(scaledSize * 4.0 / 3.0);
                clipLp.height = (int) Math.floor(scaledSize);
                int margin = (int) Math.floor((height - clipLp.height) / 2);
                int rightMargin = (int) (margin * 1.3f);
                clipLp.setMargins(width - clipLp.width - rightMargin, margin, 0, 0);
            } else {
                // Other templates become portrait: 84% of the width, and 4/3 of that for the
                // height; width 900 gives 756×1008.
                double scaledWidth = width * 0.84;
                clipLp.width = (int) Math.floor(scaledWidth);
                clipLp.height = (int) Math.floor(scaledWidth * 4.0 / 3.0);
                double margin = width * 0.08;
                clipLp.setMargins((int) Math.floor(margin), (int) Math.floor(margin), 0, 0);
            }
        }
        clipLayout.setLayoutParams(clipLp);

        // The inner image reaches 1/32 of the clip size past each edge of the clip area
        LayoutParams innerLp = (LayoutParams) innerImage.getLayoutParams();
        // Example: an 840×840 clip gives 26 px past each side (the floor of 26.25), so the image
        // is 892×892 and starts at -26,-26.
        innerLp.setMargins(-(int) Math.floor(clipLp.width * 0.03125), -(int) Math.floor(clipLp.height * 0.03125), 0, 0);
        innerLp.width = (int) Math.floor(clipLp.width + clipLp.width * 0.03125 * 2.0);
        innerLp.height = (int) Math.floor(clipLp.height + clipLp.height * 0.03125 * 2.0);
        innerImage.setLayoutParams(innerLp);

        LayoutParams overlayLp = (LayoutParams) overlayImage.getLayoutParams();
        // Copying the clip's margins and size lines the overlay up exactly with the visible part
        // of the inner image.
        overlayLp.setMargins(clipLp.leftMargin, clipLp.topMargin, clipLp.rightMargin, clipLp.bottomMargin);
        overlayLp.width = clipLp.width;
        overlayLp.height = clipLp.height;
        overlayImage.setLayoutParams(overlayLp);

        invalidate();
        backgroundImage.invalidate();
        clipLayout.invalidate();
        innerImage.invalidate();
        overlayImage.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
