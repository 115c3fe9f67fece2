/*
 * Immutable answer to a survey creation: whether it succeeded, plus the server's instance and
 * version ids.
 */
package app.sync;

/** The server's answer to creating a survey instance. */
public class SurveyCreateResult {
    private final boolean success;
    /**
     * The ids are not checked against success; the constructor accepts any values.
     */
    private final String instanceId;
    private final String versionId;

    public SurveyCreateResult(boolean success, String instanceId, String versionId) {
        this.success = success;
        this.instanceId = instanceId;
        this.versionId = versionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getVersionId() {
        return versionId;
    }
}
