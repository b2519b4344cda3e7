/*
 * Gathers R.layout ids under short names, for passing to setContentView or a LayoutInflater. The
 * fields are static final ints copied from R, so nothing here needs state or an instance.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class ResourceIdsG {

    /**
     * Private, so no instance is ever made; only the static fields are used.
     */
    private ResourceIdsG() {
    }

    public static final int editTextPanel = R.layout.edit_text_panel;
    public static final int activitySelectPrinterModel = R.layout.activity_select_printer_model;
    public static final int activitySettingPrinter = R.layout.activity_setting_printer;
    public static final int activityUserAgreement = R.layout.activity_user_agreement;
    public static final int defaultTemplateGrid = R.layout.default_template_grid;
    public static final int activity_preview = R.layout.activity_preview;
    /**
     * Each of the four SNS template layouts, cloud, facebook, instagram and weibo, has a plain
     * field and an _sp3 field; templateOverlay and templateOverlaySp3 follow the same pattern.
     */
    public static final int cloud = R.layout.template_sns_cloud;
    public static final int cloud_sp3 = R.layout.template_sns_cloud_sp3;
    public static final int facebook = R.layout.template_sns_facebook;
    public static final int facebook_sp3 = R.layout.template_sns_facebook_sp3;
    /**
     * fileTemplate and resourceTemplate differ only in the layout they name: template_file and
     * template_resource.
     */
    public static final int fileTemplate = R.layout.template_file;
    /**
     * horizontal and vertical name template_horizontal and template_vertical.
     */
    public static final int horizontal = R.layout.template_horizontal;
    public static final int instagram = R.layout.template_sns_instagram;
    public static final int instagram_sp3 = R.layout.template_sns_instagram_sp3;
    public static final int resourceTemplate = R.layout.template_resource;
    public static final int templateOverlay = R.layout.template_overlay;
    public static final int templateOverlaySp3 = R.layout.template_overlay_sp3;
    public static final int vertical = R.layout.template_vertical;
    public static final int weibo = R.layout.template_sns_weibo;
    public static final int weibo_sp3 = R.layout.template_sns_weibo_sp3;
    public static final int main = R.layout.main;
    public static final int webview = R.layout.webview;
    /**
     * Holds the id of template_grid_item.
     */
    public static final int O = R.layout.template_grid_item;
    public static final int scalable_view = R.layout.scalable_view;
    public static final int activity_hash_tag_print = R.layout.activity_hash_tag_print;
    public static final int hash_tag_list_item = R.layout.hash_tag_list_item;
}
