/*
 * Gathers color resource IDs as static ints for use elsewhere. Two are fixed numeric literals, and
 * the rest are read from the generated R class when the class loads.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>リソースID 定数群</b>
 */
public abstract class ColorResources {

    public static int RES_7F110000 = 2131820544;

    public static int RES_7F110001 = 2131820545;
    public static int disconnectedColor = com.elsadex.instaxshare.R.color.my_template_disconnected;
    public static int errorBackground = R.color.errorBackground;
    public static int filmTextColor = R.color.filmTextColor;
    public static int template_bar_background = R.color.template_bar_background;
    public static int template_label_text = R.color.template_label_text;
}
