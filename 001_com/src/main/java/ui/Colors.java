/*
 * Holds R.color ids for the normal and selected states, the template base and text, seven numbered
 * photo layouts and seven numbered footer texts.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class Colors {

    /**
     * The private constructor keeps the class to its constants.
     */
    private Colors() {
    }
    public static final int normalColor = R.color.normalColor;
    /**
     * The photo entries come in pairs: each of the numbers 1 to 7 has a top colour and a bottom
     * colour, fourteen ids in all.
     */
    public static final int only_photo1_bottom = R.color.only_photo1_bottom;
    public static final int only_photo1_top = R.color.only_photo1_top;
    public static final int only_photo2_bottom = R.color.only_photo2_bottom;
    public static final int only_photo2_top = R.color.only_photo2_top;
    public static final int only_photo3_bottom = R.color.only_photo3_bottom;
    public static final int only_photo3_top = R.color.only_photo3_top;
    public static final int only_photo4_bottom = R.color.only_photo4_bottom;
    public static final int only_photo4_top = R.color.only_photo4_top;
    public static final int only_photo5_bottom = R.color.only_photo5_bottom;
    public static final int only_photo5_top = R.color.only_photo5_top;
    public static final int only_photo6_bottom = R.color.only_photo6_bottom;
    public static final int only_photo6_top = R.color.only_photo6_top;
    public static final int only_photo7_bottom = R.color.only_photo7_bottom;
    public static final int only_photo7_top = R.color.only_photo7_top;
    /**
     * selectedColor sits apart from normalColor in the list but forms the other half of the same
     * pair of states.
     */
    public static final int selectedColor = R.color.selectedColor;
    public static final int template_base = R.color.template_base;
    public static final int template_text = R.color.template_text;
    /**
     * Footer text colours run from 01 to 07, one id per number, with no top or bottom split.
     */
    public static final int text01_footer = R.color.text01_footer;
    public static final int text02_footer = R.color.text02_footer;
    public static final int text03_footer = R.color.text03_footer;
    public static final int text04_footer = R.color.text04_footer;
    public static final int text05_footer = R.color.text05_footer;
    public static final int text06_footer = R.color.text06_footer;
    public static final int text07_footer = R.color.text07_footer;
}
