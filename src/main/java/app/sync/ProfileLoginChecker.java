/*
 * Sends account requests for a profile through one shared helper, post. It builds the page URL
 * under the profile's server and a form body of the encoded username and password plus a suffix
 * from the caller. Each call uses a fresh HttpClient, and the server's text comes back unchanged.
 */
package app.sync;

import com.cylara.mobiaudit.dao.Profile;

import java.util.Locale;

import util.HtmlText;
import util.HttpClient;

/**
 * Account calls made with a profile's credentials. Each answers the server's text, or null when
 * the server could not be reached.
 */
public final class ProfileLoginChecker {
    private ProfileLoginChecker() {}

    /** Logs in: the answer is the profile's inbox JSON, or an authenticationFailure text. */
    public static String checkLogin(Profile profile) {
        return post(profile, "GetInbox.asp", "");
    }

    /** Stops push messages to this device for the profile. */
    public static String unregisterPush(Profile profile) {
        return post(profile, "UnregisterNotification.asp", "&application=1001");
    }

    static String post(Profile profile, String page, String extra) {
        HttpClient client = new HttpClient();
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/%s", profile.getUrl(), page));
        // The suffix is appended as given, so it must start with & and be encoded already. For
        // example, unregisterPush yields username=…&password=…&application=1001.
        client.setBody(String.format(Locale.US, "username=%s&password=%s%s",
                HtmlText.encode(profile.getUsername()), HtmlText.encode(profile.getPassword()), extra));
        return client.execute();
    }
}
