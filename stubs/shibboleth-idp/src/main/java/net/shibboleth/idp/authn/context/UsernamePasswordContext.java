package net.shibboleth.idp.authn.context;

import org.opensaml.messaging.context.BaseContext;

/**
 * Stand-in for the IdP API: the username and password that a login form gave.
 */
public class UsernamePasswordContext extends BaseContext {

    /** The username. */
    private String username;

    /** The password. */
    private String password;

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password
     */
    public void setPassword(final String password) {
        this.password = password;
    }
}
