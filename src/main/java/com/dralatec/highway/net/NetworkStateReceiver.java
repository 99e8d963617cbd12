/*
 * Turns connectivity broadcasts into HighwayNetworkConnectedEvent posts on the shared bus, but
 * only while a network is connected. The tests show that such a network change lets cached events
 * and needed meta go out.
 */
package com.dralatec.highway.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;

/**
 * Receives network state changes and posts HighwayNetworkConnectedEvent on the bus when the
 * network is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check reads the current active network, not the intent's extras, so whichever
        // broadcast arrived only serves as a trigger.
        if (isNetworkAvailable()) {
            BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
