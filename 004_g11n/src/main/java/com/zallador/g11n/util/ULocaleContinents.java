package com.zallador.g11n.util;

import java.util.ListResourceBundle;

/**
 * Maps ISO-3166 country codes to the continent group used in ULocale regions.
 */
public class ULocaleContinents extends ListResourceBundle {

  /**
   * Entries below refer to this array by index (0 ASIA, 2 AMERICA, 3 EUROPE, 7 MIDDLE_EAST), so
   * reordering it changes every mapping that uses an index.
   */
  private static String continents[]={"ASIA","AFRICA","AMERICA","EUROPE","AUSTRALIA","ANTARCTICA","OTHER","MIDDLE_EAST"};

  /**
   * Returns the shared static array itself, not a copy.
   */
  protected Object[][] getContents() {
    return contents;
  }


  /**
   * A value of "" means the country gets no continent group. A code missing here throws
   * MissingResourceException on lookup, which ULocale also treats as no group.
   */
  private static Object contents[][]={
    {"AE",continents[0]},       // UNITED ARAB EMIRATES
    {"AL",continents[3]},       // ALBANIA
    {"AR",continents[2]},       // ARGENTINA
    {"AT",""},                  // AUSTRIA 
    {"AU",continents[4]},       // AUSTRALIA 
    {"BE",continents[3]},       // BELGIUM
    {"BG",""},                  // BULGARIA
    {"BH",""},                  // BAHRAIN
    {"BO",continents[2]},       // BOLIVIA
    {"BR",""},                  // BRAZIL
    {"BY",""},                  // BELARUS
    {"CA",continents[2]},       // CANADA
    {"CH",continents[3]},       // SWITZERLAND
    {"CL",""},                  // CHILE
    {"CN",continents[0]},       // CHINA
    {"CO",continents[2]},       // COLOMBIA
    {"CR",""},                  // COSTA RICA
    {"CZ",continents[3]},       // CZECH REPUBLIC
    {"DE",continents[3]},       // GERMANY
    {"DK",continents[3]},       // DENMARK
    {"DO",""},                  // DOMINICAN REPUBLIC
    {"DZ",""},                  // ALGERIA
    {"EC",""},                  // ECUADOR
    {"EE",""},                  // ESTONIA
    {"EG",""},                  // EGYPT 
    {"ES",continents[3]},       // SPAIN
    {"FI",continents[3]},       // FINLAND
    {"FR",continents[3]},       // FRANCE
    {"GB",continents[3]},       // UNITED KINGDOM
    {"GR",continents[3]},       // GREECE
    {"GT",""},                  // GUATEMALA
    {"HK",continents[0]},       // HONG KONG
    {"HN",""},                  // HONDURAS
    {"HR",continents[3]},       // CROATIA
    {"HU",continents[3]},       // HUNGARY 
    {"IE",continents[3]},       // IRELAND
    {"IL",continents[7]},       // ISRAEL
    {"IN",continents[0]},       // INDIA
    {"IQ",""},                  // IRAQ
    {"IS",continents[3]},       // ICELAND
    {"IT",continents[3]},       // ITALY
    {"JO",continents[7]},       // JORDAN
    {"JP",continents[0]},       // JAPAN
    {"KR",continents[0]},       // KOREA
    {"KW",""},                  // KUWAIT 
    {"LB",""},                  // LEBANON
    {"LT",continents[3]},       // LITHUANIA
    {"LU",continents[3]},       // LUXEMBOURG
    {"LV",continents[3]},       // LATVIA
    {"LY",""},                  // LIBYAN ARAB JAMAHIRIYA
    {"MA",""},                  // MOROCCO
    {"MK",continents[3]},       // MACEDONIA
    {"MX",continents[2]},       // MEXICO
    {"NI",""},                  // NICARAGUA
    {"NL",continents[3]},       // NETHERLANDS
    {"NO",continents[3]},       // NORWAY
    {"NZ",continents[6]},       // NEW ZEALAND
    {"OM",""},                  // OMAN
    {"PA",""},                  // PANAMA
    {"PE",""},                  // PERU
    {"PL",""},                  // POLAND
    {"PR",""},                  // PUERTO RICO
    {"PT",continents[3]},       // PORTUGAL
    {"PY",""},                  // PARAGUAY
    {"QA",""},                  // QATAR
    {"RO",continents[3]},       // ROMANIA
    {"RU",continents[3]},       // RUSSIAN FEDERATION 
    {"SA",""},                  // SAUDI ARABIA
    {"SD",continents[1]},       // SUDAN
    {"SE",""},                  // SWEDEN 
    {"SI",""},                  // SLOVENIA 
    {"SK",continents[3]},       // SLOVAKIA
    {"SV",continents[2]},       // EL SALVADOR
    {"SY", ""},                 // SYRIAN ARAB REPUBLIC
    {"TH",continents[0]},       // THAILAND
    {"TN",""},                  // TUNISIA
    {"TR",""},                  // TURKEY
    {"TW",continents[0]},       // TAIWAN
    {"UA",continents[3]},       // UKRAINE
    {"US",continents[2]},       // UNITED STATES
    {"UY",""},                  // URUGUAY
    {"VE",continents[2]},       // VENEZUELA
    {"YE",""},                  // YEMEN
    {"YU",continents[3]},       // YUGOSLAVIA
    {"ZA",continents[1]},       // SOUTH AFRICA
    
  };


}
