/*
 * Holds a user's display name and email exactly as given to the constructor, with no checks.
 */
package io.pellatro.mapwizeformapbox.api;

public class UserInfo {

    private String displayName;
    private String email;

    public UserInfo(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
