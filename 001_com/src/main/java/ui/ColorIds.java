package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class ColorIds {

    private ColorIds() {
    }

    public static final int bunkatsuBackground = R.color.bunkatsuBackground;
    public static final int tabTextNormal = R.color.tabTextNormal;
    public static final int tabTextSelected = R.color.tabTextSelected;
}
