/*
 * Builds the ordered list of print templates the editor offers, mixing code-defined templates with
 * templates found as folders. loadTemplates scans a directory, derives a group and subgroup from
 * each folder name, reads its XML metadata and image paths, sorts the entries and caps each group,
 * keeping them in the static folderTemplates list. buildTemplates empties and refills the
 * templates list for the current screen, placing folder entries around the standard template and
 * writing each one's list position back into it. getTemplateType and getTemplateCategory read that
 * list, so they reflect the latest build, and folder entries appear only if loadTemplates ran
 * first.
 */
package app.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.elsadex.instaxshare.preview.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import Component.TemplateSettings.PhotoLayout;
import Component.TemplateSettings.Template;
import Component.TemplateSettings.TemplateEditItem;
import Component.TemplateSettings.TemplateType;
import app.ui.ResourceGroupA;
import app.ui.ResourceGroupB;
import app.ui.ResourceIdsF;
import app.ui.StringResources;

/**
 * テンプレートのユーティルクラスです。<br>
 */
public abstract class TemplateUtil {

    /** TAG */
    private static String TAG = "TemplateUtil";

    /** テンプレートのコレクションの配列 */
    public static ArrayList templates = new ArrayList();

    /** テンプレートの収集用配列 */
    private static ArrayList folderTemplates = null;

    /**
     * テンプレートの種類を返します。
     *
     * @param which 指定したいテンプレートのインデックス
     * @return テンプレートの種類
     */
    public static TemplateType getTemplateType(int which) {

        // Stays null when templates is empty; getTemplateCategory turns that null into its own
        // Integer.MIN_VALUE result.
        TemplateType ret = null;

        // Only the empty case is guarded. On a non-empty list, a which below 0 or at least size()
        // makes ArrayList.get throw IndexOutOfBoundsException, so callers must pass a position
        // taken from the current build, such as a folder entry's TemplateInfo.index.
        if (0 != templates.size()) {
            // Elements added by buildTemplates and its helpers are Template objects, so the cast
            // holds for them; the position counts from the first template added in the latest
            // build, including any SNS template at position 0.
            Template tmpTemplate = (Template) templates.get(which);
            ret = tmpTemplate.type;
        }

        return ret;
    }

    /**
     * 指定したテンプレートインデックスのカテゴリIDを返します。
     *
     * @param index テンプレートインデックス
     * @return テンプレートカテゴリ
     */
    public static int getTemplateCategory(int index) {
        // Integer.MIN_VALUE is returned whenever getTemplateType yields null, which includes an
        // empty templates list, for example after a reprint build.
        int ret = Integer.MIN_VALUE;

        // Reuses getTemplateType, so the same rule applies: an out-of-range index on a non-empty
        // list throws rather than returning the sentinel.
        final TemplateType type = getTemplateType(index);
        if (type != null) {
            // The mask ~0xffff keeps the upper 16 bits of the type value and clears the lower 16,
            // so types whose values differ only in their low half share one category. For example,
            // a value of 0x00030005 gives 0x00030000, the same as 0x00030001.
            ret = type.getValue() & ~0xffff;
        }

        return ret;
    }

    /**
     * テンプレートの一時的な保存用クラスです。<br>
     * xmlデータの解析とエディタへの受け渡しで使用します。<br>
     */
    public static class TemplateInfo {
        /** グループ */
        public int group = -1;

        /** サブグループ */
        public int subGroup = -1;

        /** テンプレートインデックス */
        public int index = -1;
        /** 名前 */
        public String name = null;

        /** カウント */
        public int count = -1;

        /** サムネイルパス */
        public String thumbnailPath = null;
        /** 写真パス */
        public String photoPath = null;
        /** プレビューパス */
        public String previewPath = null;
    }

