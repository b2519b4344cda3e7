package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class ResourceIdsE {

    private ResourceIdsE() {
    }

    public static final int backgroundColorButton = R.id.backgroundColorButton;
    public static final int borderColorButton = R.id.borderColorButton;
    public static final int bottomPanel = R.id.bottomPanel;
    public static final int cancelButton = R.id.cancelButton;
    public static final int colorButton = R.id.colorButton;
    public static final int colorButtonLabel = R.id.colorButtonLabel;
    public static final int colorPanel = R.id.colorPanel;
    public static final int colorPickerView = R.id.colorPickerView;
    public static final int fontButton = R.id.fontButton;
    public static final int fontButtonLabel = R.id.fontButtonLabel;
    public static final int fontFormatPanel = R.id.fontFormatPanel;
    public static final int keyboardButton = R.id.keyboardButton;
    public static final int okButton = R.id.okButton;
    public static final int textColorButton = R.id.textColorButton;
    public static final int toolbar = R.id.toolbar;
    public static final int topPanel = R.id.topPanel;
}
