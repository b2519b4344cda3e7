package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.color) under the names the code uses.
 */
public final class Colors {

    private Colors() {
    }

}
