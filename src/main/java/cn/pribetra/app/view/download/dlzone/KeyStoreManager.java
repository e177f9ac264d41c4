/*
 * Supplies the AES key for download-zone encryption. The first call creates 32 random bytes, saves
 * them Base64-encoded in a private preferences file and caches the resulting SecretKeySpec in a
 * static field. Later calls return the cached key, or rebuild it from the stored string in a new
 * process.
 */
package cn.pribetra.app.view.download.dlzone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 下载区加密用的设备密钥：首次使用时随机生成 256 位 AES 密钥并存在应用私有设置里，之后一直用同一把。
 */
public final class KeyStoreManager {
    private static final String PREFS = "dlzone_keystore";
    private static final String KEY = "aes_key";
    private static SecretKey cached;

    private KeyStoreManager() {
    }

    public static synchronized SecretKey getKey(Context context) {
        // The static cache lasts for the life of the process, and synchronized stops two
        // concurrent first calls from generating two different keys.
        if (cached != null) return cached;
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = sp.getString(KEY, null);
        byte[] raw;
        // Clearing the app's data removes the stored string, and a new key is then generated on
        // the next call.
        if (stored != null) {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        } else {
            raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            // apply writes in the background, while the cache serves this process in the meantime.
            sp.edit().putString(KEY, Base64.encodeToString(raw, Base64.NO_WRAP)).apply();
        }
        cached = new SecretKeySpec(raw, "AES");
        return cached;
    }

    /** 密钥的短指纹（SHA-256 前 4 字节的十六进制），只用于日志里区分密钥。 */
    public static String keyFingerprint(Context context) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(getKey(context).getEncoded());
            StringBuilder sb = new StringBuilder();
            // Four digest bytes give an eight-character lowercase hex string.
            for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives an empty string rather than an exception.
            return "";
        }
    }
}
