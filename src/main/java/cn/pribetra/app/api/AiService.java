/*
 * Retrofit interface for the AI endpoints, each returning an RxJava Observable<AiResp>, so a
 * request is sent only when the caller subscribes. JSON-style methods take a RequestBody the
 * caller builds, multipart methods send each value as a named part, and analyzeScene posts form
 * fields. Some paths have several methods: doc2cards takes text or a file, and analyze_doc has
 * three variants that differ in the content part and in whether scenes is sent.
 */
package cn.pribetra.app.api;

import cn.pribetra.app.entity.aitools.AiResp;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * AI 能力相关接口。
 */
public interface AiService {
    /**
     * The four card endpoints share one shape: the caller supplies the whole body, including its
     * content type.
     */
    @POST("api/ai/cards/save") Observable<AiResp> cardsSave(@Body RequestBody body);
    @POST("api/ai/cards/due")  Observable<AiResp> cardsDue(@Body RequestBody body);
    @POST("api/ai/cards/review") Observable<AiResp> cardsReview(@Body RequestBody body);
    @POST("api/ai/cards/stats") Observable<AiResp> cardsStats(@Body RequestBody body);
    /**
     * Retrofit substitutes mid into the {mid} segment and URL-encodes it, because encoded is left
     * false.
     */
    @GET("api/ai/material/{mid}") Observable<AiResp> material(@Path("mid") String mid);

    /**
     * doc2cards and doc2cardsFile post to the same path; one sends the content as a "text" part,
     * the other as a file part that carries its own part name.
     */
    @Multipart
    @POST("api/ai/doc2cards") Observable<AiResp> doc2cards(@Part("text") RequestBody text, @Part("batch") RequestBody batch, @Part("count") RequestBody count);

    @Multipart
    @POST("api/ai/doc2cards") Observable<AiResp> doc2cardsFile(@Part MultipartBody.Part file, @Part("batch") RequestBody batch, @Part("count") RequestBody count);

    @POST("api/ai/explain") Observable<AiResp> explain(@Body RequestBody body);
    @POST("api/ai/variant") Observable<AiResp> variant(@Body RequestBody body);

    @GET("api/ai/scenes") Observable<AiResp> aiScenes();
    @Multipart
    @POST("api/ai/analyze_doc") Observable<AiResp> analyzeDocText(@Part("text") RequestBody text, @Part("count") RequestBody count, @Part("scenes") RequestBody scenes);

    @Multipart
    @POST("api/ai/analyze_doc") Observable<AiResp> analyzeDocFile(@Part MultipartBody.Part file, @Part("count") RequestBody count);

    @Multipart
    @POST("api/ai/analyze_doc") Observable<AiResp> analyzeDocFileScenes(@Part MultipartBody.Part file, @Part("count") RequestBody count, @Part("scenes") RequestBody scenes);

    /**
     * 扫描件修复：以 multipart 上传图片文件。
     */
    @Multipart
    @POST("api/ai/restore_paper") Observable<AiResp> restorePaper(@Part MultipartBody.Part file);

    /**
     * 扫描件修复渲染。
     */
    @POST("api/ai/restore_render") Observable<AiResp> restoreRender(@Body RequestBody body);

    /**
     * 扫描件去批注。
     */
    @Multipart
    @POST("api/ai/erase_marks") Observable<AiResp> eraseMarks(@Part MultipartBody.Part file);
    @FormUrlEncoded
    @POST("api/ai/analyze_scene") Observable<AiResp> analyzeScene(@Field("materialId") String materialId,
                                                             @Field("text") String text, @Field("scene") String scene);
    @POST("api/ai/scene_lint") Observable<AiResp> sceneLint(@Body RequestBody body);
    @POST("api/ai/scene_save") Observable<AiResp> sceneSave(@Body RequestBody body);

    @POST("api/ai/photo_add_wrong") Observable<AiResp> addWrongPhoto(@Body RequestBody body);
    /**
     * The limit travels as its own multipart part next to the image, so the caller wraps the
     * number in a RequestBody.
     */
    @Multipart
    @POST("api/ai/search_by_image") Observable<AiResp> searchByImage(@Part MultipartBody.Part file, @Part("limit") RequestBody limit);
    @POST("api/ai/similar") Observable<AiResp> similar(@Body RequestBody body);
}
