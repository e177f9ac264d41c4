/*
 * Declares the app's backend HTTP calls as Retrofit-annotated methods on one interface, each
 * giving a verb, a path and how its arguments are encoded. Each method returns an RxJava
 * Observable or Flowable that sends the request when subscribed. Most calls are form-encoded
 * POSTs, where every @Field key becomes one name=value pair in the body. A few use @GET with
 * @Query parameters, a serialized @Body object, or a multipart upload. Most responses are parsed
 * into the generic Data wrapper with the payload type as its parameter, so callers unwrap Data
 * before reading results. The interface holds no state, and callers pass the userId most calls
 * need on every request.
 */
package cn.pribetra.app.api;

import cn.pribetra.app.entity.CheckVersion;
import cn.pribetra.app.entity.CourseTypeClass;
import cn.pribetra.app.entity.VideoDownTitleBean;
import cn.pribetra.app.entity.appeal.AppealStatusBean;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.base.EveryOpenBean;
import cn.pribetra.app.entity.circle.CircleAd;
import cn.pribetra.app.entity.circle.CircleUserInfo;
import cn.pribetra.app.entity.circle.CommentParent;
import cn.pribetra.app.entity.circle.NewHotSearchParent;
import cn.pribetra.app.entity.circle.OssImgUp;
import cn.pribetra.app.entity.circle.PicBean;
import cn.pribetra.app.entity.circle.QuestionAnswer;
import cn.pribetra.app.entity.circle.QuestionListCircle;
import cn.pribetra.app.entity.circle.QuestionType;
import cn.pribetra.app.entity.circle.SearchUserInfoParent;
import cn.pribetra.app.entity.circle.Subject;
import cn.pribetra.app.entity.circle.SubjectParent;
import cn.pribetra.app.entity.circle.Topic;
import cn.pribetra.app.entity.circle.TopicParent;
import cn.pribetra.app.entity.course.CommentCourseBean;
import cn.pribetra.app.entity.course.CourseInfo;
import cn.pribetra.app.entity.course.CourseOrderList;
import cn.pribetra.app.entity.course.CourseSpecBean;
import cn.pribetra.app.entity.course.CourseTypeInfo;
import cn.pribetra.app.entity.course.FreeExamSingle;
import cn.pribetra.app.entity.course.FreightBean;
import cn.pribetra.app.entity.course.HistorySearchBean;
import cn.pribetra.app.entity.course.HomeCourse;
import cn.pribetra.app.entity.course.HotCourseBean;
import cn.pribetra.app.entity.course.LogsisticInfo;
import cn.pribetra.app.entity.course.OrderDetailsBean;
import cn.pribetra.app.entity.doc2exam.Doc2ExamResp;
import cn.pribetra.app.entity.learn.AchievementListBean;
import cn.pribetra.app.entity.learn.AnswerStatic;
import cn.pribetra.app.entity.learn.AppConfigResp;
import cn.pribetra.app.entity.learn.BundleBean;
import cn.pribetra.app.entity.learn.BuyProductBean;
import cn.pribetra.app.entity.learn.ChapterExamBean;
import cn.pribetra.app.entity.learn.ChapterTreeBean;
import cn.pribetra.app.entity.learn.CoinBalanceBean;
import cn.pribetra.app.entity.learn.CoinExchangeBean;
import cn.pribetra.app.entity.learn.CoinProductBean;
import cn.pribetra.app.entity.learn.CoinTransactionBean;
import cn.pribetra.app.entity.learn.CollectCourseBean;
import cn.pribetra.app.entity.learn.CollectExercisesBean;
import cn.pribetra.app.entity.learn.CollectExercisesMany;
import cn.pribetra.app.entity.learn.CollectExercisesSingle;
import cn.pribetra.app.entity.learn.CollectExercisesTitle;
import cn.pribetra.app.entity.learn.ContentRelResult;
import cn.pribetra.app.entity.learn.CountdownBean;
import cn.pribetra.app.entity.learn.DailyQuoteBean;
import cn.pribetra.app.entity.learn.DailyRecommendBean;
import cn.pribetra.app.entity.learn.ErrorExercisesBean;
import cn.pribetra.app.entity.learn.ExamAnswerCommit;
import cn.pribetra.app.entity.learn.ExamCollectAnswerCommit;
import cn.pribetra.app.entity.learn.ExamFeedbackBean;
import cn.pribetra.app.entity.learn.ExamInfoBean;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.entity.learn.FreeCourseBean;
import cn.pribetra.app.entity.learn.FreeExamListBean;
import cn.pribetra.app.entity.learn.FreeExamManyBean;
import cn.pribetra.app.entity.learn.GridContentBean;
import cn.pribetra.app.entity.learn.GuardianDailyReportBean;
import cn.pribetra.app.entity.learn.GuardianInfoBean;
import cn.pribetra.app.entity.learn.InviteBean;
import cn.pribetra.app.entity.learn.InviteBindBean;
import cn.pribetra.app.entity.learn.InviteeBean;
import cn.pribetra.app.entity.learn.KnowledgeCategory;
import cn.pribetra.app.entity.learn.KnowledgeChapterNode;
import cn.pribetra.app.entity.learn.KnowledgeDetails;
import cn.pribetra.app.entity.learn.KnowledgeItem;
import cn.pribetra.app.entity.learn.KnowledgeManyBean;
import cn.pribetra.app.entity.learn.KnowledgeSingle;
import cn.pribetra.app.entity.learn.KnowledgeSpeed;
import cn.pribetra.app.entity.learn.KoujueBatchBean;
import cn.pribetra.app.entity.learn.KoujueBatchInfoBean;
import cn.pribetra.app.entity.learn.KoujueDownloadBatchBean;
import cn.pribetra.app.entity.learn.KoujueExportBean;
import cn.pribetra.app.entity.learn.KoujueLearnLogBean;
import cn.pribetra.app.entity.learn.KoujueProgressBean;
import cn.pribetra.app.entity.learn.KoujueSearchResult;
import cn.pribetra.app.entity.learn.LearnExamManyBean;
import cn.pribetra.app.entity.learn.LearnExamSingleBean;
import cn.pribetra.app.entity.learn.LearnExamSpeed;
import cn.pribetra.app.entity.learn.LearnExamTitle;
import cn.pribetra.app.entity.learn.LearnReportBean;
import cn.pribetra.app.entity.learn.LearnVideoMany;
import cn.pribetra.app.entity.learn.LearnVideoSingle;
import cn.pribetra.app.entity.learn.LearnVideoTitle;
import cn.pribetra.app.entity.learn.MakeupResultBean;
import cn.pribetra.app.entity.learn.MemberBatchBean;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.entity.learn.MemberOrderBean;
import cn.pribetra.app.entity.learn.MemberOrderListBean;
import cn.pribetra.app.entity.learn.MockPaperBean;
import cn.pribetra.app.entity.learn.MyGridBean;
import cn.pribetra.app.entity.learn.NoticeListBean;
import cn.pribetra.app.entity.learn.PageConfigResp;
import cn.pribetra.app.entity.learn.PaperTakeBean;
import cn.pribetra.app.entity.learn.PracticeSubmitBean;
import cn.pribetra.app.entity.learn.PushListBean;
import cn.pribetra.app.entity.learn.QuestionLite;
import cn.pribetra.app.entity.learn.RechargeOrderBean;
import cn.pribetra.app.entity.learn.RechargePackageBean;
import cn.pribetra.app.entity.learn.RhymeBatchBean;
import cn.pribetra.app.entity.learn.RightMatrixBean;
import cn.pribetra.app.entity.learn.SceneQuotaBean;
import cn.pribetra.app.entity.learn.ShareCourseBean;
import cn.pribetra.app.entity.learn.SignResultBean;
import cn.pribetra.app.entity.learn.SigninRuleBean;
import cn.pribetra.app.entity.learn.SkuOrderBean;
import cn.pribetra.app.entity.learn.SrsCountBean;
import cn.pribetra.app.entity.learn.SrsDailyBean;
import cn.pribetra.app.entity.learn.StudyHourBean;
import cn.pribetra.app.entity.learn.StudyNoteBean;
import cn.pribetra.app.entity.learn.StudyNoteCategoryBean;
import cn.pribetra.app.entity.learn.StudyPlanListBean;
import cn.pribetra.app.entity.learn.SubjectStatBean;
import cn.pribetra.app.entity.learn.TaskBean;
import cn.pribetra.app.entity.learn.TaskRewardBean;
import cn.pribetra.app.entity.learn.TodayNewCountBean;
import cn.pribetra.app.entity.learn.TryQuestionsBean;
import cn.pribetra.app.entity.learn.UnlockBatchBean;
import cn.pribetra.app.entity.learn.UnlockListBean;
import cn.pribetra.app.entity.learn.UnlockResultBean;
import cn.pribetra.app.entity.learn.UseSceneBean;
import cn.pribetra.app.entity.learn.UserCourseBean;
import cn.pribetra.app.entity.learn.UserErrorTitle;
import cn.pribetra.app.entity.learn.UserProfileBean;
import cn.pribetra.app.entity.learn.UserReportBean;
import cn.pribetra.app.entity.learn.VipLevelBean;
import cn.pribetra.app.entity.learn.WrongChallengeBean;
import cn.pribetra.app.entity.learn.WrongReasonLexiconBean;
import cn.pribetra.app.entity.learn.WrongStatsBean;
import cn.pribetra.app.entity.login.LoginBean;
import cn.pribetra.app.entity.min.AboutUsBean;
import cn.pribetra.app.entity.min.AllArea;
import cn.pribetra.app.entity.min.BEAN;
import cn.pribetra.app.entity.min.CustomerService;
import cn.pribetra.app.entity.min.FeedbackRecordBean;
import cn.pribetra.app.entity.min.NewsDetailBean;
import cn.pribetra.app.entity.min.OssKeyBean;
import cn.pribetra.app.entity.min.SingStateBean;
import cn.pribetra.app.entity.min.UserAddressBean;
import cn.pribetra.app.entity.min.UserInfoBean;
import cn.pribetra.app.entity.perm.CoinLedgerBean;
import cn.pribetra.app.entity.perm.CoinWalletBean;
import cn.pribetra.app.entity.perm.ConsumeMilestoneBean;
import cn.pribetra.app.entity.perm.CouponMyBean;
import cn.pribetra.app.entity.perm.ExchangeOrderBean;
import cn.pribetra.app.entity.perm.NewbieGiftBean;
import cn.pribetra.app.entity.perm.TaskCenterBean;
import cn.pribetra.app.entity.perm.TaskClaimResultBean;
import cn.pribetra.app.entity.pk.PkBean;
import cn.pribetra.app.entity.subject.SubjectChooseBean;
import cn.pribetra.app.entity.team.TeamBean;
import cn.pribetra.app.entity.team.TeamRankRespBean;
import cn.pribetra.app.nursenews.bean.NewsListBean;
import cn.pribetra.app.nursenews.bean.SearchResult;
import cn.pribetra.app.nursenews.bean.TitleType;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.news.model.NewsListBean2;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/*
    请求接口
 */
public interface IPService {

    /*
        登陆
     */
    @FormUrlEncoded
    @POST("/user/send/code")
    Observable<Data> userSendCode(
            @Field("phone") String phone,
            @Field("type") String type
    );

    @FormUrlEncoded
    @POST("/user/setPwd")
    Observable<Data> userSetPwd(
            @Field("phone") String phone,
            @Field("confirmPwd") String confirmPwd,
            @Field("newPwd") String newPwd
    );

    /**
     * The payload is parsed as LoginBean inside Data, the same type userPwdLogin,
     * wxAuthorizeLogin, userBindWx and userBindPhone return, so one handler can read the result of
     * any of these calls.
     */
    @FormUrlEncoded
    @POST("/user/phone/code/login")
    Observable<Data<LoginBean>> userSmsLogin(
            @Field("phone") String phone,
            @Field("code") String code
    );

    /**
     * Takes the same two-field shape as userSmsLogin, but sends the secret under the key pwd
     * instead of code and posts it to a different path.
     */
    @FormUrlEncoded
    @POST("/user/pwd/login")
    Observable<Data<LoginBean>> userPwdLogin(
            @Field("phone") String phone,
            @Field("pwd") String pwd
    );

    @POST("/user/personal/center/getAllArea")
    Observable<Data<ArrayList<AllArea>>> getAllArea();

    /**
     * Writes nine form pairs in parameter order. Any argument passed as null, for example an
     * absent userId, is dropped from the body, so the server sees the key as missing rather than
     * empty.
     */
    @FormUrlEncoded
    @POST("/user/thirdparty")
    Observable<Data<LoginBean>> wxAuthorizeLogin(
            @Field("unionid") String unionid,
            @Field("accessToken") String accessToken,
            @Field("openid") String openid,
            @Field("nickname") String nickname,
            @Field("uid") String uid,
            @Field("sex") String sex,
            @Field("headimgurl") String headimgurl,
            @Field("type") String type,
            @Field("userId") String userId
    );

