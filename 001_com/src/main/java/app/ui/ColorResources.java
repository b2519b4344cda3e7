package app.ui;

/**
 * <b>リソースID 定数群</b>
 */
public abstract class ColorResources {

    /**
     * 2131820544 is 0x7F110000, and the next field is exactly one higher.
     */
    public static int RES_7F110000 = 2131820544;

    public static int RES_7F110001 = 2131820545;
    public static int disconnectedColor = com.elsadex.instaxshare.R.color.my_template_disconnected;
}
