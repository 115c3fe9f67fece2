package app.sync;

/**
 * Single-method callback that receives a ProgressUpdate through deliver.
 */
public interface SyncCallback
{
    void deliver(ProgressUpdate update);
}
