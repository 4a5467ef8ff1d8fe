/*
 * Contract for registry services: singleton() tells ESRegistry whether to cache an instance.
 */
package com.hp.eos.android.service;

public interface IService {

	/**
	 * 实现是否为单例
	 * 
	 * @return
	 */
	boolean singleton();

}
