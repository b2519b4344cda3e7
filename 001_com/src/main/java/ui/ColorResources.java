/*
 * Gathers R.color ids for filter labels, panels, text states, the track dot, the colour picker,
 * the save control and thumbnails under constant names. It is a holder of constants only and is
 * never instantiated.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class ColorResources {

    /**
     * The private constructor keeps the class to its constants.
     */
    private ColorResources() {
    }

    public static final int filterLabel = R.color.filterLabel;
    public static final int filterLabelNormal = R.color.filterLabelNormal;
    public static final int panelBackground = R.color.panelBackground;
    public static final int textNormal = R.color.textNormal;
    public static final int textSelected = R.color.textSelected;
    public static final int trackDot = R.color.trackDot;
    public static final int colorPickerBackground = R.color.colorPickerBackground;
    public static final int colorPickerLabelNormal = R.color.colorPickerLabelNormal;
    public static final int disabledText = R.color.disabledText;
    public static final int enabledText = R.color.enabledText;
    public static final int labelPressed = R.color.labelPressed;
    public static final int saveBackground = R.color.saveBackground;
    public static final int saveLabelNormal = R.color.saveLabelNormal;
    public static final int thumbnailBackground = R.color.thumbnailBackground;
}
