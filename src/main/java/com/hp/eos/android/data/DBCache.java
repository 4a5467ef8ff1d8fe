/*
 * Record for one cached URL response: raw bytes, header text, content type, a cacheability flag,
 * expiry and ETag, with a helper that decodes the bytes as a bitmap.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hp.eos.android.utils.RealtimeDrawable;

public class DBCache {
	public String url_key;
	public String header;
	public byte[] data;

	public String type;
	// 图片属于 不变的资源 还是 可变的资源
	public short cacheable;
	public long expired;
	public String etag;

	public String getUrl_key() {
		return url_key;
	}

	public void setUrl_key(String url_key) {
		this.url_key = url_key;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public short getCacheable() {
		return cacheable;
	}

	public void setCacheable(short cacheable) {
		this.cacheable = cacheable;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getExpired() {
		return expired;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}

	/**
	 * A null type counts as not decodable. Decoding uses the shared RealtimeDrawable options, and
	 * any exception, including one from a null data array, is printed and turned into null.
	 */
	public Bitmap getBitmapData() {
		if (type == null)
			return null;
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, RealtimeDrawable.options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
