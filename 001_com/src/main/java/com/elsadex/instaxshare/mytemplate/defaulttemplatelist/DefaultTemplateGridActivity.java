/*
 * Shows a grid of template thumbnails and returns the tapped template's version number to the
 * caller. onCreate reads the template list and current template id from the launching Intent,
 * resolves the matching note, and starts an AsyncTask that turns the list into PhotoSection data
 * off the main thread. The task posts its result to a Handler whose LoadResultCallback stores the
 * sections in the shared PhotoLibrary, builds the TemplateGridAdapter and caches a copy. A tap
 * sets the result and calls closeScreen, which tears down dialogs, views, adapter and library
 * state at most once.
 */
package com.elsadex.instaxshare.mytemplate.defaulttemplatelist;

import app.album.PhotoLibrary;
import app.album.PhotoSection;
import app.album.PictureInfo;
import app.adapter.GridViewHolder;
import app.editor.InstaxUtil;
import app.thumbnail2.TemplateGridAdapter;
import app.ui.BaseActivity;
import app.ui.LogViewDialog;
import app.ui.ProgressDialog2;
import app.ui.ResourceIdsE;
import app.ui.ResourceIdsG;
import app.ui.StringResources;
import com.elsadex.instaxshare.PrintTemplate;
import analytics.Analytics;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * マイテンプレートのデフォルトテンプレート一覧画面
 * Gridで選択したテンプレートを呼び出し元に返す
 */
public class DefaultTemplateGridActivity extends BaseActivity {

    /**
     * ログ出力用タグ名
     */
    private String logTag = "DefaultTemplateGridActivity";

    /**
     * GridViewオブジェクト
     */
    private GridView gridView = null;

    /**
     * Activity
     */
    private Activity activity;

    private int initialPosition = Integer.MIN_VALUE;

    /**
     * AlbumManager
     */
    private PhotoLibrary albumManager;

    /**
     * キャッシュのアルバムセクション情報
     */
    private PhotoSection[] albumSections;

    /**
     * 独自GridViewアダプタ
     */
    private TemplateGridAdapter thumbnailAdapter;

    /**
     * デバッグ表示用ダイアログ
     */
    private LogViewDialog templateDialog;

    /**
     * 一時非表示フラグ
     */
    private boolean gridHidden = false;

    /**
     * アルバムロード処理実行中ダイアログインスタンス
     */
    private ProgressDialog2 loadingDialog;

    /**
     * 処理済みActivity終了処理の実行有無フラグ。
     */
    private boolean finishing = false;

    /**
     * テンプレートリスト
     */
    private List pictureList = new ArrayList();

    /**
     * 現在のテンプレートID
     */
    private int selectedId;

    /**
     * Created in onCreate with LoadResultCallback; the background load delivers its result through
     * it, so the callback runs on the thread that created it.
     */
    private Handler handler;

    /**
     * 現在のテンプレートNote
     */
    private String selectedName;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        InstaxUtil.logDebug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        InstaxUtil.logDebug(logTag, "onCreate start");

        /*
         * タイトルレイアウトを取り除き、レイアウトを設定します
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsG.defaultTemplateGrid);

        activity     = this;
        // Must exist before loadAlbumDateAsync is called below, because onPostExecute sends its
        // result through this handler.
        handler      = new Handler(new LoadResultCallback());

        /* ロック画面の解除 */
        InstaxUtil.setLockedView(null);

        // AlbumManager取得
        albumManager = PhotoLibrary.getInstance();

        // The list is expected to hold PrintTemplate parcelables; every later cast assumes this.
        pictureList = getIntent().getParcelableArrayListExtra(getResources().getString(StringResources.keyTemplateList));
        // Defaults to 1 when the caller passes no id.
        selectedId = getIntent().getIntExtra(getResources().getString(StringResources.keyTemplateId), 1);
        selectedName = null;
        // selectedName ends as the note of the last template whose version equals selectedId, or
        // stays null if none matches; it is later handed to the adapter.
        for(Parcelable obj : (List<Parcelable>)pictureList){
            PrintTemplate printTemplate = (PrintTemplate)obj;
            if(printTemplate.getVersion() == selectedId){
                selectedName = printTemplate.getNote();
            }
        }

