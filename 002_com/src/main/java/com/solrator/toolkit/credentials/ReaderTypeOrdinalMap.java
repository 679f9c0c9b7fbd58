package com.solrator.toolkit.credentials;

/** 
 * Maps ReaderType ordinals to the indexes used when switching on a credential type.
 */
class ReaderTypeOrdinalMap
{
	/**
	 * Slots for types not set below stay 0.
	 */
	final static int[] readerTypeIndexes = new int[ReaderType.values().length];

	static {
		// A constant missing from ReaderType leaves its slot 0 instead of failing class
		// initialization.
		try
		{
		    readerTypeIndexes[ReaderType.TOKEN_READER.ordinal()]=1;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[ReaderType.TOKEN_CREDENTIAL_CREATOR.ordinal()]=2;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[ReaderType.TOKEN_CREDENTIAL_RECOVERER.ordinal()]=3;
		}
		catch (NoSuchFieldError e) {}
		 
		try
		{
		    readerTypeIndexes[ReaderType.TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER.ordinal()]=4;
		}
		catch (NoSuchFieldError e) {}
	}

}
