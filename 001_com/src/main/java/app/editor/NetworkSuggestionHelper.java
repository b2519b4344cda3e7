package app.editor;

/**
 * Called by WifiControl2 just before it builds a network suggestion (Android 10 and later). The
 * suggestion builder needs no set-up here, so there is nothing to prepare.
 */
abstract class NetworkSuggestionHelper {

    static void prepare() {
    }
}
