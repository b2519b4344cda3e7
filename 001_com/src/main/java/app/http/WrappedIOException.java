/*
 * IOException that carries another throwable as its cause and has no message of its own.
 */
package app.http;

import java.io.IOException;

public class WrappedIOException extends IOException {

    public WrappedIOException(final Throwable cause) {
        super();
        initCause(cause);
    }

}
