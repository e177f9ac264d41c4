/*
 * Adds identifying and signing headers to each request, then checks successful JSON replies for
 * app-level status codes before passing them on. A timestamp and nonce are made per call; paths
 * under /study/ also get them as query parameters and, once the user agreement is accepted,
 * device-info headers. The device id is the stored one only after agreement, otherwise a
 * process-wide random id, and it feeds both the device header and the sign. After the call, the
 * body code may toast, fail the call, clear the stored user id or post an EventBus event.
 */
package network;

import android.text.TextUtils;
import android.util.Log;

import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.evenbus.FreezeUser;
import cn.pribetra.app.entity.evenbus.LoginHint;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.AppUtils;
import cn.pribetra.app.uilts.DeviceSignals;
import cn.pribetra.app.uilts.FileNameUtils;
import cn.pribetra.app.uilts.GsonUtils;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.UserAgreementManager;

import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AddHeaderInterceptor implements Interceptor {

    /**
     * Created once when the class loads, so every request in one process shares the same anonymous
     * id: "anon" followed by the 32 hex digits of a UUID.
     */
    private static final String ANON_ID = "anon" + UUID.randomUUID().toString().replace("-", "");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();

        String now = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");

        // 从URL获取
        String relativePath = originalRequest.url().encodedPath();
        String sign;

        // The time parameter carries the same value as the timestamp header set below, so query
        // and header describe the same moment.
        if (relativePath.startsWith("/study/")) {
            HttpUrl originalUrl = originalRequest.url();
            HttpUrl newUrl = originalUrl.newBuilder()
                    .addQueryParameter("nonce", nonce)
                    .addQueryParameter("time", now)
            .build();

            builder.url(newUrl);
        }
        String userId = "";

        // 未同意用户协议时使用匿名设备标识
        String stored = AppPreferences.getInstance().getStringOrEmpty("device");
        boolean agreed = UserAgreementManager.isAgreed();
        // Before agreement the stored device value is never sent; ANON_ID goes in its place.
        String device = agreed ? stored : ANON_ID;
        Log.i("AddHeaderInterceptor", "device mode=" + (agreed ? "persistent" : "anon") + " path=" + originalRequest.url().encodedPath());
        LogUtils.logDebug("adapterInit 服务器地址：" + device);

        userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

        // Device-info headers need both conditions, so a /study/ call made before agreement gets
        // only the query parameters.
        if (agreed && originalRequest.url().encodedPath().startsWith("/study/")) {
            Map<String, String> info = DeviceSignals.buildDeviceInfo(device);
            for (Map.Entry<String, String> e : info.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }

        // The signed text joins the device and timestamp values sent below with the same 4 used as
        // the source header.
        sign = FileNameUtils.sign(device + ":" + now + ":4:YOUR_SIGN_SALT");

        // header() replaces any value of the same name already on the request, and userId stays
        // empty until the agreement is accepted.
        Request request = builder.header("device", device)
                .header("source", "4")
                .header("timestamp", now)
                .header("sign", sign)
                .header("userId", agreed ? userId : "")
                .header("tag", "0")
                .build();


        Response response = null;
        response = chain.proceed(request);

        if (response.code() == 200) {
            // peekBody copies at most 1,048,576 bytes without consuming the body, so the caller
            // can still read the whole response.
            ResponseBody clone = response.peekBody(1024 * 1024);
            String data = clone.string();
            try {
                Data data1 = GsonUtils.fromJson(data, Data.class);
                if (data1.getCode() == 400) {
                    String msg = data1.getMsg();
                    if (!TextUtils.isEmpty(msg)) {
                        AppUtils.postToast(msg);
                    }
                    // The response is closed because it is not returned; the thrown IOException
                    // becomes the call's failure, with msg as its message.
                    response.close();
                    throw new IOException(msg);
                } else if (data1.getCode() == 401) {
                    String msg = data1.getMsg();
                    response.close();
                    throw new IOException(msg);
                } else if (data1.getCode() == 40000) {
                    AppPreferences.getInstance().putString("user_id", "");
                    EventBus.getDefault().post(new FreezeUser(Long.parseLong(data1.getMsg().toString())));
                } else if (data1.getCode() == 40009) {
                    AppPreferences.getInstance().putString("user_id", "");
                    EventBus.getDefault().post(new LoginHint());
                }

            } catch (JsonSyntaxException e) {
                // A body that fails to parse is only logged, and the response goes back unchanged.
                LogUtils.logDebug("adapterInit data：" + e.getMessage().toString());
            }
        }
        return response;
    }

}