    /**
     * テンプレートの発見と収集。
     *
     * @param path 収集対象のフォルダ
     * @param res このアプリケーションのリソース
     * @return テンプレートのコレクション
     */
    public static ArrayList loadTemplates(String path, Resources res) {

        // テンプレートフォルダの一覧を取得
        File[] templateDirs = InstaxUtil.listFilesSorted(path);
        // A null listing skips the whole scan and leaves folderTemplates as it was, so the method
        // returns the list from an earlier call, or null if no load has yet succeeded; with null,
        // buildTemplates adds only the standard template in the folder section.
        if (null != templateDirs) {

            // Each call collects the folders afresh (the preview screen calls this every time it
            // opens), so earlier entries are not listed twice.
            folderTemplates = new ArrayList();

            // Read once per load and reused for every folder. Element 0 is the key whose value
            // becomes the template name and element 1 the key whose value becomes the count, so
            // whenever a metadata map is returned the array needs at least two entries.
            String[] tagNames = res.getStringArray(ResourceGroupA.templateInfoKeys);

            // Folders enter the list in the order listFilesSorted returns them; Collections.sort
            // is stable, so that order survives among folders with the same group and subgroup.
            // Plain files are passed over.
            for (File dir : templateDirs) {
                // ディレクトリの場合のみ
                if (true == dir.isDirectory()) {
                    // メンバの生成
                    TemplateInfo template = new TemplateInfo();
                    // フォルダ名のパターン設定
                    final String regexG = "^[0-9]+[_].+\\.$*|^[0-9]+\\.$*";
                    // Two name shapes are accepted: leading digits, an underscore, at least one
                    // character and a dot; or leading digits followed directly by a dot. A null
                    // result means neither shape matched, which sends the folder to group 101 and
                    // subgroup 101 in the else branch below. For example 3_2. and 7. match, while
                    // photos or 3_2 without a dot do not.
                    final String foundG = InstaxUtil.findPattern(regexG, dir.getName());

                    // Only a matched name goes through the number parsing; anything else skips
                    // straight to the fixed 101 values.
                    if (null != foundG) {
                        // グループ番号
                        final String regexN = "^[0-9]+";
                        // The leading digit run of the matched text is the group candidate; for
                        // 3_2. it is 3, for 7. it is 7.
                        final String foundN = InstaxUtil.findPattern(regexN, foundG);
                        int num;
                        if (!InstaxUtil.isEmpty(foundN)) {
                            num = Integer.parseInt(foundN);
                        } else {
                            // -1 lies outside 1..100, so a folder that ends up here is placed in
                            // group 101 below.
                            num = -1;
                        }
                        // subGrを切り出す。
                        final String regexSG = "[_].+\\.";
                        // Takes the part from the underscore up to a dot. Because .+ is greedy,
                        // for 3_a.b. the match is _a.b., running to the last dot. A name of the
                        // digits-and-dot shape such as 7. has no underscore, so nothing is found
                        // and its subgroup becomes 0.
                        final String foundSG = InstaxUtil.findPattern(regexSG, foundG);
                        int subGr;
                        if (!InstaxUtil.isEmpty(foundSG)) {
                            // The cut runs from just after the first underscore to the first dot,
                            // not the last one, so _2. gives 2 and _a.b. gives a.
                            final String subGrHit1 =
                                    foundSG.substring(foundSG.indexOf("_") + 1,
                                            foundSG.indexOf("."));
                            final String regexSGr = "^[0-9]+";
                            // Only a leading digit run counts here, so 12x yields 12 while x1
                            // yields nothing.
                            final String foundSGr = InstaxUtil.findPattern(regexSGr, subGrHit1);
                            if (InstaxUtil.isEmpty(foundSGr)) {
                                // A one-character text without a leading digit drops the folder
                                // entirely: continue skips the XML read, the image paths and the
                                // add, so such a folder never reaches folderTemplates. Longer
                                // texts, such as ab in 3_ab., get subgroup 101 instead.
                                if (1 == subGrHit1.length()) {
                                    // 0-9以外の一文字 もしくは 記号だけの場合は収集しない
                                    continue;
                                }
                                // その他、ふつうに文字がある場合
                                subGr = 101;
                            } else {
                                // A digit run too long for an int makes parseInt throw
                                // NumberFormatException, which nothing in this method catches.
                                subGr = Integer.parseInt(foundSGr);
                                // Only single values 0..9 are kept and then shifted to 1..10: for
                                // 3_2. the subgroup becomes 3, while 3_12. is not collected at
                                // all.
                                if (subGr < 0 || 9 < subGr) {
                                    // 数字だけど0-9以外の場合は収集しない
                                    continue;
                                }
                                // 数字かつ0-9の場合
                                // 1-10に変換
                                subGr += 1;
                            }
                        } else {
                            // _と.の間に文字がない場合
                            subGr = 0;
                        }

                        // そして、グループを切り分けていく。
                        if (1 <= num && num <= 100) {
                            // 自然数の場合
                            template.group = num;
                        } else {
                            // もしそれ以外ならとりあえず「その他」に分ける。
                            template.group = 101;
                        }
                        // At this point group is 1..100 or 101, with 0, values above 100 and the
                        // -1 fallback all mapped to 101. Subgroup is 0 for a digits-and-dot name,
                        // 1..10 for a digit after the underscore, or 101 for text, so a bare
                        // numbered folder sorts ahead of its subgroups and text subgroups sort
                        // last.
                        template.subGroup = subGr;
                    } else {
                        // パターンに合わない場合は「その他」
                        template.group = 101;
                        // A name that fits neither shape, such as photos, is placed last on both
                        // sort keys.
                        template.subGroup = 101;
                    }

                    // xmlからデータを取り出す。
                    final String xmlPath =
                            dir.getPath() + File.separator
                                    + res.getString(StringResources.templateInfoFileName);
                    // The metadata file sits inside the folder under the name from
                    // StringResources.templateInfoFileName. A null map leaves name null and count
                    // -1, and the folder is still collected with its image paths.
                    HashMap infos = InstaxUtil.parseXmlFile(new File(xmlPath), tagNames);
                    // Only a non-null map is read; the image paths below are set whatever the
                    // metadata result.
                    if (null != infos) {
                        // xmlの解析結果をセット
                        template.name = (String) infos.get(tagNames[0]);
                        // The count text must be a decimal integer. If the map holds no value for
                        // the second key, parseInt receives null and throws NumberFormatException,
                        // which leaves loadTemplates and leaves folderTemplates holding only the
                        // folders collected before this one.
                        template.count =
                                Integer.parseInt((String) infos.get(tagNames[1]));
                    }

                    // サムネイルのパス
                    template.thumbnailPath =
                            dir.getPath() + File.separator
                                    + res.getString(StringResources.templateThumbnailFileName);

                    // 写真枠のパス
                    template.photoPath =
                            dir.getPath() + File.separator
                                    + res.getString(StringResources.templatePhotoFileName);

                    // プレビュー画像のパス
                    template.previewPath =
                            dir.getPath() + File.separator
                                    + res.getString(StringResources.templatePreviewFileName);

                    // 収集
                    folderTemplates.add(template);
                }
            }

            // テンプレート第一キー
            Collections.sort(folderTemplates, new Comparator() {
                // Orders by group ascending. Groups stay within 1..101, so the subtraction cannot
                // overflow. Group 1 is the smallest possible group, so its entries lead the list,
                // which buildTemplates depends on when its first loop stops at the first entry of
                // another group.
                @Override
                public int compare(Object obj1, Object obj2) {
                    // group・・・通常のテンプレ、その他（へんなフォルダ名）など
                    final int ret = ((TemplateInfo) obj1).group - ((TemplateInfo) obj2).group;
                    return ret;
                }
            });

            // テンプレート第二キー
            Collections.sort(folderTemplates, new Comparator() {
                // Runs after the group sort. Entries of different groups compare as equal, so this
                // pass only reorders entries inside a group, leaning on the group order produced
                // by the first pass and on the stable sort.
                @Override
                public int compare(Object obj1, Object obj2) {

                    // グループが同じ場合はサブグループでソート
                    // グループが違う場合は、もう並び順は考えない。
                    int ret = 0;

                    // Both casts hold because loadTemplates adds only TemplateInfo objects to
                    // folderTemplates.
                    TemplateInfo data1 = (TemplateInfo) obj1;
                    TemplateInfo data2 = (TemplateInfo) obj2;
                    if (data1.group == data2.group) {
                        // Subgroups are 0, 1..10 or 101, so the difference stays small; for two
                        // group-3 folders named 3_2. and 3_ab. the subgroups are 3 and 101, and
                        // 3_2. comes first.
                        ret = data1.subGroup - data2.subGroup;
                    }

                    return ret;
                }
            });

            // グループごとにテンプレ数を絞る。
            limitGroupSize(res);

        }

        // 収集したデータを渡す。
        return folderTemplates;
    }

