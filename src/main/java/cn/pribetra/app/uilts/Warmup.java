package cn.pribetra.app.uilts;

import android.content.Context;

/**
 * 预热入口。
 */
public class Warmup {
    /** 当前不做任何事。 */
    public static void warmUp(Context ctx) {
    }
}
