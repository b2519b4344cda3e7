package app.ui;

import com.elsadex.instaxshare.R;

/**
 * Integer resources of the printer connection.
 */
public final class ResourceIntegers {

    public static final int defaultPassword = R.integer.defaultPassword;
}
