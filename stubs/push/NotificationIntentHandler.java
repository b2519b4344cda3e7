package push;

import android.content.Intent;

/**
 * STAND-IN for the push/marketing SDK's handler of a tap on its notification (the SDK is not
 * served). It accepts the intent and does nothing with it.
 */
public final class NotificationIntentHandler {

    private NotificationIntentHandler() {}

    public static void handleIntent(Intent intent) {
    }
}