    /**
     * Appends a generic entry with no background or round resources and full-photo layout for one
     * folder template, records its list position in template.index and returns the next position.
     * A counter that equals templates.size() before the call therefore still equals it afterwards.
     */
    private static int addOtherTemplate(int index, TemplateInfo template) {
        templates.add(new Template(TemplateType.TEMPLATE_OTHER, // TemplateType
                null, // backgroundResName
                null, // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_Other"));
        // The value written here is the position getTemplateType needs to read this folder's entry
        // back from templates.
        template.index = index;
        return index + 1;
    }

    /**
     * Adds the single plain template. The square resource names are used when isSp3 is true and
     * the rectangle ones otherwise, while the print name is the same for both models.
     */
    private static void addStandardTemplate(boolean isSp3) {
        templates.add(new Template(TemplateType.TEMPLATE_STANDARD, // TemplateType
                isSp3 ? "template_image_sq_normal" : "template_image_rectangle_normal", // backgroundResName
                isSp3 ? "template_image_sq_press" : "template_image_rectangle_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_Standard"));
    }

    /**
     * Adds seven text templates, TEXT01 to TEXT07 in that order, with the same resources and print
     * names whatever the printer model.
     */
    private static void addTextTemplates() {
        templates.add(new Template(TemplateType.TEMPLATE_TEXT01, // TemplateType
                "template_image_text01_normal", // backgroundResName
                "template_image_text01_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText1"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT02, // TemplateType
                "template_image_text02_normal", // backgroundResName
                "template_image_text02_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText2"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT03, // TemplateType
                "template_image_text03_normal", // backgroundResName
                "template_image_text03_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText3"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT04, // TemplateType
                "template_image_text04_normal", // backgroundResName
                "template_image_text04_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText4"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT05, // TemplateType
                "template_image_text05_normal", // backgroundResName
                "template_image_text05_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText5"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT06, // TemplateType
                "template_image_text06_normal", // backgroundResName
                "template_image_text06_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText6"));

        templates.add(new Template(TemplateType.TEMPLATE_TEXT07, // TemplateType
                "template_image_text07_normal", // backgroundResName
                "template_image_text07_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarText7"));
    }

    /**
     * Adds seven photo-only templates, ONLY_PHOTO1 to ONLY_PHOTO7 in that order, likewise the same
     * for every printer model.
     */
    private static void addOnlyPhotoTemplates() {
        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO1, // TemplateType
                "template_image_square01_normal", // backgroundResName
                "template_image_square01_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto1"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO2, // TemplateType
                "template_image_square02_normal", // backgroundResName
                "template_image_square02_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto2"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO3, // TemplateType
                "template_image_square03_normal", // backgroundResName
                "template_image_square03_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto3"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO4, // TemplateType
                "template_image_square04_normal", // backgroundResName
                "template_image_square04_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto4"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO5, // TemplateType
                "template_image_square05_normal", // backgroundResName
                "template_image_square05_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto5"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO6, // TemplateType
                "template_image_square06_normal", // backgroundResName
                "template_image_square06_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto6"));

        templates.add(new Template(TemplateType.TEMPLATE_ONLY_PHOTO7, // TemplateType
                "template_image_square07_normal", // backgroundResName
                "template_image_square07_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_SquarOnlyPhoto7"));
    }

