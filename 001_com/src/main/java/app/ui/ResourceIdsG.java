package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class ResourceIdsG {

    private ResourceIdsG() {
    }

    public static final int editTextPanel = R.layout.edit_text_panel;
    public static final int activitySelectPrinterModel = R.layout.activity_select_printer_model;
    public static final int activitySettingPrinter = R.layout.activity_setting_printer;
    public static final int activityUserAgreement = R.layout.activity_user_agreement;
    public static final int defaultTemplateGrid = R.layout.default_template_grid;
}
