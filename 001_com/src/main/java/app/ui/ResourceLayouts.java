/*
 * Holds the R.layout ids of the settings menu screen and of a printer information dialog.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Layouts of the settings menu.
 */
public final class ResourceLayouts {

    public static final int activitySettingMenu = R.layout.activity_setting_menu;
    public static final int printerInfoDialog = R.layout.printer_info_dialog;
}
