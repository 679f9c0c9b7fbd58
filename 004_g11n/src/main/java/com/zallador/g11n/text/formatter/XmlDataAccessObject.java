/*
 * Looks up formatter settings by parsing XML resources from the classpath with SAX, and caches the
 * results in the lookup tables inherited from DataAccessObject. Each query builds a reader for one
 * key and parses a custom data file first, if the seedDataDir system property names one, and then
 * the bundled seed file. The readers stop a parse early by throwing a SAXException that wraps
 * FoundException. Callers treat that exception as "match found", not as an error. Style format
 * codes are resolved by trying broader locale keys in turn, and the static clean method empties
 * every cache.
 */
package com.zallador.g11n.text.formatter;

import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso3166;
import com.zallador.g11n.util.iso639;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDataAccessObject extends DataAccessObject
{
	//private variables/constants
	private static String path = "com/zallador/g11n/text/formatter/resources/";
	private static String DEFAULT_SETTING_SEED_FILE_NAME = path + "DefaultSetting.xml";
	private static String ENT_ATTR_MAP_FILE_NAME = path + "EntityAttributeMap.xml";
	private static String FMT_CODE_LOCALE_MAP_SEED_FILE_NAME = path + "FormatCodeLocaleMap.xml";
	private static String FMT_LAYOUT_LIST_SEED_FILE_NAME = path + "FormatLayoutList.xml";
	/**
	 * Bare file name. It is appended to _customFilePath, so that property value must end with a
	 * path separator.
	 */
	private static String CUSTOM_FORMAT_DATA_FILE_NAME = "CustomFormatData.xml";

	private static ResourceBundle resourceBundle = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.FormatterResourceBundle",Locale.getDefault());
	/**
	 * Read once per instance from a system property. When it is null, every lookup uses only the
	 * seed files.
	 */
	private String _customFilePath = null;

	private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance(); 
	/**
	 * Created on the first lookup and then reused for every parse this instance makes.
	 */
	private SAXParser m_saxParser = null;

	//public functions
	public XmlDataAccessObject()
	{
		_customFilePath = System.getProperty("com.zallador.g11n.text.formatter.seedDataDir");
	}

	/**
	 * Builds the SAX parser lazily and returns the same one on later calls. Factory configuration
	 * and SAX failures become a DAOException with a localized message prefix.
	 */
	private SAXParser getSAXParser() throws DAOException
	{
		if (m_saxParser != null)
			return m_saxParser;

		try
		{
          		m_saxParser = saxParserFactory.newSAXParser();
		}
		catch(ParserConfigurationException parserConfException)
		{
			throw new DAOException(resourceBundle.getString("PARSER_CONFIG_ERR")+parserConfException.getMessage());
		}
		catch(SAXException saxException)
		{
			throw new DAOException(resourceBundle.getString("SAX_ERR")+saxException.getMessage());
		}
		return m_saxParser;
	}

	@Override
	public DefaultSetting getDefaultSetting(String entityType) throws DAOException
	{
		DefaultSettingReader dfReader = null;
		SAXParser saxParser = getSAXParser();

		if (entityType == null)
		{
			throw new DAOException(resourceBundle.getString("ENT_TYPE_NOT_SPEC_ERR"));
		}

		DefaultSetting defaultSetting = (DefaultSetting)_defaultSettingTable.get(entityType);

		if (defaultSetting != null)
		{
			return defaultSetting;
		}

		// The same reader parses the seed file and then the custom file, so it has seen both files
		// by the time its getters are read.
		dfReader = new DefaultSettingReader(entityType);
		InputStream seedStream=null, customStream=null;

		try
		{
			seedStream = getClass().getClassLoader().getResourceAsStream(DEFAULT_SETTING_SEED_FILE_NAME);
			saxParser.parse(new InputSource(seedStream), dfReader);
		}
		catch (Exception e)
		{
			throw new DAOException(resourceBundle.getString("FILE_READ_PARSE_ERR")+e.getMessage());
		}

		if (_customFilePath != null)
		{
			try
			{
				customStream = getClass().getClassLoader().getResourceAsStream(_customFilePath + CUSTOM_FORMAT_DATA_FILE_NAME);
				saxParser.parse(new InputSource(customStream), dfReader);
			}
			catch (Exception e)
			{
				throw new DAOException(resourceBundle.getString("FILE_READ_PARSE_ERR")+e.getMessage());
			}
		}

		// Only values the reader found are set, so any missing value keeps whatever
		// DefaultSetting's constructor gives it.
		defaultSetting = new DefaultSetting();

		String refLang = dfReader.getDefaultRefLang();
		String refTerr = dfReader.getDefaultRefTerr();
		String defStyle = dfReader.getDefaultStyle();

		if (refLang != null)
			defaultSetting.setReferenceLang(refLang);

		if (refTerr != null)
			defaultSetting.setReferenceTerr(refTerr);

		if (defStyle != null)
			defaultSetting.setDefaultStyle(defStyle);

		// The cache is keyed by entity type alone, so later calls for this type return this object
		// without parsing again.
		_defaultSettingTable.put(entityType, defaultSetting);

		return defaultSetting;
	}

	@Override
	public Vector getFormatLayouts(String styleFormatCode) throws DAOException
	{
		if (styleFormatCode == null)
		{
			throw new DAOException(resourceBundle.getString("INVALID_STYLE_FMT_CODE_ERR"));
		}

		Vector formatLayoutVariations = (Vector)_formatLayoutTable.get(styleFormatCode);

		FormatLayoutListReader fllReader = null;
		SAXParser saxParser = getSAXParser();

		// The parser is created before the cache check, so a parser configuration failure surfaces
		// even on a cache hit.
		if (formatLayoutVariations != null)
		{
			return formatLayoutVariations;
		}

		fllReader = new FormatLayoutListReader(styleFormatCode);
		InputStream seedStream=null, customStream=null;

		// Custom data is searched first, so a match there wins over the seed file.
		if (_customFilePath != null)
		{
			try
			{
				customStream = getClass().getClassLoader().getResourceAsStream(_customFilePath + CUSTOM_FORMAT_DATA_FILE_NAME); 
				saxParser.parse(new InputSource(customStream), fllReader);
			}
			catch (SAXException saxE)
			{
				// a SAXException wrapping FoundException signals a match
				if (saxE.getException() instanceof FoundException)
				{
					formatLayoutVariations = fllReader.getFormatLayoutVariations();
					_formatLayoutTable.put(styleFormatCode, formatLayoutVariations);
					return formatLayoutVariations;
				}
			}
			catch (Exception e)
			{
				throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
			}
		}

		try
		{
			seedStream = getClass().getClassLoader().getResourceAsStream(FMT_LAYOUT_LIST_SEED_FILE_NAME);
			saxParser.parse(new InputSource(seedStream), fllReader);
		}
		catch (SAXException saxE)
		{
			// a SAXException wrapping FoundException signals a match
			if (saxE.getException() instanceof FoundException)
			{
				formatLayoutVariations = fllReader.getFormatLayoutVariations();
				_formatLayoutTable.put(styleFormatCode, formatLayoutVariations);
				return formatLayoutVariations;
			}
			else
			{
				throw new DAOException(resourceBundle.getString("FILE_PARSE_ERR")+saxE.getMessage());
			}
		}
		catch (Exception e)
		{
			throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
		}

		// Reached only when the seed file parses to its end without a match. The result is then
		// null and nothing is cached, so the next call parses both files again.
		return formatLayoutVariations;
	}

	/**
	 * Resolves one exact combination of style, language and territory with no caching. It returns
	 * null when neither file matches, and getStyleFormatCode uses that to step to a broader key. A
	 * null language or territory is passed as is to the reader.
	 */
	private String getStyleFormatCodeHelper(String styleCode, String toLang, String toTerr) throws DAOException
	{
		if (styleCode == null)
		{
			throw new DAOException("INVALID_STYLE_CODE_ERR"); 
		}

		FormatCodeLocaleMapReader fclmReader = new FormatCodeLocaleMapReader(styleCode, toLang, toTerr);
		SAXParser saxParser = getSAXParser();
		InputStream seedStream=null, customStream=null;

		String styleFormatCode = null;

		if (_customFilePath != null)
		{
			try
			{
				customStream = getClass().getClassLoader().getResourceAsStream(_customFilePath + CUSTOM_FORMAT_DATA_FILE_NAME);
				saxParser.parse(new InputSource(customStream), fclmReader);
			}
			catch (SAXException saxE)
			{
				// a SAXException wrapping FoundException signals a match
				if (saxE.getException() instanceof FoundException)
				{
					styleFormatCode = fclmReader.getFormatCodeLocale();
					return styleFormatCode;
				}
			}
			catch (Exception e)
			{
				throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
			}
		}

		try
		{
			seedStream = getClass().getClassLoader().getResourceAsStream(FMT_CODE_LOCALE_MAP_SEED_FILE_NAME);
			saxParser.parse(new InputSource(seedStream), fclmReader);
		}
		catch (SAXException saxE)
		{
			// a SAXException wrapping FoundException signals a match
			if (saxE.getException() instanceof FoundException)
			{
				styleFormatCode = fclmReader.getFormatCodeLocale();
			}
			else
			{
				throw new DAOException(resourceBundle.getString("FILE_PARSE_ERR")+saxE.getMessage());
			}
		}
		catch (Exception e)
		{
			throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
		}

		return styleFormatCode;
	}

	@Override
	public String getStyle(String styleFormatCode) throws DAOException
	{
		if (styleFormatCode == null)
		{
			throw new DAOException(resourceBundle.getString("INVALID_STYLE_FMT_CODE_ERR"));
		}

		FormatLayoutListReader fllReader = new FormatLayoutListReader(styleFormatCode);
		SAXParser saxParser = getSAXParser();
		InputStream seedStream = null, customStream=null;

		String styleCode = null;

		if (_customFilePath != null)
		{
			try
			{
				customStream = getClass().getClassLoader().getResourceAsStream(_customFilePath + CUSTOM_FORMAT_DATA_FILE_NAME);
				saxParser.parse(new InputSource(customStream), fllReader);
			}
			catch (SAXException saxE)
			{
				// a SAXException wrapping FoundException signals a match
				if (saxE.getException() instanceof FoundException)
				{
					styleCode = fllReader.getStyle();
					return styleCode;
				}
			}
			catch (Exception e)
			{
				throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
			}
		}

		try
		{
			seedStream = getClass().getClassLoader().getResourceAsStream(FMT_LAYOUT_LIST_SEED_FILE_NAME);
			saxParser.parse(new InputSource(seedStream), fllReader);
		}
		catch (SAXException saxE)
		{
			// a SAXException wrapping FoundException signals a match
			if (saxE.getException() instanceof FoundException)
			{
				styleCode = fllReader.getStyle();
			}
			else
			{
				throw new DAOException(resourceBundle.getString("FILE_PARSE_ERR")+saxE.getMessage());
			}
		}
		catch (Exception e)
		{
			throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
		}

		return styleCode;
	}

	/**
	 * Fills in a blank or missing country with the language's default region from iso639. It then
	 * delegates using the context's RFC 3066 tag as the language.
	 */
	public String getStyleFormatCode(String styleCode, iContext toIContext) throws DAOException
	{
		String country = toIContext.getISOCountry();
		if(country == null || "".equals(country.trim()))
		{
			String lang = toIContext.getISOLanguage();
			country = iso639.getDefaultRegion(lang);
		}
		return getStyleFormatCode(styleCode, toIContext.getRfc3066(), country);
	}

	@Override
	public String getStyleFormatCode(String styleCode, String toLang, String toTerr) throws DAOException
	{
		String styleFormatCode = null;

		if (styleCode == null)
		{
			throw new DAOException(resourceBundle.getString("MISS_VALUE_STYLE_CODE_ERR"));
		}

		// Null language or territory becomes "-" before the cache key is built. For example, style
		// "S" with language "en" and a null territory is cached under "S-en--", and the first
		// helper call passes "-" as the territory.
		if (toLang == null)
		{
			toLang = "-";
		}

		if (toTerr == null)
		{
			toTerr = "-";
		}

		styleFormatCode = (String)_formatCodeTable.get(styleCode+"-"+toLang+"-"+toTerr);
		if (styleFormatCode != null)
			return styleFormatCode;

		// Fallback order runs from exact language and territory, to territory only, to language
		// only, to neither. The first non-null answer stops the search.
		styleFormatCode = getStyleFormatCodeHelper(styleCode, toLang, toTerr);

		if (styleFormatCode == null)
		{
			styleFormatCode = getStyleFormatCodeHelper(styleCode, null, toTerr);
		}
		if (styleFormatCode == null)
		{
			styleFormatCode = getStyleFormatCodeHelper(styleCode, toLang, null);
		}
		if (styleFormatCode == null)
		{
			styleFormatCode = getStyleFormatCodeHelper(styleCode, null, null);
		}
		
		// When all four attempts fail, the call throws and nothing is cached, so a repeated bad
		// request parses the files every time.
		if (styleFormatCode == null)
		{
			throw new DAOException(resourceBundle.getString("INVALID_STYLE_CODE_ERR")+styleCode);
		}

		// The result is stored under the requested key even when a broader fallback produced it,
		// so the next identical request skips all four helper calls.
		_formatCodeTable.put(styleCode+"-"+toLang+"-"+toTerr, styleFormatCode);

		return styleFormatCode;
	}

	@Override
	public Vector getStyleEntityAttributes(String styleEntityCode) throws DAOException
	{
		if (styleEntityCode == null)
		{
			throw new DAOException(resourceBundle.getString("INVALID_STYLE_ENTITY_CODE_ERR"));
		}

		Vector styleEntityAttributes = (Vector)_layoutAttributeTable.get(styleEntityCode);

		EntityAttributeMapReader eamReader = null;
		SAXParser saxParser = getSAXParser();

		if (styleEntityAttributes != null)
		{
			return styleEntityAttributes;
		}

		eamReader = new EntityAttributeMapReader(styleEntityCode);
		InputStream seedStream=null, customStream=null;

		// Follows the same custom-then-seed order and the same FoundException handling as
		// getFormatLayouts, using the entity attribute map as the seed file.
		if (_customFilePath != null)
		{
			try
			{
				customStream = getClass().getClassLoader().getResourceAsStream(_customFilePath + CUSTOM_FORMAT_DATA_FILE_NAME);
				saxParser.parse(new InputSource(customStream), eamReader);
			}
			catch (SAXException saxE)
			{
				// a SAXException wrapping FoundException signals a match
				if (saxE.getException() instanceof FoundException)
				{
					styleEntityAttributes = eamReader.getStyleEntityAttributes();
					_layoutAttributeTable.put(styleEntityCode, styleEntityAttributes);
					return styleEntityAttributes;
				}
			}
			catch (Exception e)
			{
				throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
			}
		}

		try
		{
			seedStream = getClass().getClassLoader().getResourceAsStream(ENT_ATTR_MAP_FILE_NAME);
			saxParser.parse(new InputSource(seedStream), eamReader);
		}
		catch (SAXException saxE)
		{
			// a SAXException wrapping FoundException signals a match
			if (saxE.getException() instanceof FoundException)
			{
				styleEntityAttributes = eamReader.getStyleEntityAttributes();
				_layoutAttributeTable.put(styleEntityCode, styleEntityAttributes);
			}
			else
			{
				throw new DAOException(resourceBundle.getString("FILE_PARSE_ERR")+saxE.getMessage());
			}
		}
		catch (Exception e)
		{
			throw new DAOException(resourceBundle.getString("FILE_READ_ERR")+e.getMessage());
		}

		// Null when the seed file has no entry for the code. In that case the table is left
		// untouched.
		return styleEntityAttributes;
	}

	@Override
	public String getTerritoryName(String terrCode, String lang) throws DAOException
	{
		// With no language given, the territory code itself is returned as its display name.
		if(lang == null)
			return terrCode;

		// The language tag is split on "-" into up to three Locale parts, in the order language,
		// country, variant. For example, "en-US" becomes Locale("en", "US"). An empty string,
		// which gives zero tokens, or a tag with four or more parts falls back to the JVM default
		// locale.
		StringTokenizer st = new StringTokenizer(lang, "-");
		Locale loc = null;
		switch(st.countTokens())
		{
			case 1:
				loc = new Locale(st.nextToken());
				break;
			case 2:
				loc = new Locale(st.nextToken(), st.nextToken());
				break;
			case 3:
				loc = new Locale(st.nextToken(), st.nextToken(), st.nextToken());
				break;
			default:
				loc = Locale.getDefault();
		}
		return iso3166.getDisplayName(terrCode, loc);
	}

	/**
	 * Replaces every inherited cache table with an empty one, so the next lookups reread the XML
	 * files. Because it is static, it affects every instance at once.
	 */
	public static void clean()
	{
		_defaultSettingTable = new Hashtable();
		_formatCodeTable = new Hashtable();
		_formatLayoutTable = new Hashtable();
		_layoutAttributeTable = new Hashtable();
		_territoryNameTable = new Hashtable();
	}
}
