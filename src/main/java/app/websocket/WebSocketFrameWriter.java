package app.websocket;

import java.io.IOException;

import okio.Sink;
import okio.d_2;

final class WebSocketFrameWriter {
    void writePing(d_2 payload) throws IOException {
        throw null;
    }

    void writeClose(int code, d_2 reason) throws IOException {
        throw null;
    }

    Sink newMessageSink(int formatOpcode, long byteCount) {
        throw null;
    }
}
