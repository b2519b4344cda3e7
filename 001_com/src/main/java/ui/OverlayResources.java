package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class OverlayResources {

    private OverlayResources() {
    }

    public static final int resume = R.layout.template_overlay;
    public static final int resumeSp3 = R.layout.template_overlay_sp3;
    public static final int rtt = R.layout.template_rtt;
    public static final int rttSp3 = R.layout.template_rtt_top;
}