    /**
     * Adds seven split templates in numeric order. The first six switch both resource names and
     * print name on isSp3, choosing the SQ-prefixed print names when it is true.
     */
    private static void addSplitTemplates(boolean isSp3) {
        templates.add(new Template(TemplateType.TEMPLATE_SPLIT01, // TemplateType
                isSp3 ? "template_image_division01_sq_normal" : "instax_split_thumbnail_01_normal", // backgroundResName
                isSp3 ? "template_image_division01_sq_press" : "instax_split_thumbnail_01_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split1" : "PrintTemplate_Split1"));

        templates.add(new Template(TemplateType.TEMPLATE_SPLIT02, // TemplateType
                isSp3 ? "template_image_division02_sq_normal" : "instax_split_thumbnail_02_normal", // backgroundResName
                isSp3 ? "template_image_division02_sq_press" : "instax_split_thumbnail_02_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split2" : "PrintTemplate_Split2"));

        templates.add(new Template(TemplateType.TEMPLATE_SPLIT03, // TemplateType
                isSp3 ? "template_image_division03_sq_normal" : "instax_split_thumbnail_03_normal", // backgroundResName
                isSp3 ? "template_image_division03_sq_press" : "instax_split_thumbnail_03_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split3" : "PrintTemplate_Split3"));

        templates.add(new Template(TemplateType.TEMPLATE_SPLIT04, // TemplateType
                isSp3 ? "template_image_division04_sq_normal" : "instax_split_thumbnail_04_normal", // backgroundResName
                isSp3 ? "template_image_division04_sq_press" : "instax_split_thumbnail_04_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split4" : "PrintTemplate_Split4"));

        templates.add(new Template(TemplateType.TEMPLATE_SPLIT05, // TemplateType
                isSp3 ? "template_image_division05_sq_normal" : "instax_split_thumbnail_05_normal", // backgroundResName
                isSp3 ? "template_image_division05_sq_press" : "instax_split_thumbnail_05_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split5" : "PrintTemplate_Split5"));

        templates.add(new Template(TemplateType.TEMPLATE_SPLIT06, // TemplateType
                isSp3 ? "template_image_division06_sq_normal" : "instax_split_thumbnail_06_normal", // backgroundResName
                isSp3 ? "template_image_division06_sq_press" : "instax_split_thumbnail_06_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Split6" : "PrintTemplate_Split6"));

        // SPLIT07 has no isSp3 branch, so both models get the same resources and the non-SQ print
        // name for this entry.
        templates.add(new Template(TemplateType.TEMPLATE_SPLIT07, // TemplateType
                "instax_split_thumbnail_07_normal", // backgroundResName
                "instax_split_thumbnail_07_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_Split7"));
    }

