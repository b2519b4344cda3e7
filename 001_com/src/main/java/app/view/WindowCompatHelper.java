package app.view;

import android.view.Window;

import androidx.core.view.WindowCompat;

/**
 * Lets a screen draw behind the system bars.
 */
public final class WindowCompatHelper {

    private WindowCompatHelper() {
    }

    public static void setEdgeToEdge(Window window, boolean edgeToEdge) {
        WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge);
    }
}
