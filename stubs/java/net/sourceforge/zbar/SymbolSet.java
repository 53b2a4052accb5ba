/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry here serves.
 * It has only the members SuchenMenuQrcode calls and hands the decoding on to ZXing
 * (com.google.zxing:core). Not the ZBar library itself.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The codes found by the last scan.
 */
public class SymbolSet implements Iterable<Symbol> {
	List<Symbol> symbols = new ArrayList<Symbol>();

	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
