package com.zallador.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.UnicodeSet;
import com.ibm.icu.text.UTF16;

import java.util.StringTokenizer;

/**
 * This class wraps Normalizer, adding a switch NONE that 
 * stands for no normalization and a method that allows normalizer to normalize
 * range of characters.
 */

public class RangedNormalizer{
	
	protected static final boolean debug=true;
	
	
/**
 * The CompositionCharacterIterator.
 * 
 */
private CompositionCharacterIterator cci;

/**
 * The UNicode Normalization Form.
 * 
 */
private Normalizer nIter = new Normalizer(new String(" "),Normalizer.NONE,0);

/**
 * Normalization Mode. No normalization at all.
 */
public static final int
	NONE  = 0;
/**
 * Normalization Mode. No normalization at all.
 */
public static final int NO_OP  = 0;
// Default composition operation is "none" = NO_OP
/**
 * Normalization Mode. Compose
 */
public static final int COMPOSED  = 1;
/**
 * Normalization Mode. Compose
 */
public static final int NFC  = 1;

/**
 * Normalization Mode. Decompose
 */
public static final int DECOMPOSED  = 2;
/**
 * Normalization Mode. Decompose
 */
public static final int NFD = 2;
/**
 * Normalization Mode. Compose, use Compatibility Mode (KC)
 */
public static final int NFKC = 3;
/**
 * Normalization Mode. Decompose, use compatibility Mode (KD)
 */
public static final int NFKD = 4;

private int MODE = NONE;

/**
 * a UnicodeSet containing the chars which should be normalized
 */
private UnicodeSet normalizeChars;

/**
 * Flag specifying whether all digits should be folded into ASCII digits before normalization.
 */
private boolean foldDigits;


/**
 * Starts with an empty set, mode NONE and no digit folding; the iterator is replaced on every
 * normalize call.
 */
public RangedNormalizer(){
	super();
	initializeSets();
	MODE = NONE;
	foldDigits=false;
	cci = new CompositionCharacterIterator("");	
}


/**
 * set the normalization mode.
 * 
 */
public void setMode(int mode){
	// NO_OP sets the ICU normalizer's mode to Normalizer.NONE.
	MODE=mode;
	switch (mode){
		case NFC:
			nIter.setMode(Normalizer.NFC); break;
		case NO_OP:
			nIter.setMode(Normalizer.NONE); break;
		case NFD:
			nIter.setMode(Normalizer.NFD); break;
		case NFKC:
			nIter.setMode(Normalizer.NFKC); break;
		case NFKD:
			nIter.setMode(Normalizer.NFKD); break;
		default:
			throw new IllegalArgumentException();
	}
}
/**
 * get the normalization mode.
 * 
 */
public int getMode(){
	return MODE;
}

/**
 * get the foldDigits flag.
 * 
 */
public boolean getFoldDigits(){
	return foldDigits;
}

/**
 * sets the foldDigits flag.
 * 
 */
public void setFoldDigits(boolean value){
	foldDigits=value;
}


/**
 * Add a character to the set.
 * @param ch  an unicode character
 */
public void addChar(char ch){
	normalizeChars.add(ch);
	// compact() trims the set's storage after each single add; addRange skips it.
	normalizeChars.compact();	
}

/**
 * Add a character range.
 * @param min  minimum char value
 * @param max  maximum char value
 */
public void addRange(char min, char max){
  // A reversed range is ignored without error.
  if (min <= max)
    normalizeChars.add(min, max);
}

public void addCharacterCategory(int category){
	com.ibm.icu.text.UnicodeSet us = new com.ibm.icu.text.UnicodeSet();
	// Only code points 0..65533 are scanned, so supplementary characters are never added by
	// category. The category is compared with UCharacter.getType values.
	for(int ch=0;ch<65534;ch++){
		if (UCharacter.getType(ch)==category){
			us.add(ch);
		}
	}
	normalizeChars.addAll(us);
}

public void addUnicodeBlock(Character.UnicodeBlock blk){
	boolean blockFound = false;
	// U+0000 is never checked. The scan stops at the first character after a match that lies
	// outside the block, so it relies on the block being one contiguous run.
	for(int x =1;x<65534;x++){
		if (Character.UnicodeBlock.of((char)x)==blk){
			addChar ((char)x);
			blockFound=true;
		}else{
			if (blockFound==true){
				return;
			}
		}
	}
}

/**
 * Add CompatibiltyCharacter type to Normalize. Restores (the sets) from 
 * passed encoded String
 * 
 * @param cpat_class Index of compatibilty class, see also CompositionCharacterIterator. 
 */
public void addCompatClass (int cpat_class){
	String classStr = cci.getClassString(cpat_class);
	UnicodeSet added = normalizeChars;
	restoreSet(classStr);
	normalizeChars.addAll(added);
}

/**
 * Add CompatibiltyCharacter type to Normalize. Restores (the sets) from 
 * passed encoded String
 * 
 * @param cpat_name Name of compatibilty class, see also CompositionCharacterIterator. 
 */
public void addCompatClassByName (String cpat_name){
	// Names must match exactly, case included; an unknown name is ignored without error.
	String []list=cci.getAvailableClassTypes();
	for (int s = 0; s<list.length;s++){
		if (list[s].compareTo(cpat_name)==0){
			addCompatClass (s);
			return;
		}
	}
}






/**
 * Complement the set. Normalized is what not in normalizedChar any longer.
 */
public void complement(){
	normalizeChars.complement();
}

/**
 * Returns the set as a String.
 *  
 * @return Codes of the characters where membership of the set changes, separated by "|".
 */
public String enumerateSet(){
	// Each number written is a position where membership flips. Pairs read as start inclusive and
	// end exclusive, so a set of 'A'..'C' gives "65|68|". Only 0..65534 is examined, so a run
	// reaching 65534 has no closing number.
	boolean includes=false;
	boolean was     =false;
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < 65535; i++){
		if (normalizeChars.contains((char) i)){
			includes=true;
		}
		else{
			includes=false;
		}
		if (was!=includes){
			was = includes;
			sb.append(i);
			sb.append("|");
		}
	}
	return sb.toString();
}

