/*
 * Shows the user's bundle benefit cards for one subject, followed by a fixed list of three study
 * tools. onCreate reads an optional subjectCode extra, binds the views and calls
 * loadMemberCatalog. That method requests the member catalog for the stored user id with a 12
 * second timeout. A non-null response goes to renderCatalog, which rebuilds both lists, while a
 * null response or an error goes to showLoadError. Each row builder creates one view, and each row
 * click opens another activity by class name, falling back to a toast or a log entry when that
 * launch throws.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.MemberCatalogBean;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.SPUtils;

import network.ApiClient;
import network.ApiObserver;
import network.RxTransformer;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BundleMineActivity extends ThemedAppCompatActivity {

    /**
     * Filled by renderCatalog with the number of bundle tickets listed below it.
     */
    private TextView headCountView;
    private TextView abilityCountView;
    /**
     * Shared status line. It is hidden while loading and when tickets exist, shows the empty text
     * when no bundle ticket matches, and shows the failure text from showLoadError.
     */
    private TextView stateView;
    private LinearLayout ticketList;
    private LinearLayout abilityList;
    /**
     * Subject sent with the catalog request; onCreate replaces it only with a non-empty
     * "subjectCode" extra.
     */
    private String subjectCode = "7000";

    /**
     * Shows the failure text in place of the ticket list. The ability list is not touched, so on a
     * first load it stays empty.
     */
    private void showLoadError() {
        stateView.setVisibility(View.VISIBLE);
        stateView.setText(R.string.copy_gridm_load_fail);
        ticketList.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_mine);

        Intent intent = getIntent();
        if (intent != null) {
            String code = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(code)) {
                subjectCode = code;
            }
        }

        headCountView = findViewById(R.id.tv_head_count);
        abilityCountView = findViewById(R.id.tv_ability_count);
        stateView = findViewById(R.id.tv_state);
        ticketList = findViewById(R.id.list);
        abilityList = findViewById(R.id.list_ability);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs only after every view is bound, because the request callbacks write to stateView,
        // headCountView and both lists.
        loadMemberCatalog();
    }



    /**
     * Adds 0.5 before the cast so the result rounds to the nearest pixel instead of truncating. At
     * density 2.75, 14 dp gives 38.5 + 0.5 = 39 px and 1 dp gives 3 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * One-dp-high, full-width line in the hairline colour, used between ticket rows and between
     * ability rows.
     */
    private View createDivider() {
        View view = new View(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));
        view.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        return view;
    }

    /**
     * Appends one ability row to abilityList, optionally preceded by a divider. The first caller
     * passes false so that no divider sits above the list.
     */
    private void addAbilityRow(int iconResId, int titleResId, int metaResId, int actionResId,
                               boolean addDivider) {
        if (addDivider) {
            abilityList.addView(createDivider());
        }
        View row = getLayoutInflater().inflate(R.layout.item_b216_ability_row, abilityList, false);
        ImageView icon = row.findViewById(R.id.b216_row_icon);
        icon.setImageResource(iconResId);
        TextView title = row.findViewById(R.id.b216_row_title);
        title.setText(titleResId);
        TextView meta = row.findViewById(R.id.b216_row_meta);
        meta.setText(metaResId);
        TextView action = row.findViewById(R.id.b216_row_action);
        action.setText(actionResId);
        // The click target is chosen from the title resource: copy_bm_a1 gives kind 0 and opens
        // the report screen, while copy_bm_a2 (kind 1) and any other title (kind 2) both open the
        // details screen.
        final int kind = titleResId == R.string.copy_bm_a1 ? 0 : (titleResId == R.string.copy_bm_a2 ? 1 : 2);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the target is named by a string, a missing activity only shows up at
                // launch. Any Throwable is caught and replaced by a short toast.
                try {
                    Intent intent = new Intent();
                    if (kind == 0) {
                        // 学习报告
                        intent.setClassName(BundleMineActivity.this,
                                "cn.pribetra.app.system.activity.learn.LearnReportActivity");
                    } else {
                        intent.setClassName(BundleMineActivity.this,
                                "cn.pribetra.app.system.activity.learn.LearnDetailsActivity");
                    }
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(BundleMineActivity.this,
                            getString(R.string.copy_bm_learn_todo), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The same listener is set on the whole row and on its action label, so a tap on either
        // starts the same screen.
        row.setOnClickListener(clickListener);
        View actionView = row.findViewById(R.id.b216_row_action);
        if (actionView != null) {
            actionView.setOnClickListener(clickListener);
        }
        abilityList.addView(row);
    }

    /**
     * Builds one ticket row without adding it. The title always uses the copy_bm_wuyou text
     * whatever the ticket, and the meta line joins the subject name with the ticket's end time
     * passed through TextFormatUtils.truncateDate.
     */
    private View createTicketRow(MemberCatalogBean.Ticket ticket, String subjectName) {
        View row = getLayoutInflater().inflate(R.layout.item_b216_ticket_row, ticketList, false);
        TextView title = row.findViewById(R.id.b216_row_title);
        title.setText(getString(R.string.copy_bm_row_title_fmt,
                getString(R.string.copy_bm_wuyou)));
        TextView meta = row.findViewById(R.id.b216_row_meta);
        meta.setText(getString(R.string.copy_bm_row_sub_fmt,
                subjectName, TextFormatUtils.truncateDate(ticket.getEndAt())));
        // Every ticket row opens the same details screen, and no ticket data is put in the intent.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName(BundleMineActivity.this,
                            "cn.pribetra.app.system.activity.learn.LearnDetailsActivity");
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(BundleMineActivity.this,
                            getString(R.string.copy_bm_learn_todo), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return row;
    }

    private void renderCatalog(MemberCatalogBean root) {
        // 取出 scopeType=bundle 的权益卡
        List<MemberCatalogBean.Ticket> rows = new ArrayList<>();
        // A null ticket list counts as empty, so the header shows 0 and the empty text appears.
        // The scope match ignores case, and a ticket with a null scope type is skipped because
        // equalsIgnoreCase returns false for null.
        if (root.getMyTickets() != null) {
            for (MemberCatalogBean.Ticket t : root.getMyTickets()) {
                if ("bundle".equalsIgnoreCase(t.getScopeType())) {
                    rows.add(t);
                }
            }
        }
        // Falls back to the subject code when the name is null or empty, then passes the result
        // through TextFormatUtils.skipLeadingDigits before every ticket row uses it.
        String subjName = TextFormatUtils.skipLeadingDigits(
                TextUtils.isEmpty(root.getSubjectName()) ? root.getSubjectCode() : root.getSubjectName());

        // 权益卡 section n
        headCountView.setText(getString(R.string.copy_parity216_bm_count_fmt, rows.size()));
        // Clearing first makes each render replace the earlier rows rather than append to them.
        ticketList.removeAllViews();
        if (rows.isEmpty()) {
            ticketList.setVisibility(View.GONE);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.copy_bm_empty);
        } else {
            ticketList.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.GONE);
            for (int i = 0; i < rows.size(); i++) {
                // Dividers go only between rows, so three tickets give ticket, divider, ticket,
                // divider, ticket.
                if (i > 0) ticketList.addView(createDivider());
                ticketList.addView(createTicketRow(rows.get(i), subjName));
            }
        }

        // 能力 section 3
        abilityCountView.setText(getString(R.string.copy_parity216_bm_sec_count_fmt, 3));
        // Cleared for the same reason as the ticket list. The count above is fixed at 3 to match
        // the three addAbilityRow calls that follow.
        abilityList.removeAllViews();
        addAbilityRow(R.drawable.b216_ic_chart, R.string.copy_bm_a1,
                R.string.copy_parity216_bm_a1_sub, R.string.copy_bm_a1_action, false);
        addAbilityRow(R.drawable.b216_ic_clock, R.string.copy_bm_a2,
                R.string.copy_bm_a2_sub, R.string.copy_bm_a2_action, true);
        addAbilityRow(R.drawable.b216_ic_user, R.string.copy_bm_a3,
                R.string.copy_bm_a3_sub, R.string.copy_bm_a3_action, true);

        // 班次中心入口链接
        abilityList.addView(createDivider());
        // The link text is set in code rather than from resources. Its size is read as pixels from
        // R.dimen.ts_body, and it has 14 dp of padding above and below.
        TextView link = new TextView(this);
        link.setText("班次中心 ›");
        link.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_body));
        link.setTextColor(getResources().getColor(R.color.color_brand_deep));
        link.setGravity(Gravity.CENTER);
        link.setPadding(0, dpToPx(14), 0, dpToPx(14));
        link.setClickable(true);
        link.setFocusable(true);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed launch here is only logged, with no toast, unlike the other rows.
                try {
                    Intent intent = new Intent();
                    intent.setClassName(BundleMineActivity.this,
                            "cn.pribetra.app.system.activity.info.BundleCenterActivity");
                    startActivity(intent);
                } catch (Throwable e) {
                    LogUtils.logError(e);
                }
            }
        });
        abilityList.addView(link);
    }

    /**
     * stateView is hidden before the request so that no earlier message shows while the request is
     * in flight. The user id comes from SPUtils and is an empty string when absent.
     */
    private void loadMemberCatalog() {
        String userId = SPUtils.getInstance().getString("user_id", "");
        stateView.setVisibility(View.GONE);
        // If no response arrives within 12 seconds the stream errors, which lands in onError and
        // shows the failure text.
        ApiClient.getApi().getMemberCatalog(userId, subjectCode)
                .timeout(12, TimeUnit.SECONDS)
                .compose(RxTransformer.ioMain())
                .subscribe(new ApiObserver<MemberCatalogBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(MemberCatalogBean bean) {
                        if (bean == null) {
                            showLoadError();
                            return;
                        }
                        renderCatalog(bean);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadError();
                    }
                });
    }
}
