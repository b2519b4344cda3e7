/*
 * Shows SNS album folders as a vertical list of sections, each a tappable title row over a hidden
 * grid of thumbnails, and returns the position of the tapped photo to the caller. onCreate reads
 * the intent extras, sizes the grid, hands PhotoAlbumManager's items to the PhotoLibrary singleton
 * and posts message 400 so handleMessage builds the views after onCreate returns. Opening a
 * section starts an ImageDownloadTask for each cell whose loading indicator is still visible. Each
 * task saves the image under the history directory and posts the result to that cell's handler.
 * Downloads requested while finishing is set are queued in pendingDownloads and replayed by
 * onRestart, and onPause registers newly saved paths with PrinterSettings on a background task.
 */
package com.elsadex.instaxshare.photoalbum;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elsadex.instaxshare.CustomThumbnailView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.album.Photo;
import app.album.PhotoAlbumManager;
import app.album.PhotoFolder;
import app.album.PhotoLibrary;

import app.ui.AttrResources;
import app.ui.BaseActivity;
import ui.ColorResources;
import ui.DrawableResources;
import ui.LayoutResources;
import app.ui.ProgressDialog2;
import app.ui.StringResources;
import ui.ViewIds;

import app.editor.InstaxUtil;
import app.editor.PrinterSettings;

import analytics.Analytics;

/**
 * Implements Handler.Callback so that the Handler created in onCreate with this as its callback
 * delivers messages 400 and 401 to handleMessage on the main thread.
 */
public class PhotoSNSAlbumActivity extends BaseActivity implements Handler.Callback {

    /** デバッグのためのログ出力用TAG */
    private String logTag = PhotoSNSAlbumActivity.class.getSimpleName();
    /** デザインしやすいようにサムネイル幅を格納 */
    private int thumbnailWidth;
    /** デザインしやすいようにサムネイル高さを格納 */
    private int thumbnailHeight;
    /** インテントのextrasのキーに利用するための文字列 */
    private String sourceTypeKey;
    private String titleText;;
    /** サムネイル同士の間隔 */
    private final int spacing = 20;
    /** 呼び出し元のSNSの種類 */
    private int sourceType;
    /** XMLからレイアウトを作り出すための変数 */
    private LayoutInflater layoutInflater;
    /**
     * Container that handleMessage fills with one title row and one grid per section, in section
     * order; onPause hides it and onRestart shows it again.
     */
    private LinearLayout rootLayout;
    private ArrayList selectedItems;
    private ArrayList thumbnailPaths;
    /** アイテムごとの選択表示用のRelativeLayoutを保存しておく */
    private ArrayList cellLayouts;
    /** アイテムごとのアニメーション用のImageViewを保存しておく */
    private ArrayList cellImages;
    /** データの読み込みが終わったのを知らせるためのハンドラ */
    private Handler handler;
    /** サムネイルのViewを格納する */
    private ArrayList thumbnailViews;
    /** 読み込み中の進行状況を表示 */
    private ProgressDialog2 progressDialog;
    /** ダウンロードが完了していなくて保留中のリスト */
    private ArrayList pendingDownloads;
    /** チェック表示が付いているアイテムの位置を格納する */
    private SparseBooleanArray checkedStates;
    /** ダウンロードした画像のパスの履歴 */
    private ArrayList historyPaths;
    private int loadCount = 0;
    /** SNSアルバムコントローラー */
    private PhotoLibrary photoManager = null;
    /** 終了処理中かどうかのフラグ  */
    private boolean finishing = false;
    /**
     * Read only by onPause: when true, onPause hides and recycles the thumbnails, then clears it
     * and sets wasPaused, which onRestart checks to restore the sections.
     */
    private boolean paused = false;
    private boolean wasPaused = false;
    /** 履歴に未登録の画像があるかどうか  */
    private boolean historyDirty = false;
    /** finishActivity()処理がすでに動いているかを保持する変数   */
    private boolean finishStarted = false;
    /** 分割印刷を行った際にテンプレートindexを格納する */
    private int bunkatsuIndex = Integer.MIN_VALUE;
    /** 画像選択状態のまま戻ってきた時、スクロール位置の復帰を制御する変数  */
    private boolean firstFocus = true;
    /** 配列のSNSチェック状態を保持する */
    private boolean[] selectedFlags;
    /** SNSアルバムのスクロール位置を格納する変数 */
    private int scrollMovement;
    /** アルバムの一列に表示するサムネイルの数を保持する */
    private int columnCount = 3;
    /** スクロールのためのViewを保持するView */
    private ScrollView scrollView;
    /** 端末の種類に応じてサムネイルの列数とサイズを決める */
    private void updateColumnLayout() {
        // Tablets get five columns and other devices three; the thumbnail size below depends on
        // this count, so it must be set first.
        if (InstaxUtil.isTablet(this.getApplicationContext())) {
            columnCount = 5;
        } else {
            columnCount = 3;
        }
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The screen width minus the gaps (one more gap than columns) is split evenly. For
        // example, 1080 px with 3 columns gives (1080 - 4*20) / 3 = 333 by integer division.
        // Height uses the same formula, so cells are square.
        thumbnailWidth = (d.getWidth() - (this.columnCount + 1) * spacing) / this.columnCount;
        thumbnailHeight = (d.getWidth() - (this.columnCount + 1) * spacing) / this.columnCount;
    }

