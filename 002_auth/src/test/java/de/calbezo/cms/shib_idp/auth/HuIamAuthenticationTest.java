/*
 * Runs the login actions directly on one ProfileRequestContext per test, against an HTTP server
 * that is started once for the class on a free loopback port. The settings come from a properties
 * file that is exposed through a replaced context class loader. Each helper fills in the context
 * its action reads, clears the earlier authentication result, runs the action and returns the
 * event it raised, where null means success. The tests cover password logins, reading and checking
 * the one-time password, failure events, parallel logins, https with several key entries, the
 * release of the key store file, and bad key stores.
 */
package de.calbezo.cms.shib_idp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.shibboleth.idp.authn.AuthnEventIds;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.SubjectContext;
import net.shibboleth.idp.authn.context.UsernamePasswordContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.profile.action.ProfileAction;
import org.opensaml.profile.context.EventContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpServer;

import huiam.ws.HuIamWebService;

/**
 * Runs the login actions as the IdP does, against the HU-IAM web service stand-in.
 */
public class HuIamAuthenticationTest {

    private static HttpServer service;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();

    /**
     * JUnit makes a new instance for each test method, so every test starts with fresh contexts.
     */
    private final ProfileRequestContext<SAMLObject, SAMLObject> profileRequestContext = new ProfileRequestContext<>();

    /**
     * Passing true creates the AuthenticationContext as a child of the profile request context,
     * and the helpers reuse this one object.
     */
    private final AuthenticationContext authenticationContext =
            profileRequestContext.getSubcontext(AuthenticationContext.class, true);

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 picks a free port, and the nulls mean plain http.
        service = HuIamWebService.start(Paths.get("../stubs/huiam-ws/users.txt"), 0, null, null);
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @Before
    public void useService() throws IOException {
        useSettings("webServiceBaseUrl=http://localhost:" + service.getAddress().getPort() + HuIamWebService.PATH);
    }

    @After
    public void restoreLoader() {
        Thread.currentThread().setContextClassLoader(loader);
    }

    /** Config reads huiam_ws_shibboleth.properties through the context class loader. */
    private void useSettings(final String settings) throws IOException {
        final File dir = folder.newFolder();
        Files.write(new File(dir, "huiam_ws_shibboleth.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        // A null parent hides the application class path, so only the file written here can be
        // found.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));
    }

    /** Makes a key store, password changeit, with a CN=localhost key entry under each alias. */
    private String keyStore(final String... aliases) throws Exception {
        // Every alias goes into the same file: keyStore("first", "second") runs keytool twice and
        // leaves one file with two entries.
        final String file = new File(folder.getRoot(), "huiam.p12").getPath();
        for (String alias : aliases) {
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file, "-storepass", "changeit", "-alias", alias, "-keyalg", "RSA",
                    "-dname", "CN=localhost").inheritIO().start().waitFor());
        }
        return file;
    }

