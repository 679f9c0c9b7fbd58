/*
 * Holds a table of three-column rows (a three-digit UN M49 code, an English name, and a
 * three-letter code that is empty for the world and region rows) and a sorted set of codes that
 * the two static methods check against. The set holds the world code, every region code from the
 * table, and "891". Rows with a three-letter code, and "830" and "833", are not in it. The methods
 * read only the set, never the table, so a code added to the table is not accepted until it is
 * also added in the static block.
 */
package com.zallador.g11n.util.data;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * UnM49 ISO 3166-1 Country Codes
 * 
 */
public class M49Data 
{

	/** 
	 *	Country Codes according to UN M49 standard
	 */

	public static final String[][] data = {
		{"001","World",""},
		{"004","Afghanistan","AFG"},
		{"248","\u00c5land Islands","ALA"},
		{"008","Albania","ALB"},
		{"012","Algeria","DZA"},
		{"016","American Samoa","ASM"},
		{"020","Andorra","AND"},
		{"024","Angola","AGO"},
		{"660","Anguilla","AIA"},
		{"028","Antigua and Barbuda","ATG"},
		{"032","Argentina","ARG"},
		{"051","Armenia","ARM"},
		{"533","Aruba","ABW"},
		{"036","Australia","AUS"},	
		{"040","Austria","AUT"},
		{"031","Azerbaijan","AZE"},
		{"044","Bahamas","BHS"},
		{"048","Bahrain","BHR"},
		{"050","Bangladesh","BGD"},
		{"052","Barbados","BRB"},
		{"112","Belarus","BLR"},
		{"056","Belgium","BEL"},
		{"084","Belize","BLZ"},
		{"204","Benin","BEN"},
		{"060","Bermuda","BMU"},
		{"064","Bhutan","BTN"},
		{"068","Bolivia","BOL"},
		{"070","Bosnia and Herzegovina","BIH"},
		{"072","Botswana","BWA"},
		{"076","Brazil","BRA"},
		{"092","British Virgin Islands","VGB"},
		{"096","Brunei Darussalam","BRN"},
		{"100","Bulgaria","BGR"},
		{"854","Burkina Faso","BFA"},
		{"108","Burundi","BDI"},
		{"116","Cambodia","KHM"},
		{"120","Cameroon","CMR"},
		{"124","Canada","CAN"},
		{"132","Cape Verde","CPV"},
		{"136","Cayman Islands","CYM"},
		{"140","Central African Republic","CAF"},
		{"148","Chad","TCD"},
		{"830","Channel Islands",""},
		{"152","Chile","CHL"},
		{"156","China","CHN"},
		{"344","Hong Kong Special Administrative Region of China","HKG"},
		{"446","Macao Special Administrative Region of China","MAC"},
		{"170","Colombia","COL"},
		{"174","Comoros","COM"},
		{"178","Congo","COG"},
		{"184","Cook Islands","COK"},
		{"188","Costa Rica","CRI"},
		{"384","C\u00f4te d'Ivoire","CIV"},
		{"191","Croatia","HRV"},
		{"192","Cuba","CUB"},
		{"196","Cyprus","CYP"},
		{"203","Czech Republic","CZE"},
		{"408","Democratic People's Republic of Korea","PRK"},
		{"180","Democratic Republic of the Congo","COD"},
		{"208","Denmark","DNK"},
		{"262","Djibouti","DJI"},
		{"212","Dominica","DMA"},
		{"214","Dominican Republic","DOM"},
		{"218","Ecuador","ECU"},
		{"818","Egypt","EGY"},
		{"222","El Salvador","SLV"},
		{"226","Equatorial Guinea","GNQ"},
		{"232","Eritrea","ERI"},
		{"233","Estonia","EST"},
		{"231","Ethiopia","ETH"},
		{"234","Faeroe Islands","FRO"},
		{"238","Falkland Islands (Malvinas)","FLK"},
		{"242","Fiji","FJI"},
		{"246","Finland","FIN"},
		{"250","France","FRA"},
		{"254","French Guiana","GUF"},
		{"258","French Polynesia","PYF"},
		{"266","Gabon","GAB"},
		{"270","Gambia","GMB"},
		{"268","Georgia","GEO"},
		{"276","Germany","DEU"},
		{"288","Ghana","GHA"},
		{"292","Gibraltar","GIB"},
		{"300","Greece","GRC"},
		{"304","Greenland","GRL"},
		{"308","Grenada","GRD"},
		{"312","Guadeloupe","GLP"},
		{"316","Guam","GUM"},
		{"320","Guatemala","GTM"},
		{"324","Guinea","GIN"},
		{"624","Guinea-Bissau","GNB"},
		{"328","Guyana","GUY"},
		{"332","Haiti","HTI"},
		{"336","Holy See","VAT"},
		{"340","Honduras","HND"},
		{"348","Hungary","HUN"},
		{"352","Iceland","ISL"},
		{"356","India","IND"},
		{"360","Indonesia","IDN"},
		{"364","Iran (Islamic Republic of)","IRN"},
		{"368","Iraq","IRQ"},
		{"372","Ireland","IRL"},
		{"833","Isle of Man",""},
		{"376","Israel","ISR"},
		{"380","Italy","ITA"},
		{"388","Jamaica","JAM"},
		{"392","Japan","JPN"},
		{"400","Jordan","JOR"},
		{"398","Kazakhstan","KAZ"},
		{"404","Kenya","KEN"},
		{"296","Kiribati","KIR"},
		{"414","Kuwait","KWT"},
		{"417","Kyrgyzstan","KGZ"},
		{"418","Lao People's Democratic Republic","LAO"},
		{"428","Latvia","LVA"},
		{"422","Lebanon","LBN"},
		{"426","Lesotho","LSO"},
		{"430","Liberia","LBR"},
		{"434","Libyan Arab Jamahiriya","LBY"},
		{"438","Liechtenstein","LIE"},
		{"440","Lithuania","LTU"},
		{"442","Luxembourg","LUX"},
		{"450","Madagascar","MDG"},
		{"454","Malawi","MWI"},
		{"458","Malaysia","MYS"},
		{"462","Maldives","MDV"},
		{"466","Mali","MLI"},
		{"470","Malta","MLT"},
		{"584","Marshall Islands","MHL"},
		{"474","Martinique","MTQ"},
		{"478","Mauritania","MRT"},
		{"480","Mauritius","MUS"},
		{"175","Mayotte","MYT"},
		{"484","Mexico","MEX"},
		{"583","Micronesia (Federated States of)","FSM"},
		{"492","Monaco","MCO"},
		{"496","Mongolia","MNG"},
		{"500","Montserrat","MSR"},
		{"504","Morocco","MAR"},
		{"508","Mozambique","MOZ"},
		{"104","Myanmar","MMR"},
		{"516","Namibia","NAM"},
		{"520","Nauru","NRU"},
		{"524","Nepal","NPL"},
		{"528","Netherlands","NLD"},
		{"530","Netherlands Antilles","ANT"},
		{"540","New Caledonia","NCL"},
		{"554","New Zealand","NZL"},
		{"558","Nicaragua","NIC"},
		{"562","Niger","NER"},
		{"566","Nigeria","NGA"},
		{"570","Niue","NIU"},
		{"574","Norfolk Island","NFK"},
		{"580","Northern Mariana Islands","MNP"},
		{"578","Norway","NOR"},
		{"275","Occupied Palestinian Territory","PSE"},
		{"512","Oman","OMN"},
		{"586","Pakistan","PAK"},
		{"585","Palau","PLW"},
		{"591","Panama","PAN"},
		{"598","Papua New Guinea","PNG"},
		{"600","Paraguay","PRY"},
		{"604","Peru","PER"},
		{"608","Philippines","PHL"},
		{"612","Pitcairn","PCN"},
		{"616","Poland","POL"},
		{"620","Portugal","PRT"},
		{"630","Puerto Rico","PRI"},
		{"634","Qatar","QAT"},
		{"410","Republic of Korea","KOR"},
		{"498","Republic of Moldova","MDA"},
		{"638","R\u00e9union","REU"},
		{"642","Romania","ROU"},
		{"643","Russian Federation","RUS"},
		{"646","Rwanda","RWA"},
		{"654","Saint Helena","SHN"},
		{"659","Saint Kitts and Nevis","KNA"},
		{"662","Saint Lucia","LCA"},
		{"666","Saint Pierre and Miquelon","SPM"},
		{"670","Saint Vincent and the Grenadines","VCT"},
		{"882","Samoa","WSM"},
		{"674","San Marino","SMR"},
		{"678","Sao Tome and Principe","STP"},
		{"682","Saudi Arabia","SAU"},
		{"686","Senegal","SEN"},
		{"891","Serbia and Montenegro","SCG"},
		{"690","Seychelles","SYC"},
		{"694","Sierra Leone","SLE"},
		{"702","Singapore","SGP"},
		{"703","Slovakia","SVK"},
		{"705","Slovenia","SVN"},
		{"090","Solomon Islands","SLB"},
		{"706","Somalia","SOM"},
		{"710","South Africa","ZAF"},
		{"724","Spain","ESP"},
		{"144","Sri Lanka","LKA"},
		{"736","Sudan","SDN"},
		{"740","Suriname","SUR"},
		{"744","Svalbard and Jan Mayen Islands","SJM"},
		{"748","Swaziland","SWZ"},
		{"752","Sweden","SWE"},
		{"756","Switzerland","CHE"},
		{"760","Syrian Arab Republic","SYR"},
		{"762","Tajikistan","TJK"},
		{"764","Thailand","THA"},
		{"807","The former Yugoslav Republic of Macedonia","MKD"},
		{"626","Timor-Leste","TLS"},
		{"768","Togo","TGO"},
		{"772","Tokelau","TKL"},
		{"776","Tonga","TON"},
		{"780","Trinidad and Tobago","TTO"},
		{"788","Tunisia","TUN"},
		{"792","Turkey","TUR"},
		{"795","Turkmenistan","TKM"},
		{"796","Turks and Caicos Islands","TCA"},
		{"798","Tuvalu","TUV"},
		{"800","Uganda","UGA"},
		{"804","Ukraine","UKR"},
		{"784","United Arab Emirates","ARE"},
		{"826","United Kingdom of Great Britain and Northern Ireland","GBR"},
		{"834","United Republic of Tanzania","TZA"},
		{"840","United States of America","USA"},
		{"850","United States Virgin Islands","VIR"},
		{"858","Uruguay","URY"},
		{"860","Uzbekistan","UZB"},
		{"548","Vanuatu","VUT"},
		{"862","Venezuela","VEN"},
		{"704","Viet Nam","VNM"},
		{"876","Wallis and Futuna Islands","WLF"},
		{"732","Western Sahara","ESH"},
		{"887","Yemen","YEM"},
		{"894","Zambia","ZMB"},
		{"716","Zimbabwe","ZWE"},
		
		{"002","Africa",""},
		{"014","Eastern Africa",""},
		{"017","Middle Africa",""},
		{"015","Northern Africa",""},
		{"018","Southern Africa",""},
		{"011","Western Africa",""},
		{"019","Americas",""},
		{"419","Latin America and the Caribbean",""},
		{"029","Caribbean",""},
		{"013","Central America",""},
		{"005","South America",""},
		{"021","Northern America",""},
		{"142","Asia",""},
		{"030","Eastern Asia",""},
		{"062","South-central Asia",""},
		{"035","South-eastern Asia",""},
		{"145","Western Asia",""},
		{"150","Europe",""},
		{"151","Eastern Europe",""},
		{"154","Northern Europe",""},
		{"039","Southern Europe",""},
		{"155","Western Europe",""},
		{"009","Oceania",""},
		{"053","Australia and New Zealand",""},
		{"054","Melanesia",""},
		{"057","Micronesia",""},
		{"061","Polynesia",""}
	};

