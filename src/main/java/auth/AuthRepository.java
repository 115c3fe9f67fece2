/*
 * Derives AppAuth configurations from stored profiles by appending fixed OAuth paths to each
 * profile's server URL; nothing is cached.
 */
package auth;

import android.net.Uri;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;

import net.openid.appauth.AuthorizationServiceConfiguration;

/** The OAuth endpoints of each profile's server: {url}/oauth/authorize and {url}/oauth/token. */
public class AuthRepository {

    /** The configuration of the profile with this id, or null for an unknown profile. */
    public AuthorizationServiceConfiguration find(String profileId) {
        Profile p = ProfileManager.getInstance().getProfile(profileId);
        if (p == null) {
            return null;
        }
        // Example: a profile URL U gives U/oauth/authorize and U/oauth/token.
        return new AuthorizationServiceConfiguration(Uri.parse(p.getUrl() + "/oauth/authorize"),
                Uri.parse(p.getUrl() + "/oauth/token"));
    }
}
