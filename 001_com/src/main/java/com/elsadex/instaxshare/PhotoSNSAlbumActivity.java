/*
 * Shows a social-network photo album as collapsible sections, each holding a grid of thumbnails,
 * for the album type passed in the launching intent. onCreate either starts an AlbumLoadTask
 * (Facebook with no sections loaded yet) or posts message 400 straight away, and
 * handleMessage(400) then builds every section header and thumbnail view from the shared
 * AlbumManager singleton. All thumbnails sit in one flat list in section order, so a section's
 * first index is the sum of the item counts of the sections before it; toggleSection,
 * refreshSection and onRestart all rely on that. Pausing can release thumbnails, and onRestart
 * reloads them and restores printed marks.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import analytics.Analytics;
import com.elsadex.instaxshare.sns.AlbumLoadTask;

import java.io.File;
import java.util.ArrayList;

public class PhotoSNSAlbumActivity extends Activity implements Handler.Callback {

    AlbumManager albumManager = null;
    ScrollView albumScrollView;

    /**
     * Set to 3 or 5 by calculateGridSize; handleMessage uses it to split each section's items into
     * rows and columns.
     */
    private int columnCount = 3;
    /**
     * One flag per section, taken from the "SelectedLists" extra; on first focus, Facebook
     * sections whose flag is true are opened again.
     */
    private boolean[] selectedFlags;
    /**
     * Vertical scroll position from the intent, applied once on first window focus.
     */
    private int scrollMovement;

    private int itemWidth;
    private int itemHeight;
    /**
     * Gap in pixels between grid cells and at the grid edges, used for both cell size and cell
     * placement.
     */
    private final int margin = 20;

    private LayoutInflater inflater;
    private LinearLayout baseLayout;
    private Handler handler;
    /**
     * Holds each section's heightOffset as computed in handleMessage, one entry per section in
     * order.
     */
    private ArrayList<Integer> sectionOffsets;
    /**
     * Y of every row across all sections, filled by handleMessage; each section adds an extra
     * (itemHeight / 3 + 10) * sectionIndex so its header fits.
     */
    private ArrayList<Integer> itemYs;

    /**
     * These two lists are indexed by section, because addSectionView appends to both once per
     * section in order.
     */
    private ArrayList<RelativeLayout> sectionContentLayouts;
    private ArrayList<ImageView> markImageViews;
    /**
     * Flat list of every thumbnail in section order; an item's global index is its index within
     * the section plus the item counts of all earlier sections.
     */
    private ArrayList<CustomThumbnailView> thumbnailViews;

    private LoadingDialog2 loadingDialog;

    int albumType; //主にSNSの種別で使用するが、メニュのindexとして値を保持しているので、一律、albumTypeとする。

    String logTag = PhotoSNSAlbumActivity.class.getSimpleName();

    /**
     * Running count of grid rows across all sections; it is never reset, so each section's
     * heightOffset includes the rows of all earlier sections.
     */
    private int rowCounter = 0;

    boolean finishing = false;//Activity終了処理中かどうかのフラグ。

    String menuSelectedIndexKey;
    String gridSelectedIndexKey;

    /**
     * onPauseで一時停止処理が必要かどうかのフラグ。
     */
    boolean paused = false;
    private boolean restoreNeeded = false;

    /**
     * 再読み込み用。ファイルパスと、セクション項目のIDxと、グリッドのIDxを保持する。
     **/
    ArrayList<String[]> pendingLoads;

    /**
     * Each entry is passed to ThumbnailLoadTask as {image source, section index, item index,
     * global index}, and onRestart uses the fourth value to choose the view.
     */
    boolean reloadPending = false;
    private boolean finishStarted = false;

    /**
     * Keys are section indexes 0..n-1, set false for each section in handleMessage(400) and
     * updated as sections open and close.
     */
    SparseBooleanArray sectionExpanded;

    SharedPreferences preferences;
    private String prefsFileName;
    ArrayList<String> pathList;
    /**
     * Integer.MIN_VALUE means no template index was passed; finishAlbumActivity clears the album
     * only in that case.
     */
    int templateIndex = Integer.MIN_VALUE;

    //初回フォーカス時のみ処理する
    private boolean firstFocus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtil.log(logTag, "onCreate start");

        super.onCreate(savedInstanceState);

        //titleBar削除
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //コンテントビュー設定
        setContentView(R.layout.activity_photosnsalbum);

        Resources r = getResources();
        menuSelectedIndexKey = r.getString(R.string.EXTRA_MENU_SELECTED_INDEX);
        gridSelectedIndexKey = r.getString(R.string.EXTRA_GRID_SELECTED_INDEX);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseLayout = (LinearLayout) findViewById(R.id.snsAlbumBaseLinearLayout);

        handler = new Handler(this);

        sectionOffsets = new ArrayList<Integer>();
        itemYs = new ArrayList<Integer>();
        sectionContentLayouts = new ArrayList<RelativeLayout>();
        markImageViews = new ArrayList<ImageView>();
        thumbnailViews = new ArrayList<CustomThumbnailView>();

        loadingDialog = new LoadingDialog2(this);

        pendingLoads = new ArrayList<String[]>();

        sectionExpanded = new SparseBooleanArray();

        prefsFileName = r.getString(R.string.DLL_FILE_HISTORY);
        preferences = getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        pathList = new ArrayList<String>();

        firstFocus = true;

        //ホーム画面で選択されたアルバム種別を取得
        Intent i = getIntent();
        // -1 when the extra is missing, which matches none of the menu indexes compared against
        // later.
        albumType = i.getIntExtra(menuSelectedIndexKey, -1);
        templateIndex = getIntent().getExtras().getInt("BunkatsuTemplateIndex", Integer.MIN_VALUE);

        boolean[] boolArray = i.getBooleanArrayExtra("SelectedLists");
        selectedFlags = boolArray;
        scrollMovement = i.getIntExtra("ScrollMovement", 0);

        // Must run before message 400 is handled, because the grid layout reads itemWidth,
        // itemHeight and columnCount.
        calculateGridSize();

        albumManager = AlbumManager.getInstance();

        //Facebookでアルバムが未読み込みなら読み込みを開始する
        if (albumType == AppUtil.menuIndexes[3] && albumManager.getSections().size() == 0) {
            new AlbumLoadTask(this, albumManager, handler).load();

            loadingDialog.showLoading();
        } else {
            Message msg = Message.obtain();
            msg.what = 400;
            handler.sendMessage(msg);
        }

        albumScrollView = (ScrollView) findViewById(R.id.photoSNSAlbumScrollView);

        AppUtil.log(logTag, "onCreate finish");
    }

    /**
     * Works out square cell sizes from the screen width. Example: on a phone with a 1080 px
     * display, allMargin = 20 * (3 + 1) = 80, so itemWidth = itemHeight = (1080 - 80) / 3 = 333.
     */
    private void calculateGridSize() {
        if (AppUtil.isTablet(getApplicationContext())) {
            columnCount = 5;
        } else {
            columnCount = 3;
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int allMargin = margin * (columnCount + 1);
        itemWidth = (display.getWidth() - allMargin) / columnCount;
        itemHeight = (display.getWidth() - allMargin) / columnCount;
    }

    /**
     * Opens or closes a section and turns its arrow; opening also starts a ThumbnailLoadTask for
     * each cell whose progress view is still showing, so thumbnails that already loaded are not
     * fetched again.
     */
    final void toggleSection(int sectionInt) {

        RelativeLayout child = sectionContentLayouts.get(sectionInt);
        ImageView image = markImageViews.get(sectionInt);

        if (child.getVisibility() == View.VISIBLE) {
            child.setVisibility(View.GONE);
            image.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.rotate_animation_to_0));
            sectionExpanded.put(sectionInt, false);
        } else {
            child.setVisibility(View.VISIBLE);
            image.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.rotate_animation_to_90));

            AlbumSection section = albumManager.getSections().get(sectionInt);
            // Finds the section's first global index. Example: with sections of 4 and 6 items,
            // toggling section 1 gives base 4, so its cells are thumbnailViews 4 to 9.
            int base = 0;
            for (int i = 0; i < sectionInt; i++) {
                base = base + albumManager.getSections().get(i).getItemCount();
            }
            for (int j = 0; j < section.getThumbnailPaths().size(); j++) {
                CustomThumbnailView columnImage = thumbnailViews
                        .get(j + base);

                if (columnImage.progressView.getVisibility() == View.VISIBLE) {
                    new ThumbnailLoadTask(PhotoSNSAlbumActivity.this,
                            thumbnailViews.get(j + base)).execute(new String[]{
                            section.getImageSources().get(j), String.valueOf(sectionInt),
                            String.valueOf(j), String.valueOf(j + base)});
                }
            }
            sectionExpanded.put(sectionInt, true);
        }
    }

    /**
     * Inflates one section header and content area and appends it to baseLayout; called once per
     * section in order, so list positions match section indexes.
     */
    private void addSectionView(int viewId, String sectionName, int height,
                                int heightOffset, int margin, int rightMargin) {

        LinearLayout scrollView = (LinearLayout) inflater.inflate(
                R.layout.sns_album_section_layout, null, false);

        LinearLayout titleLayout = (LinearLayout) scrollView
                .findViewById(R.id.albumTitleLayout);

        // The header's view ID is 1-based (viewId) and its tag holds the 0-based section index;
        // refreshSection finds the header by ID and reads the index back from the tag.
        titleLayout.setId(viewId);
        titleLayout.setTag(viewId - 1);

        // SectionClickListener is given this activity, and clicks on the header go through it.
        SectionClickListener listener = new SectionClickListener(PhotoSNSAlbumActivity.this);

        titleLayout.setOnClickListener(listener);

        TextView textView = (TextView) scrollView
                .findViewById(R.id.titleTextView);
        textView.setText(sectionName);

        //Facebookの場合は見出しの下に線を入れる
        if (albumType == AppUtil.menuIndexes[3]) {
            ImageView instaxSiv = new ImageView(getApplicationContext());
            instaxSiv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            instaxSiv.setScaleType(ImageView.ScaleType.FIT_XY);
            instaxSiv.setBackgroundDrawable(getResources().getDrawable(R.drawable.line_header));
            scrollView.addView(instaxSiv);
        }

        RelativeLayout relativeLayout = (RelativeLayout) scrollView
                .findViewById(R.id.albumContent);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 10;
        relativeLayout.setLayoutParams(layoutParams);

        sectionContentLayouts.add(relativeLayout);

        ImageView imageView = (ImageView) scrollView
                .findViewById(R.id.markImageView);

        // Draws the header arrow at 80% of the bitmap resource's size; toggleSection later rotates
        // this view.
        Bitmap srcImg = BitmapFactory.decodeResource(getResources(), R.drawable.btn_scroll_right_normal);
        float[] tmpf = new float[9];
        Matrix matrix = new Matrix();
        matrix.getValues(tmpf);
        matrix.postScale(0.8f, 0.8f);
        Bitmap dstImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(), matrix, true);
        imageView.setImageBitmap(dstImg);

        markImageViews.add(imageView);
        baseLayout.addView(scrollView);
        sectionOffsets.add(heightOffset);
    }

    /***
     *
     * @param sectionId タイトルレイアウトのID
     * @param openFlag trueならタイトルを隠して最初のセクションを開く
     * @param setInit  未使用
     */
    private void refreshSection(int sectionId, boolean openFlag, boolean setInit) {
        // sectionId is the 1-based header view ID, so section i is refreshed with i + 1.
        LinearLayout layout = (LinearLayout) findViewById(sectionId);
        // When openFlag is set, the header is hidden and section 0's content is shown, whichever
        // sectionId was passed.
        if (openFlag) {
            layout.setVisibility(View.GONE);
            sectionContentLayouts.get(0).setVisibility(View.VISIBLE);
        }

        int sectionIndex = Integer.parseInt(layout.getTag().toString());

        AlbumSection section = albumManager.getSections().get(sectionIndex);

        // Same global-index sum as in toggleSection; only cells still showing their progress view
        // are loaded.
        int base = 0;
        for (int i = 0; i < sectionIndex; i++) {
            base += albumManager.getSections().get(i).getItemCount();
        }

        for (int j = 0; j < section.getThumbnailPaths().size(); j++) {
            CustomThumbnailView columnImage = thumbnailViews.get(j + base);

            if (columnImage.progressView.getVisibility() == View.VISIBLE) {
                new ThumbnailLoadTask(this,
                        thumbnailViews.get(j + base)).execute(new String[]{
                        section.getImageSources().get(j), String.valueOf(sectionIndex),
                        String.valueOf(j), String.valueOf(j + base)});
            }
        }
    }

    /**
     * Can be reached more than once, so finishStarted makes sure the teardown runs only once.
     */
    final void finishAlbumActivity() {
        //二重に終了処理しないようにする
        AppUtil.log(logTag, "Start finishActivity.");
        if (this.finishStarted) {
            AppUtil.log(logTag, "finishActivity Already Started.");
            return;
        }

        this.finishStarted = true;
        this.finishing = true;

        View v = (View) findViewById(R.id.photoAlbumsSNSRootLayout);
        // Recycles the root view tree and clears the view registered with AppUtil before the
        // activity finishes.
        AppUtil.recycleView(v);

        v = null;
        AppUtil.setCurrentView(v);

        //テンプレートのインデックスが設定されていたら、外した状態にする
        if (this.templateIndex != Integer.MIN_VALUE) {
            this.templateIndex = Integer.MIN_VALUE;

        } else {
            albumManager.clear();
        }

        System.gc();

        finish();

        AppUtil.log(this.logTag, "finishActivity Already Finish.");
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // Runs after the album sections are available, either directly from onCreate or when
            // sent by the load task.
            case 400: //アルバムの表示準備

                int position = 0;
                int height = 0;
                int baseHeightDiff = 0;

                ArrayList<AlbumSection> albumSections = albumManager.getSections();

                //サイズ計算
                int end = albumManager.getSectionCount();
                for (int i = 0; i < end; i++) {
                    // Example: with itemHeight 333, the third section (i = 2) adds (111 + 10) * 2
                    // = 242 px to each of its rows, and a row's y is (itemHeight + 10) * position
                    // + 242 + 10.
                    baseHeightDiff = (itemHeight / 3 + 10) * i;
                    int end2 = albumSections.get(i).getRowCount();
                    for (int j = 0; j < end2; j++) {
                        height = (itemHeight + 10) * position + baseHeightDiff
                                + 10 + 0;
                        itemYs.add(height); //セクション・アイテムのあるY
                        position++;
                    }
                    sectionExpanded.append(i, false); //セクションの初期状態を設定
                }

                int titleID = 1;
                int closedCount = 0;

                for (int i = 0; i < end; i++) {

                    AlbumSection section = albumSections.get(i);

                    int itemCount = section.getItemCount();
                    // rowCounter already holds the rows of all earlier sections, because it is
                    // incremented below and never reset.
                    int heightOffset = (itemHeight + 10) * rowCounter
                            + itemHeight / 3 * i + (i + 1) * 10;
                    addSectionView(titleID, section.getTitle(), 0,
                            heightOffset, 10, 0);

                    RelativeLayout layout = sectionContentLayouts.get(i);
                    for (int j = 0; j < itemCount; j++) {
                        // Example with 3 columns: item j = 4 is in row 1, column 1, so both
                        // margins are 1 * 333 + 2 * 20 = 373 px with itemWidth and itemHeight 333.
                        int row = j / columnCount;
                        int column = j % columnCount;
                        if (column == 0) {
                            rowCounter++;
                        }
                        int[] tmpHashCode = {column * itemWidth + (column + 1)
                                * margin, row * itemHeight + (row + 1) * margin,
                                0, 0};

                        CustomThumbnailView view = (CustomThumbnailView) inflater
                                .inflate(R.layout.grid_item, null, false);

                        ImageView thumImageView = (ImageView) view
                                .findViewById(R.id.progressAnimationView);
                        ImageView gridItemView = (ImageView) view
                                .findViewById(R.id.gridItemView);
                        ImageView warningImageView = (ImageView) view
                                .findViewById(R.id.warningIconImage);
                        ImageView marker4printedsnsalbum = (ImageView) view
                                .findViewById(R.id.printedIconImage_grid);

                        // The frame animation is started through a 401 message rather than here,
                        // while the view is still being built.
                        if (thumImageView.getVisibility() == View.GONE) {
                            thumImageView.setVisibility(View.VISIBLE);

                            AnimationDrawable frameAnimationDrawable = (AnimationDrawable) thumImageView
                                    .getBackground();

                            Message msg3 = Message.obtain();
                            msg3.what = 401;
                            msg3.obj = frameAnimationDrawable;

                            handler.sendMessage(msg3);
                        }

                        view.setOnClickListener(new ThumbnailClickListener(
                                PhotoSNSAlbumActivity.this));
                        // Tag is {1-based header ID, global index}; closedCount is the running
                        // item total of the earlier sections, so j + closedCount is this cell's
                        // position in thumbnailViews.
                        view.setTag(new String[]{String.valueOf(titleID),
                                String.valueOf(j + closedCount)});

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                itemWidth, itemHeight);
                        layoutParams.setMargins(tmpHashCode[0], tmpHashCode[1],
                                tmpHashCode[2], tmpHashCode[3]);

                        layout.addView(view, layoutParams);

                        //サムネイルViewに部品とサイズ、通し番号を持たせる
                        view.itemWidth = itemWidth;
                        view.itemHeight = itemHeight;
                        view.progressView = thumImageView;
                        view.imageView = gridItemView;
                        view.printedIcon = marker4printedsnsalbum;
                        view.warningIcon = warningImageView;
                        view.index = j + closedCount;

                        thumbnailViews.add(view);
                    }
                    // Adding the count here keeps view.index and thumbnailViews in the same order
                    // across sections.
                    closedCount += section.getItemCount();

                    titleID++;
                }

                //Facebook以外は最初のセクションを開いた状態にする
                if (albumType != AppUtil.menuIndexes[3]) {
                    sectionExpanded.put(0, true);
                    this.refreshSection(0 + 1, true, (closedCount == 0));
                }

                // The dialog is only showing when onCreate started a Facebook load.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                break;
            case 401: //フレームアニメーション開始
                ((AnimationDrawable) msg.obj).start();
                break;
        }
        // Returning false tells Handler.Callback that the message was not fully handled.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a result code of 0 is checked; an "IsForceClose" extra then hides the album, and
        // onRestart skips pending reloads while it stays hidden.
        if (resultCode == 0) {

            if (data != null && data.getExtras() != null) {
                boolean forceClose = data.getExtras().getBoolean(
                        "IsForceClose", false);

                if (forceClose) {
                    //アルバム非表示

                    albumScrollView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back first tracks an analytics event for Facebook, Instagram or Weibo albums, then runs
        // the one-time teardown.
        super.onBackPressed();

        if (this.albumType == AppUtil.menuIndexes[3]) {
            Analytics.trackEvent(getApplicationContext(), "FaceBookAlbum", "FaceBookAlbum_Back");
        } else if (this.albumType == AppUtil.menuIndexes[4]) {
            Analytics.trackEvent(getApplicationContext(), "InstagramAlbum", "InstagramAlbum_Back");
        } else if (this.albumType == AppUtil.menuIndexes[10]) {
            Analytics.trackEvent(getApplicationContext(), "WeiboAlbum", "WeiboAlbum_Back");
        }

        finishAlbumActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs only when paused has been set: it hides the grid, releases every thumbnail and sets
        // restoreNeeded so onRestart rebuilds them.
        if (this.paused) {
            this.baseLayout.setVisibility(View.INVISIBLE);

            //サムネイルを解放する
            for (int i = 0; i < thumbnailViews.size(); i++) {
                AppUtil.releaseThumbnail(thumbnailViews.get(i));
            }

            this.paused = false;
            this.restoreNeeded = true;
        }

        // An AlbumPauseTask is started on every pause, whether or not thumbnails were released.
        AlbumPauseTask pauseTask = new AlbumPauseTask(this);
        pauseTask.execute(new Void[0]);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Clears the finishing flag set in finishAlbumActivity.
        this.finishing = false;

        // Retries each pending thumbnail load; pa[3] is the global index of the target view in
        // thumbnailViews.
        if (this.pendingLoads != null && this.albumScrollView.getVisibility() == View.VISIBLE) {
            int end = this.pendingLoads.size();
            for (int i = 0; i < end; i++) {
                String[] pa = pendingLoads.get(i);
                ThumbnailLoadTask task = new ThumbnailLoadTask(this, this.thumbnailViews.get(Integer.parseInt(pa[3])));
                task.execute(new String[]{pa[0], pa[1], pa[2], pa[3]});
            }
        }

        // Puts every cell back into its loading state (black background, icons hidden, spinner
        // running) before the expanded sections reload their images.
        if (this.restoreNeeded) {
            for (int i = 0; i < this.thumbnailViews.size(); i++) {
                thumbnailViews.get(i).setBackgroundColor(this.getResources().getColor(R.color.black));
                thumbnailViews.get(i).printedIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.finished_printing_mark));
                thumbnailViews.get(i).printedIcon.setVisibility(View.GONE);

                thumbnailViews.get(i).warningIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.attention_mark));
                thumbnailViews.get(i).warningIcon.setVisibility(View.GONE);

                //くるくる
                thumbnailViews.get(i).progressView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.progress_animation));
                thumbnailViews.get(i).progressView.setVisibility(View.VISIBLE);
                ((AnimationDrawable) thumbnailViews.get(i).progressView.getBackground()).start();

                //印刷マークがついてる可能性があるので、つける
                int[] itemPosition = this.albumManager.getSectionPosition(i);
                int sectionIndex = itemPosition[0];
                int itemIndex = itemPosition[1];

                File destDir = AppUtil.getStorageDir(this.getApplicationContext());
                String thumbnailFileName = this.albumManager.getSections().get(sectionIndex).getThumbnailPaths().get(itemIndex);
                // Keeps the thumbnail file name together with its leading separator and joins it
                // onto the app's image directory to form the path checked for printed status.
                String randomName = thumbnailFileName.substring(thumbnailFileName.lastIndexOf(File.separator));

                String dicPath = destDir.getPath() + File.separator + this.getResources().getString(R.string.DLL_IMAGE_DIR_NAME) + randomName;
                String originalImagePath = this.albumManager.getSections().get(sectionIndex).getOriginalPaths().get(itemIndex);

                int result = AppUtil.getPrintedStatus(this.getApplicationContext(), dicPath, originalImagePath);
                // Only a status of 1 shows the printed mark; any other value leaves it hidden.
                if (result == 1) {

                    //印刷済み
                    if (thumbnailViews.get(i).printedIcon.getVisibility() == View.GONE) {
                        thumbnailViews.get(i).printedIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            // sectionExpanded has keys 0..n-1, so i is both the key and the section index, and i +
            // 1 is that section's header ID.
            int end = this.sectionExpanded.size();
            for (int i = 0; i < end; i++) {
                this.baseLayout.setVisibility(View.VISIBLE);

                if (this.sectionExpanded.get(i)) {
                    this.refreshSection(i + 1, false, false);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppUtil.log(this.logTag, "onStart");
        if (this.albumType == AppUtil.menuIndexes[3]) {
            Analytics.trackScreen(getApplicationContext(), "FaceBookAlbum");
        } else if (this.albumType == AppUtil.menuIndexes[4]) {
            Analytics.trackScreen(getApplicationContext(), "InstagramAlbum");
        } else if (this.albumType == AppUtil.menuIndexes[10]) {
            Analytics.trackScreen(getApplicationContext(), "WeiboAlbum");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Runs only on the first focus gain: for Facebook, sections marked in selectedFlags
            // are opened again, then the saved scroll position is applied.
            if (this.firstFocus) {

                if (this.albumType == AppUtil.menuIndexes[3]) {
                    if (selectedFlags != null && selectedFlags.length != 0) {
                        for (int i = 0; i < selectedFlags.length; i++) {
                            if (selectedFlags[i]) {
                                toggleSection(i);
                            }
                        }
                    }
                }
                albumScrollView.scrollTo(0, scrollMovement);
                this.firstFocus = false;
            }
        }
    }

}
