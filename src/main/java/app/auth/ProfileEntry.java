/*
 * Plain holder filled by Gson inside AuthResponse.
 */
package app.auth;

/** A profile of a user's account, as the account data lists it. */
public class ProfileEntry {
    public String id;
    public boolean active;
}