    /**
     * Posts the same nine keys as wxAuthorizeLogin to a different path and also returns LoginBean,
     * so a caller can pass the same values to both calls.
     */
    @FormUrlEncoded
    @POST("/user/bindQqOrWeChat")
    Observable<Data<LoginBean>> userBindWx(@Field("unionid") String unionid,
                                    @Field("accessToken") String accessToken,
                                    @Field("openid") String openid,
                                    @Field("nickname") String nickname,
                                    @Field("uid") String uid,
                                    @Field("sex") String sex,
                                    @Field("headimgurl") String headimgurl,
                                    @Field("type") String type,
                                    @Field("userId") String userId);

    /**
     * The third-party id goes under the key openId here, while wxAuthorizeLogin and userBindWx
     * send it as openid. The keys are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/user/bindPhone")
    Observable<Data<LoginBean>> userBindPhone(@Field("phone") String phone,
                                       @Field("code") String code,
                                       @Field("userId") String userId,
                                       @Field("openId") String openId,
                                       @Field("type") String type
    );

    /**
     * Returns the raw Data type, so any payload the server includes is not mapped to a typed bean.
     */
    @FormUrlEncoded
    @POST("/user/personal/center/untying")
    Observable<Data> userCancelBind(@Field("userId") String userId, @Field("type") String type
    );


    /**
     * The payload is an ArrayList of SceneQuotaBean. An empty list and a missing data field are
     * both handled by the Data wrapper, not by this declaration.
     */
    @FormUrlEncoded
    @POST("/study/config/getSceneQuota")
    Observable<Data<ArrayList<SceneQuotaBean>>> getSceneQuota(@Field("userId") String userId);

    /**
     * Returns a list of ExamJsonBean, the same element type as getQuestionsByChapter,
     * getRandomPaper, getSpecialPaper, queryCollectDetail and queryErrorDetail.
     */
    @FormUrlEncoded
    @POST("/study/practice/getByExam")
    Observable<Data<ArrayList<ExamJsonBean>>> getPracticeByExam(@Field("userId") String userId, @Field("examId") String examId);

    /*
    我的 -> 考试反馈
     */
    @POST("/study/userFeedback/getUserFeedbackList")
    Observable<Data<ArrayList<ExamFeedbackBean>>> queryExamFeedback();

    @FormUrlEncoded
    @POST("/study/userFeedback/insertUserFeedback")
    Observable<Data> addExamFeedback(@Field("userId") String id,
                              @Field("feedbackContent") String feedbackContent,
                              @Field("questionId") String questionId,
                              @Field("feedbackType") String feedbackType
    );

    /**
     * 获取地址列表
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/getOrderAddressList")
    Observable<Data<ArrayList<UserAddressBean>>> userAddressList(@Field("userId") String userId);

    /**
     * 修改收货地址
     *
     * @param userId
     * @param address
     * @param area
     * @param name
     * @param phone
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/addOrUpdateOrderAddress")
    Observable<Data> userModifyAddress(@Field("userId") String userId,
                                @Field("address") String address,
                                @Field("area") String area,
                                @Field("name") String name,
                                @Field("phone") String phone,
                                @Field("id") String id,
                                @Field("isDefault") String isDefault
    );

    /**
     * 删除地址
     *
     * @param addressId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/del/address")
    Observable<Data> userDeleteAddress(@Field("userId") String userId, @Field("addressId") String addressId);

    /**
     * 意见反馈
     *
     * @param fields
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/insertFeedback")
    Observable<Data> userFeedback(@FieldMap HashMap<String, String> fields);

    /**
     * 加入意向课程
     *
     * @param courseId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/intention/course/choose")
    Observable<Data> userSubmitCourse(@Field("courseId") String courseId,
                               @Field("userId") String userId);

    /**
     * A GET with no query parameters. Because the path starts with a slash, it resolves from the
     * host root.
     */
    @GET("/user/intention/course/list")
    Observable<Data<ArrayList<SubjectChooseBean>>> coureList();

    /**
     * orderNo goes into the query string, not a body. A null orderNo is omitted, so the request
     * would carry no parameter at all.
     */
    @GET("/course/confirmReceipt")
    Observable<Data> userConfirmReceipt(@Query("orderNo") String orderNo);

    /**
     * 修改密码
     *
     * @param userId
     * @param oldPwd
     * @param confirmPwd
     * @param newPwd
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/updatePwd")
    Observable<Data> userModifyPwd(@Field("userId") String userId,
                            @Field("oldPwd") String oldPwd,
                            @Field("confirmPwd") String confirmPwd,
                            @Field("newPwd") String newPwd

    );

    /**
     * 修改昵称
     *
     * @param userId
     * @param birthday
     * @param headImg
     * @param nickName
     * @param sex
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/updateUserInfo")
    Observable<Data<UserInfoBean>> userModifyInfo(@Field("userId") String userId,
                                           @Field("birthday") String birthday,
                                           @Field("headImg") String headImg,
                                           @Field("nickName") String nickName,
                                           @Field("sex") String sex

    );

    /**
     * Returns the same UserInfoBean type as userModifyInfo, so one parser can read the result of
     * either call.
     */
    @FormUrlEncoded
    @POST("/user/personal/center/userInfo")
    Observable<Data<UserInfoBean>> userBaseInfo(@Field("userId") String userId);

    /**
     * Sends a single userId and reads the payload as EveryOpenBean.
     */
    @FormUrlEncoded
    @POST("/user/firstEntry")
    Observable<Data<EveryOpenBean>> userEveryOpen(@Field("userId") String userId);

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path. The
     * slash-prefixed paths in this interface resolve from the host root instead. The body goes out
     * unchanged, with the content type the RequestBody carries. upPic2 posts to the same path and
     * differs only in returning Observable instead of Flowable.
     */
    @POST("media/upload")
    Flowable<Data<PicBean>> upPic(@Body RequestBody requestBody);

    @POST("media/upload")
    Observable<Data<PicBean>> upPic2(@Body RequestBody requestBody);

    @POST("/user/personal/center/cdn/sign")
    Observable<Data<OssKeyBean>> getOSSKey();

    /**
     * 退出登陆
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/outLogin")
    Observable<Data> userExitLogin(@Field("userId") String userId);

    /**
     * 登陆注销
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/cancellationUser")
    Observable<Data> userLoginOff(@Field("userId") String userId);

    /**
     * 签到
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/user/personal/center/getBalance")
    Observable<Data<SingStateBean>> userSignState(@Field("userId") String userId);

    /**
     * Sends phone and code, and returns an untyped Data, so a caller can only read the envelope.
     */
    @FormUrlEncoded
    @POST("/user/retrieve/pwd/verify")
    Observable<Data> userVerifyCode(@Field("phone") String phone, @Field("code") String code);

    /**
     * Looks up one item by the form key id and parses the payload as NewsDetailBean.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/info")
    Observable<Data<NewsDetailBean>> newsDetail(@Field("id") String id);

    /**
     * A parameterless POST that reads the payload as a list of TitleType.
     */
    @POST("/course/nursing/circle/category/list")
    Observable<Data<ArrayList<TitleType>>> getTypeList();

    /**
     * A parameterless POST whose list payload is typed as CircleAd.
     */
    @POST("/course/nursing/circle/banner/list")
    Observable<Data<ArrayList<CircleAd>>> adList();

    /**
     * A parameterless POST whose payload is a single NewHotSearchParent object, not a list.
     */
    @POST("/course/nursing/circle/searchList")
    Observable<Data<NewHotSearchParent>> circleKeyWords();

    /**
     * The payload is a plain List of String, so no bean type is involved in parsing it.
     */
    @POST("/course/nursing/circle/search/keywords/list")
    Observable<Data<List<String>>> searchHotKey();


    /**
     * Every entry in the map becomes one form pair, so {"pageNo":"1","pageSize":"10"} is sent as
     * pageNo=1&pageSize=10. Retrofit throws IllegalArgumentException if the map holds a null key
     * or value, so callers must leave absent keys out instead of mapping them to null.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/list")
    Observable<Data<NewsListBean>> newsList(@FieldMap Map<String, String> fields);

    /**
     * pageNo and pageSize are Strings, so the caller formats the numbers. A null page argument is
     * omitted from the body.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/searchNew")
    Observable<Data<SearchResult>> searchHot(
            @Field("query") String query,
            @Field("pageNo") String pageNo,
            @Field("pageSize") String pageSize);

    @FormUrlEncoded
    @POST("/course/nursing/circle/issuePost")
    Observable<Data> addCircle(@FieldMap HashMap<String, String> fields);


    /**
     * Posts to the same path as subjectList but fixes the body to pageNo and pageSize only.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getHotSubject/list")
    Observable<Data<SubjectParent>> getHotSubject(@Field("pageNo") String pageNo,
                                           @Field("pageSize") String pageSize);

    /**
     * Posts to the same path as getHotSubject, but the caller chooses every key through the map.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getHotSubject/list")
    Observable<Data<SubjectParent>> subjectList(@FieldMap Map<String, String> map);

    /**
     * Reads the same SubjectParent payload type as getHotSubject and subjectList from a different
     * path.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/myfollows")
    Observable<Data<SubjectParent>> attentionSujectList(@FieldMap Map<String,String> map);

    /**
     * Identifies the subject by its title string under subjectTitle, not by an id.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getSubjectInfo")
    Observable<Data<Subject>> subjectGet(@Field("subjectTitle") String subjectTitle,
                                  @Field("toUserId") String toUserId
    );

    /**
     * Returns untyped Data, while delFollowSubject, which takes the same two keys, returns
     * Data<BEAN>.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/addfollow")
    Observable<Data> addFollowSubject(@Field("subjectTitle") String subjectTitle,
                               @Field("userId") String userId);

    /**
     * Sends the same subjectTitle and userId pair as addFollowSubject to the delete path.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/delfollow")
    Observable<Data<BEAN>> delFollowSubject(@Field("subjectTitle") String subjectTitle,
                                     @Field("userId") String userId);

    /**
     * Sends both userId and toUserId and reads the payload as CircleUserInfo.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/userInfo")
    Observable<Data<CircleUserInfo>> circleUserInfo(
            @Field("userId") String userId,
            @Field("toUserId") String toUserId);

    /**
     * All three values are Strings. A null androidVersion or iosVersion is dropped from the body
     * rather than sent empty.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/force")
    Observable<Data<CheckVersion>> checkVersion(@Field("androidVersion") String androidVersion,
                                         @Field("iosVersion") String iosVersion,
                                         @Field("control") String control
    );

    /**
     * medias is sent as one string field, so any structure in it is encoded by the caller. The
     * payload is a list of OssImgUp.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/mediaCreate")
    Observable<Data<ArrayList<OssImgUp>>> upImg(
            @Field("medias") String medias);


    /**
     * Posts to the same path with the same single userId field as topic2FollowAdd, but parses the
     * payload as CircleUserInfo.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/followAdd")
    Observable<Data<CircleUserInfo>> addAttention(
            @Field("userId") String userId);

    /**
     * Posts to the same path with the same field as topic2FollowDelete, and parses the payload as
     * CircleUserInfo.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/followDel")
    Observable<Data<CircleUserInfo>> cancelAttention(
            @Field("userId") String userId);

    /**
     * Sends one userId to the blacklist path and returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/user/blacklist/create")
    Observable<Data> addBlackList(
            @Field("userId") String userId);

    /**
     * Uses the same path and key as cancelAttention, but returns untyped Data, so no user info is
     * parsed.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/followDel")
    Observable<Data> topic2FollowDelete(
            @Field("userId") String userId);

    /**
     * Uses the same path and key as addAttention, but returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/followAdd")
    Observable<Data> topic2FollowAdd(
            @Field("userId") String userId);

    /**
     * Builds the whole form body from the caller's map; null keys or values are rejected before
     * sending.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getTopicList")
    Observable<Data<TopicParent>> topicList(
            @FieldMap Map<String, String> map);

    /**
     * Fetches one Topic by the form key topicId.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getTopicById")
    Observable<Data<Topic>> topic2Detail(
            @Field("topicId") String topicId);

    /**
     * Sends seven form pairs, with the text under the key context. Keys such as replayId and
     * replayCommentId are sent exactly as spelled, and any null argument is omitted.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/addComment")
    Observable<Data<BEAN>> addComment(@Field("topicId") String topicId,
                               @Field("topicAuthor") String topicAuthor,
                               @Field("replayId") String replayId,
                               @Field("replayNickname") String replayNickname,
                               @Field("replayCommentId") String replayCommentId,
                               @Field("context") String context,
                               @Field("userId") String userId);


    /**
     * The caller's map supplies every key of the comment list request.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getTopicCommentList")
    Observable<Data<CommentParent>> commentList(
            @FieldMap Map<String, String> fields);


    /**
     * Sends one keyword field and reads a TopicParent, the same payload type topicList returns.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/searchTopic")
    Observable<Data<TopicParent>> searchTopic2(
            @Field("keyword") String keyword
    );

    /**
     * Sends one keyword and reads a SearchUserInfoParent.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/searchUser")
    Observable<Data<SearchUserInfoParent>> searchUser(
            @Field("keyword") String keyword
    );

    /**
     * Sends only keyword to the subject search path.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/searchSubject")
    Observable<Data<SubjectParent>> searchSubject(
            @Field("keyword") String keyword
    );

    /**
     * Posts to the same path as searchSubject, but takes a map, so callers can add keys beyond
     * keyword.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/searchSubject")
    Observable<Data<SubjectParent>> searchSubjectList(
            @FieldMap Map<String, String> fields
    );

    /**
     * Sends five form pairs. The values accepted for type are set by the server, not by this
     * declaration.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/report")
    Observable<Data<BEAN>> postPeople(
            @Field("userId") String userId,
            @Field("toUserId") String toUserId,
            @Field("type") String type,
            @Field("targetId") String targetId,
            @Field("content") String content
    );

    /**
     * Sends one articleId and returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/updateViewCount")
    Observable<Data> addViewNews(@Field("articleId") String articleId);

    /**
     * Map values are Objects, so Retrofit turns each into a string, for example an Integer 2
     * becomes "2". A null value still causes Retrofit to throw.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/getQuestionList")
    Observable<Data<ArrayList<QuestionListCircle>>> questionList(
            @FieldMap Map<String, Object> fields
    );

    /**
     * Same four keys and same BEAN payload as circleUp, posted to the delete path.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/deleteUp")
    Observable<Data<BEAN>> circleDeleteUp(
            @Field("topicId") String topicId,
            @Field("topicAuthor") String topicAuthor,
            @Field("type") String type,
            @Field("userId") String userId
    );

    /**
     * Identical in path and fields to upTopicAdd. The two differ only in their Java names.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/circleUp")
    Observable<Data<BEAN>> circleUp(
            @Field("topicId") String topicId,
            @Field("topicAuthor") String topicAuthor,
            @Field("type") String type,
            @Field("userId") String userId
    );

    /**
     * Identical in path, keys and return type to circleUp.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/circleUp")
    Observable<Data<BEAN>> upTopicAdd(
            @Field("topicId") String topicId,
            @Field("topicAuthor") String topicAuthor,
            @Field("type") String type,
            @Field("userId") String userId
    );

    /**
     * Posts to the same path as circleDeleteUp but sends only topicId and type, without
     * topicAuthor or userId.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/deleteUp")
    Observable<Data<BEAN>> upTopicDelete(
            @Field("topicId") String topicId,
            @Field("type") String type
    );

    /**
     * Same path and same two keys as getSubjectList. file is sent as a plain form string, not as a
     * multipart file part.
     */
    @FormUrlEncoded
    @POST("/topic/create")
    Observable<Data<BEAN>> uploadImage(
            @Field("type") String type,
            @Field("file") String file
    );

