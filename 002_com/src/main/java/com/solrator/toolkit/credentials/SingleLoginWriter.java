package com.solrator.toolkit.credentials;

final class
SingleLoginWriter
    extends CredentialWriter
{
    SingleLoginWriter()
    {
	super();
	// The engine is set after super(), so it replaces any value the base constructor may have set.
	engine = new SingleLoginCredentialWriter();
    }

    public String getType()
    {
	return( "SingleLoginWriter" );
    }
}
