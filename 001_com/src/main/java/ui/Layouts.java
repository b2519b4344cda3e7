package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class Layouts {

    private Layouts() {
    }
    public static final int template_rtt_bottom = R.layout.template_rtt_bottom;
    public static final int template_rtt_top = R.layout.template_rtt_top;
    public static final int instaxControlDialog = R.layout.instax_control_dialog;
    public static final int accessPointListItem = R.layout.access_point_list_item;
}
