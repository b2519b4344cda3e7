/*
 * Gives the alignment buttons, the font size bar and text, and the panel label of a formatting
 * panel short names for their R.id values.
 */
package res;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class Ids {

    /**
     * The private constructor means the class only holds constants.
     */
    private Ids() {
    }

    public static final int alignBottomButton = R.id.alignBottomButton;
    public static final int alignCenterButton = R.id.alignCenterButton;
    public static final int alignLeftButton = R.id.alignLeftButton;
    public static final int alignMiddleButton = R.id.alignMiddleButton;
    public static final int alignRightButton = R.id.alignRightButton;
    public static final int alignTopButton = R.id.alignTopButton;
    public static final int fontSizeSeekBar = R.id.fontSizeSeekBar;
    public static final int fontSizeText = R.id.fontSizeText;
    public static final int panelLabel = R.id.panelLabel;
}
