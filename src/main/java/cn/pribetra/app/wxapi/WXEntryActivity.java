/*
 * Activity that receives WeChat SDK callbacks, hands the incoming intent to the IWXAPI from
 * WeChatShare and then closes at once. onCreate and onNewIntent pass the intent to handleIntent,
 * which calls onReq or onResp on this activity. Every one of these methods ends in finish. Share
 * results found in onResp are recorded as a tracking event.
 */
package cn.pribetra.app.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.EventTracker;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.invitecode.WeChatShare;

/**
 * 微信分享回调入口
 */
public class WXEntryActivity extends ThemedActivity implements IWXAPIEventHandler {

    /**
     * Any Throwable from EventTracker is logged and swallowed, so a tracking failure cannot keep
     * onResp from finishing.
     */
    private void trackWxCallback(String name, String action) {
        try {
            EventTracker.trackEvent("business", name, "wx_callback", "", action, "");
        } catch (Throwable e) {
            Log.w("yhzj-wxentry", "wx track fail: " + name, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            IWXAPI api = WeChatShare.getWxApi(this);
            if (api != null) {
                api.handleIntent(getIntent(), this);
            } else {
                Log.w("yhzj-wxentry", "IWXAPI 不可用，直接结束回调页");
            }
        } catch (Throwable t) {
            Log.e("yhzj-wxentry", "handleIntent fail", t);
        }
        // finish runs even when the API is null or handleIntent throws, so the callback page does
        // not stay open.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // setIntent makes getIntent return this newer intent instead of the one the activity
            // was created with.
            setIntent(intent);
            IWXAPI api = WeChatShare.getWxApi(this);
            if (api != null) {
                api.handleIntent(intent, this);
            }
        } catch (Throwable t) {
            Log.e("yhzj-wxentry", "onNewIntent fail", t);
        }
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        try {
            Log.i("yhzj-wxentry", "onReq type=" + (req == null ? -1 : req.getType()));
        } catch (Throwable t) {
            Log.w("yhzj-wxentry", "onReq log fail", t);
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null response closes the page without tracking anything.
        if (resp == null) {
            finish();
            return;
        }
        try {
            // Only responses of type 2 are tracked, as share results. errCode 0 becomes
            // share_success and -2 becomes share_cancel. Any other code is logged with errStr and
            // recorded as share_fail.
            if (resp.getType() == 2) {
                String action;
                if (resp.errCode == 0) {
                    action = "share_success";
                } else if (resp.errCode == -2) {
                    action = "share_cancel";
                } else {
                    Log.w("yhzj-wxentry", "wx share fail errCode=" + resp.errCode + " errStr=" + resp.errStr);
                    action = "share_fail";
                }
                trackWxCallback(action, "");
            }
        } catch (Throwable t) {
            Log.e("yhzj-wxentry", "onResp fail", t);
        } finally {
            finish();
        }
    }
}
