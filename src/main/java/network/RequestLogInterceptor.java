/*
 * OkHttp interceptor that forwards each request unchanged and logs the URL of any request that
 * fails with an IOException before rethrowing it.
 */
package network;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@SuppressLint("DefaultLocale")
public class RequestLogInterceptor implements Interceptor {
    private Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody requestBody = request.body();
        // The try also covers the buffering below, so an IOException while writing the body out is
        // logged and thrown even after a response arrived.
        try {
            Response response = chain.proceed(request);

            // The request body is read into a buffer, but the text is not used.
            if (requestBody != null) {
                okio.Buffer requestBuffer = new okio.Buffer();
                requestBody.writeTo(requestBuffer);
                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // Uses the content type's charset when it names one, otherwise UTF-8.
                    charset = contentType.charset(UTF8);
                }
                requestBuffer.readString(charset);
            }
            return response;
        } catch (IOException e) {
            Log.e("app-http", "请求失败 " + request.url() + " : " + e);
            throw e;
        }
    }
}
