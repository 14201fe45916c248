package net.shibboleth.idp.authn;

import javax.annotation.Nonnull;

import net.shibboleth.idp.authn.context.AuthenticationContext;

import org.opensaml.profile.action.AbstractProfileAction;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Stand-in for the IdP API: an action that runs on the {@link AuthenticationContext} child of the
 * profile request context, and ends with InvalidProfileContext when there is none.
 *
 * @param <I> inbound message type
 * @param <O> outbound message type
 */
public abstract class AbstractAuthenticationAction<I, O> extends AbstractProfileAction<I, O> {

    /** The authentication context of the current request. */
    private AuthenticationContext authenticationContext;

    /** {@inheritDoc} */
    @Override
    protected final boolean doPreExecute(@Nonnull final ProfileRequestContext<I, O> profileRequestContext) {
        authenticationContext = profileRequestContext.getSubcontext(AuthenticationContext.class);
        if (authenticationContext == null) {
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return false;
        }
        return doPreExecute(profileRequestContext, authenticationContext);
    }

    /** {@inheritDoc} */
    @Override
    protected final void doExecute(@Nonnull final ProfileRequestContext<I, O> profileRequestContext) {
        doExecute(profileRequestContext, authenticationContext);
    }

    /**
     * Checks before the action runs.
     *
     * @param profileRequestContext the profile request context
     * @param authenticationContext the authentication context
     * @return whether the action runs
     */
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {
        return true;
    }

    /**
     * Runs the action.
     *
     * @param profileRequestContext the profile request context
     * @param authenticationContext the authentication context
     */
    protected abstract void doExecute(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext);
}
