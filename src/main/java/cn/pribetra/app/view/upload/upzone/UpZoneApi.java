/*
 * Declares Retrofit POST endpoints under study/upload that archive a file as multipart and
 * restore, delete, count, register and list entries. Each one answers with an Observable of Data
 * wrapping a Gson JsonObject. The map-based calls send their map as a JSON body through the Gson
 * converter. Callers reach one shared instance through get().
 */
package cn.pribetra.app.view.upload.upzone;

import cn.pribetra.app.entity.base.Data;

import com.google.gson.JsonObject;

import network.AddHeaderInterceptor;
import network.ApiConfig;

import io.reactivex.Observable;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * 云端档案接口
 */
public interface UpZoneApi {

    /** 上传一份档案原件 */
    @Multipart
    @POST("study/upload/archive")
    Observable<Data<JsonObject>> archive(@Part("uploadId") RequestBody uploadId,
                                @Part MultipartBody.Part file);

    /** 把云端这份原件取回来，返回下载地址 */
    @POST("study/upload/restore")
    Observable<Data<JsonObject>> restore(@Body Map<String, Object> map);

    /** 删掉云端这份 */
    @POST("study/upload/delete")
    Observable<Data<JsonObject>> delete(@Body Map<String, Object> map);

    /** 挂了几份档案 */
    @POST("study/upload/ownedCounts")
    Observable<Data<JsonObject>> ownedCounts(@Body Map<String, Object> map);

    /** 登记档案 */
    @POST("study/upload/register")
    Observable<Data<JsonObject>> register(@Body Map<String, Object> map);

    /** 我挂了什么档案 */
    @POST("study/upload/my")
    Observable<Data<JsonObject>> my(@Body Map<String, Object> map);

    /**
     * The proxy is built lazily. ApiHolder's static field is initialized only when get() first
     * touches the class, and the JVM runs that initialization once, even across threads.
     */
    static UpZoneApi get() {
        return ApiHolder.api;
    }

    class ApiHolder {
        /**
         * Every request goes through AddHeaderInterceptor, with 30 seconds allowed to connect and
         * 120 seconds to read. The call adapter adds no scheduler, so each request runs on
         * whichever thread subscribes.
         */
        private static final UpZoneApi api = new Retrofit.Builder()
                .baseUrl(ApiConfig.baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new AddHeaderInterceptor())
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build())
                .build()
                .create(UpZoneApi.class);
    }
}
