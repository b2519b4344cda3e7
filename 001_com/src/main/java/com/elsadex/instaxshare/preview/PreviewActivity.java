package com.elsadex.instaxshare.preview;

import Component.CustomImageButton;
import Component.FontFitTextView;
import Component.FontFitWithWidthTextView;
import Component.TemplateKumiView;
import Component.LayoutEditPanel;
import Component.MaskImageView;
import Component.MaskImageViewWithAttentionmark;
import Component.PickerSettings;
import Component.PickerSettings.WeatherIconMaps;
import Component.RoundRectLinearLayout;
import Component.TemplateBunkatsuView;
import Component.TemplateSettings;
import Component.TemplateSettings.PhotoLayout;
import Component.TemplateSettings.Template;
import Component.TemplateSettings.TemplateGroup;
import Component.TemplateSettings.TemplateGroupInfo;
import Component.TemplateSettings.TemplateType;
import analytics.Analytics;
import app.LayoutResources;
import app.ResourceIds;
import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.editor.EditState;
import app.editor.EditState.EditorMode;
import app.editor.FileUtils;
import app.editor.InstaxUtil;
import app.editor.InstaxUtil.PhotoGroup;
import app.editor.InstaxUtil.PrinterModel;
import app.editor.InstaxUtil.ScreenId;
import app.editor.PrinterSettings;
import app.editor.TemplateUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;
import app.model.EditElement;
import app.model.FilterType;
import app.model.PrintSettings;
import app.model.SingleButtonDialog;
import app.printer.PrinterInfoDialog;
import app.printer.ScalePageTransformer;
import app.ui.AttrResources;
import app.ui.BaseActivity;
import app.ui.BoolRes;
import app.ui.ColorResources;
import app.ui.InstaxControl;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceGroupA;
import app.ui.ResourceGroupB;
import app.ui.ResourceGroupC;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsF;
import app.ui.ResourceIdsG;
import app.ui.StringResources;
import app.ui.StyleResources;
import com.elsadex.instaxshare.CameraPreviwActivity;
import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.FilmExchangeActivity;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.MainActivity;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.photoalbum.PhotoAlbumActivity;
import com.elsadex.instaxshare.photoalbum.PhotoSNSAlbumActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPasswordActivity;
import com.elsadex.instaxshare.settingandinfo.SettingPrinterFirmversionActivity;
import firmware.PrintEvent;
import firmware.PrinterStatus;
import ui.AnimResources;
import ui.ColorIds;
import ui.ColorRes;
import ui.Colors;
import ui.DrawableIds;
import ui.DrawableRes;
import ui.DrawableResources;
import ui.Drawables;
import ui.IdRes;
import ui.IdResources;
import ui.Ids;
import app.ui.IntegerResources;
import ui.LayoutIds;
import ui.LayoutRes;
import ui.Layouts;
import ui.OverlayResources;
import ui.ResourceValues;
import ui.StringIds;
import ui.StringRes;
import ui.TemplateIds;
import ui.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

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

	private PrinterStatus printerInfo;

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

	private ErrorDialogManager errorDialog;

	private AspectRatio aspectRatio;

	private Button nextButton;

	private InstaxControlDialog connectDialog;

	private TextView completeHintTextView;

	private WifiControl2 wifiConnector;

	PrintSettings[] bunkatsuTemplates;

	private LinearLayout footerLayout;

	private LogViewDialog canvasHelper;

	private RelativeLayout previewLayout;

	private PrinterInfoDialog editorHelper;

	private int frameWidth;

	private SingleButtonDialog modelDialog;

	private int frameHeight;

	private ImageView bannerImage;

	private ArrayList<String> filmViews;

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

	private int m_ScreenHeight;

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

	private int currentPhotoIndex;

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


	private boolean animating2 = false;

	// Integer.MIN_VALUE stands for "no tab button yet", so it never equals a real view id.
	private int lastTabButtonId = Integer.MIN_VALUE;

	// Same sentinel as the tab id, meaning no index has been recorded.
	private int lastSelectedIndex = Integer.MIN_VALUE;

	private boolean hasChanges = false;


	// -1 marks that no slot has been chosen.
	private int lastSlot = -1;

	private int pendingSlot = -1;

	private int printSlot = -1;

	private String albumName = null;

	private String albumId = null;

	private String storeId = null;

	private String printQuantity = "0";

	private ArrayList addedIndices = new ArrayList();

	private int selectedGroup = 0;

	private int currentTemplateIndex = 0;

	private int previousIndex = -1;

	private ArrayList<TemplateSettings.Template> templateItems = new ArrayList<>();

	private ArrayList<TemplateUtil.TemplateInfo> editInfoList = null;

	private boolean hasPendingFiles = false;

	float[] sepiaMatrix = {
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

    private static float previewScale;

    private static float minZoom = 10.0F;

    private static float maxZoom = 100.0F;

    private FontFitWithWidthTextView statusTitleText;

    ImageButton adjustButton;

    private FontFitWithWidthTextView errorTitleText;

    ImageButton scaleButton;

    private ImageView backgroundImage;

    private String lastSsid;

    private int layoutMode;

    private ImageButton reprintButton;

    private ImageButton homeButton;

    private SharedPreferences preferences;

    private RelativeLayout infoLayout;

    private SharedPreferences passwordPreferences;

    SharedPreferences settingsPreferences;


    PrintSettings[] splitPrintSettings;

    private ProgressDialog2 progressDialog;

    private SingleButtonDialog printerChangedDialog;

    private ImageView centerImage;

    private int bitmapHeight;

    private int bitmapWidth;

    private float density;

    private LinearLayout editButtonLayout;

    private RelativeLayout editLayout;

    private RelativeLayout actionLayout;

    private LinearLayout sendingLayout;

    private ImageView sendingImage;

    private int itemCount;

    private LinearLayout printingLayout;

    private CustomProgress printProgress;

    private ArrayList thumbnailPaths;

    private TextView printCountText;

    private ArrayList imagePaths;

    private RelativeLayout rootLayout;

    private TextView stopPrintText;

    private boolean[] editedFlags;

    private String extraScreenKey;

    private String extraImageKey;

    private ImageButton backButton;

    private float[] tempOffsets;

    private String extraFolderKey;

    private String extraTemplateKey;

    private RelativeLayout guideLayout;

    private int[] colorArray;

    private Button guideButton;

    private int marginSide;

    private ImageView guideImage;

    private int orientation;

    private String templatePrefKey;

    private int printMode;


    private InstaxShareAppication app;

    private View overlayView;

    private SingleButtonDialog reprintDialog;

    private RelativeLayout statusLayout;

    private boolean[] printedFlags;

    private ImageView printerIcon;

    private ImageView batteryIcon;


    private ImageButton rotateButton;

    private boolean initialized = false;

    private boolean layoutDone = false;

    // Index of the last bitmap that finished decoding, -1 before the first.
    private int lastBitmapIndex = -1;

    private boolean retryEnabled = true;

    // Set when a single print or a continuous run ends; 703 then closes the run instead of sending
    // again.
    private boolean printFinished = false;

    // Set by 513 and 703. It lets 701 send and decides which errors are shown.
    private boolean printRequested = false;


    private boolean paused = false;

    private int retryCount = 0;

    private boolean changingImage = false;

    private String affiliateId = null;

    private String affiliateName = null;

    private String shareText = null;

    private boolean cameraRequested = false;

    private boolean galleryRequested = false;

    private boolean shareRequested = false;

    private boolean filmEmpty = false;

    private boolean otherUserConnected = false;

    private boolean imageLoadFailed = false;

    private boolean apChanged = false;

    private PickerSettings subTemplateView = null;

    private PickerSettings sharedTemplateView = null;

    private boolean templateSwitching = false;

    // Cleared when a resume-mode print starts; 701 then sends every later print in resume mode.
    private boolean firstPrint = true;

    private String scaleKey = null;

    private String activeTemplateKey = null;

    private String templateDataKey = null;

    private int cachedHeight = Integer.MIN_VALUE;

    private InstaxUtil.PhotoGroup currentImageInfo = null;

    private int photoIndex = -1;

    private String likeCount = "0";

    private int templateOffset = 0;

    private int selectedTemplateId = -1;

    boolean editEnabled = true;

    // Integer.MIN_VALUE means no frame slot is waiting for an image; openPhotoAlbum sets it, 536
    // (local photo) and 501 reset it after use, and 1102 and 1103 check it.
    private int downloadSlot = Integer.MIN_VALUE;


    private static float m_vScale;


    private FontFitWithWidthTextView subtitleText;

    private String m_ConnectedSSID_from;

    private ImageView mImage;

    private String m_ConnectedSSID;

    private int m_StatusBarHeight;

    private ImageButton mCancelBtn;

    private ImageButton mRePrintBtn;

    private RelativeLayout mLayoutCenter;

    private LinearLayout.LayoutParams m_ContainerSyncLayout;

    private Button mPrintButton;

    SharedPreferences mSharedPreferences;

    private TextView mPrintCountText;

    private Button mSettingButton;

    private TextView mStatusText;

    private LinearLayout mLayoutBottomWide;

    private RelativeLayout mLayoutTop;


    private int pageHeight;


    private ImageView mCurrentImage;

    private int m_TemplateAreaHeight;

    private int m_TemplateHeight;

    private float m_ButtonHeight;

    private RelativeLayout mTemplatePanel;

    private float[] m_TemplateRect;

    private RelativeLayout mBottomCLayout;

    private float m_FitPage;

    private ArrayList m_BuildListL;

    private ArrayList m_BuildListP;

    private RelativeLayout m_ContentLayout;

    private TextView cancelBtnTitleView;

    private String m_ScreenModeKey;

    private boolean m_isRetry;

    private float[] m_ImageCenter;

    private String appNameKey;


    private String m_FilePathKey;

    private String m_ImgSelectKey;


    private int[] m_TemplateId;

    private int firstHeight;


    private int[] m_ButtonColor;


    private int m_TemplateColumns;


    private ImageView mTemplateGroupIcon;


    private int m_TemplateCount;

    private Map mResultMap;

    private int m_SelectedTemplatePosition;

    private View currentView;

    private RelativeLayout bottomBar;


    private Bitmap mEditedBitmap;

    private boolean m_IsDefaultTemplate = false;

    private int m_PhotoCount = 0;

    private int m_mSelected = -1;

    private boolean m_ProgressFlag = false;

    private boolean m_IsConnect = false;

    private boolean m_CancelFlag = false;

    private int m_WideFrameColor = 0;

    private boolean m_isLoadComplete = false;

    private String m_ImgSrcPath = null;

    private Bitmap mImageBitmap = null;

    private String mSave_FilePath = null;

    private boolean m_isInited = false;

    private boolean m_IsDuplicateLaunch = false;

    private boolean m_isConnectingOrPrinting = false;

    private float m_TemplateOffsetY = 0.0F;

    private boolean m_SizeFlag = false;

    private boolean m_PreviewInit = false;

    private String activeTag = null;

    private boolean m_Cropped = false;

    private RelativeLayout templateContainer;

    private int selectedPosition = -1;

    private int previousPosition = -1;


    private String pendingText = null;

    private Bitmap sourceBitmap;

    private String titleText3 = null;

    private String commentText = null;

    private String defaultValue = "0";

    private int[] buttonIds;


    private int pendingButtonId;



    // -1 until selectItem finds a matching entry.
    private int selectedPosition2 = -1;



	private boolean backKeyRequested = false;

	private boolean isBackBtnEnable = true;

	private boolean isPrinting = false;

	private int allGroupButtonId = 0;

	private boolean moveLocked = false;

	private boolean animating = false;

	private boolean isResumed = false;

	private ArrayList animatedViews;

	private int currentIndex2;

	private float offset = 0.0F;

	private int previousSlot = Integer.MIN_VALUE;


	// UI components
	private LinearLayout.LayoutParams contentParams;

	private boolean hasPendingChange;

	private int lastPosition;

	private SharedPreferences settingsPrefs;

	boolean isBunkatsuPending = false;


    // Static, so the value is shared by every instance of this activity.
    private static float scalePercent = 100.0F;

    private int pairGroupButtonId = 0;

    private int selectedButtonId = Integer.MIN_VALUE;

	private int pendingCount;

	/** Currently active template */
	private int selectedTemplateIndex = 0;


	/** Ids of the first and the last pair template buttons */
	private int firstPairButtonId = 0;

	private int lastPairButtonId = 0;

    // This field is static, so one value is shared by every instance of this activity.
    private static float baseScale;

    private static float scaleLimit = 10.0F;

    private ImageView previewImage;

    private int displayWidth;

    private int displayHeight;

    private ArrayList imageList;


    private ArrayList pageList;

    private boolean editing = false;

    private float scaleValue = 0.0F;

    private int touchStartX = Integer.MIN_VALUE;

    private int touchStartY = Integer.MIN_VALUE;


    private String selectedPath = null;

    private int bitmapSize;

    private int previousCachedHeight;

    private String displayText;

    private int leftMarginValue = 0;

    private float scrollOffset2 = 0.0F;


	private TextView cancelLabel;

	private String extraKey;

	private int rightMarginValue = 0;

	private int topMarginValue = 0;

	private int bottomMarginValue = 0;



	private int scrollMovement, gridPosition = -1, gridPosition2, filmCount;

	// Being static, this value is shared by every instance of the activity.
	private static float screenScale;

	ImageButton firstOptionButton;

	ImageButton secondOptionButton;

	ImageButton thirdOptionButton;

	private ImageButton resetButton;

	private ImageButton deleteButton;

	private ImageButton editButton;

	private Button connectPrintButton;

	private PrinterInfoDialog printerInfoDialog;

	private LogViewDialog logViewDialog;

	private SingleButtonDialog singleButtonDialog;

	private int previewWidth;

	private int previewHeight;

	private ImageButton templateEditButton;

	private float[] zoomScales;

	private int templateIndex;

	private ArrayList templateList;

	private TextView limitedCancelText;

	private float[] offsets;

	private String templateName;

	private int[] imageWidths;

	private int maxPrintCount;

	private int[] imageHeights;

	private int pageIndex;

	private float scale;

	private String templateKey;

	private Map imageMap;


	private int rotation;

	private TextView titleLabel;

	private boolean firstLaunch = true;

	private Bitmap thumbnailBitmap = null;

	private MaskImageView maskImageView = null;

	private boolean overlayShown = false;

	private FrameLayout overlayFrame = null;





    private int selectedColorIndex;


    private String outputPath = null;


    private boolean printStarted = false;


    private boolean editStarted = false;

    private PrintSettings printSettings;

    private RelativeLayout frameLayout;

    private RelativeLayout mainLayout;


    boolean bunkatsuPending = false;


    private boolean initialEmptyFlag = false;

    private boolean isOverlayVisible = false;

    private int spareWidth;

    private boolean[] featureVisibility;

    private float[] scaleValues;

    private SingleButtonDialog abortDialog;

    private boolean recoveryFinishFlg = false;

    private boolean stampCanceled = false;

    private String storeData = null;

    private int photoIndexAtFilmFirst = -1;


    private int currentMode;


    // Integer.MIN_VALUE marks "no value", the same as downloadSlot.
    private int pendingTemplateIndex = Integer.MIN_VALUE;


    // On animation end, shows the selected split template's overlay when showOnEnd is set and
    // hides it otherwise; showOnEnd defaults to false.
    private class VisibilityAnimationListener implements Animation.AnimationListener {
        boolean showOnEnd = false;

        //アニメーション終了後に呼ばれる
        @Override
        public void onAnimationEnd(Animation anim) {

            //アニメーションを終了時に操作ボタン表示
            if (showOnEnd) {
                // There may be no split template view, so each call is guarded against null.
                if (getSelectedTemplateView() != null) {
                    getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                return;
            }
            if (getSelectedTemplateView() != null) {
                getSelectedTemplateView().setOverlayVisibility(View.INVISIBLE);
            }
        }

        //アニメーションの繰り返し時に呼ばれる
        @Override
        public void onAnimationRepeat(Animation anim) {
        }

        //アニメーションの開始時に呼ばれる
        @Override
        public void onAnimationStart(Animation anim) {
        }
    }


	// Hides the zoom frame while the animation runs. When it ends, it applies the zoom with the
	// scale and group captured at construction, then shows the thumbnails, selects the photo and
	// shows the zoom frame again.
	private class PreviewAnimationListener implements Animation.AnimationListener {
		TemplateSettings.TemplateGroupInfo item;
		float scale;

		public PreviewAnimationListener(TemplateSettings.TemplateGroupInfo i, float s) {
			item = i;
			scale = s;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// The zoom is applied before the frame is shown again, so the frame reappears already
			// at the new scale.
			PreviewActivity.this.populateTemplates(scale, item.group.getValue());
			PreviewActivity.this.thumbnailScroll.setVisibility(View.VISIBLE);
			PreviewActivity.this.selectPhotoForTemplate(item.group.getValue());
			PreviewActivity.this.groupTitleLayout.findViewById(ResourceIdsE.zoomFrame).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			PreviewActivity.this.groupTitleLayout.findViewById(ResourceIdsE.zoomFrame).setVisibility(View.INVISIBLE);
		}
	}


    /**
     * フェードアウト終了時にテンプレートグループ選択帯を閉じるリスナー
     */

    private class LayoutAnimationListener implements Animation.AnimationListener{
        WeakReference layoutRef;

        /**
         * コンストラクタ
         * @param view フェードアウトするView（RelativeLayoutのときのみ保持する）
         */
        public LayoutAnimationListener(View view){
            // Only a RelativeLayout is kept. For any other view the end callback does nothing.
            if(view instanceof RelativeLayout){
                this.layoutRef = new WeakReference((RelativeLayout)view);
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Only whether a reference was stored is checked. The views acted on are fetched again
            // from the activity, and the weak reference does not keep the view alive.
            if(this.layoutRef!=null){
								float density = PreviewActivity.this.getResources().getDisplayMetrics().density;
								PreviewActivity.this.buildGroupButtons(density);
								PreviewActivity.this.thumbnailScroll.setVisibility(View.VISIBLE);
                // GONE also frees the container's space in the layout, unlike INVISIBLE.
                PreviewActivity.this.groupTitleLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }


    private class ThumbTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The view tag must hold a decimal integer; anything else throws
                // NumberFormatException, and the value must be a valid index into the template
                // slots.
                int idx = Integer.valueOf( v.getTag().toString() );
                final PreviewActivity activity = PreviewActivity.this;
                TemplateSettings.TemplateGroupInfo item = activity.groupButtonInfos[idx];
                InstaxUtil.getColorCompat(getResources(), Colors.normalColor);
                if (PreviewActivity.this.busy) {
                    if (PreviewActivity.this.allGroupButtonId == v.getId() && PreviewActivity.this.isLoading) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                    } else {
                        activity.moveLocked = false;
                    }
                    if (activity.screenWidth == v.getId()) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                        activity.moveLocked = true;
                    }
                }
                TemplateSettings.Template currentItem = (TemplateSettings.Template) activity.templateItems.get( PreviewActivity.this.currentTemplateIndex );
                // The tapped group differs from the group bits of the current template
                boolean edited = (currentItem.type.getValue()&0xFFFFF000) != item.group.getValue();
                edited = edited && item.group != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL;
                if (!edited) {
                    activity.selectItem2(idx);
                } else {
                    // Switching to another group while the selected template view has edits goes
                    // through the helper dialog instead of switching at once.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().hasEdits()) {
                        PreviewActivity.this.connectDialog.showImageEditUndo(idx, false);
                        PreviewActivity.this.connectDialog.show();
                    } else {
                        activity.selectItem2(idx);
                    }
                }
            } else {
                event.getAction();
            }
            // Returning true for every action keeps the rest of the gesture coming to this view.
            return true;
        }
    }


    private class DragTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CustomImageButton btn = (CustomImageButton) v;
            if (PreviewActivity.this.busy) {
                PreviewActivity.this.moveLocked = false;
                InstaxUtil.getColorCompat(getResources(), Colors.normalColor);
                // The lock is set again only when the id lies within the left and right bounds,
                // both ends inclusive.
                if (PreviewActivity.this.marginLeft <= btn.getId()) {
                    if (PreviewActivity.this.marginRight >= btn.getId()) {
                        InstaxUtil.getColorCompat(getResources(), Colors.selectedColor);
                        PreviewActivity.this.moveLocked = true;
                    }
                }
            }
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean consumed = InstaxUtil.onExclusiveTouchWithFlag(btn, event, false);
                // Moving starts only when the exclusive touch is taken and the panel is ready; the
                // touch x is stored for later distance checks.
                if (consumed && PreviewActivity.this.isSwipeAllowed()) {
                    PreviewActivity.this.isMoving = true;
                    PreviewActivity.this.offset = event.getX();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Once the finger is farther than getDensityScale() from getZoomScale(), moving is
                // cleared.
                float distance = Math.abs(PreviewActivity.this.offset - event.getX());
                float density = getDensityScale();
                if (distance > density) {
                    PreviewActivity.this.isMoving = false;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (PreviewActivity.this.isMoving) {
                    // Button ids are one-based, so id 3 sends slot index 2; selectItem looks
                    // buttons up with the same index + 1 rule.
                    int idx = btn.getId() - 1;
                    Message m = Message.obtain();
                    m.what = 537;
                    m.arg1 = idx;
                    m.obj = Boolean.FALSE;
                    PreviewActivity.this.handler.sendMessage(m);
                }
                InstaxUtil.onExclusiveTouchWithFlag(btn, event, false);
                // The stored offset is reset on both up and cancel, so the next gesture starts
                // from 0.
                PreviewActivity.this.offset = 0;
            }
            return true;
        }
    }


	// Chooses between the plain mask and the mask with an attention mark for the current template.
	// Only adjust mode changes either of them.
	private void updateControlVisibility(boolean multiFilmView, int currentTemplate) {
		final View templateGuide = findViewById(ResourceIdsE.templateGuide);
		final ArrayList items = this.templateItems;
		// A null or empty template list leaves the guide and both masks as they are.
		if (items != null && !items.isEmpty()) {
			templateGuide.setVisibility(View.INVISIBLE);
			if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
				final int groupInfo = getTemplateGroupId(currentTemplateIndex);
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
		if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
			switchTemplateView();
			alignOverlayToTarget(false);
			scalableView.setTouchable(false);
			// Leaving adjust mode switches back to EDIT_MODE with touch on the scalable view
			// disabled.
			appController.setMode(EditState.EditorMode.EDIT_MODE);
		} else {
			switchTemplateView();
			alignOverlayToTarget(false);
			thumbnailScroll.setVisibility(View.INVISIBLE);
			scalableView.setTouchable(true);
			// The upper bits of the template type hold its group
			int type = (templateItems.get(currentTemplateIndex).type.getValue()) & (~0xffff);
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


	// Message.obtain takes a message from the shared pool. The receiver gets the current page
	// index in arg1 under code 503.
	private void sendHandlerMessage() {
		Message msg = Message.obtain();
		msg.what = 503;
		msg.arg1 = currentPhotoIndex;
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
		final int groupId = templateItems.get(currentTemplateIndex).type.getValue() & (~0xffff);

		if (groupId == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
			getSelectedTemplateView().selectIndex(0);
			getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);
			getSelectedTemplateView().saveState();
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
		appController.commitValues();
		appController.commitType();
		appController.commitHistory();
		appController.saveAdjustments();
		editPanel.refreshFilterButtonState();
		// The mode is set only after the restore and commit calls above have run.
		appController.setMode(EditState.EditorMode.EDIT_MODE);
		if (templateView != null) {
			templateView.setEditButtons((ImageButton) findViewById(ResourceIdsE.editLeftButton),
					(ImageButton) findViewById(ResourceIdsE.editRightButton), InstaxUtil.getStatusBarHeight(this));
			templateView.setViewMode(PickerSettings.ViewMode.EDIT);
		}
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
			kumiView.setTemplateKumiFilterMode(appController.getSecondaryType());
			kumiView.initFilmViews(templateType, size, size);
			kumiView.setBorderVisibility(View.INVISIBLE);
			restoreKumiState = false;
		} else {
			kumiView.setTemplateKumiFilterMode(appController.getQuaternaryType());
			kumiView.initFilmViews(templateType, size, size);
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
		if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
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
						groupTitle = getResources().getString(info.count);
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
						} else if (((LinearLayout) findViewById(ResourceIdsE.templateButtonList)).findViewById(currentTemplateIndex + 1) != null) {
							selectGroupButton((CustomImageButton) ((LinearLayout) findViewById(ResourceIdsE.templateButtonList))
									.findViewById(currentTemplateIndex + 1), false);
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
					} else if (((LinearLayout) findViewById(ResourceIdsE.templateButtonList)).findViewById(currentTemplateIndex + 1) != null) {
						selectGroupButton((CustomImageButton) ((LinearLayout) findViewById(ResourceIdsE.templateButtonList))
								.findViewById(currentTemplateIndex + 1), false);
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
					applyTemplate(currentTemplateIndex);
					selectGroupButton((CustomImageButton) findViewById(ResourceIdsE.templateButtonList)
							.findViewById(currentTemplateIndex + 1), false);
				} else {
					selectPhotoForTemplate(tabGroup.getValue());
				}
				groupTitleLayout.findViewById(ResourceIdsE.groupTitleArea).setVisibility(View.VISIBLE);
			}
		}
		// After any tab change, a pair template resets its selection to the first film.
		if ((templateItems.get(currentTemplateIndex).type.getValue() & (~0xffff))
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
						null, TemplateSettings.PhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie1"));
				break;
			case TEMPLATE_PAIR02:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_PAIR02, null, null, null,
						null, TemplateSettings.PhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie2"));
				break;
			case TEMPLATE_PAIR03:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_PAIR03, null, null, null,
						null, TemplateSettings.PhotoLayout.TEMPLATE_PHOTO_FULL, "PrintTemplate_Sortie3"));
				break;
			default:
				templateItems.add(new TemplateSettings.Template(TemplateSettings.TemplateType.TEMPLATE_STANDARD, null, null, null,
						null, null, "PrintTemplate_Standard"));
				break;
		}
		currentTemplateIndex = 0;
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
		viewPager.setCurrentItem(currentPhotoIndex);
		pagerAdapter.refresh();
	}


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
				if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
					connectDialog.showPrintPause();
					connectDialog.show();
				} else {
					connectDialog.showPrintPause();
					connectDialog.show();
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
						if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
							for (int i = 0; i < bunkatsuTemplateInfo.length; i++) {
								getSelectedTemplateView().setEdited(i, bunkatsuTemplateInfo[i].hasTitle);
								getSelectedTemplateView().setScaled(i, bunkatsuTemplateInfo[i].mirrored);
							}
						} else if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
							findFilmView().setIsScaled(selectedFlags);
						} else {
							scalableView.setIsScaled(appController.isLocked());
						}
						selectTabButton(null, false);
					} else {
						// Leave preview when backing from the main screen
						if (InstaxUtil.isSnsScreen(printMode) || (printMode == InstaxUtil.ScreenId.RTT.value)) {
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
			pagerAdapter.setPageBitmap(copiedBitmap, currentPhotoIndex, false);
		} else {
			pagerAdapter.setPageBitmap(copiedBitmap, currentPhotoIndex, true);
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
		Photo mPhoto = editorModel.getPhoto(currentPhotoIndex);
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
			appController.setQuaternaryType(filter);

			// The handler processes this message after this method returns, carrying the current
			// index and image path.
			Message msg = Message.obtain();
			msg.what = 540;
			msg.arg1 = currentPhotoIndex;
			msg.obj = imagePath;
			handler.sendMessage(msg);
		}
	}


	/**
	 * Selects the template group at the given index and shows its resource template overlay.
	 */
	private void selectTemplatePairSlot(int paramInt) {
		appController.setApplied(true);
		this.currentTemplateIndex = paramInt;
		showTemplateOverlay(ResourceIdsG.resourceTemplate, false);
		LinearLayout localLinearLayout = (LinearLayout) findViewById(ResourceIdsE.templateGroupButtons);
		// Group button ids are the group index plus one, so group 0 is the button with id 1.
		CustomImageButton localCustomImageButton = (CustomImageButton) localLinearLayout.findViewById(paramInt + 1);
		selectGroupButton(localCustomImageButton, false);
	}


	/**
	 * Deletes the current template image
	 */
	private void deleteCurrentTemplateImage() {
		InstaxUtil.logDebug(logTag, String.valueOf(currentPhotoIndex) + "番地の画像を削除開始");
		String photoPath = ((Photo) ((PhotoFolder) editorModel.getItems().get(0)).photos
				.get(this.currentPhotoIndex)).path;
		String thumbnailPath = ((Photo) ((PhotoFolder) editorModel.getItems().get(0)).photos
				.get(this.currentPhotoIndex)).name;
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
			((PhotoFolder) editorModel.getItems().get(0)).photos.remove(this.currentPhotoIndex);
			// This steps back so the index stays in range after the removal. Index 0 is left at 0,
			// where the next photo slides in.
			if (this.currentPhotoIndex > 0) {
				this.currentPhotoIndex--;
			}
		} catch (Exception e) {
			InstaxUtil.logMessage(logTag, "ファイル削除処理中に例外発生", e, true);
		} finally {
			// This runs even when deletion failed, so the count is logged for every attempt.
			InstaxUtil.deleteThumbnails(getApplicationContext(), photoPath);
			InstaxUtil.logDebug(logTag, String.valueOf(currentPhotoIndex) + "番地の画像を削除終了");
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
		this.currentTemplateIndex = paramInt;
		// The overlay is hidden only when there is something to hide.
		if ((appController.getLastValue() != 0) || (templateView != null)) {
			showTemplateOverlay(0, false);// hide
		}
		LinearLayout localLinearLayout = (LinearLayout) findViewById(ResourceIdsE.templateGroupButtons);
		CustomImageButton localCustomImageButton = (CustomImageButton) localLinearLayout.findViewById(paramInt + 1);
		selectGroupButton(localCustomImageButton, false);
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
					ArrayList<ScalableView> viewList = getEditableViews();
					for (ScalableView each : viewList) {
						each.restoreOriginalBitmap();
					}
				}
				appController.setQuaternaryType(FilterType.CUSTOM);
			} else if (appController.getSecondaryType() != appController.getQuaternaryType()) {
				applyFilters(appController.getSecondaryType(), getEditableViews(),
						false);
				appController.rotateTypes();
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
		if (appController.hasHistoryChanged()) {
			editPanel.setFilterButtonState((CustomImageButton) findViewById(appController.getHistoryCurrent()));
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
				String resourceName = templateItems.get(currentTemplateIndex).description + PickerSettings.WeatherIconMaps.TEMPLATE_RESOURCE_SP2.getSuffix();
				int resourceID = getResources().getIdentifier(resourceName, "drawable", getPackageName());
				templateView.setTemplateImgResourceID(resourceID);
				// The overlay places the template's text items; a tap on its date asks for one (1107).
				templateView.setTemplateData(templateItems.get(currentTemplateIndex));
				templateView.setHandler(handler);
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
				showSnsProfileImage();
				break;
			case TEMPLATE_GROUP_WEIBO:
				templateView.setCommentText(lastTemplateKey);
				showSnsProfileImage();
				break;
			case TEMPLATE_GROUP_COMMON_SNS:
				templateView.setTitleText("");
				templateView.setCommentText("");
				showSnsProfileImage();
				break;
			default:
				break;
			}
		}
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
		TemplateSettings.TemplateType templateType = templateItems.get(currentTemplateIndex).type;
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
		} else if (getTemplateGroupId(currentIndex2) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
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
		} else if (getTemplateGroupId(currentIndex2) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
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


    // Returns true when the index is already current or its type was dispatched. Split types are
    // shown but return false, as does a type no branch matches. The item at templateIndex must be
    // a TemplateSettings.Template.
    private boolean applyTemplate(int templateIndex) {
        if (currentTemplateIndex == templateIndex) {
            return true;
        }

        TemplateSettings.TemplateType type = templateItems.get(templateIndex).type;

        // 上位ビットがテンプレートグループを表す
        int groupValue = (type.getValue() & 0xFFFF0000);
        // Leaving the split group recycles the split view; staying in it resets the scalable view
        // to its initial values and hides the template overlay instead.
        if (groupValue != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            recycleTemplateView();
        } else {
            scalableView.restoreInitialValues();
            showTemplateOverlay(0, false);
        }

        // Any group other than pair drops the editable view and hides its panels, so those panels
        // only stay up between pair templates.
        if (groupValue != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            recycleEditableView();
            setPanelsVisibility(0);
        }

        if (type.equals(TemplateSettings.TemplateType.TEMPLATE_STANDARD)) {
            selectTemplateSlot(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_FACEBOOK)) {
            selectFacebookTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_INSTAGRAM)) {
            selectInstagramTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_WEIBO)) {
            selectWeiboTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_DROPBOX)) {
            selectDropboxTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_GOOGLEPHOTOS)) {
            selectGooglePhotosTemplate(templateIndex);
            return true;
        } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_FLICKR)) {
            selectFlickrTemplate(templateIndex);
            return true;
        } else if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT01)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT02)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT03)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT04)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT05)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT06)
                && !type.equals(TemplateSettings.TemplateType.TEMPLATE_TEXT07)) {
            if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO1)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO2)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO3)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO4)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO5)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO6)
                    && !type.equals(TemplateSettings.TemplateType.TEMPLATE_ONLY_PHOTO7)) {
                if (type.equals(TemplateSettings.TemplateType.TEMPLATE_LIMITED)) {
                    selectPrintIndex(templateIndex);
                    return true;
                } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_OTHER)) {
                    selectItem(templateIndex);
                    return true;
                } else if (type.equals(TemplateSettings.TemplateType.TEMPLATE_SEASONAL)) {
                    selectTemplatePairSlot(templateIndex);
                    return true;
                } else if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT01)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT02)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT03)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT04)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT05)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT06)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_SPLIT07)) {
                    if (!type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR02)
                            && !type.equals(TemplateSettings.TemplateType.TEMPLATE_PAIR03)) {
                        return false;
                    }
                    selectTemplateIndex(templateIndex);
                    return true;
                } else {
                    showTemplate(templateIndex);
                    return false;
                }
            } else {
                selectTemplate(templateIndex);
                return true;
            }
        } else {
            selectTextTemplate(templateIndex);
            return true;
        }
    }


    private void restoreEditState() {
        TemplateBunkatsuView view;
        int k;
        // Three cases: a split view is selected, a film view exists, or the plain scalable view is
        // used. The split view's saved info is copied once and then cleared, so a later call only
        // reloads its bitmaps.
        if ((view = getSelectedTemplateView()) != null) {
            if (bunkatsuTemplateInfo != null) {
                getSelectedTemplateView().copyFrom(bunkatsuTemplateInfo, true);

                for (k = 0; k < bunkatsuTemplateInfo.length; ++k) {
                    bunkatsuTemplateInfo[k] = null;
                }

                bunkatsuTemplateInfo = null;
            }

            getSelectedTemplateView().loadAllBitmaps();
        } else if (findFilmView() != null) {
            findFilmView().restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
            findFilmView().setInitialState(visibleFlags);
            applyFilters(appController.getQuaternaryType(), getEditableViews(), false);
            findFilmView().setBorderVisibility(View.INVISIBLE);
        } else {
            // Matrix, offsets, scale and rotation are restored before applyEditedLayout, which
            // works on the scalable view's current state.
            scalableView.setSrcMatrixValues(appController.getMatrix());
            scalableView.setTotalMoveMent(appController.getOffsets());
            scalableView.setTotalScale(appController.getScale());
            scalableView.setTotalRotation(appController.getRotation());
            applyEditedLayout();
            applyFilters(appController.getQuaternaryType(), getEditableViews(), false);
        }
    }


    private void showPendingTemplate() {
        TemplateSettings.restore();
        int slotIndex;
        int groupId;
        if (copyTemplateView != null) {
            // Only the first PickerSettings child is removed; the loop stops right after
            // removeViewAt because the remaining children shift down one index.
            for (slotIndex = 0; slotIndex < overlayLayout.getChildCount(); ++slotIndex) {
                if (overlayLayout.getChildAt(slotIndex) instanceof PickerSettings) {
                    overlayLayout.removeViewAt(slotIndex);
                    break;
                }
            }

            templateView = copyTemplateView;
            // Index 1 places the restored template directly above the child at index 0.
            overlayLayout.addView(templateView, 1);
            copyTemplateView = null;
            scrollOffset = zoomLevel;
            // templateOffsets needs at least two entries: top offset first, bottom offset second.
            scalableView.setTemplateOffSetTopY(templateOffsets[0]);
            scalableView.setTemplateOffSetBottomY(templateOffsets[1]);
            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
        } else {
            if (overlayLayout.getChildCount() > 1) {
                showTemplateOverlay(0, false);
            }

            copyTemplateView = null;
        }

        // The split and pair views are only torn down when the pending template's type differs
        // from the current one; the same type keeps its views and state.
        TemplateSettings.TemplateType nextType = TemplateUtil.getTemplateType(currentIndex2);
        groupId = getTemplateGroupId(currentIndex2);
        if (nextType != TemplateUtil.getTemplateType(currentTemplateIndex)) {
            if (groupId != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                recycleTemplateView();
                bunkatsuTemplates = null;
            }

            if (groupId != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                recycleEditableView();
                setPanelsVisibility(0);
            }

            // applyTemplate returns at once when its index equals currentTemplateIndex, so this call must
            // come before currentTemplateIndex is moved to currentIndex2 below; otherwise the new
            // template would never be applied.
            applyTemplate(currentIndex2);
        }

        currentTemplateIndex = currentIndex2;
        // The group bar selection is only changed when the pending button differs from the one
        // already selected.
        if (pendingButtonId != selectedButtonId) {
            selectGroupButton((CustomImageButton) findViewById(pendingButtonId), false);
        }

        lastPosition = lastSlot;
    }


    private void selectGroupButton(final CustomImageButton myImageButton, boolean reset) {
        // Integer.MIN_VALUE in selectedButtonId means no button is selected. A null button clears
        // any selection; pressing the selected button again changes nothing.
        if (myImageButton == null) {
            if (selectedButtonId != Integer.MIN_VALUE) {
                if (findViewById(selectedButtonId) instanceof CustomImageButton) {
                    final CustomImageButton currentToggleButton = (CustomImageButton) findViewById(selectedButtonId);
                    if (null != currentToggleButton) {
                        currentToggleButton.setSelected(false);
                    }
                }
                selectedButtonId = Integer.MIN_VALUE;
            }
        } else if (selectedButtonId == Integer.MIN_VALUE) {
            // With reset set, the new button is not selected; in the branch below the previous
            // button is still deselected.
            if (!reset) {
                myImageButton.setSelected(true);
                // 次にフォーカスがあるもの（自身）を設定
                selectedButtonId = myImageButton.getId();
            }
        } else if (selectedButtonId != myImageButton.getId()) {
            // 前にフォーカスがあった有効ボタンを解除
            if (findViewById(selectedButtonId) instanceof CustomImageButton) {
                final CustomImageButton currentToggleButton = (CustomImageButton) findViewById(selectedButtonId);
                if (null != currentToggleButton) {
                    currentToggleButton.setSelected(false);
                }
            }

            // 次にフォーカスがあるもの（自身）を設定
            if (!reset) {
                myImageButton.setSelected(true);
                selectedButtonId = myImageButton.getId();
            }
        }
    }


    private void dismissDialog(Dialog dialog) {
        // The dialog must be non-null; it is dismissed only while it is showing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }


    private void applyEditedLayout() {
        ScalableView scalableView = findScalableView(templateContainer);
        if (scalableView != null) {
            float value = appController.getCurrentValue();
            // Last value 1 also zeroes both template offsets, re-lays them for the current
            // template and moves by scrollOffset; that path needs templateView to be set. Every
            // other value only restores moved values.
            if (appController.getLastValue() == 0) {
                scalableView.restoreMovedValues();
            } else if (appController.getLastValue() == 1) {
                scalableView.restoreMovedValues();
                scalableView.setTemplateOffSetTopY(0);
                scalableView.setTemplateOffSetBottomY(0);
                layoutTemplateOffsets(templateView.templateIndex);
                scalableView.moveAndRecord(0, scrollOffset);
            } else {
                scalableView.restoreMovedValues();
            }

            alignOverlayToTarget(true);
            editPanel.rotateImage(value, scalableView);
            // Marks the edit as applied and, when a split view is selected, flags it as edited.
            appController.setApplied(true);
            if (getSelectedTemplateView() != null) {
                getSelectedTemplateView().setIsBunkatsuViewEdited(true);
            }
        }
    }


    private void initTemplateGroups() {
        EnumSet<TemplateSettings.TemplateGroup> templateGroupEnumSet = EnumSet.allOf(TemplateSettings.TemplateGroup.class);
        // The array has one slot per enum constant, so slots 17 and 18 need at least 19 groups.
        // Slot 1 stays null without edit info.
        groupButtonInfos = new TemplateSettings.TemplateGroupInfo[templateGroupEnumSet.size()];

        setTemplateSlot(0, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL, DrawableRes.groupAllIcon, StringRes.groupAllLabel);

        if(editInfoList != null) {
            setTemplateSlot(1, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_OTHER, DrawableRes.groupOtherIcon, StringRes.groupOtherLabel);
        }

        setTemplateSlot(2, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SIMPLE, DrawableRes.groupSimpleIcon, StringRes.groupSimpleLabel);
        setTemplateSlot(3, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SEASONAL, DrawableRes.groupSeasonalIcon, StringRes.groupSeasonalLabel);
        setTemplateSlot(4, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED, DrawableRes.groupLimitedIcon, StringRes.groupLimitedLabel);
        // Slots with 0 for both icon and label are skipped when the bar is built, so these groups
        // get no button.
        setTemplateSlot(5, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE, 0, 0);
        setTemplateSlot(6, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_STANDARD, 0, 0);
        setTemplateSlot(7, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_RTT, 0, 0);
        setTemplateSlot(8, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_FACEBOOK, 0, 0);
        setTemplateSlot(9, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM, 0, 0);
        setTemplateSlot(10, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_WEIBO, 0, 0);
        setTemplateSlot(11, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_TEXT, 0, 0);
        setTemplateSlot(12, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SQUAR, 0, 0);
        setTemplateSlot(13, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO, 0, 0);
        setTemplateSlot(14, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON, 0, 0);
        setTemplateSlot(15, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON_STANDARD, 0, 0);
        setTemplateSlot(16, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_COMMON_SNS, 0, 0);

        // Split and pair slots exist only when their resource flag is true; otherwise they are
        // null.
        if (getResources().getBoolean(BoolRes.splitTemplateEnabled)) {
            setTemplateSlot(17, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT, DrawableRes.groupSplitIcon, StringRes.groupSplitLabel);
        } else {
            groupButtonInfos[17] = null;
        }

        if (getResources().getBoolean(BoolRes.pairTemplateEnabled)) {
            setTemplateSlot(18, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR, DrawableRes.groupPairIcon, StringRes.groupPairLabel);
        } else {
            groupButtonInfos[18] = null;
        }
    }


    private void checkFilmExchange() {

        InstaxUtil.logDebug(logTag, "Judge Show FilmExchangeActivity");

        // Only runs when nothing has been sent and the editor is not resuming. A changed Wi-Fi
        // setting reconnects the external network; otherwise Wi-Fi is dropped.
        if (printerInfo.sent == 0 && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
            InstaxControl.getInstance().resetInitialized();
            if(WifiControl2.getInstance().isWifiSettingChanged()) {
                WifiControl.connectExternalNetwork(activity, handler, false);
            } else {
                WifiControl.disconnectWifi(activity);
            }
            launchFilmExchange();
        }
    }


    private void saveTemplateToPreferences() {
        int i = currentTemplateIndex;
        TemplateSettings.Template tmpTemplate = templateItems.get(i);
        int bits1 = tmpTemplate.type.getValue();
        int bits2 = (bits1 & 0xFFFF0000);
        // Pair templates save nothing here. For others, values are written only when
        // isPairTemplate is true.
        if (bits2 == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()){
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (isPairTemplate()) {
            InstaxUtil.logDebug(logTag, "連続印刷画像保存");

            if (cropEnabled) {
                // With crop enabled the source image path is stored instead of a rendered bitmap.
                editor.putString(getString(StringRes.imagePathKey), imagePath);
            } else {
                // The template is hidden while rendering so the saved JPEG leaves it out, and
                // shown again afterwards.
                templateView.setVisibility(View.INVISIBLE);
                Bitmap bitmap = renderPrintBitmap();
                String path;
                if (InstaxUtil.isExternalStorageMounted()) {
                    path = InstaxUtil.saveJpegToAppDir(getApplicationContext(), getString(StringRes.bitmapPathKey), bitmap);
                } else {
                    errorDialog.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    InstaxUtil.logDebug(logTag, "画像保存先が使用できません。");
                    // An empty path is stored when external storage is not mounted, after the
                    // error message is shown.
                    path = "";
                }

                editor.putString(getString(StringRes.imagePathKey), path);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                System.gc();
                templateView.setVisibility(View.VISIBLE);
            }

            int printed = templateView.getNowPrintCount();
            editor.putInt(getString(StringRes.nowPrintCountKey), printed);
            int count = templateView.getPrintCount();
            editor.putInt(getString(StringRes.printCountKey), count);
            String title = templateView.getTitleText();
            editor.putString(getString(StringRes.titleKey), title);
            String comment = templateView.getCommentText();
            editor.putString(getString(StringRes.commentKey), comment);
            String currentValue = appController.getQuaternaryType().toString();
            editor.putString(getString(StringRes.filterTypeKey), currentValue);
            // commit writes synchronously, so the values are on disk before this method returns.
            editor.commit();
        }
    }


    private void buildGroupButtons(float density) {

        selectedButtonId = Integer.MIN_VALUE;

        LinearLayout thumbnailLayout = (LinearLayout) findViewById(ViewIds.thumbnailLayoutId);

        if (thumbnailLayout.getChildCount() > 0) {
            thumbnailLayout.removeAllViewsInLayout();
        }

        thumbnailLayout.setBackgroundDrawable(getResources().getDrawable(DrawableRes.groupBarBackground));

        // A slot gets a button only when it is non-null and has an icon or a label; start holds
        // the icon resource and count the label resource.
        for (int i = 0; i < groupButtonInfos.length; i++) {
            TemplateSettings.TemplateGroupInfo groupInfo = groupButtonInfos[i];
            if (groupInfo != null && (groupInfo.start != 0 || groupInfo.count != 0)) {
                // The SP-3 model gets no simple or seasonal buttons; pair and split groups never
                // get a button here.
                if (PrinterSettings.isPrinterModelSp3(getApplicationContext())
                        && (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SIMPLE
                        || groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SEASONAL)) {
                    continue;
                }

                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR || groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT) {
                    continue;
                }

                LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(LayoutRes.thumbnailItemLayout, null);
                ImageButton groupButton = (ImageButton) layout.findViewById(ViewIds.thumbButtonId);
                // Each button is 98% of the screen width divided by four, floored: 1080 px gives
                // floor(1080 × 0.98 / 4) = 264 px.
                int ww = (int) Math.floor((double) getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.98 / 4.0);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) groupButton.getLayoutParams();
                params.width = ww;
                groupButton.setLayoutParams(params);
                // Button ids start at 1, one above the slot index kept in the tag.
                groupButton.setId(i + 1);
                groupButton.setClickable(true);
                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR) {
                    pairGroupButtonId = i + 1;
                }

                if (groupButtonInfos[i].group == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL) {
                    allGroupButtonId = i + 1;
                }

                groupButton.setImageResource(groupButtonInfos[i].start);
                groupButton.setTag(i);
                groupButton.setOnTouchListener(new ThumbTouchListener());
                int countRes = groupButtonInfos[i].count;
                TextView labelTextView = (TextView) layout.findViewById(ViewIds.thumbLabelId);
                labelTextView.setText(getResources().getString(countRes));
                labelTextView.setTextColor(getResources().getColor(ColorRes.groupLabelColor));
                labelTextView.setTextSize(InstaxUtil.isLargeScreen(getResources()) ? 16 : 12);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
                ((LinearLayout) findViewById(ViewIds.thumbnailLayoutId)).addView(layout, layoutParams);
                // Every button except the limited group is followed by a separator.
                if (groupButtonInfos[i].group != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                    View view = new ImageView(getApplicationContext());
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(-2, -1);
                    view.setBackgroundResource(DrawableRes.groupSeparator);
                    viewParams.setMargins(4, 0, 0, 0);
                    ((LinearLayout) findViewById(ViewIds.thumbnailLayoutId)).addView(view, viewParams);
                }
            }
        }

        thumbnailScroll.fullScroll(View.FOCUS_LEFT);
        // After a rebuild no group is selected and the bar is scrolled to the left end.
        selectedGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue();
    }


    private void sendNextPageMessage() {
        // The counter is raised before message 503 is posted to this activity's handler.
        currentPhotoIndex++;
        Message message = Message.obtain();
        message.what = 503;
        handler.sendMessage(message);
    }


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
		firstPairButtonId = 0;
		lastPairButtonId = 0;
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
				// 0 in firstPairButtonId means no pair button has been seen yet in this build.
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
			relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			relativeLayout.setLayoutParams(viewParams);
			relativeLayout.addView(view, buttonParams);
			relativeLayout.addView(textView);
			//Add dot image at the edge
			if (templatePosition != 0) {
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setImageResource(DrawableResources.template_divider);
				((LinearLayout)findViewById(IdResources.template_list)).addView(imageView);
			}
			//Add this to linearLayout
			((LinearLayout)findViewById(IdResources.template_list)).addView(relativeLayout);

			templatePosition++;
		}
		// Rebuilding leaves the scroll position stale, so return to the first button.
		thumbnailScroll.fullScroll(View.FOCUS_LEFT);
	}


	private void notifyPendingDone() {
		// The count is decremented before message 503 is posted, so the handler sees the updated
		// value.
		pendingCount--;
		
		Message msg = Message.obtain();
		msg.what = 503;
		handler.sendMessage(msg);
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
			float zoom = computeFitScale(viewItem.getWidth(), viewItem.getHeight(), pos[2] - pos[0], pos[3] - pos[1]);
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


    private void trackPrintAnalytics(boolean trackSource, boolean trackTemplate,
                                     boolean trackFilter, boolean trackModel) {
        if (trackSource) {
            // Only the first matching screen is logged. Combi is checked last, so it is logged
            // only when printMode matches none of the listed screens.
            if (this.printMode == InstaxUtil.ScreenId.CAMERA.value) {
                // カメラからの印刷
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Camera");
            } else if (this.printMode == InstaxUtil.ScreenId.RTT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_RealTimeTemplate");
            } else if (printMode == InstaxUtil.ScreenId.GALLERY.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Album");
            } else if (this.printMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Facebook");
            } else if (this.printMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Instagram");
            } else if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Reprint");
            } else if (this.printMode == InstaxUtil.ScreenId.WEIBO.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Weibo");
            } else if (this.printMode == InstaxUtil.ScreenId.DROPBOX.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Dropbox");
            } else if (this.printMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_GooglePhotos");
            } else if (this.printMode == InstaxUtil.ScreenId.FLICKR.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Flicker");
            } else if (this.printMode == InstaxUtil.ScreenId.HASH_TAG_PRINT.value) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Tag");
            } else if (combiMode == true) {
                Analytics.logEvent(getApplicationContext(), "PrintSource",
                        "PrintSource_Combi");
            }
        }

        if (trackTemplate) {

            // Realtime templates on an SP-3 printer are logged by layout id, and only the two
            // known layouts produce an event. All other cases log the label of the item at
            // currentTemplateIndex, so templateItems must still be populated.
            if (this.printMode == InstaxUtil.ScreenId.RTT.value
                    && PrinterSettings.isPrinterModelSp3(this)) {
                if (this.templateView.layoutId == LayoutRes.realtime_template_1) {
                    Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                            "PrintTemplate_SQ_Realtime1");
                } else if (this.templateView.layoutId == LayoutRes.realtime_template_2) {
                    Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                            "PrintTemplate_SQ_Realtime2");
                }
            } else {
                // 選択しているテンプレートを送信
                Analytics.logEvent(getApplicationContext(), "PrintTemplate",
                        ((TemplateSettings.Template) this.templateItems.get(this.currentTemplateIndex)).label);
            }
        }

        // フィルタのアナリティクス対応
        if (trackFilter) {

            // Only these four filter types are logged. Any other type sends no filter event.
            if (appController.getQuaternaryType() == FilterType.DEFAULT) {
                // スタンダード
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Standard");
                }

            } else if (appController.getQuaternaryType() == FilterType.QUALITY_SP2) {
                // インテリジェンス
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_I2");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Intelligence");
                }

            } else if (appController.getQuaternaryType() == FilterType.MONOTONE) {
                // モノトーン
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_Monotone");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Monotone");
                }

            } else if (appController.getQuaternaryType() == FilterType.SEPIA) {
                // セピア
                if (appController.isModified()) {
                    // コントロール変更ありの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Custom_Sepia");
                } else {
                    // コントロール変更なしの場合
                    Analytics.logEvent(getApplicationContext(), "PrintFilter",
                            "PrintFilter_Sepia");
                }

            }
        }

        if (trackModel) {
            // 印刷機種名を送信
            String c = this.printerInfo.message;

            // This name is replaced with the SP-1 model name so that the loop below can match it.
            if ("INSTAX-xxxx".equals(c) == true) {
                // SP-1機種対応
                c = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
            }

            for (InstaxUtil.PrinterModel pm : InstaxUtil.PrinterModel.values()) {
                if (pm.getModelName().equals(c)) {
                    String labelName = null;
                    // SP-1 is logged with no label; every other model sends its paper count in
                    // hex.
                    if (InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(c) != true) {
                        labelName = InstaxUtil.formatFwVersion(this.printerInfo.paperCount);
                    }
                    Analytics.logEventWithValue(getApplicationContext(),
                            "PrintModel", pm.getKey(),
                            labelName);
                    // Only the first model with a matching name is logged. If no model matches, no
                    // model event is sent.
                    break;
                }
            }
        }
    }


    private void showPrintingState() {
        this.bottomBar.setVisibility(View.VISIBLE);
        this.statusText.setVisibility(View.VISIBLE);
        this.printButton.setVisibility(View.VISIBLE);
        ((TextView) findViewById(IdRes.message_text)).setText(getString(StringRes.print_message));
        this.completeHintTextView.setVisibility(View.INVISIBLE);
        hideHint();
        this.buttonLayout.setVisibility(View.INVISIBLE);
        this.bottomLayout.setVisibility(View.INVISIBLE);
        InstaxUtil.stopProgressAnimation(this.bannerImage);
        this.buttonRow.setVisibility(View.INVISIBLE);
        this.menuButton.setVisibility(View.VISIBLE);
        // The reprint button is shown only for reprints. It is never hidden here, so it keeps any
        // visibility set elsewhere.
        if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
            this.reprintButton.setVisibility(View.VISIBLE);
        }
        if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
            findViewById(IdRes.btn_next).setVisibility(View.INVISIBLE);
            findViewById(IdRes.btn_prev).setVisibility(View.INVISIBLE);
        } else {
            findViewById(IdRes.btn_next).setVisibility(View.VISIBLE);
            findViewById(IdRes.btn_prev).setVisibility(View.VISIBLE);
        }
        this.titleText.setVisibility(View.INVISIBLE);
        this.subtitleText.setVisibility(View.VISIBLE);

        this.backgroundLayout.setBackgroundDrawable(getResources().getDrawable(
                DrawableRes.print_background));

        if (this.printMode == InstaxUtil.ScreenId.RTT.value) {
        } else if (this.printMode == InstaxUtil.ScreenId.REPRINT.value) {
        }

        // Wi-Fi is re-enabled only for share targets.
        if (InstaxUtil.isSnsScreen(this.printMode)) {
            WifiControl.enableWifi(getApplicationContext());
        }
    }


    private void drawFilmImage(Canvas canvas, TemplateKumiView filmView,
                               TemplateSettings.TemplateType templateType, Rect bounds) {

        ScalableView filmScalableView;
        // A printed count of 0 draws the first film image; any other count draws the second.
        if (filmView.getPrintedCnt() == 0) {
            filmScalableView = filmView.getFirstFilmImageView();
        } else {
            filmScalableView = filmView.getSecondFilmImageView();
        }

        Bitmap srcBitmap = ((BitmapDrawable) filmScalableView.getDrawable()).getBitmap();
        LinearLayout parentLayout = (LinearLayout) filmScalableView.getParent();

        // 余白を含めた表示領域のサイズ
        int imageWidth = parentLayout.getWidth() + filmView.getKumiKerareMargin()[0] * 2;
        // The film's parent layout size plus the kumi kerare margin on each side gives the area
        // the film is fitted from. PAIR01 targets bounds as they are; the other pair types target
        // width and height swapped, because the canvas is turned 90 degrees further down.
        int imageHeight = parentLayout.getHeight() + filmView.getKumiKerareMargin()[1] * 2;
        // 出力サイズへの倍率
        float scaleFromView = computeFitScale(imageWidth, imageHeight
                , (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) ? bounds.width() : bounds.height()
                , (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) ? bounds.height() : bounds.width());

        Matrix matrix = new Matrix();
        matrix.set(filmScalableView.getImageMatrix());
        // The view's own image matrix comes first and the output scale is applied after it, so the
        // bitmap built below is already at output size.
        matrix.postScale(scaleFromView, scaleFromView);

        Bitmap transformedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                srcBitmap.getHeight(), matrix, true);
        PointF transformedCenter = new PointF(transformedBitmap.getWidth() / 2,
                transformedBitmap.getHeight() / 2);

        // 移動量の取得＆座標調整
        float[] totalMovement = filmScalableView.getTotalMoveMent();
        // Subtracting the template offset leaves only the user's drag, which is then scaled by
        // scaleFromView when the source rect is placed.
        totalMovement[0] -= filmScalableView.getTemplateOffsetX();
        totalMovement[1] -= filmScalableView.getTemplateOffsetY();

        // 始点座標算出
        Rect srcRect = new Rect(
                (int) (transformedCenter.x
                        - ((templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.width()
                        : bounds.height()) / 2.0f - totalMovement[0] * scaleFromView),
                (int) (transformedCenter.y
                        - ((templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.height()
                        : bounds.width()) / 2.0f - totalMovement[1] * scaleFromView),
                (int) (transformedCenter.x
                        + ((templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.width()
                        : bounds.height()) / 2.0f - totalMovement[0] * scaleFromView),
                (int) (transformedCenter.y
                        + ((templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01)
                        ? bounds.height()
                        : bounds.width()) / 2.0f - totalMovement[1] * scaleFromView));
        // 終点座標設定
        Rect destRect = new Rect(0, 0,
                (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) ? bounds.width() : bounds.height(),
                (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR01) ? bounds.height() : bounds.width());

        // The source rect is a window the size of the output, centred on the transformed bitmap
        // and shifted against the drag. For example, with bounds 600x800 and PAIR02, the window is
        // 800x600 and destRect is (0, 0, 800, 600).
        Paint paint = new Paint();

        // フィルタタイプごとに色調変更
        if (appController.getQuaternaryType() == FilterType.MONOTONE) {
            // モノトーン効果
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            paint.setColorFilter(editPanel.createColorFilter(cm, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));

        } else if (appController.getQuaternaryType() == FilterType.SEPIA) {
            // セピア効果
            ColorMatrix cm = new ColorMatrix();
            cm.set(sepiaMatrix);
            paint.setColorFilter(editPanel.createColorFilter(cm, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));

        } else {
            // スタンダード・インテリジェンス効果
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(),
                    appController.getContrast(), appController.getSaturation()));
        }


        // 縦版の場合は回転させる
        if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR02) {
            // For 600x800 bounds the translate after this rotation is (-100, 100), which moves the
            // 800x600 drawing back over the 600x800 canvas. The rotation and translation are still
            // on the canvas when this method returns.
            canvas.rotate(90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            // 画面外に行ったものを戻す
            canvas.translate((bounds.width() - bounds.height()) / 2.0f,
                    (bounds.height() - bounds.width()) / 2.0f);
        } else if (templateType == TemplateSettings.TemplateType.TEMPLATE_PAIR03) {
            canvas.rotate(-90, canvas.getWidth() / 2, canvas.getHeight() / 2);
            // 画面外に行ったものを戻す
            canvas.translate((bounds.width() - bounds.height()) / 2.0f,
                    (bounds.height() - bounds.width()) / 2.0f);
        }

        canvas.drawBitmap(transformedBitmap, srcRect, destRect, paint);

        // The transformed bitmap is only needed for this one draw, so it is recycled at once to
        // limit memory use.
        transformedBitmap.recycle();
    }


    private void attachFilmView(ScalableView view) {
        // The attached film is made untouchable, so it can no longer be moved by touch after it is
        // handed to a template.
        view.setTouchable(false);
        // Masking off the low 16 bits of the item type leaves its group value, which is what
        // TemplateGroup values are compared against.
        int templateGroup = ((TemplateSettings.Template) this.templateItems.get(this.currentTemplateIndex)).type.getValue() & 0xffff0000;
        if (templateGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {

            TemplateBunkatsuView templateView = getSelectedTemplateView();
            templateView.setOverlayVisibility(View.VISIBLE);
            templateView.setTargetBunkatsuView(view);
        } else if (templateGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {

            // If no pair view is found, the film is not attached, but the masks below are still
            // hidden.
            TemplateKumiView templateKumiView = findFilmView();
            if (templateKumiView != null) {
                templateKumiView.setTargetFilmImageView(view);
            }
        } else {
            // Index 0 puts the film beneath the overlay's other children, so anything already
            // added is drawn on top of it.
            this.overlayLayout.addView(view, 0);
        }
        // 8 is View.GONE. Both masks are hidden whichever branch attached the film.
        setMaskVisibility(8);
        setAttentionVisibility(8);
    }


    private void showEditLayout() {
        this.bottomBar.setVisibility(View.INVISIBLE);
        if (this.statusText.getVisibility() == View.VISIBLE) {
            this.statusText.setVisibility(View.INVISIBLE);
        }
        if (this.completeHintTextView.getVisibility() == View.VISIBLE) {
            this.completeHintTextView.setVisibility(View.INVISIBLE);
        }
        // This reverses showPrintingState: the bottom bar and hints are hidden, and the edit
        // container and film view replace the pager.
        this.containerLayout.setVisibility(View.VISIBLE);
        View templateView = findFilmView();
        if (templateView != null) {
            templateView.setVisibility(View.VISIBLE);
        }
        if (this.viewPager != null) {
            this.viewPager.setVisibility(View.INVISIBLE);
        }
    }


    private void releaseAndFinish() {
        // 二重呼び出し防止
        if (this.animating2) {
            InstaxUtil.logDebug(this.logTag, "finishActivity \u6e08\u307f");
            return;
        }
        this.animating2 = true;

        InstaxUtil.logDebug(this.logTag, "finishActivity \u958b\u59cb");

        InstaxUtil.setLockedView(null);

        // Dialogs are dismissed before their owner finishes, and their references are dropped so
        // they cannot be shown again.
        if (this.errorDialog != null) {
            this.errorDialog.dismissDialog(true);
        }

        if (this.editorHelper != null) {
            if (this.editorHelper.isShowing()) {
                this.editorHelper.dismiss();
            }
            this.editorHelper = null;
        }

        if (this.connectDialog != null) {
            this.dismissDialog(this.connectDialog);
            this.connectDialog = null;
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }

        if (this.canvasHelper != null) {
            if (this.canvasHelper.isShowing()) {
                this.canvasHelper.dismiss();
            }
            this.canvasHelper = null;
        }

        if (this.modelDialog != null) {
            if (this.modelDialog.isShowing()) {
                this.modelDialog.dismiss();
            }
            modelDialog.release();
            modelDialog = null;
        }

        // プレビューBitmap解放
        if (this.previewBitmap != null) {
            // previewBitmap is cleared only when it was not yet recycled. An already recycled
            // bitmap keeps its reference.
            if (this.previewBitmap.isRecycled() == false) {
                this.previewBitmap.recycle();
                this.previewBitmap = null;
            }
        }

        // メインビューの解放
        Drawable d = this.scalableView.getDrawable();
        if (d != null) {
            // ここでRecycle
            InstaxUtil.recycleBitmap(((BitmapDrawable) d).getBitmap());

            // フレームワーク側の管理から削除
            d.setCallback(null);

            // ScalableViewから削除
            this.scalableView.setImageDrawable(null);
        }

        // These shared flags are reset so that the next screen does not see a print from this one
        // as still in progress.
        InstaxControl.getInstance().setPrinting(false);
        InstaxControl.getInstance().setImageSent(false);
        InstaxControl.getInstance().setPrintFinished(false);

        // Camera, realtime template and reprints with nothing selected return to MainActivity.
        // CLEAR_TOP drops the screens above it.
        if (this.printMode == InstaxUtil.ScreenId.CAMERA.value
                || this.printMode == InstaxUtil.ScreenId.RTT.value
                || (this.printMode == InstaxUtil.ScreenId.REPRINT.value && this.editorModel
                .getSelectedCount() == 0)) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // The shared controllers keep no reference to this activity or its handler after it
        // finishes.
        InstaxControl.getInstance().setHandler(null);
        InstaxControl.getInstance().setContext(null);

        WifiControl2.getInstance().setActivity(null);
        WifiControl2.getInstance().setHandler(null);

        this.progress.recycleBitmaps();
        this.addedIndices.clear();
        this.addedIndices = null;
        this.templateItems.clear();
        this.templateItems = null;
        TemplateSettings.clear();
        InstaxUtil.recycleView(findViewById(IdRes.header));
        InstaxUtil.recycleImageView(this.leftImage);
        this.leftImage = null;
        InstaxUtil.recycleImageView(this.rightImage);
        this.rightImage = null;
        InstaxUtil.recycleImageView(this.previewImage);
        this.previewImage = null;
        InstaxUtil.recycleImageView(this.bannerImage);
        this.bannerImage = null;
        InstaxUtil.recycleImageView(this.centerImage);
        this.centerImage = null;
        InstaxUtil.recycleImageView(this.cropImage);
        this.cropImage = null;
        InstaxUtil.recycleImageView(this.maskImage);
        this.maskImage = null;
        InstaxUtil.recycleImageView(this.attentionMaskImage);
        this.attentionMaskImage = null;
        this.backButton2 = null;
        this.menuButton = null;
        if (this.templateItems != null) {
            this.templateItems.clear();
            this.templateItems = null;
        }
        this.cancelButton = null;

        // The editor's previous index is restored before finish.
        this.editorModel.restorePreviousIndex();
        // finish() does not stop this method. The cleanup below still runs in the same call.
        finish();

        if (this.m_PreviewInit == true) {
            // updateArmed(true) is called only if m_PreviewInit was set.
            app.updateArmed(true);
        }

        if (this.cachedBitmap != null) {
            InstaxUtil.recycleBitmap(this.cachedBitmap);
            this.cachedBitmap = null;
        }

        if (this.pagerAdapter != null) {
            // The pager is detached from its adapter only when an adapter was set.
            this.viewPager.setAdapter(null);
            this.viewPager = null;
            this.pagerAdapter = null;
        }

        if (editPanel != null) {
            editPanel.clearEditState();
            editPanel = null;
        }

        if (this.appController != null) {
            this.appController = null;
        }

        if (this.titleText2 != null) {
            // The title is set to an empty string before its reference is dropped. The two headers
            // below are cleared the same way.
            this.titleText2.setDispStrings(new String[]{"", null});
            this.titleText2 = null;
        }

        ((FontFitWithWidthTextView) findViewById(IdRes.header_memories)).setDispStrings(new String[]{"", null});
        ((FontFitWithWidthTextView) findViewById(IdRes.title_small)).setDispStrings(new String[]{"", null});

        System.gc();

        InstaxUtil.logDebug(this.logTag, "finishActivity \u7d42\u4e86");
    }


    /**
     * 分割テンプレートを表示する.
     * @param type テンプレート一覧での位置
     */
    private void showTemplate(int type) {
        appController.setApplied(true);
        currentTemplateIndex = type;
        if (templateView != null) {
            showTemplateOverlay(0, false);
        }

        // An existing split view is reused and only its type is changed. A new one is built from
        // the scalable view's original bitmap and rotation, and the scalable view is then hidden
        // behind it.
        TemplateBunkatsuView tbkv = getSelectedTemplateView();
        if (tbkv == null) {
            tbkv = new TemplateBunkatsuView(this);
            tbkv.setLayoutEditPanel(editPanel);
            tbkv.setOffset(paddingX, paddingY);
            tbkv.setLayoutSize(screenWidth, m_ScreenHeight);
            tbkv.setContentDescription("分割テンプレートView");
            // type must be a valid position in templateItems.
            tbkv.setTemplateType(templateItems.get(type).type);
            // Share targets use the photo's folder name as the second source value; otherwise the
            // file's last-modified string is used.
            if (InstaxUtil.isSnsScreen(printMode)) {
                Photo photo = editorModel.getPhoto(currentPhotoIndex);
                tbkv.setSourcePath(imagePath, photo.folderName);
            } else {
                tbkv.setSourcePath(imagePath, InstaxUtil.getLastModifiedString(imagePath));
            }
            tbkv.setInitialBmp(scalableView.getOriginalBmp());
            tbkv.setInitialRotate(editSlot);
            scalableView.setVisibility(View.INVISIBLE);
            overlayLayout.addView(tbkv);
        } else {
            tbkv.setTemplateType(templateItems.get(type).type);
            tbkv.requestLayout();
        }

        //適応保留中の情報があれば展開
        if (isBunkatsuPending) {
            tbkv.copyFrom(bunkatsuTemplateInfo, true);

            for (int i = 0; i < bunkatsuTemplateInfo.length; i++) {
                bunkatsuTemplateInfo[i] = null;
            }
            bunkatsuTemplateInfo = null;
            tbkv.loadAllBitmaps();
            isBunkatsuPending = false;
        } else if (bunkatsuTemplates != null) {
            // Without pending info, bunkatsuTemplates is copied with false instead of true, its
            // labels are applied per frame position, and the array is then released so it is
            // applied only once.
            tbkv.copyFrom(bunkatsuTemplates, false);
            {
                int i = 0;
                for (PrintSettings bti : bunkatsuTemplates) {
                    if (null != bti.label) {
                        getSelectedTemplateView().reloadBitmapAt(bti.label, bti.comment, i);
                    }
                    i++;
                }
            }
            bunkatsuTemplates = null;
        } else {
            tbkv.loadAllBitmaps();
        }

        // 各分割枠の情報をハンドラーへ通知する
        {
            int index = 0;
            for (PrintSettings bti : tbkv.getBunkatsuTemplateInfo()) {
                // One message is sent per frame, with what 540, arg1 set to Integer.MIN_VALUE,
                // arg2 set to the frame position and obj set to the frame's label.
                Message msg = Message.obtain();
                msg.what = 540;
                msg.arg1 = Integer.MIN_VALUE;
                msg.arg2 = index;
                msg.obj = bti.label;
                handler.sendMessage(msg);
                index++;
            }
        }

        // テンプレートを選択状態に変更
        selectGroupButton((CustomImageButton) ((LinearLayout) findViewById(ViewIds.templateButtonList)).findViewById(type + 1), false);

        // 編集機能ボタン状態の更新
        appController.setLastValue(2);
        // Only the first filter of kind DEFAULT is refreshed; the loop stops after it even when
        // the filter button list is missing.
        for (EditElement filterButtonInfo : editPanel.getFilterButtonsInfo()) {
            if (FilterType.DEFAULT != filterButtonInfo.kind) {
                continue;
            }
            // デフォルトフィルタのボタン状態を更新
            if (findViewById(ViewIds.filterButtonList) != null) {
                editPanel.setFilterButtonState((CustomImageButton) ((LinearLayout) findViewById(ViewIds.filterButtonList)).findViewById(filterButtonInfo.index));
            }
            break;
        }
    }


    /**
     * 編集対象のViewを親から外し、マスクと表示位置を設定する.
     * @return 編集対象のView
     */
    private ScalableView prepareTargetView() {
        int[] location = new int[2];
        int maskVisible = View.VISIBLE;
        location[0] = 0;
        location[1] = 0;
        int[] _DlLn = {0, 0};
        ScalableView targetView;
        int W;
        int H;

        if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            // 現在選択しているフレームのみを取得
            TemplateBunkatsuView tbkv = getSelectedTemplateView();
            targetView = tbkv.getTargetBunkatsuView();
            location = tbkv.getTargetDispViewLocation();
            int[] s = tbkv.getTargetDispViewBoundsSize();
            W = s[0];
            H = s[1];
            tbkv.setOverlayVisibility(View.INVISIBLE);
            _DlLn = tbkv.getAttentionMarkLocation();
        } else if (getTemplateGroupId(currentTemplateIndex) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            // トリミング可能なView
            int i1 = 0;
            // The first ScalableView child of overlayLayout is used; if there is none, the target
            // is null and the size is 0.
            while (true) {
                if (i1 >= overlayLayout.getChildCount()) {
                    targetView = null;
                    H = 0;
                    W = 0;
                    break;
                }
                View child = overlayLayout.getChildAt(i1);
                if (!(child instanceof ScalableView)) {
                    i1++;
                    continue;
                }
                targetView = (ScalableView) child;

                // The frame origin is the footer's window position moved up and left by the
                // padding.
                footerLayout.getLocationInWindow(location);
                location[0] = (int) (location[0] - paddingX);
                location[1] = (int) (location[1] - paddingY);

                // The drag frame is the bitmap plus padding on both sides, e.g. a width of 600
                // with paddingX 20 gives 640.
                W = (int) (bitmapWidth + paddingX * 2.0F);
                H = (int) (bitmapHeight + paddingY * 2.0F);
                break;
            }

            //テンプレートの表示サイズ調整
            TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
            // On the SP3 model, or for any non-standard template, the frame is made square by
            // using the width as the height.
            if (PrinterSettings.isPrinterModelSp3(this) || type != TemplateSettings.TemplateType.TEMPLATE_STANDARD) {
                H = W;
            }
        } else {
            TemplateKumiView kumiView = findFilmView();
            targetView = kumiView.getTargetFilmImageView();

            // スケール後の表示位置を取得
            location = kumiView.getTargetFilmViewLocation();

            int[] s = kumiView.getTargetFilmBoundsSize();
            W = s[0];
            H = s[1];
            _DlLn = kumiView.getAttentionMarkLocation();
        }

        // 編集画像表示領域
        int[] windowLocation = new int[2];
        int width;
        int height;

        // The target view is detached from its parent before the mask is placed. A FrameLayout
        // parent is shrunk by the padding on each side and its origin is moved inward, e.g. width
        // 640 with paddingX 20 gives 600 and x moves by 20. Any other parent gives a zero size.
        ViewParent parent = targetView.getParent();
        if (parent instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) parent;
            ll.removeView(targetView);
            ll.getLocationInWindow(windowLocation);

            width = ll.getWidth();
            height = ll.getHeight();
        } else if (parent instanceof FrameLayout) {
            FrameLayout pl = (FrameLayout) parent;
            pl.removeView(targetView);
            pl.getLocationInWindow(windowLocation);

            windowLocation[0] = (int) (windowLocation[0] + paddingX);
            windowLocation[1] = (int) (windowLocation[1] + paddingY);

            width = (int) (pl.getWidth() - paddingX * 2.0F);
            height = (int) (pl.getHeight() - paddingY * 2.0F);
        } else {
            width = 0;
            height = 0;
        }

        if (maskImage == null) {
            maskImage = (MaskImageView) findViewById(ViewIds.maskImage);
        }

        // マスク部分のViewSize設定
        int[] xy = new int[2];
        int[] maskXy = new int[2];
        maskImage.getLocationInWindow(maskXy);
        xy[0] = windowLocation[0];
        // Only the y coordinate is converted into the mask view's own frame; the x coordinate is
        // passed on as the window x.
        xy[1] = windowLocation[1] - maskXy[1];
        maskImage.applyMask(xy, width, height);

        if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue() || getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            if (attentionMaskImage == null) {
                attentionMaskImage = (MaskImageViewWithAttentionmark) findViewById(ViewIds.attentionMaskImage);
            }
            // アテンションマスク部分のViewSize設定
            attentionMaskImage.getLocationInWindow(maskXy);
            // The attention mark position is converted into the attention mask's frame in the same
            // way, subtracting only its y.
            int[] _ln = new int[]{_DlLn[0], _DlLn[1] - maskXy[1]};
            attentionMaskImage.applyMask(xy, width, height, _ln);
        }

        // アテンションマーク対応
        int attVisible = View.GONE;

        // The tag must hold the frame position as a decimal string; Integer.valueOf throws
        // NumberFormatException on any other text or on a null-free non-numeric tag.
        int targetIndex = Integer.valueOf(targetView.getTag().toString());
        if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            // A locked split frame or a scaled film swaps the plain mask for the attention mask,
            // so exactly one of the two is visible.
            if (getSelectedTemplateView().isDirtyAt(targetIndex)) {
                maskVisible = View.GONE;
                attVisible = View.VISIBLE;
            }
        } else if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            if (findFilmView().isScaled(targetIndex)) {
                maskVisible = View.GONE;
                attVisible = View.VISIBLE;
            }
        }

        setMaskVisibility(maskVisible);
        setAttentionVisibility(attVisible);

        // ドラッグフレーム設定
        targetView.setViewSize(W, H, location);
        targetView.setTouchable(true);

        return targetView;
    }


    /**
     * ボタン制御 編集モード・表示モード用.
     * @param canEdit true:編集モード false:表示モード
     */
    private void setEditButtonsEnabled(boolean canEdit) {
        backButton2.setEnabled(canEdit);
        shareButton.setEnabled(canEdit);
        printButton.setEnabled(canEdit);
        nextButton.setEnabled(canEdit);
        if (canEdit) {
            ((ImageView) findViewById(ViewIds.editStateIcon)).setImageResource(DrawableIds.editIconEnabled);
            return;
        }
        ((ImageView) findViewById(ViewIds.editStateIcon)).setImageResource(DrawableIds.editIconDisabled);
    }


    /**
     * 編集モードに遷移する.
     */
    private void enterEditMode() {

        // Records the height, template position and slot as they were before editing started.
        previousCachedHeight = cachedHeight;
        currentIndex2 = currentTemplateIndex;
        lastSlot = lastPosition;

        // 選択中テンプレートのグループを判定
        int type = templateItems.get(currentIndex2).type.getValue() & 0xFFFF0000;
        if (type == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {

            getSelectedTemplateView().selectIndex(0);
            getSelectedTemplateView().setOverlayVisibility(View.VISIBLE);

            //スナップショット作成
            getSelectedTemplateView().saveState();
            // The snapshot clones each frame's info one by one, and it is taken before the edited
            // flags and scales are cleared below, so it keeps the values from before editing.
            bunkatsuTemplateInfo = new PrintSettings[getSelectedTemplateView().getBunkatsuTemplateInfo().length];
            for (int i = 0; i < getSelectedTemplateView().getBunkatsuTemplateInfo().length; i++) {
                bunkatsuTemplateInfo[i] = (PrintSettings) getSelectedTemplateView().getBunkatsuTemplateInfo()[i].clone();
            }

            //編集フラグもクリア
            getSelectedTemplateView().clearEditedFlags();

            //編集スケールクリア
            getSelectedTemplateView().resetScales();

        } else if (type == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {

            findFilmView().selectView(0, 0);
            //表示状態を保存
            visibleFlags = findFilmView().getInitialState();
            //スケールを一旦保存
            selectedFlags = findFilmView().getIsScaled();
            //編集パラメータを保存
            cachedBitmaps = findFilmView().getEditValues();
            //移動量を保存
            editHistory = findFilmView().getTotalMovement();
            //スケールを保存
            editScales = findFilmView().getTotalScale();
            //回転を保存
            cropValues = findFilmView().getTotalRotation();
            // Pair templates hold two films, so both scale flags are reset after being saved
            // above.
            findFilmView().setIsScaled(new boolean[]{false, false});
        } else {
            //表示位置を保存
            appController.setMatrix(scalableView.getSrcMatrixValues());
            appController.setOffsets(scalableView.getTotalMoveMent());
            appController.setScale(scalableView.getTotalScale());
            appController.setRotation(scalableView.getTotalRotation());

            //テンプレートレイアウトを保存
            zoomLevel = scrollOffset;
            // Both template offsets are stored, so templateOffsets must hold at least two entries.
            templateOffsets[0] = scalableView.getTemplateOffSetTopY();
            templateOffsets[1] = scalableView.getTemplateOffSetBottomY();

            //テンプレートのスナップショットを作成
            TemplateSettings.snapshot();

            // テンプレートが存在する場合は複製を作成
            if (overlayLayout.getChildCount() > 1 && templateView != null) {
                copyTemplateView = new PickerSettings(activity);
                // 位置調整
                copyTemplateView.setOffset(paddingX, paddingY);
                // パスをセットする
                copyTemplateView.setTemplateFilePath(templateView.getTemplateFilePath());
                copyTemplateView.setTemplateImgResourceID(templateView.getTemplateImgResourceID());
                copyTemplateView.setOrientation(templateView.orientation);
                // プリント予約数
                copyTemplateView.setNowPrintCount(templateView.getPrintCount());
                // タイトル
                copyTemplateView.setTitleText(templateView.getTitleText());
                // コメント
                copyTemplateView.setCommentText(templateView.getCommentText());
                copyTemplateView.setLikeCntText(templateView.getLikeCntText());
                // カウント表示
                copyTemplateView.setCountText(templateView.getCountText());
                // グループ
                copyTemplateView.setTemplateGroup(templateView.getTemplateGroup());
                copyTemplateView.setTemplateColor(templateView.getTemplateType());

            }
            // The scaled flag is saved to the controller before it is cleared on the view.
            appController.setLocked(scalableView.isScaled());
            scalableView.setIsScaled(false);
        }

        showEditLayout();
        editPanel.setVisibility(View.INVISIBLE);
        adjustPanel.setVisibility(View.VISIBLE);
        titleText2.setDispStrings(new String[]{displayText, null});
        titleText2.fitTextToWidth();

        appController.setMode(EditState.EditorMode.EDIT_TEMPLATE_MODE);

    }


    /**
     * 分割テンプレートViewの位置を返す.
     * @return 子Viewの位置 (無い場合は-1)
     */
    private int findBunkatsuViewIndex(ViewGroup group) {
        // Returns the first matching child.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TemplateBunkatsuView) {
                return i;
            }
        }
        return -1;
    }


    /**
     * タブボタンの選択状態を変更する.
     * @param targetButton 選択対象ボタン
     * @param doUnselect   true:新しいボタンを選択しない
     */
    private void selectTabButton(ImageButton targetButton, boolean doUnselect) {


        ((TextView) findViewById(ViewIds.firstTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));
        ((TextView) findViewById(ViewIds.secondTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));
        ((TextView) findViewById(ViewIds.thirdTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextNormal));

        // 対象ボタンがない場合は選択を解除
        if (targetButton == null) {
            // The previous button is looked up by its stored id, which is only valid while it
            // differs from Integer.MIN_VALUE.
            if (lastSelectedIndex != Integer.MIN_VALUE) {
                ((ImageButton) findViewById(lastSelectedIndex)).setSelected(false);
                lastSelectedIndex = Integer.MIN_VALUE;
            }
        } else if (lastSelectedIndex == Integer.MIN_VALUE) {
            // 選択中のボタンがない場合
            if (!doUnselect) {
                targetButton.setSelected(true);
                lastSelectedIndex = targetButton.getId();
            }
        } else {
            // 押されたボタンが選択中のボタンと同じ場合
            if ((lastSelectedIndex == targetButton.getId())) {
                targetButton.setSelected(false); // 選択を解除
                lastSelectedIndex = Integer.MIN_VALUE; // 未選択にする
            } else {
                // 押されたボタンが選択中のボタンと違う場合
                ((ImageButton) findViewById(lastSelectedIndex)).setSelected(false); // 選択中のボタンを選択解除
                if (!doUnselect) {
                    targetButton.setSelected(true); // 新規ボタン選択
                    lastSelectedIndex = targetButton.getId();
                }
            }
        }

        // All labels were reset to the normal colour above, so only the label of the button left
        // selected is highlighted.
        if (targetButton != null && targetButton.isSelected()) {
            if (targetButton.getId() == ViewIds.firstTabButton) {

                ((TextView) findViewById(ViewIds.firstTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            } else if (targetButton.getId() == ViewIds.secondTabButton) {

                ((TextView) findViewById(ViewIds.secondTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            } else if (targetButton.getId() == ViewIds.thirdTabButton) {

                ((TextView) findViewById(ViewIds.thirdTabLabel)).setTextColor(getResources().getColor(ColorIds.tabTextSelected));
            }
        }
    }


    /**
     * 次画面(広告画面)を開く.
     */
    private void launchFilmExchange() {
        InstaxUtil.logDebug(logTag, "広告画面を表示する");

        Intent intent = new Intent(getApplicationContext(), FilmExchangeActivity.class);
        // Extras are added only when a bitmap or file path came from another app; the image
        // source path is passed as it is and may be null.
        if (mImageBitmap != null || mSave_FilePath != null) {
            InstaxUtil.logDebug(logTag, "他アプリから連携起動");
            Bundle bundle = new Bundle();
            intent.putExtra(getString(StringResources.keyDataPath), m_ImgSrcPath);
            intent.putExtra(getString(StringResources.keyFilePath), mSave_FilePath);
            bundle.putParcelable(getString(StringResources.keyBitmap), mImageBitmap);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }


    // 移動量0のアニメーションを作成する (開始はしない)
    private void animateEditPanelHide() {
        int[] location = new int[2];
        editPanel.getLocationInWindow(location);
        float offset = 0;
        Animation animation = new TranslateAnimation(0.0F, 0.0F, offset, offset);
        animation.setDuration(300L);
        animation.setFillAfter(true);
        animation.setAnimationListener(new VisibilityAnimationListener());
    }


    /**
     * 選択中テンプレートで編集対象となるViewの一覧を返す.
     */
    private ArrayList getEditableViews() {
        ArrayList list = new ArrayList<>();
        TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
        // A split template edits only the frame that is currently selected.
        if ((type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            list.add(getSelectedTemplateView().getTargetBunkatsuView());
            return list;
        }
        if ((type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            ViewGroup group = (RelativeLayout) findViewById(ViewIds.templateContainer);
            // Only the first TemplateKumiView is used, adding both films plus the scalable view;
            // with none found, the list is empty.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TemplateKumiView) {
                    list.add(((TemplateKumiView) group.getChildAt(i)).getFirstFilmImageView());
                    list.add(((TemplateKumiView) group.getChildAt(i)).getSecondFilmImageView());
                    list.add(scalableView);
                    return list;
                }
            }
            return list;
        }
        list.add(scalableView);
        return list;
    }


    private void applyInitialOffset() {
        //スクロール処理はリストの0位置のテンプレートのみ対応
        if (editInfoList != null && !InstaxUtil.isSnsScreen(printMode) && editInfoList.size() != 0 && ((TemplateUtil.TemplateInfo) editInfoList.get(0)).group == 1) {
            selectedPosition2 = 0;

            if (((TemplateUtil.TemplateInfo) editInfoList.get(0)).count == 1) {
                // For count 1 the scroll offset is half the height-width difference and the top
                // offset is the whole of it, e.g. height 800 and width 600 give 100 and 200.
                scrollOffset2 = (bitmapHeight - bitmapWidth) / 2.0F;
                scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);

                appController.setLastValue(1);
            } else if (((TemplateUtil.TemplateInfo) editInfoList.get(0)).count == 2) {
                // For count 2 both values take the opposite sign, e.g. height 800 and width 600
                // give -100 and -200.
                scrollOffset2 = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
                scalableView.setTemplateOffSetTopY(bitmapWidth - bitmapHeight);

                appController.setLastValue(1);
            } else {
                appController.setLastValue(0);
            }
            showTemplateOverlay(TemplateIds.initialTemplate, true);
        }
    }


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
			if (((TemplateUtil.TemplateInfo) editInfoList.get(selectedPosition2)).count == 0) {

				if (appController.getLastValue() != 0) {
					applyEditMode(0);
				}
			} else if (appController.getLastValue() == 0 || appController.getLastValue() == 2) {
				applyEditMode(1);
			}
		} else if (id == TemplateIds.layoutPhoto) {
			// A full-size photo layout leaves the mode unchanged.
			if (!templateItems.get(currentTemplateIndex).photoLayout.equals(PhotoLayout.TEMPLATE_PHOTO_FULL)
					&& (appController.getLastValue() == 0 || appController.getLastValue() == 2)) {
				applyEditMode(1);
			}
		} else if (appController.getLastValue() != 0) {
			applyEditMode(0);
		}
	}


	private void selectPhotoForTemplate(int groupId) {
		int clickedIndex = Integer.MIN_VALUE;
		TemplateType templateType = templateItems.get(currentTemplateIndex).type;
		// Clearing the low 16 bits leaves the group part of the type value, so 0x00020003 becomes
		// 0x00020000.
		int currentGroup = templateType.getValue() & ~0xffff;
		if (currentGroup == groupId) {
			clickedIndex = currentTemplateIndex;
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
					clickedIndex = currentTemplateIndex;
					LinearLayout linear = (LinearLayout) findViewById(ViewIds.templateButtonList);
					selectGroupButton((CustomImageButton) linear.findViewById(clickedIndex + 1), false);
				} else {
					// Pick the first single-photo template
					for (int i = 0; i < templateItems.size(); i++) {
						TemplateType type = templateItems.get(i).type;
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
					Template item = templateItems.get(n);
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
				this.templateView.setViewMode(PickerSettings.ViewMode.READONLY);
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
			if (((TemplateUtil.TemplateInfo) editInfoList.get(selectedPosition2)).count == 1) {
				scrollOffset = (bitmapHeight - bitmapWidth) / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(bitmapHeight - bitmapWidth);
				this.scalableView.setTemplateOffSetBottomY(0.0F);
			} else if (((TemplateUtil.TemplateInfo) editInfoList.get(selectedPosition2)).count == 2) {
				scrollOffset = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(0.0F);
				this.scalableView.setTemplateOffSetBottomY(bitmapHeight - bitmapWidth);
			} else {
				appController.setLastValue(0);
			}
		} else if (id == TemplateIds.layoutPhoto) {
			if (templateItems.get(currentTemplateIndex).photoLayout.equals(PhotoLayout.TEMPLATE_PHOTO_TOP)) {
				scrollOffset = (bitmapHeight - bitmapWidth) * -1.0F / 2.0F;
				this.scalableView.moveAndRecord(0.0F, scrollOffset);
				this.scalableView.setTemplateOffSetTopY(0.0F);
				this.scalableView.setTemplateOffSetBottomY(bitmapHeight - bitmapWidth);

			} else if (templateItems.get(currentTemplateIndex).photoLayout
					.equals(PhotoLayout.TEMPLATE_PHOTO_CENTER)) {
				float centerOffset = (bitmapHeight - bitmapWidth) / 2.0F;
				this.scalableView.moveAndRecord(0.0F, 0.0f);
				this.scalableView.setTemplateOffSetTopY(centerOffset);
				this.scalableView.setTemplateOffSetBottomY(centerOffset);

			} else if (templateItems.get(currentTemplateIndex).photoLayout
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
	private void showStatusLayout() {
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
		this.currentTemplateIndex = templateIndex;
		if (this.templateView != null) {
			showTemplateOverlay(0, false);
		}
		TemplateKumiView filmView = findFilmView();
		if (filmView == null) {
			TemplateType templateType = templateItems.get(templateIndex).type;
			createKumiView(templateType);
			int filmVisibility = findViewById(ViewIds.footerPanel).getVisibility();
			setFooterVisibility(filmVisibility);

		} else {
			// Pending split edits are restored once, then the flag is cleared. That path applies
			// the template at currentIndex2 rather than templateIndex.
			if (isBunkatsuPending) {
				filmView.restoreEditValues(cachedBitmaps, editHistory, editScales, cropValues);
				filmView.setInitialState(visibleFlags);

				filmView.setTemplateKumiFilterMode(appController.getSecondaryType());
				filmView.changeTemplate(templateItems.get(currentIndex2).type);
				filmView.setBorderVisibility(View.INVISIBLE);
				isBunkatsuPending = false;
			} else {
				TemplateType templateType = templateItems.get(currentTemplateIndex).type;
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
				Math.min(m_ScreenHeight / (frameWidth * 1.25f), (screenWidth - cellSize) / (frameHeight * 1.25f));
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
		intent.putExtra("BunkatsuTemplateIndex", this.downloadSlot);
		intent.putExtra("hashTag", this.activeTag);
		// The result comes back under request code 536.
		startActivityForResult(intent, 536);
	}


	private void selectPrintIndex(int c) {
		this.appController.setApplied(true);
		this.currentTemplateIndex = c;

		// The overlay is only shown when the template is not in the limited group. SP3 printers
		// get their own overlay layout.
		if (this.templateView == null
				|| this.templateView
				.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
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
		Bitmap bitmap = Bitmap.createBitmap(m_StatusBarHeight * 2, m_StatusBarHeight, Bitmap.Config.ARGB_8888);
		Canvas canvasDraw = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvasDraw.drawPath(InstaxUtil.createTrianglePath(m_StatusBarHeight * 2.0f), paint);

		leftImage.setImageBitmap(bitmap);
	}


	// Wires the buttons according to the screen mode. Reprint hides the edit and template-edit
	// areas and sets only the delete button. Other modes set the edit, close, reset and three
	// option buttons, plus template edit except in RTT mode. The print, connect-and-print,
	// printer-info and limited-cancel listeners are set in every mode. The button fields must
	// already be bound before this runs.
	private void setupButtonListeners() {
		if (printMode == InstaxUtil.ScreenId.REPRINT.value) {
			findViewById(ResourceIdsE.editArea).setVisibility(View.INVISIBLE);
			findViewById(ResourceIdsE.templateEditArea).setVisibility(View.INVISIBLE);

			// 再プリント時の削除ボタン
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder dialog = new AlertDialog.Builder(PreviewActivity.this.activity);
					dialog.setMessage(getApplicationContext().getString(StringResources.reprintDeleteMessage))
							.setPositiveButton(
									PreviewActivity.this.activity.getResources().getString(StringResources.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											Analytics.logEvent(getApplicationContext(),
											"ReprintDeleteConfirm",
											"ReprintDeleteConfirm_OK");
											PreviewActivity.this.deleteCurrentTemplateImage();
											// After refreshing, the screen closes when no prints
											// remain. Otherwise the template offset is reset and
											// the screen stays open.
											if (((PhotoFolder) editorModel.getItems().get(0)).photos.isEmpty()) {
												PreviewActivity.this.releaseAndFinish();
											} else {
												PreviewActivity.this.createPagerAdapter();
											}
										}
									})
							.setNegativeButton(
									PreviewActivity.this.activity.getResources().getString(StringResources.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											Analytics.logEvent(getApplicationContext(),
											"ReprintDeleteConfirm",
											"ReprintDeleteConfirm_Cancel");
											dialog.dismiss();
										}
									})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								// Only the key code is checked, so both the down and the up event
								// of one back press reach this block. Returning false leaves the
								// key to the dialog's default handling.
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										Analytics.logEvent(getApplicationContext(),
												"ReprintDeleteConfirm",
												"ReprintDeleteConfirm_Back");
										dialog.dismiss();
									}
									return false;
								}
							}).show();
				}
			});
		} else {
			// 通常プリント
			// 編集ボタン
			editButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ImageView value = (ImageView) findViewById(ResourceIdsE.editIcon);
						value.setImageResource(ResourceGroupD.editIconPressed);
						TextView value2 = (TextView) findViewById(ResourceIdsE.editLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						ImageView value = (ImageView) findViewById(ResourceIdsE.editIcon);
						value.setImageResource(ResourceGroupD.editIconNormal);
						FontFitWithWidthTextView value2 = (FontFitWithWidthTextView) findViewById(ResourceIdsE.editLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);

						// Up and cancel both restore the normal icon and label, but only up opens
						// the editor. A cancelled touch therefore only resets the look.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							//編集ボタンを押下
							InstaxUtil.logDebug(PreviewActivity.this.logTag, "編集ボタンを押下");
							Analytics.logEvent(getApplicationContext(),
									"ImagePreview", "ImagePreview_Edit");
							Analytics.logScreen(getApplicationContext(), "ImageEdit");

							prepareEditMode();
							if (PreviewActivity.this.printMode == InstaxUtil.ScreenId.RTT.value) {
								// テンプレートモードの場合
								findViewById(ResourceIdsE.templateHint)
										.setVisibility(View.INVISIBLE);
							}
						}
					}
					// Every touch listener here returns false, so the event is not consumed and
					// the view's own handling still runs.
					return false;
				}
			});

			// In RTT mode the template-edit area is hidden and its button gets no listener.
			if (printMode == InstaxUtil.ScreenId.RTT.value) {
				findViewById(ResourceIdsE.templateEditArea).setVisibility(View.INVISIBLE);
			} else {
				// テンプレート編集ボタン
				templateEditButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							ImageView value = (ImageView) findViewById(ResourceIdsE.templateEditIcon);
							value.setImageResource(ResourceGroupD.templateEditIconPressed);
							TextView value2 = (TextView) findViewById(ResourceIdsE.templateEditLabel);
							int color = getResources().getColor(ResourceGroupC.textPressed);
							value2.setTextColor(color);
						} else if (event.getAction() == MotionEvent.ACTION_UP
								|| event.getAction() == MotionEvent.ACTION_CANCEL) {
							ImageView value = (ImageView) findViewById(ResourceIdsE.templateEditIcon);
							value.setImageResource(ResourceGroupD.templateEditIconNormal);
							TextView value2 = (TextView) findViewById(ResourceIdsE.templateEditLabel);
							int color = getResources().getColor(ResourceGroupC.textNormal);
							value2.setTextColor(color);
							if (event.getAction() == MotionEvent.ACTION_UP) {
								InstaxUtil.logDebug(PreviewActivity.this.logTag, "テンプレート編集ボタンを押下");
								Analytics.logEvent(getApplicationContext(),
										"ImagePreview", "ImagePreview_TemplateEdit");
								Analytics.logScreen(getApplication(), "TemplateEdit");

								PreviewActivity.this.enterEditMode();
							}
						}
						return false;
					}
				});
			}

			closeButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.closeLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.closeLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							PreviewActivity.this.resetPreview();
						}
					}
					return false;
				}
			});

			resetButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.resetLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.resetLabel);
						int color = getResources().getColor(ResourceGroupC.textNormal);
						value2.setTextColor(color);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// Reset refreshes the preview state first, then the general state,
							// then the arrows with no target view.
							PreviewActivity.this.resetToPreviewMode();
							PreviewActivity.this.captureTemplateBitmap();
							PreviewActivity.this.selectTabButton(null, false);
						}
					}

					return false;
				}
			});

			firstOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// On release or cancel, the other two option labels go back to the option
						// colour. This button's label keeps the pressed colour unless the button
						// was already selected before updateButtonState runs. Selection is updated
						// on cancel as well as on up.
						TextView value2 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						PreviewActivity.this.onTabButtonClicked(imageButton);
					}

					return false;
				}
			});

			secondOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						PreviewActivity.this.onTabButtonClicked(imageButton);
					}

					return false;
				}
			});

			thirdOptionButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton imageButton = (ImageButton) v;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textPressed);
						value2.setTextColor(color);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						TextView value2 = (TextView) findViewById(ResourceIdsE.firstOptionLabel);
						int color = getResources().getColor(ResourceGroupC.textOption);
						value2.setTextColor(color);
						TextView value21 = (TextView) findViewById(ResourceIdsE.secondOptionLabel);
						int color21 = getResources().getColor(ResourceGroupC.textOption);
						value21.setTextColor(color21);
						if (imageButton.isSelected()) {
							TextView value22 = (TextView) findViewById(ResourceIdsE.thirdOptionLabel);
							int color22 = getResources().getColor(ResourceGroupC.textOption);
							value22.setTextColor(color22);
						}
						PreviewActivity.this.onTabButtonClicked(imageButton);
					}

					return false;
				}
			});

		}
		// 接続してプリントするボタン
		connectPrintButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconPressed);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textPressed);
					textView.setTextColor(color);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconNormal);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textNormal);
					textView.setTextColor(color);
					// onExclusiveTouchWithFlag comes first in the condition, so it is called on
					// every up and cancel. The print path is entered only for an up event while
					// the panel is ready.
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && PreviewActivity.this.isSwipeAllowed()
							&& event.getAction() == MotionEvent.ACTION_UP) {
						Analytics.logEvent(getApplicationContext(),
								"ImagePreview",
								"ImagePreview_ConnectAndPrint");
						PreviewActivity activity = PreviewActivity.this;
						// Nothing else happens here unless the location-permission check returns
						// true; the handler is passed to that check.
						if (InstaxUtil.checkLocationPermission(activity, activity.handler)) {
							// The printing state and the sent and finished flags are cleared
							// before the print starts, so a new job does not begin with values
							// left from the previous one.
							InstaxControl.getInstance().setPrinting(false);
							// 印刷用データ送信フラグをクリアする
							InstaxControl.getInstance().setImageSent(
									false);
							InstaxControl.getInstance().setPrintFinished(false);
							PreviewActivity.this.editingEnabled = true;
							if (PreviewActivity.this.isPairTemplate()) {
								if (PreviewActivity.this.isPairTemplate()
										&& PreviewActivity.this.templateView != null
										&& PreviewActivity.this.templateView
												.getNowPrintCount() == 1) {
									// This branch runs only when the current count is 1, so the
									// value passed is printCount - 1 + 1, which is the full print
									// count. For example, a count of 4 shows 4. The listener then
									// returns before startPrint, so no print is started here.
									PreviewActivity.this.connectDialog
											.showFilmCount(
													PreviewActivity.this.templateView
															.getPrintCount()
															- PreviewActivity.this.templateView
																	.getNowPrintCount()
															+ 1, false);
									PreviewActivity.this.connectDialog.show();
									return false;
								}
							}
							PreviewActivity.this.progressDialog.showProgress();
							Message message = Message.obtain();
							message.what = 600;
							PreviewActivity.this.handler.sendMessage(message);
						}
					}
					// This is called a second time after the branch on every up or cancel, except
					// when the print-count dialog path has already returned.
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// プリントボタン
		printButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconPressed);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textPressed);
					textView.setTextColor(color);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					ImageView imageView = (ImageView) findViewById(ResourceIdsE.printIcon);
					imageView.setImageResource(ResourceGroupD.printIconNormal);
					TextView textView = (TextView) findViewById(ResourceIdsE.printLabel);
					int color = getResources().getColor(ResourceGroupC.textNormal);
					textView.setTextColor(color);
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && PreviewActivity.this.isSwipeAllowed()
							&& event.getAction() == MotionEvent.ACTION_UP) {
						Analytics.logEvent(getApplicationContext(),
								"ImagePreview", "ImagePreview_Print");
						InstaxControl.getInstance().setPrinting(false);
						// 印刷用データ送信フラグをクリアする
						InstaxControl.getInstance().setImageSent(false);
						InstaxControl.getInstance().setPrintFinished(false);
						PreviewActivity.this.editingEnabled = true;
						// 選択中のプリンタと現在の接続先が異なる場合
						if (!WifiControl2.getInstance().getSelectedSsid().equals(
								WifiControl2.getInstance().getCurrentSsid())) {
							PreviewActivity.this.errorDialog.showMessage(
									ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
							PreviewActivity.this.connectStatus = false;
							PreviewActivity.this.updateConnectionStatus();
							// Outside resume mode, with no template view or a template outside the
							// limited group, the template view is refreshed. In resume mode, or
							// with a limited template, the resume state is shown with false
							// instead.
							if (EditState.getMode() != EditState.EditorMode.RESUME_MODE
									&& (PreviewActivity.this.templateView == null
									|| PreviewActivity.this.templateView
											.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED)) {
								PreviewActivity.this.showPrintingState();
							} else {
								PreviewActivity.this.showResumeLayout(false);
							}
						} else {
							if (PreviewActivity.this.isPairTemplate()) {
								// Connect-and-print always passes false here. This path instead
								// passes whether the editor is outside resume mode.
								boolean isNotResumeMode = EditState.getMode() != EditState.EditorMode.RESUME_MODE;
								if (PreviewActivity.this.isPairTemplate()
										&& PreviewActivity.this.templateView != null
										&& PreviewActivity.this.templateView
												.getNowPrintCount() == 1) {
									PreviewActivity.this.connectDialog
											.showFilmCount(
													PreviewActivity.this.templateView
															.getPrintCount()
															- PreviewActivity.this.templateView
																	.getNowPrintCount()
															+ 1,
													isNotResumeMode);
									PreviewActivity.this.connectDialog.show();
									return false;
								}
							}
							PreviewActivity.this.progressDialog.showProgress();
							// This path starts the print and calls runMode(2) and resetPreview
							// directly. Connect-and-print instead posts message 600 to the
							// handler. As in 513, printRequested makes 701 send the image.
							PreviewActivity.this.printRequested = true;
							InstaxControl.getInstance().runMode(2);
							PreviewActivity.this.disableScalableTouch();
						}
					}
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// プリンタ情報ボタン
		findViewById(ResourceIdsE.printerInfoButton).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Printer info acts on the down event, not on release like the print buttons.
					// Up and cancel only pass through the exclusive-touch call.
					if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && PreviewActivity.this.isSwipeAllowed()
							&& PreviewActivity.this.connectStatus) {
						// 送信中か印刷中かで記録するイベントを分ける
						if (PreviewActivity.this.editingEnabled && !InstaxControl.getInstance().isImageSent()
								&& !PreviewActivity.this.isBackBtnEnable) {
							Analytics.logEvent(getApplicationContext(),
									"DataSending",
									"DataSending_PrinterInfo");
						} else if (PreviewActivity.this.editingEnabled && InstaxControl.getInstance().isImageSent()
								&& !PreviewActivity.this.isBackBtnEnable) {
							Analytics.logEvent(getApplicationContext(),
									"Printing",
									"Printing_PrinterInfo");
						} else {
							Analytics.logEvent(getApplicationContext(),
									"ImagePreview",
									"ImagePreview_PrinterInfo");
						}
						// The dialog is created, initialised and given the handler only on first
						// use, and reused after that.
						if (PreviewActivity.this.editorHelper == null) {
							PreviewActivity.this.editorHelper = new PrinterInfoDialog(PreviewActivity.this.activity);
							PreviewActivity.this.editorHelper.initContent();
							PreviewActivity.this.editorHelper.setHandler(PreviewActivity.this.handler);
						}
						PreviewActivity.this.editorHelper.showPrinterInfo(
								PreviewActivity.this.printerInfo,
								PreviewActivity.this.connectedSsid);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
				}
				return false;
			}
		});

		// デバッグログボタン
		if (InstaxUtil.isDebugEnabled()) {
			View view = (View) findViewById(ResourceIdsE.debugLogButton);
			view.setVisibility(View.VISIBLE);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (PreviewActivity.this.canvasHelper == null) {
							PreviewActivity.this.canvasHelper = new LogViewDialog(PreviewActivity.this.activity);
							PreviewActivity.this.canvasHelper.setupViews();
						} else {
							PreviewActivity.this.canvasHelper.refreshLog();
						}
						PreviewActivity.this.canvasHelper.showAtBottom();
					}
					return false;
				}
			});
		}

		limitedCancelText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// There is no action filter here. Each event for which onExclusiveTouchWithFlag
				// returns true logs the cancel, stops the run after the copy printing now (703)
				// and disables the stop text.
				if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false)) {
					Analytics.logEvent(getApplicationContext(),
							"LimitedEditionPrinting",
							"LimitedEditionPrinting_Cancel");
					PreviewActivity.this.cancelled = true;
					PreviewActivity.this.stopPrintText.setEnabled(false);
				}
				return false;
			}
		});

		// テンプレートモードの場合は、向きの切り替えボタンを設定します。
		if (printMode == InstaxUtil.ScreenId.RTT.value) {
			findViewById(ResourceIdsE.horizontalButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					findViewById(ResourceIdsE.horizontalButton).setSelected(true);
					findViewById(ResourceIdsE.verticalButton).setSelected(false);

					PreviewActivity.this.showTemplateOverlay(ResourceIdsG.horizontal, false);
				}
			});
			findViewById(ResourceIdsE.verticalButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(ResourceIdsE.horizontalButton).setSelected(false);
					findViewById(ResourceIdsE.verticalButton).setSelected(true);

					PreviewActivity.this.showTemplateOverlay(ResourceIdsG.vertical, false);
				}
			});
		}
	}


    private void alignOverlayToTarget(final boolean b) {
        int[] array = { 0, 0 };
        final int[] array2 = { 0, 0 };
        // This expects templateItems to be non-empty and currentTemplateIndex to be in range; unlike
        // isPairTemplate, it does not check the size.
        final Component.TemplateSettings.TemplateType currentTemplateType = ((Component.TemplateSettings.Template)this.templateItems.get(this.currentTemplateIndex)).type;
        // The upper bits of the template type hold its template group.
        if ((currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
            array = this.getSelectedTemplateView().getTargetDispViewLocation();
        }
        else if ((currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            array = this.findFilmView().getTargetFilmViewLocation();
        } else {
            filmFrame.getLocationInWindow(array);
        }
        this.templateContainer.getLocationInWindow(array2);
        // x stays an absolute window coordinate, while y is made relative to templateContainer.
        // Example: a target at (40, 300) with the container at y 120 gives a translation of (40,
        // 180).
        final float n = array[0];
        final float n2 = array[1] - array2[1];
        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            // When b is true, the image inside templateContainer moves toward the target and the
            // method returns. Otherwise the overlay's image moves back by the same offset, and
            // templateContainer is shown only for the length of that call.
            if (b) {
                final ScalableView scalableImage = this.findScalableView(this.templateContainer);
                if (scalableImage != null) {
                    scalableImage.translateImage(n, n2, true);
                }
                return;
            }
            final ScalableView scalableImage2 = this.findScalableView(this.overlayLayout);
            this.templateContainer.setVisibility(View.VISIBLE);
            if (scalableImage2 != null) {
                scalableImage2.translateImage(-n, -n2, false);
            }
            this.templateContainer.setVisibility(View.INVISIBLE);
        } else {
            final ScalableView scalableImage3 = this.findScalableView(this.templateContainer);
            this.templateContainer.setVisibility(View.VISIBLE);
            scalableImage3.translateImage(n, n2, false);
        }
    }


    private boolean isSwipeAllowed() {
        // A null templateView counts as not being touched; swipes are blocked while either view is
        // being touched.
        return !this.scalableView.isTouching() && (this.templateView == null || !this.templateView.isTouching());
    }


    private void selectTemplate(final int i) {
        this.appController.setApplied(true);
        this.currentTemplateIndex = i;
        // The color overlay is shown unless the current template view is in the ONLY_PHOTO group.
        // setApplied runs first, so the selection counts as applied even on that path.
        if (this.templateView == null || this.templateView.getTemplateGroup() != Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO) {
            this.showTemplateOverlay(LayoutRes.templateColor, false);
        }
        this.templateView.setTemplateColor(((Component.TemplateSettings.Template)this.templateItems.get(i)).type);
        // Color buttons have one-based ids, so template index i maps to the button with id i+1.
        this.selectGroupButton((CustomImageButton)((LinearLayout)this.findViewById(ViewIds.templateColorButtons)).findViewById(i + 1), false);
    }


    // Sources are checked in priority order: the selected template view, then the film view, then
    // the plain scalable view. In adjust mode, scaling counts as a change instead of an image
    // change, and text changes count in either case.
    public boolean hasActiveSelection() {
        if (this.getSelectedTemplateView() != null) {
            boolean b;
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                b = this.findScalableView(this.templateContainer).isScaled();
            }
            else {
                b = this.getSelectedTemplateView().hasEdits();
            }
            if (!b) {
                b = this.getSelectedTemplateView().hasEditedAny();
            }
            return b;
        }
        if (this.findFilmView() != null) {
            if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
                return this.findScalableView(this.templateContainer).isScaled();
            }
            return this.findFilmView().isAnyScaled();
        } else {
            return this.scalableView.isScaled();
        }
    }


    private void hideEditPanel() {
        if (this.editPanel.getVisibility() == View.VISIBLE) {
            this.editPanel.setVisibility(View.INVISIBLE);
        }
        this.resetToPreviewMode();
    }


    // Applies the same visibility to all five preview layouts at once.
    private void setPanelsVisibility(final int n) {
        this.previewLayout.setVisibility(n);
        this.footerLayout.setVisibility(n);
        this.filmFrame.setVisibility(n);
        this.templateContainer.setVisibility(n);
        this.overlayLayout.setVisibility(n);
    }


    private boolean showErrorIfBusy() {
        // In edit or adjust mode the edit is cancelled without a dialog. In every other mode the
        // dialog appears only if something was applied or changed. Returns true whenever it
        // cancelled an edit or showed the dialog.
        if (EditState.getMode() == EditState.EditorMode.EDIT_MODE || EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            this.editPanel.requestClose();
            return true;
        }
        if (EditState.getMode() != EditState.EditorMode.PREVIEW_MODE) {
            if (this.appController.isApplied() || this.hasActiveSelection()) {
                this.connectDialog.showImageEditUndo(Integer.MIN_VALUE, false);
                this.connectDialog.show();
                return true;
            }
        }
        else if (this.appController.isApplied() || this.hasActiveSelection()) {
            this.connectDialog.showImageEditUndo(Integer.MIN_VALUE, false);
            this.connectDialog.show();
            return true;
        }
        return false;
    }


    private void drawImageView(final Canvas canvas, final int imageResource, final int width, final int height, final int[] array) {
        final ImageView imageView = new ImageView(this.getApplicationContext());
        imageView.setImageDrawable(InstaxUtil.getDrawableCompat(this.getResources(), imageResource));
        imageView.setDrawingCacheEnabled(true);
        // Laying the throwaway view out at width x height sets the size of its drawing cache,
        // which is then drawn 1:1 at array's offset.
        imageView.layout(0, 0, width, height);
        imageView.buildDrawingCache();
        // The drawing cache is drawn before it is disabled and destroyed, because destroying it
        // releases that bitmap.
        canvas.drawBitmap(imageView.getDrawingCache(), (float)array[0], (float)array[1], (Paint)null);
        imageView.setDrawingCacheEnabled(false);
        imageView.destroyDrawingCache();
        InstaxUtil.recycleView(imageView);
    }


    private void drawTextOverlay(final Canvas canvas, final FrameLayout frameLayout, final int id, final int maxLines, final int color, final int width, final int height, final int[] array, final float n) {
        final FontFitWithWidthTextView fontFitTextView = new FontFitWithWidthTextView(this.getApplicationContext());
        fontFitTextView.setTypeface(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getTypeface());
        fontFitTextView.setText((CharSequence)((FontFitWithWidthTextView)frameLayout.findViewById(id)).getText().toString());
        fontFitTextView.setDispStrings(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getDispStrings());
        fontFitTextView.setMaxLines(maxLines);
        fontFitTextView.setTextColor(InstaxUtil.getColorCompat(this.getResources(), color));
        fontFitTextView.setIncludeFontPadding(false);
        fontFitTextView.setPadding(4, 4, 4, 4);
        // The scale is the smaller of the height and width ratios, so the copied text fits both
        // limits. Example: an on-screen view of 200x50 and a target of 400x150 give ratios 2 and
        // 3, so the scale is 2. The text size doubles and the layout becomes 400 by 100+24. The
        // on-screen view must already be laid out, because a zero width or height makes its ratio
        // infinite.
        final float min = Math.min((float)height / ((FontFitWithWidthTextView)frameLayout.findViewById(id)).getHeight(), (float)width / ((FontFitWithWidthTextView)frameLayout.findViewById(id)).getWidth());
        fontFitTextView.setFixdTextSize(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getTextSize() * min);
        fontFitTextView.setDrawingCacheEnabled(true);
        fontFitTextView.layout(0, 0, (int)Math.floor(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getWidth() * min), (int)Math.floor(((FontFitWithWidthTextView)frameLayout.findViewById(id)).getHeight() * min + 24.0f));
        fontFitTextView.buildDrawingCache();
        canvas.drawBitmap(fontFitTextView.getDrawingCache(), (float)array[0], (float)array[1], (Paint)null);
        fontFitTextView.setDrawingCacheEnabled(false);
        fontFitTextView.destroyDrawingCache();
    }


    private boolean isPairTemplate() {
        // An empty template list never counts as a pair, and this check also keeps the get below
        // in range.
        if (this.templateItems.size() == 0) {
            return false;
        }
        final Component.TemplateSettings.TemplateType currentTemplateType = ((Component.TemplateSettings.Template)this.templateItems.get(this.currentTemplateIndex)).type;
        // With more than one overlay child and a templateView present, the answer depends only on
        // the template view's group being LIMITED. The type bits of the current item are then
        // ignored.
        if (this.overlayLayout.getChildCount() > 1) {
            if (this.templateView != null) {
                return this.templateView.getTemplateGroup() == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED;
            }
        }
        return (currentTemplateType.getValue() & ~0xffff) == Component.TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue();
    }


    private void drawFooterIcon(final Canvas canvas, final int n, final int imageResource) {
        Math.floor(25.0);
        final int b2 = (int)Math.floor(25.0);
        // Scale from the on-screen template width to the 800px print width.
        final float n6 = 800.0f / (this.templateView.getWidth() - this.paddingX);
        final View imageView = (ImageView)this.templateView.getFooter().findViewById(n);
        final ImageView imageView2 = new ImageView(this);
        imageView2.setImageDrawable(InstaxUtil.getDrawableCompat(this.getResources(), imageResource));
        final int[] array = new int[2];
        this.templateView.getLocationInWindow(array);
        final int[] array2 = new int[2];
        imageView.getLocationInWindow(array2);
        // Offsets are taken relative to templateView's window position and then scaled. Example: a
        // scale of 2.0 and an icon at (30, 500) relative to it give x 60 and y 1000-12=988,
        // because b2/2 is integer division of 25.
        final int n7 = (int)((array2[0] - array[0]) * n6);
        final int n8 = (int)((array2[1] - array[1]) * n6) - b2 / 2;
        final int n9 = (int)(imageView.getWidth() * n6);
        final int n10 = (int)(imageView.getHeight() * n6);
        imageView2.setDrawingCacheEnabled(true);
        // Both specs are UNSPECIFIED with size 0. The layout call that follows fixes the size at
        // the scaled icon dimensions anyway.
        imageView2.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        imageView2.layout(0, 0, n9, n10);
        imageView2.buildDrawingCache();
        final Bitmap drawingCache = imageView2.getDrawingCache();
        if (drawingCache != null) {
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            canvas.drawBitmap(drawingCache, (float)n7, (float)n8, paint);
        }
        else {
            // When no drawing cache was produced, the view draws straight onto the canvas at the
            // canvas's current origin, not at the computed offset.
            imageView2.draw(canvas);
        }
        imageView2.setDrawingCacheEnabled(false);
        imageView2.destroyDrawingCache();
        InstaxUtil.recycleView(imageView2);
    }


    private void resetToPreviewMode() {
        Analytics.sendScreenView(this.getApplicationContext(), "ImagePreview");
        if (this.editPanel.getVisibility() == View.VISIBLE) {
            this.editPanel.setVisibility(View.INVISIBLE);
        }
        if (this.adjustPanel.getVisibility() == View.VISIBLE) {
            this.adjustPanel.setVisibility(View.INVISIBLE);
        }
        final View viewById = this.findViewById(ViewIds.thumbnailPanel);
        if (viewById.getVisibility() == View.VISIBLE) {
            viewById.setVisibility(View.INVISIBLE);
            this.thumbnailScroll.setVisibility(View.INVISIBLE);
        }
        this.bottomBar.setVisibility(View.VISIBLE);
        // The status text and the completion hint follow the visibility of the print and next
        // buttons.
        if (this.printButton.getVisibility() == View.VISIBLE) {
            this.statusText.setVisibility(View.VISIBLE);
        }
        else {
            this.statusText.setVisibility(View.INVISIBLE);
        }
        if (this.nextButton.getVisibility() == View.VISIBLE) {
            this.completeHintTextView.setVisibility(View.VISIBLE);
        }
        else {
            this.completeHintTextView.setVisibility(View.INVISIBLE);
        }
        this.findViewById(ViewIds.previewToolbar).setVisibility(View.VISIBLE);
        // The edit button is only ever shown here, never hidden, so in RTT and REPRINT modes it
        // keeps whatever visibility it already had.
        if (this.printMode != InstaxUtil.ScreenId.RTT.value && this.printMode != InstaxUtil.ScreenId.REPRINT.value) {
            this.findViewById(ViewIds.editButton).setVisibility(View.VISIBLE);
        }
        this.titleText2.setDispStrings(new String[] { this.appNameKey, null });
        this.titleText2.fitTextToWidth();
        if (InstaxUtil.isSnsScreen(this.printMode)) {
            WifiControl.enableWifi(this.getApplicationContext());
        }
        final int value = InstaxUtil.ScreenId.RTT.value;
        this.scalableView.setTouchable(false);
        if (this.templateView != null) {
            this.templateView.setViewMode(Component.PickerSettings.ViewMode.PREVIEW);
        }
        if (this.getSelectedTemplateView() != null) {
            this.getSelectedTemplateView().setOverlayVisibility(View.INVISIBLE);
            this.getSelectedTemplateView().setOverlayVisibility(View.INVISIBLE);
        }
        if (this.findFilmView() != null) {
            this.findFilmView().refreshSelection(View.INVISIBLE);
        }
        // The mode switches to preview only after the guides and handles have been hidden.
        this.appController.setMode(EditState.EditorMode.PREVIEW_MODE);
        // With a pager present, the pager replaces the film view and the container layout as the
        // visible preview.
        if (this.viewPager != null) {
            final View filmView = this.findFilmView();
            if (filmView != null) {
                filmView.setVisibility(View.INVISIBLE);
            }
            this.containerLayout.setVisibility(View.INVISIBLE);
            this.viewPager.setVisibility(View.VISIBLE);
        }
    }


    private void updateConnectionStatus() {
        if (this.connectStatus) {
            InstaxUtil.logDebug(logTag, "接続状況表示領域 : 接続状態に更新");
            final String string = String.format(this.getString(StringRes.printCountFormat), this.printerInfo.sent);
            this.titleView.setText(string);
            this.titleView.setVisibility(View.VISIBLE);
            this.titleText.setVisibility(View.INVISIBLE);
            this.subtitleText.setVisibility(View.VISIBLE);
            this.backgroundLayout.setBackgroundColor(this.getResources().getColor(ColorRes.connectedBackground));
            this.leftImage.setVisibility(View.VISIBLE);
            this.previewImage.setVisibility(View.VISIBLE);
            final int maxValue = this.printerInfo.maxValue;
            // Codes 257 to 259 are 256 plus codes 1 to 3: they pick the same image levels (3, 2,
            // 1) and also show the charging icon. Codes 256 and 260 share level 4 with code 0, and
            // any code not listed also falls to level 4 with the icon hidden.
            if (0 == maxValue || 256 == maxValue || 260 == maxValue) {
                this.previewImage.setImageLevel(4);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (1 == maxValue) {
                this.previewImage.setImageLevel(3);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (2 == maxValue) {
                this.previewImage.setImageLevel(2);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (3 == maxValue) {
                this.previewImage.setImageLevel(1);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else if (257 == maxValue) {
                this.previewImage.setImageLevel(3);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (258 == maxValue) {
                this.previewImage.setImageLevel(2);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (259 == maxValue) {
                this.previewImage.setImageLevel(1);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.VISIBLE);
            }
            else if (4 == maxValue) {
                this.previewImage.setImageLevel(0);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            else {
                this.previewImage.setImageLevel(4);
                this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            }
            // The thresholds are not a closed range. With colorArray {2, 5}, sent 0 to 2 gives
            // level 3, only sent 5 gives level 2, and sent 3, 4 or 6 gives level 1.
            if (this.printerInfo.sent <= this.colorArray[0]) {
                this.rightImage.setImageLevel(3);
            }
            else if (this.printerInfo.sent == this.colorArray[1]) {
                this.rightImage.setImageLevel(2);
            }
            else {
                this.rightImage.setImageLevel(1);
            }
            // Once printing has finished, a count of zero switches the panel back to the
            // disconnected look even though connectStatus is still true. Any other count reapplies
            // the connected look.
            if (InstaxControl.getInstance().isPrintFinished()) {
                if (this.printerInfo.sent == 0) {
                    this.rightImage.setImageLevel(0);
                    this.titleView.setVisibility(View.INVISIBLE);
                    this.previewImage.setVisibility(View.INVISIBLE);
                    this.leftImage.setVisibility(View.INVISIBLE);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.subtitleText.setVisibility(View.INVISIBLE);
                    this.backgroundLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableRes.disconnectedBackground));
                }
                else {
                    final String string2 = String.format(this.getString(StringRes.printCountFormat), this.printerInfo.sent);
                    this.titleView.setText(string2);
                    this.titleView.setVisibility(View.VISIBLE);
                    this.titleText.setVisibility(View.INVISIBLE);
                    this.subtitleText.setVisibility(View.VISIBLE);
                    this.backgroundLayout.setBackgroundColor(this.getResources().getColor(ColorRes.connectedBackground));
                }
            }
        }
        else {
            InstaxUtil.logDebug(logTag, "接続状況表示領域 : 未接続状態に更新");
            // The disconnected state resets both image levels to 0 and leaves only titleText
            // visible in the status area.
            this.rightImage.setImageLevel(0);
            this.previewImage.setImageLevel(0);
            this.previewImage.setVisibility(View.INVISIBLE);
            this.titleText.setVisibility(View.VISIBLE);
            this.subtitleText.setVisibility(View.INVISIBLE);
            this.titleView.setVisibility(View.INVISIBLE);
            this.leftImage.setVisibility(View.INVISIBLE);
            this.findViewById(ViewIds.chargingIcon).setVisibility(View.INVISIBLE);
            this.backgroundLayout.setBackgroundDrawable(this.getResources().getDrawable(DrawableRes.disconnectedBackground));
        }
    }


    //メインレイアウト初期化
    private void initViews(float density) {
        mainLayout = (RelativeLayout) findViewById(ResourceIds.mainLayout);

        rightImage = (ImageView) findViewById(ResourceIds.rightImage);

        titleView = (TextView)findViewById(ResourceIds.titleView);
        leftImage = (ImageView) findViewById(ResourceIds.leftImage);
        previewImage = (ImageView) findViewById(ResourceIds.previewImage);

        titleText  = (FontFitWithWidthTextView) findViewById(ResourceIds.titleText);   //ヘッダタイトル
        titleText.captureTextSize();
        titleText.setDispStrings(new String[]{this.getResources().getString(StringResources.previewTitle), null});
        subtitleText  = (FontFitWithWidthTextView) findViewById(ResourceIds.subtitleText);
        menuButton = (ImageButton) findViewById(ResourceIds.menuButton);

        editPanel = (LayoutEditPanel) findViewById(ResourceIds.editPanel);

        filmFrame = (RelativeLayout) findViewById(ResourceIds.filmFrame);
        frameLayout = (RelativeLayout)findViewById(ResourceIds.frameLayout);

        containerLayout = (RelativeLayout)findViewById(ResourceIds.containerLayout);
        footerLayout = (LinearLayout)findViewById(ResourceIds.footerLayout);

        previewLayout = (RelativeLayout)findViewById(ResourceIds.previewLayout);
        previewLayout.setContentDescription("OuterFrame");
        shareButton = (ImageButton)findViewById(ResourceIds.shareButton);
        backButton2 = (ImageButton)findViewById(ResourceIds.backButton2);

        titleText2 = (FontFitWithWidthTextView)findViewById(ResourceIds.titleText2);
        adjustPanel = (LinearLayout)findViewById(ResourceIds.adjustPanel);

        firstOptionButton = (ImageButton) findViewById(ResourceIds.firstOptionButton);
        leftArrowButton = (ImageButton) findViewById(ResourceIds.leftArrowButton);
        rightArrowButton = (ImageButton) findViewById(ResourceIds.rightArrowButton);

        backButton = (ImageButton) findViewById(ResourceIds.backButton);
        closeButton = (ImageButton) findViewById(ResourceIds.closeButton);

        bottomBar = (RelativeLayout) findViewById(ResourceIds.bottomBar);
        statusText = (TextView)findViewById(ResourceIds.statusText);
        completeHintTextView = (TextView)findViewById(ResourceIds.completeHintText);
        printButton = (Button)findViewById(ResourceIds.printButton);

        nextButton = (Button)findViewById(ResourceIds.nextButton);

        overlayView = findViewById(ResourceIds.overlayView);
        editButton = (ImageButton) findViewById(ViewIds.editButton);
        resetButton = (ImageButton) findViewById(ResourceIds.resetButton);
        deleteButton = (ImageButton) findViewById(ViewIds.deleteButton);
        templateEditButton = (ImageButton) findViewById(ResourceIds.templateEditButton);
        secondOptionButton = (ImageButton) findViewById(ResourceIds.secondOptionButton);
        thirdOptionButton = (ImageButton) findViewById(ResourceIds.thirdOptionButton);
        connectPrintButton = (Button) findViewById(ResourceIds.connectPrintButton);
        limitedCancelText = (TextView) findViewById(ResourceIds.limitedCancelText);
        templateTabButton = (ImageButton) findViewById(ViewIds.firstTabButton);
        splitTabButton = (ImageButton) findViewById(ViewIds.secondTabButton);
        pairTabButton = (ImageButton) findViewById(ViewIds.thirdTabButton);
        groupTitleLayout = (RelativeLayout) findViewById(ResourceIds.groupTitleLayout);
        groupTitleText = (FontFitWithWidthTextView) findViewById(ResourceIds.groupTitleText);
        printCountText = (TextView) findViewById(ViewIds.printCountText);
        stopPrintText = (TextView) findViewById(ResourceIds.stopPrintText);
        printProgress = (CustomProgress) findViewById(ResourceIds.printProgress);
        sendingLayout = (LinearLayout) findViewById(ResourceIds.sendingLayout);
        printingLayout = (LinearLayout) findViewById(ResourceIds.printingLayout);
        statusLayout = (RelativeLayout) findViewById(ResourceIds.statusLayout);
        guideLayout = (RelativeLayout) findViewById(ResourceIds.guideLayout);
        infoLayout = (RelativeLayout) findViewById(ResourceIds.infoLayout);
        actionLayout = (RelativeLayout) findViewById(ResourceIds.actionLayout);
        templateContainer = (RelativeLayout) findViewById(ViewIds.templateContainer);
        extraKey = getString(StringResources.screenModeKey);
        imageUrl = getString(StringResources.editTitle);
        displayText = getString(StringResources.editTitle);
        backgroundLayout = (RelativeLayout) findViewById(ResourceIds.backgroundLayout);
        messageText = (TextView) findViewById(ResourceIdsE.messageText);
        statusTitleText = (FontFitWithWidthTextView) findViewById(ResourceIds.statusTitleText);
        errorTitleText = (FontFitWithWidthTextView) findViewById(ResourceIds.errorTitleText);
        sendingImage = (ImageView) findViewById(ResourceIds.sendingImage);

        layoutHeaderButton(density);
        initLogoView();
        setupReprintButton(density);
        resizePreview(density);

        adjustPreviewScale(density);

        editPanel.initialize(this.handler, this, rangeStart, screenWidth, this.printMode, appController);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        scalableView = (ScalableView)inflater.inflate( LayoutResources.scalableView, null );

        scalableView.setEditPanel(editPanel);

        scalableView.setTag(Integer.valueOf(0));

        //オーバーレイ表示用に元画像よりパディング分位置ずらして大きくとる
        contentParams = new LinearLayout.LayoutParams(screenWidth, m_ScreenHeight);
        // Negative margins pull the content up and left by the padding, so it lines up with
        // scalableLayout, which is pushed down and right by the same padding at 248. The cast
        // binds before the negation: paddingX 12.7 gives a margin of -12.
        contentParams.setMargins((int)paddingX * -1, (int)paddingY * -1, 0, 0);

        // The content starts hidden while centerImage runs the loading animation in the middle of
        // the frame.
        scalableView.setVisibility(View.INVISIBLE);

        overlayLayout = new FrameLayout(this);
        // The overlay is the bitmap plus padding on every side. For a 600×800 bitmap with 20/30
        // padding, this gives floor(640)×floor(860). The matching negative margins center it over
        // the bitmap area.
        LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams((int) Math.floor(this.bitmapWidth + 2 * paddingX), (int) Math.floor(this.bitmapHeight + 2 * paddingY));
        overlayParams.setMargins((int)paddingX * -1, (int)paddingY * -1, 0, 0);
        overlayLayout.setLayoutParams(overlayParams);
        // No params are given here, so FrameLayout's default MATCH_PARENT params make scalableView
        // fill the overlay. The root params were dropped by inflating with a null parent.
        overlayLayout.addView(scalableView);

        LinearLayout scalableLayout = new LinearLayout(this.getApplicationContext());
        RelativeLayout.LayoutParams scalableParams = new RelativeLayout.LayoutParams(this.bitmapWidth, this.bitmapHeight);
        scalableParams.setMargins((int)paddingX, (int)paddingY, 0, 0);

        // This clips to the bitmap-sized box, so the overlay's padding band is cut off and only
        // the bitmap area shows inside filmFrame.
        scalableLayout.setClipChildren(true);
        scalableLayout.addView(this.overlayLayout);
        scalableLayout.setLayoutParams(scalableParams);
        filmFrame.addView(scalableLayout);

        centerImage = new ImageView(this.getApplicationContext());

        RelativeLayout.LayoutParams loadParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerImage.setLayoutParams(loadParams);
        centerImage.setScaleType(ImageView.ScaleType.CENTER);
        InstaxUtil.startProgressAnimation(centerImage);

        filmFrame.addView(centerImage);
        centerImage.setVisibility(View.VISIBLE);

        titleText2.captureTextSize();
        titleText2.setDispStrings(new String[]{appNameKey, null});

        // On tablets the share icon is drawn unscaled; elsewhere it is shrunk to fit.
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            shareButton.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            shareButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        FontFitWithWidthTextView adjustText = (FontFitWithWidthTextView)findViewById(ResourceIds.adjustText);
        adjustText.captureTextSize();
        adjustText.setDispStrings(new String[]{this.getResources().getString(StringResources.adjustLabel), null});

        FontFitWithWidthTextView userAdjustText = (FontFitWithWidthTextView)findViewById(ResourceIds.userAdjustText);
        userAdjustText.captureTextSize();
        userAdjustText.setDispStrings(new String[]{this.getResources().getString(StringResources.userAdjustLabel), null});


        // bottomBar, adjustPanel and cancelLabel all get 11.5% of rangeStart and align to the
        // parent bottom, so they share one strip. rangeStart 1920 gives 220 px.
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.115 * rangeStart));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomParams);

        RelativeLayout.LayoutParams adjustParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(rangeStart * 0.115));
        adjustParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // With splitting disabled, every pointer goes to the child touched first, so two adjust
        // buttons cannot be pressed at once.
        adjustPanel.setMotionEventSplittingEnabled(false);
        adjustPanel.setLayoutParams(adjustParams);

        buttonLayout = (RelativeLayout)findViewById(ResourceIds.buttonLayout);
        bottomLayout = (LinearLayout)findViewById(ResourceIds.bottomLayout);
        bannerImage = (ImageView)findViewById(ResourceIds.bannerImage);

        buttonRow = (LinearLayout)findViewById(ResourceIds.buttonRow);
        progress = (CustomProgress)findViewById(ResourceIds.progress);

        counterText = (TextView)findViewById(ResourceIds.counterText);
        cancelLabel = (Button) findViewById(ResourceIds.cancelLabel);

        //Cancel button Layout
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(rangeStart * 0.115));
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cancelLabel.setLayoutParams(cancelParams);

        // Scale is the smaller of two fits, each for a frame 1.25 times the frame size. Example:
        // editId 1000, frameWidth 400 gives 2.0; screenWidth 1080, cellSize 80, frameHeight 500
        // gives 1.6. The result is 1.6.
        float scale = Math.min(this.m_ScreenHeight/ (1.25f * this.frameWidth), (float) (this.screenWidth - this.cellSize)/ (1.25f * this.frameHeight));
        // The button row is 1.15 times the scaled frame height. With the numbers above, floor(500
        // × 1.15 × 1.6) = 920 px.
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams((int)Math.floor( this.frameHeight * 1.15f * scale), RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ABOVE, ResourceIds.cancelLabel);
        btnLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        btnLayoutParams.setMargins(0, (int)(8 * density),0,0);
        buttonRow.setLayoutParams(btnLayoutParams);

        setupHelpPanel(density);

        if(this.imageCount == 1){
            int cameraValue = InstaxUtil.ScreenId.CAMERA.value;
        }

        // hideControls の場合は編集ボタンを表示しない。
        if (this.hideControls) {
        	// INVISIBLE keeps the areas' space, so the surrounding layout does not shift.
        	this.findViewById(ResourceIds.editButtonArea).setVisibility(View.INVISIBLE);
        	this.findViewById(ResourceIds.templateButtonArea).setVisibility(View.INVISIBLE);
        }
        else {
        	// The edit area is shown for every mode but REPRINT. The template area is shown only
        	// when the mode is neither REPRINT nor RTT. Areas not set here keep their layout
        	// visibility.
        	if(printMode != InstaxUtil.ScreenId.REPRINT.value){
				this.findViewById(ResourceIds.editButtonArea).setVisibility(View.VISIBLE);
				if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != InstaxUtil.ScreenId.REPRINT.value) {
					this.findViewById(ResourceIds.templateButtonArea).setVisibility(View.VISIBLE);
				}
			}
        }
    }


    /**
     * テンプレートの文字項目を、拡大率に合わせてキャンバス上に描画する
     * @param canvas 描画先のキャンバス
     * @param item 描画領域・文字色・種別を持つテンプレートの文字項目
     * @param source 描画する文字と書式を持つTextView
     * @param scale 描画領域の拡大率
     */
    private void drawTemplateText(Canvas canvas, TemplateSettings.TemplateEditItem item, FontFitTextView source, float scale) {
        Rect area = item.bounds;
        // Template coordinates are scaled and truncated. left 101 at scale 2.5 gives 252.
        Rect rect = new Rect((int) (area.left * scale), (int) (area.top * scale), (int) (area.right * scale),
                (int) (area.bottom * scale));
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        textView.setTypeface(source.getTypeface());
        textView.setText(source.getText().toString());
        textView.setMaxLines(1);
        textView.setLines(1);
        textView.setTextColor(source.getCurrentTextColor());
        textView.setIncludeFontPadding(false);
        if (item.editType.equals(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR)) {
            textView.enableWidthFit();
        }
        // The smaller ratio keeps the source's aspect while fitting both the height and the width
        // of the scaled rect. The source must already be laid out: a zero width or height makes
        // the float division infinite.
        float scaleRatio = Math.min((float) (rect.bottom - rect.top) / source.getHeight(),
                (float) (rect.right - rect.left) / source.getWidth());
        // The size comes from the source's print text size, not its on-screen size, times the fit
        // ratio.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getPrintTextSize() * scaleRatio);
        textView.setGravity(source.getGravity());
        textView.setDrawingCacheEnabled(true);
        // The new view is never attached, so it is laid out by hand to give the drawing cache a
        // size. That size is the source box scaled, which can be smaller than rect in one
        // dimension; the source's gravity places the text inside it.
        textView.layout(0, 0, (int) Math.floor(source.getWidth() * scaleRatio), (int) Math.floor(source.getHeight() * scaleRatio));
        textView.buildDrawingCache();
        canvas.drawBitmap(textView.getDrawingCache(), rect.left, rect.top, null);
        // The cache bitmap is released right after drawing so each call does not keep one alive.
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }


    /**
     * テンプレートグループ選択帯を設定する
     */
    private void setupHelpPanel(float density){
        //プレビュー画像下部
        LinearLayout previewBay = (LinearLayout)findViewById(ResourceIds.previewBay);
        // The bay is 18.7% of rangeStart tall and sits directly above the adjust row.
        RelativeLayout.LayoutParams bayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(0.187 * rangeStart));
        bayParams.addRule(RelativeLayout.ABOVE, ResourceIds.adjustPanel);
        previewBay.setLayoutParams(bayParams);

        filmLayout = (RelativeLayout) findViewById(ResourceIds.filmLayout);
        // -1 is MATCH_PARENT; the width is 26% of screenWidth.
        LinearLayout.LayoutParams stripeParams = new LinearLayout.LayoutParams((int)(screenWidth * 0.26), -1);

        filmLayout.setLayoutParams(stripeParams);

        //フィルムのアイテム幅を割り出す
        int itemWidth = (int)Math.floor(this.getResources().getDisplayMetrics().widthPixels / 4.8);

        LinearLayout filmItem = (LinearLayout)filmLayout.findViewById(ResourceIds.filmItem);

        RelativeLayout.LayoutParams filmItemParams = new RelativeLayout.LayoutParams((int)(screenWidth * 0.26), -1);
        filmItemParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        filmItem.setLayoutParams(filmItemParams);

        FontFitWithWidthTextView filmTitle = new FontFitWithWidthTextView(getApplicationContext());
        filmTitle.setDispStrings(new String[]{this.getResources().getString(StringResources.filmTitle), null});
        filmTitle.setTextAppearance(this.getApplicationContext(), StyleResources.filmTextStyle);
        filmTitle.setMaxLines(1);
        filmTitle.setIncludeFontPadding(false);
        filmTitle.setGravity(Gravity.CENTER_VERTICAL);
        filmTitle.captureTextSize();
        filmTitle.setTextColor(this.getResources().getColor(ColorResources.filmTextColor));

        // The label is 20 dp narrower than a film item and 20 dp tall. At density 3 and itemWidth
        // 225, that is 165×60.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                itemWidth - (int)Math.floor( 20 * density) ,
                (int)Math.floor(20 * density)
        );

        filmItem.addView(filmTitle, labelParams);

        captionView = new FontFitWithWidthTextView(getApplicationContext());
        captionView.setGravity(Gravity.CENTER_HORIZONTAL);
        captionView.setMaxLines(1);
        captionView.setDispStrings(new String[]{this.getResources().getString(StringResources.filmCaption), null});
        captionView.setTextAppearance(this.getApplicationContext(), StyleResources.filmTextStyle);
        captionView.captureTextSize();
        captionView.setTextColor(this.getResources().getColor(ColorResources.filmTextColor));

        RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(itemWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionParams.addRule(RelativeLayout.ALIGN_BOTTOM);
        captionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Left and top margins are raw pixels; the bottom margin is 4 dp.
        captionParams.setMargins(4, 4, 0, (int)Math.floor( 4 * density));

        filmLayout.addView(captionView, captionParams);

        groupImage = new ImageView(getApplicationContext());
        groupImage.setImageResource(DrawableResources.templateGroupIcon);
        groupImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        groupImage.setLayoutParams(stripeParams);
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            // Tablets pad the icon 13 px at the bottom; phones pad the top by 6% of screenWidth.
            groupImage.setPadding(0,0,0,13);
        } else {
            groupImage.setPadding(0, (int)(screenWidth * 0.06),0,0);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are read into options; no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), DrawableResources.templateGroupIcon, options);

        RelativeLayout.LayoutParams groupParams;
        if (InstaxUtil.isLargeScreen(this.getResources())) {
            //グループイメージ画像の幅
            groupParams = new RelativeLayout.LayoutParams( (int)Math.floor(options.outWidth * density * 1.5), RelativeLayout.LayoutParams.MATCH_PARENT);
            groupParams.setMargins(0, (int)Math.floor((int)Math.floor( 16 * density)), 0, 0);
        }
        else {
            //グループイメージ画像の幅
            groupParams = new RelativeLayout.LayoutParams( (int)(screenWidth * 0.18), (int)( rangeStart * 0.14));
        }
        groupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        filmLayout.addView(groupImage, groupParams);

        thumbnailScroll = (HorizontalScrollView) findViewById(ResourceIds.thumbnailScroll);
        // This is a minimum only; content can make the scroll taller than 17% of rangeStart.
        thumbnailScroll.setMinimumHeight((int)(rangeStart * 0.17));


        //キャンセルボタン
        cancelButton = (Button) findViewById(ResourceIds.cancelButton);
        // The cancel button is one film item wide.
        RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        cancelButton.setLayoutParams(cancelButtonParams);

        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener acts only on ACTION_UP, whatever the finger's position then.
                // Returning true for every event consumes the whole gesture.
                if(event.getAction() == MotionEvent.ACTION_UP){                 //キャンセルボタン動作時の処理
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(400);
							anim.setAnimationListener(new LayoutAnimationListener(PreviewActivity.this.groupTitleLayout));
					PreviewActivity.this.groupTitleLayout.startAnimation(anim);

                    AlphaAnimation anim3 = new AlphaAnimation(1.0f, 0.0f);
                    anim3.setDuration(400);
							anim3.setAnimationListener(new LayoutAnimationListener(PreviewActivity.this.thumbnailScroll));

                    PreviewActivity.this.thumbnailScroll.startAnimation(anim);

                    AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
                    anim2.setDuration(400);
					// commit() writes synchronously, so the NONE group is stored before the 400 ms
					// fade ends.
					SharedPreferences.Editor editor = PreviewActivity.this.preferences.edit();
					editor.putInt( PreviewActivity.this.lastDeviceName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue() );
                    editor.commit();
                }
                return true;
            }
        });
    }


    /**
     * FrameLayout内のテキストをキャンバス上に描画する
     * @param canvas 描画先のキャンバス
     * @param text    テキストViewを含むFrameLayout
     * @param textId 描画するテキストViewのID
     * @param maxLines 最大行
     * @param textColor 文字色のリソース
     * @param destWidth 描画幅
     * @param destHeight 描画高さ
     * @param margin 描画位置（左、上）
     * @param adjust 固定文字サイズ（1.0のときは拡大率から算出）
     */
    private void drawTextLayer(
            Canvas canvas,
            FrameLayout text,
            int textId,
            int maxLines,
            int textColor,
            int destWidth,
            int destHeight,
            int[] margin,
            float adjust )
    {
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        textView.setTypeface(((FontFitTextView)text.findViewById(textId)).getTypeface());

        textView.setText(((FontFitTextView)text.findViewById(textId)).getText().toString());
        textView.setMaxLines(maxLines);
        textView.setTextColor(InstaxUtil.getColorCompat(this.getResources(), textColor));
        textView.setIncludeFontPadding(false);
        textView.setPadding(4,4,4,4);
        float scaleRatio = Math.min(
                (float)destHeight/((FontFitTextView)text.findViewById(textId)).getHeight(),
                (float)destWidth/((FontFitTextView)text.findViewById(textId)).getWidth()
        );

        // 1.0 is the marker for "derive the size from the fit ratio". It is an exact float
        // compare, so any other value, even 1.0001, is used as a fixed size.
        if (adjust != 1.0f) {
            textView.setFixdTextSize(adjust);
        } else {
            textView.setFixdTextSize(((FontFitTextView)text.findViewById(textId)).getTextSize() * scaleRatio);
        }
        textView.setDrawingCacheEnabled(true);

        final int padding = 24;
        // The width is the full destWidth, but the height is the scaled source height plus 24 px.
        // A 40 px source at ratio 2 gives 80 + 24 = 104.
        textView.layout(0, 0, destWidth, (int)Math.floor(((FontFitTextView)text.findViewById(textId)).getHeight()*scaleRatio+padding));

        textView.buildDrawingCache();

        // margin must hold at least two entries: left, then top.
        canvas.drawBitmap(textView.getDrawingCache(), margin[0], margin[1], null);
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }


    /**
     * マスクイメージの表示状態を切り替える
     * @param visibility
     */
    private void setMaskVisibility(int visibility) {
        // This does nothing while no mask exists, and it skips the call when the state already
        // matches.
        if (maskImage != null && maskImage.getVisibility() != visibility) {
            maskImage.setVisibility(visibility);
        }
    }


    /**
     * アテンションマスクの表示状態を切り替える
     * @param visibility
     */
    private void setAttentionVisibility(int visibility) {
        // This does nothing while no attention mask exists, and it skips the call when the state
        // already matches.
        if (attentionMaskImage != null && attentionMaskImage.getVisibility() != visibility) {
            attentionMaskImage.setVisibility(visibility);
        }
    }


    private void setupPager() {
        // The pager is built only outside CAMERA and RTT, and only once, while pagerAdapter is
        // still null.
        if (printMode != InstaxUtil.ScreenId.CAMERA.value && printMode != InstaxUtil.ScreenId.RTT.value) {
            if (pagerAdapter == null) {

                pagerAdapter = new PreviewPagerAdapter(getApplicationContext(), aspectRatio, editorModel, previewLayout, footerLayout, this.overlayLayout, frameHeight, frameWidth, this.paddingX, this.paddingY, handler);
                viewPager = findViewById(ViewIds.preview_pager);
                viewPager.setAdapter(pagerAdapter);

                RelativeLayout.LayoutParams viewPagerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        previewLayout.getLayoutParams().height);
                viewPager.setLayoutParams(viewPagerLP);

                // Each side gets an eighth of the width not used by the preview. For example,
                // (1080 - 800) * 0.125 gives 35 px.
                int spacingWidth = (int) Math.floor((getResources().getDisplayMetrics().widthPixels - previewLayout.getWidth()) * 0.125);

                if(InstaxUtil.isLargeScreen(getResources()) ) {
                    spacingWidth = (int)Math.floor((getResources().getDisplayMetrics().widthPixels - previewLayout.getWidth()) * 0.125);
                }

                viewPager.setPadding(spacingWidth, 0, spacingWidth, 0);

                // The current item is set before the page listener is added, so this initial
                // selection does not reach the listener.
                viewPager.setCurrentItem(currentPhotoIndex);
                viewPager.setPageTransformer(true, new ScalePageTransformer(screenWidth));
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    int lastPosition;

                    @Override
                    public void onPageSelected(int arg0) {

                        InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageSelected [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                        InstaxUtil.logDebug(PreviewActivity.this.logTag, "");

                        if (autoSave) {
                            // While autoSave is true, a page selection is reverted to the index
                            // from getFilmType2, so the pager cannot move away. Dragging clears
                            // the flag unless the print state is applied.
                            PreviewActivity.this.viewPager.setCurrentItem(PreviewActivity.this.currentPhotoIndex);
                        } else {
                            PreviewActivity.this.currentPhotoIndex = arg0;
                        }

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrolled [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");

                        // Outside REPRINT, every scroll step calls applyShownState with false,
                        // which the idle checks may set back to true.
                        if (PreviewActivity.this.printMode != InstaxUtil.ScreenId.REPRINT.value) {
                            PreviewActivity.this.updateControlVisibility(false, 0);
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                        InstaxUtil.logDebug(PreviewActivity.this.logTag, "");

                        if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
                            autoSave = false;
                            InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged Dragging1 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                            // With the print state applied, autoSave is restored at once, so the
                            // page snaps back, and the dialog from getBunkatsuHelper is shown
                            // instead.
                            if (PreviewActivity.this.appController.isApplied()) {
                                autoSave = true;
                                PreviewActivity.this.connectDialog.showFallbackDialog();
                                PreviewActivity.this.connectDialog.show();
                            } else {
                                InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged Dragging2 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                                if (PreviewActivity.this.printerInfo.sent != 1) {
                                    InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged Dragging3 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                                    PreviewActivity.this.setEditButtonsEnabled(false);
                                }

                            }
                        }

                        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                            InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged idle1 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                            autoSave = true;

                            // lastPosition starts at 0, so the first idle at page 0 goes straight
                            // to the checks below. A changed position refreshes the state and
                            // returns early, skipping the minimum-scale and read-only checks.
                            if (lastPosition != PreviewActivity.this.currentPhotoIndex) {
                                InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged idle2 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                                PreviewActivity.this.sendHandlerMessage();
                                lastPosition = PreviewActivity.this.currentPhotoIndex;
                                return;
                            }

                            InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged idle3 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                            // The shown state is applied at most once, even if several films are
                            // below the minimum scale.
                            for (ScalableView sv : (ArrayList<ScalableView>) PreviewActivity.this.getEditableViews()) {
                                if (sv.isBelowMinScale()) {
                                    PreviewActivity.this.updateControlVisibility(true, 0);
                                    break;
                                }
                            }
                            // Read-only is turned on only when the printer state is not 1 and the
                            // current page is the selected one. The dragging branch turns it off
                            // under the same printer condition.
                            if (PreviewActivity.this.printerInfo.sent != 1 && PreviewActivity.this.currentPhotoIndex == PreviewActivity.this.viewPager.getCurrentItem()) {
                                InstaxUtil.logDebug(PreviewActivity.this.logTag, "スクロール onPageScrollStateChanged idle4 [" + PreviewActivity.this.currentPhotoIndex + "][" + PreviewActivity.this.viewPager.getCurrentItem() + "]");
                                PreviewActivity.this.setEditButtonsEnabled(true);
                            }
                        }
                    }
                });

                viewPager.setVisibility(View.VISIBLE);
                containerLayout.setVisibility(View.INVISIBLE);
            }
        }

    }


    private void drawFooterText2(final Canvas canvas, int footerResourceId) {

        int footerHeight = (int)Math.floor(25.0);

        // Scale from the on-screen template to the 800px print width
        float ratioini = 800f / (templateView.getWidth() - paddingX);

        FontFitTextView footerText = templateView.getFooter().findViewById(footerResourceId);

        int[] templateLocation = {0, 0};

        templateView.getLocationInWindow(templateLocation);

        int[] footerLocation = {0, 0};

        footerText.getLocationInWindow(footerLocation);

        // Window offsets from the template are mapped to print pixels. With a template 410 px wide
        // and paddingX 10, the ratio is 2.0, so a 30 px offset becomes 60.
        int footerLeft2 = (int)(ratioini * (footerLocation[0]- templateLocation[0]));

        int footerTop2 = (int)(ratioini * (footerLocation[1]-templateLocation[1]));


        // The footer is drawn 12 px above its scaled position, since 25 / 2 is integer division.
        int innerFooterTop = footerTop2 - footerHeight / 2;

        int footerWidth2 = (int)(footerText.getWidth() * ratioini);
        int footerHeight2 = (int)(footerText.getHeight() * ratioini);

        Typeface type = footerText.getTypeface();
        FontFitTextView innerFooterText = new FontFitTextView(this);
        innerFooterText.setTypeface(type);

        innerFooterText.setTextColor(Color.BLACK);
        innerFooterText.setIncludeFontPadding(true);

        innerFooterText.setGravity(footerText.getGravity());

        innerFooterText.setMaxWidth(footerWidth2);
        innerFooterText.setMaxHeight(footerHeight2);

        // The scaled text size gets one extra pixel.
        innerFooterText.setFixdTextSize(footerText.getTextSize() * ratioini + 1);

        innerFooterText.setMaxLines(footerText.getLines());
        innerFooterText.setText(footerText.getText());

        innerFooterText.setDrawingCacheEnabled(true);

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        innerFooterText.measure(measuredWidth, measuredHeight);
        // The view is measured unconstrained and then laid out into the fixed scaled box, so its
        // drawing cache has that size.
        innerFooterText.layout(0, 0, footerWidth2, footerHeight2);

        innerFooterText.buildDrawingCache();
        Bitmap innerFooterBitmap = innerFooterText.getDrawingCache();

        Paint paint = new Paint();

        // The drawing cache can be null. The fallback draws the view directly with draw() instead
        // of the cached bitmap.
        if(null != innerFooterBitmap){
            paint.setFilterBitmap(true);
            canvas.drawBitmap(innerFooterBitmap, footerLeft2, innerFooterTop, paint);
        }else{
            innerFooterText.draw(canvas);
        }

        // Disabling and destroying the cache releases the bitmap built for this draw.
        innerFooterText.setDrawingCacheEnabled(false);
        innerFooterText.destroyDrawingCache();

    }


    private void setFooterVisibility(int visibility)
    {
        // For the pair template, the normal footer background stays hidden and the film view's
        // printed mark takes the requested visibility. Otherwise the footer takes it and the mark
        // is hidden.
        if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue() &&
                findFilmView() != null)
        {
            findViewById(ViewIds.footer_bkg_normal).setVisibility(View.INVISIBLE);
            findFilmView().setPrintedMarkVisibility(visibility);
            return;
        }
        findViewById(ViewIds.footer_bkg_normal).setVisibility(visibility);
        if (findFilmView() != null) findFilmView().setPrintedMarkVisibility(View.INVISIBLE);
    }


    private void disableScalableTouch()
    {
        InstaxUtil.logDebug(logTag, "戻るボタン、scalableView 操作不可");
        scalableView.setTouchable(false);
        // autoPrint is cleared together with touch on the scalable view.
        autoPrint = false;
    }


    private void drawTemplateText(final Canvas canvas, FrameLayout template, int templateTextResourceId, int rows, int textColorResourceId, int xPosition, int yPosition, int[] basePosition, float maxFontSize) {

        FontFitTextView canvasTextView = new FontFitTextView(getApplicationContext());

        Typeface typeFace = ((FontFitTextView)template.findViewById(templateTextResourceId)).getTypeface();
        canvasTextView.setTypeface(typeFace);

        canvasTextView.setMaxLines(rows);
        canvasTextView.setTextColor(InstaxUtil.getColorCompat(getResources(), textColorResourceId));

        canvasTextView.setIncludeFontPadding(false);

        // The smaller of the height and width ratios keeps the text inside both bounds. For
        // example, a 200x60 target over a 100x40 view gives min(1.5, 2.0) = 1.5.
        float sizeRatio = Math.min((float) yPosition / ((FontFitTextView)template.findViewById(templateTextResourceId)).getHeight(), (float) xPosition / ((FontFitTextView)template.findViewById(templateTextResourceId)).getWidth());

        // A maxFontSize of exactly 1.0f means the size is derived from the template view and
        // sizeRatio.
        if (maxFontSize != 1.0f) {

            canvasTextView.setFixdTextSize(maxFontSize);

        }

        else

        {

            canvasTextView.setFixdTextSize(((FontFitTextView)template.findViewById(templateTextResourceId)).getTextSize() * sizeRatio);

        }
        String countStr;
        countStr = ((FontFitTextView)template.findViewById(templateTextResourceId)).getText().toString();

        int productName = (int) canvasTextView.getFixdTextSize();

        // The part after the first space is about a third smaller. For example, 30 gives 30 - 10 =
        // 20.
        int unitName = productName - Math.round(productName / 3);

        SpannableString sp = new SpannableString(countStr);

        // Text before the first space at full size, the rest smaller
        sp.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, Math.round(productName), null, null), 0,countStr.indexOf(" "), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, unitName, null, null), countStr.indexOf(" ") + 1, countStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        canvasTextView.setText(sp);

        canvasTextView.setDrawingCacheEnabled(true);

        // The layout height is the scaled view height plus 24 px. The view is laid out without a
        // measure pass.
        int positionH = (int)Math.floor(((FontFitTextView)template.findViewById(templateTextResourceId)).getHeight() * sizeRatio + 24.0f);

        canvasTextView.layout(0, 0, xPosition, positionH);

        canvasTextView.buildDrawingCache();

        Bitmap temaplateTexBitmap = canvasTextView.getDrawingCache();

        canvas.drawBitmap(temaplateTexBitmap, basePosition[0], basePosition[1], null);

        canvasTextView.setDrawingCacheEnabled(false);
        canvasTextView.destroyDrawingCache();

    }



    private void switchTemplateView() {
        // In adjust mode, the scalable view is moved out of the template container, the template
        // shows again, and the read-only overlay is dropped.
        if (EditState.EditorMode.EDIT_ADJUST_MODE == EditState.getMode()) {

            ScalableView view = findScalableView(templateContainer);
            templateContainer.removeAllViews();
            attachFilmView(view);
            if (templateView != null) {
                templateView.setVisibility(View.VISIBLE);
                templateView.setParentHandler(null);
                layoutTemplateOffsets(templateView.templateIndex);
                editOverlay = null;
            }
        } else {

            ScalableView scalableView = prepareTargetView();

            templateContainer.addView(scalableView);

            if (templateView != null) {
                templateView.setVisibility(View.INVISIBLE);
                templateView.setParentHandler(handler);

                int[] footerLocation = {0, 0};
                int[] scalableViewLocation = {0, 0};

                footerLayout.getLocationInWindow(footerLocation);
                this.scalableView.getLocationInWindow(scalableViewLocation);

                // Y is taken relative to the scalable view, while X stays a window coordinate.
                int footerY = footerLocation[1] - scalableViewLocation[1];

                int footerX = footerLocation[0];

                editOverlay = new PickerSettings(this);

                editOverlay.setOffset(0, 0);

                // OTHER and SEASONAL templates get a frame grown by the padding on every side. The
                // other groups use the bitmap size at the footer position.
                if (templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_OTHER && templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SEASONAL) {

                    editOverlay.setFrameRect(footerX, footerY, footerX + bitmapWidth, footerY + bitmapHeight, true);
                } else {
                    editOverlay.setFrameRect(footerX - (int) Math.floor(paddingX), (footerY - (int) (Math.floor(paddingY))), (footerX + bitmapWidth + (int) Math.floor(paddingX)), (footerY + bitmapHeight) + (int) (Math.floor(paddingY)), true);
                }
                editOverlay.setTemplateFilePath(templateView.getTemplateFilePath());
                editOverlay.setTemplateImgResourceID(templateView.getTemplateImgResourceID());
                editOverlay.setTemplateIndex(templateView.templateIndex);
                editOverlay.setViewMode(PickerSettings.ViewMode.READONLY);
                editOverlay.setTitleText(templateView.getTitleText());
                editOverlay.setCommentText(templateView.getCommentText());
                editOverlay.setCountText(templateView.getCountText());
                editOverlay.setLikeCntText(templateView.getLikeCntText());
                editOverlay.setTemplateColor(templateView.getTemplateType());
                editOverlay.setTemplateGroup(templateView.getTemplateGroup());

                // Handler(this) routes messages to this activity's handleMessage on the current
                // thread's looper.
                templateView.setHandler(new Handler(this));

                templateContainer.addView(editOverlay);
            }

        }


    }




    private Bitmap renderPrintBitmap() {

        //print bitmap
        Map<InstaxUtil.PrinterModel, Rect> rectMaps = InstaxUtil.printerPaperRects;
        Rect rect = rectMaps.get(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1);
        float ratio = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getScale();
        // The SP1 paper and scale are used unless a model name equals printerInfo.message. The
        // first match wins.
        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
            if (model.getModelName().equals(printerInfo.message)) {
                ratio = model.getScale();
                rect = rectMaps.get(model);
                break;
            }
        }

        Bitmap resultBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        // Monotone sets saturation to 0 before the brightness, contrast and saturation settings
        // are combined. Sepia starts from sepiaMatrix, and other filters start from no matrix.
        if(appController.getQuaternaryType()== FilterType.MONOTONE) {
            //モノクロ処理
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorFilter filter =editPanel.createColorFilter(cm, appController.getBrightness(), appController.getContrast(), appController.getSaturation());
            paint.setColorFilter(filter);
        }else if(appController.getQuaternaryType()== FilterType.SEPIA){
            //セピア処理
            ColorFilter filter =editPanel.createColorFilter(new ColorMatrix(sepiaMatrix),appController.getBrightness(),appController.getContrast(),appController.getSaturation());
            paint.setColorFilter(filter);

        }else{
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        }

        float r = computeFitScale(filmFrame.getWidth(), filmFrame.getHeight(), rect.width(), rect.height());

        Matrix matrix = new Matrix();
        // The view's image matrix is copied, so scaling by r does not change what is shown on
        // screen.
        matrix.set(scalableView.getImageMatrix());
        matrix.postScale(r, r);

        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        matrix.reset();
        // Indices 0 and 4 are the X and Y scale entries. They are truncated, not rounded, to three
        // decimals, so 1.23456 becomes 1.234, and the scaled bitmap's size follows from these
        // truncated factors.
        matrixValues[0] = new BigDecimal(matrixValues[0]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrixValues[4] = new BigDecimal(matrixValues[4]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrix.setValues(matrixValues);

        Bitmap workBitmap = Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable()).getBitmap(), 0, 0,
                ((BitmapDrawable) this.scalableView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) this.scalableView.getDrawable()).getBitmap().getHeight(), matrix, true);

        // The centre uses integer division, so odd sizes round down.
        PointF centerPoint = new PointF(workBitmap.getWidth() / 2, workBitmap.getHeight() / 2);
        //translation
        float[] totalMovement = scalableView.getTotalMoveMent();
        PointF movedPoint = scalableView.getFirstMovement();
        float diffX = 0;
        // The first movement is scaled by r and negated. It shifts the crop in X and Y only when a
        // template is present; without one, both offsets stay 0.
        float moveX = movedPoint.x * r * -1;
        float diffY = movedPoint.y * r * -1;
        // Without a template the first movement is ignored
        if (templateView == null) {
            diffY = 0;
        } else {
            diffX = moveX;
        }

        // Despite its name, this is the source crop taken from workBitmap, and rect is the
        // destination. It is a paper-sized window centred on the scaled image and shifted by the
        // total movement times r. For example, a 1000x1200 image with a 600x800 paper and no
        // movement gives (200, 200, 800, 1000).
        final Rect destRect = new Rect((int) (centerPoint.x - rect.width() / 2 - totalMovement[0] * r + diffX), (int) (centerPoint.y - rect.height() / 2 - totalMovement[1] * r + diffY), (int) (centerPoint.x + rect.width() / 2 - totalMovement[0] * r + diffX), (int) (centerPoint.y + rect.height() / 2 - totalMovement[1] * r + diffY));

        resultCanvas.drawBitmap(workBitmap, destRect, rect, paint);

        // Bitmap.createBitmap may return the drawable's own bitmap when nothing needs
        // transforming, so only a distinct copy is recycled; recycling the shared one would break
        // the view still showing it.
        if (workBitmap != ((BitmapDrawable) scalableView.getDrawable()).getBitmap() && !workBitmap.isRecycled()) {
            workBitmap.recycle();
        }

        return resultBitmap;

    }


    private void drawScaledText(Canvas canvas, FrameLayout parentView, int resId, int lines, int colorResId, float scale, int[] pos, boolean invert) {
        FontFitTextView tmp = new FontFitTextView(this.getApplicationContext());

        tmp.setTypeface(((FontFitTextView) parentView.findViewById(resId)).getTypeface());
        tmp.setMaxLines(lines);
        tmp.setTextColor(InstaxUtil.getColorCompat(getResources(), colorResId));
        tmp.setIncludeFontPadding(false);
        if (invert) {
            tmp.setText(buildTemperatureSpan(
                    ((FontFitTextView) parentView.findViewById(resId)).getText().toString(),
                    (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale),
                    ((int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale)) - Math.round(((int) Math.floor((double) (((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale))) / 3),
                    1));
        } else {
            tmp.setText(buildCountSpan(
                    ((FontFitTextView) parentView.findViewById(resId)).getText().toString(),
                    (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale),
                    ((int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale)) - Math.round(((int) Math.floor((double) (((FontFitTextView) parentView.findViewById(resId)).getPrintBaseTextSize() * scale))) / 3),
                    1));
        }

        tmp.setDrawingCacheEnabled(true);
        // The view is never attached, so it is laid out by hand at the scaled size of the
        // on-screen view; without this the cache would have no size.
        tmp.layout(
                0,
                0,
                (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getWidth() * scale),
                (int) Math.floor(((FontFitTextView) parentView.findViewById(resId)).getHeight() * scale));
        tmp.buildDrawingCache();

        // The cache bitmap must be drawn before caching is switched off and destroyed below.
        canvas.drawBitmap(tmp.getDrawingCache(), pos[0], pos[1], null);

        tmp.setDrawingCacheEnabled(false);
        tmp.destroyDrawingCache();
    }


    private void selectItem2(int i) {
        // i must be a valid index into groupButtonInfos.
        TemplateGroupInfo item = this.groupButtonInfos[i];
        this.filmLayout.setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(this.lastDeviceName, item.group.getValue());
        // commit writes synchronously, so the group code is stored before the animation starts.
        editor.commit();
        this.photoCount = item.group.getValue();

        ViewGroup linearLayout = (LinearLayout) findViewById(ResourceIdsE.groupButtonRows);
        int[] loc = new int[]{0, 0};

        // Find the on-screen position of the button whose tag matches the selected index
        for (int i1 = 0; i1 < linearLayout.getChildCount(); ++i1) {
            if (linearLayout.getChildAt(i1) instanceof LinearLayout) {
                ViewGroup ll = (LinearLayout) linearLayout.getChildAt(i1);
                for (int i2 = 0; i2 < ll.getChildCount(); ++i2) {
                    // Every ImageButton in these rows needs a tag whose text parses as an integer,
                    // or Integer.valueOf throws.
                    if ((ll.getChildAt(i2) instanceof ImageButton) && Integer.valueOf(ll.getChildAt(i2).getTag().toString()).intValue() == i) {
                        ll.getChildAt(i2).getLocationOnScreen(loc);
                        // This break leaves only the inner loop, so later rows are still scanned
                        // and the last matching button sets loc. With no match, loc stays {0, 0}
                        // and the film does not slide.
                        break;
                    }
                }
            }
        }

        this.groupImage.setImageResource(item.start);
        this.captionView.setDispStrings(new String[]{this.getResources().getString(item.count), null});
        this.captionView.bringToFront();
        // Relative to the view itself, so the 1.4x to 1.0x shrink is centred. Both animations last
        // 500 ms and end together.
        Animation caption_scale_anime = new ScaleAnimation(1.4F, 1.0F, 1.4F, 1.0F, 1, 0.5F, 1, 0.5F);
        caption_scale_anime.setDuration(500L);
        caption_scale_anime.setFillAfter(true);
        this.groupImage.startAnimation(caption_scale_anime);
        float density = this.getResources().getDisplayMetrics().density;
        // Slides from the matched button's screen x back to the layout's own position.
        Animation translate_anime = new TranslateAnimation((float) loc[0], 0.0F, 0.0F, 0.0F);

        translate_anime.setDuration(500L);
        translate_anime.setFillAfter(true);
        // The screen density is passed as the zoom scale applied when the slide ends.
        translate_anime.setAnimationListener(new PreviewActivity.PreviewAnimationListener(item, density));
        // Hidden until the listener's onAnimationEnd shows it again after the slide.
        this.thumbnailScroll.setVisibility(View.INVISIBLE);
        this.filmLayout.setAnimation(translate_anime);

    }


    // Rebuilds previewBitmap at the print resolution of the printer whose model name matches
    // printerInfo.message, falling back to SP1. It draws the filtered, panned photo and then any
    // template overlay on top.
    private void renderPreviewBitmap() {
        // Recycle and null the previous preview before allocating, so two full-size bitmaps are
        // not held at once and no caller sees a recycled one.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        // Only a request to collect after freeing the old bitmap; the VM may ignore it.
        System.gc();

        // SP1 is the default when no model name equals printerInfo.message. printerInfo must be
        // non-null here; a null message matches no model.
        PrinterModel currentPrinterModel = PrinterModel.PRINTER_MODEL_SP1;
        Rect currentPrintRect = (Rect) InstaxUtil.printerPaperRects.get(currentPrinterModel);
        float currentScale = currentPrinterModel.getScale();

        for (PrinterModel m : PrinterModel.values()) {
            if (m.getModelName().equals(printerInfo.message)) {
                currentPrintRect = (Rect) InstaxUtil.printerPaperRects.get(m);
                currentScale = m.getScale();
                break;
            }
        }

        // The icon set is chosen the same way, with SP1 as the fallback.
        WeatherIconMaps weatherIconMaps = WeatherIconMaps.TEMPLATE_RESOURCE_SP1;
        for(WeatherIconMaps w : WeatherIconMaps.values()) {
            if(w.getModelName().equals(printerInfo.message)){
                weatherIconMaps = w;
                break;
            }
        }

        // The canvas is exactly the print area. ARGB_8888 uses 4 bytes per pixel, so 600x800 takes
        // 1,920,000 bytes.
        previewBitmap = Bitmap.createBitmap(
                currentPrintRect.width(),
                currentPrintRect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);


        // Template dispatch runs only when templateItems is non-empty. currentTemplateIndex must then be
        // a valid index into it, or get throws.
        if(templateItems.size() != 0) {

            TemplateType currentTemplateType = templateItems.get(currentTemplateIndex).type;

            // The upper 16 bits of a template type value select its group. For example, a value of
            // 0x00020003 masked with 0xffff0000 gives 0x00020000, which is then compared with the
            // group value.
            if ((currentTemplateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                // Split templates are drawn entirely by drawTemplateImages and return at once. No
                // colour filter, template overlay or final System.gc from this method applies to
                // them. overlayLayout must hold a TemplateBunkatsuView at the index found.
                int index = findBunkatsuViewIndex(overlayLayout);

                TemplateBunkatsuView viewGroup = (TemplateBunkatsuView) overlayLayout.getChildAt(index);
                drawTemplateImages(canvas, viewGroup, currentTemplateType, currentScale);
                return;

            } else if((currentTemplateType.getValue() & 0xffff0000) == TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                // Pair templates also return early, so everything below applies only to
                // single-photo rendering.
                drawFilmImage(canvas, findFilmView(), currentTemplateType, currentPrintRect);
                return;

            }
        }

        Paint paint = new Paint();
        // Monotone starts from a zero-saturation matrix and sepia from sepiaMatrix; other filters
        // pass null. Brightness, contrast and saturation are always applied on top.
        if(appController.getQuaternaryType() == FilterType.MONOTONE) {
            ColorMatrix colorMonotone = new ColorMatrix();
            colorMonotone.setSaturation(0);
            paint.setColorFilter(editPanel.createColorFilter(colorMonotone, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        } else if(appController.getQuaternaryType() == FilterType.SEPIA) {
            ColorMatrix color1 = new ColorMatrix();
            color1.set(sepiaMatrix);
            paint.setColorFilter(editPanel.createColorFilter(color1, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        } else {
            paint.setColorFilter(editPanel.createColorFilter(null, appController.getBrightness(), appController.getContrast(), appController.getSaturation()));
        }

        // previewScale carries the view's image matrix from on-screen frame pixels to print
        // pixels. This matters because the frame and the print area differ in size.
        float previewScale = computeFitScale(filmFrame.getWidth(), filmFrame.getHeight(),
                currentPrintRect.width(), currentPrintRect.height());
        Matrix matrix = new Matrix();
        // Work on a copy, so the view's own image matrix is not changed.
        matrix.set(scalableView.getImageMatrix());
        matrix.postScale(previewScale, previewScale);
        // Truncate the X and Y scale entries (indices 0 and 4) to three decimals, always rounding
        // down. For example, 1.23456 becomes 1.234 and 0.99999 becomes 0.999. Only these two
        // entries change; the others go back unchanged through setValues.
        float[] arrayOfFloat = new float[9];
        matrix.getValues(arrayOfFloat);
        matrix.reset();
        arrayOfFloat[0] = new BigDecimal(arrayOfFloat[0]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        arrayOfFloat[4] = new BigDecimal(arrayOfFloat[4]).setScale(3, BigDecimal.ROUND_DOWN).floatValue();
        matrix.setValues(arrayOfFloat);
        // Bitmap.createBitmap with a matrix can return the source bitmap itself, for example when
        // the matrix is identity. That is why the recycle step below compares against the view's
        // own bitmap.
        Bitmap resize = Bitmap.createBitmap(((BitmapDrawable) scalableView.getDrawable()).getBitmap(), 0, 0, ((BitmapDrawable) scalableView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) scalableView.getDrawable()).getBitmap().getHeight(), matrix, true);
        // Integer division: an odd width or height puts the centre half a pixel to the left or up.
        PointF setImageCenterCoordinateScale = new PointF(resize.getWidth() / 2, resize.getHeight() / 2);

        float[] totalTranslation = scalableView.getTotalMoveMent();

        PointF firstTouchPosition = scalableView.getFirstMovement();
        // The first movement is negated and scaled like the pan. It is used only when a template
        // view exists; otherwise both offsets are forced to 0 below.
        float offsetX = firstTouchPosition.x * previewScale * -1;
        float offsetY = firstTouchPosition.y * previewScale * -1;
        if (this.templateView == null) {
            offsetX = offsetY = 0;
        }


        // This is the source window inside the resized image. It has the print area's size, is
        // centred on the image centre and is shifted against the accumulated pan, scaled to print
        // pixels. For example, with a 1200x1600 resized image, a 600x800 print area, a pan of (10,
        // 20), previewScale 2 and zero offsets, the window is (280, 360)-(880, 1160).
        Rect rect2 = new Rect
                ((int) (setImageCenterCoordinateScale.x - (currentPrintRect.width() / 2) - (totalTranslation[0] * previewScale) + offsetX),
                        (int) (setImageCenterCoordinateScale.y - (currentPrintRect.height() / 2) - (totalTranslation[1] * previewScale) + offsetY),
                        (int) (setImageCenterCoordinateScale.x + (currentPrintRect.width() / 2) - (totalTranslation[0] * previewScale) + offsetX),
                        (int) (setImageCenterCoordinateScale.y + (currentPrintRect.height() / 2) - (totalTranslation[1] * previewScale) + offsetY));



        // Crop path, used only on non-SP3 printers with cropEnabled. It ignores the pan window and
        // copies from a quarter of the image width down, into the print area from a quarter of the
        // print width down. For example, a print width of 600 puts the destination top at 150.
        if(!PrinterSettings.isPrinterModelSp3(this.getApplicationContext()) && cropEnabled) {
            Rect src = new Rect(0, resize.getWidth() / 4, resize.getWidth(), resize.getHeight());
            Rect dst = new Rect(0, currentPrintRect.width() / 4, currentPrintRect.width(), currentPrintRect.height());

            canvas.drawBitmap(resize, src, dst, paint);
        } else {
            canvas.drawBitmap(resize, rect2, currentPrintRect, paint);
        }


        // Recycle only a copy. If createBitmap returned the view's bitmap itself, recycling it
        // would break the on-screen image.
        if (resize != ((BitmapDrawable) scalableView.getDrawable()).getBitmap() && !resize.isRecycled()) {
            resize.recycle();
        }

        //テンプレート情報がある場合
        if(templateView != null){
            Paint footPaint = new Paint();
            footPaint.setStyle(Paint.Style.FILL);

            TemplateType templateType = templateView.getTemplateType();
            TemplateGroup templateGroup = templateView.getTemplateGroup();
            if(templateGroup.equals(TemplateGroup.TEMPLATE_GROUP_ONLY_PHOTO)){

                // If the type is none of the seven listed, footPaint keeps the Paint default
                // colour.
                if(templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1))  {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo1_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo2_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo3_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo4_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo5_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo6_top));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo7_top));
                }
                // Template coordinates are in 480x640 reference units multiplied by currentScale.
                // For example, with a scale of 1.25 this top band is 600 by 110 pixels.
                canvas.drawRect(0, 0, 480*currentScale, 88*currentScale, footPaint);

                if(templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO1))  {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo1_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO2)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo2_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO3)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo3_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO4)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo4_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO5)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo5_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO6)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo6_bottom));
                } else if (templateType.equals(TemplateType.TEMPLATE_ONLY_PHOTO7)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.only_photo7_bottom));
                }
                // The bottom band covers reference units 560 to 640, which is the last 80 units of
                // the 640-high layout.
                canvas.drawRect(0, 560 * currentScale, 480 * currentScale, 640 * currentScale, footPaint);
            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_TEXT) {

                // One colour serves both footer text layers.
                int header_text1_color = Colors.template_text;
                if(templateType.equals(TemplateType.TEMPLATE_TEXT01)) {
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text01_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT02)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text02_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT03)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text03_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT04)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text04_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT05)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text05_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT06)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text06_footer));
                } else if (templateType.equals(TemplateType.TEMPLATE_TEXT07)){
                    footPaint.setColor(InstaxUtil.getColorCompat(getResources(), Colors.text07_footer));
                }
                // The text footer band covers reference units 480 to 640. The two text layers are
                // drawn on it afterwards, so the band must be painted first.
                canvas.drawRect(0,
                        480*currentScale,
                        480*currentScale,
                        640*currentScale,
                        footPaint);
                // ここにテキスト系の描画処理を入れる。
                drawTextLayer( canvas, templateView.getFooter(), Ids.header_text1_period_text, 1, header_text1_color, (int)(408*currentScale), (int)(36*currentScale), new int[] {(int)(40*currentScale),(int)(510*currentScale)}, 1f);
                drawTextLayer(canvas, templateView.getFooter(), Ids.text01_body_txt, 2, header_text1_color, (int)(408*currentScale), (int)(60*currentScale), new int[] {(int)(40*currentScale),(int)(551*currentScale)}, 1f);

            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_OTHER) {
                // The user template file is scaled to the whole print area without filtering and
                // drawn over the photo.
                final Bitmap userTemplate = InstaxUtil.decodeFile(templateView.getTemplateFilePath());
                Bitmap scale = Bitmap.createScaledBitmap(userTemplate, currentPrintRect.width(), currentPrintRect.height(), false);
                canvas.drawBitmap(scale, 0, 0, null);

            } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED || templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK || templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM || templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO || templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS|| templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT)  {
                // On SP3, only the SNS and limited groups get the footer image; RTT gets none
                // here. Other printers get a header band 0 to 160 reference units tall for every
                // group in this branch.
                if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                    if(templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        //Facebook/ Instagram/ Weibo/ Limited
                        Bitmap resource = BitmapFactory.decodeResource(getResources(), Drawables.sp3_sns_footer);
                        // These coordinates are fixed pixels and are not multiplied by
                        // currentScale, unlike the other template drawing. The footer image is
                        // stretched to the full canvas width between y = 620 and y = 800.
                        canvas.drawBitmap(resource,
                                new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                new Rect(0, 620, canvas.getWidth(), 800), null);
                    }
                } else {
                    footPaint.setColor(getResources().getColor(Colors.template_base));
                    canvas.drawRect(0,
                            0,
                            (int)(480 * currentScale),
                            (int)(160 * currentScale), footPaint);
                }


                // On SP3 the content goes into the footer through the footer helpers. The else
                // branch below lays out the header variants in reference units instead.
                if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                    if (templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED ) {
                        drawPickerIcon(canvas);
                        drawPickerText(canvas, Ids.hana1_txt);
                        drawPickerText(canvas, Ids.hana2_txt2);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_address_icon, weatherIconMaps.getLimitedIcon());


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_txt6_txt, weatherIconMaps.getInstagramIcon());

                        drawSnsProfileImage(canvas);
                        drawFooterIcon(canvas, Ids.node_txt3_icon, weatherIconMaps.getInstagramSmallIcon());
                        drawFooterText(canvas, Ids.account_txt);


                    } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        drawFooterIcon(canvas, Ids.node_txt6_txt, weatherIconMaps.getWeiboIcon());

                        drawSnsProfileImage(canvas);
                        drawFooterIcon(canvas, Ids.node_txt3_icon, weatherIconMaps.getSnsSmallIcon());
                        drawFooterText(canvas, Ids.account_txt);

                        } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        drawFooterBackground(canvas);
                        drawFooterText2(canvas, Ids.header_text1_period_text);
                        drawFooterText2(canvas, Ids.text01_body_txt);
                        int commonSnsResource = weatherIconMaps.getCommonSnsIcon();

                        // printMode selects the service icon. Google Photos and Dropbox have their
                        // own; every other mode uses the common SNS icon.
                        if (printMode == ScreenId.GOOGLEPHOTOS.value) {
                            commonSnsResource = weatherIconMaps.getGooglePhotosIcon();
                        } else if (printMode == ScreenId.DROPBOX.value) {
                            commonSnsResource = weatherIconMaps.getDropboxIcon();
                        }

                        drawFooterIcon(canvas, Ids.node_txt6_txt, commonSnsResource);

                        } else if(templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT ) {
                            // layoutId chooses between the top and bottom RTT layouts. Any other
                            // layout id draws nothing more for this group.
                            int mTemplateType = templateView.layoutId;
                            if (mTemplateType == Layouts.template_rtt_top) {
                                // The header bitmap is stretched to the upper half of the canvas,
                                // whatever its own size.
                                Bitmap resource = BitmapFactory.decodeResource(this.getResources(), Drawables.rtt_header);
                                canvas.drawBitmap(resource,
                                        new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                        new Rect(0,
                                                0,
                                                canvas.getWidth(),
                                                canvas.getHeight() / 2), null);

                                drawTemplateText(canvas, templateView.getHeader(), Ids.rtt_title_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (398 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (27 * currentScale)},
                                        1.0f);

                                drawTextOverlay(canvas, templateView.getHeader(), Ids.rtt_subtitle_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (368 * currentScale),
                                        (int) (28 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (99 * currentScale)},
                                        1.0f * currentScale);

                                ImageView dottedLine = new ImageView(getApplicationContext());
                                dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                                // The view is never attached to a window. layout() must give it
                                // its size before buildDrawingCache, or the cache has no pixels.
                                dottedLine.setDrawingCacheEnabled(true);
                                dottedLine.layout(0, 0, (int) (600 * currentScale), (int) (6 * currentScale));
                                dottedLine.buildDrawingCache();

                                // ロゴ部分の点線を描画
                                canvas.drawBitmap(dottedLine.getDrawingCache(),
                                        (int) (111 * currentScale),
                                        (int) (89 * currentScale), null);

                                // Release the cache and the view right after drawing, so each
                                // render builds them fresh.
                                dottedLine.setDrawingCacheEnabled(false);
                                dottedLine.destroyDrawingCache();
                                InstaxUtil.recycleView(dottedLine);


                                int resource3 = weatherIconMaps.getRttIcon(templateView.iconIndex);


                                drawImageView(canvas, resource3,
                                        (int) (76 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (450 * currentScale), (int) (27 * currentScale)});


                                int resource1 = Drawables.rtt_calendar;
                                // CALENDAR
                                drawImageView(canvas, resource1,
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (24 * currentScale)});


                                // The date text scale is the smaller of a width fit and a height
                                // fit against half the view's height. For example, a 292x60 view
                                // with currentScale 1.25 gives maxheight 30, scaleX 182.5/292 =
                                // 0.625 and scaleY 37.5/30 = 1.25, so 0.625. If the view has not
                                // been laid out and its height is 0 or 1, scaleY is Infinity and
                                // the width fit wins.
                                int maxheight = Math.round(((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                                float scaleX_1 = (146 * currentScale) / ((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getWidth();
                                float scaleY_1 = (30 * currentScale) / maxheight;
                                float scale = Math.min(scaleX_1, scaleY_1);
                                drawTextToCanvas(canvas, templateView.getHeader(), Ids.rtt_date_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (25 * currentScale)}, true);


                                drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (56 * currentScale)});


                                // The info line reuses the date scale, so both lines render at the
                                // same size.
                                drawScaledText(canvas, templateView.getHeader(), Ids.rtt_info_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (57 * currentScale)}, false);


                                drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                        (int) (82 * currentScale),
                                        (int) (96 * currentScale),
                                        new int[]{(int) (31 * currentScale), (int) (24 * currentScale)});
                            } else if (mTemplateType == Layouts.template_rtt_bottom) {

                                // The bottom variant repeats the top layout with every y
                                // coordinate moved down by 641 reference units. For example, 27
                                // becomes 668, 89 becomes 730 and 24 becomes 665. x coordinates
                                // and sizes are unchanged.
                                Bitmap resource = BitmapFactory.decodeResource(this.getResources(), Drawables.rtt_footer);
                                canvas.drawBitmap(resource,
                                        new Rect(0, 0, resource.getWidth(), resource.getHeight()),
                                        new Rect(0,
                                                canvas.getHeight() / 2,
                                                canvas.getWidth(),
                                                canvas.getHeight()), null);

                                drawTemplateText(canvas, templateView.getFooter(), Ids.rtt_title_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (398 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (668 * currentScale)},
                                        1.0f);

                                drawTextOverlay(canvas, templateView.getFooter(), Ids.rtt_subtitle_txt,
                                        1,
                                        Colors.template_base,
                                        (int) (368 * currentScale),
                                        (int) (28 * currentScale),
                                        new int[]{(int) (119 * currentScale), (int) (740 * currentScale)},
                                        1.0f * currentScale);

                                ImageView dottedLine = new ImageView(getApplicationContext());
                                dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                                dottedLine.setDrawingCacheEnabled(true);
                                dottedLine.layout(0, 0, (int) (600 * currentScale), (int) (6 * currentScale));
                                dottedLine.buildDrawingCache();

                                // ロゴ部分の点線を描画
                                canvas.drawBitmap(dottedLine.getDrawingCache(),
                                        (int) (111 * currentScale),
                                        (int) (730 * currentScale), null);

                                dottedLine.setDrawingCacheEnabled(false);
                                dottedLine.destroyDrawingCache();
                                InstaxUtil.recycleView(dottedLine);


                                int resource3 = weatherIconMaps.getRttIcon(templateView.iconIndex);


                                drawImageView(canvas, resource3,
                                        (int) (76 * currentScale),
                                        (int) (58 * currentScale),
                                        new int[]{(int) (450 * currentScale), (int) (668 * currentScale)});


                                int resource1 = Drawables.rtt_calendar;
                                // CALENDAR
                                drawImageView(canvas, resource1,
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (665 * currentScale)});


                                int maxheight = Math.round(((FontFitTextView) templateView.getFooter().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                                float scaleX_1 = (146 * currentScale) / ((FontFitTextView) templateView.getFooter().findViewById(Ids.rtt_date_txt)).getWidth();
                                float scaleY_1 = (30 * currentScale) / maxheight;
                                float scale = Math.min(scaleX_1, scaleY_1);
                                drawTextToCanvas(canvas, templateView.getFooter(), Ids.rtt_date_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (666 * currentScale)}, true);


                                drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                        (int) (30 * currentScale),
                                        (int) (32 * currentScale),
                                        new int[]{(int) (528 * currentScale), (int) (697 * currentScale)});


                                drawScaledText(canvas, templateView.getFooter(), Ids.rtt_info_txt,
                                        1,
                                        Colors.template_base,
                                        scale,
                                        new int[]{(int) (558 * currentScale), (int) (698 * currentScale)}, false);


                                drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                        (int) (82 * currentScale),
                                        (int) (96 * currentScale),
                                        new int[]{(int) (31 * currentScale), (int) (665 * currentScale)});
                            }
                        }


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_LIMITED) {

                        // Limited header on non-SP3: a 114x114 face image at (35, 29), then the
                        // current count and the total count as centred text at y = 41 and y = 90.
                        ImageView faceImage = new ImageView(getApplicationContext());
                        faceImage.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getLimitedFace()));

                        faceImage.setDrawingCacheEnabled(true);
                        faceImage.layout(0, 0, (int) (114 * currentScale), (int) (114 * currentScale));
                        faceImage.buildDrawingCache();
                        Bitmap drawingCache = faceImage.getDrawingCache();
                        canvas.drawBitmap(drawingCache, (int) (35 * currentScale), (int) (29 * currentScale), null);

                        faceImage.setDrawingCacheEnabled(false);
                        faceImage.destroyDrawingCache();
                        InstaxUtil.recycleView(faceImage);


                        Typeface vr = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

                        // A detached TextView is laid out by hand and rendered through its drawing
                        // cache. The fixed 80x50 box is what centres the number.
                        TextView text1 = new TextView(getApplicationContext());
                        text1.setText(String.valueOf(templateView.getNowPrintCount()));
                        text1.setTypeface(vr);
                        text1.setTextColor(InstaxUtil.getColorCompat(getResources(), Colors.template_base));
                        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (42 * currentScale));
                        text1.setGravity(Gravity.CENTER);
                        text1.setIncludeFontPadding(false);
                        text1.setDrawingCacheEnabled(true);
                        text1.layout(0, 0, (int) (80 * currentScale), (int) (50 * currentScale));

                        text1.buildDrawingCache();
                        Bitmap drawingCache2 = text1.getDrawingCache();

                        canvas.drawBitmap(drawingCache2, (int) (51 * currentScale), (int) (41 * currentScale), null);

                        text1.setDrawingCacheEnabled(false);
                        text1.destroyDrawingCache();


                        TextView text2 = new TextView(getApplicationContext());
                        text2.setText(String.valueOf(templateView.getPrintCount()));
                        text2.setTypeface(vr);
                        text2.setTextColor(InstaxUtil.getColorCompat(getResources(), Colors.template_base));
                        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (42 * currentScale));
                        text2.setGravity(Gravity.CENTER);
                        text2.setIncludeFontPadding(false);
                        text2.setDrawingCacheEnabled(true);
                        text2.layout(0, 0, (int) (80 * currentScale), (int) (60 * currentScale));

                        text2.buildDrawingCache();
                        Bitmap drawingCache3 = text2.getDrawingCache();

                        canvas.drawBitmap(drawingCache3, (int) (51 * currentScale), (int) (90 * currentScale), null);

                        text2.setDrawingCacheEnabled(false);
                        text2.destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (220 * currentScale), (int) (35 * currentScale), new int[]{(int) (163 * currentScale), (int) (40 * currentScale)}, 24 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 3, Colors.template_text, (int) (225 * currentScale), (int) (70 * currentScale), new int[]{(int) (163 * currentScale), (int) (74 * currentScale)}, 20 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getLimitedIcon(),
                                (int) (86 * currentScale),
                                (int) (92 * currentScale),
                                new int[]{(int) (375 * currentScale), (int) (36 * currentScale)});

                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {

                        // The profile image is copied from the attached header view's drawing
                        // cache into a 114x114 reference box at (30, 25). The cache is disabled
                        // and destroyed afterwards, so the next render reads the current image.
                        templateView.getHeader().findViewById(Ids.facebook_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.facebook_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.facebook_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.facebook_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.facebook_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.facebook_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getSnsSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getFacebookIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getInstagramSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getInstagramIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});


                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_WEIBO) {

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();


                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);
                        drawImageView(canvas, weatherIconMaps.getSnsSmallIcon(),
                                (int) (32 * currentScale),
                                (int) (32 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (60 * currentScale)});

                        drawTextLayer(canvas, templateView.getHeader(), Ids.account_txt, 1, Colors.template_text, (int) (194 * currentScale), (int) (24 * currentScale), new int[]{(int) (203 * currentScale), (int) (66 * currentScale)}, 18 * currentScale);
                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt, 2, Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale), new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        drawImageView(canvas, weatherIconMaps.getWeiboIcon(),
                                (int) (64 * currentScale),
                                (int) (64 * currentScale),
                                new int[]{(int) (385 * currentScale), (int) (25 * currentScale)});
                   } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_COMMON_SNS) {
                        // SNS共通テンプレート

                        /* ヘッダー部 */
                        // アイコン
                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(true);
                        Rect rect1 = new Rect(0, 0, templateView.getHeader().findViewById(Ids.sns_profile_img).getWidth(), templateView.getHeader().findViewById(Ids.sns_profile_img).getHeight());
                        Rect profileImage = new Rect((int) (30 * currentScale), (int) (25 * currentScale), (int) (144 * currentScale), (int) (139 * currentScale));
                        canvas.drawBitmap(templateView.getHeader().findViewById(Ids.sns_profile_img).getDrawingCache(), rect1, profileImage, null);

                        templateView.getHeader().findViewById(Ids.sns_profile_img).setDrawingCacheEnabled(false);
                        templateView.getHeader().findViewById(Ids.sns_profile_img).destroyDrawingCache();

                        drawTextLayer(canvas, templateView.getHeader(), Ids.header_text1_period_text, 1, Colors.template_text, (int) (226 * currentScale), (int) (31 * currentScale), new int[]{(int) (169 * currentScale), (int) (25 * currentScale)}, 24 * currentScale);

                        drawTextLayer(canvas, templateView.getHeader(), Ids.text01_body_txt,
                                2,
                                Colors.template_text, (int) (280 * currentScale), (int) (48 * currentScale),
                                new int[]{(int) (169 * currentScale), (int) (94 * currentScale)}, 24 * currentScale);

                        // SNS種類アイコン
                        int snsResourceId = weatherIconMaps.getCommonSnsIcon();

                        // Same icon choice as the SP3 footer path: the default is the common SNS
                        // icon.
                        if (printMode == ScreenId.GOOGLEPHOTOS.value) {
                            snsResourceId =  weatherIconMaps.getGooglePhotosIcon();
                        } else if (printMode == ScreenId.DROPBOX.value) {
                            snsResourceId = weatherIconMaps.getDropboxIcon();
                        }

                        drawImageView(canvas, snsResourceId, (int) (64 * currentScale), (int) (64 * currentScale),
                                new int[] {(int) (385 * currentScale), (int) (25 * currentScale)});
                    } else if (templateGroup == TemplateGroup.TEMPLATE_GROUP_RTT) {

                        drawTextLayer(canvas, templateView.getHeader(), Ids.rtt_title_txt,
                                1,
                                Colors.template_text,
                                (int) (310 * currentScale),
                                (int) (36 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (34 * currentScale)},
                                1.0f);

                        drawTextOverlay(canvas, templateView.getHeader(), Ids.rtt_subtitle_txt,
                                1,
                                Colors.template_text,
                                (int) (310 * currentScale),
                                (int) (26 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (72 * currentScale)},
                                1.0f * currentScale);

                        ImageView dottedLine = new ImageView(getApplicationContext());
                        dottedLine.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), weatherIconMaps.getDottedLine()));

                        dottedLine.setDrawingCacheEnabled(true);
                        dottedLine.layout(0, 0, (int) (310 * currentScale), (int) (9 * currentScale));
                        dottedLine.buildDrawingCache();

                        canvas.drawBitmap(dottedLine.getDrawingCache(),
                                (int) (40 * currentScale),
                                (int) (101 * currentScale), null);

                        dottedLine.setDrawingCacheEnabled(false);
                        dottedLine.destroyDrawingCache();
                        InstaxUtil.recycleView(dottedLine);

                        drawImageView(canvas, weatherIconMaps.getRttSmallIcon(templateView.iconIndex),
                                (int) (37 * currentScale),
                                (int) (37 * currentScale),
                                new int[]{(int) (43 * currentScale), (int) (112 * currentScale)});

                        int maxheight = Math.round(((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getHeight() / 2);
                        float scaleX_1 = (170 * currentScale) / ((FontFitTextView) templateView.getHeader().findViewById(Ids.rtt_date_txt)).getWidth();
                        float scaleY_1 = (26 * currentScale) / maxheight;
                        float scale = Math.min(scaleX_1, scaleY_1);
                        drawScaledText(canvas, templateView.getHeader(), Ids.rtt_date_txt,
                                1,
                                Colors.template_text,
                                scale,
                                new int[]{(int) (90 * currentScale), (int) (107 * currentScale)}, true);

                        drawImageView(canvas, weatherIconMaps.getRttInfoIcon(),
                                (int) (37 * currentScale),
                                (int) (37 * currentScale),
                                new int[]{(int) (245 * currentScale), (int) (112 * currentScale)});

                        drawScaledText(canvas, templateView.getHeader(), Ids.rtt_info_txt,
                                1,
                                Colors.template_text,
                                scale,
                                new int[]{(int) (284 * currentScale), (int) (107 * currentScale)}, false);

                        drawImageView(canvas, weatherIconMaps.getRttLogo(),
                                (int) (82 * currentScale),
                                (int) (96 * currentScale),
                                new int[]{(int) (362 * currentScale), (int) (34 * currentScale)});
                    }
                } else {

                // Remaining groups load a drawable named by the template description plus the
                // model's suffix. That name must exist as a drawable resource in this package.
                String templateFileName = templateItems.get(currentTemplateIndex).description + weatherIconMaps.getResourceSuffix();
                Bitmap temp = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(templateFileName, "drawable", getPackageName()));
                Bitmap scale = Bitmap.createScaledBitmap(temp, currentPrintRect.width(), currentPrintRect.height(), true);

                canvas.drawBitmap(scale, 0, 0, null);

                ViewGroup header = templateView.getFrame();
                if(header != null) {
                    // curr is the same Template whose description chose the background above.
                    Template curr = templateItems.get(currentTemplateIndex);

                    int id1 = 0;

                    // Each FontFitTextView child takes the next entry of curr.elements, in child
                    // order. Other child views are skipped and do not advance the index, so
                    // elements must have at least as many entries as there are text children.
                    for(int i = 0; i < header.getChildCount(); i++) {
                        View view = header.getChildAt(i);

                        if(view instanceof FontFitTextView) {
                            drawTemplateText(canvas, curr.elements[id1], (FontFitTextView) view, currentScale);
                            id1++;
                        }
                    }
                }

                // Free the scaled template copy once it has been drawn.
                if(!scale.isRecycled()) {
                    scale.recycle();
                }
            }
        }
        // A collection request after the temporary template bitmaps are released; like the first,
        // the VM may ignore it.
        System.gc();
    }



    // Renders the text of a view from the layout into the canvas at the given position, scaled.
    private void drawTextToCanvas(Canvas canvas, FrameLayout layout, int viewId, int maxLines, int colorId,
                                  float scale, int[] position, boolean useAlternateStyle) {
        FontFitTextView textView = new FontFitTextView(getApplicationContext());
        // The source view must be a FontFitTextView present in layout, or the cast or the lookup
        // fails.
        textView.setTypeface(((FontFitTextView) layout.findViewById(viewId)).getTypeface());
        textView.setMaxLines(maxLines);
        textView.setTextColor(InstaxUtil.getColorCompat(getResources(), colorId));
        textView.setIncludeFontPadding(false);
        if (useAlternateStyle) {
            textView.setText(buildTemperatureSpan(((FontFitTextView) layout.findViewById(viewId)).getText().toString(), 30, 24, 0));
        } else {
            textView.setText(buildCountSpan(((FontFitTextView) layout.findViewById(viewId)).getText().toString(), 30, 24, 0));
        }
        textView.setDrawingCacheEnabled(true);
        // The throwaway view is laid out at the scaled size before the cache is built, because the
        // cache bitmap takes the view's laid-out size. Math.floor rounds down, so a width of 301
        // at scale 0.5 gives 150.
        textView.layout(0, 0, (int) Math.floor(((FontFitTextView) layout.findViewById(viewId)).getWidth() * scale),
                (int) Math.floor(((FontFitTextView) layout.findViewById(viewId)).getHeight() * scale));
        textView.buildDrawingCache();
        canvas.drawBitmap(textView.getDrawingCache(), position[0], position[1], null);
        // The cache is dropped right after drawing so the throwaway view does not keep its bitmap.
        textView.setDrawingCacheEnabled(false);
        textView.destroyDrawingCache();
    }


    private void applyEditMode(int mode) {

        // Mode 1 resets to the initial values and refits. Any other mode first removes the scroll
        // offset.
        if (mode == 1) {

            scalableView.restoreInitialValues();

            scalableView.updateInitResolution(
                    frameHeight, frameHeight);

            scalableView.setTemplateOffSetTopY(0f);
            scalableView.setTemplateOffSetBottomY(0f);

            scalableView.fitToView(true);
            editPanel.resetToDefaults();

        } else {

            // The recorded scroll offset is undone before the initial values are restored. It is
            // then zeroed so a later mode-1 applyTemplateEdit starts from no offset.
            scalableView.moveAndRecord(0f, (scrollOffset) * -1);
            scrollOffset = 0f;

            scalableView.setTemplateOffSetTopY(0f);
            scalableView.setTemplateOffSetBottomY(0f);

            scalableView.restoreInitialValues();
            scalableView.updateInitResolution(frameHeight, frameWidth);

            editPanel.resetToDefaults();
        }

        // remember the current edit mode
        appController.setLastValue(mode);
    }



    private void hideHint() {
        nextButton.clearAnimation();
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        nextButton.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(ViewIds.hintText)).setText(getString(StringResources.hintMessage)); // re-set text hint
    }


    public void setPreviewBitmap(Bitmap bit) {
        cachedBitmap = bit;
    }


    public void clearPreferences() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(this.getString(StringResources.savedStateKey));
        editor.remove(this.getString(StringResources.savedModeKey));
        editor.remove(this.getString(StringResources.savedValueKey));
        editor.remove(this.getString(StringResources.savedIndexKey));
        editor.remove(this.getString(StringResources.savedFlagKey));
        editor.remove(this.getString(StringResources.savedDataKey));
        // commit writes on the calling thread and its success result is ignored.
        editor.commit();
    }


    public void applyTemplateEdit() {
        ScalableView scalableView = findScalableView(templateContainer);
        if (scalableView != null) {

            if (this.appController.getLastValue() == 0) {

                scalableView.restoreMovedValues();
            } else if (this.appController.getLastValue() == 1) {

                scalableView.restoreMovedValues();

                scalableView.setTemplateOffSetTopY(0f);
                scalableView.setTemplateOffSetBottomY(0f);

                // Both offsets are cleared first so the layout is computed from zero. The scroll
                // offset is then reapplied, mirroring the negative move in applyEditMode.
                layoutTemplateOffsets(this.templateView.offsetMode);
                scalableView.moveAndRecord(0f, scrollOffset);

            } else {

                scalableView.restoreMovedValues();
            }

            // The overlay is realigned after the image values are restored, so it follows the
            // restored position.
            alignOverlayToTarget(true);

            boolean needUpdate = editPanel.scaleImage(scalableView);
            // The edited flag is only ever set here, never cleared, and only when a template view
            // exists and scaleImage reports a change.
            if (getSelectedTemplateView() != null && needUpdate == true)
                getSelectedTemplateView().setIsBunkatsuViewEdited(true);
        }
    }


    public void selectTextTemplate(int position) {

        this.appController.setApplied(true);
        currentTemplateIndex = position;

        // The text group keeps its overlay while the group is unchanged, but the color below is
        // applied on every selection.
        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_TEXT)
            showTemplateOverlay(LayoutIds.textTemplate, false);

        this.templateView.setTemplateColor(templateItems.get(position).type);

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        // Each button's id in the bar is the template position plus one. A position with no button
        // makes findViewById return null.
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public void selectWeiboTemplate(int position) {

        this.appController.setApplied(true);
        currentTemplateIndex = position;

        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_WEIBO) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.weiboTemplateSp3;
            } else {
                templateLayout = LayoutIds.weiboTemplate;
            }
            // showTemplateOverlay must leave templateView non-null, because it is dereferenced on
            // the next lines.
            showTemplateOverlay(templateLayout, false);
            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public TemplateBunkatsuView getSelectedTemplateView() {

        // -1 from findTemplateIndex means no template child, and null is returned.
        int index = findBunkatsuViewIndex(overlayLayout);
        if (index != -1)
            return (TemplateBunkatsuView) overlayLayout.getChildAt(index);

        return null;
    }


    public void setEditParams(int brightness, int contrast, int saturation) {
        this.appController.setBrightness(brightness);
        this.appController.setContrast(contrast);
        this.appController.setSaturation(saturation);
    }


    // Picks the larger of the two image-to-frame ratios, then enlarges it by the padding factor of
    // whichever axis grows more. The width is divided by frameHeight and the height by frameWidth,
    // so the frame is measured turned a quarter. Example: a 1000x800 bitmap in a 400x500 frame
    // gives 1000/500 = 2.0 and 800/400 = 2.0. With paddingX 50 and paddingY 0 the factors are 1.1
    // and 1.0, so the result is 2.2. Float division does not throw, so a zero bitmap side gives
    // NaN and a zero frame side gives Infinity.
    public float computeScale() {
        float imageW = bitmapWidth;
        float imageH = bitmapHeight;

        float scale1 = imageW / frameHeight;
        float scale2 = imageH / frameWidth;

        float w1, h1, scale;
        if (scale1 < scale2) {
            scale = scale2;
        } else {
            scale = scale1;
        }

        w1 = (imageW + 2 * paddingX) / imageW;
        h1 = (imageH + 2 * paddingY) / imageH;

        if (w1 < h1) {
            scale = h1 * scale;
        } else {
            scale = w1 * scale;
        }

        return scale;
    }


    public void selectDropboxTemplate(int position) {
        this.appController.setApplied(true);
        // The type is read at the old currentTemplateIndex before it is overwritten, so the check
        // compares against the previous template. An empty templateItems throws here.
        TemplateSettings.TemplateType currTmpType = templateItems.get(currentTemplateIndex).type;

        currentTemplateIndex = position;

        // The overlay is rebuilt only when the previous template was of another type. On a rebuild
        // the title, comment and count fields are refilled, so staying on the same type keeps the
        // texts already shown.
        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_DROPBOX) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public void selectFacebookTemplate(int position) {

        appController.setApplied(true);
        currentTemplateIndex = position;


        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_FACEBOOK) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.facebookTemplateSp3;
            } else {
                templateLayout = LayoutIds.facebookTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public void refreshPreviewMode() {
        // The template bitmap is captured only in preview mode; other modes do nothing.
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            captureTemplateBitmap();
        }
    }


    public Bitmap captureTemplateBitmap2() {

        // Only the two listed filter types yield a bitmap; every other type returns null.
        if (appController.getQuaternaryType() != FilterType.QUALITY_SP2 && appController.getQuaternaryType() != FilterType.CHEKI)
            return null;

        // Assumes the view's drawable is a BitmapDrawable; any other drawable fails the cast.
        BitmapDrawable drawable = (BitmapDrawable) scalableView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        return bitmap;
    }


    public void applyFilters(FilterType type, ArrayList arrFilterType, boolean type_change) {

        editPanel.applyFilter(arrFilterType, type, getSelectedTemplateView(), findFilmView(), scalableView, TemplateUtil.getTemplateCategory(currentTemplateIndex), type_change);
    }


    public void clearCurrentValue() {
        editPanel.setCurrentValue(null);
    }


    public void setFilterModeAndRefresh(int filterId, FilterType type) {

        editPanel.setFilterMode(type);

        // The loop does not stop at a match. If no entry has filterId, only the filter mode
        // changes.
        for (EditElement fbinfo : editPanel.getFilterButtonsInfo()) {
            if (fbinfo.index == filterId) {

                editPanel.setFilterButtonState(editPanel.findFilterButton(filterId));
            }
        }
    }


    public void resumeEditMode() {
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            captureTemplateBitmap();
        }
    }


    public void selectFlickrTemplate(int position) {

        appController.setApplied(true);
        TemplateSettings.TemplateType currTmpType = templateItems.get(currentTemplateIndex).type;

        currentTemplateIndex = position;

        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_FLICKR) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public Handler getHandler() {
        return handler;
    }


    public void selectGooglePhotosTemplate(int position) {
        appController.setApplied(true);
        TemplateSettings.TemplateType currTmpType = templateItems.get(currentTemplateIndex).type;

        currentTemplateIndex = position;

        if (templateView == null || currTmpType != TemplateSettings.TemplateType.TEMPLATE_GOOGLEPHOTOS) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.photoServiceTemplateSp3;
            } else {
                templateLayout = LayoutIds.photoServiceTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    public Bitmap getPreviewBitmap() {
        return cachedBitmap;
    }


    // The rotation is stored shifted by 180, so -30 becomes 150. The zoom is stored as a percent
    // change truncated toward zero, so a scale of 1.255 stores 25 and 1.0 stores 0.
    public void applyRotationZoom(int value, float scale, float lastScale) {

        this.appController.setStrength(lastScale);

        value += 180;
        this.appController.setTargetA(value);

        value = (int) (scale * 100f - 100f);
        this.appController.setTargetB(value);
    }


    public int getRotation() {
        return printMode;
    }


    public void selectInstagramTemplate(int position) {
        appController.setApplied(true);
        currentTemplateIndex = position;


        if (templateView == null || this.templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_INSTAGRAM) {
            int templateLayout;
            if (PrinterSettings.isPrinterModelSp3(this.getApplicationContext())) {
                templateLayout = LayoutIds.instagramTemplateSp3;
            } else {
                templateLayout = LayoutIds.instagramTemplate;
            }
            showTemplateOverlay(templateLayout, false);

            templateView.setTitleText(titleText3);
            templateView.setCommentText(commentText);
            templateView.setLikeCntText(defaultValue);
        }

        LinearLayout dashboardLayout = findViewById(ViewIds.templateButtonBar);
        CustomImageButton button = dashboardLayout.findViewById(position + 1);
        selectGroupButton(button, false);
    }


    // Central dispatcher for every event code. message.what picks the case, and what arg1, arg2
    // and obj mean depends on that case. Any exception is logged and swallowed, so the rest of
    // that case is skipped and nothing is rethrown. The method returns false on every path, so the
    // Handler's own handling also runs.
    @Override
    public boolean handleMessage(Message message) {
        InstaxUtil.logDebug(logTag, "\u30a4\u30d9\u30f3\u30c8\u53d7\u4fe1 : " + String.valueOf(message.what));
        try {
            // A Message can be queued only once. next is sent at most once per case, and cases
            // that need more messages obtain extra ones.
            Message next = Message.obtain();
            int what = message.what;
            switch (what) {
                case 101: {
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    saveTemplateToPreferences();
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        scalableView.setImageDrawable(null);
                    }
                    System.gc();
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.initMatrix();
                    // 501 compares arg1 with nowPosition, so the current position is sent to have
                    // the bitmap rebuilt.
                    Message startMessage = Message.obtain();
                    startMessage.what = 501;
                    startMessage.arg1 = currentPhotoIndex;
                    handler.sendMessage(startMessage);
                    InstaxUtil.logDebug(logTag, "onItemClick (Library\u304b\u3089\u9078\u629e)");
                    InstaxUtil.logDebug(logTag, "\u4e2d\u65ad\u5370\u5237\u30c7\u30fc\u30bf\u518d\u5370\u5237");
                    break;
                }
                case 102:
                    Analytics.sendEvent(getApplicationContext(), "Menu", "Menu_Library");
                    clearPreferences();
                    break;
                case 531: {
                    String printerModel = preferences.getString(getResources().getString(StringResources.prefKeyPrinterModel), null);
                    String filterLabel = InstaxUtil.FilterType.FILTER_TYPE_INTELLIGENCE.getName();
                    boolean applyFilter;
                    // In gallery mode the filter follows the printer model saved in preferences.
                    // If no model matches, the intelligence label stays and the filter is applied.
                    if (printMode == InstaxUtil.ScreenId.GALLERY.value) {
                        applyFilter = true;
                        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                            if (model.getModelName().equals(printerModel)) {
                                filterLabel = model.getFilterType().getName();
                                if (InstaxUtil.FilterType.FILTER_TYPE_OFF.getName().equals(filterLabel)) {
                                    applyFilter = false;
                                }
                            }
                        }
                    } else {
                        // Other modes use the filter type and the on/off switch from preferences,
                        // with the switch on by default.
                        filterLabel = preferences.getString(getResources().getString(StringResources.prefKeyFilterType), null);
                        applyFilter = preferences.getBoolean(getResources().getString(StringResources.prefKeyIntelligentFilter), true);
                    }
                    if (applyFilter) {
                        // As for camera shots (onCreate), the automatic filter is the base, not an edit.
                        appController.setPrimaryType(FilterType.CUSTOM);
                        // Only the CHEKI label maps to the CHEKI filter. Every other label,
                        // including a missing one, maps to QUALITY_SP2.
                        if (InstaxUtil.FilterType.FILTER_TYPE_CHEKI.getName().equals(filterLabel)) {
                            appController.savePreviousHistory();
                            FilterType filterType = FilterType.CHEKI;
                            appController.setHistoryCurrent(filterType.getValue());
                            applyFilters(filterType, getEditableViews(), true);
                        } else {
                            appController.savePreviousHistory();
                            FilterType filterType = FilterType.QUALITY_SP2;
                            appController.setHistoryCurrent(filterType.getValue());
                            applyFilters(filterType, getEditableViews(), true);
                        }
                    }
                    break;
                }
                case 532:
                    editPanel.refreshFilterButtonState();
                    // For pair templates obj holds the filtered bitmap. For split templates arg1
                    // is the frame index, and that frame's tag must hold a number string.
                    if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        findFilmView().setImageWithIntelligenceFilter((Bitmap) message.obj);
                    } else if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().setFilteringFlag(
                                Integer.valueOf(getSelectedTemplateView().getScalableViewAt(message.arg1).getTag().toString()), false);
                    }
                    InstaxUtil.logDebug(logTag, String.format("\u30d5\u30a3\u30eb\u30bf\u30fc\u9069\u7528\u51e6\u7406\u7d42\u4e86[%s]",
                            appController.getQuaternaryType().toString()));
                    // In preview mode the pager's page shows the filtered photo.
                    refreshPreviewMode();
                    break;
                case 537: {
                    // arg1 is the template index and arg2 1 resets the filter to DEFAULT after
                    // selecting. obj is a Boolean whose string form says whether this is a
                    // reselection.
                    int index = message.arg1;
                    boolean reselect = Boolean.valueOf(message.obj.toString());
                    // Leaving a split template with edited frames asks first. No selection is made
                    // here and this message ends.
                    if (message.arg2 == 0 && !reselect) {
                        int position = currentTemplateIndex;
                        if (index != position && getTemplateGroupId(position) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                                && getSelectedTemplateView().hasEditedAny()) {
                            // Ask before leaving an edited split template
                            connectDialog.showImageEditUndo(index, false);
                            connectDialog.show();
                            break;
                        }
                    }
                    // The overlay blocks touches until 538 hides it.
                    overlayView.setVisibility(View.VISIBLE);
                    if (applyTemplate(index)) {
                        next.what = 538;
                        // Integer.MIN_VALUE tells 538 not to reapply any frame filter.
                        next.arg1 = Integer.MIN_VALUE;
                        handler.sendMessage(next);
                    }
                    if (message.arg2 == 1) {
                        applyFilters(FilterType.DEFAULT, getEditableViews(), false);
                        appController.setApplied(false);
                    }
                    break;
                }
                case 538: {
                    // A frame filter is reapplied only if that frame is still the selected one.
                    if (message.arg1 != Integer.MIN_VALUE && getSelectedTemplateView().getSelectedIndex() == message.arg1) {
                        ArrayList list = new ArrayList<>();
                        list.add(getSelectedTemplateView().getScalableViewAt(message.arg1));
                        applyFilters(getSelectedTemplateView().getBunkatsuInfo(message.arg1).filter, list, false);
                    }
                    if (templateSwitching) {
                        templateSwitching = false;
                        setEditButtonsEnabled(true);
                    }
                    overlayView.setVisibility(View.GONE);
                    // In preview mode the pager's page shows the photo with the chosen template.
                    refreshPreviewMode();
                    break;
                }
                case 559:
                case 560:
                    updatePrintCountInfo();
                    break;
                case 500: {
                    InstaxUtil.logDebug(logTag, "\u30c0\u30a4\u30a2\u30ed\u30b0\u975e\u8868\u793a");
                    dismissDialog(connectDialog);
                    // arg1 1 keeps the progress dialog, as 608 and 610 send it while the
                    // connection goes on.
                    if (progressDialog.isShowing() && message.arg1 != 1) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // Undoes the keep-screen-on flag set when sending starts in 701.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (templateView != null) {
                        templateView.setProgressState(0);
                    }
                    if (templateSwitching) {
                        templateSwitching = false;
                        setEditButtonsEnabled(true);
                    }
                    break;
                }
                case 501: {
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_START] Bitmap \u4f5c\u6210\u958b\u59cb");
                    InstaxUtil.logMemoryInfo(logTag);
                    appController.setApplied(false);
                    scalableView.setIsScaled(false);
                    // A downloaded image picked for a frame slot. The slot comes from
                    // downloadSlot, which is reset to Integer.MIN_VALUE once used.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().isSetDownloadImageFlag()) {
                        String path = "";
                        Object obj = message.obj;
                        if (obj != null) {
                            if (obj instanceof File) {
                                path = ((File) obj).getAbsolutePath();
                            } else {
                                path = obj.toString();
                            }
                        }
                        Photo photo = editorModel.getPhotoFor(currentImageInfo, photoIndex);
                        getSelectedTemplateView().reloadBitmapAt(path, photo.folderName, downloadSlot);
                        getSelectedTemplateView().setmIsSetDownloadImage(false);
                        next.what = 540;
                        next.arg1 = Integer.MIN_VALUE;
                        next.arg2 = downloadSlot;
                        next.obj = path;
                        handler.sendMessage(next);
                        downloadSlot = Integer.MIN_VALUE;
                        break;
                    }
                    // While a frame download is in progress, arg1 carries the frame slot, not the
                    // photo index.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().isDownLoading()) {
                        Photo photo = editorModel.getPhoto(currentPhotoIndex);
                        getSelectedTemplateView().reloadBitmapAt(message.obj.toString(), photo.folderName, message.arg1);
                        next.what = 540;
                        next.arg1 = printIndex;
                        next.arg2 = message.arg1;
                        next.obj = message.obj.toString();
                        handler.sendMessage(next);
                        getSelectedTemplateView().setDownLoading(false);
                        break;
                    }
                    int index = message.arg1;
                    // Otherwise arg1 is the photo index. Results for a page the user has already
                    // left are dropped.
                    if (index != currentPhotoIndex) {
                        InstaxUtil.logDebug(logTag, String.format("Skip([EVENT_MAKE_BMP_START]) index[%d]", Integer.valueOf(index)));
                        break;
                    }
                    // obj may be a File or a path string; a null obj keeps the previous imagePath.
                    if (InstaxUtil.isSnsScreen(printMode)) {
                        Object obj = message.obj;
                        if (obj != null) {
                            if (obj instanceof File) {
                                imagePath = ((File) obj).getAbsolutePath();
                            } else {
                                imagePath = obj.toString();
                            }
                            // the downloaded photo is registered at the next pause
                            filmViews.add(imagePath);
                            hasPendingFiles = true;
                        }
                    }
                    // Decode the preview bitmap off the UI thread
                    new AsyncTask<Integer, Void, Bitmap>() {
                        int index;
                        boolean skipped;

                        @Override
                        protected Bitmap doInBackground(Integer... params) {
                            index = params[0];
                            skipped = false;
                            Bitmap bitmap = null;
                            try {
                                // Rotation is reset first so a failed EXIF read leaves 0 rather
                                // than the previous image's value.
                                PreviewActivity.this.imageOrientation = 0;
                                PreviewActivity activity = PreviewActivity.this;
                                activity.imageOrientation = InstaxUtil.getExifRotation(activity.imagePath);
                                // The returned array holds width, height and the rotation to use,
                                // in that order. That rotation replaces the EXIF value.
                                int[] size = InstaxUtil.getDecodeSize(PreviewActivity.this.aspectRatio,
                                        PreviewActivity.this.imagePath,
                                        PreviewActivity.this.imageOrientation,
                                        PreviewActivity.this.frameWidth,
                                        PreviewActivity.this.frameHeight);
                                PreviewActivity.this.imageOrientation = size[2];
                                // The index is checked again right before decoding, since the user
                                // may have swiped meanwhile. A skipped task posts nothing.
                                if (index == PreviewActivity.this.currentPhotoIndex) {
                                    bitmap = InstaxUtil.loadThumbnail(PreviewActivity.this.imagePath,
                                            size[0], size[1], size[2],
                                            PreviewActivity.this.frameHeight,
                                            PreviewActivity.this.frameWidth);
                                } else {
                                    skipped = true;
                                    InstaxUtil.logDebug(PreviewActivity.this.logTag,
                                            String.format("Cancel Create Bitmap([AsyncTask]) index[%d]", Integer.valueOf(index)));
                                }
                            } catch (Exception e) {
                                InstaxUtil.logMessage(PreviewActivity.this.logTag,
                                        "Bitmap\u4f5c\u6210\u51e6\u7406\u3067\u4f8b\u5916\u304c\u767a\u751f", e, true);
                            } catch (Error e) {
                                InstaxUtil.logMessage(PreviewActivity.this.logTag,
                                        "Bitmap\u4f5c\u6210\u51e6\u7406\u3067\u4f8b\u5916\u304c\u767a\u751f", e, true);
                            } finally {
                                // A shared image that cannot be shown is removed
                                if (bitmap == null && InstaxUtil.isSnsScreen(PreviewActivity.this.printMode)) {
                                    InstaxUtil.logDebug(PreviewActivity.this.logTag,
                                            String.format("\u8868\u793a\u3067\u304d\u306a\u3044\u753b\u50cf\u3092\u524a\u9664 : %s",
                                                    PreviewActivity.this.imagePath));
                                    File file = new File(PreviewActivity.this.imagePath);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            // A null result is still posted, so 542 can show the load failure.
                            if (!skipped) {
                                Message finished = Message.obtain();
                                finished.what = 542;
                                finished.arg1 = index;
                                finished.obj = result;
                                PreviewActivity.this.handler.sendMessage(finished);
                            }
                        }
                    }.execute(Integer.valueOf(message.arg1));
                    break;
                }
                case 502:
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_THUMBNAILBMP] Thumbnail\u753b\u50cf\u4f5c\u6210, nowPosition : "
                            + String.valueOf(currentPhotoIndex) + ", selectedIndex : " + String.valueOf(message.arg1));
                    break;
                case 503: {
                    InstaxUtil.logDebug(logTag, "\u30d7\u30ec\u30d3\u30e5\u30fc\u753b\u50cf\u8868\u793a\u5909\u66f4");
                    int index = message.arg1;
                    // More than one child in the overlay layout means a template is on screen. It
                    // is stopped and put back into preview mode.
                    if (overlayLayout.getChildCount() > 1) {
                        if (templateView != null) {
                            templateView.stopEditing();
                            templateView.resetPosition();
                            PickerSettings.ViewMode viewMode = templateView.getViewMode();
                            PickerSettings.ViewMode previewMode = PickerSettings.ViewMode.PREVIEW;
                            if (viewMode != previewMode) {
                                templateView.setViewMode(previewMode);
                            }
                        }
                    }
                    // All edit keys and template settings belong to the old image and are cleared
                    // before the new one loads.
                    discardKey = null;
                    scaleKey = null;
                    adjustKey = null;
                    cropKey = null;
                    lastTemplateKey = null;
                    activeTemplateKey = null;
                    templateDataKey = null;
                    TemplateSettings.clear();
                    scalableView.setVisibility(View.INVISIBLE);
                    scalableView.initMatrix();
                    setFooterVisibility(View.INVISIBLE);
                    updateTemplateInfoText();
                    selectTabButton(null, true);
                    appController.setQuaternaryType(FilterType.DEFAULT);
                    TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                    // The group id sits above the low 16 bits of the template type value, so
                    // masking with ~0xffff keeps only the group. Example: a type value of
                    // 0x00020003 yields 0x00020000, which is then compared with the group values.
                    int group = type.getValue() & ~0xffff;
                    TemplateSettings.TemplateGroup pairGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR;
                    if (group == pairGroup.getValue()) {
                        findFilmView().reset();
                    } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().resetInfos();
                    }
                    setEditButtonsEnabled(false);
                    // Tells 542 to close the progress dialog for this image change.
                    changingImage = true;
                    InstaxUtil.logDebug(logTag, "Drawable\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u306e\u89e3\u653e");
                    Drawable drawable = scalableView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        scalableView.setImageBitmap(null);
                        scalableView.setImageDrawable(null);
                    }
                    InstaxUtil.logMemoryInfo(logTag);
                    if (getTemplateGroupId(currentTemplateIndex) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                        getSelectedTemplateView().showLoadingAll();
                    } else if (getTemplateGroupId(currentTemplateIndex) == pairGroup.getValue()) {
                        findFilmView().showProgress();
                    } else if (centerImage.getVisibility() == View.INVISIBLE) {
                        InstaxUtil.startProgressAnimation(centerImage);
                        centerImage.setVisibility(View.VISIBLE);
                    }
                    // Share targets load the photo through the album model instead of posting 501
                    // here; the two calls differ only in the flag.
                    if (InstaxUtil.isSnsScreen(printMode)) {
                        editorModel.loadPhoto(getApplicationContext(), handler, index, true);
                        editorModel.loadPhoto(getApplicationContext(), handler, index, false);
                        ImageView view = cropImage;
                        if (view != null) {
                            view.setVisibility(View.INVISIBLE);
                            cropImage.setImageDrawable(null);
                        }
                        break;
                    }
                    imagePath = editorModel.getPhotoName(index);
                    scalableView.setOriginalBmp(null);
                    // arg1 must equal nowPosition for 501 to build the bitmap.
                    next.what = 501;
                    next.arg1 = index;
                    handler.sendMessage(next);
                    break;
                }
                case 504: {
                    // The print-end dialog was closed: with no film left the film-exchange screen opens.
                    checkFilmExchange();
                    CustomViewPager pager = viewPager;
                    if (pager != null) {
                        pager.setSwipe(false);
                    }
                    // In resume mode edits are always discarded; otherwise only for limited
                    // templates.
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView != null
                                && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            clearPreferences();
                            appController.setMode(EditState.EditorMode.PREVIEW_MODE);
                        }
                    } else {
                        clearPreferences();
                        appController.setMode(EditState.EditorMode.PREVIEW_MODE);
                    }
                    hideEditPanel();
                    updateViewState();
                    break;
                }
                case 505: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u4fdd\u5b58");
                    if (InstaxUtil.isExternalStorageMounted()) {
                        Date date = new Date();
                        // The name is the time to the second plus ".jpg", so two saves within the
                        // same second get the same name.
                        String fileName = String.format("%s%s", new SimpleDateFormat("yyyyMMdd_HHmmss").format(date), ".jpg");
                        TemplateSettings.TemplateType type = (TemplateSettings.TemplateType) message.obj;
                        int printedCount = message.arg1;
                        int group = type.getValue() & ~0xffff;
                        TemplateSettings.TemplateGroup pairGroup = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR;
                        if (group == pairGroup.getValue()) {
                            // For a pair, the first print (arg1 0) sets the base name on the pair
                            // view and takes file 1; the second print takes file 2.
                            if (printedCount == 0) {
                                findFilmView().setSaveFilePathName(fileName);
                                fileName = findFilmView().formatSaveFileName(1);
                            } else {
                                fileName = findFilmView().formatSaveFileName(2);
                            }
                        }
                        // SP3 printers save into their own image and thumbnail folders.
                        boolean sp3 = PrinterSettings.isPrinterModelSp3(this);
                        String imageFolder = getResources().getString(sp3 ? StringResources.imageDirSp3 : StringResources.imageDir);
                        String thumbnailFolder = getResources().getString(sp3 ? StringResources.thumbnailDirSp3 : StringResources.thumbnailDir);
                        String path = InstaxUtil.getAppFilesDir(getApplicationContext()).getPath();
                        Bitmap bitmap = previewBitmap;
                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                        String savedPath = InstaxUtil.saveBitmap(path, imageFolder, bitmap, fileName, format);
                        InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                getResources().getInteger(IntegerResources.thumbnailHeight), 0, previewBitmap);
                        String thumbnailPath = InstaxUtil.saveBitmap(InstaxUtil.getAppFilesDir(getApplicationContext()).getPath(),
                                thumbnailFolder,
                                InstaxUtil.resizeBitmap(getResources().getInteger(IntegerResources.thumbnailWidth),
                                        getResources().getInteger(IntegerResources.thumbnailHeight), 0, previewBitmap),
                                fileName, format);
                        // After the second pair print the pair is registered once, under the first
                        // file's path, found by swapping "No2" for "No1".
                        if (printedCount != 0) {
                            String firstPath = savedPath.contains("No2") ? savedPath.replace("No2", "No1") : savedPath;
                            String firstThumbnailPath = thumbnailPath.contains("No2") ? thumbnailPath.replace("No2", "No1") : thumbnailPath;
                            InstaxUtil.getDbLong(getApplicationContext(), firstPath, firstThumbnailPath);
                        } else if ((type.getValue() & ~0xffff) == pairGroup.getValue()) {
                            findFilmView().setPrintedImagePath(savedPath);
                            findFilmView().setPrintedThumbnailImagePath(thumbnailPath);
                        } else {
                            InstaxUtil.getDbLong(getApplicationContext(), savedPath, thumbnailPath);
                        }
                    } else {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.SD_NOT_AVALABLE_EROR);
                    }
                    // printBitmap must be non-null here. It is released after saving, so each
                    // print's bitmap is saved once.
                    if (!previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                        previewBitmap = null;
                    }
                    System.gc();
                    break;
                }
                case 506: {
                    InstaxUtil.logDebug(logTag, "\u7de8\u96c6\u60c5\u5831\u3092\u7834\u68c4");
                    dismissDialog(connectDialog);
                    FilterType filterMode;
                    if (getSelectedTemplateView() == null) {
                        filterMode = appController.getQuaternaryType();
                    } else {
                        filterMode = getSelectedTemplateView().getFilterMode();
                    }
                    // arg1 is a template index and arg2 a frame index; Integer.MIN_VALUE in either
                    // means none.
                    int templateIndex = message.arg1;
                    int frameIndex = message.arg2;
                    // In preview mode, pending camera or gallery requests come first, then a
                    // template switch, then closing.
                    if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                        clearPreferences();
                        if (cameraRequested) {
                            startCamera();
                            cameraRequested = false;
                            break;
                        }
                        if (galleryRequested) {
                            startGallery();
                            galleryRequested = false;
                            break;
                        }
                        if (templateSwitching) {
                            applyTemplate(templateIndex);
                            break;
                        }
                        // Screens that are neither share targets nor RTT close at once. The others
                        // first ask to disconnect from printer Wi-Fi while still connected.
                        if (!InstaxUtil.isSnsScreen(printMode) && printMode != InstaxUtil.ScreenId.RTT.value) {
                            releaseAndFinish();
                            break;
                        }
                        if (WifiControl.enableWifi(getApplicationContext())) {
                            WifiControl.connectExternalNetwork(activity, handler, true);
                            break;
                        }
                        releaseAndFinish();
                        break;
                    }
                    FilterType customFilter = FilterType.CUSTOM;
                    // Only a custom filter being edited is cancelled here. The panel button goes
                    // back to the view's filter button, or to id 200 without a template view.
                    if (filterMode == customFilter && appController.isPending()) {
                        cancelCustomFilter();
                        appController.setPending(false);
                        if (getSelectedTemplateView() != null) {
                            getSelectedTemplateView().setSelected(false);
                            editPanel.setFilterButtonState((CustomImageButton) findViewById(getSelectedTemplateView().getFilterButtonID()));
                        } else {
                            editPanel.setFilterButtonState((CustomImageButton) findViewById(200));
                        }
                        if (filterMode == customFilter) {
                            break;
                        }
                        applyFilters(filterMode, getEditableViews(), false);
                        break;
                    }
                    EditState.EditorMode mode = EditState.getMode();
                    EditState.EditorMode templateMode = EditState.EditorMode.EDIT_TEMPLATE_MODE;
                    // In template editing a pending template or frame choice is carried out
                    // instead of leaving edit mode.
                    if (mode == templateMode && templateIndex != Integer.MIN_VALUE) {
                        applyTemplate(templateIndex);
                        break;
                    }
                    if (EditState.getMode() == templateMode && frameIndex != Integer.MIN_VALUE) {
                        selectFrame(frameIndex);
                        break;
                    }
                    onResumeEditAction();
                    break;
                }
                case 511:
                    templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                    // Resume mode keeps its count and only marks that the first print is done.
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        templateView.setNowPrintCount(1);
                    } else {
                        firstPrint = false;
                    }
                    progressDialog.showProgress();
                    // As in 513, printRequested makes 701 send the image.
                    printRequested = true;
                    InstaxControl.getInstance().runMode(2);
                    lockControls();
                    break;
                case 512: {
                    templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE && templateView.getNowPrintCount() == 1) {
                        templateView.setNowPrintCount(1);
                    } else {
                        firstPrint = false;
                    }
                    progressDialog.showProgress();
                    // Same setup as 511, but the connection goes through the Wi-Fi scan in 600
                    // first.
                    printRequested = true;
                    Message wifiMessage = Message.obtain();
                    wifiMessage.what = 600;
                    handler.sendMessage(wifiMessage);
                    break;
                }
                case 513: {
                    // The phone must be on the target SSID. Otherwise the request fails and the
                    // layout goes back to ready, or to the limited-template view.
                    if (!WifiControl2.getInstance().getSelectedSsid().equals(WifiControl2.getInstance().getCurrentSsid())) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        connectStatus = false;
                        updateConnectionStatus();
                        if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if (templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                                showPrintingState();
                                break;
                            }
                        }
                        showResumeLayout(false);
                        break;
                    }
                    // printRequested makes 701 send the image once the printer reports in.
                    printRequested = true;
                    Message infoMessage = Message.obtain();
                    infoMessage.what = 702;
                    handler.sendMessage(infoMessage);
                    break;
                }
                case 514:
                    next.what = 511;
                    handler.sendMessage(next);
                    break;
                case 515:
                    showResumeLayout(false);
                    updateConnectionStatus();
                    updateViewState();
                    break;
                case 516: {
                    InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u5370\u5237\u753b\u50cf\u4fdd\u5b58");
                    saveTemplateToPreferences();
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP returns to the existing main screen instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    releaseAndFinish();
                    break;
                }
                case 517: {
                    InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u5370\u5237\u753b\u50cf\u672a\u4fdd\u5b58");
                    clearPreferences();
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    releaseAndFinish();
                    break;
                }
                case 518: {
                    showTemplateOverlay(PrinterSettings.isPrinterModelSp3(getApplicationContext())
                            ? OverlayResources.resumeSp3 : OverlayResources.resume, false);
                    if (templateView != null) {
                        templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        // Moves the image back by scrollOffset, the opposite of the shift in 542.
                        scalableView.moveImage(0.0F, scrollOffset * -1.0F);
                        String printCount = String.valueOf(preferences.getInt(getString(StringResources.prefKeyPrintCount), 0));
                        String totalCount = String.valueOf(preferences.getInt(getString(StringResources.prefKeyTotalCount), 0));
                        // The count text is "printed,total", for example "1,3".
                        templateView.setCountText(printCount + "," + totalCount);
                        templateView.setTitleText(preferences.getString(getString(StringResources.prefKeyTitle), ""));
                        templateView.setCommentText(preferences.getString(getString(StringResources.prefKeyComment), ""));
                    }
                    scalableView.setVisibility(View.VISIBLE);
                    next.what = 559;
                    handler.sendMessage(next);
                    break;
                }
                case 519:
                    InstaxUtil.logDebug(logTag, "Facebook \u3044\u3044\u306d\u6570\u53d6\u5f97\u5b8c\u4e86");
                    likeCount = String.valueOf(message.arg1);
                    templateView.setLikeCntText(likeCount);
                    break;
                case 526:
                    if (centerImage.getVisibility() == View.VISIBLE) {
                        centerImage.setVisibility(View.INVISIBLE);
                    }
                    if (cropImage != null && cropImage.getVisibility() == View.VISIBLE) {
                        cropImage.setVisibility(View.INVISIBLE);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // arg1 0 asks 800 to hide the image.
                    next.what = 800;
                    next.arg1 = 0;
                    handler.sendMessage(next);
                    if (!errorDialog.isDialogShowing()) {
                        if (templateView != null) {
                            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        }
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                    }
                    break;
                case 528:
                    // Returns at once, so the debug reset after the switch does not run.
                    finish();
                    return false;
                case 540: {
                    String path = message.obj.toString();
                    int printedState;
                    // A menu pick in a template view is looked up by album folder and then reset.
                    // Share targets use the current photo's folder. Local files use their
                    // last-modified string.
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().getmSelectedMenuIndex() > 0) {
                        Photo photo = editorModel.getPhotoFor(currentImageInfo, photoIndex);
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, photo.folderName);
                        getSelectedTemplateView().setmSelectedMenuIndex(-1);
                    } else if (InstaxUtil.isSnsScreen(printMode)) {
                        Photo photo = editorModel.getPhoto(currentPhotoIndex);
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, photo.folderName);
                    } else {
                        printedState = InstaxUtil.getHistoryCount(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path));
                    }
                    if (getSelectedTemplateView() != null) {
                        // arg2 is the frame slot the result belongs to.
                        getSelectedTemplateView().setEnlarged(message.arg2, printedState == 1);
                    }
                    // The footer shows if this image or any frame has been printed.
                    if (printedState == 1) {
                        setFooterVisibility(View.VISIBLE);
                        break;
                    }
                    if (getSelectedTemplateView() != null && getSelectedTemplateView().hasMarkedView()) {
                        setFooterVisibility(View.VISIBLE);
                        break;
                    }
                    setFooterVisibility(View.INVISIBLE);
                    break;
                }
                case 541:
                    if ((templateItems.get(currentTemplateIndex).type.getValue() & ~0xffff)
                            == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()
                            && findFilmView() != null) {
                        FileUtils.deleteRecursively(new File(findFilmView().getPrintedImagePath()));
                        FileUtils.deleteRecursively(new File(findFilmView().getPrintedThumbnailImagePath()));
                    }
                    releaseAndFinish();
                    break;
                case 542: {
                    InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Bitmap \u4f5c\u6210\u7d42\u4e86");
                    int index = message.arg1;
                    // Records every finished decode, stale ones included.
                    lastBitmapIndex = index;
                    if (index != currentPhotoIndex) {
                        InstaxUtil.logDebug(logTag, String.format("Skip([EVENT_MAKE_BMP_FIN]) index[%d]", Integer.valueOf(index)));
                        break;
                    }
                    if (centerImage.getVisibility() == View.VISIBLE) {
                        InstaxUtil.stopProgressAnimation(centerImage);
                        centerImage.setVisibility(View.INVISIBLE);
                    }
                    Bitmap bitmap = (Bitmap) message.obj;
                    // On failure the print and crop controls are hidden and imageLoadFailed is
                    // set, which keeps 1101 from showing the ready layout.
                    if (bitmap == null) {
                        InstaxUtil.logDebug(logTag, "[EVENT_MAKE_BMP_FIN] Failed Create Image");
                        if (InstaxUtil.isSnsScreen(printMode)) {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_TO_IMAGE_DOWNLOAD);
                        } else {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.NOT_AVALABLE_PICTURE_ERROR);
                        }
                        findViewById(IdResources.printCountButton).setVisibility(View.INVISIBLE);
                        findViewById(IdResources.cropButton).setVisibility(View.INVISIBLE);
                        infoLayout.setVisibility(View.INVISIBLE);
                        completeHintTextView.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        imageLoadFailed = true;
                        setFooterVisibility(View.INVISIBLE);
                        next.what = 800;
                        next.arg1 = 0;
                        handler.sendMessage(next);
                        if (templateView != null) {
                            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
                        }
                        break;
                    }
                    InstaxUtil.logDebug(logTag, String.format("[EVENT_MAKE_BMP_FIN] ImageSize (width, height)=(%d, %d)",
                            Integer.valueOf(bitmap.getWidth()), Integer.valueOf(bitmap.getHeight())));
                    InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                    // Print count and info controls appear only outside reprint and resume mode.
                    // Crop is also kept hidden in RTT.
                    if (printMode != reprint.value && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                        if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != reprint.value) {
                            findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                        }
                        infoLayout.setVisibility(View.VISIBLE);
                        if (connectStatus) {
                            completeHintTextView.setVisibility(View.VISIBLE);
                        } else {
                            statusText.setVisibility(View.VISIBLE);
                        }
                    }
                    if (infoLayout.getVisibility() == View.VISIBLE) {
                        if (nextButton.getVisibility() == View.VISIBLE) {
                            statusText.setVisibility(View.VISIBLE);
                        } else if (cancelButton.getVisibility() == View.VISIBLE) {
                            completeHintTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    imageLoadFailed = false;
                    scalableView.initMatrix();
                    scalableView.setImageBitmap(bitmap);
                    scalableView.setOriginalBmp(bitmap);
                    // In reprint the image may itself be a pair print; limited templates are left
                    // out of this check.
                    if (printMode == reprint.value && !(templateItems.size() != 0
                            && templateItems.get(currentTemplateIndex).type
                            == TemplateSettings.TemplateType.TEMPLATE_LIMITED)) {
                        // A reprinted pair image is recognised by the template name in its path
                        TemplateSettings.TemplateType pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR01;
                        if (!imagePath.contains(pairType.toString())) {
                            pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR02;
                            if (!imagePath.contains(pairType.toString())) {
                                pairType = TemplateSettings.TemplateType.TEMPLATE_PAIR03;
                                if (!imagePath.contains(pairType.toString())) {
                                    recycleEditableView();
                                    setPanelsVisibility(View.VISIBLE);
                                    pairType = TemplateSettings.TemplateType.TEMPLATE_STANDARD;
                                }
                            }
                        }
                        setupSingleTemplate(pairType);
                        // A recognised pair image goes to the pair view, created on demand, and
                        // the normal preview setup below is skipped.
                        if (pairType != TemplateSettings.TemplateType.TEMPLATE_STANDARD) {
                            TemplateKumiView pairView = findFilmView();
                            if (pairView == null) {
                                pairView = createKumiView(pairType);
                            } else {
                                pairView.setSourceImage(null, 0, imagePath);
                                pairView.changeTemplate(pairType);
                            }
                            setPanelsVisibility(View.INVISIBLE);
                            setFooterVisibility(View.INVISIBLE);
                            setEditButtonsEnabled(true);
                            pairView.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                    scalableView.setFilePath(imagePath);
                    scalableView.setVisibility(View.VISIBLE);
                    if (printMode != reprint.value) {
                        if (templateView != null) {
                            scalableView.updateInitResolution(frameWidth, frameHeight);
                        } else {
                            scalableView.updateInitResolution(frameWidth, frameHeight);
                        }
                    }
                    View view = cropImage;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        cropImage.setVisibility(View.INVISIBLE);
                        cropImage.setImageDrawable(null);
                    }
                    // Scale so the bitmap covers the whole padded frame. Taking the larger ratio
                    // means neither side falls short, and the overflow is centred. Example: a
                    // 600x400 frame with no padding and a 1200x1200 bitmap gives max(0.5, 0.333) =
                    // 0.5. That is a 600x600 image with left 0 and top -100, so 100 pixels hang
                    // over at the top and at the bottom.
                    float scale = Math.max((bitmapWidth + paddingX * 2.0F) / bitmap.getWidth(),
                            (bitmapHeight + paddingY * 2.0F) / bitmap.getHeight());
                    float left = (bitmapWidth + paddingX * 2.0F) / 2.0F - bitmap.getWidth() * scale / 2.0F;
                    float top = (bitmapHeight + paddingY * 2.0F) / 2.0F - bitmap.getHeight() * scale / 2.0F;
                    scalableView.setImageScale(left, top, scale, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
                    PointF center = new PointF();
                    center.x = (bitmapWidth + paddingX * 2.0F) / 2.0F;
                    center.y = (bitmapHeight + paddingY * 2.0F) / 2.0F;
                    scalableView.setImageCenterPoint(center);
                    // changingImage was set by 503. The first bitmap after an image change closes
                    // the progress dialog and clears pending camera and gallery requests. ^= true
                    // flips the flag back to false.
                    if (changingImage) {
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                            progressDialog.dismiss();
                        }
                        changingImage ^= true;
                        cameraRequested = false;
                        galleryRequested = false;
                    }
                    scalableView.saveInitialValues();
                    // The view size includes padding on both sides. Example: a 600x400 frame with
                    // paddingX 10 and paddingY 5 gives 620x410.
                    scalableView.setViewSize((int) (bitmapWidth + paddingX * 2.0F),
                            (int) (bitmapHeight + paddingY * 2.0F), new int[]{0, 0});
                    // With a template view the image is shifted by scrollOffset; 518 moves it by
                    // the opposite amount.
                    if (templateView != null) {
                        // A last value of 1 fits the image to the centre; the split and pair setup
                        // below store 2.
                        if (appController.getLastValue() == 1) {
                            scalableView.fitToView(true);
                        }
                        scalableView.moveImage(0.0F, scrollOffset);
                    } else {
                        showTemplateOverlay(0, false);
                        TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            TemplateBunkatsuView splitView = getSelectedTemplateView();
                            if (InstaxUtil.isSnsScreen(printMode)) {
                                Photo photo = editorModel.getPhoto(currentPhotoIndex);
                                splitView.setSourcePath(imagePath, photo.folderName);
                            } else {
                                splitView.setSourcePath(imagePath, InstaxUtil.getLastModifiedString(imagePath));
                            }
                            splitView.setInitialBmp(bitmap);
                            splitView.setInitialRotate(imageOrientation);
                            splitView.setTemplateType(templateItems.get(currentTemplateIndex).type);
                            splitView.loadAllBitmaps();
                            appController.setLastValue(2);
                        } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            TemplateKumiView pairView = findFilmView();
                            pairView.reset();
                            pairView.setSourceImage(bitmap, imageOrientation, imagePath);
                            pairView.changeTemplate(type);
                            appController.setLastValue(2);
                        }
                    }
                    // Split print settings from an earlier image are dropped.
                    if (splitPrintSettings != null) {
                        splitPrintSettings = null;
                    }
                    // Resume mode restores the overlay, counts and texts through 518.
                    if (EditState.getMode() == EditState.EditorMode.RESUME_MODE) {
                        Message resumeMessage = Message.obtain();
                        resumeMessage.what = 518;
                        handler.sendMessage(resumeMessage);
                    }
                    InstaxUtil.ScreenId rtt = InstaxUtil.ScreenId.RTT;
                    if (printMode == rtt.value) {
                        showTemplateOverlay(PrinterSettings.isPrinterModelSp3(getApplicationContext())
                                ? OverlayResources.rttSp3 : OverlayResources.rtt, false);
                        scalableView.setVisibility(View.VISIBLE);
                        onResumeLayoutDone();
                    }
                    if (editEnabled) {
                        setEditButtonsEnabled(true);
                    }
                    InstaxUtil.logDebug(logTag, "Bitmap \u4f5c\u6210\u7d42\u4e86");
                    InstaxUtil.ScreenId camera = InstaxUtil.ScreenId.CAMERA;
                    // Printed state is looked up in every mode except camera and RTT. obj carries
                    // the path, and arg2 Integer.MIN_VALUE means no frame slot.
                    if (printMode != camera.value && printMode != rtt.value) {
                        Message infoMessage = Message.obtain();
                        infoMessage.what = 540;
                        infoMessage.arg1 = currentPhotoIndex;
                        infoMessage.arg2 = Integer.MIN_VALUE;
                        infoMessage.obj = imagePath;
                        handler.sendMessage(infoMessage);
                    }
                    // Camera, RTT and gallery images get the automatic filter chosen in 531.
                    if (printMode == camera.value || printMode == rtt.value || printMode == InstaxUtil.ScreenId.GALLERY.value) {
                        next.what = 531;
                        handler.sendMessage(next);
                    }
                    updatePrintCountInfo();
                    InstaxUtil.logMemoryInfo(logTag);
                    // With a pager, its current page shows the photo as the preview draws it.
                    refreshPreviewMode();
                    break;
                }
                case 544:
                    // Only a non-default filter raises the printer-changed dialog.
                    if (appController.getQuaternaryType() != FilterType.DEFAULT) {
                        printerChangedDialog.show();
                    }
                    break;
                case 545: {
                    resetFilterPanel();
                    FilterType current = appController.getQuaternaryType();
                    FilterType quality = FilterType.QUALITY_SP2;
                    if (current == quality || appController.getQuaternaryType() == FilterType.CHEKI) {
                        editPanel.setFilterButtonState(null);
                    }
                    // On printers other than SP1 the filter always becomes QUALITY_SP2. On SP1,
                    // CHEKI and QUALITY_SP2 become QUALITY_SP2 and other filters stay. printerInfo
                    // must be set.
                    if (!InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName().equals(printerInfo.message)
                            && !"INSTAX-xxxx".equals(printerInfo.message)) {
                        appController.setQuaternaryType(quality);
                    } else if (appController.getQuaternaryType() == FilterType.CHEKI || appController.getQuaternaryType() == quality) {
                        appController.setQuaternaryType(quality);
                    }
                    applyFilters(appController.getQuaternaryType(), getEditableViews(), false);
                    updateViewState();
                    break;
                }
                case 546: {
                    if (errorTitleText.getVisibility() == View.VISIBLE) {
                        nextButton.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        showStatusLayout();
                        Animation animation = AnimationUtils.loadAnimation(this, AnimResources.blink);
                        cancelButton.startAnimation(animation);
                        completeHintTextView.setVisibility(View.INVISIBLE);
                    }
                    guideLayout.setVisibility(View.GONE);
                    float displayDensity = getResources().getDisplayMetrics().density;
                    populateTemplates(displayDensity, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL.getValue());
                    layoutFilterButtons(displayDensity);
                    // A print requested earlier is cancelled: the dialog says so, and its button
                    // (547) goes back to template 0.
                    if (printRequested) {
                        reprintDialog.show();
                    }
                    break;
                }
                case 547: {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Forgets the saved template; template 0 is then selected with the filter
                    // reset.
                    editor.remove(templatePrefKey);
                    editor.commit();
                    selectGroupButton(null, true);
                    Message selectMessage = Message.obtain();
                    selectMessage.what = 537;
                    selectMessage.arg1 = 0;
                    selectMessage.arg2 = 1;
                    selectMessage.obj = Boolean.FALSE;
                    handler.sendMessage(selectMessage);
                    printRequested = false;
                    scalableView.setIsScaled(false);
                    updateViewState();
                    break;
                }
                case 548:
                    dismissDialog(connectDialog);
                    break;
                case 549:
                    dismissDialog(connectDialog);
                    editPanel.resetToDefaults();
                    appController.setApplied(false);
                    resetCustomFilter();
                    break;
                case 550: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_SET_FILTER]");
                    FilterType filter = (FilterType) message.obj;
                    FilterType current = appController.getQuaternaryType();
                    if (getSelectedTemplateView() != null) {
                        current = getSelectedTemplateView().getFilterMode();
                    } else if (findFilmView() != null) {
                        current = findFilmView().getTemplateKumiFilterMode();
                    }
                    // arg1 1 forces a fresh apply; otherwise picking the current filter again only
                    // reapplies it. The current filter comes from the split view, else the pair
                    // view, else the controller.
                    if (message.arg1 != 1 && filter == current) {
                        appController.setApplied(true);
                        break;
                    }
                    applyFilters(filter, getEditableViews(), false);
                    break;
                }
                case 551: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_TO_PREVIEW]");
                    hideEditPanel();
                    refreshEditButtons();
                    LayoutEditPanel.ResultAction result = (LayoutEditPanel.ResultAction) message.obj;
                    // Discard reverts the layout edit; the template view commits in either case.
                    if (result == LayoutEditPanel.ResultAction.DISCARD) {
                        editPanel.setCurrentValue(null);
                        restoreEditState();
                    }
                    if (templateView != null) {
                        templateView.commitEdit();
                    }
                    if (printMode == InstaxUtil.ScreenId.RTT.value && PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                        findViewById(IdResources.rttGuide).setVisibility(View.VISIBLE);
                    }
                    next.what = 560;
                    next.obj = result;
                    handler.sendMessage(next);
                    // Back in preview mode, the pager's page shows the kept (or restored) edit.
                    refreshPreviewMode();
                    break;
                }
                case 553: {
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_CHANGED_CUSTOM_FILTER]");
                    SeekBar seekBar = (SeekBar) message.obj;
                    // The passed range leaves out zoomSteps at both ends of the seek bar. Example:
                    // a max of 200 with zoomSteps 50 gives 100.
                    editPanel.setManualFilterValue(message.arg1, (EditState.ColorAdjustment) seekBar.getTag(),
                            seekBar.getMax() - EditState.zoomSteps * 2, getEditableViews(), getSelectedTemplateView());
                    break;
                }
                case 554:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ADJUST]");
                    applyEditMode();
                    break;
                case 555:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_SCALE]");
                    showScaleEdit();
                    break;
                case 556:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_ROTATE]");
                    showRotateEdit();
                    break;
                case 557:
                    InstaxUtil.logDebug(logTag, "[EVENT_PREVIEW_EDIT_INVISIBLE_ADJUST_MASK]");
                    hideEditPanel();
                    appController.setMode((EditState.EditorMode) message.obj);
                    break;
                case 600:
                    InstaxUtil.logDebug(logTag, "Wifi\u8a2d\u5b9a\u5909\u66f4 / \u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u53d6\u5f97\u958b\u59cb");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    connectDialog.showAccessPointLayout();
                    connectDialog.show();
                    // Controls stay locked until a later event restores the screen.
                    lockControls();
                    WifiControl2.getInstance().startDetect();
                    break;
                case 601:
                    InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u53d6\u5f97\u30b9\u30ec\u30c3\u30c9\u958b\u59cb");
                    break;
                case 602: {
                    InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u4e00\u89a7\u8868\u793a");
                    ArrayList list = (ArrayList) message.obj;
                    // With exactly one access point, it is joined directly if a password is stored
                    // under its SSID, else the user is asked about it. Any other count, zero
                    // included, shows the list.
                    if (list.size() == 1) {
                        Map all = passwordPreferences.getAll();
                        accessPoints = all;
                        boolean registered;
                        if (all != null && all.size() != 0) {
                            Iterator iterator = accessPoints.entrySet().iterator();
                            registered = false;
                            // The loop runs over every entry without stopping so each stored SSID
                            // is logged; the stored values are masked.
                            while (iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                if (((String) entry.getKey()).equals(list.get(0))) {
                                    registered = true;
                                }
                                InstaxUtil.logDebug(logTag, "\u767b\u9332\u6e08\u307f\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8 : "
                                        + (String) entry.getKey() + ", \u30d1\u30b9\u30ef\u30fc\u30c9 : ****");
                            }
                        } else {
                            registered = false;
                        }
                        if (registered) {
                            InstaxUtil.logDebug(logTag, "\u63a5\u7d9a\u3057\u305f\u3053\u3068\u304c\u3042\u308bAP\u306b\u63a5\u7d9a : "
                                    + (String) list.get(0));
                            connectDialog.connectToAccessPoint((String) list.get(0));
                            break;
                        }
                        InstaxUtil.logDebug(logTag, "\u30a2\u30af\u30bb\u30b9\u30dd\u30a4\u30f3\u30c8\u30921\u4ef6\u306e\u307f\u691c\u51fa");
                        connectDialog.showConnectConfirm((String) list.get(0));
                        break;
                    }
                    connectDialog.showAccessPointList(list);
                    break;
                }
                case 603:
                    InstaxUtil.logDebug(logTag, "Instax\u691c\u51fa\u30ad\u30e3\u30f3\u30bb\u30eb(EVENT_DETECT_AP_CANCEL)");
                    WifiControl2.getInstance().cancelDetect();
                    updateViewState();
                    break;
                case 605:
                    InstaxUtil.logDebug(logTag, "AP\u9078\u629e\u3092\u30ad\u30e3\u30f3\u30bb\u30eb(EVENT_SELECT_AP_CANCEL)");
                    updateViewState();
                    break;
                case 607:
                    InstaxUtil.logDebug(logTag, "Instax\u63a5\u7d9a\u30ad\u30e3\u30f3\u30bb\u30eb");
                    WifiControl2.getInstance().cancelConnect();
                    updateViewState();
                    break;
                case 608: {
                    InstaxUtil.logDebug(logTag, "Instax\u63a5\u7d9a\u5b8c\u4e86");
                    connectDialog.showConnectAttempt();
                    // arg1 1 keeps the progress dialog when 500 closes the connect dialog a second
                    // later.
                    next.what = 500;
                    next.arg1 = 1;
                    handler.sendMessageDelayed(next, 1000L);
                    currentSsid = null;
                    // Wait until the connected SSID can be read, asking again every 100 ms from
                    // the handler instead of spinning on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentSsid = WifiControl2.getInstance().getCurrentSsid();
                            if (currentSsid == null) {
                                handler.postDelayed(this, 100L);
                                return;
                            }
                            progressDialog.showProgress();
                            // 700 needs currentSsid to look up the stored password.
                            Message initialMessage = Message.obtain();
                            initialMessage.what = 700;
                            handler.sendMessage(initialMessage);
                        }
                    });
                    break;
                }
                case 609: {
                    int inputMode = message.arg1;
                    // arg1 1 and 0 pick the two password input variants; any other value is a
                    // connection failure.
                    if (inputMode == 1) {
                        connectDialog.showPasswordInput(true);
                        connectDialog.show();
                    } else if (inputMode == 0) {
                        connectDialog.showPasswordInput(false);
                        connectDialog.show();
                    } else {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                }
                case 610: {
                    InstaxUtil.logDebug(logTag, "\u5165\u529b\u3057\u305f\u30d1\u30b9\u30ef\u30fc\u30c9\u3092\u53d6\u5f97");
                    progressDialog.showProgress();
                    // The password arrives as an int in arg1 and is not logged.
                    int password = message.arg1;
                    InstaxUtil.logDebug(logTag, "\u30d1\u30b9\u30ef\u30fc\u30c9(int) : ****");
                    InstaxUtil.logDebug(logTag, "instax \u521d\u671f\u5316\u51e6\u7406\u958b\u59cb[EVENT_CONNECT_INSTAX_FIN]");
                    InstaxControl.getInstance().setCurrentPassword(password);
                    InstaxControl.getInstance().runMode(1);
                    next.what = 500;
                    next.arg1 = 1;
                    handler.sendMessage(next);
                    break;
                }
                case 611: {
                    InstaxUtil.logDebug(logTag, "\u8a2d\u5b9a\u753b\u9762\u3092\u8868\u793a");
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (connectDialog != null && connectDialog.isShowing()) {
                        connectDialog.dismiss();
                    }
                    Intent intent = new Intent(getApplicationContext(), SettingPasswordActivity.class);
                    intent.putExtra(getResources().getString(StringResources.extraScreenId), InstaxUtil.ScreenId.PREVIEW.value);
                    // The password screen's result comes back with request code 103.
                    startActivityForResult(intent, 103);
                    next.what = 500;
                    handler.sendMessage(next);
                    break;
                }
                case 612:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    updateViewState();
                    break;
                case 630:
                case 632:
                    connectDialog.showPrinterSearchTimeout();
                    connectDialog.show();
                    updateViewState();
                    break;
                case 631:
                case 633:
                    connectDialog.showConnectTimeout();
                    connectDialog.show();
                    // A retry clears printRequested, so the print has to be requested again.
                    retryEnabled = true;
                    printRequested = false;
                    break;
                case 634:
                    if (!progressDialog.isShowing()) {
                        progressDialog.showProgress();
                    }
                    break;
                case 700: {
                    // Flags from the last attempt are cleared before connecting again.
                    filmEmpty = false;
                    otherUserConnected = false;
                    InstaxUtil.logDebug(logTag, "instax \u521d\u671f\u5316\u51e6\u7406\u958b\u59cb[EVENT_INITIAL_START]");
                    // -2 means no password is stored for this SSID; 730 checks for it.
                    int password = passwordPreferences.getInt(currentSsid, -2);
                    connectedSsid = currentSsid;
                    InstaxControl.getInstance().setCurrentPassword(password);
                    InstaxControl.getInstance().runMode(1);
                    break;
                }
                case 701: {
                    Object obj = message.obj;
                    if (obj != null) {
                        printerInfo = (PrinterStatus) obj;
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    connectStatus = true;
                    updateConnectionStatus();
                    // obj may be null, in which case printerInfo from an earlier event is kept. It
                    // must be set by the time modelName is read.
                    String modelName = printerInfo.message;
                    // This model name is handled as the SP1 name here, in 545 and when choosing
                    // the send option.
                    if (modelName.equals("INSTAX-xxxx")) {
                        modelName = InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName();
                    }
                    String savedModelName = preferences.getString(getResources().getString(StringResources.prefKeyPrinterModel), null);
                    InstaxUtil.PrinterModel savedModel = null;
                    for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                        if (model.getModelName().equals(savedModelName)) {
                            savedModel = model;
                        }
                    }
                    // A different model is written to preferences before the series check. A
                    // second connection to the same printer therefore compares equal and goes on
                    // to print.
                    if (!modelName.equals(savedModelName)) {
                        InstaxUtil.PrinterModel connectedModel = null;
                        for (InstaxUtil.PrinterModel model : InstaxUtil.PrinterModel.values()) {
                            if (model.getModelName().equals(modelName)) {
                                connectedModel = model;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getResources().getString(StringResources.prefKeyPrinterModel), modelName);
                                editor.commit();
                                break;
                            }
                        }
                        // A change of printer series stops here without sending; the
                        // printer-changed dialog is shown instead.
                        if (savedModel != null && connectedModel.getAspectRatio() != savedModel.getAspectRatio()) {
                            printerChangedDialog.show();
                            break;
                        }
                    }
                    // && binds tighter than ||. Sending happens when a print was requested and the
                    // film is not empty. In resume mode it also happens for every print after the
                    // first.
                    if (printRequested && !filmEmpty
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE && !firstPrint) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        hideEditButtons();
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u958b\u59cb");
                        renderPreviewBitmap();
                        // In continuous printing the edited image is saved as sending starts.
                        if (isPairTemplate()) {
                            saveTemplateToPreferences();
                        }
                        // Decides which result actions stay enabled. Standard templates enable
                        // everything, except share and edit on reprint. Pair templates enable them
                        // only before the first of the two prints. Limited templates and resume
                        // mode enable them only on the first print of the set.
                        TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                        boolean enableSave;
                        boolean enableShare;
                        boolean enableEdit;
                        boolean enableRetry;
                        if (type != TemplateSettings.TemplateType.TEMPLATE_LIMITED
                                && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                                enableSave = true;
                                if (printMode == InstaxUtil.ScreenId.REPRINT.value) {
                                    enableShare = false;
                                    enableEdit = false;
                                } else {
                                    enableShare = true;
                                    enableEdit = true;
                                }
                                enableRetry = true;
                            } else if (findFilmView().getPrintedCnt() == 0) {
                                enableSave = true;
                                enableShare = true;
                                enableEdit = true;
                                enableRetry = true;
                            } else {
                                enableSave = false;
                                enableShare = false;
                                enableEdit = false;
                                enableRetry = false;
                            }
                        } else if (templateView != null && templateView.getNowPrintCount() == 1) {
                            enableSave = true;
                            enableShare = true;
                            enableEdit = true;
                            enableRetry = true;
                        } else {
                            enableSave = false;
                            enableShare = false;
                            enableEdit = false;
                            enableRetry = false;
                        }
                        trackPrintAnalytics(enableSave, enableShare, enableEdit, enableRetry);
                        if (printMode != InstaxUtil.ScreenId.RTT.value) {
                            // The printer may keep a plain image for its own reprint. Limited, resume,
                            // pair and RTT images are always sent with the no-reprint option.
                            if ((templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED)
                                    && EditState.getMode() != EditState.EditorMode.RESUME_MODE
                                    && (type == null || (type.getValue() & ~0xffff)
                                    != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())) {
                                // The no-keep option is used only when the reprint setting is off
                                // and the printer is not SP1; otherwise the option is null.
                                String sendOption = !preferences.getBoolean(getResources().getString(StringResources.prefKeyPrintBorder), true)
                                        && !printerInfo.message.equals(InstaxUtil.PrinterModel.PRINTER_MODEL_SP1.getModelName())
                                        ? getResources().getString(StringResources.sendOptionNoBorder)
                                        : null;
                                InstaxControl.getInstance().runSendImage(3, previewBitmap, sendOption);
                            } else {
                                InstaxControl.getInstance().runSendImage(3, previewBitmap,
                                        getResources().getString(StringResources.sendOptionTemplate));
                            }
                        } else {
                            InstaxControl.getInstance().runSendImage(3, previewBitmap,
                                    getResources().getString(StringResources.sendOptionTemplate));
                        }
                        // Swipe is turned back on once sending starts; 504 and 736 turn it off.
                        CustomViewPager pager = viewPager;
                        if (pager != null) {
                            pager.setSwipe(true);
                        }
                        break;
                    }
                    // With no pending request the printer is only shown as ready and nothing is
                    // sent.
                    nextButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    showStatusLayout();
                    Animation animation = AnimationUtils.loadAnimation(this, AnimResources.blink);
                    cancelButton.startAnimation(animation);
                    completeHintTextView.setVisibility(View.VISIBLE);
                    break;
                }
                case 702:
                    filmEmpty = false;
                    otherUserConnected = false;
                    InstaxUtil.logDebug(logTag, "instaxInfo \u53d6\u5f97\u958b\u59cb");
                    InstaxControl.getInstance().runMode(2);
                    progressDialog.showProgress();
                    break;
                case 703: {
                    otherUserConnected = false;
                    filmEmpty = false;
                    printerInfo = (PrinterStatus) message.obj;
                    TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                    // A continuous run goes on only while the printer reports status 0, the user
                    // has not cancelled and the run is not finished.
                    if (isPairTemplate() && printerInfo.sent == 0 && !cancelled) {
                        if ((templateView != null
                                && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                                || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                                || (type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
                                && !printFinished) {
                            showResumeLayout(true);
                            printRequested = true;
                            connectDialog.showPrintPause();
                            connectDialog.show();
                            break;
                        }
                    }
                    // Both blocks below act alike. After a finished run, event 10 is sent and the
                    // finished dialog shown. After a cancel, the screen is restored. Otherwise 701
                    // runs again to send the next image.
                    if (templateView != null
                            && (templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE)) {
                        if (printFinished) {
                            InstaxControl.getInstance().runMode(10);
                            connectDialog.showPrintEnd();
                            connectDialog.show();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            break;
                        }
                        if (cancelled) {
                            showResumeLayout(false);
                            updateConnectionStatus();
                            updateViewState();
                            break;
                        }
                        printFinished = false;
                        next.what = 701;
                        handler.sendMessage(next);
                        break;
                    }
                    if (printFinished) {
                        InstaxControl.getInstance().runMode(10);
                        connectDialog.showPrintEnd();
                        connectDialog.show();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    if (cancelled) {
                        showResumeLayout(false);
                        updateConnectionStatus();
                        updateViewState();
                        break;
                    }
                    printFinished = false;
                    next.what = 701;
                    handler.sendMessage(next);
                    break;
                }
                case 704: {
                    PrintEvent event = (PrintEvent) message.obj;
                    // Only idle with RET_OK means the send thread started; anything else goes to
                    // 736.
                    if (event.state == PrintEvent.PrintState.ST_IDLE && event.result == PrintEvent.PrintResult.RET_OK) {
                        Analytics.sendScreen(getApplicationContext(), "DataSending");
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u30b9\u30ec\u30c3\u30c9\u8d77\u52d5");
                        if (progressDialog.isShowing()) {
                            InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                            progressDialog.dismiss();
                        }
                        break;
                    }
                    next.what = 736;
                    next.obj = event;
                    handler.sendMessage(next);
                    break;
                }
                case 705: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u7d42\u4e86");
                    TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                    sendingLayout.setVisibility(View.INVISIBLE);
                    InstaxUtil.stopProgressAnimation(sendingImage);
                    printProgress.setProgress(0);
                    int nowPrintCount;
                    int printCount;
                    // Limited templates and resume mode show "now of total" from the template
                    // view. Pairs show "n of 2". Other prints show only a printing text.
                    if (templateView != null && (templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            && templateView.getNowPrintCount() <= templateView.getPrintCount()
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                            && templateView.getNowPrintCount() <= templateView.getPrintCount())) {
                        nowPrintCount = templateView.getNowPrintCount();
                        printCount = templateView.getPrintCount();
                        printCountText.setText(String.format(getString(StringResources.printCountFormat),
                                Integer.valueOf(nowPrintCount), Integer.valueOf(printCount)));
                    } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                        nowPrintCount = findFilmView().getPrintedCnt() + 1;
                        printCountText.setText(String.format(getString(StringResources.printCountFormat),
                                Integer.valueOf(nowPrintCount), Integer.valueOf(2)));
                        printCount = 2;
                    } else {
                        printCountText.setText(StringResources.printingText);
                        nowPrintCount = 0;
                        printCount = 0;
                    }
                    printingLayout.setVisibility(View.VISIBLE);
                    // Stop is offered during a multi-print run while prints remain and nothing was
                    // cancelled.
                    if ((templateView != null && templateView.getTemplateGroup() == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED
                            || EditState.getMode() == EditState.EditorMode.RESUME_MODE
                            || (type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue())
                            && !cancelled && nowPrintCount != printCount) {
                        stopPrintText.setEnabled(true);
                        stopPrintText.setVisibility(View.VISIBLE);
                    }
                    Analytics.sendScreen(getApplicationContext(), "Printing");
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u958b\u59cb");
                    InstaxControl.getInstance().runMode(4);
                    break;
                }
                case 708: {
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u30b9\u30ec\u30c3\u30c9\u8d77\u52d5");
                    PrintEvent event = (PrintEvent) message.obj;
                    // Event 7 is also sent by 714 after each progress value.
                    if (event.state == PrintEvent.PrintState.ST_IDLE && event.result == PrintEvent.PrintResult.RET_OK) {
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;
                }
                case 709: {
                    TemplateSettings.TemplateType type = templateItems.get(currentTemplateIndex).type;
                    int printMode = this.printMode;
                    // Printed images are saved in every mode except RTT and reprint. A limited
                    // template saves only on the first print of its set. For a pair, the printed
                    // count goes along so 505 can pick the first or the second file.
                    if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != InstaxUtil.ScreenId.REPRINT.value) {
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            next.what = 505;
                            next.arg1 = findFilmView().getPrintedCnt();
                            next.obj = type;
                            handler.sendMessage(next);
                        } else if (templateView == null) {
                            next.what = 505;
                            next.arg1 = 0;
                            next.obj = type;
                            handler.sendMessage(next);
                        } else {
                            TemplateSettings.TemplateGroup templateGroup = templateView.getTemplateGroup();
                            TemplateSettings.TemplateGroup limited = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED;
                            if (templateGroup != limited
                                    || templateView.getTemplateGroup() == limited && templateView.getNowPrintCount() == 1) {
                                next.what = 505;
                                next.arg1 = 0;
                                next.obj = type;
                                handler.sendMessage(next);
                            }
                        }
                    }
                    if (isPairTemplate()) {
                        int printedCount;
                        int totalCount;
                        // A pair always counts as two prints; countUpPrinted advances the pair
                        // view.
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            printedCount = findFilmView().getPrintedCnt() + 1;
                            findFilmView().incrementPrintedCount();
                            totalCount = 2;
                        } else {
                            printedCount = templateView.getNowPrintCount();
                            totalCount = templateView.getPrintCount();
                        }
                        // This was not the last print of the run. The count moves on, and the run
                        // continues when the next status arrives in 703.
                        if (printedCount < totalCount) {
                            InstaxUtil.logDebug(logTag,
                                    String.format("\u9023\u7d9a\u5370\u5237\u4e2d : %d / %d\u679a\u76ee\u3092\u5370\u5237\u5b8c\u4e86",
                                            Integer.valueOf(printedCount), Integer.valueOf(totalCount)));
                            printFinished = false;
                            if (templateView != null) {
                                templateView.setNowPrintCount(templateView.getNowPrintCount() + 1);
                                updatePrintCountInfo();
                            }
                            // The next print is the last one, so stopping is no longer offered.
                            if (printedCount + 1 == totalCount) {
                                stopPrintText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            InstaxUtil.logDebug(logTag, "\u9023\u7d9a\u753b\u50cf\u5370\u5237\u7d42\u4e86");
                            finishPrinting();
                            printFinished = true;
                        }
                    } else {
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u7d42\u4e86");
                        finishPrinting();
                        printFinished = true;
                    }
                    if (((PrintEvent) message.obj).result == PrintEvent.PrintResult.RET_OK) {
                        printProgress.setProgress(100);
                    }
                    if (!InstaxUtil.isEmpty(affiliateId)) {
                        Analytics.sendEvent(getApplicationContext(), "Affiliate", affiliateId);
                    }
                    int currentMode = printMode;
                    // Integer.MIN_VALUE in printMode means no screen mode, and then no printed
                    // state is stored.
                    if (currentMode != InstaxUtil.ScreenId.REPRINT.value && currentMode != Integer.MIN_VALUE) {
                        if (InstaxUtil.isSnsScreen(currentMode)) {
                            if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                                int printedCnt = findFilmView().getPrintedCnt();
                                // A pair image counts as printed only after both halves, when its
                                // printed count reaches 2.
                                if (printedCnt == 2) {
                                    Photo photo = editorModel.getPhoto(currentPhotoIndex);
                                    InstaxUtil.getAlbumId(getApplicationContext(), imagePath, photo.folderName, 1);
                                }
                            } else if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                                Photo photo = editorModel.getPhoto(currentPhotoIndex);
                                InstaxUtil.getAlbumId(getApplicationContext(), imagePath, photo.folderName, 1);
                            }
                        } else if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                            int printedCnt = findFilmView().getPrintedCnt();
                            if (printedCnt == 2) {
                                String path = imagePath;
                                InstaxUtil.getAlbumId(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path), 1);
                            }
                        } else if ((type.getValue() & ~0xffff) != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            String path = imagePath;
                            InstaxUtil.getAlbumId(getApplicationContext(), path, InstaxUtil.getLastModifiedString(path), 1);
                        }
                        // For split templates each frame's own source image is marked printed.
                        // Only frame slots that have a child view are marked.
                        if ((type.getValue() & ~0xffff) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()) {
                            int selected = findBunkatsuViewIndex(overlayLayout);
                            TemplateBunkatsuView splitView = (TemplateBunkatsuView) overlayLayout.getChildAt(selected);
                            PrintSettings[] frameInfos = splitView.getBunkatsuTemplateInfo();
                            int childIndex = 0;
                            for (PrintSettings frameInfo : frameInfos) {
                                if (splitView.getChildAt(childIndex) != null) {
                                    InstaxUtil.getAlbumId(getApplicationContext(), frameInfo.label, frameInfo.folderName, 1);
                                }
                                childIndex++;
                            }
                        }
                        if (printFinished) {
                            setFooterVisibility(View.VISIBLE);
                        }
                    }
                    if (printFinished) {
                        Analytics.sendScreen(getApplicationContext(), "ImagePreview");
                    }
                    connectDialog.showPrintEnd();
                    // Event 2 is the same request 511 and 702 send before a print.
                    InstaxControl.getInstance().runMode(2);
                    break;
                }
                case 713:
                case 741:
                    updateViewState();
                    break;
                case 714:
                    if (InstaxControl.getInstance().isPrinting()) {
                        // obj must be an integer string; it is read as a percent.
                        int progress = Integer.parseInt(message.obj.toString());
                        printProgress.setProgress(progress);
                        InstaxUtil.logDebug(logTag, "\u753b\u50cf\u5370\u5237\u9032\u6357\u7387 : " + String.valueOf(progress) + "%");
                        InstaxControl.getInstance().runMode(7);
                    }
                    break;
                case 730: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_ERROR , ErrCode : " + event.result);
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // arg1 745 marks a failed retry.
                    if (message.arg1 == 745) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                    } else {
                        PrintEvent.PrintResult result = event.result;
                        // A wrong password with none stored asks for one; with one stored, it is
                        // an authorization error.
                        if (result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            if (passwordPreferences.getInt(currentSsid, -2) == -2) {
                                int inputMode = message.arg1;
                                if (inputMode == 1) {
                                    connectDialog.showPasswordInput(true);
                                    connectDialog.show();
                                } else if (inputMode == 0) {
                                    connectDialog.showPasswordInput(false);
                                    connectDialog.show();
                                } else {
                                    errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                                }
                            } else {
                                errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                            }
                        } else if (result == PrintEvent.PrintResult.E_OTHER_USED && printRequested) {
                            errorDialog.showError(event);
                            otherUserConnected = true;
                        } else {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        }
                    }
                    connectStatus = false;
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            showPrintingState();
                            if (printMode == InstaxUtil.ScreenId.RTT.value) {
                                onResumeLayoutDone();
                            }
                        } else {
                            showResumeLayout(false);
                        }
                    } else {
                        showResumeLayout(false);
                    }
                    updateConnectionStatus();
                    break;
                }
                case 731: {
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_INITIAL_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    PrintEvent event = new PrintEvent();
                    // arg1 1 means battery empty, otherwise film empty; the printer still counts
                    // as ready, shown with an error status.
                    if (message.arg1 == 1) {
                        InstaxUtil.logDebug(logTag, "\u30d0\u30c3\u30c6\u30ea\u30fc\u5207\u308c");
                        event.result = PrintEvent.PrintResult.E_BATTERY_EMPTY;
                        errorDialog.showError(event);
                    } else {
                        InstaxUtil.logDebug(logTag, "\u30d5\u30a3\u30eb\u30e0\u5207\u308c");
                        event.result = PrintEvent.PrintResult.E_FILM_EMPTY;
                        errorDialog.showError(event);
                    }
                    connectStatus = true;
                    nextButton.setVisibility(View.INVISIBLE);
                    statusTitleText.setVisibility(View.INVISIBLE);
                    errorTitleText.setVisibility(View.VISIBLE);
                    statusLayout.setBackgroundColor(getResources().getColor(ColorResources.errorBackground));
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            statusText.setVisibility(View.INVISIBLE);
                            showStatusLayout();
                            completeHintTextView.setVisibility(View.VISIBLE);
                        } else {
                            showResumeLayout(false);
                        }
                    } else {
                        showResumeLayout(false);
                    }
                    updateConnectionStatus();
                    break;
                }
                case 732: {
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // arg1 745 is a failed retry; arg2 1 carries a new printer status in obj.
                    if (message.arg1 == 745) {
                        InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR(Retry Error)");
                        if (message.arg2 == 1) {
                            errorDialog.showSendFailDialog(StringResources.printErrorMessage);
                            printerInfo = (PrinterStatus) message.obj;
                            updateConnectionStatus();
                        } else {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                        }
                        if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                            if (templateView == null
                                    || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                                infoLayout.setVisibility(View.VISIBLE);
                                actionLayout.setVisibility(View.INVISIBLE);
                                printingLayout.setVisibility(View.INVISIBLE);
                                backButton.setVisibility(View.VISIBLE);
                                InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                                if (printMode == reprint.value) {
                                    reprintButton.setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                                    if (printMode != InstaxUtil.ScreenId.RTT.value && printMode != reprint.value) {
                                        findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                                    }
                                }
                                sendingLayout.setVisibility(View.INVISIBLE);
                                InstaxUtil.stopProgressAnimation(sendingImage);
                                nextButton.setVisibility(View.INVISIBLE);
                                showStatusLayout();
                                completeHintTextView.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        showResumeLayout(false);
                        break;
                    }
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_ERROR , ErrCode : " + event.result);
                    PrintEvent.PrintResult result = event.result;
                    if (result == PrintEvent.PrintResult.E_OTHER_USED && printRequested) {
                        errorDialog.showError(event);
                        otherUserConnected = true;
                        break;
                    }
                    if (result == PrintEvent.PrintResult.E_UNMATCH_PASS) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    if (result == PrintEvent.PrintResult.E_COVER_OPEN) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_COVER_OPEN_ERROR);
                        break;
                    }
                    // If the printer was ready, this failure disconnects and returns to the ready
                    // layout.
                    if (connectStatus) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                        connectStatus = false;
                        InstaxControl.getInstance().runMode(10);
                        showPrintingState();
                        updateConnectionStatus();
                        break;
                    }
                    errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    break;
                }
                case 733:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_EMPTY_ERROR");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent event = new PrintEvent();
                        if (message.arg1 == 1) {
                            InstaxUtil.logDebug(logTag, "\u30d0\u30c3\u30c6\u30ea\u30fc\u5207\u308c");
                            event.result = PrintEvent.PrintResult.E_BATTERY_EMPTY;
                        } else {
                            InstaxUtil.logDebug(logTag, "\u30d5\u30a3\u30eb\u30e0\u5207\u308c");
                            event.result = PrintEvent.PrintResult.E_FILM_EMPTY;
                        }
                        errorDialog.showError(event);
                    }
                    // filmEmpty blocks sending in 701 and the ready layout in 1101 until it is
                    // cleared.
                    filmEmpty = true;
                    connectStatus = true;
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            nextButton.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                            showStatusLayout();
                            completeHintTextView.setVisibility(View.VISIBLE);
                        } else {
                            showResumeLayout(false);
                        }
                    } else {
                        showResumeLayout(false);
                    }
                    updateConnectionStatus();
                    break;
                case 734:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_UNMATCH_PASS");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    // With a print requested only the authorization error is shown and the printer
                    // state is left as it was.
                    if (printRequested) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_AUTHORIZATION_ERROR);
                        break;
                    }
                    errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CONNECT_TO_PRINTER);
                    connectStatus = false;
                    showPrintingState();
                    updateConnectionStatus();
                    break;
                case 735:
                    printerInfo = (PrinterStatus) message.obj;
                    InstaxUtil.logDebug(logTag, "EVENT_GETINF_COVER_OPEN");
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    if (printRequested) {
                        PrintEvent event = new PrintEvent();
                        InstaxUtil.logDebug(logTag, "\u30ab\u30d0\u30fc\u30aa\u30fc\u30d7\u30f3");
                        event.result = PrintEvent.PrintResult.E_COVER_OPEN;
                        errorDialog.showError(event);
                    }
                    connectStatus = true;
                    nextButton.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    sendingLayout.setVisibility(View.INVISIBLE);
                    showStatusLayout();
                    completeHintTextView.setVisibility(View.VISIBLE);
                    updateConnectionStatus();
                    break;
                case 736: {
                    PrintEvent event = (PrintEvent) message.obj;
                    InstaxUtil.logDebug(logTag, "\u753b\u50cf\u9001\u4fe1\u5931\u6557 : " + event.result);
                    // printBitmap is recycled and nulled before anything else, so every branch
                    // below leaves it null. Any later send reads null unless printBitmap is set
                    // again.
                    Bitmap bitmap = previewBitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        previewBitmap.recycle();
                        previewBitmap = null;
                        System.gc();
                    }
                    if (progressDialog.isShowing()) {
                        InstaxUtil.logDebug(logTag, "\u51e6\u7406\u4e2d\u30c0\u30a4\u30a2\u30ed\u30b0\u3092\u975e\u8868\u793a");
                        progressDialog.dismiss();
                    }
                    PrintEvent.PrintResult result = event.result;
                    // These result codes end this send with only a message. The screen switches to
                    // the error status and no retry is started.
                    if (result != PrintEvent.PrintResult.E_MAKE_SOCKET
                            && result != PrintEvent.PrintResult.E_RCV_TIMEOUT
                            && result != PrintEvent.PrintResult.E_RCV_FRAME
                            && result != PrintEvent.PrintResult.E_FILM_EMPTY
                            && result != PrintEvent.PrintResult.E_BATTERY_EMPTY
                            && result != PrintEvent.PrintResult.E_IMAGE_SIZE_OVER
                            && result != PrintEvent.PrintResult.E_NOT_IMAGE_DATA
                            && result != PrintEvent.PrintResult.E_OTHER_USED
                            && result != PrintEvent.PrintResult.E_PRINTING
                            && result != PrintEvent.PrintResult.E_EJECTING
                            && result != PrintEvent.PrintResult.E_NOT_SUPPORTED
                            && result != PrintEvent.PrintResult.E_NOT_FIRMWARE_DATA
                            && result != PrintEvent.PrintResult.E_FWUPDATE_FAIL
                            && result != PrintEvent.PrintResult.E_SND_TIMEOUT) {
                        // Connection-class codes reconnect with the stored password and retry.
                        // Codes in neither list show the generic retry dialog and drop the printer
                        // back to not ready.
                        if (result != PrintEvent.PrintResult.E_NOT_FOUND
                                && result != PrintEvent.PrintResult.E_CONNECT
                                && result != PrintEvent.PrintResult.E_COVER_OPEN
                                && result != PrintEvent.PrintResult.E_TESTING
                                && result != PrintEvent.PrintResult.E_UNMATCH_PASS) {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_SEND_IMAGE_RETRY);
                            showPrintingState();
                            connectStatus = false;
                            updateConnectionStatus();
                        } else {
                            // Reconnect with the stored password and retry
                            int password = passwordPreferences.getInt(currentSsid, -2);
                            // -2 is the value read when no password is stored for this SSID, the
                            // same default 700 and 730 use.
                            InstaxControl.getInstance().setRetryPending(true);
                            InstaxControl.getInstance().setCurrentPassword(password);
                            InstaxControl.getInstance().runMode(1);
                        }
                    } else {
                        if (result == PrintEvent.PrintResult.E_OTHER_USED) {
                            errorDialog.showError(event);
                            otherUserConnected = true;
                        } else if (result == PrintEvent.PrintResult.E_BATTERY_EMPTY) {
                            errorDialog.showSendFailDialog(StringResources.batteryEmptyMessage);
                        } else {
                            errorDialog.showSendFailDialog(StringResources.printErrorMessage);
                        }
                        infoLayout.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                        statusTitleText.setVisibility(View.INVISIBLE);
                        errorTitleText.setVisibility(View.VISIBLE);
                        statusLayout.setBackgroundColor(getResources().getColor(ColorResources.errorBackground));
                        statusText.setVisibility(View.VISIBLE);
                        showStatusLayout();
                        completeHintTextView.setVisibility(View.INVISIBLE);
                        actionLayout.setVisibility(View.INVISIBLE);
                        sendingLayout.setVisibility(View.INVISIBLE);
                        InstaxUtil.stopProgressAnimation(sendingImage);
                        printingLayout.setVisibility(View.INVISIBLE);
                        backButton.setVisibility(View.VISIBLE);
                        InstaxUtil.ScreenId reprint = InstaxUtil.ScreenId.REPRINT;
                        if (printMode == reprint.value) {
                            reprintButton.setVisibility(View.VISIBLE);
                        }
                        findViewById(IdResources.printCountButton).setVisibility(View.VISIBLE);
                        InstaxUtil.ScreenId rtt = InstaxUtil.ScreenId.RTT;
                        if (printMode != rtt.value && printMode != reprint.value) {
                            findViewById(IdResources.cropButton).setVisibility(View.VISIBLE);
                        }
                        if (InstaxUtil.isSnsScreen(printMode)) {
                            WifiControl.enableWifi(getApplicationContext());
                        }
                        scalableView.setTouchable(false);
                    }
                    CustomViewPager pager = viewPager;
                    if (pager != null) {
                        pager.setSwipe(false);
                    }
                    break;
                }
                case 737: {
                    InstaxUtil.logDebug(logTag, "EVENT_PRNT_IMAGE_ERROR");
                    connectStatus = false;
                    printFinished = true;
                    finishPrinting();
                    if (EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        if (templateView == null
                                || templateView.getTemplateGroup() != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED) {
                            if (printingLayout.getVisibility() == View.VISIBLE) {
                                showPrintingState();
                            }
                        } else {
                            showResumeLayout(false);
                        }
                    } else {
                        showResumeLayout(false);
                    }
                    updateConnectionStatus();
                    PrintEvent event = (PrintEvent) message.obj;
                    // Battery empty gets the printer's own message; everything else gets the
                    // generic print error.
                    if (event.result != PrintEvent.PrintResult.E_BATTERY_EMPTY) {
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_PRINT_ERROR);
                        break;
                    }
                    errorDialog.showError(event);
                    break;
                }
                case 738:
                    InstaxUtil.logDebug(logTag, "EVENT_SEND_IMAGE_CANCEL_ERROR");
                    errorDialog.showMessage(ErrorDialogManager.ErrorType.FAILED_CANCEL_ERROR);
                    break;
                case 739:
                    updateViewState();
                    break;
                case 740:
                    errorDialog.showMessage(ErrorDialogManager.ErrorType.FUNCTION_VERSION_UNMATCH_ERROR);
                    break;
                case 744: {
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_FUNCTION_VER_SUCCESS]");
                    SharedPreferences.Editor editor = passwordPreferences.edit();
                    editor.putInt(currentSsid, InstaxControl.getInstance().getCurrentPassword());
                    editor.commit();
                    InstaxControl.getInstance().runMode(15);
                    break;
                }
                case 757: {
                    InstaxUtil.logDebug(logTag, "[EVENT_FW_UPDATE]");
                    PrinterStatus status = (PrinterStatus) message.obj;
                    Intent intent = new Intent(getApplicationContext(), SettingPrinterFirmversionActivity.class);
                    intent.putExtra(getResources().getString(StringResources.extraScreenId), InstaxUtil.ScreenId.PREVIEW.value);
                    intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_FW_VERSION.getKey(), status.paperCount);
                    intent.putExtra(InstaxUtil.PrinterInfoKey.KEY_CURRENT_TARGET_NAME.getKey(), printerInfo.message);
                    // The firmware screen's result comes back with request code 543.
                    startActivityForResult(intent, 543);
                    break;
                }
                case 800:
                    // arg1 1 shows the image and any other value hides it; obj is read as an int
                    // through its string form.
                    changeImageVisibility(message.arg1 == 1, Integer.valueOf(message.obj.toString()));
                    break;
                case 1101:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The ready layout is shown only when there is no film, user, image or print
                    // problem and the screen is not in resume mode.
                    if (!filmEmpty && !otherUserConnected && !imageLoadFailed && !printRequested
                            && EditState.getMode() != EditState.EditorMode.RESUME_MODE) {
                        showPrintingState();
                        connectStatus = false;
                        updateConnectionStatus();
                    }
                    updateViewState();
                    // All per-attempt flags are reset after the check above.
                    imageLoadFailed = false;
                    printRequested = false;
                    otherUserConnected = false;
                    filmEmpty = false;
                    apChanged = false;
                    break;
                case 1102:
                    connectStatus = false;
                    lastSsid = null;
                    // A pending download slot opens the album screen when not on printer Wi-Fi,
                    // else shows a network error.
                    if (downloadSlot != Integer.MIN_VALUE) {
                        if (!WifiControl.enableWifi(getApplicationContext())) {
                            openActivity(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    reloadImage();
                    break;
                case 1103:
                    // arg1 1 closes the preview, unless a share target is still on printer Wi-Fi.
                    if (message.arg1 == 1) {
                        if (InstaxUtil.isSnsScreen(printMode) && WifiControl.enableWifi(getApplicationContext())) {
                            errorDialog.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR2);
                            break;
                        }
                        releaseAndFinish();
                        break;
                    }
                    connectStatus = false;
                    lastSsid = null;
                    if (downloadSlot != Integer.MIN_VALUE) {
                        if (!WifiControl.enableWifi(getApplicationContext())) {
                            openActivity(PhotoSNSAlbumActivity.class);
                            break;
                        }
                        errorDialog.showMessage(ErrorDialogManager.ErrorType.NETWORK_NOT_ENABLE_ERROR);
                        break;
                    }
                    reloadImage();
                    break;
                case 1104:
                    InstaxUtil.logDebug(logTag, "[EVENT_GET_PASSWORD_ENABLE]");
                    break;
                case 1107: {
                    TemplateSettings.IntTriple date = (TemplateSettings.IntTriple) message.obj;
                    DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker picker, int year, int month, int day) {
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            // month is 0-based, as in Calendar and DatePickerDialog.
                            calendar.set(year, month, day);
                            PreviewActivity.this.templateView.setEditText(format.format(calendar.getTime()));
                            // The chosen date is stored so dismiss and cancel can redraw it.
                            TemplateSettings.put(TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR,
                                    new TemplateSettings.IntTriple(year, month, day));
                            PreviewActivity.this.appController.setApplied(true);
                        }
                    }, date.first, date.second, date.third);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // onDateSet runs before dismiss, so this shows the newly chosen date.
                            // After a cancel it shows the last stored date.
                            TemplateSettings.IntTriple saved = (TemplateSettings.IntTriple) TemplateSettings.get(
                                    TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR);
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(saved.first, saved.second, saved.third);
                            PreviewActivity.this.templateView.setEditText(format.format(calendar.getTime()));
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            TemplateSettings.IntTriple saved = (TemplateSettings.IntTriple) TemplateSettings.get(
                                    TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR);
                            DateFormat format = InstaxUtil.getDateFormat(PreviewActivity.this.getApplicationContext());
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(saved.first, saved.second, saved.third);
                            PreviewActivity.this.templateView.setEditText(format.format(calendar.getTime()));
                            dialogInterface.cancel();
                        }
                    });
                    dialog.show();
                    break;
                }
                case 1113: {
                    Intent intent = new Intent();
                    // IsForceClose tells the caller the screen was closed by force.
                    intent.putExtra("IsForceClose", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    releaseAndFinish();
                    break;
                }
                case 8100:
                case 8200:
                    // The print count is copied to the sub template only when both views exist.
                    if (templateView != null) {
                        if (subTemplateView != null) {
                            subTemplateView.setPrintCount(templateView.getPrintCount());
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(logTag, "handleMessage() [Exception \u767a\u751f]", e, true);
        }
        // Runs after every event except 528, which returns early.
        InstaxUtil.setLockedView(null);
        return false;
    }


    public void showLocationError() {
        new ErrorDialogManager(
                activity, new Handler(this)).showMessage(ErrorDialogManager.ErrorType.LOCATION_DATA_GET_FAIL_ERROR);
    }


    public int getCurrentItemFlags() {
        // Throws if currentTemplateIndex is outside templateItems, including when the list is empty.
        TemplateSettings.Template template = (TemplateSettings.Template) this.templateItems.get(this.currentTemplateIndex);
        // Keeps only the upper 16 bits of the type value and clears the lower 16, e.g. 0x00030002
        // becomes 0x00030000.
        return template.type.getValue() & -65536;
    }


    public TemplateSettings.Template getCurrentItem() {
        return (TemplateSettings.Template) this.templateItems.get(this.currentTemplateIndex);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 103:
                // The shared control object is pointed back at this activity's handler before
                // anything runs, so its callbacks reach this screen.
                InstaxControl.getInstance().setHandler(this.handler);
                if (resultCode == Activity.RESULT_OK) {
                    InstaxControl.getInstance().runMode(2);
                } else {
                    this.releaseControlParts();
                }
                break;
            case 529: {
                // Edited text returned for the selected template
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                Bundle extra = data.getExtras();
                if (extra != null) {
                    String result = extra.getString("contents");
                    // Marks the edit state as pending before the new text is stored.
                    this.appController.setPending(true);
                    // Edit flag 1 and 2 send the text to different fields per template group.
                    // Groups not listed store nothing, but the view still receives the text below.
                    if (this.templateView.getEditFlg() == 1) {
                        switch (this.templateView.getTemplateGroup()) {
                            case TEMPLATE_GROUP_LIMITED:
                                this.draftTitle = result;
                                break;
                            case TEMPLATE_GROUP_TEXT:
                                this.adjustKey = result;
                                break;
                            default:
                                break;
                        }
                    } else if (this.templateView.getEditFlg() == 2) {
                        switch (this.templateView.getTemplateGroup()) {
                            case TEMPLATE_GROUP_LIMITED:
                                this.discardKey = result;
                                break;
                            case TEMPLATE_GROUP_TEXT:
                                this.scaleKey = result;
                                break;
                            case TEMPLATE_GROUP_FACEBOOK:
                                this.draftSubtitle = result;
                                break;
                            case TEMPLATE_GROUP_INSTAGRAM:
                                this.cropKey = result;
                                break;
                            case TEMPLATE_GROUP_WEIBO:
                                this.lastTemplateKey = result;
                                break;
                            default:
                                break;
                        }
                    }

                    this.templateView.setEditText(result);
                    break;
                }
                break;
            }

            case 539: {
                // Connection status returned
                Bundle extra = data.getExtras();
                if (extra != null) {
                    this.connectStatus = extra.getBoolean("ConnectStatus");
                    this.showPrintingState();
                    this.updateConnectionStatus();
                }
                break;
            }
            case 536:
                // Image chosen for a split template
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        this.appController.setPending(true);
                        int bunkatsuIndex = extra.getInt("BunkatsuTemplateIndex");
                        gridPosition = extra.getInt("GroupByDateGridPosition");
                        this.selectedPosition = data.getIntExtra(this.getResources()
                                .getString(StringResources.selectedMenuKey), InstaxUtil.ScreenId.GALLERY.value);
                        this.currentImageInfo = (InstaxUtil.PhotoGroup) data.getExtras().get("selectedGroup");
                        this.photoIndex = data.getIntExtra(this.getResources()
                                .getString(StringResources.filmSlotKey), -1);

                        // Share targets load their photo through the album manager, which reports
                        // back on the handler. Local images are applied at once instead.
                        if (InstaxUtil.isSnsScreen(this.selectedPosition)) {
                            PhotoAlbumManager.getInstance().loadPhotoFor(
                                    this.getApplicationContext(), this.handler, this.currentImageInfo, this.photoIndex, false);
                            this.getSelectedTemplateView().setmIsSetDownloadImage(true);
                            this.getSelectedTemplateView().setmSelectedMenuIndex(this.selectedPosition);
                        } else {
                            String imagePath = extra.getString("BunkatsuImagePath");
                            this.getSelectedTemplateView().reloadBitmapAt(imagePath,
                                    InstaxUtil.getLastModifiedString(imagePath),
                                    bunkatsuIndex);
                            // Message 540 carries Integer.MIN_VALUE in arg1, the split slot in
                            // arg2 and the image path in obj.
                            Message msg = Message.obtain();
                            msg.what = 540;
                            msg.arg1 = Integer.MIN_VALUE;
                            msg.arg2 = bunkatsuIndex;
                            msg.obj = imagePath;
                            this.handler.sendMessage(msg);
                            // Clears any pending album request back to the "no value" marker.
                            this.downloadSlot = Integer.MIN_VALUE;
                        }
                    }
                }

                // Refreshes the pager even when the pick was cancelled, so the pages always
                // redraw.
                if (this.pagerAdapter != null) {
                    this.pagerAdapter.notifyDataSetChanged();
                }
                break;

            case 543:
                // Forced update finished
                InstaxUtil.logDebug(this.logTag, "Force Update Finish");
                InstaxControl.getInstance().setHandler(this.handler);
                // Dismisses the dialog only if it is showing, and the control parts are released
                // either way.
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.releaseControlParts();
                break;
        }

    }


    // Reads resources and preferences, works out the launch source from the intent, builds views
    // and templates, then decides whether a printer connection is already in place. The steps are
    // order-dependent: the template offset needs initViews, and the connection check needs the
    // SSID prefix read near the top.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        handler = new Handler(this);
        errorDialog = new ErrorDialogManager(this, handler);

        app = (InstaxShareAppication) getApplication();

        // Guard against a second preview instance. It returns before setContentView, so every view
        // field stays null and m_IsDuplicateLaunch is the only state set.
        if (app.isArmed()) {
            InstaxUtil.logDebug(logTag, "プレビュー画面が起動中です");
            errorDialog.showMessage(ErrorDialogManager.ErrorType.NOW_PREVIEW_EXECUTING);
            this.m_IsDuplicateLaunch = true;
            return;
        }
        InstaxUtil.logDebug(logTag, "onCreate start");
        InstaxUtil.logMemoryInfo(logTag);

        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(ResourceIdsG.activity_preview);

        appNameKey = getResources().getString(StringResources.app_name);
        m_FilePathKey = getResources().getString(StringResources.key_file_path);
        m_ImgSelectKey = getResources().getString(StringResources.key_img_select);
        m_ScreenModeKey = getResources().getString(StringResources.key_screen_mode);

        m_TemplateId = getResources().getIntArray(ResourceGroupA.template_ids);
        colorArray = getResources().getIntArray(ResourceGroupA.button_colors);
        m_TemplateCount = getResources().getInteger(ResourceIdsF.template_count);
        m_TemplateColumns = getResources().getInteger(ResourceIdsF.template_columns);

        // Not inside the try block below; a resource string that is not a float throws
        // NumberFormatException and aborts onCreate.
        m_vScale = Float.parseFloat(getResources().getString(StringResources.v_scale));

        // This string is the preference key under which the last chosen template group is stored;
        // it is read at 343 and 636 and written back in the group resets.
        lastDeviceName = getResources().getString(StringResources.pref_key_template_group);
        // 547 forgets the saved template group under this key.
        templatePrefKey = lastDeviceName;

        this.preferences = getSharedPreferences(getResources().getString(StringResources.pref_name_settings), MODE_PRIVATE);
        this.mSharedPreferences = getSharedPreferences(getResources().getString(StringResources.pref_name_share), MODE_PRIVATE);
        this.passwordPreferences = getSharedPreferences(getResources().getString(StringResources.pref_name_common), MODE_PRIVATE);
        m_IsDefaultTemplate = getResources().getBoolean(ResourceGroupB.is_default_template);

        InstaxControl.getInstance().setCurrentPassword(getResources().getInteger(ResourceIdsF.printer_password));

        /** 接続先 */
        String ConnectTarget = getResources().getString(StringResources.default_connect_target);
        // A stored target or port overrides the resource default only when it is non-null and
        // non-empty.
        String Target = this.preferences.getString(getResources().getString(StringResources.pref_key_connect_target), null);
        if ((Target != null) && !Target.equals("")) {
            ConnectTarget = Target;
        }

        int ConnectPort = getResources().getInteger(ResourceIdsF.default_connect_port);
        String Port = this.preferences.getString(getResources().getString(StringResources.pref_key_connect_port), null);
        if ((Port != null) && !Port.equals("")) {
            // A stored port that is not a number throws NumberFormatException here, outside the
            // try below.
            ConnectPort = Integer.parseInt(Port);
        }

        // Only a missing value falls back to the default prefix; a stored empty string is kept,
        // and an empty prefix makes the already-connected check further down always false.
        String id = this.preferences.getString(getResources().getString(StringResources.pref_key_ssid_prefix), null);
        if (id == null) {
            id = getResources().getString(StringResources.default_ssid_prefix);
        }

        // ページサイズ
        int[] pageSize = getResources().getIntArray(ResourceGroupA.page_sizes);
        // page_sizes holds width, page height and print height at indexes 0, 1 and 2.
        frameWidth = pageSize[0];
        aspectRatio = AspectRatio.FILM_3_4;
        frameHeight = pageSize[1];
        pageHeight = pageSize[2];

        // Sp3 prints square film, so the print height is forced to the page height and pageSize[2]
        // is ignored.
        if (PrinterSettings.isPrinterModelSp3(this)) {
            aspectRatio = AspectRatio.FILM_1_1;
            pageHeight = frameHeight = pageSize[1];
        }

        //Wifi制御初期化
        WifiControl.initWifiControl(this, handler);

        this.printerInfo = new PrinterStatus();

        //インスタックス制御初期化
        InstaxControl.getInstance().setHandler(this.handler);
        InstaxControl.getInstance().setContext(getApplicationContext());

        /** 接続先設定 */
        InstaxControl.getInstance().setTarget(ConnectTarget, ConnectPort);
        InstaxControl.getInstance().setTimeout(getResources().getString(StringResources.connect_timeout));

        m_FitPage = 0.0f;
        templateOffsets = new float[2];
        m_isRetry = false;
        // Integer.MIN_VALUE means no screen mode was passed in; the template-loading branches
        // below test for it.
        this.printMode = Integer.MIN_VALUE;
        InstaxUtil.setLockedView(null);

        appController = new EditState();
        appController.setMode(EditState.EditorMode.PREVIEW_MODE);
        appController.reset();

        selectedGroup = preferences.getInt(this.lastDeviceName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());

        this.editorModel = PhotoAlbumManager.getInstance();

        this.connectDialog = new InstaxControlDialog(this);
        this.connectDialog.buildViews(this.handler);

        this.progressDialog = new ProgressDialog2(this);
        this.modelDialog = new SingleButtonDialog(this);
        this.modelDialog.setMessage(getResources().getString(StringResources.msg_setting_dialog));
        this.modelDialog.setCancelable(false);
        // For RTT this resets page size and aspect to the defaults (1:1 on Sp3), shows the film
        // switch only on Sp3, rescales the views and posts message 501 to reload. Any other mode
        // returns to MainActivity with CLEAR_TOP, flagging a return to the camera first when the
        // mode is CAMERA. The dialog is dismissed on both paths.
        this.modelDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreviewActivity.this.printMode == InstaxUtil.ScreenId.RTT.value) {
                    PreviewActivity.this.combiMode = false;
                    PreviewActivity.this.animating = true;
                    PreviewActivity.this.connectStatus = false;
                    int[] param = PreviewActivity.this.getResources().getIntArray(ResourceGroupA.page_sizes);
                    PreviewActivity.this.frameWidth = param[0];
                    PreviewActivity.this.aspectRatio = AspectRatio.FILM_3_4;
                    PreviewActivity.this.frameHeight = param[1];
                    PreviewActivity.this.pageHeight = param[2];

                    if (PrinterSettings.isPrinterModelSp3(PreviewActivity.this)) {
                        PreviewActivity.this.aspectRatio = AspectRatio.FILM_1_1;
                        PreviewActivity.this.frameHeight = param[1];
                        PreviewActivity.this.pageHeight = param[1];
                    }
                    if (PrinterSettings.isPrinterModelSp3(PreviewActivity.this.getApplicationContext())) {
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.VISIBLE);
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_square_button).setSelected(true);
                    } else {
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.GONE);
                    }
                    float scale = PreviewActivity.this.getResources().getDisplayMetrics().density;
                    PreviewActivity.this.initViews(scale);
                    Message msg = Message.obtain();
                    msg.what = 501;
                    PreviewActivity.this.handler.sendMessage(msg);

                } else {
                    Intent intent = new Intent(PreviewActivity.this.getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (PreviewActivity.this.printMode == InstaxUtil.ScreenId.CAMERA.value) {
                        PreviewActivity.this.cameraRequested = true;
                    }
                    PreviewActivity.this.startActivity(intent);
                }
                PreviewActivity.this.modelDialog.dismiss();
            }
        });
        this.printerChangedDialog = this.modelDialog;
        this.cancelDialog = new SingleButtonDialog(this);
        this.cancelDialog.setMessage(getResources().getString(StringResources.msg_cancel_dialog));
        this.cancelDialog.setCancelable(false);
        // Posts message 547 to the activity's handler, then dismisses the dialog.
        this.cancelDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = Message.obtain();
                msg.what = 547;
                PreviewActivity.this.handler.sendMessage(msg);
                PreviewActivity.this.cancelDialog.dismiss();
            }
        });
        // 546 shows it while a print was requested; its button (547) goes back to template 0.
        this.reprintDialog = this.cancelDialog;

        this.filmViews = new ArrayList<>();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;

        m_StatusBarHeight = InstaxUtil.getStatusBarHeight(this);
        // Worked example: heightPixels 1920, inset 96 and status bar 48 leave 1824 px. screenUpY =
        // floor(96 + 145.92) = 241, screenBottomY = floor(419.52) = 419, and m_ScreenHeight = 1824
        // - 241 - 419 = 1164.
        int screenUpY = (int) Math.floor(m_StatusBarHeight * 2.0 + (metrics.heightPixels - getSystemBarsVerticalInset()) * 0.08);
        int screenBottomY = (int) Math.floor((metrics.heightPixels - getSystemBarsVerticalInset()) * 0.115 * 2.0);
        m_ScreenHeight = metrics.heightPixels - getSystemBarsVerticalInset() - screenUpY - screenBottomY;
        firstHeight = metrics.heightPixels;
        rangeStart = firstHeight - getSystemBarsVerticalInset();
        screenWidth = metrics.widthPixels;

        // With m_ScreenHeight 1164 this is floor(1164 * 0.37 * 0.5) = floor(215.34) = 215.
        m_ButtonHeight = (int) Math.floor(m_ScreenHeight * 0.37 * 0.5);

        /**
         * 遷移元画面からのパラメータチェック
         */
        int run_mode = 0;
        // run_mode 0 means an in-app launch from a previous screen, and only that case gets
        // setupPager. It is set to 1 before the launch source is inspected, so an exception thrown
        // after that point leaves it 1. A missing bundle throws first and leaves it 0.
        boolean modeReResume = false;
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            imagePath = null;
            if (bundle == null) {
                // Goes straight to the catch, which only logs; onCreate then carries on with
                // m_FilePath null and m_PrintMode still MIN_VALUE.
                throw new Exception();
            }

            Object targ = bundle.get(Intent.EXTRA_STREAM);
            Uri realtime_data = intent.getParcelableExtra(getString(StringResources.key_realtime_data));
            this.affiliateId = bundle.getString(getString(StringResources.key_affiliate_package));
            m_ImgSrcPath = bundle.getString(getString(StringResources.key_img_src_path));
            mImageBitmap = (Bitmap) bundle.get(getString(StringResources.key_image_bitmap));
            mSave_FilePath = bundle.getString(getString(StringResources.key_save_file_path));
            activeTag = bundle.getString("hashTag", null);

            // Any one of these four extras puts the screen in combi mode.
            if (this.affiliateId != null || this.mImageBitmap != null || !InstaxUtil.isEmpty(m_ImgSrcPath) || !InstaxUtil.isEmpty(mSave_FilePath)) {
                combiMode = true;
            }
            run_mode = 1;

            // Three launch sources: a realtime-data URI from another app, no EXTRA_STREAM (a
            // previous screen of this app), or an EXTRA_STREAM share.
            if (realtime_data != null) {
                // アプリ連携による起動
                imagePath = InstaxUtil.resolveUriPath(getApplicationContext(), realtime_data);
                m_PhotoCount = 1;
                currentPhotoIndex = 0;

                // A non-empty resume path shows a control dialog. That dialog gets a new handler,
                // which also replaces this.handler; every message sent later in onCreate goes to
                // the new handler, while errorManager and m_WaitWindow keep the first one.
                if (!preferences.getString(getString(StringResources.pref_key_resume_file_path), "").equals("")) {
                    InstaxControlDialog dlg = new InstaxControlDialog(activity);
                    dlg.buildViews(this.handler = new Handler((Handler.Callback) activity));
                    dlg.showPrintRestart();
                    dlg.show();
                }
                InstaxUtil.initLogging(getApplicationContext());
                // Blocks the UI thread for 100 ms after initAppState; an InterruptedException goes
                // to the catch below.
                Thread.sleep(100);
                InstaxUtil.logDebug(this.logTag, "アプリ連携による起動");
                if (InstaxUtil.isDebugBuild()) {
                    InstaxUtil.logDebug(this.logTag, "ログモードとして起動");
                } else {
                    InstaxUtil.logDebug(this.logTag, "通常モードとして起動");
                }
            } else if (targ == null) {
                // 前画面からのパラメータ
                run_mode = 0;
                // Absent extras leave these at Integer.MIN_VALUE and m_CurrentSelectedLists null.
                printMode = bundle.getInt(m_ScreenModeKey, Integer.MIN_VALUE);
                currentImageInfo = (InstaxUtil.PhotoGroup) bundle.get("selectedGroup");
                gridPosition = bundle.getInt("GroupByDateGridPosition", Integer.MIN_VALUE);
                filmCount = bundle.getInt("GroupByDateSelectedPosition", Integer.MIN_VALUE);
                enabledFlags = bundle.getBooleanArray("SelectedLists");
                scrollMovement = bundle.getInt("ScrollMovement", Integer.MIN_VALUE);

                modeReResume = bundle.getBoolean("resume", false);
                if (!modeReResume) {
                    // Camera and RTT shots get the CUSTOM filter unless auto-filter has been
                    // switched off; the preference defaults to on.
                    if ((printMode == InstaxUtil.ScreenId.CAMERA.value || printMode == InstaxUtil.ScreenId.RTT.value)
                            && this.preferences.getBoolean(getResources().getString(StringResources.pref_key_auto_filter), true)) {
                        this.appController.setPrimaryType(FilterType.CUSTOM);
                    }
                    if (printMode == InstaxUtil.ScreenId.CAMERA.value) {
                        InstaxUtil.logDebug(this.logTag, "カメラ撮影から遷移");
                        imagePath = intent.getStringExtra("CameraDataPath");
                        m_PhotoCount = 1;
                        printMode = InstaxUtil.ScreenId.CAMERA.value;
                    } else if (printMode == InstaxUtil.ScreenId.RTT.value) {
                        InstaxUtil.logDebug(this.logTag, "カメラ撮影から遷移(RealTimeTemplate)");
                        imagePath = intent.getStringExtra("CameraDataPath");
                        m_PhotoCount = 1;
                        appController.setMode(EditState.EditorMode.PREVIEW_MODE);

                        if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                            findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.VISIBLE);
                            findViewById(ResourceIdsE.sp3_film_square_button).setSelected(true);
                        }
                    } else {
                        // A missing index reads as 0, so the first album item is shown.
                        currentPhotoIndex = bundle.getInt(getResources().getString(StringResources.key_select_img_index));
                        m_PhotoCount = editorModel.getItems().size();
                        imagePath = editorModel.getPhotoName(currentPhotoIndex);
                    }
                } else {
                    // Resuming reuses the stored resume path, or "" if none is stored. run_mode is
                    // set to 1, so no pager is built for a single resumed photo.
                    m_Cropped = true;
                    run_mode = 1;
                    imagePath = this.preferences.getString(getString(StringResources.pref_key_resume_file_path), "");
                    m_PhotoCount = 1;
                    currentPhotoIndex = 0;
                }
                InstaxUtil.logDebug(this.logTag, "m_FilePath : " + imagePath + ", mSelectImgIndex : " + currentPhotoIndex);
            } else {
                // 共有機能による起動
                imagePath = InstaxUtil.resolveUriPath(getApplicationContext(), Uri.parse(targ.toString()));
                m_PhotoCount = 1;
                currentPhotoIndex = 0;
                if (!preferences.getString(getString(StringResources.pref_key_resume_file_path), "").equals("")) {
                    InstaxControlDialog dlg = new InstaxControlDialog(activity);
                    dlg.buildViews(this.handler = new Handler((Handler.Callback) activity));
                    dlg.showPrintRestart();
                    dlg.show();
                }
                InstaxUtil.initLogging(getApplicationContext());
                Thread.sleep(100);
                InstaxUtil.logDebug(this.logTag, "共有機能による起動");
                if (InstaxUtil.isDebugBuild()) {
                    InstaxUtil.logDebug(this.logTag, "ログモードとして起動");
                } else {
                    InstaxUtil.logDebug(this.logTag, "通常モードとして起動");
                }
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(this.logTag, "onCreate() [前画面からのパラメータチェック]", e, true);
        }

        initViews(scale);
        if (run_mode == 0) {
            setupPager();
        }
        this.backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && PreviewActivity.this.isBackBtnEnable) {
                        PreviewActivity.this.backKeyRequested = true;
                        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                            Analytics.trackEvent(PreviewActivity.this.getApplicationContext(), "ImagePreview", "ImagePreview_Back");
                        } else {
                            Analytics.trackEvent(PreviewActivity.this.getApplicationContext(), "ImageEdit", "ImageEdit_Back");
                        }
                        InstaxUtil.logDebug(PreviewActivity.this.logTag, "戻るボタン押下");
                        PreviewActivity.this.handleBackKey();
                    }
                } else if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    InstaxUtil.onExclusiveTouchWithFlag(v, event, false);
                }
                return false;
            }
        });

        // Reaching the end of this check sets m_PreviewInit. Returning here leaves it false and
        // skips template loading, the connection check and setupButtonListeners.
        if (app.isArmed()) {
            InstaxUtil.logDebug(logTag, "プレビュー画面が起動中です");
            errorDialog.showMessage(ErrorDialogManager.ErrorType.NOW_PREVIEW_EXECUTING);
            this.m_PreviewInit = false;
            return;
        }
        InstaxUtil.logDebug(logTag, "プレビュー画面を起動");
        this.m_PreviewInit = true;
        app.updateArmed(false);

        // SNS modes load the photo asynchronously through this.handler and choose the service
        // template by printer model. Dropbox, Google Photos and Flickr share the cloud layout, and
        // an SNS mode not listed gets no template.
        if (InstaxUtil.isSnsScreen(this.printMode)) {
            setEditButtonsEnabled(false);
            editorModel.loadPhoto(getApplicationContext(), this.handler, currentPhotoIndex, false);

            // アイコンカラーの変更
            if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                if (this.printMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                    showTemplateOverlay(ResourceIdsG.facebook_sp3, true);
                } else if (this.printMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                    showTemplateOverlay(ResourceIdsG.instagram_sp3, true);
                } else if (this.printMode == InstaxUtil.ScreenId.WEIBO.value) {
                    showTemplateOverlay(ResourceIdsG.weibo_sp3, true);
                } else if (this.printMode == InstaxUtil.ScreenId.DROPBOX.value) {
                    showTemplateOverlay(ResourceIdsG.cloud_sp3, true);
                } else if (this.printMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                    showTemplateOverlay(ResourceIdsG.cloud_sp3, true);
                } else if (this.printMode == InstaxUtil.ScreenId.FLICKR.value) {
                    showTemplateOverlay(ResourceIdsG.cloud_sp3, true);
                }
            } else {
                if (this.printMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                    showTemplateOverlay(ResourceIdsG.facebook, true);
                } else if (this.printMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                    showTemplateOverlay(ResourceIdsG.instagram, true);
                } else if (this.printMode == InstaxUtil.ScreenId.WEIBO.value) {
                    showTemplateOverlay(ResourceIdsG.weibo, true);
                } else if (this.printMode == InstaxUtil.ScreenId.DROPBOX.value) {
                    showTemplateOverlay(ResourceIdsG.cloud, true);
                } else if (this.printMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                    showTemplateOverlay(ResourceIdsG.cloud, true);
                } else if (this.printMode == InstaxUtil.ScreenId.FLICKR.value) {
                    showTemplateOverlay(ResourceIdsG.cloud, true);
                }
            }

            int areaHeight = m_TemplateAreaHeight;
            int templateHeight = m_TemplateHeight;
            // Centres the template in its area: with area 600 and template 500 the offset is 50.
            // The canvas receives the full difference of 100.
            m_TemplateOffsetY = (areaHeight - templateHeight) / 2.0F;
            this.scalableView.setTemplateOffSetTopY(areaHeight - templateHeight);
            this.appController.setLastValue(1);
            startSnsPreview();
        } else {
            // Non-SNS modes load through message 501, which carries the photo index in arg1.
            setEditButtonsEnabled(false);
            Message msg = Message.obtain();
            msg.what = 501;
            msg.arg1 = currentPhotoIndex;
            this.handler.sendMessage(msg);
        }

        // Saved template edit info is loaded only when a mode was passed in and it is neither
        // REPRINT nor RTT.
        if (this.printMode != Integer.MIN_VALUE && this.printMode != InstaxUtil.ScreenId.REPRINT.value
                && this.printMode != InstaxUtil.ScreenId.RTT.value) {
            this.editInfoList = TemplateUtil.loadTemplates(InstaxUtil.getAppFilesDir(getApplicationContext()).getAbsolutePath()
                    + File.separator + getString(StringResources.template_edit_info_file), getResources());
            applyInitialOffset();
        }

        int rttMode = InstaxUtil.ScreenId.RTT.value;
        // MIN_VALUE also enters this branch. REPRINT matches none of the branches and keeps
        // mItemArray as the empty list from its initializer.
        if (this.printMode != rttMode && this.printMode != InstaxUtil.ScreenId.REPRINT.value) {

            initTemplateGroups();

            this.templateItems = TemplateUtil.buildTemplates(this.aspectRatio, modeReResume, this.printMode, m_IsDefaultTemplate, getApplicationContext());

            // The resets below change only the stored value. checkedGroup keeps what was read, so
            // this launch still builds with it and the next launch starts from NONE.
            int checkedGroup = this.preferences.getInt(this.lastDeviceName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
            this.preferences.getString(getResources().getString(StringResources.pref_key_last_file_path), null);
            // Sp3 keeps only ALL and LIMITED; other models drop SPLIT and PAIR.
            if (PrinterSettings.isPrinterModelSp3(getApplicationContext())) {
                if (checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL.getValue()
                        && checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue()) {
                    SharedPreferences.Editor editor = this.preferences.edit();
                    editor.putInt(this.lastDeviceName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
                    editor.commit();
                }
            } else if (checkedGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                    || checkedGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putInt(this.lastDeviceName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
                editor.commit();
            }

            if (checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue()) {
                this.groupTitleLayout.setVisibility(View.VISIBLE);
                // Null entries are skipped. If no entry matches, the button label is left
                // unchanged but the templates are still built.
                for (TemplateSettings.TemplateGroupInfo info : groupButtonInfos) {
                    if (info != null && info.group.getValue() == checkedGroup) {
                        this.groupTitleText.setDispStrings(new String[]{getResources().getString(info.count), null});
                        break;
                    }
                }
                populateTemplates(scale, checkedGroup);
                this.groupTitleText.bringToFront();

            } else if (InstaxUtil.isSnsScreen(this.printMode)) {
                this.groupTitleLayout.setVisibility(View.VISIBLE);
                this.groupTitleText.setDispStrings(new String[]{getResources().getString(StringResources.str_button_template_group_all), null});
                TemplateSettings.TemplateGroup group = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL;
                populateTemplates(scale, group.getValue());

                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putInt(this.lastDeviceName, group.getValue());
                editor.commit();
                this.groupTitleText.bringToFront();

            } else {
                buildGroupButtons(scale);
            }
        } else if (this.printMode == rttMode) {
            this.currentTemplateIndex = 0;
            this.templateItems = TemplateUtil.buildTemplates(this.aspectRatio, modeReResume, this.printMode, m_IsDefaultTemplate, getApplicationContext());
        } else if (this.printMode == Integer.MIN_VALUE) {
            this.currentTemplateIndex = 0;
            this.templateItems = TemplateUtil.buildTemplates(this.aspectRatio, modeReResume, this.printMode, m_IsDefaultTemplate, getApplicationContext());
        }

        WifiControl.initWifiControl(this.activity, this.handler);
        m_ConnectedSSID = WifiControl2.getInstance().getCurrentSsid();
        String m_SSID_BUF = WifiControl2.getInstance().getSelectedSsid();

        InstaxUtil.logDebug(this.logTag, "前回接続していたSSID : " + m_SSID_BUF + ", 現在接続しているSSID : " + m_ConnectedSSID);
        // Counts as already connected only when Wi-Fi is on, both SSIDs and the prefix are
        // non-empty, the current SSID starts with the prefix and it equals the last selected SSID.
        // Example: prefix "ABC-", current "ABC-0001", last "ABC-0001". The prefix is compiled as a
        // regex, so metacharacters in it take effect.
        if (WifiControl2.getInstance().isWifiEnabled()) {
            // 前回と同じプリンタのSSIDに接続済みか
            if ((m_ConnectedSSID != null && !"".equals(m_ConnectedSSID)) && (m_SSID_BUF != null && !"".equals(m_SSID_BUF))
                    && (id != null && !"".equals(id))
                    && Pattern.compile("^" + id).matcher(m_ConnectedSSID).find()
                    && m_ConnectedSSID.equals(m_SSID_BUF)) {
                m_IsConnect = true;
            }
        }
        // Being on the right network is not enough; InstaxControl must also be initialized before
        // message 702 is posted. Otherwise the flag is cleared and the disconnected header and
        // background are shown.
        if (m_IsConnect && InstaxControl.getInstance().isInitialized()) {
            InstaxUtil.logDebug(this.logTag, "onCreate 接続済み");
            this.progressDialog.showProgress();
            Message msg = Message.obtain();
            msg.what = 702;
            this.handler.sendMessage(msg);
            WifiControl2.getInstance().setSelectedSsid(m_ConnectedSSID);
            m_ConnectedSSID_from = m_ConnectedSSID;
        } else {
            InstaxUtil.logDebug(this.logTag, "onCreate 未接続");
            m_IsConnect = false;

            this.titleView.setVisibility(View.INVISIBLE);
            this.titleText.setVisibility(View.VISIBLE);
            this.subtitleText.setVisibility(View.INVISIBLE);
            this.bottomBar.setBackgroundDrawable(getResources().getDrawable(ResourceGroupD.bg_bottom_disconnected));
        }

        // Only a resumed launch rebuilds the template instance here.
        if (modeReResume) {
            createResumeData();
        }

        setupButtonListeners();
        InstaxUtil.logDebug(this.logTag, "onCreate finish");
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A dialog still showing is dismissed when the activity is destroyed.
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        // Release runs only when animating2 is false and the screen is not a second preview, which
        // holds no views. The armed state is refreshed only for a loaded screen that is still armed.
        if (!animating2 && !m_IsDuplicateLaunch) {
            releaseAndFinish();
        }
        if (!animating2 && m_PreviewInit) {
            if (app.isArmed()) {
                app.updateArmed(true);
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Files are registered once per pending batch; clearing the flag stops a later pause from
        // registering them again.
        if (hasPendingFiles) {
            for (int i = 0; i < filmViews.size(); i++) {
                PrinterSettings.registerFile( getApplicationContext(), filmViews.get(i) );
            }
            hasPendingFiles = false;
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        InstaxUtil.logDebug(logTag, "onResume Start");
        // A visible dialog has its password input cleared each time the screen resumes.
        if (connectDialog != null) {
            if (connectDialog.isShowing()) {
                connectDialog.clearPasswordText();
            }
        }
        WifiControl.initWifiControl( activity, handler);
        InstaxUtil.logDebug(logTag, "onResume End");
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        InstaxUtil.logDebug(logTag, "onStart");
        // Sending and printing take priority over combi and editor modes; any other editor mode
        // tracks nothing.
        if (editingEnabled && !InstaxControl.getInstance().isImageSent() && !finished) {
            Analytics.trackScreen(getApplicationContext(), "DataSending");
            return;
        } else if (editingEnabled && InstaxControl.getInstance().isImageSent() && !finished) {
            Analytics.trackScreen(getApplicationContext(), "Printing");
            return;
        } else if (combiMode) {
            Analytics.trackEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Combi");
            return;
        } else {
            if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                Analytics.trackScreen(getApplicationContext(), "ImagePreview");
                return;
            } else if (EditState.getMode() == EditState.EditorMode.EDIT_MODE) {
                Analytics.trackScreen(getApplicationContext(), "ImageEdit");
                return;
            } else if (EditState.getMode() == EditState.EditorMode.EDIT_TEMPLATE_MODE) {
                Analytics.trackScreen(getApplicationContext(), "TemplateEdit");
                return;
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ignoreEvents stays true after the first pass, so single-line fitting of the titles runs
        // only once. A second preview has no titles to fit.
        if (!animating2 && !m_IsDuplicateLaunch) {
            if (!ignoreEvents) {
                titleText.setMaxLines(1);
                subtitleText.setMaxLines(1);
                titleText.fitTextToWidth();
                subtitleText.fitTextToWidth();
                ignoreEvents = true;
            }
        }
    }


    public void selectItem(int idx) {
        appController.setApplied(true);
        int i = 0;
        currentTemplateIndex = idx;
        // If no entry has this index, selectedPosition2 keeps its previous value.
        for (TemplateUtil.TemplateInfo item : editInfoList) {
            if (item.index == idx) {
                selectedPosition2 = i;
                break;
            }
            i++;
        }
        showTemplateOverlay(ResourceValues.templateOverlay, false);
        LinearLayout layout = findViewById(ViewIds.templateGroupList);
        // Group buttons are found by id index + 1, matching the one-based ids the drag listener
        // subtracts 1 from.
        CustomImageButton button = layout.findViewById(currentTemplateIndex + 1);
        selectGroupButton(button, false);
    }


    // Floats are compared exactly, so any change counts; both arrays from appController must be at
    // least as long as the view's arrays.
    public boolean hasMatrixChanged() {
        float scrollMatrix[] = scalableView.getSrcMatrixValues();
        for (int i = 0; i < scrollMatrix.length; i++) {
            if (scrollMatrix[i] != appController.getMatrix()[i]) {
                return true;
            }
        }
        float scrollOffsets[] = scalableView.getTotalMoveMent();
        for (int i = 0; i < scrollOffsets.length; i++) {
            if (scrollOffsets[i] != appController.getOffsets()[i]) {
                return true;
            }
        }
        return false;
    }


    // Reprint, preview and adjust modes never allow editing, and filter mode blocks pair-group
    // templates.
    public boolean isEditable() {
        if (printMode == InstaxUtil.ScreenId.REPRINT.value) {
            return false;
        }
        // This mask keeps the top 16 bits, while the tap handler masks with 0xFFFFF000 (top 20
        // bits); the pair group is matched on the wider group bits only.
        if (EditState.getMode() == EditState.EditorMode.EDIT_FILTER_MODE && (templateItems.get(currentTemplateIndex).type.getValue() & 0xFFFF0000) == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
            return false;
        }
        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
            return false;
        }
        if (EditState.getMode() == EditState.EditorMode.EDIT_ADJUST_MODE) {
            return false;
        }
        return true;
    }


    @Override
    public void finishScreen() {
        InstaxUtil.logDebug(logTag, "戻るボタン（ハードキー）押下");
        // Back events go to analytics only while editing is disabled; handleBackKey runs in every
        // case.
        if (!editingEnabled) {
            if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                Analytics.trackEvent(getApplicationContext(), "ImagePreview", "ImagePreview_Back");
            } else {
                Analytics.trackEvent(getApplicationContext(), "ImageEdit", "ImageEdit_Back");
            }
        }
        handleBackKey();
    }


    public void openPhotoAlbum(int value) {
        // The tapped frame waits for the album's pick (536, and 501 for a downloaded photo).
        downloadSlot = value;
        openActivity(PhotoAlbumActivity.class);
    }


    // Puts back the custom brightness, contrast and saturation that were in force before the
    // custom filter edit started.
    private void cancelCustomFilter() {
        appController.commitValues();
        applyFilters(appController.getQuaternaryType(), getEditableViews(), false);
    }

    // Message 800 from a ScalableView: its image is being replaced (false) or is ready (true).
    private void changeImageVisibility(boolean visible, Integer tag) {
        InstaxUtil.logDebug(logTag, "changeImageVisibility " + tag + " : " + visible);
        if (visible) {
            InstaxUtil.stopProgressAnimation(bannerImage);
        } else {
            InstaxUtil.startProgressAnimation(bannerImage);
        }
    }

    // The signed-in user's picture, whose address the login screen stored as the album's first
    // title, is downloaded off the main thread into the social-network template's header. A
    // service that stores none leaves the header's picture empty.
    private void showSnsProfileImage() {
        String[] titles = PhotoAlbumManager.getInstance().getTitles();
        final View profile = templateView.getHeader().findViewById(Ids.sns_profile_img);
        if (titles == null || titles.length == 0 || InstaxUtil.isEmpty(titles[0]) || !(profile instanceof ImageView)) {
            return;
        }
        final String address = titles[0];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = new URL(address).openStream()) {
                    final Bitmap picture = BitmapFactory.decodeStream(input);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) profile).setImageBitmap(picture);
                        }
                    });
                } catch (IOException e) {
                    InstaxUtil.logMessage(logTag, "SNS profile image", e, true);
                }
            }
        }).start();
    }

    // Draws the SNS profile picture of the template header at its place in the footer.
    private void drawSnsProfileImage(Canvas canvas) {
        View profile = templateView.getHeader().findViewById(Ids.sns_profile_img);
        profile.setDrawingCacheEnabled(true);
        Rect source = new Rect(0, 0, profile.getWidth(), profile.getHeight());
        int[] location = new int[2];
        profile.getLocationInWindow(location);
        int[] origin = new int[2];
        templateView.getLocationInWindow(origin);
        Rect target = new Rect(location[0] - origin[0], location[1] - origin[1],
                location[0] - origin[0] + profile.getWidth(), location[1] - origin[1] + profile.getHeight());
        if (profile.getDrawingCache() != null) {
            canvas.drawBitmap(profile.getDrawingCache(), source, target, null);
        }
        profile.setDrawingCacheEnabled(false);
        profile.destroyDrawingCache();
    }

    // The last print of the job is done: the screen keeps no longer on and the end dialog shows.
    private void finishPrinting() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        connectDialog.showPrintEnd();
        connectDialog.show();
    }

    // Touch slop of this screen: a finger that moves farther than this is dragging, not tapping.
    private float getDensityScale() {
        return ViewConfiguration.get(this).getScaledTouchSlop();
    }

    // While the image is sent nothing may be edited.
    private void hideEditButtons() {
        setEditButtonsEnabled(false);
        findViewById(ViewIds.editButton).setVisibility(View.INVISIBLE);
    }

    // The filter buttons of the edit panel follow the printer model that is now known.
    private void layoutFilterButtons(float density) {
        InstaxUtil.logDebug(logTag, "layoutFilterButtons " + density);
        editPanel.refreshFilterButtonState();
    }

    // While the printer is searched for or connected, back and page swipes do nothing.
    private void lockControls() {
        isBackBtnEnable = false;
        if (viewPager != null) {
            viewPager.setSwipe(true);
        }
    }

    // The real-time template is in place: it is shown read-only over the photo.
    private void onResumeLayoutDone() {
        if (templateView != null) {
            templateView.setViewMode(PickerSettings.ViewMode.READONLY);
        }
    }

    // Loads the current photo again (message 501 carries its index).
    private void reloadImage() {
        Message msg = Message.obtain();
        msg.what = 501;
        msg.arg1 = currentPhotoIndex;
        handler.sendMessage(msg);
    }

    // The custom filter values were reset on the panel: the image follows them.
    private void resetCustomFilter() {
        appController.setPending(false);
        applyFilters(appController.getQuaternaryType(), getEditableViews(), false);
    }

    // The printer model changed: the filter buttons are rebuilt for it.
    private void resetFilterPanel() {
        editPanel.refreshFilterButtonState();
    }

    // In template editing, the frame at this index of the split template becomes the target.
    private void selectFrame(int frameIndex) {
        if (getSelectedTemplateView() != null) {
            getSelectedTemplateView().selectIndex(frameIndex);
        }
    }

    // The rotate slider moved: the image turns from its start to the panel's value (its moves
    // kept), as applyTemplateEdit does for the scale.
    private void showRotateEdit() {
        scalableView.restoreMovedValues();
        alignOverlayToTarget(true);
        editPanel.rotateImage(appController.getCurrentValue(), scalableView);
    }

    // Pinch zoom on the photo; the template overlay stays aligned with it.
    private void showScaleEdit() {
        alignOverlayToTarget(false);
        scalableView.setTouchable(true);
    }

    // Back to the camera screen for another shot.
    private void startCamera() {
        Intent intent = new Intent(getApplicationContext(), CameraPreviwActivity.class);
        intent.putExtra(getResources().getString(StringResources.key_screen_mode), printMode);
        startActivity(intent);
        releaseAndFinish();
    }

    // Back to the album to choose another photo.
    private void startGallery() {
        openActivity(PhotoAlbumActivity.class);
    }

    // SNS and cloud photos are loaded by the album manager for their group.
    private void startSnsPreview() {
        editorModel.loadPhotoFor(getApplicationContext(), handler, currentImageInfo, currentPhotoIndex, false);
    }

    // The count on the template follows the print counts (messages 559 and 560).
    private void updatePrintCountInfo() {
        if (templateView != null) {
            // The picker takes the counts as "now,total".
            templateView.setCountText(templateView.getNowPrintCount() + "," + templateView.getPrintCount());
        }
    }
}
