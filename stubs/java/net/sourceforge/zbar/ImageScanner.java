/*
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry here serves.
 * It has only the members SuchenMenuQrcode calls and hands the decoding on to ZXing
 * (com.google.zxing:core). Not the ZBar library itself.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a greyscale frame with ZXing's MultiFormatReader; at most one code per frame.
 */
public class ImageScanner {
	private MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	public ImageScanner() {
	}

	/**
	 * Scan densities are not used by ZXing; the call is accepted and ignored.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Returns the number of codes found (0 or 1); getResults then holds them.
	 */
	public int scanImage(Image image) {
		results = new SymbolSet();
		// Only the luminance plane (first width*height bytes) is read
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height, 0, 0, image.width, image.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.symbols.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// kein Code im Bild
		} finally {
			reader.reset();
		}
		return results.symbols.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
