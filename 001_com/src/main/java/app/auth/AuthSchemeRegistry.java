/*
 * Holds authentication scheme factories keyed by name in a map ordered by first insertion.
 * Registration is synchronized, and a null name or null factory is rejected with
 * IllegalArgumentException.
 */
package app.auth;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AuthSchemeRegistry {
    private final Map<String, AuthSchemeFactory> schemes;

    public AuthSchemeRegistry() {
        this.schemes = new LinkedHashMap<String, AuthSchemeFactory>();
    }


    public synchronized void register(final String name, final AuthSchemeFactory factory) {
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("Authentication scheme factory may not be null");
        }
        // Keys are lower-cased with the English locale, so "Basic" and "BASIC" share one entry and
        // a later registration replaces the earlier factory.
        this.schemes.put(name.toLowerCase(Locale.ENGLISH), factory);
    }
}
