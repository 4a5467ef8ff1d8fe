/*
 * Implements BaseService by parsing and writing JSON through JSONUtil and hashing with MD5 into
 * hex through commons-codec. Persistence goes to the GlobalSandbox's system database, which is
 * given at construction.
 */
package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseServiceImpl implements BaseService {
	private String TAG = this.getClass().getName();
	GlobalSandbox globalSandbox;

	public BaseServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
	}

	@Override
	public Object tojson(String jsonString) {
		Log.d(TAG, "json string:" + jsonString);
		Object o = null;
		if(jsonString == null)
			return null;
		jsonString = jsonString.replace("\r", "");
		jsonString = jsonString.replace("\n", "");
		if (jsonString.startsWith("{")) {
			try {
				JSONObject jObj = new JSONObject(jsonString);
				o = JSONUtil.toJavaObject(jObj);
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		} else if (jsonString.startsWith("[")) {
			try {
				JSONArray jObj = new JSONArray(jsonString);
				o = JSONUtil.toJavaObject(jObj);
			} catch (JSONException e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}
		}
		if (o == null) {
			return jsonString;
		}
		return o;
	}

	@Override
	public String tostring(Object object) {
		try {
			Object json = JSONUtil.fromJavaObject(object);
			return json.toString();
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		return null;
	}

	@Override
	public Object load(String key, String userIden) {
		return this.globalSandbox.getSystemDatabase().load(key, userIden);
	}

	@Override
	public void save(String key, Object object, String userIden) {
		this.globalSandbox.getSystemDatabase().save(key, object, userIden);
	}
	
	@Override
	public void save(String key, Object object, String userIden, Double expired) {
		this.globalSandbox.getSystemDatabase().save(key, object, userIden, expired);
	}

	@Override
	public String md5String(String str) {
		// DigestUtils.md5 hashes the UTF-8 bytes of the string, and encodeHex gives 32 lowercase
		// hex characters.
		byte[] md5 = DigestUtils.md5(str);
		return new String(Hex.encodeHex(md5));
	}

	@Override
	public String fileMd5(String fileName) {
		File f = new File(fileName);
		try {
			FileInputStream is = new FileInputStream(f);
			byte[] b = IOUtils.toByteArray(is);
			byte[] md5 = DigestUtils.md5(b);
			fileName = new String(Hex.encodeHex(md5));
			is.close();
			return fileName;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String dump(Object content) {
		Log.d(TAG, content.toString());
		return content.toString();
	}

	@Override
	public String unzip(String zipFilePath, String targetPath, boolean override) {
		return null;
	}

}
