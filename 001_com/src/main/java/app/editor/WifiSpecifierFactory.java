/*
 * Creates a fresh WifiNetworkSpecifier builder on each call.
 */
package app.editor;

import android.net.wifi.WifiNetworkSpecifier;

public abstract class WifiSpecifierFactory {

    public static WifiNetworkSpecifier.Builder newBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
