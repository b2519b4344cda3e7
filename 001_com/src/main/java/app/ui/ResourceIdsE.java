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
    public static final int closeLabel = R.id.closeLabel;
    public static final int debugLogButton = R.id.debugLogButton;
    public static final int editArea = R.id.editArea;
    public static final int editControls = R.id.editControls;
    public static final int editIcon = R.id.editIcon;
    public static final int editLabel = R.id.editLabel;
    public static final int editLeftButton = R.id.editLeftButton;
    public static final int editRightButton = R.id.editRightButton;
    public static final int firstOptionLabel = R.id.firstOptionLabel;
    public static final int footerBar = R.id.footerBar;
    public static final int footerFrame = R.id.footerFrame;
    public static final int footerIcon = R.id.footerIcon;
    public static final int groupButtonBar = R.id.groupButtonBar;
    public static final int groupButtonRows = R.id.groupButtonRows;
    public static final int groupTitleArea = R.id.groupTitleArea;
    public static final int headerBar = R.id.headerBar;
    public static final int horizontalButton = R.id.horizontalButton;
    public static final int kumiViewContainer = R.id.kumiViewContainer;
    public static final int limitedCommentButton = R.id.limitedCommentButton;
    public static final int limitedTitleButton = R.id.limitedTitleButton;
    public static final int logoAnchor = R.id.logoAnchor;
    public static final int logoBlock = R.id.logoBlock;
    public static final int messageText = R.id.messageText;
    public static final int pickerIconFrame = R.id.pickerIconFrame;
    public static final int previewContainer = R.id.previewContainer;
    public static final int previewTop = R.id.previewTop;
    public static final int printIcon = R.id.printIcon;
    public static final int printLabel = R.id.printLabel;
    public static final int printerInfoButton = R.id.printerInfoButton;
    public static final int reprintButton = R.id.reprintButton;
    public static final int resetLabel = R.id.resetLabel;
    public static final int secondOptionLabel = R.id.secondOptionLabel;
    public static final int sp3_film_square_button = R.id.sp3_film_square_button;
    public static final int sp3_film_switch_layout = R.id.sp3_film_switch_layout;
    public static final int templateButtonList = R.id.templateButtonList;
    public static final int templateControls = R.id.templateControls;
    public static final int templateEditArea = R.id.templateEditArea;
    public static final int templateEditIcon = R.id.templateEditIcon;
    public static final int templateEditLabel = R.id.templateEditLabel;
    public static final int templateGroupButtons = R.id.templateGroupButtons;
    public static final int templateGuide = R.id.templateGuide;
    public static final int templateHint = R.id.templateHint;
    public static final int templateSelectPanel = R.id.templateSelectPanel;
    public static final int template_group_indicator = R.id.template_group_indicator;
    public static final int thirdOptionLabel = R.id.thirdOptionLabel;
    public static final int verticalButton = R.id.verticalButton;
    public static final int zoomFrame = R.id.zoomFrame;
}
