package de.calbezo.cms.shib_idp.attribute;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Resolves the attributes of a principal for a service provider from the HU-IAM web service. The
 * IdP's attribute resolver calls it.
 */
public class ResolveAttributesAgainstHUIAM {

	/** Class logger. */
	@Nonnull
	private final Logger log = LoggerFactory
			.getLogger(ResolveAttributesAgainstHUIAM.class);

	/**
	 * @param principal
	 *            the canonical principal
	 * @param targetEntityId
	 *            the entity ID of the service provider
	 * @return the attributes that the web service gives
	 */
	public RequestResult resolve(final String principal,
			final String targetEntityId) throws IOException,
			URISyntaxException, SAXException, ParserConfigurationException,
			GeneralSecurityException {

		final Config config = new Config();
		log.debug("Resolving attributes of {} for {}", principal,
				targetEntityId);

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// responses must not resolve DTDs or external entities
		docBuilderFactory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		CloseableHttpClient httpclient = HttpClientUtils
				.buildHttpClient(config);
		try {
			return RequestUtils.executeUserAttributeRequest(httpclient,
					config, docBuilder, principal, targetEntityId);
		} finally {
			httpclient.close();
		}
	}
}
