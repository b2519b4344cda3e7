/*
 * Holds a platform pointer icon stored as a plain Object. Instances come only from
 * createSystemIcon, and getIcon returns the wrapped icon.
 */
package app.view;

import android.content.Context;
import android.os.Build;
import android.view.PointerIcon;

/**
 * Pointer icons represent the appearance of the mouse cursor.
 */
public final class PointerIconCompat {

    private Object icon;

    private PointerIconCompat(Object icon) {
        this.icon = icon;
    }
    
    /**
     * API 24 未満ではアイコンを持たない
     */
    public static PointerIconCompat createSystemIcon(Context context, int iconType) {
        // VERSION_CODES.N is API 24, the level at which PointerIcon.getSystemIcon is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new PointerIconCompat(PointerIcon.getSystemIcon(context, iconType));
        } else {
            return new PointerIconCompat(null);
        }
    }

    public Object getIcon() {
        return icon;
    }
}