    /** @return the files that this process holds open, as Linux lists them */
    private static List<String> openFiles() throws IOException {
        final List<String> files = new ArrayList<>();
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            // Each entry is a link to what the descriptor holds, and resolving it gives that
            // file's path, so an open key store shows up under its own path.
            files.add(descriptor.getCanonicalPath());
        }
        return files;
    }

    private static int closedPort() throws IOException {
        // The socket is closed on return, so nothing listens on the port until something else
        // binds it, and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** @return the event the action ended with, or null */
    private String run(final ProfileAction<SAMLObject, SAMLObject> action) {
        // Clearing the result first means that any result found afterwards was set by this action.
        authenticationContext.setAuthenticationResult(null);
        action.execute(profileRequestContext);
        // The EventContext is not removed between runs, so a run after a failed one would still
        // report the old event unless it raises a new one; for that reason the tests check
        // successes before failures.
        final EventContext<?> event = profileRequestContext.getSubcontext(EventContext.class);
        return event == null ? null : (String) event.getEvent();
    }

    private String principal() {
        // Only valid after a run that set a result: it takes the name of the first
        // UsernamePrincipal of the result's subject.
        return authenticationContext.getAuthenticationResult().getSubject().getPrincipals(UsernamePrincipal.class)
                .iterator().next().getName();
    }

    private String login(final String username, final String password) {
        // Passing true creates the credentials context on first use, and later logins overwrite
        // the same object.
        final UsernamePasswordContext credentials = authenticationContext.getSubcontext(UsernamePasswordContext.class, true);
        credentials.setUsername(username);
        credentials.setPassword(password);
        return run(new ValidateUsernamePasswordAgainstHUIAM());
    }

    private String extract(final MockHttpServletRequest request) {
        final ExtractOneTimePasswordFromForm action = new ExtractOneTimePasswordFromForm();
        // extract(null) runs the action with no request at all, which gives NO_CREDENTIALS.
        action.setHttpServletRequest(request);
        return run(action);
    }

    private static MockHttpServletRequest form(final String oneTimePassword) {
        final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/idp/Authn/otp");
        // The action reads the one-time password from the j_otpassword form field.
        request.addParameter("j_otpassword", oneTimePassword);
        return request;
    }

    private String verify(final String principal, final String oneTimePassword) {
        // Stands in the principal name as the IdP's canonicalization would set it; null leaves no
        // name, which the check reports as NO_CREDENTIALS.
        profileRequestContext.getSubcontext(SubjectContext.class, true).setPrincipalName(principal);
        authenticationContext.getSubcontext(OneTimePasswordContext.class, true).setOneTimePassword(oneTimePassword);
        return run(new VerifyOneTimePasswordAgainstHUIAM());
    }

    @Test
    public void passwordLoginGivesTheServicePrincipal() {
        // The login name JDoe gives the principal john.doe, so the principal comes from the
        // service's reply and not from the name that was typed.
        assertNull(login("JDoe", "secret"));
        assertEquals("john.doe", principal());
    }

    @Test
    public void concurrentPasswordLogins() throws Exception {
        final ExecutorService threads = Executors.newFixedThreadPool(8);
        try {
            final List<Future<String>> events = new ArrayList<>();
            for (int i = 0; i < 2000; i++) {
                // Each task makes its own test instance and so its own contexts; the pool threads
                // are created from the test thread after useService, so they inherit its replaced
                // context class loader and read the same settings.
                events.add(threads.submit(() -> new HuIamAuthenticationTest().login("jdoe", "secret")));
            }
            for (Future<String> event : events) {
                assertNull(event.get());
            }
        } finally {
            threads.shutdown();
        }
    }

    @Test
    public void passwordLoginFailures() throws IOException {
        assertEquals(AuthnEventIds.INVALID_CREDENTIALS, login("jdoe", "wrong"));
        // A failed login leaves no authentication result behind.
        assertNull(authenticationContext.getAuthenticationResult());

        // With nothing listening on the port, the failed connection ends as AUTHN_EXCEPTION, not
        // INVALID_CREDENTIALS.
        useSettings("webServiceBaseUrl=http://localhost:" + closedPort() + HuIamWebService.PATH);
        assertEquals(AuthnEventIds.AUTHN_EXCEPTION, login("jdoe", "secret"));
    }

    @Test
    public void oneTimePasswordFromTheForm() {
        // The surrounding spaces are trimmed, so " 123456 " is stored as "123456".
        assertNull(extract(form(" 123456 ")));
        assertEquals("123456", authenticationContext.getSubcontext(OneTimePasswordContext.class).getOneTimePassword());
    }

    @Test
    public void oneTimePasswordFromTheFormFailures() {
        // A value that is blank after trimming counts as invalid credentials, which is different
        // from having no request at all.
        assertEquals(AuthnEventIds.INVALID_CREDENTIALS, extract(form("   ")));
        assertEquals(AuthnEventIds.NO_CREDENTIALS, extract(null));
    }

    @Test
    public void oneTimePasswordCheck() {
        assertNull(verify("john.doe", "123456"));
        assertEquals("john.doe", principal());
    }

    @Test
    public void oneTimePasswordCheckFailures() throws IOException {
        // A wrong code is reported as invalid credentials, and a missing principal name as no
        // credentials.
        assertEquals(AuthnEventIds.INVALID_CREDENTIALS, verify("john.doe", "654321"));
        assertEquals(AuthnEventIds.NO_CREDENTIALS, verify(null, "123456"));

        // An empty one-time password is rejected before any request goes out.
        useSettings("webServiceBaseUrl=http://localhost:" + closedPort() + HuIamWebService.PATH);
        assertEquals(AuthnEventIds.INVALID_CREDENTIALS, verify("john.doe", ""));
    }

    @Test
    public void passwordLoginOverHttps() throws Exception {
        // The stand-in serves the first key entry, so the client has to trust each entry's chain.
        final String keyStore = keyStore("first", "second");
        // The server uses the same file for its own key and for the client certificates it trusts.
        final HttpServer httpsService =
                HuIamWebService.start(Paths.get("../stubs/huiam-ws/users.txt"), 0, keyStore, "changeit");
        try {
            useSettings("webServiceBaseUrl=https://localhost:" + httpsService.getAddress().getPort()
                    + HuIamWebService.PATH + "\nkeyStoreFile=" + keyStore);
            assertNull(login("jdoe", "secret"));
            assertEquals("john.doe", principal());
            // Building the client reads the key store, and has to close it again.
            HttpClientUtils.buildHttpClient(new Config()).close();
            // Once the client is built and closed, no descriptor of this process may still point
            // at the key store file.
            assertFalse(openFiles().contains(new File(keyStore).getCanonicalPath()));
        } finally {
            httpsService.stop(0);
        }
    }

    @Test
    public void keyStoreFailures() throws Exception {
        // Nothing listens on this port, so these cases only exercise the handling of the key
        // store.
        final String https = "webServiceBaseUrl=https://localhost:" + closedPort() + HuIamWebService.PATH;
        useSettings(https + "\nkeyStoreFile=" + new File(folder.getRoot(), "missing.jks"));
        // A key store file that does not exist makes the login end with AUTHN_EXCEPTION.
        assertEquals(AuthnEventIds.AUTHN_EXCEPTION, login("jdoe", "secret"));

        final File notAKeyStore = folder.newFile();
        Files.write(notAKeyStore.toPath(), "no key store".getBytes(StandardCharsets.UTF_8));
        useSettings(https + "\nkeyStoreFile=" + notAKeyStore);
        // Built directly, the client builder throws the IOException of the key store loader, whose
        // message is checked here.
        assertEquals("Invalid keystore format",
                assertThrows(IOException.class, () -> HttpClientUtils.buildHttpClient(new Config())).getMessage());
    }
}
