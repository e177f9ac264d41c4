/*
 * Retrofit endpoint that streams the body at any full URL as an RxJava Observable, sending a RANGE
 * header for partial downloads.
 */
package cn.pribetra.app.view.download.service;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("RANGE") String start, @Url String url);
}
