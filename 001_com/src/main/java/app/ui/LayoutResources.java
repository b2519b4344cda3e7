/*
 * Constant names for the R.layout ids activity_init and item_layout.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/** Layouts (R.layout). */
public final class LayoutResources {
    public static final int activity_init = R.layout.activity_init;
    public static final int itemLayout = R.layout.item_layout;
}
