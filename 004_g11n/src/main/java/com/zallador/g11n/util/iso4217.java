package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.util.Locale;
import java.util.ResourceBundle;

/*******************************************************************************
	Represents ISO 4217 Currency codes.
*******************************************************************************/
public class iso4217
{

	/**
	 * Both tables stay null if the bundle fails to load.
	 */
	static String[] ms_validCodes;
	static String[][] ms_countryCurrencies;

	static
	{
		String sBundle = "com.zallador.g11n.util.data.iso4217";
		try
		{
			ResourceBundle res = ResourceBundle.getBundle(sBundle);
			ms_validCodes = (String[]) res.getObject("validCodes");
			ms_countryCurrencies = (String[][]) res.getObject("countryCurrencies");

		}
		catch (Exception e)
		{
			DEBUG.println("[GLN.001.0001C] Cannot load static data: ''" + sBundle + "''", 10);
		}
	}

	public static String getCountryCurrency(String p_sCountry)
	{
		if (p_sCountry == null)
			return "";

		// The country is validated case-insensitively, including reserved codes. The lookup itself
		// uses p_sCountry as passed, not normalized.
		if (iso3166.exists(p_sCountry))
		  return ArrayUtils.getString(ms_countryCurrencies, p_sCountry);
		else
		  return "";
	}

	//Determines whether this currency code is defined according to ISO 4217.
	public static boolean exists(String p_sCurrency)
	{
		if(p_sCurrency == null )
			return false;
		// The lookup uses the caller's case. normalize() upper-cases only after this succeeds.
		return ArrayUtils.contains(ms_validCodes, p_sCurrency);
	}

	//If p_sCurrency is found in code table then the upper-case code is returned.
	//else returns null
	public static String normalize(String p_sCurrency)
	{
		if(p_sCurrency == null )
			return null;

		if(exists(p_sCurrency))
			return p_sCurrency.toUpperCase();
		return null;

	}

	//return a read-only collection approved alpha codes
	public static String[] getAvailable()
	{
	  // Returns the shared array itself, not a copy.
	  return ms_validCodes;
	}

	//Calls getDisplayName(p_sCurrency, Locale.getDefault)
	public static String getDisplayName(String p_sCurrency)
	{
	  return getDisplayName(p_sCurrency, Locale.getDefault());
	}

	//return the display name for iso 4217 currency code p_sCurrency.
	public static String getDisplayName(String p_sCurrency, Locale p_loc)
	{
		//non-null and get a case-independent hit
		if (p_sCurrency == null)
			return null;

		try
		{
            //get the name
            ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.iso4217DisplayNames", p_loc);
            // Keys are upper-case codes. A missing bundle or key returns the code unchanged.
            return res.getString(p_sCurrency.toUpperCase());
  		}
		catch(Exception e)
		{
			return p_sCurrency;
		}
	}


	// returns true if currency is EUR, false in all other cases
	public static boolean isCurrencyEuro(String id)
	{
		if(id == null) return false;
		return (id.equalsIgnoreCase("EUR"));
	}

} // End iso4217 class
