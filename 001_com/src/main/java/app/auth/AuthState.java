/*
 * Holds the auth scope and scheme provider for an authentication exchange; getCredentials returns
 * null and toString reports credentials as not set.
 */
package app.auth;

public class AuthState {
    private AuthScope authScope;
    private AuthSchemeProvider authScheme;

    public AuthState() {
    }

    public AuthSchemeProvider getAuthScheme() {
        return this.authScheme;
    }

    public AuthScope getAuthScope() {
        return this.authScope;
    }

    public Credentials getCredentials() {
        return null;
    }

    public void setAuthScope(AuthScope authScope) {
        this.authScope = authScope;
    }

    /**
     * Only the scope is printed; the credentials flag is fixed at false, matching getCredentials.
     */
    public String toString() {
        return "auth scope [" + this.authScope + "]; credentials set [false]";
    }
}
