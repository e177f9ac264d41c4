/*
 * Base player class that holds one listener for each of eight IMediaPlayer event types and gives
 * subclasses final helper methods that fire them. Each setter stores its listener, replacing any
 * earlier one. Each helper reads its field once and calls the listener only when it is non-null,
 * so an unset listener makes that event a no-op. The error and info helpers return false when no
 * listener is set. i clears all eight fields, and setDataSource with an IMediaDataSource throws
 * unless a subclass overrides it.
 */
package tv.danmaku.ijk.media.player;

import model.BoundsInfo;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public abstract class a_2 implements IMediaPlayer {
    /**
     * Each field holds at most one listener; its setter overwrites it and i resets it to null.
     */
    private OnPreparedListener a;
    private OnCompletionListener b;
    private OnBufferingUpdateListener c;
    private OnSeekCompleteListener d;
    private OnVideoSizeChangedListener e;
    private OnErrorListener f;
    private OnInfoListener g;
    private OnTimedTextListener h;

    // Forwards a buffering update to the registered listener.
    protected final void a(int percent) {
        // Reading the field once into a local keeps the null check and the call on the same
        // listener, even if the field changes in between.
        OnBufferingUpdateListener listener = this.c;
        if(listener != null) {
            listener.onBufferingUpdate(this, percent);
        }

    }

    // Forwards playback completion to the registered listener.
    protected final void b() {
        OnCompletionListener listener = this.b;
        if(listener != null) {
            listener.onCompletion(this);
        }

    }

    // Forwards an error; returns whether the listener handled it.
    protected final boolean c(int what, int extra) {
        OnErrorListener listener = this.f;
        // Short-circuiting means that with no listener, c(what, extra) returns false without
        // calling anything; otherwise it returns the listener's own result.
        return listener != null && listener.onError(this, what, extra);
    }

    // Forwards an info event; returns whether the listener handled it.
    protected final boolean d(int what, int extra) {
        OnInfoListener listener = this.g;
        // Like c, this returns false when no info listener is set, so the subclass cannot tell a
        // missing listener from one that declined the event.
        return listener != null && listener.onInfo(this, what, extra);
    }

    // Forwards the prepared event to the registered listener.
    protected final void e() {
        OnPreparedListener listener = this.a;
        if(listener != null) {
            listener.onPrepared(this);
        }

    }

    // Forwards seek completion to the registered listener.
    protected final void f() {
        OnSeekCompleteListener listener = this.d;
        if(listener != null) {
            listener.onSeekComplete(this);
        }

    }

    // Forwards timed text to the registered listener.
    protected final void g(BoundsInfo text) {
        OnTimedTextListener listener = this.h;
        if(listener != null) {
            listener.onTimedText(this, text);
        }

    }

    // Forwards a video size change to the registered listener.
    protected final void h(int width, int height, int sarNum, int sarDen) {
        OnVideoSizeChangedListener listener = this.e;
        if(listener != null) {
            // The sample aspect ratio numerator and denominator are passed through unchanged, for
            // example 1 and 1 for square pixels.
            listener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }

    // Drops all registered listeners.
    public void i() {
        // After this, every helper does nothing and c and d return false until new listeners are
        // set.
        this.a = null;
        this.c = null;
        this.b = null;
        this.d = null;
        this.e = null;
        this.f = null;
        this.g = null;
        this.h = null;
    }

    @Override
    public void setDataSource(IMediaDataSource source) {
        // Subclasses that do not override this reject any IMediaDataSource with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // Passing null here unregisters the buffering listener, which makes a(percent) a no-op.
        this.c = listener;
    }

    @Override
    public final void setOnCompletionListener(OnCompletionListener listener) {
        this.b = listener;
    }

    @Override
    public final void setOnErrorListener(OnErrorListener listener) {
        this.f = listener;
    }

    @Override
    public final void setOnInfoListener(OnInfoListener listener) {
        this.g = listener;
    }

    @Override
    public final void setOnPreparedListener(OnPreparedListener listener) {
        this.a = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.d = listener;
    }

    @Override
    public final void setOnTimedTextListener(OnTimedTextListener listener) {
        this.h = listener;
    }

    @Override
    public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        this.e = listener;
    }
}
