/*
 * Saves, loads and deletes user print templates, each stored as a JSON file plus a JPEG thumbnail
 * and a background image under the app's files folder, reads the bundled default templates from
 * assets, and serves an RGB color table loaded from an asset JSON. Saving goes through
 * saveUserTemplate, which picks the template ID, builds the JSON with buildTemplateJson, copies
 * the background, writes the thumbnail through saveBitmap and writes the JSON last. Loading lists
 * a folder, reads each file into a string through readAssetJson or readSandboxJson and
 * readStreamAsString, and turns that string into a PrintTemplate with parseTemplate.
 * buildTemplateJson and parseTemplate must pair every JSON key with the same field, so a saved
 * template reads back unchanged. Static state links the calls: maxTemplateId is raised only while
 * createUserTemplatesMap runs and gives saveUserTemplate its next free ID, and colorTable must be
 * filled by loadColorTable before any color getter or getColorCount is used.
 */
package app.editor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.model.GeometryOverlayView;
import app.model.TextFrameView;

import com.elsadex.instaxshare.PrintTemplate;
import com.elsadex.instaxshare.PrintTemplate.Decoration;
import com.elsadex.instaxshare.PrintTemplate.Grid;
import com.elsadex.instaxshare.PrintTemplate.Layout;
import com.elsadex.instaxshare.PrintTemplate.Offset;
import com.elsadex.instaxshare.PrintTemplate.PointSet;
import com.elsadex.instaxshare.PrintTemplate.Settings;
import com.elsadex.instaxshare.PrintTemplate.Spacing;
import com.elsadex.instaxshare.PrintTemplate.TextStyle;
import com.elsadex.instaxshare.ScalableView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public abstract class NameCardTemplateUtil {


    private static String TAG = "NameCardTemplateUtil";
    /**
     * Color rows indexed by color ID, each holding red, green and blue in that order; it stays
     * null until loadColorTable runs, so every color getter throws a NullPointerException if
     * called earlier.
     */
    private static int[][] colorTable;
    /**
     * Highest template ID seen among the loaded user templates, and a new template gets this value
     * plus one. It starts at 0, so with no saved templates the first new one gets ID 1.
     */
    private static int maxTemplateId = 0;

    /**
     * The default entry is relative because AssetManager resolves paths inside the assets root.
     * The user entries start with a slash because they are appended directly to the string form of
     * getFilesDir(), e.g. files folder + "/mytemplate/user".
     */
    enum TemplatePath {
        DEFAULT_TEMPLATE("mytemplate/default"),          // assets内のテンプレート格納場所
        USER_TEMPLATE_JSON("/mytemplate/user"),   // 各アプリのフォルダ内のJSONデータ格納場所
        USER_TEMPLATE_THUMBNAIL("/mytemplate/user/thumbnail"),          // 各アプリのフォルダ内のサムネイル格納場所
        USER_TEMPLATE_IMAGE("/mytemplate/user/image"); // 各アプリのフォルダ内の背景画像格納場所

        private final String path;

        private TemplatePath(final String path) {
            this.path = path;
        }

        static String resolvePath(TemplatePath templatePathType) {
            return templatePathType.getPath2();
        }

        private String getPath2() {
            return this.path;
        }

    }

    /**
     * JSONObject生成
     *
     * @param isNewFile   新規ファイルか
     * @param version     シーケンス番号
     * @param title       作成日付
     * @param filePathTh  サムネイルファイルパス
     * @param filePathImg 背景画像ファイルパス
     * @param textFrames  テキストフレーム一覧
     * @param overlays    ジオメトリ一覧
     * @param imageView   元絵画像
     * @param editState   EditStateオブジェクト
     * @return JSONObject JSONデータ
     */

    private static JSONObject buildTemplateJson(boolean isNewFile, int version, String title, String filePathTh, String filePathImg, List textFrames, List overlays, ScalableView imageView, EditState editState) {

        // The result carries the ID, both dates, Type, both image paths, a TextInfo array with one
        // object per text frame, a GeometryInfo array with one object per overlay, and an
        // EditedInfo array holding a single object with the image edit state. parseTemplate reads
        // these same keys back.
        InstaxUtil.logDebug(TAG, "convertJson");

        // JsonObject生成
        JSONObject json = new JSONObject();

        try {
            // The ID is the template number, and saveUserTemplate also uses it to name the JSON,
            // thumbnail and image files of a new template.
            json.put("ID", version);

            // ファイルの作成日付
            String date = InstaxUtil.formatNow("yyyyMMdd HH:mm:ss");
            // A new template stamps the current time as CreateDate. An overwrite keeps the
            // creation date passed in as title, which parseTemplate loaded from CreateDate, so
            // only UpdateDate changes on a resave.
            if (isNewFile) {
                // 新規JSONファイルの書き込み
                json.put("CreateDate", date);
            } else {
                // JSONファイルの上書き
                json.put("CreateDate", title); // 作成日付：読み込んだJSONのCreateDateのままにする
            }
            //現在日時
            json.put("UpdateDate", date);

            //テンプレートの種類
            json.put("Type", PrintTemplate.TemplateType.USER_TEMPLATE.getValue());

            //ユーザーの時のみ
            json.put("ThumbnailPath", filePathTh);
            // Both paths are the full file paths chosen in saveUserTemplate. Type, set just above,
            // is always the user template value, and that is what later makes parseTemplate read
            // EditedInfo back.
            json.put("ImagePath", filePathImg);

            // テキストインフォ
            JSONArray arItem = new JSONArray();

            // テキストアイテム
            for (Object o : textFrames) {
                // The list is raw, so each element is cast here. A non-TextFrameView element
                // throws ClassCastException, which the JSONException catch does not handle, so it
                // reaches the caller.
                TextFrameView tfv = (TextFrameView) o;
                // Each frame's Settings is split into five nested objects: Text, TextBorder,
                // Frame, Layout and GeometryRef. The getter feeding each key must match the setter
                // parseTemplate uses for that key. For example, Text.ColorID comes from
                // getFontWeight here and goes back through setFontWeight there.
                PrintTemplate.Settings item = tfv.getEditText();

                JSONObject itemJs = new JSONObject();
                JSONObject textJs = new JSONObject();
                JSONObject borderJson = new JSONObject();
                JSONObject frameJs = new JSONObject();
                JSONObject layoutJs = new JSONObject();
                JSONObject geoRefJs = new JSONObject();

                // テキスト要素
                // カラーID
                textJs.put("ColorID", item.getTextStyle().getFontWeight());
                // αレベル
                textJs.put("Alpha", item.getTextStyle().getFontSize());
                // サイズ
                textJs.put("Size", item.getTextStyle().getLetterSpacing());
                // スタイル
                textJs.put("Style", item.getTextStyle().getColor());
                // クリップ％
                textJs.put("ClipRate", item.getTextStyle().getLineHeight());
                // テキスト文字列
                textJs.put("Value", item.getTextStyle().getFontFamily());

                itemJs.put("Text", textJs);

                // TEXT_BORDER
                // カラーID
                borderJson.put("ColorID", item.getSizing().getHorizontalSpacing());
                // αレベル
                borderJson.put("Alpha", item.getSizing().getVerticalSpacing());
                // サイズ
                borderJson.put("Size", item.getSizing().getLeading());

                itemJs.put("TextBorder", borderJson);

                // フレーム位置
                // nLef
                frameJs.put("Left", item.getLayout().getWidth());
                // nTop
                frameJs.put("Top", item.getLayout().getHeight());
                // width
                frameJs.put("Width", item.getLayout().getDepth());
                // height
                frameJs.put("Height", item.getLayout().getAspect());
                // 回転
                frameJs.put("Rotate", item.getLayout().getColumnCount());
                // 行数
                frameJs.put("LineNum", item.getLayout().getRowCount());


                // テキストJSONに追加
                itemJs.put("Frame", frameJs);

                // レイアウト (縦、横、方向)
                // 縦
                layoutJs.put("Vertical", item.getOffset().getLeft());
                // 横
                layoutJs.put("Horizontal", item.getOffset().getTop());
                // 方向
                layoutJs.put("Direction", item.getOffset().getRight());

                itemJs.put("Layout", layoutJs);

                // ジオメトリ参照
                // 背景カラー(ジオメトリID)
                geoRefJs.put("BGColorGeoID", item.getGrid().getRows());
                // 連動背景カラー(ジオメトリID)
                geoRefJs.put("InterlockBGColorGeoID", item.getGrid().getColumns());

                // Geometry IDs this text frame is tied to for background size, copied one by one
                // from the grid's cell list; parseTemplate reads each one back with getInt.
                JSONArray numberArray = new JSONArray();

                // 連動背景サイズ(ジオメトリID)
                List geoList = item.getGrid().getCells();
                for (Object aGeoList : geoList) {
                    numberArray.put(aGeoList);
                }
                geoRefJs.put("InterlockBGSizeGeoID", numberArray);

                itemJs.put("GeometryRef", geoRefJs);

                // テキストアイテムを配列に追加
                arItem.put(itemJs);

            }

            // テキストアイテムをインフォ配列に追加
            json.put("TextInfo", arItem);

            // ジオメトリインフォ
            JSONArray arManga = new JSONArray();

            // ジオメトリアイテム
            // アイテムの数だけループ
            for (Object o : overlays) {
                // Same raw-list cast, here for overlays. Each Decoration becomes one GeometryInfo
                // object whose keys pair with the setters in parseTemplate, e.g. ID from
                // getPadding and back through setPadding.
                GeometryOverlayView mov = (GeometryOverlayView) o;
                PrintTemplate.Decoration gir = mov.getEditGeometry();

                JSONObject mangaJs = new JSONObject();

                // ジオメトリ要素ID
                mangaJs.put("ID", gir.getPadding());
                // カラーID
                mangaJs.put("ColorID", gir.getLineSpacing());
                // αレベル
                mangaJs.put("Alpha", gir.getGravity());
                // サイズ
                mangaJs.put("Size", gir.getStrokeWidth());
                // タイプ
                mangaJs.put("Type", gir.getStrokeColor());
                // 塗りつぶし
                mangaJs.put("Fill", gir.getFillColor());
                // left
                mangaJs.put("Left", gir.getOpacity());
                // top
                mangaJs.put("Top", gir.getRotation());
                // width
                mangaJs.put("Width", gir.getScale());
                // height
                mangaJs.put("Height", gir.getRadius());

                // Path holds the overlay's point list as a flat array of numbers, and
                // parseTemplate reads each entry back as a double.
                JSONArray numberArray = new JSONArray();

                // パス座標
                List intList = gir.getPoints();
                for (Object anIntList : intList) {
                    numberArray.put(anIntList);
                }
                // パスをジオメトリアイテムJSONに追加
                mangaJs.put("Path", numberArray);

                // ジオメトリアイテムを配列に追加
                arManga.put(mangaJs);
            }

            // ジオメトリアイテム配列をインフォ配列に追加
            json.put("GeometryInfo", arManga);

            // マトリックスインフォ（編集情報)
            JSONArray arMatrix = new JSONArray();

            // 編集情報オブジェクト
            JSONObject matrixJs = new JSONObject();

            // 回転・スケール
            matrixJs.put("Rotate", editState.getCurrentValue());
            // EditedInfo holds this one object only, and parseTemplate reads index 0 alone. Rotate
            // comes from the edit state's current value, and Scale comes from its pending value.
            matrixJs.put("Scale", editState.getPendingValue());

            // 移動量
            JSONArray numberArray = new JSONArray();

            // Movement copies every value of the view's total movement array. parseTemplate loads
            // it into a two-element float array, so more than two values make that read throw and
            // the template load as null.
            for (int i = 0; i < imageView.getTotalMoveMent().length; i++) {
                numberArray.put(imageView.getTotalMoveMent()[i]);
            }
            // 移動量をJSONに追加
            matrixJs.put("Movement", numberArray);

            // マトリックス
            JSONArray numberArray2 = new JSONArray();

            // Matrix copies the view's source matrix values. The reader fills a nine-element float
            // array, so at most nine values load back without failing.
            for (int i = 0; i < imageView.getSrcMatrixValues().length; i++) {
                numberArray2.put(imageView.getSrcMatrixValues()[i]);
            }
            // マトリックスをJSONに追加
            matrixJs.put("Matrix", numberArray2);

            // フィルター
            matrixJs.put("Filter", editState.getHistoryCurrent());
            // 明度・コントラスト
            matrixJs.put("Brightness", editState.getBrightness());
            // Filter, Brightness, Contrast and Saturation are read back with getInt into setRows,
            // setColumns, setOffsetX and setOffsetY of the template's PointSet.
            matrixJs.put("Contrast", editState.getContrast());
            // 彩度
            matrixJs.put("Saturation", editState.getSaturation());

            arMatrix.put(matrixJs);

            // マトリックス(編集)配列をインフォ配列に追加
            json.put("EditedInfo", arMatrix);
        } catch (JSONException e) {
            // A JSONException only stops the filling. The partly built object is still returned,
            // and saveUserTemplate writes it to disk as it is.
            InstaxUtil.logMessage(TAG, "Json\u30d5\u30a1\u30a4\u30eb\u8aad\u307f\u8fbc\u307f\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
        }
        return json;
    }


    /**
     * デフォルトテンプレートをmapで生成
     *
     * @param context アプリのコンテキスト
     * @return IDをキーとするデフォルトテンプレートのマップ
     */
    public static Map createDefaultTemplatesMap(Context context) {

        // Every entry in the asset folder is read, .png entries are skipped and the rest are
        // parsed. Templates that fail to parse are dropped.
        InstaxUtil.logDebug(TAG, "createDefaultTemplatesMap");

        // デフォルトテンプレートファイルのパスを取得
        String[] paths = NameCardTemplateUtil.getDefaultTemplatePaths(context);

        // テンプレートが存在しない時
        if (paths == null) {
            // A failed asset listing yields an empty map rather than null, so callers can iterate
            // the result without a null check.
            return new HashMap<Integer, PrintTemplate>();
        }

        // デフォルトテンプレートをmap化
        Map map = new HashMap<Integer, PrintTemplate>();

        for (int i = 0; i < paths.length; i++) {
            // Jsonデータを取得
            String json = NameCardTemplateUtil.readAssetJson(context, TemplatePath.resolvePath(TemplatePath.DEFAULT_TEMPLATE) + "/" + paths[i]);

            // pngの場合はcontinue
            if (paths[i].lastIndexOf(".png") != -1) {
                // Image files share the folder with the JSON files. The check matches ".png"
                // anywhere in the name, not only at the end.
                continue;
            }

            // テンプレートを格納
            PrintTemplate template = parseTemplate(json);
            if (template != null) {
                // Keyed by the template's ID, so when two files carry the same ID, the one listed
                // later replaces the earlier one.
                map.put(template.getVersion(), template);
            }
        }

        return map;
    }

    /**
     * Turns one template JSON string into a PrintTemplate, using the same key pairs as
     * buildTemplateJson. Any exception, whether from malformed JSON, a missing key, a null string
     * or an oversized array, is logged and yields null. Both map builders treat null as "skip this
     * file".
     */
    private static PrintTemplate parseTemplate(String jsonData) {
        InstaxUtil.logDebug(TAG, "createTemplate");

        // テンプレートオブジェクトを生成
        PrintTemplate template = new PrintTemplate();

        try {
            JSONObject json = new JSONObject(jsonData);

            // シーケンス番号を格納
            int version = json.getInt("ID");
            template.setVersion(version);
            // 作成日付を格納
            String title = json.getString("CreateDate");
            template.setTitle(title);

            // 更新日付を格納
            String caption = json.getString("UpdateDate");
            template.setCaption(caption);

            //テンプレートの種類を格納
            int type = json.getInt("Type");
            // Type is kept through setCopies, and further down it decides whether EditedInfo is
            // read at all.
            template.setCopies(type);

            // サムネイルパスを格納
            String thumbnail = json.getString("ThumbnailPath");
            template.setNote(thumbnail);

            // イメージパスを格納
            String image = json.getString("ImagePath");
            template.setFooter(image);

            List<Settings> items = new ArrayList<>();

            // テキストインフォ
            JSONArray aTextInfo = json.getJSONArray("TextInfo");
            // Each TextInfo entry becomes one Settings, in array order, so item positions match
            // the order in which the frames were saved.
            for (int i = 0; i < aTextInfo.length(); i++) {
                Settings item = new Settings();

                // テキスト
                JSONObject oText = aTextInfo.getJSONObject(i).getJSONObject("Text");

                // Values come back with the JSON types they were written as: ints through getInt,
                // and Size and ClipRate through getDouble narrowed to float.
                TextStyle t = new TextStyle();
                // カラーID
                t.setFontWeight(oText.getInt("ColorID"));
                // α
                t.setFontSize(oText.getInt("Alpha"));
                // サイズ
                t.setLetterSpacing((float) oText.getDouble("Size"));
                // スタイル
                t.setColor(oText.getInt("Style"));
                // クリップ率
                t.setLineHeight((float) oText.getDouble("ClipRate"));
                // テキスト文字列
                t.setFontFamily(oText.getString("Value"));

                item.setTextStyle(t);

                JSONObject oBorder = aTextInfo.getJSONObject(i).getJSONObject("TextBorder");

                Spacing e = new Spacing();
                // カラーID
                e.setHorizontalSpacing(oBorder.getInt("ColorID"));
                // α
                e.setVerticalSpacing(oBorder.getInt("Alpha"));
                // サイズ
                e.setLeading((float) oBorder.getDouble("Size"));

                item.setSizing(e);

                // フレーム
                JSONObject oFrame = aTextInfo.getJSONObject(i).getJSONObject("Frame");

                // Frame position and size come back as floats, while Rotate and LineNum come back
                // as ints.
                Layout p = new Layout();
                // nLef
                p.setWidth((float) oFrame.getDouble("Left"));
                // nTop
                p.setHeight((float) oFrame.getDouble("Top"));
                // Width
                p.setDepth((float) oFrame.getDouble("Width"));
                // Height
                p.setAspect((float) oFrame.getDouble("Height"));
                // 回転
                p.setColumnCount(oFrame.getInt("Rotate"));
                // 行数
                p.setRowCount(oFrame.getInt("LineNum"));
                item.setLayout(p);

                // Layout
                JSONObject oLayout = aTextInfo.getJSONObject(i).getJSONObject("Layout");

                Offset l = new Offset();

                // 縦
                l.setLeft(oLayout.getInt("Vertical"));

                // 横
                l.setTop(oLayout.getInt("Horizontal"));

                // 方向
                l.setRight(oLayout.getInt("Direction"));

                item.setOffset(l);

                // GEOMETRYREF
                JSONObject oGeoref = aTextInfo.getJSONObject(i).getJSONObject("GeometryRef");

                Grid g = new Grid();
                // BG_COLORID
                g.setRows(oGeoref.getInt("BGColorGeoID"));
                // INTERLOCK_BG_COLOR
                g.setColumns(oGeoref.getInt("InterlockBGColorGeoID"));
                // INTERLOCK_BG_SIZE配列
                JSONArray sizeGeo = oGeoref.getJSONArray("InterlockBGSizeGeoID");

                List<Integer> intGeo = new ArrayList<>();

                for (int z = 0; z < sizeGeo.length(); z++) {
                    intGeo.add(sizeGeo.getInt(z));
                }
                g.setCells(intGeo);

                item.setGrid(g);

                // Inserting at i is the same as appending, because i always equals the list's
                // current size at this point.
                items.add(i, item);
            }
            // テンプレートにセット
            template.setItems(items);

            // ジオメトリインフォ
            List<Decoration> mis = new ArrayList<>();

            // GeometryInfo entries become Decorations in array order. A missing key in any one
            // entry fails the whole template, not just that entry.
            JSONArray aMangaInfo = json.getJSONArray("GeometryInfo");

            for (int j = 0; j < aMangaInfo.length(); j++) {
                Decoration z = new Decoration();

                // ID
                z.setPadding(aMangaInfo.getJSONObject(j).getInt("ID"));
                // CID
                z.setLineSpacing(aMangaInfo.getJSONObject(j).getInt("ColorID"));
                // α
                z.setGravity(aMangaInfo.getJSONObject(j).getInt("Alpha"));
                // サイズ
                z.setStrokeWidth((float) aMangaInfo.getJSONObject(j).getDouble("Size"));
                // type
                z.setStrokeColor(aMangaInfo.getJSONObject(j).getInt("Type"));
                // フィル
                z.setFillColor(aMangaInfo.getJSONObject(j).getInt("Fill"));
                // nLef
                z.setOpacity((float) aMangaInfo.getJSONObject(j).getDouble("Left"));
                // nTop
                z.setRotation((float) aMangaInfo.getJSONObject(j).getDouble("Top"));
                // Width
                z.setScale((float) aMangaInfo.getJSONObject(j).getDouble("Width"));
                // Height
                z.setRadius((float) aMangaInfo.getJSONObject(j).getDouble("Height"));
                // Path配列
                JSONArray iPath = aMangaInfo.getJSONObject(j).getJSONArray("Path");

                // Path values stay doubles, while the other geometry numbers above are narrowed to
                // float.
                List<Double> intI = new ArrayList<>();

                for (int q = 0; q < iPath.length(); q++) {
                    intI.add(iPath.getDouble(q));
                }
                z.setPoints(intI);

                // ジオメトリ要素配列に加える
                mis.add(z);
            }
            // ジオメトリインフォをテンプレートにセット
            template.setExtras(mis);

            // 編集情報
            PointSet j = new PointSet();

            // ユーザーテンプレートの場合のみ編集情報を読み込む
            if (type == PrintTemplate.TemplateType.USER_TEMPLATE.getValue()) {
                // Only user templates have EditedInfo read, so default templates need not contain
                // it. For them the PointSet stays as newly constructed.
                JSONArray aMatrixInfo = json.getJSONArray("EditedInfo");

                // 回転
                int nKind = aMatrixInfo.getJSONObject(0).getInt("Rotate");
                // Only the first EditedInfo object is used, matching the single object that
                // buildTemplateJson writes.
                j.setCount(nKind);

                float fScale = (float) aMatrixInfo.getJSONObject(0).getDouble("Scale");
                j.setScale(fScale);

                JSONArray vertices = aMatrixInfo.getJSONObject(0).getJSONArray("Movement");

                // Fixed two-slot array. A shorter Movement leaves trailing zeros, and a longer one
                // throws ArrayIndexOutOfBoundsException, which the outer catch turns into a null
                // template.
                float[] floats2 = new float[2];
                for (int l = 0; l < vertices.length(); l++) {
                    floats2[l] = (float) vertices.getDouble(l);
                }
                j.setVertices(floats2);
                JSONArray matrixvalue = aMatrixInfo.getJSONObject(0).getJSONArray("Matrix");

                // Nine slots with the same rules as Movement; e.g. six saved values leave slots 6
                // to 8 at zero, and ten values fail the whole template.
                float[] floats = new float[9];
                for (int k = 0; k < matrixvalue.length(); k++) {
                    floats[k] = (float) matrixvalue.getDouble(k);
                }
                j.setNormals(floats);

                // フィルター
                int nXvalue = aMatrixInfo.getJSONObject(0).getInt("Filter");
                // Filter, Brightness, Contrast and Saturation land in setRows, setColumns,
                // setOffsetX and setOffsetY, mirroring the keys that buildTemplateJson writes.
                j.setRows(nXvalue);
                // 明度・コントラスト
                int Yvalue = aMatrixInfo.getJSONObject(0).getInt("Brightness");
                j.setColumns(Yvalue);

                int Zvalue = aMatrixInfo.getJSONObject(0).getInt("Contrast");
                j.setOffsetX(Zvalue);
                // 彩度
                int Evalue = aMatrixInfo.getJSONObject(0).getInt("Saturation");
                j.setOffsetY(Evalue);
            }
            // Bounds are set for every template that parses, whether or not EditedInfo was read.
            template.setBounds(j);
        } catch (Exception e) {
            InstaxUtil.logMessage(TAG, "\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u60c5\u5831\u89e3\u6790\u4e2d\u306b\u4f8b\u5916\u767a\u751f", e, true);
            // Null is the failure signal that both map builders check before adding a template.
            template = null;
        }
        return template;
    }


    /**
     * Builds an ID-keyed map of the saved user templates and raises maxTemplateId to the highest
     * ID found, which saveUserTemplate needs before it can choose a new ID. A missing folder makes
     * File.list return null, so the result is an empty map.
     */
    public static Map createUserTemplatesMap(Context context) {

        InstaxUtil.logDebug(TAG, "createUserTemplatesMap");

        Map map = new HashMap<Integer, PrintTemplate>();

        // テンプレートのパスを取得
        String[] paths = NameCardTemplateUtil.getUserTemplatePaths(context);
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                // テンプレートオブジェクト
                PrintTemplate template = null;

                // Jsonデータを取得
                String json = NameCardTemplateUtil.readSandboxJson(context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_JSON) + "/" + paths[i]);
                // テンプレートを格納
                template = parseTemplate(json);
                // Entries that hold no template JSON, such as the thumbnail and image subfolders
                // inside this folder, fail to parse and are skipped here.
                if (template != null) {
                    map.put(template.getVersion(), template);
                    // ユーザーテンプレートのＩＤの最大値を更新
                    updateMaxTemplateId(template.getVersion());
                }
            }
        }
        return map;
    }

    /**
     * Keeps only the largest ID. An equal or lower ID leaves the value unchanged, and nothing in
     * this class lowers it.
     */
    private static void updateMaxTemplateId(int id) {
        if (maxTemplateId < id)
            maxTemplateId = id;
    }


    //ファイル操作系

    public static void deleteUserTemplate(Context context, int id) {

        InstaxUtil.logDebug(TAG, "deleteUserTemplate");

        // Files are named by template ID: <id>.json, plus <id>.jpg in both the thumbnail folder
        // and the image folder. These match the names saveUserTemplate gives new templates.
        String jsonPath = new File(context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_JSON), id + ".json").getPath();
        String thumbPath = new File(context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_THUMBNAIL), id + ".jpg").getPath();
        String imagePath = new File(context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_IMAGE), id + ".jpg").getPath();

        FileUtils.deleteRecursively(new File(thumbPath));
        FileUtils.deleteRecursively(new File(imagePath));
        FileUtils.deleteRecursively(new File(jsonPath));

    }


    /**
     * Looks up an opaque color by ID. The ID must be a valid row of the table loaded by
     * loadColorTable, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static int getColorArgb(int id) {
        int[] color = colorTable[id];
        return Color.argb(255, color[0], color[1], color[2]);
    }


    /**
     * Same lookup with an alpha chosen by the caller, which Color.argb takes as a 0 to 255
     * component.
     */
    public static int getColorArgbWithAlpha(int id, int alpha) {
        int[] color = colorTable[id];
        return Color.argb(alpha, color[0], color[1], color[2]);
    }


    /**
     * Reads color.json from assets, an array of objects each with an ID and a Color array of RGB
     * values, and stores each triple at the row named by its ID.
     */
    public static int[][] loadColorTable(Context context) {
        InstaxUtil.logDebug(TAG, "getColorInfoList");

        // Starts empty, so a read or parse failure before the table is sized still leaves a
        // zero-length table rather than null; e.g. an unreadable color.json gives a null string,
        // the JSONArray constructor throws, and zero rows remain.
        int[][] colorInfoList = new int[0][3];

        try {
            // JSONファイルから色データを取得
            String listColorJson = NameCardTemplateUtil.readAssetJson(context, "color.json");

            // JSONArrayにデータを格納
            JSONArray arColor = new JSONArray(listColorJson);

            // Arrayの数を設定
            colorInfoList = new int[arColor.length()][3];

            // The table is sized by entry count, so IDs must run from 0 to count minus 1. An ID
            // outside that range, or a Color with more than three values, throws, and the catch
            // keeps the rows filled so far. Rows that no entry names stay black (0, 0, 0).
            for (int i = 0; i < arColor.length(); i++) {
                // アイテム取得
                JSONObject oColor = arColor.getJSONObject(i);

                // カラーRGB
                JSONArray arRgb = oColor.getJSONArray("Color");

                // RGBをIDの位置に格納
                for (int ii = 0; ii < arRgb.length(); ii++) {
                    colorInfoList[oColor.getInt("ID")][ii] = arRgb.getInt(ii);
                }
            }
        } catch (Exception e) {
            InstaxUtil.logMessage(TAG, "\u8272\u60c5\u5831\u53d6\u5f97\u4e2d\u306b\u4f8b\u5916\u767a\u751f", e, true);
        }

        // Stored even after an error, so later getters see whatever was filled, and getColorCount
        // reports the full size including unfilled rows.
        colorTable = colorInfoList;
        return colorInfoList;
    }


    /**
     * Builds an uppercase #RRGGBB string with each channel as at least two hex digits; e.g. row
     * (255, 128, 0) gives "#FF8000".
     */
    public static String getColorHexString(int id) {
        return ("#" + String.format("%02x", colorTable[id][0]) + String.format("%02x", colorTable[id][1]) + String.format("%02x", colorTable[id][2])).toUpperCase();
    }

    /**
     * Returns the asset's text, or null if it cannot be opened. Callers pass null on to their
     * parsers, which then fail inside their own catch blocks.
     */
    private static String readAssetJson(Context context, String path) {
        InstaxUtil.logDebug(TAG, "getJsonDataAsset");

        String jsonData = null;
        AssetManager as = context.getResources().getAssets();

        try {
            jsonData = NameCardTemplateUtil.readStreamAsString(as.open(path));
        } catch (IOException e) {
            InstaxUtil.logMessage(TAG, "\u30c7\u30d5\u30a9\u30eb\u30c8\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u8aad\u307f\u8fbc\u307f\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
        }
        return jsonData;
    }

    /**
     * Number of rows in the color table; throws a NullPointerException if loadColorTable has not
     * run yet.
     */
    public static int getColorCount() {
        return colorTable.length;
    }

    /**
     * Reads a file by absolute path. Only a file that cannot be opened returns null; read errors
     * after opening are handled in readStreamAsString.
     */
    private static String readSandboxJson(String path) {
        InstaxUtil.logDebug(TAG, "getJsonDataSandbox");

        String jsonData = null;

        try {
            jsonData = NameCardTemplateUtil.readStreamAsString(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            InstaxUtil.logMessage(TAG, "\u30e6\u30fc\u30b6\u30fc\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u8aad\u307f\u8fbc\u307f\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
        }
        return jsonData;
    }

    /**
     * Reads the stream line by line with the platform default charset and adds a newline after
     * each line. An empty stream gives an empty string, and a read error returns whatever was read
     * so far. The stream is closed here, so callers must not use it afterwards.
     */
    private static String readStreamAsString(InputStream in) {

        InstaxUtil.logDebug(TAG, "getJson");

        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();

        try {
            reader = new BufferedReader(new InputStreamReader(in));

            String line;

            // Jsonデータを1行ずつ読み込む
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            InstaxUtil.logMessage(TAG, "Json\u30d5\u30a1\u30a4\u30eb\u8aad\u307f\u8fbc\u307f\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
        } finally {

            // Stream,Readerを閉じる
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }

            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        return builder.toString();
    }

    /**
     * Counts names containing ".json" in the user folder, which leaves out the thumbnail and image
     * subfolders stored there. A missing folder counts as 0.
     */
    public static int getUserTemplateCount(Context context) {
        String[] paths = NameCardTemplateUtil.getUserTemplatePaths(context);

        if (paths == null) {
            return 0;
        }

        int count = 0;
        for (String s : paths) {
            if (s.lastIndexOf(".json") >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists the entry names in the default template asset folder. An IOException gives null, which
     * createDefaultTemplatesMap turns into an empty map.
     */
    private static String[] getDefaultTemplatePaths(Context context) {
        InstaxUtil.logDebug(TAG, "getDedfaultTemplatePaths");

        AssetManager as = context.getResources().getAssets();

        String[] paths;
        try {
            // ファイルパス取得
            paths = as.list(TemplatePath.resolvePath(TemplatePath.DEFAULT_TEMPLATE));
        } catch (IOException e) {
            InstaxUtil.logMessage(TAG, "\u30c7\u30d5\u30a9\u30eb\u30c8\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u30d1\u30b9\u4e00\u89a7\u53d6\u5f97\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
            paths = null;
        }
        return paths;
    }

    /**
     * Returns null when the folder does not exist yet, e.g. before the first save, because
     * File.list gives null for a missing directory.
     */
    private static String[] getUserTemplatePaths(Context context) {
        String path = context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_JSON);
        File dir = new File(path);
        String[] list = dir.list();
        return list;
    }

    /**
     * Writes a 200 by 200 JPEG at quality 100 to the path, replacing any existing file. The source
     * is stretched to that size without keeping its aspect ratio, and no filtering is used. Any
     * exception returns false, which makes saveUserTemplate return 0.
     */
    public static boolean saveBitmap(String newpath, Bitmap img) {

        InstaxUtil.logDebug(TAG, "saveBitmap");

// ファイル削除
        FileUtils.deleteRecursively(new File(newpath));

// 200px*200pxで出力
        Bitmap retImage = Bitmap.createScaledBitmap(img, 200, 200, false);
// 出力ファイルパス
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(newpath));
            // ファイルへ書き込み
            retImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            InstaxUtil.logMessage(TAG, "\u753b\u50cf\u4fdd\u5b58\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Saves the edited template and returns its ID, or 0 on failure. A new template takes
     * maxTemplateId plus one, with file names built from that ID; an existing one keeps the ID,
     * creation date and file paths stored in item. The steps run as background copy, then
     * thumbnail, then JSON, so the JSON that makes a template listable is written only after the
     * thumbnail succeeded.
     */
    public static int saveUserTemplate(Context context, boolean isNewFile, PrintTemplate item, String originPath, Bitmap overlay, List textFrames, List overlays, ScalableView imageView, EditState editState) {

        InstaxUtil.logDebug(TAG, "saveUserTemplate");

        //保存先のフォルダが存在しない場合作成
        String savePath = context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_THUMBNAIL);
        String imagePath = context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_IMAGE);

        File saveDir = new File(savePath);
        // Creating the thumbnail folder with mkdirs also creates its parent, the user JSON folder,
        // so the JSON write below has a folder to go into.
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        File imageDir = new File(imagePath);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }

        // テンプレートID(保存先)
        int version = item.getVersion();
        //作成日
        String title = item.getTitle();
        //画像ファイル
        String image = item.getFooter();
        //サムネイル
        String thumb = item.getNote();


        if (isNewFile) {
            // Relies on createUserTemplatesMap having loaded the saved templates first; e.g. with
            // saved IDs 1, 2 and 5, the new template gets 6 and files named 6.jpg and 6.json.
            version = maxTemplateId + 1;
            thumb = new File(savePath, version + ".jpg").getPath();
            image = new File(imagePath, version + ".jpg").getPath();
        }

        String jsonPath = new File(context.getFilesDir() + TemplatePath.resolvePath(TemplatePath.USER_TEMPLATE_JSON), version + ".json").getPath();

        JSONObject json = buildTemplateJson(isNewFile, version, title, thumb, image, textFrames, overlays, imageView, editState);

        // 背景画像をコピー
        if (isNewFile || editState.isTextModified()) {

            FileUtils.copyFileChannel(context, originPath, image);
        }

        // JPEGデータ保存
        if (!saveBitmap(thumb, overlay))
            return 0;


        // The JSON is written as UTF-8, and FileOutputStream replaces any existing file for this
        // ID.
        OutputStreamWriter osw = null;
        try {
            // ファイルを新規作成し、JSONデータをUTF-8で出力
            osw = new OutputStreamWriter(new FileOutputStream(jsonPath), "UTF-8");
            String output = json.toString();

            osw.write(output);
            osw.close();
        } catch (Exception e) {
            InstaxUtil.logMessage(TAG, "\u30e6\u30fc\u30b6\u30fc\u30c6\u30f3\u30d7\u30ec\u30fc\u30c8\u306e\u4fdd\u5b58\u6642\u306b\u4f8b\u5916\u767a\u751f", e, true);
            return 0;
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
            }
        }
        InstaxUtil.logDebug(TAG, "saveUserTemplate END");
        // A new template's ID is at least 1, because maxTemplateId starts at 0 and only rises, so
        // callers can tell it apart from the 0 failure value.
        return version;
    }
}
