package cn.pribetra.app.view.download.service;

import io.reactivex.f_2;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    /**
     * Streaming keeps the body from being buffered whole; start is sent verbatim as the RANGE
     * header.
     */
    @Streaming
    @GET
    f_2<ResponseBody> download(@Header("RANGE") String start, @Url String url);
}
