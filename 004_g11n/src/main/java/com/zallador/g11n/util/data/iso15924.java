/*
 * Holds the ISO 15924 script table as a fixed two-dimensional array of strings, one row per
 * script. When the class loads, a static block copies the four-letter code from each row into a
 * sorted set. Callers can then read the raw rows through the public array, or the codes alone
 * through the set and its iterator. Nothing else fills the set, so both accessors show only what
 * that block loaded.
 */
package com.zallador.g11n.util.data;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
  This class hold the data from ISO 15924 in a Java style/readable format.
*/
public class iso15924 {

 /**
    ISO 15924 master table
    Fields = Code | N | English Name | French Name | PVA | Subsequent date*

    Code: Code units = 4 (information code element, Latin alphabetic)
    N: Code units = 3 (information code element, numeric)
    English Name: Maximum length = 80 (descriptive term)
    French Name: Maximum length = 80 (descriptive term / nom de langue)
    PVA: Maximum Length = 18 (Name/Alias of Propert Value in Unicode (informative))
    Subsequent Date: 2000-02-29 (date format)
  */
  //spell: disable here to end
    
  private static TreeSet<String> set = new TreeSet<String>();
  /**
   * Each row has exactly six strings in the column order given in the comment above: four-letter
   * code, numeric code, English name, French name, Unicode property value alias, then a date. Only
   * column 0 feeds the set. The alias column holds the empty string where a script has no alias,
   * as in the Batk row. The numeric column is kept as written, without zero padding: the Ugar row
   * holds "40", not "040". Adding a script means adding a row here; the static block below then
   * picks up its code.
   */
  public final static String[][] codes = {
    {"Arab","160","Arabic","arabe","Arabic","2004-05-01"},
    {"Armn","230","Armenian","arménien","Armenian","2004-05-01"},
    {"Bali","360","Balinese","balinais","Balinese","2006-10-10"},
    {"Batk","365","Batak","batak","","2004-05-01"},
    {"Beng","325","Bengali","bengalî","Bengali","2004-05-01"},
    {"Blis","550","Blissymbols","symboles Bliss","","2004-05-01"},
    {"Bopo","285","Bopomofo","bopomofo","Bopomofo","2004-05-01"},
    {"Brah","300","Brahmi","brâhmî","","2004-05-01"},
    {"Brai","570","Braille","braille","Braille","2004-05-01"},
    {"Bugi","367","Buginese","bouguis","Buginese","2006-06-21"},
    {"Buhd","372","Buhid","bouhide","Buhid","2004-05-01"},
    {"Cans","440","Unified Canadian Aboriginal Syllabics","syllabaire autochtone canadien unifié","Canadian_Aboriginal","2004-05-29"},
    {"Cari","201","Carian","carien","","2006-06-21"},
    {"Cakm","349","Chakma","chakma","Chakma","2012-02-06"},
    {"Cham","358","Cham","cham (čam, tcham)","","2004-05-01"},
    {"Cher","445","Cherokee","tchérokî","Cherokee","2004-05-01"},
    {"Cirt","291","Cirth","cirth","","2004-05-01"},
    {"Copt","204","Coptic","copte","Coptic","2006-06-21"},
    {"Cprt","403","Cypriot","syllabaire chypriote","Cypriot","2004-05-01"},
    {"Cyrl","220","Cyrillic","cyrillique","Cyrillic","2004-05-01"},
    {"Cyrs","221","Cyrillic (Old Church Slavonic variant)","cyrillique (variante slavonne)","","2004-05-01"},
    {"Deva","315","Devanagari (Nagari)","dévanâgarî","Devanagari","2004-05-01"},
    {"Dsrt","250","Deseret (Mormon)","déseret (mormon)","Deseret","2004-05-01"},
    {"Egyd","70","Egyptian demotic","démotique égyptien","","2004-05-01"},
    {"Egyh","60","Egyptian hieratic","hiératique égyptien","","2004-05-01"},
    {"Egyp","50","Egyptian hieroglyphs","hiéroglyphes égyptiens","","2004-05-01"},
    {"Ethi","430","Ethiopic (Ge\u02bbez)","éthiopien (ge\u02bbez, guèze)","Ethiopic","2004-10-25"},
    {"Geok","241","Khutsuri (Asomtavruli and Nuskhuri)","khoutsouri (assomtavrouli et nouskhouri)","","2006-12-11"},
    {"Geor","240","Georgian (Mkhedruli)","géorgien (mkhédrouli)","Georgian","2004-05-29"},
    {"Glag","225","Glagolitic","glagolitique","Glagolitic","2006-06-21"},
    {"Goth","206","Gothic","gotique","Gothic","2004-05-01"},
    {"Grek","200","Greek","grec","Greek","2004-05-01"},
    {"Gujr","320","Gujarati","goudjarâtî (gujrâtî)","Gujarati","2004-05-01"},
    {"Guru","310","Gurmukhi","gourmoukhî","Gurmukhi","2004-05-01"},
    {"Hang","286","Hangul (Hangŭl, Hangeul)","hangûl (hangŭl, hangeul)","Hangul","2004-05-29"},
    {"Hani","500","Han (Hanzi, Kanji, Hanja)","idéogrammes han","Han","2004-05-01"},
    {"Hano","371","Hanunoo (Hanunóo)","hanounóo","Hanunoo","2004-05-29"},
    {"Hans","501","Han (Simplified variant)","idéogrammes han (variante simplifiée)","","2004-05-29"},
    {"Hant","502","Han (Traditional variant)","idéogrammes han (variante traditionnelle)","","2004-05-29"},
    {"Hebr","125","Hebrew","hébreu","Hebrew","2004-05-01"},
    {"Hira","410","Hiragana","hiragana","Hiragana","2004-05-01"},
    {"Hmng","450","Pahawh Hmong","pahawh hmong","","2004-05-01"},
    {"Hrkt","412","(alias for Hiragana + Katakana)","(alias pour hiragana + katakana)","Katakana_Or_Hiragana","2004-05-01"},
    {"Hung","176","Old Hungarian","ancien hongrois","","2004-05-01"},
    {"Inds","610","Indus (Harappan)","indus","","2004-05-01"},
    {"Ital","210","Old Italic (Etruscan, Oscan, etc.)","ancien italique (étrusque, osque, etc.)","Old_Italic","2004-05-29"},
    {"Java","361","Javanese","javanais","","2004-05-29"},
    {"Jpan","413","Japanese (alias for Han + Hiragana + Katakana)","japonais (alias pour han + hiragana + katakana)","","2006-06-21"},
    {"Kali","357","Kayah Li","kayah li","","2004-05-01"},
    {"Kana","411","Katakana","katakana","Katakana","2004-05-01"},
    {"Khar","305","Kharoshthi","kharochthî","Kharoshthi","2006-06-21"},
    {"Khmr","355","Khmer","khmer","Khmer","2004-05-29"},
    {"Knda","345","Kannada","kannara (canara)","Kannada","2004-05-29"},
    {"Lana","351","Lanna","lanna","","2006-07-21"},
    {"Laoo","356","Lao","laotien","Lao","2004-05-01"},
    {"Latf","217","Latin (Fraktur variant)","latin (variante brisée)","","2004-05-01"},
    {"Latg","216","Latin (Gaelic variant)","latin (variante gaélique)","","2004-05-01"},
    {"Latn","215","Latin","latin","Latin","2004-05-01"},
    {"Lepc","335","Lepcha (Róng)","lepcha (róng)","","2004-05-01"},
    {"Limb","336","Limbu","limbou","Limbu","2004-05-29"},
    {"Lina","400","Linear A","linéaire A","","2004-05-01"},
    {"Linb","401","Linear B","linéaire B","Linear_B","2004-05-29"},
    {"Lyci","202","Lycian","lycien","","2006-06-21"},
    {"Lydi","116","Lydian","lydien","","2006-06-21"},
    {"Mand","140","Mandaean","mandéen","","2004-05-29"},
    {"Maya","90","Mayan hieroglyphs","hiéroglyphes mayas","","2004-05-01"},
    {"Mero","100","Meroitic","méroïtique","","2004-05-01"},
    {"Mlym","347","Malayalam","malayâlam","Malayalam","2004-05-01"},
    {"Mong","145","Mongolian","mongol","Mongolian","2004-05-01"},
    {"Moon","218","Moon (Moon code, Moon script, Moon type)","écriture Moon","","2006-12-11"},
    {"Mtei","337","Meitei Mayek (Meithei, Meetei)","meitei mayek","","2006-12-11"},
    {"Mymr","350","Myanmar (Burmese)","birman","Myanmar","2004-05-01"},
    {"Nkoo","165","N’Ko","n’ko","Nko","2006-10-10"},
    {"Ogam","212","Ogham","ogam","Ogham","2004-05-01"},
    {"Olck","261","Ol Chiki (Ol Cemet’, Ol, Santali)","ol tchiki","","2006-06-21"},
    {"Orkh","175","Orkhon","orkhon","","2004-05-01"},
    {"Orya","327","Oriya","oriyâ","Oriya","2004-05-01"},
    {"Osma","260","Osmanya","osmanais","Osmanya","2004-05-01"},
    {"Perm","227","Old Permic","ancien permien","","2004-05-01"},
    {"Phag","331","Phags-pa","’phags pa","Phags_Pa","2006-10-10"},
    {"Phnx","115","Phoenician","phénicien","Phoenician","2006-10-10"},
    {"Plrd","282","Pollard Phonetic","phonétique de Pollard","","2004-05-01"},
    {"Qaaa","900","Reserved for private use (start)","réservé à l’usage privé (début)","","2004-05-29"},
    {"Qabx","949","Reserved for private use (end)","réservé à l’usage privé (fin)","","2004-05-29"},
    {"Rjng","363","Rejang, Redjang, Kaganga","redjang","","2004-05-01"},
    {"Roro","620","Rongorongo","rongorongo","","2004-05-01"},
    {"Runr","211","Runic","runique","Runic","2004-05-01"},
    {"Sara","292","Sarati","sarati","","2004-05-29"},
    {"Saur","344","Saurashtra","saurachtra","","2006-06-21"},
    {"Sgnw","95","SignWriting","SignÉcriture, SignWriting","","2006-10-10"},
    {"Shaw","281","Shavian (Shaw)","shavien (Shaw)","Shavian","2004-05-01"},
    {"Sinh","348","Sinhala","singhalais","Sinhala","2004-05-01"},
    {"Sund","362","Sundanese","sundanais","","2006-06-21"},
    {"Sylo","316","Syloti Nagri","sylotî nâgrî","Syloti_Nagri","2006-06-21"},
    {"Syrc","135","Syriac","syriaque","Syriac","2004-05-01"},
    {"Syre","138","Syriac (Estrangelo variant)","syriaque (variante estranghélo)","","2004-05-01"},
    {"Syrj","137","Syriac (Western variant)","syriaque (variante occidentale)","","2004-05-01"},
    {"Syrn","136","Syriac (Eastern variant)","syriaque (variante orientale)","","2004-05-01"},
    {"Tagb","373","Tagbanwa","tagbanoua","Tagbanwa","2004-05-01"},
    {"Tale","353","Tai Le","taï-le","Tai_Le","2004-10-25"},
    {"Talu","354","New Tai Lue","nouveau taï-lue","New_Tai_Lue","2006-06-21"},
    {"Taml","346","Tamil","tamoul","Tamil","2004-05-01"},
    {"Telu","340","Telugu","télougou","Telugu","2004-05-01"},
    {"Teng","290","Tengwar","tengwar","","2004-05-01"},
    {"Tfng","120","Tifinagh (Berber)","tifinagh (berbère)","Tifinagh","2006-06-21"},
    {"Tglg","370","Tagalog","tagal","Tagalog","2004-05-01"},
    {"Thaa","170","Thaana","thâna","Thaana","2004-05-01"},
    {"Thai","352","Thai","thaï","Thai","2004-05-01"},
    {"Tibt","330","Tibetan","tibétain","Tibetan","2004-05-01"},
    {"Ugar","40","Ugaritic","ougaritique","Ugaritic","2004-05-01"},
    {"Vaii","470","Vai","vaï","","2004-05-01"},
    {"Visp","280","Visible Speech","parole visible","","2004-05-01"},
    {"Xpeo","30","Old Persian","cunéiforme persépolitain","Old_Persian","2006-06-21"},
    {"Xsux","20","Cuneiform, Sumero-Akkadian","cunéiforme suméro-akkadien","Cuneiform","2006-10-10"},
    {"Yiii","460","Yi","yi","Yi","2004-05-01"},
    {"Zxxx","997","Code for unwritten languages","codet pour les langues non écrites","","2004-05-01"},
    {"Zyyy","998","Code for undetermined script","codet pour écriture indéterminée","Common","2004-05-29"},
    {"Zzzz","999","Code for uncoded script","codet pour écriture non codée","Unknown","2006-10-10"}
  };
  //spell: enable now through end
  static {
    // This block reads both the codes array and the set, so it has to stay textually after their
    // declarations. Java runs static initializers in source order, and a static block may not read
    // a field by simple name before that field is declared. The loop walks every row once and uses
    // only index 0, so a row with fewer than one element would throw here while the class
    // initializes.
    for (int x = 0; x < codes.length; x++) {
      // The code is stored with its case unchanged, and TreeSet comparison is case-sensitive, so
      // "Latn" is a member but "latn" is not. The set is sorted by natural String order rather
      // than by row order. For example, the Cari row comes before the Cakm row in the array, but
      // in the set "Cakm" sorts first because 'k' precedes 'r'. A repeated code would be stored
      // once, so the set never holds more entries than the array has rows.
      set.add(codes[x][0]);
    }
  }
  
  /**
   * Returns the same TreeSet instance on every call, typed as a raw Set whose elements are
   * Strings. Any change made through this reference is seen by later callers and by iterator().
   * Membership tests use the exact-case codes from column 0.
   */
  public static Set getCodesAsSet() {
    return set;
  }
  
  /**
   * Iterates the shared set in ascending String order. With the table as given, the first code
   * returned is "Arab": it beats "Armn" at the second letter, since 'a' precedes 'r'. The last
   * code returned is "Zzzz".
   */
  public static Iterator iterator() {
    // The TreeSet iterator is fail-fast, so changing the set through getCodesAsSet while this
    // iterator is in use makes its next call throw ConcurrentModificationException.
    return set.iterator();
  }
  
} // end class iso15924