    /**
     * Matches uploadImage in path, keys and return type.
     */
    @FormUrlEncoded
    @POST("/topic/create")
    Observable<Data<BEAN>> getSubjectList(@Field("type") String type, @Field("file") String file);

    /**
     * Uses snake-case keys topic_id and reply_to. A null reply_to is dropped from the body.
     */
    @FormUrlEncoded
    @POST("/topic/comment/create")
    Observable<Data<BEAN>> createComment(@Field("topic_id") String topic_id, @Field("content") String content, @Field("reply_to") String reply_to);

    /**
     * Posts to the same path as uploadImage but with the keys content, zone_id and images.
     */
    @FormUrlEncoded
    @POST("/topic/create")
    Observable<Data<BEAN>> createTopic(@Field("content") String content, @Field("zone_id") String zone_id, @Field("images") String images);

    /**
     * Sends one images string field and reads Data<BEAN>.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/circleShare")
    Observable<Data<BEAN>> circleShare(@Field("images") String images);


    /*
    我的 -> 设置 -> 关于我们
     */
    @FormUrlEncoded
    @POST("/user/personal/center/aboutWe")
    Observable<Data<AboutUsBean>> aboutUs(@Field("tag") String tag);

    /*
    个人中心 -> 在线客服
     */
    @FormUrlEncoded
    @POST("/user/personal/center/contact/customer")
    Observable<Data<CustomerService>> customerService(@Field("tag") String tag);

    /*
    个人中心 -> 消息通知
     */
    @FormUrlEncoded
    @POST("/study/push/list")
    Observable<Data<PushListBean>> queryPushList(@Field("userId") String userId);

    /**
     * The payload is typed as Object, so its runtime shape depends on the converter and on what
     * the server returns.
     */
    @FormUrlEncoded
    @POST("/study/push/unread")
    Observable<Data<Object>> queryPushUnread(@Field("userId") String userId);

    /**
     * id is a primitive long, so it is always sent, written as decimal text: 42L becomes id=42.
     */
    @FormUrlEncoded
    @POST("/study/push/read")
    Observable<Data<Object>> readPush(@Field("id") long id);

    /*
    答疑考满意度
     */
    @FormUrlEncoded
    @POST("/study/userFeedback/contribution")
    Observable<Data<Map<String,Object>>> contribution(@Field("userId") String userId);

    /**
     * Returns a map payload, so callers read fields by key instead of through a bean.
     */
    @FormUrlEncoded
    @POST("/study/userFeedback/listMyCorrections")
    Observable<Data<Map<String, Object>>> listMyCorrections(@Field("userId") String userId);

    /**
     * Differs from listMyOpinion by one letter in the path and reads a map instead of a list of
     * FeedbackRecordBean.
     */
    @FormUrlEncoded
    @POST("/study/userFeedback/listMyOpinions")
    Observable<Data<Map<String, Object>>> listMyOpinions(@Field("userId") String userId);

    /**
     * Reads the payload as a list of FeedbackRecordBean.
     */
    @FormUrlEncoded
    @POST("/study/userFeedback/listMyOpinion")
    Observable<Data<ArrayList<FeedbackRecordBean>>> listMyOpinion(@Field("userId") String userId);

    /**
     * Sends userId and content, and returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/study/userFeedback/submitOpinion")
    Observable<Data> submitOpinion(@Field("userId") String userId, @Field("content") String content);

    /*
    首页 -> 公告
     */
    @POST("/study/feature/notice")
    Observable<Data<NoticeListBean>> queryNotice();

    /*
    考试模块 -> 获取考试列表
     */
    @FormUrlEncoded
    @POST("/study/useExam/getQuestionClassById")
    Observable<Data<ArrayList<LearnExamTitle>>> queryExam(@Field("userId") String userId,
                                                   @Field("courseId") String courseId
    );

    /**
     * 考试 -> 大标题
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamCategory")
    Observable<Data<ArrayList<LearnExamTitle>>> queryLearnSmallTitle(@Field("userId") String userId,
                                                              @Field("courseId") String courseId
    );

    /**
     * 考试 -> 大进度
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamProgress")
    Observable<Data<LearnExamSpeed>> queryLearnSpeed(@Field("userId") String userId,
                                              @Field("courseId") String courseId
    );

    /**
     * 考试 -> 分级
     *
     * @param userId
     * @param id
     * @param courseId
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamByCategoryId")
    Observable<Data<LearnExamSpeed>> queryChapterSingle(@Field("userId") String userId,
                                                 @Field("id") String id,
                                                 @Field("courseId") String courseId,
                                                 @Field("pageNum") int pageNum,
                                                 @Field("pageSize") int pageSize
    );

    /**
     * 考试 -> 一级（分页）
     *
     * @param userId
     * @param id
     * @param courseId
     * @param pageNum
     * @param pageSize
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamChapterByCategoryId")
    Observable<Data<LearnExamSpeed>> queryChapterMany(@Field("userId") String userId,
                                               @Field("id") String id,
                                               @Field("courseId") String courseId,
                                               @Field("pageNum") int pageNum,
                                               @Field("pageSize") int pageSize
    );

    /**
     * 考试 -> 一级
     *
     * @param userId
     * @param id
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamChapterByCategoryId")
    Observable<Data<LearnExamManyBean>> queryExamsMany(@Field("userId") String userId,
                                                @Field("id") String id,
                                                @Field("courseId") String courseId
    );

    /**
     * 考试 -> 二级
     *
     * @param userId
     * @param id
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamByCategoryId")
    Observable<Data<LearnExamSingleBean>> queryExamsSingle(@Field("userId") String userId,
                                                    @Field("id") String id,
                                                    @Field("courseId") String courseId
    );

    /**
     * 考试 -> 保存答案拿成绩
     *
     * @param body
     * @return
     */
    @POST("/study/useExam/submissionExamAnswer")
    Observable<Data<UserReportBean>> commitUserAnswer(@Body ExamAnswerCommit body);

    /**
     * 学习模块 -> 视频 -> 获取考试列表
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideoCategory")
    Observable<Data<ArrayList<LearnVideoTitle>>> queryLearnVideoTitle(@Field("userId") String userId,
                                                               @Field("courseId") String courseId
    );

    /**
     * 学习 -> 视频 -> 大进度
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getStudyHour")
    Observable<Data<StudyHourBean>> queryStudyHour(@Field("userId") String userId);

    /**
     * 上报学习时长
     */
    @FormUrlEncoded
    @POST("/study/userVideo/reportStudyHour")
    Observable<Data> reportStudyHour(
            @Field("userId") String userId,
            @Field("source") String source,
            @Field("sourceId") String sourceId,
            @Field("seconds") int seconds,
            @Field("courseTypeCode") String courseTypeCode
    );

    /**
     * 学习 -> 视频 -> 分级
     *
     * @param userId
     * @param id
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideosByCategoryId")
    Observable<Data<LearnVideoSingle>> queryVideoSingle(
            @Field("userId") String userId,
            @Field("id") String id,
            @Field("courseId") String courseId
    );

    /**
     * 学习 -> 视屏 -> 一级
     *
     * @param userId
     * @param id
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideoChapterByCategoryId")
    Observable<Data<LearnVideoMany>> queryVideoMany(
            @Field("userId") String userId,
            @Field("id") String id,
            @Field("courseId") String courseId
    );

    /**
     * 下载页面 -> 标题
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideoDownload/getDownloadVideoCategory")
    Observable<Data<ArrayList<VideoDownTitleBean>>> queryVideoDownTitle(
            @Field("courseId") String courseId,
            @Field("userId") String userId
    );

    /**
     * 下载页面 -> 分级
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideoDownload/getDownloadVideosByCategoryId")
    Observable<Data<ArrayList<VideoDownTitleBean>>> queryVideoDownSingle(
            @Field("courseId") String courseId,
            @Field("id") String id,
            @Field("userId") String userId
    );

    /**
     * 下载页面 -> 一级
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideoDownload/getVideoChapterByCategoryId")
    Observable<Data> queryVideoDownMany(
            @Field("courseId") String courseId,
            @Field("id") String id,
            @Field("userId") String userId
    );

    /**
     * 学习 -> 视频 ->保存状态
     *
     * @param userId
     * @param videoId
     * @param courseId
     * @param status
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/saveVideoDownload")
    Observable<Data> modifyVideoDownloadStatus(
            @Field("courseId") String courseId,
            @Field("status") String status,
            @Field("videoId") String videoId,
            @Field("userId") String userId
    );

    /**
     * 学习 -> 视频 ->保存状态
     *
     * @param type
     * @param userVideoId
     * @param watchVideoTime
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/updateVideoStatus")
    Observable<Data> modifyVideoStatus(
            @Field("isStudying") int type,
            @Field("userVideoId") String userVideoId,
            @Field("watchVideoTime") int watchVideoTime //播放时间
    );

    /**
     * 课程列表
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getUserCourseNotExceed")
    Observable<Data<ArrayList<UserCourseBean>>> queryUserCourse(@Field("userId") String userId
    );

    /**
     * 学习 -> 视频 -> 获取考试列表
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideoCategoryByCourseType")
    Observable<Data<ArrayList<LearnVideoTitle>>> queryVideoTitleByCourseType(@Field("courseTypeId") String courseId,
                                                                      @Field("userId") String userId
    );

    /**
     * 学习 -> 视屏 -> 二级
     *
     * @param courseId
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideoListByCategory")
    Observable<Data<LearnVideoSingle>> queryVideoSingleByCourseType(
            @Field("courseTypeId") String courseId,
            @Field("categoryId") String id,
            @Field("chapterId") String chapterId
    );

    /**
     * Looks up an exam by userExamId together with userId. queryExamInfo, with the same return
     * type, uses a plain id under a different path.
     */
    @FormUrlEncoded
    @POST("/study/useExam/getExamById")
    Observable<Data<ExamInfoBean>> queryExamDetail(
            @Field("userId") String userId,
            @Field("userExamId") String userExamId
    );