    /** 画面を終了する */
    private void finishActivity() {
        InstaxUtil.logDebug(logTag, "Start finishActivity.");
        // Both finishScreen and every thumbnail click listener call this method, and the guard
        // makes any second call return before views are recycled again or finish() is called
        // twice.
        if (finishStarted) {
            InstaxUtil.logDebug(logTag, "finishActivity Already Started.");
            return;
        }

        finishStarted = true;
        // Once this is set, any ImageDownloadTask that starts afterwards queues its arguments in
        // pendingDownloads instead of downloading.
        finishing = true;
        // SNSアルバム画面のデータをリサイクル
        InstaxUtil.recycleView((View) findViewById(ViewIds.albumRoot));
        InstaxUtil.setLockedView(null);
        // With a bunkatsuIndex from the intent, the PhotoLibrary contents are kept and only the
        // index is reset. Otherwise clearAll empties the shared library.
        if (bunkatsuIndex != Integer.MIN_VALUE) {
            // 分割印刷の一連の処理の中から来たら、bunkatsu index をリセット
            bunkatsuIndex = Integer.MIN_VALUE;
        } else {
                photoManager.clearAll();
        }

        // ガベージコレクタを起動してメモリをクリア
        System.gc();

        finish();
        InstaxUtil.logDebug(logTag, "finishActivity Already Finish.");
    }

