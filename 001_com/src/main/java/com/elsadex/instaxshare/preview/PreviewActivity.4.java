package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.TemplateBunkatsuView;
import Component.TemplateSettings;
import Component.TemplateSettings.TemplateGroup;
import Component.TemplateSettings.TemplateType;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.editor.TemplateUtil;
import firmware.PrinterStatus;
import app.model.FilterType;
import app.model.PrintSettings;
import app.ui.BaseActivity;
import ui.ColorResources;
import ui.DrawableResources;
import ui.IdResources;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import app.ui.StyleResources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.ScalableView;
import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends BaseActivity implements
		Handler.Callback{

	// Read only as the template bar button height in dp.
	private static float MAX_ZOOM = 100;

	private String logTag = PreviewActivity.class.getSimpleName();
	private ErrorDialogManager connectionMonitor;

	private RelativeLayout previewLayout;
	private LinearLayout footerLayout;

	private PrinterStatus printerInfo;

	private String connectedSsid;

	private LayoutEditPanel editPanel;

	private int printMode;
	private String imagePath;
	PrintSettings[] bunkatsuTemplates;
	private HorizontalScrollView thumbnailScroll;

	private ProgressDialog2 progressDialog;
	private Handler handler;
	private int pendingCount;
	private float zoomLevel;
	private LogViewDialog canvasHelper;
	private boolean bitmapFailed = false;
	private boolean isBusy = false;
	private boolean editFlag = false;
	private boolean isSaved = true;
	private boolean[] selectedFlags;
	private String lastTemplateKey = null;
	private boolean isMoving = false;
	private int cachedHeight = Integer.MIN_VALUE;

	private InstaxUtil.PhotoGroup currentImageInfo = null;

	private ArrayList editInfoList = null;
	private int photoCount = 0;
	/** Currently active template */
	private int selectedTemplateIndex = 0;

	/** Ids of the first and the last pair template buttons */
	private int firstPairButtonId = 0;
	private int lastPairButtonId = 0;

	private ArrayList templateItems = new ArrayList();
	private ArrayList addedIndices = new ArrayList();

	/** Store the current selected button */
	private CustomImageButton selectedFilterButton = null;

	private void saveTemplatePreferences() {
		// Stores the printer status and the connected SSID. printerInfo must be non-null. apply()
		// writes asynchronously.
		SharedPreferences sp = getSharedPreferences(getResources().getString(StringResources.pref_printer_info), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(getResources().getString(StringResources.pref_key_printer_message), printerInfo.message);
		editor.putString(getResources().getString(StringResources.pref_key_connected_ssid), connectedSsid);
		editor.putInt(getResources().getString(StringResources.pref_key_paper_count), printerInfo.paperCount);
		editor.putInt(getResources().getString(StringResources.pref_key_ribbon_level), printerInfo.ribbonLevel);
		editor.putInt(getResources().getString(StringResources.pref_key_speed), printerInfo.speed);
		editor.apply();
	}


	private void populateTemplates(float thumbnailScale, int groupType) {
		// Clear the cached height, locked view and index map before rebuilding, so nothing refers
		// to buttons that are about to be removed.
		cachedHeight = Integer.MIN_VALUE;
		InstaxUtil.setLockedView(null);
		addedIndices.clear();
		//Get LinearView object
		LinearLayout linearLayout = (LinearLayout)findViewById(IdResources.template_list);
		//Delete children which already exist
		if (linearLayout.getChildCount() > 0) {
			linearLayout.removeAllViewsInLayout();
		}
		linearLayout.setBackgroundResource(ColorResources.template_bar_background);

		ViewGroup.LayoutParams buttonParams;
		boolean isFirstAdded = false;
		float scaleFactor = getResources().getDisplayMetrics().density;
		// The button height is MAX_ZOOM dp converted to px. The 0.5 rounds when the int casts
		// below truncate it. At density 2.0 this gives 200.5, and the phone label height is
		// (int)(200.5 * 0.262) = 52.
		float buttonH = MAX_ZOOM * scaleFactor + 0.5f;
		//Group of the last division line
		int selectionLineTypeFlag = 0;
		//Number of buttons added so far
		int templatePosition = 0;
		int otherTemplateIndex = 0;

		for (int i = 0; i < templateItems.size(); i++) {
			TemplateSettings.Template template = (TemplateSettings.Template)templateItems.get(i);
			//Template group bits
			int groupFlag = 0;

			// A template passes if its type shares any bit with groupType. The standard and SNS
			// service types always pass this first test, whatever the group.
			if (((template.type.getValue() & groupType) != 0) || (template.type.equals(TemplateType.TEMPLATE_STANDARD)
					|| template.type.equals(TemplateType.TEMPLATE_FACEBOOK)
					|| template.type.equals(TemplateType.TEMPLATE_INSTAGRAM)
					|| template.type.equals(TemplateType.TEMPLATE_WEIBO)
					|| template.type.equals(TemplateType.TEMPLATE_DROPBOX)
					|| template.type.equals(TemplateType.TEMPLATE_GOOGLEPHOTOS)
					|| template.type.equals(TemplateType.TEMPLATE_FLICKR))) {
				groupFlag = template.type.getValue() & 0xffff0000;
				// The upper 16 bits of a template type give its group. Split templates are listed
				// only when the split group is requested, and on an SP3 model SPLIT07 is left out.
				if (groupFlag == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
					if (groupType == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
						if (PrinterSettings.isPrinterModelSp3(getApplicationContext()) && (template.type.equals(TemplateType.TEMPLATE_SPLIT07))) {
							continue;
						}
					} else {
						InstaxUtil.logDebug(logTag, "");
						continue;
					}
				} else if ((template.type.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
					if (groupType != TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
						InstaxUtil.logDebug(logTag, "");
						continue;
					}
				} else {
					// On an SP3 model, non-split, non-pair templates are listed only if their
					// upper 20 bits match the common standard, common SNS or limited subgroup.
					if (PrinterSettings.isPrinterModelSp3(getApplicationContext()) && ((template.type.getValue() & 0xfffff000) != TemplateGroup.TEMPLATE_GROUP_COMMON_STANDARD.getValue())
							&& ((template.type.getValue() & 0xfffff000) != TemplateGroup.TEMPLATE_GROUP_COMMON_SNS.getValue())
							&& ((template.type.getValue() & 0xfffff000) != TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue())) {
						InstaxUtil.logDebug(logTag, "");
						continue;
					}
				}
			} else {
				InstaxUtil.logDebug(logTag, "");
				continue;
			}


			// From the second button on, a new group is detected when its group bits share nothing
			// with the group last recorded. The group is recorded only here.
			if ((templatePosition != 0) && ((selectionLineTypeFlag & groupFlag) == 0)) {
				//Division line between template groups
				View divider = new ImageView(getApplicationContext());
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
						 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				divider.setBackgroundResource(DrawableResources.template_divider);
				selectionLineTypeFlag = groupFlag;
			}
			//Template image
			CustomImageButton view = new CustomImageButton(getApplicationContext());
			//Set the button id. Plus 1 generates for each button
			view.setId(i+1);
			//Button type
			view.setMenuType(2);
			//Secondary menu type
			view.setSecondMenuType(0);
			//Enable click
			view.setClickable(true);
			//Remember the button of the currently selected template
			if (template.type == ((TemplateSettings.Template)templateItems.get(selectedTemplateIndex)).type) {
				// Several seasonal templates can share one type. For those, only the button at
				// selectedTemplateIndex is remembered, not every button with a matching type.
				if ((template.type != TemplateType.TEMPLATE_SEASONAL) ||
						(template.type == TemplateType.TEMPLATE_SEASONAL
						&& i == selectedTemplateIndex)) {
					selectedFilterButton = view;
				}
			}

			if (groupFlag == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
				// This is not reset in this method, so the first pair id stays from the earliest
				// build that met a pair template.
				if (firstPairButtonId == 0) {
					firstPairButtonId = i + 1;
				}
				lastPairButtonId = i + 1;
			}
			//Reflect image path to the button
			if (template.type.equals(TemplateType.TEMPLATE_OTHER)) {
				// The n-th OTHER template takes the n-th editInfoList entry, because
				// otherTemplateIndex only advances in the label step below. editInfoList needs at
				// least as many entries as there are OTHER templates. The tag keeps that entry
				// index.
				view.loadNormalImage(((TemplateUtil.TemplateInfo)editInfoList.get(otherTemplateIndex)).photoPath, new Rect(0, 0, 64, 98));
				view.loadPressImage(((TemplateUtil.TemplateInfo)editInfoList.get(otherTemplateIndex)).previewPath, new Rect(0, 0, 64, 98));
				view.setTag(otherTemplateIndex);
			} else {
				//Convert drawable name to resource id
				int normalImageResource = getResources().getIdentifier(template.title, "drawable", getPackageName());
				int pressedImageResource = getResources().getIdentifier(template.body, "drawable", getPackageName());
				//Get the drawable object the key pass int value
				Drawable normalDrawable = getResources().getDrawable(normalImageResource);
				Drawable pressedDrawable =getResources().getDrawable(pressedImageResource);
				//Reflect value in button image
				view.setNormalImageDrawable(normalDrawable);
				view.setPressImageDrawable(pressedDrawable);
				//Set the padding
				view.setPadding(4, 4, 4, 4);
				//View the image without spoiling aspect ratio
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			//Add ontouch listener
			view.setOnTouchListener(new DragTouchListener());
			//Set template button size
			buttonParams = new RelativeLayout.LayoutParams(view.getButtonWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
			//Select the first added button
			if (!isFirstAdded) {
				// Only the first listed button can be selected here. With edit info present, it is
				// selected in the OTHER group or for share targets. Otherwise it is selected when
				// the first entry's index is non-zero, or when the index is 0 and the ALL group is
				// shown.
				if (editInfoList != null) {
					if (groupType == TemplateGroup.TEMPLATE_GROUP_OTHER.getValue()) {
						selectGroupButton(view, false);
					} else {
						if (InstaxUtil.isSnsScreen(printMode)) {
							selectGroupButton(view, false);
						} else {
							if (((TemplateUtil.TemplateInfo)editInfoList.get(0)).index == 0) {
								if (groupType == TemplateGroup.TEMPLATE_GROUP_ALL.getValue()) {
									selectGroupButton(view, false);
								}
							} else {
								selectGroupButton(view, false);
							}
						}
					}
				} else {
					//Select the button
					selectGroupButton(view, false);
				}
				// This is set even when no selection was made, so later buttons are never
				// auto-selected.
				isFirstAdded = true;
			}
			//Remember which template this button shows
			addedIndices.add(i);
			//Description to template button
			FontFitWithWidthTextView textView = new FontFitWithWidthTextView(getApplicationContext());
			textView.setTextAppearance(getApplicationContext(), StyleResources.template_label);
			int textColor = getResources().getColor(ColorResources.template_label_text);
			textView.setTextColor(textColor);

			if (template.type.equals(TemplateType.TEMPLATE_STANDARD)) {
				textView.setText(getResources().getString(StringResources.label_template_standard));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_standard), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_FACEBOOK)) {
				textView.setText(getResources().getString(StringResources.label_template_facebook));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_facebook), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_INSTAGRAM)) {
				textView.setText(getResources().getString(StringResources.label_template_instagram));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_instagram), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_WEIBO)) {
				textView.setText(getResources().getString(StringResources.label_template_weibo));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_weibo), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_DROPBOX)) {
				textView.setText("Dropbox");
				textView.setDispStrings(new String[]{"Dropbox", null});
			} else if (template.type.equals(TemplateType.TEMPLATE_GOOGLEPHOTOS)) {
				textView.setText("GooglePhotos");
				textView.setDispStrings(new String[]{"GooglePhotos", null});
			} else if (template.type.equals(TemplateType.TEMPLATE_FLICKR)) {
				textView.setText("Flickr");
				textView.setDispStrings(new String[]{"Flickr", null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT01)) {
				textView.setText(getResources().getString(StringResources.label_template_text01));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text01), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT02)) {
				textView.setText(getResources().getString(StringResources.label_template_text02));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text02), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT03)) {
				textView.setText(getResources().getString(StringResources.label_template_text03));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text03), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT04)) {
				textView.setText(getResources().getString(StringResources.label_template_text04));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text04), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT05)) {
				textView.setText(getResources().getString(StringResources.label_template_text05));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text05), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT06)) {
				textView.setText(getResources().getString(StringResources.label_template_text06));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text06), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_TEXT07)) {
				textView.setText(getResources().getString(StringResources.label_template_text07));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_text07), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO1)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo1));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo1), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo2));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo2), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo3));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo3), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo4));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo4), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo5));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo5), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo6));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo6), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)) {
				textView.setText(getResources().getString(StringResources.label_template_only_photo7));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_only_photo7), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_LIMITED)) {
				textView.setText(getResources().getString(StringResources.label_template_limited));
				textView.setDispStrings(new String[]{getResources().getString(StringResources.label_template_limited), null});
			} else if (template.type.equals(TemplateType.TEMPLATE_OTHER)) {
				otherTemplateIndex++;
				textView.setDispStrings(new String[]{null, null});
			} else if (template.type.equals(TemplateType.TEMPLATE_SEASONAL)) {
				textView.setText(null);
				textView.setDispStrings(new String[]{null, null});
			} else {
				//prepare to display nothing in textview
				textView.setDispStrings(new String[]{null, null});
			}

			ViewGroup.LayoutParams textParams;
			if (InstaxUtil.isLargeScreen(getResources())) {
				// The label size is a fraction of the button. On tablets it is 35% of the width
				// and 30% of the height, centred. On phones it is 65% and 26.2%, top-aligned. A
				// 200 px wide phone button gets a 130 px label.
				textParams = new RelativeLayout.LayoutParams((int)(view.getButtonWidth() * 0.35), (int)(buttonH * 0.3));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			} else {
				textParams = new RelativeLayout.LayoutParams((int)(view.getButtonWidth() * 0.65), (int)(buttonH * 0.262));
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			}
			((RelativeLayout.LayoutParams )textParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams )textParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
			textView.setLayoutParams(textParams);
			textView.captureTextSize();
			textView.setMaxLines(1);

			RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
			relativeLayout.setGravity(RelativeLayout.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			relativeLayout.setLayoutParams(viewParams);
			relativeLayout.addView(view, buttonParams);
			relativeLayout.addView(textView);
			//Add this to linearLayout
			((LinearLayout)findViewById(IdResources.template_list)).addView(relativeLayout);

			//Add dot image at the edge
			if (i < templateItems.size()) {
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setImageResource(DrawableResources.template_divider);
				((LinearLayout)findViewById(IdResources.template_list)).addView(imageView);
			}

			templatePosition++;
		}
		// Rebuilding leaves the scroll position stale, so return to the first button.
		thumbnailScroll.fullScroll(View.FOCUS_LEFT);
	}

	// Static accessor for other classes. It returns connectionMonitor.
	static ErrorDialogManager getPrintSettings(PreviewActivity activity) {
		return activity.connectionMonitor;
	}

	static void refreshState(PreviewActivity activity) {
		activity.captureTemplateBitmap();
	}

	private void notifyPendingDone() {
		// The count is decremented before message 503 is posted, so the handler sees the updated
		// value.
		pendingCount--;
		
		Message msg = Message.obtain();
		msg.what = 503;
		handler.sendMessage(msg);
	}

	static String getPhotoPath(PreviewActivity activity) {
		return activity.imagePath;
	}

	static void refreshEditor(PreviewActivity activity) {
		activity.deleteCurrentTemplateImage();
	}

	/**
	 * Draws each photo of a split template onto the print canvas.
	 */
	private void drawTemplateImages(Canvas canvas, TemplateBunkatsuView templateView, TemplateSettings.TemplateType type, float multiplicator) {
		ArrayList layout = null;
		// Frames come from the standard table, replaced by the square table on an SP3 model. Each
		// entry is {left, top, right, bottom} before scaling.
		layout = (ArrayList)InstaxUtil.splitLayoutsStandard.get(type);
		if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
			layout = (ArrayList)InstaxUtil.splitLayoutsSquare.get(type);
		}
		int photoPosition = 0;
		ScalableView scalableView = null;
		TemplateBunkatsuView bunkatsuTemplateView = null;
		//Get the setting value of BunkatsuPreview
		PrintSettings[] settingsArray = templateView.getBunkatsuTemplateInfo();
		for (PrintSettings settings : settingsArray) {
			// Settings beyond the number of frames are ignored.
			if (layout.size() <= photoPosition) {
				break;
			}
			bunkatsuTemplateView = templateView;
			View viewItem = bunkatsuTemplateView.getChildAt(photoPosition);
			if (viewItem == null) {
				// A missing child still advances the position, so settings, frames and children
				// stay aligned.
				photoPosition += 1;
				continue;
			}
			//Photo frame position in the print
			int[] pos = new int[((int[])layout.get(photoPosition)).length];
			for (int i = 0; i < pos.length; i++) {
				//Magnify print frame to multiplesize to handle actual print frame
				pos[i] = (int)Math.floor(((int[])layout.get(photoPosition))[i] * multiplicator);
			}
			scalableView = (ScalableView)viewItem.findViewById(IdResources.scalable_image);
			//Scale from the view size to the print frame size
			float zoom = calcScaleRatio(viewItem.getWidth(), viewItem.getHeight(), pos[2] - pos[0], pos[3] - pos[1]);
			Matrix m = new Matrix();
			m.set(scalableView.getImageMatrix());
			m.postScale(zoom, zoom);

			//Reset precision
			float[] values = new float[9];
			m.getValues(values);
			m.reset();
			BigDecimal num3 = new BigDecimal(values[0]);
			values[0] = num3.setScale(3, BigDecimal.ROUND_DOWN).floatValue();
			num3 = new BigDecimal(values[4]);
			values[4] = num3.setScale(3, BigDecimal.ROUND_DOWN).floatValue();
			m.setValues(values);
			//Apply to original image scale conversion matrix
			Bitmap baseBitmap = Bitmap.createBitmap(((BitmapDrawable)scalableView.getDrawable()).getBitmap(), 0, 0, ((BitmapDrawable)scalableView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable)scalableView.getDrawable()).getBitmap().getHeight(), m, true);
			//Get movement amount
			PointF baseCenter = new PointF(baseBitmap.getWidth() / 2, baseBitmap.getHeight() / 2);
			float[] mm = scalableView.getTotalMoveMent();
			//Source area moved by the scaled movement amount
			Rect moveSrc = new Rect((int)(baseCenter.x - (pos[2] - pos[0]) / 2 - mm[0] * zoom)
									, (int)(baseCenter.y - (pos[3] - pos[1]) / 2 - mm[1] * zoom)
									, (int)(baseCenter.x + (pos[2] - pos[0]) / 2 - mm[0] * zoom)
									, (int)(baseCenter.y + (pos[3] - pos[1]) / 2 - mm[1] * zoom));

			Rect moveDest = new Rect(pos[0], pos[1], pos[2], pos[3]);
			Paint paint = new Paint();
			//Reflect filter
			if (settings.filter == FilterType.MONOTONE) {
				ColorMatrix monoCM = new ColorMatrix();
				monoCM.setSaturation(0f);
				paint.setColorFilter(editPanel.createColorFilter(
										monoCM, settings.sharpness,
										settings.contrast, settings.brightness));
			} else if (settings.filter == FilterType.SEPIA) {
				ColorMatrix sepiaCM = new ColorMatrix();
				sepiaCM.set(sepiaMatrix);
				paint.setColorFilter(editPanel.createColorFilter(
										sepiaCM, settings.sharpness,
										settings.contrast, settings.brightness));
			} else {
				paint.setColorFilter(editPanel.createColorFilter(
										null, settings.sharpness,
										settings.contrast, settings.brightness));
			}
			//Draw print image
			canvas.drawBitmap(baseBitmap, moveSrc, moveDest, paint);
			photoPosition += 1;
		}
		return;
	}

}
