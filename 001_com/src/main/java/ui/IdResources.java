package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.id) under the names the code uses.
 */
public final class IdResources {

    private IdResources() {
    }

    public static final int adjustLabel = R.id.adjustLabel;
    public static final int adjustLayout = R.id.adjustLayout;
    public static final int adjustTabButton = R.id.adjustTabButton;
    public static final int adjustTabText = R.id.adjustTabText;
    public static final int adjustValueText = R.id.adjustValueText;
    public static final int applyButton = R.id.applyButton;
    public static final int applyButtonText = R.id.applyButtonText;
    public static final int brightnessLabel = R.id.brightnessLabel;
    public static final int brightnessSeekBar = R.id.brightnessSeekBar;
    public static final int contrastLabel = R.id.contrastLabel;
    public static final int contrastSeekBar = R.id.contrastSeekBar;
    public static final int cropLabel = R.id.cropLabel;
    public static final int customTabButton = R.id.customTabButton;
    public static final int customTabText = R.id.customTabText;
    public static final int editBottomBar = R.id.editBottomBar;
    public static final int editOverlay = R.id.editOverlay;
    public static final int filterButtonContainer = R.id.filterButtonContainer;
    public static final int filterResetButton = R.id.filterResetButton;
    public static final int filterResetText = R.id.filterResetText;
    public static final int filterTabButton = R.id.filterTabButton;
    public static final int filterTabText = R.id.filterTabText;
    public static final int rotateLabel = R.id.rotateLabel;
    public static final int rotateSeekBar = R.id.rotateSeekBar;
    public static final int rotateTickSpaceEnd = R.id.rotateTickSpaceEnd;
    public static final int rotateTickSpaceStart = R.id.rotateTickSpaceStart;
    public static final int rotateTickText1 = R.id.rotateTickText1;
    public static final int rotateTickText2 = R.id.rotateTickText2;
    public static final int rotateTickText3 = R.id.rotateTickText3;
    public static final int rotateTickText4 = R.id.rotateTickText4;
    public static final int rotateTickText5 = R.id.rotateTickText5;
    public static final int rotateTicks = R.id.rotateTicks;
    public static final int rotateValueText = R.id.rotateValueText;
    public static final int saturationLabel = R.id.saturationLabel;
    public static final int saturationSeekBar = R.id.saturationSeekBar;
    public static final int saveButton = R.id.saveButton;
    public static final int scaleLabel = R.id.scaleLabel;
    public static final int scaleSeekBar = R.id.scaleSeekBar;
    public static final int scaleTickSpaceEnd = R.id.scaleTickSpaceEnd;
    public static final int scaleTickSpaceStart = R.id.scaleTickSpaceStart;
    public static final int scaleTickText1 = R.id.scaleTickText1;
    public static final int scaleTickText2 = R.id.scaleTickText2;
    public static final int scaleTickText3 = R.id.scaleTickText3;
    public static final int scaleTickText4 = R.id.scaleTickText4;
    public static final int scaleTicks = R.id.scaleTicks;
    public static final int scaleValueText = R.id.scaleValueText;
    public static final int sliderPanel = R.id.sliderPanel;
    public static final int auto_power_off_cancel = R.id.auto_power_off_cancel;
    public static final int auto_power_off_ok = R.id.auto_power_off_ok;
    public static final int auto_power_off_root = R.id.auto_power_off_root;
    public static final int radio_auto_power_off_10min = R.id.radio_auto_power_off_10min;
    public static final int radio_auto_power_off_5min = R.id.radio_auto_power_off_5min;
    public static final int radio_auto_power_off_never = R.id.radio_auto_power_off_never;
    public static final int radio_filter_cheki = R.id.radio_filter_cheki;
    public static final int radio_filter_intelligence = R.id.radio_filter_intelligence;
    public static final int radio_filter_off = R.id.radio_filter_off;
    public static final int setting_app_cancel = R.id.setting_app_cancel;
    public static final int setting_app_ok = R.id.setting_app_ok;
    public static final int setting_app_root = R.id.setting_app_root;
    public static final int setting_app_title = R.id.setting_app_title;
    public static final int action_button_layout1 = R.id.action_button_layout1;
    public static final int back_button_text = R.id.back_button_text;
    public static final int back_button_text_2 = R.id.back_button_text_2;
    public static final int bottom_bar_2 = R.id.bottom_bar_2;
    public static final int button_image_edit_button = R.id.button_image_edit_button;
    public static final int button_text_edit_button = R.id.button_text_edit_button;
    public static final int default_template_button = R.id.default_template_button;
    public static final int edit_text_input_text = R.id.edit_text_input_text;
    public static final int example_changer_add_button = R.id.example_changer_add_button;
    public static final int example_changer_image_edit_button_layout2 = R.id.example_changer_image_edit_button_layout2;
    public static final int example_changer_scroll_left_button = R.id.example_changer_scroll_left_button;
    public static final int example_changer_scroll_right_button = R.id.example_changer_scroll_right_button;
    public static final int horizontal_line_10 = R.id.horizontal_line_10;
    public static final int horizontal_line_8 = R.id.horizontal_line_8;
    public static final int image_edit_button = R.id.image_edit_button;
    public static final int image_effect_preview_menu_rlayout = R.id.image_effect_preview_menu_rlayout;
    public static final int image_effect_preview_tab_rlayout = R.id.image_effect_preview_tab_rlayout;
    public static final int image_preview_image_adjust_button = R.id.image_preview_image_adjust_button;
    public static final int image_preview_view_layout2 = R.id.image_preview_view_layout2;
    public static final int log_button = R.id.log_button;
    public static final int my_template_page_center_frame = R.id.my_template_page_center_frame;
    public static final int my_template_page_scroll = R.id.my_template_page_scroll;
    public static final int my_template_preview_2_edittext_frame = R.id.my_template_preview_2_edittext_frame;
    public static final int my_template_preview_2_layout = R.id.my_template_preview_2_layout;
    public static final int my_template_preview_2_layout_2 = R.id.my_template_preview_2_layout_2;
    public static final int my_template_preview_2_layout_3 = R.id.my_template_preview_2_layout_3;
    public static final int my_template_preview_3_toolbar_text_edit_hint = R.id.my_template_preview_3_toolbar_text_edit_hint;
    public static final int my_theme_preview_3_toolbar_text_add_button1 = R.id.my_theme_preview_3_toolbar_text_add_button1;
    public static final int my_theme_preview_adjust_button = R.id.my_theme_preview_adjust_button;
    public static final int my_theme_preview_image = R.id.my_theme_preview_image;
    public static final int preview_edit_text_cancel_button = R.id.preview_edit_text_cancel_button;
    public static final int text_toolbar_extra_button = R.id.text_toolbar_extra_button;
    public static final int toolbar_button_back = R.id.toolbar_button_back;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int cropButton = R.id.cropButton;
    public static final int printCountButton = R.id.printCountButton;
    public static final int rttGuide = R.id.rttGuide;
    public static final int scalable_image = R.id.scalable_image;
    public static final int template_list = R.id.template_list;
}
