/*
 * Shares web pages and images to WeChat chat or Timeline through the WeChat OpenSDK. getWxApi
 * lazily creates and registers one shared IWXAPI. shareWebPage and shareImage each check the API,
 * the installed app and, for Timeline, the supported level. They then build a WXMediaMessage with
 * a JPEG thumbnail and send a SendMessageToWX.Req. Both return a status instead of throwing: 0
 * sent, 22 no API, 23 not installed, 24 Timeline unsupported, 25 sendReq false, 26 exception, 27
 * bad input or oversized image.
 */
package app.invitecode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public final class WeChatShare {

    private WeChatShare() {
    }

    /**
     * volatile is needed for the double-checked creation below so other threads see a fully built
     * instance.
     */
    private static volatile IWXAPI sApi = null;

    public static IWXAPI getWxApi(Context context) {
        // A null context returns null even when an instance already exists.
        if (context == null) return null;
        if (sApi == null) {
            synchronized (WeChatShare.class) {
                if (sApi == null) {
                    try {
                        // The application context keeps the shared instance from holding an
                        // activity.
                        IWXAPI api = WXAPIFactory.createWXAPI(
                                context.getApplicationContext(),
                                "YOUR_WX_APP_ID",
                                true
                        );
                        // Registered before publishing to sApi, so no thread gets an unregistered
                        // instance.
                        api.registerApp("YOUR_WX_APP_ID");
                        sApi = api;
                    } catch (Throwable t) {
                        android.util.Log.e("app-wxshare", "WXAPIFactory init fail", t);
                        // sApi stays null, so the next call tries creation again.
                        return null;
                    }
                }
            }
        }
        return sApi;
    }

    // Downscales to at most 1600px and lowers JPEG quality until the data fits maxBytes.
    private static byte[] compressImage(Bitmap src, int maxBytes) {
        // Null or recycled bitmaps return null, which shareImage reports as 27.
        if (src == null || src.isRecycled()) return null;
        try {
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            int targetMaxEdge = 1600;
            int maxEdge = Math.max(srcW, srcH);
            Bitmap workBitmap = src;
            if (maxEdge > targetMaxEdge) {
                // Only the longer edge is fitted, keeping aspect ratio: 4000x3000 gives scale 0.4
                // and 1600x1200.
                float scale = (float) targetMaxEdge / (float) maxEdge;
                int newW = Math.max(1, Math.round(srcW * scale));
                int newH = Math.max(1, Math.round(srcH * scale));
                workBitmap = Bitmap.createScaledBitmap(src, newW, newH, true);
            }
            // The first quality whose output fits is returned; if even 40 is too large, the result
            // is null.
            int[] qualities = {92, 85, 78, 70, 62, 55, 48, 40};
            for (int q : qualities) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                workBitmap.compress(Bitmap.CompressFormat.JPEG, q, bos);
                byte[] data = bos.toByteArray();
                if (data.length <= maxBytes) {
                    return data;
                }
            }
            return null;
        } catch (Throwable t) {
            android.util.Log.w("app-wxshare", "compressImage fail", t);
            return null;
        }
    }

    /**
     * Same scheme as compressImage but with a 200px edge and a 30 KB (30720 byte) cap; e.g.
     * 800x600 scales by 0.25 to 200x150.
     */
    private static byte[] compressThumb(Bitmap src) {
        if (src == null || src.isRecycled()) return null;
        try {
            int maxBytes = 30 * 1024;
            int srcW = src.getWidth();
            int srcH = src.getHeight();
            int targetMaxEdge = 200;
            int maxEdge = Math.max(srcW, srcH);
            Bitmap workBitmap = src;
            if (maxEdge > targetMaxEdge) {
                float scale = (float) targetMaxEdge / (float) maxEdge;
                int newW = Math.max(1, Math.round(srcW * scale));
                int newH = Math.max(1, Math.round(srcH * scale));
                workBitmap = Bitmap.createScaledBitmap(src, newW, newH, true);
            }
            int[] qualities = {90, 80, 70, 60, 50, 40};
            for (int q : qualities) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                workBitmap.compress(Bitmap.CompressFormat.JPEG, q, bos);
                byte[] data = bos.toByteArray();
                if (data.length <= maxBytes) {
                    return data;
                }
            }
            return null;
        } catch (Throwable t) {
            android.util.Log.w("app-wxshare", "compressThumb fail", t);
            return null;
        }
    }

    // Returns 0 on success, otherwise an error code.
    public static int shareWebPage(
            Activity activity,
            String url,
            String title,
            String description,
            Bitmap thumbBitmap,
            boolean timeline
    ) {
        // A null activity or blank url gives 27, the same code shareImage uses for an oversized
        // image.
        if (activity == null) return 27;
        if (url == null || url.trim().isEmpty()) return 27;
        try {
            IWXAPI api = getWxApi(activity);
            if (api == null) {
                android.util.Log.w("app-wxshare", "wx api null, appId empty=" + false);
                return 22;
            }
            if (!api.isWXAppInstalled()) {
                android.util.Log.w("app-wxshare", "wx not installed");
                return 23;
            }
            int supportApi = api.getWXAppSupportAPI();
            android.util.Log.i("app-wxshare", "wx supportApi=" + supportApi);
            // Only Timeline shares need this support level; chat shares skip the check.
            if (timeline && supportApi < 0x21020001) {
                android.util.Log.w("app-wxshare", "wx timeline not supported: " + supportApi);
                return 24;
            }
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = url.trim();
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = title == null ? "" : title;
            msg.description = description == null ? "" : description;
            // The thumbnail is optional; if compression fails or the bitmap is null, the page is
            // sent without one.
            byte[] thumbData = compressThumb(thumbBitmap);
            if (thumbData != null && thumbData.length > 0) {
                msg.thumbData = thumbData;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // True only means the request was handed to WeChat; the user's final outcome is not
            // known here.
            boolean sent = api.sendReq(req);
            if (!sent) {
                android.util.Log.w("app-wxshare", "sendReq returned false; appId=YOUR_WX_APP_ID");
                return 25;
            }
            android.util.Log.i("app-wxshare", "sendReq ok, timeline=" + timeline);
            return 0;
        } catch (Throwable t) {
            android.util.Log.e("app-wxshare", "shareWebPage fail", t);
            return 26;
        }
    }

    // Returns 0 on success, otherwise an error code.
    public static int shareImage(
            Activity activity,
            Bitmap imageBitmap,
            boolean timeline
    ) {
        if (activity == null) return 27;
        // A recycled bitmap cannot be compressed, so it is rejected up front with 27.
        if (imageBitmap == null || imageBitmap.isRecycled()) return 27;
        try {
            IWXAPI api = getWxApi(activity);
            if (api == null) {
                android.util.Log.w("app-wxshare", "wx api null(image), appId empty=" + false);
                return 22;
            }
            if (!api.isWXAppInstalled()) {
                android.util.Log.w("app-wxshare", "wx not installed(image)");
                return 23;
            }
            int supportApi = api.getWXAppSupportAPI();
            if (timeline && supportApi < 0x21020001) {
                android.util.Log.w("app-wxshare", "wx timeline not supported(image): " + supportApi);
                return 24;
            }
            // The limit is 3 * 1024 * 1024 = 3145728 bytes; an image that stays larger after all
            // quality steps is refused with 27.
            byte[] imageData = compressImage(imageBitmap, 3 * 1024 * 1024);
            if (imageData == null || imageData.length == 0) {
                android.util.Log.w("app-wxshare", "image compress over limit, refuse to send");
                return 27;
            }
            WXImageObject imgObj = new WXImageObject();
            imgObj.imageData = imageData;
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is built from the original bitmap, not from the compressed image data.
            byte[] thumbData = compressThumb(imageBitmap);
            if (thumbData != null && thumbData.length > 0) {
                msg.thumbData = thumbData;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            boolean sent = api.sendReq(req);
            if (!sent) {
                android.util.Log.w("app-wxshare", "sendReq(image) returned false; appId=YOUR_WX_APP_ID");
                return 25;
            }
            android.util.Log.i("app-wxshare", "sendReq(image) ok, timeline=" + timeline + ", bytes=" + imageData.length);
            return 0;
        } catch (Throwable t) {
            android.util.Log.e("app-wxshare", "shareImage fail", t);
            return 26;
        }
    }

}
