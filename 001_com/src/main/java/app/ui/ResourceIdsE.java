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
    public static final int add_image_layout = R.id.add_image_layout;
    public static final int adjust_layout = R.id.adjust_layout;
    public static final int adjust_mode_image_layout = R.id.adjust_mode_image_layout;
    public static final int adjust_panel_text = R.id.adjust_panel_text;
    public static final int background_icon = R.id.background_icon;
    public static final int bottom_layout = R.id.bottom_layout;
    public static final int connect_button = R.id.connect_button;
    public static final int connected_text = R.id.connected_text;
    public static final int debugButton = R.id.debugButton;
    public static final int editControls = R.id.editControls;
    public static final int edit_hint_layout = R.id.edit_hint_layout;
    public static final int gridView = R.id.gridView;
    public static final int header_icon = R.id.header_icon;
    public static final int header_layout = R.id.header_layout;
    public static final int hint_text = R.id.hint_text;
    public static final int loading_icon = R.id.loading_icon;
    public static final int loading_progress = R.id.loading_progress;
    public static final int middle_sub_layout = R.id.middle_sub_layout;
    public static final int overlay_image = R.id.overlay_image;
    public static final int preview_container_layout = R.id.preview_container_layout;
    public static final int printer_info = R.id.printer_info;
    public static final int rootLayout = R.id.rootLayout;
    public static final int save_button = R.id.save_button;
    public static final int share_button = R.id.share_button;
    public static final int titleText = R.id.titleText;
    public static final int title_text = R.id.title_text;
    public static final int title_text_view = R.id.title_text_view;
    public static final int toolbar_layout = R.id.toolbar_layout;
    public static final int adjust_button = R.id.image_preview_image_adjust_button;
    public static final int cancel_button = R.id.my_theme_preview_adjust_button;
    public static final int preview_area_layout = R.id.bottom_bar_2;
    public static final int bottom_menu_layout = R.id.adjust_layout;
}
