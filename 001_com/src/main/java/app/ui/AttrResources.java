/*
 * Gathers attribute and animation resource IDs as static ints in one place. Some are fixed numeric
 * literals and the rest are read from the generated R class when the class loads.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>リソースID 定数群</b>
 */
public abstract class AttrResources {

    public static int attrOne = 2130771980;

    public static int attrTwo = 2130772001;

    public static int attrThree = 2130772002;
    /**
     * spinnerAnimation and animation_loading hold the same anim resource, so either name gives the
     * same animation.
     */
    public static int spinnerAnimation = com.elsadex.instaxshare.R.anim.my_template_loading;
    public static int animation_loading = com.elsadex.instaxshare.R.anim.my_template_loading;
    public static int fadeIn = R.anim.fade_in;
    public static int zoomIn = R.anim.zoom_in;
    public static int zoomOut = R.anim.zoom_out;
}
