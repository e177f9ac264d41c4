/*
 * Lets an invited user enter an invite code and shows the rewards for binding and for a first
 * payment. onCreate wires the views and then calls net(), which reads the stored user id, requests
 * invite progress and passes the result to applyRewards; every failure path ends in
 * showProgressError. bindInviteCode checks the trimmed input locally, hands it to InviteManager
 * and posts resetStateRunnable three seconds later to restore the default prompt. A single
 * stateView carries progress errors, validation messages and bind status, so the latest showState
 * call decides what it says; onDestroy removes any pending reset.
 */
package cn.pribetra.app.system.activity.min;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LogUtils;

import app.invitecode.InviteManager;

import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

import io.reactivex.disposables.Disposable;

import java.util.Map;

/**
 * 被邀注册页：填邀请码绑定；拉 inviteProgress 展示 inviteeBind/inviteeOnPay 奖励金额。
 */
public class InviteePerkActivity extends ThemedAppCompatActivity {

    private TextView promoSubView;
    private TextView regSubView;
    private TextView regAmountView;
    private TextView orderAmountView;
    private TextView stateView;
    private EditText codeInput;
    /**
     * A Handler built with no Looper argument uses the looper of the constructing thread, which
     * for an activity is the main thread, so the posted reset touches views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Restores the default prompt in the muted color; bindInviteCode posts it and onDestroy
     * removes it.
     */
    private final Runnable resetStateRunnable = new Runnable() {
        @Override
        public void run() {
            showState(R.string.e_invite_perk_from_invite_entry, R.color.color_text_sub);
        }
    };

