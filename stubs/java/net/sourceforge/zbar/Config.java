/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry here serves.
 * It has only the members SuchenMenuQrcode calls and hands the decoding on to ZXing
 * (com.google.zxing:core). Not the ZBar library itself.
 */
package net.sourceforge.zbar;

/**
 * Scanner setting keys; ImageScanner.setConfig accepts them and ignores them.
 */
public class Config {
	public static final int X_DENSITY = 1;
	public static final int Y_DENSITY = 2;
}
