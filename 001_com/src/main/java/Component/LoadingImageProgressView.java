/*
 * A full-area loading overlay that fills its background with a resource colour and shows an
 * animated drawable in the middle. Built from XML, it attaches and starts the image at once and
 * centres it by hand in onLayout. Built in code, it attaches and starts the image on its first
 * layout and lets the CENTER_IN_PARENT rule place it.
 */
package Component;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import res.Colors;
import res.Drawables;

public class LoadingImageProgressView extends RelativeLayout {
	private ImageView imageView;
	private LayoutParams layoutParams;
	/**
	 * Set only by the XML constructor; it chooses which branch onLayout takes.
	 */
	private boolean initialized = false;

	public LoadingImageProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViews();

		this.addView(imageView, layoutParams);
		startAnimation();
		initialized = true;
	}

	public LoadingImageProgressView(Context context) {
		super(context);
		createViews();
		initialized = false;
	}

	private void createViews() {
		imageView = new ImageView(getContext());
		imageView.setBackgroundResource(Drawables.loadingAnimation);

		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		setBackgroundColor(getResources().getColor(Colors.loadingBackground));
	}

	public void startAnimation() {
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		if (animationDrawable != null) {
			animationDrawable.start();
		}
	}

	public void stopAnimation() {
		Drawable d = imageView.getBackground();
		if (d != null) {
			try {
				// Cast and drawable state errors are caught and printed, so stopping does not
				// throw a RuntimeException.
				if (((AnimationDrawable) d).isRunning()) {
					((AnimationDrawable) d).stop();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (!initialized) {
			// Attach the image lazily for views created without attributes
			if (imageView.getParent() == null) {
				addView(imageView, layoutParams);
				startAnimation();
			}
		} else {

			int width = r - l;
			int height = b - t;
			// Example: a view 200 wide with an image 50 wide gives offsetX 75, so the image spans
			// 75 to 125.
			int offsetX = (width - imageView.getWidth()) / 2;
			int offsetY = (height - imageView.getHeight()) / 2;

			imageView.layout(offsetX, offsetY, width - offsetX, height
					- offsetY);
		}
	}
}
