/*
 * Holds the SSID and optional passphrase of a Wi-Fi network, both wrapped as SafeString, and hands
 * them to Android in two forms: a WifiConfiguration for the add-network path and a
 * WifiNetworkSpecifier for the request-based path. A missing key marks an open network throughout,
 * so equals, hashCode and both conversions branch on whether the key is null. Both fields are
 * final and set only in the constructor.
 */
package de.welvavan.zeta2mobile.connect.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;

import de.welvavan.zeta2mobile.connect.Method;

import java.lang.reflect.Field;

/**
 * Contains the data of a permission to connect a wifi network.
 */
public class WirelessAccess {

   /**
    * The key to encrypt communication.
    */
   private final SafeString encryptionKey;

   /**
    * The SSID of the network.
    */
   private final SafeString serviceSetID;

   /**
    * Creates a new instance.
    *
    * @param serviceSetID  The SID to connect.
    * @param encryptionKey The key to encrypt the communication.
    */
   public WirelessAccess(String serviceSetID, String encryptionKey) {
      Method.begin();
      try {
         this.serviceSetID = new SafeString(serviceSetID, false);
         // A null or empty key is stored as null, so both inputs later produce an open network and
         // compare equal to each other.
         this.encryptionKey = encryptionKey != null && encryptionKey.length() > 0
               ? new SafeString(encryptionKey, false)
               : null;
         Method.end();
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public boolean equals(Object other) {
      Method.begin(other);
      try {
         if (this == other) {
            return Method.end(true);
         }
         if (other == null) {
            return Method.end(false);
         }
         if (!(other instanceof WirelessAccess)) {
            return Method.end(false);
         }
         WirelessAccess that = (WirelessAccess) other;
         // Keys are compared first, with two null keys counting as equal; only after that does the
         // SSID decide.
         if (encryptionKey == null) {
            if (that.encryptionKey != null) {
               return Method.end(false);
            }
         } else if (!encryptionKey.equals(that.encryptionKey)) {
            return Method.end(false);
         }
         return Method.end(serviceSetID.equals(that.serviceSetID));
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets The key to encrypt communication
    *
    * @return The passphrase
    */
   public String getEncryptionKey() {
      Method.begin();
      try {
         return Method.end(encryptionKey != null ? encryptionKey.toString() : null);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Gets the SSID of the network.
    *
    * @return The SSID
    */
   public String getServiceSetID() {
      Method.begin();
      try {
         return Method.end(serviceSetID.toString());
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   /**
    * Determines whether this contains the given ServiceSetID.
    *
    * @param forServiceSetID
    * @param hint
    * @return Whether the given SID is target of this {@link WirelessAccess}
    */
   boolean hasServiceSetID(String forServiceSetID, boolean hint) {
      Method.begin(forServiceSetID, hint);
      try {
         // The candidate is wrapped with the caller's hint flag, while the stored SSID was wrapped
         // with false; a null candidate is passed to equals as null.
         return Method.end(serviceSetID.equals(forServiceSetID != null
                                               ? new SafeString(forServiceSetID, hint)
                                               : null));
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   @Override
   public int hashCode() {
      Method.begin();
      try {
         final int prime = 31;
         int result = 1;
         // With no key this step gives 31 * 1 + 0 = 31, so the result is 31 * 31 + the SSID hash =
         // 961 + that hash; null keys add 0, matching how equals treats them alike.
         result = prime * result + ((encryptionKey == null) ? 0 : encryptionKey.hashCode());
         result = prime * result + serviceSetID.hashCode();
         return Method.end(result);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   public WifiConfiguration toWifiConfiguration() {
      Method.begin();
      try {
         WifiConfiguration config = new WifiConfiguration();
         // WifiConfiguration reads SSID and preSharedKey as quoted strings for text values, hence
         // the quoted form here.
         config.SSID = serviceSetID.toQuotedStyle();
         if (encryptionKey != null) {
            config.preSharedKey = encryptionKey.toQuotedStyle();
         } else {
            // Without a passphrase the network is configured with key management NONE, which means
            // an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
         }
         try {
            /* the ipAssignment field is not present on every platform version */
            Field ipAssignmentField = config.getClass().getField("ipAssignment");
            // The field's own enum type is looked up at run time and set to its DHCP constant. If
            // that type has no such constant, Enum.valueOf throws IllegalArgumentException, which
            // leaves through the outer catch.
            ipAssignmentField.set(config,
                                  Enum.valueOf((Class<Enum>) ipAssignmentField.getType(), "DHCP"));
         } catch (NoSuchFieldException nsfe) {
            Method.ignores(nsfe);
         } catch (IllegalAccessException iae) {
            // getField only returns public fields, so access is normally allowed; any failure is
            // rethrown unchecked with the exception's simple name as its message.
            throw new RuntimeException(iae.getClass().getSimpleName(), iae);
         }
         return Method.end(config);
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

   public WifiNetworkSpecifier toWifiNetworkSpecifier() {
      Method.begin();
      try {
         WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
         // The specifier takes the plain SSID and passphrase rather than the quoted form. Without
         // a key no passphrase is set, and the specifier describes an open network.
         builder.setSsid(serviceSetID.toString());
         if (encryptionKey != null) {
            builder.setWpa2Passphrase(encryptionKey.toString());
         }
         return Method.end(builder.build());
      } catch (RuntimeException e) {
         throw Method.failed(e);
      }
   }

}
