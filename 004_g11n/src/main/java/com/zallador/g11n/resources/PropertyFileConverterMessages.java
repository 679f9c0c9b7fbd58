package com.zallador.g11n.resources;

import java.util.ListResourceBundle;

/**
 * This class represents the resource bundle for the
 * PropertyFileConverter Application in English.
 */
public class PropertyFileConverterMessages extends ListResourceBundle 
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.ListResourceBundle#getContents()
	 */
	protected Object[][] getContents() 
	{
		// In these templates a doubled quote prints a single quote, so ''{0}'' shows the name
		// inside single quotes. {1,number,integer} formats the position as a whole number.
		// badTokenStart uses only arguments 0 and 2, so it shares the argument layout of
		// badTokenPart. The usage lines are indented seven spaces, the length of "usage: ".
		return contents;
	}
	
	/*
	 * CONTENTS:-
	 * This section contains the messages (identified as keys) that can be
	 * used in this program and their corresponding values. Modifications
	 * should be made in strings assigned to the 'value' component here.
	 */
	static final Object[][] contents = { 
		{ "programName", "Property File Converter" },
		{ "usage", "usage: PropertyFileConverter propfile package bundlename " +
				"locale [-convertInts] [-pseudo] [-dir ''working_dir'']\n" +
				"       propfile - fully qualified pathname to the properties file\n" +
				"       package - the target package\n" +
				"       bundlename - the name of the target resource bundle\n" +
				"       locale - the locale string. Ex. en-US or fr_FR\n" +
				"       convertInts - converts values that are integer-like to class Integer\n" +
				"       pseudo - pseudo translates values\n" +
				"       dir working_dir - put the output into directory working_dir\n" 
		},
		{ "noPropFile", "Properties file {0} does not exist." },
		{ "unknownArgument", "Unknown argument: {0}" },
		{ "badFilenameStart", "The first character in the name ''{0}'' is not legal in Java." },
		{ "badFilenamePart", "The character at position {1,number,integer} in the name ''{0}'' " +
			"is not legal in Java" },
		{ "badTokenStart", "The first character in the token ''{0}'' in the package name " +
			"''{2}'' is not legal in Java." },
		{ "badTokenPart", "The character at position {1,number,integer} in the token ''{0}'' in " +
			"the package name ''{2}'' is not legal in Java" },
		{ "workingDirRequired", "The working directory must be entered with option -dir." },
		{ "errorLoadingProperties", "IOException: Cannot load the properties file." } 
	};
}
