/*
 * Darkens everything in the view except one rectangular window and shows the result as the view's
 * drawable. applyMask builds a full-size layer of maskColor and a second layer that is opaque only
 * outside the window. It combines them with SRC_IN, so the colour survives only where the second
 * layer is opaque.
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

public class MaskImageView extends ImageView {
	// default color
	private final int maskColor = 0xCC111111;

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void applyMask(int[] markFrame, int width, int height) {
		// Uses the laid-out size, so it must be called after layout; before that a dimension is 0
		// and createBitmap throws.
		int w = getWidth(), h = getHeight();

		// The four rectangles cover the areas left of, above, right of and below the window. For
		// example, in a 100x100 view with markFrame {20, 30}, width 50 and height 40, the window
		// spans x 20..70 and y 30..70.
		RectF r0 = new RectF(0, 0, markFrame[0], h);
		RectF r1 = new RectF(0, 0, w, markFrame[1]);
		RectF r2 = new RectF(markFrame[0] + width, 0, w, h);
		RectF r3 = new RectF(0, markFrame[1] + height, w, h);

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

		// SRC_IN keeps mask pixels only where rmask already drew, which leaves the window
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(mask, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);

		super.setImageDrawable(new BitmapDrawable(this.getContext()
				.getResources(), result));
		// The temporary layers are recycled once the combined bitmap is built; the result stays in
		// use by the drawable.
		mask.recycle();
		rmask.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
