/*
 * Turns each connectivity broadcast into one NetWorkChangeEvent sent through CAPManager, labelled
 * "wifi", "wwan" or "none" from the Wi-Fi and mobile NetworkInfo read at that moment.
 */
package com.hp.eos.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.NetWorkChangeEvent;

public class NetWorkStateReceiver extends BroadcastReceiver {

    /**
     * The intent's contents are not read; the state is queried again on every call, so repeated
     * broadcasts can send the same label more than once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for a network type the device lacks, which is why each
        // branch below checks for null first.
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi wins whenever it is connected, whatever the mobile state; a null Wi-Fi NetworkInfo
        // falls through to "none", even if mobile is connected.
        if(wifiNetworkInfo!=null&&wifiNetworkInfo.isConnected()){
            // WIFI是连接状态（GPRS任意状态）
            CAPManager.sendEvent(new NetWorkChangeEvent("wifi"));

        }else if(wifiNetworkInfo!=null&&mobNetworkInfo!=null&&!wifiNetworkInfo.isConnected()&&mobNetworkInfo.isConnected()){
            // 只有GPRS是连接状态
            CAPManager.sendEvent(new NetWorkChangeEvent("wwan"));
        }else{
            // 其他情况都视为无网络
            CAPManager.sendEvent(new NetWorkChangeEvent("none"));
        }
    }
}
