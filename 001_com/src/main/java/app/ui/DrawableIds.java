/*
 * Maps the R.drawable ids frame_enabled and frame_disabled to Java constants.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>drawableリソースID 定数群</b>
 */
public abstract class DrawableIds {

    public static final int frameEnabled = R.drawable.frame_enabled;
    public static final int frameDisabled = R.drawable.frame_disabled;
}
