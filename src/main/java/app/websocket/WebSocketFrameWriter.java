/*
 * Declares three package-private operations over okio types: one takes a ping payload, one takes a
 * close code with a reason, and one returns a Sink for an opcode and byte count.
 */
package app.websocket;

import java.io.IOException;

import okio.Sink;
import okio.ByteString;

final class WebSocketFrameWriter {
    void writePing(ByteString payload) throws IOException {
        throw null;
    }

    void writeClose(int code, ByteString reason) throws IOException {
        throw null;
    }

    Sink newMessageSink(int formatOpcode, long byteCount) {
        throw null;
    }
}
