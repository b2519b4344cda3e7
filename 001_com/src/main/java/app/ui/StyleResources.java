/*
 * Gathers style resource IDs as static ints, including Theme_Dialog, which ProgressDialog2 passes
 * to its superclass. Some are numeric literals and the rest are read from the generated R class.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>スタイルリソースID 定数群</b>
 */
public abstract class StyleResources {

    /** ダイアログ用テーマ */
    public static int Theme_Dialog = 2131689815;

    public static int STYLE_7F0F020A = 2131689994;

    public static int STYLE_7F0F021E = 2131690014;

    public static int STYLE_7F0F0228 = 2131690024;

    public static int STYLE_7F0F022D = 2131690029;
    public static int b = com.elsadex.instaxshare.R.style.FirmwareMessage_Normal;
    public static int e = com.elsadex.instaxshare.R.style.FirmwareMessage_Emphasis;
    public static int filmTextStyle = R.style.filmTextStyle;
    public static int template_label = R.style.template_label;
}
