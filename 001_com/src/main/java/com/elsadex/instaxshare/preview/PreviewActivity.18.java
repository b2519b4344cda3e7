package com.elsadex.instaxshare.preview;

import Component.FontFitWithWidthTextView;
import Component.TemplateSettings;

import firmware.PrinterStatus;

import app.model.FilterType;
import app.model.SingleButtonDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomProgress;
import com.elsadex.instaxshare.ErrorDialogManager;
import com.elsadex.instaxshare.InstaxControlDialog;
import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.MainActivity;
import com.elsadex.instaxshare.ScalableView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import app.album.PhotoAlbumManager;

import analytics.Analytics;

import app.ui.BaseActivity;
import app.ui.InstaxControl;
import app.ui.ProgressDialog2;
import app.ui.ResourceGroupA;
import app.ui.ResourceGroupB;
import app.ui.ResourceGroupD;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsF;
import app.ui.ResourceIdsG;
import app.ui.StringResources;

import app.editor.EditState;
import editor.InstaxPrinterUtil;
import app.editor.InstaxUtil;
import app.editor.TemplateUtil;
import app.editor.WifiControl;
import app.editor.WifiControl2;

/**
 * Lint suppression covers the whole activity, including the raw touch listener on the back button
 * set in onCreate.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class PreviewActivity extends BaseActivity implements Handler.Callback {

    private static float m_vScale;
    private FontFitWithWidthTextView m_TitleText;
    private FontFitWithWidthTextView m_SubTitleText;
    private String m_ConnectedSSID_from;
    private ImageView mImage;
    private String m_ConnectedSSID;
    private int m_StatusBarHeight;
    private PrinterStatus m_PrinterStatus;
    private ImageButton mCancelBtn;
    private ImageButton mRePrintBtn;
    private SharedPreferences m_SharedPreferences;
    private CustomViewPager mViewPager;
    private RelativeLayout mLayoutCenter;
    private SharedPreferences m_CommonSetting;
    private LinearLayout.LayoutParams m_ContainerSyncLayout;
    private Button mPrintButton;
    SharedPreferences mSharedPreferences;
    private TextView mPrintCountText;
    private ErrorDialogManager errorManager;
    private AspectRatio m_AspectRatio;
    private Button mSettingButton;
    private InstaxControlDialog m_WaitWindow;
    private TextView mStatusText;
    private LinearLayout mLayoutBottomWide;
    private RelativeLayout mLayoutTop;
    private ProgressDialog2 m_ProgressWindow;
    private int m_PageHeight;
    private SingleButtonDialog m_SettingDialog;
    private int m_PrintHeight;
    private ArrayList mShareArray;
    private int m_PageWidth;
    private ImageView mCurrentImage;
    private int m_TemplateAreaHeight;
    private int m_TemplateHeight;
    private float m_ButtonHeight;
    private ScalableView canvasDrawer;
    private RelativeLayout mTemplatePanel;
    private float[] m_TemplateRect;
    private RelativeLayout mBottomCLayout;
    private float m_FitPage;
    private CustomProgress progress;
    private ArrayList m_BuildListL;
    private ArrayList m_BuildListP;
    private RelativeLayout m_ContentLayout;
    private TextView cancelBtnTitleView;
    private String m_ScreenModeKey;
    private boolean m_isRetry;
    private float[] m_ImageCenter;
    private String m_AppName;
    private ImageButton mBackButton;
    private String m_FilePathKey;
    private String m_ImgSelectKey;
    private int m_ScreenHeight;
    private TemplateSettings.TemplateGroupInfo[] m_TemplateGroupButtonInfo;
    private int[] m_TemplateId;
    private int firstHeight;
    private RelativeLayout mBottomC;
    private int[] m_ButtonColor;
    private int m_ContentHeight;
    private int m_TemplateColumns;
    private int m_ScreenWidth;
    private ImageView mTemplateGroupIcon;
    private String m_FilePath;
    private FontFitWithWidthTextView m_ButtonTextView;
    private int m_TemplateCount;
    private PhotoAlbumManager editorModel;
    private String mlastWifiName;
    private int m_PrintMode;
    private Map mResultMap;
    private InstaxUtil.PhotoGroup m_SelectedGroup;
    private int m_CurrentGridPosition;
    private int m_SelectedTemplatePosition;
    private InstaxShareAppication app;
    private int m_CurrentSelectedPosition;
    private View currentView;
    private Activity m_Activity;
    private Handler handler;
    private int m_ScrollMovement;
    private SingleButtonDialog m_CancelDialog;
    private RelativeLayout mBottomB;
    private boolean[] m_CurrentSelectedLists;
    private int m_SelectImgIndex;
    private EditState m_appController;
    private TextView m_TitleView;
    private Bitmap mEditedBitmap;
    private boolean m_IsDefaultTemplate = false;
    private String logTag = PreviewActivity.class.getSimpleName();
    private int m_PhotoCount = 0;
    private int m_mSelected = -1;
    private boolean m_ProgressFlag = false;
    private boolean m_IsConnect = false;
    private boolean m_CancelFlag = false;
    private int m_WideFrameColor = 0;
    private boolean m_isLoadComplete = false;
    private String m_AffiliatePackageName = null;
    private String m_ImgSrcPath = null;
    private Bitmap mImageBitmap = null;
    private String mSave_FilePath = null;
    private boolean m_CombiMode = false;
    private boolean m_isInited = false;
    private boolean m_IsDuplicateLaunch = false;
    private boolean m_isConnectingOrPrinting = false;
    private float m_TemplateOffsetY = 0.0F;
    private boolean m_SizeFlag = false;
    private boolean m_PreviewInit = false;
    private String mURL = null;
    private ArrayList m_EditInfoList = null;
    private int m_CheckedTemplateGroup = 0;
    private int m_TemplateIndex = 0;
    private ArrayList mItemArray = new ArrayList<>();
    private boolean m_Cropped = false;
    private PreviewController mPreviewController = null;

    // Film shape used for page sizing and template lookup; FILM_1_1 is chosen only for Sp3
    // printers, everything else starts as FILM_3_4.
    public enum AspectRatio {
        FILM_3_4(0),
        FILM_1_1(1);

        private final int value;

        AspectRatio(int val) {
            value = val;
        }
    }

    // Runs once a template-group switch animation ends: rebuilds the template list for that group,
    // shows the scroll view, marks the group selected and reveals the group indicator again. The
    // indicator is hidden for the duration of the animation so it is not drawn while the views
    // move.
    private class TemplateGroupAnimationListener implements Animation.AnimationListener {
        TemplateSettings.TemplateGroupInfo info;
        float scale;

        public TemplateGroupAnimationListener(TemplateSettings.TemplateGroupInfo info, float scale) {
            this.info = info;
            this.scale = scale;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            PreviewActivity.rebuildTemplates(PreviewActivity.this, scale, info.group.getValue());
            PreviewActivity.getTemplateScrollView(PreviewActivity.this).setVisibility(View.VISIBLE);
            PreviewActivity.selectTemplateGroup(PreviewActivity.this, info.group.getValue());
            PreviewActivity.getRootLayout(PreviewActivity.this).findViewById(ResourceIdsE.template_group_indicator).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            PreviewActivity.getRootLayout(PreviewActivity.this).findViewById(ResourceIdsE.template_group_indicator).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    // Sets the move view's overlay visibility to match the direction of the finished animation;
    // isShowing must be set before the animation starts. Both paths check getMoveView() for null,
    // so the listener can fire when no move view exists.
    private class MoveViewAnimationListener implements Animation.AnimationListener {
        boolean isShowing = false;

        @Override
        public void onAnimationEnd(Animation animation) {
            if (isShowing) {
                if (PreviewActivity.this.getMoveView() != null) {
                    PreviewActivity.this.getMoveView().setOverlayVisibility(View.VISIBLE);
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {}
                });
                return;
            }
            if (PreviewActivity.this.getMoveView() != null) {
                PreviewActivity.this.getMoveView().setOverlayVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}
    }

    // Reads resources and preferences, works out the launch source from the intent, builds views
    // and templates, then decides whether a printer connection is already in place. The steps are
    // order-dependent: the template offset needs initViews, and the connection check needs the
    // SSID prefix read near the top.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;

        handler = new Handler(this);
        errorManager = new ErrorDialogManager(this, handler);

        app = (InstaxShareAppication) getApplication();

        // Guard against a second preview instance. It returns before setContentView, so every view
        // field stays null and m_IsDuplicateLaunch is the only state set.
        if (app.isArmed()) {
            InstaxUtil.logDebug(logTag, "プレビュー画面が起動中です");
            errorManager.showMessage(ErrorDialogManager.ErrorType.NOW_PREVIEW_EXECUTING);
            this.m_IsDuplicateLaunch = true;
            return;
        }
        InstaxUtil.logDebug(logTag, "onCreate start");
        InstaxUtil.logMemoryInfo(logTag);

        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(ResourceIdsG.activity_preview);

        m_AppName = getResources().getString(StringResources.app_name);
        m_FilePathKey = getResources().getString(StringResources.key_file_path);
        m_ImgSelectKey = getResources().getString(StringResources.key_img_select);
        m_ScreenModeKey = getResources().getString(StringResources.key_screen_mode);

        m_TemplateId = getResources().getIntArray(ResourceGroupA.template_ids);
        m_ButtonColor = getResources().getIntArray(ResourceGroupA.button_colors);
        m_TemplateCount = getResources().getInteger(ResourceIdsF.template_count);
        m_TemplateColumns = getResources().getInteger(ResourceIdsF.template_columns);

        // Not inside the try block below; a resource string that is not a float throws
        // NumberFormatException and aborts onCreate.
        m_vScale = Float.parseFloat(getResources().getString(StringResources.v_scale));

        // This string is the preference key under which the last chosen template group is stored;
        // it is read at 343 and 636 and written back in the group resets.
        mlastWifiName = getResources().getString(StringResources.pref_key_template_group);

        this.m_SharedPreferences = getSharedPreferences(getResources().getString(StringResources.pref_name_settings), MODE_PRIVATE);
        this.mSharedPreferences = getSharedPreferences(getResources().getString(StringResources.pref_name_share), MODE_PRIVATE);
        this.m_CommonSetting = getSharedPreferences(getResources().getString(StringResources.pref_name_common), MODE_PRIVATE);
        m_IsDefaultTemplate = getResources().getBoolean(ResourceGroupB.is_default_template);

        InstaxControl.getInstance().setPassword(getResources().getInteger(ResourceIdsF.printer_password));

        /** 接続先 */
        String ConnectTarget = getResources().getString(StringResources.default_connect_target);
        // A stored target or port overrides the resource default only when it is non-null and
        // non-empty.
        String Target = this.m_SharedPreferences.getString(getResources().getString(StringResources.pref_key_connect_target), null);
        if ((Target != null) && !Target.equals("")) {
            ConnectTarget = Target;
        }

        int ConnectPort = getResources().getInteger(ResourceIdsF.default_connect_port);
        String Port = this.m_SharedPreferences.getString(getResources().getString(StringResources.pref_key_connect_port), null);
        if ((Port != null) && !Port.equals("")) {
            // A stored port that is not a number throws NumberFormatException here, outside the
            // try below.
            ConnectPort = Integer.parseInt(Port);
        }

        // Only a missing value falls back to the default prefix; a stored empty string is kept,
        // and an empty prefix makes the already-connected check further down always false.
        String id = this.m_SharedPreferences.getString(getResources().getString(StringResources.pref_key_ssid_prefix), null);
        if (id == null) {
            id = getResources().getString(StringResources.default_ssid_prefix);
        }

        // ページサイズ
        int[] pageSize = getResources().getIntArray(ResourceGroupA.page_sizes);
        // page_sizes holds width, page height and print height at indexes 0, 1 and 2.
        m_PageWidth = pageSize[0];
        m_AspectRatio = AspectRatio.FILM_3_4;
        m_PageHeight = pageSize[1];
        m_PrintHeight = pageSize[2];

        // Sp3 prints square film, so the print height is forced to the page height and pageSize[2]
        // is ignored.
        if (InstaxPrinterUtil.isPrinterModelSp3(this)) {
            m_AspectRatio = AspectRatio.FILM_1_1;
            m_PrintHeight = m_PageHeight = pageSize[1];
        }

        //Wifi制御初期化
        WifiControl.initWifiControl(this, handler);

        this.m_PrinterStatus = new PrinterStatus();

        //インスタックス制御初期化
        InstaxControl.getInstance().setHandler(this.handler);
        InstaxControl.getInstance().setContext(getApplicationContext());

        /** 接続先設定 */
        InstaxControl.getInstance().setTarget(ConnectTarget, ConnectPort);
        InstaxControl.getInstance().setTimeout(getResources().getString(StringResources.connect_timeout));

        m_FitPage = 0.0f;
        m_TemplateRect = new float[2];
        m_isRetry = false;
        // Integer.MIN_VALUE means no screen mode was passed in; the template-loading branches
        // below test for it.
        this.m_PrintMode = Integer.MIN_VALUE;
        InstaxUtil.setLockedView(null);

        m_appController = new EditState();
        m_appController.setMode(EditState.EditorMode.PREVIEW_MODE);
        m_appController.reset();

        m_CheckedTemplateGroup = m_SharedPreferences.getInt(this.mlastWifiName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());

        this.editorModel = PhotoAlbumManager.getInstance();

        this.m_WaitWindow = new InstaxControlDialog(this);
        this.m_WaitWindow.buildViews(this.handler);

        this.m_ProgressWindow = new ProgressDialog2(this);
        this.m_SettingDialog = new SingleButtonDialog(this);
        this.m_SettingDialog.setMessage(getResources().getString(StringResources.msg_setting_dialog));
        this.m_SettingDialog.setCancelable(false);
        // For RTT this resets page size and aspect to the defaults (1:1 on Sp3), shows the film
        // switch only on Sp3, rescales the views and posts message 501 to reload. Any other mode
        // returns to MainActivity with CLEAR_TOP, flagging a return to the camera first when the
        // mode is CAMERA. The dialog is dismissed on both paths.
        this.m_SettingDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreviewActivity.getPrintMode(PreviewActivity.this) == InstaxUtil.ScreenId.RTT.value) {
                    PreviewActivity.setCombiMode(PreviewActivity.this, false);
                    PreviewActivity.setAllowAnimation(PreviewActivity.this, true);
                    PreviewActivity.setConnected(PreviewActivity.this, false);
                    int[] param = PreviewActivity.this.getResources().getIntArray(ResourceGroupA.page_sizes);
                    PreviewActivity.setPageWidth(PreviewActivity.this, param[0]);
                    PreviewActivity.setAspectRatio(PreviewActivity.this, AspectRatio.FILM_3_4);
                    PreviewActivity.setPageHeight(PreviewActivity.this, param[1]);
                    PreviewActivity.setPrintHeight(PreviewActivity.this, param[2]);

                    if (InstaxPrinterUtil.isPrinterModelSp3(PreviewActivity.this)) {
                        PreviewActivity.setAspectRatio(PreviewActivity.this, AspectRatio.FILM_1_1);
                        PreviewActivity.setPageHeight(PreviewActivity.this, param[1]);
                        PreviewActivity.setPrintHeight(PreviewActivity.this, param[1]);
                    }
                    if (InstaxPrinterUtil.isPrinterModelSp3(PreviewActivity.this.getApplicationContext())) {
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.VISIBLE);
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_square_button).setSelected(true);
                    } else {
                        PreviewActivity.this.findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.GONE);
                    }
                    float scale = PreviewActivity.this.getResources().getDisplayMetrics().density;
                    PreviewActivity.applyScale(PreviewActivity.this, scale);
                    Message msg = Message.obtain();
                    msg.what = 501;
                    PreviewActivity.getMessageHandler(PreviewActivity.this).sendMessage(msg);

                } else {
                    Intent intent = new Intent(PreviewActivity.this.getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (PreviewActivity.getPrintMode(PreviewActivity.this) == InstaxUtil.ScreenId.CAMERA.value) {
                        PreviewActivity.setBackToCamera(PreviewActivity.this, true);
                    }
                    PreviewActivity.this.startActivity(intent);
                }
                PreviewActivity.getSettingDialog(PreviewActivity.this).dismiss();
            }
        });
        this.m_CancelDialog = new SingleButtonDialog(this);
        this.m_CancelDialog.setMessage(getResources().getString(StringResources.msg_cancel_dialog));
        this.m_CancelDialog.setCancelable(false);
        // Posts message 547 to the activity's handler, then dismisses the dialog.
        this.m_CancelDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = Message.obtain();
                msg.what = 547;
                PreviewActivity.getMessageHandler(PreviewActivity.this).sendMessage(msg);
                PreviewActivity.getCancelDialog(PreviewActivity.this).dismiss();
            }
        });

        this.mShareArray = new ArrayList<>();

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
        m_ContentHeight = firstHeight - getSystemBarsVerticalInset();
        m_ScreenWidth = metrics.widthPixels;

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
            m_FilePath = null;
            if (bundle == null) {
                // Goes straight to the catch, which only logs; onCreate then carries on with
                // m_FilePath null and m_PrintMode still MIN_VALUE.
                throw new Exception();
            }

            Object targ = bundle.get(Intent.EXTRA_STREAM);
            Uri realtime_data = intent.getParcelableExtra(getString(StringResources.key_realtime_data));
            this.m_AffiliatePackageName = bundle.getString(getString(StringResources.key_affiliate_package));
            m_ImgSrcPath = bundle.getString(getString(StringResources.key_img_src_path));
            mImageBitmap = (Bitmap) bundle.get(getString(StringResources.key_image_bitmap));
            mSave_FilePath = bundle.getString(getString(StringResources.key_save_file_path));
            mURL = bundle.getString("hashTag", null);

            // Any one of these four extras puts the screen in combi mode.
            if (this.m_AffiliatePackageName != null || this.mImageBitmap != null || !InstaxUtil.isEmpty(m_ImgSrcPath) || !InstaxUtil.isEmpty(mSave_FilePath)) {
                m_CombiMode = true;
            }
            run_mode = 1;

            // Three launch sources: a realtime-data URI from another app, no EXTRA_STREAM (a
            // previous screen of this app), or an EXTRA_STREAM share.
            if (realtime_data != null) {
                // アプリ連携による起動
                m_FilePath = InstaxUtil.resolveUriPath(getApplicationContext(), realtime_data);
                m_PhotoCount = 1;
                m_SelectImgIndex = 0;

                // A non-empty resume path shows a control dialog. That dialog gets a new handler,
                // which also replaces this.handler; every message sent later in onCreate goes to
                // the new handler, while errorManager and m_WaitWindow keep the first one.
                if (!m_SharedPreferences.getString(getString(StringResources.pref_key_resume_file_path), "").equals("")) {
                    InstaxControlDialog dlg = new InstaxControlDialog(m_Activity);
                    dlg.buildViews(this.handler = new Handler((Handler.Callback) m_Activity));
                    dlg.prepareDialog();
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
                m_PrintMode = bundle.getInt(m_ScreenModeKey, Integer.MIN_VALUE);
                m_SelectedGroup = (InstaxUtil.PhotoGroup) bundle.get("selectedGroup");
                m_CurrentGridPosition = bundle.getInt("GroupByDateGridPosition", Integer.MIN_VALUE);
                m_CurrentSelectedPosition = bundle.getInt("GroupByDateSelectedPosition", Integer.MIN_VALUE);
                m_CurrentSelectedLists = bundle.getBooleanArray("SelectedLists");
                m_ScrollMovement = bundle.getInt("ScrollMovement", Integer.MIN_VALUE);

                modeReResume = bundle.getBoolean("resume", false);
                if (!modeReResume) {
                    // Camera and RTT shots get the CUSTOM filter unless auto-filter has been
                    // switched off; the preference defaults to on.
                    if ((m_PrintMode == InstaxUtil.ScreenId.CAMERA.value || m_PrintMode == InstaxUtil.ScreenId.RTT.value)
                            && this.m_SharedPreferences.getBoolean(getResources().getString(StringResources.pref_key_auto_filter), true)) {
                        this.m_appController.setPrimaryType(FilterType.CUSTOM);
                    }
                    if (m_PrintMode == InstaxUtil.ScreenId.CAMERA.value) {
                        InstaxUtil.logDebug(this.logTag, "カメラ撮影から遷移");
                        m_FilePath = intent.getStringExtra("CameraDataPath");
                        m_PhotoCount = 1;
                        m_PrintMode = InstaxUtil.ScreenId.CAMERA.value;
                    } else if (m_PrintMode == InstaxUtil.ScreenId.RTT.value) {
                        InstaxUtil.logDebug(this.logTag, "カメラ撮影から遷移(RealTimeTemplate)");
                        m_FilePath = intent.getStringExtra("CameraDataPath");
                        m_PhotoCount = 1;
                        m_appController.setMode(EditState.EditorMode.PREVIEW_MODE);

                        if (InstaxPrinterUtil.isPrinterModelSp3(getApplicationContext())) {
                            findViewById(ResourceIdsE.sp3_film_switch_layout).setVisibility(View.VISIBLE);
                            findViewById(ResourceIdsE.sp3_film_square_button).setSelected(true);
                        }
                    } else {
                        // A missing index reads as 0, so the first album item is shown.
                        m_SelectImgIndex = bundle.getInt(getResources().getString(StringResources.key_select_img_index));
                        m_PhotoCount = editorModel.getItems().size();
                        m_FilePath = editorModel.getPhotoName(m_SelectImgIndex);
                    }
                } else {
                    // Resuming reuses the stored resume path, or "" if none is stored. run_mode is
                    // set to 1, so no pager is built for a single resumed photo.
                    m_Cropped = true;
                    run_mode = 1;
                    m_FilePath = this.m_SharedPreferences.getString(getString(StringResources.pref_key_resume_file_path), "");
                    m_PhotoCount = 1;
                    m_SelectImgIndex = 0;
                }
                InstaxUtil.logDebug(this.logTag, "m_FilePath : " + m_FilePath + ", mSelectImgIndex : " + m_SelectImgIndex);
            } else {
                // 共有機能による起動
                m_FilePath = InstaxUtil.resolveUriPath(getApplicationContext(), Uri.parse(targ.toString()));
                m_PhotoCount = 1;
                m_SelectImgIndex = 0;
                if (!m_SharedPreferences.getString(getString(StringResources.pref_key_resume_file_path), "").equals("")) {
                    InstaxControlDialog dlg = new InstaxControlDialog(m_Activity);
                    dlg.buildViews(this.handler = new Handler((Handler.Callback) m_Activity));
                    dlg.prepareDialog();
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
        this.mBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (InstaxUtil.onExclusiveTouchWithFlag(v, event, false) && PreviewActivity.isBackEnabled(PreviewActivity.this)) {
                        PreviewActivity.prepareBack(PreviewActivity.this);
                        if (EditState.getMode() == EditState.EditorMode.PREVIEW_MODE) {
                            Analytics.trackEvent(PreviewActivity.this.getApplicationContext(), "ImagePreview", "ImagePreview_Back");
                        } else {
                            Analytics.trackEvent(PreviewActivity.this.getApplicationContext(), "ImageEdit", "ImageEdit_Back");
                        }
                        InstaxUtil.logDebug(PreviewActivity.getLogTag(PreviewActivity.this), "戻るボタン押下");
                        PreviewActivity.processBack(PreviewActivity.this);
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
            errorManager.showMessage(ErrorDialogManager.ErrorType.NOW_PREVIEW_EXECUTING);
            this.m_PreviewInit = false;
            return;
        }
        InstaxUtil.logDebug(logTag, "プレビュー画面を起動");
        this.m_PreviewInit = true;
        app.updateArmed(false);

        // SNS modes load the photo asynchronously through this.handler and choose the service
        // template by printer model. Dropbox, Google Photos and Flickr share the cloud layout, and
        // an SNS mode not listed gets no template.
        if (InstaxUtil.isSnsScreen(this.m_PrintMode)) {
            setEditButtonsEnabled(false);
            editorModel.loadPhoto(getApplicationContext(), this.handler, m_SelectImgIndex, false);

            // アイコンカラーの変更
            if (InstaxPrinterUtil.isPrinterModelSp3(getApplicationContext())) {
                if (this.m_PrintMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                    setSnsTemplate(ResourceIdsG.facebook_sp3, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                    setSnsTemplate(ResourceIdsG.instagram_sp3, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.WEIBO.value) {
                    setSnsTemplate(ResourceIdsG.weibo_sp3, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.DROPBOX.value) {
                    setSnsTemplate(ResourceIdsG.cloud_sp3, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                    setSnsTemplate(ResourceIdsG.cloud_sp3, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.FLICKR.value) {
                    setSnsTemplate(ResourceIdsG.cloud_sp3, true);
                }
            } else {
                if (this.m_PrintMode == InstaxUtil.ScreenId.FACEBOOK.value) {
                    setSnsTemplate(ResourceIdsG.facebook, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.INSTAGRAM.value) {
                    setSnsTemplate(ResourceIdsG.instagram, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.WEIBO.value) {
                    setSnsTemplate(ResourceIdsG.weibo, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.DROPBOX.value) {
                    setSnsTemplate(ResourceIdsG.cloud, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                    setSnsTemplate(ResourceIdsG.cloud, true);
                } else if (this.m_PrintMode == InstaxUtil.ScreenId.FLICKR.value) {
                    setSnsTemplate(ResourceIdsG.cloud, true);
                }
            }

            int areaHeight = m_TemplateAreaHeight;
            int templateHeight = m_TemplateHeight;
            // Centres the template in its area: with area 600 and template 500 the offset is 50.
            // The canvas receives the full difference of 100.
            m_TemplateOffsetY = (areaHeight - templateHeight) / 2.0F;
            this.canvasDrawer.setTemplateOffSetTopY(areaHeight - templateHeight);
            this.m_appController.setLastValue(1);
            startSnsPreview();
        } else {
            // Non-SNS modes load through message 501, which carries the photo index in arg1.
            setEditButtonsEnabled(false);
            Message msg = Message.obtain();
            msg.what = 501;
            msg.arg1 = m_SelectImgIndex;
            this.handler.sendMessage(msg);
        }

        // Saved template edit info is loaded only when a mode was passed in and it is neither
        // REPRINT nor RTT.
        if (this.m_PrintMode != Integer.MIN_VALUE && this.m_PrintMode != InstaxUtil.ScreenId.REPRINT.value
                && this.m_PrintMode != InstaxUtil.ScreenId.RTT.value) {
            this.m_EditInfoList = TemplateUtil.loadTemplateEditInfo(InstaxUtil.getAppFilesDir(getApplicationContext()).getAbsolutePath()
                    + File.separator + getString(StringResources.template_edit_info_file), getResources());
            applyTemplateOffset();
        }

        int rttMode = InstaxUtil.ScreenId.RTT.value;
        // MIN_VALUE also enters this branch. REPRINT matches none of the branches and keeps
        // mItemArray as the empty list from its initializer.
        if (this.m_PrintMode != rttMode && this.m_PrintMode != InstaxUtil.ScreenId.REPRINT.value) {

            initTemplateGroups();

            this.mItemArray = TemplateUtil.adjustSize(this.m_AspectRatio, modeReResume, this.m_PrintMode, m_IsDefaultTemplate, getApplicationContext());

            // The resets below change only the stored value. checkedGroup keeps what was read, so
            // this launch still builds with it and the next launch starts from NONE.
            int checkedGroup = this.m_SharedPreferences.getInt(this.mlastWifiName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
            this.m_SharedPreferences.getString(getResources().getString(StringResources.pref_key_last_file_path), null);
            // Sp3 keeps only ALL and LIMITED; other models drop SPLIT and PAIR.
            if (InstaxPrinterUtil.isPrinterModelSp3(getApplicationContext())) {
                if (checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL.getValue()
                        && checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_LIMITED.getValue()) {
                    SharedPreferences.Editor editor = this.m_SharedPreferences.edit();
                    editor.putInt(this.mlastWifiName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
                    editor.commit();
                }
            } else if (checkedGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_SPLIT.getValue()
                    || checkedGroup == TemplateSettings.TemplateGroup.TEMPLATE_GROUP_PAIR.getValue()) {
                SharedPreferences.Editor editor = this.m_SharedPreferences.edit();
                editor.putInt(this.mlastWifiName, TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue());
                editor.commit();
            }

            if (checkedGroup != TemplateSettings.TemplateGroup.TEMPLATE_GROUP_NONE.getValue()) {
                this.mBottomC.setVisibility(View.VISIBLE);
                // Null entries are skipped. If no entry matches, the button label is left
                // unchanged but the templates are still built.
                for (TemplateSettings.TemplateGroupInfo info : m_TemplateGroupButtonInfo) {
                    if (info != null && info.group.getValue() == checkedGroup) {
                        this.m_ButtonTextView.setDispStrings(new String[]{getResources().getString(info.nameId), null});
                        break;
                    }
                }
                buildTemplate(scale, checkedGroup);
                this.m_ButtonTextView.bringToFront();

            } else if (InstaxUtil.isSnsScreen(this.m_PrintMode)) {
                this.mBottomC.setVisibility(View.VISIBLE);
                this.m_ButtonTextView.setDispStrings(new String[]{getResources().getString(StringResources.str_button_template_group_all), null});
                TemplateSettings.TemplateGroup group = TemplateSettings.TemplateGroup.TEMPLATE_GROUP_ALL;
                buildTemplate(scale, group.getValue());

                SharedPreferences.Editor editor = this.m_SharedPreferences.edit();
                editor.putInt(this.mlastWifiName, group.getValue());
                editor.commit();
                this.m_ButtonTextView.bringToFront();

            } else {
                buildTemplateGroupsButtons(scale);
            }
        } else if (this.m_PrintMode == rttMode) {
            this.m_TemplateIndex = 0;
            this.mItemArray = TemplateUtil.adjustSize(this.m_AspectRatio, modeReResume, this.m_PrintMode, m_IsDefaultTemplate, getApplicationContext());
        } else if (this.m_PrintMode == Integer.MIN_VALUE) {
            this.m_TemplateIndex = 0;
            this.mItemArray = TemplateUtil.adjustSize(this.m_AspectRatio, modeReResume, this.m_PrintMode, m_IsDefaultTemplate, getApplicationContext());
        }

        WifiControl.initWifiControl(this.m_Activity, this.handler);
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
            this.m_ProgressWindow.showProgress();
            Message msg = Message.obtain();
            msg.what = 702;
            this.handler.sendMessage(msg);
            WifiControl2.getInstance().setSelectedSsid(m_ConnectedSSID);
            m_ConnectedSSID_from = m_ConnectedSSID;
        } else {
            InstaxUtil.logDebug(this.logTag, "onCreate 未接続");
            m_IsConnect = false;

            this.m_TitleView.setVisibility(View.INVISIBLE);
            this.m_TitleText.setVisibility(View.VISIBLE);
            this.m_SubTitleText.setVisibility(View.INVISIBLE);
            this.mBottomB.setBackgroundDrawable(getResources().getDrawable(ResourceGroupD.bg_bottom_disconnected));
        }

        // Only a resumed launch rebuilds the template instance here.
        if (modeReResume) {
            newInstanceTemplate();
        }

        setupButtonListeners();
        InstaxUtil.logDebug(this.logTag, "onCreate finish");
    }
}
