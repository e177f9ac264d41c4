/*
 * Wraps an OkHttp ResponseBody so that reading it reports progress. The constructor reports the
 * wrapped body's length straight away. source() wraps the real source once in a counting
 * ForwardingSource and buffers it, and every read passes the URL and the running byte total to
 * update.
 */
package cn.pribetra.app.view.mindownload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/** A response body that reports to its listener how many bytes have been read as it is read. */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        /** Before the first byte: the length of the (remaining) content, -1 if unknown. */
        void onPreExecute(long contentLength);

        /** Bytes read so far from this body; done once the body is exhausted. */
        void update(String url, long totalBytes, boolean done);

        void onError();
    }

    private final ResponseBody body;
    private final String url;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, String url, ProgressListener listener) {
        this.body = body;
        this.url = url;
        this.listener = listener;
        if (listener != null) {
            // Called from the constructor, so the listener hears the length before any byte is
            // read; body must be non-null.
            listener.onPreExecute(body.contentLength());
        }
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            // Built once and reused, so later calls return the same buffered source and the count
            // is not restarted.
            source = Okio.buffer(counting(body.source()));
        }
        return source;
    }

    private Source counting(Source delegate) {
        return new ForwardingSource(delegate) {
            // The running total belongs to this one source.
            long total;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing: reads of 8192, 100 and then -1
                // report 8192, 8292 and 8292, with done true only on the last.
                total += n != -1 ? n : 0;
                if (listener != null) {
                    listener.update(url, total, n == -1);
                }
                return n;
            }
        };
    }
}
