package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class LayoutResources {

    private LayoutResources() {
    }

    public static final int layoutEditPanel = R.layout.layout_edit_panel;
}
