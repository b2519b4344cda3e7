/*
 * Gives the view ids (R.id) of the information screens, the connection status overlay, the preview
 * and the share menu the names the code uses. Unlike the drawable classes it declares no private
 * constructor, so it can be instantiated, but it holds only static fields.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * View ids of the information screens.
 */
public final class IdRes {

    public static final int appListView = R.id.appListView;
    public static final int appMenuItem = R.id.appMenuItem;
    /**
     * backButton and helpCloseButton belong to other screens, and the qanda screen has its own
     * qandaBackButton and qandaCloseButton. A lookup must use the id from the layout that is
     * actually inflated.
     */
    public static final int backButton = R.id.backButton;
    public static final int helpCloseButton = R.id.helpCloseButton;
    public static final int helpContent = R.id.helpContent;
    public static final int ossMenuItem = R.id.ossMenuItem;
    public static final int ossRootView = R.id.ossRootView;
    public static final int ossWebView = R.id.ossWebView;
    public static final int qandaBackButton = R.id.qandaBackButton;
    public static final int qandaCloseButton = R.id.qandaCloseButton;
    public static final int qandaMenuItem = R.id.qandaMenuItem;
    public static final int qandaRootView = R.id.qandaRootView;
    public static final int qandaWebView = R.id.qandaWebView;
    public static final int termsMenuItem = R.id.termsMenuItem;
    public static final int titleText = R.id.titleText;
    public static final int versionText = R.id.versionText;
    public static final int otherAppImage = R.id.otherAppImage;
    public static final int otherAppName = R.id.otherAppName;
    public static final int otherAppDetail = R.id.otherAppDetail;
    public static final int connect_view = R.id.connect_view;
    public static final int maskView = R.id.maskView;
    public static final int progressIcon = R.id.progressIcon;
    public static final int statusText = R.id.statusText;
    public static final int statusView = R.id.statusView;
    /**
     * These names differ from their resources. bottomLayout is preview_container_layout and
     * previewContainer is my_template_preview_2_layout_2, so the field called previewContainer
     * does not point at preview_container_layout.
     */
    public static final int bottomLayout = R.id.preview_container_layout;
    public static final int previewContainer = R.id.my_template_preview_2_layout_2;
    /**
     * Holds the editControls view id.
     */
    public static final int t7 = R.id.editControls;
    public static final int btn_next = R.id.btn_next;
    public static final int btn_prev = R.id.btn_prev;
    public static final int header = R.id.header;
    public static final int header_memories = R.id.header_memories;
    public static final int message_text = R.id.message_text;
    public static final int title_small = R.id.title_small;
    public static final int bottom_bar = R.id.bottom_bar;
    public static final int image_area = R.id.image_area;
    public static final int main_container = R.id.main_container;
    public static final int share_menu_cancel = R.id.share_menu_cancel;
    public static final int share_menu_list = R.id.share_menu_list;
}
