/*
 * Downloads one URL into a local file, resuming from a byte offset. startDownload sends an
 * asynchronous OkHttp request with a Range header starting at that offset. The client's
 * interceptor wraps each response body in a ProgressResponseBody, so the listener gets progress
 * while writeResponse copies the body into the file at the same offset. Failures and rejected
 * responses reach the listener's onError on the main thread through notifyError, and cancel stops
 * the current call.
 */
package cn.pribetra.app.view.mindownload;

import cn.pribetra.app.uilts.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.SocketException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader implements Serializable {
    private String url;

    private OkHttpClient client;
    private File file;
    private ProgressResponseBody.ProgressListener listener;
    private Call call;

    public FileDownloader(String url, File file, ProgressResponseBody.ProgressListener listener) {
        this.url = url;
        this.file = file;
        this.listener = listener;
        client = createClient();
    }

    /**
     * Each call replaces the stored call; cancel only affects a call started here.
     */
    public void startDownload(final long position) {

        call = createCall(position);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                notifyError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A resumed request must get 206 Partial Content. A plain 200 carries the file
                // from byte 0, and writing that at the offset would misplace data, so position 300
                // with code 200 is rejected.
                if (!response.isSuccessful() || (position > 0 && response.code() != 206)) {
                    response.body().close();
                    notifyError();
                    return;
                }
                writeResponse(response, position);

            }
        });
    }

    private Call createCall(long position) {

        Request request = new Request.Builder().url(url)
                .header("RANGE", "bytes=" + position + "-")
                .build();

        return client.newCall(request);
    }


    /**
     * Runs inside the OkHttp callback; reading the stream is what drives the wrapped body's
     * progress reports.
     */
    private void writeResponse(Response response, long position) {

        InputStream inputStream = response.body().byteStream();


        RandomAccessFile fileStream = null;
        try {
            // The rwd mode writes content to storage synchronously. Seeking to position keeps the
            // bytes already there, so the file continues from where the last run stopped.
            fileStream = new RandomAccessFile(file, "rwd");
            fileStream.seek(position);
            byte[] buffer = new byte[1024 * 4];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fileStream.write(buffer, 0, len);
            }
        } catch (SocketException e) {
            // Socket and other I/O failures reach the listener unless the call was cancelled.
            if ("recvfrom failed: ETIMEDOUT (Connection timed out)".equals(e.getMessage())
                    || !call.isCanceled()) {
                notifyError();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Cancelling makes the read throw, so errors from a cancelled call are not reported.
            if (!call.isCanceled()) {
                notifyError();
            }
        } finally {

            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(null);
            AppUtils.closeQuietly(fileStream);

        }
    }


    public OkHttpClient createClient() {
        // Replaces every response body with a progress-reporting wrapper bound to this
        // downloader's url and listener.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), url, listener))
                        .build();
            }
        };

        return new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
    }

    public void notifyError() {
        if (listener != null) {
            // Posted to the main handler so onError runs on the UI thread.
            AppUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
