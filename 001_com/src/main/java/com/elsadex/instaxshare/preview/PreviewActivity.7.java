package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.EditableTemplateView;
import Component.MaskImageViewWithAttentionmark;
import Component.TemplateKumiView;
import Component.Templates.PhotoLayout;
import Component.Templates.Template;
import Component.Templates.TemplateGroup;
import Component.Templates.TemplateGroupInfo;
import Component.Templates.TemplateType;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ScalableView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import app.ui.BaseActivity;
import app.ui.ProgressDialog2;
import ui.StringIds;
import ui.TemplateIds;
import ui.ViewIds;
import app.editor.EditState;
import app.editor.InstaxUtil;
import app.editor.TemplateUtil;
import app.album.PhotoAlbumManager;

/**
 * SimpleDateFormat is built with a possibly null locale in formatDateWithZone, which this lint
 * suppression covers.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

	private String logTag = PreviewActivity.class.getSimpleName();
	ImageButton leftArrowButton;
	ImageButton rightArrowButton;

	private EditState appController;

	private PhotoAlbumManager editorModel;
	private int printMode;

	private ImageButton backButton;
	private ImageButton reprintButton;

	private Handler handler;
	private SharedPreferences preferences;

	private ImageView bannerImage;
	private TextView statusText;
	private TextView counterText;
	private TextView completeHintTextView;
	private Button printButton;
	private ImageButton menuButton;

	private static float defaultMargin = 10;
	private boolean connectStatus = false;
	private int selectedIndex = -1;
	private int frameHeight;
	private int frameWidth;
	private boolean busy = false;

	private ScalableView scalableView;

	private float[] templateOffsets;


	private CustomProgress progress;

	private RelativeLayout templateContainer;
	private RelativeLayout bottomBar;

	private ProgressDialog2 progressDialog;

	private boolean cancelled;

	private int bitmapHeight;
	private int bitmapWidth;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private float zoomLevel;
	private int currentIndex2;
	private int currentIndex4;

	private int allGroupButtonId = 0;

	private boolean isLoading = false;

	private MaskImageViewWithAttentionmark attentionMaskImage = null;
	private String currentFilePath = null;

	// Saved edit state handed back to the film view by restoreEditValues when a split template is
	// restored.
	private ArrayList cachedBitmaps;
	private ArrayList editHistory;
	private float[] editScales;
	private float[] cropValues;
	private boolean[] visibleFlags;
	private boolean[] selectedFlags;

	private boolean isResumed = false;
	private FrameLayout overlayLayout = null;
	private EditableTemplateView templateView = null;
	private EditableTemplateView copyTemplateView = null;
	private float scrollOffset = 0;
	private float offset = (float) 0.0;

	// Integer.MIN_VALUE marks that no index has been selected yet.
	private int lastSelectedIndex = Integer.MIN_VALUE;
	private InstaxUtil.PhotoGroup currentImageInfo = null;
	private int selectedPosition = -1;
	private int filmSlotIndex = -1;
	private String activeTag = null;
	private String defaultValue = "0";

	private ArrayList editInfoList = null;
	private RelativeLayout filmLayout;

	private RelativeLayout buttonLayout;
	private LinearLayout bottomLayout;
	private LinearLayout buttonRow;

	private RelativeLayout filmFrame;

	private TextView cancelLabel;

	private int pendingButtonId;

	private int photoCount = 0;
	private int currentIndex3 = 0;
	private int selectedPosition2 = -1;

	private TemplateGroupInfo[] groupButtonInfos;

	private LinearLayout adjustPanel;

	private ArrayList templateItems = new ArrayList<>();
	// Set while split-template edits wait to be restored. selectTemplateIndex consumes and clears
	// it.
	boolean isBunkatsuPending = false;

	// Photo templates move the editor into mode 1 only from last value 0 or 2. A variable template
	// with no photos and any non-photo template return it to mode 0.
	private void updateTemplateButtons(int id) {
		if (id == TemplateIds.photoTop || id == TemplateIds.photoCenter || id == TemplateIds.photoBottom1
				|| id == TemplateIds.photoBottom2 || id == TemplateIds.photoBottom3
				|| id == TemplateIds.photoBottom4) {
			if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.photoBottom5 || id == TemplateIds.photoBottom6 || id == TemplateIds.photoBottom7
				|| id == TemplateIds.photoBottom8) {
			if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.photoBottom9 || id == TemplateIds.photoBottom10 || id == TemplateIds.photoBottom11) {
			if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.photoBottom12 || id == TemplateIds.photoBottom13) {
			if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.variablePhoto) {
			// selectedPosition2 starts at -1 and must point into editInfoList before this path
			// runs.
			if (((TemplateUtil.EditInfo) editInfoList.get(selectedPosition2)).count == 0) {

				if (appController.getLastValue() != 0) {
					applyEditMode(0);
				}
			} else if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.layoutPhoto) {
			// A full-size photo layout leaves the mode unchanged.
			if (!((Template) templateItems.get(currentIndex3)).photoLayout.equals(PhotoLayout.TEMPLATE_PHOTO_FULL)
					&& (appController.getLastValue() == 0 || appController.getLastValue() == 2)) {
				applyEditMode(1);
			}
		} else if (appController.getLastValue() != 0) {
			applyEditMode(0);
		}
	}

	private void selectPhotoForTemplate(int groupId) {
		int clickedIndex = Integer.MIN_VALUE;
		TemplateType templateType = ((Template) templateItems.get(currentIndex3)).type;
		// Clearing the low 16 bits leaves the group part of the type value, so 0x00020003 becomes
		// 0x00020000.
		int currentGroup = templateType.getValue() & ~0xffff;
		if (currentGroup == groupId) {
			clickedIndex = currentIndex3;
			LinearLayout linear = (LinearLayout) findViewById(ViewIds.templateButtonList);
			// Template buttons use the template index plus one as their view id.
			selectGroupButton((CustomImageButton) linear.findViewById(clickedIndex + 1), false);
		} else {
			if (groupId == TemplateGroup.TEMPLATE_GROUP_ALL.getValue()) {
				boolean keepCurrent = false;
				if (templateType != TemplateType.TEMPLATE_STANDARD
						|| templateType != TemplateType.TEMPLATE_FACEBOOK
						|| templateType != TemplateType.TEMPLATE_INSTAGRAM
						|| templateType != TemplateType.TEMPLATE_WEIBO) {
					int otherGroup = templateType.getValue() & ~0xffff;
					if (otherGroup != TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()
							&& otherGroup != TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
						keepCurrent = true;
					}
				}
				if (keepCurrent) {
					clickedIndex = currentIndex3;
					LinearLayout linear = (LinearLayout) findViewById(ViewIds.templateButtonList);
					selectGroupButton((CustomImageButton) linear.findViewById(clickedIndex + 1), false);
				} else {
					// Pick the first single-photo template
					for (int i = 0; i < templateItems.size(); i++) {
						TemplateType type = ((Template) templateItems.get(i)).type;
						if (type == TemplateType.TEMPLATE_FACEBOOK
								|| type == TemplateType.TEMPLATE_INSTAGRAM
								|| type == TemplateType.TEMPLATE_WEIBO
								|| type == TemplateType.TEMPLATE_STANDARD) {
							clickedIndex = i;
							break;
						}
					}
				}
			} else {
				// The first template in list order whose group matches is chosen.
				for (int n = 0; n < templateItems.size(); n++) {
					Template item = (Template) templateItems.get(n);
					int group = item.type.getValue() & ~0xffff;
					if (group == groupId) {
						clickedIndex = n;
						break;
					}
				}
			}
		}
		// A message is sent only when some template matched. arg1 carries the template index, and
		// the switch happens later in the handler callback.
		if (clickedIndex != Integer.MIN_VALUE) {
			Message message = Message.obtain();
			message.what = 537;
			message.arg1 = clickedIndex;
			message.obj = Boolean.TRUE;
			handler.sendMessage(message);
		}
	}

	private void refreshEditButtons() {
	}

	// When the image is smaller than the container on either side, the larger ratio is used so the
	// image covers the container. Otherwise the smaller ratio is used so it fits inside. For a
	// 500x1000 image in 600x600, max(0.6, 1.2) gives 1.2. For 2000x1000 in 600x600, min(0.6, 0.3)
	// gives 0.3.
	private float computeFitScale(int imageWidth, int imageHeight, int containerWidth, int containerHeight) {
		float scale = 0.0F;
		if (imageHeight < containerHeight || imageWidth < containerWidth) {
			scale = Math.max((float) containerHeight / (float) imageHeight,
					(float) containerWidth / (float) imageWidth);
		} else {
			scale = Math.min((float) containerHeight / (float) imageHeight,
					(float) containerWidth / (float) imageWidth);
		}
		return scale;
	}

	// The mode is set to resume before the early return, so it changes even when the layout is
	// left as is.
	private void showResumeLayout(boolean hasExisting) {
		InstaxUtil.logDebug(this.logTag, "toResumeLayout");
		appController.setMode(EditState.EditorMode.RESUME_MODE);

		if (hasExisting) {
			return;

		} else {
			if (progressDialog.isShowing()) {
				InstaxUtil.logDebug(this.logTag, "処理中ダイアログを非表示");
				progressDialog.dismiss();// 処理中ダイアログを非表示にする
			}

			InstaxUtil.logDebug(this.logTag, "画面表示要素を印刷再開用に変更変更");
			// 画面表示要素を印刷再開用に変更
			bottomBar.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.INVISIBLE);
			completeHintTextView.setVisibility(View.INVISIBLE);
			buttonLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
			buttonRow.setVisibility(View.INVISIBLE);
			menuButton.setVisibility(View.VISIBLE);
			// The reprint button is shown only when the screen was opened in reprint mode.
			if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
				reprintButton.setVisibility(View.VISIBLE);
			}
			findViewById(ViewIds.editToolbar).setVisibility(View.INVISIBLE);
			findViewById(ViewIds.templateBar).setVisibility(View.INVISIBLE);
			if (this.templateView != null) {
				this.templateView.setViewMode(EditableTemplateView.ViewMode.READONLY);
			}

			if (connectStatus) {
				statusText.setVisibility(View.INVISIBLE);
				printButton.setVisibility(View.INVISIBLE);
				completeHintTextView.setVisibility(View.VISIBLE);

				showWaitingMessage();
				((TextView) findViewById(ViewIds.messageText)).setText(getString(StringIds.resumeMessage));
				cancelLabel.setEnabled(true);
				// Clearing the flag lets a cancel from the newly enabled label be tracked afresh.
				this.cancelled = false;
			} else {
				statusText.setVisibility(View.VISIBLE);
				printButton.setVisibility(View.VISIBLE);
				((TextView) findViewById(ViewIds.messageText))
						.setText(getString(StringIds.readyMessage));
				completeHintTextView.setVisibility(View.INVISIBLE);
				hideHint();

				((TextView) findViewById(ViewIds.messageText))
						.setText(getString(StringIds.resumeMessage));
			}
		}
	}

	// The text must contain "%". The part before it gets size option and the "%" itself gets size
	// source, with id as the text style. For "85%", characters 0 to 2 use option and 2 to 3 use
	// source.
	private Spannable buildCountSpan(String text, int option, int source, int id) {
		Spannable span = null;

		span = new SpannableString(text);
		span.setSpan(new TextAppearanceSpan("sans", id, option, null, null), 0,
				text.indexOf("%"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new TextAppearanceSpan("sans", id, source, null, null),
				text.indexOf("%"), text.indexOf("%") + 1,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;
	}

	// Returns the index of the first TemplateKumiView child, or -1 when there is none.
	private int findFilmViewIndex(ViewGroup parent) {
		int childCount = parent.getChildCount();
		int index = -1;
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof TemplateKumiView) {
				index = i;
				return index;
			}
		}

		return index;
	}


	// Returns null when the preview area holds no TemplateKumiView.
	private TemplateKumiView findFilmView() {
		int filmIndex = findFilmViewIndex(
				(RelativeLayout) findViewById(ViewIds.previewArea));
		TemplateKumiView filmView = null;
		if (filmIndex != -1) {
			filmView = (TemplateKumiView) ((RelativeLayout) findViewById(ViewIds.previewArea)).getChildAt(filmIndex);
		} else {
			filmView = null;
		}
		return filmView;
	}


	// Inside a FrameLayout the film view's target image wins, then the selected template's split
	// view. If neither exists, only the direct children are searched.
	private ScalableView findScalableView(ViewGroup parent) {
		if (parent instanceof FrameLayout) {
			if (findFilmView() != null) {
				return findFilmView().getTargetFilmImageView();
			} else if (getSelectedTemplateView() != null) {
				return getSelectedTemplateView().getTargetBunkatsuView();
			}
		}
		View child = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			child = parent.getChildAt(i);
			if (child instanceof ScalableView) {
				return (ScalableView) parent.getChildAt(i);
			}
		}
		return null;
	}


	private void setTemplateSlot(int slotIndex, TemplateGroup group, int filmIndex,
								 int filmLabel) {
		groupButtonInfos[slotIndex] = new TemplateGroupInfo(group, filmIndex, filmLabel);
	}

	// Any vertical shift left by the previous call is undone first and scrollOffset reset to zero,
	// so switching templates never stacks shifts. With a bitmap 800 wide and 1000 high, a top
	// template shifts by -100 and sets offsets top 0 and bottom 200. A bottom template shifts by
	// +100 and sets top 200 and bottom 0. Center shifts nothing and sets 100 on both.
	private void layoutTemplateOffsets(int id) {
		if (scrollOffset != 0) {
			this.scalableView.moveAndRecord(0.0F, scrollOffset * -1);
			scrollOffset = 0;
		}
		if (id == TemplateIds.photoTop) {
			scrollOffset = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
			this.scalableView.moveAndRecord(0.0F, scrollOffset);
			this.scalableView.setTemplateOffSetTopY(0.0F);
			this.scalableView.setTemplateOffSetBottomY(bitmapHeight - bitmapWidth);

		} else if (id == TemplateIds.photoCenter) {
			// scrollOffset stays zero on this path, so the next call has nothing to undo.
			float centerOffset = (bitmapHeight - bitmapWidth) / 2.0F;
			this.scalableView.moveAndRecord(0.0F, 0.0f);
			this.scalableView.setTemplateOffSetTopY(centerOffset);
			this.scalableView.setTemplateOffSetBottomY(centerOffset);

		} else if (id == TemplateIds.photoBottom1 || id == TemplateIds.photoBottom2 || id == TemplateIds.photoBottom3
				|| id == TemplateIds.photoBottom4 || id == TemplateIds.photoBottom5 || id == TemplateIds.photoBottom6
				|| id == TemplateIds.photoBottom7 || id == TemplateIds.photoBottom8 || id == TemplateIds.photoBottom9
				|| id == TemplateIds.photoBottom10 || id == TemplateIds.photoBottom11 || id == TemplateIds.photoBottom12
				|| id == TemplateIds.photoBottom13) {
			scrollOffset = (bitmapHeight - bitmapWidth) / 2.0F;
			this.scalableView.moveAndRecord(0.0F, scrollOffset);
			this.scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);
			this.scalableView.setTemplateOffSetBottomY(0.0F);

		} else if (id == TemplateIds.variablePhoto) {
			// A count of 1 is laid out like the bottom templates and a count of 2 like the top
			// one. Any other count resets the last value to 0.
			if (((TemplateUtil.EditInfo) editInfoList.get(selectedPosition2)).count == 1) {
				scrollOffset = (bitmapHeight - bitmapWidth) / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);
				this.scalableView.setTemplateOffSetBottomY(0.0F);
			} else if (((TemplateUtil.EditInfo) editInfoList.get(selectedPosition2)).count == 2) {
				scrollOffset = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(0.0F);
				this.scalableView.setTemplateOffSetBottomY(bitmapHeight - bitmapWidth);
			} else {
				appController.setLastValue(0);
			}
		} else if (id == TemplateIds.layoutPhoto) {
			if (((Template) templateItems.get(currentIndex3)).photoLayout.equals(PhotoLayout.TEMPLATE_PHOTO_TOP)) {
				scrollOffset = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(0.0F);
				this.scalableView.setTemplateOffSetBottomY(bitmapHeight - bitmapWidth);

			} else if (((Template) templateItems.get(currentIndex3)).photoLayout
					.equals(PhotoLayout.TEMPLATE_PHOTO_CENTER)) {
				float centerOffset = (bitmapHeight - bitmapWidth) / 2.0F;
				this.scalableView.moveAndRecord(0.0F, 0.0f);
				this.scalableView.setTemplateOffSetTopY(centerOffset);
				this.scalableView.setTemplateOffSetBottomY(centerOffset);

			} else if (((Template) templateItems.get(currentIndex3)).photoLayout
					.equals(PhotoLayout.TEMPLATE_PHOTO_BOTTOM)) {
				scrollOffset = (bitmapHeight - bitmapWidth) / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);
				this.scalableView.setTemplateOffSetBottomY(0.0F);
			} else {
				appController.setLastValue(0);
			}
		} else {
			this.scalableView.setTemplateOffSetTopY(0.0F);
			this.scalableView.setTemplateOffSetBottomY(0.0F);
			appController.setLastValue(0);
		}
	}

	// Hides every editing and resume control and starts the banner loading animation while
	// printing.
	private void showPrintingState() {
		bottomBar.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
		completeHintTextView.setVisibility(View.INVISIBLE);
		buttonLayout.setVisibility(View.VISIBLE);
		buttonRow.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
		reprintButton.setVisibility(View.INVISIBLE);
		findViewById(ViewIds.editToolbar).setVisibility(View.INVISIBLE);
		findViewById(ViewIds.templateBar).setVisibility(View.INVISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		InstaxUtil.startProgressAnimation(bannerImage);
		cancelLabel.setVisibility(View.INVISIBLE);
		findViewById(ViewIds.bannerStatusView).setVisibility(View.INVISIBLE);
	}

	// The text must contain "°C", "/" and "°F" in that order. For "25°C/77°F", the numbers and the
	// slash use size option and the two unit marks use size source.
	private Spannable buildTemperatureSpan(String temperature, int option, int source, int index) {
		SpannableString span = new SpannableString(temperature);
		span.setSpan(new TextAppearanceSpan("sans", index, Math.round(option), null, null), 0,
				temperature.indexOf("\u00b0C"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new TextAppearanceSpan("sans", index, source, null, null), temperature.indexOf("\u00b0C"),
				temperature.indexOf("/"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new TextAppearanceSpan("sans", index, option, null, null), temperature.indexOf("/"),
				temperature.indexOf("/") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new TextAppearanceSpan("sans", index, option, null, null), temperature.indexOf("/") + 1,
				temperature.indexOf("\u00b0F"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new TextAppearanceSpan("sans", index, source, null, null), temperature.indexOf("\u00b0F"),
				temperature.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;
	}

	private String formatDate(String value, String fieldType, Locale locale) {
		return formatDateWithZone(value, fieldType, locale, null);
	}


	// Integer.MIN_VALUE means the index has no template type, the same sentinel
	// selectPhotoForTemplate uses for no match.
	private int getTemplateGroupId(int templateIndex) {
		int pickupGroupId = Integer.MIN_VALUE;
		TemplateType type = TemplateUtil.getTemplateType(templateIndex);
		if (type != null) {
			pickupGroupId = type.getValue() & ~0xffff;
		}
		return pickupGroupId;
	}

	// A null locale or time zone leaves SimpleDateFormat on the device defaults. The parsed date
	// is reformatted with the app's date-time format.
	private String formatDateWithZone(String value, String fieldType, Locale locale, TimeZone timeZone) {
		String result = null;
		try {
			SimpleDateFormat inputFormat = null;
			if (null == locale) {
				inputFormat = new SimpleDateFormat(fieldType);
			} else {
				inputFormat = new SimpleDateFormat(fieldType, locale);
			}
			if (null != timeZone) {
				inputFormat.setTimeZone(timeZone);
			}
			Date date = inputFormat.parse(value);
			DateFormat prefFormat = InstaxUtil.getDateTimeFormat(getApplicationContext());
			result = prefFormat.format(date);
		} catch (Exception e) {
			result = value;
		}
		return result;
	}

	// With no film view on screen, a new template view is created and the footer keeps its current
	// visibility.
	private void selectTemplateIndex(int templateIndex) {
		appController.setApplied(true);
		this.currentIndex3 = templateIndex;
		if (this.templateView != null) {
			showTemplateOverlay(0, false);
		}
		TemplateKumiView filmView = findFilmView();
		if (filmView == null) {
			TemplateType templateType = ((Template) templateItems.get(templateIndex)).type;
			createTemplateView(templateType);
			int filmVisibility = findViewById(ViewIds.footerPanel).getVisibility();
			setFooterVisibility(filmVisibility);

		} else {
			// Pending split edits are restored once, then the flag is cleared. That path applies
			// the template at currentIndex2 rather than templateIndex.
			if (isBunkatsuPending) {
				filmView.restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
				filmView.setInitialState(visibleFlags);

				filmView.setTemplateKumiFilterMode(appController.getSecondaryType());
				filmView.changeTemplate(((Template) templateItems.get(currentIndex2)).type);
				filmView.setBorderVisibility(View.INVISIBLE);
				isBunkatsuPending = false;
			} else {
				TemplateType templateType = ((Template) templateItems.get(currentIndex3)).type;
				filmView.setTemplateKumiFilterMode(appController.getQuaternaryType());
				filmView.changeTemplate(templateType);
			}

		}
		setPanelsVisibility(View.INVISIBLE);
		LinearLayout linear = (LinearLayout) findViewById(ViewIds.templateButtonList);
		selectGroupButton((CustomImageButton) linear.findViewById(templateIndex + 1), false);
		// updateTemplateButtons treats last value 2 like 0 when deciding whether to enter mode 1.
		appController.setLastValue(2);
	}

}
