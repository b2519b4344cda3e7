package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitWithWidthTextView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.PickerSettings;
import Component.TemplateKumiView;
import Component.TemplateSettings;

import app.album.PhotoAlbumManager;
import app.connect.WifiConnector;
import app.editor.EditState;
import app.editor.EditState.EditMode;
import app.editor.InstaxUtil;
import app.editor.PrinterSettings;
import app.model.PrintSettings;
import app.model.SingleButtonDialog;
import app.ui.AttrResources;
import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.printer.PrinterInfoDialog;
import app.ui.ResourceIdsE;
import app.ui.StringResources;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.ScalableView;
import firmware.PrinterStatus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Activity for previewing a photo, picking a template and editing it before print;
 * template-specific state is kept in parallel fields for single, split and pair templates.
 */
@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class PreviewActivity extends BaseActivity implements Handler.Callback {

	public enum AspectRatio {
		FILM_3_4(0),
		FILM_1_1(1);

		private final int code;

		AspectRatio(int code) {
			this.code = code;
		}
	}

	private static float zoomStep;
	private static float defaultMargin = 10.0F;
	private static float MAX_ZOOM = 100.0F;
	private FontFitWithWidthTextView captionView;
	ImageButton templateTabButton;
	private FontFitWithWidthTextView titleText;
	ImageButton splitTabButton;
	private String draftTitle;
	ImageButton pairTabButton;
	private ImageView imageView;
	private String draftSubtitle;
	private ImageButton menuButton;
	private int mode;
	private PrinterStatus printerStatus;
	private int selectedTabId;
	private FontFitWithWidthTextView titleText2;
	private int editSlot;
	private ImageButton leftArrowButton;
	private ImageButton rightArrowButton;
	private SharedPreferences settingPrefs;
	private CustomViewPager viewPager;
	private RelativeLayout containerLayout;
	private SharedPreferences printPrefs;
	private LinearLayout.LayoutParams thumbnailParams;
	private Button cancelButton;
	SharedPreferences appPrefs;
	private boolean thumbnailsReady;
	private TextView titleView;
	private ErrorDialogManager connectionMonitor;
	private AspectRatio aspectRatio;
	private Button nextButton;
	private InstaxControlDialog bunkatsuHelper;
	private TextView completeHintTextView;
	private WifiConnector wifiConnector;
	PrintSettings[] bunkatsuTemplates;
	private LinearLayout footerLayout;
	private LogViewDialog canvasHelper;
	private RelativeLayout previewLayout;
	private PrinterInfoDialog editorHelper;
	private int frameWidth;
	private SingleButtonDialog modelDialog;
	private int frameHeight;
	private ImageView bannerImage;
	private ArrayList filmViews;
	private int pendingIndex;
	private ImageView groupImage;
	private int screenWidth;
	private ImageButton backButton2;
	private int screenHeight;
	private float cellSize;
	private LinearLayout adjustPanel;
	private HorizontalScrollView thumbnailScroll;
	private ScalableView scalableView;
	private RelativeLayout filmLayout;
	private RelativeLayout filmFrame;
	private float[] templateOffsets;
	private RelativeLayout backgroundLayout;
	private float zoomLevel;
	private LinearLayout buttonRow;
	private int imageIndex;
	private ImageView cropImage;
	private int editId;
	private LinearLayout bottomLayout;
	private boolean[] visibleFlags;
	private CustomProgress progress;
	private ArrayList cachedBitmaps;
	private TextView statusText;
	private ArrayList editHistory;
	private RelativeLayout buttonLayout;
	private TextView counterText;
	private boolean[] selectedFlags;
	private String filePath;
	private boolean initialEmpty;
	private float[] editScales;
	private String fileName;
	private ImageButton shareButton;
	private float[] cropValues;
	private String imageUrl;
	private PrintSettings[] bunkatsuTemplateInfo;
	private String thumbnailPath;
	private int imageHeight;
	private TemplateSettings.TemplateGroupInfo[] groupButtonInfos;
	private int[] imageIds;
	private int printCount;
	private RelativeLayout groupTitleLayout;
	private int[] selectedIds;
	private int printIndex;
	private Button printButton;
	private int photoCount;
	private int imageWidth;
	private ImageView nextImage;
	private float paddingX;
	private String imagePath;
	private FontFitWithWidthTextView groupTitleText;
	private int rangeStart;
	private PhotoAlbumManager editorModel;
	private String lastDeviceName;
	private float paddingY;
	private int frameSet;
	private Map accessPoints;
	private InstaxUtil.DeviceInfo deviceInfo;
	private int marginLeft;
	private int imageOrientation;
	private InstaxShareAppication application;
	private int marginTop;
	private View dimView;
	private Activity activity;
	private int marginRight;
	private Handler handler;
	private int marginBottom;
	private SingleButtonDialog cancelDialog;
	private RelativeLayout headerLayout;
	private boolean[] enabledFlags;
	private ImageView leftImage;
	private int currentIndex4;
	private EditState appController;
	private ImageView rightImage;
	private LayoutEditPanel editPanel;
	private TextView messageText;
	private Bitmap previewBitmap;
	private ImageButton closeButton;
	private boolean isLoading = false;
	private String logTag = PreviewActivity.class.getSimpleName();
	private boolean cropEnabled = false;
	private int imageCount = 0;
	private int selectedIndex = -1;
	private boolean autoPrint = true;
	private boolean busy = false;
	private boolean isMoving = false;
	private boolean connectStatus = false;
	private Bitmap cachedBitmap = null;
	private boolean bitmapFailed = false;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private int dragEndX = 0;
	private int dragEndY = 0;
	private boolean editFlag = false;
	private MaskImageView maskImage = null;
	private MaskImageViewWithAttentionmark attentionMaskImage = null;
	private boolean isBusy = false;
	private String connectedSsid = null;
	private String currentSsid = null;
	private Bitmap bCropedBitmap = null;
	private String lastTemplateKey = null;
	private boolean ignoreEvents = false;
	private boolean finished = false;
	private boolean cancelled = false;
	private boolean isCombi = false;
	private boolean isFinished = false;
	private boolean finished2 = false;
	private boolean hideControls = false;
	private boolean isLoaded = false;
	private FrameLayout overlayLayout = null;
	private PickerSettings templateView = null;
	private PickerSettings editOverlay = null;
	private PickerSettings copyTemplateView = null;
	private float scrollOffset = 0.0F;
	private boolean imageLoaded = false;
	private boolean combiMode = false;
	private boolean isSaved = true;
	private String draftTitle2 = null;
	private String adjustHint = null;
	private String scaleHint = null;
	private String subtitleText2 = null;
	private String discardKey = null;
	private String cropKey = null;
	private String adjustKey = null;
	private boolean editingEnabled = false;
	private float scrollMovement = 0.0F;
	private boolean animating2 = false;
	// Integer.MIN_VALUE stands for "no tab button yet", so it never equals a real view id.
	private int lastTabButtonId = Integer.MIN_VALUE;
	// Same sentinel as the tab id, meaning no index has been recorded.
	private int lastSelectedIndex = Integer.MIN_VALUE;
	private boolean hasChanges = false;
	private InstaxUtil.DeviceInfo selectedDevice = null;
	// -1 marks that no slot has been chosen.
	private int lastSlot = -1;
	private int pendingSlot = -1;
	private int printSlot = -1;
	private String albumName = null;
	private String albumId = null;
	private String storeId = null;
	private String printQuantity = "0";
	private ArrayList addedIndices = null;
	private int selectedGroup = 0;
	private int currentIndex3 = 0;
	private int previousIndex = -1;
	private ArrayList templateItems = new ArrayList<>();
	private ArrayList editInfoList = new ArrayList<>();
	private boolean hasPendingFiles = false;
	float[] m = {
		0.38F, 0.7F, 0.15F, 0.0F, 0.0F,
		0.27F, 0.59F, 0.1F, 0.0F, 0.0F,
		0.2F, 0.44F, 0.08F, 0.0F, 0.0F,
		0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
		0.0F, 0.0F, 0.0F, 0.0F, 1.0F
	};
	boolean restoreKumiState = false;
	private CustomImageButton selectedFilterButton = null;
	private PreviewPagerAdapter pagerAdapter = null;
	boolean autoSave = true;
	// Integer.MIN_VALUE marks that no scroll position has been saved.
	private int savedScrollX = Integer.MIN_VALUE;

	// These static accessors let other classes in the package read and write private fields of a
	// given instance.
	static String getLastDeviceName(PreviewActivity instance) {
		return instance.lastDeviceName;
	}

	static void setCanvasHelper(PreviewActivity instance, LogViewDialog canvasHelper) {
		instance.canvasHelper = canvasHelper;
	}

	// Chooses between the plain mask and the mask with an attention mark for the current template.
	// Only adjust mode changes either of them.
	private void updateControlVisibility(boolean multiFilmView, int currentTemplate) {
		final View templateGuide = findViewById(ResourceIdsE.templateGuide);
		final ArrayList items = this.templateItems;
		// A null or empty template list leaves the guide and both masks as they are.
		if (items != null && !items.isEmpty()) {
			templateGuide.setVisibility(View.INVISIBLE);
			if (EditState.getMode() == EditMode.EDIT_ADJUST_MODE) {
				final int groupInfo = getTemplateGroupId(currentIndex3);
				final int splitFlag = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue();
				final int pairFlag = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue();
				// The plain mask is shown unless a split or pair template is current and several
				// films are on screen. Exactly one of the two masks is visible afterwards.
				final boolean singleView = (groupInfo != splitFlag && groupInfo != pairFlag) || !multiFilmView;
				final int maskVisibility = singleView ? View.VISIBLE : View.GONE;
				final int attentionVisibility = singleView ? View.GONE : View.VISIBLE;
				setMaskVisibility(maskVisibility);
				setAttentionVisibility(attentionVisibility);
			}
		}
	}

	// Toggles between adjust mode and the normal edit view. Both paths realign the overlay first
	// and always end by showing the adjust panel.
	private void applyEditMode() {
		if (EditState.getMode() == EditMode.EDIT_ADJUST_MODE) {
			switchTemplateView();
			alignOverlayToTarget(false);
			scalableView.setTouchable(false);
			// Leaving adjust mode switches back to EDIT_MODE with touch on the scalable view
			// disabled.
			appController.setMode(EditMode.EDIT_MODE);
		} else {
			switchTemplateView();
			alignOverlayToTarget(false);
			thumbnailScroll.setVisibility(View.INVISIBLE);
			scalableView.setTouchable(true);
			// The upper bits of the template type hold its group
			int type = (((TemplateSettings.Template) templateItems.get(currentIndex3)).type.getValue()) & (~0xffff);
			if (type == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
				// A pair template restarts with its first film selected.
				findFilmView().refreshSelection(0);
			}
		}
		editPanel.showAdjustPanel();
	}

	// The fade-in is started before the button becomes visible, so it appears through the
	// animation.
	private void showWaitingMessage() {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, AttrResources.fadeIn);
		nextButton.startAnimation(fadeInAnimation);
		nextButton.setVisibility(View.VISIBLE);
		((TextView) findViewById(ResourceIdsE.messageText)).setText(getString(StringResources.waitingMessage));
	}

	static boolean isConnectStatus(PreviewActivity instance) {
		return instance.connectStatus;
	}

	static void setFrameWidth(PreviewActivity instance, int i) {
		instance.frameWidth = i;
	}

	// Message.obtain takes a message from the shared pool. The receiver gets the current page
	// index in arg1 under code 503.
	private void sendHandlerMessage() {
		Message msg = Message.obtain();
		msg.what = 503;
		msg.arg1 = currentIndex4;
		handler.sendMessage(msg);
	}

	// Enters edit mode and records the current template state first, so that values from before
	// the edit are kept separately. What gets recorded depends on the template group: split, pair
	// or single.
	private void prepareEditMode() {
		showEditLayout();
		findViewById(ResourceIdsE.headerBar).setVisibility(View.INVISIBLE);
		findViewById(ResourceIdsE.footerBar).setVisibility(View.INVISIBLE);
		editPanel.setVisibility(View.VISIBLE);
		titleText2.setDispStrings(new String[]{ imageUrl, null });
		titleText2.fitTextToWidth();
		appController.setEnabled(appController.isApplied());
		// Masking with ~0xffff clears the low 16 bits and leaves the group. For example,
		// 0x00020005 becomes 0x00020000.
		final int groupId = ((TemplateSettings.Template) templateItems.get(currentIndex3)).type.getValue() & (~0xffff);

		if (groupId == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
			getSelectedTemplateView().selectIndex(0);
			getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);
			getSelectedTemplateView().startEditing();
			// Each split entry is stored as its own clone() result, taken before the edited flags
			// are cleared and the scales reset below.
			bunkatsuTemplateInfo = new PrintSettings[getSelectedTemplateView().getBunkatsuTemplateInfo().length];
			for (int i = 0; i < getSelectedTemplateView().getBunkatsuTemplateInfo().length; i++) {
				bunkatsuTemplateInfo[i] = (PrintSettings) getSelectedTemplateView().getBunkatsuTemplateInfo()[i].clone();
			}
			getSelectedTemplateView().clearEditedFlags();
			getSelectedTemplateView().resetScales();
		} else if (groupId == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
			findFilmView().selectView(0, 0);
			// The film view's current arrays are saved first, and only then are both scale flags
			// cleared. Two entries match the two films of a pair.
			visibleFlags = findFilmView().getInitialState();
			selectedFlags = findFilmView().getIsScaled();
			cachedBitmaps = findFilmView().getEditValues();
			editHistory = findFilmView().getTotalMovement();
			editScales = findFilmView().getTotalScale();
			cropValues = findFilmView().getTotalRotation();
			findFilmView().setIsScaled(new boolean[]{false, false});
		} else {
			// For a single template, the matrix, movement, scale and rotation of the scalable view
			// are all recorded.
			appController.setMatrix(scalableView.getSrcMatrixValues());
			appController.setOffsets(scalableView.getTotalMoveMent());
			appController.setScale(scalableView.getTotalScale());
			appController.setRotation(scalableView.getTotalRotation());
			zoomLevel = scrollOffset;
			templateOffsets[0] = scalableView.getTemplateOffSetTopY();
			templateOffsets[1] = scalableView.getTemplateOffSetBottomY();
			TemplateSettings.snapshot();
			// The overlay copy is made only when the overlay has more than one child and a
			// template view exists. Otherwise copyTemplateView keeps whatever value it held
			// before.
			if ((overlayLayout.getChildCount() > 1) && (templateView != null)) {
				copyTemplateView = new PickerSettings(activity);
				copyTemplateView.setFramePadding(paddingX, paddingY);
				copyTemplateView.setTemplateFilePath(templateView.getTemplateFilePath());
				copyTemplateView.setTemplateImgResourceID(templateView.getTemplateImgResourceID());
				copyTemplateView.setTemplateData(templateView.templateData);
				copyTemplateView.setNowPrintCount(templateView.getPrintCount());
				copyTemplateView.setTitleText(templateView.getTitleText());
				copyTemplateView.setCommentText(templateView.getCommentText());
				copyTemplateView.setLikeCntText(templateView.getLikeCntText());
				copyTemplateView.setCountText(templateView.getCountText());
				copyTemplateView.setTemplateGroup(templateView.getTemplateGroup());
				copyTemplateView.setTemplateColor(templateView.getTemplateType());
			}
			// The lock flag must read isScaled() before the next line resets it, or it would
			// always be false.
			appController.setLocked(scalableView.isScaled());
			scalableView.setIsScaled(false);
		}
		appController.restoreValues();
		appController.commitType();
		appController.commitX();
		appController.restoreAdjustments();
		editPanel.refreshFilterButtonState();
		// The mode is set only after the restore and commit calls above have run.
		appController.setMode(EditMode.EDIT_MODE);
		if (templateView != null) {
			templateView.setEditButtons((ImageButton) findViewById(ResourceIdsE.editLeftButton),
					(ImageButton) findViewById(ResourceIdsE.editRightButton), InstaxUtil.getStatusBarHeight(this));
			templateView.setViewMode(PickerSettings.ViewMode.EDIT);
		}
	}

	static boolean isEditingEnabled(PreviewActivity instance) {
		return instance.editingEnabled;
	}

	static void setFrameHeight(PreviewActivity instance, int i) {
		instance.frameHeight = i;
	}

	// Builds a square view for combined templates and inserts it behind the other children of the
	// preview container.
	private TemplateKumiView createKumiView(TemplateSettings.TemplateType templateType) {
		float width = previewLayout.getWidth();
		float height = previewLayout.getHeight();
		// The view is square and uses the shorter side of the preview
		if (!(width < height)) {
			width = height;
		}
		// Example: a 1080×1500 preview gives a 1080×1080 view.
		int size = (int) width;
		TemplateKumiView kumiView = new TemplateKumiView(this, imagePath, size, size, imageWidth, imageHeight);
		kumiView.setLayoutEditPanel(editPanel);
		kumiView.setContentDescription("\u7d44\u307f\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8View");
		kumiView.setSourceImage(scalableView.getOriginalBmp(), imageOrientation, imagePath);
		// The saved state is applied once; the flag is cleared so the next view starts fresh.
		if (restoreKumiState) {
			kumiView.restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
			kumiView.setInitialState(visibleFlags);
			kumiView.setTemplateKumiFilterMode(appController.getSavedKumiFilterMode());
			kumiView.setTemplate(templateType, size, size);
			kumiView.setFrameVisibility(View.INVISIBLE);
			restoreKumiState = false;
		} else {
			kumiView.setTemplateKumiFilterMode(appController.getKumiFilterMode());
			kumiView.setTemplate(templateType, size, size);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		View pager = viewPager;
		if (pager == null) {
			// The top margin centres the square vertically. Example: a height of 1500 and a side
			// of 1080 give a margin of 210. Without a pager, the preview's layout-param height is
			// used instead of its measured height.
			params.setMargins(0, (int) ((previewLayout.getLayoutParams().height - width) / 2.0F), 0, 0);
		} else {
			params.setMargins(0, (int) ((pager.getHeight() - width) / 2.0F), 0, 0);
		}
		params.addRule(RelativeLayout.BELOW, ResourceIdsE.previewTop);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		kumiView.setLayoutParams(params);
		((RelativeLayout) findViewById(ResourceIdsE.previewContainer)).addView(kumiView, 0);
		return kumiView;
	}

	// Handles the template, split and pair tabs. Opening a tab fills the thumbnail list for its
	// group and selects a template in it.
	private void onTabButtonClicked(ImageButton button) {
		final View selectPanel = findViewById(ResourceIdsE.templateSelectPanel);
		boolean reselected;
		if (selectPanel.getVisibility() == View.VISIBLE) {
			// While the panel is open, clicking the tab stored in lastTabButtonId closes the panel
			// and the thumbnails and stops here.
			if (lastTabButtonId == button.getId()) {
				selectPanel.setVisibility(View.INVISIBLE);
				thumbnailScroll.setVisibility(View.INVISIBLE);
				selectTabButton(button, true);
				return;
			}
			selectTabButton(button, false);
			selectedTabId = button.getId();
			reselected = false;
		} else {
			selectPanel.setVisibility(View.VISIBLE);
			thumbnailScroll.setVisibility(View.VISIBLE);
			selectTabButton(button, false);
			// reselected is true only when the panel was closed and the same tab is reopened. In
			// that case the current template stays selected instead of a new one being picked.
			reselected = selectedTabId == button.getId();
			selectedTabId = button.getId();
		}
		if (EditState.getMode() == EditMode.EDIT_ADJUST_MODE) {
			switchTemplateView();
			alignOverlayToTarget(false);
			scalableView.setTouchable(false);
		}
		TemplateSettings.TemplateGroup tabGroup = null;
		if (templateTabButton == button) {
			if (selectedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue()) {
				String groupTitle = null;
				// groupTitle stays null if no info matches the selected group.
				for (TemplateSettings.TemplateGroupInfo info : groupButtonInfos) {
					if (info != null && info.group.getValue() == selectedGroup) {
						groupTitle = getResources().getString(info.titleResId);
						break;
					}
				}
				if (PrinterSettings.isGroupListEnabled(getApplicationContext())) {
					// With the group list enabled, only the ALL and LIMITED groups show a title
					// and a template list; every other group shows the group buttons instead.
					if (selectedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL.getValue()
							&& selectedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue()) {
						groupTitleLayout.setVisibility(View.GONE);
						buildGroupButtons(getResources().getDisplayMetrics().density);
						selectPhotoForTemplate(selectedGroup);
					} else {
						groupTitleLayout.setVisibility(View.VISIBLE);
						populateTemplates(getResources().getDisplayMetrics().density, selectedGroup);
						groupTitleText.setDispStrings(new String[]{ groupTitle, null });
						groupTitleText.bringToFront();
						if (selectedGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue()) {
							selectPhotoForTemplate(selectedGroup);
						} else if (((LinearLayout) findViewById(ResourceIdsE.templateButtonList)).findViewById(currentIndex3 + 1) != null) {
							selectGroupButton((CustomImageButton) ((LinearLayout) findViewById(ResourceIdsE.templateButtonList))
									.findViewById(currentIndex3 + 1), false);
						} else {
							selectGroupButton(null, false);
						}
					}
				} else {
					groupTitleLayout.setVisibility(View.VISIBLE);
					populateTemplates(getResources().getDisplayMetrics().density, selectedGroup);
					groupTitleText.setDispStrings(new String[]{ groupTitle, null });
					groupTitleText.bringToFront();
					if (!reselected) {
						selectPhotoForTemplate(selectedGroup);
					} else if (((LinearLayout) findViewById(ResourceIdsE.templateButtonList)).findViewById(currentIndex3 + 1) != null) {
						selectGroupButton((CustomImageButton) ((LinearLayout) findViewById(ResourceIdsE.templateButtonList))
								.findViewById(currentIndex3 + 1), false);
					}
				}
			} else {
				// With no group selected, only the group buttons are built.
				buildGroupButtons(getResources().getDisplayMetrics().density);
			}
		} else {
			if (groupTitleLayout.getVisibility() == View.VISIBLE) {
				groupTitleLayout.setVisibility(View.GONE);
			}
			if (splitTabButton == button) {
				tabGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT;
			} else if (pairTabButton == button) {
				tabGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR;
			}
			if (tabGroup != null) {
				populateTemplates(getResources().getDisplayMetrics().density, tabGroup.getValue());
				thumbnailScroll.setVisibility(View.VISIBLE);
				if (reselected) {
					applyTemplate(currentIndex3);
					selectGroupButton((CustomImageButton) findViewById(ResourceIdsE.templateButtonList)
							.findViewById(currentIndex3 + 1), false);
				} else {
					selectPhotoForTemplate(tabGroup.getValue());
				}
				groupTitleLayout.findViewById(ResourceIdsE.groupTitleArea).setVisibility(View.VISIBLE);
			}
		}
		// After any tab change, a pair template resets its selection to the first film.
		if ((((TemplateSettings.Template) templateItems.get(currentIndex3)).type.getValue() & (~0xffff))
				== TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
			findFilmView().refreshSelection(0);
		}
	}

	// Replaces the template list with a single template and makes it current. Types that are not
	// listed fall back to the standard template with no photo layout.
	private void setupSingleTemplate(TemplateSettings.TemplateType templateType) {
		if (templateItems.size() != 0) {
			templateItems.clear();
		}
		switch (templateType) {
			case TEMPLATE_PAIR01:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_PAIR01, null, null, null,
						null, TemplateSettings.TemplatePhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie1"));
				break;
			case TEMPLATE_PAIR02:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_PAIR02, null, null, null,
						null, TemplateSettings.TemplatePhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie2"));
				break;
			case TEMPLATE_PAIR03:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_PAIR03, null, null, null,
						null, TemplateSettings.TemplatePhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie3"));
				break;
			default:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_STANDARD, null, null, null,
						null, null, "PrintTemplate_Standard"));
				break;
		}
		currentIndex3 = 0;
	}

	static boolean isMoving(PreviewActivity instance) {
		return instance.isMoving;
	}

	static void setPendingIndex(PreviewActivity instance, int i) {
		instance.pendingIndex = i;
	}

	// Rebuilds the pager adapter from the current layout and model values.
	private void createPagerAdapter() {
		pagerAdapter = null;
		// The old adapter is detached before its replacement is created.
		viewPager.setAdapter(null);
		pagerAdapter = new PreviewPagerAdapter(getApplicationContext(), aspectRatio, editorModel, previewLayout,
				footerLayout, overlayLayout, frameHeight, frameWidth, paddingX, paddingY, handler);
		viewPager.setAdapter(pagerAdapter);
		// The page index is set after the adapter, because ViewPager ignores setCurrentItem
		// without one.
		viewPager.setCurrentItem(currentIndex4);
		pagerAdapter.refresh();
	}
}
