package com.hp.marykay.communication.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

import java.util.Map;

/**
 * Only login is marked to run on the UI thread. The invoke, generateHtml and formatUTCDateTime
 * methods carry no such mark.
 */
public interface IWeiboWidgetDelegate extends Delegate {

    String formatUTCDateTime(String value, String format);

    /**
     * login to weibo.
     */
    @UIThread
    void login();

    /**
     * execute API.
     * @param method api name
     * @param arguments api parameters
     * @param callbackId call back function name
     */
    void invoke(String method, final Map<String, Object> arguments, final String callbackId);

    String generateHtml(final Map<String, Object> arguments);
}
