/*
 * Loads 16-bit PCM WAV audio, either by name from the app's "listen_shared" files folder (cached
 * per name) or from an arbitrary file (not cached), and plays each clip through one reused
 * streaming AudioTrack whose playback rate is scaled for speed. The fields track, sampleRate and
 * channels describe the open track: createTrack reuses it while the format matches, and
 * releaseTrack clears all three. playClip blocks the calling thread until the written frames have
 * been played or the caller's generation counter moves on. volume is volatile so setVolume can be
 * called from another thread.
 */
package cn.pribetra.app.view.explain.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import cn.pribetra.app.uilts.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 库句/合成音频播放器：解析 WAV 为 PCM → 通过 {@link AudioTrack} 的 setPlaybackRate 变速 → 阻塞至播完（生成号变化即停播）。
 */
final class ClipPlayer {
    private final Context context;
    /**
     * Parsed clips keyed by file name; guarded by synchronizing on the map itself, and never
     * evicted here.
     */
    private final HashMap<String, PcmClip> cache = new HashMap<>();

    /**
     * Open track, or null after releaseTrack; sampleRate and channels are 0 whenever this is null.
     */
    private AudioTrack track;
    private int sampleRate;
    private int channels;

    private volatile float volume = 1f;

    ClipPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 音量伸缩 PCM，超出 16bit 范围时截断。 */
    private static short[] amplify(short[] samples, float gain) {
        // A new array is built, so a cached clip's samples stay unchanged. Example: 20000 at gain
        // 2 gives 40000, clipped to 32767.
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            float v = samples[i] * gain;
            if (v > 32767f) {
                v = 32767f;
            }
            if (v < -32768f) {
                v = -32768f;
            }
            out[i] = (short) v;
        }
        return out;
    }

    /** 按倍速设置播放采样率（0.2 < rate ≤ 3.0 时生效，否则用原采样率）。 */
    private static void applyPlaybackRate(AudioTrack track, int sampleRate, float rate) {
        // Example: 16000 Hz at rate 1.5 gives 24000; rate 0.1 or 4 falls back to 16000. The rate
        // is only reset when it differs from the current one by more than 1 Hz.
        int pr = sampleRate;
        if (rate > 0.2f && rate <= 3.0f) {
            pr = Math.round(sampleRate * rate);
        }
        if (Math.abs(track.getPlaybackRate() - pr) > 1) {
            track.setPlaybackRate(pr);
        }
    }

    /**
     * Walks the RIFF chunks from offset 12, reading little-endian fields: channels at fmt+2,
     * sample rate at fmt+4, bits per sample at fmt+14. Returns null for short or non-RIFF input, a
     * missing or tiny data chunk, or a format other than 16-bit. Defaults of 16000 Hz mono apply
     * if no fmt chunk appears before data.
     */
    static PcmClip parseWav(byte[] data) {
        if (data == null || data.length < 44) {
            return null;
        }
        if (!(data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F')) {
            return null;
        }
        int sampleRate = 16000;
        int channels = 1;
        int bits = 16;
        int dataStart = -1;
        int dataSize = 0;
        int p = 12;
        while (p + 8 <= data.length) {
            String cid = "" + (char) data[p] + (char) data[p + 1] + (char) data[p + 2] + (char) data[p + 3];
            int size = (data[p + 4] & 0xff) | ((data[p + 5] & 0xff) << 8) | ((data[p + 6] & 0xff) << 16) | ((data[p + 7] & 0xff) << 24);
            // A size with the top bit set reads as negative here and rejects the file.
            if (size < 0) {
                return null;
            }
            int body = p + 8;
            if ("fmt ".equals(cid) && body + 16 <= data.length) {
                channels = (data[body + 2] & 0xff) | ((data[body + 3] & 0xff) << 8);
                sampleRate = (data[body + 4] & 0xff) | ((data[body + 5] & 0xff) << 8)
                        | ((data[body + 6] & 0xff) << 16) | ((data[body + 7] & 0xff) << 24);
                bits = (data[body + 14] & 0xff) | ((data[body + 15] & 0xff) << 8);
            } else if ("data".equals(cid)) {
                dataStart = body;
                // Clamped so a truncated file still plays whatever bytes it actually contains.
                dataSize = Math.min(size, data.length - body);
                break;
            }
            // Chunks are padded to even length, so a chunk of size 5 is followed by the next one 6
            // bytes after its body.
            p = body + size + (size & 1);
        }
        if (dataStart < 0 || dataSize < 2) {
            return null;
        }
        if (bits != 16) {
            Log.w("ListenClip", "库句不是 16bit PCM（bits=" + bits + "），跳过");
            return null;
        }
        if (channels <= 0) {
            channels = 1;
        }
        if (sampleRate <= 0) {
            sampleRate = 16000;
        }
        // An odd trailing byte is dropped; the high byte is sign-extended, so bytes 0x00, 0x80
        // give -32768.
        int n = dataSize / 2;
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            int idx = dataStart + i * 2;
            samples[i] = (short) ((data[idx] & 0xff) | (data[idx + 1] << 8));
        }
        return new PcmClip(samples, sampleRate, channels);
    }

    /**
     * Reuses the open track only if it is initialized and has the same rate and channel count;
     * otherwise the old one is released before a new one is built.
     */
    private AudioTrack createTrack(int sampleRate, int channels) {
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED
                && this.sampleRate == sampleRate && this.channels == channels) {
            return track;
        }
        releaseTrack();
        int channelMask = channels >= 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        int bufSize = (minBuf > 0 ? minBuf : 4096) * 2;
        // At least 200 ms of mono 16-bit audio: for 16000 Hz, sampleRate / 5 * 2 is 6400 bytes.
        bufSize = Math.max(bufSize, sampleRate / 5 * 2);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelMask)
                .build();
        AudioTrack t;
        try {
            t = new AudioTrack(attrs, fmt, bufSize, AudioTrack.MODE_STREAM, android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Throwable e) {
            Log.e("ListenClip", "创建声道失败", e);
            return null;
        }
        if (t.getState() != AudioTrack.STATE_INITIALIZED) {
            t.release();
            return null;
        }
        try {
            t.setVolume(volume);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        // Started right away so later writes in playClip stream straight to output.
        t.play();
        track = t;
        this.sampleRate = sampleRate;
        this.channels = channels;
        return t;
    }

    PcmClip loadClip(String fileName) {
        // The lock covers only map access, so file reading does not block other lookups; failed
        // parses are not cached and are retried on the next call.
        synchronized (cache) {
            PcmClip cached = cache.get(fileName);
            if (cached != null) {
                return cached;
            }
        }
        File dir = findClipFile(fileName);
        if (dir == null) {
            return null;
        }
        try {
            byte[] data = new byte[(int) dir.length()];
            FileInputStream fis = new FileInputStream(dir);
            int read = 0;
            while (read < data.length) {
                int n = fis.read(data, read, data.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            fis.close();
            PcmClip clip = parseWav(data);
            if (clip != null) {
                synchronized (cache) {
                    cache.put(fileName, clip);
                }
            }
            return clip;
        } catch (Throwable t) {
            Log.w("ListenClip", "库句读取失败 " + fileName + " : " + t);
            return null;
        }
    }

    PcmClip loadFromFile(File file) {
        // Files of 44 bytes or less cannot hold more than a WAV header.
        if (file == null || !file.isFile() || file.length() <= 44) {
            return null;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = fis.read(data, read, data.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            fis.close();
            return parseWav(data);
        } catch (Throwable t) {
            Log.w("ListenClip", "合成结果读取失败 " + file.getName() + " : " + t);
            return null;
        }
    }

    /**
     * Returns true only when the whole clip was played and generation still equals
     * expectGeneration; a generation change ends the wait within about 20 ms.
     */
    boolean playClip(PcmClip clip, float rate, float clipGain,
                     AtomicInteger generation, int expectGeneration) {
        if (clip == null || clip.samples.length == 0) {
            return false;
        }
        if (generation.get() != expectGeneration) {
            return false;
        }
        AudioTrack track = createTrack(clip.sampleRate, clip.channels);
        if (track == null) {
            return false;
        }
        // Gains at or below about 1 leave the samples as they are, so this can only boost, never
        // attenuate.
        short[] out = (clipGain > 1.001f) ? amplify(clip.samples, clipGain) : clip.samples;
        try {
            track.setVolume(volume);
            applyPlaybackRate(track, clip.sampleRate, rate);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
        int startHead;
        try {
            startHead = track.getPlaybackHeadPosition();
        } catch (Throwable t) {
            return false;
        }
        // Samples hold all channels interleaved, so 32000 stereo samples are 16000 frames; the
        // head position counts frames since the track started, hence the difference from
        // startHead.
        int frameCount = out.length / Math.max(1, clip.channels);
        try {
            track.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
        } catch (Throwable t) {
            Log.w("ListenClip", "写音频中断（多半是停止/换稿）: " + t);
            return false;
        }
        // A blocking write returns once data is queued, not played, so completion is found by
        // polling the head position.
        while (generation.get() == expectGeneration) {
            int head;
            try {
                head = track.getPlaybackHeadPosition();
            } catch (Throwable t) {
                return false;
            }
            if (head - startHead >= frameCount) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return generation.get() == expectGeneration;
    }

    void releaseTrack() {
        AudioTrack t = track;
        // Fields are cleared before stopping so a later createTrack builds a new track instead of
        // reusing this one.
        track = null;
        sampleRate = 0;
        channels = 0;
        if (t == null) {
            return;
        }
        try {
            // Pausing and flushing first discards queued audio instead of letting it finish
            // playing.
            t.pause();
            t.flush();
            t.stop();
            t.release();
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    File findClipFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        try {
            File shared = new File(context.getFilesDir(), "listen_shared");
            File sf = new File(shared, fileName);
            return sf.isFile() && sf.length() > 44 ? sf : null;
        } catch (Throwable t) {
            LogUtils.logIgnored(t);
            return null;
        }
    }

    /**
     * Clamped to 0..1; stored for tracks created later and applied to the open one at once.
     */
    void setVolume(float v) {
        if (v < 0f) {
            v = 0f;
        }
        if (v > 1f) {
            v = 1f;
        }
        volume = v;
        AudioTrack t = track;
        if (t == null) {
            return;
        }
        try {
            t.setVolume(v);
        } catch (Throwable ignored) {
            LogUtils.logIgnored(ignored);
        }
    }

    /** 一段原始 PCM（16bit）。 */
    static final class PcmClip {
        final short[] samples;
        final int sampleRate;
        final int channels;

        PcmClip(short[] s, int sr, int ch) {
            samples = s;
            sampleRate = sr;
            channels = ch;
        }
    }
}