    /**
     * Sends only id, to a path under /study/admin/, and parses the same ExamInfoBean as
     * queryExamDetail.
     */
    @FormUrlEncoded
    @POST("/study/admin/exam/getExamById")
    Observable<Data<ExamInfoBean>> queryExamInfo(
            @Field("id") String id
    );

    /**
     * 免费
     *
     * @param courseTypeId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getFreeExamCategory")
    Observable<Data<FreeCourseBean>> queryFreeCourse(
            @Field("courseTypeId") String courseTypeId,
            @Field("userId") String userId
    );

    /**
     * 免费(带 scope 参数)
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getFreeExamCategory")
    Observable<Data<FreeCourseBean>> queryFreeCourseScoped(
            @Field("courseTypeId") String courseTypeId,
            @Field("userId") String userId,
            @Field("scope") String scope
    );

    /**
     * 免费 -> 一级
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getExamChapterByCategoryId")
    Observable<Data<FreeExamManyBean>> queryExamMany(
            @Field("userId") String userId,
            @Field("id") String id,
            @Field("courseId") String courseId
    );

    /**
     * 免费 -> 分级
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getExamByCategoryId")
    Observable<Data<FreeExamSingle>> queryExamSingle(
            @Field("userId") String userId,
            @Field("id") String id,
            @Field("courseId") String courseId
    );

    /**
     * 分享课程
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getUserCourseById")
    Observable<Data<ShareCourseBean>> queryShareCourseInfo(
            @Field("userId") String userId, @Field("courseId") String courseId
    );

    /**
     * 已过期课程
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCourse/getUserExceedCourse")
    Observable<Data<ArrayList<UserCourseBean>>> queryUserExpriedCourse(@Field("userId") String userId);

    /**
     * 学习 -> 考试 -> 获取考试列表
     *
     * @param userId
     * @param courseTypeId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCollectQuestion/getCollectExamCategory")
    Observable<Data<ArrayList<CollectExercisesTitle>>> queryCollectExercisesTitle(@Field("userId") String userId,
                                                                           @Field("courseId") String courseId,
                                                                           @Field("courseTypeId") String courseTypeId
    );

    /**
     * 学习 -> 考试 -> 获取错题列表
     *
     * @param userId
     * @param courseTypeId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getUserIncorrectCourse")
    Observable<Data<ArrayList<ErrorExercisesBean>>> queryErrorExercises(@Field("userId") String userId,
                                                                 @Field("courseTypeId") String courseTypeId
    );

    /**
     * 学习 -> 考试 -> 获取考试列表
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getIncorrectExamCategory")
    Observable<Data<ArrayList<UserErrorTitle>>> queryErrorTitle(@Field("userId") String userId,
                                                         @Field("courseId") String courseId
    );

    /**
     * Sends one userId and reads a single CollectCourseBean, not a list.
     */
    @FormUrlEncoded
    @POST("/study/userCollectCourse/getUserCollectCourse")
    Observable<Data<CollectCourseBean>> queryCollectCourse(@Field("userId") String userId
    );

    /**
     * ids is one string field, so several ids must be joined by the caller into the format the
     * server expects.
     */
    @FormUrlEncoded
    @POST("/study/userCollectCourse/deleteUserCollectCourse")
    Observable<Data> deleteCollectCourse(@Field("ids") String ids);

    /**
     * 学习 -> 考试 -> 获取错题列表
     *
     * @param userId
     * @param courseTypeId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCollectQuestion/getUserCollectCourse")
    Observable<Data<ArrayList<CollectExercisesBean>>> queryCollectExercises(@Field("userId") String userId,
                                                                     @Field("courseTypeId") String courseTypeId
    );

    /**
     * 学习 -> 考试 -> 收藏 分级
     */
    @FormUrlEncoded
    @POST("/study/userCollectQuestion/getCollectExamByCategoryId")
    Observable<Data<ArrayList<CollectExercisesSingle>>> queryCollectSingle(@Field("userId") String userId,
                                                                     @Field("courseId") String courseId,
                                                                     @Field("id") String id,
                                                                     @Field("courseTypeId") String courseTypeId
    );

    /**
     * 学习 -> 考试 -> 错题 分级
     *
     * @param userId
     * @param courseId
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getIncorrectExamByCategoryId")
    Observable<Data<ArrayList<CollectExercisesSingle>>> queryErrorSingle(@Field("userId") String userId,
                                                                  @Field("courseId") String courseId,
                                                                  @Field("id") String id
    );

    /**
     * 学习 -> 考试 -> 收藏 分级
     *
     * @param userId
     * @param courseId
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCollectQuestion/getCollectExamChapterByCategoryId")
    Observable<Data<ArrayList<CollectExercisesMany>>> queryCollectMany(@Field("userId") String userId,
                                                                @Field("courseId") String courseId,
                                                                @Field("id") String id
    );

    /**
     * 学习 -> 考试 -> 错题 一级
     *
     * @param userId
     * @param courseId
     * @param id
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getIncorrectChapterByCategoryId")
    Observable<Data<ArrayList<CollectExercisesMany>>> queryErrorMany(@Field("userId") String userId,
                                                              @Field("courseId") String courseId,
                                                              @Field("id") String id
    );

    /**
     * 学习 -> 考试 -> 收藏 二级 获取详情
     *
     * @param examId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userCollectQuestion/getCollectQuestionByExamId")
    Observable<Data<ArrayList<ExamJsonBean>>> queryCollectDetail(@Field("courseCategoryId") String courseCategoryId,
                                                          @Field("courseId") String courseId,
                                                          @Field("examId") String examId,
                                                          @Field("userId") String userId
    );

    /**
     * 学习 -> 考试 -> 错题 二级 获取详情
     *
     * @param examId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getIncorrectQuestionByExamId")
    Observable<Data<ArrayList<ExamJsonBean>>> queryErrorDetail(@Field("courseCategoryId") String courseCategoryId,
                                                        @Field("courseId") String courseId,
                                                        @Field("examId") String examId,
                                                        @Field("userId") String userId
    );

    /**
     * 学习 -> 考试 -> 错题 删除答案
     *
     * @param examId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/deleteIncorrectQuestion")
    Observable<Data> removeError(@Field("incorrectQuestionId") String examId);

    /**
     * 学习 -> 考试 -> 添加收藏
     *
     * @param examId
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/saveQuestionCollect")
    Observable<Data> saveUserCollect(@Field("courseId") String courseId,
                              @Field("userId") String userId,
                              @Field("examId") String examId,
                              @Field("questionId") String questionId
    );

    /**
     * 学习 -> 考试 -> 删除收藏
     *
     * @param examId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/deleteQuestionCollect")
    Observable<Data> cancelUserCollect(@Field("collectQuestionId") String examId);

    /**
     * 考试 -> 保存答案拿成绩
     */
    @POST("/study/userCollectQuestion/createCollectAnswer")
    Observable<Data<UserReportBean>> commitUserCollectAnswer(@Body ExamCollectAnswerCommit body);

    /**
     * 考试 -> 错题 保存答案拿成绩
     */
    @POST("/study/userIncorrectQuestion/createIncorrectAnswer")
    Observable<Data<UserReportBean>> commitUserErrorAnswer(@Body ExamAnswerCommit body);

    /**
     * 知识点 -> 大标题
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeCategory")
    Observable<Data<ArrayList<KnowledgeCategory>>> queryKnowledgeSmallTitle(@Field("userId") String userId,
                                                                     @Field("courseId") String courseId
    );

    /**
     * 知识点 -> 进度
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeProgress")
    Observable<Data<KnowledgeSpeed>> queryKnowledgeSpeed(@Field("userId") String userId,
                                                  @Field("courseId") String courseId
    );

    /**
     * 知识点 -> 进度
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeCategoryByCourseType")
    Observable<Data<ArrayList<KnowledgeCategory>>> queryKnowledgeCategoryByCourseType(
            @Field("courseTypeId") String courseTypeId,
            @Field("userId") String userId

    );

    /**
     * 考试 -> 知识点 一级 获取列表
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeChapterByCourseType")
    Observable<Data<ArrayList<KnowledgeChapterNode>>> queryKnowledgeChapterByCourseType(
            @Field("courseTypeId") String courseTypeId,
            @Field("categoryId") String categoryId
    );
    /**
     * 学习 -> 知识点 -> 二级
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeListByCategory")
    Observable<Data<ArrayList<KnowledgeItem>>> queryKnowledgeListByCategory(
            @Field("courseTypeId") String courseTypeId,
            @Field("categoryId") String categoryId,
            @Field("chapterId") String chapterId
    );
    /**
     * 来源 -> 课程介绍页中筛选依据某一类来查询知识点视频 获取详情
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeDetailPage")
    Observable<Data<KnowledgeDetails>> queryKnowledgeDetails(
            @Field("userId") String userId,
            @Field("knowledgeId") String knowledgeId,
            @Field("userKnowledgeId") String userKnowledgeId,
            @Field("courseId") String courseId
    );

    /**
     * 知识点 -> 一级
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeChapterByCategoryId")
    Observable<Data<KnowledgeManyBean>> queryKnowledgeMany(@Field("userId") String userId,
                                                    @Field("id") String id,
                                                    @Field("courseId") String courseId
    );

    /**
     * 知识点 -> 分级 获取列表
     *
     * @param userId
     * @param courseId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/getKnowledgeByCategoryId")
    Observable<Data<KnowledgeSingle>> queryKnowledgeSingle(@Field("userId") String userId,
                                                    @Field("id") String id,
                                                    @Field("courseId") String courseId
    );

    /**
     * 知识点 -> 保存学习状态
     *
     * @param userKnowledgeId
     * @param userId
     * @param knowledgeDetailId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/updateKnowledgeStatus")
    Observable<Data> queryKnowledgeStatus(@Field("userId") String userId,
                                   @Field("knowledgeId") String knowledgeId,
                                   @Field("userKnowledgeId") String userKnowledgeId,
                                   @Field("knowledgeDetailId") String knowledgeDetailId
    );

    /**
     * 知识点 -> 保存观看状态
     *
     * @param userKnowledgeId
     * @param userId
     * @param knowledgeDetailId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userKnowledge/updateKnowledgeIsWatch")
    Observable<Data> queryKnowledgeWacth(@Field("userId") String userId,
                                  @Field("knowledgeId") String knowledgeId,
                                  @Field("userKnowledgeId") String userKnowledgeId,
                                  @Field("knowledgeDetailId") String knowledgeDetailId
    );

    /**
     * 首页轮播版本
     *
     * @return
     */
    @POST("/study/activity/list")
    Observable<Data<Object>> queryActivityList();

    /**
     * 每日一言
     *
     * @return
     */
    @POST("/study/feature/dailyQuote")
    Observable<Data<DailyQuoteBean>> queryDailyQuote();

    /**
     * A body-less POST read into RightMatrixBean.
     */
    @POST("/study/feature/right/matrix")
    Observable<Data<RightMatrixBean>> queryRightMatrix();

    /**
     * 学习计划列表
     *
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/feature/plan/list")
    Observable<Data<StudyPlanListBean>> queryPlanList(
            @Field("userId") String userId
    );


    /**
     * The payload is a List of CoinExchangeBean. The request sends an empty body.
     */
    @POST("/study/coin/exchangeList")
    Observable<Data<List<CoinExchangeBean>>> getExchangeList();



    /**
     * 查询考试倒计时
     * POST /study/freeExam/getCountdown
     *
     * @param userId       用户ID
     * @param courseTypeId 分组ID
     * @return 考试倒计时数据
     */
    @FormUrlEncoded
    @POST("/study/freeExam/getCountdown")
    Observable<Data<CountdownBean>> getExamCountdown(@Field("userId") String userId,
                                              @Field("courseTypeId") String courseTypeId);



    /**
     * 查询模考真题列表
     * POST /study/freeExam/getFreeExamList
     *
     * @param userId       用户ID
     * @param courseTypeId 分组ID
     * @return 模考真题列表数据
     */
    @FormUrlEncoded
    @POST("/study/freeExam/getFreeExamList")
    Observable<Data<List<FreeExamListBean>>> getFreeExamList(@Field("userId") String userId,
                                                      @Field("courseTypeId") String courseTypeId);

