package credentials;

import java.util.Map;

/** A client secret sent with the token request. */
public class ClientSecretCredentials implements ClientCredentials {
    private final String secret;

    public ClientSecretCredentials(String secret) {
        this.secret = secret;
    }

    @Override
    public void addTo(Map<String, String> form) {
        form.put("client_secret", secret);
    }
}
