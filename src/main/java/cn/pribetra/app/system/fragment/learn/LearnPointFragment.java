/*
 * Shows a course's study progress and its knowledge-point lists, switching between a flat list and
 * a chapter list by category. onCreate stores the arguments, and initView reads waibaoScene, so it
 * needs them stored first. onStart and pull-to-refresh call loadStudyProgress, which sends two
 * requests at once: one for the progress summary, and one for the categories. The categories
 * answer picks the category at selectedIndex and calls loadKnowledgeSingle or loadKnowledgeMany.
 * Those two calls swap the main list's adapter and set continueKnowledgeId and singleKnowledgeId,
 * which the continue tap reads. Every observer registers its Disposable through addDisposable,
 * stops the refresh spinner and dismisses loadingDialog.
 */
package cn.pribetra.app.system.fragment.learn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.R;
import cn.pribetra.app.adapter.learn.LearnPointManyAdapter;
import cn.pribetra.app.adapter.learn.LearnPointSingleAdapter;
import cn.pribetra.app.adapter.learn.PiontTitleTypeAdapter;
import cn.pribetra.app.container.PictureRowDownload;
import cn.pribetra.app.entity.learn.ChapterKnowledgeBean;
import cn.pribetra.app.entity.learn.KnowledgeCategory;
import cn.pribetra.app.entity.learn.KnowledgeManyBean;
import cn.pribetra.app.entity.learn.KnowledgeSingle;
import cn.pribetra.app.entity.learn.KnowledgeSpeed;
import cn.pribetra.app.entity.learn.ShareCourseBean;
import cn.pribetra.app.entity.learn.UseKnowledgesBean;
import cn.pribetra.app.system.activity.learn.PointDetailsActivity;
import cn.pribetra.app.system.activity.learn.StudentCommentActivity;
import cn.pribetra.app.uilts.AppContext;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.RowActions;
import cn.pribetra.app.uilts.SpanUtils;
import cn.pribetra.app.uilts.SwipeRefreshStyler;
import cn.pribetra.app.uilts.TextCompareUtils;
import cn.pribetra.app.view.FlowLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.widget.SpacingItemDecoration;

public class LearnPointFragment extends BaseFragment {

