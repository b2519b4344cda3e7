package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.bool) under the names the code uses.
 */
public final class BoolResources {

    private BoolResources() {
    }

    public static final int softFocusEnabled = R.bool.softFocusEnabled;
}
