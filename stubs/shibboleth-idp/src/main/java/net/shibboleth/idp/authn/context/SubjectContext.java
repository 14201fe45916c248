package net.shibboleth.idp.authn.context;

import org.opensaml.messaging.context.BaseContext;

/**
 * Stand-in for the IdP API: the canonical principal name that an earlier step established.
 */
public class SubjectContext extends BaseContext {

    /** The canonical principal name. */
    private String principalName;

    /**
     * @return the canonical principal name, or null
     */
    public String getPrincipalName() {
        return principalName;
    }

    /**
     * @param principalName the canonical principal name
     */
    public void setPrincipalName(final String principalName) {
        this.principalName = principalName;
    }
}
