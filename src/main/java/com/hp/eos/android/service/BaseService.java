package com.hp.eos.android.service;

/**
 * 
 *         基础服务
 * 
 */
public interface BaseService {

	/**
	 * 将字符串解析成对象
	 * @param jsonString
	 * @return
	 */
	public Object tojson(String jsonString);
	
	/**
	 * 将对象转换成字符串表达
	 * @param json
	 * @return
	 */
	public String tostring(Object json);

	/**
	 * Returns the lowercase hex MD5 of the string.
	 */
	public String md5String(String str);
	
	/**
	 * Returns the hex MD5 of the file contents, or null if it cannot be read.
	 */
	public String fileMd5(String fileName);
	
	public String dump(Object content);

	public String unzip(String zipFilePath,
			String targetPath,
			boolean override);

	/**
	 * 永久存储
	 * @param key
	 * @param object
	 * @param userIden
	 */
	public void save(String key,
			Object object, 
			String userIden);
	
	/**
	 * The extra number is passed through as an expiry value.
	 */
	public void save(String key,
			Object object, 
			String userIden,
			Double d);

	/**
	 * 读取持久存储的数据
	 * @param key
	 * @param userIden
	 * @return
	 */
	public Object load(String key, 
			String userIden);
}
