package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.integer) under the names the code uses.
 */
public final class IntegerRes {

    private IntegerRes() {
    }

    public static final int kumiBaseHeight = R.integer.kumiBaseHeight;
    public static final int kumiBaseWidth = R.integer.kumiBaseWidth;
}
