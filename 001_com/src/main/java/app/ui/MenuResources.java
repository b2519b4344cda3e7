/*
 * Holds the R.menu id menu_init as a constant for callers.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/** Menus (R.menu). */
public final class MenuResources {
    public static final int menu_init = R.menu.menu_init;
}
