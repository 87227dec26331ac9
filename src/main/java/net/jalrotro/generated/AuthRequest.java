package net.jalrotro.generated;

/**
 * Credentials sent to the auth server as JSON.
 */
public class AuthRequest {
    /**
     * Public fields without accessors; nothing here checks them for null.
     */
    public String email;
    public String password;
}
