package com.zallador.g11n.text.formatter;

/**
 * <p>It stores an address information that is specified by components of a postal
 * or billing address. They can be set by sub-specific setters, and retrieved by
 * getters. Getters return null for components that were not set.
 * </p>
 * 
 * <p> 
 * Example:
 * <p>
 * {@sample.java snippet ID:/com/zallador/g11n/text/formatter/AddressStyleEntity/000.txt normal}
 * <p>$
 * 
 */

public class AddressStyleEntity extends StyleEntity {
	//***************************************************************************
	// Field variables
	//***************************************************************************

	/*
	 * Static fields for address attributes.
	 */
	/** First line of the address. */
	public final static String ADDRESS1 = "ADDRESS1";

	/** Second line of the address. */
	public final static String ADDRESS2 = "ADDRESS2";

	/** Third line of the address. */
	public final static String ADDRESS3 = "ADDRESS3";

	/** Fourth line of the address. */
	public final static String ADDRESS4 = "ADDRESS4";

	/**
	 * Phonetic representation of all the address line components (first line through fourth line)
	 */
	public final static String ADDRESS_LINES_PHONETIC = "ADDRESS_LINES_PHONETIC";
	

	/** City */
	public final static String CITY = "CITY";	
	/** State of the address. */
	public final static String ADDRESS_STATE = "ADDRESS_STATE";

	/** Province of the address. */
	public final static String ADDRESS_PROVINCE = "ADDRESS_PROVINCE";

	/** County of the address. */
	public final static String COUNTY = "COUNTY";

	/** Country. */
	public final static String COUNTRY_REGION_ID = "COUNTRY_REGION_ID";

	/** Post code of the address. */
	public final static String POSTAL_CODE = "POSTAL_CODE";

	/** Parish of the address. */
	public final static String PARISH = "PARISH";

	/** Post Office of the address */
	public final static String POST_OFFICE = "POST_OFFICE";

	/** Region of the address. */
	public final static String REGION = "REGION";

	/** Island of the address. */
	public final static String ISLAND = "ISLAND";

	/** District of the address. */
	public final static String DISTRICT = "DISTRICT";

	/** Department of the address. */
	public final static String DEPARTMENT = "DEPARTMENT";

	/**
	 * Type tag that the constructor assigns to _styleEntityType, which marks every instance of
	 * this class as an address entity.
	 */
	public final static String STYLE_ENTITY_TYPE = "ADDR";

	//***************************************************************************
	// Constructors
	//***************************************************************************
	/**
	 * Creates an empty address entity.
	 */
	public AddressStyleEntity() {
		// Only the type tag is set. Every address component stays unset, and its getter returns
		// null until its setter is called.
		_styleEntityType = STYLE_ENTITY_TYPE;
	}

	//***************************************************************************
	// Setters
	//***************************************************************************

	/**
	 * Sets the first address line of the AddressEntity.
	 * @param addressLine1 first address line to be set
	 * @see #getAddressLine1()
	 */
	public void setAddressLine1(String addressLine1) {
		// Each component is stored in _entityValueTable under its constant key. Calling a setter
		// again replaces the earlier value for that key.
		_entityValueTable.put(ADDRESS1, addressLine1);
	}

	/**
	 * Sets the second address line of the AddressEntity.
	 * @param addressLine2 second address line to be set
	 * @see #getAddressLine2()
	 */
	public void setAddressLine2(String addressLine2) {
		_entityValueTable.put(ADDRESS2, addressLine2);
	}

	/**
	 * Sets the third address line of the AddressEntity.
	 * @param addressLine3 third address line to be set
	 * @see #getAddressLine3()
	 */
	public void setAddressLine3(String addressLine3) {
		_entityValueTable.put(ADDRESS3, addressLine3);
	}

	/**
	 * Sets the fourth address line of the AddressEntity.
	 * @param addressLine4 fourth address line to be set
	 * @see #getAddressLine4()
	 */
	public void setAddressLine4(String addressLine4) {
		_entityValueTable.put(ADDRESS4, addressLine4);
	}
	
	/**
	 * Sets the city of the AddressEntity.
	 * @param city the city to be set
	 * @see #getCity()
	 */
	public void setCity(String city) {
		_entityValueTable.put(CITY, city);
	}
	
	/**
	 * Sets the postal code of the AddressEntity.
	 * @param postalCode the postal code to be set
	 * @see #getPostalCode()
	 */
	public void setPostalCode(String postalCode) {
		_entityValueTable.put(POSTAL_CODE, postalCode);
	}

	/**
	 * Sets the country of the AddressEntity.
	 * @param country string representation of country (ISO standard)
	 * @see #getCountryRegionID()
	 */
	public void setCountryRegionID(String country) {
		// The value stored here is what AddressFormatter reads through getCountryRegionID and uses
		// as the to-territory of its locale context.
		_entityValueTable.put(COUNTRY_REGION_ID, country);
	}

	/**
	 * Sets the county of the AddressEntity.
	 * @param county county to be set
	 * @see #getCounty()
	 */
	public void setCounty(String county) {
		_entityValueTable.put(COUNTY, county);
	}

	/**
	 * Sets the address province of the AddressEntity.
	 * @param province to be set
	 * @see #getAddressProvince()
	 */
	public void setAddressProvince(String province) {
		_entityValueTable.put(ADDRESS_PROVINCE, province);
	}
	
