/*
 * Declares the writing side of an HTTP/2 connection: one method per frame kind, plus the
 * connection preface, flush, and close through Closeable.
 */
package http2;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okio.Buffer;

public interface Http2Writer extends Closeable {
    void applyAndAckSettings(Settings settings) throws IOException;

    void connectionPreface() throws IOException;

    void data(boolean outFinished, int streamId, Buffer source, int byteCount) throws IOException;

    void flush();

    void goAway(int lastStreamId, ErrorCode errorCode, byte[] debugData);

    void headers(boolean outFinished, boolean inFinished, int streamId, int associatedStreamId, List headerBlock) throws IOException;

    int maxDataLength();

    /**
     * As on the reading side, the 8-byte PING payload goes as two 32-bit ints.
     */
    void ping(boolean ack, int payload1, int payload2) throws IOException;

    void pushPromise(int streamId, int promisedStreamId, List requestHeaders) throws IOException;

    void rstStream(int streamId, ErrorCode errorCode);

    void settings(Settings settings) throws IOException;

    void windowUpdate(int streamId, long windowSizeIncrement) throws IOException;
}
