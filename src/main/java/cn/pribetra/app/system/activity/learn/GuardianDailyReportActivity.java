/*
 * Shows the guardian's daily study report. On create it requests today's report, and a button asks
 * the server to generate one. Both answers go through load and fill the same two text views. Every
 * subscription is collected so onDestroy can drop it.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.GuardianDailyReportBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import cn.pribetra.app.entity.base.Data;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * Today's study report for the guardian: answers, right count and rate, sign-in streak, the
 * weakest topic and the report text. Without a report for today, one can be generated.
 */
public class GuardianDailyReportActivity extends ThemedActivity {
    /**
     * Holds the subscriptions from load. It is cleared in onDestroy so responses no longer reach
     * the views once the screen is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView summary;
    private TextView content;
    private String userId;

    public static void start(Context context) {
        context.startActivity(new Intent(context, GuardianDailyReportActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        LinearLayout column = ScreenViews.page(this, R.string.guardian_report_title);
        // The empty-report text stays until a non-null report arrives, because load ignores a null
        // one.
        summary = ScreenViews.text(column, getString(R.string.guardian_report_empty));
        content = ScreenViews.text(column, "");
        ScreenViews.button(column, getString(R.string.guardian_report_generate),
                v -> load(ApiClients.getIpService().generateDailyReport(userId)));
        load(ApiClients.getIpService().queryTodayDailyReport(userId));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Takes the request as a parameter instead of building it, so the generate button and the
     * first load share one handler. A generated report simply replaces whatever is shown.
     */
    private void load(Observable<Data<GuardianDailyReportBean>> request) {
        request.compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<GuardianDailyReportBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(GuardianDailyReportBean r) {
                if (r == null) return;
                // Missing counts show as 0 and a missing date as empty text. The rate is a
                // fraction turned into a whole percent; for example, 0.756 gives 76.
                summary.setText(getString(R.string.guardian_report_summary, r.getReportDate() == null ? "" : r.getReportDate(),
                        orZero(r.getAnswerCount()), orZero(r.getRightCount()),
                        Math.round((r.getRightRate() == null ? 0d : r.getRightRate()) * 100), orZero(r.getSignStreak())));
                // With a weak topic, its line comes first and a null content becomes empty text
                // after it. Without a weak topic, the content is shown on its own.
                content.setText(r.getWeakTitle() == null ? r.getContent()
                        : getString(R.string.guardian_report_weak, r.getWeakTitle()) + "\n" + (r.getContent() == null ? "" : r.getContent()));
            }
        });
    }

    /**
     * Turns a missing count into 0 so the format arguments are never null.
     */
    private static int orZero(Integer value) {
        return value == null ? 0 : value;
    }
}
