/*
 * Maps R.drawable ids to constant names, so code need not name the generated R class.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>drawableリソースID 定数群</b>
 */
public abstract class DrawableResources {

    /**
     * Icons exist for sp1 and sp2 only; images exist for sp1 to sp3.
     */
    public static final int printerIconSp1 = R.drawable.printer_icon_sp1;
    public static final int printerIconSp2 = R.drawable.printer_icon_sp2;
    public static final int printerImageSp1 = R.drawable.printer_image_sp1;
    public static final int printerImageSp2 = R.drawable.printer_image_sp2;
    public static final int printerImageSp3 = R.drawable.printer_image_sp3;
    public static final int progressAnimation = R.drawable.progress_animation;
    public static final int splash = R.drawable.splash;
}