    /**
     * Sends userId only and reads a TodayNewCountBean.
     */
    @FormUrlEncoded
    @POST("/study/freeExam/getTodayNewCount")
    Observable<Data<TodayNewCountBean>> getTodayNewCount(@Field("userId") String userId);

    /**
     * Takes a courseTypeCode, not the courseTypeId used by several other study calls.
     */
    @FormUrlEncoded
    @POST("/study/userStudyReport/getStudyReportStatic")
    Observable<Data<LearnReportBean>> queryStudyReport(
            @Field("userId") String userId,
            @Field("courseTypeCode") String courseTypeCode
    );

    /**
     * 学习 -> 报告 -> 能力雷达
     */
    @FormUrlEncoded
    @POST("/study/userStudyReport/getAbilityRadar")
    Observable<Data<java.util.List<LearnReportBean.AbilityRadarBean>>> queryAbilityRadar(
            @Field("userId") String userId
    );

    /**
     * 学习 -> 报告 -> 薄弱环节
     */
    @FormUrlEncoded
    @POST("/study/userStudyReport/getWeakPoints")
    Observable<Data<java.util.List<LearnReportBean.WeakPointBean>>> queryWeakPoints(
            @Field("userId") String userId
    );


    /**
     * 学习 -> 报告 -> 考试成绩
     *
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userStudyReport/getReport")
    Observable<Data<LearnReportBean.ReportDataBean>> queryReport(@Field("userId") String userId,
                                                          @Field("type") String type,
                                                          @Field("period") String period
    );

    /**
     * 卡券列表
     * @param userId
     * @return
     */
    @FormUrlEncoded
    @POST("/study/member/unlock/list")
    Observable<Data<UnlockListBean>> getUnlockList(@Field("userId") String userId);

    /**
     * 真题试做
     */
    @FormUrlEncoded
    @POST("/study/right/tryQuestions")
    Observable<Data<TryQuestionsBean>> tryQuestions(
            @Field("userId") String userId,
            @Field("examId") String examId);

    /**
     * Sends six String form pairs and reads a Boolean payload. expireTime is passed as text
     * formatted by the caller.
     */
    @FormUrlEncoded
    @POST("/study/right/open")
    Observable<Data<Boolean>> rightOpen(
            @Field("userId") String userId,
            @Field("productType") String productType,
            @Field("productId") String productId,
            @Field("rightType") String rightType,
            @Field("rightId") String rightId,
            @Field("expireTime") String expireTime);


    /**
     * Same path as exportCheck2, but sends only userId and scene and reads the payload as a
     * Boolean.
     */
    @FormUrlEncoded
    @POST("/study/export/check")
    Observable<Data<Boolean>> exportCheck(@Field("userId") String userId,
                                   @Field("scene") String scene);

    /**
     * Adds type and contentId to the exportCheck fields and reads the payload as a map instead of
     * a Boolean.
     */
    @FormUrlEncoded
    @POST("/study/export/check")
    Observable<Data<Map<String, Object>>> exportCheck2(@Field("userId") String userId,
                                                @Field("scene") String scene,
                                                @Field("type") String type,
                                                @Field("contentId") String contentId);

    /**
     * 资源关联聚合
     * @param srcType
     * @param srcId
     * @param courseTypeCode
     */
    @FormUrlEncoded
    @POST("/study/content/getRels")
    Observable<Data<ContentRelResult>> getContentRels(
            @Field("srcType") String srcType,
            @Field("srcId") String srcId,
            @Field("courseTypeCode") String courseTypeCode);
    /**
     * 学习 -> 报告 -> 总报告 -> 考试和学习
     *
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userStudyReport/getSubjectProgress")
    Observable<Data<Map<String,Object>>> getSubjectProgress(@Field("userId") String userId,
                                                     @Field("courseTypeCode") String courseTypeCode
    );

    /**
     * 学习 -> 考试 -> 完成情况
     *
     * @return
     */
    @FormUrlEncoded
    @POST("/study/useExam/getAnswerQeustionStatic")
    Observable<Data<ArrayList<AnswerStatic>>> getAnswerStatic(@Field("userId") String userId,
                                                       @Field("questionId") String questionId
    );

    /**
     * 学习 -> 视频和知识点 -> 分享课程
     *
     * @return
     */
    @FormUrlEncoded
    @POST("/study/userVideo/getVideoChapterByCourseType")
    Observable<Data<LearnVideoMany>> queryVideoManyByCourseType(
            @Field("courseTypeId") String courseTypeId,
            @Field("categoryId") String categoryId
    );

    /**
     * 页面动态配置
     * POST /admin/page/renderConfig
     *
     * @param pageCode     页面code
     * @param courseTypeId 订购课程分组ID
     */
    @FormUrlEncoded
    @POST("/admin/page/renderConfig")
    Observable<Data<PageConfigResp>> getRenderConfig(@Field("pageCode") String pageCode,
                                              @Field("courseTypeId") String courseTypeId,
                                              @Field("userId") String userId);

    /**
     * 系统参数获取
     */
    @FormUrlEncoded
    @POST("/study/config/getAppConfig")
    Observable<Data<AppConfigResp>> getAppConfig(@Field("userId") String userId);

    /**
     * 问答 -> 科目
     */
    @POST("/wenda/type/list")
    Observable<Data<ArrayList<QuestionType>>> questTypeList();

    /**
     * 问答详情
     *
     * @param questionId
     * @return
     */
    @FormUrlEncoded
    @POST("/wenda/question/detail")
    Observable<Data<QuestionListCircle>> questionDetail(@Field("id") String questionId);

    /**
     * The parameter is declared as HashMap, so callers must pass that class. A null key or value
     * is rejected before sending.
     */
    @FormUrlEncoded
    @POST("/wenda/question/add")
    Observable<Data> sendQuestion(@FieldMap HashMap<String, String> fields);

    /**
     * The map supplies all keys. The payload is a list of QuestionAnswer.
     */
    @FormUrlEncoded
    @POST("/wenda/answer/list")
    Observable<Data<ArrayList<QuestionAnswer>>> questionAnswerList(
            @FieldMap Map<String, String> fields);

    /**
     * Posts the caller's map as the answer body and returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/wenda/answer/add")
    Observable<Data> answerAdd(
            @FieldMap Map<String, String> fields);

    /**
     * This path has no leading slash, so with a base URL whose path is /app/ it resolves to
     * /app/wenda/answer/detail, while its neighbours such as /wenda/answer/up resolve to
     * /wenda/answer/up.
     */
    @FormUrlEncoded
    @POST("wenda/answer/detail")
    Observable<Data<QuestionAnswer>> answerDetail(@Field("id") String id);

    /**
     * Reads a list of the same QuestionAnswer type that questionAnswerList returns.
     */
    @FormUrlEncoded
    @POST("/wenda/answer/reply/list")
    Observable<Data<ArrayList<QuestionAnswer>>> repayList(@FieldMap Map<String, String> fields);

    /**
     * The Java parameter answerId is sent under the snake-case key answer_id.
     */
    @FormUrlEncoded
    @POST("/wenda/answer/up")
    Observable<Data> answerUpAdd(
            @Field("answer_id") String answerId);

    /**
     * Sends question_id and answer_id in parameter order, both in snake case.
     */
    @FormUrlEncoded
    @POST("/wenda/answer/chooseBestAnswer")
    Observable<Data> chooseBestAnswer(
            @Field("question_id") String questionId,
            @Field("answer_id") String answerId);

    /**
     * Sends one question_id pair and returns untyped Data.
     */
    @FormUrlEncoded
    @POST("/wenda/question/up")
    Observable<Data> addUp(
            @Field("question_id") String questionId);

    /**
     * Declared with Flowable instead of Observable, unlike its wenda neighbours, so the caller handles the Flowable
     * type. The key question_id is snake case.
     */
    @FormUrlEncoded
    @POST("/wenda/question/share")
    Flowable<Data> questionShare(
            @Field("question_id") String questionId);

    /**
     * Integer values are written as text, so {"size":20} is sent as size=20. A null Integer value
     * makes Retrofit throw.
     */
    @FormUrlEncoded
    @POST("/wenda/keywords/getKeys")
    Observable<Data<List<String>>> questionKeyWords(
            @FieldMap Map<String, Integer> fields);

    /**
     * Sends topicId and userId to the delete path.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/delTopic")
    Observable<Data> deleteTopic2(
            @Field("topicId") String topicId,
            @Field("userId") String userId);

    /**
     * Every key of the operation request comes from the caller's map.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/operate")
    Observable<Data> operate(@FieldMap Map<String, String> map);

    /**
     * A GET whose three Strings go into the query string; a null one is omitted. The payload type
     * NewsListBean2 comes from a different package than the NewsListBean read by newsList.
     */
    @GET("/course/nursing/circle/getFavoriteList")
    Observable<Data<NewsListBean2>> getNewColloctionList(
            @Query("pageNo") String pageNo,
            @Query("pageSize") String pageSize,
            @Query("userId") String userId);

    /**
     * Mixes camel-case articleId with snake-case reply_to. Keys are sent exactly as written.
     */
    @FormUrlEncoded
    @POST("/course/nursing/circle/comment/create")
    Observable<Data> comment(@Field("articleId") String articleId,
                      @Field("content") String content,
                      @Field("reply_to") String reply_to);

    /**
     * pageNo and pageSize are primitive ints, so they always appear in the query. A null
     * courseTypeId or userId is left out.
     */
    @GET("/course/index")
    Observable<Data<HomeCourse>> homeIndex
            (@Query("courseTypeId") String courseTypeId,
             @Query("pageNo") int pageNo,
             @Query("pageSize") int pageSize,
             @Query("userId") String userId);

    /**
     * The whole form body comes from the map passed in.
     */
    @FormUrlEncoded
    @POST("/product/comment/create")
    Observable<Data> discussGood(@FieldMap Map<String, String> fields);

    /**
     * 确认订单 -> 支付通知
     *
     * @param addressId  收货地址ID
     * @param freight    运费
     * @param isDelivery 是否包邮（1是，0否）
     * @param payType    支付类型
     * @param price      支付金额
     * @param userId     用户ID
     */
    @FormUrlEncoded
    @POST("/course/orderPay")
    Observable<Data> courseOrderPay(@Field("userId") String userId,
                             @Field("addressId") String addressId,
                             @Field("freight") String freight,
                             @Field("isDelivery") int isDelivery,
                             @Field("payType") int payType,
                             @Field("price") String price,
                             @Field("productsJson") String productsJson
    );

    /**
     * 首页 -> 获取课程类型
     *
     * @param courseId
     */
    @GET("/course/getTopAndNextCourseType")
    Observable<Data<CourseTypeClass>> courseTypeClass(@Query("courseTypeId") String courseId,
                                               @Query("level") String level
    );

    /**
     * 首页 -> 更多
     *
     * @param userId
     * @param courseId
     * @return
     */
    @GET("/course/getCourseList")
    Observable<Data<HotCourseBean>> courseClassList(@Query("courseTypeId") String courseId,
                                             @Query("level") String level,
                                             @Query("userId") String userId,
                                             @Query("isTotal") String isTotal,
                                             @Query("pageNo") int pageNo,
                                             @Query("pageSize") int pageSize,
                                             @Query("isFree") String isFree

    );

    /**
     * 历史搜索
     *
     * @param userId
     * @return
     */
    @GET("/course/getKeywords")
    Observable<Data<ArrayList<HistorySearchBean>>> courseHistorySearch(@Query("userId") String userId);

    /**
     * Deletes by history entry id together with userId, through a form POST.
     */
    @FormUrlEncoded
    @POST("/course/del/keywords")
    Observable<Data> deleteHistorySearch(@Field("userId") String userId, @Field("id") String id);

    /**
     * 首页 -> 点搜索
     *
     * @return
     */
    @GET("/course/search")
    Observable<Data<HotCourseBean>> homeCourseSearch(@Query("keywords") String keywords,
                                              @Query("pageNo") int pageNo,
                                              @Query("pageSize") int pageSize,
                                              @Query("userId") String userId);

    /**
     * 取运费价格
     *
     * @param courseId
     * @return
     */
    @GET("/course/getFreight")
    Observable<Data<FreightBean>> courseFreight(@Query("courseId") String courseId,
                                         @Query("areaName") String areaName);

    /**
     * 首页 -> 热点  Query
     *
     * @return
     */
    @GET("/course/info")
    Observable<Data<CourseInfo>> courseInfo(@Query("courseId") String id, @Query("userId") String userId);

