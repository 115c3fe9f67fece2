package app.sync;

/**
 * Single-method callback that receives a ProgressUpdate through onProgress.
 */
public interface SyncCallback
{
    void onProgress(ProgressUpdate update);
}
