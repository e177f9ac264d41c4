/*
 * A callback pair for one download: update carries the URL and running byte count, and onError
 * signals failure.
 */
package cn.pribetra.app.view.mindownload;

/** A download's progress as the list row shows it: bytes read so far, done, or failed. */
public interface UpdateProgressListener {
    void onError();

    void update(String url, long bytesRead, boolean done);
}