    /**
     * 首页 -> 点听课  Query
     *
     * @return
     */
    @GET("/course/infoType/change")
    Observable<Data<CourseTypeInfo>> courseTypeTab(@Query("courseId") String courseId,  //课程id
                                            @Query("type") String type,
                                            @Query("userId") String userId,
                                            @Query("categoryId") String categoryId,  //二级目录ID
                                            @Query("listType") String listType,
                                            @Query("pageNo") int pageNo,
                                            @Query("pageSize") int pageSize
    );

    /**
     * A GET with courseId in the query string. The payload is a list of CourseSpecBean.
     */
    @GET("/course/getCourseModels")
    Observable<Data<ArrayList<CourseSpecBean>>> courseSpec(@Query("courseId") String courseId);

    /**
     * pageNo and pageSize are ints and always sent; the two Strings are dropped when null.
     */
    @GET("/course/getComment")
    Observable<Data<CommentCourseBean>> courseComment(@Query("courseId") String courseId,
                                               @Query("userId") String userId,
                                               @Query("pageNo") int pageNo,
                                               @Query("pageSize") int pageSize);

    /**
     * scoreLevel is a primitive int, so it is always sent. orderNo and comment are omitted when
     * null.
     */
    @FormUrlEncoded
    @POST("/course/add/comment")
    Observable<Data> courseAddComment(@Field("courseId") String courseId,
                               @Field("orderNo") String orderNo,
                               @Field("scoreLevel") int scoreLevel,
                               @Field("userId") String userId,
                               @Field("comment") String comment);

    /**
     * type is a String chosen by the caller, and its allowed values are set by the server.
     */
    @FormUrlEncoded
    @POST("/course/collect")
    Observable<Data> courseCollect(@Field("userId") String userId,
                            @Field("courseId") String courseId,
                            @Field("type") String type);

    /**
     * A paged GET, with ints that are always present in the query.
     */
    @GET("/course/order/list")
    Observable<Data<CourseOrderList>> courseOrderList(@Query("userId") String userId,
                                               @Query("pageNo") int pageNo,
                                               @Query("pageSize") int pageSize);

    /**
     * A GET keyed only by orderNo, read into OrderDetailsBean.
     */
    @GET("/course/order/info")
    Observable<Data<OrderDetailsBean>> courseOrderInfo(@Query("orderNo") String orderNo);

    /**
     * Sends postId and type and parses the payload as LogsisticInfo.
     */
    @FormUrlEncoded
    @POST("/course/queryDetail")
    Observable<Data<LogsisticInfo>> queryLogsistic(@Field("postId") String postId, @Field("type") String type);

    @POST("/course/updateCourseRecommend")
    Observable<Data<BEAN>> recommandClickNumber(@Query("courseId") String courseId);

    /**
     * Sends userId and reads a VipLevelBean.
     */
    @FormUrlEncoded
    @POST("/study/feature/vipLevel")
    Observable<Data<VipLevelBean>> queryVipLevel(@Field("userId") String userId);

    /**
     * Takes only courseTypeCode, with no userId.
     */
    @FormUrlEncoded
    @POST("/study/feature/dailyRecommend")
    Observable<Data<DailyRecommendBean>> queryDailyRecommend(@Field("courseTypeCode") String courseTypeCode);

    /**
     * Sends userId and courseTypeCode and reads a WrongStatsBean.
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getWrongStats")
    Observable<Data<WrongStatsBean>> queryWrongStats(@Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode);

    /**
     * A body-less POST that reads a list of WrongReasonLexiconBean.
     */
    @POST("/study/userIncorrectQuestion/getWrongReasonLexicon")
    Observable<Data<ArrayList<WrongReasonLexiconBean>>> queryWrongReasonLexicon();

    /**
     * Sends userId, incorrectQuestionId and reasonCode, and reads a Boolean payload.
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/setWrongReason")
    Observable<Data<Boolean>> setWrongReason(@Field("userId") String userId,
                                      @Field("incorrectQuestionId") String incorrectQuestionId,
                                      @Field("reasonCode") String reasonCode);

    /**
     * Free text goes under reasonText, and the reply is read as a map.
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/submitCustomReason")
    Observable<Data<Map<String, Object>>> submitCustomWrongReason(
            @Field("userId") String userId,
            @Field("incorrectQuestionId") String incorrectQuestionId,
            @Field("reasonText") String reasonText);

    /**
     * size is an int, so it is always sent. The two Strings are omitted when null.
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/getWrongChallengeList")
    Observable<Data<ArrayList<WrongChallengeBean>>> queryWrongChallengeList(
            @Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode, @Field("size") int size);

    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/removeBatch")
    Observable<Data<Object>> clearWrongBatch(
            @Field("userId") String userId, @Field("questionIds") List<String> questionIds);

    /**
     * Sends userId and courseTypeCode, and reads an Object payload.
     */
    @FormUrlEncoded
    @POST("/study/userIncorrectQuestion/removeAll")
    Observable<Data<Object>> clearWrongAll(
            @Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode);

    /**
     * Filters by decisionType and reads a map payload.
     */
    @FormUrlEncoded
    @POST("/study/ai/logs")
    Observable<Data<Map<String, Object>>> queryAiDecisionLogs(
            @Field("userId") String userId, @Field("decisionType") String decisionType);

    /**
     * effectScore is a boxed Integer, so passing null drops the key entirely, while the Strings
     * behave the same way.
     */
    @FormUrlEncoded
    @POST("/study/ai/log")
    Observable<Data> aiDecisionLog(
            @Field("userId") String userId,
            @Field("decisionType") String decisionType,
            @Field("inputSummary") String inputSummary,
            @Field("outputSummary") String outputSummary,
            @Field("effectScore") Integer effectScore);

    /**
     * questionJson is sent as one string, so the caller serializes the questions before the call.
     * total and minutes are ints and always present.
     */
    @FormUrlEncoded
    @POST("/study/pk/createPk")
    Observable<Data<PkBean>> createPk(@Field("userId") String userId,
                               @Field("title") String title,
                               @Field("source") String source,
                               @Field("questionJson") String questionJson,
                               @Field("total") int total,
                               @Field("minutes") int minutes);

    /**
     * Sends a join code with userId and reads the same PkBean that createPk returns.
     */
    @FormUrlEncoded
    @POST("/study/pk/joinPk")
    Observable<Data<PkBean>> joinPk(@Field("userId") String userId,
                             @Field("code") String code);

    /**
     * pkId is a primitive long, written as decimal text.
     */
    @FormUrlEncoded
    @POST("/study/pk/getPkResult")
    Observable<Data<PkBean>> getPkResult(@Field("userId") String userId,
                                  @Field("pkId") long pkId);

    /**
     * right and total are ints and always sent with the long pkId.
     */
    @FormUrlEncoded
    @POST("/study/pk/reportPkScore")
    Observable<Data<PkBean>> reportPkScore(@Field("userId") String userId,
                                    @Field("pkId") long pkId,
                                    @Field("right") int right,
                                    @Field("total") int total);

    /**
     * The payload is a list of PkBean for the given userId.
     */
    @FormUrlEncoded
    @POST("/study/pk/myPkList")
    Observable<Data<ArrayList<PkBean>>> myPkList(@Field("userId") String userId);

    /**
     * categoryId is a long and always sent, while subjectId, title and content are Strings omitted
     * when null.
     */
    @FormUrlEncoded
    @POST("/study/note/saveUserNote")
    Observable<Data<Map<String, Object>>> savePeerNote(
            @Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode,
            @Field("subjectId") String subjectId, @Field("categoryId") long categoryId,
            @Field("title") String title, @Field("content") String content);

    /**
     * page and size are ints and always present; categoryId is a long.
     */
    @FormUrlEncoded
    @POST("/study/note/listBySubject")
    Observable<Data<Map<String, Object>>> getPeerNotes(
            @Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode,
            @Field("categoryId") long categoryId, @Field("page") int page, @Field("size") int size);
    /**
     * Each list element is read as a map, so fields are accessed by key.
     */
    @FormUrlEncoded
    @POST("/study/practice/getRecentExams")
    Observable<Data<ArrayList<Map<String,Object>>>> getRecentExams(@Field("userId") String userId,
                                                            @Field("courseId") String courseId,
                                                            @Field("size") int size);

    /**
     * Sends userId and courseTypeCode and reads a List of StudyNoteCategoryBean.
     */
    @FormUrlEncoded
    @POST("/study/note/getCategories")
    Observable<Data<List<StudyNoteCategoryBean>>> getStudyNoteCategories(@Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode);

    /**
     * categoryId is a long sent alongside the two Strings.
     */
    @FormUrlEncoded
    @POST("/study/note/getList")
    Observable<Data<List<StudyNoteBean>>> getStudyNoteList(@Field("userId") String userId, @Field("courseTypeCode") String courseTypeCode, @Field("categoryId") long categoryId);

    /**
     * Fetches one note by its long id and reads it as StudyNoteBean.
     */
    @FormUrlEncoded
    @POST("/study/note/getDetail")
    Observable<Data<StudyNoteBean>> getStudyNoteDetail(@Field("userId") String userId, @Field("id") long id);

    /**
     * Reads the same GuardianDailyReportBean type that generateDailyReport returns.
     */
    @FormUrlEncoded
    @POST("/user/dailyReport/getToday")
    Observable<Data<GuardianDailyReportBean>> queryTodayDailyReport(@Field("userId") String userId);

    /**
     * The whole response body is parsed as AppealStatusBean, not through the Data wrapper. The
     * request goes out with an empty body.
     */
    @POST("/study/appeal/sms")
    Observable<AppealStatusBean> appealSms();

    /**
     * Sends only code, with no userId, and parses the body directly as AppealStatusBean.
     */
    @FormUrlEncoded
    @POST("/study/appeal/verify")
    Observable<AppealStatusBean> appealVerify(@Field("code") String code);

    /**
     * A body-less POST whose response is parsed directly as AppealStatusBean.
     */
    @POST("/study/appeal/status")
    Observable<AppealStatusBean> appealStatus();

    /**
     * Same payload type as queryTodayDailyReport, from a different path.
     */
    @FormUrlEncoded
    @POST("/user/dailyReport/generate")
    Observable<Data<GuardianDailyReportBean>> generateDailyReport(@Field("userId") String userId);

    /**
     * Sends userId, guardianPhone and relation, and reads a GuardianInfoBean.
     */
    @FormUrlEncoded
    @POST("/user/guardian/bindGuardian")
    Observable<Data<GuardianInfoBean>> bindGuardian(@Field("userId") String userId, @Field("guardianPhone") String guardianPhone, @Field("relation") String relation);

    /**
     * Reads the GuardianInfoBean that bindGuardian also returns.
     */
    @FormUrlEncoded
    @POST("/user/guardian/getGuardian")
    Observable<Data<GuardianInfoBean>> queryGuardian(@Field("userId") String userId);

    /**
     * Sends userId only and reads an Object payload.
     */
    @FormUrlEncoded
    @POST("/user/guardian/unbindGuardian")
    Observable<Data<Object>> unbindGuardian(@Field("userId") String userId);

    /**
     * Sends userId and reads a UserProfileBean.
     */
    @FormUrlEncoded
    @POST("/study/user/profile/getProfile")
    Observable<Data<UserProfileBean>> getProfile(@Field("userId") String userId);

    /**
     * sex is a primitive int, so it is always sent. Null Strings such as avatar are left out of
     * the body.
     */
    @FormUrlEncoded
    @POST("/study/user/profile/saveProfile")
    Observable<Data<Object>> saveProfile(@Field("userId") String userId,
                                  @Field("nickname") String nickname,
                                  @Field("avatar") String avatar,
                                  @Field("sex") int sex,
                                  @Field("birthday") String birthday,
                                  @Field("courseTypeId") String courseTypeId);
    /**
     * Sends userId and reads an AchievementListBean.
     */
    @FormUrlEncoded
    @POST("/study/feature/achievement/list")
    Observable<Data<AchievementListBean>> queryAchievementList(@Field("userId") String userId);

    /**
     * Sends userId and reads a SigninRuleBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/signinRule")
    Observable<Data<SigninRuleBean>> getSigninRule(@Field("userId") String userId);

    /**
     * Sends userId and reads a SignResultBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/sign")
    Observable<Data<SignResultBean>> signCoin(@Field("userId") String userId);

    /**
     * date is passed as text, so its format is chosen by the caller.
     */
    @FormUrlEncoded
    @POST("/study/coin/signMakeup")
    Observable<Data<MakeupResultBean>> signMakeup(@Field("userId") String userId, @Field("date") String date);

    /**
     * The payload uses SigninRuleBean's nested StreakData type.
     */
    @FormUrlEncoded
    @POST("/study/coin/reciteStreak")
    Observable<Data<SigninRuleBean.StreakData>> reciteStreak(@Field("userId") String userId);

