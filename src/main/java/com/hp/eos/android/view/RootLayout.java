/*
 * Watches each layout pass of the root view for two changes and reports them to the GlobalSandbox
 * set on it. A width change in landscape, or a height change in portrait, equal to the navigation
 * bar height counts as the bar being shown or hidden; the device service is told, and the page
 * container reloads its rect. A large change in the space below the visible window frame counts as
 * the soft keyboard opening or closing, and keyboard events with the keyboard rect are dispatched
 * on a new thread. Only the layout edges are recorded until setGlobalSandbox is called.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.event.notification.KeyboardRectChangedEvent;
import com.hp.eos.android.event.notification.KeyboardRectWillChangedEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;

public class RootLayout extends RelativeLayout
{
	public int layoutbottom;
	public int layoutRight;
	/**
	 * oldt is the last reported keyboard height; oldHight is the root view height plus the status
	 * bar, captured once.
	 */
	int oldt, oldHight;
	/**
	 * Last right edge seen in landscape and last bottom edge seen in portrait; 0 until the first
	 * pass in that orientation.
	 */
	int oldWBottom;
	int oldHBottom;
	public int navBarHeight;

	public RootLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RootLayout(Context context)
	{
		super(context);
		init();
	}

	public void init()
	{
		navBarHeight = getNavigationBarHeight(getContext());// 获取虚拟机底部高度
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		layoutbottom = b;// 父布局高度
		layoutRight = r;// 父布局宽度
		if (getGlobalSandbox() == null)
		{
			return;
		}

		try
		{
			if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)// 当前为横屏
			{
				if (oldWBottom == 0)// 如果是横屏判断宽度
				{// 第一次，记录宽度
					oldWBottom = r;
				}
				// 判断虚拟机是否还显示
				if (navBarHeight > 0
					&& Math.abs(r - oldWBottom) == navBarHeight
					&& globalSandbox.deviceService != null)// 如果横屏切换前后宽度差正好是虚拟机显示时高度，则虚拟机显示状态改变了
				{
					// Growth means the bar's space was freed: with a 48-pixel bar, a right edge of
					// 1920 after 1872 means the bar was hidden.
					if ((r - oldWBottom) > 0)// 虚拟机隐藏了
					{
						globalSandbox.deviceService.setNavigationBarHidden(true);
						globalSandbox.pageContainer.reLoadRect();//发生改变，刷新容器大小
					}
					else
					{// 虚拟机显示了
						globalSandbox.deviceService.setNavigationBarHidden(false);
						globalSandbox.pageContainer.reLoadRect();//发生改变，刷新容器大小
					}
					oldWBottom = r;
				}
			}
			else
			{// 当前竖屏
				if (oldHBottom == 0)// 如果是竖屏判断高度
				{// 第一次，记录高度
					oldHBottom = b;
				}
				// 判断虚拟机是否还显示
				if (navBarHeight > 0
					&& Math.abs(b - oldHBottom) == navBarHeight
					&& globalSandbox.deviceService != null)// 如果竖屏切换前后高度差正好是虚拟机显示时高度，则虚拟机显示状态改变了
				{
					if ((b - oldHBottom) > 0)// 虚拟机隐藏了
					{
						globalSandbox.deviceService.setNavigationBarHidden(true);
						globalSandbox.pageContainer.reLoadRect();//发生改变，刷新容器大小
					}
					else
					{// 虚拟机显示了
						globalSandbox.deviceService.setNavigationBarHidden(false);
						globalSandbox.pageContainer.reLoadRect();//发生改变，刷新容器大小
					}
					oldHBottom = b;
				}
			}
			// 当前键盘的最底部等于原键盘的最底部，不用计算了
			Rect r1 = new Rect();
			getWindowVisibleDisplayFrame(r1);
			int statusBarHeight = r1.top;
			int screenHeight = r1.bottom;
			// 当前键盘
			if (oldHight == 0)
			{
				oldHight = getRootView().getHeight();
				oldHight = oldHight + DeviceServiceImpl.getstatusBarHeight();
			}

			// Keyboard height is oldHight minus the visible frame's bottom and top; only a change
			// of more than 200 pixels from the last reported height counts, which filters small
			// resizes.
			if (oldt != (oldHight - screenHeight - statusBarHeight)
				&& Math.abs(oldHight - screenHeight - statusBarHeight - oldt) > 200)
			{
				// A change equal to the screen's height minus width is skipped, since it matches a
				// rotation rather than the keyboard.
				if(Math.abs(oldHight - screenHeight - statusBarHeight - oldt) != Math.abs(getResources().getDisplayMetrics().heightPixels - getResources().getDisplayMetrics().widthPixels))
				{
					int newt = oldHight - screenHeight - statusBarHeight;
					// A shrinking height is reported as 0, keyboard closed; a growing one is kept.
					// With oldHight 1920, frame bottom 1100 and top 60, the new height is 760.
					if (oldt > newt)
					{
						oldt = 0;
					}
					else
					{
						oldt = newt;
					}
					// The rect starts at the visible frame's bottom less the status bar and spans
					// the layout width and the keyboard height.
					final ERect Rect = new ERect(l, screenHeight - statusBarHeight, r - l, oldt);
					new Thread()
					{
						public void run()
						{
							KeyboardRectChangedEvent event = new KeyboardRectChangedEvent(Rect);
							getGlobalSandbox().dispatchEvent(event);
							KeyboardRectWillChangedEvent event2 = new KeyboardRectWillChangedEvent(
								Rect);
							getGlobalSandbox().dispatchEvent(event2);
						}
					}.start();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 获取虚拟按键栏高度
	 * 
	 * @param context
	 * @return
	 */
	public static int getNavigationBarHeight(Context context)
	{
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is missing, and the height is then 0.
		if (resourceId == 0)
		{
			return 0;
		}
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	public GlobalSandbox globalSandbox;

	public GlobalSandbox getGlobalSandbox()
	{
		return globalSandbox;
	}

	public void setGlobalSandbox(GlobalSandbox globalSandbox)
	{
		this.globalSandbox = globalSandbox;
	}

}
