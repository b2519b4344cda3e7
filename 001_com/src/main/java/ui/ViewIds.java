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
}
