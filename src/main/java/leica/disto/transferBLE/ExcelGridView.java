/*
 * A GridView that holds the sheet cursor in a static, so a new activity finds it where the last
 * left it, and two parallel arrays of text and formula flag for the visible cells. numToColumn
 * turns a zero-based column index into its sheet letters.
 */
package leica.disto.transferBLE;

import android.content.Context;
import android.widget.GridView;

/**
 * The grid of visible sheet cells. The cursor is static, as it outlives the activity; the cell
 * texts and formula flags hold one entry per visible cell.
 */
public class ExcelGridView extends GridView {
	static ExcelPosition m_Position = new ExcelPosition();

	String[] m_ValArray;
	Boolean[] m_bFormulaArray;

	public ExcelGridView(Context context) {
		super(context);
	}

	// every flag is set, as updateVisibleExcelFormulas unboxes each one
	void clearExcelValuesArray() {
		// The arrays must already exist and be the same length; values are cleared, not
		// reallocated.
		for (int i = 0; i < m_ValArray.length; i++) {
			m_ValArray[i] = null;
			m_bFormulaArray[i] = false;
		}
	}

	// 0 gives A, 25 Z, 26 AA
	String numToColumn(int nColumn) {
		String s = "";
		// Bijective base 26: for 27, n = 28 gives (27 % 26) = 1, "B", then n = 27 / 26 = 1 gives
		// "A", so "AB".
		for (int n = nColumn + 1; n > 0; n = (n - 1) / 26) {
			s = (char)('A' + (n - 1) % 26) + s;
		}
		return s;
	}
}
