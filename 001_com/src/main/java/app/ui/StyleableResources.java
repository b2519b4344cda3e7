/*
 * Holds styleable attribute ID arrays, each with the index of every attribute within its array, in
 * the form obtainStyledAttributes and TypedArray lookups use. Each INDEX field points into the
 * ATTRS array declared just before it. The fields taken from R pair the customImageButton,
 * FontFitTextView, FontFitWithWidthTextView and roundRectLinearLayout arrays with their attribute
 * indexes.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>スタイル属性（styleable）定数群</b>
 *
 * <p>属性IDの配列と、その配列内でのインデックスを保持する。</p>
 */
public abstract class StyleableResources {

    public static int[] ATTRS_7F0400B6 = {2130968758, 2130968960, 2130968966, 2130968986, 2130969006};

    /**
     * It has no initializer, so it is 0, the first slot of ATTRS_7F0400B6. The indexes that follow
     * run from 1 to 4 and cover its five entries.
     */
    public static int INDEX_7F0400B6;

    public static int INDEX_7F040180 = 1;

    public static int INDEX_7F040186 = 2;

    public static int INDEX_7F04019A = 3;

    public  static int INDEX_7F0401AE = 4;

    public static int[] ATTRS_7F040000 = {2130968576, 2130968851, 2130968852, 2130968854};

    /**
     * This is 0 by default; with 1 to 3 below, the four fields cover all four entries of
     * ATTRS_7F040000.
     */
    public static int INDEX_7F040000;

    public  static int INDEX_7F040113 = 1;

    public   static int INDEX_7F040114 = 2;

    public   static int INDEX_7F040116 = 3;

    public static int[] ATTRS_7F040117 = {2130968855};

    /**
     * This is 0 by default, the only valid index into the one-element ATTRS_7F040117.
     */
    public static int INDEX_7F040117;

    public static int[] ATTRS_7F0401A6 = {2130968998};

    /**
     * This is 0 by default, the only valid index into the one-element ATTRS_7F0401A6.
     */
    public static int INDEX_7F0401A6;

    /**
     * These are read from R when the class loads, so they follow the generated IDs and need no
     * change when resources are renumbered.
     */
    public static int[] customImageButton = R.styleable.customImageButton;
    public static int customImageButtonMenuType = R.styleable.customImageButton_MenuType;
    public static int customImageButtonSecondMenuType = R.styleable.customImageButton_SecondMenuType;
    public static int customImageButtonNormalImage = R.styleable.customImageButton_NormalImage;
    public static int customImageButtonPressImage = R.styleable.customImageButton_PressImage;
    public static int customImageButtonDisableImage = R.styleable.customImageButton_DisableImage;
    public static int[] FontFitTextView = R.styleable.FontFitTextView;
    public static int FontFitTextView_lines = R.styleable.FontFitTextView_lines;
    public static int FontFitTextView_fitMode = R.styleable.FontFitTextView_fitMode;
    public static int FontFitTextView_fitAxis = R.styleable.FontFitTextView_fitAxis;
    public static int FontFitTextView_fitWidth = R.styleable.FontFitTextView_fitWidth;
    public static int[] FontFitWithWidthTextView = R.styleable.FontFitWithWidthTextView;
    public static int FontFitWithWidthTextView_bold = R.styleable.FontFitWithWidthTextView_bold;
    public static int[] roundRectLinearLayout = R.styleable.roundRectLinearLayout;
    public static int roundRectLinearLayoutRound = R.styleable.roundRectLinearLayout_Round;
}
