// Stand-in for the embedded push SDK (not served by any registry): only the members this app calls.
package co.brimevio.plus;

import androidx.annotation.NonNull;

/**
 * The user identifiers the push SDK knows: the custom id set with {@link Brimevio#setCustomId},
 * an email and a phone number. Each is an empty string when unknown.
 */
public class UserCredentials {

    private final String email;
    private final String phoneNumber;

    /** Email and phone number unknown. */
    public UserCredentials() {
        this(null, null);
    }

    public UserCredentials(String email, String phoneNumber) {
        this.email = email == null ? "" : email;
        this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
    }

    /** The id last set with {@link Brimevio#setCustomId}, read on each call. */
    @NonNull
    public String getCustomId() {
        String customId = Brimevio.getCustomId();
        return customId == null ? "" : customId;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
