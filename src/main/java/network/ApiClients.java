/*
 * Holds the app's two shared IPService instances and rebuilds them whenever
 * ApiConfig.baseUrlWithSlash differs from the address they were built with. Every getter runs
 * build() first, so a changed address takes effect on the next lookup. The main client chains
 * logging, header signing and retry interceptors on a shared, size-limited dispatcher; the
 * long-poll client keeps logging and signing, drops retry and allows 300-second reads. Both
 * convert JSON with a Gson that turns loosely typed values into integers instead of failing.
 */
package network;

import cn.pribetra.app.api.IPService;
import cn.pribetra.app.uilts.LogUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClients {
    /**
     * Kept across rebuilds, so the request limits set below carry over to each rebuilt main
     * client.
     */
    private static Dispatcher dispatcher = new Dispatcher();
    private static OkHttpClient client;
    private static IPService ipService;
    private static OkHttpClient longPollClient;
    private static IPService longPollService;
    /**
     * The base address the services were built with; they are rebuilt when ApiConfig changes.
     */
    private static String baseUrl;

    static {
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(12);
    }

    /**
     * Synchronized, so callers racing on a new address build once; on first use baseUrl is null,
     * the equals check fails and a build follows.
     */
    private static synchronized void build() {
        if (ApiConfig.baseUrlWithSlash.equals(baseUrl)) {
            return;
        }
        baseUrl = ApiConfig.baseUrlWithSlash;
        // Application interceptors run in the order added: RequestLogInterceptor is outermost, and
        // AddHeaderInterceptor signs the request before RetryInterceptor receives it.
        client = new OkHttpClient.Builder()
                .addInterceptor(new RequestLogInterceptor())
                .addInterceptor(new AddHeaderInterceptor())
                .addInterceptor(new RetryInterceptor())
                .dispatcher(dispatcher)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        ipService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .build()
                .create(IPService.class);

        // No dispatcher is set, so this client gets its own, and its long waits do not count
        // against the 64 and 12 limits of the shared one.
        longPollClient = new OkHttpClient.Builder()
                .addInterceptor(new RequestLogInterceptor())
                .addInterceptor(new AddHeaderInterceptor())
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        longPollService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(longPollClient)
                .build()
                .create(IPService.class);
    }

    private static Gson createGson() {
        // Turns a JSON value into an int without throwing: null gives 0, booleans give 1 or 0,
        // numbers go through getAsInt, and strings are trimmed, matched against true/false
        // ignoring case, or parsed. Objects, arrays and any failure give 0; for example " 42 "
        // gives 42, "TRUE" gives 1 and "abc" gives 0.
        JsonDeserializer<Integer> compatInt = new JsonDeserializer<Integer>() {
            @Override
            public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                try {
                    if (json == null || json.isJsonNull()) {
                        return 0;
                    }
                    if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) {
                        return json.getAsBoolean() ? 1 : 0;
                    }
                    if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                        return json.getAsInt();
                    }
                    if (json.isJsonPrimitive()) {
                        String s = json.getAsString();
                        if (s == null) {
                            return 0;
                        }
                        s = s.trim();
                        if ("true".equalsIgnoreCase(s)) {
                            return 1;
                        }
                        if ("false".equalsIgnoreCase(s)) {
                            return 0;
                        }
                        return Integer.parseInt(s);
                    }
                } catch (Exception ignore) {
                }
                return 0;
            }
        };
        // Registered for both the boxed and the primitive type, so int and Integer fields get the
        // same lenient reading.
        return new GsonBuilder()
                .registerTypeAdapter(Integer.class, compatInt)
                .registerTypeAdapter(int.class, compatInt)
                .create();
    }

    /**
     * Logs ApiConfig.baseUrl, while the services are built from baseUrlWithSlash.
     */
    public static IPService getIpService() {
        LogUtils.logDebug("ipService 服务器地址：" + ApiConfig.baseUrl);
        build();
        return ipService;
    }

    /**
     * getInstance, getService, getApiService, getApi and api all delegate to getIpService().
     */
    public static IPService getInstance() {
        return getIpService();
    }

    public static IPService getService() {
        return getIpService();
    }

    public static IPService getApiService() {
        return getIpService();
    }

    public static IPService getApi() {
        return getIpService();
    }

    public static IPService api() {
        return getIpService();
    }

    /**
     * Goes through the same build(), so it is rebuilt together with ipService when the address
     * changes.
     */
    public static IPService getLongPollService() {
        build();
        return longPollService;
    }
}
