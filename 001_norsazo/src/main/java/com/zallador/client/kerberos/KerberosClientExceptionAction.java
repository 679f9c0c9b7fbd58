package com.zallador.client.kerberos;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Run under a logged-in Subject: starts a Kerberos GSS context with the service and returns the
 * first token of it, which carries the service ticket.
 */
public class KerberosClientExceptionAction implements PrivilegedExceptionAction<byte[]> {

	private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
	private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

	private final Principal clientPrincipal;
	private final String servicePrincipalName;
	private final boolean isUsernameServiceNameForm;
	private final boolean requestDelegatableToken;
	private final GSSCredential gssCredential;

	public KerberosClientExceptionAction(Principal clientPrincipal, String servicePrincipalName, boolean isUsernameServiceNameForm, boolean requestDelegatableToken) {
		this(clientPrincipal, servicePrincipalName, isUsernameServiceNameForm, requestDelegatableToken, null);
	}

	/**
	 * @param gssCredential the client credential to use; when null, one is made for the client
	 *        principal from the Subject's Kerberos ticket
	 */
	public KerberosClientExceptionAction(Principal clientPrincipal, String servicePrincipalName, boolean isUsernameServiceNameForm, boolean requestDelegatableToken, GSSCredential gssCredential) {
		this.clientPrincipal = clientPrincipal;
		this.servicePrincipalName = servicePrincipalName;
		this.isUsernameServiceNameForm = isUsernameServiceNameForm;
		this.requestDelegatableToken = requestDelegatableToken;
		this.gssCredential = gssCredential;
	}

	@Override
	public byte[] run() throws Exception {
		GSSManager manager = GSSManager.getInstance();
		Oid mechanism = new Oid(KRB5_MECHANISM);
		GSSCredential credential = gssCredential;
		if (credential == null) {
			GSSName clientName = manager.createName(clientPrincipal.getName(), new Oid(KRB5_PRINCIPAL_NAME));
			credential = manager.createCredential(clientName, GSSCredential.DEFAULT_LIFETIME, mechanism, GSSCredential.INITIATE_ONLY);
		}
		// The user-name form is a full principal ("HTTP/host@REALM"), the host-based form
		// "service@host".
		Oid nameType = isUsernameServiceNameForm ? new Oid(KRB5_PRINCIPAL_NAME) : GSSName.NT_HOSTBASED_SERVICE;
		GSSName serviceName = manager.createName(servicePrincipalName, nameType);
		GSSContext context = manager.createContext(serviceName, mechanism, credential, GSSContext.DEFAULT_LIFETIME);
		try {
			context.requestCredDeleg(requestDelegatableToken);
			return context.initSecContext(new byte[0], 0, 0);
		} finally {
			context.dispose();
		}
	}
}
