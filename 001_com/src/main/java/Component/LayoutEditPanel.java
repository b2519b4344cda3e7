/*
 * Drives a photo-edit panel built on LinearLayout. initialize inflates its layout and builds the
 * tabs, the filter button row and five seek bars; user gestures become Messages posted to the
 * owner's callbackHandler or direct changes to ScalableView matrices and color filters. Edit
 * values live in a shared EditState: the seek-bar listeners write it and setCurrentValue reads it
 * back into the bars. The flags suppressListeners, notifyRotate and notifyPreview stop
 * programmatic setProgress calls from echoing back as edits. Color filters combine saturation,
 * brightness, contrast and an optional MONOTONE or SEPIA matrix, while the enhancement filters run
 * in ConvertImageTask off the UI thread and report through uiHandler or callbackHandler.
 */
package Component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.MyTemplatePreviewActivity;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.i2fdia.ImageEnhancement;
import com.elsadex.instaxshare.preview.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.model.EditElement;
import app.model.FilterType;
import app.model.TrackedMatrix;
import app.editor.EditState;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import ui.BoolResources;
import ui.ColorResources;
import ui.DrawableResources;
import ui.IdResources;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;

import com.elsadex.instaxshare.i2fdia.EnhanceMode;
import com.elsadex.instaxshare.i2fdia.I2FDIA_Exception;

public class LayoutEditPanel extends LinearLayout implements Handler.Callback
{
	/** セピア変換用行列 */
	public static float[] SEPIA_MATRIX = {
		0.38f, 0.7f, 0.15f, 0.0f, 0.0f,
		0.27f, 0.59f, 0.1f, 0.0f, 0.0f,
		0.2f, 0.44f, 0.08f, 0.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f, 0.0f
	};

	private final Context context;
	/**
	 * Handler supplied by the owner in initialize; this class only sends to it: 550 from
	 * postFilterSelected and the reset button, 551 from postResult, 553 from the color sliders,
	 * 554 and 557 from the tabs, 556 from the rotation slider and 532 after a successful
	 * conversion.
	 */
	private Handler callbackHandler;
	// ボタン情報[FilterInfo]
	private ArrayList<EditElement> filterButtons;
	/**
	 * Width and height come from initialize rather than from the display; button cells, track
	 * bitmaps and label heights are all sized from them.
	 */
	private int screenWidth;
	private int screenHeight;
	private int pageIndex;
	// Layout類
	private LinearLayout bottomBar;
	private RelativeLayout adjustOverlayLayout;
	private LinearLayout filterButtonContainer;
	// 確定ボタン等
	private ImageButton saveButton;
	private ImageButton applyButton;
	// 編集ラインタブ
	private ImageButton adjustTabButton;
	private ImageButton filterTabButton;
	private ImageButton customTabButton;
	// 編集ライン
	private LinearLayout adjustLayout;
	private LinearLayout sliderPanel;
	// スライドバー
	private SeekBar brightnessBar;
	private SeekBar contrastBar;
	private SeekBar saturationBar;
	private SeekBar rotateBar;
	private SeekBar scaleBar;
	// 調整値テキスト
	private TextView adjustValueText;
	private FontFitTextView scaleValueText;
	private FontFitTextView rotateValueText;
	// ダイアログ等
	private ProgressDialog2 loadingDialog;
	private InstaxControlDialog filterDialog;
	private ErrorDialogManager errorNotifier;
	// その他
	private final String tag = "LayoutEditPanel";
	private EditState editState;
	/**
	 * Passed to ScalableView.adjustRotate by rotateImage; starts true, is cleared as soon as the
	 * user begins dragging the rotation bar, and only setIsExpansion sets it again.
	 */
	private boolean isExpansion = true;
	private SharedPreferences prefs;
	/**
	 * True only while the reset button pushes default values into the three color bars, so
	 * AdjustSeekListener keeps the value readout hidden for that programmatic update while still
	 * posting 553.
	 */
	private boolean syncingSeekBars = false;
	/**
	 * Cleared by setSeekBarScale around its setProgress call so ScaleSeekListener records the
	 * scale in EditState but does not call into the host activity for a change that came from
	 * code.
	 */
	private boolean notifyPreview = true;
	/**
	 * Same role as notifyPreview for the rotation bar: setSeekBarRotate clears it so
	 * RotateSeekListener stores the angle without posting 556.
	 */
	private boolean notifyRotate = true;
	/**
	 * Handler running this view's own handleMessage; created in initialize before the error
	 * notifier and the control dialog, which both receive it, and used for the delayed readout
	 * hide and for conversion errors.
	 */
	private Handler uiHandler;
	/**
	 * Held for the whole of setCurrentValue so none of the three listener types reacts while every
	 * bar is moved to a new EditState; unlike the two notify flags it also stops EditState from
	 * being written.
	 */
	private boolean suppressListeners = false;

	/**
	 * Outcome carried as obj of message 551 by postResult: NONE when requestClose finds no change,
	 * DISCARD after message 506, UPDATE from the save button.
	 */
	public enum ResultAction
	{
		NONE,
		DISCARD,
		UPDATE
	}


	/**
	 * Only stores the context; no child views exist until initialize inflates the layout, so every
	 * other method relies on initialize having run first.
	 */
	public LayoutEditPanel(final Context context, AttributeSet attr)
	{
		super(context, attr);
		this.context = context;
	}


	//初期設定処理（フィルタ設定部分）
	private void prepareFilterList(float paramFloat)
	{
		//テンプレート用のフィルタリスト設定
		if (filterButtonContainer.getChildCount() == 0)
		{
			// フィルタボタン各情報クラスの初期化
			filterButtons = new ArrayList<EditElement>();
			//標準
			filterButtons.add(new EditElement(null, FilterType.DEFAULT, DrawableResources.filterStandard, DrawableResources.filterStandardPressed, StringResources.filterStandard, "PrintFilter_Standard"));
			//画質調整
			filterButtons.add(new EditElement(EnhanceMode.MODE_NORMAL_SP2, FilterType.QUALITY_SP2, DrawableResources.filterQuality, DrawableResources.filterQualityPressed, StringResources.filterQuality, "PrintFilter_Intelligence"));
			//ソフトフォーカス
			if (this.getResources().getBoolean(BoolResources.softFocusEnabled))
			{
				// Soft focus is added only when the boolean resource is true, so the list holds
				// four or five entries and the cell width computed in populateFilterButtons
				// changes with it.
				filterButtons.add(new EditElement(EnhanceMode.MODE_SOFT_FOCUS, FilterType.CHEKI, DrawableResources.filterSoftFocus, DrawableResources.filterSoftFocusPressed, StringResources.filterSoftFocus, "PrintFilter_SoftFocus"));
			}
			//白黒
			filterButtons.add(new EditElement(null, FilterType.MONOTONE, DrawableResources.filterMonotone, DrawableResources.filterMonotonePressed, StringResources.filterMonotone, "PrintFilter_Monotone"));
			//セピア
			filterButtons.add(new EditElement(null, FilterType.SEPIA, DrawableResources.filterSepia, DrawableResources.filterSepiaPressed, StringResources.filterSepia, "PrintFilter_Sepia"));
			// 各フィルタボタンを生成する。
			populateFilterButtons(paramFloat);
			// The guard builds only when the container is empty; setupAdjustPanels removes all its
			// children just before calling here, so every setup rebuilds the list and the buttons
			// from scratch.
			return;
		}
	}

	/**
	 * Called from initialize with 11.5% of the screen height; the bar spans the full width (-1)
	 * pinned to the parent bottom, and setupAdjustPanels later places the overlay above this bar's
	 * id, so this runs first.
	 */
	private void setupBottomBar(int height)
	{
		// フィルター機能下段のレイアウト作成
		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
			-1, height);
		localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = ((LinearLayout)findViewById(IdResources.editBottomBar));
		bottomBar.setLayoutParams(localLayoutParams);
		// タブボタン
		adjustTabButton = (ImageButton)findViewById(IdResources.adjustTabButton);
		filterTabButton = (ImageButton)findViewById(IdResources.filterTabButton);
		customTabButton = (ImageButton)findViewById(IdResources.customTabButton);
		// Puts all three tabs and their labels in the unselected state; it needs the three tab
		// fields assigned just above.
		setButtonStatus(null);

