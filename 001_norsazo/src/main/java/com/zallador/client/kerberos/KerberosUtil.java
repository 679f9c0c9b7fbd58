/*
 * Obtains Kerberos service tokens for a client by logging in through a named JAAS login context
 * and then running a token-producing action as the logged-in Subject. Every token method, directly
 * or by delegation, follows the same order: work out the service name form, log in with a
 * username/password callback handler, take one principal from the Subject, then call Subject.doAs.
 * getAuthorizationHeader wraps the token from the Values path as an HTTP Negotiate header. Two
 * converters map between Values keys and KerberosSettings.
 */
package com.zallador.client.kerberos;

import com.zallador.client.auth.UsernamePasswordCallbackHandler;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.util.Objects;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;

public class KerberosUtil {

	/**
	 * Uses the local JAAS Configuration and Client Kerberos Settings to
	 * retrieve a kerberos service ticket which can be used to validate
	 * the identity of a client.
	 * @param kerberosSettings Name of client principal and client password
	 * @return Bytes that represent a client service ticket
	 * @throws java.lang.Exception
	 */
	public static byte[] retrieveServiceTicket(Values kerberosSettings)
			throws Exception
	{
		// A null map is rejected before any login is attempted; missing individual keys are not
		// checked here.
		if (kerberosSettings == null) {
			throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
		}

		String username = kerberosSettings.getString("clientPrincipal");
		String password = kerberosSettings.getString("clientPassword");
		String contextName = kerberosSettings.getString("jaasContext");
		String servicePrincipalFrom = kerberosSettings.getString("servicePrincipalForm");
		String serviceName = kerberosSettings.getString("servicePrincipal");
		// Username form is the default. Only a value equal to "hostbased" ignoring case, such as
		// "HostBased", switches to host-based form; null or other text such as "host" keeps
		// username form.
		boolean isUsernameServiceNameForm = true;
		if (servicePrincipalFrom != null && servicePrincipalFrom.toLowerCase().equals("hostbased")) {
			isUsernameServiceNameForm = false;
		}
		boolean requestDelegatableToken = kerberosSettings.getBoolean("requestDelegatableToken");

		// The handler carries the configured principal and password so the login modules of the
		// named JAAS context can obtain them through callbacks.
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(username, password);
		LoginContext loginContext = null;

		try {
			if (callbackHandler == null) {
				loginContext = new LoginContext(contextName);
			} else {
				loginContext = new LoginContext(contextName,callbackHandler);
			}

			// login must succeed before getSubject is read. On failure the stack trace is printed
			// and the same LoginException is rethrown to the caller.
			loginContext.login();
		}
		catch (LoginException ex) {
			ex.printStackTrace();
			throw ex;
		}


		Subject clientSubject = loginContext.getSubject();
		Set<Principal> clientPrincipals = clientSubject.getPrincipals();

		// An empty principal set leaves no client identity to request a ticket for, so it is
		// reported as a LoginException rather than reaching the action.
		if (clientPrincipals.isEmpty()) {
			throw new LoginException("kerberosLoginError - No Client principals found after login");
		}

		// If the subject holds several principals, whichever one the set's iterator yields first
		// is used.
		KerberosClientExceptionAction action = new KerberosClientExceptionAction(clientPrincipals.iterator().next(), serviceName, isUsernameServiceNameForm, requestDelegatableToken);
		byte[] token = null;

		try {
			// The action runs with clientSubject as the current Subject, so the credentials gained
			// by the login are available to it. A checked exception from the action arrives
			// wrapped in PrivilegedActionException and is rethrown still wrapped.
			token = Subject.doAs(clientSubject, action);
		}
		catch (PrivilegedActionException e) {
			e.printStackTrace();
			throw e;
		}
		return token;
	}

