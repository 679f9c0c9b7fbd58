/*
 * Fills, once at class load, one table for CreationMode with labels 1 to 3 and one for writer
 * types with labels 1 to 4, indexed by ordinal so the labels do not depend on enum declaration
 * order.
 */
package com.solrator.toolkit.credentials;

// Maps enum ordinals to the case labels used by switch statements
class
CredentialModeSwitchMap
{
	static final int[]	operationOrdinalMap = new int[ CreationMode.values().length ];
	static final int[]	writerOrdinalMap = new int[ CredentialWriterType.values().length ];
	static
	{
		// "operations" map
		try {
			// Catching NoSuchFieldError lets the table still be built when a constant is absent at
			// run time; that entry, like any unlisted constant, stays 0.
			operationOrdinalMap[ CreationMode.CREATE.ordinal() ] = 1;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			operationOrdinalMap[ CreationMode.RECOVER.ordinal() ] = 2;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			operationOrdinalMap[ CreationMode.AUTO_DETECT.ordinal() ] = 3;
		} catch( NoSuchFieldError nsfe ) {}

		// "writer" map
		try {
			writerOrdinalMap[ CredentialWriterType.FILENAME_PROFILE_WRITER.ordinal() ] = 1;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			writerOrdinalMap[ CredentialWriterType.PKCS12_WRITER.ordinal() ] = 2;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			writerOrdinalMap[ CredentialWriterType.ROAMING_WRITER.ordinal() ] = 3;
		} catch( NoSuchFieldError nsfe ) {}
		try {
			writerOrdinalMap[ CredentialWriterType.STREAM_PROFILE_WRITER.ordinal() ] = 4;
		} catch( NoSuchFieldError nsfe ) {}
	}	
}
