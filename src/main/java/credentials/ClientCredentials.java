package credentials;

import java.util.Map;

/** How the app proves itself to a token endpoint. */
public interface ClientCredentials {
    /** Adds the client's proof to the token request's form parameters. */
    void addTo(Map<String, String> form);
}
