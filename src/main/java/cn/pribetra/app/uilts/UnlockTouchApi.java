/*
 * Retrofit endpoint that reports a content touch as a form POST of userId, type, id and source.
 * The result is an RxJava Observable of Data wrapping a raw JsonObject. get() hands out one shared
 * proxy built in a nested holder, with its own OkHttp client, header interceptor and 15 second
 * connect and read timeouts.
 */
package cn.pribetra.app.uilts;

import cn.pribetra.app.entity.base.Data;

import com.google.gson.JsonObject;

import network.ApiConfig;
import network.AddHeaderInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** 上报内容触达：POST study/content/touch。 */
public interface UnlockTouchApi {
    @FormUrlEncoded
    @POST("study/content/touch")
    io.reactivex.Observable<Data<JsonObject>> touch(@Field("userId") String userId,
                                          @Field("type") String type,
                                          @Field("id") String id,
                                          @Field("source") String source);

    /**
     * The holder class is initialised on first use, so the Retrofit proxy is built once and only
     * when get() is first called.
     */
    static UnlockTouchApi get() { return ApiHolder.api; }

    class ApiHolder {
        /**
         * The RxJava2 adapter lets touch return an Observable, and the Gson converter parses the
         * Data<JsonObject> body.
         */
        private static final UnlockTouchApi api = new Retrofit.Builder()
                .baseUrl(ApiConfig.baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new AddHeaderInterceptor())
                        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build())
                .build()
                .create(UnlockTouchApi.class);
    }
}
