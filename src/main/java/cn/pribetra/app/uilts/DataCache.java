/*
 * Stores serializable objects on disk, one file per key inside the DataCache folder of the cache
 * directory. Each file starts with its expiry time in milliseconds, followed by the object. put
 * writes that pair and getAsObject reads it back in the same order.
 */
package cn.pribetra.app.uilts;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 磁盘对象缓存：cache/DataCache 下一个键一个文件，带过期时间（秒）。
 */
public final class DataCache {

    private final File dir;

    private DataCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static DataCache get(Context context) {
        return new DataCache(new File(context.getCacheDir(), "DataCache"));
    }

    private File fileOf(String key) {
        // The file name is the key's hash code, so a null key throws here.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public void put(String key, Serializable value, int saveTimeSeconds) {
        // Multiplying by 1000L keeps the product in long range: 30 days is 2592000 s, whose
        // millisecond count would overflow an int.
        long expireAt = System.currentTimeMillis() + saveTimeSeconds * 1000L;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeLong(expireAt);
            out.writeObject(value);
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }

    /** 没有或已过期时为 null（过期的顺手删掉） */
    public Object getAsObject(String key) {
        File f = fileOf(key);
        if (!f.isFile()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            // A zero or negative save time gives an expiry at or before the write, so such an
            // entry expires at once or within the same millisecond.
            if (in.readLong() < System.currentTimeMillis()) {
                f.delete();
                return null;
            }
            return in.readObject();
        } catch (Exception e) {
            LogUtils.logIgnored(e);
            return null;
        }
    }
}