    /**
     * The bound views below are assigned by LearnPointFragment_ViewBinding and set back to null by
     * its unbind, which is why the observers check swipeRefreshLayout for null.
     */
    @BindView(R.id.tv_user_progress)
    TextView tvUserProgress;
    @BindView(R.id.tv_user_rate)
    TextView tvUserRate;
    @BindView(R.id.tv_user_ranking)
    TextView tvUserRanking;
    @BindView(R.id.tv_continue_answer)
    TextView tvContinueAnswer;
    @BindView(R.id.recycler_h)
    RecyclerView recyclerH;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.tv_look_error)
    TextView tvLookError;
    @BindView(R.id.tv_comment)
    TextView tvComment;
    @BindView(R.id.swiperefreshlayout)
    SwipeRefreshLayout swipeRefreshLayout;
    HashMap<String, String> extraParams = new HashMap<>();
    private String courseName;
    private String courseId;
    private String courseModelId;
    private String courseSubId;
    private String shareImage;
    /**
     * Set after the first initView, so the spacing decoration is added only once per fragment
     * instance; a later initView on a new view skips adding it.
     */
    private boolean decorationAdded;
    private String userId;
    private String shareInfoText;
    /**
     * The knowledge id of the point to resume, set by whichever list loaded last; while it is null
     * or empty, tapping continue does nothing.
     */
    private String continueKnowledgeId;
    /**
     * The row id that goes with continueKnowledgeId; a chapter load sets it to empty and fills it
     * only if a chapter row has the same knowledge id.
     */
    private String singleKnowledgeId;
    /**
     * Both lists are handed to their adapters in initView; later loads replace the adapters' data
     * through setNewData rather than changing these lists.
     */
    private ArrayList<KnowledgeCategory> categoryList;
    private ArrayList<KnowledgeSingle.LstKnowledgeBean> singleKnowledgeList;
    private LearnPointSingleAdapter singleAdapter;
    private PiontTitleTypeAdapter titleTypeAdapter;
    private LearnPointManyAdapter manyAdapter;
    private List<MultiItemEntity> multiItemList;
    private ArrayList<String> stringList;
    /**
     * Only the value "picture" turns on the row download and view actions; the empty default
     * leaves them off.
     */
    private String waibaoScene = "";
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_learn_point;
    }

    @Override
    protected void initView() {
        // Empty when no user id is stored; the same value is sent with every request below.
        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        singleKnowledgeList = new ArrayList<>();
        categoryList = new ArrayList<>();
        stringList = new ArrayList<>();
        recycler.setLayoutManager(new LinearLayoutManager(context));
        singleAdapter = new LearnPointSingleAdapter(context, singleKnowledgeList);
        // Rows get download/view actions only in the picture scene
        if ("picture".equals(waibaoScene)) {
            singleAdapter.setRowActionListener(new LearnPointSingleAdapter.RowActionListener() {
                @Override
                public void onDownload(KnowledgeSingle.LstKnowledgeBean bean, RowActions.ActionButtons actionButtons) {
                    Context ctx = context;
                    // Uses the fragment's context when it is an Activity, else the host activity;
                    // when the fragment is detached from its activity, nothing happens.
                    final Activity activity = ctx instanceof Activity ? (Activity) ctx : getActivity();
                    if (activity == null) return;
                    // The download is not started here: PictureRowDownload.start is wrapped in a
                    // Runnable and handed to RowActions.tryOpenRow. It gets the row's knowledge
                    // id, row id and title along with the row's action buttons.
                    RowActions.tryOpenRow(activity, "koujue_download", "下载看图内容", 0, "下载", new Runnable() {
                        @Override
                        public void run() {
                            PictureRowDownload.start(activity, courseModelId, bean.getKnowledgeId(), bean.getId(), bean.getTitle(), actionButtons);
                        }
                    });
                }

                @Override
                public void onView(KnowledgeSingle.LstKnowledgeBean bean) {
                    PointDetailsActivity.start(context, courseModelId, bean.getKnowledgeId(), bean.getTitle(), bean.getId());
                }
            });
        }
        titleTypeAdapter = new PiontTitleTypeAdapter(context, categoryList);
        manyAdapter = new LearnPointManyAdapter(multiItemList);
        if (!decorationAdded) {
            recyclerH.addItemDecoration(new SpacingItemDecoration(AppContext.dpToPx(5.0F)));
        }
        // The category chips flow across lines, spaced 5 dp apart by the decoration above.
        recyclerH.setLayoutManager(new FlowLayoutManager(context, false));
        recyclerH.setAdapter(titleTypeAdapter);
        decorationAdded = true;
        // A row tap opens the details screen with the same four values as the view action: course
        // model id, knowledge id, title and row id.
        singleAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                KnowledgeSingle.LstKnowledgeBean bean = (KnowledgeSingle.LstKnowledgeBean) adapter.getItem(position);
                PointDetailsActivity.start(context, courseModelId, bean.getKnowledgeId(), bean.getTitle(), bean.getId());
            }
        });
        // Stores the tapped position in selectedIndex, so a later refresh reloads the same
        // category. A list type of "1" loads the flat list and any other value loads chapters; for
        // example, tapping position 2 whose type is "2" calls loadKnowledgeMany with that
        // category's id.
        titleTypeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                KnowledgeCategory knowledgeCategory = (KnowledgeCategory) adapter.getItem(position);
                selectedIndex = position;
                titleTypeAdapter.setSelectedPosition(selectedIndex);
                titleTypeAdapter.notifyDataSetChanged();
                if ("1".equals(knowledgeCategory.getListType())) {
                    loadKnowledgeSingle(knowledgeCategory.getId());
                } else {
                    loadKnowledgeMany(knowledgeCategory.getId());
                }
            }
        });
        setupRefresh();
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    /**
     * A missing arguments bundle leaves every id null and waibaoScene at its empty default.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            courseId = arguments.getString("course_id");
            courseModelId = arguments.getString("course_model_id");
            courseName = arguments.getString("course_name");
            courseSubId = arguments.getString("course_sub_id");
            shareImage = arguments.getString("user_share_img");
            waibaoScene = arguments.getString("waibao_scene", "");
        }
    }


    /**
     * Reloads on every start, so progress and lists are fetched again when the user comes back to
     * this screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadStudyProgress();
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Builds shareInfoText from the question count and from the cutoff price formatted by
     * TextCompareUtils.toCentString. A null result keeps the earlier text.
     */
    @Override
    protected void loadShareInfo() {
        ApiClients.getIpService().queryShareCourseInfo(userId, courseModelId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ShareCourseBean>() {
                    @Override
                    public void onSuccess(ShareCourseBean result) {
                        if (result != null) {
                            String shareText =
                                    "共" + result.getQuestionCount() + "套习题 | " +
                                    result.getQuestionCount() + "课时 \n" +
                                    TextCompareUtils.toCentString(String.valueOf(result.getCutoffPrice())) + " 学币";
                            shareInfoText = shareText;
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }

    /**
     * Continue opens the details screen only once a load has set continueKnowledgeId. The title
     * passed is the label's current text, prefix included. The comment button passes only the
     * course id.
     */
    @OnClick({R.id.tv_continue_answer, R.id.tv_look_error, R.id.tv_comment})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_continue_answer:
                if (continueKnowledgeId != null && !continueKnowledgeId.equals("")) {
                    PointDetailsActivity.start(context, courseModelId, continueKnowledgeId, tvContinueAnswer.getText().toString(),singleKnowledgeId);
                }
                break;
            case R.id.tv_comment:
                Intent intent = new Intent(context, StudentCommentActivity.class);
                intent.putExtra("course_id", courseId);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Shared by the category click and loadStudyProgress; the categories answer resets it to 0
     * when it is past the end of a shorter list.
     */
    private int selectedIndex = 0;

    /**
     * Shows a loading dialog and asks for the chapter list of one category. A null result leaves
     * the current adapter and rows as they were.
     */
    private void loadKnowledgeMany(final String categoryId) {

        loadingDialog = LoadingDialogs.show(getActivity());
        ApiClients.getIpService().queryKnowledgeMany(userId, categoryId, courseModelId)
                .compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<KnowledgeManyBean>() {
            @Override
            public void onSuccess(KnowledgeManyBean result) {
                if (result != null) {
                    // Set on every success, so a switch between single and chapter categories
                    // swaps the list's adapter.
                    recycler.setAdapter(manyAdapter);
                    if (result.getKnowledgeTitle() != null && !"".equals(result.getKnowledgeTitle())) {
                        tvContinueAnswer.setVisibility(View.VISIBLE);
                        String continueText =
                                "继续学习：" +
                                        result.getKnowledgeTitle();
                        tvContinueAnswer.setText(SpanUtils.create(continueText).build());
                        continueKnowledgeId = result.getKnowledgeId();
                        // The chapter response has no row id: the continued point's row in the chapters gives it.
                        singleKnowledgeId = "";
                        if (result.getChapterKnowledge() != null) {
                            // Scans every chapter and does not stop at a match, so the last
                            // matching row wins. For example, if two chapters both hold knowledge
                            // id k1, singleKnowledgeId takes the id from the later chapter.
                            for (ChapterKnowledgeBean chapter : result.getChapterKnowledge()) {
                                for (UseKnowledgesBean point : chapter.getUseKnowledges()) {
                                    if (point.getKnowledgeId() != null && point.getKnowledgeId().equals(continueKnowledgeId)) singleKnowledgeId = point.getId();
                                }
                            }
                        }
                    } else {
                        tvContinueAnswer.setVisibility(View.GONE);
                    }

                    // An empty or missing chapter list clears the adapter's previous rows.
                    manyAdapter.setNewData(result.getChapterKnowledge() != null
                            ? buildChapterItems(result.getChapterKnowledge()) : new ArrayList<MultiItemEntity>());
                }
            }

            @Override
            public void onFinal() {
                super.onFinal();
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                LoadingDialogs.dismiss(loadingDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }
        });

    }

    /**
     * The flat-list twin of loadKnowledgeMany. Here the response carries the row id itself, so no
     * scan is needed.
     */
    private void loadKnowledgeSingle(String id) {
        loadingDialog = LoadingDialogs.show(getActivity());
        ApiClients.getIpService().queryKnowledgeSingle(userId, id, courseModelId)
                .compose(RxSchedulers.applySchedulers()).subscribe(new DataObserver<KnowledgeSingle>() {
            @Override
            public void onSuccess(KnowledgeSingle result) {
                if (result != null) {
                    // Set on every success, so a flat category replaces the chapter adapter shown
                    // before.
                    recycler.setAdapter(singleAdapter);
                    if (result.getKnowledgeTitle() != null && !"".equals(result.getKnowledgeTitle())) {
                        tvContinueAnswer.setVisibility(View.VISIBLE);
                        String continueText =
                                "继续学习：" +
                                        result.getKnowledgeTitle();
                        tvContinueAnswer.setText(SpanUtils.create(continueText).build());
                        continueKnowledgeId = result.getKnowledgeId();
                        // The continued point's row id; it is passed as the last argument when
                        // Continue is tapped.
                        singleKnowledgeId = result.getId();
                    } else {
                        tvContinueAnswer.setVisibility(View.GONE);
                    }
                    // An empty or missing list clears the rows that were already shown.
                    singleAdapter.setNewData(result.getLstKnowledge() != null
                            ? result.getLstKnowledge() : new ArrayList<KnowledgeSingle.LstKnowledgeBean>());
                }
            }

            @Override
            public void onFinal() {
                super.onFinal();
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                LoadingDialogs.dismiss(loadingDialog);
            }

            @Override
            public void onSubscribe(Disposable d) {
                addDisposable(d);
            }
        });
    }

    /**
     * Applies the app's refresh colours, makes sure no spinner is showing at start, and makes a
     * pull reload through loadStudyProgress.
     */
    private void setupRefresh() {
        SwipeRefreshStyler.setRefreshingWithMainColor(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStudyProgress();
            }
        });
    }

    // Loads the progress summary, then the categories; the selected category decides single or many list
    private void loadStudyProgress() {
        // Shows the ranking as a percentage and the progress as mastered over total; for example,
        // 12 mastered of 40 shows 12/40. The rate label is not set here.
        ApiClients.getIpService()
                .queryKnowledgeSpeed(userId, courseModelId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<KnowledgeSpeed>() {
                    @Override
                    public void onSuccess(KnowledgeSpeed result) {
                        if (result != null) {
                            tvUserRanking.setText(result.getRankRate() + "%");
                            tvUserProgress.setText(result.getKnowledgeMasterCount() + "/"
                                    + result.getKnowledgeCount());
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
        // Sent right after the progress request without waiting for it, so the two answers can
        // arrive in either order. Whichever finishes first stops the spinner.
        ApiClients.getIpService()
                .queryKnowledgeSmallTitle(userId, courseModelId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new DataObserver<ArrayList<KnowledgeCategory>>() {
                    @Override
                    public void onSuccess(ArrayList<KnowledgeCategory> result) {
                        // An empty or null answer loads nothing and leaves the old lists on
                        // screen.
                        if (result != null && result.size() > 0) {
                            // For example, with selectedIndex 3 and two categories returned, the
                            // first category is used.
                            if (selectedIndex >= result.size()) selectedIndex = 0;
                            // With a single category the chip row is hidden and its adapter keeps
                            // its old data; the content still loads from that one entry.
                            if (result.size() > 1) {
                                titleTypeAdapter.setNewData(result);
                                titleTypeAdapter.setSelectedPosition(selectedIndex);
                                recyclerH.setVisibility(View.VISIBLE);
                            } else {
                                recyclerH.setVisibility(View.GONE);
                            }
                            // Picks the list type of the selected category: "1" loads the flat
                            // list, and anything else loads chapters.
                            if (result.get(selectedIndex).getListType().equals("1"))
                                loadKnowledgeSingle(result.get(selectedIndex).getId());
                            else
                                loadKnowledgeMany(result.get(selectedIndex).getId());
                        }
                    }

                    @Override
                    public void onFinal() {
                        super.onFinal();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        LoadingDialogs.dismiss(loadingDialog);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }


    // Attaches each chapter's knowledge items as sub items, marking the last one of each chapter
    public ArrayList<MultiItemEntity> buildChapterItems(List<ChapterKnowledgeBean> testBeans) {

        ArrayList<MultiItemEntity> expands = new ArrayList<>();
        for (int i = 0; i < testBeans.size(); i++) {
            ChapterKnowledgeBean testBean = testBeans.get(i);
            for (int j = 0; j < testBean.getUseKnowledges().size(); j++) {
                if (j == testBean.getUseKnowledges().size() - 1) {
                    testBean.getUseKnowledges().get(j).setLastOne(true);
                } else {
                    testBean.getUseKnowledges().get(j).setLastOne(false);
                }
                testBean.addSubItem(testBean.getUseKnowledges().get(j));
            }
            expands.add(testBean);
        }
        return expands;
    }
}
