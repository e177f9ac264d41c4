/*
 * Shows a notice with a title and a customer-service WeChat contact, and offers to copy the
 * contact, open it as a web link, or dial a phone number. The constructor stores the title, phone
 * and link; onCreate binds the views and click handlers, then populateViews fills them. One
 * onClick handles every control. Close, copy and dial end by dismissing, the link tap dismisses
 * only after opening an http link, and unknown ids leave the dialog open.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.pribetra.app.R;
import cn.pribetra.app.theme.ThemeApplier;
import cn.pribetra.app.uilts.AppUtils;

public class FrozenAccountDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView titleView;
    private TextView phoneView;
    private TextView dialButton;
    private TextView wechatText;
    private View copyWechatButton;

    private ImageView closeButton;
    /**
     * Any of these may be null; populateViews and onClick check each one before use.
     */
    private String title,phone,wechatLink;

    public FrozenAccountDialog(@NonNull Context context,String title,String phone,String wechatLink) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.phone = phone;
        this.wechatLink = wechatLink;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_frozen);
        ThemeApplier.applyToWindow(getWindow());

        bindViews();
        populateViews();
    }

    private void bindViews() {
        titleView = (TextView)findViewById(R.id.tv_frozen_title);
        phoneView = (TextView)findViewById(R.id.tv_frozen_phone);
        wechatText = (TextView)findViewById(R.id.tv_frozen_wx);
        copyWechatButton = findViewById(R.id.tv_copy_wx);
        dialButton = (TextView)findViewById(R.id.tv_dial_call);
        closeButton = (ImageView)findViewById(R.id.img_frozen_close);

        closeButton.setOnClickListener(this);
        wechatText.setOnClickListener(this);
        copyWechatButton.setOnClickListener(this);
        dialButton.setOnClickListener(this);

        setCanceledOnTouchOutside(true);

        // The dial button and the phone line start hidden, and populateViews does not show them.
        dialButton.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
    }

    private void populateViews() {
        if (title != null) {
            titleView.setText(title);
        }

        // 没有客服微信（null/空白）时显示 "--" 占位，并隐藏复制按钮。
        if (wechatLink != null && !wechatLink.trim().isEmpty()) {
            copyWechatButton.setVisibility(View.VISIBLE);
            // A value starting with "http" is shown as a fixed clickable caption instead of the
            // raw link, colored with the brand color across the whole text.
            if (wechatLink.startsWith("http")) {
                String linkStr = "客服微信号（点击打开咨询）";
                SpannableString net = new SpannableString(linkStr);
                URLSpan urlSpan = new URLSpan(wechatLink);
                // The span only carries the link here; opening it is done in onClick for
                // tv_frozen_wx.
                net.setSpan(urlSpan, 0, net.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_brand_deep));
                net.setSpan(colorSpan, 0, net.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                wechatText.setText(net);
            } else {
                // Any other non-blank value, such as a plain WeChat id, is shown as it is.
                wechatText.setText(wechatLink);
            }
        } else {
            wechatText.setText("--");
            copyWechatButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close simply falls through to the dismiss after the switch.
            case R.id.img_frozen_close:
                break;
            case R.id.tv_copy_wx:
                // Copies from the displayed text after removing the two label prefix forms and the
                // link caption. For a link the result is empty, so the raw wechatLink is copied
                // instead.
                String wxId = wechatText.getText().toString().trim();
                wxId = wxId.replace("官方微信：", "").replace("官方微信:", "").replace("客服微信号（点击打开咨询）", "");
                if (wxId.isEmpty() && wechatLink != null) {
                    wxId = wechatLink;
                }
                AppUtils.copyText(getContext(), wxId);
                AppUtils.showToastQueued(getContext(),AppUtils.getStringById(R.string.copy_java_frozen_dialog_001));
                break;
            case R.id.tv_dial_call:
                // Prefers the phone passed in; if that is blank, it falls back to the phone line's
                // text minus its label. Nothing is dialled when both are empty, but the dialog
                // still closes.
                String dialPhone = phone == null ? "" : phone.trim();
                if (dialPhone.isEmpty()) {
                    String phoneText = phoneView.getText().toString().trim();
                    phoneText = phoneText.replace("联系电话 ", "").trim();
                    dialPhone = phoneText;
                }
                if (!dialPhone.isEmpty()) {
                    dialPhone(dialPhone);
                }
                break;
            case R.id.tv_frozen_wx:
                // Only values starting with "http" open through ACTION_VIEW; for any other value
                // the tap returns early and the dialog stays open.
                if (wechatLink != null && wechatLink.startsWith("http")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(wechatLink);
                    intent.setData(content_url);
                    context.startActivity(intent);
                } else {
                    return;
                }
                break;
            // Unknown ids return without dismissing.
            default:
                return;
        }
        dismiss();
    }

    /**
     * Opens the dialer with the number prefilled through a tel: URI; ACTION_DIAL does not place
     * the call itself.
     */
    public void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }
}
