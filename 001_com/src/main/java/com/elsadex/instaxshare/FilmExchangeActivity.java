/*
 * Shows a preview image and a close button. The screen is reached either from a linked launch,
 * which passes a bitmap and optional image URL in the intent extras, or directly, in which case it
 * shows the picture for the printer model saved in shared preferences. On a linked launch,
 * onCreate posts PREVIEW_FINISH to its own handler, and handleMessage shows photoBitmap if set,
 * else downloads photoUrl in a background task, else hides the preview. combinationMode, set only
 * on that path, selects which analytics screen and close events are sent. The close button and
 * finishScreen both end in closeActivity, which frees bitmaps and views before finishing.
 */
package com.elsadex.instaxshare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.ui.BaseActivity;
import ui.LayoutIds;
import app.ui.LogViewDialog;
import app.ui.StringResources;
import ui.ViewIds;

import app.editor.InstaxUtil;

import analytics.Analytics;

/**
 * フィルム交換画面のActivity.
 *
 */

public class FilmExchangeActivity extends BaseActivity implements Handler.Callback {

    /**
     * Fetches photoUrl on a background thread and decodes the stream. Any failure is logged and
     * yields null, which onPostExecute then sets as the image, leaving the preview empty.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(final Void... params) {
            InstaxUtil.logDebug("FilmExchangeActivity", "画像ダウンロード開始");

            Bitmap bitmap = null;
            InputStream is = null;
            // The stream is closed in finally whether or not decoding succeeded. A failure to
            // close is only logged and does not discard an already decoded bitmap.
            try {
                is = new URL(photoUrl).openStream();
                bitmap = BitmapFactory.decodeStream(is);
            } catch (final Exception e) {
                InstaxUtil.logMessage("FilmExchangeActivity", "画像のダウンロードに失敗", e, true);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (final IOException e) {
                    InstaxUtil.logMessage("FilmExchangeActivity", "画像のダウンロードに失敗", e, true);
                }
            }

            InstaxUtil.logDebug("FilmExchangeActivity", "画像ダウンロード終了");
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);
            // 画面終了後は何もしない
            if (previewImage != null) {
                // closeActivity nulls previewImage, so a download that finishes after the screen
                // closes is dropped here.
                previewImage.setImageBitmap(result);
            }
        }
    }

    /** プレビュー表示のメッセージ */
    private static final int PREVIEW_FINISH = 900;

    /** 対象製品紹介ページのURL */
    private String pageUrl = null;

    /**
     * Kept so the log button's anonymous listener can hand the activity to LogViewDialog.
     */
    private Activity hostActivity;

    private LogViewDialog exchangeView;

    private ErrorDialogManager controller;

    /** 連携画像URL */
    private String photoUrl = null;
    /** 連携画像データ */
    private Bitmap photoBitmap = null;

    private Handler handler;

    private ImageView previewImage;

