/*
 * Loads the sign-in rule on open and again after every sign attempt, so the streak text and the
 * button state always come from the server and are never adjusted locally. sign disables the
 * button first. A successful or refused answer reloads the rule, which sets the button again,
 * while a network error re-enables the button directly. All requests share one
 * CompositeDisposable, which is cleared in onDestroy so that late responses do not reach the
 * views.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.learn.SignResultBean;
import cn.pribetra.app.entity.learn.SigninRuleBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * Daily sign-in streak: the days signed in a row, whether today is signed and the next reward;
 * the sign button signs today and shows the coins it gave.
 */
public class StreakSigninActivity extends ThemedActivity {
    /**
     * Holds every pending request so onDestroy can drop them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView streakText;
    private TextView resultText;
    private TextView signButton;
    private String userId;

    public static void start(Context context) {
        context.startActivity(new Intent(context, StreakSigninActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        LinearLayout column = ScreenViews.page(this, R.string.streak_title);
        // Stays empty until the rule arrives; the button remains enabled in the meantime.
        streakText = ScreenViews.text(column, "");
        signButton = ScreenViews.button(column, getString(R.string.streak_sign), v -> sign());
        resultText = ScreenViews.text(column, "");
        loadRule();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void loadRule() {
        ApiClients.getIpService().getSigninRule(userId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SigninRuleBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(SigninRuleBean rule) {
                        if (rule == null) return;
                        streakText.setText(getString(R.string.streak_days, rule.getContinuousDays(), rule.getNextReward()));
                        // Enabled only while today is not yet signed, so the same day cannot be
                        // signed twice from this screen.
                        signButton.setEnabled(!rule.isTodaySigned());
                        signButton.setText(rule.isTodaySigned() ? R.string.streak_signed : R.string.streak_sign);
                    }
                });
    }

    private void sign() {
        // Disabled before the request so that repeated taps do not send several sign calls.
        signButton.setEnabled(false);
        ApiClients.getIpService().signCoin(userId).compose(RxSchedulers.ioToMain())
                .subscribe(new DataObserver<SignResultBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(SignResultBean result) {
                        if (result != null && result.isSuccess()) {
                            resultText.setText(getString(R.string.streak_reward, result.getReward()));
                        } else {
                            // A refused sign shows the server's message; a null result clears the
                            // text.
                            resultText.setText(result == null ? "" : result.getMsg());
                        }
                        // Reloading the rule updates the streak and sets the button from the
                        // server's view of today.
                        loadRule();
                    }

                    @Override
                    public void onNetError(int code, String msg) {
                        super.onNetError(code, msg);
                        // After a network error the day counts as unsigned as far as this screen
                        // knows, so the user may try again.
                        signButton.setEnabled(true);
                    }
                });
    }
}
