/*
 * Picks the model gateway's base address: a non-empty debug override wins and is logged, otherwise
 * ApiConfig.baseUrlWithSlash is returned.
 */
package network;

import android.text.TextUtils;
import android.util.Log;

public final class AiGateway {

    public static String getBaseUrl() {
        String override = getDebugOverride();
        if (!TextUtils.isEmpty(override)) {
            Log.i("AiGateway", "使用调试覆盖地址（模型网关）：" + override);
            return override;
        }
        return ApiConfig.baseUrlWithSlash;
    }

    private static String getDebugOverride() {
        return null;
    }
}
