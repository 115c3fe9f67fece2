/*
 * Callback that a sync invokes once it has finished; no result is passed.
 */
package app.sync;

/** Told when a sync has finished. */
public interface CompletionListener {
    void onComplete();
}
