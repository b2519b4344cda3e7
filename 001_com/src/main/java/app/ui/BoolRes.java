package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Resource ids (R.bool) under the names the code uses.
 */
public final class BoolRes {

    private BoolRes() {
    }

    public static final int pairTemplateEnabled = R.bool.pairTemplateEnabled;
    public static final int splitTemplateEnabled = R.bool.splitTemplateEnabled;
}
