package net.shibboleth.idp.authn;

/**
 * Stand-in for the IdP API: an action that takes credentials from the request.
 *
 * @param <I> inbound message type
 * @param <O> outbound message type
 */
public abstract class AbstractExtractionAction<I, O> extends AbstractAuthenticationAction<I, O> {
}
