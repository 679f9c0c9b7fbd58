/*
 * Labels six reader types 1 to 6 by ordinal at class load, in a different order from
 * ReaderKindSwitchMap, so each switch must use the labels of its own table.
 */
package com.solrator.toolkit.credentials;

// Maps enum ordinals to the case labels used by switch statements
class
ReaderKindOrderSwitchMap
{
	static final int[]	readerOrdinalMap = new int[ ReaderType.values().length ];
	static
	{
		// "reader" map
		try {
			// A constant missing at run time is skipped; its entry and those of unlisted types
			// remain 0.
			readerOrdinalMap[ ReaderType.STREAM_PROFILE_READER.ordinal() ] = 1;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.FILENAME_PROFILE_READER.ordinal() ] = 2;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.CREDENTIAL_CREATOR.ordinal() ] = 3;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.CREDENTIAL_RECOVERER.ordinal() ] = 4;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER.ordinal() ] = 5;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			readerOrdinalMap[ ReaderType.ROAMING_READER.ordinal() ] = 6;
		} catch( NoSuchFieldError nsfe ) {}
	}	
}
