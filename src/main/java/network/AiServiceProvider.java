/*
 * Lazily builds one Retrofit AiService for the gateway address and builds it again whenever
 * AiGateway.getBaseUrl() returns a value other than builtFor. The check runs once without the lock
 * and again inside it, so callers racing on a new address build only once; both fields are
 * volatile so the unlocked read sees values written under the lock.
 */
package network;

import cn.pribetra.app.api.AiService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AiServiceProvider {
    private static volatile AiService aiService;
    /** The base address the service was built for: a changed address (ApiConfig) builds it again. */
    private static volatile String builtFor;

    public static AiService getAiService() {
        String base = AiGateway.getBaseUrl();
        if (aiService == null || !base.equals(builtFor)) {
            synchronized (AiServiceProvider.class) {
                if (aiService == null || !base.equals(builtFor)) {
                    // This client has no interceptors, so gateway calls carry none of
                    // AddHeaderInterceptor's headers; the 120-second read timeout leaves room for
                    // slow replies.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(120, TimeUnit.SECONDS)
                            .build();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(base)
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(client)
                            .build();
                    aiService = retrofit.create(AiService.class);
                    builtFor = base;
                }
            }
        }
        return aiService;
    }
}
