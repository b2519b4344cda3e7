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
    public static final int agreementBack = R.id.agreementBack;
    public static final int agreementRoot = R.id.agreementRoot;
    public static final int agreementWebView = R.id.agreementWebView;
    public static final int e7 = R.id.fwProgressText;
    public static final int h2 = R.id.fwProgressBar;
    public static final int headerTitle = R.id.headerTitle;
    public static final int i2 = R.id.fwUpdateButton;
    public static final int j2 = R.id.fwVersionText;
    public static final int l2 = R.id.fwBackButton;
    public static final int radioModelSp2 = R.id.radioModelSp2;
    public static final int radioModelSp3 = R.id.radioModelSp3;
    public static final int selectModelBack = R.id.selectModelBack;
    public static final int selectModelCancel = R.id.selectModelCancel;
    public static final int selectModelOk = R.id.selectModelOk;
    public static final int selectModelRoot = R.id.selectModelRoot;
    public static final int settingAutoPowerOff = R.id.settingAutoPowerOff;
    public static final int settingChangePassword = R.id.settingChangePassword;
    public static final int settingFirmVersion = R.id.settingFirmVersion;
    public static final int settingReprint = R.id.settingReprint;
}
