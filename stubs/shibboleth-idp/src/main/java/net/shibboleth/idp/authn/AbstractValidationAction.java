package net.shibboleth.idp.authn;

import javax.annotation.Nonnull;
import javax.security.auth.Subject;

import net.shibboleth.idp.authn.context.AuthenticationContext;

import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Stand-in for the IdP API: an action that checks credentials and, on success, stores an
 * {@link AuthenticationResult} on the authentication context.
 *
 * @param <I> inbound message type
 * @param <O> outbound message type
 */
public abstract class AbstractValidationAction<I, O> extends AbstractAuthenticationAction<I, O> {

    /**
     * Stores the result whose subject {@link #populateSubject(Subject)} fills.
     *
     * @param profileRequestContext the profile request context
     * @param authenticationContext the authentication context
     */
    protected void buildAuthenticationResult(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {
        authenticationContext.setAuthenticationResult(new AuthenticationResult(populateSubject(new Subject())));
    }

    /**
     * Adds the authenticated principals to the subject.
     *
     * @param subject an empty subject
     * @return the subject
     */
    protected abstract Subject populateSubject(Subject subject);

    /**
     * Ends the action with an event.
     *
     * @param profileRequestContext the profile request context
     * @param authenticationContext the authentication context
     * @param e the failure
     * @param eventId the event
     */
    protected void handleError(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext, @Nonnull final Exception e,
            @Nonnull final String eventId) {
        ActionSupport.buildEvent(profileRequestContext, eventId);
    }

    /**
     * Ends the action with an event.
     *
     * @param profileRequestContext the profile request context
     * @param authenticationContext the authentication context
     * @param message what failed
     * @param eventId the event
     */
    protected void handleError(@Nonnull final ProfileRequestContext<I, O> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext, @Nonnull final String message,
            @Nonnull final String eventId) {
        ActionSupport.buildEvent(profileRequestContext, eventId);
    }
}
