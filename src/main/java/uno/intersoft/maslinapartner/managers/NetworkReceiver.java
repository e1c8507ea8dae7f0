/*
 * Handles connectivity broadcasts by classifying the network with NetworkUtil and steering the
 * application's web socket through AppController. When connected, it reopens the socket only while
 * BackgroundManager reports the app in the foreground, and it separately notifies a pending
 * preloading activity. On any other status it closes the socket and triggers the no-network
 * handling.
 */
package uno.intersoft.maslinapartner.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import uno.intersoft.maslinapartner.AppController;
import uno.intersoft.maslinapartner.utils.NetworkUtil;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkReceiver";
    private AppController appController;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        appController = (AppController) context.getApplicationContext();

        // Only Wi-Fi or mobile counts as connected; every other status closes the socket and
        // shows the no-network messages.
        if((NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_WIFI) || (NetworkUtil.getConnectivityStatus(context) == NetworkUtil.TYPE_MOBILE)) {
            Log.i(TAG, "connected");

            // A connection change that arrives while the app is in the background does not open
            // the socket, yet the preloading activity below is still told about it.
            if(appController != null && BackgroundManager.get().isForeground()) {
                appController.openWebSocketConnection();
            }
            if (appController != null && appController.preloadingActivity != null) {
                appController.preloadingActivity.isConnected();
            }
        } else  {
            Log.i(TAG, "lost connection");

            if (appController != null) {
                appController.closeWebSocketConnection();
                appController.onNoNetworkConnection();
            }
        }
    }
}
