package de.calbezo.cms.shib_idp.attribute;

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
 * Class to build a default {@link CloseableHttpClient} to the expected
 * webservice provider.
 */
final class HttpClientUtils {

	/**
	 * 30 * 60 = 1800 seconds, passed on as a 1,800,000 ms connect timeout.
	 */
	private static final int TIMEOUT_SECONDS = 30 * 60;

	@Nonnull
	private static final Logger log = LoggerFactory
			.getLogger(HttpClientUtils.class);

	static {
		// Runs once per class load and adds the Bouncy Castle provider to the JVM-wide provider
		// list.
		Security.addProvider(new BouncyCastleProvider());
	}

	private HttpClientUtils() {
	}

	/**
	 * Builds http client for given configuration
	 * 
	 * @param config
	 *            config containing ssl parameters
	 * @return httpclient
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 */
	static CloseableHttpClient buildHttpClient(final Config config)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, KeyManagementException,
			UnrecoverableKeyException {

		// The http scheme is always registered. https is registered only when the configured URI
		// uses it, so a client built for an http URI cannot open https connections.
		RegistryBuilder<ConnectionSocketFactory> rb = RegistryBuilder
				.<ConnectionSocketFactory> create().register("http",
						PlainConnectionSocketFactory.getSocketFactory());

		log.debug("Build default PlainConnectionSocket.");
		if (config.getURI().toString().startsWith("https:")) {
			SSLConnectionSocketFactory sslsf;
			// Config fills in a default key store path for https URIs, so this branch is taken
			// only for a Config with no key store name.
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
		final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
				r);
		// At most 20 pooled connections in total and 10 to any single route.
		cm.setMaxTotal(20);
		cm.setDefaultMaxPerRoute(10);

		log.debug("build httpClient ...");
		final CloseableHttpClient httpclient = HttpClients.custom()
				.setDefaultRequestConfig(getDefaultRequestConfig())
				.setConnectionManager(cm).build();
		log.debug("return httpClient.");
		return httpclient;
	}

	/**
	 * Trust is limited to the certificates held in the key store; the JVM default trust store is
	 * not consulted.
	 */
	private static SSLConnectionSocketFactory buildSSLConnectionSocketFactory(
			final Config config) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			UnrecoverableKeyException, KeyManagementException {
		KeyStore keyStore = loadKeyStore(config.getKeyStoreFileName(),
				config.getKeyStoreFilePassword());

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store; entries cannot be set before load
		// has run.
		trustStore.load(null, null);

		// Copy all certificates of the key store to the trust store
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				log.debug("add alias {} certs to trustStore", alias);
				Certificate[] certChain = keyStore.getCertificateChain(alias);
				for (int i = 0; i < certChain.length; i++) {
					Certificate cert = certChain[i];
					trustStore.setCertificateEntry(alias + "." + i, cert);
				}
			}
			if (keyStore.isCertificateEntry(alias)) {
				log.debug("add alias {} as cert to trustStore", alias);
				trustStore.setCertificateEntry(alias,
						keyStore.getCertificate(alias));
			}
		}

		KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, config.getKeyStoreFilePassword()
				.toCharArray());

		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(),
				trustManagerFactory.getTrustManagers(), new SecureRandom());

		// Handshakes are restricted to TLSv1.2; null keeps the context's default cipher suites.
		return new SSLConnectionSocketFactory(
				sslContext, new String[] { "TLSv1.2" }, null,
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	private static RequestConfig getDefaultRequestConfig() {
		return RequestConfig
				.custom()
				.setConnectTimeout(
						(int) TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS))
				.build();
	}

	/**
	 * Transparent way to access either a file or URL as an input stream.
	 * 
	 * @param fileName
	 * @return the stream
	 * @throws IOException
	 */
	private static InputStream openAsStream(String fileName) throws IOException {
		InputStream inStream;
		if (fileName.matches("[a-z]+:.+")) {
			URL url = new URL(fileName);
			inStream = url.openStream();
		} else {
			if (new File(fileName).isFile()) {
				inStream = new FileInputStream(fileName);
			} else {
				throw new FileNotFoundException(fileName);
			}
		}
		return inStream;
	}

	/**
	 * Tests the path to a keystore file, either URL or local file, to be valid
	 * and returns it.
	 * 
	 * @param fileName
	 *            path to keystore
	 * @return the path (same on success)
	 * @throws FileNotFoundException
	 *             if the local file is not found
	 */
	private static String buildPath(String fileName)
			throws FileNotFoundException {
		// Uses the same pattern as openAsStream. For local paths any existing entry passes here,
		// while openAsStream then also requires a regular file.
		if (fileName.matches("^[a-z]+:.+")) {
			return fileName;
		}
		File file = new File(fileName);
		if (file.exists()) {
			return fileName;
		}
		throw new FileNotFoundException(fileName);
	}

	/**
	 * Tries to establish a keystore from the given filename, as JKS or PKCS12,
	 * and returns it.
	 * 
	 * @param keyStoreFileName
	 * @param keyStoreFilePassword
	 * @return the keystore
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore loadKeyStore(final String keyStoreFileName,
			final String keyStoreFilePassword) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// Tries jks, then PKCS12. A wrong format or password shows up as IOException and moves on
		// to the next type. A missing file is also an IOException, so every failure ends in
		// "Invalid keystore format".
		KeyStore ks = null;
		for (String kst : new String[] { "jks", "PKCS12" }) {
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
		if (ks == null) {
			throw new IOException("Invalid keystore format");
		}
		return ks;
	}
}
