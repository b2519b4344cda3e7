/*
 * Maps more R.drawable ids, such as film frames, print marks, the template header and print icons,
 * and the group bar icons and background, to the names the code uses. All of them are static final
 * ints with no behaviour.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.drawable) under the names the code uses.
 */
public final class DrawableRes {

    private DrawableRes() {
    }

    public static final int attentionMark = R.drawable.attention_mark;
    public static final int innerFilmFrame = R.drawable.inner_film_frame;
    public static final int outerFilmFrame = R.drawable.outer_film_frame;
    public static final int printedMark = R.drawable.printed_mark;
    public static final int selectedBorder = R.drawable.selected_border;
    /**
     * Field names do not always follow the resource names. headerBackground resolves to the
     * connected header drawable and status_disconnected, below, to the disconnected one, so trace
     * an image by its resource name.
     */
    public static final int headerBackground = R.drawable.my_template_header_connected;
    public static final int printIconDisabled = R.drawable.my_template_print_disabled;
    public static final int printIconEnabled = R.drawable.my_template_print_enabled;
    /**
     * Holds the my_template_thumbnail_button drawable id.
     */
    public static final int s = R.drawable.my_template_thumbnail_button;
    public static final int status_disconnected = R.drawable.my_template_header_disconnected;
    public static final int disconnectedBackground = R.drawable.disconnected_background;
    /**
     * Seven group icons (all, limited, other, pair, seasonal, simple, split) match the seven group
     * labels in StringRes one to one by name.
     */
    public static final int groupAllIcon = R.drawable.group_all_icon;
    public static final int groupBarBackground = R.drawable.group_bar_background;
    public static final int groupLimitedIcon = R.drawable.group_limited_icon;
    public static final int groupOtherIcon = R.drawable.group_other_icon;
    public static final int groupPairIcon = R.drawable.group_pair_icon;
    public static final int groupSeasonalIcon = R.drawable.group_seasonal_icon;
    public static final int groupSeparator = R.drawable.group_separator;
    public static final int groupSimpleIcon = R.drawable.group_simple_icon;
    public static final int groupSplitIcon = R.drawable.group_split_icon;
    public static final int print_background = R.drawable.print_background;
}
