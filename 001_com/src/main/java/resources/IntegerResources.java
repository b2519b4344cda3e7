/*
 * Names two integer resource ids; the values live in resource files.
 */
package resources;

import com.elsadex.instaxshare.R;

/** Integer resources (R.integer). */
public final class IntegerResources {
    public static final int location_retry_count = R.integer.location_retry_count;
    public static final int weather_cache_expiry_millis = R.integer.weather_cache_expiry_millis;
}
