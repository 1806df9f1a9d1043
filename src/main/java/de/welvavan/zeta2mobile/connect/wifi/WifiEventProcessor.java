package de.welvavan.zeta2mobile.connect.wifi;

import android.content.BroadcastReceiver;
import android.net.wifi.SupplicantState;

/**
 * Methods called by Android SupplicantState and other Intent receivers.
 */
public interface WifiEventProcessor {
    /**
     * Called when the Wifi chip has been switched on.
     */
    void onWifiChipUp();

    /**
     * Cares for all the actions to do after the Wifi connection
     * has been established.
     */
    void onWifiConnected();

    /**
     * Called when authenticating at the Wifi network failed.
     */
    void onWifiErrorAuthenticating();

    /**
     * Tells that an action took an intolerable time span.
     * @param action - describe which Intent we waited for.
     */
    void onWifiTimeout(String action);

    /**
     * Display more details of a change in the Wi-Fi connection
     * @param st the current supplicant state
     */

    void showState(SupplicantState st);
    /**
     * Stop listening to WifiManager events.
     *
     * @param wifiEventReceiver the receiver to unregister
     */
    void unregisterReceiver(BroadcastReceiver wifiEventReceiver);
}
