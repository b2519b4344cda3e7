package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.drawable) under the names the code uses.
 */
public final class Drawables {

    private Drawables() {
    }

}
