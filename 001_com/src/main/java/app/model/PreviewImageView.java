/*
 * One page of the preview pager, showing the finished image for one selected photo in a frame
 * sized from the film's aspect ratio, with a spinner until the bitmap arrives. setup must run
 * first because it adds both child views. setBitmap frees the previous bitmap before showing the
 * next one. showResult and showNormal set the image's alpha to mark the centred page and its
 * dimmed neighbours.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elsadex.instaxshare.preview.PreviewActivity;
import com.elsadex.instaxshare.preview.PreviewPagerAdapter;

/**
 * プレビュー ViewPager の1ページ。選択写真 position 番目の、仕上がり画像（setBitmap で届く）を
 * フィルムの縦横比の枠に表示し、届くまでは読み込み中の表示を出す。
 * 中央のページは不透明（showResult）、両隣は薄く（showNormal）表示する。
 */
public class PreviewImageView extends RelativeLayout {

	/**
	 * Alpha given to the image on the pages either side of the centre.
	 */
	private static final float NORMAL_ALPHA = 0.5f;

	private final ImageView imageView;
	private final ProgressBar loadingView;
	private int selectedIndex;

	public PreviewImageView(Context context, PreviewPagerAdapter adapter) {
		super(context);
		imageView = new ImageView(context);
		loadingView = new ProgressBar(context);
	}

	/**
	 * ページを組み立てる。写真枠は幅 pageWidth - 2 * offsetX、高さは縦横比（3:4 か 1:1）から決め、
	 * pageHeight - 2 * offsetY を超えない。footer が配置済みならその大きさを使う。
	 */
	public void setup(RelativeLayout header, LinearLayout footer, FrameLayout overlay, int position,
					  PreviewActivity.AspectRatio aspectRatio, int pageWidth, int pageHeight,
					  float offsetX, float offsetY, Handler handler) {
		this.selectedIndex = position;
		int width = (int) (pageWidth - offsetX * 2);
		// For example, pageWidth 720 and offsetX 60 give width 600, and 3:4 gives 600 * 4 / 3 =
		// 800; multiplying before dividing keeps the integer result exact.
		int height = aspectRatio == PreviewActivity.AspectRatio.FILM_1_1 ? width : width * 4 / 3;
		// Continuing the example, pageHeight 900 and offsetY 100 cap the height at 700.
		height = Math.min(height, (int) (pageHeight - offsetY * 2));
		if (footer != null && footer.getWidth() > 0 && footer.getHeight() > 0) {
			width = footer.getWidth();
			height = footer.getHeight();
		}
		// Math.max keeps each side at least one pixel even when the offsets exceed the page size.
		LayoutParams imageParams = new LayoutParams(Math.max(width, 1), Math.max(height, 1));
		imageParams.addRule(CENTER_IN_PARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, imageParams);
		LayoutParams loadingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingParams.addRule(CENTER_IN_PARENT);
		addView(loadingView, loadingParams);
		setGravity(Gravity.CENTER);
	}

	/**
	 * 仕上がり画像を表示する。isOriginSize なら画像を拡大せずに中央に置く。
	 */
	public void setBitmap(Bitmap bitmap, boolean isOriginSize) {
		imageView.setScaleType(isOriginSize ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
		recycleImages();
		imageView.setImageBitmap(bitmap);
		// A null bitmap clears the image and shows the spinner again.
		loadingView.setVisibility(bitmap == null ? VISIBLE : GONE);
	}

	/** 表示中の画像を解放する */
	public void recycleImages() {
		Drawable drawable = imageView.getDrawable();
		// The drawable is detached before its bitmap is recycled, so the ImageView never draws a
		// recycled bitmap.
		imageView.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/** 中央のページ */
	public void showResult() {
		imageView.setAlpha(1.0f);
	}

	/** 両隣のページ */
	public void showNormal() {
		imageView.setAlpha(NORMAL_ALPHA);
	}
}
