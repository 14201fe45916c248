package net.shibboleth.idp.authn;

/**
 * Stand-in for the IdP API: the authentication event names that the plug-in's actions signal.
 */
public final class AuthnEventIds {

    /** No credentials were given. */
    public static final String NO_CREDENTIALS = "NoCredentials";

    /** The credentials were rejected. */
    public static final String INVALID_CREDENTIALS = "InvalidCredentials";

    /** Authentication failed for another reason. */
    public static final String AUTHN_EXCEPTION = "AuthenticationException";

    private AuthnEventIds() {
    }
}