/* Restore set from enumeratedSet
 * 
 */
 
public void restoreSet(String in){
	// Reverses enumerateSet. Odd tokens open a run, even tokens close it (exclusive), so "65|68|"
	// adds 65..67. A final unpaired token adds nothing. A non-numeric token throws
	// NumberFormatException.
	boolean state=false;
	StringTokenizer st = new StringTokenizer(in, "|");
	int start=0;
    // The previous set is discarded, so restoring replaces rather than merges.
    initializeSets();
	while (st.hasMoreElements()){
		int mark = Integer.parseInt(st.nextToken());
		if (state){
			if (start == mark-1){
				normalizeChars.add((char) start);
			}
			else{
				if (start<mark-1)
					normalizeChars.add((char) start, (char) (mark-1));
			}
			start = mark;
			state=false;
		} else{
			state = true;
			start = mark;
		}
	}
}


private void initializeSets(){
	normalizeChars=new UnicodeSet();
}

private String fold(String in) {
	if (in==null) return null;
	StringBuffer sb = new StringBuffer();
	for(int x=0;x<in.length();x++){
		// With radix 10 this returns a value for any Unicode decimal digit, so e.g. fullwidth
		// digits become ASCII '0'..'9'; appending the int writes that single digit.
		int foldval = Character.digit(in.charAt(x),10);
		if (foldval > -1) {
			sb.append(foldval);
		} else {
			sb.append(in.charAt(x));
		}
	}
	return sb.toString();
}
	


/**
 * do the normalization
 * @return Normalized string
 */
public String normalize(String str){
	if (str==null)
		return null;
	if (foldDigits==true){
		str = fold(str);
	}
	cci = new CompositionCharacterIterator(str);
		
    // Normalize only if required
    // Use the Compatibility Mode of ICU first only if necessary
    if ((MODE!=NFKC) && (MODE!=NFKD)){
        for (char c = cci.firstCompat();c!= cci.DONE; c = cci.nextCompat()){
            // Only compatibility characters that belong to normalizeChars are replaced by their
            // NFKC form. All others keep their compatibility form for the main pass.
            if (normalizeChars.contains(c)){
                // Result is in String; use the normalizer
                // to get the Compatibility Mode of original
                int start=cci.getCurrentCompStart();
                int end  =cci.getCurrentCompEnd();
                // For Composition we need the original String
                StringBuffer tempbuf = new StringBuffer(cci.getText());
                // The composition end is inclusive, hence end+1.
                String temp=tempbuf.substring(start,end+1); 
                temp=Normalizer.normalize(temp,Normalizer.NFKC);
				tempbuf = tempbuf.replace(start,end+1,temp);

				cci.setText(tempbuf.toString());
				// Moves the index to the last character of the replacement so the next step
				// continues after it. With start 5, end 5 and a 3-char replacement, newPos = 5 +
				// (3 - 1) = 7.
				int newPos = end + (temp.length() - (end-start+1));
				cci.setIndex(newPos);
			}
		}
	}
 	
	// The main pass runs over the iterator's text, including any replacements made above.
	nIter.setText(cci);
    StringBuffer buf = new StringBuffer();
	for (int ci = nIter.first(); ci != Normalizer.DONE; ci = nIter.next()) {
		UTF16.append(buf, ci);
	}
	return buf.toString();	
}

}// Class
