package com.solrator.toolkit.credentials;

// Maps enum ordinals to the case labels used by switch statements
class
WriterModeSwitchMap
{
	/**
	 * Operation labels match those in CredentialModeSwitchMap.
	 */
	static final int[]	operationOrdinalMap = new int[ CreationMode.values().length ];
	static final int[]	writerOrdinalMap = new int[ CredentialWriterType.values().length ];
	static
	{
		// "operations" map
		try {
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
			// Only TOKEN_WRITER gets a label here, so label 1 in this map means a different writer
			// than label 1 in CredentialModeSwitchMap.
			writerOrdinalMap[ CredentialWriterType.TOKEN_WRITER.ordinal() ] = 1;
		} catch( NoSuchFieldError nsfe ) {}
	}	
}
