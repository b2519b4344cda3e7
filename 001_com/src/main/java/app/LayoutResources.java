package app;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class LayoutResources {

    private LayoutResources() {
    }

    public static final int scalableView = R.layout.scalable_view;
}
