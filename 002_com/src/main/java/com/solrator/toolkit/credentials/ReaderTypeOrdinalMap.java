package com.solrator.toolkit.credentials;

/** 
 * Maps CredentialType ordinals to the indexes used when switching on a credential type.
 */
class ReaderTypeOrdinalMap
{
	/**
	 * Slots for types not set below stay 0.
	 */
	final static int[] readerTypeIndexes = new int[CredentialType.values().length];

	static {
		// A constant missing from CredentialType leaves its slot 0 instead of failing class
		// initialization.
		try
		{
		    readerTypeIndexes[CredentialType.TOKEN_READER.ordinal()]=1;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[CredentialType.TOKEN_CREDENTIAL_CREATOR.ordinal()]=2;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[CredentialType.TOKEN_CREDENTIAL_RECOVERER.ordinal()]=3;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[CredentialType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()]=4;
		}
		catch (NoSuchFieldError e) {}
	}

}
