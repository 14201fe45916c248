package net.shibboleth.idp.authn;

import javax.security.auth.Subject;

/**
 * Stand-in for the IdP API: the outcome of a successful authentication.
 */
public class AuthenticationResult {

    /** The authenticated subject. */
    private final Subject subject;

    /**
     * @param subject the authenticated subject
     */
    public AuthenticationResult(final Subject subject) {
        this.subject = subject;
    }

    /**
     * @return the authenticated subject
     */
    public Subject getSubject() {
        return subject;
    }
}
