package net.jalrotro.generated;

import java.util.UUID;

/**
 * The auth server's answer to a terminal sign-in: the session to send upstream and the user.
 */
public class SessionInfoV3 {
    /**
     * Fields absent from the server's JSON stay null.
     */
    public UUID sessionId;
    public User user;
}
