/*
 * Shows one news article in a WebView, with a bottom bar for favourite, up, the comment list and
 * writing comments, plus a pop-up editor for comment text. The article comes from a parcelled News
 * extra or, failing that, from a JSON "content" extra. In initUiAndListener, loadArticleData fills
 * the fields, the bar counts and the share map first; initWebView then loads the page and
 * initListeners wires the bar, so that order matters. Favourite and up go to the server through
 * sendOperation, which first checks the agreement, the login and the article id. EventBus events
 * drive replies, emoji input, title changes and reloads. finish posts the possibly changed News
 * back on the bus, and onDestroy saves the set of upped ids.
 */
package cn.pribetra.app.nursenews.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.nursenews.bean.News;
import cn.pribetra.app.nursenews.view.CircleBottomBar;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.CommentHelper;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.UserAgreementManager;
import cn.pribetra.app.uilts.WebViewHelper;
import cn.pribetra.app.uilts.WebViewScripts;
import cn.pribetra.app.view.CommonTitleBar;
import cn.pribetra.app.view.WindowFalse;
import cn.pribetra.app.view.dialog.UserAgreementAndPolicyDialog;

import com.chad.library.adapter.base.BaseQuickAdapter;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import network.ApiClients;
import network.BaseObserver;
import network.RxSchedulers;

import app.model2.CommentEvent;
import app.model2.CommentListEvent;
import app.model2.CommentPostedEvent;
import app.model2.CommentUpEvent;
import app.model2.ShareDialogEvent;
import app.model2.TextHolder;
import app.model2.TitleHolder;

