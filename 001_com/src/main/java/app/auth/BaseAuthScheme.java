/*
 * Abstract base for auth schemes that passes null to the AuthSchemeBase constructor.
 */
package app.auth;

import app.httpcore.AuthSchemeBase;

public abstract class BaseAuthScheme extends AuthSchemeBase {

    protected BaseAuthScheme() {
        super(null);
    }

}
