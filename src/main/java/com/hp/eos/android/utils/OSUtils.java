/*
 * Static, stateless helpers shared across the runtime. They coerce Lua-side values to booleans,
 * compare version strings, convert dips to pixels and hash request text. They also dispatch
 * callbacks into a page sandbox as either a LuaFunction or Lua source text, and query process and
 * fragment state. Only dip2pix reaches outside its arguments, reading display metrics through the
 * context CAPManager holds.
 */
package com.hp.eos.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.page.BasePage;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class OSUtils {

    /**
     * Only a Boolean, or a String equal to "true" in any letter case, yields true; null, numbers
     * and every other string give false.
     */
    public static boolean getBooleanFromObject(Object rs) {
        if (rs instanceof String) {
            return ((String) rs).equalsIgnoreCase("true");
        } else if (rs instanceof Boolean) {
            return ((Boolean) rs).booleanValue();
        }

        return false;
    }

    /**
     * compare version strings in form "x.y[.z]"
     *
     * @return >0: version1>version2
     * =0: version1==version2
     * <0: version1<version2
     */
    public static int compareVersion(String version1, String version2) {
        // Parts are split on '.' or '-' and compared as integers, so "1.10" beats "1.9" (10 > 9);
        // a part that is not a decimal number makes parseInt throw NumberFormatException.
        String[] v1Array = version1.split("\\.|\\-"), v2Array = version2.split("\\.|\\-");
        int commonLen = Math.min(v1Array.length, v2Array.length);
        for (int i = 0; i < commonLen; ++i) {
            String v1 = v1Array[i], v2 = v2Array[i];
            int v1Code = Integer.parseInt(v1), v2Code = Integer.parseInt(v2);
            if (v1Code > v2Code) {
                return 1;
            } else if (v1Code < v2Code) {
                return -1;
            }
        }
        // When all shared parts match, the string with more parts wins: "1.2.3" vs "1.2" returns
        // 1, and so does "1.2.0" vs "1.2", since trailing zeros are not treated as equal.
        if (v1Array.length > v2Array.length) {
            return 1;
        } else if (v1Array.length < v2Array.length) {
            return -1;
        }
        return 0;
    }


    /**
     * Scales by densityDpi / 160 and truncates toward zero: at 480 dpi, 10 dip gives 3.0 * 10 = 30
     * pixels, and 1.5 dip at 240 dpi gives 2.25, cast to 2.
     */
    public static int dip2pix(float dip) {
        return (int) (CAPManager.getContext().getResources().getDisplayMetrics().densityDpi / 160f * dip);
    }

    /**
     * Every occurrence of the sandbox's secure code and session id is stripped first, so texts
     * differing only in those tokens share one digest; the result is the MD5 of the trimmed text
     * as 32 lowercase hex characters.
     */
    public static String getHash(String worker, GlobalSandbox sandbox) {
        String secureCode = sandbox.getSecureCode(), regex;
        if (secureCode != null) {
            regex = secureCode;
            worker = worker.replace(regex, "");
        }
        String sessionKey = sandbox.getSessionId();
        if (sessionKey != null) {
            regex = sessionKey;
            worker = worker.replace(regex, "");
        }
        return new String(Hex.encodeHex(DigestUtils.md5(worker.trim())));
    }

    /**
     * A String is run as Lua source and the args are ignored; any other type, including null, does
     * nothing.
     */
    public static void execute(Object func, PageSandbox sandbox, Object... args) {
        if (func instanceof LuaFunction) {
            sandbox.execute((LuaFunction) func, args);
        } else if (func instanceof String) {
            sandbox.runLuaBufferDirect((String) func, null);
        }
    }

    public static void executeDirect(Object func, PageSandbox sandbox, Object... args) {
        if (func == null) return;
        if (func instanceof LuaFunction) {
            sandbox.executeDirect((LuaFunction) func, args);
        } else if (func instanceof String) {
            sandbox.runLuaBufferDirect((String) func, null);
        }
    }

    public static void unref(Object func) {
        if (func != null && func instanceof LuaFunction) {
            ((LuaFunction) func).unref();
        }
    }

    /**
     * Reads the Lua global "sandbox" while holding the state's lock and pops it again so the stack
     * is left as found; returns null for a null state or when the global is not an AppSandbox.
     */
    public static AppSandbox getSandbox(LuaState l) {
        if (l != null) {
            l.lock();
            l.getGlobal("sandbox");
            Object obj = l.toObject(-1);
            l.pop(1);
            l.unlock();
            if (obj instanceof AppSandbox) return (AppSandbox) obj;
        }
        return null;
    }

    /**
     * Falls back to the http.agent system property on older platforms or when the WebView default
     * throws.
     */
    public static String getUserAgent(Context context) {
        String userAgent = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        userAgent = sb.toString();

        return userAgent;
    }

    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : tasks) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(context.getApplicationInfo().processName))
                return true;
        }

        return false;
    }

    /**
     * Returns false when already in front; otherwise it brings to the front the first of up to 30
     * running tasks whose top activity is in this package, and returns false if none matches.
     */
    public static boolean setTopApp(Context context) {
        if (isRunningForeground(context)) return false;

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(30);
        for (ActivityManager.RunningTaskInfo rti : list) {
            if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                //如果找到当前应用程序的任务则将其移到前台
                activityManager.moveTaskToFront(rti.id, 0);
                return true;
            }
        }

        return false;
    }

    public static List<Fragment> filter(FragmentManager fm) {
        List<Fragment> surports = fm.getFragments(), retVal;

        // Iterates over a copy of the manager's list and keeps only BasePage fragments, in their
        // original order.
        surports = new ArrayList<Fragment>(surports);
        retVal = new ArrayList<Fragment>();
        for (Fragment f : surports) {
            if (f instanceof BasePage) {
                retVal.add(f);
            }
        }

        return retVal;
    }

    public static String guessMimeType(String f) {
        FileNameMap mimemap = URLConnection.getFileNameMap();
        String ct = mimemap.getContentTypeFor(f);
        return (ct == null ? "image/*" : ct);
    }
}
