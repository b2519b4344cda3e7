package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class ResourceIdsG {

    private ResourceIdsG() {
    }

    public static final int editTextPanel = R.layout.edit_text_panel;
}
