/*
 * Gives three R.bool ids code-side names; the true or false value itself is still read through a
 * Context's resources.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>boolリソースID 定数群</b>
 */
public abstract class BoolResources {

    public static final int largeScreen = R.bool.largeScreen;
    public static final int languageSetupEnabled = R.bool.languageSetupEnabled;
    public static final int groupListEnabled = R.bool.groupListEnabled;
}
