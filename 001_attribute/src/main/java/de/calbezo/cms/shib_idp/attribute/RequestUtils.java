/*
 * Sends a SOAP resolveAttributesForPrincipal call to the configured web service and turns the XML
 * reply into a RequestResult. executeUserAttributeRequest is the entry point: it builds the
 * envelope with buildUserAttributeRequest, posts it through makeRequest with a SOAPAction header,
 * and makeRequest parses a 200 response with the caller's DocumentBuilder and hands the document
 * to getResultFromDoc. The only shared state is the static Transformer, which serializes envelopes
 * under a lock.
 */
package de.calbezo.cms.shib_idp.attribute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class RequestUtils {

	private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
	private static final TransformerFactory transformerFactory = TransformerFactory
			.newInstance();
	/**
	 * A single Transformer is created at class load and reused by every call, one call at a time.
	 * If it cannot be created, the class fails to initialize.
	 */
	private static final Transformer transformer;

	@Nonnull
	private static final Logger log = LoggerFactory
			.getLogger(RequestUtils.class);

	static {
		try {
			// A configuration failure surfaces as ExceptionInInitializerError, and every later use
			// of the class then fails with NoClassDefFoundError.
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// Builds the SOAP envelope for resolveAttributesForPrincipal
	private static byte[] buildUserAttributeRequest(final Config config,
			final DocumentBuilder docBuilder, final String principal,
			final String targetEntity) {
		// config is not read while building the envelope; only principal and targetEntity vary
		// between calls.
		Document doc = docBuilder.newDocument();
		Element envelope = doc.createElementNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
		Element header = doc.createElementNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Header");
		Element body = doc.createElementNS(
				"http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Body");
		Element req = doc
				.createElementNS(
						"http://iam.university.example/specs/ws/external/shibboleth",
						"tns:resolveAttributesForPrincipal");
		// These two children are created without a namespace, so they appear unqualified inside
		// the prefixed request element.
		Element userName = doc.createElement("canonicalPrincipal");
		Element entityId = doc.createElement("targetEntityId");

		doc.appendChild(envelope);
		envelope.appendChild(header);
		envelope.appendChild(body);
		body.appendChild(req);
		req.appendChild(userName);
		req.appendChild(entityId);
		// Text nodes are written as escaped character data, so markup characters in the principal
		// end up as text content.
		userName.appendChild(doc.createTextNode(principal));
		entityId.appendChild(doc.createTextNode(targetEntity));

		final DOMSource source = new DOMSource(doc);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
		Result outputTarget = new StreamResult(outputStream);
		try {
			// The default transformer writes UTF-8, which matches the content type set in
			// makeRequest. The Transformer is not thread-safe, so calls take turns on it.
			synchronized (transformer) {
				transformer.transform(source, outputTarget);
			}
		} catch (TransformerException e) {
			// The checked TransformerException is wrapped unchecked, so it passes through
			// executeUserAttributeRequest without appearing in its throws clause.
			throw new RuntimeException(e);
		}
		return outputStream.toByteArray();
	}

	static RequestResult executeUserAttributeRequest(
			final CloseableHttpClient httpclient, final Config config,
			final DocumentBuilder docBuilder, final String userName,
			final String targetEntity) throws ClientProtocolException,
			IOException, SAXException {
		// The body is built before makeRequest runs, so a serialization failure happens before any
		// HTTP connection is used.
		return makeRequest(docBuilder, httpclient,
				config.getURI(), "resolveAttributesForPrincipal",
				buildUserAttributeRequest(config, docBuilder, userName,
						targetEntity));
	}

	/**
	 * Each single-valued field takes the first element whose tag name matches anywhere in the
	 * document; if an element is missing, item(0) returns null and the method throws
	 * NullPointerException.
	 */
	private static RequestResult getResultFromDoc(Document doc) {
		final RequestResult res = new RequestResult();
		NodeList nodeList = doc.getElementsByTagName("uid");
		res.setUid(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("displayName");
		res.setDisplayName(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("sn");
		res.setSn(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("cn");
		res.setCn(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("givenName");
		res.setGivenName(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("targetedId");
		res.setTargetedId(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("dateOfBirth");
		// setDateOfBirth maps empty text to UNKNOWN; the other setters store the text as is, empty
		// strings included.
		res.setDateOfBirth(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("organizationalNameLong");
		res.setOrganizationalNameLong(nodeList.item(0).getTextContent());
		nodeList = doc.getElementsByTagName("organizationalNameShort");
		res.setOrganizationalNameShort(nodeList.item(0).getTextContent());

		// Multi-valued fields collect every match in document order; with no matches the list is
		// empty rather than null.
		nodeList = doc.getElementsByTagName("mail");
		List<String> mail = new ArrayList<String>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			mail.add(nodeList.item(i).getTextContent());
		}
		res.setMail(mail);

		nodeList = doc.getElementsByTagName("accountRole");
		List<String> accountRole = new ArrayList<String>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			accountRole.add(nodeList.item(i).getTextContent());
		}
		res.setAccountRole(accountRole);

		// For each affiliation, OKZ and name are taken from the first matching descendant; if
		// either is absent, item(0) is null and a NullPointerException follows.
		nodeList = doc.getElementsByTagName("affiliation");
		List<RequestResult.Affiliation> affiliation = new ArrayList<RequestResult.Affiliation>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				RequestResult.Affiliation aff = new RequestResult.Affiliation(e
						.getElementsByTagName("OKZ").item(0).getTextContent(),
						e.getElementsByTagName("name").item(0)
								.getTextContent());
				affiliation.add(aff);
			}
		}
		res.setAffiliation(affiliation);

		// Same pattern as affiliations:
		// <personalUniqueCode><ns>a</ns><key>b</key><value>c</value></personalUniqueCode> yields
		// PersonalUniqueCode("a", "b", "c").
		nodeList = doc.getElementsByTagName("personalUniqueCode");
		List<RequestResult.PersonalUniqueCode> personalUniqueCode = new ArrayList<RequestResult.PersonalUniqueCode>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				RequestResult.PersonalUniqueCode puc = new RequestResult.PersonalUniqueCode(
						e.getElementsByTagName("ns").item(0).getTextContent(),
						e.getElementsByTagName("key").item(0).getTextContent(),
						e.getElementsByTagName("value").item(0)
								.getTextContent());
				personalUniqueCode.add(puc);
			}
		}
		res.setPersonalUniqueCode(personalUniqueCode);

		return res;
	}

	private static RequestResult makeRequest(final DocumentBuilder docBuilder,
			final CloseableHttpClient httpclient, final URI uri,
			final String soapAction, final byte[] requestBody)
			throws IOException, ClientProtocolException, SAXException {

		final HttpPost httpPost = new HttpPost(uri);
		log.debug("set httpPost with uri: {}", uri);
		httpPost.addHeader("SOAPAction", soapAction);
		log.debug("set httpPost with Header SOAPAction: {}", soapAction);
		log.debug("set httpPost with Entity body: {}", requestBody);
		final HttpEntity entity = new ByteArrayEntity(requestBody,
				ContentType.TEXT_XML.withCharset(CHARSET_UTF_8));
		httpPost.setEntity(entity);

		log.debug(
				"http request to execute: {} with Header: {} with Entity: {}",
				httpPost, httpPost.getAllHeaders(), httpPost.getEntity());
		// The response is closed in the finally block, which also runs when the status check or
		// parsing throws, so the pooled connection is released on every path.
		final CloseableHttpResponse response = httpclient.execute(httpPost);

		try {
			// Any status other than 200 becomes an IOException carrying only the reason phrase;
			// the response body, such as a SOAP fault, is not read.
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				log.error("response code != 200: {} - {}",
						response.getStatusLine().getStatusCode(), response
								.getStatusLine().getReasonPhrase());
				throw new IOException(response.getStatusLine()
						.getReasonPhrase());
			}

			final HttpEntity resEntity = response.getEntity();

			// DocumentBuilder is not thread-safe, and it is used both here and in
			// buildUserAttributeRequest, so callers must not share one across concurrent calls.
			Document doc = docBuilder.parse(resEntity.getContent());
			doc.getDocumentElement().normalize();

			return getResultFromDoc(doc);
		} finally {
			response.close();
		}
	}

	private RequestUtils() {
	}
}
