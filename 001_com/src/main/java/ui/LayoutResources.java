/*
 * Names R.layout ids for the edit panel, the setting screens, the firmware progress dialog, the
 * template preview, the reprint list, login, the camera preview and the SNS album screens. It
 * holds fields only, and the private constructor prevents instances.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class LayoutResources {

    private LayoutResources() {
    }

    public static final int layoutEditPanel = R.layout.layout_edit_panel;
    /**
     * Holds the dialog_firmware_progress layout id.
     */
    public static final int J = R.layout.dialog_firmware_progress;
    public static final int activity_setting_app = R.layout.activity_setting_app;
    public static final int activity_setting_auto_power_off = R.layout.activity_setting_auto_power_off;
    /**
     * Names mix camelCase and the resource's own snake_case, as in settingPassword next to
     * activity_setting_app, so search in both styles when looking for a layout.
     */
    public static final int settingPassword = R.layout.activity_setting_password;
    public static final int settingPrinterReprint = R.layout.activity_setting_printer_reprint;
    /**
     * Holds the activity_setting_printer_firmversion layout id.
     */
    public static final int v = R.layout.activity_setting_printer_firmversion;
    public static final int screen_my_template_preview = R.layout.screen_my_template_preview;
    public static final int activityReprintList = R.layout.activity_reprint_list;
    public static final int activity_insta_login = R.layout.activity_insta_login;
    public static final int camera_preview = R.layout.camera_preview;
    public static final int photoSnsAlbum = R.layout.photo_sns_album;
    public static final int photo_grid_item = R.layout.photo_grid_item;
    public static final int shareBgSelectActivity = R.layout.share_bg_select_activity;
}
