package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.PickerSettings;
import Component.TemplateBunkatsuView;
import Component.TemplateKumiView;
import Component.TemplateSettings;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.EditState;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.editor.TemplateUtil;
import app.editor.WifiControl;
import app.model.FilterType;
import app.model.PrintSettings;
import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;
import firmware.PrinterStatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.ScalableView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity that previews and edits the selected image.
 * It manages template selection and filters.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

	// Screen ids / flags
	private int printMode;
	private String logTag = PreviewActivity.class.getSimpleName();
	private boolean backKeyRequested = false;
	private boolean isBackBtnEnable = true;
	private boolean isPrinting = false;
	private boolean editingEnabled = false;
	private int allGroupButtonId = 0;
	private boolean moveLocked = false;
	private String dataPath = null;
	private boolean isFinished = false;
	private boolean animating = false;
	private boolean isResumed = false;
	private boolean bitmapFailed = false;
	private boolean isBusy = false;

	// Preview content and editors
	private RelativeLayout containerLayout;
	private FrameLayout overlayLayout = null;
	private PickerSettings templateView = null;
	private CustomViewPager viewPager;
	private ArrayList animatedViews;
	private ArrayList cachedBitmaps;
	private String imagePath;
	private EditState appController;

	// Pager/layout state
	private boolean editFlag = false;
	private boolean hideControls = false;
	private float paddingX;
	private float paddingY;

	// Pair template state
	private ArrayList editHistory;
	private float[] editScales;

	// Titles/slots/status
	private int currentIndex;
	private int currentIndex2;
	private String adjustKey = null;
	private String scaleKey = null;
	private String connectedSsid;
	private String draftTitle = null;
	private String discardKey = null;
	private String draftSubtitle = null;
	private String cropKey = null;
	private String lastTemplateKey = null;
	private float[] cropValues;
	private float offset = 0.0F;
	private int previousSlot = Integer.MIN_VALUE;
	private int lastSlot = Integer.MIN_VALUE;
	private String activeTag = null;
	private String titleText3 = null;
	private String commentText = null;
	private String defaultValue = "0";

	// Bunkatsu and template collections
	PrintSettings[] bunkatsuTemplates;
	private boolean[] visibleFlags;
	private PrintSettings[] bunkatsuTemplateInfo;
	private ArrayList<TemplateUtil.TemplateInfo> editInfoList = null;
	private int currentIndex4;
	private int pendingSlot;
	private boolean[] selectedFlags;
	private int currentIndex3 = 0;
	private int selectedPosition2 = -1;

	// UI components
	private LinearLayout.LayoutParams contentParams;
	private FontFitWithWidthTextView titleText2;
	private LayoutEditPanel editPanel;
	private RelativeLayout bottomBar;
	private LinearLayout footerLayout;
	private ImageButton backButton;
	private ImageButton closeButton;
	private ImageButton reprintButton;
	private ImageButton shareButton;
	private int frameWidth;
	private int frameHeight;
	private ScalableView scalableView;
	private boolean hasPendingChange;
	private InstaxControlDialog bunkatsuHelper;
	private PrinterStatus printerInfo;
	private int lastPosition;
	private int selectedPosition;
	private Activity activity;
	private Handler handler;
	private PhotoAlbumManager editorModel;
	private SharedPreferences preferences;
	private SharedPreferences settingsPrefs;
	private boolean isSaved = true;

	// Template helpers
	private ArrayList<TemplateSettings.Template> templateItems = new ArrayList<TemplateSettings.Template>();
	private boolean cropEnabled = false;
	boolean isBunkatsuPending = false;

	// Adapters
	private PreviewPagerAdapter pagerAdapter = null;

	/**
	 * Invoked when the back key is pressed.
	 */
	private void handleBackKey() {
		InstaxUtil.logDebug(logTag, "[pressedBackKeyAction] isBackBtnEnable : " + String.valueOf(isBackBtnEnable));

		// With back disabled this returns before the final setLockedView(null). The resume-mode
		// branch below returns early the same way, so only the remaining paths clear the locked
		// view.
		if (isBackBtnEnable == false) {
			if (editingEnabled) {
				InstaxControl.getInstance().isImageSent();
			}
			return;
		} else {
			if (templateView != null) {
				templateView.setOverlayVisibility(View.GONE);
			}
			// In resume mode, back opens the resume dialog instead of leaving. The pair group gets
			// its own dialog variant.
			if (EditState.getMode() == EditState.EditorMode.RESUME_MODE) {
				if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getId()) {
					bunkatsuHelper.setPairResumeMode();
					bunkatsuHelper.show();
				} else {
					bunkatsuHelper.setResumeMode();
					bunkatsuHelper.show();
				}
				return;
			} else {
				// When showErrorIfBusy returns true, the back press does nothing else.
				if (!showErrorIfBusy()) {
					if (EditState.getMode() != EditState.EditorMode.PREVIEW_MODE) {
						// Return to preview mode from edit mode
						resetToPreviewMode();
						if (appController.isApplied() == false) {
							appController.setApplied(appController.isEnabled());
						}
						if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getId()) {
							for (int i = 0; i < bunkatsuTemplateInfo.length; i++) {
								getSelectedTemplateView().setEdited(i, bunkatsuTemplateInfo[i].hasTitle);
								getSelectedTemplateView().setScaled(i, bunkatsuTemplateInfo[i].mirrored);
							}
						} else if (getTemplateGroupId(currentIndex3) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getId()) {
							findFilmView().setIsScaled(selectedFlags);
						} else {
							scalableView.setIsScaled(appController.isLocked());
						}
						selectTabButton(null, false);
					} else {
						// Leave preview when backing from the main screen
						if (InstaxUtil.isSnsScreen(printMode) || (printMode == InstaxUtil.ScreenId.RTT.id)) {
							if (WifiControl.enableWifi(getApplicationContext())) {
								WifiControl.connectExternalNetwork(activity, handler, true);
							} else {
								releaseAndFinish();
							}
						} else {
							releaseAndFinish();
						}
					}
				}
			}
		}
		InstaxUtil.setLockedView(null);
	}

	/**
	 * Draws the footer icon of the template overlay onto the given canvas.
	 *
	 * @param canvas the canvas being composed for export.
	 */
	private void drawFooterIcon(Canvas canvas) {
		int left = 0;
		int top = 0;
		int dx = 25;
		int dy = 25;
		int footerLeft = (int) Math.floor(dx);
		int footerTop = (int) Math.floor(dy);
		// This scales on-screen overlay pixels to an 800-pixel-wide export. For example, a 420 px
		// view with paddingX 20 gives 800 / 400 = 2.0, so a 30 px on-screen offset lands at 60 on
		// the canvas.
		float displayRatio = 800 / ((float) (templateView.getWidth()) - paddingX);
		ImageView icon = (ImageView) templateView.getFooter().findViewById(ResourceIdsE.footerIcon);
		int marginLeft = 0;
		int marginTop = 0;
		int width = 0;
		int height = 0;

		int[] footerLocation = new int[2];
		templateView.getLocationInWindow(footerLocation);

		int[] iconLocation = new int[2];
		icon.getLocationInWindow(iconLocation);
		marginLeft = (int) ((iconLocation[0] - footerLocation[0]) * displayRatio);
		marginTop = (int) ((iconLocation[1] - footerLocation[1]) * displayRatio);

		// This lifts the icon by half the footer inset. Integer division gives 25 / 2 = 12 canvas
		// pixels.
		marginTop -= footerTop / 2;

		width = (int) (icon.getWidth() * displayRatio);
		height = (int) (icon.getHeight() * displayRatio);

		// The drawing cache is enabled only for this draw, then disabled and destroyed after use.
		icon.setDrawingCacheEnabled(true);
		icon.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		// The source is the icon's full on-screen size. The destination is the same box scaled by
		// displayRatio.
		Rect src = new Rect(left, top, icon.getWidth(), icon.getHeight());
		Rect dst = new Rect(marginLeft, marginTop, width + marginLeft, height + marginTop);
		canvas.drawBitmap(icon.getDrawingCache(), src, dst, null);
		icon.setDrawingCacheEnabled(false);
		icon.destroyDrawingCache();
	}

	static boolean isBackKeyRequested(PreviewActivity paramPreviewActivity) {
		return paramPreviewActivity.backKeyRequested;
	}

	static void setScaleOffset(PreviewActivity paramPreviewActivity, float paramFloat) {
		paramPreviewActivity.offset = paramFloat;
	}

	/**
	 * Copies the rendered preview into the pager adapter's page for the current position.
	 * Uses the pair template view when present, otherwise the container layout.
	 */
	private void captureTemplateBitmap() {
		if (pagerAdapter == null) {
			return;
		}
		TemplateKumiView filmView = findFilmView();
		Bitmap sourceBitmap = null;
		if (filmView == null) {
			containerLayout.setDrawingCacheEnabled(true);
			sourceBitmap = containerLayout.getDrawingCache();
		} else {
			filmView.setDrawingCacheEnabled(true);
			sourceBitmap = filmView.getDrawingCache();
		}

		// The copy has to be taken before the drawing cache is destroyed below, because the cache
		// bitmap belongs to the view. Passing true makes the copy mutable.
		Bitmap copiedBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

		if (filmView == null) {
			containerLayout.destroyDrawingCache();
			containerLayout.setDrawingCacheEnabled(false);
		} else {
			filmView.destroyDrawingCache();
			filmView.setDrawingCacheEnabled(false);
		}

		if (filmView == null) {
			// The final flag is true only when the pair view supplied the bitmap.
			pagerAdapter.setPageBitmap(copiedBitmap, currentIndex4, false);
		} else {
			pagerAdapter.setPageBitmap(copiedBitmap, currentIndex4, true);
		}
	}

	/**
	 * Release instax control
	 *
	 */
	private void releaseControlParts() {
		InstaxUtil.logDebug(logTag, "releaseControlParts");
		isBackBtnEnable = true;
		editingEnabled = false;
		// The instax mode is switched only when no operation is busy and the control is locked.
		if (!isBusy) {
			if (InstaxControl.getInstance().isInstaxLocked()) {
				InstaxControl.getInstance().runMode(10);
			}
		}
	}

	/**
	 * Shows the date, comment and like count of the current photo on the template overlay.
	 */
	private void updateTemplateInfoText() {
		Photo mPhoto = editorModel.getPhoto(currentIndex4);
		String folderName = mPhoto.folderName;
		if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_FACEBOOK) {
			titleText3 = formatDate(folderName, "yyyy-MM-dd'T'HH:mm:ssZ", null);
		} else if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_INSTAGRAM) {
			// The Instagram value is in seconds. Appending "000" to the text multiplies it by 1000
			// to get milliseconds, so "1500000000" becomes 1500000000000.
			final String baseValue = mPhoto.folderName + "000"; // seconds to milliseconds
			long timeStamp = Long.valueOf(baseValue);
			titleText3 = InstaxUtil.getDateTimeFormat(getApplicationContext()).format(new Date(timeStamp));
		} else if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_WEIBO) {
			// The English locale lets day and month names parse whatever the device language is.
			titleText3 = formatDate(folderName, "EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		} else if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_DROPBOX) {
			if (!InstaxUtil.isEmpty(folderName)) {
				// Dropbox values are already in milliseconds.
				long timeStamp = Long.valueOf(folderName);
				titleText3 = InstaxUtil.getDateTimeFormat(getApplicationContext()).format(new Date(timeStamp));
			}
		} else if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_GOOGLEPHOTO) {
			if (!InstaxUtil.isEmpty(folderName)) {
				// The trailing 'Z' is a literal in this pattern, so the time is interpreted in
				// UTC.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				titleText3 = formatDateWithZone(folderName, "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH,
						calendar.getTimeZone());
				InstaxUtil.logDebug(logTag, "GoogleDateText:[" + titleText3 + "]");
			}
		} else if (editorModel.getSource() == InstaxUtil.PhotoGroup.GROUP_FLICKR) {
			if (!InstaxUtil.isEmpty(folderName)) {
				final String baseValue = mPhoto.folderName + "000"; // seconds to milliseconds
				long timeStamp = Long.valueOf(baseValue);
				titleText3 = InstaxUtil.getDateTimeFormat(getApplicationContext()).format(new Date(timeStamp));
			}
		}
		if (!InstaxUtil.isEmpty(mPhoto.description)) {
			commentText = mPhoto.description;
		} else {
			// The overlay receives an empty string rather than null when there is no description.
			commentText = "";
		}
		defaultValue = String.valueOf(mPhoto.orientation);
		if (templateView != null) {
			templateView.setTitleText(titleText3);
			templateView.setCommentText(commentText);
			templateView.setLikeCntText(defaultValue);
		}
	}

	static Activity getActivity(PreviewActivity paramPreviewActivity) {
		return paramPreviewActivity.activity;
	}

	static void setMoveLocked(PreviewActivity paramPreviewActivity, boolean paramBoolean) {
		paramPreviewActivity.moveLocked = paramBoolean;

	}

	private void createResumeData() {
		InstaxUtil.logDebug(logTag, "createResumeData");
		hideControls=true;
		imagePath = preferences.getString(getString(StringResources.resumeImagePath), "");
		showResumeLayout(false);
	}

	/**
	 * Removes the split-template view, keeping a copy of its template info,
	 * and shows the single scalable view again.
	 */
	private void recycleTemplateView() {
		TemplateBunkatsuView bunkatsuView = getSelectedTemplateView();
		if (bunkatsuView != null) {
			// The template info is cloned before the view is cleared and recycled, so the copies
			// outlive the view.
			bunkatsuTemplates = new PrintSettings[bunkatsuView.getBunkatsuTemplateInfo().length];
			for (int i = 0; i < bunkatsuView.getBunkatsuTemplateInfo().length; i++) {
				bunkatsuTemplates[i] = (PrintSettings) bunkatsuView.getBunkatsuTemplateInfo()[i].clone();
			}
			overlayLayout.removeView(bunkatsuView);
			bunkatsuView.clearInfos();
			InstaxUtil.recycleView(bunkatsuView);
			scalableView.setVisibility(View.VISIBLE);
			ArrayList<ScalableView> viewList = new ArrayList<ScalableView>();
			viewList.add(scalableView);
			// The single view goes back to the DEFAULT filter, and the controller records that
			// filter.
			FilterType filter = FilterType.DEFAULT;
			applyFilters(filter, viewList, false);
			appController.setTypeT(filter);

			// The handler processes this message after this method returns, carrying the current
			// index and image path.
			Message msg = Message.obtain();
			msg.what = 540;
			msg.arg1 = currentIndex4;
			msg.obj = imagePath;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Selects the template group at the given index and shows its resource template overlay.
	 */
	private void selectTemplatePairSlot(int paramInt) {
		appController.setApplied(true);
		this.currentIndex3 = paramInt;
		showTemplateOverlay(ResourceIdsG.resourceTemplate, false);
		LinearLayout localLinearLayout = (LinearLayout) findViewById(ResourceIdsE.templateGroupButtons);
		// Group button ids are the group index plus one, so group 0 is the button with id 1.
		CustomImageButton localCustomImageButton = (CustomImageButton) localLinearLayout.findViewById(paramInt + 1);
		selectGroupButton(localCustomImageButton, false);
	}

	static int getCurrentSlot(PreviewActivity paramPreviewActivity) {
		return paramPreviewActivity.allGroupButtonId;
	}

	static void setCurrentSlot(PreviewActivity paramPreviewActivity, int paramInt) {
		paramPreviewActivity.currentIndex4 = paramInt;
	}

	/**
	 * Deletes the current template image
	 */
	private void deleteCurrentTemplateImage() {
		InstaxUtil.logDebug(logTag, String.valueOf(currentIndex4) + "番地の画像を削除開始");
		String photoPath = ((Photo) ((PhotoFolder) editorModel.getItems().get(0)).photos
				.get(this.currentIndex4)).path;
		String thumbnailPath = ((Photo) ((PhotoFolder) editorModel.getItems().get(0)).photos
				.get(this.currentIndex4)).name;
		try {
			// thumbnail
			InstaxUtil.logDebug(logTag, "削除サムネイルのパス        : " + thumbnailPath);
			InstaxUtil.logDebug(logTag, "削除オリジナル画像のパス : " + photoPath);
			FileUtils.deleteRecursively(new File(thumbnailPath));
			// Pair templates store two files that differ only by "No1" and "No2". Here the "No2"
			// companion of a "No1" path is removed too, so "x_No1.jpg" also deletes "x_No2.jpg".
			if (thumbnailPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())
		 || thumbnailPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())
		 || thumbnailPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString()))
			{
				String thumbnailPath2 = thumbnailPath.replace("No1", "No2");
				FileUtils.deleteRecursively(new File(thumbnailPath2));
			}
			FileUtils.deleteRecursively(new File(photoPath));
			if (photoPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR01.toString())
		  || photoPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR02.toString())
		  || photoPath.contains(TemplateSettings.TemplateType.TEMPLATE_PAIR03.toString()))
			{
				String photoPath2 = photoPath.replace("No1", "No2");
				FileUtils.deleteRecursively(new File(photoPath2));
			}
			((PhotoFolder) editorModel.getItems().get(0)).photos.remove(this.currentIndex4);
			// This steps back so the index stays in range after the removal. Index 0 is left at 0,
			// where the next photo slides in.
			if (this.currentIndex4 > 0) {
				this.currentIndex4--;
			}
		} catch (Exception e) {
			InstaxUtil.logMessage(logTag, "ファイル削除処理中に例外発生", e, true);
		} finally {
			// This runs even when deletion failed, so the count is logged for every attempt.
			InstaxUtil.deleteThumbnails(getApplicationContext(), photoPath);
			InstaxUtil.logDebug(logTag, String.valueOf(currentIndex4) + "番地の画像を削除終了");
		}
	}

	/**
	 * Removes the pair-template view and passes its printed-mark visibility on.
	 */
	private void recycleEditableView() {
		TemplateKumiView filmView = findFilmView();
		if (filmView != null) {
			// The visibility is read before the view is removed and reset, then handed to the
			// footer.
			int previousState = filmView.getPrintedMarkVisibility();
			((RelativeLayout) findViewById(ResourceIdsE.kumiViewContainer)).removeView(filmView);
			filmView.reset();
			InstaxUtil.recycleView(filmView);
			setFooterVisibility(previousState);
		}
	}

	/**
	 * Selects the template group at the given index, hiding the current overlay if needed.
	 */
	private void selectTemplateSlot(int paramInt) {
		appController.setApplied(true);
		this.currentIndex3 = paramInt;
		// The overlay is hidden only when there is something to hide.
		if ((appController.getLastValue() != 0) || (templateView != null)) {
			showTemplateOverlay(0, false);// hide
		}
		LinearLayout localLinearLayout = (LinearLayout) findViewById(ResourceIdsE.templateGroupButtons);
		CustomImageButton localCustomImageButton = (CustomImageButton) localLinearLayout.findViewById(paramInt + 1);
		selectGroupButton(localCustomImageButton, false);
	}

	static String getTemplateKey(PreviewActivity paramPreviewActivity) {
		return paramPreviewActivity.connectedSsid;
	}

	static void refreshOverlay(PreviewActivity paramPreviewActivity) {
		paramPreviewActivity.updateConnectionStatus();
	}

	/**
	 * Restores the filter state when returning from the edit panel.
	 */
	private void restoreFilterState() {
		// A null bunkatsuTemplateInfo means no split template is active. applyScaleLayout sets it
		// back to null once the info has been copied into the view.
		if (bunkatsuTemplateInfo == null) {// * No bunkatsu Template
			if (appController.getSecondaryType() == FilterType.CUSTOM) {
				// Special filters restore the original bitmaps before the type switches back to
				// CUSTOM.
				if (InstaxUtil.isSp2FilterMode(appController.getQuaternaryType())) {
					ArrayList<ScalableView> viewList = collectAnimatedViews();
					for (ScalableView each : viewList) {
						each.restoreOriginalBitmap();
					}
				}
				appController.setTypeT(FilterType.CUSTOM);
			} else if (appController.getSecondaryType() != appController.getQuaternaryType()) {
				applyFilters(appController.getSecondaryType(), collectAnimatedViews(),
						false);
				appController.restoreTypeS();
			}
		} else {
			int index = 0;
			for (PrintSettings info : bunkatsuTemplateInfo) {
				// Missing child slots are skipped, but index still advances so it stays aligned
				// with the info array.
				if (getSelectedTemplateView().getChildAt(index) != null) {
					ArrayList<ScalableView> viewTemp = new ArrayList<ScalableView>();
					ScalableView view = getSelectedTemplateView().getScalableViewAt(index);
					viewTemp.add(view);
					// CUSTOM filters are not re-applied here.
					if (info.filter != FilterType.CUSTOM) {
						applyFilters(info.filter, viewTemp, false);
					}
				}
				index++;
			}
		}
		if (appController.hasXChanged()) {
			editPanel.setFilterButtonState((CustomImageButton) findViewById(appController.getFilterButtonId()));
		}
	}

	private void showTemplateOverlay(int paramInt, boolean paramBoolean) {
		// Any current overlay is released and removed first, so overlayLayout holds at most one
		// PickerSettings.
		if (templateView != null) {
			templateView.release();
			overlayLayout.removeView(templateView);
			templateView = null;
		}
		// A value of 0 means hide only. The template buttons are refreshed only when
		// appController.getLastValue() is non-zero.
		if (paramInt == 0) {
			if (appController.getLastValue() != 0) {
				updateTemplateButtons(paramInt);
			} else {
				return;
			}
		} else {
			templateView = new PickerSettings(this);
			templateView.setOffset(paddingX, paddingY);
			// A custom ruler is used only below Marshmallow.
			boolean customRuler = !InstaxUtil.isAboveMarshmallow();
			// A right edge of 0 means the footer has not been laid out yet. The frame is then
			// built from its layout params at origin 0. In both cases it grows by the floored
			// padding on every side, so paddingX 10.7 adds 10.
			if (footerLayout.getRight() == 0) {
				templateView.setFrame(0 - (int) Math.floor(paddingX), 0 - (int) Math.floor(paddingY),
						footerLayout.getLayoutParams().width + (int) Math.floor(paddingX),
						footerLayout.getLayoutParams().height + (int) Math.floor(paddingY), customRuler);
			} else {
				templateView.setFrame(footerLayout.getLeft() - (int) Math.floor(paddingX),
						footerLayout.getTop() - (int) Math.floor(paddingY),
						footerLayout.getRight() + (int) Math.floor(paddingX),
						footerLayout.getBottom() + (int) Math.floor(paddingY), customRuler);
			}
			// selectedPosition2 starts at -1 and is set by applyScaleLayout. It must point into
			// editInfoList before a file template is shown.
			if ((editInfoList != null) && (paramInt == ResourceIdsG.fileTemplate)) {
				templateView.setTemplateFilePath(((TemplateUtil.TemplateInfo) editInfoList.get(selectedPosition2)).thumbnailPath);
			} else if (paramInt == ResourceIdsG.resourceTemplate) {
				// The drawable is looked up by the template description plus the suffix. Android's
				// getIdentifier returns 0 when no such drawable exists.
				String resourceName = ((TemplateSettings.Template) templateItems.get(currentIndex3)).description + PickerSettings.WeatherIconMaps.TEMPLATE_RESOURCE_SP2.getSuffix();
				int resourceID = getResources().getIdentifier(resourceName, "drawable", getPackageName());
				templateView.setTemplateImgResourceID(resourceID);
			}
			templateView.setTemplate(paramInt);
			overlayLayout.addView(templateView);
			if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
				templateView.setViewMode(PickerSettings.ViewMode.PREVIEW);
			} else if (EditState.getMode() == EditState.EditorMode.EDIT_TEMPLATE_MODE) {
				templateView.setViewMode(PickerSettings.ViewMode.EDIT);
			} else {
				templateView.setViewMode(PickerSettings.ViewMode.PREVIEW);
			}

			// Passing true keeps the current button state and offsets untouched.
			if (!paramBoolean) {
				updateTemplateButtons(paramInt);
				layoutTemplateOffsets(paramInt);
			}
			// This restores the text saved for each template group into the new overlay.
			switch (templateView.getTemplateGroup()) {
			case TEMPLATE_GROUP_LIMITED:
				templateView.setTitleText(draftTitle);
				templateView.setCommentText(discardKey);
				templateView.setLimitedButtons((ImageButton) findViewById(ResourceIdsE.limitedTitleButton),
						(ImageButton) findViewById(ResourceIdsE.limitedCommentButton),
						InstaxUtil.getStatusBarHeight(this));
				break;
			case TEMPLATE_GROUP_TEXT:
				templateView.setTitleText(adjustKey);
				templateView.setCommentText(scaleKey);
				break;
			case TEMPLATE_GROUP_FACEBOOK:
				templateView.setCommentText(draftSubtitle);
				break;
			case TEMPLATE_GROUP_INSTAGRAM:
				templateView.setCommentText(cropKey);
				break;
			case TEMPLATE_GROUP_WEIBO:
				templateView.setCommentText(lastTemplateKey);
				break;
			case TEMPLATE_GROUP_COMMON_SNS:
				templateView.setTitleText("");
				templateView.setCommentText("");
				break;
			default:
				break;
			}
		}
	}

	static int getPendingSlot(PreviewActivity paramPreviewActivity) {
		return paramPreviewActivity.pendingSlot;
	}

	static void refreshPreviewState(PreviewActivity paramPreviewActivity) {
		paramPreviewActivity.resetToPreviewMode();
	}

	/**
	 * Leaves the edit modes and restores the saved template, layout and filter state.
	 */
	private void onResumeEditAction() {
		// This flag stays set while saved state is being restored and is cleared at the end.
		isBunkatsuPending = true;
		if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
			switchTemplateView();
			alignOverlayToTarget(false);
		}
		showPendingTemplate();
		resetToPreviewMode();
		applyScaleLayout();
		restoreFilterState();
		if (appController.isApplied()) {
			appController.setApplied(appController.isEnabled());
		}
		appController.setApplied(false);
		isBunkatsuPending = false;
		selectTabButton(null, false);

	}

	/**
	 * Applies the appropriate scalable layout depending on template type.
	 */
	private void applyScaleLayout() {
		TemplateSettings.TemplateType templateType = ((TemplateSettings.Template) templateItems.get(currentIndex3)).type;
		scalableView.setIsScaled(appController.isLocked());
		scalableView.setSrcMatrixValues(appController.getMatrix());
		scalableView.setTotalMoveMent(appController.getOffsets());
		scalableView.setTotalScale(appController.getScale());
		scalableView.setTotalRotation(appController.getRotation());
		int resolutionHeight = frameHeight;
		int resolutionWidth = frameWidth;
		if (templateType == TemplateSettings.TemplateType.TEMPLATE_OTHER) {
			int index = 0;
			// This finds the entry whose index matches currentIndex2 and records its list
			// position. A non-zero count gives a square frameHeight × frameHeight resolution.
			for (TemplateUtil.TemplateInfo info : editInfoList) {
				if (info.index != currentIndex2) {
					index++;
					continue;
				}
				selectedPosition2 = index;
				if (info.count != 0) {
					resolutionHeight = frameHeight;
					resolutionWidth = resolutionHeight;
				}
				break;
			}
			scalableView.updateInitResolution(resolutionHeight, resolutionWidth);
		} else if (getTemplateGroupId(currentIndex2) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getId()) {
			if (bunkatsuTemplateInfo != null) {
				getSelectedTemplateView().copyFrom(bunkatsuTemplateInfo, true);
				// The entries are cleared after being copied into the view, so the saved split
				// state is applied only once.
				for (int i = 0; i < bunkatsuTemplateInfo.length; i++) {
					bunkatsuTemplateInfo[i] = null;
				}
				bunkatsuTemplateInfo = null;
			}
			getSelectedTemplateView().loadAllBitmaps();
		} else if (getTemplateGroupId(currentIndex2) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getId()) {
			findFilmView().restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
			findFilmView().setInitialState(visibleFlags);
			findFilmView().setTemplateKumiFilterMode(appController.getSecondaryType());
			findFilmView().setBorderVisibility(View.INVISIBLE);
		} else if (templateType == TemplateSettings.TemplateType.TEMPLATE_STANDARD) {
			resolutionHeight = frameHeight;
			resolutionWidth = frameWidth;
			scalableView.updateInitResolution(resolutionHeight, resolutionWidth);
		} else {
			// Templates other than the standard type use a square frameHeight × frameHeight
			// resolution. The standard type above uses the full frame.
			resolutionHeight = frameHeight;
			resolutionWidth = resolutionHeight;
			scalableView.updateInitResolution(resolutionHeight, resolutionWidth);
		}
	}
}
