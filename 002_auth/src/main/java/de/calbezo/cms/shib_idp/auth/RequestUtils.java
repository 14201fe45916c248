/*
 * Builds and sends the SOAP calls to the web service: a username/password login and a one-time
 * password check. Each request is assembled as a DOM envelope, serialized through one shared
 * Transformer under a lock, and POSTed to the configured URI with a SOAPAction header naming the
 * operation. The response must be HTTP 200. Its first success and result elements become a
 * RequestResult, and the response is always closed afterwards.
 */
package de.calbezo.cms.shib_idp.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class RequestUtils {

    private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");

    /**
     * Used only once, by the static initializer below, to create the shared transformer.
     */
    private static final TransformerFactory transformerFactory = TransformerFactory
            .newInstance();

    /**
     * Created once when the class loads and, as it is not thread-safe, used by one call at a time.
     * A configuration failure surfaces as ExceptionInInitializerError, and the class is then
     * unusable.
     */
    private static final Transformer transformer;
    static {
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Nonnull
    private static final Logger log = LoggerFactory.getLogger(RequestUtils.class);

    private RequestUtils() {
        // static only
    }

    /**
     * Builds soapenv:Envelope/Header/Body with a tns:login element holding unqualified principal
     * and password children. The result is returned as serialized bytes for the request body.
     */
    private static byte[] buildUserAuthnRequest(Config config, DocumentBuilder docBuilder,
            String principal, String password) {

        Document doc = docBuilder.newDocument();
        Element envelope = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
        Element header = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Header");
        Element body = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Body");

        Element req = doc.createElementNS("http://huiam.cms.hu-berlin.de/specs/ws/external/shibboleth", "tns:login");

        Element userName = doc.createElement("principal");
        Element passwordEl = doc.createElement("password");

        doc.appendChild(envelope);
        envelope.appendChild(header);
        envelope.appendChild(body);
        body.appendChild(req);
        req.appendChild(userName);
        userName.appendChild(doc.createTextNode(principal));
        req.appendChild(passwordEl);
        passwordEl.appendChild(doc.createTextNode(password));

        DOMSource source = new DOMSource(doc);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
        Result outputTarget = new StreamResult(outputStream);
        try {
            // Every serialization in this class locks the one transformer, so concurrent logins
            // queue here for the duration of a transform.
            synchronized (transformer) {
                transformer.transform(source, outputTarget);
            }
        } catch (TransformerException e) {
            // Rethrown unchecked, so in the validator this ends up in the generic exception branch
            // and becomes AUTHN_EXCEPTION.
            throw new RuntimeException(e);
        }

        return outputStream.toByteArray();
    }

    /**
     * Same envelope as the login request, but the operation element is tns:verifyOneTimePassword
     * and the second child is oneTimePassword.
     */
    private static byte[] buildOTPVerifyRequest(Config config, DocumentBuilder docBuilder,
            String principal, String otPassword) {

        Document doc = docBuilder.newDocument();
        Element envelope = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
        Element header = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Header");
        Element body = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Body");

        Element req = doc.createElementNS("http://huiam.cms.hu-berlin.de/specs/ws/external/shibboleth", "tns:verifyOneTimePassword");

        Element userName = doc.createElement("principal");
        Element passwordEl = doc.createElement("oneTimePassword");

        doc.appendChild(envelope);
        envelope.appendChild(header);
        envelope.appendChild(body);
        body.appendChild(req);
        req.appendChild(userName);
        userName.appendChild(doc.createTextNode(principal));
        req.appendChild(passwordEl);
        passwordEl.appendChild(doc.createTextNode(otPassword));

        DOMSource source = new DOMSource(doc);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
        Result outputTarget = new StreamResult(outputStream);
        try {
            synchronized (transformer) {
                transformer.transform(source, outputTarget);
            }
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }

        return outputStream.toByteArray();
    }


    private static RequestResult makeRequest(DocumentBuilder docBuilder, CloseableHttpClient httpclient,
            URI uri, String soapAction, byte[] requestBody)
            throws IOException, ClientProtocolException, SAXException {

        HttpPost httpPost = new HttpPost(uri);

        httpPost.addHeader("SOAPAction", soapAction);

        // Sent as text/xml with UTF-8 declared in the Content-Type header.
        HttpEntity entity = new ByteArrayEntity(requestBody,
                ContentType.TEXT_XML.withCharset(CHARSET_UTF_8));

        httpPost.setEntity(entity);

        log.debug("http request to execute: {}", httpPost);

        CloseableHttpResponse response = httpclient.execute(httpPost);

        try {
            // Any non-200 status, SOAP faults included, becomes an IOException carrying only the
            // reason phrase. The body is not parsed.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                throw new IOException(response.getStatusLine().getReasonPhrase());
            }

            HttpEntity resEntity = response.getEntity();

            // Parsed with the caller's builder, which must not be used by another thread during
            // this call.
            Document doc = docBuilder.parse(resEntity.getContent());
            doc.getDocumentElement().normalize();

            // Lookup is by exact tag name across the whole document, taking the first match. Both
            // elements are expected to be present. For example, <success>true</success> with
            // <result>jdoe</result> gives RequestResult(true, "jdoe"). Any success text other than
            // "true" (case-insensitive) gives false.
            NodeList nodeList = doc.getElementsByTagName("success");
            String success = nodeList.item(0).getTextContent();

            nodeList = doc.getElementsByTagName("result");
            String result = nodeList.item(0).getTextContent();

            return new RequestResult(success, result);
        } finally {
            // Closing in finally returns the connection to the pool on every path, including a
            // non-200 status.
            response.close();
        }
    }

    static RequestResult executeUserAuthnRequest(CloseableHttpClient httpclient, Config config, DocumentBuilder docBuilder,
            String userName, String password) throws ClientProtocolException,
            IOException, SAXException {

        // Pairs the "login" SOAPAction with the login envelope; the password goes in plain text
        // inside the XML body.
        return makeRequest(docBuilder, httpclient, config.getURI(), "login",
                buildUserAuthnRequest(config, docBuilder, userName, password));
    }

    static RequestResult executeUserVerifyOTPasswordRequest(CloseableHttpClient httpclient, Config config,
            DocumentBuilder docBuilder, String userName, String otPassword)
            throws ClientProtocolException, IOException, SAXException {

        // Pairs the "verifyOneTimePassword" SOAPAction with the one-time password envelope.
        return makeRequest(docBuilder, httpclient, config.getURI(), "verifyOneTimePassword",
                buildOTPVerifyRequest(config, docBuilder, userName, otPassword));
    }
}
