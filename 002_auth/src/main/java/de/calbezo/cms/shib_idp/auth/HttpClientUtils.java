/*
 * Builds the pooled Apache HTTP client that RequestUtils uses to call the web service. Plain http
 * is always registered. https is added when the configured URI starts with "https:", using a TLS
 * socket factory built from the configured key store. That key store supplies the client keys and
 * also becomes the only trust source. The caller owns the returned client and must close it, as
 * the validator does in its finally block.
 */
package de.calbezo.cms.shib_idp.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helper for instantiating an Apache HTTP Client.
 *
 */
final class HttpClientUtils {

    /**
     * 1800 seconds is 30 minutes, or 1,800,000 ms once converted. It is used only as the connect
     * timeout.
     */
    private static final int TIMEOUT_SECONDS = 1800;

    @Nonnull
    private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

    static {
        // Registers the BouncyCastle JCE provider once per class load. Security.addProvider does
        // not add a second instance when one with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    private HttpClientUtils() {
        // static only
    }

    static CloseableHttpClient buildHttpClient(Config config) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException, KeyManagementException,
            UnrecoverableKeyException {

		// The "http" scheme is registered even for https configurations, so a plain URL would
		// still get a socket factory.
		RegistryBuilder<ConnectionSocketFactory> rb = RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory());

        log.debug("Build default PlainConnectionSocket.");

		if (config.getURI().toString().startsWith("https:")) {
			SSLConnectionSocketFactory sslsf;
			// With Config as shown, the key store name is always set when the URL is https, so the
			// custom factory branch is the one taken.
			if (config.getKeyStoreFileName() == null) {
				sslsf = SSLConnectionSocketFactory.getSocketFactory();

				log.debug("Build default SSLConnectionSocket.");
			} else {
				sslsf = buildSSLConnectionSocketFactory(config);

				log.debug("Build SSLConnectionSocket from config.");
			}

			rb.register("https", sslsf);
		}

        Registry<ConnectionSocketFactory> r = rb.build();

        log.debug("RegistryBuilder done.");

        // One service host means one route, so at most 10 of the 20 pooled connections can be open
        // to it at once.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(r);
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(10);

        log.debug("build httpClient ...");

        CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(getDefaultRequestConfig())
                .setConnectionManager(cm)
                .build();

        log.debug("return httpClient.");

        return httpclient;
    }

    private static SSLConnectionSocketFactory buildSSLConnectionSocketFactory(Config config)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException, UnrecoverableKeyException, KeyManagementException {

        KeyStore keyStore = loadKeyStore(config.getKeyStoreFileName(), config.getKeyStoreFilePassword());

        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments gives an empty in-memory store that is filled only from the
        // configured key store below.
        trustStore.load(null, null);

        // Chain certificates of key entries are stored per alias and chain position ("alias.0",
        // "alias.1", ...). Certificate entries keep their own alias.
        for (final String alias : Collections.list(keyStore.aliases())) {
            // A key entry's whole chain is trusted, including the client's own leaf certificate.
            // The TrustManagerFactory gets only this store, not the JVM default trust store, so
            // the server must chain to one of these certificates.
            if (keyStore.isKeyEntry(alias)) {
                log.debug("add alias {} certs to trustStore", alias);
                final Certificate[] certChain = keyStore.getCertificateChain(alias);
                for (int i = 0; i < certChain.length; i++) {
                    Certificate cert = certChain[i];
                    trustStore.setCertificateEntry(alias + "." + i, cert);
                }
            }
            if (keyStore.isCertificateEntry(alias)) {
                log.debug("add alias {} as cert to trustStore", alias);
                trustStore.setCertificateEntry(alias, keyStore.getCertificate(alias));
            }
        }

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the private keys, so every key entry must be protected
        // with that same password.
        keyManagerFactory.init(keyStore, config.getKeyStoreFilePassword().toCharArray());

        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
        // Only TLSv1.2 is enabled. The null cipher list keeps the provider's defaults, and host
        // names are checked with the library's browser-compatible verifier.
        return new SSLConnectionSocketFactory(sslContext,
                new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    /**
     * Only the connect timeout is set; socket and pool-wait timeouts keep the library defaults.
     */
    private static RequestConfig getDefaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS))
                .build();
    }

    private static InputStream openAsStream(final String filename) throws IOException {
        InputStream inStream;
        // The whole string must be a lowercase scheme, a colon and at least one more character.
        // "file:/etc/k.jks" is opened as a URL, while "C:\k.jks" (uppercase) is treated as a file
        // path and must be a regular file.
        if (filename.matches("[a-z]+:.+")) {
            URL url = new URL(filename);
            inStream = url.openStream();
        } else {
            if (!new File(filename).isFile()) {
                throw new FileNotFoundException(filename);
            }
            inStream = new FileInputStream(filename);
        }
        return inStream;
    }

    /**
     * Returns the name unchanged and only validates it. Here exists() also accepts a directory,
     * which openAsStream then rejects with FileNotFoundException.
     */
    private static String buildPath(final String filename) throws FileNotFoundException {
        if (filename.matches("^[a-z]+:.+")) {
            return filename;
        }
        File file = new File(filename);
        if (file.exists()) {
            return filename;
        }
        throw new FileNotFoundException(filename);
    }

    private static KeyStore loadKeyStore(final String keyStoreFileName, final String keyStoreFilePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {

        KeyStore ks = null;
        // The types are tried in order, JKS first. An IOException, which covers a wrong format, a
        // wrong password or a missing file, discards the attempt and moves on. Other checked
        // exceptions propagate at once without trying the next type.
        for (String kst : new String[]{"jks", "PKCS12"}) {
            try {
                ks = KeyStore.getInstance(kst);
                try (InputStream inStream = openAsStream(buildPath(keyStoreFileName))) {
                    ks.load(inStream, keyStoreFilePassword.toCharArray());
                }
                break;
            } catch (IOException e) {
                ks = null;
            }
        }
        // Both attempts failed, so a missing file is also reported as this format error.
        if (ks == null) {
            throw new IOException("Invalid keystore format");
        }
        return ks;
    }

}