	/**
	 * Sets the address line phonetic of the AddressEntity.
	 * @param addressLinePhonetic line phonetic to be set
	 * @see #getAddressLinesPhonetic()
	 */
	public void setAddressLinesPhonetic(String addressLinePhonetic) {
		// One value covers the phonetic form of all four address lines together, not one value per
		// line.
		_entityValueTable.put(ADDRESS_LINES_PHONETIC, addressLinePhonetic);
	}

	
	//***************************************************************************
	// Getters
	// 
	
	/**
	 * Returns first address line of the entity
	 * @return first address line of the entity
	 * @see #setAddressLine1(String)
	 */
	public String getAddressLine1() {
		// The getters cast the stored value to String. They return null for a component that was
		// never set.
		return (String) _entityValueTable.get(ADDRESS1);
	}
	/**
	 * Returns second address line of the entity
	 * @return second address line of the entity
	 * @see #setAddressLine2(String)
	 */
	public String getAddressLine2() {
		return (String) _entityValueTable.get(ADDRESS2);
	}
	/**
	 * Returns third address line of the entity
	 * @return the third address line of the entity
	 * @see #setAddressLine3(String)
	 */
	public String getAddressLine3() {
		return (String) _entityValueTable.get(ADDRESS3);
	}
	
	/**
	 * Returns fourth address line of the entity
	 * @return the fourth address line of the entity
	 * @see #setAddressLine4(String)
	 */
	public String getAddressLine4() {
		return (String) _entityValueTable.get(ADDRESS4);
	}
	
	/**
	 * Returns city of the entity
	 * @return the city of the entity
	 * @see #setCity(String)
	 */
	public String getCity() {
		return (String) _entityValueTable.get(CITY);
	}

	
	/**
	 * Returns address province of the entity
	 * @return address province of the entity
	 * @see #setAddressProvince(String)
	 */
	public String getAddressProvince() {
		return (String) _entityValueTable.get(ADDRESS_PROVINCE);
	}

	/**
	 * Returns address state of the entity
	 * @return address state of the entity
	 * @see #setAddressState(String)
	 */
	public String getAddressState() {
		// State and province are stored under separate keys, so both can be set on the same entity
		// at once.
		return (String) _entityValueTable.get(ADDRESS_STATE);
	}

	/**
	 * Returns Parish of the entity
	 * @return Parish of the entity
	 */
	public String getParish() {
		return (String) _entityValueTable.get(PARISH);
	}

	/**
	 * Sets Parish
	 * @param parish parish to be set
	 */
	public void setParish(String parish) {
		_entityValueTable.put(PARISH, parish);
	}

	/**
	 * Returns Post Office of the entity
	 * @return Post Office of the entity
	 */
	public String getPostOffice() {
		return (String) _entityValueTable.get(POST_OFFICE);
	}

	/**
	 * Sets Post Office 
	 * @param po post office to be set
	 */
	public void setPostOffice(String po) {
		_entityValueTable.put(POST_OFFICE, po);
	}

	/**
	 * Returns region of the entity
	 * @return the region of the entity
	 */
	public String getRegion() {
		return (String) _entityValueTable.get(REGION);
	}

	/**
	 * Sets region 
	 * @param region region to be set
	 */
	public void setRegion(String region) {
		_entityValueTable.put(REGION, region);
	}

	/**
	 * Returns island of the entity
	 * @return the island of the entity
	 */
	public String getIsland() {
		return (String) _entityValueTable.get(ISLAND);
	}

	/**
	 * Sets island
	 * @param island island to be set 
	 */
	public void setIsland(String island) {
		_entityValueTable.put(ISLAND, island);
	}

	/**
	 * Returns district of the entity
	 * @return the district of the entity
	 */
	public String getDistrict() {
		return (String) _entityValueTable.get(DISTRICT);
	}

	/**
	 * Sets district
	 * @param district district to be set
	 */
	public void setDistrict(String district) {
		_entityValueTable.put(DISTRICT, district);
	}

	/**
	 * Returns department of the entity
	 * @return the department of the entity
	 */
	public String getDepartment() {
		return (String) _entityValueTable.get(DEPARTMENT);
	}

	/**
	 * Sets department
	 * @param dept department to be set
	 */
	public void setDepartment(String dept) {
		_entityValueTable.put(DEPARTMENT, dept);
	}

	/**
	 * Sets address state
	 * @param state adddress state to be set
	 */
	public void setAddressState(String state) {
		// Stored under ADDRESS_STATE, which getAddressState reads.
		_entityValueTable.put(ADDRESS_STATE, state);
	}

	/**
	 * Returns country of the entity
	 * @return the country of the entity
	 */
	public String getCountryRegionID() {
		return (String) _entityValueTable.get(COUNTRY_REGION_ID);
	}

	/**
	 * Returns county of the entity
	 * @return county of the entity
	 */
	public String getCounty() {
		return (String) _entityValueTable.get(COUNTY);
	}

	/**
	 * Returns postal code of the entity
	 * @return the postal code of the entity
	 */
	public String getPostalCode() {
		return (String) _entityValueTable.get(POSTAL_CODE);
	}

	/**
	 * Returns address line phonetic of the entity
	 * @return address line phonetic of the entity
	 * @see #setAddressLinesPhonetic(String)
	 */
	public String getAddressLinesPhonetic() {
		return (String) _entityValueTable.get(ADDRESS_LINES_PHONETIC);
	}

}
