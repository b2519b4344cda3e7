package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class Ids {

    private Ids() {
    }
    public static final int account_txt = R.id.account_txt;
    public static final int facebook_profile_img = R.id.facebook_profile_img;
    // The SP-3 limited picker's two texts are the print-count picker's current and total counts
    public static final int hana1_txt = R.id.nowPrintCountText;
    public static final int hana2_txt2 = R.id.printCountText;
    public static final int header_text1_period_text = R.id.header_text1_period_text;
    public static final int node_address_icon = R.id.node_address_icon;
    public static final int node_txt3_icon = R.id.node_txt3_icon;
    public static final int node_txt6_txt = R.id.node_txt6_txt;
    public static final int rtt_date_txt = R.id.rtt_date_txt;
    public static final int rtt_info_txt = R.id.rtt_info_txt;
    public static final int rtt_subtitle_txt = R.id.rtt_subtitle_txt;
    public static final int rtt_title_txt = R.id.rtt_title_txt;
    public static final int sns_profile_img = R.id.sns_profile_img;
    public static final int text01_body_txt = R.id.text01_body_txt;
}
