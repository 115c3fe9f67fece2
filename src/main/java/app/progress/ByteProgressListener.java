/*
 * Called with current and total byte counts of one transfer.
 */
package app.progress;

/** Told how many bytes of a transfer are done. */
public interface ByteProgressListener {
    void onProgress(long current, long total);
}
