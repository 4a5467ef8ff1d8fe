/*
 * Static entry points that Lua code calls to reach Android: loading assets and files through the
 * sandbox's FileCache, looking up services, measuring text, reporting errors, and showing alert
 * and confirm dialogs. Each entry wraps the raw state pointer in a LuaState, reads its arguments
 * from the Lua stack and returns how many values it pushed. The dialog functions post their work
 * to the UI thread and raise the root state's reference count, which the button handler lowers.
 * When block is non-zero, they also keep the calling thread in the registry so the handler can
 * resume it.
 */
package com.hp.eos.luajava;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.pelroria.ui.PopupDialog;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class LuaAndroidAPI {
	
	private static final String TAG = "LuaAndroidAPI";
	private static final int CONFIRM_CANCEL = 0;
	private static final int CONFIRM_OK = 1;

	private LuaAndroidAPI(){
		
	}
	
	/**
	 * Checks FileCache first, keyed by fileName and 0. On a miss it reads the asset through the
	 * application's AssetManager and caches the bytes. An IOException leaves data null, so a
	 * missing asset returns null and nothing is cached.
	 */
	public static byte[] loadAsset(long L, String fileName) {
		AppSandbox sandbox = OSUtils.getSandbox(new LuaState(L));
		byte[] data=null;
		GlobalSandbox gs = sandbox.getGlobalSandbox();
		data = FileCache.get(gs, fileName, 0);
		if (data == null) {
			AssetManager am = CAPManager.getContext().getAssets();
			InputStream is = null;
			try {
				is = am.open(fileName);
				data = IOUtils.toByteArray(is);
				FileCache.put(gs, fileName, 0, data);
			} catch (IOException ioe) {
				
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		
		return data;
	}
	
	/**
	 * Reads the file through FileCache.readFile, scoped to the caller's global sandbox.
	 */
	public static byte[] loadFile(long L, String fileName) {
		AppSandbox sandbox = OSUtils.getSandbox(new LuaState(L));
		byte[] data = FileCache.readFile(fileName, sandbox.getGlobalSandbox());
		return data;
	}
	
	/**
	 * Takes the service name from stack slot 1. getService also receives the calling state, so the
	 * service can be bound to that Lua context.
	 */
	public static int registryGetService(long L) {
		LuaState lua = new LuaState(L);
		String name = lua.toString(1);
		AppSandbox sandbox = OSUtils.getSandbox(lua);
		if (sandbox == null || sandbox.getGlobalSandbox() == null) {
			return 1;
		}
		lua.pushObject(OSUtils.getSandbox(lua).getGlobalSandbox().getESRegistry().getService(name,lua));
		return 1;
	}
	
	/**
	 * Returns the widest line of the layout in pixels, or 0 when the layout has no lines.
	 */
	private static float getMaxLineWidth(StaticLayout layout) {
		int lineCount = layout.getLineCount();
		float lineWidth = 0;
		for (int i = 0; i < lineCount; i++) {
			if (layout.getLineWidth(i) > lineWidth) {
				lineWidth = layout.getLineWidth(i);
			}
		}
		return lineWidth;
	}
	
	/**
	 *
	 * @return w-width;h-height;
	 * @example
	 * space(text,fontSize,width,spacing) <br>
	 * return width,height<br>
	 */
	public static int space(long L) {
		// Reads text from slot 1, font size from slot 2, wrap width from slot 3 and optional
		// spacing from slot 4, all in reference units. Each value goes through the sandbox's
		// ScreenScale into pixels for layout, and the width and height are converted back before
		// they are pushed.
		LuaState lua = new LuaState(L);
		int stackSize = lua.getTop();
		// With fewer than 3 arguments it pushes only an error string and returns 1 value.
		if (stackSize < 3) {
			lua.pushString("space required at least 3 parameters.");
			return 1;
		}
		
		String text = lua.toString(1);
		double fontSize = lua.toNumber(2);
		double width = 0;
		// A nil text skips layout and returns width 0 and the unscaled font size as the height.
		if (text == null) {
			lua.pushNumber(0);
			lua.pushNumber(fontSize);
			return 2;
		}
		
		width = lua.toNumber(3);
		// A zero or negative width means no wrap limit.
		if (width <= 0) {
			width = Integer.MAX_VALUE;
		}
		
		// The TextView is used only to get a TextPaint set to the scaled pixel size. It needs the
		// current activity as its context.
		TextView textView = new TextView(CAPManager.getCurrentActivity());
		textView.setIncludeFontPadding(true);
		ScreenScale scale = OSUtils.getSandbox(lua).scale;

		textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, scale.getFontSize((float)fontSize));
		TextPaint deftTextPaint = textView.getPaint();
		deftTextPaint.setAntiAlias(true);
		deftTextPaint.setTypeface(Typeface.DEFAULT);
		
		// Spacing is scaled like a font size and passed to StaticLayout as extra space added to
		// each line.
		double spacing = 0;
		if (stackSize >= 4) {
			spacing = lua.toNumber(4);
            spacing = scale.getFontSize((float)spacing);
			
		}
		StaticLayout sl = new StaticLayout(text, deftTextPaint, (int)scale.getActualLength((float)width),
				Layout.Alignment.ALIGN_NORMAL, 1.0F, (int)spacing, false);
		lua.pushNumber(scale.getRefLength(getMaxLineWidth(sl)));
		// When spacing was given, one spacing amount is taken off the layout height before it is
		// converted back to reference units.
		if (stackSize >= 4) {
			lua.pushNumber(scale.getRefLength(((float)sl.getHeight() -(float)spacing)));
		} else {
			lua.pushNumber(scale.getRefLength(sl.getHeight()));
		}
		return 2;
	}

    /**
     * Sends the error message on top of the stack to the framework app's Lua through an ILuaError
     * proxy, tagged with the failing sandbox's app id. It returns 0 without reporting if there is
     * no sandbox, no appmanagement service or no framework sandbox. A LuaErrorException raised by
     * the report is ignored.
     */
    public static int LuaError(LuaState lua) {
        AppSandbox sandbox = OSUtils.getSandbox(lua);
        String errorMsg = lua.toString(-1);
        if (sandbox == null || sandbox.getGlobalSandbox() == null) {
            return 0;
        }
        AppManagementService appService = (AppManagementService) sandbox.getGlobalSandbox().getESRegistry().getService("appmanagement");
        if (null==appService){
            return 0;
        }
        AppSandbox eosService = appService.getAppSandbox("framework");

        if (eosService != null) {
            ILuaError error = (ILuaError) LuaProxyBuilder.buildProxy(ILuaError.class,eosService.getLua(),2);
            try {
                error.traceException(sandbox.getAppId(), errorMsg);
            } catch (LuaErrorException e) {
                //ignore
            }
        }
        return 0;
    }

    public static int LuaError(long L) {
        return LuaError(new LuaState(L));
    }

    /**
     * Argument count decides the layout. One argument is the message. Two are title and message.
     * Three or more add the button text, and slot 4 may hold a callback. With no arguments it
     * pushes an error string and false.
     */
    public static int alert(long L, final int block) {
		final LuaState lua = new LuaState(L);
		String title = "Alert";
		String message = null;
		String okTitile = "OK";
		int top = lua.getTop();
		if (top == 0) {
			lua.pushString("alert required at least 1 or 3 parameters.");
			lua.pushBoolean(false);
			return 2;
		}else if (lua.getTop() == 1) {
			message = lua.toString(1);
		} else if (lua.getTop() == 2) {
			title = lua.toString(1);
			message = lua.toString(2);
		} else {
			title = lua.toString(1);
			message = lua.toString(2);
			okTitile = lua.toString(3);
		}
		
		// Raising the root state's count keeps it alive while the dialog is pending. The click
		// handler lowers it.
		final LuaState  root = lua.rootState();
		root.incrRef();
		final String messageCopy = message;
        int refl = -2;
        // For a blocking call, the current thread is pushed and stored in the registry. It stays
        // reachable until the handler resumes it and drops this reference.
        if (block != 0) {
            lua.pushThread();
            refl = lua.Lref(LuaState.LUA_REGISTRYINDEX);
        }
		final int refa = refl;
        // The callback is read now, on the calling thread, while the arguments are still on the
        // stack.
        final Object callback = lua.toObject(4);
        final String titleCopy = title;
		final String okTitleCopy = okTitile;
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PopupDialog.Builder builder = new PopupDialog.Builder(CAPManager.getCurrentActivity());
				builder.setCancelable(false);
				builder.create();
				builder.setTitle(titleCopy);
				builder.setMessage(messageCopy);
				builder.setPositiveButton(okTitleCopy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        // The handler works in this order: run the callback, release its
                        // reference, resume the blocked thread with no values, drop the thread's
                        // registry entry, then lower the root count.
                        if (callback instanceof LuaFunction) {
                            ((LuaFunction) callback).executeWithoutReturnValue();
                        }
                        OSUtils.unref(callback);
                        if (block != 0) {
                            lua.resumeForCoroutine(null,0);
                            lua.LunRef(LuaState.LUA_REGISTRYINDEX, refa);
                        }
                        root.decrRef();
					}
				});
				builder.create().show();
			}
		});
        return 0;
	}
	
	/**
	 * Calls the function in slot 1 at once with the remaining arguments, then releases its
	 * reference. With no arguments or a nil first argument it returns 0. Any other non-function
	 * pushes a message and false.
	 */
	public static int animation(long L) {
		LuaState lua = new LuaState(L);
		if (lua.getTop() < 1) {
			return 0;
		}
		Object fun = lua.toObject(1); 
		if(fun == null) {
			return 0;
		}
		if (!(fun instanceof LuaFunction)) {
			lua.pushString("animation requires function as the first parameter.");
			lua.pushBoolean(false);
			return 2;
		}
		// The array has top-1 slots. For example, animation(f, a, b) has top 3, so params becomes
		// {a, b}, read from slots 2 and 3.
		Object[] params = new Object[lua.getTop() - 1];
		if (lua.getTop() > 1) {
			for (int i = 2; i <= lua.getTop(); i++) {
				params[i - 2] = lua.toObject(i);
			}
		}
		((LuaFunction)fun).executeWithoutReturnValue(params);
		OSUtils.unref(fun);
		return 0;
	}
	
	/**
	 * Works like animation, with its own error text.
	 */
	public static int busy(long L) {
		LuaState lua = new LuaState(L);
		if (lua.getTop() < 1) {
			return 0;
		}
		Object fun = lua.toObject(1); 
		if(fun == null) {
			return 0;
		}
		if (!(fun instanceof LuaFunction)) {
			lua.pushString("busy requires function as the first parameter.");
			lua.pushBoolean(false);
			return 2;
		}
		Object[] params = new Object[lua.getTop() - 1];
		if (lua.getTop() > 1) {
			for (int i = 2; i <= lua.getTop(); i++) {
				params[i - 2] = lua.toObject(i);
			}
		}
		((LuaFunction)fun).executeWithoutReturnValue(params);
		OSUtils.unref(fun);
		return 0;
	}

	/**
	 * With 1 to 3 arguments, only slot 1 is used, as the message, and the button titles keep their
	 * defaults with no callbacks. With 4 or more, slots 1 to 4 are title, message, OK text and
	 * Cancel text, and slots 5 and 6 are the OK and Cancel callbacks. With no arguments it pushes
	 * an error string and false.
	 */
	public static int confirm(long L,final int block) {
		final LuaState lua = new LuaState(L);
		String title = "Confirm";
		String message = null;
		String okTitle = "OK";
		String cancelTitle = "Cancel";
        Object okFun =null;
        Object cancelFun = null;

        if(lua.getTop() < 4&&lua.getTop()>0){
            title="Confirm";
            message = lua.toString(1);
        }
        else if(lua.getTop()<4){
            lua.pushString("confirm required at least 4 parameters.");
            lua.pushBoolean(false);
            return 2;
        }
        else{
            title = lua.toString(1);
            message = lua.toString(2);
            okTitle = lua.toString(3);
            cancelTitle = lua.toString(4);
            okFun = lua.toObject(5);
            cancelFun = lua.toObject(6);
        }
        final LuaState root = lua.rootState();
    	root.incrRef();
        // ref is LUA_NOREF when the call does not block, so the handlers have no thread entry to
        // drop.
        final  int ref;
        if (block != 0) {
            lua.pushThread();
            ref = lua.Lref(LuaState.LUA_REGISTRYINDEX);
        }
        else {
            ref = LuaState.LUA_NOREF;
        }
        final String titleCopy = title;
    	final String messageCopy = message;
        final String okCopy = okTitle;
        final String cancelCopy = cancelTitle;
        final Object okFunCopy = okFun;
        final Object cancelFunCopy = cancelFun;


		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PopupDialog.Builder builder = new PopupDialog.Builder(CAPManager.getCurrentActivity());
				builder.setCancelable(false);
				builder.setTitle(titleCopy);
				builder.setMessage(messageCopy);
				builder.setPositiveButton(okCopy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
                        if(okFunCopy instanceof LuaFunction){
                            ((LuaFunction) okFunCopy).executeWithoutReturnValue();
                        }
                        // Each handler releases both callback references, not only the one it ran.
                        OSUtils.unref(okFunCopy);
                        OSUtils.unref(cancelFunCopy);
                        if (block != 0) {
                            // The state is locked while the result is pushed, the thread is
                            // resumed and the reference is dropped. The blocked Lua code receives
                            // one value: 1 for OK and 0 for Cancel.
                            lua.lock();
                            lua.pushNumber(CONFIRM_OK);
                            lua.resumeForCoroutine(null,1);
                            lua.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                            lua.unlock();
                        }
                        root.decrRef();
					}
				});
				builder.setNegativeButton(cancelCopy, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
                        if(cancelFunCopy instanceof LuaFunction) {
                            ((LuaFunction) cancelFunCopy).executeWithoutReturnValue();
                        }
                        OSUtils.unref(okFunCopy);
                        OSUtils.unref(cancelFunCopy);
                        if (block != 0) {
                            lua.lock();
                            lua.pushNumber(CONFIRM_CANCEL);
                            lua.resumeForCoroutine(null,1);
                            lua.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
                            lua.unlock();
                        }
                        root.decrRef();
		    		}
		    	});
				builder.create().show();

			}
		});
		return 0;


    }
}
