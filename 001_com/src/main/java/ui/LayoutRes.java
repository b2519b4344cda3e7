/*
 * Names the layouts of the information screens, the rtt top and bottom templates, the color and
 * thumbnail item layouts, the SNS image picker and the share dialog, all as static final ints.
 */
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
    /**
     * realtime_template_1 is the rtt top layout and realtime_template_2 is the bottom one. Layouts
     * holds the same two ids under their resource names.
     */
    public static final int realtime_template_1 = R.layout.template_rtt_top;
    public static final int realtime_template_2 = R.layout.template_rtt_bottom;
    public static final int templateColor = R.layout.template_color;
    public static final int thumbnailItemLayout = R.layout.thumbnail_item_layout;
    public static final int activity_sns_image_select = R.layout.activity_sns_image_select;
    public static final int dialog_share_menu = R.layout.dialog_share_menu;
}
