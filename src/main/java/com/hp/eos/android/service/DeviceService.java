package com.hp.eos.android.service;

import android.view.View;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.StatusBarModel;

public interface DeviceService {
    /**
     * Default window flags: the layout keeps stable insets and extends under the status bar.
     */
    int DEFAULT_SYSTEM_UI_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * 取得App使用的視窗大小
     * 
     * @return size 視窗大小
     */
    public ESize getAppWindowSize();
    /**
     * 取得App使用的視窗大小
     * 
     * @param hideNavigationBar 是否移除最下方的 NavBar
     * 
     * @param hideStatusBar 是否移除最上方的 Status
     * 
     * @return size 視窗大小
     */
    public ESize getAppWindowSize(
    		boolean hideNavigationBar,
    		boolean hideStatusBar);
    
    /**
     * 取得裝置內視窗的大小
     * 
     * @return size 視窗大小
     */
    public ESize getViewSize();
    
    /**
     * 判斷現在是否為WLAN狀態
     * 
     * @return boolean
     */
    public boolean isWLAN();

    /**
     * 打電話
     * 
     * @param phoneNumber 電話號碼
     */
    public void phonecall(final String phoneNumber);

    /**
     * 發簡訊
     * 
     * @param data 簡訊資料
     */
    public void phonesms(final Object data);

    /**
     * 發email
     * 
     * @param data 郵件資料
     */
    public void sendEmail(final Object data);
    
    /**
     * @return 取得 StatusBar Style
     */
    public String getStatusBarStyle();

    /**
     * 設定 StatusBar Style
     */
    public void setStatusBarStyle(String style);

    /**
     * @return 取得 StatusBar 顯示狀態
     */
    public boolean getStatusbarHidden();

    /**
     * 設定 StatusBar 顯示狀態
     */
    public void setStatusbarHidden(boolean hidden);

    /**
     * @return 取得 NavigationBarHidden 顯示狀態
     */
    public boolean getNavigationBarHidden();

    /**
     * 設定 NavigationBar 顯示狀態
     */
    public void setNavigationBarHidden(boolean hidden);
    
    /**
     * 當 StatusBar 狀態被改變時的 Callback interface
     */
    public interface OnStatusBarChangeListener{
    
    	/**
    	 * Called with the new model each time the status bar state changes.
    	 */
    	void onChange(StatusBarModel model);
    }
    
    
    /**
     * 一次設定 StatusBar 所有狀態
     * 
     * @param onStatusBarChangeListener 當 StatusBar 狀態被改變時呼叫
     */
    public void setStatusBarModel(StatusBarModel model,OnStatusBarChangeListener onStatusBarChangeListener);
    
    /**
     * 設定 StatusBar 狀態被改變時要做的動作
     */
    public void setStatusBarModelListener(OnStatusBarChangeListener onStatusBarChangeListener);
    /**
     * 恢復 StatusBar 狀態
     */
    public void resumeStatusBarModel();
    
    /**
     * @return 取得 StatusbarBackground 顯示狀態
     */
    public boolean getStatusBarBackgroundTransparent();
    
    /**
     * 設定 StatusbarBackground 顯示狀態
     */
    public void setStatusBarBackgroundTransparent(boolean transparent);
    /**
     * 直接修改 StatusBarBackground 顏色
     */
    public void setStatusBarBackgroundColor(int color);
    
    
    /**
     * 取得手機的 Window 尺寸
     */
    public ESize getPhoneWindowSize();

	public ESize getTabSize();
}
