package net.shibboleth.idp.authn;

import javax.annotation.Nonnull;
import javax.security.auth.Subject;

import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.UsernamePasswordContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Stand-in for the IdP API: a validation action on the {@link UsernamePasswordContext} child of the
 * authentication context; without one it ends with NoCredentials.
 *
 * @param <I> inbound message type
 * @param <O> outbound message type
 */
public abstract class AbstractUsernamePasswordValidationAction<I, O> extends AbstractValidationAction<I, O> {

    /** The username and password of the current request. */
    private UsernamePasswordContext usernamePasswordContext;

    /**
     * @return the username and password of the current request
     */
    protected UsernamePasswordContext getUsernamePasswordContext() {
        return usernamePasswordContext;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {
        usernamePasswordContext = authenticationContext.getSubcontext(UsernamePasswordContext.class);
        if (usernamePasswordContext == null) {
            handleError(profileRequestContext, authenticationContext, "No UsernamePasswordContext",
                    AuthnEventIds.NO_CREDENTIALS);
            return false;
        }
        return super.doPreExecute(profileRequestContext, authenticationContext);
    }

    /** {@inheritDoc} */
    @Override
    protected Subject populateSubject(final Subject subject) {
        subject.getPrincipals().add(new UsernamePrincipal(usernamePasswordContext.getUsername()));
        return subject;
    }
}
