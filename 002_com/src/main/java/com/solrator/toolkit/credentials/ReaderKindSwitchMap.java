/*
 * Labels nine reader types 1 to 9 by ordinal at class load, covering the PKCS12, single-login EPF
 * and UAL readers that ReaderKindOrderSwitchMap leaves out.
 */
package com.solrator.toolkit.credentials;

// Maps enum ordinals to the case labels used by switch statements
class
ReaderKindSwitchMap
{
	/**
	 * Sized to the full ReaderType count so every ordinal is a valid index; types not assigned
	 * below keep label 0.
	 */
	static final int[]	readerOrdinalMap = new int[ ReaderType.values().length ];
	static
	{
		// "reader" map
		try {
			// Each assignment is wrapped separately so a NoSuchFieldError for one constant leaves
			// the others labelled.
			readerOrdinalMap[ ReaderType.CREDENTIAL_CREATOR.ordinal() ] = 1;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.CREDENTIAL_RECOVERER.ordinal() ] = 2;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal() ] = 3;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.FILENAME_PROFILE_READER.ordinal() ] = 4;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.PKCS12_READER.ordinal() ] = 5;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.ROAMING_READER.ordinal() ] = 6;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.SINGLE_LOGIN_READER_EPF.ordinal() ] = 7;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.STREAM_PROFILE_READER.ordinal() ] = 8;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.UAL_READER.ordinal() ] = 9;
		} catch( NoSuchFieldError nsfe ) {}
	}	
}
