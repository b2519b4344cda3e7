/*
 * Names the rtt calendar, header and footer drawables, the sp3 SNS footer and the list divider as
 * static final ints.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.drawable) under the names the code uses.
 */
public final class Drawables {

    private Drawables() {
    }
    public static final int rtt_calendar = R.drawable.rtt_calendar;
    public static final int rtt_footer = R.drawable.rtt_footer;
    public static final int rtt_header = R.drawable.rtt_header;
    public static final int sp3_sns_footer = R.drawable.sp3_sns_footer;
    public static final int listDivider = R.drawable.list_divider;
}
