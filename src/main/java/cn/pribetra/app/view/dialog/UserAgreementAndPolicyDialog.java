/*
 * Shows the service agreement and privacy policy prompt. Two clickable spans in it each open a web
 * page activity, and the dialog records the user's choice. onCreate sets the layout, theme and
 * motion, then initViews builds the linked text, marks the dialog as shown, reads the first-launch
 * flag and wires the buttons. The back key and outside taps cannot close it. Agree stores consent,
 * then either starts background init on first launch or saves the device id. Disagree starts
 * background init only on first launch. Each button defers to its listener when one is set, and
 * otherwise dismisses.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.app.HjApplication;
import cn.pribetra.app.container.MotionManager;
import cn.pribetra.app.system.activity.login.UserRulesWebActivity;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.DeviceInfo;
import cn.pribetra.app.uilts.UserAgreementManager;

public class UserAgreementAndPolicyDialog extends Dialog {


    private onAgreementListener agreementListener;
    private onDisAgreementListener disagreementListener;
    /**
     * The span offsets in createLinkText are character positions in this string. Range 4–10 covers
     * 《服务协议》 and range 11–17 covers 《隐私政策》, brackets included, so editing the text means updating
     * those offsets.
     */
    private String promptText = "你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。";
    private TextView policyTextView, cancelView, agreeView;
    /**
     * Read from the "is_first" preference with a default of true, so a missing key counts as a
     * first launch.
     */
    boolean firstLaunch;
    private Context context;

    public UserAgreementAndPolicyDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }


    private SpannableString createLinkText() {
        SpannableString spannableString = new SpannableString(promptText);

        // 创建点击事件
        ClickableSpan clickableUserAgreement = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                // The web activity receives the page title and address as the share_title and
                // share_url extras. The privacy span below uses the same keys.
                Intent normalIntent = new Intent();
                normalIntent.putExtra("share_title", "服务协议");
                normalIntent.putExtra("share_url", "https://docs.example/app/doc/protocol.html");
                normalIntent.setClass(context, UserRulesWebActivity.class);
                context.startActivity(normalIntent);
            }

        };
        spannableString.setSpan(clickableUserAgreement, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // 创建点击事件
        ClickableSpan clickablePrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                Intent privacyIntent = new Intent();
                privacyIntent.putExtra("share_title", "隐私政策");
                privacyIntent.putExtra("share_url", "https://docs.example/app/doc/privacy.html");
                privacyIntent.setClass(context, UserRulesWebActivity.class);
                context.startActivity(privacyIntent);

            }
        };


        spannableString.setSpan(clickablePrivacyPolicy, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        //颜色
        ForegroundColorSpan userColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_brand_deep));
        // Color and underline cover the same ranges as the click spans, so the tappable words
        // stand out.
        spannableString.setSpan(userColorSpan, 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 4, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_brand_deep));
        spannableString.setSpan(privacyColorSpan, 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 11, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    private void initViews() {
        cancelView = findViewById(R.id.txt_cancel);
        agreeView = findViewById(R.id.txt_agreement);
        policyTextView = findViewById(R.id.txt_policy_words);
        policyTextView.setText(createLinkText());
        // Without LinkMovementMethod, taps on the ClickableSpans would not reach their onClick.
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Recorded as soon as the views are built, before the user makes any choice.
        UserAgreementManager.markDialogShown();
        firstLaunch = AppPreferences.getInstance().getBoolean("is_first", true);
        cancelView.setOnClickListener(this::onDisagreeClick);
        agreeView.setOnClickListener(this::onAgreeClick);
        // The user must press one of the two buttons to leave.
        setCancelable(false);
    }

    private void onDisagreeClick(View view) {
        // On first launch, background init starts even when the user declines.
        if (firstLaunch) {
            HjApplication.getInstance().startBackgroundInit();
        }
        if (disagreementListener != null) {
            disagreementListener.onDisAgreement();
        } else {
            dismiss();
        }
    }

    private void onAgreeClick(View view) {
        // Consent is stored before anything else runs.
        UserAgreementManager.setAgreed(true);
        if (firstLaunch) {
            HjApplication.getInstance().startBackgroundInit();
        } else {
            // On later launches, the device id is saved under the "device" key.
            String deviceId = DeviceInfo.getDeviceId();
            AppPreferences.getInstance().putString("device", deviceId);
        }
        // When a listener is set, the dialog does not dismiss itself; closing it is left to the
        // listener.
        if (agreementListener != null) {
            agreementListener.onAgreement();
        } else {
            dismiss();
        }
    }

    public void setAgreementListener(onAgreementListener listener) {
        this.agreementListener = listener;

    }

    public void setDisagreementListener(onDisAgreementListener listener) {
        this.disagreementListener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_policy_dialog);
        ThemeApplier.applyToWindow(getWindow());
        MotionManager.applyToDialog(this);
        initViews();
    }

    public interface onAgreementListener {
        void onAgreement();
    }

    public interface onDisAgreementListener {
        void onDisAgreement();
    }
}
