/*
 * Each field is an R.bool id, not the flag; the true or false value has to be read from the app's
 * resources.
 */
package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Switches of the settings menu.
 */
public final class ResourceBools {

    public static final int altTitleEnabled = R.bool.altTitleEnabled;
    public static final int contactEnabled = R.bool.contactEnabled;
    public static final int specialSiteEnabled = R.bool.specialSiteEnabled;
}
