/*
 * Plays short cue sounds through one lazily built SoundPool shared by the whole app. The
 * constructor builds the pool and loads eight named raw resources into soundIds. play looks a name
 * up there and fires it, and stays silent when construction failed, the name is unknown or
 * ListenSettings has effects turned off. setVoiceActive lets the speech side lower effect volume
 * while speech is playing.
 */
package app.listen;

import android.media.AudioAttributes;
import android.media.SoundPool;

import cn.pribetra.app.R;
import cn.pribetra.app.uilts.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 听题 tick 音效播放器（SoundPool，短音效）。
 *
 * <p>- singleton；首次访问时加载音效</p>
 * <p>- play(name)：音效总开关关闭时静音</p>
 * <p>- setVoiceActive(active)：语音播放中降低音效音量</p>
 *
 * <p>soundIds map 仅初始化时写入。</p>
 */
public final class SoundEffectPlayer {

    private static volatile SoundEffectPlayer sInstance;

    /**
     * Double-checked locking on the volatile field: the second read inside the lock stops two
     * threads from each building a pool. The application context is kept so the singleton does not
     * hold on to the caller's context.
     */
    public static SoundEffectPlayer getInstance(android.content.Context ctx) {
        SoundEffectPlayer inst = sInstance;
        if (inst == null) {
            synchronized (SoundEffectPlayer.class) {
                inst = sInstance;
                if (inst == null) {
                    inst = new SoundEffectPlayer(ctx.getApplicationContext());
                    sInstance = inst;
                }
            }
        }
        return inst;
    }

    private final Map<String, Integer> soundIds = new HashMap<>();
    private SoundPool soundPool;
    private boolean ready;
    private volatile boolean voiceActive;

    private SoundEffectPlayer(android.content.Context ctx) {
        try {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            loadSound(ctx, "sfx_q_in", R.raw.sfx_q_in);
            loadSound(ctx, "sfx_ask", R.raw.sfx_ask);
            loadSound(ctx, "sfx_think_tick", R.raw.sfx_think_tick);
            loadSound(ctx, "sfx_urgent_tick", R.raw.sfx_urgent_tick);
            loadSound(ctx, "sfx_hurry", R.raw.sfx_hurry);
            loadSound(ctx, "sfx_timeout", R.raw.sfx_timeout);
            loadSound(ctx, "sfx_right", R.raw.sfx_right);
            loadSound(ctx, "sfx_wrong", R.raw.sfx_wrong);
            // ready is set only once every load call has returned without throwing; a failure
            // leaves the player silent for the life of the process.
            ready = true;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            soundPool = null;
            ready = false;
        }
    }

    private void loadSound(android.content.Context ctx, String name, int resId) {
        // SoundPool.load returns a sample id right away, and the map stores it under the short
        // name that play uses.
        int id = soundPool.load(ctx, resId, 1);
        soundIds.put(name, id);
    }

    /**
     * 播放音效（非阻塞）。
     */
    public void play(String name) {
        if (!ready || soundPool == null || name == null) return;
        if (!ListenSettings.isSfxEnabled()) return;
        Integer id = soundIds.get(name);
        if (id == null) return;
        try {
            // 语音播放中降音量，避免音效掩盖语音
            float vol = voiceActive ? 0.35f : 0.5f;
            android.util.Log.i("Listen", "音效 " + name + (voiceActive ? "（语音下）" : ""));
            // Same volume on both channels, priority 1, loop 0 for a single play, and normal rate
            // 1.0.
            soundPool.play(id, vol, vol, 1, 0, 1.0f);
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
        }
    }

    /**
     * 语音播放状态变化时调用，控制音效降音量。
     */
    public void setVoiceActive(boolean active) {
        this.voiceActive = active;
    }

    /** 音效资源名（不含扩展名） */
    public static final String[] SFX_NAMES = {
            "sfx_q_in", "sfx_ask", "sfx_think_tick", "sfx_urgent_tick",
            "sfx_hurry", "sfx_timeout", "sfx_right", "sfx_wrong"
    };
}
