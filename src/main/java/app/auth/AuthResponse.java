/*
 * Account data decoded by Gson from the server's JSON, filling account and profiles by field name.
 */
package app.auth;

import com.google.gson.Gson;

import java.util.ArrayList;

/** The server's account data: the account and its profiles. */
public class AuthResponse {

    /** The user's account. */
    public static class Account {
        public String name;
        public String email;
    }

    private Account account;
    /**
     * Stays an empty list when the JSON has no profiles member, since Gson leaves initialized
     * fields untouched then.
     */
    private ArrayList<ProfileEntry> profiles = new ArrayList<>();

    public static AuthResponse parse(String json) {
        return new Gson().fromJson(json, AuthResponse.class);
    }

    public Account getAccount() {
        return account;
    }

    public ArrayList<ProfileEntry> getProfiles() {
        return profiles;
    }
}
