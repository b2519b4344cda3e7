package ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.integer) under the names the code uses.
 */
public final class IntegerResources {

    private IntegerResources() {
    }

    public static final int realtime_use_limit = R.integer.realtime_use_limit;
}
