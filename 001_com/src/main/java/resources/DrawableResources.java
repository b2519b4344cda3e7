/*
 * Names the notification icon's drawable id.
 */
package resources;

import com.elsadex.instaxshare.R;

/** Drawables (R.drawable). */
public final class DrawableResources {
    public static final int notificationIcon = R.drawable.notification_icon;
}
