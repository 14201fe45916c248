/*
 * Loads connection settings from a properties file on disk, falling back to a classpath resource
 * of the same name when that file is absent. All work happens in the constructor: it picks the
 * source, reads the base URL with a local default, and, only for an https URL, resolves the key
 * store path and password with defaults and requires the key store file to exist. The getters
 * return what the constructor stored; for an http URL both key store fields stay null.
 */
package de.calbezo.cms.shib_idp.attribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to read the config from
 * /etc/HU-IAM/huiam_ws_shibboleth.properties, but backup the ressource
 * /huiam_ws_shibboleth.properties to build the config. If keyStoreFile and
 * keyStoreFilePassword are not set for an https url, defaults are used.
 * 
 *
 */
final class Config {

	private String keyStoreFileName;
	private String keyStoreFilePassword;
	private URI uri;
	private boolean valid;

	@Nonnull
	private final Logger log = LoggerFactory
			.getLogger(Config.class);

	public Config() throws IOException, URISyntaxException {

		Properties properties = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String configFileName = "huiam_ws_shibboleth.properties";

		File configFile = new File("/etc/HU-IAM/huiam_ws_shibboleth.properties");
		// The file on disk takes precedence; the classpath resource is read only when that path is
		// not a regular file, so the two sources are never merged.
		if (!configFile.isFile()) {
			try (InputStream inStream = loader
					.getResourceAsStream(configFileName)) {
				properties.load(inStream);
			}
			log.debug("Loaded ressource config from /huiam_ws_shibboleth.properties");
		} else {
			try (InputStream inStream = new FileInputStream(
					"/etc/HU-IAM/huiam_ws_shibboleth.properties")) {
				properties.load(inStream);
			}
			log.debug("Loaded ressource config from {}", "/etc/HU-IAM/huiam_ws_shibboleth.properties");
		}
		// The URL string is not checked here; a malformed value fails only when the URI is built
		// at the end, as URISyntaxException.
		String url = properties.getProperty("webServiceBaseUrl");
		if (url == null) {
			url = "http://localhost:8080/HU-IAM-WS-Core/services/";
		}
		log.debug("url: {}", url);

		// The prefix test is case-sensitive, so an upper-case scheme skips this block and leaves
		// both key store fields null.
		if (url.startsWith("https:")) {
			this.keyStoreFileName = properties.getProperty("keyStoreFile");
			if (this.keyStoreFileName == null) {
				this.keyStoreFileName = "/etc/HU-IAM/shib-idp.jks";
			}
			log.debug("keyStoreFile: {}", keyStoreFileName);
			if (this.keyStoreFileName != null
					&& !new File(this.keyStoreFileName).isFile()) {
				throw new FileNotFoundException(
						"key store file must exist!");
			}
			this.keyStoreFilePassword = properties
					.getProperty("keyStoreFilePassword");
			if (this.keyStoreFilePassword == null) {
				this.keyStoreFilePassword = "changeit";
			}
			log.debug("keyStoreFilePassword: {}", "****");
		}

		this.uri = new URI(url);
		this.valid = true;
	}

	/**
	 * @return the keyStoreFileName
	 */
	String getKeyStoreFileName() {
		return keyStoreFileName;
	}

	/**
	 * @return the keyStoreFilePassword
	 */
	String getKeyStoreFilePassword() {
		return keyStoreFilePassword;
	}

	/**
	 * @return the uri
	 */
	URI getURI() {
		return uri;
	}

	public boolean isValid() {
		return this.valid;
	}

}
