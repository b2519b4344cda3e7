/*
 * Executes a request and returns its response, possibly throwing WrappedIOException; getParams
 * exposes a Listener.
 */
package app.http;

import app.httpcore.HttpResponse;

import app.params.Listener;

import app.request.HttpRequestBase;

public interface RequestExecutor {

    HttpResponse execute(
            HttpRequestBase request) throws WrappedIOException;

    Listener getParams();

}
