/*
 * Wraps each server endpoint as a static method over one builder, request. It adds the profile's
 * encoded credentials and name/value pairs to a form body and attaches the profile's cookie store.
 * Text calls post at once and return the answer or null, and status calls pass that answer to ok.
 * Calls that return an HttpClient leave sending or saving to the caller. sendAttachment and
 * getAttachments parse JSON with Gson.
 */
package app.sync;

import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.sync.EmptyFileException;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.util.Base64;

import app.progress.ByteProgressListener;
import u3.FileStorage;
import util.HtmlText;
import util.HttpClient;

/**
 * The survey server's API, as sync uses it: form POSTs to {url}/mobiaudit/&lt;Name&gt;.asp with
 * the profile's user name and password. Text calls answer the server's text, or null when it
 * could not be reached (HttpClient.lastError says why).
 */
public final class ServerApi {
    private ServerApi() {}

    /** A prepared call; the caller posts it or saves its answer. */
    static HttpClient request(Profile p, String page, String... params) {
        // Names go in raw and values go through HtmlText.encode, so names must already be
        // URL-safe.
        StringBuilder body = new StringBuilder(String.format(Locale.US, "username=%s&password=%s",
                HtmlText.encode(p.getUsername()), HtmlText.encode(p.getPassword())));
        // Reads params as name, value pairs; the test i + 1 < length drops an unpaired last name,
        // e.g. ("id", "7", "x") adds only &id=7.
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(HtmlText.encode(params[i + 1]));
        }
        HttpClient c = new HttpClient();
        c.setUrl(String.format(Locale.US, "%s/mobiaudit/%s", p.getUrl(), page));
        c.setBody(body.toString());
        // The profile's cookie store is shared by all its calls, so cookies the server sets carry
        // over to later requests.
        c.setCookieStore(p.getCookieStore());
        return c;
    }

    static String post(Profile p, String page, String... params) {
        return request(p, page, params).post();
    }

    private static boolean ok(String answer) {
        // Returns false both for null and for any stat other than ok, so callers cannot tell an
        // unreachable server from a refusal.
        return answer != null && "ok".equals(HtmlText.getAttribute(answer, "stat"));
    }

    public static String getInbox(Profile p) {
        return post(p, "GetInbox.asp");
    }

    public static String getAccountData(Profile p) {
        return post(p, "GetAccount.asp");
    }

    public static String getOnboarding(Profile p) {
        return post(p, "GetOnboarding.asp");
    }

    public static HttpClient requestSurveyCreation(Profile p, String matrix, String clientSurveyId, boolean completed) {
        // Returned without being posted; the flag is sent as the text true or false.
        return request(p, "CreateSurvey.asp", "matrix", matrix, "clientid", clientSurveyId, "completed", String.valueOf(completed));
    }

    /** The opportunities (open survey jobs) near a point, as the server's JSON rows. */
    public static String getOpportunities(Profile p, double latitude, double longitude) {
        // String.valueOf(double) ignores the locale, so 48.5 is always sent as 48.5 and never with
        // a comma.
        return post(p, "GetOpportunities.asp", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude));
    }

    public static boolean applyForSurvey(Profile p, String surveyInstanceId, String comment) {
        return ok(post(p, "ApplyForSurvey.asp", "SurveyInstanceID", surveyInstanceId, "comment", comment));
    }

    public static HttpClient requestFile(Profile p, String url) {
        // Fetches an absolute URL as raw bytes; no credentials body or cookie store is set here.
        HttpClient c = new HttpClient();
        c.setUrl(url);
        c.setRawDownload(true);
        return c;
    }

    public static HttpClient requestProto(Profile p, String protoSurveyId, String generationVersion) {
        return request(p, "GetProto.asp", "protoid", protoSurveyId, "genVersion", generationVersion);
    }

    /** The survey's data; generation 3 appends the view state after a marker. */
    public static String fetchSurvey(Profile p, String serverId, String generationVersion) {
        return post(p, "GetSurvey.asp", "instance", serverId, "genVersion", generationVersion);
    }

    public static HttpClient sendSurvey(Profile p, String formBody) {
        // The body is sent exactly as given; unlike request, no credentials or encoding are added
        // here.
        HttpClient c = new HttpClient();
        c.setUrl(String.format(Locale.US, "%s/mobiaudit/PostSurvey.asp", p.getUrl()));
        c.setBody(formBody);
        c.setCookieStore(p.getCookieStore());
        return c;
    }

    public static boolean discardSurvey(Profile p, String serverSurveyId) {
        return ok(post(p, "DiscardSurvey.asp", "instance", serverSurveyId));
    }

    public static String reportEvent(Profile p, String serverId, String type, String qid, String text, String value) {
        return post(p, "ReportEvent.asp", "instance", serverId, "type", type, "qid", qid, "text", text, "value", value);
    }

    /** The attachments of a survey instance on the server; empty when it could not be reached. */
    public static List<InboxAPIAttachment> getAttachments(Profile p, String serverId) {
        String json = post(p, "GetAttachments.asp", "instance", serverId);
        // An unreachable server gives null, and Gson gives null for an empty answer; both become
        // an empty list. Malformed JSON throws Gson's unchecked JsonSyntaxException.
        List<InboxAPIAttachment> list = json == null ? null
                : new Gson().fromJson(json, new TypeToken<List<InboxAPIAttachment>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static HttpClient downloadImage(Profile p, String attachmentId, String password, int pixels) {
        // pixels is sent as the size value in decimal text; raw mode leaves the caller to save the
        // bytes.
        HttpClient c = request(p, "GetAttachment.asp", "id", attachmentId, "attpassword", password, "size", String.valueOf(pixels));
        c.setRawDownload(true);
        return c;
    }

    public static HttpClient downloadAudio(Profile p, String attachmentId, String password) {
        HttpClient c = request(p, "GetAttachment.asp", "id", attachmentId, "attpassword", password);
        c.setRawDownload(true);
        return c;
    }

    /** The URL a video is played from, without downloading it. */
    public static String getVideoUrl(Profile p, String attachmentId, String password) {
        // A GET link: the id and password go in the query string, encoded, and no username is
        // sent.
        return String.format(Locale.US, "%s/mobiaudit/GetAttachment.asp?id=%s&attpassword=%s", p.getUrl(),
                HtmlText.encode(attachmentId), HtmlText.encode(password));
    }

    public static String deleteAttachment(Profile p, String attachmentId) {
        return post(p, "DeleteAttachment.asp", "id", attachmentId);
    }

    /** Uploads an attachment file of a survey instance. */
    public static MHUploadAttachmentResponse sendAttachment(Profile p, String serverId, String qid, boolean internalFile,
            String filename, String originalName, String mimeType, boolean isSilent)
            throws IOException, EmptyFileException, MediaHubResponseException {
        // Checks run in this order: a missing file throws FileNotFoundException, an empty file
        // throws EmptyFileException, an unreachable server returns null, and an unreadable answer
        // throws MediaHubResponseException carrying the raw answer.
        File f = FileStorage.getFile(internalFile, filename);
        if (!f.exists()) {
            throw new FileNotFoundException(filename);
        }
        // The whole file is held in memory, and Base64 grows it by a third, e.g. 3 MB becomes 4 MB
        // of text before form encoding.
        byte[] content = Files.readAllBytes(f.toPath());
        if (content.length == 0) {
            throw new EmptyFileException(filename);
        }
        // NO_WRAP leaves no line breaks in the data value; request then encodes it like every
        // other value.
        String answer = post(p, "UploadAttachment.asp", "instance", serverId, "qid", qid, "name", originalName,
                "mime", mimeType, "silent", String.valueOf(isSilent), "data", Base64.encodeToString(content, Base64.NO_WRAP));
        if (answer == null) {
            return null;
        }
        try {
            MHUploadAttachmentResponse r = new Gson().fromJson(answer, MHUploadAttachmentResponse.class);
            // Gson returns null for an empty answer instead of throwing, so that case is raised
            // here.
            if (r == null) {
                throw new MediaHubResponseException("Empty answer", null);
            }
            return r;
        } catch (JsonParseException e) {
            throw new MediaHubResponseException(answer, e);
        }
    }

    public static boolean uploadDatasetChanges(Profile p, String identityAlias, String datasetGuid, int version,
            String patchHash, String patch) {
        return ok(post(p, "PostDatasetChanges.asp", "IdentityAlias", identityAlias, "guid", datasetGuid,
                "version", String.valueOf(version), "hash", patchHash, "patch", patch));
    }

    /** Downloads a resource file into its file name (relative to the private files). */
    public static boolean downloadResource(Profile p, Resource resource, ByteProgressListener listener) {
        HttpClient c = request(p, "GetResource.asp", "guid", resource.getGuid());
        // Raw mode keeps the body as bytes. saveToFile(true, …) writes under the private files,
        // the same base that getFile(true, …) reads.
        c.setRawDownload(true);
        boolean saved = c.saveToFile(true, resource.getFilename());
        // The listener gets a single call after the save, with the final size as both done and
        // total, e.g. a 2048-byte file gives onProgress(2048, 2048). It is not called when the
        // save fails.
        if (saved && listener != null) {
            long size = FileStorage.getFile(true, resource.getFilename()).length();
            listener.onProgress(size, size);
        }
        return saved;
    }

    public static String postQuotas(Profile p, String syncData) {
        return post(p, "SyncQuotas.asp", "data", syncData);
    }

    public static String registerPushId(Profile p, String token) {
        // Sends the same application value that ProfileLoginChecker.unregisterPush sends.
        return post(p, "RegisterNotification.asp", "regid", token, "application", "1001");
    }

    public static String unregisterPushId(Profile p) {
        // Goes through ProfileLoginChecker.post, which does not attach this profile's cookie
        // store.
        return ProfileLoginChecker.unregisterPush(p);
    }

    public static String sendLog(Profile p, String log) {
        return post(p, "PostLog.asp", "log", log);
    }
}
