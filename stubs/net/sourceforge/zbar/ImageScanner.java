// Stand-in for net.sourceforge.zbar.ImageScanner (ZBar's native decoder, not served): the decoding
// is handed on to ZXing (com.google.zxing:core). Config.ENABLE turns symbologies on and off; the
// other ZBar settings have no ZXing counterpart and are ignored.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);

	static {
		TYPES.put(BarcodeFormat.EAN_8, Symbol.EAN8);
		TYPES.put(BarcodeFormat.UPC_E, Symbol.UPCE);
		TYPES.put(BarcodeFormat.UPC_A, Symbol.UPCA);
		TYPES.put(BarcodeFormat.EAN_13, Symbol.EAN13);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.RSS_14, Symbol.DATABAR);
		TYPES.put(BarcodeFormat.RSS_EXPANDED, Symbol.DATABAR_EXP);
		TYPES.put(BarcodeFormat.CODABAR, Symbol.CODABAR);
		TYPES.put(BarcodeFormat.CODE_39, Symbol.CODE39);
		TYPES.put(BarcodeFormat.PDF_417, Symbol.PDF417);
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.CODE_93, Symbol.CODE93);
		TYPES.put(BarcodeFormat.CODE_128, Symbol.CODE128);
	}

	/**
	 * ISBN10 and ISBN13 have no entry in TYPES, so setConfig can't enable them and scanImage never
	 * reports them, unlike ZBar, which can report ISBN symbols.
	 */
	private final Set<BarcodeFormat> enabled = EnumSet.copyOf(TYPES.keySet());
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * symbol 0 (Symbol.NONE) applies the setting to every symbology.
	 */
	public void setConfig(int symbol, int config, int value) {
		for (Map.Entry<BarcodeFormat, Integer> e : TYPES.entrySet()) {
			if (symbol != Symbol.NONE && symbol != e.getValue()) {
				continue;
			}
			if (config == Config.ENABLE) {
				if (value != 0) {
					enabled.add(e.getKey());
				} else {
					enabled.remove(e.getKey());
				}
			}
		}
	}

	/**
	 * Returns the number of symbols found; they are read with getResults().
	 */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		int[] crop = image.getCrop();
		if (image.getData() != null && !enabled.isEmpty() && crop[2] > 0 && crop[3] > 0) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(),
					image.getHeight(), crop[0], crop[1], crop[2], crop[3], false);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.copyOf(enabled));
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			try {
				Result[] decoded = new GenericMultipleBarcodeReader(new MultiFormatReader())
						.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
				for (Result r : decoded) {
					Integer type = TYPES.get(r.getBarcodeFormat());
					found.add(new Symbol(type == null ? Symbol.NONE : type, r.getText()));
				}
			} catch (NotFoundException e) {
				// nothing in this frame
			}
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
