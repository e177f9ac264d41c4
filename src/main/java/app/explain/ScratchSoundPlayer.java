/*
 * Synthesises seven short scratch-like sound clips and plays them on demand through a single
 * static-mode AudioTrack. initTrack must succeed first; it builds the track and the clips once and
 * sets the ready flag that playSample checks. playSample throttles calls, chooses a clip by index
 * and replays it from the start, and release stops and frees the track and clears ready so that
 * initTrack can build it again.
 */
package app.explain;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import cn.pribetra.app.uilts.LogUtils;

public class ScratchSoundPlayer {

    /**
     * Seven mono 16-bit PCM clips at 22050 Hz, filled in by initTrack.
     */
    private short[][] samples;
    private AudioTrack track;
    private boolean ready;
    /**
     * Time of the last accepted play, in wall-clock milliseconds, used for throttling.
     */
    private long lastPlayTime;

    private short[] buildSamples(int freqBase, float duration) {
        int sampleRate = 22050;
        // Clip length in samples is rate times seconds; for example, 0.13 s gives about 2866
        // samples.
        int length = (int) (sampleRate * duration);
        short[] buf = new short[length];
        double n = 0.0;

        for (int i = 0; i < length; i++) {
            double t = i / (double) sampleRate;
            double attack = 28.0;
            double envelope = Math.exp(-t * attack);

            // One-pole smoothing of white noise, keeping 65% of the previous value, softens it
            // into a rougher, lower hiss.
            n = 0.65 * n + 0.35 * (Math.random() * 2.0 - 1.0);
            double tone = Math.sin(2.0 * Math.PI * freqBase * t) * 0.2;
            // Noise plus a faint sine at the base frequency, clamped to [-1, 1] so the short
            // conversion cannot wrap.
            double mix = Math.max(-1.0, Math.min(1.0, n * 0.55 + tone));

            // The exponential decay at rate 28 per second fades each clip quickly, and the 0.05
            // factor keeps peaks near 5% of full scale.
            buf[i] = (short) (mix * envelope * 0.05 * Short.MAX_VALUE);
        }
        return buf;
    }

    public void initTrack() {
        if (this.ready) {
            return;
        }
        int sampleRate = 22050;

        try {
            int channel = AudioFormat.CHANNEL_OUT_MONO;
            int format = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, format);

            AudioAttributes gameAudio = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat audioFmt = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channel)
                    .setEncoding(format)
                    .build();

            this.track = new AudioTrack.Builder()
                    .setAudioAttributes(gameAudio)
                    .setAudioFormat(audioFmt)
                    .setBufferSizeInBytes(Math.max(bufferSize, sampleRate / 5))
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();

            this.samples = new short[7][];
            for (int i = 0; i < 7; i++) {
                // Frequencies rise from 2200 to 3280 Hz in 180 Hz steps, and durations cycle 0.13,
                // 0.16, 0.19 and 0.22 s.
                int freq = 2200 + i * 180;
                float dur = 0.13f + (i % 4) * 0.03f;
                this.samples[i] = buildSamples(freq, dur);
            }
            this.ready = true;
        } catch (Exception e) {
            Log.e("ScratchSound", "init fail", e);
            // On any failure ready stays false, so playSample does nothing and a later initTrack
            // call retries.
            this.ready = false;
        }
    }

    public void playSample(int index) {
        if (!this.ready || this.track == null || this.samples == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Calls less than 40 ms after the last accepted one are dropped, and lastPlayTime updates
        // before playback, even if playback then fails.
        if (now - this.lastPlayTime < 40L) {
            return;
        }
        this.lastPlayTime = now;

        try {
            // Wraps any index onto the seven clips; for example, -9 becomes 9 % 7 = 2.
            int sampleIdx = Math.abs(index) % this.samples.length;

            if (this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // The track is stopped before its static buffer is rewound and rewritten, so each
                // call restarts cleanly with the new clip.
                this.track.stop();
            }

            this.track.reloadStaticData();
            this.track.write(this.samples[sampleIdx], 0, this.samples[sampleIdx].length);
            this.track.play();
        } catch (Exception e) {
            Log.e("ScratchSound", "play fail", e);
        }
    }

    public void release() {
        // Cleared first so that concurrent or later playSample calls bail out before touching the
        // freed track.
        this.ready = false;
        try {
            if (this.track != null) {
                this.track.stop();
                this.track.release();
                this.track = null;
            }
        } catch (Exception e) {
            LogUtils.logIgnored(e);
        }
    }
}
