/*
 * Gives view ids from the generated R.id class constant names that the rest of the code uses,
 * mostly under the same name as the resource, with a few names that differ and two that share one
 * id.
 */
package app;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class ResourceIds {

    /**
     * The private constructor stops the class from being instantiated, because it only holds
     * constants.
     */
    private ResourceIds() {
    }

    /**
     * Each value equals the R.id field it names, so these constants can be passed anywhere a view
     * id is expected, and renaming a resource means changing the right-hand side here.
     */
    public static final int adjustPanel = R.id.adjustPanel;
    public static final int adjustText = R.id.adjustText;
    public static final int backButton = R.id.backButton;
    public static final int backButton2 = R.id.backButton2;
    public static final int bannerImage = R.id.bannerImage;
    public static final int bottomBar = R.id.bottomBar;
    public static final int bottomLayout = R.id.bottomLayout;
    public static final int buttonLayout = R.id.buttonLayout;
    public static final int buttonRow = R.id.buttonRow;
    public static final int cancelButton = R.id.cancelButton;
    public static final int cancelLabel = R.id.cancelLabel;
    public static final int closeButton = R.id.closeButton;
    public static final int completeHintText = R.id.completeHintText;
    public static final int containerLayout = R.id.containerLayout;
    public static final int counterText = R.id.counterText;
    public static final int editButtonArea = R.id.editButtonArea;
    public static final int editPanel = R.id.editPanel;
    public static final int filmFrame = R.id.filmFrame;
    public static final int filmItem = R.id.filmItem;
    public static final int filmLayout = R.id.filmLayout;
    /**
     * The name on the left differs from the resource here: firstOptionButton holds the id of
     * firstTabButton, so a search for the resource name will not find this constant.
     */
    public static final int firstOptionButton = R.id.firstTabButton;
    public static final int footerLayout = R.id.footerLayout;
    public static final int frameLayout = R.id.frameLayout;
    public static final int leftArrowButton = R.id.leftArrowButton;
    public static final int leftImage = R.id.leftImage;
    public static final int mainLayout = R.id.mainLayout;
    public static final int menuButton = R.id.menuButton;
    public static final int nextButton = R.id.nextButton;
    public static final int overlayView = R.id.overlayView;
    public static final int previewBay = R.id.previewBay;
    public static final int previewImage = R.id.previewImage;
    public static final int previewLayout = R.id.previewLayout;
    public static final int printButton = R.id.printButton;
    public static final int progress = R.id.progress;
    public static final int rightArrowButton = R.id.rightArrowButton;
    public static final int rightImage = R.id.rightImage;
    public static final int shareButton = R.id.shareButton;
    public static final int statusText = R.id.statusText;
    public static final int subtitleText = R.id.subtitleText;
    public static final int templateButtonArea = R.id.templateButtonArea;
    public static final int thumbnailScroll = R.id.thumbnailScroll;
    public static final int titleText = R.id.titleText;
    public static final int titleText2 = R.id.titleText2;
    public static final int titleView = R.id.titleView;
    public static final int userAdjustText = R.id.userAdjustText;
    public static final int resetButton = R.id.resetButton;
    public static final int templateEditButton = R.id.templateEditButton;
    /**
     * Like firstOptionButton, secondOptionButton and thirdOptionButton take the ids of the second
     * and third tab-button resources rather than resources of their own name.
     */
    public static final int secondOptionButton = R.id.secondTabButton;
    public static final int thirdOptionButton = R.id.thirdTabButton;
    public static final int connectPrintButton = R.id.connectPrintButton;
    /**
     * limitedCancelText holds the same id as stopPrintText further down, so both names refer to
     * the same view, and changing or removing that resource affects both names at once.
     */
    public static final int limitedCancelText = R.id.stopPrintText;
    public static final int groupTitleLayout = R.id.groupTitleLayout;
    public static final int groupTitleText = R.id.groupTitleText;
    /**
     * stopPrintText and limitedCancelText are equal values, so code that compares a clicked view's
     * id against both names cannot tell them apart.
     */
    public static final int stopPrintText = R.id.stopPrintText;
    public static final int printProgress = R.id.printProgress;
    public static final int sendingLayout = R.id.sendingLayout;
    public static final int printingLayout = R.id.printingLayout;
    public static final int statusLayout = R.id.statusLayout;
    public static final int guideLayout = R.id.guideLayout;
    public static final int infoLayout = R.id.infoLayout;
    public static final int actionLayout = R.id.actionLayout;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int statusTitleText = R.id.statusTitleText;
    public static final int errorTitleText = R.id.errorTitleText;
    public static final int sendingImage = R.id.sendingImage;
}
