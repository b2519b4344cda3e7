package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class ResourceValues {

    private ResourceValues() {
    }

    public static final int templateOverlay = R.layout.template_overlay;
}
