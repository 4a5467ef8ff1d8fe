// Stand-in for net.sourceforge.zbar.Image (ZBar's Android binding, not served): a grey frame
// ("Y800"/"GREY", or a camera "NV21" frame, whose first width*height bytes are the grey plane)
// with an optional crop rectangle.
package net.sourceforge.zbar;

public class Image {

	private final int width;
	private final int height;
	private final String format;
	private byte[] data;
	private int cropX, cropY, cropWidth, cropHeight;

	public Image(int width, int height, String format) {
		if (!"Y800".equals(format) && !"GREY".equals(format) && !"NV21".equals(format)) {
			// Any other format throws here, while ZBar's Image takes other fourcc formats and
			// converts them when scanned.
			throw new UnsupportedOperationException("unsupported image format " + format);
		}
		this.width = width;
		this.height = height;
		this.format = format;
		setCrop(0, 0, width, height);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Limits the scan to a rectangle; it is clipped to the image.
	 */
	public void setCrop(int x, int y, int w, int h) {
		cropX = Math.max(0, Math.min(x, width));
		cropY = Math.max(0, Math.min(y, height));
		cropWidth = Math.max(0, Math.min(w, width - cropX));
		cropHeight = Math.max(0, Math.min(h, height - cropY));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getFormat() {
		return format;
	}

	byte[] getData() {
		return data;
	}

	int[] getCrop() {
		return new int[] { cropX, cropY, cropWidth, cropHeight };
	}
}
