/*
 * Runs EDIFilter.clearField once per row of a parameter table. Each row gives a description, an
 * EDI message, a segment name, a one-based field index and the expected result. The rows cover
 * plain EDIFACT, UNA headers that redefine the field or segment separator, zero and too-high
 * indices, a missing segment, and X12 messages whose separators come from the ISA header.
 */
package norsazo.onehub.test.util.edi;

import java.util.Arrays;
import java.util.Collection;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The Parameterized runner creates one instance per row returned by data() and passes that row's
 * elements to the constructor in order, so test() sees one case at a time.
 */
@RunWith(Parameterized.class)
public class EDIFilterTest {
	public String description;
	public String input;
	public String segmentName;
	public int fieldIndex;
	public String expected;

	/**
	 * Parameter order must match the column order of every row in data().
	 */
	public EDIFilterTest(String description, String input, String segmentName, int fieldIndex, String expected) {
		this.description = description;
		this.input = input;
		this.expected = expected;
		this.segmentName = segmentName;
		this.fieldIndex = fieldIndex;
	}

	/**
	 * For the "UNB, 3rd field" row, the pattern consumes "UNB+" and two field-plus-separator
	 * groups "F1+F2+", drops "F3" and keeps "+F4+F5'", giving "UNB+F1+F2++F4+F5'". With index 15
	 * the pattern needs fourteen such groups, finds too few, and the input comes back unchanged.
	 * The X12 rows are shorter than 106 characters, so the segment separator falls back to "~",
	 * while "*" is read from position 3.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		return Arrays.asList(new Object[][] {
			{ "UNB, surrounded by empty fields", "UNB++F2+++'", "UNB", 2, "UNB+++++'" },
			{ "UNB, 1st field", "UNB+F1+F2+F3+F4+F5'", "UNB", 1, "UNB++F2+F3+F4+F5'" },
			{ "UNB, 3rd field", "UNB+F1+F2+F3+F4+F5'", "UNB", 3, "UNB+F1+F2++F4+F5'" },
			{ "UNB, 4th field", "UNB+F1+F2+F3+F4+F5'", "UNB", 4, "UNB+F1+F2+F3++F5'" },
			{ "Non-existing segment", "UNB+F1+F2+F3+F4+F5'", "SOL", 4, "UNB+F1+F2+F3+F4+F5'" },
			{ "Segment exists and index is zero", "UNB+F1+F2+F3+F4+F5'", "UNB", 0, "UNB+F1+F2+F3+F4+F5'" },
			{ "Segment exists and index is negative", "UNB+F1+F2+F3+F4+F5'", "UNB", 0, "UNB+F1+F2+F3+F4+F5'" },
			{ "Segment exists and index too high", "UNB+F1+F2+F3+F4+F5'", "UNB", 15, "UNB+F1+F2+F3+F4+F5'" },
			{ "With Standard UNA Header", "UNA:+.? 'UNB+F1+F2+F3+F4+F5'", "UNB", 2, "UNA:+.? 'UNB+F1++F3+F4+F5'" },
			{ "With Custom UNA Header field separater", "UNA:!.? 'UNB!F1!F2!F3!F4!F5'", "UNB", 2, "UNA:!.? 'UNB!F1!!F3!F4!F5'" },
			{ "With Custom UNA Header segment separater", "UNA:+.? !UNB+F1+F2+F3+F4+F5!UNC+F1+F2+F3!", "UNC", 2, "UNA:+.? !UNB+F1+F2+F3+F4+F5!UNC+F1++F3!" },
			{ "Actual Example",
				"UNB+UNOC:3+DERET-TEMP-PRD:14:AKZODECO+DERET-AKZ:14+20160519:1821+00000186195256++PRODAT+++EANCOM'UNH+00000186195256+PRODAT:D:01B:UN:EAN002'BGM+289::9+0000000186195256+9'DTM+9:20160515:102'NAD+ZZZ'CTA+OC+ZFM'LIN+1+3+3031520131391:SRV'PIA+5+000000000005161645:SA'PIA+1+32099000:HS'PIA+2+F2:HS'DTM+157:20110929:102'DTM+7:20160515:102'MEA+PD+AAD+KGM:0.756'MEA+PD+AAC+KGM:0.646'MEA+PD+AAX+LTR:0.480'MEA+PD+LN+CMT:0.000'MEA+PD+WD+CMT:0.000'MEA+PD+HT+CMT:0.000'HAN+:::ZG'PGI+BAX'PGI+11+:::IFM'IMD+A+ANM+:::DV ARCHIT MAT ABSOLU BM 480 ML::EN'IMD+A+ANM+:::DV ARCHIT MAT ABSOLU BM 480 ML::FR'QTY+43E:0.000'QTY+43E:0.000'QTY+53:0.000'QTY+53:0.000'ALI+FR'PAC+3+2+BX:::3031520131452'PAC+528+3+PX'PAC+1+1+CX:::3031520131391'UNT+31+00000186195256'UNZ+1+00000186195256'",
				"UNB", 4,
				"UNB+UNOC:3+DERET-TEMP-PRD:14:AKZODECO+DERET-AKZ:14++00000186195256++PRODAT+++EANCOM'UNH+00000186195256+PRODAT:D:01B:UN:EAN002'BGM+289::9+0000000186195256+9'DTM+9:20160515:102'NAD+ZZZ'CTA+OC+ZFM'LIN+1+3+3031520131391:SRV'PIA+5+000000000005161645:SA'PIA+1+32099000:HS'PIA+2+F2:HS'DTM+157:20110929:102'DTM+7:20160515:102'MEA+PD+AAD+KGM:0.756'MEA+PD+AAC+KGM:0.646'MEA+PD+AAX+LTR:0.480'MEA+PD+LN+CMT:0.000'MEA+PD+WD+CMT:0.000'MEA+PD+HT+CMT:0.000'HAN+:::ZG'PGI+BAX'PGI+11+:::IFM'IMD+A+ANM+:::DV ARCHIT MAT ABSOLU BM 480 ML::EN'IMD+A+ANM+:::DV ARCHIT MAT ABSOLU BM 480 ML::FR'QTY+43E:0.000'QTY+43E:0.000'QTY+53:0.000'QTY+53:0.000'ALI+FR'PAC+3+2+BX:::3031520131452'PAC+528+3+PX'PAC+1+1+CX:::3031520131391'UNT+31+00000186195256'UNZ+1+00000186195256'"
			},
			{ "X12 ISA Segment", "ISA*00*        *00*       *01*1234  *01*1234*000515*1457~", "ISA", 9, "ISA*00*        *00*       *01*1234  *01*1234**1457~" },
			{ "X12 ISA and GS Segments", "ISA*00*        *00*       *01*1234  *01*1234*000515*1457~GS*SH*1234*1234*160808*1457~", "GS", 4, "ISA*00*        *00*       *01*1234  *01*1234*000515*1457~GS*SH*1234*1234**1457~"}
			
			
			});
	}

	@Test
	public void test() {
		
		// The same string is both the separator source and the text to edit, as on the first field
		// that clearIgnoredFields clears.
		String actual = EDIFilter.clearField(input, input, segmentName, fieldIndex);
		// The row description becomes the assertion message and names the failing case.
		Assert.assertThat(description, actual, CoreMatchers.is(expected));
	}

}
