package template;

import android.content.Context;

/**
 * STAND-IN for the push/marketing SDK's set-up call (the SDK is not served): it keeps the two
 * keys the app hands over; nothing is sent.
 */
public final class TemplateTypes {

    private static String firstKey;
    private static String secondKey;

    private TemplateTypes() {}

    public static synchronized void applyTemplate(Context context, String first, String second) {
        firstKey = first;
        secondKey = second;
    }
}
