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
    public static final int bitmapPathKey = R.string.bitmapPathKey;
    public static final int commentKey = R.string.commentKey;
    public static final int filterTypeKey = R.string.filterTypeKey;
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
}