import app.ui.widget.EmptyStateHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private final int loginRequestCode = 2001;
    private final int shareRequestCode = 2002;
    /**
     * Filled from the News in loadArticleData. Its "id" is the article id that sendComment
     * submits, and "share_title"/"share_url" are what onItemClick position 5 copies.
     */
    HashMap<String, String> shareParams = new HashMap<>();
    TitleHolder buyInfo;
    @BindView(R.id.activity_news_detail)
    RelativeLayout parentContainer;
    @BindView(R.id.title_bar)
    CommonTitleBar mTitleBar;
    @BindView(R.id.bottom_bar)
    CircleBottomBar mBottomBar;
    @BindView(R.id.web_view)
    WebView mWebView;
    @BindView(R.id.false_popup_window)
    WindowFalse mFalsePopupWindow;
    @BindView(R.id.card_view)
    CardView cardView;
    @BindView(R.id.tv_buy)
    TextView tvBuy;
    @BindView(R.id.state_view)
    View stateView;
    /**
     * 0 while the article is shown, 1 once goCommentList or toRefresh has loaded the "#comments"
     * anchor. In mode 1 the back key closes the activity instead of stepping back in WebView
     * history, and nothing sets it back to 0.
     */
    private int commentsMode = 0;
    private int upCount;
    private int commentCount;
    private News news;
    /**
     * Set when the activity starts without extras; initUiAndListener then stops after the empty
     * state, so no WebView client, handler or listeners are set up.
     */
    private boolean argsMissing = false;
    private boolean refreshable = true;
    private Context appContext;
    /**
     * Starts as the news link and is replaced by each URL that starts loading, so reloads and
     * "#comments" loads use whichever page was last started.
     */
    private String articleUrl;
    /**
     * "0" after an up and "1" after taking it back; a CommentUpEvent also overwrites it.
     */
    private String upFlag;
    private Handler refreshHandler;
    private Dialog popupDialog;
    private String content;
    /**
     * Id of the comment being replied to. It is empty for a top-level comment (editClick clears
     * it), is set by CommentEvent and CommentUpEvent, and is passed by sendComment to
     * CommentHelper.
     */
    private String replyToId;
    private String replyToName;
    private boolean initialized = false;
    boolean isFavorite;
    /**
     * 1 when the user has upped this article, else 0. sendOperation reads it before upClick
     * updates it, so the request carries the state before the tap.
     */
    private int upStatus;
    /**
     * Ids of the articles the user has upped, loaded from the "news_up_id" preference in
     * loadArticleData and written back in onDestroy.
     */
    private Set upIds;
    /**
     * Id used by sendOperation. It starts as the News id, but a CommentEvent replaces it with the
     * event's article id.
     */
    private String articleId;

    //初始化监听
    private void initListeners() {
        mBottomBar.setOnMyClickListener(new CircleBottomBar.OnMyclickListener() {
            @Override
            public void collectedClick(TextView view) {
                // The star is not flipped here; only the success callback in sendOperation changes
                // the favourite, so a refused or failed request leaves it as it was.
                sendOperation(0);
            }

            @Override
            public void commentClick(TextView view) {
                WebViewScripts.triggerCommentListClick(mWebView);

            }

            @Override
            public void editClick(TextView view) {
                // A new comment is top-level, so any reply target left by a CommentEvent is
                // cleared before the editor opens.
                replyToId = "";
                replyToName = "";
                showCommentPopup();
            }

            @Override
            public void upClick(CheckBox view) {
                // The request sends upStatus, the state before the tap; it then follows the
                // checkbox, as do the local count, set and upFlag.
                boolean sent = sendOperation(1);
                // A refused up (agreement, login, no article) leaves the page as it was.
                if (!sent) {
                    mBottomBar.setUpChecked(!mBottomBar.isUpChecked());
                    return;
                }
                upStatus = mBottomBar.isUpChecked() ? 1 : 0;

                WebViewScripts.triggerUpClick(mWebView);
                if (mBottomBar.isUpChecked()) {
                    upIds.add(articleId);
                    upFlag = "0";
                    upCount++;
                    //防止用户点赞的数量为负数
                    if (upCount < 0) {
                        upCount = 0;
                    }

                } else {
                    upIds.remove(articleId);
                    upFlag = "1";
                    upCount--;
                    // Example: taking back an up while upCount is 0 gives -1, which is clamped to
                    // 0.
                    if (upCount < 0) {
                        upCount = 0;
                    }
                }
                mBottomBar.setCounts(upCount, commentCount);
                // Mirrored into news, as the star is, so the News posted in finish() carries the up
                // (only an up that was sent).
                news.setIsUp(upStatus);
                news.setUpCount(upCount);
            }
        });
        mFalsePopupWindow.getEdit().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs on every change, including the setText calls in getCommentData and
            // getEmojiText, so the send button takes the brand colour as soon as any text is
            // present and grey when the editor is empty.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //有文字时高亮发送按钮
                if (mFalsePopupWindow.getEditText().length() > 0) {
                    mFalsePopupWindow.getSendTv().setTextColor(getResources().getColor(R.color.color_brand_deep));
                } else {
                    mFalsePopupWindow.getSendTv().setTextColor(getResources().getColor(R.color.color_a6a6));

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // A tap on send goes to sendComment, which refuses empty text.
        mFalsePopupWindow.setOnMyClickListener(view -> sendComment(view));
    }

    /**
     * Maps 0 to unchecked and any other value to checked; does nothing while the bar is not bound.
     */
    private void syncUpChecked(int upStatus) {
        if (upStatus == 0) {
            if (mBottomBar == null) return;
            mBottomBar.setUpChecked(false);
        } else {
            if (mBottomBar == null) return;
            mBottomBar.setUpChecked(true);
        }

    }

    private void showCommentPopup() {
        mFalsePopupWindow.setVisibility(View.VISIBLE);
        mFalsePopupWindow.showKeyboard();
    }

    /**
     * The News travels as the parcelled "one_news" extra. The view of the article is reported
     * straight after startActivity is called, without waiting for the screen.
     */
    public static void launch(Context context, News news) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("one_news", news);

        context.startActivity(intent);

        recordView(news);
    }

    private static void recordView(News news) {
        // The result and any error are ignored and the subscription is not kept.
        ApiClients.getIpService().addViewNews(news.getId())
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Data data) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Sends a favourite (code 0) or up (code 1) operation. It returns true only when a request was
     * issued, and false when the agreement dialog, the login screen or the missing-id toast was
     * shown instead. Code 2 is sent with method "up" and operateId "2".
     */
    private boolean sendOperation(int code) {
        if (!UserAgreementManager.isAgreed()) {
            UserAgreementAndPolicyDialog dialog = new UserAgreementAndPolicyDialog(this);
            dialog.setDisagreementListener(() ->dialog.dismiss());
            // Agreeing opens the main screen rather than retrying the operation; declining only
            // closes the dialog.
            dialog.setAgreementListener(() -> goToMain());
            dialog.show();
        } else {
            if (AppUtils.isLoggedOut()) {
                Intent intent = new Intent();
                intent.putExtra("login_tag", false);
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
            } else if (TextUtils.isEmpty(articleId)) {
                AppUtils.postToast(AppUtils.getStringById(R.string.copy_java_news_detail_activity_003));
            } else {
                // The WebView client in initWebView shows and dismisses this same loadDialog
                // field, so creating it here replaces the dialog that page loads use.
                loadDialog = LoadingDialogs.create(this);
                String isCancel = "";
                String methodName = "";
                String operateId = "";
                if (code == 0) {
                    // isCancel carries the state before the tap: an article that is already a
                    // favourite sends "1", and one that is not sends "0".
                    isCancel = String.valueOf(isFavorite ? 1 : 0);
                    methodName = "favorite";
                } else {
                    isCancel = String.valueOf(upStatus);
                    methodName = "up";

                }

                switch (code) {
                    case 0:
                        operateId = "3";
                        break;
                    case 1:
                        operateId = "1";
                        break;
                    case 2:
                        operateId = "2";
                        break;

                }
                HashMap<String, String> params = new HashMap<>();
                params.put("articleId", articleId);
                params.put("method", methodName);
                params.put("operateId", operateId);
                params.put("isCancel", isCancel);
                params.put("userId", AppPreferences.getInstance().getStringOrEmpty("user_id"));
                int finalCode = code;
                ApiClients.getIpService().operate(params)
                        .compose(RxSchedulers.ioToMain())
                        .subscribe(new BaseObserver<Data>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                addDisposables(d);
                            }

                            @Override
                            public void onNext(Data data) {
                                // Only the favourite changes on success. The toast text is chosen
                                // from the old value, then isFavorite, the News and the star flip.
                                // The up state was already updated in upClick.
                                if (finalCode == 0) {

                                    AppUtils.postToast(AppUtils.getStringById(isFavorite ? R.string.copy_isn_unfav : R.string.copy_java_news_detail_activity_004));
                                    isFavorite = !isFavorite;
                                    news.setIsFavorite(isFavorite ? 1 : 0);
                                    mBottomBar.setCollection(isFavorite);
                                }
                                LoadingDialogs.dismiss(loadDialog);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure, the base observer's error handling runs and then the
                                // loading dialog closes; the favourite stays unchanged.
                                super.onError(e);
                                LoadingDialogs.dismiss(loadDialog);

                            }
                        });
                return true;
            }
        }
        return false;
    }

    private void updateUp(String id, String flag, int code) {
    }

    /**
     * 加载文章数据
     */
    private void loadArticleData() {
        // Read before any early return, so the set is in place for onDestroy even when the
        // arguments are missing.
        upIds = AppPreferences.getInstance().getStringSet("news_up_id", false);
        news = getIntent().getParcelableExtra("one_news");
        if (news == null) {
            news = new News();
            // With neither a parcelled News nor extras there is nothing to show: an empty state
            // with a back action (exitPage, which calls finish) takes the page's place.
            if (getIntent() == null || getIntent().getExtras() == null) {
                argsMissing = true;
                EmptyStateHelper.showEmptyState(this, R.string.copy_page_args_missing, 0, R.string.copy_state_back, view -> exitPage(view));
                return;
            }
            // Fallback source: a JSON string whose "id", "share_title" and "share_link" fill the
            // News. Missing keys give empty strings, and a malformed string only logs the
            // exception and leaves the News blank.
            content = getIntent().getExtras().getString("content");
            try {
                JSONObject object = new JSONObject(content);
                String id = object.optString("id");
                String title = object.optString("share_title");
                String url = object.optString("share_link");
                if (!TextUtils.isEmpty(title)) {
                    mTitleBar.setmTitle(title);
                }

                news.setId(id);
                news.setTitle(title);
                news.setUrl(url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // A value of 1 means favourite; the share map reuses the news link as the share URL.
        isFavorite = (news.getIsFavorite() == 1) ? true : false;
        articleId = news.getId();
        shareParams.put("id", news.getId());
        shareParams.put("thumbnail", news.getThumbnail());
        shareParams.put("share_summary", news.getSummary());
        shareParams.put("share_url", news.getLink());
        shareParams.put("share_title", news.getTitle());


        // Keeps the comment editor drawn above the WebView and the bars.
        mFalsePopupWindow.bringToFront();//置顶发布评论顺序
        mBottomBar.setCollection(isFavorite);
        upStatus = news.getIsUp();
        upCount = news.getUpCount();
        commentCount = news.getCommentCount();
        mBottomBar.setCounts(upCount, commentCount);
        syncUpChecked(upStatus);
        if (mBottomBar != null) {
            mBottomBar.setCounts(upCount, commentCount);
        }
    }


    private void initWebView() {
        articleUrl = news.getLink();
        WebViewHelper.setupWebView(mWebView, this);
        // Each title the page reports replaces the title bar text, including a title set earlier
        // from the JSON extra.
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView wview, String title) {
                super.onReceivedTitle(wview, title);
                if (title != null && mTitleBar != null) {
                    mTitleBar.setmTitle(title + "" + "");

                }
            }


        };
        mWebView.loadUrl(articleUrl, WebViewHelper.buildRequestParams());
        mWebView.setWebViewClient(new WebViewClient() {
            // Every link the user follows inside the page opens in another app through
            // ACTION_VIEW; returning true stops the WebView from loading it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //使用自带的浏览器打开网页
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Remembered so that reloadPage, goCommentList and toRefresh reload the page that
                // is actually showing.
                articleUrl = url;
                // Shown at each page start and closed when the new page is first drawn
                // (onPageCommitVisible), not when loading finishes.
                LoadingDialogs.show(loadDialog);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                LoadingDialogs.dismiss(loadDialog);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewScripts.triggerInitComplete(view);
                WebViewScripts.triggerGetData(view);
            }


            //设置ssl验证
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the page fails instead of showing.
                handler.cancel();
            }


        });

        mWebView.setWebChromeClient(chromeClient);

    }

    //返回主页
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it, this one included, are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void exitPage(View view) {
        finish();
    }

    /**
     * 发表评论
     */
    private void sendComment(View view) {
        String content = mFalsePopupWindow.getEditText();
        if (TextUtils.isEmpty(content)) {
            AppUtils.showToastQueued(this, AppUtils.getStringById(R.string.copy_java_news_detail_activity_001));
            return;
        }
        // The article id comes from shareParams (the News id), not from articleId, so a
        // CommentEvent's article id does not change where the comment goes; replyToId decides
        // whether it is a reply.
        CommentHelper.submitComment(shareParams.get("id"), replyToId, content, this, mFalsePopupWindow);

    }

    public void reloadPage() {
        WebViewHelper.clearWebView(mWebView);
        mWebView.loadUrl(articleUrl, WebViewHelper.buildRequestParams());
    }

    public void setRefreshable(boolean refreshable) {
        this.refreshable = refreshable;
    }


    /**
     * 退出时通过EventBus发送更新后的数据
     */
    @Override
    public void finish() {
        // Runs on every exit, including the empty-state and no-link exits, so subscribers get the
        // News with any favourite and up changes. The event is posted before super.finish.
        EventBus.getDefault().post(news);
        super.finish();
    }

    @Override
    public String getActivityTitle() {
        return null;
    }


    @Subscribe(threadMode = ThreadMode.MainThread)
    public void getCommentData(CommentEvent event) {
        // Reply mode stores the ids and prefills the editor with "@", the nickname and a space,
        // with the caret after it. For example, nickname "Ann" gives "@Ann ", so 5 is used for
        // both the selection and setLength. The editor is not made visible here.
        this.replyToId = event.getCommentId();
        this.articleId = event.getArticleId();
        this.replyToName = event.getNickname();
        mFalsePopupWindow.getEdit().setText("@" + replyToName + " ");
        mFalsePopupWindow.getEdit().setSelection(("@" + replyToName + " ").length());
        mFalsePopupWindow.setLength(("@" + replyToName + " ").length());


    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news_detail;
    }

    /**
     * 获取点赞的数据
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void getUpData(CommentUpEvent event) {
        // replyToId is shared with the reply flow; editClick is what clears it again.
        replyToId = event.getCommentId();
        upFlag = event.getUpFlag();
        updateUp(replyToId, upFlag, 1);
    }


    /**
     * 进入评论区
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void goCommentList(CommentListEvent event) {

        // Clears the page, loads the "#comments" anchor of the current URL and switches the back
        // key to comment mode.
        WebViewHelper.clearWebView(mWebView);
        commentsMode = 1;
        mWebView.loadUrl(articleUrl + "#comments", WebViewHelper.buildRequestParams());
    }

    @Override
    protected void initUiAndListener() {

        appContext = this;

        setRefreshable(false);
        loadArticleData();
        if (argsMissing) {
            return;
        }
        // A News without a link cannot be shown; finish still posts it back.
        if (TextUtils.isEmpty(news.getLink())) {
            finish();
            return;
        }

        // Message 1 is sent with a delay by toRefresh and reloads the "#comments" anchor. Unlike
        // the other loads, it omits the helper's request parameters. The handler is created after
        // the early returns.
        refreshHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    WebViewHelper.clearWebView(mWebView);
                    mWebView.loadUrl(articleUrl + "#comments");
                }
                return true;
            }
        });

        initWebView();
        initListeners();

    }

    @Override
    protected void net() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    // 按下返回按钮
    @Override
    public void onBackPressed() {

        // While the requested orientation is landscape, the back key does nothing.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return;
        }
        if (mWebView.canGoBack()) {
            // With history available, article mode steps back in the WebView and comment mode
            // closes the screen; with no history, the default back behaviour applies.
            if (commentsMode != 1) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the up ids collected in upClick, then clears the page and stops receiving bus
        // events.
        AppPreferences.getInstance().putStringSet("news_up_id", upIds, false);
        WebViewHelper.clearWebView(mWebView);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Any open dialog closes first. Position 5 copies the share title and URL and shows a
        // toast, position 6 reloads, and other positions do nothing.
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        switch (position) {
            case 5:
                AppUtils.copyLabeledText(this, shareParams.get("share_title"), shareParams.get("share_url"));
                AppUtils.showToastQueued(this, AppUtils.getStringById(R.string.copy_java_news_detail_activity_002));
                break;
            case 6:
                reloadPage();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the WebView's page processing together with the activity.
        mWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void setWebTitle(TextHolder holder) {
        if (mTitleBar != null) mTitleBar.setmTitle(holder.getText());
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showBuy(TitleHolder holder) {
        // A TitleHolder shows the buy text, takes the title from the holder and hides the title
        // bar's right image; buyInfo keeps the holder.
        buyInfo = holder;
        tvBuy.setVisibility(View.VISIBLE);
        mTitleBar.setmTitle(holder.getTitle());
        mTitleBar.getmImgRight().setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void showShareDialog(ShareDialogEvent codeEvent) {
        // The event's content is not read; it only reloads the current URL.
        mWebView.loadUrl(articleUrl, WebViewHelper.buildRequestParams());
    }

    /**
     * 刷新评论
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void toRefresh(CommentPostedEvent event) {
        // Trace: "#comments" is cleared and loaded with parameters, then reloadPage at once clears
        // again and loads the plain URL. 500 ms later message 1 loads "#comments" again, and
        // commentsMode 1 makes the back key close the screen.
        WebViewHelper.clearWebView(mWebView);
        refreshHandler.sendEmptyMessageDelayed(1, 500);
        mWebView.loadUrl(articleUrl + "#comments", WebViewHelper.buildRequestParams());
        reloadPage();
        commentsMode = 1;
    }

    /**
     * 数据交互 获取inlineEmoji表情
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void getEmojiText(String content) {

        // Receives every String posted on the bus. The text "null" deletes the last character; any
        // other text is appended and the caret moved to the end, so "ab" plus "x" gives "abx" with
        // the caret at 3.
        EditText mEditText = mFalsePopupWindow.getEdit();
        if (!content.equals("null")) {
            mEditText.setText(mFalsePopupWindow.getEditText() + content);
            mEditText.setSelection(mEditText.getText().toString().length());
        } else {
            AppUtils.deleteLastChar(mEditText);
        }
    }

}
