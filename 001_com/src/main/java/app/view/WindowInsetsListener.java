/*
 * Callback given a view and WindowInsetsCompat insets that returns the insets to apply.
 */
package app.view;

import android.view.View;

public interface WindowInsetsListener {
    WindowInsetsCompat onApplyInsets(View target, WindowInsetsCompat insets);
}
