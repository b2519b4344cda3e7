package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class ColorResources {

    private ColorResources() {
    }

    public static final int filterLabel = R.color.filterLabel;
    public static final int filterLabelNormal = R.color.filterLabelNormal;
    public static final int panelBackground = R.color.panelBackground;
    public static final int textNormal = R.color.textNormal;
    public static final int textSelected = R.color.textSelected;
    public static final int trackDot = R.color.trackDot;
}