    /**
     * Sends userId and reads a CoinBalanceBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/getBalance")
    Observable<Data<CoinBalanceBean>> getCoinBalance(@Field("userId") String userId);

    /**
     * The payload is a List of CoinTransactionBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/transactions")
    Observable<Data<List<CoinTransactionBean>>> getCoinTransactions(@Field("userId") String userId);

    /**
     * Sends userId and chapterId and reads a list of ExamJsonBean.
     */
    @FormUrlEncoded
    @POST("/study/practice/getByChapter")
    Observable<Data<ArrayList<ExamJsonBean>>> getQuestionsByChapter(
            @Field("userId") String userId,
            @Field("chapterId") String chapterId);

    /**
     * limit is an int and always sent. courseTypeId is omitted when null.
     */
    @FormUrlEncoded
    @POST("/study/srs/daily")
    Observable<Data<SrsDailyBean>> getSrsDaily(@Field("userId") String userId,
                                        @Field("limit") int limit,
                                        @Field("courseTypeId") String courseTypeId);

    /**
     * Sends userId only and reads an SrsCountBean.
     */
    @FormUrlEncoded
    @POST("/study/srs/countDue")
    Observable<Data<SrsCountBean>> getSrsCountDue(@Field("userId") String userId);

    /**
     * rating is an int and durationMs a long, both always sent. questionId is a String.
     */
    @FormUrlEncoded
    @POST("/study/srs/review")
    Observable<Data<Boolean>> srsReview(@Field("userId") String userId,
                                 @Field("questionId") String questionId,
                                 @Field("rating") int rating,
                                 @Field("durationMs") long durationMs);

    /**
     * Sends categoryId and courseTypeCode with userId, and reads a List of KoujueBatchBean.
     */
    @FormUrlEncoded
    @POST("/study/koujue/getByCategoryId")
    Observable<Data<List<KoujueBatchBean>>> getKoujueByCategory(@Field("userId") String userId,
                                                         @Field("categoryId") String categoryId,
                                                         @Field("courseTypeCode") String courseTypeCode);

    /**
     * Sends only batchName, with no userId.
     */
    @FormUrlEncoded
    @POST("/study/koujue/batchInfo")
    Observable<Data<KoujueBatchInfoBean>> koujueBatchInfo(@Field("batchName") String batchName);

    /**
     * koujueId is a primitive long, written as decimal text.
     */
    @FormUrlEncoded
    @POST("/study/koujue/buyBatch")
    Observable<Data<Boolean>> buyKoujueBatch(@Field("userId") String userId, @Field("koujueId") long koujueId);

    /**
     * Sends userId and reads a List of KoujueProgressBean.
     */
    @FormUrlEncoded
    @POST("/study/koujue/getProgress")
    Observable<Data<List<KoujueProgressBean>>> getKoujueProgress(@Field("userId") String userId);

    /**
     * mastery is an int sent with the long koujueId.
     */
    @FormUrlEncoded
    @POST("/study/koujue/updateStatus")
    Observable<Data<Boolean>> updateKoujueStatus(@Field("userId") String userId,
                                          @Field("koujueId") long koujueId,
                                          @Field("mastery") int mastery);

    /**
     * collected is an int flag sent with the long koujueId.
     */
    @FormUrlEncoded
    @POST("/study/koujue/collect")
    Observable<Data<Boolean>> collectKoujue(@Field("userId") String userId,
                                     @Field("koujueId") long koujueId,
                                     @Field("collected") int collected);

    /**
     * Sends userId and batchName and reads a Boolean payload.
     */
    @FormUrlEncoded
    @POST("/study/koujue/downloadCheck")
    Observable<Data<Boolean>> koujueDownloadCheck(@Field("userId") String userId,
                                           @Field("batchName") String batchName);

    /**
     * Uses the same two keys as koujueDownloadCheck and reads a KoujueDownloadBatchBean.
     */
    @FormUrlEncoded
    @POST("/study/koujue/downloadBatch")
    Observable<Data<KoujueDownloadBatchBean>> koujueDownloadBatch(@Field("userId") String userId,
                                                           @Field("batchName") String batchName);

    /**
     * Sends userId, batchName and from as Strings and reads a KoujueExportBean.
     */
    @FormUrlEncoded
    @POST("/study/koujue/export")
    Observable<Data<KoujueExportBean>> koujueExport(
            @Field("userId") String userId, @Field("batchName") String batchName, @Field("from") String from);

    /**
     * Same shape as srsReview, but koujueId is a String here while the other koujue calls take it
     * as a long.
     */
    @FormUrlEncoded
    @POST("/study/koujue/srsReview")
    Observable<Data<Boolean>> reviewKoujueSrs(@Field("userId") String userId,
                                       @Field("koujueId") String koujueId,
                                       @Field("rating") int rating,
                                       @Field("durationMs") long durationMs);

    /**
     * Sends userId and courseTypeCode and reads a KoujueLearnLogBean.
     */
    @FormUrlEncoded
    @POST("/study/koujue/getLearnLog")
    Observable<Data<KoujueLearnLogBean>> getKoujueLearnLog(@Field("userId") String userId,
                                                    @Field("courseTypeCode") String courseTypeCode);

    /**
     * The payload is a list of KoujueSearchResult.
     */
    @FormUrlEncoded
    @POST("/study/koujue/getMyCollect")
    Observable<Data<ArrayList<KoujueSearchResult>>> getMyKoujueCollect(@Field("userId") String userId,
                                                                @Field("courseTypeCode") String courseTypeCode);

    /**
     * Uses a different path and payload type, MockPaperBean, than getRandomPaper, although both
     * take userId, courseTypeId and size.
     */
    @FormUrlEncoded
    @POST("/study/mock/getRandomPaper")
    Observable<Data<MockPaperBean>> mockGetRandomPaper(@Field("userId") String userId,
                                                @Field("courseTypeId") String courseTypeId,
                                                @Field("size") int size);

    /**
     * size is an int and always sent. A null keyword is omitted.
     */
    @FormUrlEncoded
    @POST("/study/practice/searchQuestions")
    Observable<Data<ArrayList<QuestionLite>>> searchQuestions(@Field("userId") String userId,
                                                       @Field("courseTypeCode") String courseTypeCode,
                                                       @Field("keyword") String keyword,
                                                       @Field("size") int size);

    /**
     * Sends userId and courseTypeId and reads a list of ChapterTreeBean.
     */
    @FormUrlEncoded
    @POST("/study/practice/getChapterTree")
    Observable<Data<ArrayList<ChapterTreeBean>>> getChapterTree(
            @Field("userId") String userId,
            @Field("courseTypeId") String courseTypeId);

    /**
     * Lists chapterId before userId. Only the keys matter to the server, not the parameter order.
     */
    @FormUrlEncoded
    @POST("/study/practice/getChapterExams")
    Observable<Data<ArrayList<ChapterExamBean>>> getChapterExams(
            @Field("chapterId") String chapterId,
            @Field("userId") String userId);

    /**
     * Same path as getRandomPaperByScene, but sends no sceneCode.
     */
    @FormUrlEncoded
    @POST("/study/practice/getRandom")
    Observable<Data<ArrayList<ExamJsonBean>>> getRandomPaper(
            @Field("userId") String userId,
            @Field("courseTypeId") String courseTypeId,
            @Field("size") int size);

    /**
     * Adds sceneCode to the getRandomPaper fields. A null sceneCode makes the body identical to
     * getRandomPaper's.
     */
    @FormUrlEncoded
    @POST("/study/practice/getRandom")
    Observable<Data<ArrayList<ExamJsonBean>>> getRandomPaperByScene(
            @Field("userId") String userId,
            @Field("courseTypeId") String courseTypeId,
            @Field("size") int size,
            @Field("sceneCode") String sceneCode);

    /**
     * Sends userId, courseTypeId and an int size, and reads a list of ExamJsonBean.
     */
    @FormUrlEncoded
    @POST("/study/practice/getSpecialPaper")
    Observable<Data<ArrayList<ExamJsonBean>>> getSpecialPaper(@Field("userId") String userId,
                                                       @Field("courseTypeId") String courseTypeId,
                                                       @Field("size") int size);

    /**
     * Sends userId and reads a CouponMyBean.
     */
    @FormUrlEncoded
    @POST("/study/coupon/my")
    Observable<Data<CouponMyBean>> couponMy(@Field("userId") String userId);

    /**
     * userCouponId is a primitive long and always sent.
     */
    @FormUrlEncoded
    @POST("/study/coupon/use")
    Observable<Data<Object>> couponUse(
            @Field("userId") String userId, @Field("userCouponId") long userCouponId);

    /**
     * amount is an int and always sent.
     */
    @FormUrlEncoded
    @POST("/study/coin/recharge")
    Observable<Data<Boolean>> rechargeCoin(
            @Field("userId") String userId, @Field("amount") int amount);

    /**
     * productId is a long, and the payload is a BuyProductBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/buyProduct")
    Observable<Data<BuyProductBean>> buyCoinProduct(
            @Field("userId") String userId, @Field("productId") long productId);

    /**
     * exchangeId is a long, and the payload is a Boolean.
     */
    @FormUrlEncoded
    @POST("/study/coin/exchange")
    Observable<Data<Boolean>> exchangeCoin(
            @Field("userId") String userId, @Field("exchangeId") long exchangeId);

    /**
     * Same path as unlockContentWithScene, without the scene field.
     */
    @FormUrlEncoded
    @POST("/study/content/unlock")
    Observable<Data<UnlockResultBean>> unlockContent(
            @Field("userId") String userId, @Field("type") String type, @Field("id") String id);

    /**
     * Uses the snake-case key open_id under a /marathon/ path.
     */
    @FormUrlEncoded
    @POST("/marathon/createOpenId")
    Observable<Data> getWXOpenId(@Field("open_id") String openId);

    /**
     * Sends userId and taskType and reads a TaskRewardBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/taskReward")
    Observable<Data<TaskRewardBean>> taskRewardCoin(
            @Field("userId") String userId,
            @Field("taskType")String taskType
    );

    /**
     * delta is an int and always sent. idemKey is passed through as given.
     */
    @FormUrlEncoded
    @POST("/study/coin/taskEvent")
    Observable<Data<Boolean>> taskEvent(
            @Field("userId") String userId,
            @Field("eventCode") String eventCode,
            @Field("idemKey") String idemKey,
            @Field("delta") int delta
    );

    /**
     * Sends userId and courseTypeId and reads a single CoinProductBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/products")
    Observable<Data<CoinProductBean>> getCoinProducts(
            @Field("userId") String userId,
            @Field("courseTypeId") String courseTypeId
    );

    // ==================== 兑换订单 ====================
    /**
     * 我的兑换订单
     */
    @FormUrlEncoded
    @POST("/study/coin/exchangeOrders")
    Observable<Data<List<ExchangeOrderBean>>> coinExchangeOrders(@Field("userId") String userId);

    /**
     * A GET with userId in the query string, read into CoinWalletBean.
     */
    @GET("/study/coin/wallet")
    Observable<Data<CoinWalletBean>> coinWallet(@Query("userId") String userId);

    /**
     * page and size are ints and always appear in the query. A null type is omitted.
     */
    @GET("/study/coin/ledger")
    Observable<Data<CoinLedgerBean>> coinLedger(@Query("userId") String userId,
                                         @Query("type") String type,
                                         @Query("page") int page,
                                         @Query("size") int size);

    /**
     * 统一使用场景
     * POST /study/practice/useScene
     */
    @FormUrlEncoded
    @POST("/study/practice/useScene")
    Observable<Data<UseSceneBean>> useScene(@Field("userId") String userId, @Field("sceneCode") String sceneCode);

    /**
     * Overloads useScene on the same path. Java picks the two- or four-argument form at compile
     * time, and each form is a separate Retrofit method.
     */
    @FormUrlEncoded
    @POST("/study/practice/useScene")
    Observable<Data<UseSceneBean>> useScene(@Field("userId") String userId, @Field("sceneCode") String sceneCode,
            @Field("subjectCode") String subjectCode, @Field("gridCode") String gridCode);

    /**
     * 续用确认
     * POST /study/practice/continueWithCoin
     */
    @FormUrlEncoded
    @POST("/study/practice/continueWithCoin")
    Observable<Data<UseSceneBean>> continueWithCoin(@Field("userId") String userId, @Field("sceneCode") String sceneCode, @Field("page") String page);

    /**
     * 提交做题作答
     * POST /study/practice/submit
     */
    @POST("/study/practice/submit")
    Observable<Data<PracticeSubmitBean>> submitPractice(@Body PracticeSubmitBean body);

    // ==================== 任务中心 ====================
    /** 今日任务中心。GET /study/task/center */
    @GET("/study/task/center")
    Observable<Data<TaskCenterBean>> taskCenter(@Query("userId") String userId);

