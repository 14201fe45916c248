/*
 * Shibboleth flow action that reads a one-time password from the submitted login form and stores
 * it for a later verification step. Without a servlet request it signals NO_CREDENTIALS. A blank
 * field signals INVALID_CREDENTIALS. Otherwise it stores the trimmed value in a
 * OneTimePasswordContext under the authentication context and builds no event, so the flow
 * continues with its default outcome.
 */
package de.calbezo.cms.shib_idp.auth;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import net.shibboleth.idp.authn.AbstractExtractionAction;
import net.shibboleth.idp.authn.AuthnEventIds;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.utilities.java.support.primitive.StringSupport;

import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action that retrieves a j_otpassword from the HTTP request and populates a {@link OneTimePasswordContext}.
 * <p>
 * If no request is available, <em>NoCredentials</em> is signalled. If the one time password is empty,
 * <em>InvalidCredentials</em> is signalled.
 * 
 * @pre <tt>HttpServletRequest</tt> not empty.
 */
@SuppressWarnings("rawtypes")
public class ExtractOneTimePasswordFromForm extends AbstractExtractionAction<SAMLObject, SAMLObject> {
    
    /** Logger. */
    @Nonnull private final Logger logger = LoggerFactory.getLogger(VerifyOneTimePasswordAgainstHUIAM.class);

    /** Field name for the one time password. */
    @Nonnull private final String oneTimePasswordFieldName = "j_otpassword";
    
    /** {@inheritDoc} */
    protected void doExecute(@Nonnull final ProfileRequestContext<SAMLObject, SAMLObject> profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {

        final HttpServletRequest request = getHttpServletRequest();
        // Checked before any subcontext is created, so a request-less call leaves the
        // authentication context untouched.
        if (null == request) {
            logger.debug("{} Empty HttpServletRequest", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, AuthnEventIds.NO_CREDENTIALS);
            return;
        }
        
        try {
            // The true flag creates the subcontext if it is absent. This happens before the blank
            // check, so even a rejected submission leaves an empty OneTimePasswordContext behind.
            OneTimePasswordContext otPasswordCtx =
                    authenticationContext.getSubcontext(OneTimePasswordContext.class, true);
            
            // trimOrNull turns a missing or whitespace-only parameter into null. For example, "
            // 4711 " is stored as "4711", while "   " is rejected.
            final String value = StringSupport.trimOrNull(request.getParameter(oneTimePasswordFieldName));
            if (value == null || value.isEmpty()) {
                logger.debug("{} Empty one time password", getLogPrefix());
                ActionSupport.buildEvent(profileRequestContext, AuthnEventIds.INVALID_CREDENTIALS);
                return;
            }

            logger.debug("{} one time password extracted", getLogPrefix());

            otPasswordCtx.setOneTimePassword(value);
            logger.debug("Put one time password into the OneTimePasswordCtx");

        } catch (final Exception e) {
            // An exception here is only logged; no event is built in this branch.
            logger.warn("{} Login by {} produced exception", getLogPrefix(), e);
        }
    }
}
