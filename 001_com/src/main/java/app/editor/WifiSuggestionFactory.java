/*
 * Creates a fresh WifiNetworkSuggestion builder on each call.
 */
package app.editor;

import android.net.wifi.WifiNetworkSuggestion;

public abstract class WifiSuggestionFactory {

    public static WifiNetworkSuggestion.Builder newBuilder() {
        return new WifiNetworkSuggestion.Builder();
    }
}
