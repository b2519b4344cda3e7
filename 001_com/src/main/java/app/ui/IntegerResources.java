package app.ui;

import com.elsadex.instaxshare.R;

/** Integer resources (R.integer). */
public final class IntegerResources {
    public static final int template_group_limit = R.integer.template_group_limit;
}
