/*
 * Reads the settings for reaching the remote web service and keeps them for the life of the
 * object. The constructor loads properties from a fixed file path if a regular file is there, and
 * otherwise from a classpath resource. It then picks the service URL, which has a built-in
 * default. Only when that URL starts with "https:" does it also set a key store path and password,
 * each with its own default. All work happens in the constructor, so any I/O, missing key store or
 * URI syntax problem makes construction throw, and callers get no object.
 */
package de.calbezo.cms.shib_idp.auth;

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

final class Config {

    /**
     * Null unless the URL is https; HttpClientUtils checks this for null to choose between the
     * library's default TLS factory and one built from this key store.
     */
    private String keyStoreFileName;
    private String keyStoreFilePassword;
    private URI uri;

    private boolean valid;

    @Nonnull
    private final Logger log = LoggerFactory.getLogger(Config.class);

    public Config() throws IOException, URISyntaxException {
        Properties properties = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        String configFileName = "/etc/HU-IAM/huiam_ws_shibboleth.properties";

        File configFile = new File(configFileName);
        // The file on disk wins over the resource. A directory or missing path at that location
        // falls back to the classpath copy.
        if (!configFile.isFile()) {
            try (InputStream inStream = loader.getResourceAsStream("huiam_ws_shibboleth.properties")) {
                properties.load(inStream);
            }
            log.debug("Loaded ressource config from /huiam_ws_shibboleth.properties");
        } else {
            try (InputStream inStream = new FileInputStream(configFileName)) {
                properties.load(inStream);
            }
            log.debug("Loaded ressource config from {}", configFileName);
        }

        String url = properties.getProperty("webServiceBaseUrl");
        if (url == null) {
            url = "http://localhost:8080/HU-IAM-WS-Core/services/";
        }

        log.debug("url: {}", url);

        // optional config data for ssl connections
        if (url.startsWith("https:")) {
            this.keyStoreFileName = properties.getProperty("keyStoreFile");
            if (this.keyStoreFileName == null) {
                this.keyStoreFileName = "/etc/HU-IAM/shib-idp.jks";
            }

            log.debug("keyStoreFile: {}", this.keyStoreFileName);

            // Fails early, while the configuration is being read, when the key store path does not
            // name a regular file, instead of failing later during the TLS handshake setup.
            if (this.keyStoreFileName != null && !new File(this.keyStoreFileName).isFile()) {
                throw new FileNotFoundException("key store file must exist!");
            }

            this.keyStoreFilePassword = properties.getProperty("keyStoreFilePassword");
            if (this.keyStoreFilePassword == null) {
                this.keyStoreFilePassword = "changeit";
            }

            log.debug("keyStoreFilePassword: {}", "********");
        }

        // Parsing comes after the https branch, so a key store error is reported before a
        // malformed URL. URI.toString() returns this same string, which keeps the later https test
        // consistent with this one.
        this.uri = new URI(url);

        // Set only after every step above has succeeded.
        valid = true;
    }

    String getKeyStoreFileName() {
        return this.keyStoreFileName;
    }

    String getKeyStoreFilePassword() {
        return this.keyStoreFilePassword;
    }

    URI getURI() {
        return this.uri;
    }

    public boolean isValid() {
        return this.valid;
    }

}