	/**
	 * Uses the local JAAS Configuration to authenticate as a client of the specified service
	 */
	public static byte[] getKerberosToken(String clientPrincipalName, String password,
			String servicePrincipalName, String servicePrincipalNameForm, boolean isDelegatableToken, String contextName) throws Exception {
		// Follows the same sequence as retrieveServiceTicket, with the settings passed as
		// arguments instead of read from a Values map.
		boolean isUsernameServiceNameForm = true;

		if (servicePrincipalNameForm != null && servicePrincipalNameForm.toLowerCase().equals("hostbased")) {
			isUsernameServiceNameForm = false;
		}

		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(clientPrincipalName, password);
		LoginContext loginContext = null;

		try {
			loginContext = new LoginContext(contextName, callbackHandler);
			loginContext.login();
		}
		catch (LoginException ex) {
			ex.printStackTrace();
			throw ex;
		}


		Subject clientSubject = loginContext.getSubject();
		Set<Principal> clientPrincipals = clientSubject.getPrincipals();

		if (clientPrincipals.isEmpty()) {
			throw new LoginException("kerberosLoginError - No Client principals found after login");
		}

		KerberosClientExceptionAction action = new KerberosClientExceptionAction(clientPrincipals.iterator().next(), servicePrincipalName, isUsernameServiceNameForm, isDelegatableToken);
		byte[] token = null;

		try {
			token = Subject.doAs(clientSubject, action);
		}
		catch (PrivilegedActionException e) {
			e.printStackTrace();
			throw e;
		}
		return token;
	}

	/**
	 * Logs in with only the principal and password from krbSettings, under the JAAS entry named by
	 * contextName. It then passes gssCredential and the separately given service name to the
	 * action; the service name, form and JAAS context stored in krbSettings are not consulted.
	 */
	public static byte[] getKerberosToken(GSSCredential gssCredential, String servicePrincipalNameValue, String servicePrincipalFromValue, KerberosSettings krbSettings, boolean isDelegatableToken, String contextName) throws Exception {
		byte[] token = null;
		boolean isUsernameServiceNameForm = true;

		// Null settings fail before login, since the principal and password come from them.
		if (krbSettings == null) {
			throw new KerberosException("Unable to obtain kerberos ticket because Kerberos Settings are not specified");
		}

		if (servicePrincipalFromValue != null && servicePrincipalFromValue.toLowerCase().equals("hostbased")) {
			isUsernameServiceNameForm = false;
		}

		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(krbSettings.getPrincipal(), krbSettings.getPassword());
		LoginContext loginContext = null;

		try
		{

				loginContext = new LoginContext(contextName, callbackHandler);
				loginContext.login();

		}
		catch (LoginException ex) {
			ex.printStackTrace();
			throw ex;
		}

		Subject subject;
		subject = loginContext.getSubject();

		Set<Principal> principalSet = subject.getPrincipals();
		if (principalSet.isEmpty()) {
			throw new LoginException("kerberosLoginError - No Client principals found after login");
		}
		else {
			KerberosClientExceptionAction clientAction = new KerberosClientExceptionAction(principalSet.iterator().next(), servicePrincipalNameValue, isUsernameServiceNameForm, isDelegatableToken, gssCredential);
			try {
				token = Subject.doAs(subject, clientAction);
			}
			catch (PrivilegedActionException e) {
				e.printStackTrace();
				throw e;
			}
		}

		// After a token is produced, the credential's name is written to the journal log, but only
		// when both the credential and its name are non-null.
		if(gssCredential != null) {
			GSSName gssName = gssCredential.getName();
			if(gssName != null) {
				JournalLogger.log(62, 12, 5, gssName.toString());
			}
		}

		return token;
	}

	/**
	 * Converts the map first. getKrbSettingsFromValues never returns null, so a null map passes
	 * the KerberosException check and reaches login with a settings object that has no fields set.
	 */
	public static byte[] getKerberosToken(GSSCredential gssCredential, String servicePrincipalNameValue, String servicePrincipalFromValue, Values krbSettingValues, boolean isDelegatableToken, String contextName) throws Exception {
		KerberosSettings kerberosSettings = getKrbSettingsFromValues(krbSettingValues);
		return getKerberosToken(gssCredential, servicePrincipalNameValue, servicePrincipalFromValue, kerberosSettings, isDelegatableToken, contextName);
	}

