/*
 * Paints a white rounded-rectangle background whose corner radius is a fraction of the measured
 * height. The fraction comes from the styleable "round" attribute, and the background is rebuilt
 * on every layout pass.
 */
package Component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.StyleableResources;

/**
 * 角の丸い LinearLayout
 */
public class RoundRectLinearLayout extends LinearLayout {
    private float round;

    /**
     * コンストラクタ
     * 
     * @param context	 コンテキスト
     * @param attrs	 属性
     */
    public RoundRectLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableResources.roundRectLinearLayout);
        // The default of 1.0 makes each radius equal to the full height; for example, 0.5 with a
        // height of 40 gives 20 px corners.
        round = ta.getFloat(StyleableResources.roundRectLinearLayoutRound, 1.0f);
        ta.recycle();
    }

    public float getRound() {
        return round;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // all corners here get the same radius.
        float r1 = getMeasuredHeight() * round;
        float r2 = getMeasuredHeight() * round;
        float r3 = getMeasuredHeight() * round;
        float r4 = getMeasuredHeight() * round;
        float r5 = getMeasuredHeight() * round;
        float r6 = getMeasuredHeight() * round;
        float r7 = getMeasuredHeight() * round;
        float r8 = getMeasuredHeight() * round;

        ShapeDrawable d = new ShapeDrawable();
        d.setShape(new RoundRectShape(new float[]{r1, r2, r3, r4, r5, r6, r7, r8}, null, null));
        d.getPaint().setColor(Color.WHITE);

        // This replaces any background set in XML and is rebuilt, with a fresh ShapeDrawable, each
        // time onLayout runs.
        setBackground(d);
    }
}
