/*
 * Lets the user pick a subject from a two-level list, then saves the pick to the server and to
 * local preferences. initUiAndListener sets up the parent and child lists. net loads the subjects
 * and preselects the parent whose name matches the saved "user_course" preference. Clicking a
 * parent refills the child list through showChildren. Checking a child stores its id, name and
 * code and calls submitChoice, which closes the screen whether the request succeeds or fails. The
 * choose_type extra decides which preference keys get written and whether the main screen opens on
 * the way out.
 */
package cn.pribetra.app.system.activity.login;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pribetra.app.MainActivity;
import cn.pribetra.app.R;
import cn.pribetra.app.adapter.subject.ChooseSubjectAdapter;
import cn.pribetra.app.adapter.subject.ChooseSubjectChildAdapter;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.subject.SubjectChooseBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import network.ApiClients;
import network.BaseObserver;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * 选择科目页面：父+子列表、提交与回退处理
 */
public class ChooseSubjectActivity extends BaseActivity {
    @BindView(R.id.img_close_subject)
    ImageView imgCloseSubject;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.tv_jump_choose)
    TextView tvJumpChoose;

    /**
     * Holds the "ID" extra, which is passed to the parent adapter; it is null when the intent has
     * no extras.
     */
    private String subjectId;
    /**
     * This is the master list of parent subjects. The child list holds the same child beans, so
     * toggling a check here also shows in the child adapter.
     */
    ArrayList<SubjectChooseBean> subjectList = new ArrayList<>();
    /**
     * selectedId is empty whenever no child is checked, and onBackPressed relies on that to decide
     * whether to submit.
     */
    private String selectedId = "", courseName, courseCode;
    /**
     * With 0, MainActivity opens on exit; with 3, the report-specific preference keys are written.
     * initUiAndListener replaces this default with the extra.
     */
    private int chooseType = 0;
    /**
     * Set by the first back press that submits, so a second back press during the request goes
     * straight to the normal back handling.
     */
    private boolean submitting = false;

    /**
     * 应用层跳转辅助方法
     */
    public static void start(Context context, int chooseType, String id) {
        // initUiAndListener reads back these two extra keys, "choose_type" and "ID".
        Intent intent = new Intent(context, ChooseSubjectActivity.class);
        intent.putExtra("choose_type", chooseType);
        intent.putExtra("ID", id);
        context.startActivity(intent);
    }

    @Override
    public String getActivityTitle() {
        return "选择科目";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_choose_subject;
    }

    @Override
    protected void net() {
        // A null or empty result leaves both lists as initUiAndListener left them.
        ApiClients.getIpService()
                .coureList()
                .compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<SubjectChooseBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<SubjectChooseBean> list) {
                        if (list != null && list.size() > 0) {
                            subjectList.clear();
                            subjectList.addAll(list);
                            // The adapter gets a new list, so later clear and addAll calls on
                            // subjectList do not change the adapter's list directly.
                            parentAdapter.setNewData(new ArrayList<>(subjectList));
                            // Falls back to the first parent when no saved name matches. For
                            // example, a saved name found at index 2 selects 2, and an unknown
                            // name selects 0.
                            int selectedPosition = 0;
                            String savedSubject = AppPreferences.getInstance().getStringOrDefault(
                                    "user_course", "");
                            if (savedSubject != null && !savedSubject.isEmpty()) {
                                for (int i = 0; i < subjectList.size(); i++) {
                                    if (savedSubject.equals(subjectList.get(i).getName())) {
                                        selectedPosition = i;
                                        break;
                                    }
                                }
                            }
                            parentAdapter.setSelectedPosition(selectedPosition);
                            // selectedPosition is always in range here because the list has at
                            // least one element.
                            showChildren(subjectList.get(selectedPosition));
                        }
                    }
                });
    }

    @Override
    protected void initUiAndListener() {
        // Missing extras default to 1, not 0, so a launch without extras does not open
        // MainActivity on exit.
        chooseType = getIntent().getExtras() != null ? getIntent().getExtras().getInt("choose_type", 1) : 1;
        subjectId = getIntent().getExtras() == null ? null : getIntent().getExtras().getString("ID");
        recycler.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is constructed with subjectList itself; net later swaps in a copy through
        // setNewData.
        parentAdapter = new ChooseSubjectAdapter(mContext, subjectList, subjectId);
        recycler.setAdapter(parentAdapter);
        parentAdapter.setOnItemClickListener((adapter, view, position) -> onParentItemClick(adapter, view, position));
        recyclerChild.setLayoutManager(new LinearLayoutManager(mContext));
        childAdapter = new ChooseSubjectChildAdapter(mContext, new ArrayList<>());
        recyclerChild.setAdapter(childAdapter);
        childAdapter.setOnItemClickListener((adapter, view, position) -> onChildItemClick(adapter, view, position));
    }

    @OnClick({R.id.img_close_subject, R.id.tv_jump_choose})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.img_close_subject:
            case R.id.tv_jump_choose:
                // Only chooseType 0 continues to the main screen; the other types just return
                // through finish.
                if (chooseType == 0) {
                    startActivity(new Intent(mContext, MainActivity.class));
                }
                finish();
                break;
        }
    }

    private ChooseSubjectAdapter parentAdapter;
    private ChooseSubjectChildAdapter childAdapter;
    @BindView(R.id.recycler_child)
    RecyclerView recyclerChild;

    /**
     * 左侧父科目点击：切换选中，并展示对应的子科目
     */
    private void onParentItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Ignores positions outside subjectList, such as a click arriving while the data is being
        // replaced.
        if (position < 0 || position >= subjectList.size()) return;
        parentAdapter.setSelectedPosition(position);
        showChildren(subjectList.get(position));
    }

    /**
     * 右侧子科目点击：切换选中，选中时向服务器提交
     */
    private void onChildItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The clicked bean is the same object held in subjectList, because showChildren copies the
        // list but not its elements.
        SubjectChooseBean.LowerLevelsBean clicked = (SubjectChooseBean.LowerLevelsBean) childAdapter.getData().get(position);
        for (SubjectChooseBean parent : subjectList) {
            if (parent.getLowerLevels() == null) continue;
            for (SubjectChooseBean.LowerLevelsBean l : parent.getLowerLevels()) {
                // Toggles the clicked child and unchecks every other child under all parents, so
                // at most one child is checked. Clicking a child that is already checked leaves
                // none checked.
                l.setChecked(l == clicked && !l.isChecked());
            }
        }
        childAdapter.notifyDataSetChanged();
        // Only a newly checked child triggers a submit; unchecking just clears the pending choice.
        if (clicked.isChecked()) {
            selectedId = clicked.getId();
            courseName = clicked.getName();
            courseCode = clicked.getCode();
            submitChoice();
        } else {
            selectedId = "";
            courseName = null;
            courseCode = null;
        }
    }

    /**
     * 根据父科目填充右侧子列表；没有子科目时显示空列表
     */
    private void showChildren(SubjectChooseBean parent) {
        // A parent with no child list shows an empty child list rather than keeping the previous
        // parent's children.
        if (parent == null || parent.getLowerLevels() == null) {
            childAdapter.setNewData(new ArrayList<>());
            return;
        }
        childAdapter.setNewData(new ArrayList<>(parent.getLowerLevels()));
    }

    /**
     * 提交所选科目：保存到服务器并写入偏好设置
     */
    private void submitChoice() {
        // Sends selectedId with the stored user_id, which goes out as an empty string if none was
        // saved.
        ApiClients.getIpService()
                .userSubmitCourse(selectedId, AppPreferences.getInstance().getStringOrDefault("user_id", ""))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new BaseObserver<Data>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposables(d);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure still closes the screen, after showing a toast with the error
                        // message.
                        super.onError(e);
                        AppUtils.postToast(e.getMessage() != null ? e.getMessage() : e.toString());
                        if (chooseType == 0)
                            ChooseSubjectActivity.this.startActivity(new Intent(mContext, MainActivity.class));
                        ChooseSubjectActivity.this.finish();
                    }

                    @Override
                    public void onNext(Data o) {
                        // Preferences are written only on code 0, but the screen closes for any
                        // code.
                        if (o.getCode() == 0) {
                            // Type 3 stores a separate report subject and leaves the main
                            // user_course keys untouched.
                            if (chooseType == 3) {
                                AppPreferences.getInstance().putString("user_course_report", courseName);
                                AppPreferences.getInstance().putString("user_course_report_id", selectedId);
                            } else {
                                AppPreferences.getInstance().putString("user_course", courseName);
                                AppPreferences.getInstance().putString("user_choose_course", selectedId);
                                AppPreferences.getInstance().putString("user_choose_course_code", courseCode);
                            }
                        }
                        if (chooseType == 0)
                            ChooseSubjectActivity.this.startActivity(new Intent(mContext, MainActivity.class));
                        ChooseSubjectActivity.this.finish();
                    }
                });
    }

    /**
     * 已选择子科目时按返回，先提交一次选择
     */
    @Override
    public void onBackPressed() {
        // With a child picked, the first back press submits instead of leaving; submitChoice then
        // closes the screen itself.
        if (!submitting && selectedId != null && !selectedId.isEmpty()) {
            submitting = true;
            submitChoice();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every exit (close, skip, back or submit) reports result code 1013 to the caller.
        setResult(1013);
        super.finish();
    }
}