    /**
     * Adds three pair templates in numeric order, each switching its resources and print name on
     * isSp3.
     */
    private static void addPairTemplates(boolean isSp3) {
        templates.add(new Template(TemplateType.TEMPLATE_PAIR01, // TemplateType
                isSp3 ? "template_image_pair01_sq_normal" : "instax_sortie_thumbnail_01_normal", // backgroundResName
                isSp3 ? "template_image_pair01_sq_press" : "instax_sortie_thumbnail_01_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Sortie1" : "PrintTemplate_Sortie1"));

        templates.add(new Template(TemplateType.TEMPLATE_PAIR02, // TemplateType
                isSp3 ? "template_image_pair02_sq_normal" : "instax_sortie_thumbnail_02_normal", // backgroundResName
                isSp3 ? "template_image_pair02_sq_press" : "instax_sortie_thumbnail_02_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Sortie2" : "PrintTemplate_Sortie2"));

        templates.add(new Template(TemplateType.TEMPLATE_PAIR03, // TemplateType
                isSp3 ? "template_image_pair03_sq_normal" : "instax_sortie_thumbnail_03_normal", // backgroundResName
                isSp3 ? "template_image_pair03_sq_press" : "instax_sortie_thumbnail_03_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                isSp3 ? "PrintTemplate_SQ_Sortie3" : "PrintTemplate_Sortie3"));
    }

    /**
     * Every entry here has type TEMPLATE_SEASONAL, so getTemplateType cannot tell them apart; they
     * differ in their three image names, photo layout, optional edit items and print name.
     * buildTemplates passes its extend flag in as isSp3, so the eight guarded entries follow that
     * flag: 24 entries are added without it and 32 with it.
     */
    private static void addSeasonalTemplates(boolean isSp3, Resources res) {

        // バレンタイン・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "vd_01_w", // backgroundResName
                "vd_01_g", // backgroundPressResName
                "vd_01", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_ValentinesDay1"));
        // Designs without editable text pass null in the fifth position; the others pass an array
        // of TemplateEditItem built fresh on each call.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "vd_02_w", // backgroundResName
                "vd_02_g", // backgroundPressResName
                "vd_02", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_ValentinesDay2"));
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "vd_03_w", // backgroundResName
                "vd_03_g", // backgroundPressResName
                "vd_03", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_ValentinesDay3"));

        // クリスマス・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "xmas_01_w", // backgroundResName
                "xmas_01_g", // backgroundPressResName
                "xmas_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 301, 103, 145, 25,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_MerryChristmas1"));
        // Compared with the first Christmas design, its item is white and bold and its last value
        // is 10 rather than 8.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "xmas_02_w", // backgroundResName
                "xmas_02_g", // backgroundPressResName
                "xmas_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 74, 90, 194, 34,
                                Color.WHITE, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_MerryChristmas2"));
        // One of four designs in this method that use TEMPLATE_PHOTO_CENTER; the rest use
        // TEMPLATE_PHOTO_BOTTOM.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "xmas_03_w", // backgroundResName
                "xmas_03_g", // backgroundPressResName
                "xmas_03", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_CENTER, // PhotoType
                "PrintTemplate_Seasonal_MerryChristmas3"));
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "xmas_04_w", // backgroundResName
                "xmas_04_g", // backgroundPressResName
                "xmas_04", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_MerryChristmas4"));

        // ハロウィン・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "hal_01_w", // backgroundResName
                "hal_01_g", // backgroundPressResName
                "hal_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 24, 118, 360, 34, Color.WHITE,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 151, 28, 145, 30,
                                Color.WHITE, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // カレンダー

                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Halloween1"));
        // This Halloween design carries only a calendar item, unlike the first, which also has a
        // title item.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "hal_02_w", // backgroundResName
                "hal_02_g", // backgroundPressResName
                "hal_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 141, 123, 194, 34,
                                Color.WHITE, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Halloween2"));
        // The third Halloween design has no edit items.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "hal_03_w", // backgroundResName
                "hal_03_g", // backgroundPressResName
                "hal_03", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Halloween3"));

        // パーティー、テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "par_01_w", // backgroundResName
                "par_01_g", // backgroundPressResName
                "par_01", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Party1"));

        // Party2 is added only when the flag is true; Party3 and Party4 below are always added, so
        // without the flag the party print names jump from 1 to 3.
        if (isSp3) {
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "par_02_01_w", // backgroundResName
                    "par_02_01_g", // backgroundPressResName
                    "par_02_01", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                    res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                    Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                    Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_Party2"));
        }
        // Party3 repeats Party2's item values exactly. The title text is read from resources when
        // buildTemplates runs, so it follows whatever resource configuration is current at that
        // time.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "par_02_02_w", // backgroundResName
                "par_02_02_g", // backgroundPressResName
                "par_02_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Party3"));
        // Party4 again repeats the same item values as Party2 and Party3.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "par_02_03_w", // backgroundResName
                "par_02_03_g", // backgroundPressResName
                "par_02_03", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Party4"));
        // Party5 is guarded like Party2 and is left out together with it when the flag is false.
        if (isSp3) {
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "par_02_04_w", // backgroundResName
                    "par_02_04_g", // backgroundPressResName
                    "par_02_04", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                    res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                    Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                    Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_Party5"));
        }

        // アニバーサリー・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "ann_01_w", // backgroundResName
                "ann_01_g", // backgroundPressResName
                "ann_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 165, 577, 150, 25,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_CENTER, // PhotoType
                "PrintTemplate_Seasonal_Anniversary1"));
        // Unlike the party designs, which center their calendar item, both anniversary designs
        // with two items left-align it.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "ann_02_01_w", // backgroundResName
                "ann_02_01_g", // backgroundPressResName
                "ann_02_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Anniversary2"));
        // Same item values as Anniversary2, differing only in its image names and print name.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "ann_02_02_w", // backgroundResName
                "ann_02_02_g", // backgroundPressResName
                "ann_02_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_Anniversary3"));

        // DateAndMessage・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "dc_01_w", // backgroundResName
                "dc_01_g", // backgroundPressResName
                "dc_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 99, 87, 342, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_RIGHT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 291, 126, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_RIGHT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_DateMessage1"));
        // Both items here are left aligned and bold, whereas DateMessage1 right-aligns both of its
        // items.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "dc_02_w", // backgroundResName
                "dc_02_g", // backgroundPressResName
                "dc_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 24, 92, 200, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 24, 55, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_DateMessage2"));

        // ベストウィッシュ、テンプレート
        if (isSp3) {
            // BestWishes1 is added only with the flag, so without it BestWishes2 is the first
            // best-wishes entry.
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "bw_01_w", // backgroundResName
                    "bw_01_g", // backgroundPressResName
                    "bw_01", // 背景から白抜きした画像のリソース名
                    null, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_BestWishes1"));
        }
        // This design lists its calendar item before its title item, the reverse of the other
        // two-item designs, and right-aligns the title.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "bw_02_2_w", // backgroundResName
                "bw_02_2_g", // backgroundPressResName
                "bw_02_2", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 23, 26, 145, 25,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // カレンダー
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 434, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_RIGHT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_BestWishes2"));
        if (isSp3) {
            // BestWishes3 is guarded and uses TEMPLATE_PHOTO_CENTER with its own item values.
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "bw_02_1_w", // backgroundResName
                    "bw_02_1_g", // backgroundPressResName
                    "bw_02_1", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                    res.getString(StringResources.seasonalTitleText), 23, 560, 434, 34, Color.BLACK,
                                    Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 312, 594, 145, 25,
                                    Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_RIGHT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 8), // カレンダー
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_CENTER, // PhotoType
                    "PrintTemplate_Seasonal_BestWishes3"));
        }
        // BestWishes4 has no edit items and is added for both flag values.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "bw_03_w", // backgroundResName
                "bw_03_g", // backgroundPressResName
                "bw_03", // 背景から白抜きした画像のリソース名
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_BestWishes4"));
        if (isSp3) {
            // BestWishes5 is guarded, uses TEMPLATE_PHOTO_CENTER and carries a single white, bold
            // calendar item.
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "bw_04_w", // backgroundResName
                    "bw_04_g", // backgroundPressResName
                    "bw_04", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 23, 564, 180, 35,
                                    Color.WHITE, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_CENTER, // PhotoType
                    "PrintTemplate_Seasonal_BestWishes5"));
        }

        // ハッピーバースデーテンプレート
        if (isSp3) {
            // HappyBirthday1 and HappyBirthday2 share one guard, so they are added or left out
            // together.
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "hb_01_w", // backgroundResName
                    "hb_01_g", // backgroundPressResName
                    "hb_01", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                    res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                    Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                    Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_HappyBirthday1"));
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "hb_02_w", // backgroundResName
                    "hb_02_g", // backgroundPressResName
                    "hb_02", // 背景から白抜きした画像のリソース名
                    new TemplateEditItem[] {
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                    res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                    Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                            new TemplateEditItem(
                                    Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                    Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                    Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                    }, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_HappyBirthday2"));
        }
        // HappyBirthday3 is added for both flag values and carries a single calendar item.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "hb_03_w", // backgroundResName
                "hb_03_g", // backgroundPressResName
                "hb_03", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 28, 121, 180, 35,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_HappyBirthday3"));
        if (isSp3) {
            // HappyBirthday4 is guarded and has no edit items.
            templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                    "hb_04_w", // backgroundResName
                    "hb_04_g", // backgroundPressResName
                    "hb_04", // 背景から白抜きした画像のリソース名
                    null, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                    "PrintTemplate_Seasonal_HappyBirthday4"));
        }
        // HappyBirthday5 is always added and reuses the shared title and calendar item values.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "hb_05_w", // backgroundResName
                "hb_05_g", // backgroundPressResName
                "hb_05", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_SEASONAL_TITLE,
                                res.getString(StringResources.seasonalTitleText), 23, 122, 264, 34, Color.BLACK,
                                Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_LEFT,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // TITLE
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 307, 122, 150, 34,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_NORMAL, 8), // CALENDAR
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_HappyBirthday5"));

        // マザーズデイ・テンプレート
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "md_01_w", // backgroundResName
                "md_01_g", // backgroundPressResName
                "md_01", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 277, 82, 180, 35,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_MothersDay1"));
        // MothersDay2 is the last seasonal entry, so in the normal flow the limited template added
        // next by buildTemplates follows it directly.
        templates.add(new Template(TemplateType.TEMPLATE_SEASONAL, // TemplateType
                "md_02_w", // backgroundResName
                "md_02_g", // backgroundPressResName
                "md_02", // 背景から白抜きした画像のリソース名
                new TemplateEditItem[] {
                        new TemplateEditItem(
                                Component.TemplateSettings.EditType.TEMPLATE_EDIT_CALENDAR, null, 23, 90, 180, 35,
                                Color.BLACK, Component.TemplateSettings.TextAlignment.TEXT_ALIMENT_CENTER,
                                Component.TemplateSettings.FontStyle.TEXT_FONTSTYLE_BORLD, 10), // カレンダー
                }, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_BOTTOM, // PhotoType
                "PrintTemplate_Seasonal_MothersDay2"));

    }

    /**
     * Adds the single limited-edition template, square or rectangle by isSp3. buildTemplates uses
     * it alone when enableLimited is true and also appends it after the seasonal designs in the
     * normal flow.
     */
    private static void addLimitedTemplate(boolean isSp3) {
        templates.add(new Template(TemplateType.TEMPLATE_LIMITED, // TemplateType
                isSp3 ? "template_image_limited_sq_normal" : "template_image_limited_normal", // backgroundResName
                isSp3 ? "template_image_limited_sq_press" : "template_image_limited_press", // backgroundPressResName
                null, // roundResName
                null, // roundPressResName
                PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                "PrintTemplate_LimitedEdition")); // プリントテンプレート
    }

    /**
     * Adds at most one template for the sharing target named by sns and returns the next list
     * position: index + 1 when one was added, index otherwise. buildTemplates calls it first with
     * 0, so any such template sits at position 0.
     */
    private static int addSnsTemplate(int sns, int index, boolean isSp3) {
        // 共有時のみ
        if (InstaxUtil.isSnsScreen(sns)) {
            // The comparisons run as one chain, so the first matching ScreenId value decides; each
            // selects its own type, resources and print name, with isSp3 picking the square
            // resources.
            if (sns == InstaxUtil.ScreenId.FACEBOOK.value) {
                templates.add(new Template(TemplateType.TEMPLATE_FACEBOOK, // TemplateType
                        isSp3 ? "template_image_facebook_sq_normal" : "template_image_facebook_normal", // backgroundResName
                        isSp3 ? "template_image_facebook_sq_press" : "template_image_facebook_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_Facebook"));// プリントテンプレート

            } else if (sns == InstaxUtil.ScreenId.INSTAGRAM.value) {
                templates.add(new Template(TemplateType.TEMPLATE_INSTAGRAM, // TemplateType
                        isSp3 ? "template_image_instagram_sq_normal" : "template_image_instagram_normal", // backgroundResName
                        isSp3 ? "template_image_instagram_sq_press" : "template_image_instagram_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_Instagram"));// プリントテンプレート

            } else if (sns == InstaxUtil.ScreenId.WEIBO.value) {
                templates.add(new Template(TemplateType.TEMPLATE_WEIBO, // TemplateType
                        isSp3 ? "template_image_weibo_sq_normal" : "template_image_weibo_normal", // backgroundResName
                        isSp3 ? "template_image_weibo_sq_press" : "template_image_weibo_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_Weibo"));// プリントテンプレート

            } else if (sns == InstaxUtil.ScreenId.DROPBOX.value) {
                templates.add(new Template(TemplateType.TEMPLATE_DROPBOX, // TemplateType
                        isSp3 ? "template_image_dropbox_sq_normal" : "template_image_dropbox_normal", // backgroundResName
                        isSp3 ? "template_image_dropbox_sq_press" : "template_image_dropbox_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_Dropbox"));// プリントテンプレート

            } else if (sns == InstaxUtil.ScreenId.GOOGLEPHOTOS.value) {
                templates.add(new Template(TemplateType.TEMPLATE_GOOGLEPHOTOS, // TemplateType
                        isSp3 ? "template_image_googlephotos_sq_normal" : "template_image_googlephotos_normal", // backgroundResName
                        isSp3 ? "template_image_googlephotos_sq_press" : "template_image_googlephotos_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_GooglePhotos"));// プリントテンプレート
            } else if (sns == InstaxUtil.ScreenId.FLICKR.value) {
                templates.add(new Template(TemplateType.TEMPLATE_FLICKR, // TemplateType
                        isSp3 ? "template_image_flickr_sq_normal" : "template_image_flickr_normal", // backgroundResName
                        isSp3 ? "template_image_flickr_sq_press" : "template_image_flickr_press", // backgroundPressResName
                        null, // roundResName
                        null, // roundPressResName
                        PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                        "PrintTemplate_Flickr"));// プリントテンプレート
            } else {
                // An SNS screen that matches none of the six handled values adds nothing and
                // leaves the index unchanged.
                return index;
            }
            // Exactly one template was added by the branch above, so the next position is one
            // further.
            return index + 1;
        }
        // Not an SNS screen at all, so nothing is added and index is returned as given.
        return index;
    }

    /**
     * Trims folderTemplates so that no group keeps more entries than the resource limit, dropping
     * the surplus at the end of each group. It needs the list already sorted by group so that
     * equal groups sit next to each other; loadTemplates calls it only after both sorts.
     */
    private static void limitGroupSize(Resources res) {

        // 1グループの上限数
        final int MAX_GROUP_SIZE = res.getInteger(ResourceIdsF.maxTemplatesPerGroup);

        // サイズ超過チェックの分母取得
        ArrayList cloneFolderTemplates = (ArrayList) folderTemplates.clone();

        // -1 matches no collected entry, since every group is 1..101, so the first item always
        // starts a new run.
        int befGroup = -1; // 前の要素のグループ
        int numCount = 1; // 各グループのアイテム数

        // Iterating the copy lets entries be removed from folderTemplates without its iterator
        // failing with ConcurrentModificationException.
        for (Object item : cloneFolderTemplates) {

            TemplateInfo template = (TemplateInfo) item;
            final int group = template.group;

            // A change of group resets the count, so each group's allowance starts afresh.
            if (group != befGroup) {
                // グループが変わった場合
                numCount = 1;
                befGroup = group;
            } else {
                // アイテム数をインクリメント
                numCount++;

                // The first MAX_GROUP_SIZE entries of each group stay. With a limit of 2 and
                // groups 1, 1, 1, 3, 3, 101, the counts run 1, 2, 3, 1, 2, 1 and only the third
                // group-1 entry is removed, leaving five. TemplateInfo keeps the identity equals
                // of Object, so remove drops exactly this object.
                if (MAX_GROUP_SIZE < numCount) {
                    // 上限を超えた分は収集しない。
                    folderTemplates.remove(template);
                }
            }
        }

        // ArrayList.clone copies only the list, so both lists shared the same TemplateInfo
        // objects; clearing the copy leaves folderTemplates and its entries untouched.
        cloneFolderTemplates.clear();
    }

    /**
     * テンプレートの構築
     *
     * @param previewLayout 印刷レイアウト
     * @param enableLimited Limitedテンプレートのみにするか
     * @param sns 現在のsns
     * @param extend 追加のシーズナルテンプレートの有効
     * @param context コンテキストAPI
     * @return テンプレートの追加済みコレクション
     */
    public static ArrayList buildTemplates(PreviewActivity.AspectRatio previewLayout,
            boolean enableLimited,
            int sns,
            boolean extend,
            Context context) {

        // テンプレートを清掃
        templates.clear();
        // clear runs on the old list before it is replaced, so a caller still holding the list
        // returned by the previous build sees it emptied; the new list is the one this build fills
        // and returns.
        templates = null;
        templates = new ArrayList();

        // SP3かどうか
        boolean isSp3 = PrinterSettings.isPrinterModelSp3(context);

        // The resources supply the seasonal title text and the two switches that decide whether
        // split and pair templates are appended at the end.
        Resources res = context.getResources();

        // Limitedの場合はLimitedテンプレートのみ
        if (enableLimited) {
            // In limited mode the list holds only the limited template, and sns, extend and the
            // folder templates are not consulted.
            addLimitedTemplate(isSp3);
            return templates;
        }

        // リアルタイムの場合は1つのテンプレートのみ
        if (InstaxUtil.ScreenId.RTT.value == sns) {
            // The realtime screen gets a single template with no background resources, at position
            // 0.
            templates.add(new Template(TemplateType.TEMPLATE_RTT, // TemplateType
                    null, // backgroundResName
                    null, // backgroundPressResName
                    null, // roundResName
                    null, // roundPressResName
                    PhotoLayout.TEMPLATE_PHOTO_FULL, // PhotoType
                    "PrintTemplate_Realtime")); // プリントテンプレート
            return templates;
        }

        // 再印刷の場合はテンプレートなし
        if (InstaxUtil.ScreenId.REPRINT.value == sns) {
            // The reprint screen returns an empty list, so afterwards getTemplateType yields null
            // and getTemplateCategory yields Integer.MIN_VALUE.
            return templates;
        }

        // 最初はSNS(共有時のみ)
        int index = addSnsTemplate(sns, 0, isSp3); // テンプレートインデックス

        // Folder entries are placed only when loadTemplates has produced a list. Along this path
        // index stays equal to templates.size(), so each folder entry's recorded index names its
        // own position.
        if (null != folderTemplates) {
            // グループ1のテンプレ
            for (Object item : folderTemplates) {

                TemplateInfo template = (TemplateInfo) item;

                // The list is sorted by group and 1 is the smallest group, so the group-1 entries
                // form its head and the loop can stop at the first entry of another group.
                if (template.group != 1) {
                    break;
                }
                // Each group-1 folder goes before the standard template and takes the next
                // position.
                index = addOtherTemplate(index, template);
            }

            // スタンダード
            addStandardTemplate(isSp3);

            // スタンダードの分を進めて、残りのテンプレ
            index += 1;
            // Second pass over the same list: the group-1 entries were already placed before the
            // standard template, so they are skipped here.
            for (Object item : folderTemplates) {

                TemplateInfo template = (TemplateInfo) item;

                if (template.group == 1) {
                    continue;
                }
                // For example, on an Instagram screen with two group-1 folders and three others,
                // Instagram takes 0, the group-1 folders 1 and 2, the standard template 3, and the
                // other folders 4, 5 and 6.
                index = addOtherTemplate(index, template);
                final String msg =
                        String.format("テンプレート名称 : %s, テンプレートインデックス : %d", template.name, template.index);
                // Logs each non-group-1 folder's name and position through InstaxUtil.logDebug;
                // the name is null when the folder had no readable metadata.
                InstaxUtil.logDebug(TAG, msg);
            }

        } else {

            // Without a folder list only the standard template is added here, and index is not
            // needed by the steps that follow.
            addStandardTemplate(isSp3);
        }

        // 文字
        addTextTemplates();

        // 画像
        addOnlyPhotoTemplates();

        // シーズナルデザイン
        addSeasonalTemplates(extend, res);

        // 限定版
        addLimitedTemplate(isSp3);

        // Split and pair templates are appended only when their resource switches are true, after
        // the limited template.
        if (res.getBoolean(ResourceGroupB.splitTemplateEnabled)) {
            // 分割
            addSplitTemplates(isSp3);
        }

        if (res.getBoolean(ResourceGroupB.pairTemplateEnabled)) {
            // 並び
            addPairTemplates(isSp3);
        }

        // Example count: not limited, not realtime or reprint, no SNS template, no folder list,
        // extend false and both switches on gives 1 standard, 7 text, 7 photo-only, 24 seasonal, 1
        // limited, 7 split and 3 pair templates, 50 entries in all.
        return templates;
    }

}// end of class
