/*
 * Shades the view outside a rectangle given by attentionmark, width and height, and installs the
 * result as the view's image. The mask is built in three bitmaps: a solid layer of maskColor, and
 * a layer painted only on the four bands around the rectangle. A combined layer then uses SRC_IN
 * to keep the solid colour only over those bands.
 */
package Component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskImageViewWithAttentionmark extends ImageView {
	// default color
	private final int maskColor = 0xCC111111;
	private final float attentionSize = 18.0f;

	public MaskImageViewWithAttentionmark(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void applyMask(int[] attentionmark, int width, int height,
			int[] colorRgb) {
		// Bitmaps are sized from the laid-out view, so a call before layout, when a dimension is
		// 0, makes createBitmap throw.
		int w = getWidth(), h = getHeight();

		// attentionmark holds the rectangle's left and top. For example, {10, 10} with width 30
		// and height 20 leaves x 10..40 and y 10..30 unshaded.
		RectF r0 = new RectF(0, 0, attentionmark[0], h);
		RectF r1 = new RectF(0, 0, w, attentionmark[1]);
		RectF r2 = new RectF(attentionmark[0] + width, 0, w, h);
		RectF r3 = new RectF(0, attentionmark[1] + height, w, h);

		// 1.draw background
		Bitmap mask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas c = new Canvas(mask);
		Paint p = new Paint();
		p.setColor(maskColor);
		c.drawRect(0, 0, w, h, p);

		// 2.draw mask
		Bitmap rmask = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		c = new Canvas(rmask);
		c.drawARGB(0, 0, 0, 0);
		c.drawRect(r0, new Paint(Paint.ANTI_ALIAS_FLAG));
		c.drawRect(r1, new Paint(Paint.ANTI_ALIAS_FLAG));
		c.drawRect(r2, new Paint(Paint.ANTI_ALIAS_FLAG));
		c.drawRect(r3, new Paint(Paint.ANTI_ALIAS_FLAG));

		// 3.draw 1,2 on 3
		Bitmap result = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		c = new Canvas(result);
		Paint paint = new Paint();

		c.drawBitmap(rmask, 0, 0, paint);

		// Drawing mask after rmask with SRC_IN keeps the colour only where rmask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(mask, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);

		super.setImageDrawable(new BitmapDrawable(this.getContext()
				.getResources(), result));
		// Only the two intermediate layers are recycled; the combined bitmap stays in use by the
		// drawable.
		mask.recycle();
		rmask.recycle();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
