/*
 * Names six R.color ids used for templates, connection state, labels, dividers and menus.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class ColorRes {

    private ColorRes() {
    }

    public static final int templateBackground = R.color.templateBackground;
    /**
     * The field name differs from the resource it points to, my_template_connected.
     */
    public static final int status_connected = R.color.my_template_connected;
    public static final int connectedBackground = R.color.connectedBackground;
    public static final int groupLabelColor = R.color.groupLabelColor;
    public static final int list_divider = R.color.list_divider;
    public static final int menu_text = R.color.menu_text;
}