        /*
         *  GridView作成
         */
        gridView = (GridView) findViewById(ResourceIdsE.gridView);
        TextView titie = (TextView) findViewById(ResourceIdsE.titleText);
        titie.setText(getResources().getString(StringResources.defaultTemplateTitle));
        // Starts the asynchronous load with what 301, the only value LoadResultCallback acts on;
        // the grid has no adapter until that result arrives.
        loadAlbumDateAsync(301);

        //端末に応じた列数の設定
        if (!InstaxUtil.isTablet(this.getApplicationContext())) {
            // Phones get three columns and tablets five.
            gridView.setNumColumns(3);

        } else {
            gridView.setNumColumns(5);
        }

        /*
         * GridView内のItemが選択されたときのイベントロジックを設定します
         */
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                InstaxUtil.logDebug(logTag, "画像選択 : " + String.valueOf(position));
                GridViewHolder holder = (GridViewHolder) view.getTag();


                /*
                 * ユーザが選択した画像情報を呼び出し元に返します
                 */
                Intent result = new Intent();
                result.putExtra(getResources().getString(StringResources.keyScreenId), InstaxUtil.ScreenId.MY_TEMPLATE_LIST.getValue());
                // The template is looked up through the holder's data index: its position counts the
                // header row of the grid.
                result.putExtra(getResources().getString(StringResources.keySelectedTemplateId), ((PrintTemplate)pictureList.get(holder.dataIndex)).getVersion());
                // closeScreen calls finish, so the result set here reaches the caller; once
                // finishing is set, further taps cause no second teardown.
                setResult(RESULT_OK, result);

