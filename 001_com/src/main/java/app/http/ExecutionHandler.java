/*
 * Turns a request, its HTTP context and an execution context into a response, declaring no checked
 * exceptions.
 */
package app.http;

import app.httpcore.HttpContext;
import app.httpcore.HttpRequest;
import app.httpcore.HttpResponse;

import app.protocol.ExecContext;

public interface ExecutionHandler {

    HttpResponse handle(
            HttpRequest request, HttpContext context, ExecContext execContext) ;

}
