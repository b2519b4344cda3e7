/*
 * Declares the reading side of an HTTP/2 connection. readConnectionPreface is for the connection
 * preface, and nextFrame passes decoded frames to a Handler. The Handler's methods cover the
 * HTTP/2 frame kinds, with SETTINGS having both a plain callback and an acknowledgement callback.
 */
package http2;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okio.BufferedSource;
import okio.ByteString;

public interface Http2Reader extends Closeable {

    interface Handler {
        void ackSettings();

        void rstStream(int streamId, ErrorCode errorCode);

        void goAway(int lastStreamId, ErrorCode errorCode, ByteString debugData);

        void data(boolean inFinished, int streamId, BufferedSource source, int length) throws IOException;

        void settings(boolean clearPrevious, Settings settings);

        void headers(boolean outFinished, boolean inFinished, int streamId, int associatedStreamId, List headerBlock, HeadersMode headersMode);

        /**
         * The two ints carry the 8-byte PING payload as two 32-bit halves.
         */
        void ping(boolean ack, int payload1, int payload2);

        void priority(int streamId, int streamDependency, int weight, boolean exclusive);

        void pushPromise(int streamId, int promisedStreamId, List requestHeaders);

        void windowUpdate(int streamId, long windowSizeIncrement);
    }

    void readConnectionPreface() throws IOException;

    boolean nextFrame(Handler handler) throws IOException;
}
