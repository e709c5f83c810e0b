package com.galrovel.android.sdk.zplayad.entity;

/**
 * 类名称：ADSize<br>
 * 类描述：广告尺寸（px）
 */
public class ADSize {
	/**
	 * Pixels, not dp. There is no range check, so zero and negative values are kept as given.
	 */
	private final int width;
	private final int height;

	public ADSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
