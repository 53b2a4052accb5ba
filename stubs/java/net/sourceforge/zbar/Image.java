/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry here serves.
 * It has only the members SuchenMenuQrcode calls and hands the decoding on to ZXing
 * (com.google.zxing:core). Not the ZBar library itself.
 */
package net.sourceforge.zbar;

/**
 * One camera frame to scan. Format "Y800": greyscale, the first width*height bytes are the
 * luminance (a longer NV21 preview buffer starts the same way).
 */
public class Image {
	int width;
	int height;
	String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
