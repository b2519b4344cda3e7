/*
 * Static helpers for date formats, debug file logging, permission dialogs, bitmap decoding,
 * resizing and Exif rotation, copying images into the DCIM camera folder via MediaStore, and
 * share-activity lookup. App-wide state lives here too; setting the clock date, printing flag,
 * location or weather value posts a numbered message to the Handler given to setUiHandler. File
 * logging needs an L in the version name read by loadVersionName plus setDebugEnabled(true), which
 * initLogging applies from a preference. On Q and later, decoding first resolves a MediaStore Uri
 * by path. Class loading calls getLogDir, so the application singleton must exist first.
 */
package app.editor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.album.Photo;
import app.album.PhotoFolder;
import app.ui.ArrayResources;
import app.ui.BoolResources;
import app.ui.DrawableResources;
import app.ui.StringResources;
import app.ui.XmlResources;

import com.elsadex.instaxshare.InstaxShareAppication;
import com.elsadex.instaxshare.ScalableView;
import com.elsadex.instaxshare.preview.PreviewActivity;

import firmware.PrinterStatus;
import otherapps.OtherAppInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.segments.GenericSegment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ユーティリティクラス
 *
 **/
public abstract class InstaxUtil {

    /** ログ出力先ディレクトリ **/
    private static final String baseDirPath = getLogDir().getPath();
    /** アプリログファイルパス */
    private static final String appLogPath = baseDirPath + "/InstaxShare.log";
    /** Instax SDKログファイルパス */
    private static final String sdkLogPath = baseDirPath + "/InstaxSDK.log";
    /** アプリのバージョン名 */
    private static String appVersion = "1.0.0";
    /** エラーログファイルパス */
    private static String errorLogPath = baseDirPath + "/InstaxShareError.log";
    /**
     * Last value given to setCurrentPrinter, which also posts message 1001; getNtpServer reads its
     * country code and falls back to the device locale when this is null.
     */
    private static Component.LocationWeatherTask.LocationInfo currentPrinter = null;
    /** プリント実行フラグ*/
    private static boolean printing = false;
    /**
     * Last value given to setCurrentDevice, which also posts message 1002 when a UI handler is
     * registered.
     */
    private static Component.LocationWeatherTask.WeatherInfo currentDevice = null;
    /** 時計で利用する時間 */
    private static Date clockDate = null;
    /** UIHandler */
    private static Handler uiHandler = null;
    /** キャンセルフラグ */
    private static boolean cancelled = false;
    /** ボタン排他制御用フラグ */
    private static View lockedView = null;
    /**
     * Plain flag read and written only through isEnabled and setEnabled; it starts true.
     */
    private static boolean enabled = true;
    /** 連携する外部サービス名 */
    public static final String[] shareAppNames = {
            "Facebook",
            "Instagram",
            "Weibo",
            "Twitter",
            "DropBox",
            "GooglePhotos",
            "Flickr"
    };
    /** デバッグフラグ */
    private static boolean debugEnabled = false;
    /** 画像保存先ファイルパス */
    private static String filePath;
    /** 画像保存先ファイルURI */
    private static Uri shareUri;

    /**
     * Boxed Integer ids 1 to 5, used in order as the keys of groupIdToSubgroup below.
     */
    public static final List groupIds = Arrays.asList(1, 2, 3, 4, 5);

    /**
     * Double-brace initialisation: an anonymous HashMap subclass whose initialiser fills the map
     * when the class loads. Id 1 maps to 2, 2 to 3, 3 to 2, and 4 and 5 to 1.
     */
    public static final Map groupIdToSubgroup = new HashMap() {
        {
            put(groupIds.get(0), 2);
            put(groupIds.get(1), 3);
            put(groupIds.get(2), 2);
            put(groupIds.get(3), 1);
            put(groupIds.get(4), 1);
        }
    };

