package ui;

import com.elsadex.instaxshare.R;

/**
 * Layouts of the information screens.
 */
public final class LayoutRes {

    public static final int helpLayout = R.layout.activity_help;
    public static final int introOtherAppLayout = R.layout.activity_introduction_other_app;
    public static final int ossLayout = R.layout.activity_oss_information;
    public static final int otherInfoLayout = R.layout.activity_other_info;
    public static final int qandaLayout = R.layout.activity_qanda;
    public static final int otherAppItem = R.layout.item_other_app;
}
