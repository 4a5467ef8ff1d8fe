/*
 * Contract for a page kept in a stack: its stack flag, page and fragment identifiers, and front
 * and backend transitions, plus a reserved id for the dashboard page.
 */
package com.hp.eos.android.page;

public interface BasePage {

	String DASHBOARD_PAGE_ID = "dashboard";

	public String getStackFlag();

	/**
	 * 页面服务service是否可以resume，只有可视页面或被缓存页面返回可视状态，才可以调用
	 * 
	 * @return
	 */
	public boolean canResume();

	/**
	 * 已经看不到了，进入资源-已经resume的status可以返回后台状态，已经被安排保存缓存的页面则不应调用该函数
	 */
	public void setBackend();

	public void onFront();

	public void setPageId(String pageId);

	public String getPageId();

	/**
	 * 获取pageSerivce的ui状态值的标识符号fragementId
	 * 
	 * @return fragementId
	 */
	public String getFragmentUUID();

}
