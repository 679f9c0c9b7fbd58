/*
 * Runs a real KDC (Apache Kerby) on loopback to check KerberosUtil end to end. Tickets are
 * obtained in each supported way: raw token, Negotiate header, both getKerberosToken overloads,
 * and settings that go through a KerberosSettings round trip. Each token is then accepted by a
 * service that logs in from a keytab, and the client name it reports is checked. The KDC,
 * principals, keytab, krb5.conf location and JAAS configuration are set once per class and shared
 * by all tests.
 */
package com.zallador.client.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.util.Values;

import java.io.File;
import java.net.ServerSocket;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** KerberosUtil against a real KDC (Apache Kerby) on 127.0.0.1; the service accepts each token. */
public class KerberosUtilTest {

	private static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static SimpleKdcServer kdc;

	@BeforeClass
	public static void startKdc() throws Exception {
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.getRoot());
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		// Only TCP is served, so the client reaches the KDC only on the port chosen below.
		kdc.setAllowUdp(false);
		// Binding port 0 picks a free port. The socket closes before the KDC starts, which frees
		// the port for it to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			kdc.setKdcTcpPort(socket.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createPrincipal("alice@EXAMPLE.COM", "secret");
		kdc.createPrincipal(SERVICE, "service-secret");
		File keytab = new File(dir.getRoot(), "service.keytab");
		kdc.exportPrincipal(SERVICE, keytab);
		// Points the JDK's Kerberos client at the krb5.conf in the KDC's work folder.
		System.setProperty("java.security.krb5.conf", new File(dir.getRoot(), "krb5.conf").getPath());
		// The "service" entry logs in from the exported keytab and keeps the key so it can accept
		// tokens. Every other name, such as the "client" context used by the settings, gets the
		// login module with no options, so the module asks its callback handler for the name and
		// password.
		Configuration.setConfiguration(new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				Map<String, String> options = new HashMap<>();
				if (name.equals("service")) {
					options.put("useKeyTab", "true");
					options.put("keyTab", keytab.getPath());
					options.put("principal", SERVICE);
					options.put("storeKey", "true");
					options.put("isInitiator", "false");
				}
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		kdc.stop();
	}

	/** The service side: accepts the token with its own key and names the client. */
	private static String accept(byte[] token) throws Exception {
		LoginContext service = new LoginContext("service");
		service.login();
		return Subject.doAs(service.getSubject(), (PrivilegedExceptionAction<String>) () -> {
			GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
			context.acceptSecContext(token, 0, token.length);
			return context.getSrcName().toString();
		});
	}

	/**
	 * Builds the Values keys that KerberosUtil reads, with a fixed client "alice" and JAAS context
	 * "client".
	 */
	private static Values settings(String password, String servicePrincipal, String form) {
		Values values = new Values();
		values.put("jaasContext", "client");
		values.put("clientPrincipal", "alice");
		values.put("clientPassword", password);
		values.put("servicePrincipal", servicePrincipal);
		values.put("servicePrincipalForm", form);
		return values;
	}

	@Test
	public void serviceTicketFromTheKdcIsAcceptedByTheService() throws Exception {
		assertEquals("alice@EXAMPLE.COM", accept(KerberosUtil.retrieveServiceTicket(settings("secret", SERVICE, "username"))));

		// No form is given here, yet the full principal name SERVICE still works. The header is
		// "Negotiate " followed by the Base64 token.
		String header = KerberosUtil.getAuthorizationHeader(settings("secret", SERVICE, null));
		assertTrue(header, header.startsWith("Negotiate "));
		assertEquals("alice@EXAMPLE.COM", accept(Base64.getDecoder().decode(header.substring("Negotiate ".length()))));

		assertEquals("alice@EXAMPLE.COM", accept(KerberosUtil.getKerberosToken("alice", "secret", SERVICE, "username", false, "client")));
		// The credential-object overload with a null credential falls back to logging in with the
		// settings' client and password. It also requests a delegatable ticket.
		assertEquals("alice@EXAMPLE.COM", accept(KerberosUtil.getKerberosToken((GSSCredential) null, SERVICE, "username", settings("secret", null, null), true, "client")));
	}

	@Test
	public void hostBasedFormSurvivesTheSettingsRoundTrip() throws Exception {
		// The text "hostbased" maps to HOST_BASED. "HTTP@localhost" then resolves to the keytab's
		// HTTP/localhost principal in the realm.
		KerberosSettings krbSettings = KerberosUtil.getKrbSettingsFromValues(settings("secret", "HTTP@localhost", "hostbased"));
		assertEquals(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED, krbSettings.getServicePrincipalNameForm());
		Values values = KerberosUtil.getIDataKrbSettingsFromKerberosSettings(krbSettings);
		assertEquals("alice@EXAMPLE.COM", accept(KerberosUtil.retrieveServiceTicket(values)));
	}

	@Test(expected = KerberosException.class)
	public void missingSettingsAreRefused() throws Exception {
		KerberosUtil.retrieveServiceTicket(null);
	}

	@Test(expected = LoginException.class)
	public void wrongPasswordFailsTheLogin() throws Exception {
		// The LoginException from the JAAS login reaches the caller; it is not wrapped in a
		// KerberosException.
		KerberosUtil.retrieveServiceTicket(settings("wrong", SERVICE, "username"));
	}
}
