/*
 * Draws the image clipped to a rounded rectangle: each draw rebuilds a path over the current
 * bounds, clips the canvas to it, then lets ImageView draw inside the clip.
 */
package Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 角の丸い ImageView
 */
public class RoundRectCornerImageView extends ImageView {
    private float cornerRadius = 3.0f;                          // 角の丸さ
    private Path path;
    private RectF rect;

    /**
     * コンストラクタ
     * 
     * @param context	 コンテキスト
     * @param attrs	 属性
     */
    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    private void initPath(){
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are re-read on every draw, so the clip follows size changes.
        rect = new RectF(0, 0, getWidth(), getHeight());
        final float density = getContext().getResources().getDisplayMetrics().density;
        path.reset();
        // The corner radius is 3 dp; for example, density 2 gives 6 px for both the x and y
        // radius.
        path.addRoundRect(rect, cornerRadius * density, cornerRadius * density, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
