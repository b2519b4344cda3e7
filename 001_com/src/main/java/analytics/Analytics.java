package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Screen and event reporting. Every screen reports what the user opened and pressed through this
 * class; the events go to the analytics service ({@link FirebaseAnalytics}).
 */
public final class Analytics {

    /** Event name of a screen shown. */
    public static final String SCREEN_VIEW = "screen_view";
    /** Parameter keys of an event. */
    public static final String PARAM_SCREEN = "screen_name";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_LABEL = "label";

    private static boolean beta;

    private Analytics() {}

    /** Starts reporting; a beta build marks its events as such. */
    public static void initialize(Context context, boolean isBeta) {
        beta = isBeta;
        FirebaseAnalytics.getInstance(context).setUserProperty("build", isBeta ? "beta" : "release");
    }

    // 画面表示
    public static void trackScreen(Context context, String screen) {
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN, screen);
        FirebaseAnalytics.getInstance(context).logEvent(SCREEN_VIEW, params);
    }

    // 操作イベント（ラベル付き）
    public static void trackEventWithLabel(Context context, String category, String action, String label) {
        Bundle params = new Bundle();
        if (category != null) {
            params.putString(PARAM_CATEGORY, category);
        }
        params.putString(PARAM_ACTION, action);
        if (label != null) {
            params.putString(PARAM_LABEL, label);
        }
        FirebaseAnalytics.getInstance(context).logEvent(beta ? "beta_event" : "event", params);
    }

    // 操作イベント（category が null の画面もある）
    public static void trackEvent(Context context, String category, String action) {
        trackEventWithLabel(context, category, action, null);
    }

    // The screens were written at different times and name these calls differently; each name
    // below is the same report as the one it calls.
    public static void sendScreen(Context context, String screen) { trackScreen(context, screen); }
    public static void logScreen(Context context, String screen) { trackScreen(context, screen); }
    public static void sendScreenView(Context context, String screen) { trackScreen(context, screen); }
    public static void sendEvent(Context context, String category, String action) { trackEvent(context, category, action); }
    public static void logEvent(Context context, String category, String action) { trackEvent(context, category, action); }
    public static void trackAction(Context context, String category, String action) { trackEvent(context, category, action); }
    public static void sendEventWithLabel(Context context, String category, String action, String label) { trackEventWithLabel(context, category, action, label); }
    public static void sendEventWithValue(Context context, String category, String action, String label) { trackEventWithLabel(context, category, action, label); }
    public static void logEventWithValue(Context context, String category, String action, String label) { trackEventWithLabel(context, category, action, label); }
}
