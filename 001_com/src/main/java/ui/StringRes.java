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
}