    /**
     * Split rectangles for each template type on a 480 by 640 canvas, the size of the first
     * printer model's paper rectangle below. Each int[4] is left, top, right, bottom, and list
     * order is the slot order. Thirds are rounded, so 640 splits at 214 and 427.
     */
    public static final HashMap splitLayoutsStandard = new HashMap() {
        {
            //2枚配置 原寸用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT01, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 480, 320},
                    {0, 320, 480, 640}
            })));
            // A 480 by 480 top cell with a 160-pixel strip under it.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT02, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 480, 480},
                    {0, 480, 480, 640}
            })));
            // Slot 0 here is the lower 480 by 480 area and slot 1 the top strip, so list order
            // does not follow top-to-bottom position.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT03, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 160, 480, 640},
                    {0, 0, 480, 160}
            })));
            //3枚配置 原寸用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT04, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 480, 214},
                    {0, 214, 480, 427},
                    {0, 427, 480, 640}
            })));
            // One large top cell, then the bottom strip split into two 240-wide cells.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT05, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 480, 480},
                    {0, 480, 240, 640},
                    {240, 480, 480, 640}
            })));
            // Mirror of the previous layout: slot 0 is the large lower area and slots 1 and 2
            // share the top strip.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT06, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 160, 480, 640},
                    {0, 0, 240, 160},
                    {240, 0, 480, 160}
            })));
            //4枚配置 原寸用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT07, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 240, 320},
                    {240, 0, 480, 320},
                    {0, 320, 240, 640},
                    {240, 320, 480, 640}
            })));
        }
    };

    /**
     * Split rectangles on an 800 by 800 canvas, matching the third printer model's paper
     * rectangle. Keys only go up to TEMPLATE_SPLIT06, so a get for TEMPLATE_SPLIT07 returns null.
     * Thirds of 800 are rounded to 267 and 533.
     */
    public static final HashMap splitLayoutsSquare = new HashMap() {
        {
            //2枚配置 スクエア用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT01, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 400, 800},
                    {400, 0, 800, 800}
            })));
            // Two horizontal halves, where the previous entry uses two vertical halves.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT02, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 800, 400},
                    {0, 400, 800, 800}
            })));
            // 3枚配置 スクエア用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT03, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 267, 800},
                    {267, 0, 533, 800},
                    {533, 0, 800, 800}
            })));
            // Three horizontal bands; the entry before gives three vertical columns.
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT04, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 800, 267},
                    {0, 267, 800, 533},
                    {0, 533, 800, 800}
            })));
            //4枚配置 スクエア用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT05, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 400, 400},
                    {400, 0, 800, 400},
                    {0, 400, 400, 800},
                    {400, 400, 800, 800}
            })));
            //9枚配置 スクエア用
            put(Component.TemplateSettings.TemplateType.TEMPLATE_SPLIT06, new ArrayList<>(Arrays.asList(new int[][]{
                    {0, 0, 267, 267},
                    {267, 0, 533, 267},
                    {533, 0, 800, 267},
                    {0, 267, 267, 533},
                    {267, 267, 533, 533},
                    {533, 267, 800, 533},
                    {0, 533, 267, 800},
                    {267, 533, 533, 800},
                    {533, 533, 800, 800}
            })));
        }
    };

    /** 印刷サイズマップ */
    public static final Map printerPaperRects = new HashMap() {
        {
            // Paper size for each printer model, with the origin at 0,0 so right and bottom equal
            // width and height.
            put(PrinterModel.PRINTER_MODEL_SP1, new Rect(0, 0, 480, 640));
            // 600 by 800 is the first model's 480 by 640 times this model's scale factor of 1.25
            // in PrinterModel.
            put(PrinterModel.PRINTER_MODEL_SP2, new Rect(0, 0, 600, 800));
            // Square paper, matching the ASPECT_11 ratio that PrinterModel gives this model.
            put(PrinterModel.PRINTER_MODEL_SP3, new Rect(0, 0, 800, 800));
        }
    };

    /** 共有先アプリ */
    public enum ShareTarget {
        /**
         * Each constant holds a package name, an activity class name and a label;
         * findShareActivities requires the package to match, ignoring case, and then either the
         * label or the activity name.
         */
        PACKAGE_NAME_FACEBOOK("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook"), // Facebook
        /**
         * An empty label only matches an activity whose loaded label is also empty, so for this
         * and the next three constants the activity name is what decides a match.
         */
        PACKAGE_NAME_TWITTER("com.twitter.android", "com.twitter.android.composer.ComposerActivity", ""), // Twitter
        PACKAGE_NAME_TWITTER_NEW_VERSION("com.twitter.android", "com.twitter.android.composer.ComposerShareActivity", ""), // Twitter
        PACKAGE_NAME_TWITTER_NEW_VERSION_7_18("com.twitter.android", "com.twitter.composer.ComposerShareActivity", ""), // Twitter
        PACKAGE_NAME_TWITTER_NEW_VERSION_7_38("com.twitter.android", "com.twitter.composer.SelfThreadComposerActivity", ""), // Twitter
        PACKAGE_NAME_WEIBO("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", "Weibo"), // Weibo
        PACKAGE_NAME_DROPBOX("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo", "Dropbox"), // Drop box
        PACKAGE_NAME_GOOGLE_PHOTOS("com.google.android.apps.photos", "com.google.android.apps.photos.uploadtoalbum.UploadContentActivity", "Google Photos"), // Google Photo
        PACKAGE_NAME_FLICLR("com.yahoo.mobile.client.android.flickr", "com.yahoo.mobile.client.android.flickr.activity.FilterUploadActivity", "Flickr"), // Flickr
        /**
         * Same activity class name as the previous constant under a different package name, so an
         * installed app under either package can match.
         */
        PACKAGE_NAME_FLICLR_4_13("com.flickr.android", "com.yahoo.mobile.client.android.flickr.activity.FilterUploadActivity", "Flickr"); // Flickr

        private String packageName = null;

        private String activityName = null;

        private String label = null;

        /**
         * The three values are kept for the package-private getters that findShareActivities
         * calls.
         */
        ShareTarget(String packageName, String activityName, String label) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.label = label;
        }

        String getPackageName() {
            return packageName;
        }

        String getActivityName() {
            return activityName;
        }

        String getLabel() {
            return label;
        }
    }

    /** 写真選択グループ */
    public enum PhotoGroup {
        // 日付別(アルバム)
        GROUP_BYDATE(1, false),
        // アルバム別(アルバム)
        GROUP_BYALBUM(2, false),
        // カメラ画像(アルバム)
        GROUP_REPRINT(3, false),
        // スマホ画像(アルバム)
        GROUP_SMART_PHONE(4, false),
        // ログイン系
        GROUP_FACEBOOK(5, true),
        GROUP_INSTAGRAM(6, true),
        GROUP_WEIBO(7, true),
        GROUP_DROPBOX(8, true),
        GROUP_GOOGLEPHOTO(9, true),
        GROUP_FLICKR(10, true),
        GROUP_HASH_TAG(11, true),
        // ログアウト系
        GROUP_FACEBOOK_LOGOUT(12, true),
        GROUP_INSTAGRAM_LOGOUT(13, true),
        GROUP_WEIBO_LOGOUT(14, true),
        GROUP_DROPBOX_LOGOUT(15, true),
        GROUP_GOOGLEPHOTO_LOGOUT(16, true),
        GROUP_FLICKR_LOGOUT(17, true),
        // ログイン・ログアウトなし
        GROUP_NO_OPE(18, false),
        // FACEBOOKでログイン状態
        GROUP_FACEBOOK_LOGIN(19, true);

        /**
         * Numeric id of the group; the values run 1 to 19 with no gaps.
         */
        private int groupId;
        /**
         * True for the login, logout and logged-in groups and for GROUP_HASH_TAG, false for the
         * four album groups and GROUP_NO_OPE.
         */
        private boolean loginGroup;

        PhotoGroup(int id, boolean isLoginGroup) {
            this.groupId = id;
            this.loginGroup = isLoginGroup;

        }

        public int getId() {
            return groupId;
        }

        public boolean isLoginGroup() {
            return loginGroup;
        }
    }

    /**
     * Keys 1 to 9 map to fixed integer limits; the static block below fills the map during class
     * initialisation, after the field initialisers above it have run.
     */
    static Map tierLimits = new HashMap<Integer, Integer>();
    static {
        tierLimits.put(1, 12);
        tierLimits.put(2, 999);
        tierLimits.put(3, 1000);
        tierLimits.put(4, 12000);
        tierLimits.put(5, 999999);
        tierLimits.put(6, 1000000);
        tierLimits.put(7, 12000000);
        tierLimits.put(8, 999999999);
        tierLimits.put(9, 1000000000);
    }

    /**
     * 端末設定の日付フォーマットを取得します
     * 「yyyy/MM/dd」、「dd/MM/yyyy」、「MM/dd/yyyy」に対応
     *
     * @param tempContext
     * @return DateFormat
     */
    public static DateFormat getDateFormat(Context tempContext) {

        // Android's DateFormat.getDateFormat returns a java.text.DateFormat; the cast relies on it
        // being a SimpleDateFormat so the device's pattern can be read with toPattern.
        SimpleDateFormat dateOrder = (SimpleDateFormat) (android.text.format.DateFormat.getDateFormat(tempContext));
        String orderDate = dateOrder.toPattern();

        if (orderDate != null) {

            // Only the first letter of the device pattern decides the order: y gives year first, M
            // gives month first, and anything else, such as a pattern like d.M.yyyy, gives day
            // first with four-digit years.
            if (orderDate.startsWith("y")) {
                return new SimpleDateFormat("yyyy/MM/dd", tempContext.getResources().getConfiguration().locale);

            } else if (orderDate.startsWith("M")) {
                return new SimpleDateFormat("MM/dd/yyyy", tempContext.getResources().getConfiguration().locale);
            } else {
                return new SimpleDateFormat("dd/MM/yyyy", tempContext.getResources().getConfiguration().locale);
            }
        } else {
            // Falls back to year first when no pattern is available; the locale still comes from
            // the current configuration.
            return new SimpleDateFormat("yyyy/MM/dd", tempContext.getResources().getConfiguration().locale);
        }
    }

    /**
     * 端末設定の日時フォーマットを取得します
     * 「yyyy/MM/dd」、「dd/MM/yyyy」、「MM/dd/yyyy」に対応
     *
     * @param tempContext
     * @return DateFormat
     */
    public static DateFormat getDateTimeFormat(Context tempContext) {

        // Same order choice as getDateFormat, with a 24-hour HH:mm time appended to every result.
        SimpleDateFormat dateOrder = (SimpleDateFormat) (android.text.format.DateFormat.getDateFormat(tempContext));
        String orderDate = dateOrder.toPattern();

        // The raw device pattern is written only when debug logging is active.
        logDebug("InstaxUtil", String.format("端末に設定されている日付フォーマット : %s", orderDate));

        if (orderDate != null) {

            if (orderDate.startsWith("y")) {
                return new SimpleDateFormat("yyyy/MM/dd HH:mm", tempContext.getResources().getConfiguration().locale);

            } else if (orderDate.startsWith("M")) {
                return new SimpleDateFormat("MM/dd/yyyy HH:mm", tempContext.getResources().getConfiguration().locale);
            } else {
                return new SimpleDateFormat("dd/MM/yyyy HH:mm", tempContext.getResources().getConfiguration().locale);
            }
        } else {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm", tempContext.getResources().getConfiguration().locale);
        }
    }

    /**
     * 空文字判定
     *
     * @param pin 入力文字列
     * @return true:nullまたは空文字の場合、false:それ以外
     */
    public static boolean isEmpty(String pin) {
        // Only null and the empty string count as empty; a string of spaces does not.
        return pin == null || "".equals(pin);
    }

    /**
     * 4桁の文字列判定
     *
     * @param pwd 入力文字列
     * @return true:4桁の場合、false:異なる場合
     */
    public static boolean isFourChars(String pwd) {
        // Counts UTF-16 characters, not digits, so "abcd" passes and "12345" fails; null and empty
        // strings give false.
        boolean isOK = false;

        if (null != pwd && !"".equals(pwd)) {
            isOK = pwd.length() == 4;
        }

        return isOK;
    }

    /**
     * プリンタのFWバージョンが強制アップデートの対象かを確認します。
     *
     * @param context       アプリケーションコンテキスト
     * @param printerStatus プリンタのステータス
     * @return アップデートが必要ならtrueを返却
     */
    public static boolean needsForceUpdate(Context context, PrinterStatus printerStatus) {
        // Returns true only when the value reported in the status is below both limits read from a
        // firmware XML resource; a null status gives false.
        logDebug(InstaxUtil.class.getSimpleName(), "Check Force Update");
        if (printerStatus == null) {
            return false;
        } else {
            // The printer name is the status message, which must not be null because equals is
            // called on it next.
            String printerName = printerStatus.message;
            // The placeholder name literal is treated as the first printer model, so it takes the
            // same early return below.
            if (printerName.equals("INSTAX-xxxx")) printerName = PrinterModel.PRINTER_MODEL_SP1.getModelName();
            // The first model never needs a forced update, so the method returns false before any
            // XML is read.
            if (PrinterModel.getNameOf(PrinterModel.PRINTER_MODEL_SP1).equals(printerName)) {
                logDebug(InstaxUtil.class.getSimpleName(), "Connected Bo-A Printer !");
                return false;
            }

            // Keys come from the fwVersionKeys string array; only its first two entries are looked
            // up below.
            String[] versionKeys = InstaxUtil.getShareTargetNames(context.getResources());
            // The third model's name reads the fwUpdateSp3 XML and every other name reads
            // fwUpdate; each key's value is that element's text.
            HashMap paramMap = InstaxUtil.parseXmlValues(context.getResources(), printerName.equals(PrinterModel.PRINTER_MODEL_SP3.getModelName()) ? XmlResources.fwUpdateSp3 : XmlResources.fwUpdate, versionKeys);
            logDebug(InstaxUtil.class.getSimpleName(), "-- FW Version");
            logDebug(InstaxUtil.class.getSimpleName(), String.format("[Printer FW version = %d]", printerStatus.paperCount));
            // These log arguments are built even when logging is off, so a key missing from the
            // XML makes parseInt receive null and throw NumberFormatException here, before the
            // comparison.
            logDebug(InstaxUtil.class.getSimpleName(), String.format("[CurrentApp FW version = %d]", Integer.parseInt((String) paramMap.get(versionKeys[0]), 16)));
            logDebug(InstaxUtil.class.getSimpleName(), String.format("[ForceUpdate FW version = %d]", Integer.parseInt((String) paramMap.get(versionKeys[1]), 16)));

            // Both XML values are hexadecimal: 0120 and 0110 become 288 and 272, so a reported
            // 0x0105 (261) returns true while 0x0115 (277) returns false because it is not below
            // 272.
            if ((printerStatus.paperCount < Integer.parseInt((String) paramMap.get(versionKeys[0]), 16)) && (printerStatus.paperCount < Integer.parseInt((String) paramMap.get(versionKeys[1]), 16))) {
                logDebug(InstaxUtil.class.getSimpleName(), "Need Force Update.");
                return true;
            } else {
                logDebug(InstaxUtil.class.getSimpleName(), "Need Not Force Update.");
                return false;
            }
        }
    }

    /**
     * FWバージョン情報のキー一覧を取得
     *
     * @param res
     * @return キー一覧
     */
    public static String[] getShareTargetNames(Resources res) {
        // Returns the fwVersionKeys string array; needsForceUpdate uses its first two entries as
        // the XML element names to read.
        return res.getStringArray(ArrayResources.fwVersionKeys);
    }

    /**
     * XMLからバージョン情報を取得
     *
     * @param res
     * @param id
     * @param names
     * @return
     */
    public static HashMap parseXmlValues(Resources res, int id, String[] names) {

        // getXml gives a parser over the compiled XML resource, positioned at its start.
        XmlPullParser xrpp = res.getXml(id);
        HashMap maps = new HashMap<String, String>();
        try {
            int eventType = xrpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // For each start tag whose name is in names, the element's text becomes the value;
                // a repeated tag overwrites the earlier value.
                if (eventType == XmlPullParser.START_TAG) {

                    String nodeName = xrpp.getName();
                    for (String name : names) {

                        if (name.equals(nodeName)) {
                            // nextText leaves the parser on the element's end tag and next() below
                            // moves on from there; an element with child tags makes nextText
                            // throw.
                            maps.put(nodeName, xrpp.nextText());
                            break;
                        }
                    }

                }
                eventType = xrpp.next();
            }

        } catch (XmlPullParserException e) {
            // Parse errors are only printed and the map read so far is returned, so callers get a
            // partial or empty map, never null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return maps;
    }

    /**
     * XMLファイルから指定したタグの値を取得
     *
     * @param file  XMLファイル
     * @param names 取得対象のタグ名
     * @return タグ名と値のマップ、失敗時はnull
     */
    public static HashMap parseXmlFile(File file, String[] names) {
        // Unlike parseXmlValues, any parse or IO failure returns null instead of a partial map;
        // try-with-resources closes the stream in every case.
        try (InputStream input = new FileInputStream(file)) {
            HashMap maps = new HashMap<String, String>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName is the local name without any prefix, so names
            // must be given unprefixed.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(input, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    for (String name : names) {
                        if (name.equals(parser.getName())) {
                            maps.put(name, parser.nextText());
                        }
                    }
                }
            }
            return maps;
        } catch (XmlPullParserException e) {
            logMessage("InstaxUtil", "XMLのパース中にXmlPullParserExceptionが発生", e, true);
            return null;
        } catch (IOException e) {
            logMessage("InstaxUtil", "XMLのパース中にIOExceptionが発生", e, true);
            return null;
        }
    }

    /**
     * デバッグログ出力
     *
     * @param TAG ログタグ
     * @param msg メッセージ
     */
    public static void logDebug(String TAG, String msg) {
        // Debug-level entry with no throwable; logMessage decides whether anything is written.
        logMessage(TAG, msg, null, false);
    }

    /**
     * ファイルの存在確認
     *
     * @param strFilePath ファイルパス
     * @return true 存在する場合<br>
     * false 存在しない場合または例外発生時<br>
     */
    public static boolean fileExists(String strFilePath) {
        // new File throws NullPointerException for a null path; that is caught, logged and
        // reported as false.
        try {
            File file = new File(strFilePath);
            return file.exists();
        } catch (Exception e) {
            logException("InstaxUtil", e);

            return false;
        }
    }

    /**
     * 共有用ファイルのUriを生成します。
     *
     * @return 共有用ファイルのUri、ディレクトリ作成失敗時はnull
     */
    public static Uri createShareUri(Context context, String directory, String fileName) {
        // Files go under the app-specific external files directory; mkdir creates only the last
        // level, and a failure returns null without touching the stored path and Uri.
        final File fileFolder = new File(context.getExternalFilesDir(null), directory);
        // ディレクトリがなかったら生成する
        if (!fileFolder.exists()) {
            if (!fileFolder.mkdir()) {
                return null;
            }
        }
        File sharePhotoFile = new File(fileFolder, fileName);
        String pathTest = sharePhotoFile.getAbsolutePath();
        // Kept in static fields so getFilePath and getShareUri return this latest file until the
        // next call.
        filePath = pathTest;
        // Below API 23 a plain file Uri is used; from 23 FileProvider builds a content Uri, and
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for that authority.
        if (Build.VERSION.SDK_INT < 23) {
            shareUri = Uri.fromFile(sharePhotoFile);
        } else {
            shareUri = FileProvider.getUriForFile(context, "com.elsadex.instaxshare.fileprovider", sharePhotoFile);
        }
        return shareUri;
    }

    /**
     * 最終更新日時取得
     *
     * @param path
     * @return 最終更新日時の文字列
     */
    public static String getLastModifiedString(String path) {
        // Uses the default locale and time zone; a missing file has lastModified 0, which is
        // formatted as the epoch start instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        File file = new File(path);
        long lastModifiedTime = file.lastModified();
        return sdf.format(new Date(lastModifiedTime));
    }

    public static void deleteLogFiles() {
        // Only runs while external storage is mounted; the error log path is not deleted here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File appLog = new File(InstaxUtil.appLogPath);
            if (appLog.exists()) {
                appLog.delete();
            }
            File instaxSDKLog = new File(InstaxUtil.sdkLogPath);
            if (instaxSDKLog.exists()) {
                instaxSDKLog.delete();
            }
        }
    }

    /**
     * imageHeight is passed as resizeBitmap's short-side limit and imageWidth as its long-side
     * limit. isModernDevice returns true, so the first attempt decodes the full file.
     */
    public static Bitmap loadThumbnail(String imagePath, int imageHeight, int imageWidth, int rotation, int maxImageHeight, int maxImageWidth) {
        Bitmap bitmap;
        if (isModernDevice()) {
            bitmap = resizeBitmap(imageHeight, imageWidth, rotation, decodeFile(imagePath));
        } else {
            bitmap = resizeBitmap(imageHeight, imageWidth, rotation, loadSampledBitmap(imagePath, (int) Math.floor(maxImageHeight * 2.0F), (int) Math.floor(maxImageWidth * 2.0F), true));
        }
        // 読み込めなかった場合は縮小読み込みで再試行
        if (bitmap == null) {
            // A failed decode or resize leaves null, since resizeBitmap catches the failure on a
            // null input, so the file is read again sampled to twice the maximum size with the
            // sample size doubled; maxima of 300 and 400 request 600 by 800.
            return resizeBitmap(imageHeight, imageWidth, rotation, loadSampledBitmap(imagePath, (int) Math.floor(maxImageHeight * 2.0F), (int) Math.floor(maxImageWidth * 2.0F), true));
        }

        return bitmap;
    }

    /**
     * 常にtrueを返却
     */
    public static boolean isSupported() {
        // Constant true; nothing is checked.
        return true;
    }

    /**
     * ログ出力(Log.d利用)<br>
     * ログはローカル(SDカード)へFileOutputStreamで保存<br>
     *
     * @param TAG : 識別子<br>
     * @param msg メッセージ
     * @param e   例外発生Throwableクラス
     * @param isErrorLevel true:エラーレベル、false:デバッグレベル
     */
    public static void logMessage(String TAG, String msg, Throwable e, boolean isErrorLevel) {

        // Nothing is logged, not even to logcat, unless isDebugBuild is true.
        if (isDebugBuild()) {

            StringBuilder sbLogData = new StringBuilder();

            // Prefixes ERROR or DEBUG; without a throwable the message still goes to Log.d even at
            // error level. A call with tag A, message x, no throwable and error level writes
            // "ERROR [A] x" after the timestamp.
            if (isErrorLevel) {
                sbLogData.append("ERROR [");
            } else {
                sbLogData.append("DEBUG [");
            }

            if (e == null) {
                Log.d(TAG, msg);
                // File export
                sbLogData.append(TAG).append("] ").append(msg);
                appendLogFile(sbLogData.toString());
            } else {
                // With a throwable the full stack trace is appended after a newline, so one call
                // can add many lines to the file.
                Log.e(TAG, msg, e);
                // File export
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                sbLogData.append(TAG).append("] ").append(msg).append("\n").append(errors.toString());
                appendLogFile(sbLogData.toString());
            }
        }
    }

    /**
     * アプリログファイルへ日時付きで追記します。<br>
     *
     * @param fileName 書き込むログ文字列
     */
    private static void appendLogFile(String fileName) {
        // Appends to the app log file in UTF-8; the fileName parameter is the text written, not a
        // file name.
        FileOutputStream fop;
        BufferedWriter bw;

        // 存在確認
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Opened in append mode and closed after each entry, so every call reopens the file.
            try {
                fop = new FileOutputStream(appLogPath, true);
                bw = new BufferedWriter(new OutputStreamWriter(fop, "UTF-8"));
                String nl = "\n";
                StringBuilder sb = new StringBuilder();
                String tab = "\t";

                // The timestamp comes from the deprecated Date getters without zero padding: three
                // seconds past 9:05 appears as 9:5:3, followed by a tab and the text.
                @SuppressWarnings("deprecation") Date date = new Date();
                sb.append(date.getYear() + 1900).append("/");
                sb.append(date.getMonth() + 1).append("/");
                sb.append(date.getDate()).append(" ");
                sb.append(date.getHours()).append(":");
                sb.append(date.getMinutes()).append(":");
                sb.append(date.getSeconds()).append(tab);
                sb.append(fileName).append(nl);

                bw.append(sb.toString());
                bw.close();
                sb.setLength(0);

            } catch (UnsupportedEncodingException e) {
                // Encoding, open and write failures are only printed and not rethrown to the
                // logging caller.
                e.printStackTrace();

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * 例外のログ出力<br>
     *
     * @param TAG : 識別子<br>
     * @param e   例外発生Throwableクラス
     */
    public static void logException(String TAG, Throwable e) {
        // Uses the message, or toString when there is none, and passes the cause rather than e
        // itself; with no cause logMessage takes its no-throwable branch and no stack trace is
        // written. e must not be null.
        if (null == e.getMessage()) {
            logMessage(TAG, e.toString(), e.getCause(), true);
        } else {
            logMessage(TAG, e.getMessage().toString(), e.getCause(), true);
        }
    }

    /**
     * メモリ使用状況をログ出力します。
     *
     * @param TAG ログタグ
     */
    public static void logMemoryInfo(String TAG) {
        // One line holds free native heap in KB, allocated and total native heap in MB with byte
        // counts in brackets, and used Java heap as totalMemory minus freeMemory. MB uses integer
        // division, so 3145728 bytes gives 3MB(3145728).
        if (isDebugBuild()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Free=");
            sb.append(Long.toString(Debug.getNativeHeapFreeSize() / 1024L));
            sb.append("KB");
            sb.append(", Allocated=");
            sb.append(Long.toString(Debug.getNativeHeapAllocatedSize() / 1024L / 1024L));
            sb.append("MB(");
            sb.append(Long.toString(Debug.getNativeHeapAllocatedSize()));
            sb.append(")");
            sb.append(", Size=");
            sb.append(Long.toString(Debug.getNativeHeapSize() / 1024L / 1024L));
            sb.append("MB(");
            sb.append(Long.toString(Debug.getNativeHeapSize()));
            sb.append(")");
            Runtime runtime = Runtime.getRuntime();
            long usedJavaHeap = runtime.totalMemory() - runtime.freeMemory();
            sb.append(", JavaHeap=");
            sb.append(Long.toString(usedJavaHeap / 1024L / 1024L));
            sb.append("MB(");
            sb.append(Long.toString(usedJavaHeap));
            sb.append(")");
            Log.d(TAG, sb.toString());
            // Written straight to the file without logMessage, under the same isDebugBuild check.
            appendLogFile("メモリ [" + TAG + "] " + sb.toString());
        }
    }

    /**
     * 対象ログディレクトリ取得<br>
     * OSバージョンがQ以上の場合はアプリ固有の外部ストレージ、未満の場合は外部ストレージ直下<br>
     *
     * @return File ログ保存先ディレクトリ
     */
    public static File getLogDir() {
        // Runs from the baseDirPath initialiser during class loading, so on Q and later the
        // application singleton must already exist; getExternalFilesDir can return null when
        // shared storage is unavailable, and getPath on it then fails class initialisation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            InstaxShareAppication appCtxt = InstaxShareAppication.getInstance();
            return appCtxt.getApplicationContext().getExternalFilesDir(null);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Same app-specific directory that getLogDir uses on Q and later, taken from the given context
     * on each call.
     */
    public static File getAppFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Fixed when the class loads; later storage changes do not update it.
     */
    public static String getBaseDirPath() {
        return baseDirPath;
    }

    public static String getAppLogPath() {
        return appLogPath;
    }

    public static String getSdkLogPath() {
        return sdkLogPath;
    }

    /**
     * 外部ストレージマウント状態判定
     *
     * @return true 外部ストレージマウント状態の場合<br>
     * false 外部ストレージアンマウント状態の場合<br>
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        boolean ret = false;

        // 外部ストレージマウント状態判定
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ret = true;
        }

        return ret;
    }

    /**
     * アプリバージョン比較時の桁数調整<br>
     *
     * @param argVersion
     * @param argAptVersion
     * @return 桁数を揃えたバージョン文字列
     */
    private static String[] getVersionStrings(String argVersion, String argAptVersion) {
        // Appends ".0" parts to the version with fewer dots until both have the same count; a null
        // or empty second argument becomes "0". For 13 and 12.1 the result is 13.0 and 12.1. The
        // first argument must not be null.
        String justVersion;
        String justAptVersion;

        if (argAptVersion == null || argAptVersion.length() == 0) {
            argAptVersion = "0";
        }

        int versionDotNum = countDots(argVersion);
        int aptVersionDotNum = countDots(argAptVersion);

        if (versionDotNum < aptVersionDotNum) {
            for (int i = 0; i < (aptVersionDotNum - versionDotNum); i++) {
                argVersion = argVersion + ".0";
            }
        } else if (versionDotNum > aptVersionDotNum) {
            for (int i = 0; i < (versionDotNum - aptVersionDotNum); i++) {
                argAptVersion = argAptVersion + ".0";
            }
        }

        justVersion = argVersion;
        justAptVersion = argAptVersion;

        return new String[]{justVersion, justAptVersion};
    }

    /**
     * 文字列中の「.」の数を数えます
     *
     * @param version バージョン文字列
     * @return 「.」の数
     */
    private static int countDots(String version) {
        // Each indexOf jumps to the next dot and the loop's i++ then steps past it; for 1.2.3 it
        // finds dots at 1 and 3 and returns 2.
        int count = 0;
        for (int i = 0; i < version.length(); i++) {
            i = version.indexOf(".", i);
            if (i == -1) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * 「.」区切りのバージョン文字列を数値として比較します
     */
    private static int compareVersions(String a, String b) {
        // Compares part by part, as numbers when both parse as int and with String.compareTo
        // otherwise. The first differing part decides, so 10.0 against 9.1 is positive where a
        // plain string compare would be negative.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c;
            try {
                c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            } catch (NumberFormatException e) {
                c = x[i].compareTo(y[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // When all shared parts match the longer list is greater; split drops trailing empty
        // strings, so "1." has one part, like "1".
        return Integer.compare(x.length, y.length);
    }

    /**
     * OSバージョンが指定バージョン以上のアプリ情報があるかを判定<br>
     *
     * @param appVerTmp
     * @return true : 該当あり<br>
     * false : 該当なし<br>
     */
    public static boolean hasUpdateAvailable(ArrayList<OtherAppInfo> appVerTmp) {
        // Returns true as soon as one entry's version is less than or equal to the device's
        // Build.VERSION.RELEASE after padding; a null or empty list gives false. An entry with an
        // empty version is padded to 0 and so matches any numeric release.
        boolean ret = false;
        if (appVerTmp == null || appVerTmp.size() == 0) {
        } else {
            String currentVersionstr = Build.VERSION.RELEASE;
            for (OtherAppInfo otherAppInfo : appVerTmp) {
                String[] versionStrings = getVersionStrings(currentVersionstr, otherAppInfo.getVersion());
                if (compareVersions(versionStrings[0], versionStrings[1]) >= 0) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * アセットのJSONから他アプリ情報を読み込みます
     *
     * @param manager  AssetManager
     * @param dir      ディレクトリ
     * @param fileName ファイル名
     * @return 他アプリ情報のリスト、取得できない場合はnull
     */
    public static ArrayList getOtherAppInfos(AssetManager manager, String dir, String fileName) {
        StringBuilder builder = new StringBuilder();
        // A null or empty dir leaves the file name as the whole asset path; otherwise the two are
        // joined with the platform separator.
        String assetPath = dir != null && dir.length() != 0 ? dir + File.separator + fileName : fileName;
        try (InputStream stream = manager.open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Lines are rejoined with newlines, so the tokenizer sees the JSON text apart from
                // line-ending differences.
                builder.append(line + "\n");
            }
            // The top-level value is cast to JSONArray, and each element below to JSONObject.
            JSONArray array = (JSONArray) new JSONTokener(builder.toString()).nextValue();
            if (array != null && array.length() != 0) {
                ArrayList list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    String name = ((JSONObject) array.get(i)).optString("name");
                    String detail = ((JSONObject) array.get(i)).optString("detail");
                    String image = ((JSONObject) array.get(i)).optString("image");
                    String url = ((JSONObject) array.get(i)).optString("url");
                    String version = ((JSONObject) array.get(i)).optString("version");
                    // optString returns an empty string for a missing field, so an entry lacking
                    // any of the five fields is skipped rather than added half-filled.
                    if (!isEmpty(name) && !isEmpty(detail) && !isEmpty(image) && !isEmpty(url) && !isEmpty(version)) {
                        OtherAppInfo info = new OtherAppInfo();
                        info.setName(name);
                        info.setDetail(detail);
                        info.setImage(image);
                        info.setUrl(url);
                        info.setVersion(version);
                        list.add(info);
                    }
                }
                // An empty result is reported as null, never as an empty list; read and JSON
                // errors are logged and also give null.
                if (list.size() != 0) {
                    return list;
                }
            }
            return null;
        } catch (IOException e) {
            logMessage("InstaxUtil", "getOtherAppInfos", e, true);
        } catch (JSONException e) {
            logMessage("InstaxUtil", "getOtherAppInfos", e, true);
        }
        return null;
    }

    /**
     * 指定したディレクトリへビットマップをJPEGで保存します。<br>
     *
     * @param context      アプリケーションのコンテキスト
     * @param saveFilePath 保存対象ディレクトリ名
     * @param resizedImg   保存対象画像
     * @return String ファイルパス 生成失敗時はnullを返却
     */
    public static String saveJpegToAppDir(Context context, String saveFilePath, Bitmap resizedImg) {
        String saveFileName = null;
        String saveDirPath = null;
        try {
            // getExternalFilesDir may return null, which makes getPath throw; the catch turns that
            // into a null result.
            saveDirPath = context.getExternalFilesDir(null).getPath();

            File saveFileDir = new File(saveDirPath + "/" + saveFilePath);
            // delete only removes a directory when it is empty, so a non-empty directory stays and
            // its file is overwritten; an empty one is removed and recreated below.
            saveFileDir.delete();
            // The file name always comes from the savedImageFileName string resource, so every
            // call writes to the same name.
            saveFileName = context.getString(StringResources.savedImageFileName);

            // ディレクトリがなかったら生成
            if ((!saveFileDir.exists())) {
                // mkdir creates only the last level; if it fails, opening the stream below throws
                // and the method returns null.
                if (saveFileDir.mkdir()) {
                    // ディレクトリ作成完了
                    logDebug("InstaxUtil", "保存先ディレクトリの作成 : " + saveFileDir.getPath());
                }
            }
            File saveFile = new File(saveFileDir, saveFileName);
            FileOutputStream saveFos = new FileOutputStream(saveFile);
            // JPEG at quality 100, closed before the path is built and returned.
            resizedImg.compress(Bitmap.CompressFormat.JPEG, 100, saveFos);
            saveFos.close();
            String savedPath = saveFileDir.getPath() + "/" + saveFileName;
            logDebug("InstaxUtil", "保存ディレクトリ : " + saveFileDir.getPath() + ", 保存ファイル名 : " + saveFileName);
            return savedPath;
        } catch (Exception e) {
            Log.e("Error", "" + e.toString());
            return null;
        }
    }

    /**
     * 指定のディレクトリにビットマップを保存します。<br>
     *
     * @param dstPath
     * @param path
     * @param resizedImg
     * @return String ファイルパス 生成失敗時はnullを返却
     */
    public static String saveBitmap(String dstPath, String path, Bitmap resizedImg, String fileName, Bitmap.CompressFormat format) {
        String saveFileName = null;
        String saveDirPath = null;
        try {
            // An empty sub-path writes straight into dstPath.
            if (isEmpty(path)) {
                saveDirPath = dstPath;
            } else {
                saveDirPath = dstPath + "/" + path;
            }
            File saveFileDir = new File(saveDirPath);

            // ディレクトリがなかったら生成
            if ((!saveFileDir.exists())) {
                // Only one directory level is created; a missing parent makes the stream open fail
                // and null is returned.
                if (saveFileDir.mkdir()) {
                    // ディレクトリ作成完了
                    logDebug("InstaxUtil", "保存先ディレクトリの作成 : " + saveFileDir.getPath());
                }
            }
            File saveFile = new File(saveFileDir, fileName);
            FileOutputStream saveFos = new FileOutputStream(saveFile);
            // Quality 100 with the caller's format; the file name is used as given, with no
            // extension added to match the format.
            resizedImg.compress(format, 100, saveFos);
            saveFos.close();
            saveFileName = saveFileDir.getPath() + "/" + fileName;
            logDebug("InstaxUtil", "保存ディレクトリ : " + saveFileDir.getPath() + ", 保存ファイル名 : " + fileName);
        } catch (Exception e) {
            Log.e("Error", "" + e.toString());
            saveFileName = null;
        }
        return saveFileName;
    }

    /**
     * 位置情報パーミッションの有無を確認
     *
     * @param activity アクティビティ
     * @return 位置情報パーミッションを確認できればtrueを、できなければfalseを返却
     */
    public static boolean hasLocationPermission(Activity activity) {
        // 位置情報権限の確認(FINE/COARSEのいずれか)
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Either fine or coarse location is enough; false only when both are denied.
            return false;
        }
        return true;
    }

    /**
     * 外部ストレージパーミッションの有無を確認
     *
     * @param activity アクティビティ
     * @return 外部ストレージパーミッションを確認できればtrueを、できなければfalseを返却
     */
    public static boolean hasStoragePermission(Activity activity) {
        // デバイスのAndroidバージョンに合わせて、どのストレージパーミッションを確認すればいいのかを決める
        String permission;
        // From API 33 the image read permission is checked; before that, the write-storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * 追加パーミッションの有無を確認(常にtrue)
     *
     * @param activity アクティビティ
     * @return true
     */
    public static boolean hasExtraPermission(Activity activity) {
        // Constant true, so the dialogs in this class guarded by !hasExtraPermission are not
        // shown.
        return true;
    }

    /**
     * すべてのパーミッションの有無を確認
     * ポップアップも表示する
     */
    public static boolean checkAllPermissions(Activity activity, Handler handler) {
        // Checks storage, then the extra permission, then location, and stops at the first one
        // missing, so at most one dialog appears. The dialog does not block: false is returned at
        // once, before the user taps anything.
        boolean ret = true;
        String message;
        String buttonLabel;
        if (!hasStoragePermission(activity)) {
            message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button only opens this app's details screen in system settings;
                    // nothing here reacts when the user returns.
                    openAppSettings(activity);
                }
            }).show();
            ret = false;
        }
        // ret is false once a dialog has been shown, which skips the later checks.
        if (ret && !hasExtraPermission(activity)) {
            message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            ret = false;
        }
        if (ret && !hasLocationPermission(activity)) {
            message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            ret = false;
        }
        return ret;
    }
    /**　権限設定画面を開く
     *
     */
    public static void openAppSettings(Activity activity){
        // Opens the system details screen for this package through a package: Uri, started from
        // the given activity.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }


    /**
     * ストレージ参照権限ガード
     *
     * @param activity アクティビティ
     * @param handler
     * @return ストレージ参照権限を確認できればtrueを、できなければfalseを返却
     */
    public static boolean checkStoragePermissionOnly(Activity activity, Handler handler) {
        // ストレージ参照権限の確認
        if (!hasStoragePermission(activity)) {
            // Same dialog as checkAllPermissions, but only for the storage permission.
            String message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            String buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            return false;
        }
        return true;
    }

    /**
     * Location-only counterpart; returns false right after showing the dialog.
     */
    public static boolean checkLocationPermission(Activity activity, Handler handler) {
        // 位置情報権限の確認
        if (!hasLocationPermission(activity)) {
            String message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            String buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            return false;
        }
        return true;
    }

    /**
     * ストレージ参照権限ガード(追加パーミッション含む)
     *
     * @param activity アクティビティ
     * @param handler
     * @return 権限を確認できればtrueを、できなければfalseを返却
     */
    public static boolean checkStoragePermission(Activity activity, Handler handler) {

        // Storage first, then the extra permission, showing at most one dialog.
        boolean ret = true;

        // ストレージ参照権限の確認
        if (!hasStoragePermission(activity)) {
            String message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            String buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            ret = false;
        }

        if (ret && !hasExtraPermission(activity)) {
            String message = activity.getApplicationContext().getResources().getString(StringResources.permissionMessage);
            String buttonLabel = activity.getApplicationContext().getResources().getString(StringResources.settingsButton);

            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(activity);
                }
            }).show();
            return false;
        }

        return ret;
    }

    /**
     * API23以降の色取得メソッド。
     *
     * @param id 色ID
     * @return 色
     */
    public static int getColorApi23(Resources res, int id) {
        // Resources.getColor(int, Theme) exists only from API 23; a null theme resolves the color
        // without theme attributes.
        return res.getColor(id, null);
    }

    /**
     * 色取得メソッドガード
     *
     * @param res リソース
     * @param id  色ID
     */
    public static int getColorCompat(Resources res, int id) {

        // Picks the API 23 call or the deprecated single-argument call by SDK level.
        if (InstaxUtil.isMarshmallowOrLater()) {
            return getColorApi23(res, id);
        } else {
            return getColorLegacy(res, id);
        }

    }

    /**
     * 従来向け色取得メソッド
     *
     * @param res リソース
     * @param id  色ID
     */
    public static int getColorLegacy(Resources res, int id) {

        // 従来向け色取得メソッド
        return res.getColor(id);
    }

    /**
     * Drawable取得メソッドガード
     *
     * @param res リソース
     * @param id  Drawable ID
     */
    public static Drawable getDrawableCompat(Resources res, int id) {

        // useNewDrawableApi returns true, so the API 21 call is used on every device.
        if (InstaxUtil.useNewDrawableApi()) {
            return getDrawableApi21(res, id);
        } else {
            return getDrawableLegacy(res, id);
        }

    }

    /**
     * テーマ指定付きのDrawable取得メソッド
     *
     * @param res リソース
     * @param id  Drawable ID
     */
    public static Drawable getDrawableApi21(Resources res, int id) {

        // Theme-less getDrawable(int, Theme), available from API 21.
        return res.getDrawable(id, null);
    }

    /**
     * 従来向けDrawable取得メソッド
     *
     * @param res リソース
     * @param id  Drawable ID
     */
    public static Drawable getDrawableLegacy(Resources res, int id) {

        // 従来向け取得メソッド
        return res.getDrawable(id);
    }

    /**
     * 新しいDrawable取得メソッドを使うか(常にtrue)
     */
    public static boolean useNewDrawableApi() {
        // Constant true.
        return true;
    }

    /**
     * 常にtrueを返却
     */
    public static boolean isModernDevice() {
        // Constant true; loadThumbnail's first branch depends on it and decodes full size first.
        return true;
    }

    /**
     * バージョン23以上利用判定
     *
     * @return true : バージョン23以上<br>
     * false : バージョン23未満<br>
     */
    public static boolean isMarshmallowOrLater() {
        // True on API 23 and later.
        return 23 <= android.os.Build.VERSION.SDK_INT ? true : false;
    }

    /**
     * バージョン23より上か判定
     *
     * @return true : バージョン24以上<br>
     * false : バージョン23以下<br>
     */
    public static boolean isAboveMarshmallow() {
        // True only from API 24, one level above isMarshmallowOrLater.
        return 23 < android.os.Build.VERSION.SDK_INT ? true : false;
    }

    /**
     * 文字列リソースの取得
     *
     * @param rCtxt コンテキスト
     * @param id    文字列ID
     */
    public static String getStringRes(Context rCtxt, int id) {
        return rCtxt.getString(id);
    }

    /**
     * 画面サイズがLARGEかを判定します
     */
    public static boolean isTablet(Context context) {
        // Masks the low four bits of screenLayout and returns true only when they equal 4.
        return (context.getResources().getConfiguration().screenLayout & 0xf) == 4;
    }

    public static boolean isLargeScreen(Resources resources) {
        // Read from a boolean resource, so the answer follows the resource qualifiers of the
        // current configuration.
        return resources.getBoolean(BoolResources.largeScreen);
    }

    /**
     * SNS連携画面かを判定します
     *
     * @param screenId 画面ID
     */
    public static boolean isSnsScreen(int screenId) {
        // Compared by ScreenId.value, so these ids must stay unique.
        return screenId == ScreenId.FACEBOOK.value || screenId == ScreenId.INSTAGRAM.value || screenId == ScreenId.WEIBO.value
                || screenId == ScreenId.DROPBOX.value || screenId == ScreenId.GOOGLEPHOTOS.value || screenId == ScreenId.FLICKR.value
                || screenId == ScreenId.HASH_TAG_PRINT.value;
    }

    /**
     * Uses app.model.FilterType, not the FilterType enum nested in this class; five of its modes
     * count.
     */
    public static boolean isSp2FilterMode(app.model.FilterType mode) {
        return mode == app.model.FilterType.QUALITY_SP2 || mode == app.model.FilterType.HIGHKEY || mode == app.model.FilterType.VIVID
                || mode == app.model.FilterType.RETRO || mode == app.model.FilterType.CHEKI;
    }

    /**
     * JPEGファイルのExif(APP1)セグメントを取得します
     *
     * @param filePath ファイルパス
     * @return Exifセグメントのデータ、1件でない場合や失敗時はnull
     */
    public static byte[] getExifData(String filePath) {
        // APP1 segments are requested by their marker value, then only those the library
        // recognises as Exif are kept.
        ByteSourceFile byteSource = new ByteSourceFile(new File(filePath));
        JpegImageParser parser = new JpegImageParser();
        try {
            // APP1マーカーのセグメントを読み込む
            List segments = parser.readSegments(byteSource, new int[]{65505}, false);
            if (segments != null && segments.size() >= 1) {
                List exifSegments = new ArrayList<>();
                for (int i = 0; i < segments.size(); i++) {
                    GenericSegment segment = (GenericSegment) segments.get(i);
                    if (JpegImageParser.isExifAPP1Segment(segment)) {
                        exifSegments.add(segment);
                    }
                }
                // The two bounds together mean exactly one Exif segment; zero, two or more, and
                // read errors all give null.
                if (exifSegments.size() >= 1 && exifSegments.size() <= 1) {
                    return ((GenericSegment) exifSegments.get(0)).getSegmentData();
                }
            }
            return null;
        } catch (ImageReadException e) {
            logMessage("InstaxUtil", "getExifData [Exception Happen]", e, true);
        } catch (IOException e) {
            logMessage("InstaxUtil", "getExifData [Exception Happen]", e, true);
        }
        return null;
    }

    /**
     * 指定フォルダ内の写真一覧を取得します
     *
     * @param context    コンテキスト
     * @param usePrimary true:primaryFolderName、false:defaultFolderNameのフォルダを対象とする
     * @return 写真フォルダのリスト、取得失敗時はnull
     */
    public static ArrayList getFolderPhotos(Context context, boolean usePrimary) {
        // Both branches use the same resources and differ only in which folder-name string they
        // read.
        Resources resources;
        int folderNameId;
        if (usePrimary) {
            resources = context.getResources();
            folderNameId = StringResources.primaryFolderName;
        } else {
            resources = context.getResources();
            folderNameId = StringResources.defaultFolderName;
        }
        String folderName = resources.getString(folderNameId);
        // The thumbnail database is queried with the folder name wrapped in slashes; a null cursor
        // gives null.
        Cursor cursor = ThumbnailDb.getInstance(context).queryRecords(new String[]{"/" + folderName + "/"});
        if (cursor != null) {
            ArrayList list = new ArrayList<>();
            PhotoFolder folder = new PhotoFolder();
            // Columns 0 and 1 are read as path and name; an empty cursor still returns a list
            // holding one empty folder.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                Photo photo = new Photo();
                // Each photo gets Long.MIN_VALUE as its id and no thumbnail URL, then
                // loadFileDates is called on it.
                photo.id = Long.MIN_VALUE;
                photo.path = cursor.getString(0);
                photo.name = cursor.getString(1);
                photo.thumbnailUrl = null;
                photo.loadFileDates();
                folder.photos.add(photo);
                cursor.moveToNext();
            }
            cursor.close();
            list.add(folder);
            return list;
        }
        return null;
    }

    /**
     * ディレクトリ内のファイルを名前順で取得します
     *
     * @param dirPath ディレクトリパス
     * @return ファイル一覧、存在しない場合はnull
     */
    public static File[] listFilesSorted(String dirPath) {
        // Returns null for an empty path, a missing directory or a directory without entries, so
        // callers never get an empty array.
        if (isEmpty(dirPath)) {
            return null;
        }
        File dir = new File(dirPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            dir.list();
            if (files != null && files.length != 0) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        // String.compareTo is case-sensitive and character by character, so B
                        // sorts before a and 10 before 9.
                        return file1.getName().compareTo(file2.getName());
                    }
                });
                return files;
            }
        }
        return null;
    }

    /**
     * FWバージョンを「xx.xx」形式の文字列にします
     */
    public static String formatFwVersion(int version) {
        // Splits the low 16 bits into high and low bytes shown as two-digit lowercase hex: 0x1A05
        // gives 1a.05 and 291 gives 01.23. Higher bits are dropped.
        return String.format("%1$02x.%2$02x", Integer.valueOf((0xff00 & version) >> 8), Integer.valueOf(version & 0xff));
    }

    /**
     * ボタン用ビットマップ(72x72基準)を生成します
     */
    public static Bitmap createButtonBitmap(Resources resources, int resId, float scale) {
        // The output side is density / 1.5 × 72 × scale pixels, with scale raised by half on large
        // screens; density 3.0 and scale 1 give 144 by 144, or 216 on a large screen.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inTargetDensity = 240;
            options.inScaled = true;
            // A missing or undecodable resource makes this scaling throw before the output exists,
            // so null is returned.
            Bitmap source = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), 72, 72, true);
            if (resources.getBoolean(BoolResources.largeScreen)) {
                scale *= 1.5F;
            }
            bitmap = Bitmap.createBitmap((int) (resources.getDisplayMetrics().density / 1.5F * 72.0F * scale),
                    (int) (resources.getDisplayMetrics().density / 1.5F * 72.0F * scale), Bitmap.Config.ARGB_8888);
            // The 72 by 72 source is stretched over the whole output.
            new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(source, 72, 72, true), new Rect(0, 0, 72, 72),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            return bitmap;
        } catch (Exception e) {
            logMessage("InstaxUtil", "ボタン生成中に例外発生", e, true);
        } catch (Error e) {
            // Errors such as OutOfMemoryError are caught and logged as well.
            logMessage("InstaxUtil", "ボタン生成中にError発生", e, true);
        }
        return bitmap;
    }

    /**
     * ボタン用ビットマップ(64x98基準)を生成します
     */
    public static Bitmap createTallButtonBitmap(Resources resources, int resId, float scale) {
        // Same steps as createButtonBitmap with a 64 by 98 base: density 2.0 and scale 1 give 85
        // by 130, since 2 / 1.5 × 64 is 85.3 and × 98 is 130.7, truncated.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inTargetDensity = 240;
            options.inScaled = true;
            Bitmap source = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, resId), 64, 98, true);
            if (resources.getBoolean(BoolResources.largeScreen)) {
                scale *= 1.5F;
            }
            bitmap = Bitmap.createBitmap((int) (resources.getDisplayMetrics().density / 1.5F * 64.0F * scale),
                    (int) (resources.getDisplayMetrics().density / 1.5F * 98.0F * scale), Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(source, 64, 98, true), new Rect(0, 0, 64, 98),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            return bitmap;
        } catch (Exception e) {
            logMessage("InstaxUtil", "ボタン生成中に例外発生", e, true);
        } catch (Error e) {
            logMessage("InstaxUtil", "ボタン生成中にError発生", e, true);
        }
        return bitmap;
    }

    /**
     * 画像ファイルからボタン用ビットマップを生成します
     */
    public static Bitmap createButtonBitmapFromFile(Resources resources, String filePath, Rect rect, float scale) {
        // The output size is rect.right and rect.bottom scaled by density / 1.5 and scale, so rect
        // is read as an area starting at 0,0.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inTargetDensity = 240;
            options.inScaled = true;
            if (resources.getBoolean(BoolResources.largeScreen)) {
                scale *= 1.5F;
            }
            bitmap = Bitmap.createBitmap((int) (rect.right * (resources.getDisplayMetrics().density / 1.5F) * scale),
                    (int) (rect.bottom * (resources.getDisplayMetrics().density / 1.5F) * scale), Bitmap.Config.ARGB_8888);
            // Only the 64 by 98 region at the decoded image's top-left is drawn, stretched over
            // the output. The output exists before decoding, so a file that fails to decode
            // returns a blank bitmap of full size rather than null.
            new Canvas(bitmap).drawBitmap(decodeFileSafe(filePath, options), new Rect(0, 0, 64, 98),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            return bitmap;
        } catch (Exception e) {
            logMessage("InstaxUtil", "ボタン生成中に例外発生", e, true);
        } catch (Error e) {
            logMessage("InstaxUtil", "ボタン生成中にError発生", e, true);
        }
        return bitmap;
    }

    public static Date getClockDate() {
        return clockDate;
    }

    /**
     * Stores the date, then posts message 1003 to the UI handler if one is set; the message
     * carries only its what code.
     */
    public static void setClockDate(Date date) {
        clockDate = date;
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 1003;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * ロケールに応じた並び順で住所表示用の文字列を組み立てます
     */
    public static String[] formatAddress(Component.LocationWeatherTask.LocationInfo location, Locale locale) {
        // Locale.equals needs language and country to match, so a language-only Japanese locale
        // takes this first branch. Outside the four listed locales the locality comes first with a
        // comma; inside them the admin area comes first with a space.
        if (!locale.equals(Locale.JAPAN) && !locale.equals(Locale.CHINA) && !locale.equals(Locale.TAIWAN)
                && !locale.equals(Locale.KOREA)) {
            return buildAddressParts(location.getCountryName(), location.getLocality(), location.getSubLocality(), location.getAdminArea(), location.getSubAdminArea(), ",");
        }
        return buildAddressParts(location.getCountryName(), location.getAdminArea(), location.getSubAdminArea(), location.getLocality(), location.getSubLocality(), " ");
    }

    /**
     * 住所表示用の2要素と区切り文字を決定します
     */
    public static String[] buildAddressParts(String fallback, String primary, String primaryAlt, String secondary, String secondaryAlt, String separator) {
        // Returns first part, second part and separator; the second part can be null. Alternates
        // are used only when their main value is empty, and the fallback only when both chosen
        // parts are empty.
        String[] parts = {null, null, null};
        // With primary and primaryAlt empty, secondary S and secondaryAlt T give S and T; if
        // secondary is also empty, T becomes the first part and the second stays null.
        if (isEmpty(primary) && isEmpty(primaryAlt)) {
            parts[0] = secondary;
            if (!isEmpty(secondary)) {
                parts[1] = secondaryAlt;
            } else {
                parts[0] = secondaryAlt;
            }
        } else if (isEmpty(secondary) && isEmpty(secondaryAlt)) {
            parts[0] = primary;
            if (!isEmpty(primary)) {
                parts[1] = primaryAlt;
            } else {
                parts[0] = primaryAlt;
            }
        } else if (!isEmpty(primary)) {
            // With both groups present, a non-empty primary pairs with secondary, or with
            // secondaryAlt when secondary is empty; primaryAlt is then dropped.
            parts[0] = primary;
            if (!isEmpty(secondary)) {
                parts[1] = secondary;
            } else {
                parts[1] = secondaryAlt;
            }
        } else {
            // Reached when primary is empty but primaryAlt is not, so primaryAlt stands in for it.
            parts[0] = primaryAlt;
            if (!isEmpty(secondary)) {
                parts[1] = secondary;
            } else {
                parts[1] = secondaryAlt;
            }
        }
        // Both parts can only be empty when all four values were, and then the fallback, the
        // country name in formatAddress, takes the first place.
        if (isEmpty(parts[0]) && isEmpty(parts[1])) {
            parts[0] = fallback;
        }
        parts[2] = separator;
        return parts;
    }

    public static boolean isPrinting() {
        return printing;
    }

    /**
     * プリント実行フラグ設定
     *
     * @param isPrinting boolean プリント実行フラグ
     */
    public static void setPrinting(boolean isPrinting) {

        // Sets the flag and posts message 1004 to the UI handler when one is registered.
        printing = isPrinting;

        if (uiHandler != null) {
            Message msgPrint = Message.obtain();
            msgPrint.what = 1004;
            uiHandler.sendMessage(msgPrint);
        }
    }

    /**
     * ステータスバーの高さを取得する
     */
    public static int getStatusBarHeight(Activity activity) {
        // Takes the top of the window's visible frame; when that is 0 a fixed table is used
        // instead.
        Rect rect;
        Window window = activity.getWindow();
        int statusBarHeight = 0;

        if (window != null) {
            rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            statusBarHeight = rect.top;
        }

        if (statusBarHeight == 0) {
            // 取得に失敗したら端末のDPIから自身で補完します
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            d.getMetrics(metrics);

            // Table values are 25 times each density bucket's scale, from 19 for low up to 100 for
            // xxxhigh; other buckets use floor(density × 25), so density 2.625 gives 65.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_XHIGH:
                    statusBarHeight = 50;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    statusBarHeight = 38;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    statusBarHeight = 75;
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    statusBarHeight = 100;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    statusBarHeight = 19;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    statusBarHeight = 25;
                    break;
                default:
                    statusBarHeight = (int) Math.floor(metrics.density * 25);
            }
        }

        return statusBarHeight;
    }

    /**
     * グリッド表示時のセルサイズと行数を算出します
     *
     * @param context コンテキスト
     * @param columns 列数
     * @return [セルサイズ, 行数]
     */
    public static int[] getGridCellSize(Context context, int columns) {
        // Margin is (int)(density × 8) doubled, plus 10 pixels per gap around the columns. Width
        // 1080, height 1920, density 3 and 3 columns give margin 48, cell (1080 − 40 − 48) / 3 =
        // 330, rows (1920 − 120) / 330 + 1 = 6. columns must exceed 0, and a cell of 0 makes the
        // row division throw.
        int[] size = new int[2];
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int margin = (int) (metrics.density * 8.0) * 2;
        int cellSize = (display.getWidth() - (columns + 1) * 10 - margin) / columns;
        int rows = (display.getHeight() - 120) / cellSize;
        size[0] = cellSize;
        size[1] = rows + 1;
        return size;
    }

    /**
     * ファイルをMediaStore配下にコピーします
     *
     * @param ctx
     * @param srcFilePath コピー元ファイルのファイルパス
     * @param dstFileName コピー後のファイルのファイル名
     * @return コピー後のファイルのUri、エラーの場合はnull
     */
    public static Uri copyFileToCamera(Context ctx, String srcFilePath, String dstFileName) {
        // On Q and later the copy goes into a pending MediaStore row whose Uri is returned; below
        // Q it copies into DCIM/Camera, inserts a row with the file path, looks the row up again
        // and starts a media scan.
        logDebug("InstaxUtil", "サンドボックス内の画像をCamera撮影時のフォルダ配下へコピー");
        Log.d("InstaxUtil", "srcFilePath:" + srcFilePath);

        Uri uri = null;
        FileChannel srcFileChannel = null;
        FileChannel dstFileChannel = null;
        String dstFilePath = null;
        String cutFileName = null;
        File dstFile = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // Only the last path segment of dstFileName is used as the display name.
                cutFileName = dstFileName.substring(dstFileName.lastIndexOf(File.separator) + 1, dstFileName.length());

                ContentValues values = new ContentValues();
                values.put("mime_type", "image/jpg");
                values.put("relative_path", Environment.DIRECTORY_DCIM + "/" + ctx.getResources().getString(StringResources.cameraFolderName));

                // 画像の名前で登録
                values.put("_display_name", cutFileName);
                // is_pending 1 keeps the new row hidden from other apps until it is cleared after
                // the copy.
                values.put("is_pending", 1);

                ContentResolver resolver = ctx.getContentResolver();
                uri = resolver.insert(MediaStore.Images.Media.getContentUri("external"), values);

                int len;

                File srcFile = new File(srcFilePath);
                InputStream fi = new FileInputStream(srcFile);

                // 書き込むデータを一時的に貯めておくバッファを生成
                byte[] bufTmp = new byte[4096];

                // The stream opened above is handed to try-with-resources so it and the file
                // descriptor are both closed; an IOException deletes the half-written row and
                // returns null.
                try (InputStream source = fi; ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null)) {
                    FileOutputStream fo = new FileOutputStream(pfd.getFileDescriptor());

                    // ソースファイルから読み込み、バッファに書き出し、ストリームへ書き込み
                    while ((len = fi.read(bufTmp)) != -1) {
                        fo.write(bufTmp, 0, len);
                    }
                    fo.close();
                } // try
                catch (IOException e) {
                    e.printStackTrace();
                    resolver.delete(uri, null, null);
                    return null;
                } // catch

                // Clearing the pending flag publishes the file; the Uri from insert is the result.
                values.clear();
                // 書き込み完了
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);

                return uri;

            } else {

                // Below Q the target folder is the literal Camera directory under DCIM, not the
                // cameraFolderName resource used above.
                cutFileName = dstFileName.substring(dstFileName.lastIndexOf(File.separator) + 1, dstFileName.length());

                // Cameraフォルダのファイルパスを取得
                dstFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera";

                // Cameraフォルダが存在しない場合は作成し、失敗したら終了
                File file = new File(dstFilePath);
                if (!file.exists()) {

                    boolean isMkdirDir = file.mkdirs();

                    if (!isMkdirDir) {
                        return null;
                    }
                }

                // ファイルパスを構成
                dstFile = new File(file, cutFileName);
                dstFilePath = dstFile.getPath();

                // すでにファイルが存在する場合はファイル名に(n)付加
                if (dstFile.exists()) {
                    // An existing name gets a numbered suffix from nextAvailableFileName, such as
                    // name(2).jpg.
                    dstFilePath = nextAvailableFileName(dstFilePath);
                    dstFile = new File(dstFilePath);
                }

            } // else

        } //try
        catch (Exception e) {
            logMessage("InstaxUtil", "ファイルコピー中に例外発生", e, true);
            return null;
        } //catch

        try {
            // Whole-file channel copy; an IOException here returns null without logging.
            srcFileChannel = new FileInputStream(srcFilePath).getChannel();
            dstFileChannel = new FileOutputStream(dstFilePath).getChannel();
            // コピー
            srcFileChannel.transferTo(0, srcFileChannel.size(), dstFileChannel);
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            logMessage("InstaxUtil", "ファイルコピー中に例外発生", e, true);
            return null;
        } finally {
            // Both channels are closed in finally whatever happened, with close errors ignored.
            if (srcFileChannel != null) {
                try {
                    srcFileChannel.close();
                } //try
                catch (IOException e) {
                } //catch
            } //if

            if (dstFileChannel != null) {
                try {
                    dstFileChannel.close();
                } //try
                catch (IOException e) {
                } //catch
            } //if
        } //finally

        // MEDIASTOREに画像追加
        try {

            // Registers the copied file by its absolute path in the _data column.
            ContentValues image = new ContentValues();
            image.put("mime_type", "image/jpg");
            image.put("title", cutFileName);
            image.put("_data", dstFile.getPath());

            ContentResolver resolver = ctx.getContentResolver();
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

            // 登録した画像のUriを取得し直す
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            } else {

                // The row is looked up by exact _data path and the loop keeps the id of the last
                // matching row; with no match uri stays null and the method returns before
                // scanning.
                Cursor imageCursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data= \"" + dstFile.getPath() + "\"", null, null);

                imageCursor.moveToFirst();
                uri = null;

                try {
                    long imageId = 0;
                    for (int i = 0; i < imageCursor.getCount(); i++) {
                        imageId = imageCursor.getLong(imageCursor.getColumnIndexOrThrow("_id"));

                        uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + String.valueOf(imageId));
                        imageCursor.moveToNext();
                    }

                    imageCursor.close();
                } catch (Exception e) {
                    logMessage("InstaxUtil", "ファイルコピー中に例外発生", e, true);
                    return uri;
                }
            }

        } catch (Exception e) {
            logMessage("InstaxUtil", "ファイルコピー中に例外発生", e, true);

            return null;
        }

        if (null == uri) {
            return uri;
        }

        // メディアスキャンを実行
        try {
            // A failed scan is only logged; the Uri is still returned.
            InstaxUtil.scanMediaFiles(ctx, new String[]{dstFile.getPath()}, null);
        } catch (Exception e) {
            logMessage("InstaxUtil", "ファイルコピー中に例外発生", e, true);
        }
        return uri;

    }

    /**
     * サンドボックス内の画像をCameraフォルダ配下へ移動します
     *
     * @param context     コンテキスト
     * @param srcFilePath 移動元ファイルパス
     * @return 移動後のファイルパス、失敗時はnull
     */
    public static String moveFileToCamera(Context context, String srcFilePath) {
        // On Q and later the image is copied into a new MediaStore row and the source deleted;
        // below Q the source is renamed into the camera folder and a row inserted.
        logDebug("InstaxUtil", "サンドボックス内の画像をCamera撮影時のフォルダ配下へ移動");
        File dstFile;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Date date = new Date(System.currentTimeMillis());
                // Name built from the current time as IMG_ followed by date and time to the
                // second; the quotes make IMG literal, and two calls in the same second produce
                // the same name.
                String fileName = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(date) + ".jpg";
                ContentValues values = new ContentValues();
                values.put("mime_type", "image/jpg");
                values.put("relative_path", Environment.DIRECTORY_DCIM + "//" + context.getResources().getString(StringResources.cameraFolderName));
                values.put("_display_name", fileName);
                values.put("is_pending", 1);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external"), values);
                File srcFile = new File(srcFilePath);
                InputStream inputStream = new FileInputStream(srcFile);
                byte[] buffer = new byte[4096];
                try (InputStream source = inputStream; ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "w", null)) {
                    FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    resolver.delete(uri, null, null);
                    return null;
                }
                values.clear();
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);
                // After publishing, the row's _data column is read back so a file path, not a Uri,
                // is returned; the source is deleted only after the copy succeeded.
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                cursor.moveToFirst();
                String path = cursor.getString(0);
                cursor.close();
                srcFile.delete();
                return path;
            }
            // Without a DCIM directory the method gives up; only the camera folder under it is
            // created.
            if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
                return null;
            }
            File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()
                    + "/" + context.getResources().getString(StringResources.cameraFolderName));
            if (!cameraDir.exists()) {
                if (!cameraDir.mkdir()) {
                    logDebug("InstaxUtil", "Cameraフォルダの作成に失敗");
                    return null;
                }
                logDebug("InstaxUtil", "Cameraフォルダを作成");
            }
            Date date = new Date(System.currentTimeMillis());
            String fileName = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(date) + ".jpg";
            dstFile = new File(cameraDir, fileName);
            // A collision takes the next free numbered name, so a name ending _140309.jpg becomes
            // _140309(2).jpg.
            if (dstFile.exists()) {
                File renamedFile = new File(nextAvailableFileName(dstFile.getPath()));
                fileName = renamedFile.getPath().substring(renamedFile.getPath().lastIndexOf("/"));
                dstFile = renamedFile;
            }
            new File(srcFilePath).renameTo(dstFile);
            ContentValues values = new ContentValues();
            values.put("mime_type", "image/jpg");
            values.put("title", fileName);
            values.put("_data", dstFile.getPath());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            logMessage("InstaxUtil", "ファイル移動中に例外発生", e, true);
            return null;
        }
        return dstFile.getAbsolutePath();
    }

    /**
     * 対象ファイルに対して次に利用可能なファイル名を取得してくる
     *
     * @param fileName
     * @return 存在しないファイル名
     */
    private static String nextAvailableFileName(String fileName) {
        // The extension is always replaced by .jpg and numbering starts at 2: dir/a.jpg yields
        // dir/a(2).jpg, then a(3).jpg, until a name does not exist. A name without a dot leaves
        // the format null and String.format throws NullPointerException.
        String fileNameFormat = null;
        int extPos = fileName.lastIndexOf(".");
        if (extPos != -1) {
            fileNameFormat = fileName.substring(0, extPos) + "(%d).jpg";
        }
        for (int n = 2; n < Integer.MAX_VALUE; ++n) {
            String newFileName = String.format(fileNameFormat, n);
            if (!new File(newFileName).exists()) {
                return newFileName;
            }
        }
        return null;
    }

    /**
     * 画像を共有できる対象アプリのActivity情報を取得します
     *
     * @param context コンテキスト
     * @param target  共有先アプリ
     * @return パッケージ名・Activity名・ラベルのマップのリスト
     */
    public static ArrayList findShareActivities(Context context, ShareTarget target) {
        // Queries activities that accept ACTION_SEND with an image type; MATCH_DEFAULT_ONLY keeps
        // only those that accept the default category.
        ArrayList list = new ArrayList<>();
        if (target != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo info = resolveInfos.get(i);
                ActivityInfo activityInfo = info.activityInfo;
                // The package must match ignoring case; then either the loaded label or the
                // activity class name must match, both lowercased with the default locale.
                if (target.getPackageName().equalsIgnoreCase(activityInfo.packageName) && (target.getLabel().toLowerCase()
                        .equals(info.loadLabel(packageManager).toString().toLowerCase())
                        || target.getActivityName().toLowerCase().equals(activityInfo.name.toLowerCase()))) {
                    Map map = new HashMap<>();
                    // Map keys are the ShareInfoKey constants themselves, not their strings, so
                    // values must be read back with the enum.
                    map.put(ShareInfoKey.KEY_PACKAGE_NAME, activityInfo.packageName);
                    map.put(ShareInfoKey.KEY_ACTIVITY_NAME, activityInfo.name);
                    map.put(ShareInfoKey.KEY_LABEL, info.loadLabel(packageManager).toString());
                    list.add(map);
                }
            }
        }
        // A null target or no match gives an empty list, never null.
        return list;
    }

    /**
     * Viewと子Viewの描画リソースやリスナーを解放します
     *
     * @param view
     */
    public static final void recycleView(View view) {

        // Branch order follows inheritance: CompoundButton is tested before Button and TextView,
        // ImageButton before ImageView, and SeekBar before ProgressBar, so each view gets the most
        // specific clean-up. Only CompoundButton is also made invisible.
        if (view instanceof CompoundButton) {
            view.setVisibility(View.INVISIBLE);
            CompoundButton btn = (CompoundButton) view;
            Drawable drawable = btn.getBackground();

            if (drawable != null) {
                // Clearing the callback drops the drawable's reference back to the view.
                drawable.setCallback(null);
            }
            btn.setButtonDrawable(null);
            btn.setText(null);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        } else if (view instanceof ImageButton) {
            ImageButton button = (ImageButton) view;
            Drawable drawable = button.getBackground();

            if (drawable != null) {
                drawable.setCallback(null);
            }

            button.setBackgroundDrawable(null);
            Drawable drawable2 = button.getDrawable();

            if (drawable2 != null) {
                drawable2.setCallback(null);
            }

            button.setImageDrawable(null);
            button.setOnTouchListener(null);

        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getBackground();

            if (drawable != null) {
                drawable.setCallback(null);
            }
            image.setBackgroundDrawable(null);
            Drawable drawable2 = image.getDrawable();

            if (drawable2 != null) {
                drawable2.setCallback(null);
            }
            image.setImageDrawable(null);
            image.setOnTouchListener(null);

        } else if (view instanceof Button) {
            Button button = (Button) view;
            Drawable drawable = button.getBackground();

            if (drawable != null) {
                drawable.setCallback(null);
            }

            button.setBackgroundDrawable(null);
            button.setText(null);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        } else if (view instanceof TextView) {
            TextView txt = (TextView) view;
            Drawable d = txt.getBackground();

            if (d != null) {
                d.setCallback(null);
            }

            txt.setBackgroundDrawable(null);
            txt.setText(null);
            txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            txt.setOnClickListener(null);

        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            bar.setBackgroundDrawable(null);
            bar.setOnSeekBarChangeListener(null);

        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            bar.setProgressDrawable(null);
        }

        // Groups are walked recursively after their own branch, so one call on a root releases the
        // whole tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                recycleView(child);
            }
        }
    }

    /**
     * 現在の日時を指定フォーマットで取得する
     *
     * @param format 日時の指定フォーマット
     * @return 指定フォーマットに従う日時の文字列
     */
    public static String formatNow(String format) {
        // Uses the default locale; an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 一時保存ファイルを取得します。<br>
     *
     * @param context コンテキストクラス
     * @return 一時保存ファイル
     */
    private static File getTempFile(Context context) {
        // Fixed name in the external cache directory, so each call targets the same file and a
        // later write replaces an earlier one.
        File file = new File(context.getExternalCacheDir(), "tempFile.jpg");

        return file;
    }

    /**
     * Writes a Stream to a temporary file
     *
     * @param inputStream
     * @return File the temp file
     */
    private static File writeStreamToTempFile(Context context, InputStream inputStream) throws IOException {
        // Copies in 8 KB chunks; the output is closed here but the input stream is left to the
        // caller. A null stream returns null without creating the file.
        if (null != inputStream) {
            File exportFile = getTempFile(context);

            final OutputStream output = new FileOutputStream(exportFile);
            final byte[] buffer = new byte[8192];
            int size;
            try {
                while ((size = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                output.flush();
            } finally {
                try {
                    output.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return exportFile;

        } else {
            return null;
        }

    }

    /**
     * コンテンツUriの内容を一時ファイルに書き出し、そのパスを取得します
     *
     * @param context    コンテキストクラス
     * @param contentUri 対象ファイルのUri
     * @return ファイルパス
     */
    public static String resolveUriPath(Context context, Uri contentUri) {
        // ストリームを閉じるため変数宣言
        InputStream inputStream = null;
        // ファイルパスを取得
        String strFilePath = null;

        // A Uri with no authority, such as a bare path, gives null without reading anything.
        String authority = contentUri.getAuthority();
        if (null != authority) {

            try {
                inputStream = context.getContentResolver().openInputStream(contentUri);
                // The content lands in the single shared temp file, so the returned path's
                // contents are replaced by the next call. Open and copy failures leave the result
                // null.
                File exportFile = writeStreamToTempFile(context, inputStream);
                strFilePath = exportFile.getPath();

            } catch (FileNotFoundException fnfe) {
                // 例外が発生した場合はnullのまま
            } catch (IOException ioe) {
                // 例外が発生した場合はnullのまま
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return strFilePath;
    }

    /**
     * 入力ストリームの内容を文字列として読み込みます(改行は除去)
     *
     * @param stream 入力ストリーム
     * @return 読み込んだ文字列、ストリームがnullの場合は空文字
     */
    public static String readStreamToString(InputStream stream) throws IOException {
        // Line breaks are dropped, so lines a and b read as ab; the stream is closed in every
        // case, and a null stream gives an empty string.
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
            } finally {
                stream.close();
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * 指定サイズに合わせたsampleSizeで画像を読み込む <br>
     *
     * @param filePath    ファイルパス
     * @param reqWidth    短辺の要求サイズ
     * @param reqHeight   長辺の要求サイズ
     * @param isThreeSize trueの場合はsampleSizeを2倍にする
     * @return ビットマップ、生成失敗時はnull
     */
    public static Bitmap loadSampledBitmap(String filePath, int reqWidth, int reqHeight, boolean isThreeSize) {
        // Decodes bounds first, treating the shorter side as width. If either side is below its
        // request the file is decoded unsampled; otherwise the sample size is the largest divisor
        // keeping the chosen side at or above its request, lowered to a power of two and doubled
        // when isThreeSize is true. Requests must be positive, or the search loop never ends.
        Bitmap sampledBitmap = null;

        try {
            // サイズのみ取得
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            decodeFileSafe(filePath, options);

            int width = options.outWidth;
            int height = options.outHeight;
            if (height < width) {
                int tmpHeight = height;
                height = width;
                width = tmpHeight;
            }
            int sampleSize = 1;
            // 要求サイズより小さい場合はそのまま読み込む
            if (width < reqWidth || height < reqHeight) {
                // A failed bounds decode leaves both sizes at -1, which lands here and returns
                // whatever the plain decode gives.
                logDebug("createBitmap", "拡縮無で画像を読み込み");
                sampledBitmap = decodeFile(filePath);
                return sampledBitmap;
            } else {
                // 縮小率の小さい方の辺を基準にする
                if (!(((float) reqWidth / width) > ((float) reqHeight / height))) {
                    // Reached when the width ratio is not larger, so the long side, needing less
                    // reduction or tying, becomes the reference.
                    reqWidth = reqHeight;
                    width = height;
                }
                int reqList = width;
                // Example: 3000 by 4000 with requests 600 and 800 ties at 0.2, so the long side is
                // used; 4000 / 5 is 800 and 4000 / 6 falls below, giving 5, lowered to 4 and
                // doubled to 8 for a 375 by 500 result.
                while (true) {
                    sampleSize++;
                    reqList = width / sampleSize;
                    if (reqList < reqWidth) {
                        sampleSize = sampleSize - 1;
                        break;
                    }
                }
            }

            // 2のべき乗になるまで下げる
            while (!isPowerOfTwo(sampleSize)) {
                // Steps down, never up, to a power of two, so before any isThreeSize doubling the
                // decoded image is at least as large as requested.
                --sampleSize;
                if (sampleSize <= 0) {
                    sampleSize = 1;
                    break;
                }
            }
            if (isThreeSize) {
                sampleSize = sampleSize * 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            logDebug("createBitmap", "sampleSize : " + String.valueOf(sampleSize));
            sampledBitmap = decodeFileSafe(filePath, options);

        } catch (Exception e) {
            logMessage("InstaxUtil", "createBitmap Error Happen", e, true);

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught as well and gives null.
            logMessage("InstaxUtil", "createBitmap Error Happen", e, true);
        }

        return sampledBitmap;
    }

    /**
     * 画像の読み込みサイズと回転角を求めます
     *
     * @param filmType  フィルム種別
     * @param filePath  ファイルパス
     * @param rotation  回転角
     * @param reqHeight 要求高さ
     * @param reqWidth  要求幅
     * @return [幅, 高さ, 回転角]
     */
    public static int[] getDecodeSize(PreviewActivity.AspectRatio filmType, String filePath, int rotation, int reqHeight, int reqWidth) {
        // Result holds width, height and rotation, from a bounds-only decode. If the image exceeds
        // twice the request on both sides the result is twice the request; otherwise it is the
        // original size.
        int[] result = {0, 0, rotation};
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFileSafe(filePath, options);
        if (filmType == PreviewActivity.AspectRatio.FILM_3_4) {
            int outHeight = options.outHeight;
            int outWidth = options.outWidth;
            // A landscape image on 3:4 film swaps width and height and turns rotation 0 or 180
            // into 90 or 270; other rotations are kept. 4000 by 3000 with requests 640 high and
            // 480 wide gives 960, 1280 and 90.
            if (outHeight < outWidth) {
                // 横長画像は縦向きになるよう回転させる
                if (rotation == 0 || rotation == 180) {
                    result[2] = rotation + 90;
                }
                float doubleHeight = reqHeight * 2.0F;
                if (doubleHeight < outWidth) {
                    float doubleWidth = reqWidth * 2.0F;
                    if (doubleWidth < outHeight) {
                        result[0] = (int) doubleWidth;
                        result[1] = (int) doubleHeight;
                        return result;
                    }
                }
                result[0] = outHeight;
                result[1] = outWidth;
                return result;
            }
        }
        // Portrait images and other film types compare height with height and width with width,
        // without swapping.
        float doubleHeight = reqHeight * 2.0F;
        int outHeight = options.outHeight;
        if (doubleHeight < outHeight) {
            float doubleWidth = reqWidth * 2.0F;
            if (doubleWidth < options.outWidth) {
                result[0] = (int) doubleWidth;
                result[1] = (int) doubleHeight;
                return result;
            }
        }
        result[0] = options.outWidth;
        result[1] = outHeight;
        return result;
    }

    /**
     * JPEG画像のExifから回転角を取得します
     *
     * @param filePath ファイルパス
     * @return 回転角(0/90/180/270)
     */
    public static int getExifRotation(String filePath) {
        try {
            // The patterns are unanchored and the dot is a regex wildcard, so any path containing
            // jpg or jpeg after some character, in any case, is read; other paths return 0 without
            // opening the file.
            if (Pattern.compile(".jpg", Pattern.CASE_INSENSITIVE).matcher(filePath).find() || Pattern.compile(".jpeg", Pattern.CASE_INSENSITIVE).matcher(filePath).find()) {
                ExifInterface exif;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later a MediaStore stream is preferred; without a matching row the
                    // path is opened directly.
                    Uri uri = findMediaUriByPath(filePath);
                    if (uri == null) {
                        exif = new ExifInterface(filePath);
                    } else {
                        try (InputStream stream = InstaxShareAppication.getInstance().getApplicationContext().getContentResolver()
                                .openInputStream(uri)) {
                            exif = new ExifInterface(stream);
                        }
                    }
                } else {
                    exif = new ExifInterface(filePath);
                }
                // Standard Exif orientation codes 1, 3, 6 and 8 map to 0, 180, 90 and 270;
                // mirrored codes and a missing tag give 0.
                int orientation = exif.getAttributeInt("Orientation", 0);
                switch (orientation) {
                    case 1:
                        return 0;
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        } catch (IOException e) {
            // An unreadable file gives 0, logged at debug level.
            logDebug("InstaxUtil", "Exif情報の取得に失敗");
        }
        return 0;
    }

    /**
     * 2のべき乗数の値か判定<br>
     *
     * @param val
     * @return 2のべき乗ならtrue
     */
    public static boolean isPowerOfTwo(int val) {
        boolean ans = false;

        if (val > 0) {
            // val & (val − 1) clears the lowest set bit, so it is 0 only for a single bit: 8 & 7
            // is 0, 6 & 5 is 4. Zero and negatives are excluded first.
            if ((val & (val - 1)) == 0) {
                ans = true;
            }
        }

        return ans;

    }

    /**
     * 画像リサイズ
     * 画像の短辺・長辺をそれぞれ指定サイズに収まるよう縮尺し、指定角度で回転させる
     *
     * @param mOrderWidth  短辺の指定サイズ
     * @param mOrderHeight 長辺の指定サイズ
     * @param degrees      回転角
     * @param bitmap       元画像
     * @return リサイズ後の画像、失敗時はnull
     */
    public static Bitmap resizeBitmap(int mOrderWidth, int mOrderHeight, int degrees, Bitmap bitmap) {

        // One uniform scale fits the long side into mOrderHeight and the short side into
        // mOrderWidth: 4000 by 3000 with 480 and 640 gives min(640 / 4000, 480 / 3000) = 0.16, so
        // 640 by 480. Small images are scaled up the same way.
        try {
            float scale;
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            if (width > height) {
                scale = Math.min((float) mOrderHeight / (float) (width), (float) mOrderWidth / (float) (height));
            } else {
                scale = Math.min((float) mOrderWidth / (float) (width), (float) mOrderHeight / (float) (height));
            }

            // Scaleの設定
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            if (degrees != 0) {
                // Rotation is applied after scaling, so a 90-degree turn swaps the final width and
                // height.
                m.postRotate(degrees);
            }
            // Bitmap生成
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        } catch (final Exception e) {
            // A null input fails on getHeight, is caught here and returns null, as does an
            // OutOfMemoryError below.
            logMessage("InstaxUtil", "resizeBitmapToOrderSize Error Happen", e, true);
            bitmap = null;

        } catch (final OutOfMemoryError e) {
            logMessage("InstaxUtil", "resizeBitmapToOrderSize Error Happen", e, true);
            bitmap = null;
        }

        // The input bitmap is not recycled here, so the caller stays responsible for it.
        return bitmap;
    }

    /**
     * 指定倍率でビットマップを拡大縮小します
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // No error handling: OutOfMemoryError and a null bitmap reach the caller.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 摂氏と華氏を変換します
     *
     * @param temperature  温度
     * @param toFahrenheit true:摂氏→華氏、false:華氏→摂氏
     * @return 変換後の温度
     */
    public static double convertTemperature(double temperature, boolean toFahrenheit) {
        double ret;
        // Fahrenheit
        if (toFahrenheit) {
            // 20 °C gives 68 °F; the reverse multiplies by 5/9, so 68 °F gives 20 °C.
            ret = (1.8 * temperature) + 32;
            // Celsius
        } else {
            ret = (temperature - 32) * 0.5555555555555556;
        }
        return ret;
    }

    /**
     * 現在のバージョン名を取得
     *
     * @param ctx
     */
    public static void loadVersionName(Context ctx) {
        // バージョン情報取得
        final PackageManager packageManager = ctx.getPackageManager();
        try {
            // Stores the version name for isLongBuild; if the package cannot be found "1.0" is
            // stored, which keeps debug logging off.
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            appVersion = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            logException("InstaxUtil", e);
            appVersion = "1.0";
        }
    }

    public static boolean isLongBuild() {
        // Case-sensitive check for an upper-case L anywhere in the version name; the initial
        // "1.0.0" fails it.
        return appVersion.contains("L");
    }

    /**
     * ログ出力が有効かを判定
     */
    public static boolean isDebugBuild() {
        // Both the version check and the debug flag must hold; either alone gives false.
        if (!isLongBuild()) {
            return false;
        } else if (debugEnabled) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * 共有用ファイルのUriを取得
     *
     * @return 共有用ファイルのUri
     */
    public static Uri getShareUri() {
        // Returns the Uri from the latest createShareUri call, or null before any call.
        if (null != shareUri) {
            return shareUri;
        } else {
            return null;
        }

    }

    /**
     * File path set by the same createShareUri call as getShareUri's Uri.
     */
    public static String getFilePath() {
        return filePath;
    }

    /**
     * 共有先アプリ情報のキー
     */
    public enum ShareInfoKey {
        // パッケージ名
        KEY_PACKAGE_NAME("packageName"),
        // アクティビティ名
        KEY_ACTIVITY_NAME("activityName"),
        // ラベル
        KEY_LABEL("label");

        /**
         * The key string is held privately; findShareActivities uses the enum constants themselves
         * as map keys.
         */
        private String key = null;

        ShareInfoKey(String key) {
            this.key = key;
        }
    }

    /**
     * プリンター情報のキー
     */
    public enum PrinterInfoKey {
        // FWバージョン
        KEY_CURRENT_FW_VERSION("currentFwVersion"),
        // 現在選択プリンター
        KEY_CURRENT_TARGET_NAME("currentTargetName"),
        // 自動電源OFF時間
        KEY_CURRENT_AUTOPOWEROFF_TIME("autoPowerOffTIme");

        private String key = null;

        private PrinterInfoKey(String key) {
            this.key = key;
        }

        /**
         * Returns the stored key string, for example currentFwVersion.
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * デバッグフラグセット
     *
     * @param Bool デバッグフラグ
     */
    public static void setDebugEnabled(boolean Bool) {
        // Only changes the flag; isDebugBuild also requires the version check.
        debugEnabled = Bool;
    }

    /**
     * ログ関連の初期化を行います
     */
    public static synchronized void initLogging(Context context) {
        // Deletes the old log files first when storage is mounted, so each call starts fresh logs;
        // the flag is switched on when the stored value is 1 and never switched off here. The scan
        // is passed a null handler, so no message is posted.
        deleteLogFiles();
        String key = context.getResources().getString(StringResources.debugModeKey);
        if (context.getSharedPreferences(context.getResources().getString(StringResources.preferenceName), Context.MODE_PRIVATE).getInt(key, 0) == 1) {
            setDebugEnabled(true);
        }
        scanMediaFiles(context, new String[]{getAppLogPath(), getSdkLogPath()}, null);
    }

    /**
     * グループプレフィックス取得
     *
     * @param type PhotoGroupで定義
     * @return プレフィックス
     */
    public static String getGroupPrefix(PhotoGroup type) {
        // Login groups map to two-letter prefixes; GROUP_HASH_TAG gets the same prefix as the
        // group checked just before it, so their file names can collide. Any other group,
        // including every logout group, returns null.
        if (type == PhotoGroup.GROUP_FACEBOOK) {
            return "fb_";
        }
        if (type == PhotoGroup.GROUP_INSTAGRAM) {
            return "ig_";
        }
        if (type == PhotoGroup.GROUP_WEIBO) {
            return "wb_";
        }
        if (type == PhotoGroup.GROUP_DROPBOX) {
            return "db_";
        }
        if (type == PhotoGroup.GROUP_GOOGLEPHOTO) {
            return "gp_";
        }
        if (type == PhotoGroup.GROUP_FLICKR) {
            return "fk_";
        }
        if (type == PhotoGroup.GROUP_HASH_TAG) {
            return "ig_";
        }
        return null;
    }

    /**
     * グループプレフィックス付きファイル名を生成
     *
     * @param type          PhotoGroupで定義
     * @param fileName      ファイル名(URL)
     * @param instructional 識別子
     * @return ファイル名
     */
    public static String buildFileName(PhotoGroup type, String instructional, String fileName) {

        String fName = null;
        // Captures the text after the last slash, stopping at the first ?, # or ;. For
        // a/b/pic.jpg?x=1 it takes pic.jpg; text without a slash does not match and gives null.
        Pattern p = Pattern.compile(".+/(.+?)([?#;].*)?$");
        Matcher m = p.matcher(fileName);

        if (m.find()) {
            fName = m.group(1);
        }

        if (fName == null) {
            return null;
        }

        String prefix = getGroupPrefix(type);
        if (prefix == null) {
            return null;
        }

        // instructional goes between the prefix and the name when it is not null.
        if (instructional == null) {
            fName = prefix + fName;
        } else {
            fName = prefix + instructional + fName;
        }

        // The first pass turns reserved file-name characters, brackets and pipes into underscores;
        // the second turns anything else outside digits, letters, underscore and dot into
        // underscores. Prefix fk_, instructional id-7 and name x (1).jpg give fk_id_7x__1_.jpg.
        return fName.replaceAll("[(<|>|:|\\*|?|\"|/|\\\\|\\|)]", "_").replaceAll("[^(\\d|a-z|A-Z|_|\\.)]", "_");
    }

    /**
     * 文字列配列を区切り文字で連結します
     */
    public static String join(String[] values, String separator) {
        // The separator goes between entries only: a, b and c with a comma give a,b,c. Null
        // entries appear as the text null, an empty array gives an empty string and a null array
        // throws.
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String value : values) {
            builder.append(value);
            count++;
            if (count != values.length) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * 正規表現に最初に一致した部分を返します
     */
    public static String findPattern(String regex, String text) {
        // Returns the whole first match, group 0; an invalid regex is caught, logged and gives
        // null, as does no match.
        try {
            Matcher matcher = Pattern.compile(regex).matcher(text);
            if (matcher.find()) {
                return matcher.group(0);
            }
        } catch (Exception e) {
            logMessage("InstaxUtil", "パターンマッチ中に例外発生", e, true);
        }
        return null;
    }

    /**
     * Synchronised on the class together with setLockedView, so reads and writes of the lock
     * holder do not interleave.
     */
    public static synchronized View getLockedView() {
        return lockedView;
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment; passing null releases
     * the lock and logs it.
     */
    public static synchronized void setLockedView(View lockedView) {
        if (lockedView == null)
            logDebug("InstaxUtil", "ロックしたボタンを解除する");
        InstaxUtil.lockedView = lockedView;
    }


    /**
     * Down claims the lock only when no view holds it and always returns true. Up or cancel from
     * the holding view releases it and returns false; any other view or action returns true.
     */
    public static boolean onExclusiveTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (InstaxUtil.getLockedView() == null) {
                    InstaxUtil.setLockedView(v);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (InstaxUtil.getLockedView() == v) {
                    InstaxUtil.setLockedView(null);
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * @param v            操作されたview
     * @param event
     * @param toClearState true:ロック解除時に呼ばれた false:ボタン押された時に呼ばれた
     */
    public static boolean onExclusiveTouchWithFlag(View v, MotionEvent event, boolean toClearState) {

        // With toClearState the event is not read, so it may be null; the lock is released only if
        // this view holds it, and otherwise true is returned.
        if (toClearState) {
            if (InstaxUtil.getLockedView() == v) {
                logDebug("InstaxUtil", "排他ロックを解除");
                InstaxUtil.setLockedView(null);
                return false;
            }
        } else {
            int action = event.getAction();
            switch (action) {
                // Down locks for this view and returns true only when the lock is free; a second
                // view pressed meanwhile gets false.
                case MotionEvent.ACTION_DOWN:
                    if (InstaxUtil.getLockedView() == null) {
                        logDebug("InstaxUtil", "ボタンを排他ロック");
                        InstaxUtil.setLockedView(v);
                        return true;
                    } else {
                        logDebug("InstaxUtil", "他のメニューが選択済みです");
                        return false;
                    }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A non-holder's up or cancel has no break and falls through to default,
                    // returning true.
                    if (InstaxUtil.getLockedView() == v) {
                        logDebug("InstaxUtil", "排他ロックを解除");
                        InstaxUtil.setLockedView(null);
                        return false;
                    }
                default:
                    return true;
            }
        }

        return true;
    }


    /**
     * 文字列から日時に変更
     *
     * @param strDate    文字列型日時
     * @param dateFormat 日時フォーマット
     * @return Date型日時
     */
    public static Date parseDate(String strDate, String dateFormat, Locale locale) {

        // Null or empty text gives null. An empty format becomes yyyy/MM/dd hh:mm:ss, where hh is
        // the 12-hour field. Leniency lets out-of-range fields roll over, so month 13 becomes
        // January of the next year; parse errors are logged and give null.
        if (null == strDate || 0 == strDate.length()) {
            return null;
        } else {
            Date parseDate = null;
            try {
                if (null == dateFormat || "".equals(dateFormat)) {
                    dateFormat = "yyyy/MM/dd hh:mm:ss";
                }

                SimpleDateFormat sdFormat = new SimpleDateFormat(dateFormat, locale);
                sdFormat.setLenient(true);
                parseDate = sdFormat.parse(strDate);

            } catch (ParseException parseError) {
                InstaxUtil.logMessage("InstaxUtil", String.format("toDate メソッドで例外発生[targetStrDate : %s]", strDate), parseError, true);
            }
            return parseDate;
        }
    }

    public static long getAlbumId(Context context, String strAlbumId, String strAlbumName, int groupType) {

        // Returns whatever PrintHistoryDb.insertRecord gives for the three values.
        return PrintHistoryDb.getInstance(context).insertRecord(strAlbumId, strAlbumName, groupType);
    }

    /**
     * dbインサートメソッド
     *
     * @param context
     * @param valueId
     * @param imgId
     * @return 登録結果
     */
    public static long getDbLong(Context context, String valueId, String imgId) {

        // Returns the ThumbnailDb.insertRecord result for the two ids.
        return ThumbnailDb.getInstance(context).insertRecord(valueId, imgId);
    }

    /**
     * 履歴の件数を取得します
     */
    public static int getHistoryCount(Context context, String albumId, String imageId) {
        // Column 1 of the first matching row is read as the count; no rows give 0.
        Cursor cursor = PrintHistoryDb.getInstance(context).queryRecords(new String[]{albumId, imageId});
        cursor.moveToFirst();
        int count = cursor.getCount() > 0 ? cursor.getInt(1) : 0;
        cursor.close();
        return count;
    }

    /**
     * 指定条件のサムネイル情報を削除します
     */
    public static void deleteThumbnails(Context context, String condition) {
        // The delete runs even when logging is off, because the argument is built before logDebug
        // is called.
        logDebug("InstaxUtil", "削除対象件数 : " + String.valueOf(ThumbnailDb.getInstance(context).deleteByPath(condition)));
    }

    /**
     * ファイルからビットマップを読み込みます
     *
     * @param filePath ファイルパス
     * @return ビットマップ 失敗時はnullを返却
     */
    public static Bitmap decodeFile(String filePath) {
        // No options, so the full image is decoded, through the MediaStore route on Q and later.
        return decodeFileSafe(filePath, null);
    }

    /**
     * Only this prefix's length is used, to cut the relative path out of a full path.
     */
    private static String APPEND_PATH = "/storage/emulated/0/";

    public static Uri findMediaUriByPath(String filePath) {
        InstaxShareAppication appCtxt = InstaxShareAppication.getInstance();
        Cursor cursor = null;
        Uri uri = null;
        String[] media = null;

        try {
            // Splits a path into display name and relative path with a trailing slash:
            // /storage/emulated/0/DCIM/Camera/a.jpg gives a.jpg and DCIM/Camera/. A path shorter
            // than the prefix throws here, which returns null.
            media = new String[]{
                    filePath.substring(filePath.lastIndexOf("/") + 1),
                    filePath.substring(APPEND_PATH.length(), filePath.lastIndexOf("/") + 1)
            };
            // A file directly under the prefix gets / as its relative path.
            if (media[1].length() == 0) media[1] = "/";
        } catch (Exception ex) {
            Log.e("Error", "" + ex.toString());
            return null;
        }

        try {
            Context context = appCtxt.getApplicationContext();
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = {
                    MediaStore.Images.Media._ID
            };
            // LIKE without wildcards compares the values, but an underscore or percent sign inside
            // a name still acts as one. RELATIVE_PATH exists from Q, and both callers in this
            // class call this method only on Q and later.
            String selection = MediaStore.Images.Media.DISPLAY_NAME + " like ? AND "
                    + MediaStore.Images.Media.RELATIVE_PATH + " like ?";
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    media, null
            );

            // The first matching row's id becomes the content Uri; no row leaves the result null.
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                long id = cursor.getLong(idColumn);
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        } catch (Exception ex) {
            Log.e("Error", "" + ex.toString());
            uri = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uri;
    }

    public static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            // With inJustDecodeBounds set, only the size fields of options are filled and the
            // result is null. An IOException is logged and gives null.
            InputStream input = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
        } catch (IOException ex) {
            Log.e("Error", "" + ex.toString());
        }

        return bitmap;
    }

    public static Bitmap decodeFileSafe(String filePath, BitmapFactory.Options options) {
        Bitmap ret = null;
        InstaxShareAppication appCtxt = InstaxShareAppication.getInstance();

        try {
            // Q以降はMediaStoreのUri経由で読み込む
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The raw path is decoded only when no MediaStore row matches. Exceptions are
                // logged and give null; errors such as OutOfMemoryError are not caught here.
                Uri uri = findMediaUriByPath(filePath);
                if (uri == null) {
                    ret = BitmapFactory.decodeFile(filePath, options);
                } else {
                    ret = decodeUri(appCtxt.getApplicationContext(), uri, options);
                }
            } else {
                ret = BitmapFactory.decodeFile(filePath, options);
            }
        } catch (Exception ex) {
            Log.e("Error", "" + ex.toString());
        }

        return ret;
    }


    /**
     * Bitmapのリサイクル
     *
     * @param bitmap リサイクル対象ビットマップ
     */
    public static void recycleBitmap(Bitmap bitmap) {
        // Guards against recycling twice; a recycled bitmap can no longer be drawn.
        if ((bitmap != null) && (bitmap.isRecycled() == false)) {
            bitmap.recycle();
        }
    }

    /**
     * ImageViewのリサイクル
     *
     * @param recycleTarget
     */
    public static void recycleImageView(ImageView recycleTarget) {
        // Hides the view, detaches both drawables and clears them; the bitmaps themselves are not
        // recycled.
        if (recycleTarget != null) {
            Drawable imgDrawable = recycleTarget.getDrawable();

            // 不可視にする
            recycleTarget.setVisibility(View.GONE);

            // ImageViewのbackground(Drawable)のリサイクル
            Drawable bgDrawable = recycleTarget.getBackground();
            if (bgDrawable != null) {
                bgDrawable.setCallback(null);
                recycleTarget.setBackgroundDrawable(null);
            } // if

            // ImageViewのDrawableのリサイクル
            if (imgDrawable != null) {
                imgDrawable.setCallback(null);
                recycleTarget.setImageDrawable(null);
                recycleTarget.setImageBitmap(null);
            } // if
        } // if

    }

    public static final void releaseView(ScalableView sView) {
        // The drawable must be a BitmapDrawable or the cast throws. Its bitmap is recycled before
        // the view lets go of it, so it must not be shown by any other view.
        Drawable drawable = sView.getDrawable();
        if (drawable != null) {
            recycleBitmap(((BitmapDrawable) drawable).getBitmap());
            drawable.setCallback(null);
            sView.setImageDrawable(null);
        }
    }

    public static void dismissDialog(Dialog dialog) {
        // Does nothing for a null dialog or one that is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * メディアスキャンを実行し、完了時にハンドラへ通知します
     */
    public static void scanMediaFiles(Context context, String[] paths, Handler handler) {
        // A null MIME list lets the scanner infer types from extensions; the listener runs once
        // per path, so scanning two paths posts message 1115 twice.
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.what = 1115;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 下向き三角形のパスを生成します
     */
    public static Path createTrianglePath(float size) {
        // Vertices at 0.3,0.1 then 0.7,0.1 then 0.5,0.4 times size, back to the start; size 100
        // gives 30,10 to 70,10 down to 50,40. The apex is lower because y grows downward on a
        // canvas.
        Path path = new Path();
        float left = 0.3F * size;
        float top = 0.1F * size;
        path.moveTo(left, top);
        path.lineTo(0.7F * size, top);
        path.lineTo(0.5F * size, size * 0.4F);
        path.lineTo(left, top);
        return path;
    }

    public static void startProgressAnimation(View view) {
        // The progressAnimation drawable must be an animation list, since the background is cast
        // to AnimationDrawable and started at once.
        view.setBackgroundResource(DrawableResources.progressAnimation);
        ((AnimationDrawable) view.getBackground()).start();
    }

    public static void stopProgressAnimation(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            try {
                // A background that is not an AnimationDrawable throws ClassCastException, a
                // RuntimeException, which is logged here.
                if (((AnimationDrawable) background).isRunning()) {
                    ((AnimationDrawable) background).stop();
                }
            } catch (RuntimeException e) {
                logMessage("InstaxUtil", "stopProgressAnimation", e, true);
            }
        }
    }

    public static Component.LocationWeatherTask.LocationInfo getCurrentPrinter() {
        return currentPrinter;
    }

    /**
     * Stores the value and posts message 1001 when a UI handler is registered.
     */
    public static void setCurrentPrinter(Component.LocationWeatherTask.LocationInfo printer) {
        currentPrinter = printer;
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 1001;
            uiHandler.sendMessage(message);
        }
    }

    public static Component.LocationWeatherTask.WeatherInfo getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Stores the value and posts message 1002 when a UI handler is registered.
     */
    public static void setCurrentDevice(Component.LocationWeatherTask.WeatherInfo device) {
        currentDevice = device;
        if (uiHandler != null) {
            Message message = Message.obtain();
            message.what = 1002;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Replaces any earlier handler; null stops the messages the state setters post.
     */
    public static void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The parameter shadows the field, hence the class-qualified assignment.
     */
    public static void setEnabled(boolean enabled) {
        InstaxUtil.enabled = enabled;
    }

    /**
     * 国コードからSNTPサーバー名を生成します
     */
    public static String getNtpServer(Context context) {
        // A server set in the app's settings (ntp_server_key, "host" or "host:port") comes first.
        String setServer = context.getSharedPreferences(context.getString(StringResources.file_key), 0)
                .getString(context.getString(StringResources.ntp_server_key), null);
        // A server saved in preferences is returned as given. Otherwise the current printer
        // value's country code, or the device locale's country, is lowercased and placed between
        // 0. and the public NTP pool domain, so JP yields a host starting 0.jp. A language-only
        // locale has an empty country, leaving two dots in a row.
        if (!isEmpty(setServer)) {
            return setServer;
        }
        Component.LocationWeatherTask.LocationInfo location = getCurrentPrinter();
        String countryCode;
        if (location != null) {
            countryCode = location.getCountryCode();
        } else {
            countryCode = "";
        }
        if (countryCode == null || countryCode.isEmpty()) {
            countryCode = context.getResources().getConfiguration().locale.getCountry();
            logDebug("InstaxUtil", String.format("端末のLocaleを使用 : %s",
                    "0." + countryCode.toLowerCase(context.getResources().getConfiguration().locale)));
        }
        logDebug("InstaxUtil", String.format("SNTPサーバー : %s",
                "0." + countryCode.toLowerCase(context.getResources().getConfiguration().locale) + ".pool.ntp.org"));
        return "0." + countryCode.toLowerCase(context.getResources().getConfiguration().locale) + ".pool.ntp.org";
    }

    /**
     * プリンターとの通信にWi-Fiネットワークのソケットファクトリを使うか(Network#getSocketFactoryはAPI21以上)
     */
    public static boolean useWifiSocketFactory() {
        // True from API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLessThan(int value, int limit) {
        return value < limit;
    }

    /**
     * 画面ID
     */
    public enum ScreenId {
        TOP(0),
        CAMERA(1),
        RTT(2),
        GALLERY(3),
        FACEBOOK(4),
        INSTAGRAM(5),
        REPRINT(6),
        SETTING(7),
        PREVIEW(9),
        WEIBO(11),
        LOGOUT_FACEBOOK(12),
        LOGOUT_INSTAGRAM(13),
        LOGOUT_WEIBO(14),
        SETTING_APP(16),
        SETTING_PRINTER_PWD(17),
        SETTING_FAQ(20),
        SETTING_PRINTER_MODEL(21),
        SETTING_PRINTER(22),
        SETTING_REPRINT(23),
        SETTING_FW(24),
        SETTING_OTHER(25),
        HASH_TAG_PRINT(26),
        SHARE(27),
        MY_TEMPLATE(28),
        MY_TEMPLATE_LIST(29),
        DROPBOX(30),
        GOOGLEPHOTOS(31),
        FLICKR(32),
        SETTING_PRIVACY_POLICY(33);

        /**
         * Public and mutable; getId and getValue both return it. Ids skip 8, 10, 15, 18 and 19 and
         * must stay unique for isSnsScreen's comparisons.
         */
        public int value;

        ScreenId(int id) {
            this.value = id;
        }

        public int getId() {
            return value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * プリンター機種
     */
    public enum PrinterModel {
        /**
         * Scale 1.0 for the first model and 1.25 for the second, matching the 480 by 640 and 600
         * by 800 paper rectangles.
         */
        PRINTER_MODEL_SP1("SP-1", "PrintModel_SP1", 1.0F, DrawableResources.printerIconSp1, DrawableResources.printerImageSp1, FilterType.FILTER_TYPE_OFF, AspectRatio.ASPECT_43),
        PRINTER_MODEL_SP2("SP-2", "PrintModel_SP2", 1.25F, DrawableResources.printerIconSp2, DrawableResources.printerImageSp2, FilterType.FILTER_TYPE_OFF, AspectRatio.ASPECT_43),
        /**
         * Reuses the second model's icon resource, with its own image and a square aspect ratio.
         */
        PRINTER_MODEL_SP3("SP-3", "PrintModel_SP3", 1.0F, DrawableResources.printerIconSp2, DrawableResources.printerImageSp3, FilterType.FILTER_TYPE_OFF, AspectRatio.ASPECT_11);

        private String modelName;
        private String key;
        private float scale;
        private int iconResId;
        private int imageResId;
        private FilterType filterType;
        private AspectRatio aspectRatio;

        PrinterModel(String modelName, String key, float scale, int iconResId, int imageResId, FilterType filterType, AspectRatio aspectRatio) {
            this.modelName = modelName;
            this.key = key;
            this.scale = scale;
            this.iconResId = iconResId;
            this.imageResId = imageResId;
            this.filterType = filterType;
            this.aspectRatio = aspectRatio;
        }

        /**
         * Static form of getModelName; needsForceUpdate compares names through it.
         */
        static String getNameOf(PrinterModel model) {
            return model.modelName;
        }

        public float getScale() {
            return scale;
        }

        public AspectRatio getAspectRatio() {
            return aspectRatio;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        public int getImageResId() {
            return imageResId;
        }

        public String getKey() {
            return key;
        }

        public String getModelName() {
            return modelName;
        }
    }

    /**
     * アスペクト比
     */
    public enum AspectRatio {
        /**
         * Separate from PreviewActivity.AspectRatio, which getDecodeSize takes.
         */
        ASPECT_43,
        ASPECT_11
    }

    /**
     * フィルター種別
     */
    public enum FilterType {
        /**
         * Separate from app.model.FilterType, which isSp2FilterMode checks; all three printer
         * models here use FILTER_TYPE_OFF.
         */
        FILTER_TYPE_INTELLIGENCE("Intelligence"),
        FILTER_TYPE_CHEKI("CHEKI"),
        FILTER_TYPE_OFF("OFF");

        private String name;

        FilterType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
