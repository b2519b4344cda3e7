/*
 * Names R.layout ids for the bunkatsuItem layout, the radial number picker and the SNS and text
 * templates. Most templates come as a standard layout and an sp3 layout, and the caller must pick
 * the matching field itself. textTemplate and filmExchange have no sp3 variant here.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class LayoutIds {

    private LayoutIds() {
    }

    public static final int bunkatsuItem = R.layout.bunkatsu_item;
    public static final int radialNumberSelectPicker = R.layout.radial_number_select_picker;
    public static final int radialNumberSelectPickerSp3 = R.layout.radial_number_select_picker_sp3;
    public static final int filmExchange = R.layout.activity_film_exchange;
    public static final int facebookTemplate = R.layout.template_sns_facebook;
    public static final int facebookTemplateSp3 = R.layout.template_sns_facebook_sp3;
    public static final int instagramTemplate = R.layout.template_sns_instagram;
    public static final int instagramTemplateSp3 = R.layout.template_sns_instagram_sp3;
    /**
     * Resolves to the template_sns_cloud layout, even though the field is named
     * photoServiceTemplate.
     */
    public static final int photoServiceTemplate = R.layout.template_sns_cloud;
    public static final int photoServiceTemplateSp3 = R.layout.template_sns_cloud_sp3;
    public static final int textTemplate = R.layout.template_text;
    public static final int weiboTemplate = R.layout.template_sns_weibo;
    public static final int weiboTemplateSp3 = R.layout.template_sns_weibo_sp3;
}
