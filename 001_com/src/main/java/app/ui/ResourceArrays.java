/*
 * Keeps the R.array id resolutionLimits under a constant name.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * <b>arrayリソースID 定数群</b>
 */
public abstract class ResourceArrays {

    public static final int resolutionLimits = R.array.resolutionLimits;
}
