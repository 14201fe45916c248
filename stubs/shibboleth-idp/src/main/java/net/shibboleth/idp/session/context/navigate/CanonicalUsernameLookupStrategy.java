package net.shibboleth.idp.session.context.navigate;

import net.shibboleth.idp.authn.context.SubjectContext;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Stand-in for the IdP API: finds the canonical principal name in the {@link SubjectContext} child of
 * the profile request context.
 */
public class CanonicalUsernameLookupStrategy {

    /**
     * @param profileRequestContext the profile request context
     * @return the canonical principal name, or null when there is none
     */
    public String apply(final ProfileRequestContext profileRequestContext) {
        final SubjectContext subjectContext = profileRequestContext.getSubcontext(SubjectContext.class);
        return subjectContext == null ? null : subjectContext.getPrincipalName();
    }
}
