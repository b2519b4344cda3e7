package com.elsadex.instaxshare;

import Component.FontFitTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.util.ArrayList;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"} )
public class PreviewActivity extends Activity implements Handler.Callback {

	private int verticalMargin;
	ImageButton saveButton;
	private Button printButton;
	private Button deviceIndicatorButton;
	SharedPreferences prefs;
	private int mWindowHeight;
	private int mWindowWidth;
	String filePath;
	private float horizontalInset;
	private LinearLayout bottomBar;
	ScalableView previewView;
	private Component.FilterType defaultFilter;
	private boolean[] initialState;
	private ArrayList<float[]> inputCurves;
	private ArrayList<float[]> outputCurves;
	private float[] inputRange;
	private float[] outputRange;
	LinearLayout filterButtonsLayout;
	int initialRotate;
	Component.FilterType currentFilterType;
	boolean filterAvailable;
	int brightnessBase;
	private int contrastBase;

	// Slides the filter panel in when it is not visible and out when it is. The offset is the
	// bottom bar's bottom edge in window coordinates, so the panel moves fully past it.
	final void toggleSlidePanel() {

       int[] bottomBarLoc = new int[2];
       bottomBar.getLocationInWindow(bottomBarLoc);

       int startY;
       int endY;

        if (filterButtonsLayout.getVisibility() != View.VISIBLE) {
            startY = bottomBarLoc[1] + bottomBar.getHeight();
            endY = 0;
        } else {
            startY = 0;
            endY = bottomBarLoc[1] + bottomBar.getHeight();
        }

		TranslateAnimation panelAnimation = new TranslateAnimation(0, 0, startY, endY);
		panelAnimation.setDuration(300);
		// Fill-after keeps the panel drawn at endY once the animation ends, but its layout bounds
		// do not move.
		panelAnimation.setFillAfter(true);
		panelAnimation.setAnimationListener(new DockSlideListener(this));
		filterButtonsLayout.startAnimation(panelAnimation);
	}

