package net.shibboleth.idp.authn.principal;

import java.security.Principal;

/**
 * Stand-in for the IdP API: a principal named by a username.
 */
public class UsernamePrincipal implements Principal {

    /** The username. */
    private final String username;

    /**
     * @param username the username
     */
    public UsernamePrincipal(final String username) {
        this.username = username;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return username;
    }
}
