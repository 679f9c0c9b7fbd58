/*
 * CredentialWriter whose work goes to a SingleLoginCredentialWriter built on the given JNIELI.
 */
package com.solrator.toolkit.credentials;

final class
SingleLoginWriter
    extends CredentialWriter
{
    SingleLoginWriter(JNIELI loginInterface)
    {
	super();
	engine = new SingleLoginCredentialWriter(loginInterface);
    }

    public String getType()
    {
	return( "SingleLoginWriter" );
    }
}