    /** アイテムをタップしたときに選択状態を変更する */
    private void toggleItem(int index) {
        // cellLayouts and cellImages are both appended once per section in handleMessage, in the
        // same order, so the same index names the same section in both lists.
        RelativeLayout relativeParent = (RelativeLayout) this.cellLayouts.get(index);
        ImageView secondBadgeImageParent = (ImageView) this.cellImages.get(index);

        // 選択状態から未選択の状態に変更
        if (relativeParent.getVisibility() == View.VISIBLE) {
            // Collapsing only hides the grid; downloads already started for its cells keep
            // running.
            relativeParent.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), AttrResources.zoomOut);
            secondBadgeImageParent.startAnimation(animation);
            checkedStates.put(index, false);
        } else {
            /** 未選択状態から選択状態に変更*/

            relativeParent.setVisibility(View.VISIBLE);
            Animation animationZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), AttrResources.zoomIn);
            secondBadgeImageParent.startAnimation(animationZoomIn);

            // Opening a section starts the downloads for its cells before the section is recorded
            // as checked.
            loadItem(index);
            checkedStates.put(index, true);
        }

    }

    /** セクションのまだ読み込んでいないサムネイルをダウンロードする */
    private void loadItem(int index) {
        // index is a section index into the PhotoLibrary entries, not a photo position.
        PhotoFolder entry = (PhotoFolder) photoManager.getEntries().get(index);
        // thumbnailViews holds every section's cells back to back.
        int base = 0;
        // Sums the photo counts of earlier sections to find this section's first cell. For
        // example, with sections of 4, 6 and 3 photos, section 2 starts at 10 and uses cells 10,
        // 11 and 12.
        for (int i = 0; i < index; i++) {
            base += ((PhotoFolder) photoManager.getEntries().get(i)).photos.size();
        }
        for (int j = 0; j < entry.photos.size(); j++) {
            CustomThumbnailView view = (CustomThumbnailView) thumbnailViews.get(base + j);
            // The visibility of the loading indicator is the only test, so a cell whose indicator
            // has been hidden is skipped and not downloaded again.
            if (view.loadingIndicator.getVisibility() == View.VISIBLE) {
                // Argument order must match what doInBackground reads: URL, section index, photo
                // index within the section, then the cell index into thumbnailViews.
                new ImageDownloadTask(view).execute(((Photo) entry.photos.get(j)).thumbnailUrl, String.valueOf(index), String.valueOf(j), String.valueOf(base + j));
            }
        }
    }

    /** 指定したレイアウトのアイテムを選択状態で表示する */
    private void showItem(int relativeParent, boolean isAdded, boolean shouldAdd) {
        // relativeParent is a view id, and title rows are given id = section index + 1, so 1 finds
        // the first section's title. With isAdded, that title is hidden and the first section's
        // grid is shown.
        LinearLayout pair = (LinearLayout) findViewById(relativeParent);
        if (isAdded) {
            pair.setVisibility(View.GONE);
            ((RelativeLayout) cellLayouts.get(0)).setVisibility(View.VISIBLE);
        }
        // The title's tag holds its section index, which selects the cells to load.
        int index = Integer.parseInt(pair.getTag().toString());
        loadItem(index);
    }

    @Override
    public boolean handleMessage(Message message) {
        // 400 is posted once from onCreate to build the sections. 401 is posted once per cell to
        // start its loading animation.
        switch (message.what) {
        case 400:
            // セクションごとにタイトル(id = index + 1, tag = index)とサムネイルを作成
            for (int i = 0; i < photoManager.getEntryCount(); i++) {
                PhotoFolder entry = (PhotoFolder) photoManager.getEntries().get(i);
                LinearLayout title = new LinearLayout(this);
                // showItem and onRestart find a title by this id, and the click listener reads the
                // tag back as the section index.
                title.setId(i + 1);
                title.setTag(i);
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleItem(Integer.parseInt(view.getTag().toString()));
                    }
                });
                TextView text = new TextView(this);
                text.setText(entry.dateText);
                title.addView(text);
                ImageView mark = new ImageView(this);
                title.addView(mark);
                RelativeLayout content = new RelativeLayout(this);
                // Each grid stays hidden until its title is tapped or it is opened through
                // showItem.
                content.setVisibility(View.GONE);
                rootLayout.addView(title);
                rootLayout.addView(content);
                cellLayouts.add(content);
                cellImages.add(mark);
                for (int j = 0; j < entry.photos.size(); j++) {
                    CustomThumbnailView view = new CustomThumbnailView(this, null);
                    // The four child ImageViews get their roles by position: thumbnail, badge,
                    // second badge and loading indicator.
                    ImageView[] parts = new ImageView[4];
                    for (int k = 0; k < parts.length; k++) {
                        parts[k] = new ImageView(this);
                        view.addView(parts[k]);
                    }
                    view.thumbnailImage = parts[0];
                    view.badgeImage = parts[1];
                    view.secondBadgeImage = parts[2];
                    view.loadingIndicator = parts[3];
                    view.badgeImage.setImageDrawable(getResources().getDrawable(DrawableResources.badgeIcon));
                    view.badgeImage.setVisibility(View.GONE);
                    view.secondBadgeImage.setVisibility(View.GONE);
                    view.loadingIndicator.setBackgroundDrawable(getResources().getDrawable(DrawableResources.loadingAnimation));
                    // Each cell's loading animation is started by a separate 401 message, which is
                    // handled after this build pass has returned.
                    handler.sendMessage(Message.obtain(handler, 401, view.loadingIndicator.getBackground()));
                    view.thumbWidth = thumbnailWidth;
                    view.thumbHeight = thumbnailHeight;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
                    // Cells fill rows left to right. For example, with 3 columns, 333 px cells and
                    // 20 px spacing, j = 4 sits in column 1 of row 1, so both its left and top
                    // margins are 333 + 2*20 = 373.
                    params.setMargins(j % columnCount * thumbnailWidth + (j % columnCount + 1) * spacing, j / columnCount * thumbnailHeight + (j / columnCount + 1) * spacing, 0, 0);
                    content.addView(view, params);
                    thumbnailViews.add(view);
                    // A tapped photo goes back to the preview (request 536), named by its index
                    // across all folders as in ImageDownloadTask.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View cell) {
                            Intent result = new Intent();
                            result.putExtra(getResources().getString(StringResources.selectedMenuKey), sourceType);
                            result.putExtra("selectedGroup", PhotoAlbumManager.getInstance().getSource());
                            // indexOf gives the cell's position across all sections, because
                            // thumbnailViews holds every section's cells one after another.
                            result.putExtra(getResources().getString(StringResources.filmSlotKey), thumbnailViews.indexOf(cell));
                            // bunkatsuIndex is copied into the result before finishActivity resets
                            // it.
                            result.putExtra("BunkatsuTemplateIndex", bunkatsuIndex);
                            setResult(RESULT_OK, result);
                            finishActivity();
                        }
                    });
                }
            }

            // Facebookアルバムの場合は一枚目の選択表示を行わない
            if (sourceType != InstaxUtil.ScreenId.FACEBOOK.value && photoManager.getEntryCount() > 0) {
                // 画像一枚目チェックを作成
                checkedStates.put(0, true);
                // サムネイル画像を一枚目表示する
                showItem(1, true, true);
            }

            // The dialog is dismissed only if it is showing, once all sections have been built.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            break;
        case 401:
            ((AnimationDrawable) message.obj).start();
            break;
        }
        // Returning false lets the Handler also call its own handleMessage; the plain Handler
        // version does nothing.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 強制終了で戻ってきた場合はアルバムを非表示にする
        if (resultCode == RESULT_CANCELED && intent != null && intent.getExtras() != null) {
            // A result carrying IsForceClose hides the scroll view. onRestart replays queued
            // downloads only while the scroll view is visible, so this also stops those downloads.
            if (intent.getExtras().getBoolean("IsForceClose", false)) {
                this.scrollView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InstaxUtil.logDebug(logTag, "onCreate start");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutResources.photoSnsAlbum);
        this.sourceTypeKey = getResources().getString(StringResources.snsTypeKey);
        this.titleText = getResources().getString(StringResources.albumTitle);

        this.layoutInflater = (LayoutInflater) this.getSystemService("layout_inflater");

        this.rootLayout = (LinearLayout) findViewById(ViewIds.albumLayout);
        this.handler = new Handler(this);
        this.selectedItems = new ArrayList();
        this.thumbnailPaths = new ArrayList();
        this.cellLayouts = new ArrayList();
        this.cellImages = new ArrayList();
        this.thumbnailViews = new ArrayList();
        this.progressDialog = new ProgressDialog2(this);
        this.pendingDownloads = new ArrayList();
        this.checkedStates = new SparseBooleanArray();
        this.historyPaths = new ArrayList();
        this.firstFocus = true;

        Intent intent = getIntent();
        // Without the extra, sourceType is -1, and onStart, finishScreen and the Facebook branches
        // compare against it.
        this.sourceType = intent.getIntExtra(this.sourceTypeKey, -1);

        Bundle getBundle = getIntent().getExtras();
        // Integer.MIN_VALUE is the value finishActivity treats as having no bunkatsuIndex.
        this.bunkatsuIndex = getBundle.getInt("BunkatsuTemplateIndex", Integer.MIN_VALUE);

        // May be null; onWindowFocusChanged checks for null and for an empty array before using
        // it.
        this.selectedFlags = intent.getBooleanArrayExtra("SelectedLists");
        this.scrollMovement = intent.getIntExtra("ScrollMovement", 0);

        // The column count and thumbnail size must be known before message 400 lays out the cells.
        updateColumnLayout();

        // アルバムの管理オブジェクトを取得
        photoManager = PhotoLibrary.getInstance();
        // SNSアルバムの読み込み結果(フォルダ一覧)をセクションとして表示する
        photoManager.setEntries(PhotoAlbumManager.getInstance().getItems());
        // The sections are built on a later pass of the main loop, not inside onCreate. This is
        // why scrollView can be looked up after the message is sent.
        Message message = Message.obtain();
        message.what = 400;
        handler.sendMessage(message);

        scrollView = (ScrollView) findViewById(ViewIds.albumScroll);

        InstaxUtil.logDebug(logTag, "onCreate finish");
    }

    /** サムネイル画像のダウンロードを行う非同期処理のクラス */
    class ImageDownloadTask extends AsyncTask<String, String, Void> {

        /**
         * The cell that receives the saved image path and the result message.
         */
        private CustomThumbnailView thumbnail;

        // コンストラクタ
        public ImageDownloadTask(CustomThumbnailView imageView) {
            thumbnail = imageView;
        }

        /**
         * uri[0] is the image URL, uri[1] an index into the PhotoLibrary entries, uri[2] the photo
         * within that entry, and uri[3] an index into thumbnailViews used when onRestart replays the
         * task. Any exception ends the task quietly with no thumbnail update.
         */
        protected Void doInBackground(String... uri) {
            try {
                // 終了処理中ならダウンロードはスキップして保留リストに格納
                if (finishing) {
                    // All four arguments are kept so that onRestart can rerun the task with the
                    // same values; element 3 lets it find the cell again.
                    String[] uriData = {uri[0], uri[1], uri[2], uri[3]};
                    pendingDownloads.add(uriData);
                    return null;
                }

                // サムネイル画像のダウンロード
                URL url = new URL(uri[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();

                // 保存先のディレクトリを準備
                File fileDirectory = InstaxUtil.getAppFilesDir(getApplicationContext());
                // Saved images go into a history subdirectory of the app files directory. mkdir
                // creates only this last level.
                File historyDir = new File(fileDirectory.getPath() + File.separator + getResources().getString(StringResources.historyDirectoryName));
                if (!historyDir.exists()) {
                    if (historyDir.mkdir()) {
                        InstaxUtil.logDebug("InstaxUtil", "保存先ディレクトリの作成 : " + fileDirectory.getPath());
                    }
                }

                // 保存する画像のファイルパスを作成して対象ファイルがない場合保存
                String images = File.separator + InstaxUtil.buildFileName(PhotoAlbumManager.getInstance().getSource(), null, uri[0]);
                File historyImage = new File(historyDir.getPath() + images);
                if (!historyImage.exists()) {
                    // 画像の保存
                    String fileName = historyDir.getPath() + images;
                    FileOutputStream output = new FileOutputStream(fileName);
                    int inOut = 0;
                    byte[] buffer = new byte[4096];
                    DataInputStream inputTemp = null;
                    boolean saved = false;

                    // If copying fails, the finally block closes both streams and deletes the
                    // partial file. The exception then reaches the outer catch, so the path is not
                    // recorded and the cell gets no message.
                    try {
                        // イメージをダウンロード
                        inputTemp = new DataInputStream(con.getInputStream());
                        while ((inOut = inputTemp.read(buffer)) != -1) {
                            output.write(buffer, 0, inOut);
                        }
                        inputTemp.close();
                        output.close();
                        saved = true;
                    } finally {
                        if (!saved) {
                            if (inputTemp != null) {
                                try { inputTemp.close(); } catch (Exception ignored) { }
                            }
                            try { output.close(); } catch (Exception ignored) { }
                            historyImage.delete();
                        }
                        // The connection is released whether or not the copy succeeded.
                        con.disconnect();
                    }
                    // Only files written by this task are added, and historyDirty tells onPause
                    // that there is something to register.
                    historyPaths.add(historyImage.getPath());
                    InstaxUtil.logDebug(logTag, "mHistoryArray size : " + String.valueOf(historyPaths.size()));
                    historyDirty = true;
                }

                // サムネイルに画像のパスを設定
                thumbnail.imagePath = historyImage.getPath();
                // サムネイル画像に写真情報を設定
                Photo photo = (Photo) ((PhotoFolder) photoManager.getEntries().get(Integer.parseInt(uri[1]))).photos.get(Integer.parseInt(uri[2]));
                // The printed count is the badge mode: 1 shows the printed badge.
                thumbnail.handler.sendMessage(Message.obtain(thumbnail.handler, 100, thumbnail.pendingRequestId, InstaxUtil.getHistoryCount(getApplicationContext(), thumbnail.imagePath, photo.folderName)));
                return null;
            } catch (Exception e) {
                return null;
            }

        }
    }

    /** サムネイルを解放し、ダウンロードした画像のパスを登録する */
    @Override
    protected void onPause() {
        super.onPause();
        // When paused is set, the thumbnails are recycled and wasPaused is set so that onRestart
        // restores them.
        if (paused) {
            // レイアウトを非表示にして、サムネイルを解放
            this.rootLayout.setVisibility(View.INVISIBLE);
            for (int i = 0; i < thumbnailViews.size(); i++) {
                InstaxUtil.recycleView((View) thumbnailViews.get(i));
            }

            // 次の状態の準備
            paused = false;
            wasPaused = true;
        }

        // ダウンロードした画像のパスを登録する
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (historyDirty) {
                    for (int i = 0; i < historyPaths.size(); i++) {
                        PrinterSettings.registerFile(getApplicationContext(), (String) historyPaths.get(i));
                    }
                    historyDirty = false;
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /** 画面復帰時に保留中のダウンロードと選択状態を復元する */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing finishing lets tasks started from now on download again instead of queueing.
        finishing = false;

        //保留中のダウンロードを再開する
        if (pendingDownloads != null) {
            //スクロールビューが表示中なら
            if(scrollView.getVisibility() == View.VISIBLE){
                for (int i = 0; i < pendingDownloads.size(); i++) {
                    // Element 3 of each queued entry finds the original cell in thumbnailViews,
                    // and all four strings are passed back in the same order.
                    new ImageDownloadTask((CustomThumbnailView) thumbnailViews.get(Integer.parseInt(((String[])pendingDownloads.get(i))[3]))).execute(new String[] { ((String[])pendingDownloads.get(i))[0], ((String[])pendingDownloads.get(i))[1], ((String[])pendingDownloads.get(i))[2], ((String[])pendingDownloads.get(i))[3] });
                }
            }
        }
        if (wasPaused) {
            if (this.thumbnailViews.size() > 0) {
                ((CustomThumbnailView) this.thumbnailViews.get(0)).setBackgroundColor(getResources().getColor(ColorResources.thumbnailBackground));

                ((CustomThumbnailView) this.thumbnailViews.get(0)).badgeImage.setImageDrawable(getResources().getDrawable(DrawableResources.badgeIcon));
                ((CustomThumbnailView) this.thumbnailViews.get(0)).badgeImage.setVisibility(View.GONE);

                ((CustomThumbnailView) this.thumbnailViews.get(0)).secondBadgeImage.setImageDrawable(getResources().getDrawable(DrawableResources.secondBadgeIcon));
                ((CustomThumbnailView) this.thumbnailViews.get(0)).secondBadgeImage.setVisibility(View.GONE);

                ((CustomThumbnailView) this.thumbnailViews.get(0)).loadingIndicator.setBackgroundDrawable(getResources().getDrawable(DrawableResources.loadingAnimation));
                ((CustomThumbnailView) this.thumbnailViews.get(0)).loadingIndicator.setVisibility(View.VISIBLE);
                ((AnimationDrawable) ((CustomThumbnailView) this.thumbnailViews.get(0)).loadingIndicator.getBackground()).start();

                int[] offsets = photoManager.getOffsets(0);
                int offset = offsets[0];
                int numLoad = offsets[1];
                InstaxUtil.getAppFilesDir(this.getApplicationContext());
                java.util.Objects.requireNonNull(photoManager.getEntries().get(offset));
                throw null;
            } else {
                // Each checked section i is reopened through its title id i + 1. isAdded is false,
                // so the title rows stay visible.
                for (int i = 0; i < this.checkedStates.size(); i++) {
                    this.rootLayout.setVisibility(View.VISIBLE);
                    if (this.checkedStates.get(i)) {
                        showItem(i + 1, false, false);
                    }
                }
            }
        }
    }

    /** 画面表示をアナリティクスに送信する */
    @Override
    protected void onStart() {
        super.onStart();
        InstaxUtil.logDebug(logTag, "onStart");
        // A screen name is sent only for the three source types listed; any other sourceType sends
        // nothing.
        if (this.sourceType == InstaxUtil.ScreenId.FACEBOOK.value) {
            Analytics.trackScreen(getApplicationContext(), "FaceBookAlbum");
        } else if (this.sourceType == InstaxUtil.ScreenId.INSTAGRAM.value) {
            Analytics.trackScreen(getApplicationContext(), "InstagramAlbum");
        } else if (this.sourceType == InstaxUtil.ScreenId.WEIBO.value) {
            Analytics.trackScreen(getApplicationContext(), "WeiboAlbum");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // firstFocus limits the restore to the first time the window gains focus after
            // onCreate.
            if (this.firstFocus) {
                // Only Facebook albums reopen the sections flagged in SelectedLists, using each
                // flag's position as the section index.
                if (this.sourceType == InstaxUtil.ScreenId.FACEBOOK.value) {
                    if (this.selectedFlags != null && this.selectedFlags.length != 0) {
                        for (int i = 0; i < this.selectedFlags.length; i++) {
                            if (this.selectedFlags[i]) {
                                toggleItem(i);
                            }
                        }
                    }
                }
                // Restores the scroll offset passed as ScrollMovement, which is 0 when the extra
                // is missing.
                this.scrollView.scrollTo(0, this.scrollMovement);
                this.firstFocus = false;
            }
        }
    }

    @Override
    public void finishScreen() {
        // The back event is sent for the three listed sources. finishActivity then runs, which
        // clears PhotoLibrary unless a bunkatsuIndex was passed.
        super.finishScreen();
        if (this.sourceType == InstaxUtil.ScreenId.FACEBOOK.value) {
            Analytics.trackEvent(getApplicationContext(), "FaceBookAlbum", "FaceBookAlbum_Back");
        } else if (this.sourceType == InstaxUtil.ScreenId.INSTAGRAM.value) {
            Analytics.trackEvent(getApplicationContext(), "InstagramAlbum", "InstagramAlbum_Back");
        } else if (this.sourceType == InstaxUtil.ScreenId.WEIBO.value) {
            Analytics.trackEvent(getApplicationContext(), "WeiboAlbum", "WeiboAlbum_Back");
        }
        finishActivity();
    }
}
