/*
 * Follows the Wi-Fi supplicant broadcasts during one connection attempt and turns them into
 * callbacks on the event processor. A supplicant connection change either reports the chip as up
 * or keeps the watchdog going. Each supplicant state change is shown first; a completion that
 * follows an intermediate state reports a connection, and an authentication error reports a
 * failure. Each reported outcome unregisters this receiver and kills the watchdog. If the watchdog
 * fires instead, its run unregisters the receiver and reports a timeout.
 */
package de.welvavan.zeta2mobile.connect.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import de.welvavan.zeta2mobile.connect.Method;

public class WifiEventReceiver extends BroadcastReceiver {

   private final WifiEventProcessor wifiEventProcessor;
   private final WifiWatchdog wifiWatchdog;

   /**
    * Set by any intermediate state and never cleared, so once it is set, the next COMPLETED ends
    * the attempt.
    */
   private boolean afterDisconnect = false;

   public WifiEventReceiver(WifiEventProcessor wifiEventProcessor, WifiWatchdog wifiWatchdog) {
      Method.begin(wifiEventProcessor, wifiWatchdog);
      try {
         this.wifiEventProcessor = wifiEventProcessor;
         this.wifiWatchdog = wifiWatchdog;
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      Method.begin(context, intent);
      try {
         switch (intent.getAction()) {
            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
               // A missing extra reads as false, so the watchdog is restarted rather than the chip
               // being reported up.
               boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
               if (connected) {
                  context.unregisterReceiver(this);
                  wifiWatchdog.kill();
                  wifiEventProcessor.onWifiChipUp();
               } else {
                  wifiWatchdog.restart();
               }
               break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
               SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

               wifiEventProcessor.showState(supplicantState);

               // States not listed here, and a COMPLETED that arrives before any intermediate
               // state, fall through to the error check below.
               switch (supplicantState) {
                  case ASSOCIATED:
                  case ASSOCIATING:
                  case DISCONNECTED:
                  case FOUR_WAY_HANDSHAKE:
                  case GROUP_HANDSHAKE:
                  case SCANNING:
                     afterDisconnect = true;
                     break;
                  case COMPLETED:
                     // only a completion after one of the intermediate states counts as connected
                     if (afterDisconnect) {
                        wifiWatchdog.kill();
                        context.unregisterReceiver(this);
                        wifiEventProcessor.onWifiConnected();
                        return;
                     }
                     break;
               }
               // Intermediate states also reach this check. The -1 default means an intent without
               // an error extra always takes the restart branch, so each such event keeps the
               // attempt alive.
               if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                  wifiWatchdog.kill();
                  context.unregisterReceiver(this);
                  wifiEventProcessor.onWifiErrorAuthenticating();
                  return;
               } else {
                  wifiWatchdog.restart();
               }
               break;
         }

         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

}