    /**
     * The TextWatcher calls this with the trimmed input: "" shows the need-code text, while "
     * AB12 " arrives as "AB12" and is inserted into the format string.
     */
    private void updateRegSub(String code) {
        if (regSubView == null) return;
        if (code == null || code.isEmpty()) {
            regSubView.setText(getString(R.string.e_invite_perk_reg_sub_need_code));
        } else {
            regSubView.setText(getString(R.string.e_invite_perk_reg_sub_fmt, code));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitee_perk);

        promoSubView = findViewById(R.id.tv_ip_promo_sub);
        regSubView = findViewById(R.id.tv_ip_reg_sub);
        regAmountView = findViewById(R.id.tv_ip_reg_amount);
        orderAmountView = findViewById(R.id.tv_ip_order_amount);
        stateView = findViewById(R.id.tv_ip_state);
        codeInput = findViewById(R.id.et_ip_code);

        View back = findViewById(R.id.iv_ip_back);
        // Each view is null-checked before a listener is attached, so a layout lacking one of
        // these ids still opens.
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View promoCta = findViewById(R.id.tv_ip_promo_cta);
        if (promoCta != null) promoCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusCodeInput();
            }
        });

        // Both bind buttons share bindInviteCode, so validation and status text behave the same
        // for either.
        View bindCta = findViewById(R.id.tv_ip_bind_cta);
        if (bindCta != null) bindCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindInviteCode();
            }
        });

        View cta = findViewById(R.id.tv_ip_cta);
        if (cta != null) cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindInviteCode();
            }
        });

        // The state line doubles as a retry button: tapping it always refetches progress, whatever
        // message it is showing.
        if (stateView != null) stateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                net();
            }
        });

        if (codeInput != null) codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable becomes "", so updateRegSub falls back to the need-code text.
                String v = s == null ? "" : s.toString().trim();
                updateRegSub(v);
            }
        });

        // The first fetch runs only after every view field is assigned, because applyRewards and
        // showState write to them.
        net();
    }

    /** 拉一次 inviteProgress 展示激励金额；失败时显示错误状态（silent）。 */
    private void net() {
        String uid;
        // A failed preference read is handled like a missing id, showing the retry state rather
        // than crashing.
        try {
            uid = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        } catch (Throwable ignore) {
            showProgressError();
            return;
        }
        // No request is sent without a user id; the error state appears and a tap on it retries.
        if (uid == null || uid.isEmpty()) {
            showProgressError();
            return;
        }
        try {
            ApiClients.getIpService().inviteProgress(uid)
                    .compose(RxSchedulers.ioToMain())
                    .subscribe(new DataObserver<Map<String, Object>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Map<String, Object> m) {
                            applyRewards(m);
                        }

                        @Override
                        public void onNetError(int code, String message) {
                            showProgressError();
                        }
                    }.silent());
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
            showProgressError();
        }
    }

    /**
     * Anything that is not a Map, including null, becomes null, which applyRewards treats as
     * missing rewards.
     */
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    /**
     * Converts a loosely typed JSON value: a Number is truncated (5.9 gives 5), a Boolean gives 1
     * or 0, a String is trimmed and parsed (" 8 " gives 8, "8.5" gives def), and null or any other
     * type gives def.
     */
    private static int toInt(Object o, int def) {
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
        if (o instanceof String) {
            try {
                return Integer.parseInt(((String) o).trim());
            } catch (Throwable ignore) {
                return def;
            }
        }
        return def;
    }

    private void applyRewards(Map<String, Object> data) {
        // A null response or a missing or non-map "rewards" entry shows the error state and leaves
        // the amount views unchanged.
        Map<String, Object> rewards = asMap(data == null ? null : data.get("rewards"));
        if (rewards == null) {
            showProgressError();
            return;
        }
        // -1 marks an unknown amount, and each view checks its own value: with bind 5 and onPay
        // -1, the promo line and the order amount show the unknown text while the registration
        // amount shows 5.
        int bind = toInt(rewards.get("inviteeBind"), -1);
        int onPay = toInt(rewards.get("inviteeOnPay"), -1);
        if (promoSubView != null) {
            promoSubView.setText(bind >= 0 && onPay >= 0
                    ? getString(R.string.e_invite_perk_promo_sub_fmt, bind, onPay)
                    : getString(R.string.e_invite_amount_unknown));
        }
        if (regAmountView != null) {
            regAmountView.setText(bind >= 0
                    ? getString(R.string.e_invite_perk_amount_fmt, bind)
                    : getString(R.string.e_invite_amount_unknown));
        }
        if (orderAmountView != null) {
            orderAmountView.setText(onPay >= 0
                    ? getString(R.string.e_invite_perk_amount_fmt, onPay)
                    : getString(R.string.e_invite_amount_unknown));
        }
        // Hiding the state line on success also clears an earlier error or retry prompt.
        if (stateView != null) stateView.setVisibility(View.GONE);
    }

    /** 失败/离线：显示错误状态（点击可重试）。 */
    private void showProgressError() {
        showState(R.string.e_invite_err_progress, R.color.color_brand_deep);
    }

    /** 绑定邀请码；空码→聚焦唤起键盘，绑定后 3 秒复位状态文案。 */
    private void bindInviteCode() {
        // A missing input view counts as an empty code, which only focuses and prompts.
        String value = codeInput == null ? "" : codeInput.getText().toString().trim();
        if (value.isEmpty()) {
            showState(R.string.e_invite_perk_from_invite_entry, R.color.color_brand_deep);
            focusCodeInput();
            return;
        }
        // 本地校验：去掉非数字/字母后须为 4-12 位，不合法不调 bind。
        String localCheck = value.replaceAll("[^0-9A-Za-z]", "");
        if (localCheck.length() < 4 || localCheck.length() > 12) {
            showState(R.string.e_invite_perk_code_invalid, R.color.color_brand_deep);
            return;
        }
        // The verifying text is shown before the call; the bind outcome is not read here, and the
        // delayed reset overwrites this text after three seconds.
        showState(R.string.e_invite_perk_verifying, R.color.color_text_sub);
        try {
            InviteManager.bindInviteCode(this, value);
        } catch (Throwable ignore) {
            // 绑定抛异常时提示重试
            LogUtils.logIgnored(ignore);
            showState(R.string.e_invite_perk_bind_fail_retry, R.color.color_brand_deep);
            return;
        }
        // Removing before posting keeps a single pending reset, timed from the latest successful
        // bind call.
        handler.removeCallbacks(resetStateRunnable);
        handler.postDelayed(resetStateRunnable, 3000L);
    }

    /**
     * Puts focus in the code box, asks for the soft keyboard and then shows the prompt in the
     * brand color.
     */
    private void focusCodeInput() {
        if (codeInput == null) return;
        try {
            codeInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
        }
        showState(R.string.e_invite_perk_from_invite_entry, R.color.color_brand_deep);
    }

    /** 显示状态文案（金额获取/绑定结果）。 */
    private void showState(int strRes, int colorRes) {
        if (stateView == null) return;
        stateView.setText(strRes);
        stateView.setTextColor(getResources().getColor(colorRes));
        // Made visible on every call because applyRewards may have hidden it.
        stateView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        try {
            // Drops the pending reset so it does not run against a destroyed activity.
            handler.removeCallbacks(resetStateRunnable);
        } catch (Throwable ignore) {
            LogUtils.logIgnored(ignore);
        }
        super.onDestroy();
    }
}