                closeScreen();
            }
        });
        //デバッグ用Dialog
        if (InstaxUtil.isDebugEnabled()) {
            View debugtemplate = findViewById(ResourceIdsE.debugButton);
            debugtemplate.setVisibility(View.VISIBLE);
            debugtemplate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The debug dialog is built once and reused; later clicks only refresh its log
                    // before showing it again.
                    if (templateDialog == null) {
                        templateDialog = new LogViewDialog(activity);
                        templateDialog.setupViews();
                    } else {
                        templateDialog.refreshLog();
                    }
                    templateDialog.showAtBottom();
                }
            });
        }
        InstaxUtil.logDebug(logTag, "onCreate finish");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        InstaxUtil.logDebug(logTag, "Gridの再描画を要求");
        InstaxUtil.logDebug(logTag, "メニュー画面での選択内容 : " + String.valueOf(requestCode));
        // Makes the grid visible again and clears gridHidden, undoing what onPause does when that
        // flag is set.
        gridView.setVisibility(android.view.View.VISIBLE);
        gridHidden = false;
    }

    @Override
    protected void onPause() {
        InstaxUtil.logDebug(logTag, "onPause");
        super.onPause();

        // The grid is hidden and its views released only when gridHidden is set; otherwise pausing
        // leaves the grid untouched.
        if (gridHidden) {
            /* Grid部分を一時的に非表示とする */
            gridView.setVisibility(android.view.View.INVISIBLE);
            InstaxUtil.recycleView(gridView);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InstaxUtil.logDebug(logTag, "onStart");
        // Reports the screen to analytics every time the activity starts, including when it
        // returns from another screen.
        Analytics.trackScreen(getApplicationContext(), "MyTemplateDefaultTemplateList");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 画面を終了させる
     */
    private void closeScreen() {
        InstaxUtil.logDebug(logTag, "Start finishActivity.");

        // The finishing flag makes teardown run at most once, even if several calls arrive before
        // the activity is gone.
        if (finishing) {
            InstaxUtil.logDebug(logTag, "finishActivity Already Started.");
            return;
        }
        finishing = true;
        /*
         *  以下の順番でActivity終了処理を行う。
         *  ① ダイアログの破棄
         *  ② Viewの破棄
         *  ③ Adapterの破棄
         *  ④ AlbumManagerの破棄
         */
        /* ダイアログの破棄 */
        if (templateDialog != null) {
            if (templateDialog.isShowing()) {
                templateDialog.dismiss();
            }
            templateDialog = null;
        }

        /* Viewの破棄 */
        InstaxUtil.recycleView(findViewById(ResourceIdsE.rootLayout));

        /* GridViewのクリア */
        gridView = null;

        /* Gridアダプターのクリア */
        if (thumbnailAdapter != null) {
            thumbnailAdapter.clear();
            thumbnailAdapter = null;
        }

        // The loading dialog is dismissed here as well, in case the screen closes while the load
        // is still showing progress.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        // AlbumManagerの破棄
        albumManager.reset();

        /* ロック画面の所有ViewをnullにしてLockedViewを解除する */
        InstaxUtil.setLockedView(null);

        /* gc */
        System.gc();
        // finish runs only after every resource above has been released and the shared
        // PhotoLibrary instance has been reset.
        finish();

        InstaxUtil.logDebug(logTag, "finishActivity Already Finish.");
    }

    /**
     * テンプレートリストから画像情報を取得する
     */
    private PictureInfo[] loadPictureInfos() {

        InstaxUtil.logDebug(logTag, "getPictureInfoFromContentProvider");

        PictureInfo[] datas = null;
        try {
            // A null list yields null, which buildAlbumSections treats as failure; an empty list
            // yields an empty array.
            if(pictureList != null){
                /* 画像情報の配列を生成 */
                datas = new PictureInfo[pictureList.size()];

                for (int i = 0; i < pictureList.size(); i++) {
                    PrintTemplate printTemplate = (PrintTemplate)pictureList.get(i);
                    // Each template maps to one PictureInfo: its version becomes the id, its note
                    // serves as both title and name, and its title text is parsed as a date in the
                    // form yyyyMMdd HH:mm:ss.
                    long id = printTemplate.getVersion();
                    String title = printTemplate.getNote();
                    String name = title;
                    Date date = InstaxUtil.parseDate(printTemplate.getTitle(), "yyyyMMdd HH:mm:ss", getResources().getConfiguration().locale);
                    datas[i] = new PictureInfo(id, title, name, date);
                }
            }

        } catch (Exception ex) {
            // Any exception, such as a ClassCastException from an element that is not a
            // PrintTemplate, discards every entry and returns null.
            InstaxUtil.logMessage(logTag, "ContentsProvider からの情報の取得に失敗", ex, true);
            return null;
        }

        return datas;

    }

    /**
     * アルバムのGridデータロードを開始する。非同期タスクを実行する。
     *
     * @param what ハンドラメッセージのwhat
     */
    private void loadAlbumDateAsync(final int what) {
        InstaxUtil.logDebug(logTag, "loadDAlbumDate");

        // The progress dialog is created once and reused for later loads; LoadResultCallback
        // dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(this);
        }

        loadingDialog.showProgress();

        new AsyncTask<Integer, Void, PhotoSection[]>() {
            private int albumPosition;

            @Override
            protected PhotoSection[] doInBackground(Integer... params) {
                // execute passes (1, what), so params[1] carries the message code; it is kept in
                // albumPosition for onPostExecute, which runs on the main thread.
                InstaxUtil.logDebug(logTag, "loadDAlbumDate#doInBackground");

                /* 処理結果の<position>をメンバに記録 */
                albumPosition = params[1];
                PhotoSection[] photoSections = null;

                try {
                    photoSections = buildAlbumSections();
                } catch (Exception ex) {
                    // A failure is only logged; null is then returned and forwarded like a normal
                    // result.
                    InstaxUtil.logMessage(logTag, "アルバム情報の取得に失敗しました。", ex, true);
                }

                return photoSections;
            }

            @Override
            protected void onPostExecute(PhotoSection[] result) {
                InstaxUtil.logDebug(logTag, "loadDAlbumDate#onPostExecute");

                super.onPostExecute(result);

                Message message = Message.obtain();
                message.what = albumPosition;
                message.obj = result;

                // LoadResultCallback receives this message and acts on it only when what is 301.
                handler.sendMessage(message);
            }
        }.execute(1, what);
    }

    /**
     * 日付ごとにデータをグループ化し、PhotoSectionの配列を返す。
     *
     * @return グループ化したアルバムの配列
     */
    private PhotoSection[] buildAlbumSections() {
        InstaxUtil.logDebug(logTag, "loadDataGroupByDate");

        /* キャッシュがある場合は、キャッシュを返す */
        if (albumSections != null) {
            // Returns the copy cached by LoadResultCallback, so a repeated load skips rebuilding.
            return albumSections;
        }

        PhotoSection[] groupby = null;

        PictureInfo[] datas = loadPictureInfos();
        if (datas == null) return null;

        List<AlbumSectionInfo> infoList = new ArrayList<>();
        /* 最初の情報を追加 */
        SimpleDateFormat sdf = (SimpleDateFormat)InstaxUtil.getDateFormat(getApplicationContext());
        // Every template falls into one section, labelled with the first ten characters of the
        // first template's formatted date and sized to the whole list.
        String baseDateStr = sdf.format(datas[0].getDate());
        /* 年月日を切り出す */
        baseDateStr = baseDateStr.substring(0, 10);
        // infoList therefore holds exactly one entry, so groupby has length one.
        infoList.add(new AlbumSectionInfo(datas.length, baseDateStr));

        groupby = new PhotoSection[infoList.size()];
        int picInAlbumCnt = 0;
        int sectionCnt = 0;
        int startPosition = 0;

        /*
         * アルバムの情報を取得する
         */
        try{
            for (int i = 0; i < infoList.size(); i++) {
                // A null slot marks the first pass for a section: it is created, titled and sized
                // from its AlbumSectionInfo, and the per-section counter restarts at zero.
                if (groupby[sectionCnt] == null) {
                    /*
                     * 各セクションの最初のイテレーション
                     * ここでセクションの準備をします
                     */
                    int listSize = infoList.get(i).pictureCount;
                    baseDateStr  = infoList.get(i).dateLabel;

                    groupby[sectionCnt] = new PhotoSection();
                    groupby[sectionCnt].setTitle(baseDateStr);
                    groupby[sectionCnt].setItems(new PictureInfo[listSize]);
                    picInAlbumCnt = 0;
                }

                // The scan stops once the section holds as many pictures as it was sized for.
                // startPosition advances past the pictures already placed.
                for (int j = startPosition; j < datas.length; j++) {
                    /* セクションが埋まったら、セクションの作成を終了する */
                    String dateStr = sdf.format(datas[j].getDate());
                    // With 7 templates the single section has 7 slots. j runs from 0 to 6 and
                    // fills slots 0 to 6, and the loop ends at j == 7 without reaching this break,
                    // so startPosition stays 0.
                    if (picInAlbumCnt >= groupby[sectionCnt].getItems().length) {
                        startPosition += picInAlbumCnt;
                        picInAlbumCnt = 0;
                        break;
                    }

                    /* 画像を追加 */
                    groupby[sectionCnt].getItems()[picInAlbumCnt] = datas[j];
                    picInAlbumCnt++;
                }

                // sectionCnt moves to the next groupby slot after each section, keeping it in step
                // with i.
                sectionCnt++;
            }

        } catch (Exception ex) {
            // An exception is logged together with the loop counters, and the partly filled
            // groupby is still returned.
            InstaxUtil.logMessage(logTag,
                    String.format("アルバム情報の取得に失敗[baseDateStr:%s, sectionCnt:%d, picInAlbumCnt:%d, startPosition:%d,]",
                    baseDateStr, sectionCnt, picInAlbumCnt, startPosition),
                    ex, true);
        }
        return groupby;
    }

    /**
     * アルバムセクション情報を格納するクラス
     */
    private class AlbumSectionInfo {
        /**
         * The number of pictures the section is sized for, and its display title.
         */
        public int pictureCount;
        public String dateLabel;

        public AlbumSectionInfo(int picCnt, String label) {
            this.pictureCount = picCnt;
            this.dateLabel = label;
        }
    }

    /**
     * ローディング完了コールバッククラス。
     * Handlerに登録され、Albumデータロード完了時に呼び出される。
     */
    private class LoadResultCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // On code 301 the sections are stored in PhotoLibrary, the adapter reads them back
            // together with selectedName, and a copy is cached for buildAlbumSections.
            if (msg.what == 301) {
                // Albumデータを保持
                albumManager.setSections((PhotoSection[]) msg.obj);

                // 独自のアダプタを生成
                thumbnailAdapter = new TemplateGridAdapter(getApplicationContext());

                // アダプタにセクション情報を設定
                thumbnailAdapter.setSections(albumManager.getSections(), selectedName);

                // Gridにアダプタを設定
                gridView.setAdapter(thumbnailAdapter);

                // アルバムのキャッシュ情報を生成
                albumSections = albumManager.getSectionsCopy();
            }

            // The dialog is dismissed whatever the message; returning false lets the Handler run
            // its own handleMessage as well.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            return false;
        }
    }

    /**
     * 戻る操作の結果を設定して画面を終了する
     */
    @Override
    public void finishScreen() {
        // The back action also returns RESULT_OK, but with KEYCODE_BACK under EXTRA_KEY_EVENT in
        // place of a selected template id.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_BACK);
        setResult(RESULT_OK, intent);

        super.finishScreen();
    }

}
