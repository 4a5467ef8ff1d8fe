package com.hp.eos.android.page;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

/**
 * Tab上的Metro属性控制
 */

public interface MetroTabPageDelegate extends Delegate {

	/**
	 * 添加 Tab
	 * 
	 * @param tabItem
	 *            Tab属性，最全属性LuaTable，可以为null
	 * @return boolean Boolean类型，添加结果
	 */
	@UIThread
	public boolean add(Object tabItem);

	/**
	 * 根据index选择当前Tab
	 * 
	 * @param index
	 *            Tab标签的位置，从0开始
	 * @return boolean Boolean类型，是否切换成功
	 */
	@UIThread
	public boolean selectByIndex(int index);

	/**
	 * 根据name选择当前Tab
	 * 
	 * @param name
	 *            Tab标签的名字，如果重复，则返回第一个匹配到的Tab
	 * @return boolean Boolean类型，是否切换成功
	 */
	@UIThread
	public boolean selectByName(String name);

	/**
	 * 根据oldName修改Tab的新标签名字，如果有重复项，只改其中的第一个
	 * 
	 * @param oldName
	 *            旧标签名字
	 * @param newName
	 *            新标签名字
	 * @return boolean Boolean类型，修改结果
	 */
	@UIThread
	public boolean updateName(String oldName, String newName);

}
