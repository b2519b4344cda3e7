package startup;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Prepares the process before any component is created. Called from
 * {@code InstaxShareAppication.attachBaseContext}.
 */
public final class ContextInitializer {

    private ContextInitializer() {}

    /** Installs the secondary dex files where the platform does not load them itself. */
    public static void attach(Context context) {
        MultiDex.install(context);
    }
}
