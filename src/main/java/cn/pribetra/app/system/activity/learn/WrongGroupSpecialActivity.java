/*
 * Fetches up to PAPER_SIZE wrong questions once in onCreate and keeps them in paper. The start
 * button stays disabled until a non-empty paper has arrived, and then hands the whole list to
 * PracticeActivity as JSON. The subscription is held in a CompositeDisposable that is cleared in
 * onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.util.ArrayList;

/**
 * Wrong-question retry: a special paper built from the user's wrong questions in the chosen
 * subject, practised in one go.
 */
public class WrongGroupSpecialActivity extends ThemedActivity {
    static final int PAPER_SIZE = 20;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Replaced as a whole on each answer; the start button reads it at the moment of the tap.
     */
    private final ArrayList<ExamJsonBean> paper = new ArrayList<>();
    private TextView countText;
    private TextView startButton;

    public static void start(Context context) {
        context.startActivity(new Intent(context, WrongGroupSpecialActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.wrong_special_title);
        countText = ScreenViews.text(column, getString(R.string.bedtime_loading));
        // The list is serialised when the button is tapped, so the launched practice gets exactly
        // the questions loaded at that moment.
        startButton = ScreenViews.button(column, getString(R.string.wrong_special_start), v ->
                PracticeActivity.startWithQuestions(this, new Gson().toJson(paper),
                        getString(R.string.wrong_special_title), "wrong_retry", 1));
        // Disabled until the request returns at least one question, so an empty paper can never be
        // started.
        startButton.setEnabled(false);
        String userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // The chosen subject comes from preferences; if none is saved, an empty code is sent.
        String course = AppPreferences.getInstance().getStringOrDefault("user_choose_course_code", "");
        ApiClients.getIpService().getSpecialPaper(userId, course, PAPER_SIZE).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<ExamJsonBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<ExamJsonBean> list) {
                        paper.clear();
                        if (list != null) paper.addAll(list);
                        // Example: 7 questions show the count text with 7 and enable start; an
                        // empty or null list shows the none text and keeps start disabled.
                        countText.setText(paper.isEmpty() ? getString(R.string.wrong_special_none)
                                : getString(R.string.wrong_special_count, paper.size()));
                        startButton.setEnabled(!paper.isEmpty());
                    }
                });
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
