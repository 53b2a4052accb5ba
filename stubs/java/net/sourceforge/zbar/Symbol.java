/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry here serves.
 * It has only the members SuchenMenuQrcode calls and hands the decoding on to ZXing
 * (com.google.zxing:core). Not the ZBar library itself.
 */
package net.sourceforge.zbar;

/**
 * One decoded code: its text.
 */
public class Symbol {
	private String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