	/**
	 * Calculate the scale factor that maps a source size onto a destination size.
	 *
	 * @param srcWidth source width in pixels
	 * @param srcHeight source height in pixels
	 * @param dstWidth destination width in pixels
	 * @param dstHeight destination height in pixels
	 * @return scale factor to apply
	 */
	private float computeFitScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		// If the source is smaller than the destination in either dimension, scale it up (scale is > 1)
		if ((srcHeight < dstHeight) || (srcWidth < dstWidth)) {
			// The max makes the result cover the destination. For 100x200 into 300x300 it returns
			// max(1.5, 3) = 3, giving 300x600. A zero source dimension gives an infinite float
			// instead of throwing.
			float scaleHeight = (float) dstHeight / srcHeight;
			float scaleWidth = (float) dstWidth / srcWidth;
			
			return Math.max(scaleHeight, scaleWidth);
		} else {
			// Otherwise scale source down to fit destination (scale must be <=1)
			float scaleHeight = (float) dstHeight / srcHeight;
			float scaleWidth = (float) dstWidth / srcWidth;

			// The min fits the source inside the destination. For 400x200 into 200x200 it returns
			// min(1.0, 0.5) = 0.5.
			return Math.min(scaleHeight, scaleWidth);
		}
	}

	/**
	 * Add and configure the preview view to parent layout
	 * 
	 * @param filmType template to apply to the preview
	 * @return The created PairEditState view for current screen
	 */
	private Component.PairEditState addPreviewView(Component.TemplateType filmType) {
		RelativeLayout.LayoutParams layoutParam;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		float screenRatio = metrics.density;
		float screenWidth = metrics.widthPixels;
		float screenHeight = metrics.heightPixels;
		float availableWidth = screenWidth - horizontalInset;
		// Despite the name, this is the height left after 265dp of fixed bars plus two vertical
		// margins. At density 2, height 1920 and margin 20, it is 1920 - 570 = 1350.
		float imageWidth = screenHeight - (screenRatio * 30.0F + (verticalMargin * 2.0F + 57.0F * screenRatio
				+ 78.0F * screenRatio + 100.0F * screenRatio));

		float finalHeight;
		float finalWidth;
		float widthOffset = 0;
		float heightOffset = 0;

		// The preview is square, with its side set by the smaller of the available width and
		// height.
		if (availableWidth < imageWidth) {
			finalWidth = availableWidth;
			finalHeight = availableWidth;
			heightOffset = imageWidth - finalHeight;
		} else {
			finalWidth = imageWidth;
			finalHeight = imageWidth;
			widthOffset = availableWidth - finalWidth;
		}

		Component.PairEditState cell = new Component.PairEditState(this, filePath, (int)finalWidth, (int)finalHeight, mWindowWidth, mWindowHeight);

		if (AppUtil.isOriginalImageMode()) {
			cell.setSourceImage(previewView.getOriginalBmp(), initialRotate, filePath);
		} else {
			// This cast requires the preview drawable to be a BitmapDrawable.
			cell.setSourceImage(((BitmapDrawable) previewView.getDrawable()).getBitmap(), initialRotate, filePath);
		}
		
		// Configure filter if available
		if (filterAvailable) {
			cell.setToneCurves(inputCurves, outputCurves, inputRange, outputRange);
			cell.setInitialState(initialState);
			cell.setTemplateKumiFilterMode(defaultFilter);
			cell.applyTemplate(filmType, (int)finalWidth, (int)finalHeight);
			cell.setMode(4);
			// The saved filter state is applied only once. Later calls use currentFilterType.
			filterAvailable = false;
		} else {
			cell.setTemplateKumiFilterMode(currentFilterType);
			cell.applyTemplate(filmType, (int)finalWidth, (int)finalHeight);
		}
		
		// Set layout parameters
		layoutParam = new RelativeLayout.LayoutParams((int)finalWidth, (int)finalHeight);
		// This centres the square horizontally within the width left after the inset.
		layoutParam.setMargins((int)(horizontalInset / 2.0 + widthOffset / 2.0F), 0, 0, 0);
		layoutParam.addRule(RelativeLayout.BELOW, R.id.qualityFilterIconImage);
		cell.setLayoutParams(layoutParam);
		
		// Add to parent layout
		RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.previewMainRootLayout);
		// Index 0 places the preview beneath the other children of the root layout.
		parentLayout.addView(cell, 0);

		return cell;
	}

	/**
	 * Create color matrix filter for image enhancement
	 * 
	 * @param brightness Brightness value (50 is neutral)
	 * @param contrast Contrast value
	 * @param saturation Saturation value
	 * @return ColorMatrixColorFilter configured with specified adjustments
	 */
	private ColorMatrixColorFilter createColorFilter(int brightness, int contrast, int saturation) {
		float[] filterValues;
		ColorMatrix settingMatrix = new ColorMatrix();
		float t = 0;
		
		// Calculate brightness adjustment
		ColorMatrix brightMatrix;
		
		if (brightness < 50) {
			// Darkening: adjust offset
			t = 203.2F / brightnessBase * brightness - 101.6F;
			filterValues = new float[]{1, 0, 0, 0, t, 0, 1, 0, 0, t, 0, 0, 1, 0, t, 0, 0, 0, 1, 0};
			brightMatrix = new ColorMatrix(filterValues);
		} else if (50 < brightness) {
			// Brightening: adjust scale
			t = 254.0F / brightnessBase * brightness - 127.0F;
			// Above 50, brightness is a multiplier. With brightnessBase 100, 75 gives t = 63.5 and
			// scale 2^0.625 ≈ 1.54. Both branches reach 0 at 50, so the curve is continuous.
			float scale = (float)Math.pow(2.0, t / 101.6F);
			filterValues = new float[]{scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0, 1, 0};
			brightMatrix = new ColorMatrix(filterValues);
		} else {
			// Neutral
			filterValues = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
			brightMatrix = new ColorMatrix(filterValues);
		}
		
		// Calculate contrast adjustment
		float re;
		float iw = 0.5f;
		float add;
		
		if (50 <= contrast) {
			// With contrastBase 100, 50 gives re = 1 and 100 gives re = 1.5.
			re = 1 - iw + (2 * iw / contrastBase * contrast);
			// This offset keeps mid-grey (127.5) fixed while re stretches values around it. re 1.5
			// gives add = -63.75.
			add = (-0.5f)*re + 0.5f;
			add *= 255;
		} else {
			// Below 50 the slope is halved. With contrastBase 100, 0 gives re = 0.75 and add =
			// 31.875, and the value meets the upper branch at 1 at 50.
			re = 1 - iw / 2 + (iw / contrastBase * contrast);
			add = (-0.5f)*re + 0.5f;
			add *= 255;
		}
		
		ColorMatrix conMatrix = new ColorMatrix(new float[]{re, 0, 0, 0, add, 0, re, 0, 0, add, 0, 0, re, 0, add, 0, 0, 0, 1, 0});
		
		// 50 maps to 1 (unchanged) and 0 maps to greyscale.
		float f = 2 * 0.01f * saturation;
		settingMatrix.setSaturation(f);

		// postConcat applies each matrix after the previous one: saturation, then brightness, then
		// contrast around mid-grey.
		settingMatrix.postConcat(brightMatrix);
		settingMatrix.postConcat(conMatrix);

		ColorMatrixColorFilter f2 = new ColorMatrixColorFilter(settingMatrix);
		
		return f2;
	}

	/**
	 * Create a horizontal seek bar row with label and seek bar
	 * 
	 * @param height Total height used to size the row
	 * @param labelText Text label shown beside the seek bar
	 * @param tag FilterAdjustTag to identify this seek bar
	 * @param maxValue Maximum progress value for the seek bar
	 * @param initialValue Initial progress value
	 * @return LinearLayout containing the label and seek bar
	 */
	private LinearLayout createSeekBarRow(int height, String labelText, FilterAdjustTag tag, int maxValue, int initialValue) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scale = metrics.density;

		// Create layout parameters for text and seek bar
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((int)(mWindowWidth * 0.72), (int) Math.floor(height / 3.0));
		// Each row takes a third of height, so three rows fill it.
		LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams((int)(mWindowWidth * 0.2), (int) Math.floor(height / 3.0));
		seekParams.setMargins((int) Math.floor(8 * scale), 0, 0, 0);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams((int)(mWindowWidth * 0.52), (int) Math.floor(height / 3.0));
		linearLayoutParams.setMargins(0, 0, (int)(mWindowWidth * 0.02), 0);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		relativeParams.setMargins(0, 0, (int) Math.floor(8 * scale), 0);

		// Create container layout
		LinearLayout row = new LinearLayout(getApplicationContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(textParams);

		// Create label text view
		FontFitTextView label = new FontFitTextView(getApplicationContext());
		label.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		label.setText(labelText);
		label.setTextAppearance(getApplicationContext(), R.style.xsmallWhiteTextStyle);
		label.setLines(1);
		label.enableAutoFit();
		label.refitText();

		// Create seek bar container
		RelativeLayout seekBarWrapper = new RelativeLayout(getApplicationContext());

		// Create seek bar
		SeekBar seekBar = new SeekBar(getApplicationContext());
		// The tag is how the shared SeekBarChangeListener tells the rows apart.
		seekBar.setTag(tag);
		seekBar.setMax(maxValue);
		seekBar.setProgress(initialValue);
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seek_progress));
		
		// Set custom thumb
		Bitmap thumbImage = BitmapFactory.decodeResource(getResources(), R.drawable.custom_bar_slider);
		// The thumb side is about 15% of height, so 300 gives 44px. createScaledBitmap throws when
		// the size rounds to 0.
		thumbImage = Bitmap.createScaledBitmap(thumbImage, (int)(height * 0.33 * 0.45), (int)(height * 0.33 * 0.45), true);
		seekBar.setThumb(new BitmapDrawable(getResources(), thumbImage));
		seekBar.setOnClickListener(null);
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		
		seekBarWrapper.addView(seekBar, relativeParams);
		
		// Add components to row
		row.addView(label, seekParams);
		row.addView(seekBarWrapper, linearLayoutParams);
		
		return row;
	}

	/**
	 * Find the first scalable view in the layout hierarchy
	 * 
	 * @param layout ViewGroup to search for ScalableView
	 * @return First ScalableView found, or null if not found
	 */
	private ScalableView findScalableView(ViewGroup layout) {
		ScalableView tempView = null;
		
		// Special handling for FrameLayout (check both possible child views)
		if (layout instanceof FrameLayout) {
			// For a FrameLayout, the pair view wins over the template frame view. If both are
			// null, the child scan below runs.
			if (getPairView() != null) {
				return getPairView().getTargetFilmImageView();
			}
			if (getTemplateFrameView() != null) {
				return getTemplateFrameView().getTargetBunkatsuView();
			}
		}
		
		// Only direct children are scanned, so nested ScalableViews are not found.
		for (int loop = 0; loop < layout.getChildCount(); loop++) {
			if (layout.getChildAt(loop) instanceof ScalableView) {
				tempView = (ScalableView) layout.getChildAt(loop);
				break;
			}
		}
		
		return tempView;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
