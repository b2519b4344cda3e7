/*
 * Names three R.bool ids: other apps, Q and A, and terms of use.
 */
package ui;

import com.elsadex.instaxshare.R;

/**
 * Switches of the information screens.
 */
public final class BoolRes {

    public static final int showOtherApps = R.bool.showOtherApps;
    public static final int showQandA = R.bool.showQandA;
    public static final int showTermsOfUse = R.bool.showTermsOfUse;
}
