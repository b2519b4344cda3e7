package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitTextView;
import Component.FontFitWithWidthTextView;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.RoundRectLinearLayout;
import Component.Template;
import Component.TemplateSettings;

import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.WifiControl;
import firmware.PrinterStatus;
import app.model.PrintSettings;
import app.ui.BaseActivity;
import app.ui.ProgressDialog2;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.elsadex.instaxshare.ScalableView;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends BaseActivity implements Handler.Callback {
	private String logTag = PreviewActivity.class.getSimpleName();

	private RelativeLayout previewLayout, filmFrame, filmLayout;

	private LinearLayout footerLayout;
	private ImageButton reprintButton;

	private LinearLayout buttonRow;
	private Button printButton, cancelButton;
	private RelativeLayout bottomBar;

	private ImageView rightImage, leftImage;

	private EditState appController;

	private LinearLayout bottomLayout;

	private TextView statusText;
	private TextView completeHintTextView;
	private ImageView groupImage;
	private ImageView bannerImage;

	private FontFitWithWidthTextView subtitleText;

	private ProgressDialog2 progressDialog;

	private int printMode;
	private String extraKey;
	private RelativeLayout buttonLayout;
	private ImageButton menuButton;

	private int leftMarginValue = 0;
	private int rightMarginValue = 0;
	private int topMarginValue = 0;
	private int bottomMarginValue = 0;
	private int screenWidth, screenHeight;
	private int bitmapWidth, bitmapHeight;
	private int frameWidth, frameHeight;

	private float paddingX, paddingY;
	private float cellSize;
	private int pageHeight;

	private int rangeStart;

	private boolean[] enabledFlags;

	private int scrollMovement, gridPosition = -1, gridPosition2, filmCount;

	private static float defaultMargin = 10f;

	private boolean finished = false;
	private boolean connectStatus = false;

	private ScalableView scalableView;
	private RelativeLayout templateContainer;

	private int editId;

	private PrinterStatus printerInfo;

	private MaskImageView maskImage = null;
	private MaskImageViewWithAttentionmark attentionMaskImage = null;
	private int currentIndex;

	private boolean editing = false;
	private String affiliateId = null;
	private String dataPath = null;
	private boolean isFinished = false;
	private TemplateSettings templateView = null;
	private TemplateSettings editOverlay = null;
	private boolean editFlag = false;
	private boolean hideControls = false;
	private int selectedPosition = -1;
	private String activeTag = null;
	private int albumRequest = Integer.MIN_VALUE;
	private PrintSettings[] bunkatsuTemplateInfo;
	private int mode;
	private int photoCount = 0;
	private int currentIndex3 = 0;

	private void drawFooterBackground(Canvas canvas) {
		Math.floor(25.0);
		int offset = (int) Math.floor(25.0);
		// Scale from the on-screen template width to the 800px print image
		float ratio = 800.0f / (templateView.getWidth() - paddingX);

		RoundRectLinearLayout block = (RoundRectLinearLayout) templateView.getFooter().findViewById(
				ResourceIdsE.footerFrame);
		int[] origin = new int[2];
		templateView.getLocationInWindow(origin);
		int[] position = new int[2];
		block.getLocationInWindow(position);
		float startX = (float) (position[0] - origin[0]) * ratio;
		// The 25 px offset is halved with integer division to 12, which lifts the block 12 print
		// pixels above its scaled position. The same shift is used by the text and picker drawers
		// so that their layers stay aligned.
		float startY = (float) (position[1] - origin[1]) * ratio - offset / 2;
		float blockWidth = block.getWidth() * ratio;
		float blockHeight = block.getHeight() * ratio;

		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);

		RectF rect = new RectF(startX, startY, startX + blockWidth, startY + blockHeight);
		// The corner radius is the height times getRound(). A round value of 0.5 gives
		// semicircular ends. For example, a 60 px high block gets a 30 px radius.
		canvas.drawRoundRect(rect, blockHeight * block.getRound(), blockHeight * block.getRound(), p);
	}

	private void drawFooterText(Canvas canvas, int src) {
		Math.floor(25.0);
		int offset = (int) Math.floor(25.0);
		float ratio = 800.0f / (templateView.getWidth() - paddingX);

		FontFitTextView view = (FontFitTextView) templateView.getFooter().findViewById(src);

		int[] origin = new int[2];
		templateView.getLocationInWindow(origin);
		int[] position = new int[2];
		view.getLocationInWindow(position);

		Paint paint = new Paint();
		paint.setTextSize(view.getTextSize() * ratio);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float textHeight = metrics.descent - metrics.ascent;
		float textWidth = paint.measureText(view.getText().toString());

		int viewWidth = (int) (view.getWidth() * ratio);
		int viewHeight = (int) (view.getHeight() * ratio);
		// This centres the text vertically inside its box. For example, viewHeight 60 and a text
		// height of 40 add 10 px. Horizontal centring below uses the measured text width in the
		// same way.
		int startY = (int) (((position[1] - origin[1]) * ratio)) - offset / 2
				+ (int) ((viewHeight - textHeight) / 2);
		int startX = (int) (((position[0] - origin[0]) * ratio)) + (int) ((viewWidth - textWidth) / 2);

		FontFitTextView mask = new FontFitTextView(this);
		mask.setTypeface(view.getTypeface());
		mask.setTextColor(Color.BLACK);
		mask.setIncludeFontPadding(true);
		mask.setGravity(view.getGravity());
		mask.setMaxWidth(viewWidth);
		mask.setMaxHeight(viewHeight);
		mask.setFixdTextSize(ratio * view.getTextSize() + 1.0f);
		mask.setMaxLines(view.getLines());
		mask.setIncludeFontPadding(false);
		mask.setText(view.getText().toString());

		mask.setDrawingCacheEnabled(true);

		int widthMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mask.measure(widthMode, heightMode);
		// layout() sets the bounds to the scaled box whatever the UNSPECIFIED measure produced.
		// The drawing cache takes that size, and a zero-sized box leaves the cache null.
		mask.layout(0, 0, viewWidth, viewHeight);
		mask.buildDrawingCache();

		Bitmap bitmap = mask.getDrawingCache();
		if (bitmap != null) {
			Paint p = new Paint();
			p.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, startX, startY, p);
		} else {
			// On this path the view is drawn straight onto the canvas, so startX and startY are
			// not applied.
			mask.draw(canvas);
		}
		// Turning the cache off and destroying it releases the temporary bitmap on every call,
		// because a new view is built each time.
		mask.setDrawingCacheEnabled(false);
		mask.destroyDrawingCache();
	}

	private void drawPickerIcon(Canvas canvas) {
		Math.floor(25.0);
		int offset = (int) Math.floor(25.0);
		float ratio = 800.0f / (templateView.getWidth() - paddingX);

		ImageView mask = new ImageView(this);
		Drawable icon = InstaxUtil.getDrawableCompat(getResources(),
				ResourceGroupD.pickerIcon);
		mask.setImageDrawable(icon);
		LinearLayout block = (LinearLayout) templateView.getPicker().findViewById(ResourceIdsE.pickerIconFrame);
		int[] position = new int[2];
		int[] origin = new int[2];
		templateView.getLocationInWindow(origin);
		block.getLocationInWindow(position);
		int startX = (int) ((position[0] - origin[0]) * ratio);

		int startY = (int) ((position[1] - origin[1]) * ratio) - offset / 2;
		int blockWidth = (int) (block.getWidth() * ratio);
		int blockHeight = (int) (block.getHeight() * ratio);

		mask.setDrawingCacheEnabled(true);

		int widthMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mask.measure(widthMode, heightMode);
		mask.layout(0, 0, blockWidth, blockHeight);

		mask.buildDrawingCache();

		Bitmap bitmap = mask.getDrawingCache();
		if (bitmap != null) {
			Paint p = new Paint();
			p.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, startX, startY, p);
		} else {
			mask.draw(canvas);
		}
		mask.setDrawingCacheEnabled(false);
		mask.destroyDrawingCache();
		// The temporary icon view is released here once its pixels are on the canvas.
		InstaxUtil.recycleView(mask);
	}

	private void drawPickerText(Canvas canvas, int src) {
		Math.floor(25.0);
		int offset = (int) Math.floor(25.0);
		float ratio = 800.0f / (templateView.getWidth() - paddingX);

		FontFitTextView prompt = (FontFitTextView) templateView.getPicker().findViewById(src);
		int[] origin = new int[2];
		templateView.getLocationInWindow(origin);
		int[] position = new int[2];
		prompt.getLocationInWindow(position);

		Paint p = new Paint();
		p.setTextSize(prompt.getTextSize() * ratio);
		Paint.FontMetrics metrics = p.getFontMetrics();
		float textHeight = metrics.descent - metrics.ascent;
		float textWidth = p.measureText(prompt.getText().toString());

		int viewWidth = (int) (prompt.getWidth() * ratio);
		int viewHeight = (int) (prompt.getHeight() * ratio);
		int startY = (int) (((position[1] - origin[1]) * ratio)) - offset / 2
				+ (int) ((viewHeight - textHeight) / 2);
		int startX = (int) (((position[0] - origin[0]) * ratio)) + (int) ((viewWidth - textWidth) / 2);

		FontFitTextView text = new FontFitTextView(this);
		text.setTypeface(prompt.getTypeface());
		text.setTextColor(Color.WHITE);
		text.setGravity(prompt.getGravity());
		text.setMaxWidth(viewWidth);
		text.setMaxHeight(viewHeight);
		text.setFixdTextSize(ratio * prompt.getTextSize() + 1.0f);
		text.setMaxLines(prompt.getLines());
		text.setIncludeFontPadding(false);
		text.setText(prompt.getText());

		text.setDrawingCacheEnabled(true);

		int widthMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMode = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		text.measure(widthMode, heightMode);
		text.layout(0, 0, viewWidth, viewHeight);
		text.buildDrawingCache();

		Bitmap bitmap = text.getDrawingCache();
		if (bitmap != null) {
			Paint p2 = new Paint();
			p2.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, startX, startY, p2);
		} else {
			text.draw(canvas);
		}
		text.setDrawingCacheEnabled(false);
		text.destroyDrawingCache();
	}

	private void adjustPreviewScale(float scale) {
	}

	private void layoutHeaderButton(float ratio) {
		// The header takes half the screen width and is floor(ratio * 25) high. For example, ratio
		// 2.0 gives 50 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (screenWidth * 0.5),
				(int) Math.floor(ratio * 25f));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		findViewById(ResourceIdsE.headerTitle).setLayoutParams(params);
	}

	private void setupReprintButton(float scale) {
		RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
				(int) (rangeStart * 0.07f), (int) (rangeStart * 0.07f));
		menuButton.setLayoutParams(menuParams);

		RelativeLayout.LayoutParams subMenuParams =
				new RelativeLayout.LayoutParams((int) (rangeStart * 0.07f),
						(int) (rangeStart * 0.07f));
		int margin = (int) Math.floor(scale * 4.0);
		subMenuParams.setMargins(margin, margin, margin, margin);
		reprintButton = (ImageButton) findViewById(ResourceIdsE.reprintButton);
		// The reprint button is only visible in REPRINT mode.
		if (printMode != InstaxUtil.ScreenId.REPRINT.value) {
			reprintButton.setVisibility(View.GONE);
		}
		RelativeLayout.LayoutParams layoutHint = new RelativeLayout.LayoutParams(
				(int) (rangeStart * 0.07), (int) (rangeStart * 0.07));
		layoutHint.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	private void resizePreview(float ratio) {
		// The preview is fitted to the smaller of two limits, one for each axis, each with a 1.25
		// factor. Width comes from frameHeight and height from frameWidth, so the film is shown
		// turned.
		float scale =
				Math.min(editId / (frameWidth * 1.25f), (screenWidth - cellSize) / (frameHeight * 1.25f));
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
		params.width = (int) Math.floor(frameHeight * 1.15f * scale);
		params.height = (int) Math.floor(pageHeight * scale);
		previewLayout.setLayoutParams(params);
		RelativeLayout.LayoutParams boxParams =
				(RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
		bitmapWidth = (int) Math.floor(frameHeight * scale);
		bitmapHeight = (int) Math.floor(frameWidth * scale);
		boxParams.height = bitmapHeight;
		boxParams.width = bitmapWidth;
		// Worked example: frameHeight 600 at scale 0.5 gives a layout width of 345, a bitmap width
		// of 300 and a side offset of 22.
		int offset = (params.width - bitmapWidth) / 2;
		boxParams.setMargins(offset, offset, offset, boxParams.bottomMargin);
		footerLayout.setLayoutParams(boxParams);
		// The padding is 1/32 of the bitmap size, so 300 px gives floor(9.375) = 9 on each side.
		paddingX = (int) Math.floor(bitmapWidth * 0.03125f);
		paddingY = (int) Math.floor(bitmapHeight * 0.03125f);
		ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) filmFrame.getLayoutParams();
		frameParams.width = (int) Math.floor(bitmapWidth + paddingX * 2f);
		frameParams.height = (int) Math.floor(bitmapHeight + paddingY * 2f);
		Math.floor(frameParams.topMargin - paddingY);
		int offset2 = (params.width - frameParams.width) / 2;
		// The frame is paddingY larger all round and starts paddingY higher. This keeps the footer
		// inside it with an even border. For example, 300 + 18 = 318 wide, centred with (345 -
		// 318) / 2 = 13.
		frameParams.setMargins(offset2, (int) (offset - paddingY), offset2, frameParams.bottomMargin);
		filmFrame.setLayoutParams(frameParams);
	}

	private void resetPreview() {
		ScalableView sourceView = findScalableView(templateContainer);
		// Without a ScalableView in the container nothing is reset, and the touch and overlay
		// state stay as they were.
		if (sourceView == null) {
			return;
		}
		// The container is emptied before the film view is reattached, so it never holds two
		// copies.
		templateContainer.removeAllViews();
		attachFilmView(sourceView);
		if (templateView != null) {
			templateView.setVisibility(View.VISIBLE);
			templateView.setParentHandler(null);
			layoutTemplateOffsets(templateView.templateIndex);
			editOverlay = null;
		}
		alignOverlayToTarget(false);
		scalableView.setTouchable(false);
	}

	private void updateViewState() {
		releaseControlParts();
		scalableView.setIsScaled(false);
		appController.setApplied(false);
		// The branches are checked in order. A finished screen with hidden controls wins over
		// resume mode, and resume mode wins over the printer state.
		if (this.hideControls && this.finished) {
			this.menuButton.setVisibility(View.VISIBLE);
			this.buttonRow.setVisibility(View.INVISIBLE);
		} else if (EditState
				.getMode() == EditState.EditorMode.RESUME_MODE
				&& this.templateView.getNowPrintCount() <= this.templateView.getPrintCount()) {
			this.menuButton.setVisibility(View.VISIBLE);
			this.buttonRow.setVisibility(View.INVISIBLE);
			this.bottomBar.setVisibility(View.VISIBLE);
		} else if (this.printerInfo.sent == 0) {
			// In RTT mode the bottom bar, print button and banner animation are left untouched.
			if (this.printMode != InstaxUtil.ScreenId.RTT.value) {
				this.bottomBar.setVisibility(View.VISIBLE);
				this.printButton.setVisibility(View.VISIBLE);
				TextView text = (TextView) findViewById(ResourceIdsE.printLabel);
				text.setText(getString(StringResources.printLabel));

				this.statusText.setVisibility(View.VISIBLE);

				hideHint();
				this.bottomLayout.setVisibility(View.VISIBLE);

				InstaxUtil.startProgressAnimation(this.bannerImage);
			}

			this.completeHintTextView.setVisibility(View.INVISIBLE);
			this.buttonLayout.setVisibility(View.INVISIBLE);
			this.buttonRow.setVisibility(View.INVISIBLE);
			this.menuButton.setVisibility(View.VISIBLE);
			if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
				this.reprintButton.setVisibility(View.VISIBLE);
			}

			if (InstaxUtil.isSnsScreen(this.printMode)) {
				WifiControl.enableWifi(getApplicationContext());
			}

			// Edit and template controls are never shown in REPRINT or RTT mode.
			if (this.printMode != InstaxUtil.ScreenId.REPRINT.value
					&& this.printMode != InstaxUtil.ScreenId.RTT.value) {
				findViewById(ResourceIdsE.editControls).setVisibility(View.VISIBLE);

				if (this.printMode != InstaxUtil.ScreenId.RTT.value
						&& this.printMode != InstaxUtil.ScreenId.REPRINT.value) {
					findViewById(ResourceIdsE.templateControls).setVisibility(View.VISIBLE);
				}
			}

			this.connectStatus = false;

		} else {

			if (this.printMode != InstaxUtil.ScreenId.RTT.value) {
				this.bottomBar.setVisibility(View.VISIBLE);
				showWaitingMessage();
				InstaxUtil.startProgressAnimation(this.bannerImage);
				this.completeHintTextView.setVisibility(View.VISIBLE);
				this.bottomLayout.setVisibility(View.VISIBLE);
			}
			this.printButton.setVisibility(View.INVISIBLE);

			this.statusText.setVisibility(View.INVISIBLE);
			this.buttonLayout.setVisibility(View.INVISIBLE);
			this.buttonRow.setVisibility(View.INVISIBLE);
			this.menuButton.setVisibility(View.VISIBLE);
			if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
				this.reprintButton.setVisibility(View.VISIBLE);
			}
			if (InstaxUtil.isSnsScreen(this.printMode)) {
				WifiControl.enableWifi(getApplicationContext());
			}
			if (this.printMode != InstaxUtil.ScreenId.REPRINT.value
					&& this.printMode != InstaxUtil.ScreenId.RTT.value) {
				findViewById(ResourceIdsE.editControls).setVisibility(View.VISIBLE);

				if (this.printMode != InstaxUtil.ScreenId.RTT.value &&
						this.printMode != InstaxUtil.ScreenId.REPRINT.value) {
					findViewById(ResourceIdsE.templateControls).setVisibility(View.VISIBLE);
				}
			}
		}
		// For pair templates the print counter restarts at 1 and the template bitmap is captured
		// again. Without a template, the film view count is set back to 0.
		if (this.isPairTemplate()) {
			if (this.templateView != null) {
				this.templateView.setNowPrintCount(
						1);
				this.captureTemplateBitmap();
			} else {
				if (this.findFilmView() != null) {
					this.findFilmView()
							.setPrintedImageCnt(0);
				}
			}
		}
		this.updateConnectionStatus();

		// The dialog is dismissed only after every visibility change, so the screen is not
		// revealed halfway through an update.
		if (progressDialog.isShowing()) {
			InstaxUtil.logDebug(this.logTag, "処理中ダイアログを非表示");
			progressDialog.dismiss();
		}
	}


	private void openActivity(Class t) {
		Intent intent = new Intent(getApplicationContext(), t);
		intent.putExtra("SelectedLists", this.enabledFlags);
		intent.putExtra("ScrollMovement", this.scrollMovement);
		// A negative gridPosition means unset, and gridPosition2 is sent in its place.
		if (this.gridPosition >= 0) {
			intent.putExtra("GroupByDateGridPosition", this.gridPosition);
		} else {
			intent.putExtra("GroupByDateGridPosition", this.gridPosition2);
		}
		intent.putExtra("GroupByDateSelectedPosition", this.filmCount);
		// selectedPosition takes priority under extraKey. When it is negative, printMode is sent
		// under the same key.
		if (this.selectedPosition >= 0) {
			intent.putExtra(this.extraKey, this.selectedPosition);
		} else {
			intent.putExtra(this.extraKey, this.printMode);
		}
		// Integer.MIN_VALUE is sent when no template index has been chosen.
		intent.putExtra("BunkatsuTemplateIndex", this.albumRequest);
		intent.putExtra("hashTag", this.activeTag);
		// The result comes back under request code 536.
		startActivityForResult(intent, 536);
	}

	private void selectPrintIndex(int c) {
		this.appController.setApplied(true);
		this.currentIndex3 = c;

		// The overlay is only shown when the template is not in the limited group. SP3 printers
		// get their own overlay layout.
		if (this.templateView == null
				|| this.templateView
				.getTemplateGroup() != Template.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
			int target;
			if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
				target = ResourceIdsG.templateOverlaySp3;
			} else {
				target = ResourceIdsG.templateOverlay;
			}
			this.showTemplateOverlay(target, false);

			if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
				this.templateView.refresh();
			}
		}
		// The group buttons have ids one higher than the index. For example, index 0 selects the
		// button with id 1.
		this.selectGroupButton((CustomImageButton) ((LinearLayout)
				this.findViewById(ResourceIdsE.groupButtonBar)).findViewById(c + 1), false);
	}

	private void initLogoView() {
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) (rangeStart * 0.08));

		logoParams.addRule(RelativeLayout.BELOW, ResourceIdsE.logoAnchor);
		logoParams.setMargins(0, 0, 0, (int) (rangeStart * 0.025));
		RelativeLayout logoBlock = (RelativeLayout) findViewById(ResourceIdsE.logoBlock);

		logoBlock.setLayoutParams(logoParams);
		int value = (int) (rangeStart * 0.03f);
		RelativeLayout.LayoutParams rightImageParams =
				new RelativeLayout.LayoutParams(value, value);
		rightImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightImage.setLayoutParams(rightImageParams);
		rightImage.setScaleType(ImageView.ScaleType.FIT_XY);

		subtitleText.captureTextSize();

		subtitleText.setDispStrings(new String[] {
				getResources().getString(StringResources.previewSubtitle), null });

		// The bitmap is twice as wide as it is high, to hold the triangle whose base is
		// currentIndex * 2. A currentIndex of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(currentIndex * 2, currentIndex, Bitmap.Config.ARGB_8888);
		Canvas canvasDraw = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvasDraw.drawPath(InstaxUtil.createTrianglePath(currentIndex * 2.0f), paint);

		leftImage.setImageBitmap(bitmap);
	}
}
