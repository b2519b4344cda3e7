/*
 * Callback given a view and its PlatformInsets that returns the insets to use.
 */
package app.view;

import android.view.View;

public interface PlatformInsetsListener {

    PlatformInsets onApplyInsets(View target, PlatformInsets insets);

}
