/*
 * Names R.string ids for the information screens, the template list, the printer entries, the
 * group labels, print and share messages and the logout texts. Several entries named as keys, such
 * as key_ap_name and bitmapPathKey, are string resources, so the text of each key lives in the
 * resource files rather than in this class.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Strings of the information screens.
 */
public final class StringRes {

    public static final int appIntroLabel = R.string.appIntroLabel;
    public static final int appName = R.string.app_name;
    public static final int ossFileName = R.string.ossFileName;
    public static final int ossTitle = R.string.ossTitle;
    public static final int faqTitle = R.string.faqTitle;
    public static final int faqUrl = R.string.faqUrl;
    /**
     * Field and resource names differ here: film_count_format is my_template_film_count,
     * loadingText is my_template_loading, readyText is my_template_ready and printCountFormat is
     * sentCountFormat.
     */
    public static final int film_count_format = R.string.my_template_film_count;
    /**
     * h0 holds the keyTemplateList string id and n0 holds keyTemplateId.
     */
    public static final int h0 = R.string.keyTemplateList;
    public static final int n0 = R.string.keyTemplateId;
    /**
     * Five key_ ids, one each for access point name, paper count, printer model, ribbon level and
     * speed, sit next to printer_prefs.
     */
    public static final int key_ap_name = R.string.key_ap_name;
    public static final int key_paper_count = R.string.key_paper_count;
    public static final int key_printer_model = R.string.key_printer_model;
    public static final int key_ribbon_level = R.string.key_ribbon_level;
    public static final int key_speed = R.string.key_speed;
    public static final int loadingText = R.string.my_template_loading;
    public static final int printer_prefs = R.string.printer_prefs;
    public static final int readyText = R.string.my_template_ready;
    public static final int bitmapPathKey = R.string.bitmapPathKey;
    public static final int commentKey = R.string.commentKey;
    public static final int filterTypeKey = R.string.filterTypeKey;
    /**
     * One label per template group, matching the seven group icons in DrawableRes by name.
     */
    public static final int groupAllLabel = R.string.groupAllLabel;
    public static final int groupLimitedLabel = R.string.groupLimitedLabel;
    public static final int groupOtherLabel = R.string.groupOtherLabel;
    public static final int groupPairLabel = R.string.groupPairLabel;
    public static final int groupSeasonalLabel = R.string.groupSeasonalLabel;
    public static final int groupSimpleLabel = R.string.groupSimpleLabel;
    public static final int groupSplitLabel = R.string.groupSplitLabel;
    public static final int imagePathKey = R.string.imagePathKey;
    public static final int nowPrintCountKey = R.string.nowPrintCountKey;
    public static final int printCountFormat = R.string.sentCountFormat;
    public static final int printCountKey = R.string.printCountKey;
    public static final int print_message = R.string.print_message;
    public static final int titleKey = R.string.titleKey;
    public static final int extra_image_data = R.string.extra_image_data;
    /**
     * Facebook, twitter and weibo each have a logout id and a matching _done id, three pairs in
     * all.
     */
    public static final int logout_facebook = R.string.logout_facebook;
    public static final int logout_facebook_done = R.string.logout_facebook_done;
    public static final int logout_twitter = R.string.logout_twitter;
    public static final int logout_twitter_done = R.string.logout_twitter_done;
    public static final int logout_weibo = R.string.logout_weibo;
    public static final int logout_weibo_done = R.string.logout_weibo_done;
    public static final int ok = R.string.ok;
    public static final int save_complete = R.string.save_complete;
    /**
     * Share ids cover facebook, twitter, weibo and the gallery, plus separate ids for a file name
     * and a folder name.
     */
    public static final int share_facebook = R.string.share_facebook;
    public static final int share_file_name = R.string.share_file_name;
    public static final int share_folder_name = R.string.share_folder_name;
    public static final int share_gallery = R.string.share_gallery;
    public static final int share_sns_logout = R.string.share_sns_logout;
    public static final int share_twitter = R.string.share_twitter;
    public static final int share_weibo = R.string.share_weibo;
}
