/*
 * Shibboleth password validation action that checks a username and password with the remote web
 * service. Each attempt builds a fresh Config, XML parser and HTTP client. It sends the lowercased
 * username with the password and closes the client afterwards. A negative answer becomes a
 * LoginException, which doExecute maps to INVALID_CREDENTIALS. Any other failure, such as
 * configuration, TLS, network or parsing, maps to AUTHN_EXCEPTION. On success, the username in the
 * context is replaced by the principal the service returned before the authentication result is
 * built.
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
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.shibboleth.idp.authn.AbstractUsernamePasswordValidationAction;
import net.shibboleth.idp.authn.AuthnEventIds;
import net.shibboleth.idp.authn.context.AuthenticationContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * An action that validates a username and password.
 * 
 * @pre <tt>UsernamePasswordContext.getUsername()</tt> and <tt>UsernamePasswordContext.getPassword()</tt> are non null.
 * @event {@link AuthnEventIds#INVALID_CREDENTIALS}
 * @event {@link AuthnEventIds#AUTHN_EXCEPTION}
 */
public class ValidateUsernamePasswordAgainstHUIAM extends AbstractUsernamePasswordValidationAction {
    
    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(ValidateUsernamePasswordAgainstHUIAM.class);

    /** {@inheritDoc} */
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull final AuthenticationContext authenticationContext) {

        try {
            // The order matters: authenticate() rewrites the context username first, so
            // buildAuthenticationResult sees the service's principal rather than the typed name.
            authenticate();
            buildAuthenticationResult(profileRequestContext, authenticationContext);
        } catch (final LoginException e) {
            log.info("{} Login by {} failed", getLogPrefix(), getUsernamePasswordContext().getUsername());
            handleError(profileRequestContext, authenticationContext, e, AuthnEventIds.INVALID_CREDENTIALS);
        } catch (final Exception e) {
            // The exception message is concatenated into the format string, and the username fills
            // the second placeholder.
            log.warn("{} Login by {} produced exception: " + e.getMessage(), getLogPrefix(),
                    getUsernamePasswordContext().getUsername());
            handleError(profileRequestContext, authenticationContext, e, AuthnEventIds.AUTHN_EXCEPTION);
        }
    }

    /** Authenticates the user against the HU-IAM web service. */
    private void authenticate()
            throws LoginException, URISyntaxException, IOException, SAXException, ParserConfigurationException,
            KeyManagementException, UnrecoverableKeyException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // The configuration is read again on every attempt, so edits to the properties file apply
        // to the next login. A bad key store path or URL surfaces here as AUTHN_EXCEPTION.
        final Config config = new Config();

        // For example, "JDoe" is sent as "jdoe".
        final String username = getUsernamePasswordContext().getUsername().toLowerCase();
        log.debug("{} Attempting to authenticate user {}", getLogPrefix(), username);

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // responses must not resolve DTDs or external entities
        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        docBuilderFactory.setExpandEntityReferences(false);
        // The same builder creates the outgoing DOM documents and parses the reply. It is not
        // namespace-aware by default, so the reply lookups match on plain tag names.
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // The pool lives for this one attempt only; the finally block closes it even when the
        // service rejects the credentials.
        CloseableHttpClient httpclient = HttpClientUtils.buildHttpClient(config);
        try {
            RequestResult result = RequestUtils.executeUserAuthnRequest(httpclient, config, docBuilder, username,
                    getUsernamePasswordContext().getPassword());

            // result.getResult() here holds the failure cause reported by the service, which is
            // logged but not passed on.
            if (!result.isSuccess()) {
                log.debug("User authentication for " + username + " failed with {} (invalid credentials).",
                        result.getResult());

                throw new LoginException(AuthnEventIds.INVALID_CREDENTIALS);
            }

            log.debug("HU-IAM: Successfully authenticated user {} with principal {}", username, result.getResult());

            // Replace the username with the principal returned by HU-IAM.
            getUsernamePasswordContext().setUsername(result.getResult());
        } finally {
            httpclient.close();
        }
    }
}
