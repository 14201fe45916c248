package net.shibboleth.idp.authn.context;

import net.shibboleth.idp.authn.AuthenticationResult;

import org.opensaml.messaging.context.BaseContext;

/**
 * Stand-in for the IdP API: the state of one authentication.
 */
public class AuthenticationContext extends BaseContext {

    /** The result of the authentication, if it succeeded. */
    private AuthenticationResult authenticationResult;

    /**
     * @return the result of the authentication, or null
     */
    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    /**
     * @param authenticationResult the result of the authentication
     */
    public void setAuthenticationResult(final AuthenticationResult authenticationResult) {
        this.authenticationResult = authenticationResult;
    }
}
