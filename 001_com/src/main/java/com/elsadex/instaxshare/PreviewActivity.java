/*
 * Drives a photo preview screen: it holds the state of the preview, template, filter and printer
 * views and applies that state to them. applyTemplateLayout puts back saved button states and the
 * preview transform, then sizes or sets up the preview for the current template kind.
 * applyFilterSettings either applies one filter to the film views or applies a filter to each
 * split page, choosing by whether pageStates is still set. Because applyTemplateLayout clears
 * pageStates in the split case, a later applyFilterSettings call takes the single-filter path. The
 * share and logout methods act only when handleNetworkState accepts the given code, and they pick
 * their target by matching shareTarget against string resources.
 */
package com.elsadex.instaxshare;
import Component.FontFitWithWidthTextView;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends Activity implements Handler.Callback {

	private static float pixelScale;
	static float borderWidth = 10;
	static float borderPadding = 10;
	private static float maxScaleLimit = 100;
	private static float baseTextSize = 100;

	private float savedOffset;
	private int pendingIndex;
	private float displayScale;
	private Map<String, Integer> idByName;
	private InstaxShareAppication app;
	Activity activity;
	Handler handler;
	RelativeLayout rootLayout;
	private ImageView previewImage;
	private ImageView bannerImage;
	private TextView countLabel;
	private FontFitWithWidthTextView dateText;
	private FontFitWithWidthTextView titleText;
	private ImageView centerImage;
	private int viewMargin;
	private FontFitWithWidthTextView connectedTitle;
	private ImageButton backButton2;
	private ImageButton rotateRightButton;
	ImageButton saveButton;
	ImageButton undoButton;
	private RelativeLayout adjustLayout;
	private Button printButton;
	private TextView loadingText;
	private Button retryButton;
	SharedPreferences prefs;
	private LinearLayout progressLayout;
	private CustomProgress printProgress;
	private TextView connectLabel;
	TextView footerText;
	boolean indicatorOn;
	ImageButton flipButton;
	private int viewWidth;
	private int viewHeight;
	private int bitmapHeight;
	String filePath;
	private PrinterInfo printerInfo;
	int albumMode;
	private int groupType;
	private int lastSelectedIndex;
	private int savedFrameIndex;
	private int savedFilterIndex;
	private boolean[] selectedLists;
	int imageCount;
	private Bitmap canvasBitmap;
	String connectedPrinterId;
	private String currentSsid;
	com.thirdparty.sdk.ExternalHelper externalHelper;
	private TextView filmNumText;
	private ImageView filmStatusIcon;
	TextView continueLabel;
	private LinearLayout dividerView;
	private RelativeLayout bottomLayout2;
	int baseHeight;
	int baseWidth;
	private int scrollMovement;
	private int lastTouchY;
	private int savedScrollX;
	private RelativeLayout hiddenLayout;
	private ImageView animatedIcon;
	private ImageView cropImage;
	private float dragOffset;
	private LinearLayout filterContainer;
	HorizontalScrollView filterScroll;
	LinearLayout adjustLayout2;
	LinearLayout adjustControlFrame;
	HorizontalScrollView adjustScroll;
	RelativeLayout bottomBar;
	ScalableView previewView;
	private RelativeLayout adjustLayout3;
	RelativeLayout bottomBar2;
	private RelativeLayout bottomLayout;
	private LinearLayout templateLayout;
	private ImageView thumbnailImage;
	CustomImageButton activeButton;
	private float savedTotalScale;
	private float savedTotalRotation;
	private float savedRatio;
	private Component.FilterType defaultFilter;
	private int savedFrameIndex2;
	private int defaultFilterButtonId;
	private int currentGroupIndex;
	private int savedBrightness;
	private int savedContrast;
	private int savedSaturation;
	private boolean[] initialState;
	private ArrayList<float[]> inputCurves;
	private ArrayList<float[]> outputCurves;
	private boolean[] enabledFlags;
	private float[] inputRange;
	private float[] outputRange;
	// Per-page settings for a split template, one entry per page index; null means the
	// single-filter path in applyFilterSettings is used.
	private Component.BunkatsuInfo[] pageStates;
	SharedPreferences accessPointPrefs;
	private SharedPreferences settingsPrefs;
	ErrorHandler errorHandler;
	PhotoSaver photoSaver;
	ColorAdjuster colorAdjuster;
	WebShare webShare;
	AccessPointListDialog accessPointDialog;
	Component.LoadingDialog loadingDialog;
	private ImageView filterIcon;
	private ImageView cropIcon;
	int orientationMode;
	// Restored into previewView by applyTemplateLayout, together with savedTotalMove,
	// savedTotalScale, savedTotalRotation and isScaled.
	private float[] savedSrcMatrix;
	private float[] savedTotalMove;
	private float[] savedOffsetTopBottom;
	// Read by index in applyTemplateLayout: 0 is cancelButton, 1 is backButton, 2 is
	// cropEnableButton and 3 is filterButton, so it needs at least four entries.
	private boolean[] buttonEnabledStates;
	boolean templateReady;
	private boolean isScaled;
	CustomImageButton lastSelectedButton;
	ArrayList<String> fileNames;
	Component.TemplateCategory[] categories;
	RelativeLayout containerLayout;
	private Button actionButton;
	private ImageView premiumFlag;
	private FontFitWithWidthTextView connectStatusText;
	String dispText;
	LinearLayout filterButtonsLayout;
	CustomImageButton selectedButton;
	int allButtonId;
	LinearLayout bottomBar3;
	FrameLayout templateContainer;
	int pairButtonId;
	private View overlayView;
	Dialog shareDialog;
	Dialog logoutDialog;
	String shareTarget;
	Component.LoadingDialog secondLoadingDialog;
	TextView editLabel;
	Component.BunkatsuInfo[] bunkatsuInfoArray;
	PreviewMode mode;
	Component.FilterType currentFilterMode;
	private ArrayList<Component.TemplateItem> templateItems;
	private String currentTitle;
	private String currentTitle2;
	private String editModeLabel;
	private String selectedFilterLabel;
	private String templateLabel;
	private int[] batteryLevelThresholds;
	private int[] filmRemainThresholds;
	private int savedGroupIndex;
	private boolean editing = false;
	private final int firstMessage = 1;
	private final int secondMessage = 2;
	String logTag = "PreviewActivity";
	private boolean combiMode = false;
	int selectedPosition = 0;
	private boolean controlReleased = true;
	boolean isPhotoLoaded = false;
	boolean imageError = false;
	boolean analyticsDisabled = false;
	private Bitmap backgroundBitmap = null;
	private int customButtonId = 0;
	boolean isTemplateChanged = false;
	int firstPairIndex = 0;
	int lastPairIndex = 0;
	int dragStartX = 0;
	int dragStartY = 0;
	boolean connected = false;
	private MaskImageView maskView = null;
	private MaskImageViewWithAttentionmark attentionMaskView = null;
	private boolean isMaskShown = false;
	ProgressController progressController = null;
	private String cachedTag = null;
	private String cachedPath = null;
	private Bitmap publicityImage = null;
	private String cachedName = null;
	private boolean imageReloading = false;
	boolean hasPrinter = false;
	boolean continuousPrint = false;
	boolean isLoadingTemplate = false;
	private boolean customFilterPending = false;
	private boolean isOffsetChanged = false;
	private boolean isDragging = false;
	private boolean checkTemplate = false;
	boolean isFacebookSelected = false;
	private FrameLayout contentFrame = null;
	Component.OverlayView firstOverlay = null;
	private Component.OverlayView secondOverlay = null;
	Component.OverlayView thirdOverlay = null;
	float centerOffset = 0;
	private ImageButton helpButton = null;
	boolean busy = false;
	private boolean isHelpShown = false;
	private boolean isEnabledTemplate = true;
	private String editTextPlain = null;
	private String editTextPlainAlt = null;
	private String brightnessLabel = null;
	private String contrastLabel = null;
	private String editTextFacebook = null;
	private String editTextInstagram = null;
	private String editTextWeibo = null;
	boolean isRestoring = false;
	float startX = 0;
	float startY = 0;
	boolean hideEditControls = false;
	private int lastDownX = Integer.MIN_VALUE;
	private int checkedIndex = Integer.MIN_VALUE;
	// Starts at Integer.MIN_VALUE, so the first applyFilterSettings call reselects the default
	// filter button unless defaultFilterButtonId is also that value.
	int lastFilterButtonId = Integer.MIN_VALUE;
	private ImageButton filterButton = null;
	ImageButton cropEnableButton = null;
	private ImageButton backButton = null;
	private ImageButton cancelButton = null;
	private boolean isRotatRight = false;
	private String templateName = null;
	private String templateComment = null;
	private String templateLikeCount = "0";
	private ArrayList<FramePattern> customTemplates = null;
	int currentTemplateIndex = 0;
	private int currentTemplateIndex2 = -1;
	ArrayList<Component.PrintTemplate> templateList = new ArrayList<Component.PrintTemplate>();
	ArrayList<Integer> buttonIndexes = new ArrayList<Integer>();
	float[] sepiaMatrix = new float[] { 0.38f, 0.7f, 0.15f, 0,
			0, 0.27f, 0.59f, 0.1f, 0, 0, 0.20f, 0.44f, 0.08f, 0, 0, 0, 0, 0, 1,
			0, 0, 0, 0, 1, 0 };
	boolean filterApplied = false;
	boolean imageChanged = false;
	private CustomImageButton pressedButton = null;
	// Passed as the base value for brightness in every applyAdjustment call here; contrastBase and
	// saturationBase play the same role for their tags.
	int brightnessBase = 100;
	private int contrastBase = 100;
	private int saturationBase = 100;
	int defaultBrightness = 50;
	int defaultContrast = 50;
	int defaultSaturation = 50;
	// Field initializers run in declaration order, so the manual values start equal to the
	// defaults above, 50 each.
	int manualBrightness = defaultBrightness;
	int manualContrast = defaultContrast;
	int manualSaturation = defaultSaturation;
	boolean adjusting = false;
	HelpOverlay helpOverlay = null;
	private int albumRequestCode = Integer.MIN_VALUE;

	private void applyTemplateLayout() {
		// currentTemplateIndex must be a valid index into templateList, or get throws before any
		// state is restored.
		Component.TemplateType templateTypeValue = templateList.get(currentTemplateIndex).templateType;

		cancelButton.setEnabled(buttonEnabledStates[0]);
		backButton.setEnabled(buttonEnabledStates[1]);
		cropEnableButton.setEnabled(buttonEnabledStates[2]);
		filterButton.setEnabled(buttonEnabledStates[3]);

		// The preview transform is restored before the size is set, so every template kind below
		// starts from the saved matrix, movement, scale and rotation.
		previewView.setIsScaled(isScaled);
		previewView.setSrcMatrixValues(savedSrcMatrix);
		previewView.setTotalMoveMent(savedTotalMove);
		previewView.setTotalScale(savedTotalScale);
		previewView.setTotalRotation(savedTotalRotation);

		// Default size is the portrait base, for example 600 by 800 when baseWidth is 600 and
		// baseHeight is 800.
		int width = baseWidth;
		int height = baseHeight;
		// For custom templates, customTemplates must be non-null; the loop finds the first pattern
		// whose groupIndex equals currentGroupIndex.
		if (templateTypeValue == Component.TemplateType.TEMPLATE_OTHER) {
			int i = 0;
			for (FramePattern pattern : customTemplates) {
				if (pattern.groupIndex != currentGroupIndex) {
					// i counts skipped patterns so that currentTemplateIndex2 ends up as the list
					// position of the match.
					i++;
					continue;
				}
				currentTemplateIndex2 = i;
				// a non-zero flag marks a square frame
				if (pattern.squareFlag != 0) {
					width = baseWidth;
					height = baseWidth;
				}
				break;
			}
			// If no pattern matches, currentTemplateIndex2 keeps its old value and the size stays
			// baseWidth by baseHeight; a matching square pattern gives 600 by 600 in the example
			// above.
			previewView.setViewSize(width, height);
			return;
		}

		if (getTemplateGroupAt(currentGroupIndex) == Component.TemplateGroup.TEMPLATE_GROUP_SPLIT.getId()) {
			// The saved page states are handed to the frame view before the array is cleared, so
			// they must be set again before a later split restore.
			getTemplateFrameView().setPages(pageStates, true);
			for (int index = 0; index < pageStates.length; index++) {
				pageStates[index] = null;
			}
			pageStates = null;
			getTemplateFrameView().clearPages();
		} else if (getTemplateGroupAt(currentGroupIndex) == Component.TemplateGroup.TEMPLATE_GROUP_PAIR.getId()) {
			// Neither the split branch nor the pair branch calls setViewSize, so the preview keeps
			// whatever size it had before.
			getPairView().setCurves(inputCurves, outputCurves, inputRange, outputRange);
			getPairView().setInitialState(initialState);
			getPairView().setTemplateKumiFilterMode(defaultFilter);
			getPairView().setPairMode(4);
		} else if (templateTypeValue != Component.TemplateType.TEMPLATE_STANDARD) {
			width = baseWidth;
			height = baseWidth;
			previewView.setViewSize(width, height);
		} else {
			width = baseWidth;
			height = baseHeight;
			previewView.setViewSize(width, height);
		}
	}

	final void shareToSocialApp(int i) {
		// The whole share runs only if handleNetworkState returns true for the given code;
		// otherwise the method does nothing.
		if (handleNetworkState(i)) {
			// Stays null when shareTarget matches none of the three share menu labels, and is then
			// passed to findShareActivities as is.
			SnsPackage pkgName = null;

			try {

				if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_FACEBOOK))) {
					pkgName = SnsPackage.PACKAGE_NAME_FACEBOOK;
				} else if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_TWITTER))) {
					pkgName = SnsPackage.PACKAGE_NAME_TWITTER;
				} else if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_WEIBO))) {
					pkgName = SnsPackage.PACKAGE_NAME_WEIBO;
				}

				ArrayList<Map<IntentKey, String>> intents = AppUtils
						.findShareActivities(
								this.getApplicationContext(), pkgName);

				// An empty result or a null first entry are turned into ActivityNotFoundException,
				// so they reach the same catch block as a failing startActivity.
				if (intents.size() == 0) {
					throw new ActivityNotFoundException();
				}

				// Only the first matching activity is used, even if several are found.
				Map<IntentKey, String> shareTargetData = intents.get(0);
				if (shareTargetData == null) {
					throw new ActivityNotFoundException();
				}

				Intent targetIntent = new Intent();
				targetIntent.setComponent(new ComponentName(shareTargetData.get(IntentKey.KEY_PACKAGE_NAME),
								shareTargetData
										.get(IntentKey.KEY_ACTIVITY_NAME)));
				targetIntent.setAction(Intent.ACTION_SEND);


				// The image is resolved to a temporary share file built from filePath, the temp
				// directory name and the temp file name resources, and that file is what gets
				// attached.
				String sharePictureFile = AppUtils
						.resolveTempFile(
								this.getApplicationContext(), filePath,
								this.getResources().getString(
										R.string.SAVED_TMP_DIRECTORY),
								this.getResources()
										.getString(
												R.string.TEMP_SHARE_PICTURE_FILE_NAME));
				Uri shareFile = Uri.fromFile(new File(sharePictureFile));
				targetIntent.putExtra(Intent.EXTRA_STREAM, shareFile);
				targetIntent.setType("image/jpg");
				startActivity(targetIntent);
				// The share dialog is dismissed only after startActivity returns, so on failure it
				// stays open behind the error.
				shareDialog.dismiss();

				AppUtils.logInfo(this.logTag, "Share File : "
						+ shareFile.toString());
			} catch (ActivityNotFoundException e) {

				AppUtils.logError(this.logTag, "共有失敗（公式アプリ未インストール）", e,
						true);

				// The error is picked by the same label matching as above; if shareTarget matched
				// none of them, only the log entry is written and no error is shown.
				if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_FACEBOOK))) {
					errorHandler.showError(ErrorType.ERROR_UPLOAD_FACEBOOK);
				} else if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_TWITTER))) {
					errorHandler.showError(ErrorType.ERROR_UPLOAD_TWITTER);
				} else if (shareTarget.equals(this.getResources().getString(
						R.string.SHARE_MENU_WEIBO))) {
					errorHandler.showError(ErrorType.ERROR_UPLOAD_WEIBO);
				}
			}

		}
	}

    private void applyFilterSettings() {

        ArrayList<ScalableView> views;

        // pageStates decides the path: null means one filter for all film views, otherwise each
        // split page gets its own.
        if (pageStates == null) {
            if (defaultFilter == Component.FilterType.CUSTOM) {
                // When switching to a custom adjustment while a custom filter is active, every
                // film view is reset first, so the saved values are applied from a clean state
                // rather than on top of the old one.
                if (AppUtils.isCustomFilter(currentFilterMode)) {
                    for (ScalableView view : getFilmViews()) {
                        view.resetAdjustment();
                    }
                }
                currentFilterMode = Component.FilterType.CUSTOM;
                // The saved brightness, contrast and saturation become the manual values, then
                // each is applied with its own base to all film views.
                manualBrightness = savedBrightness;
                manualContrast = savedContrast;
                manualSaturation = savedSaturation;
                applyAdjustment(manualBrightness, FilterAdjustTag.BRIGHTNESS, brightnessBase, getFilmViews());
                applyAdjustment(manualContrast, FilterAdjustTag.CONTRAST, contrastBase, getFilmViews());
                applyAdjustment(manualSaturation, FilterAdjustTag.SATURATION, saturationBase, getFilmViews());

            } else if (defaultFilter != currentFilterMode) {
                applyFilter(defaultFilter, getFilmViews());
                currentFilterMode = defaultFilter;
            }

            // The template indicator is switched on only for QUALITY and QUALITY_SP2, and off for
            // every other mode, including CUSTOM.
            if (currentFilterMode == Component.FilterType.QUALITY || currentFilterMode == Component.FilterType.QUALITY_SP2) {
                updateTemplateIndicator(true);
            } else {
                updateTemplateIndicator(false);
            }
        } else {
            // split templates: each page keeps its own filter settings
            int i = 0;
            for (Component.BunkatsuInfo info : pageStates) {
                // Pages without a child view are skipped, but i still advances so that each
                // pageStates entry keeps matching the child at the same index.
                if (getTemplateFrameView().getChildAt(i) != null) {
                    // A one-element list is built so that applyAdjustment and applyFilter touch
                    // only this page's view.
                    views = new ArrayList<ScalableView>();
                    views.add(getTemplateFrameView().getChildView(i));
                    if (info.filterType == Component.FilterType.CUSTOM) {
                        applyAdjustment(info.brightness, FilterAdjustTag.BRIGHTNESS, brightnessBase, views);
                        applyAdjustment(info.contrast, FilterAdjustTag.CONTRAST, contrastBase, views);
                        applyAdjustment(info.saturation, FilterAdjustTag.SATURATION, saturationBase, views);
                    } else {
                        applyFilter(info.filterType, views);
                    }
                }
                i++;
            }
        }
        // The default filter button is reselected only when its id differs from the last filter
        // button id; findViewById must return a CustomImageButton for the cast to succeed.
        if (defaultFilterButtonId != lastFilterButtonId) {
            CustomImageButton button = (CustomImageButton) findViewById(defaultFilterButtonId);
            selectSecondaryButton(button, false);
        }
    }

	final void showLogoutConfirmation(int i) {
		// Like shareToSocialApp, nothing is shown unless handleNetworkState accepts the code.
		if (handleNetworkState(i)) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// Stays null if shareTarget matches none of the three logout button labels, and the
			// dialog is then built with that null message.
			String message = null;
			if (shareTarget.equals(this
					.getString(R.string.FACEBOOK_LOGOUT_BUTTON))) {
				message = this
						.getString(R.string.FACEBOOK_FINISH_LOGOUT_MESSAGE);
			} else if (shareTarget.equals(this
					.getString(R.string.WEIBO_LOGOUT_BUTTON))) {
				message = this.getString(R.string.WEIBO_FINISH_LOGOUT_MESSAGE);
			} else if (shareTarget.equals(this
					.getString(R.string.TWITTER_LOGOUT_BUTTON))) {
				message = this
						.getString(R.string.TWITTER_FINISH_LOGOUT_MESSAGE);
			}

			// The dialog cannot be cancelled, so it is closed through the OK button listener or
			// the key listener, both built with this activity.
			Dialog dialog = dialogBuilder
					.setMessage(message)
					.setPositiveButton(
							this.getResources().getString(
									R.string.DIALOG_OK),
							new OkClickListener(this))
					.setOnKeyListener(new KeyDismissListener(this))
					.setCancelable(false).create();
			dialog.show();
		}
	}
}