	/**
	 * A TreeSet of strings iterates in natural string order. Every entry is exactly three digits,
	 * so this order matches numeric order, for example "001", "002", "005", "009", "011". It is
	 * static and shared by every caller of the methods below, and it is filled once when the class
	 * is initialized.
	 */
	protected static TreeSet<String> hs = new TreeSet<String>();
	static {
		// This is the only entry that also appears in the table as a row with a three-letter code
		// ("SCG"). Every other entry added here has an empty third column in the table.
		hs.add("891");
		hs.add("002");
		hs.add("014");
		hs.add("017");
		hs.add("015");
		hs.add("018");
		hs.add("011");
		hs.add("019");
		hs.add("419");
		hs.add("029");
		hs.add("013");
		hs.add("005");
		hs.add("021");
		hs.add("142");
		hs.add("030");
		hs.add("062");
		hs.add("035");
		hs.add("145");
		hs.add("150");
		hs.add("151");
		hs.add("154");
		hs.add("039");
		hs.add("155");
		hs.add("009");
		hs.add("053");
		hs.add("054");
		hs.add("057");
		hs.add("061");
		// Adding the world code last changes nothing, because the TreeSet sorts on insertion and
		// iteration still starts with "001".
		hs.add("001"); 		
	}
	
    /**
     * Gives callers the accepted codes in ascending order without copying them.
     */
    public static Iterator<String> validRfcCodes()
    {
        // The iterator runs over the shared set itself, so calling its remove() takes that code
        // out of what isValidRfcCode accepts for every later caller.
        return hs.iterator();
    }

    /**
     * Matching is exact string equality apart from case, with no trimming or zero-padding. For
     * example, "150" returns true, while "15", " 150" and "276" (a country row, not in the set)
     * return false.
     */
    public static boolean isValidRfcCode(String value)
    {
        // This is a linear scan over the set rather than a contains() lookup. It works because all
        // entries are digits and case folding cannot change them.
        Iterator<String> it = hs.iterator();
        while (it.hasNext()) 
        {
            String cur = it.next();
            // The call is made on value, not on cur, so a null value throws NullPointerException
            // at the first comparison instead of returning false. The set is never empty, so the
            // loop always runs at least once.
            if (value.equalsIgnoreCase(cur)) 
            { 
            	return true; 
            }
        }

        // This is reached only after every entry has been compared without a match, including for
        // an empty string.
        return false;
    }
	
}