    /** 按当前选科过滤任务。GET /study/task/center */
    @GET("/study/task/center")
    Observable<Data<TaskCenterBean>> taskCenter(@Query("userId") String userId, @Query("subject") String subject);

    /** 领取任务。POST /study/task/claim */
    @FormUrlEncoded
    @POST("/study/task/claim")
    Observable<Data<TaskClaimResultBean>> taskClaim(@Field("userId") String userId, @Field("taskCode") String taskCode,
                                             @Field("periodKey") String periodKey);

    /**
     * 新手礼包
     */
    @FormUrlEncoded
    @POST("/study/coin/newbieGift")
    Observable<Data<NewbieGiftBean>> newbieGift(@Field("userId") String userId);

    /**
     * 新手礼包领取确认
     */
    @FormUrlEncoded
    @POST("/study/coin/newbieGiftAck")
    Observable<Data<Boolean>> newbieGiftAck(@Field("userId") String userId);

    /**
     * The payload is a map from String keys to Boolean values.
     */
    @FormUrlEncoded
    @POST("/study/content/grantedTypes")
    Observable<Data<Map<String, Boolean>>> contentGrantedTypes(@Field("userId") String userId);

    /**
     * Four-field overload. The three-field one below sends the same keys without userId.
     */
    @FormUrlEncoded
    @POST("/study/content/freeEntry")
    Observable<Data<Map<String,Object>>> freeEntry(
            @Field("scope") String scope
            , @Field("unit") String unit
            , @Field("subject") String subject
            , @Field("userId") String userId
    );

    /**
     * Sends scope, unit and subject only; no userId reaches the server.
     */
    @FormUrlEncoded
    @POST("/study/content/freeEntry")
    Observable<Data<Map<String,Object>>> freeEntry(
            @Field("scope") String scope
            , @Field("unit") String unit
            , @Field("subject") String subject
    );

    /**
     * The Java parameter idsJson is sent under the key ids, as one string the caller has already
     * serialized.
     */
    @FormUrlEncoded
    @POST("/study/content/unlockedBatch")
    Observable<Data<UnlockBatchBean>> unlockedBatch(
            @Field("userId") String userId, @Field("type") String type, @Field("ids") String idsJson);

    /**
     * Adds a strict String to the unlockedBatch fields. Passing null makes the two requests
     * identical.
     */
    @FormUrlEncoded
    @POST("/study/content/unlockedBatch")
    Observable<Data<UnlockBatchBean>> unlockedBatchStrict(
            @Field("userId") String userId, @Field("type") String type,
            @Field("ids") String idsJson, @Field("strict") String strict);

    /**
     * Same path as unlockContent plus a scene field.
     */
    @FormUrlEncoded
    @POST("/study/content/unlock")
    Observable<Data<UnlockResultBean>> unlockContentWithScene(
            @Field("userId") String userId, @Field("type") String type, @Field("id") String id,
            @Field("scene") String scene);

    /**
     * Same path as checkUnlockedStrict, without the strict key.
     */
    @FormUrlEncoded
    @POST("/study/content/checkUnlocked")
    Observable<Data<UnlockResultBean>> checkUnlocked(
            @Field("userId") String userId, @Field("type") String type, @Field("id") String id);

    /**
     * Adds strict to the checkUnlocked fields. A null strict is dropped from the body.
     */
    @FormUrlEncoded
    @POST("/study/content/checkUnlocked")
    Observable<Data<UnlockResultBean>> checkUnlockedStrict(
            @Field("userId") String userId, @Field("type") String type,
            @Field("id") String id, @Field("strict") String strict);

    /**
     * noteId is a long and always sent.
     */
    @FormUrlEncoded
    @POST("/study/note/unlock")
    Observable<Data<Boolean>> unlockStudyNote(
            @Field("userId") String userId, @Field("noteId") long noteId);

    /**
     * Sends userId and reads a ConsumeMilestoneBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/consumeMilestone")
    Observable<Data<ConsumeMilestoneBean>> consumeMilestone(@Field("userId") String userId);

    /**
     * 文档上传接口
     */
    @Multipart
    @POST("api/doc2exam/upload")
    Observable<Doc2ExamResp> uploadDoc2Exam(
            @Part MultipartBody.Part file,
            @Part("exam_title") RequestBody examTitle,
            @Part("destination") RequestBody destination
    );

    /**
     * packageId is a long. clientIp is passed as given by the caller.
     */
    @FormUrlEncoded
    @POST("/study/pay/createOrder")
    Observable<Data<RechargeOrderBean>> createRechargeOrder(@Field("userId") String userId,
                                                     @Field("packageId") long packageId,
                                                     @Field("clientIp") String clientIp);

    /**
     * A body-less POST whose payload is a List of RechargePackageBean.
     */
    @POST("/study/pay/packages")
    Observable<Data<List<RechargePackageBean>>> getRechargePackages();

    /**
     * Looks up an order by outTradeNo together with userId and reads the same RechargeOrderBean
     * type as createRechargeOrder.
     */
    @FormUrlEncoded
    @POST("/study/pay/query")
    Observable<Data<RechargeOrderBean>> queryRechargeOrder(@Field("userId") String userId,
                                                    @Field("outTradeNo") String outTradeNo);

    /**
     * type is an int and always sent. name and nickName are omitted when null.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/createTeam")
    Observable<Data<TeamBean>> createTeam(@Field("userId") String userId,
                                   @Field("nickName") String nickName,
                                   @Field("name") String name,
                                   @Field("type") int type);

    /**
     * Sends a join code with userId and nickName, and reads the same TeamBean as createTeam.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/joinByCode")
    Observable<Data<TeamBean>> joinTeamByCode(@Field("userId") String userId,
                                       @Field("nickName") String nickName,
                                       @Field("code") String code);

    /**
     * Sends userId and reads a TeamBean.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/myTeam")
    Observable<Data<TeamBean>> getMyTeam(@Field("userId") String userId);

    /**
     * Sends userId and teamId and reads a TeamRankRespBean.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/teamRank")
    Observable<Data<TeamRankRespBean>> getTeamRank(@Field("userId") String userId,
                                            @Field("teamId") String teamId);

    /**
     * Sends userId and teamId and reads an Object payload.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/leaveTeam")
    Observable<Data<Object>> leaveTeam(@Field("userId") String userId,
                                @Field("teamId") String teamId);

    /**
     * Sends userId, teamId and the new name, and reads an Object payload.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/renameTeam")
    Observable<Data<Object>> renameTeam(@Field("userId") String userId,
                                 @Field("teamId") String teamId,
                                 @Field("name") String name);

    /**
     * Same two keys as leaveTeam, posted to the disband path.
     */
    @FormUrlEncoded
    @POST("/study/userTeam/disbandTeam")
    Observable<Data<Object>> disbandTeam(@Field("userId") String userId,
                                  @Field("teamId") String teamId);

    /**
     * Sends userId and reads a MyGridBean.
     */
    @FormUrlEncoded
    @POST("/study/member/my/grids")
    Observable<Data<MyGridBean>> getMyGrids(@Field("userId") String userId);

    /**
     * limit is an int and always sent with the three Strings.
     */
    @FormUrlEncoded
    @POST("/study/member/grid/contents")
    Observable<Data<GridContentBean>> getGridContents(@Field("userId") String userId,
                                               @Field("gridCode") String gridCode,
                                               @Field("subjectCode") String subjectCode,
                                               @Field("limit") int limit);

    /**
     * Sends userId and kind and reads a SubjectStatBean.
     */
    @FormUrlEncoded
    @POST("/study/member/grid/subject/stats")
    Observable<Data<SubjectStatBean>> getSubjectStats(@Field("userId") String userId,
                                               @Field("kind") String kind);

    /**
     * The payload is read as a map.
     */
    @FormUrlEncoded
    @POST("/study/member/campaign/current")
    Observable<Data<Map<String, Object>>> getCurrentCampaign(@Field("userId") String userId);

    /**
     * Sends userId, levelCode and policyCode and reads a MemberOrderBean.
     */
    @FormUrlEncoded
    @POST("/study/member/order/create")
    Observable<Data<MemberOrderBean>> createMemberOrder(@Field("userId") String userId,
                                                 @Field("levelCode") String levelCode,
                                                 @Field("policyCode") String policyCode);
    /**
     * status and limit are ints, so both are always present in the body.
     */
    @FormUrlEncoded
    @POST("/study/member/order/list")
    Observable<Data<MemberOrderListBean>> listMemberOrders(
            @Field("userId") String userId,
            @Field("status") int status,
            @Field("limit") int limit);

    /**
     * Lists orderNo first, while paySkuOrder lists userId first. Parameter order does not change
     * the keys sent.
     */
    @FormUrlEncoded
    @POST("/study/member/order/pay")
    Observable<Data<MemberOrderBean>> payMemberOrder(
            @Field("orderNo") String orderNo,
            @Field("userId") String userId,
            @Field("payChannel") String payChannel);
    /**
     * Sends userId and orderNo and reads a SkuOrderBean.
     */
    @FormUrlEncoded
    @POST("/study/member/sku/order/pay")
    Observable<Data<SkuOrderBean>> paySkuOrder(@Field("userId") String userId,
                                        @Field("orderNo") String orderNo);

    /**
     * Sends userId and skuCode and reads the same SkuOrderBean as paySkuOrder.
     */
    @FormUrlEncoded
    @POST("/study/member/sku/order/create")
    Observable<Data<SkuOrderBean>> createSkuOrder(@Field("userId") String userId,
                                           @Field("skuCode") String skuCode);

    /**
     * Sends userId and subjectCode and reads a MemberCatalogBean.
     */
    @FormUrlEncoded
    @POST("/study/member/catalog")
    Observable<Data<MemberCatalogBean>> getMemberCatalog(@Field("userId") String userId,
                                                  @Field("subjectCode") String subjectCode);

    /**
     * Sends userId and subjectCode and reads a BundleBean.
     */
    @FormUrlEncoded
    @POST("/study/member/bundles")
    Observable<Data<BundleBean>> getBundles(@Field("userId") String userId,
                                     @Field("subjectCode") String subjectCode);

    /**
     * Sends only subjectCode, with no userId.
     */
    @FormUrlEncoded
    @POST("/study/member/batch/list")
    Observable<Data<MemberBatchBean>> getMemberBatches(@Field("subjectCode") String subjectCode);

    /**
     * Sends userId and subjectCode and reads a RhymeBatchBean.
     */
    @FormUrlEncoded
    @POST("/study/member/rhyme/batches")
    Observable<Data<RhymeBatchBean>> getRhymeBatches(
            @Field("userId") String userId, @Field("subjectCode") String subjectCode);

    /**
     * The whole map is serialized by the installed converter into the request body rather than
     * form-encoded, so the converter decides how nested values such as lists are written.
     */
    @POST("/study/paper/take")
    Observable<Data<PaperTakeBean>> paperTake(@Body Map<String, Object> body);

    /**
     * Like paperTake, sends a caller-built map as a serialized body, and reads a map payload.
     */
    @POST("/study/axis/list/items")
    Observable<Data<Map<String, Object>>> axisListItems(@Body Map<String, Object> body);

    /**
     * Sends userId and reads a List of TaskBean.
     */
    @FormUrlEncoded
    @POST("/study/coin/tasks")
    Observable<Data<List<TaskBean>>> getTasks(@Field("userId") String userId);

    /**
     * Sends userId and reads an InviteBean.
     */
    @FormUrlEncoded
    @POST("/study/invite/getMyInviteCode")
    Observable<Data<InviteBean>> getMyInviteCode(@Field("userId") String userId);

    /**
     * The user is sent under inviteeId, not userId, together with inviteCode.
     */
    @FormUrlEncoded
    @POST("/study/invite/bindInvite")
    Observable<Data<InviteBindBean>> bindInvite(@Field("inviteeId") String inviteeId,
                                         @Field("inviteCode") String inviteCode);

    /**
     * Sends userId and reads a List of InviteeBean.
     */
    @FormUrlEncoded
    @POST("/study/invite/myInviteList")
    Observable<Data<List<InviteeBean>>> getMyInviteList(@Field("userId") String userId);

    /**
     * Sends userId and reads a map payload.
     */
    @FormUrlEncoded
    @POST("/study/invite/inviteProgress")
    Observable<Data<Map<String, Object>>> inviteProgress(@Field("userId") String userId);

    /**
     * Same single userId key as inviteProgress, and also reads a map payload.
     */
    @FormUrlEncoded
    @POST("/study/invite/inviteRecords")
    Observable<Data<Map<String, Object>>> inviteRecords(@Field("userId") String userId);

}
