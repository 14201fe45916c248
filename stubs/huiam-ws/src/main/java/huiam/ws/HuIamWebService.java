package huiam.ws;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the HU-IAM web service, which cannot be had here. It answers the SOAP actions login,
 * verifyOneTimePassword and resolveAttributesForPrincipal from a plain data file of users, over http,
 * or over https with a key store that holds its key and the client certificates it trusts.
 */
public final class HuIamWebService {

    /** Path of the services under the server's root. */
    public static final String PATH = "/HU-IAM-WS-Core/services/";

    /** Attributes written once each; empty when the user has none. */
    private static final String[] SINGLE = {"uid", "displayName", "sn", "cn", "givenName", "dateOfBirth",
        "organizationalNameLong", "organizationalNameShort"};

    /** Attributes written once per value, with the children that a value's "|"-separated parts go to. */
    private static final String[][] MULTI = {{"mail"}, {"accountRole"}, {"affiliation", "OKZ", "name"},
        {"personalUniqueCode", "ns", "key", "value"}};

    /** Users by login name, each a map of attribute names to values. */
    private final Map<String, Map<String, List<String>>> users;

    private HuIamWebService(final Map<String, Map<String, List<String>>> users) {
        this.users = users;
    }

    /**
     * Starts the service: {@code users-file [port [key-store-file key-store-password]]}.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 1 && args.length != 2 && args.length != 4) {
            System.err.println("usage: HuIamWebService users-file [port [key-store-file key-store-password]]");
            System.exit(2);
        }
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        start(Paths.get(args[0]), port, args.length > 2 ? args[2] : null, args.length > 2 ? args[3] : null);
        System.out.println("HU-IAM web service stand-in on " + (args.length > 2 ? "https" : "http") + "://localhost:"
                + port + PATH);
    }

    /**
     * Starts the service on localhost; with a key store it serves https and requires a client
     * certificate that the key store trusts.
     *
     * @return the running server
     */
    public static HttpServer start(final Path usersFile, final int port, final String keyStoreFile,
            final String keyStorePassword) throws IOException, GeneralSecurityException {
        final HuIamWebService service = new HuIamWebService(readUsers(usersFile));
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        final HttpServer server;
        if (keyStoreFile == null) {
            server = HttpServer.create(address, 0);
        } else {
            final HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile, keyStorePassword)) {
                @Override
                public void configure(final HttpsParameters params) {
                    final SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                    sslParameters.setNeedClientAuth(true);
                    params.setSSLParameters(sslParameters);
                }
            });
            server = httpsServer;
        }
        server.createContext(PATH, service::handle);
        server.start();
        return server;
    }

    private static SSLContext sslContext(final String keyStoreFile, final String password)
            throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        final TrustManagerFactory trustManagers =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * Reads users: a line "[login name]" starts one, each "name=value" line below it adds a value.
     */
    private static Map<String, Map<String, List<String>>> readUsers(final Path file) throws IOException {
        final Map<String, Map<String, List<String>>> users = new HashMap<>();
        Map<String, List<String>> user = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                user = new HashMap<>();
                users.put(line.substring(1, line.length() - 1), user);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                final int eq = line.indexOf('=');
                user.computeIfAbsent(line.substring(0, eq), k -> new ArrayList<>()).add(line.substring(eq + 1));
            }
        }
        return users;
    }

    private static List<String> values(final Map<String, List<String>> user, final String name) {
        return user.getOrDefault(name, Collections.emptyList());
    }

    private static String value(final Map<String, List<String>> user, final String name) {
        return values(user, name).isEmpty() ? "" : values(user, name).get(0);
    }

    private Map<String, List<String>> userByPrincipal(final String principal) {
        for (Map<String, List<String>> user : users.values()) {
            if (value(user, "principal").equals(principal)) {
                return user;
            }
        }
        return null;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document request = builder.parse(exchange.getRequestBody());
            final Document reply = builder.newDocument();
            final Element envelope = reply.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Envelope");
            final Element body = reply.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soapenv:Body");
            final Element response = reply.createElement(action + "Response");
            reply.appendChild(envelope).appendChild(body).appendChild(response);

            if ("login".equals(action)) {
                final Map<String, List<String>> user = users.get(text(request, "principal"));
                final boolean success = user != null && value(user, "password").equals(text(request, "password"));
                add(response, "success", String.valueOf(success));
                add(response, "result", success ? value(user, "principal") : "unknown user or wrong password");
            } else if ("verifyOneTimePassword".equals(action)) {
                final String principal = text(request, "principal");
                final Map<String, List<String>> user = userByPrincipal(principal);
                final boolean success = user != null
                        && value(user, "oneTimePassword").equals(text(request, "oneTimePassword"));
                add(response, "success", String.valueOf(success));
                add(response, "result", success ? principal : "wrong one-time password");
            } else if ("resolveAttributesForPrincipal".equals(action)) {
                final String principal = text(request, "canonicalPrincipal");
                final Map<String, List<String>> user = userByPrincipal(principal);
                if (user == null) {
                    throw new IllegalArgumentException("unknown principal " + principal);
                }
                for (String name : SINGLE) {
                    add(response, name, value(user, name));
                }
                add(response, "targetedId", targetedId(principal, text(request, "targetEntityId")));
                for (String[] multi : MULTI) {
                    for (String value : values(user, multi[0])) {
                        final String[] parts = value.split("\\|");
                        final Element element = add(response, multi[0], multi.length == 1 ? value : "");
                        for (int i = 1; i < multi.length; i++) {
                            add(element, multi[i], parts[i - 1]);
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
        } catch (Exception e) {
            System.err.println("HU-IAM web service stand-in: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static String text(final Document request, final String name) {
        return request.getElementsByTagName(name).item(0).getTextContent();
    }

    private static Element add(final Element parent, final String name, final String text) {
        final Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(text);
        return (Element) parent.appendChild(element);
    }

    /** An opaque ID of the principal that is the same for one service provider and differs between them. */
    private static String targetedId(final String principal, final String entityId) throws GeneralSecurityException {
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        return Base64.getEncoder().encodeToString(
                sha256.digest((principal + "!" + entityId).getBytes(StandardCharsets.UTF_8)));
    }
}
