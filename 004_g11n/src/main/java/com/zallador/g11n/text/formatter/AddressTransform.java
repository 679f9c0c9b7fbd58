package com.zallador.g11n.text.formatter;

/** <p>
 * A collection of functions which are used for address formatting.
 * Address presentation uses functions from this class. AddressTransform
 * supports the following functions:
 * <ul>
 *   <li>getTerritoryName
 * </ul>
 * 
 * @exclude
 */
public class AddressTransform extends Transform {

	/**
	 * Entry point of this 'transform' class. The function named by funcName is
	 * invoked with the given value.
	 * @param funcName name of the function which is to be invoked
	 * @param value data which is to be used as input to the function
	 * @return String value of the transformation, or null if the function is not known.
	 */
	@Override
	public String getTransformedValue(String funcName, String value) {

		// Stays null for any function name other than getTerritoryName.
		String transformed = null;

		// The function name is matched case-insensitively.
		if ("getTerritoryName".equalsIgnoreCase(funcName)) {
			try {
				// If the territory name cannot be read, the territory code itself is returned in
				// its place.
				transformed = getTerritoryName(value);
			} catch (DAOException e) {
				// Fall back to the untransformed value.
				transformed = value;
			}
		}

		return transformed;
	}

	/**
	 * Returns the TerritoryName for the provided territoryCode.
	 * @param terrCode TerritoryCode whose name is desired.
	 * @return Name of the territory in the from-language of the localeContext,
	 *         or null if the to-territory equals the from-territory.
	 * @throws DAOException
	 */
	private String getTerritoryName(String terrCode) throws DAOException {
	
		String transformed = null;

		// No territory name is shown when the target territory is the
		// same as the source territory
		if (localeContext != null
			&& localeContext.getToTerritoryCode() != null
			&& localeContext.getToTerritoryCode().equals(
				localeContext.getFromTerritoryCode())) {
			// When the to-territory equals the from-territory, no territory name is produced, and
			// the caller receives null.
			return null;
		} else if (localeContext == null) {
			// Without a locale context, the territory code itself is returned.
			return terrCode;
		} else {

			// The name is looked up in the from-language of the locale context.
			transformed =
				dao.getTerritoryName(terrCode, localeContext.getFromLanguageCode());
		}
		return transformed;
	}
}
