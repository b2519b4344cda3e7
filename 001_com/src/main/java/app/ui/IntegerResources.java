/*
 * Gives R.integer ids constant names; each is an id to pass to Resources.getInteger, not the
 * number itself.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/** Integer resources (R.integer). */
public final class IntegerResources {
    public static final int template_group_limit = R.integer.template_group_limit;
    public static final int DEFAULT_PASSWORD = R.integer.defaultPassword;
    public static final int DEFAULT_PORT = R.integer.defaultPrinterPort;
    public static final int thumbnailWidth = R.integer.my_template_thumbnail_width;
    public static final int thumbnailHeight = R.integer.my_template_thumbnail_height;
    /**
     * Holds the same id as DEFAULT_PORT, so both read the same value.
     */
    public static final int UI_PREFERENCE_UI_DEVELOPER = R.integer.defaultPrinterPort;
}
