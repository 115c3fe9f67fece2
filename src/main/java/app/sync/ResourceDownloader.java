/*
 * Downloads a profile's resources in list order and reports each outcome as a Result. For each
 * resource it advances the optional progress tracker, points the resource at its local file, and
 * asks ServerApi.downloadResource to save it. After the first failure no further request is made,
 * and the remaining resources are reported as cancelled.
 */
package app.sync;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.SurveyFileStore;

import java.util.ArrayList;
import java.util.List;

import util.HttpClient;

/** Downloads new resource files of a profile, one after the other, telling the sync's progress. */
public class ResourceDownloader {

    /** How one download went. */
    public static class Result {
        /** A download that was not done because an earlier one failed. */
        public static class CancelledException extends Exception {
            public CancelledException(String message) {
                super(message);
            }
        }

        /**
         * A null error means success; otherwise it holds the failure, or a CancelledException
         * naming the resource's guid.
         */
        private final Resource resource;
        private final Throwable error;

        Result(Resource resource, Throwable error) {
            this.resource = resource;
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public Resource getResource() {
            return resource;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Optional; when it is null, downloads run without progress reports.
     */
    private SyncTask.ProgressTracker progressTracker;

    public void setProgressTracker(SyncTask.ProgressTracker tracker) {
        this.progressTracker = tracker;
    }

    /** Downloads each resource into its file; after a failure the rest are cancelled. */
    public Iterable<Result> download(Profile profile, ArrayList<Resource> resources) {
        List<Result> results = new ArrayList<>();
        boolean failed = false;
        // Example: three resources where the second fails give a success, then a failure with its
        // cause, then a cancellation. An empty list gives no results.
        for (Resource resource : resources) {
            // Advanced for cancelled resources too, so the tracker still moves once per list
            // entry.
            if (progressTracker != null) {
                progressTracker.advance();
            }
            if (failed) {
                results.add(new Result(resource, new Result.CancelledException(resource.getGuid())));
                continue;
            }
            // The file name must be set first, because downloadResource saves to
            // resource.getFilename().
            resource.setFilename(SurveyFileStore.getResourceFilename(profile, resource));
            if (ServerApi.downloadResource(profile, resource, null)) {
                results.add(new Result(resource, null));
            } else {
                failed = true;
                // HttpClient's static lastError is read right after the failing call, so the
                // wrapped cause belongs to that call.
                Exception cause = HttpClient.lastError;
                results.add(new Result(resource, new Exception("Resource download failed: " + resource.getGuid(), cause)));
            }
        }
        return results;
    }
}
