package res;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.layout) under the names the code uses.
 */
public final class Layouts {

    private Layouts() {
    }

    public static final int fontFormatPanel = R.layout.font_format_panel;
}
