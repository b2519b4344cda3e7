package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.bool) under the names the code uses.
 */
public final class BoolResources {

    private BoolResources() {
    }

    public static final int softFocusEnabled = R.bool.softFocusEnabled;
    public static final int cheki_filter_enabled = R.bool.cheki_filter_enabled;
    public static final int single_line_title = R.bool.single_line_title;
}
