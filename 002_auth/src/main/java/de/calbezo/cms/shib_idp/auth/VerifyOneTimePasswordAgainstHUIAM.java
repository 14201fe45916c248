/*
 * Checks a user's one-time password as a Shibboleth IdP validation step. doPreExecute resolves the
 * canonical username that an earlier flow left in the profile request context, and stops with
 * NO_CREDENTIALS if there is none. doExecute then reads the password from OneTimePasswordContext
 * and sends it with the username through RequestUtils over an HTTP client built from a new Config.
 * Success builds the authentication result, whose subject gets a UsernamePrincipal from
 * populateSubject. A LoginException maps to INVALID_CREDENTIALS and any other exception to
 * AUTHN_EXCEPTION.
 */
package de.calbezo.cms.shib_idp.auth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.annotation.Nonnull;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.shibboleth.idp.authn.AbstractValidationAction;
import net.shibboleth.idp.authn.AuthnEventIds;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;
import net.shibboleth.idp.session.context.navigate.CanonicalUsernameLookupStrategy;
import net.shibboleth.utilities.java.support.primitive.StringSupport;

import org.apache.http.impl.client.CloseableHttpClient;
import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class VerifyOneTimePasswordAgainstHUIAM extends AbstractValidationAction {

	/** Class logger. */
	@Nonnull
	private final Logger log = LoggerFactory.getLogger(VerifyOneTimePasswordAgainstHUIAM.class);

	/**
	 * Set in doPreExecute and read later by verifyOTPassword and populateSubject, so doPreExecute
	 * must run first on the same instance.
	 */
	private String username;
	
    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {

        // If the base checks fail, this returns before any username lookup and raises no event of
        // its own.
        if (!super.doPreExecute(profileRequestContext, authenticationContext)) {
            return false;
        }

        // get user name from Profile Request Context
        username = new CanonicalUsernameLookupStrategy().apply(profileRequestContext);
        if (username == null){ 
            log.warn("{} No previous SubjectContext or Principal is set", getLogPrefix());
            // NO_CREDENTIALS is passed both as the exception message and as the event ID.
            handleError(profileRequestContext, authenticationContext, AuthnEventIds.NO_CREDENTIALS, AuthnEventIds.NO_CREDENTIALS);
            return false;
        } 

        log.debug("{} PrincipalName from SubjectContext is {}", getLogPrefix(), username);
      
        return true;
    }

    /** {@inheritDoc} */
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {

        log.debug("{} Entering ValidateUsernameOTPasswordAgainstHUIAM", getLogPrefix());
        log.debug("{} ValidateUsernameOTPasswordAgainstHUIAM is called for user {}", getLogPrefix(), username);

        // verifyOTPassword throws LoginException for an empty or rejected password; network, XML,
        // keystore and certificate failures fall to the generic catch.
        try {
        	verifyOTPassword(authenticationContext);
            // Reached only when verification threw nothing; the base class builds the result from
            // the subject filled by populateSubject.
            buildAuthenticationResult(profileRequestContext, authenticationContext);
        } catch (final LoginException e) {
        	log.info("{} Login by {} failed", getLogPrefix(), username);
            handleError(profileRequestContext, authenticationContext, e, AuthnEventIds.INVALID_CREDENTIALS);
        } catch (final Exception e) {
        	log.warn("{} Login by {} produced exception: " + e.getMessage(), getLogPrefix(), username);
            handleError(profileRequestContext, authenticationContext, e, AuthnEventIds.AUTHN_EXCEPTION);
        }
    }

	private void verifyOTPassword(@Nonnull final AuthenticationContext authenticationContext)
			throws LoginException, URISyntaxException, IOException, SAXException, ParserConfigurationException,
			KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {

		Config config = new Config();
		
		// Passing true creates the subcontext if it is missing, so a missing password shows up as
		// null here and takes the empty-credentials branch.
		OneTimePasswordContext otPasswordCtx = authenticationContext.getSubcontext(OneTimePasswordContext.class, true);
		String otPassword = otPasswordCtx.getOneTimePassword();

		// Both null and "" are rejected before any HTTP client is built or request sent.
		if (otPassword != null && !otPassword.isEmpty()) {
			log.debug("{} Attempting to verify OTPassword for user {} ...", getLogPrefix(), username);
		} else {
			log.warn("User one time password verification for " + username + " failed with empty credentials).");
			throw new LoginException(AuthnEventIds.INVALID_CREDENTIALS);
		}

		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// A new client is built for each verification and closed in the finally block below.
		CloseableHttpClient httpclient = HttpClientUtils.buildHttpClient(config);
		try {
			RequestResult result = RequestUtils.executeUserVerifyOTPasswordRequest(httpclient, config, docBuilder, username, otPassword);

			// The body of getResult() is logged in both outcomes, so a rejection and a success
			// differ only by isSuccess().
			if (!result.isSuccess()) {
				log.debug("User one time password verification for " + username + " failed with {} (invalid credentials).", result.getResult());
				throw new LoginException(AuthnEventIds.INVALID_CREDENTIALS);
			} else {
				log.debug("HU-IAM: Successfully verified otPassword for user {} with principal {}", username, result.getResult());
			}
		} finally {

			// Runs on success, on a rejected password and on request exceptions alike, so no
			// client outlives the call.
			httpclient.close();
		}
	}
	
	protected Subject populateSubject(Subject subject) { 
		log.debug("{} TokenValidator populateSubject is called", getLogPrefix());
        // A null, empty or whitespace-only username adds no principal and returns null instead of
        // the subject.
        if (StringSupport.trimOrNull(username) != null) {
            log.debug("{} Populate subject {}", getLogPrefix(), username);
            subject.getPrincipals().add(new UsernamePrincipal(username));
            return subject;
        }

        return null;
	}
	
}