    /** 連携起動であることを計測するためのフラグ */
    private boolean combinationMode = false;

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
        case PREVIEW_FINISH:
            if (photoBitmap != null) {
                previewImage.setImageBitmap(photoBitmap);

            } else if (!InstaxUtil.isEmpty(photoUrl)) {
                new ImageDownloadTask().execute();
            } else {
                // URLも連携画像データもない場合は、ImageViewを非表示にする
                previewImage.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
        // Returning false passes the message on to Handler.handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        InstaxUtil.logDebug("FilmExchangeActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.filmExchange);
        hostActivity = this;
        handler = new Handler(this);

        previewImage = (ImageView)findViewById(ViewIds.filmExchangeImage);

        final Bundle bundle = getIntent().getExtras();

        controller = new ErrorDialogManager(this, null);

        // A linked launch is recognised only by a non-null bitmap extra under the photoBitmapData
        // key; a URL extra alone does not count.
        if (bundle != null && bundle.get(getResources().getString(StringResources.photoBitmapData)) != null) {

            photoBitmap = (Bitmap)bundle.get(getResources().getString(StringResources.photoBitmapData));
            photoUrl = bundle.getString(getResources().getString(StringResources.photoUrl));

            final Message msg = Message.obtain();
            msg.what = PREVIEW_FINISH;
            // Posting the message, rather than calling handleMessage directly, defers the preview
            // until onCreate has returned and the main loop processes it.
            handler.sendMessage(msg);

            // 連携起動の場合
            combinationMode = true;
            InstaxUtil.logDebug("FilmExchangeActivity", "連携起動");
            InstaxUtil.logDebug("FilmExchangeActivity", "製品紹介ページURL : " + pageUrl);
        } else {
            // 連携起動でない場合
            previewImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The model name is read from the settings preferences. An empty or missing value
            // falls back to the PRINTER_MODEL_SP1 image, and a name matching no model leaves the
            // layout's own image in place.
            final SharedPreferences sharedPref = getSharedPreferences(getResources()
                    .getString(StringResources.settingsPrefsName), Context.MODE_PRIVATE);
            final String model = sharedPref.getString(getResources().getString(StringResources.printerModelKey), null);
            if (InstaxUtil.isEmpty(model)) {
                // デフォルト画像はSP-1を表示
                previewImage.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), InstaxUtil.PrinterModel.PRINTER_MODEL_SP1
                        .getImageResId()));
            } else {
                for (final InstaxUtil.PrinterModel m : InstaxUtil.PrinterModel.values()) {
                    if (m.getModelName().equals(model)) {
                        previewImage.setImageDrawable(InstaxUtil.getDrawableCompat(getResources(), m.getImageResId()));
                    }
                }

            }
        }

        final Button backButton = (Button)findViewById(ViewIds.closeButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                InstaxUtil.logDebug("FilmExchangeActivity", "閉じるボタン押下");
                // The close event name depends on how the screen was launched, matching the screen
                // name sent in onStart.
                if (combinationMode) {
                    Analytics.sendEvent(getApplicationContext(), "ChangeFilmCombination",
                            "ChangeFilmCombination_Close");
                } else {
                    Analytics.sendEvent(getApplicationContext(), "ChangeFilm", "ChangeFilm_Close");
                }
                closeActivity();
            }
        });

        // The log button is shown and wired only in debug mode. Its dialog is built on the first
        // tap and refreshed on later taps before being shown at the bottom.
        if (InstaxUtil.isDebugEnabled()) {
            final View logButton = findViewById(ViewIds.logButton);
            logButton.setVisibility(View.VISIBLE);
            logButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (exchangeView == null) {
                        exchangeView = new LogViewDialog(hostActivity);
                        exchangeView.setupViews();
                    } else {
                        exchangeView.refreshLog();
                    }
                    exchangeView.showAtBottom();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InstaxUtil.logDebug("FilmExchangeActivity", "onStart");

        // Each start reports exactly one screen name, chosen by combinationMode.
        if (combinationMode) {
            Analytics.sendScreen(getApplicationContext(), "ChangeFilmCombination");
            return;
        }
        Analytics.sendScreen(getApplicationContext(), "ChangeFilm");
    }

    @Override
    public void finishScreen() {
        // The back path sends the same close event as the close button before closing.
        super.finishScreen();
        InstaxUtil.logDebug("FilmExchangeActivity", "戻るボタン押下");
        // 戻るボタンを押された場合
        if (combinationMode) {
            Analytics.sendEvent(getApplicationContext(), "ChangeFilmCombination", "ChangeFilmCombination_Close");
        } else {
            Analytics.sendEvent(getApplicationContext(), "ChangeFilm", "ChangeFilm_Close");
        }
        closeActivity();
    }

    /**
     * Activityを閉じる.
     */
    private void closeActivity() {
        InstaxUtil.logDebug("FilmExchangeActivity", "finishActivity start");
        // メモリ解放
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        if (exchangeView != null) {
            if (exchangeView.isShowing()) {
                exchangeView.dismiss();
            }
            exchangeView = null;
        }

        // Views are released through InstaxUtil before previewImage is nulled. The null also tells
        // a still-running download to drop its result.
        InstaxUtil.recycleView(findViewById(ViewIds.filmExchangeLayout));
        InstaxUtil.recycleImageView(previewImage);
        // フィールドの解放
        previewImage = null;

        finish();

        InstaxUtil.logDebug("FilmExchangeActivity", "finishActivity end");
    }
}
