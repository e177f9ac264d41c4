/*
 * Shows how many PK matches the user has and lets them join one by its code. The count comes from
 * myPkList on create and is fetched again after each successful join, so it includes the new
 * match. The join result or the server's error message is written to the text below the button.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.pk.PkBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import java.util.ArrayList;

/**
 * PK matches: how many the user has taken part in, and joining a friend's match by its code.
 */
public class PkActivity extends ThemedActivity {
    /**
     * Gathers the subscriptions of both requests. It is cleared in onDestroy so responses stop
     * reaching the views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView countText;
    private TextView resultText;
    private EditText codeInput;
    private String userId;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PkActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        LinearLayout column = ScreenViews.page(this, R.string.pk_title);
        countText = ScreenViews.text(column, "");
        codeInput = new EditText(this);
        codeInput.setHint(R.string.pk_code_hint);
        column.addView(codeInput);
        // The code is trimmed, so input made only of spaces counts as empty.
        ScreenViews.button(column, getString(R.string.pk_join), v -> join(codeInput.getText().toString().trim()));
        resultText = ScreenViews.text(column, "");
        loadMine();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void loadMine() {
        ApiClients.getIpService().myPkList(userId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<ArrayList<PkBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(ArrayList<PkBean> list) {
                        // A null list shows a count of 0.
                        countText.setText(getString(R.string.pk_count, list == null ? 0 : list.size()));
                    }
                });
    }

    private void join(String code) {
        // An empty code never reaches the server; the hint text is shown in the result line
        // instead.
        if (code.isEmpty()) {
            resultText.setText(R.string.pk_code_hint);
            return;
        }
        ApiClients.getIpService().joinPk(userId, code).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<PkBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(PkBean pk) {
                        // Success only confirms the join and does not show the returned match. The
                        // count is refreshed by loading the list again.
                        resultText.setText(R.string.pk_joined);
                        loadMine();
                    }

                    // Keeps the base handling and also puts the server's message in the result
                    // line, replacing any earlier success text.
                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        resultText.setText(msg);
                    }
                });
    }
}
