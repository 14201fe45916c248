/*
 * Runs resolve end to end against a real HTTP server that is started once for the class on a free
 * loopback port and fed from a users file. Before each test a properties file pointing at that
 * server is written to a fresh temporary folder and made visible through a replaced context class
 * loader, which is put back after the test. The tests cover the full attribute mapping, an empty
 * date of birth, 2000 parallel resolutions, an unknown principal and a run over https with a
 * generated key store.
 */
package de.calbezo.cms.shib_idp.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import huiam.ws.HuIamWebService;

/**
 * Resolves attributes as the IdP's attribute resolver does, against the HU-IAM web service
 * stand-in.
 */
public class ResolveAttributesAgainstHUIAMTest {

	/**
	 * Entity ID passed as the service provider in every resolve call.
	 */
	private static final String SP = "https://sp.example.org/shibboleth";

	/**
	 * Shared by all tests: set in startService and stopped in stopService.
	 */
	private static HttpServer service;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ClassLoader loader = Thread.currentThread()
			.getContextClassLoader();

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port, and the two nulls mean plain http without a key
		// store; the users file path is relative, so the tests must run with the module directory
		// as the working directory.
		service = HuIamWebService.start(
				Paths.get("../stubs/huiam-ws/users.txt"), 0, null, null);
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	@Before
	public void useService() throws IOException {
		// The port is read back from the server because it is only known once the server is bound.
		useSettings("webServiceBaseUrl=http://localhost:"
				+ service.getAddress().getPort() + HuIamWebService.PATH);
	}

	@After
	public void restoreLoader() {
		// Restores the loader that useSettings replaced, so other code on this thread sees the
		// original one again.
		Thread.currentThread().setContextClassLoader(loader);
	}

	/** Config reads huiam_ws_shibboleth.properties through the context class loader. */
	private void useSettings(final String settings) throws IOException {
		// A fresh folder on each call, so a second call in the same test, as in
		// attributesOverHttps, never overwrites the first file.
		final File dir = folder.newFolder();
		Files.write(new File(dir, "huiam_ws_shibboleth.properties").toPath(),
				settings.getBytes(StandardCharsets.UTF_8));
		// With a null parent the loader sees only this folder and the bootstrap classes, so no
		// other copy of the properties file on the class path can be found first.
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { dir.toURI().toURL() }, null));
	}

	@Test
	public void everyAttributeOfThePrincipal() throws Exception {
		final RequestResult result = new ResolveAttributesAgainstHUIAM()
				.resolve("john.doe", SP);
		assertEquals("john.doe", result.getUid());
		assertEquals("John Doe", result.getDisplayName());
		assertEquals("Doe", result.getSn());
		assertEquals("John Doe", result.getCn());
		assertEquals("John", result.getGivenName());
		// Only checked for presence, because its value does not appear in the users file.
		assertFalse(result.getTargetedId().isEmpty());
		assertEquals("1990-04-01", result.getDateOfBirth());
		assertEquals("Faculty of Mathematics and Natural Sciences",
				result.getOrganizationalNameLong());
		assertEquals("MNF", result.getOrganizationalNameShort());
		assertEquals(Arrays.asList("john.doe@example.org",
				"jdoe@mail.example.org"), result.getMail());
		assertEquals(Arrays.asList("student", "employee"),
				result.getAccountRole());
		assertEquals(2, result.getAffiliation().size());
		// Index 1 is the second affiliation, so the order of the values in the reply must be kept.
		assertEquals("5678", result.getAffiliation().get(1).OKZ);
		assertEquals("Computing Centre", result.getAffiliation().get(1).name);
		assertEquals(2, result.getPersonalUniqueCode().size());
		final RequestResult.PersonalUniqueCode code = result
				.getPersonalUniqueCode().get(1);
		assertEquals(Arrays.asList("urn:schac:personalUniqueCode:de",
				"employeeID", "E-4711"), Arrays.asList(code.ns, code.key,
				code.value));
	}

	@Test
	public void emptyDateOfBirthIsUnknown() throws Exception {
		// A date of birth that the service sends empty has to come back as the text "UNKNOWN".
		assertEquals("UNKNOWN", new ResolveAttributesAgainstHUIAM().resolve(
				"anna.smith", SP).getDateOfBirth());
	}

	@Test
	public void concurrentResolutions() throws Exception {
		// Each of the 2000 tasks makes its own resolver, and resolve builds and closes its own
		// HTTP client, so 8 threads create and close clients in parallel.
		final ExecutorService threads = Executors.newFixedThreadPool(8);
		try {
			final List<Future<RequestResult>> results = new ArrayList<>();
			for (int i = 0; i < 2000; i++) {
				results.add(threads.submit(() -> new ResolveAttributesAgainstHUIAM()
						.resolve("john.doe", SP)));
			}
			// Future.get rethrows any failure of a task, wrapped in an ExecutionException, which
			// fails the test.
			for (Future<RequestResult> result : results) {
				assertEquals("john.doe", result.get().getUid());
			}
		} finally {
			threads.shutdown();
		}
	}

	@Test(expected = IOException.class)
	public void unknownPrincipalFails() throws Exception {
		// No user has this principal, and resolve has to report that as an IOException.
		new ResolveAttributesAgainstHUIAM().resolve("nobody", SP);
	}

	@Test
	public void attributesOverHttps() throws Exception {
		final String keyStore = new File(folder.getRoot(), "huiam.p12")
				.getPath();
		// Runs keytool from the running JDK to make a self-signed RSA key for CN=localhost, with
		// password changeit; an exit code of 0 means the key store was written.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home")
				+ "/bin/keytool", "-genkeypair", "-keystore", keyStore,
				"-storepass", "changeit", "-keyalg", "RSA", "-dname",
				"CN=localhost").inheritIO().start().waitFor());
		// A second server on its own free port serves https from that key store, while the
		// class-wide http server keeps running.
		final HttpServer httpsService = HuIamWebService.start(
				Paths.get("../stubs/huiam-ws/users.txt"), 0, keyStore,
				"changeit");
		try {
			// The client is given the same file as keyStoreFile, because the https server asks for
			// a client certificate that its own key store trusts.
			useSettings("webServiceBaseUrl=https://localhost:"
					+ httpsService.getAddress().getPort()
					+ HuIamWebService.PATH + "\nkeyStoreFile=" + keyStore);
			assertEquals("john.doe", new ResolveAttributesAgainstHUIAM()
					.resolve("john.doe", SP).getUid());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			httpsService.stop(0);
		}
	}
}
