package cn.pribetra.app.view.download.dlzone;

import cn.pribetra.app.entity.base.Data;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import network.AddHeaderInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 资料下载用的接口，请求头由 {@link AddHeaderInterceptor} 写入。
 */
public interface DlZoneDocApi {

    String TEST_URL = "http://203.0.113.10:9012";
    String PROD_URL = "https://api.example";

    /** 取资料详情（含页图链接）。params: userId、docId。 */
    @POST("/study/doc/detail")
    io.reactivex.Observable<Data<JsonObject>> docDetail(@Body Map<String, Object> params);

    /** 取资料库清单。 */
    @POST("/study/paper/library")
    io.reactivex.Observable<Data<JsonObject>> paperLibrary(@Body Map<String, Object> params);

    /**
     * The client is built lazily on first access, and built again when the app's base address
     * (network.ApiConfig.baseUrl) has changed since, so every call goes to the configured server.
     */
    class DocApiHolder {
        private static DlZoneDocApi api;
        private static String builtFor;

        static synchronized DlZoneDocApi get() {
            if (api == null || !network.ApiConfig.baseUrl.equals(builtFor)) {
                builtFor = network.ApiConfig.baseUrl;
                api = new Retrofit.Builder()
                        .baseUrl(builtFor)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(new OkHttpClient.Builder()
                                .addInterceptor(new AddHeaderInterceptor())
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .build())
                        .build()
                        .create(DlZoneDocApi.class);
            }
            return api;
        }
    }

    /** Every caller shares this one instance, for the configured base address. */
    static DlZoneDocApi get() {
        return DocApiHolder.get();
    }
}
