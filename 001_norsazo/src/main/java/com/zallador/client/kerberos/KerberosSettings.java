package com.zallador.client.kerberos;

/**
 * Client Kerberos settings: the JAAS login context, the client principal and password, and the
 * service principal with the form its name is written in.
 */
public class KerberosSettings {

	/** The forms of a service principal name; each prints as the text KerberosUtil reads back. */
	public enum ServicePrincipalFromTypes {
		/** A Kerberos principal name, e.g. "HTTP/host.example.com@EXAMPLE.COM". */
		USERNAME("username"),
		/** A host-based service name, e.g. "HTTP@host.example.com". */
		HOST_BASED("hostbased");

		private final String text;

		ServicePrincipalFromTypes(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private String jaasContext;
	private String principal;
	private String password;
	private String servicePrincipalName;
	private ServicePrincipalFromTypes servicePrincipalNameForm;

	public String getJaasContext() {
		return jaasContext;
	}

	public void setJaasContext(String jaasContext) {
		this.jaasContext = jaasContext;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServicePrincipalName() {
		return servicePrincipalName;
	}

	public void setServicePrincipalName(String servicePrincipalName) {
		this.servicePrincipalName = servicePrincipalName;
	}

	public ServicePrincipalFromTypes getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}

	public void setServicePrincipalNameForm(ServicePrincipalFromTypes servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}
}
