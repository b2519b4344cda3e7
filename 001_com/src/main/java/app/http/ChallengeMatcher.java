/*
 * Predicate deciding whether an HTTP response matches, given the execution context.
 */
package app.http;

import app.httpcore.HttpResponse;

import app.protocol.ExecContext;

public interface ChallengeMatcher {

    boolean matches(HttpResponse response, ExecContext context);

}