		int buttonWidth = (int)(screenWidth * 0.213);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
			buttonWidth, -1);
		this.saveButton = (ImageButton)findViewById(IdResources.saveButton);
		this.applyButton = (ImageButton)findViewById(IdResources.applyButton);
	}

	/**
	 * Combines three slider progresses into one color filter applied in the order saturation,
	 * brightness, contrast, then the optional preset matrix, because each postConcat places its
	 * matrix after those already in localColorMatrix2. A progress of exactly 50 leaves brightness
	 * and saturation unchanged.
	 */
	private ColorMatrixColorFilter buildColorFilter(ColorMatrix paramColorMatrix, int progressX, int progressY, int progressZ)
	{
		ColorMatrix brightnessMatrix = new ColorMatrix();
		ColorMatrix localColorMatrix2 = new ColorMatrix();
		// Below 50 brightness is an offset added to R, G and B, rising linearly from -101.6 at
		// progress 0 by 203.2/brightnessMax per step; alpha is untouched.
		if (progressX < 50)
		{
			float f1 = 203.2F / EditState.brightnessMax * progressX - 101.6F;
			brightnessMatrix = new ColorMatrix(new float[] {
				1.0F, 0.0F, 0.0F, 0.0F, f1, 0.0F, 1.0F, 0.0F, 0.0F, f1, 0.0F, 0.0F, 1.0F, 0.0F, f1, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
		}
		else if (50 < progressX)
		{
			// Above 50 brightness multiplies R, G and B by 2 raised to (254/brightnessMax*progress
			// - 127)/101.6; at progress equal to brightnessMax the exponent is 127/101.6 = 1.25, a
			// factor of about 2.38.
			float f2 = (float) Math.pow(2.0D, (254.0F / EditState.brightnessMax * progressX - 127.0F) / 101.6F);
			brightnessMatrix = new ColorMatrix(new float[] {
				f2, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, f2, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, f2, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
		}
		else
		{
			brightnessMatrix = new ColorMatrix(new float[] {
				1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
		}
		float contrastFactor;
		float contrastOffset;
		ColorMatrix contrastMatrix;
		// Contrast scales R, G and B about mid-grey: the offset (0.5 - 0.5*factor)*255 keeps 127.5
		// fixed, since factor*127.5 plus that offset is 127.5. From 50 up the factor is
		// progress/contrastMax + 0.5, so progress equal to contrastMax gives 1.5 with offset
		// -63.75.
		if (50 <= progressY)
		{
			contrastFactor = 1.0F / EditState.contrastMax * progressY + 0.5F;
			contrastOffset = (-0.5F * contrastFactor + 0.5F) * 255.0F;
			contrastMatrix = new ColorMatrix(new float[] {
					contrastFactor, 0.0F, 0.0F, 0.0F, contrastOffset, 0.0F, contrastFactor, 0.0F, 0.0F, contrastOffset, 0.0F, 0.0F, contrastFactor, 0.0F, contrastOffset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
		}
		else
		{
			// Below 50 the slope is halved: factor = 0.5*progress/contrastMax + 0.75, so progress
			// 0 gives 0.75 with offset 31.875, a milder change than on the upper side.
			contrastFactor = 0.5F / EditState.contrastMax * progressY + 0.75F;
			contrastOffset = (-0.5F * contrastFactor + 0.5F) * 255.0F;
			contrastMatrix = new ColorMatrix(new float[] {
				contrastFactor, 0.0F, 0.0F, 0.0F, contrastOffset, 0.0F, contrastFactor, 0.0F, 0.0F, contrastOffset, 0.0F, 0.0F, contrastFactor, 0.0F, contrastOffset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F
			});
		}
		// Saturation is 0.02 per step: progress 0 gives grey, 50 gives 1.0 (unchanged) and 100
		// gives 2.0.
		localColorMatrix2.setSaturation(0.02F * progressZ);
		localColorMatrix2.postConcat(brightnessMatrix);
		localColorMatrix2.postConcat(contrastMatrix);
		// A null preset matrix, as getFilterMatrix returns for DEFAULT and the enhancement types,
		// leaves only the three slider adjustments.
		if (paramColorMatrix != null)
		{
			localColorMatrix2.postConcat(paramColorMatrix);
		}
		return new ColorMatrixColorFilter(localColorMatrix2);
	}

	//初期設定処理（編集パネル設定部分）
	private void setupAdjustPanels(int height)
	{
		// フィルター機能下段のレイアウト作成
		RelativeLayout.LayoutParams localLayoutParams = 
			new RelativeLayout.LayoutParams(-1, height);
		// The overlay sits directly above the bottom bar with 18.7% of the screen height and stays
		// hidden until a tab opens it.
		localLayoutParams.addRule(RelativeLayout.ABOVE, IdResources.editBottomBar);
		this.adjustOverlayLayout = ((RelativeLayout)findViewById(IdResources.editOverlay));
		this.adjustOverlayLayout.setLayoutParams(localLayoutParams);
		this.adjustOverlayLayout.setVisibility(View.INVISIBLE);
		// 編集リストビューの設定
		this.adjustLayout = ((LinearLayout)findViewById(IdResources.adjustLayout));
		this.adjustLayout.setContentDescription("調整レイアウト");
		// The adjust layout starts hidden and not clickable; showAdjustPanel, the tab listeners
		// and hideEditPanels always change its visibility and clickability together.
		this.adjustLayout.setVisibility(View.INVISIBLE);
		this.adjustLayout.setClickable(false);
		// 回転編集スライドバー
		setupSeekBarsAndTexts(height);
		// フィルタボタンレイアウト
		this.filterButtonContainer = (LinearLayout)findViewById(IdResources.filterButtonContainer);
		// Emptying the container here is what lets prepareFilterList's empty-container check pass
		// on every setup.
		this.filterButtonContainer.removeAllViews();
		// フィルタボタン初期設定
		prepareFilterList(this.context.getResources().getDisplayMetrics().density);
		this.filterButtonContainer.setVisibility(View.INVISIBLE);
		// 調整バーパネル
		this.sliderPanel = ((LinearLayout)findViewById(IdResources.sliderPanel));
		this.brightnessBar = ((SeekBar)findViewById(IdResources.brightnessSeekBar));
		this.contrastBar = ((SeekBar)findViewById(IdResources.contrastSeekBar));
		this.saturationBar = ((SeekBar)findViewById(IdResources.saturationSeekBar));
		// setSplitTrack(false) removes the gap a SeekBar otherwise leaves around its thumb; it is
		// called only when InstaxUtil.isSupported() is true.
		if (InstaxUtil.isSupported())
		{
			brightnessBar.setSplitTrack(false);
			contrastBar.setSplitTrack(false);
			saturationBar.setSplitTrack(false);
		}
		// Must follow the lookups of the three color bars and sliderPanel above, since
		// setupAdjustSliders configures those fields and hides the panel.
		setupAdjustSliders(height);
	}

	/**
	 * Maps a filter type to the extra matrix for buildColorFilter. CUSTOM is first replaced by the
	 * type stored in editState, so custom slider values keep the chosen preset underneath;
	 * DEFAULT, QUALITY_SP2, CHEKI and any other type give null, leaving only the slider
	 * adjustments.
	 */
	private ColorMatrix getFilterMatrix(FilterType type)
	{
		// カスタム用
		if (type == FilterType.CUSTOM)
			type = editState.getQuaternaryType();

		if (type == FilterType.DEFAULT)
		{
			return(null);
		}
		else if (type == FilterType.MONOTONE)
		{
			// 白黒用
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			return(matrix);
		}
		else if (type == FilterType.SEPIA)
		{
			// セピア用
			ColorMatrix matrix = new ColorMatrix();
			matrix.set(SEPIA_MATRIX);
			return(matrix);
		}
		else
		{
			return(null);
		}
	}

	/**
	 * Draws the dot strip shown under a slider: a panel-colored rectangle of the given size with
	 * itemCount dots spread evenly between half a thumb width from each end, each with a radius of
	 * half the mark bitmap's height.
	 */
	private Bitmap createTrackBitmap(float paramFloat1, float paramFloat2, int itemCount)
	{
		// 複数のDensity対応のbitmapオプション
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = this.getContext().getResources().getDisplayMetrics().densityDpi;
		Bitmap localBitmap1 = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.trackThumb);
		Bitmap localBitmap2 = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.trackMark, options);
		Bitmap bm = Bitmap.createBitmap((int) Math.floor(paramFloat1), (int) Math.floor(paramFloat2), Bitmap.Config.ARGB_8888);
		Canvas localCanvas = new Canvas(bm);
		Paint localPaint = new Paint();
		localPaint.setColor(InstaxUtil.getColorCompat(getResources(), ColorResources.panelBackground));
		localCanvas.drawRect(0.0F, 0.0F, paramFloat1, paramFloat2, localPaint);
		int height = localBitmap2.getHeight();
		Paint pickerPaint = new Paint();
		pickerPaint.setColor(InstaxUtil.getColorCompat(getResources(), ColorResources.trackDot));
		pickerPaint.setStyle(Paint.Style.FILL);
		float topMargin = paramFloat2 / 2.0F;
		float pickerTopY = localBitmap2.getHeight() / 2;
		int leftMargin = localBitmap1.getWidth() / 2;
		// Dot x is leftMargin + index/(itemCount-1) of the inner width; for example width 500,
		// thumb width 40 and 5 items give an inner width of 460 and dots at 20, 135, 250, 365 and
		// 480.
		float divLange = 1.0F / (itemCount - 1);
		for (int index = 0; index < itemCount; index++)
		{
			localCanvas.drawCircle(leftMargin + index * divLange * (paramFloat1 - leftMargin * 2.0F), topMargin, pickerTopY, pickerPaint);
		}
		return bm;
	}

	// 進捗度と実データのコンバート
	private int valueToProgress(int value, int valueMax, int progressMax)
	{
		// Converts an adjustment value (0 to valueMax) to progress on a bar whose max is valueMax
		// plus 2*zoomSteps. Values below the middle map unchanged, the exact middle maps to the
		// bar's centre, and values above skip a dead zone of 2*zoomSteps. With valueMax 100 and
		// zoomSteps 5 the bar max is 110: 40 stays 40, 50 becomes 55 and 60 becomes 70, matching
		// the reverse step in AdjustSeekListener.
		int progress;
		// 中央（0）
		if (value == valueMax / 2)
		{
			// 初期値
			progress = progressMax / 2;
		}
		else if (value < valueMax / 2)
		{
			progress = value;
		}
		else
		{
			progress = (value + (EditState.zoomSteps * 2));
		}
		return(progress);
	}

	// 進捗度と実データのコンバート
	private int rotateToProgress(int value)
	{
		// Inverse of the angle mapping in RotateSeekListener: 0, 90, 180, 270 and 360 each own a
		// snap zone on the bar, so angles between them are shifted by one, three, five or seven
		// rotationSteps. 45 becomes 45 + rotationStep and 135 becomes 135 + 3*rotationStep; an
		// angle outside 0 to 360 gives progress 0.
		int progress;
		// 回転スライダーのコンバート
		if (value == 0)
		{
			progress = EditState.rotateZeroStart;
		}
		else if (value > 0 && value < 90)
		{
			progress = EditState.rotationStep * 1;
			progress += value;
		}
		else if (value == 90)
		{
			progress = EditState.rotate90Start;
			progress += EditState.rotationStep * 1;
		}
		else if (90 < value && value < 180)
		{
			progress = EditState.rotationStep * 3;
			progress += value;
		}
		else if (value == 180)
		{
			progress = EditState.rotate180Progress;
		}
		else if (180 < value && value < 270)
		{
			progress = EditState.rotationStep * 5;
			progress += value;
		}
		else if (value == 270)
		{
			progress = EditState.rotate270Start;
			progress += EditState.rotationStep * 1;
		}
		else if (270 < value && value < 360)
		{
			progress = EditState.rotationStep * 7;
			progress += value;
		}
		else if (value == 360)
		{
			progress = EditState.rotate360Progress;
		}
		else
		{
			// 存在しない
			progress = 0;
		}
		return(progress);
	}

	/**
	 * Builds the track image for the rotation and scale bars: a panel-colored background with the
	 * left cap at x 0, the centre piece repeated up to the right cap, and the right cap at the far
	 * end, all at one vertical offset.
	 */
	private Bitmap createSeekBarBackground(float paramFloat1, float paramFloat2)
	{
		// 複数のDensity対応のbitmapオプション
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = this.getContext().getResources().getDisplayMetrics().densityDpi;
		Bitmap localBitmap1 = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.trackLeft, options);
		Bitmap localBitmap2 = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.trackCenter, options);
		Bitmap localBitmap3 = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.trackRight, options);

		int i = (int) Math.floor(paramFloat1);
		int j = (int) Math.floor(paramFloat2);
		Bitmap localBitmap4 = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
		Canvas localCanvas = new Canvas(localBitmap4);
		Paint localPaint1 = new Paint();
		localPaint1.setColor(InstaxUtil.getColorCompat(getResources(), ColorResources.panelBackground));
		localCanvas.drawRect(0.0F, 0.0F, paramFloat1, paramFloat2, localPaint1);
		// The offset centres the centre piece in the bitmap height; both caps are drawn at the
		// same offset.
		float k = (paramFloat2 - localBitmap2.getHeight()) / 2.0F;
		localCanvas.drawBitmap(localBitmap1, 0.0F, k, null);
		int m = localBitmap1.getWidth();
		// Tiles start right after the left cap and stop once a tile's start reaches the right
		// cap's start; the last tile may run under the right cap, which is drawn afterwards on
		// top.
		for (int n = m; n < paramFloat1 - localBitmap3.getWidth(); n += localBitmap2.getWidth())
		{
			localCanvas.drawBitmap(localBitmap2, n, k, null);
		}
		localCanvas.drawBitmap(localBitmap3, paramFloat1 - localBitmap3.getWidth(), k, null);

		Paint pickerPaint = new Paint();
		pickerPaint.setColor(InstaxUtil.getColorCompat(getResources(), ColorResources.trackDot));
		pickerPaint.setStyle(Paint.Style.FILL);

		return(localBitmap4);
	}

	private void setupAdjustSliders(int height)
	{
		// 調整値リセットボタンの設定
		ImageButton resetButton = ((ImageButton)findViewById(IdResources.filterResetButton));
		resetButton.setId(300);
		// The reset control reacts to raw touches: label highlight on DOWN, normal color on UP or
		// CANCEL, and the reset itself only on UP; returning false leaves the button's own touch
		// handling in place.
		resetButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				int i = paramMotionEvent.getAction();
				if (i == MotionEvent.ACTION_DOWN)
				{
					((TextView)findViewById(IdResources.filterResetText)).setTextColor(getResources().getColor(ColorResources.textSelected));
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP ||
							paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					((TextView)findViewById(IdResources.filterResetText)).setTextColor(getResources().getColor(ColorResources.textNormal));
					// A cancelled gesture only restores the label color, so sliding off the button
					// never resets the values.
					if (paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
					{
						return(false);
					}
					// The reset runs on ACTION_UP only. It returns the sliders
					// to the EditState defaults and posts 550 with arg1 1 so the handler
					// re-applies the current filter.
					editState.resetAdjustments();
					// syncingSeekBars stays true only across the three setProgress calls, which
					// run AdjustSeekListener synchronously; the listener still posts 553 but keeps
					// the readout hidden.
					syncingSeekBars = true;
					brightnessBar.setProgress(valueToProgress(editState.getDefaultBrightness(), EditState.brightnessMax, brightnessBar.getMax()));
					contrastBar.setProgress(valueToProgress(editState.getDefaultContrast(), EditState.contrastMax, contrastBar.getMax()));
					saturationBar.setProgress(valueToProgress(editState.getDefaultSaturation(), EditState.saturationMax, saturationBar.getMax()));
					syncingSeekBars = false;
					Message localMessage = Message.obtain();
					// 編集実行
					localMessage.what = 550;
					// フィルター情報
					localMessage.obj = editState.getQuaternaryType();
					// フィルター調整にて実行
					localMessage.arg1 = 1;
					callbackHandler.sendMessage(localMessage);
				}
				return(false);
			}
		});
		// プログレスバーの設定
		int i = InstaxUtil.isLargeScreen(getResources()) ? 16:12;

		//明るさ
		FontFitTextView brightnessLabel = (FontFitTextView)findViewById(IdResources.brightnessLabel);
		// Label size is 16 sp on large screens and 12 sp otherwise, the same choice
		// setupSeekBarsAndTexts makes for its labels.
		brightnessLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
		brightnessLabel.captureTextSize();
		// The tag names the adjustment the bar controls; AdjustSeekListener itself compares the
		// bar object and sends the bar as obj of message 553.
		this.brightnessBar.setTag(EditState.ColorAdjustment.BRIGHTNESS);
		// The extra 2*zoomSteps of range is the centre dead zone that valueToProgress and
		// AdjustSeekListener both account for.
		this.brightnessBar.setMax(EditState.brightnessMax + (EditState.zoomSteps * 2));
		// The starting position comes from the EditState default, not the stored value;
		// setCurrentValue later moves the bar to the stored value.
		this.brightnessBar.setProgress(this.valueToProgress(this.editState.getDefaultBrightness(), EditState.brightnessMax, this.brightnessBar.getMax()));
		this.brightnessBar.setOnClickListener(null);
		this.brightnessBar.setOnSeekBarChangeListener(new AdjustSeekListener());

		//コントラスト
		FontFitTextView contrastLabel = (FontFitTextView)findViewById(IdResources.contrastLabel);
		contrastLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
		contrastLabel.captureTextSize();
		this.contrastBar.setTag(EditState.ColorAdjustment.CONTRAST);
		this.contrastBar.setMax(EditState.contrastMax + (EditState.zoomSteps * 2));
		this.contrastBar.setProgress(this.valueToProgress(this.editState.getDefaultContrast(), EditState.contrastMax, this.contrastBar.getMax()));
		this.contrastBar.setOnClickListener(null);
		this.contrastBar.setOnSeekBarChangeListener(new AdjustSeekListener());

		//彩度
		FontFitTextView saturationLabel = (FontFitTextView)findViewById(IdResources.saturationLabel);
		saturationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
		saturationLabel.captureTextSize();
		this.saturationBar.setTag(EditState.ColorAdjustment.SATURATION);
		this.saturationBar.setMax(EditState.saturationMax + (EditState.zoomSteps * 2));
		this.saturationBar.setProgress(this.valueToProgress(this.editState.getDefaultSaturation(), EditState.saturationMax, this.saturationBar.getMax()));
		this.saturationBar.setOnClickListener(null);
		this.saturationBar.setOnSeekBarChangeListener(new AdjustSeekListener());

		int j;
		if (InstaxUtil.isLargeScreen(getResources()))
		{
			// The readout is pushed down by 40% of the display height on large screens and 35%
			// otherwise; this reads the real display height, not the height given to initialize.
			j = (int)(0.4D * getResources().getDisplayMetrics().heightPixels);
		}
		else
		{
			j = (int)(0.35D * getResources().getDisplayMetrics().heightPixels);
		}
		this.adjustValueText = ((TextView)findViewById(IdResources.adjustValueText));
		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.adjustValueText.getLayoutParams();
		localLayoutParams.setMargins(0, j, 0, 0);
		this.adjustValueText.setLayoutParams(localLayoutParams);
		// The color slider panel starts GONE rather than INVISIBLE, so it takes no space until the
		// custom tab shows it.
		this.sliderPanel.setVisibility(View.GONE);
		this.sliderPanel.setClickable(true);
		this.sliderPanel.setTag(Boolean.valueOf(false));
	}
	
	private void setupSeekBarsAndTexts(int height)
	{
		this.rotateBar = ((SeekBar)findViewById(IdResources.rotateSeekBar));
		this.scaleBar = ((SeekBar)findViewById(IdResources.scaleSeekBar));
		// 最大進捗度
		this.rotateBar.setMax(EditState.rotate360Progress);
		this.scaleBar.setMax(EditState.scale300Progress);
		// 中央初期値
		this.rotateBar.setProgress(EditState.rotate180Progress);
		this.scaleBar.setProgress(EditState.scaleZeroStart);
		// イベントリスナー登録
		this.rotateBar.setOnSeekBarChangeListener(new RotateSeekListener());
		this.scaleBar.setOnSeekBarChangeListener(new ScaleSeekListener());
		// TextView
		this.scaleValueText = ((FontFitTextView)findViewById(IdResources.scaleValueText));
		this.rotateValueText = ((FontFitTextView)findViewById(IdResources.rotateValueText));
		final FontFitTextView adjustLabel = ((FontFitTextView)findViewById(IdResources.adjustLabel));
		final FontFitTextView rotateLabel = ((FontFitTextView)findViewById(IdResources.rotateLabel));
		final FontFitTextView scaleLabel = ((FontFitTextView)findViewById(IdResources.scaleLabel));
		final FontFitTextView cropLabel = ((FontFitTextView)findViewById(IdResources.cropLabel));

		float size = InstaxUtil.isLargeScreen(getResources()) ? 16f : 12f;
		adjustLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		adjustLabel.captureTextSize();
		scaleValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		scaleValueText.captureTextSize();
		rotateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		rotateLabel.captureTextSize();
		scaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		scaleLabel.captureTextSize();
		rotateValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		rotateValueText.captureTextSize();
		cropLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		cropLabel.captureTextSize();

		// Readouts show the stored angle minus 180 and the stored scale plus 100, so stored 180
		// and 0 read as 0 and 100; editState must already be set by initialize.
		rotateValueText.setText(String.valueOf(editState.getCurrentValue() - 180));
		scaleValueText.setText(String.valueOf(editState.getPendingValue() + 100));

		// スライドバー目盛
		ImageView rotateIMageView = (ImageView)findViewById(IdResources.rotateTicks);
		// The rotation strip gets five dots, as many as the snap angles 0, 90, 180, 270 and 360,
		// and the scale strip four, as many as 0, 100, 200 and 300; strips are 58% of the screen
		// width and 23% of the panel height while the track is 54% wide.
		Bitmap localBitmap1 = createTrackBitmap(screenWidth * 0.58F, height * 0.23F, 5);
		rotateIMageView.setImageBitmap(localBitmap1);
		Bitmap localBitmap2 = createSeekBarBackground(screenWidth * 0.54F, height * 0.23F);
		BitmapDrawable localBitmapDrawable = new BitmapDrawable(getContext().getResources(), localBitmap2);
		rotateBar.setProgressDrawable(localBitmapDrawable);

		ImageView scaleImageView = (ImageView)findViewById(IdResources.scaleTicks);
		Bitmap localBitmap3 = createTrackBitmap(screenWidth * 0.58F, height * 0.23F, 4);
		scaleImageView.setImageBitmap(localBitmap3);

		Bitmap localBitmap4 = createSeekBarBackground(screenWidth * 0.54F, height * 0.23F);
		BitmapDrawable localBitmapDrawable3 = new BitmapDrawable(getContext().getResources(), localBitmap4);
		scaleBar.setProgressDrawable(localBitmapDrawable3);
		if (InstaxUtil.isSupported())
		{
			rotateBar.setSplitTrack(false);
			scaleBar.setSplitTrack(false);
		}
		// weight設定(タブレット用)
		if (InstaxUtil.isLargeScreen(getResources()))
		{
			// On large screens the spacer and tick-label weights are set for the rotation and
			// scale rows; on other screens only the tick labels' text size is set to 12.5.
			LinearLayout.LayoutParams layoutParamsW25 = (LinearLayout.LayoutParams) findViewById(IdResources.rotateTickSpaceStart).getLayoutParams();
			layoutParamsW25.weight = 25.0f;
			findViewById(IdResources.rotateTickSpaceStart).setLayoutParams(layoutParamsW25);
			LinearLayout.LayoutParams layoutParamsW14 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.rotateTickText1)).getLayoutParams();
			layoutParamsW14.weight = 14.0f;
			((TextView) findViewById(IdResources.rotateTickText1)).setLayoutParams(layoutParamsW14);
			LinearLayout.LayoutParams layoutParamsW145 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.rotateTickText2)).getLayoutParams();
			layoutParamsW145.weight = 14.5f;
			((TextView) findViewById(IdResources.rotateTickText2)).setLayoutParams(layoutParamsW145);
			LinearLayout.LayoutParams layoutParamsW125 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.rotateTickText3)).getLayoutParams();
			layoutParamsW125.weight = 12.5f;
			((TextView) findViewById(IdResources.rotateTickText3)).setLayoutParams(layoutParamsW125);
			LinearLayout.LayoutParams layoutParamsW12 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.rotateTickText4)).getLayoutParams();
			layoutParamsW12.weight = 12.0f;
			((TextView) findViewById(IdResources.rotateTickText4)).setLayoutParams(layoutParamsW12);
			LinearLayout.LayoutParams layoutParamsW12_second = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.rotateTickText5)).getLayoutParams();
			layoutParamsW12_second.weight = 12.0f;
			((TextView) findViewById(IdResources.rotateTickText5)).setLayoutParams(layoutParamsW12_second);
			LinearLayout.LayoutParams layoutParamsW10 = (LinearLayout.LayoutParams) findViewById(IdResources.rotateTickSpaceEnd).getLayoutParams();
			layoutParamsW10.weight = 10.0f;
			findViewById(IdResources.rotateTickSpaceEnd).setLayoutParams(layoutParamsW10);
		}
		else {
			((TextView) findViewById(IdResources.rotateTickText1)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.rotateTickText2)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.rotateTickText3)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.rotateTickText4)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.rotateTickText5)).setTextSize(12.5f);
		}
		// weight設定(タブレット用)
		if (InstaxUtil.isLargeScreen(getResources()))
		{
			LinearLayout.LayoutParams layoutParamsW25 = (LinearLayout.LayoutParams) findViewById(IdResources.scaleTickSpaceStart).getLayoutParams();
			layoutParamsW25.weight = 25.0f;
			findViewById(IdResources.scaleTickSpaceStart).setLayoutParams(layoutParamsW25);
			LinearLayout.LayoutParams layoutParamsW18 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.scaleTickText1)).getLayoutParams();
			layoutParamsW18.weight = 18.0f;
			((TextView) findViewById(IdResources.scaleTickText1)).setLayoutParams(layoutParamsW18);
			LinearLayout.LayoutParams layoutParamsW18_copy = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.scaleTickText2)).getLayoutParams();
			layoutParamsW18_copy.weight = 18.0f;
			((TextView) findViewById(IdResources.scaleTickText2)).setLayoutParams(layoutParamsW18_copy);
			LinearLayout.LayoutParams layoutParamsW18_second = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.scaleTickText3)).getLayoutParams();
			layoutParamsW18_second.weight = 18.0f;
			((TextView) findViewById(IdResources.scaleTickText3)).setLayoutParams(layoutParamsW18_second);
			LinearLayout.LayoutParams layoutParamsW18_copy2 = (LinearLayout.LayoutParams) ((TextView) findViewById(IdResources.scaleTickText1)).getLayoutParams();
			layoutParamsW18_copy2.weight = 18.0f;
			((TextView) findViewById(IdResources.scaleTickText4)).setLayoutParams(layoutParamsW18_copy2);
			LinearLayout.LayoutParams layoutParamsW3 = (LinearLayout.LayoutParams) findViewById(IdResources.scaleTickSpaceEnd).getLayoutParams();
			layoutParamsW3.weight = 3.0f;
			findViewById(IdResources.scaleTickSpaceEnd).setLayoutParams(layoutParamsW3);
		} else {
			((TextView) findViewById(IdResources.scaleTickText1)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.scaleTickText2)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.scaleTickText3)).setTextSize(12.5f);
			((TextView) findViewById(IdResources.scaleTickText4)).setTextSize(12.5f);
		}
	}

	private void populateFilterButtons(float density)
	{
		ImageView buttonBackground;
		RelativeLayout localRelativeLayout;
		CustomImageButton filterButton;
		int filterButtonWidth = BitmapFactory.decodeResource(this.context.getResources(), DrawableResources.filterSeparator).getWidth();
		// Each button cell gets an equal share of the screen width after the separators are taken
		// out, one separator fewer than buttons: 1080 px, 5 buttons and a 4 px separator give
		// (1080 - 16) / 5 = 212 px per cell.
		int filterWidth = (screenWidth - filterButtonWidth * (filterButtons.size() - 1)) / filterButtons.size();
		RelativeLayout.LayoutParams localLayoutParams;
		RelativeLayout.LayoutParams localLayoutParams2;
		Iterator<EditElement> iterator = this.filterButtons.iterator();
		while (iterator.hasNext())
		{
			EditElement localEditElement = iterator.next();
			localRelativeLayout = new RelativeLayout(this.context);
			localRelativeLayout.setGravity(14);
			localRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(filterWidth, -1));
			filterButton = new CustomImageButton(this.context);
			// The filter type's value is used as the button's view id and copied into the
			// element's index; setFilterButtonState and refreshFilterButtonState find buttons
			// through these ids.
			int filterId = localEditElement.kind.getValue();
			filterButton.setId(filterId);
			localEditElement.index = filterId;
			filterButton.setMenuType(2);
			filterButton.setSecondMenuType(2);
			filterButton.setClickable(true);
			filterButton.setNormalImageDrawable(InstaxUtil.getDrawableCompat(getResources(), localEditElement.originX));
			filterButton.setPressImageDrawable(InstaxUtil.getDrawableCompat(getResources(), localEditElement.originY));
			if (InstaxUtil.isLargeScreen(getResources())) {
				filterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				filterButton.setScaleType(ImageView.ScaleType.CENTER);
			}
			filterButton.setTag(localEditElement.kind);
			filterButton.setOnClickListener(new FilterButtonClickListener());
			localLayoutParams = new RelativeLayout.LayoutParams(filterButton.getButtonWidth(), -1);
			localLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			localRelativeLayout.addView(filterButton, localLayoutParams);
			FontFitTextView filterText = new FontFitTextView(this.context);
			filterText.enableWidthFit();
			if (InstaxUtil.isLargeScreen(getResources())) {
				filterText.setTextColor(getResources().getColor(ColorResources.filterLabel));
				filterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
			} else {
				filterText.setTextColor(getResources().getColor(ColorResources.filterLabel));
				filterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
			}
			filterText.captureTextSize();
			filterText.setText(getResources().getString(localEditElement.extent));
			// The label id is the button id plus 100 and the separator id plus 50;
			// setFilterButtonState recolors labels through the +100 offset.
			filterText.setId(filterId + 100);
			int buttonTextHeight = (int)Math.floor(0.187D * this.screenHeight);
			if ((getResources().getString(StringResources.filterLongLabel).equals(getResources().getString(localEditElement.extent))) && 
				((getResources().getConfiguration().locale.getLanguage().equals("pl")) ||
				(getResources().getConfiguration().locale.getLanguage().equals("de"))))
			{
				// Label height is 35% of 18.7% of the screen height for the long label in Polish
				// or German and 32.5% otherwise; the width is 90% of the button width in both
				// cases.
				localLayoutParams2 = new RelativeLayout.LayoutParams((int)(filterButton.getButtonWidth() * 0.9D), (int)(buttonTextHeight * 0.35D));
			}
			else
			{
				localLayoutParams2 = new RelativeLayout.LayoutParams((int)(filterButton.getButtonWidth() * 0.9D), (int)(buttonTextHeight * 0.325D));
			}
			filterText.setGravity(49);
			localLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			localLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Bottom margin of 4 dp converted with the display density and floored to whole
			// pixels.
			localLayoutParams2.setMargins(0, 0, 0, (int)Math.floor(4.0F * density));
			filterText.setLayoutParams(localLayoutParams2);
			filterText.setTextColor(getResources().getColor(ColorResources.filterLabelNormal));
			localRelativeLayout.addView(filterText);
			filterButtonContainer.addView(localRelativeLayout);
			// A separator follows every button except SEPIA and CUSTOM; SEPIA is added last in
			// prepareFilterList, so no separator trails the row.
			if ((localEditElement.kind != FilterType.SEPIA) && (localEditElement.kind != FilterType.CUSTOM))
			{
				buttonBackground = new ImageView(this.context);
				buttonBackground.setScaleType(ImageView.ScaleType.FIT_XY);
				buttonBackground.setBackgroundColor(getResources().getColor(ColorResources.panelBackground));
				buttonBackground.setImageResource(DrawableResources.filterSeparator);
				buttonBackground.setId(filterId + 50);
				buttonBackground.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
				filterButtonContainer.addView(buttonBackground);
			}
		}
	}

	/**
	 * Looks up a filter button by id inside the button container only; an id with no view gives
	 * null, and an exception, such as a failed cast when the id belongs to a label, is logged and
	 * also gives null.
	 */
	public CustomImageButton findFilterButton(int paramInt)
	{
		try
		{
			CustomImageButton localCustomImageButton = (CustomImageButton) ((LinearLayout) findViewById(IdResources.filterButtonContainer)).findViewById(paramInt);
			return(localCustomImageButton);
		}
		catch (Exception localException)
		{
			InstaxUtil.logMessage(this.tag, "ボタン情報の取得中に例外発生", localException, true);
		}
		return(null);
	}

	/**
	 * Linear search by filter type; returns null for a type with no entry, which applyFilter uses
	 * to skip the asynchronous conversion.
	 */
	public EditElement findFilterInfo(FilterType type)
	{
		EditElement filterInfo;
		Iterator<EditElement> iterator = filterButtons.iterator();
		while (iterator.hasNext())
		{
			filterInfo = iterator.next();
			if (type == filterInfo.kind)
			{
				return(filterInfo);
			}
		}
		return(null);
	}

	/**
	 * Public wrapper around buildColorFilter with the same arguments in the same order.
	 */
	public ColorMatrixColorFilter createColorFilter(ColorMatrix paramColorMatrix, int paramInt1, int paramInt2, int paramInt3)
	{
		return(buildColorFilter(paramColorMatrix, paramInt1, paramInt2, paramInt3));
	}

	//拡縮率コンバート
	public int scaleToProgress(int paramInt)
	{
		// Maps a stored scale (0 to 300, shown as 100 to 400) to progress, mirroring
		// ScaleSeekListener: 0, 100, 200 and 300 each own a snap zone, so scales between them
		// shift by one, three or five scaleSteps. 50 gives 50 + scaleStep; anything outside 0 to
		// 300 gives 0.
		int progress;
		if (paramInt == 0)
		{
			progress = EditState.scaleZeroStart;
		}
		else if (paramInt > 0 && paramInt < 100)
		{
			progress = EditState.scaleStep * 1;
			progress += paramInt;
		}
		else if (100 == paramInt)
		{
			progress = EditState.scale100Start;
			progress += EditState.scaleStep * 1;
		}
		else if (100 < paramInt && paramInt < 200)
		{
			progress = EditState.scaleStep * 3;
			progress += paramInt;
		}
		else if (200 == paramInt)
		{
			progress = EditState.scale200Start;
			progress += EditState.scaleStep * 1;
		}
		else if (200 < paramInt && paramInt < 300)
		{
			progress = EditState.scaleStep * 5;
			progress += paramInt;
		}
		else if (300 == paramInt)
		{
			progress = EditState.scale300Progress;
		}
		else
		{
			progress = 0;
		}
		return(progress);
	}

	/**
	 * Closes the panels and returns to EDIT_MODE only when the adjust layout is showing; an open
	 * filter row or slider panel alone is left as it is.
	 */
	public void dismissEditPanels()
	{
		if (this.adjustLayout.getVisibility() == View.VISIBLE)
		{
			hideEditPanels();
			this.editState.setMode(EditState.EditorMode.EDIT_MODE);
		}
	}

	/**
	 * reset() on EditState, then setCurrentValue(null) keeps the same state object and moves every
	 * bar, readout and filter highlight to its values while the listeners are muted.
	 */
	public void resetEdits()
	{
		this.editState.reset();
		setCurrentValue(null);
	}

	// レイアウトの初期設定
	public void initialize(Handler handler, Activity activity, int height, int width, int page, EditState state)
	{
		// Inflating comes first because every findViewById in the setup calls below reads from
		// this layout.
		LayoutInflater.from(this.context).inflate(LayoutResources.layoutEditPanel, this);
		this.callbackHandler = handler;
		this.screenHeight = height;
		this.screenWidth = width;
		this.pageIndex = page;
		this.prefs = this.context.getSharedPreferences(getResources().getString(StringResources.prefsName), Activity.MODE_PRIVATE);
		this.uiHandler = new Handler(this);
		// uiHandler has to exist before the error notifier here and the control dialog below,
		// since both are given it.
		this.errorNotifier = new ErrorDialogManager(activity, uiHandler);
		this.loadingDialog = new ProgressDialog2(this.context);
		// editState is assigned before the setup calls because setupSeekBarsAndTexts and
		// setupAdjustSliders read values from it.
		this.editState = state;
		//編集パネル下段部分の初期設定
		setupBottomBar((int)Math.floor(0.115D * height));
		//編集パネル上段部分の初期設定(フィルタ設定も含む）
		setupAdjustPanels((int)Math.floor(0.187D * height));
		setupTouchListeners();
		// Highlights the button whose id editState already holds as current; when that id is
		// Integer.MIN_VALUE no view matches and nothing is highlighted.
		updateFilterButtonState();

		this.filterDialog = new InstaxControlDialog(this.context);
		this.filterDialog.buildViews(this.uiHandler);
	}

	// 編集内容があれば確認ダイアログを表示し、なければそのまま閉じる
	public void requestClose()
	{
		// Change flags for text and template movement come only from a MyTemplatePreviewActivity
		// host; for a PreviewActivity host the active selection replaces the movement flag.
		boolean textChanged;
		boolean layoutChanged;
		if (getContext() instanceof MyTemplatePreviewActivity)
		{
			textChanged = ((MyTemplatePreviewActivity) this.context).hasEditedItems(false);
			layoutChanged = ((MyTemplatePreviewActivity) this.context).hasMovedTemplate();
		}
		else
		{
			textChanged = false;
			layoutChanged = false;
		}
		boolean changed = getContext() instanceof PreviewActivity ? ((PreviewActivity) this.context).hasActiveSelection() : layoutChanged;
		// With no change in values, type, adjustments, text or layout the panel reports NONE at
		// once; otherwise the control dialog's undo confirmation is shown instead of closing.
		if (!this.editState.hasValuesChanged() && !this.editState.isModified() && !this.editState.hasTypeChanged()
				&& !this.editState.hasAdjustmentsChanged() && !textChanged && !changed)
		{
			postResult(ResultAction.NONE);
			return;
		}
		this.filterDialog.showImageEditUndo(0, false);
		this.filterDialog.show();
	}

	/**
	 * Works as a toggle: an open adjust layout hides every panel and returns to EDIT_MODE;
	 * otherwise the editor enters EDIT_ADJUST_MODE, only the adjust layout shows, and overlay,
	 * layout, bottom bar and panel are raised in that order so the bottom bar stays above the
	 * overlay.
	 */
	public void showAdjustPanel()
	{
		if (this.adjustLayout.getVisibility() == View.VISIBLE)
		{
			hideEditPanels();
			this.editState.setMode(EditState.EditorMode.EDIT_MODE);
			return;
		}
		this.editState.setMode(EditState.EditorMode.EDIT_ADJUST_MODE);
		this.adjustOverlayLayout.setVisibility(View.VISIBLE);
		this.adjustLayout.setVisibility(View.VISIBLE);
		this.adjustLayout.setClickable(true);
		this.sliderPanel.setVisibility(View.INVISIBLE);
		this.filterButtonContainer.setVisibility(View.INVISIBLE);
		this.adjustOverlayLayout.bringToFront();
		this.adjustLayout.bringToFront();
		bottomBar.bringToFront();
		this.adjustTabButton.setSelected(true);
		this.filterTabButton.setSelected(false);
		this.customTabButton.setSelected(false);
		this.bringToFront();
	}

	/**
	 * After this, methods that read editState fail until setCurrentValue is called with a non-null
	 * state, which stores it again.
	 */
	public void clearEditState()
	{
		if (this.editState != null)
		{
			this.editState = null;
		}
	}

	public void resetToDefaults()
	{
		// commitAll() on EditState followed by the same muted resync of every bar as resetEdits.
		this.editState.commitAll();
		this.setCurrentValue(null);
	}

	public void onFilterButtonSelected(int paramInt)
	{
		// The button id is the filter type's value, so fromValue recovers the type.
		FilterType filterType = FilterType.fromValue(paramInt);

		// History and tertiary type are saved before the current selection changes, so message 533
		// in handleMessage or an exception in applyFilter can restore both.
		this.editState.savePreviousHistory();
		this.editState.saveTertiaryType();
		this.editState.setHistoryCurrent(paramInt);

		postFilterSelected(filterType);
	}

	public void rotateImage(float paramFloat, ScalableView paramScalableCanvasView)
	{
		// paramFloat is the stored angle 0 to 360; subtracting 180 gives the turn in degrees, so
		// 200 rotates the image by 20.
		paramFloat -= 180.0F;
		// The view checks the turn at the current scale factor (pending + 100) / 100, e.g. pending
		// 50 gives 1.5; when it refuses, the matrix and the readouts are left as they are.
		ScalableView.AdjustResult result = paramScalableCanvasView.adjustRotate(paramFloat, (getCurrentScale() + 100) / 100.0F, paramScalableCanvasView.getCurrentCenter(), this.isExpansion);
		if (!result.accepted)
		{
			return;
		}
		TrackedMatrix localTrakingMatrix = paramScalableCanvasView.getCalcMatrix();
		// The offset returned by the view is applied first, so the pivot computed below already
		// includes it.
		localTrakingMatrix.postTranslate(result.offset.x, result.offset.y);
		PointF localPointF2 = paramScalableCanvasView.getImageCenterPoint();
		float f4 = 0.0F;
		// When only one of the template's top and bottom offsets is set, the pivot moves by half
		// of it, down for top and up for bottom: a top offset of 40 moves it 20 px down; with both
		// or neither set it stays at the image centre.
		if (paramScalableCanvasView.getTemplateOffSetTopY() > 0.0F && paramScalableCanvasView.getTemplateOffSetBottomY() == 0.0F)
		{
			// マージン検出の中央値の補填
			// マージンの半分だけ中央点をずらす
			f4 = paramScalableCanvasView.getTemplateOffSetTopY() / 2;
		}
		else if (paramScalableCanvasView.getTemplateOffSetTopY() == 0.0F && paramScalableCanvasView.getTemplateOffSetBottomY() > 0.0F)
		{
			f4 = -paramScalableCanvasView.getTemplateOffSetBottomY() / 2;
		}
		PointF localPointF1 = new PointF(localPointF2.x + localTrakingMatrix.getTransX(), localPointF2.y + localTrakingMatrix.getTransY() + f4);
		// Scale is applied before rotation, both about the same pivot.
		localTrakingMatrix.postScale(result.scale, result.scale, localPointF1.x, localPointF1.y);
		localTrakingMatrix.postRotate(paramFloat, localPointF1.x, localPointF1.y);
		paramScalableCanvasView.setImageMatrix(localTrakingMatrix);
		paramScalableCanvasView.sendUpdateMessage();
		this.editState.setApplied(true);
		this.rotateValueText.setText(String.valueOf(editState.getCurrentValue() - 180));
		//回転してから縮小率のプログレスバーを動かす処理
		this.editState.setTargetB((int)(result.scale * 100.0F - 100.0F));
		this.setSeekBarScale((int)(result.scale * 100.0F));
	}

	/**
	 * Rebuilds the view's matrix from the stored angle and scale; returns true when the new scale
	 * fits and false when the previous scale had to be restored.
	 */
	public boolean scaleImage(ScalableView paramScalableCanvasView)
	{
		int i = this.editState.getCurrentValue() - 180;
		float f1 = (this.editState.getPendingValue() + 100) / 100.0F;
		PointF localPointF1 = paramScalableCanvasView.getCurrentCenter();
		TrackedMatrix localTrakingMatrix = paramScalableCanvasView.getCalcMatrix();
		PointF localPointF2 = paramScalableCanvasView.getImageCenterPoint();
		float f4 = 0.0F;
		if (paramScalableCanvasView.getTemplateOffSetTopY() > 0.0F && paramScalableCanvasView.getTemplateOffSetBottomY() == 0.0F)
		{
			// マージン検出の中央値の補填
			// マージンの半分だけ中央点をずらす
			f4 = paramScalableCanvasView.getTemplateOffSetTopY() / 2;
		}
		else if (paramScalableCanvasView.getTemplateOffSetTopY() == 0.0F && paramScalableCanvasView.getTemplateOffSetBottomY() > 0.0F)
		{
			f4 = -paramScalableCanvasView.getTemplateOffSetBottomY() / 2;
		}
		PointF localPointF3 = new PointF(localPointF2.x + localTrakingMatrix.getTransX(), localPointF2.y + localTrakingMatrix.getTransY() + f4);
		boolean insideFrame = true;
		// An out-of-bounds scale restores the value ScaleSeekListener backed up and moves the bar
		// back through setSeekBarScale, which does not call into the host activity again.
		if (paramScalableCanvasView.isOutOfBounds(f1, i, localPointF1))
		{
			// 設定値を復旧
			this.editState.restoreTargetB();
			// SeekBarに戻った値を挿入
			this.setSeekBarScale(this.editState.getPendingValue() + 100);
			f1 = (this.editState.getPendingValue() + 100) / 100.0F;
			insideFrame = false;
		}
		// Same order as rotateImage: scale then rotate about the template-adjusted centre, using
		// the possibly restored factor.
		localTrakingMatrix.postScale(f1, f1, localPointF3.x, localPointF3.y);
		localTrakingMatrix.postRotate(i, localPointF3.x, localPointF3.y);
		paramScalableCanvasView.setImageMatrix(localTrakingMatrix);
		paramScalableCanvasView.sendUpdateMessage();
		// 表示値を挿入
		this.scaleValueText.setText(String.valueOf(this.editState.getPendingValue() + 100));
		// 変更を知らせる
		if (insideFrame)
		{
			this.editState.setApplied(true);
			return(true);
		}

		return(false);
	}

	/**
	 * paramBoolean picks the progress dialog with a converting message, replacing one already
	 * showing, over the plain one. The ready flag is raised for the whole call and lowered in
	 * finally only for filters applied right away; for QUALITY_SP2 and CHEKI it stays raised until
	 * ConvertImageTask finishes.
	 */
	public void applyFilter(final ArrayList<ScalableView> paramArrayList, FilterType paramFilterInfo, TemplateBunkatsuView paramTemplateBunkatsuView, TemplateKumiView paramTemplateKumiView, ScalableView paramScalableCanvasView, int paramInt, boolean paramBoolean)
	{
		if (paramBoolean)
		{
			if (this.loadingDialog.isShowing())
			{
				this.loadingDialog.dismiss();
			}
			this.loadingDialog.showProgressWithMessage(getResources().getString(StringResources.convertingMessage));
		}
		else
		{
			this.loadingDialog.showProgress();
		}

		try
		{
			this.editState.setReady(true);

			// Integer.MIN_VALUE means no TemplateBunkatsuView cell; with such a view the first
			// list entry's tag gives the cell index.
			int tag = Integer.MIN_VALUE;
			// The previous filter is read from the TemplateBunkatsuView cell, else from the
			// TemplateKumiView, else from editState.
			FilterType previousFilterType = this.editState.getQuaternaryType();

			if (paramTemplateBunkatsuView != null)
			{
				tag = Integer.valueOf(paramArrayList.get(0).getTag().toString()).intValue();
				previousFilterType = paramTemplateBunkatsuView.getFilterModeAt(tag);
				paramTemplateBunkatsuView.setFilteringFlag(tag, true);
			}
			else if (paramTemplateKumiView != null)
			{
				previousFilterType = paramTemplateKumiView.getTemplateKumiFilterMode();
			}

			// 適用済みの特殊フィルタから別のフィルタに切り替える場合は元画像に戻す
			if ((((previousFilterType == FilterType.CHEKI) && (paramFilterInfo != FilterType.QUALITY_SP2) && (paramFilterInfo != FilterType.CHEKI))
				 || ((previousFilterType == FilterType.QUALITY_SP2) && (paramFilterInfo != FilterType.QUALITY_SP2) && (paramFilterInfo != FilterType.CHEKI)))
				 && InstaxUtil.isSp2FilterMode(previousFilterType))
			{
				// Leaving CHEKI or QUALITY_SP2 for any type other than those two restores the
				// original bitmap, so the new filter is not laid over the enhanced image; with a
				// TemplateKumiView only paramScalableCanvasView is restored, otherwise each view
				// in the list.
				if (paramTemplateKumiView != null)
				{
					paramTemplateKumiView.setTemplateKumiFilterMode(paramFilterInfo);
					// 元画像に戻す
					paramScalableCanvasView.restoreOriginalBitmap();
				}
				else
				{
					Iterator<ScalableView> iterator = paramArrayList.iterator();
					while (iterator.hasNext())
					{
						ScalableView scalableView = iterator.next();
						scalableView.restoreOriginalBitmap();
					}
				}
			}
			// The new type is recorded in the template view and editState before applying, so
			// CUSTOM later resolves to it in getFilterMatrix.
			storeFilterMode(paramFilterInfo, tag, paramTemplateBunkatsuView, paramTemplateKumiView);
			// 通常フィルタ処理
			if ((paramFilterInfo == FilterType.DEFAULT) || (paramFilterInfo == FilterType.MONOTONE) || (paramFilterInfo == FilterType.SEPIA))
			{
				// DEFAULT, MONOTONE and SEPIA are pure color-matrix filters applied on this
				// thread; other types take the asynchronous path only if findFilterInfo finds
				// them.
				applyFilterToViews(paramArrayList, paramFilterInfo);
			}
			else if (findFilterInfo(paramFilterInfo) != null)
			{
				ScalableView localUUView = null;
				// For a split template the result goes to the cell view named by the first view's
				// tag, otherwise to paramScalableCanvasView.
				if (paramInt == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue())
				{
					int k = Integer.valueOf(paramArrayList.get(0).getTag().toString()).intValue();
					localUUView = paramTemplateBunkatsuView.getScalableViewAt(k);
				}
				else
				{
					localUUView = paramScalableCanvasView;
				}
				convertImageAsync(paramArrayList, localUUView, paramFilterInfo, true);
			}
		}
		catch (Exception localException)
		{
			// Any exception rolls back the history and tertiary type saved by
			// onFilterButtonSelected and closes the progress dialog.
			this.editState.restorePreviousHistory();
			this.editState.restoreTertiaryType();
			this.loadingDialog.dismiss();
			InstaxUtil.logMessage(this.tag, "画像変換処理中に例外発生", localException, true);
		}
		finally
		{
			// 変換フラグのリセット
			if ((paramFilterInfo != FilterType.CUSTOM) && (paramFilterInfo != FilterType.QUALITY_SP2) && (paramFilterInfo != FilterType.CHEKI))
			{
				// With a TemplateBunkatsuView the cell's filtering flag is cleared and ready drops
				// only once no cell is still filtering; without one ready drops at once.
				if (paramTemplateBunkatsuView != null)
				{
					paramTemplateBunkatsuView.setFilteringFlag(Integer.valueOf(paramArrayList.get(0).getTag().toString()).intValue(),
							false);
					if (!paramTemplateBunkatsuView.hasFilteredView())
					{
						this.editState.setReady(false);
					}
				}
				else
				{
					this.editState.setReady(false);
				}
			}
			else if ((paramFilterInfo == FilterType.CUSTOM) && (EditState.getMode() != EditState.EditorMode.EDIT_FILTER_MODE))
			{
				// CUSTOM outside EDIT_FILTER_MODE also ends the ready state and closes the dialog
				// here.
				this.editState.setReady(false);
				this.loadingDialog.dismiss();
			}

			// Buttons are redrawn only when ready is false, so while a conversion is running they
			// are not redrawn here.
			if (!this.editState.isReady())
			{
				refreshFilterButtonState();
			}
		}
	}

	public void refreshFilterButtonState()
	{
		// Highlights the button whose id editState holds as current, through findFilterButton.
		setFilterButtonState(findFilterButton(this.editState.getHistoryCurrent()));
	}

	public void hideValueText()
	{
		this.adjustValueText.setVisibility(View.GONE);
	}

	/**
	 * 画像フィルタ処理を行う
	 * @param paramArrayList ScalableViewのリスト
	 * @param paramScalableCanvasView 変換結果を表示するView
	 * @param paramFilterInfo フィルター情報
	 * @param paramBoolean 変換結果を呼び出し元へ通知する場合true
	 */
	public void convertImageAsync(ArrayList<ScalableView> paramArrayList, View paramScalableCanvasView, FilterType paramFilterInfo, boolean paramBoolean)
	{
		// Only the first view's file path, tag and original bitmap are used; the whole list is
		// passed on so the result's color filter can be reapplied to every view.
		this.loadingDialog.showProgress();

		String str = paramArrayList.get(0).getFilePath();
		int i = Integer.valueOf(paramArrayList.get(0).getTag().toString()).intValue();
		// A non-empty path starts ConvertImageTask; an empty one posts 533 with arg1 2 to
		// uiHandler, which handleMessage turns into the general conversion error and a history
		// rollback.
		if (!InstaxUtil.isEmpty(str))
		{
			InstaxUtil.logDebug(this.tag, "ConvertI2ImageAsyncTask Start");
			ConvertImageTask convertImageTask = new ConvertImageTask(str, findFilterInfo(paramFilterInfo), i,
					paramScalableCanvasView, paramBoolean, paramArrayList);
			convertImageTask.execute(new Bitmap[] {paramArrayList.get(0).getOriginalBmp()});
			return;
		}
		else
		{
			Message localMessage = Message.obtain();
			localMessage.arg1 = 2;
			localMessage.what = 533;
			this.editState.setReady(false);
			this.uiHandler.sendMessage(localMessage);
		}
	}

	/** 現在の拡縮率を取得する */
	public int getCurrentScale()
	{
		// Stored scale offset; 0 means 100%, which is why callers add 100.
		return this.editState.getPendingValue();
	}

	/** フィルタ情報の取得 */
	public ArrayList<EditElement> getFilterButtonsInfo()
	{
		return this.filterButtons;
	}

	/** 拡大状態を取得する */
	public boolean getIsExpansion()
	{
		return this.isExpansion;
	}

	/** SeekBarの最大回転数を取得 */
	public int getMaxRotate()
	{
		return EditState.maxRotate;
	}

	/** SeekBarの最大拡大率を取得 */
	public float getMaxScaleRate()
	{
		return EditState.maxScaleRate;
	}

	/**
	 * 各スライダー値を設定＆フィルタを適用します。
	 * 
	 * @param paramInt1 設定値
	 * @param adjustment つまみ識別子
	 * @param paramInt2 調整値幅
	 * @param paramArrayList ScalableViewのリスト
	 * @param paramI2BunkatsuImageButton 分割テンプレートのビュー（nullの場合あり）
	 **/
	public void setManualFilterValue(int paramInt1, EditState.ColorAdjustment adjustment, int paramInt2, ArrayList<ScalableView> paramArrayList, TemplateBunkatsuView paramI2BunkatsuImageButton)
	{
		// Stores paramInt1 in editState for the given adjustment and, when present, in the
		// TemplateBunkatsuView, then shows the value relative to the centre and reapplies CUSTOM:
		// paramInt2 100 and paramInt1 70 give the readout +20.
		if (adjustment == EditState.ColorAdjustment.BRIGHTNESS)
		{
			this.editState.setBrightness(paramInt1);
			// 分割単位に値を持たせる
			if (paramI2BunkatsuImageButton != null)
			{
				paramI2BunkatsuImageButton.setManualFilterBrightnessVal(paramInt1);
			}
		}
		else if (adjustment == EditState.ColorAdjustment.CONTRAST)
		{
			this.editState.setContrast(paramInt1);
			// 分割単位に値を持たせる
			if (paramI2BunkatsuImageButton != null)
			{
				paramI2BunkatsuImageButton.setManualFilterContrastVal(paramInt1);
			}
		}
		else if (adjustment == EditState.ColorAdjustment.SATURATION)
		{
			this.editState.setSaturation(paramInt1);
			// 分割単位に値を持たせる
			if (paramI2BunkatsuImageButton != null)
			{
				paramI2BunkatsuImageButton.setManualFilterSaturarionVal(paramInt1);
			}
		}
		// 実値調整（-最大/2 ～ 最大/2にする）
		if (adjustment != null)
		{
			// A null adjustment leaves the readout unchanged but still reapplies the filter.
			setValue(paramInt1 - (paramInt2 / 2));
		}
		// カスタムフィルタ適用
		applyFilterToViews(paramArrayList, FilterType.CUSTOM);
	}
 // ---------------------------------------------------- 各イベントリスナー ----------------------------------------------------

	@Override
	public boolean handleMessage(Message paramMessage)
	{
		// Handles uiHandler messages; it always returns false and clears the locked view after
		// every message, handled or not.
		InstaxUtil.logDebug(this.tag, "イベント受信 : " + paramMessage.what);
		try
		{
			Message localMessage = Message.obtain();
			switch (paramMessage.what)
			{
				case 500:
					InstaxUtil.logDebug(this.tag, "[EVENT_DISMISS_DIALOG]");
					this.filterDialog.dismiss();
					break;
				// Conversion failure: arg1 1 shows the memory error and any other value the
				// general error, then the tertiary type and history saved before the change are
				// restored.
				case 533:
					InstaxUtil.logDebug(this.tag, "[EVENT_ERROR_CONVERT_IMAGE]");
					if (this.loadingDialog.isShowing()) {
						this.loadingDialog.dismiss();
					}
					if (paramMessage.arg1 == 1) {
						this.errorNotifier.showMessageWithArgs(ErrorDialogManager.ErrorType.ERROR_I2_CONVERT_MEMORY_ERROR, null);
					} else {
						this.errorNotifier.showMessageWithArgs(ErrorDialogManager.ErrorType.ERROR_I2_CONVERT_ETC_ERROR, null);
					}
					this.editState.restoreTertiaryType();
					this.editState.restorePreviousHistory();
					InstaxUtil.logDebug(this.tag, String.format("フィルター適用処理終了[%s]", new Object[] {this.editState.getQuaternaryType().toString()}));
					break;
				// Arrives 500 ms after the finger leaves a color slider and hides the readout.
				case 534:
					hideValueText();
					break;
				// Closes the dialog, restores every EditState value and reports DISCARD to the
				// owner.
				case 506:
					InstaxUtil.logDebug(this.tag, "[EVENT_EDITINFO_DISCARD]");
					this.filterDialog.dismiss();
					this.editState.restoreAll();
					postResult(ResultAction.DISCARD);
					break;

			}
		}
		catch (Exception localException)
		{
			InstaxUtil.logMessage(this.tag, "handleMessage() [Exception 発生]", localException, true);
		}
		// ビューのロック解除
		InstaxUtil.setLockedView(null);
		return(false);
	}

	@Override
	protected void onMeasure(int paramInt1, int paramInt2)
	{
		super.onMeasure(paramInt1, paramInt2);
		int progressWidth = this.rotateBar.getWidth();
	}

	/**
	 * Brings every bar, readout and filter highlight in line with EditState; a non-null argument
	 * also replaces the stored state. suppressListeners is held throughout so no setProgress call
	 * writes into EditState or posts a message.
	 */
	public void setCurrentValue(EditState paramPhotoEditState)
	{
		this.suppressListeners = true;
		if (paramPhotoEditState != null)
		{
			this.editState = paramPhotoEditState;
		}
		this.rotateBar.setProgress(rotateToProgress(this.editState.getCurrentValue()));
		// 実値
		this.rotateValueText.setText(String.valueOf(this.editState.getCurrentValue() - 180));
		this.scaleBar.setProgress(scaleToProgress(this.editState.getPendingValue()));
		// 実値
		this.scaleValueText.setText(String.valueOf(this.editState.getPendingValue() + 100));
		// 色味
		this.brightnessBar.setProgress(valueToProgress(this.editState.getBrightness(), EditState.brightnessMax, this.brightnessBar.getMax()));
		this.contrastBar.setProgress(valueToProgress(this.editState.getContrast(), EditState.contrastMax, this.contrastBar.getMax()));
		this.saturationBar.setProgress(valueToProgress(this.editState.getSaturation(), EditState.saturationMax, this.saturationBar.getMax()));
		// The filter highlight is refreshed inside the muted section too, from the state just
		// applied.
		refreshFilterButtonState();
		this.suppressListeners = false;
	}

	/**
	 * Keeps editState's current history id and the buttons' selected state together. Null clears
	 * the current highlight and sets the id to Integer.MIN_VALUE; with no current id the given
	 * button is selected and becomes current; otherwise all buttons and labels are reset, the
	 * previous one cleared, the stored current one highlighted, and then the given button's id
	 * stored.
	 */
	public void setFilterButtonState(CustomImageButton button)
	{
		if (button == null)
		{
			if (this.editState.getHistoryCurrent() != Integer.MIN_VALUE)
			{
				CustomImageButton needResetButton = (CustomImageButton) findViewById(this.editState.getHistoryCurrent());
				needResetButton.setSelected(false);
				this.editState.setHistoryCurrent(Integer.MIN_VALUE);
			}
		}
		else if (this.editState.getHistoryCurrent() == Integer.MIN_VALUE)
		{
			button.setSelected(true);
			this.editState.setHistoryCurrent(button.getId());
			((TextView)this.filterButtonContainer.findViewById(button.getId() + 100)).setTextColor(getResources().getColor(ColorResources.textSelected));
		}
		else
		{
			// Labels are found at button id + 100, as populateFilterButtons assigned them.
			for (int i = 0; i < this.filterButtons.size(); i++)
			{
				findFilterButton(((EditElement)this.filterButtons.get(i)).index).setSelected(false);
				((TextView)this.filterButtonContainer.findViewById(((EditElement)this.filterButtons.get(i)).index + 100)).setTextColor(getResources().getColor(ColorResources.textNormal));
			}
			if (findFilterButton(this.editState.getHistoryPrev()) != null)
			{
				findFilterButton(this.editState.getHistoryPrev()).setSelected(false);
				((TextView)this.filterButtonContainer.findViewById(this.editState.getHistoryPrev() + 100)).setTextColor(getResources().getColor(ColorResources.textNormal));
			}
			if (findFilterButton(this.editState.getHistoryCurrent()) != null)
			{
				findFilterButton(this.editState.getHistoryCurrent()).setSelected(true);
				((TextView)this.filterButtonContainer.findViewById(this.editState.getHistoryCurrent() + 100)).setTextColor(getResources().getColor(ColorResources.textSelected));
				this.editState.setHistoryCurrent(button.getId());
			}
		}
	}

	/**
	 * フィルタモードを保存する
	 * */
	public void setFilterMode(FilterType type)
	{
		// Only writes the type into editState; nothing is redrawn or converted.
		this.editState.setQuaternaryType(type);
	}

	public void setIsExpansion(boolean paramBoolean)
	{
		this.isExpansion = paramBoolean;
	}

	/** SeekBarの進捗度を設定する=このイベントでの画像回転は行わない */
	public void setSeekBarRotate(int paramInt)
	{
		// paramInt is the shown angle; adding 180 gives the stored angle, so -30 becomes 150.
		// notifyRotate is off only around setProgress, so RotateSeekListener stores the angle but
		// posts no 556.
		this.notifyRotate = false;
		this.rotateBar.setProgress(rotateToProgress(paramInt + 180));
		this.rotateValueText.setText(String.valueOf(paramInt));
		this.notifyRotate = true;
		this.editState.setApplied(true);
	}

	/** SeekBarの進捗度を設定する=このイベントでの画像表示拡大/縮小処理は行わない */
	public void setSeekBarScale(int paramInt)
	{
		// paramInt is the shown percentage; subtracting 100 gives the stored scale, so 150 becomes
		// 50. notifyPreview is off only around setProgress, so ScaleSeekListener stores the value
		// but does not call the host activity.
		this.notifyPreview = false;
		//拡縮率の設定
		this.scaleBar.setProgress(scaleToProgress(paramInt - 100));
		this.scaleValueText.setText(String.valueOf(paramInt));
		this.notifyPreview = true;
		this.editState.setApplied(true);
	}

	//プロパティ系保存
	private void setupTouchListeners()
	{
		// Save reports UPDATE; a MyTemplatePreviewActivity host is first told through
		// onTextEditReady.
		this.saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View paramView)
			{
				if (getContext() instanceof MyTemplatePreviewActivity)
				{
					((MyTemplatePreviewActivity) context).onTextEditReady();
				}
				postResult(ResultAction.UPDATE);
			}
		});
		// Apply only recolors its label on DOWN and runs requestClose on UP, never on CANCEL.
		this.applyButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				int i = paramMotionEvent.getAction();
				if (i == MotionEvent.ACTION_DOWN)
				{
					((TextView)findViewById(IdResources.applyButtonText)).setTextColor(getResources().getColor(ColorResources.textSelected));
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP ||
						paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					((TextView)findViewById(IdResources.applyButtonText)).setTextColor(getResources().getColor(ColorResources.textNormal));
					if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						requestClose();
					}
				}
				return(false);
			}
		});
		// The adjust tab highlights itself on DOWN; on UP it clears the tabs if the adjust layout
		// is already open and always posts 554, leaving the panel change to the owner; CANCEL only
		// clears the highlight.
		this.adjustTabButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				int i = paramMotionEvent.getAction();
				if (i == MotionEvent.ACTION_DOWN)
				{
					setButtonStatus(paramView);
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || 
						paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						if (adjustLayout.getVisibility() == View.VISIBLE)
						{
							setButtonStatus(null);
						}
						Message localMessage = Message.obtain();
						localMessage.what = 554;
						callbackHandler.sendMessage(localMessage);
					}
					else
					{
						// キャンセル時
						setButtonStatus(null);
					}
				}
				return(false);
			}
		});
		// Toggles the filter row: on UP a showing row closes all panels and returns to EDIT_MODE,
		// otherwise only the row is shown. 557 with obj EDIT_FILTER_MODE is posted only when the
		// editor is in EDIT_ADJUST_MODE, so closing, which has just set EDIT_MODE, never posts it.
		this.filterTabButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				int i = paramMotionEvent.getAction();
				if (i == MotionEvent.ACTION_DOWN)
				{
					// ----------指を押し下げたとき----------
					setButtonStatus(paramView);
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || 
						paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// ----------指を離したとき or キャンセル----------
					if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						// ----------指を離したとき----------
						Message localMessage = Message.obtain();
						if (filterButtonContainer.getVisibility() == View.VISIBLE)
						{
							setButtonStatus(null);
							hideEditPanels();
							editState.setMode(EditState.EditorMode.EDIT_MODE);
						}
						else
						{
							adjustOverlayLayout.setVisibility(View.VISIBLE);
							filterButtonContainer.setVisibility(View.VISIBLE);
							adjustLayout.setVisibility(View.INVISIBLE);
							adjustLayout.setClickable(false);
							sliderPanel.setVisibility(View.INVISIBLE);
							localMessage.obj = EditState.EditorMode.EDIT_FILTER_MODE;
						}
						if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE)
						{
							localMessage.what = 557;
							callbackHandler.sendMessage(localMessage);
						}
					}
					else
					{
						// ----------キャンセル----------
						setButtonStatus(null);
					}
				}
				return(false);
			}
		});
		// Same toggle for the color slider panel, posting 557 with EDIT_CUSTOM_FILTER_MODE only
		// from EDIT_ADJUST_MODE; on closing the tabs are reset by hideEditPanels.
		this.customTabButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
			{
				int i = paramMotionEvent.getAction();
				if (i == MotionEvent.ACTION_DOWN)
				{
					// ----------指を押し下げたとき----------
					setButtonStatus(paramView);
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP ||
						paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// ----------指を離したとき or キャンセル----------
					if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP)
					{
						Message localMessage = Message.obtain();
						if (sliderPanel.getVisibility() == View.VISIBLE)
						{
							hideEditPanels();
							editState.setMode(EditState.EditorMode.EDIT_MODE);
						}
						else
						{
							adjustOverlayLayout.setVisibility(View.VISIBLE);
							sliderPanel.setVisibility(View.VISIBLE);
							adjustLayout.setVisibility(View.INVISIBLE);
							adjustLayout.setClickable(false);
							filterButtonContainer.setVisibility(View.INVISIBLE);
							localMessage.obj = EditState.EditorMode.EDIT_CUSTOM_FILTER_MODE;
						}
						if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE)
						{
							localMessage.what = 557;
							callbackHandler.sendMessage(localMessage);
						}
					}
					else
					{
						// ----------キャンセル----------
						setButtonStatus(null);
					}
				}
				return(false);
			}
		});
	}

	/**
	 * With null all three tabs and labels go to normal; with a tab, only that one is selected and
	 * its label colored, compared by reference, so any other view deselects all three.
	 */
	private void setButtonStatus(View paramView)
	{
		if (paramView == null)
		{
			// すべてOFF
			this.adjustTabButton.setSelected(false);
			((TextView)findViewById(IdResources.adjustTabText)).setTextColor(getResources().getColor(
					ColorResources.textNormal));
			this.filterTabButton.setSelected(false);
			((TextView)findViewById(IdResources.filterTabText)).setTextColor(getResources().getColor(
					ColorResources.textNormal));
			this.customTabButton.setSelected(false);
			((TextView)findViewById(IdResources.customTabText)).setTextColor(getResources().getColor(
					ColorResources.textNormal));
			return;
		}
		// 選択アイテムのみON
		this.filterTabButton.setSelected(paramView == this.filterTabButton);
		((TextView)findViewById(IdResources.filterTabText)).setTextColor(paramView == this.filterTabButton ? 
				getResources().getColor(ColorResources.textSelected) : getResources().getColor(ColorResources.textNormal));
		this.adjustTabButton.setSelected(paramView == this.adjustTabButton);
		((TextView)findViewById(IdResources.adjustTabText)).setTextColor(paramView == this.adjustTabButton ? 
				getResources().getColor(ColorResources.textSelected) : getResources().getColor(ColorResources.textNormal));
		this.customTabButton.setSelected(paramView == this.customTabButton);
		((TextView)findViewById(IdResources.customTabText)).setTextColor(paramView == this.customTabButton ? 
				getResources().getColor(ColorResources.textSelected) : getResources().getColor(ColorResources.textNormal));
	}

	/**
	 * Positive values get a leading plus; zero shows as 0 and negatives keep their own minus, so
	 * 20 shows +20 and -5 shows -5.
	 */
	public void setValue(int paramInt)
	{
		String str2;
		String str1 = String.valueOf(paramInt);
		if (paramInt > 0)
		{
			str2 = "+" + str1;
		}
		else
		{
			str2 = str1;
		}
		this.adjustValueText.setText(str2);
	}

	// 編集結果を呼び出し元へ通知する
	public void postResult(ResultAction result)
	{
		// Panels are hidden before the result goes out as message 551 carrying the ResultAction.
		hideEditPanels();
		Message localMessage = Message.obtain();
		localMessage.what = 551;
		localMessage.obj = result;
		this.callbackHandler.sendMessage(localMessage);
	}

	/** 編集パネルを非表示にする */
	private void hideEditPanels()
	{
		// Hides every panel and resets all tab buttons and labels, but leaves the editor mode to
		// the caller.
		this.adjustOverlayLayout.setVisibility(View.INVISIBLE);
		this.adjustLayout.setVisibility(View.INVISIBLE);
		this.adjustLayout.setClickable(false);
		this.filterButtonContainer.setVisibility(View.INVISIBLE);
		this.sliderPanel.setVisibility(View.INVISIBLE);
		this.adjustTabButton.setSelected(false);
		this.filterTabButton.setSelected(false);
		this.customTabButton.setSelected(false);
		((TextView)findViewById(IdResources.filterTabText)).setTextColor(
				getResources().getColor(ColorResources.textNormal));
		((TextView)findViewById(IdResources.adjustTabText)).setTextColor(
				getResources().getColor(ColorResources.textNormal));
		((TextView)findViewById(IdResources.customTabText)).setTextColor(
				getResources().getColor(ColorResources.textNormal));
	}

	// 現在の選択ボタンに合わせてフィルタボタンの状態を更新する
	private void updateFilterButtonState()
	{
		// findViewById of an id with no view, such as Integer.MIN_VALUE, gives null, which
		// setFilterButtonState treats as clearing the highlight.
		setFilterButtonState((CustomImageButton) findViewById(this.editState.getHistoryCurrent()));
	}

	// フィルタモードを分割テンプレート/組テンプレートと編集状態に保存する
	private void storeFilterMode(FilterType filterType, int tag, TemplateBunkatsuView bunkatsuView, TemplateKumiView kumiView)
	{
		// Records the type in the TemplateBunkatsuView cell together with the current button id,
		// or in the TemplateKumiView, and in editState in every case.
		if (bunkatsuView != null)
		{
			bunkatsuView.setFilterModeAt(tag, filterType);
			bunkatsuView.setFilterButtonId(tag, this.editState.getHistoryCurrent());
		}
		else if (kumiView != null)
		{
			kumiView.setTemplateKumiFilterMode(filterType);
		}
		this.editState.setQuaternaryType(filterType);
	}

	// 呼び出し元のコールバック処理
	private void postFilterSelected(FilterType filterType)
	{
		// Message 550 with the type as obj and arg1 left at 0, unlike the reset button's 550,
		// which sets arg1 to 1.
		Message localMessage = Message.obtain();
		// 編集実行
		localMessage.what = 550;
		// フィルター情報
		localMessage.obj = filterType;
		this.callbackHandler.sendMessage(localMessage);
	}

	// カラーフィルタを各ビューに適用する
	private void applyFilterToViews(ArrayList<ScalableView> paramArrayList, FilterType paramFilterInfo)
	{
		// Builds one color filter from the type's matrix and the stored brightness, contrast and
		// saturation, and sets it on the drawable of each view in list order.
		ColorMatrixColorFilter colorMatrixColorFilter;
		ColorMatrix localColorMatrix = getFilterMatrix(paramFilterInfo);
		Iterator<ScalableView> localIterator;
		ScalableView scalableView;
		Drawable localDrawable;
		// Runs for CUSTOM, DEFAULT or a type with a matrix; QUALITY_SP2 and CHEKI passed in
		// directly change nothing here.
		if ((paramFilterInfo == FilterType.CUSTOM) || (paramFilterInfo == FilterType.DEFAULT) || (localColorMatrix != null))
		{
			colorMatrixColorFilter = buildColorFilter(localColorMatrix,
					this.editState.getBrightness(),
					this.editState.getContrast(),
					this.editState.getSaturation());
			localIterator = paramArrayList.iterator();
			while (localIterator.hasNext())
			{
				scalableView = localIterator.next();
				localDrawable = scalableView.getDrawable();
				if (localDrawable == null)
				{
					// The loop stops at the first view without a drawable; later views keep their
					// previous filter.
					break;
				}
				localDrawable.setColorFilter(colorMatrixColorFilter);
				localDrawable.invalidateSelf();
			}
			if (this.loadingDialog.isShowing())
			{
				this.loadingDialog.dismiss();
			}

			// Marks the edit applied only when the type differs from editState's primary type.
			if (paramFilterInfo != this.editState.getPrimaryType())
			{
				this.editState.setApplied(true);
			}
		}
	}

	// ------------------------------ フィルタ編集タブ処理 ------------------------------
	private class FilterButtonClickListener implements View.OnClickListener
	{
		private FilterButtonClickListener()
		{
		}

		@Override
		public void onClick(View paramView)
		{
			// Marks the state applied before onFilterButtonSelected saves history and posts 550.
			editState.setApplied(true);
			onFilterButtonSelected(paramView.getId());
		}
	}

	// ------------------------------ 調整タブ処理 ------------------------------ 
	public class AdjustSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
		{
			// Ignored entirely during setCurrentValue; otherwise turns the bar position into an
			// adjustment value and posts it as 553 with the bar as obj.
			if (!suppressListeners)
			{
				if (!syncingSeekBars)
				{
					adjustValueText.setVisibility(View.VISIBLE);
				}
				// 中央にロックした際の値
				int j = 0;
				// 初期値
				if (paramSeekBar == brightnessBar)
				{
					j = EditState.defaultBrightness;
				}
				else if (paramSeekBar == contrastBar)
				{
					j = EditState.defaultContrast;
				}
				else if (paramSeekBar == saturationBar)
				{
					j = EditState.defaultSaturation;
				}
				// The centre lock spans zoomSteps either side of the bar's middle; inside it the
				// thumb snaps to the middle and the value becomes that bar's default. Above it
				// 2*zoomSteps are removed, undoing valueToProgress: with max 110 and 5 steps, 70
				// becomes 60 and 57 snaps to 55.
				int k = paramSeekBar.getMax() / 2;
				int sliderSteps = EditState.zoomSteps;
				// 中央のステップ数でロックする
				if ((k - sliderSteps <= paramInt) && (paramInt <= k + sliderSteps))
				{
					// This setProgress calls back into this method with the middle value, which
					// posts the default a second time.
					paramSeekBar.setProgress(k);
					paramInt = j;
				}
				else if (paramInt >= k)
				{
					paramInt -= sliderSteps * 2;
				}
				Message localMessage = Message.obtain();
				localMessage.what = 553;
				localMessage.arg1 = paramInt;
				localMessage.obj = paramSeekBar;
				callbackHandler.sendMessage(localMessage);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar paramSeekBar)
		{
			adjustValueText.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar paramSeekBar)
		{
			Message localMessage = Message.obtain();
			// 調整値テキストを非表示にする
			localMessage.what = 534;
			localMessage.arg1 = 0;
			// The readout is hidden 500 ms after the finger lifts, through 534 on uiHandler.
			uiHandler.sendMessageDelayed(localMessage, 500L);
		}
	}

	public class RotateSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
		{
			if (!suppressListeners)
			{
				// Turns a bar position into an angle 0 to 360, snapping to 0, 90, 180, 270 or 360
				// inside each zone and removing one, three, five or seven rotationSteps between
				// zones; the value starts as rotate180Progress and keeps it if no range matches.
				int newValue = EditState.rotate180Progress;
				if ((EditState.rotateZeroStart <= paramInt) && (paramInt <= EditState.rotateZeroEnd))
				{
					// Snapping calls back into this method with a position in the same zone, so
					// the nested call stores the same angle.
					paramSeekBar.setProgress(EditState.rotateZeroStart);
					newValue = 0;
				}
				else if ((EditState.rotateZeroEnd < paramInt) && (paramInt < EditState.rotate90Start))
				{
					newValue = paramInt - EditState.rotationStep;
				}
				else if ((EditState.rotate90Start <= paramInt) && (paramInt <= EditState.rotate90End))
				{
					paramSeekBar.setProgress(EditState.rotate90Start + EditState.rotationStep);
					newValue = 90;
				}
				else if ((EditState.rotate90End < paramInt) && (paramInt < EditState.rotate180Start))
				{
					newValue = paramInt - EditState.rotationStep * 3;
				}
				else if ((EditState.rotate180Start <= paramInt) && (paramInt <= EditState.rotate180End))
				{
					paramSeekBar.setProgress(EditState.rotate180Progress);
					newValue = 180;
				}
				else if ((EditState.rotate180End < paramInt) && (paramInt < EditState.rotate270Start))
				{
					newValue = paramInt - EditState.rotationStep * 5;
				}
				else if ((EditState.rotate270Start <= paramInt) && (paramInt <= EditState.rotate270End))
				{
					paramSeekBar.setProgress(EditState.rotate270Start + EditState.rotationStep);
					newValue = 270;
				}
				else if ((EditState.rotate270End < paramInt) && (paramInt < EditState.rotate360Start))
				{
					newValue = paramInt - EditState.rotationStep * 7;
				}
				else if ((EditState.rotate360Start <= paramInt) && (paramInt <= EditState.rotate360Progress))
				{
					paramSeekBar.setProgress(EditState.rotate360Progress);
					newValue = 360;
				}
				// The previous angle is backed up before the new one is stored; 556 goes to the
				// owner only while notifyRotate is on.
				editState.backupTargetA();
				editState.setTargetA(newValue);
				if (notifyRotate)
				{
					Message localMessage = Message.obtain();
					localMessage.what = 556;
					callbackHandler.sendMessage(localMessage);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar paramSeekBar)
		{
			// Dragging the rotation bar clears isExpansion, which rotateImage then passes to
			// adjustRotate.
			isExpansion = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar paramSeekBar)
		{
		}
	}

	public class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
		{
			if (!suppressListeners)
			{
				// Same zone scheme for scale 0 to 300 with scaleStep; in the zero zone newScale
				// keeps its starting 0.
				int newScale = 0;
				if ((EditState.scaleZeroStart <= paramInt) && (paramInt <= EditState.scaleZeroEnd))
				{
					paramSeekBar.setProgress(EditState.scaleZeroStart);
				}
				else if ((EditState.scaleZeroEnd < paramInt) && (paramInt < EditState.scale100Start))
				{
					newScale = paramInt - EditState.scaleStep;
				}
				else if ((EditState.scale100Start <= paramInt) && (paramInt <= EditState.scale100End))
				{
					paramSeekBar.setProgress(EditState.scale100Start + EditState.scaleStep);
					newScale = 100;
				}
				else if ((EditState.scale100End < paramInt) && (paramInt < EditState.scale200Start))
				{
					newScale = paramInt - EditState.scaleStep * 3;
				}
				else if ((EditState.scale200Start <= paramInt) && (paramInt <= EditState.scale200End))
				{
					paramSeekBar.setProgress(EditState.scale200Start + EditState.scaleStep);
					newScale = 200;
				}
				else if ((EditState.scale200End < paramInt) && (paramInt < EditState.scale300Start))
				{
					newScale = paramInt - EditState.scaleStep * 5;
				}
				else if ((EditState.scale300Start <= paramInt) && (paramInt <= EditState.scale300Progress))
				{
					paramSeekBar.setProgress(EditState.scale300Progress);
					newScale = 300;
				}
				// The old scale is backed up so scaleImage can restore it when the new one does
				// not fit.
				editState.backupTargetB();
				editState.setTargetB(newScale);
				if (notifyPreview)
				{
					// A PreviewActivity host gets applyTemplateEdit and the method returns; a
					// MyTemplatePreviewActivity host gets clearSelectedTemplate instead. This
					// listener posts nothing to callbackHandler.
					if (getContext() instanceof PreviewActivity)
					{
						((PreviewActivity)getContext()).applyTemplateEdit();
						return;
					}
					if (getContext() instanceof MyTemplatePreviewActivity)
					{
						((MyTemplatePreviewActivity)getContext()).clearSelectedTemplate();
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar paramSeekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar paramSeekBar)
		{
		}
	}

	/**
	 * Runs the enhancement off the UI thread: doInBackground passes the bitmap given to execute to
	 * convertInBackground, and onPostExecute hands the result to onConvertFinished on the UI
	 * thread.
	 */
	@SuppressWarnings("rawtypes")
	private class ConvertImageTask extends AsyncTask
	{
		private EditElement filterInfo;
		private String filePath;
		private boolean fromTemplate;
		/**
		 * Set on failure to 1 for memory problems or 2 for other errors; read by onConvertFinished
		 * only when the result is null.
		 */
		private int resultCode;
		private int targetId;
		/**
		 * Receives the result bitmap if it is a ScalableView.
		 */
		private View targetView;
		private ArrayList<ScalableView> targetList;

		public ConvertImageTask(String paramString, EditElement paramEditElement, int paramInt, View paramView,
								boolean paramBoolean, ArrayList<ScalableView> paramArrayList)
		{
			this.filePath = paramString;
			this.filterInfo = paramEditElement;
			this.targetId = paramInt;
			this.targetView = paramView;
			this.fromTemplate = paramBoolean;
			this.targetList = paramArrayList;
		}

		/**
		 * Runs on the worker thread; I2FDIA_Exception is caught before Exception, and
		 * OutOfMemoryError separately since an Error is not an Exception.
		 */
		protected Bitmap convertInBackground(Bitmap[] bitmaps)
		{
			InstaxUtil.logDebug("LayoutEditPanel", "-- ConvertI2ImageAsyncTask Start --");
			try
			{
				// The source's EXIF data and a path in the app's private temp directory go to
				// ImageEnhancement with the element's style; the analysis folder under that path
				// is emptied first so no earlier run's files remain.
				byte[] filterData = InstaxUtil.getExifData(this.filePath);
				File tempDirectory = LayoutEditPanel.this.context.getDir("temp", Activity.MODE_PRIVATE);
				String filterDataPath = new File(tempDirectory.getAbsolutePath(), "data").getAbsolutePath();
				File analyzeResultDirectory = new File(filterDataPath + "/ffaipii");
				if (analyzeResultDirectory.exists())
				{
					InstaxUtil.logDebug("LayoutEditPanel", "Delete Analyze Result Directory.");
					FileUtils.deleteChildren(analyzeResultDirectory);
				}
				ImageEnhancement imageEnhancement = new ImageEnhancement();
				Bitmap resultBitmap = imageEnhancement.enhance(LayoutEditPanel.this.context,
					filterDataPath, this.filterInfo.style, filterData, bitmaps[0]);
				return(resultBitmap);
			}
			catch(I2FDIA_Exception localEnhanceException)
			{
				InstaxUtil.logMessage("LayoutEditPanel", "", localEnhanceException, true);
				// An enhancement exception whose message contains 10001 gets code 1, the same code
				// as OutOfMemoryError; any other exception gets code 2.
				if ((!InstaxUtil.isEmpty(localEnhanceException.getMessage())) && 
						(localEnhanceException.getMessage().contains("10001")))
				{
					this.resultCode = 1;
					InstaxUtil.logMessage("LayoutEditPanel", "画像変換処理中にメモリの確保に失敗", localEnhanceException, true);
				}
				else
				{
					this.resultCode = 2;
					InstaxUtil.logMessage("LayoutEditPanel", "画像変換処理中に例外発生", localEnhanceException, true);
				}
			}
			catch (Exception localException)
			{
				this.resultCode = 2;
				InstaxUtil.logMessage("LayoutEditPanel", "画像変換処理中に例外発生", localException, true);
			}
			catch (OutOfMemoryError localOutOfMemoryError)
			{
				this.resultCode = 1;
				InstaxUtil.logMessage("LayoutEditPanel", "画像変換処理中にOOM発生", localOutOfMemoryError, true);
			}
			// Every failure path returns null.
			return(null);
		}

		protected void onConvertFinished(Bitmap result)
		{
			Message localMessage = Message.obtain();
			// A null result posts 533 to uiHandler with the failure code as arg1.
			if (result == null)
			{
				localMessage.arg1 = this.resultCode;
				localMessage.what = 533;
				uiHandler.sendMessage(localMessage);
			}
			else
			{
				if ((this.targetView instanceof ScalableView))
				{
					// The bitmap goes to the target view and the CUSTOM color filter is reapplied
					// over the whole list, so the slider adjustments stay on top of the enhanced
					// image.
					Object localObject = (ScalableView)this.targetView;
					((ScalableView)localObject).setImageBitmap(result);
					applyFilterToViews(this.targetList, FilterType.CUSTOM);
					if (loadingDialog.isShowing())
					{
						loadingDialog.dismiss();
					}
				}
				// When the caller asked to be told, 532 carries the target tag as arg1 and the
				// bitmap as obj to the owner.
				if (this.fromTemplate)
				{
					localMessage.what = 532;
					localMessage.arg1 = this.targetId;
					localMessage.obj = result;
					callbackHandler.sendMessage(localMessage);
				}
			}
			// Ready is cleared on success and failure alike, ending the state applyFilter left
			// raised.
			editState.setReady(false);
			InstaxUtil.logDebug("LayoutEditPanel", "I2ライブラリによる画像変換処理終了");
			InstaxUtil.logDebug("LayoutEditPanel", "-- ConvertI2ImageAsyncTask Finish --");
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return convertInBackground((Bitmap[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onConvertFinished((Bitmap) result);
		}
	}

}
