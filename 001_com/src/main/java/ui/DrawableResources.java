/*
 * Names R.drawable ids for the filter buttons, mounts, pair-template icons, photo frames, progress
 * and track parts, thumbnail backgrounds, and badges and section markers. The fields are static
 * final ints with no behaviour. Normal and pressed looks are separate ids, so any code that builds
 * a pressed state has to reference both.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.drawable) under the names the code uses.
 */
public final class DrawableResources {

    private DrawableResources() {
    }

    /**
     * Each of the five filters (monotone, quality, sepia, soft focus, standard) has a normal id
     * and a pressed id, so adding a filter means adding both.
     */
    public static final int filterMonotone = R.drawable.filter_monotone;
    public static final int filterMonotonePressed = R.drawable.filter_monotone_pressed;
    public static final int filterQuality = R.drawable.filter_quality;
    public static final int filterQualityPressed = R.drawable.filter_quality_pressed;
    public static final int filterSeparator = R.drawable.filter_separator;
    public static final int filterSepia = R.drawable.filter_sepia;
    public static final int filterSepiaPressed = R.drawable.filter_sepia_pressed;
    public static final int filterSoftFocus = R.drawable.filter_soft_focus;
    public static final int filterSoftFocusPressed = R.drawable.filter_soft_focus_pressed;
    public static final int filterStandard = R.drawable.filter_standard;
    public static final int filterStandardPressed = R.drawable.filter_standard_pressed;
    /**
     * Mounts and photo frames each have a plain and a square variant, and the mounts also split
     * into normal and pressed.
     */
    public static final int mountNormal = R.drawable.mount_normal;
    public static final int mountPressed = R.drawable.mount_pressed;
    public static final int mountSquareNormal = R.drawable.mount_square_normal;
    public static final int mountSquarePressed = R.drawable.mount_square_pressed;
    /**
     * Only the suffixes 01 to 03 exist, so any index past three has no icon in this class.
     */
    public static final int pairTemplateIcon01 = R.drawable.pair_template_icon01;
    public static final int pairTemplateIcon02 = R.drawable.pair_template_icon02;
    public static final int pairTemplateIcon03 = R.drawable.pair_template_icon03;
    public static final int photoFrame = R.drawable.photo_frame;
    public static final int photoFrameSquare = R.drawable.photo_frame_square;
    /**
     * The progress bar is kept as a base, a fill and two ends, and the track as center, left,
     * right, a mark and a thumb. They are separate ids, not one combined drawable.
     */
    public static final int progress_base = R.drawable.progress_base;
    public static final int progress_fill = R.drawable.progress_fill;
    public static final int progress_left = R.drawable.progress_left;
    public static final int progress_right = R.drawable.progress_right;
    public static final int thumbnailBackgroundNormal = R.drawable.thumbnail_background_normal;
    public static final int thumbnailBackgroundPressed = R.drawable.thumbnail_background_pressed;
    public static final int trackCenter = R.drawable.track_center;
    public static final int trackLeft = R.drawable.track_left;
    public static final int trackMark = R.drawable.track_mark;
    public static final int trackRight = R.drawable.track_right;
    public static final int trackThumb = R.drawable.track_thumb;
    /**
     * Resolves to the same drawable as DrawableRes.status_disconnected; the field name does not
     * reflect the resource it points to.
     */
    public static final int android_drawable_color_0xFF404040 = R.drawable.my_template_header_disconnected;
    public static final int templateGroupIcon = R.drawable.template_group_icon;
    public static final int template_divider = R.drawable.template_divider;
    public static final int badgeIcon = R.drawable.badge_icon;
    public static final int empty_cell = R.drawable.empty_cell;
    public static final int iconSave = R.drawable.icon_save;
    public static final int iconSavePressed = R.drawable.icon_save_pressed;
    public static final int loadingAnimation = R.drawable.loading_animation;
    public static final int secondBadgeIcon = R.drawable.second_badge_icon;
    /**
     * Closed and open are two separate ids, and nothing in this class switches between them.
     */
    public static final int section_closed = R.drawable.section_closed;
    public static final int section_open = R.drawable.section_open;
}
