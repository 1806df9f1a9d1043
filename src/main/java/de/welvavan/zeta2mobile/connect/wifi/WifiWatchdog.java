package de.welvavan.zeta2mobile.connect.wifi;

import android.os.Handler;

import de.welvavan.zeta2mobile.connect.AbstractWatchdog;
import de.welvavan.zeta2mobile.connect.Method;

/**
 * Monitoring the timeouts during connecting process of WiFi.
 */
public class WifiWatchdog extends AbstractWatchdog {

   /**
    * Passed to onWifiTimeout when the timeout elapses.
    */
   private String forAction;

   /**
    * Set by attach. It is unregistered both on kill and on timeout.
    */
   private WifiEventReceiver wifiEventReceiver;

   private final WifiEventProcessor wifiEventProcessor;

   /**
    * Creates a new watchdog.
    *
    * @param handler          The handler this watchdog is posted to
    * @param wifiEventProcessor The processor of the events
    * @param forAction        The action reported when the timeout elapses
    */
   WifiWatchdog(Handler handler, WifiEventProcessor wifiEventProcessor, String forAction) {
      super(handler);
      Method.begin(handler, wifiEventProcessor, forAction);
      try {
         this.wifiEventProcessor = wifiEventProcessor;
         this.forAction = forAction;
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Attaches a wifiEventReceiver to this WifiWatchdog instance.
    *
    * @param wifiEventReceiver The receiver to unregister on timeout
    * @return The given receiver
    */
   public WifiEventReceiver attach(WifiEventReceiver wifiEventReceiver) {
      Method.begin(wifiEventReceiver);
      try {
         this.wifiEventReceiver = wifiEventReceiver;
         return Method.end(wifiEventReceiver);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   public void killAndUnregisterMonitor() {
      Method.begin();
      try {
         // Remove the pending callback first, so run cannot fire after the kill.
         handler.removeCallbacks(this);
         try {
            // The receiver may already have unregistered itself. The IllegalArgumentException from
            // a second unregistration is ignored.
            wifiEventProcessor.unregisterReceiver(wifiEventReceiver);
         } catch (IllegalArgumentException e) {
            Method.ignores(e);
         }
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Executes after the timeout was elapsed.
    */
   @Override
   public void run() {
      Method.begin();
      try {
         try {
            // Unregister before reporting the timeout, so no late supplicant event reaches the
            // processor afterwards.
            wifiEventProcessor.unregisterReceiver(wifiEventReceiver);
         } catch (IllegalArgumentException e) {
            Method.ignores(e);
         }
         wifiEventProcessor.onWifiTimeout(forAction);
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

}
