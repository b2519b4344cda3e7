/*
 * Callback interface receiving an HttpResult through its single accept method.
 */
package app.http;

import app.result.HttpResult;

public interface ResponseCallback {

    void accept(HttpResult result);
}
