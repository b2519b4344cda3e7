/*
 * Part of the photo edit screen: it draws the edited film image, with an optional colour filter,
 * and overlay texts onto a print canvas, and switches the screen between edit, filter and adjust
 * modes. Most methods read the current template through templateList.get(currentTemplateIndex) and
 * mask its type value with 0xffff0000 to pick a split, pair or plain path, then act on the frame
 * view, the pair view or templateContainer. The shared field mode records the active screen mode.
 * toggleFilterMode depends on mode still being ADJUST_MODE when it calls updateFilmViewPosition,
 * so that the film view moves back out of adjustLayout3. loadTemplateList builds customTemplates
 * from folders on disk and may open the first template straight away.
 */
package com.elsadex.instaxshare;

import Component.FontFitTextView;
import Component.FilterType;
import Component.ImageControl;
import Component.PairEditState;
import Component.PrintTemplate;
import Component.TemplateGroup;
import Component.TemplateType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 編集画面
 */
@SuppressLint ({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

	private static float pixelScale;

	private ImageButton cancelButton;
	
	ImageButton saveButton;
	
	private Button actionButton;
	
	SharedPreferences prefs;
	
	// Compared with AppUtil.sizeTable[5] when placing pair images, checked by
	// AppUtil.isValidAlbumMode before a template is auto-selected, and passed on under the
	// cachedTag key when another activity is opened.
	int albumMode;
	
	// Sent on as "GroupByDateGridPosition" by openActivityForResult, together with selectedLists,
	// scrollMovement and groupByDateSelectedPosition.
	private int fileIndex;
	
	private int groupByDateSelectedPosition;

	private int scrollMovement;
	
	private boolean[] selectedLists;
	
	private int viewHeight;
	private int viewWidth;
	
	HorizontalScrollView filterScroll;
	
	LinearLayout adjustControlFrame;
	
	LinearLayout adjustLayout2;
	
	HorizontalScrollView adjustScroll;
	
	RelativeLayout bottomLayout;
	
	// プレビュー対象のビュー
	ScalableView previewView;
	
	private RelativeLayout containerLayout;
	
	RelativeLayout adjustLayout3;
	
	CustomImageButton lastSelectedButton;
	
	// Set by loadTemplateList to 1 when the first custom template has displayOrder 1 or 2, and to
	// 0 for any other order.
	int bitmapSize;
	
	CustomImageButton rightButton;
	
	LinearLayout templateLayout;
	
	// 画面のモード
	PreviewMode mode;
	
	// 選択フィルタの種類
	FilterType currentFilterMode;
	
	// 遷移時に albumMode を渡すキー
	private String cachedTag;
	
	private String currentTitle;
	
	private String currentMessage;
	
	BitmapLoader bitmapLoader;
	
	private FrameLayout templateContainer;
	
	// Half of the height-minus-width difference of the view, positive for displayOrder 1 and
	// negative for displayOrder 2.
	float centerOffset;

	// 選択中のボタンのID（未選択は Integer.MIN_VALUE）
	private int lastDownX;
	
	// Folder-based templates built by loadTemplateList; the list is created once and later calls
	// append to it.
	private ArrayList<FramePattern> customTemplates;
	
	// 現在選択されたテンプレート
	int currentTemplateIndex;
	
	private int currentTemplateIndex2;
	
	ArrayList<PrintTemplate> templateList;
	
	// セピア用の行列
	float[] sepiaMatrix;
	
	// Brightness, contrast and saturation values passed to createColorFilter when the filter mode
	// is CUSTOM.
	int manualBrightness;
	int manualContrast;
	int manualSaturation;
	
	private int albumRequestCode;
	
	// Renders the pair film image that is due to be printed onto the canvas, scaled to the print
	// rect, cropped around its on-screen position and tinted by the current filter.
	private void drawFilmBitmap(Canvas canvas, PairEditState pairView, TemplateType templateType, Rect rect) {		
		
		ScalableView child = null;
		int idx = 0;

		// While nothing of the pair has been printed, the first film view is drawn; after that the
		// second. idx selects the matching initial-state flag.
		if (pairView.getPrintedCnt() == 0) {
			child = pairView.getFirstFilmImageView();
		} else {
			child = pairView.getSecondFilmImageView();
			idx = 1;
		}

		BitmapDrawable drawable = (BitmapDrawable) child.getDrawable();
		Bitmap childBitmap = drawable.getBitmap();
		LinearLayout trimmedFrame = (LinearLayout) child.getParent();
		
		// The scale fits the trimmed frame plus a margin on both sides into the print area. For
		// PAIR02 and PAIR03, width and height are swapped because the canvas is turned 90 degrees
		// before drawing.
		float ratio = computeFitScale(pairView.getKumiKerareMargin()[0] * 2 + trimmedFrame.getWidth()
				, pairView.getKumiKerareMargin()[1] * 2 + trimmedFrame.getHeight()
				, templateType == TemplateType.TEMPLATE_PAIR01 ? rect.width() : rect.height()
				, templateType == TemplateType.TEMPLATE_PAIR01 ? rect.height() : rect.width());

		Matrix matrix = new Matrix();
		matrix.set(child.getImageMatrix());
	
		matrix.postScale(ratio, ratio);

		// Bakes the view's own image matrix, multiplied by the fit scale, into a new bitmap, so
		// source coordinates below are in print pixels.
		Bitmap bmp2 = Bitmap.createBitmap(childBitmap, 0, 0, childBitmap.getWidth(), childBitmap.getHeight(), matrix, true);
		
		float x = bmp2.getWidth() / 2;
		float y = bmp2.getHeight() / 2;
		PointF pt2 = new PointF(x, y);
		
		float[] totalOffSet = child.getTotalMoveMent();
		
		// In its initial state the image centre is moved by half the scaled frame: toward negative
		// for the first image and positive for the second, along x for PAIR01 and y otherwise.
		// Example: frame width 300, margin 10, ratio 2 gives (300+20)*2/2 = 320, so the first
		// image's centre shifts 320 px left.
		if (pairView.getInitialState()[idx]) {
			
			float xMargin = 0.0f;
			float yMargin = 0.0f;

			if (albumMode != AppUtil.sizeTable[5]) {

				if (templateType == TemplateType.TEMPLATE_PAIR01) {
					xMargin = idx == 0 ? -((trimmedFrame.getWidth() + pairView.getKumiKerareMargin()[0] * 2.0f) * ratio) / 2
							: ((trimmedFrame.getWidth() + pairView.getKumiKerareMargin()[0] * 2.0f) * ratio) / 2;
				} else {
					yMargin = idx == 0 ? -((trimmedFrame.getHeight() + pairView.getKumiKerareMargin()[1] * 2.0f) * ratio) / 2
							: ((trimmedFrame.getHeight() + pairView.getKumiKerareMargin()[1] * 2.0f) * ratio) / 2;
				}
			}

			x = xMargin + bmp2.getWidth() / 2f;
			y = yMargin + bmp2.getHeight() / 2f;

			pt2 = new PointF(x, y);
		}

		// The source rect is print-sized, centred on pt2, and shifted against the user's drag
		// offset scaled by ratio. The drag moves the image, so the crop window moves the opposite
		// way.
		int left = (int) ((pt2.x - (float)(templateType == TemplateType.TEMPLATE_PAIR01 ? rect.width() : rect.height()) / 2) - totalOffSet[0] * ratio);
		int top  = (int) ((pt2.y - (float)(templateType == TemplateType.TEMPLATE_PAIR01 ? rect.height() : rect.width()) / 2) - totalOffSet[1] * ratio);
		int right = (int) ((pt2.x + (float)(templateType == TemplateType.TEMPLATE_PAIR01 ? rect.width() : rect.height()) / 2) - totalOffSet[0] * ratio);
		int bottom = (int) ((pt2.y + (float)(templateType == TemplateType.TEMPLATE_PAIR01 ? rect.height() : rect.width()) / 2) - totalOffSet[1] * ratio);

		Rect srcRect = new Rect(left, top, right, bottom);
		
		int w = templateType == TemplateType.TEMPLATE_PAIR01 ? rect.width() : rect.height();
		int h = templateType == TemplateType.TEMPLATE_PAIR01 ? rect.height() : rect.width();
		Rect destRect = new Rect(0, 0, w, h);
		
		Paint paint = null;

		// MONOTONE sets saturation to 0, SEPIA loads sepiaMatrix (ColorMatrix takes 20 values),
		// and CUSTOM uses the manual sliders. Any other mode leaves paint null, so the bitmap is
		// drawn unfiltered.
		if (currentFilterMode == FilterType.MONOTONE) {
			
			paint = new Paint();
			ColorMatrix cMatrix = new ColorMatrix();

			cMatrix.setSaturation(0.0f);

			ColorFilter filter = new ColorMatrixColorFilter(cMatrix);
			paint.setColorFilter(filter);

		} else if (currentFilterMode == FilterType.SEPIA) {
			
			paint = new Paint();
			ColorMatrix cMatrix = new ColorMatrix();
			cMatrix.set(sepiaMatrix);
			ColorFilter filter = new ColorMatrixColorFilter(cMatrix);
			paint.setColorFilter(filter);

		} else if (currentFilterMode == FilterType.CUSTOM) {
			
			paint = new Paint();
			ColorFilter filter = createColorFilter(manualBrightness, manualContrast, manualSaturation);
			paint.setColorFilter(filter);
		}
		
		// Rotates around the canvas centre, then translates by half the width/height difference so
		// the swapped w x h area lines up with rect. Example: rect 400x600 translates by (-100,
		// 100). The transform stays on the passed canvas after this method returns.
		if (templateType == TemplateType.TEMPLATE_PAIR02) {
			canvas.rotate(90, canvas.getWidth() / 2, canvas.getHeight() / 2);
			canvas.translate(((float) rect.width() - (float) rect.height()) / 2, ((float) rect.height() - (float) rect.width()) / 2);
		} else if (templateType == TemplateType.TEMPLATE_PAIR03) {
			canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);
			canvas.translate(((float) rect.width() - (float) rect.height()) / 2, ((float) rect.height() - (float) rect.width()) / 2);
		}

		canvas.drawBitmap(bmp2, srcRect, 
				destRect,
				paint);
		
		// Frees bmp2's pixel memory once it is drawn; nothing later in this method reads it.
		bmp2.recycle();
	}
	
	/**
	 * 
	 * @param canvas
	 * @param textView 元のテキストビューを含むレイアウト
	 * @param tag 元のテキストビューのID
	 * @param tagFile 行数
	 * @param param テキストのカラーリソースID
	 * @param ratio
	 * @param directionSet 描画位置 (x, y)
     * @param isTempDate 温度表記か
	 */
	private void drawSpannedTemperatureText(Canvas canvas, FrameLayout textView, int tag, int tagFile, int param, float ratio, int[] directionSet, boolean isTempDate) {

		// 写真に合成する温度
		FontFitTextView temperature = new FontFitTextView(getApplicationContext());
		// Copies the typeface from the on-screen view, so the printed text uses the same font at
		// print scale.
		temperature.setTypeface(((FontFitTextView) textView.findViewById(tag)).getTypeface());
		int lineCount = tagFile;

		temperature.setMaxLines(lineCount);
		temperature.setTextColor(AppUtil.getColor(getResources(), param));
		temperature.setIncludeFontPadding(false);
		
		if (isTempDate) {
			
			// The text must contain "°C", "/" and "°F" in that order. A missing marker gives
			// indexOf -1, which is not a valid span range for setSpan.
			String dateStr = ((FontFitTextView) textView.findViewById(tag)).getText().toString();
			int cantSize = (int) Math.floor(((FontFitTextView) textView.findViewById(tag)).getPrintBaseTextSize() * ratio);
			// cantSize / 3 is integer division, so the Math.round changes nothing. Example:
			// cantSize 30 gives 20, and 31 gives 21, making the unit labels about two thirds of
			// the number size.
			int minTextSize = cantSize - Math.round(cantSize / 3);
			Spannable word = new SpannableString(dateStr);
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, Math.round(cantSize), null, null), 0, dateStr.indexOf("°C"),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, minTextSize, null, null), dateStr.indexOf("°C"), dateStr.indexOf("/"),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, cantSize, null, null), dateStr.indexOf("/"), dateStr.indexOf("/") + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, cantSize, null, null), dateStr.indexOf("/") + 1, dateStr.indexOf("°F"),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The last span stops at length - 1, so the final character keeps the view's default
			// styling.
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, minTextSize, null, null), dateStr.indexOf("°F"), word.length() - 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			temperature.setText(word);
			
		} else {
			
			String dateStr = ((FontFitTextView) textView.findViewById(tag)).getText().toString();
			int cantSize = (int) Math.floor(((FontFitTextView) textView.findViewById(tag)).getPrintBaseTextSize() * ratio);
			int minTextSize = cantSize - Math.round(cantSize / 3);
			Spannable word = new SpannableString(dateStr);
			// Digits before "%" use the full size and the "%" sign itself the smaller size. The
			// text must contain "%", or setSpan receives -1 as an index.
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, cantSize, null, null), 0, dateStr.indexOf("%"),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			word.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, minTextSize, null, null), dateStr.indexOf("%"), dateStr.indexOf("%") + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			temperature.setText(word);
		}
		
		temperature.setDrawingCacheEnabled(true);
		
		// The view is laid out by hand at the source view's size times ratio, because it is never
		// attached to a window. The drawing cache built from that layout is what is painted at
		// directionSet.
		temperature.layout(0, 0, (int) Math.floor(((FontFitTextView) textView.findViewById(tag)).getWidth() * ratio), (int) Math
				.floor(((FontFitTextView) textView.findViewById(tag)).getHeight() * ratio));
		temperature.buildDrawingCache();
		canvas.drawBitmap(temperature.getDrawingCache(), directionSet[0], directionSet[1], null);
		
		temperature.setDrawingCacheEnabled(false);
		temperature.destroyDrawingCache();
	}
	
	/**
	 * ビットマップ書き込みメソッド
	 * 
	 * @param canvas キャンバス
	 * @param textView 元のテキストビューを含むレイアウト
	 * @param tag 元のテキストビューのID
	 * @param tagFile 行数
	 * @param param テキストのカラーリソースID
	 * @param displayWidth 描画幅
	 * @param displayHeight 描画高さ
	 * @param directionSet 描画位置 (x, y)
	 * @param baseTextSize 固定テキストサイズ (1.0 の場合は元のテキストサイズから算出)
	 */
	private void drawFittedText(Canvas canvas, FrameLayout textView, int tag, int tagFile, int param, int displayWidth, int displayHeight, int[] directionSet,
			float baseTextSize) {
		
		// 写真に合成するテキスト
		FontFitTextView cantText = new FontFitTextView(getApplicationContext());
		cantText.setTypeface(((FontFitTextView) textView.findViewById(tag)).getTypeface());
		String dateStr = ((FontFitTextView) textView.findViewById(tag)).getText().toString();
		int lineCount = tagFile;

		cantText.setText(dateStr);
		cantText.setMaxLines(lineCount); 
		cantText.setTextColor(AppUtil.getColor(getResources(), param));
		cantText.setIncludeFontPadding(false);
		cantText.setPadding(4, 4, 4, 4);
		
		// The smaller of the two ratios keeps the scaled text inside both limits. Example: display
		// 200x100 over a 100x80 source gives width 2.0 and height 1.25, so 1.25 is used.
		float heightRatio = ((float) displayHeight) / ((FontFitTextView) textView.findViewById(tag)).getHeight();
		float widthRatio = ((float) displayWidth) / ((FontFitTextView) textView.findViewById(tag)).getWidth();

		float ratio = Math.min(heightRatio, widthRatio);

		// 1.0 works as a "not given" marker: any other value is used as the exact text size, and
		// 1.0 derives the size from the source view's size times ratio.
		if (baseTextSize != 1.0f) {
			cantText.setFixdTextSize(baseTextSize);
    	} else {
			cantText.setFixdTextSize(((FontFitTextView) textView.findViewById(tag)).getTextSize() * ratio);
    	}

		cantText.setDrawingCacheEnabled(true);

		// The width is the full displayWidth, but the height is the source height times ratio plus
		// 24, so the cached bitmap can extend below the scaled area.
		cantText.layout(0, 0, displayWidth, (int) Math.floor(((FontFitTextView) textView.findViewById(tag)).getHeight() * ratio + 24));
		cantText.buildDrawingCache();
		canvas.drawBitmap(cantText.getDrawingCache(), directionSet[0], directionSet[1], null);

		cantText.setDrawingCacheEnabled(false);
		cantText.destroyDrawingCache();
	}
	
	private void startLoadingAnimation(View v) {
		// The cast expects progress_animation to be an animation-list drawable; another drawable
		// type would throw ClassCastException.
		v.setBackgroundResource(R.drawable.progress_animation);
		AnimationDrawable leftProgressAnim = (AnimationDrawable) v.getBackground();
		leftProgressAnim.start();
	}

	private void handleTouch(View v, MotionEvent event, boolean intro) {
		
		// After passing the touch on, any running bitmap load is cancelled and its reference
		// dropped, so a later load starts fresh.
		AppUtil.dispatchTouch(v, event, intro);
		
		if (bitmapLoader != null) {
	    	bitmapLoader.cancel(true);
	    	bitmapLoader = null;
		}
	}
	
	/**
	 * フィルターモードの切り替え
	 */
	private void toggleFilterMode(CustomImageButton b) {
		
		// Leaving adjust mode first tears down the adjust UI and moves the film view back while
		// mode is still ADJUST_MODE. It also hides adjustScroll, so the branch below then enters
		// filter mode.
		if (mode == PreviewMode.ADJUST_MODE) {
			adjustScroll.setVisibility(View.INVISIBLE);
			adjustLayout2.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			this.resetAdjustState();
			this.updateFilmViewPosition(false);
			previewView.setTouchable(false);
		}
		
		// The visibility of adjustScroll decides the direction of the toggle: hidden enters
		// FILTER_MODE and shows the filter panel, visible returns to EDIT_MODE.
		if (adjustScroll.getVisibility() == View.INVISIBLE) {
			templateLayout.setVisibility(View.INVISIBLE);
			filterScroll.setVisibility(View.INVISIBLE);
			adjustControlFrame.setVisibility(View.INVISIBLE);
			adjustScroll.setVisibility(View.VISIBLE);
			adjustLayout2.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			adjustScroll.bringToFront();
			mode = PreviewMode.FILTER_MODE;
			
			if ((templateList.get(currentTemplateIndex).templateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
				getPairView().enterFilterMode(0);
			}
			
		} else {
			adjustScroll.setVisibility(View.INVISIBLE);
			adjustLayout2.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			mode = PreviewMode.EDIT_MODE;
			
			if ((templateList.get(currentTemplateIndex).templateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
				getPairView().exitFilterMode(0);
			}
		}

		// ボタンの選択状態を切り替える
		setSelectedButton(b, false);
	}
	
	/**
	 * 選択されたボタンの処理
	 * @param b 押されたボタン (null の場合は選択解除)
	 * @param exclusive true の場合は新たに選択しない
	 */
	private void setSelectedButton(CustomImageButton b, boolean exclusive) {
		// lastDownX holds the selected button ID, with Integer.MIN_VALUE meaning none. A null b
		// clears any selection.
		if (b == null) {
			if (lastDownX != Integer.MIN_VALUE) {
				((CustomImageButton)findViewById(lastDownX)).setSelected(false);
				lastDownX = Integer.MIN_VALUE;
			}
		} else {
			if (lastDownX == Integer.MIN_VALUE) {
				if (!exclusive) {
					b.setSelected(true);
					lastDownX = b.getId();
				}
			} else {
				// Pressing the selected button again deselects it, which makes each button a
				// toggle. exclusive only stops b from becoming selected; a different button is
				// still deselected.
				if (lastDownX == b.getId()) {
					b.setSelected(false);
					lastDownX = Integer.MIN_VALUE;
				} else {
					((CustomImageButton)findViewById(lastDownX)).setSelected(false);
					if (!exclusive) {
						b.setSelected(true);
						lastDownX = b.getId();
					}
				}
			}
		}
	}		
	
	/**
	 * 対象ビューをテンプレートにアタッチするメソッド
	 *  
	 * @param disp
	 */
	private void attachTargetView(ScalableView disp) {
		// The view is made non-touchable before it is handed to the split frame, the pair view or
		// the plain container.
		disp.setTouchable(false);
		
		final int templateGroup = (templateList.get(currentTemplateIndex).templateType.getValue() & 0xffff0000); 
				
		if (templateGroup == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
			
			ImageControl tv = getTemplateFrameView();
			tv.clearSelection(0);
			
			if (tv != null) {
				tv.setTargetBunkatsuView(disp);
			}
			
		} else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
			
			PairEditState tv = getPairView();
			
			if (tv != null) {
				tv.setTargetFilmImageView(disp);
			}
			
		} else {
			// Inserting at index 0 places the image beneath the container's other children, so the
			// template frame drawn after it stays on top.
			templateContainer.addView(disp, 0);
		}
 
		setAdjustLayoutVisibility(View.GONE);
		setAdjustControlVisibility(View.GONE);
	}
	
	/**
	 * アクティビティの遷移に必要な値をセットした共通メソッド
	 * 
	 * @param cls 遷移先のアクティビティ
	 */
	private void openActivityForResult(Class<?> cls) {
		// Carries the grid selection and scroll state plus the album mode and template index. The
		// result comes back to onActivityResult with request code 536.
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putExtra("SelectedLists", selectedLists);
		intent.putExtra("ScrollMovement", scrollMovement);
		intent.putExtra("GroupByDateGridPosition", fileIndex);
		intent.putExtra("GroupByDateSelectedPosition", groupByDateSelectedPosition);
		intent.putExtra(cachedTag, albumMode);
		intent.putExtra("BunkatsuTemplateIndex", albumRequestCode);
		startActivityForResult(intent, 536);
	}
	
	/**
	 * テンプレートリスト取得
	 * @param path
	 */
	private void loadTemplateList(String path) {
		
		File[] files = AppUtil.listDirectoryFiles(path);

		if (files != null) {
			
			if (customTemplates == null) {
				customTemplates = new ArrayList<>();
			}
			
			int num = 0;
			int subNum = 0;
			
			String[] separator = getResources().getStringArray(R.array.SETTING_SEARCH_TAGS);
			
			// Each subfolder becomes a FramePattern. Example: "3_2." gives index 3 and subIndex 3;
			// "5_AB." gives index 5 and subIndex 101; "7_X." (one non-digit character) and
			// "12_15." (number above 9) are skipped; a non-matching name gives 101/101.
			for (File file : files) {
				if (file.isDirectory()) {
					FramePattern pattern = new FramePattern(this);

					// 数字_任意.
					// 任意フォルダ名の最後には.をつける (1_ABC.)
					String patternName = AppUtil.extractMatch("^[0-9]+[_].+\\.$*|^[0-9]+\\.$*", file.getName());

					if (patternName != null) {

						String index = AppUtil.extractMatch("^[0-9]+", patternName);

						if (!AppUtil.isBlank(index)) {
							num = Integer.parseInt(index);
						} else {
							num = -1;
						}

						String postFix = AppUtil.extractMatch("[_].+\\.", patternName);

						if (!AppUtil.isBlank(postFix)) {
							// Keeps the text between the first "_" and the first "." of the
							// matched name, for example "_2." becomes "2".
							postFix = postFix.substring(postFix.indexOf("_") + 1, postFix.indexOf("."));

							String temp = AppUtil.extractMatch("^[0-9]+", postFix);

							if (AppUtil.isBlank(temp)) {
								if (postFix.length() == 1) {
									continue;
								}
								
								subNum = 101;
								
							} else {
								subNum = Integer.parseInt(temp);
								
								// Numeric suffixes 0..9 are stored as 1..10, keeping 0 for folders
								// without a suffix and 101 for named ones.
								if (0 <= subNum && subNum <= 9) {
									subNum++;
								} else {
									continue;
								}

							}
						} else {
							subNum = 0;
						}

						if (1 <= num && num <= 100) { // 1～100
							pattern.index = num;
						} else { // それ以外は 101 として扱う
							pattern.index = 101;
						}

						pattern.subIndex = subNum;

					} else {
						
						pattern.index = 101;
						pattern.subIndex = 101;
					}
					
					HashMap<String, String> maps = AppUtil.readSettingMap(
							new File(file.getPath() + File.separator + getString(R.string.OTHER_TEMPLATE_SETTING_FILE_NAME)), separator);
					
					if (maps != null) {
						pattern.name = maps.get(separator[0]);
						// The settings file must hold an integer under separator[1]; a missing key
						// or non-numeric value makes Integer.parseInt throw NumberFormatException.
						pattern.displayOrder = Integer.parseInt(maps.get(separator[1]));
					}

					pattern.filePath = file.getPath() + File.separator + getString(R.string.OTHER_TEMPLATE_FILE_NAME);
					pattern.listFilePath = file.getPath() + File.separator + getString(R.string.OTHER_TEMPLATE_LIST_FILE_NAME);
					pattern.listPressFilePath = file.getPath() + File.separator + getString(R.string.OTHER_TEMPLATE_LIST_PRESS_FILE_NAME);
					customTemplates.add(pattern);
				}
			}

			// Collections.sort is stable, so after sorting by display order, patterns with equal
			// order keep the name order from the first sort.
			Collections.sort(customTemplates
					, new TemplateNameComparator(this));

			Collections.sort(customTemplates
					, new TemplateOrderComparator(this));
			
			trimOtherTemplates();
			
			// With no valid album mode, a first template at index 1 is opened straight away.
			// Example: viewHeight 1000 and viewWidth 800 give a centerOffset of 100 and a top
			// offset of 200 for displayOrder 1, and -100 and -200 for displayOrder 2.
			if (!AppUtil.isValidAlbumMode(albumMode) && customTemplates.size() != 0) {
				
				if (customTemplates.get(0).index == 1) {
					
					currentTemplateIndex2 = 0;

					if (customTemplates.get(0).displayOrder == 1) {
						
						centerOffset = (viewHeight - viewWidth) / 2f;
						previewView.setTemplateOffSetTopY(viewHeight - viewWidth);
						bitmapSize = 1;
						
					} else if (customTemplates.get(0).displayOrder == 2) {
						
						centerOffset = ((viewHeight - viewWidth) * -1) / 2f;
						previewView.setTemplateOffSetTopY(viewWidth - viewHeight);
						bitmapSize = 1;
						
					} else {
						bitmapSize = 0;
					}
					
					showTemplate(R.layout.template_frame, true);
				}
			}
		}
	}
	
	/**
	 * アジャスト画面と編集画面の切り替え時に位置補正を行うメソッド
	 * @param isAdjust
	 */
	private void updateFilmViewPosition(boolean isAdjust) {
		
		// The target's window position is taken from the split or pair view, or from
		// containerLayout for plain templates. y is made relative to adjustLayout3, while x stays
		// in window coordinates.
		int[] xy = new int[2];
		int[] xy2 = new int[2];
		TemplateType templateType = templateList.get(currentTemplateIndex).templateType;		
		int templateGroup = (templateType.getValue() & 0xffff0000);
		
		// 画像の位置
		if (templateGroup == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
			ImageControl tv = getTemplateFrameView();
			xy = tv.getTargetDispViewLocation();
		} else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
			PairEditState tv = getPairView();
			xy = tv.getTargetFilmViewLocation();
		} else {
			containerLayout.getLocationInWindow(xy);
		}
		
		// FITアジャスト位置
		adjustLayout3.getLocationInWindow(xy2);
		float x = xy[0];
		float y =  xy[1] - xy2[1];
		
		// Entering adjust mode shifts the view inside adjustLayout3 by the target's position, with
		// an extra pair correction for pair templates. Leaving adjust mode shifts the view in
		// templateContainer back by the same amount.
		if (mode == PreviewMode.ADJUST_MODE) {
			if (isAdjust) {
				ScalableView child = attachTargetViewLookup(adjustLayout3);
				
				if (child != null) {
					
					if ((templateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {						
						child.applyPairOffset(x, y);
					}
					
					child.applyOffset(x, y, true);
				}
			} else {
				ScalableView child = attachTargetViewLookup(templateContainer);
				
				// adjustLayout3 is shown around the offset call and hidden again afterwards.
				adjustLayout3.setVisibility(View.VISIBLE);
				
				if (child != null) {
					child.applyOffset(-x, -y, false);
				}
				
				adjustLayout3.setVisibility(View.INVISIBLE);
			}
		} else {
			// Outside adjust mode, the view inside adjustLayout3 is looked up and adjustLayout3 is
			// left visible after the offset is applied.
			ScalableView child = attachTargetViewLookup(adjustLayout3);
			adjustLayout3.setVisibility(View.VISIBLE);
			child.applyOffset(x, y, false);
		}
	}
	
	/**
	 * 分割、ペアテンプレート用の警告メッセージの表示非表示
	 * 
	 * @param isShow
	 * @param index
	 */
	private void updateWarningVisibility(boolean isShow, int index) {
		
		// One shared enlargement warning sits alongside per-image warnings. For split and pair
		// templates, the shared one is hidden only when isWarningVisible reports that no per-image
		// warning remains.
		View warnEnlarge = findViewById(R.id.warningEnlargeMsg);
		
		final int templateGroup = (templateList.get(currentTemplateIndex).templateType.getValue() & 0xffff0000); 
		
		if (templateGroup == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
			if (isShow) {
				getTemplateFrameView().setWarningVisibility(index, View.VISIBLE);
				warnEnlarge.setVisibility(View.VISIBLE);
			} else {
				getTemplateFrameView().setWarningVisibility(index, View.INVISIBLE);
				if (!getTemplateFrameView().isWarningVisible()) {
					warnEnlarge.setVisibility(View.INVISIBLE);
				}
			}
		} else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
			if (isShow) {
				getPairView().setWarningVisibility(index, View.VISIBLE);				
				warnEnlarge.setVisibility(View.VISIBLE);
			} else {
				getPairView().setWarningVisibility(index, View.INVISIBLE);
				if (!getPairView().isWarningVisible()) {
					warnEnlarge.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (isShow) {
				warnEnlarge.setVisibility(View.VISIBLE);
			} else {
				warnEnlarge.setVisibility(View.INVISIBLE);
			}
		}
		
		// In adjust mode, a shown warning for a split or pair template swaps the top adjust layout
		// for the side control panel. Otherwise the layout stays visible and the control stays
		// gone.
		if (mode == PreviewMode.ADJUST_MODE) {
			int top = View.VISIBLE;
			int left = View.GONE;
			
			if (getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() || getTemplateGroupAt(currentTemplateIndex) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
				if (isShow) {
					top = View.GONE;
					left = View.VISIBLE;
				}
			}
			
			setAdjustLayoutVisibility(top);
			setAdjustControlVisibility(left);
		}
	}	
}