	private static byte[] getKerberosToken(Subject subject, String servicePrincipalNameValue, String servicePrincipalFromValue, KerberosSettings krbSettings, boolean isDelegatableToken, String contextName) throws GSSException, LoginException, PrivilegedActionException {
		byte[] token = null;
		boolean isUsernameServiceNameForm = true;

		if (servicePrincipalFromValue != null && servicePrincipalFromValue.toLowerCase().equals("hostbased")) {
			isUsernameServiceNameForm = false;
		}

		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(krbSettings.getPrincipal(), krbSettings.getPassword());
		LoginContext loginContext = null;

		try
		{

			loginContext = new LoginContext(contextName, callbackHandler);
			loginContext.login();

		}
		catch (LoginException ex) {
			ex.printStackTrace();
			throw ex;
		}

		Subject clientSubject = loginContext.getSubject();
		Set<Principal> clientPrincipalSet = clientSubject.getPrincipals();
		if (clientPrincipalSet.isEmpty()) {
			throw new LoginException("kerberosLoginError - No Client principals found after login");
		}
		else {
			KerberosClientExceptionAction clientAction = null;
			// The emptiness check above guarantees at least one element, so the length test always
			// passes and element zero is the first in the set's iteration order.
			Object[] principalArray = clientPrincipalSet.toArray();
			Principal clientPrincipal = null;
			if(principalArray.length > 0)
			{
				clientPrincipal = (Principal)principalArray[0];
			}
			clientAction = new KerberosClientExceptionAction(clientPrincipal, servicePrincipalNameValue, isUsernameServiceNameForm, isDelegatableToken);
		    try {
				token = Subject.doAs(clientSubject, clientAction);
			}
			catch (PrivilegedActionException e) {
				e.printStackTrace();
				throw e;
			}
		}

		return token;
	}

	/**
	 * The key names match those read by retrieveServiceTicket and getKrbSettingsFromValues;
	 * requestDelegatableToken is not written. The form is written as the text those read back
	 * ("username" or "hostbased").
	 */
	public static Values getIDataKrbSettingsFromKerberosSettings(KerberosSettings kerberosSettings) {
		Values krbValues = new Values();
		krbValues.put("jaasContext", kerberosSettings.getJaasContext());
		krbValues.put("clientPrincipal", kerberosSettings.getPrincipal());
		krbValues.put("clientPassword", kerberosSettings.getPassword());
		krbValues.put("servicePrincipal", kerberosSettings.getServicePrincipalName());
		// Objects.toString with a null default keeps a missing form as null rather than the text
		// "null", so reading it back through getKrbSettingsFromValues leaves the form unset.
		krbValues.put("servicePrincipalForm", Objects.toString(kerberosSettings.getServicePrincipalNameForm(), null));

		return krbValues;
	}

	public static KerberosSettings getKrbSettingsFromValues(Values kerberosValues) {
		KerberosSettings kerberosSettings = new KerberosSettings();
		// A null map yields a KerberosSettings with no fields set rather than null.
		if(kerberosValues != null) {
			kerberosSettings.setJaasContext(kerberosValues.getString("jaasContext"));
			kerberosSettings.setPrincipal(kerberosValues.getString("clientPrincipal"));
			kerberosSettings.setPassword(kerberosValues.getString("clientPassword"));
			kerberosSettings.setServicePrincipalName(kerberosValues.getString("servicePrincipal"));
			String spnForm = kerberosValues.getString("servicePrincipalForm");
			// Only "username" ignoring case maps to USERNAME; any other non-null text, even
			// "host", becomes HOST_BASED. The token methods above treat unknown text the other way
			// round, as username form.
			if (spnForm != null) {
				if (!spnForm.equalsIgnoreCase("username")) {
					kerberosSettings.setServicePrincipalNameForm(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED);
				} else {
					kerberosSettings.setServicePrincipalNameForm(KerberosSettings.ServicePrincipalFromTypes.USERNAME);
				}
			}
		}
		
		return kerberosSettings;
	}

	/**
	 * Provides value for an Http Authorization header. 
	 * @param kerberosSettings
	 * @return Authorization value
	 */
	public static String getAuthorizationHeader(Values kerberosSettings)
			throws Exception {

		byte[] ticket = null;

		// Exceptions from the ticket request propagate, while a null ticket gives a null header
		// rather than an error.
		ticket = retrieveServiceTicket(kerberosSettings);
		
		String authHeader = null;

		if (ticket != null) {

			// The token is Base64 encoded without line breaks so the header value stays on one
			// line. For example, ticket bytes 01 02 03 encode to "AQID", giving "Negotiate AQID".
			byte[] encoded = Base64.encode(ticket, false /* no line wrapping */);

			StringBuilder sb = new StringBuilder();
			sb.append("Negotiate");
			sb.append(' ');
			sb.append(new String(encoded));

			authHeader = sb.toString();			

		}

		return authHeader;

	}

}
