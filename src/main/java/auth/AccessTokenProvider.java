/*
 * Builds an AppAuth client-credentials TokenRequest only to get its form parameters, then adds the
 * client authentication's parameters. It posts them itself through HttpClient to the token
 * endpoint and parses the JSON answer back through TokenResponse.Builder. Because it blocks, it
 * belongs off the main thread.
 */
package auth;

import android.content.Context;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import util.HtmlText;
import util.HttpClient;

/** Gets an access token with the client-credentials grant (blocking). */
public class AccessTokenProvider {
    private final Context context;
    private final AuthorizationServiceConfiguration configuration;
    private final ClientAuthentication credentials;

    public AccessTokenProvider(Context context, AuthorizationServiceConfiguration configuration, ClientAuthentication credentials) {
        this.context = context;
        this.configuration = configuration;
        this.credentials = credentials;
    }

    /** The token, or null when the token endpoint refused or could not be reached. */
    public String getAccessToken() {
        // The package name serves as the client id that is passed to the client authentication.
        TokenRequest request = new TokenRequest.Builder(configuration, context.getPackageName())
                .setGrantType("client_credentials").build();
        // Copied into a HashMap so the authentication parameters can be added; the map's order
        // decides the order of the body.
        Map<String, String> form = new HashMap<>(request.getRequestParameters());
        form.putAll(credentials.getRequestParameters(request.clientId));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Keys go in raw and values encoded, joined by &, e.g.
            // grant_type=client_credentials&client_id=….
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(HtmlText.encode(e.getValue()));
        }
        HttpClient client = new HttpClient();
        client.setUrl(configuration.tokenEndpoint.toString());
        client.setBody(body.toString());
        String answer = client.post();
        if (answer == null) {
            return null;
        }
        try {
            // A JSON answer that TokenResponse cannot parse gives null, as does an unreachable
            // endpoint.
            return new TokenResponse.Builder(request).fromResponseJsonString(answer).build().accessToken;
        } catch (JSONException e) {
            return null;
        }
    }
}
