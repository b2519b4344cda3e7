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
    public static final int MainInstaxIcon = R.id.MainInstaxIcon;
    public static final int PrinterConnected = R.id.PrinterConnected;
    public static final int VersionText = R.id.VersionText;
    public static final int camera_image = R.id.camera_image;
    public static final int camera_layout = R.id.camera_layout;
    public static final int camera_text = R.id.camera_text;
    public static final int cancel = R.id.cancel;
    public static final int core_root_layout = R.id.core_root_layout;
    public static final int datew = R.id.datew;
    public static final int double_templates_layout = R.id.double_templates_layout;
    public static final int double_templates_text = R.id.double_templates_text;
    public static final int gallery_image = R.id.gallery_image;
    public static final int gallery_layout = R.id.gallery_layout;
    public static final int gallery_text = R.id.gallery_text;
    public static final int hidden_button_layout = R.id.hidden_button_layout;
    public static final int logo = R.id.logo;
    public static final int logo_image = R.id.logo_image;
    public static final int logo_image2 = R.id.logo_image2;
    public static final int main_bottom_image = R.id.main_bottom_image;
    public static final int main_top_image = R.id.main_top_image;
    public static final int my_template_image = R.id.my_template_image;
    public static final int my_template_layout = R.id.my_template_layout;
    public static final int my_template_text = R.id.my_template_text;
    public static final int reprint_image = R.id.reprint_image;
    public static final int reprint_layout = R.id.reprint_layout;
    public static final int reprint_text = R.id.reprint_text;
    public static final int rtt_image = R.id.rtt_image;
    public static final int rtt_layout = R.id.rtt_layout;
    public static final int rtt_text = R.id.rtt_text;
    public static final int setting_image = R.id.setting_image;
    public static final int share_image = R.id.share_image;
    public static final int share_layout = R.id.share_layout;
    public static final int share_text = R.id.share_text;
    public static final int timew = R.id.timew;
    public static final int web_view = R.id.web_view;
}
