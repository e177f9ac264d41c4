/*
 * Fetches the trial questions for one exam and opens them in PracticeActivity. launchTryPaper
 * shows a toast and requests the questions for the stored user id. On success it either tells the
 * user there is nothing to try, or serializes the question list to JSON with Gson and starts the
 * practice screen with the try mode label and a suffixed title. Throwables from starting the
 * request or handling the result are logged rather than propagated.
 */
package cn.pribetra.app.view.dialog;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.TryQuestionsBean;
import cn.pribetra.app.system.activity.learn.PracticeActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import com.google.gson.Gson;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

/**
 * 本卷试做：拉取 try 题目并进入作答页。
 */
public final class PaperTryLauncher {

    public static void launchTryPaper(final Activity host, final String examId, final String title) {
        // Without a host or exam id nothing is requested and no message is shown.
        if (host == null || examId == null || examId.isEmpty()) {
            return;
        }
        try {
            Toast.makeText(host, R.string.copy_paper_try_toast, Toast.LENGTH_SHORT).show();
            // A user id that was never stored is sent as an empty string.
            String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
            ApiClients.getIpService()
                    .tryQuestions(userId, examId)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<TryQuestionsBean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(TryQuestionsBean bean) {
                            try {
                                // A null response, a paper not flagged for trial, or a missing or
                                // empty question list all get the same no-questions toast.
                                if (bean == null || !bean.isTry() || bean.getQuestions() == null || bean.getQuestions().isEmpty()) {
                                    Toast.makeText(host, R.string.copy_paper_try_none, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                String json = new Gson().toJson(bean.getQuestions());
                                // A null title falls back to a fixed label; the trial suffix is
                                // appended either way.
                                String name = title != null ? title : "本卷";
                                PracticeActivity.startWithPaperQuestions(host, json, name + " · 试做", "try", 1, examId);
                                Log.i("yhzj", "paper_try open eid=" + examId);
                            } catch (Throwable ignored) {
                                LogUtils.logIgnored(ignored);
                            }
                        }
                    });
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }
}
