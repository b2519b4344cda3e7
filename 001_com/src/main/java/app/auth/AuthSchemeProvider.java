/*
 * Contract for building an AuthScheme from credentials and context, plus a connection-based flag.
 */
package app.auth;

import app.httpcore.AuthScheme;
import app.httpcore.HttpContext;

public interface AuthSchemeProvider {

    AuthScheme create(Credentials credentials, HttpContext context);

    boolean isConnectionBased();

}
