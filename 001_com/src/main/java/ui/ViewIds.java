package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static final int attentionMark = R.id.attentionMark;
    public static final int imageContainer = R.id.imageContainer;
    public static final int loadingProgress = R.id.loadingProgress;
    public static final int nowPrintCountText = R.id.nowPrintCountText;
    public static final int photoButton = R.id.photoButton;
    public static final int printCountText = R.id.printCountText;
    public static final int scalableImage = R.id.scalableImage;
    public static final int selectFrame = R.id.selectFrame;
    public static final int closeButton = R.id.closeButton;
    public static final int confirmPasswordEdit = R.id.confirmPasswordEdit;
    public static final int currentPasswordEdit = R.id.currentPasswordEdit;
    public static final int currentPasswordLabel = R.id.currentPasswordLabel;
    public static final int filmExchangeImage = R.id.filmExchangeImage;
    public static final int filmExchangeLayout = R.id.filmExchangeLayout;
    public static final int logButton = R.id.logButton;
    public static final int newPasswordEdit = R.id.newPasswordEdit;
    public static final int passwordCancelButton = R.id.passwordCancelButton;
    public static final int passwordContent = R.id.passwordContent;
    public static final int passwordHeaderText = R.id.passwordHeaderText;
    public static final int passwordOkButton = R.id.passwordOkButton;
    public static final int passwordSpacer = R.id.passwordSpacer;
    public static final int passwordToggle = R.id.passwordToggle;
    public static final int reprintCancelButton = R.id.reprintCancelButton;
    public static final int reprintOkButton = R.id.reprintOkButton;
    public static final int reprintRoot = R.id.reprintRoot;
    public static final int reprintToggle = R.id.reprintToggle;
    public static final int settingPasswordRoot = R.id.settingPasswordRoot;
}
