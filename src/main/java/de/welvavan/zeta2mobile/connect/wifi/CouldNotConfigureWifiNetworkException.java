package de.welvavan.zeta2mobile.connect.wifi;

/**
 * This exception is thrown internally in case the Wifi Manager could not set up and configure
 * one of the currently chosen Wifi networks.
 */
public class CouldNotConfigureWifiNetworkException extends Exception {
    /**
     * Default constructor
     */
    public CouldNotConfigureWifiNetworkException() {
    }

    /**
     * Initializes this CouldNotConfigureWifiNetworkException with the specified
     * detail message.
     *
     * @param msg the detail message
     */
    public CouldNotConfigureWifiNetworkException(String msg) {
        // This exception is checked, unlike the two permission exceptions, so connect and
        // isConnectedElseStartConnecting must declare it. WifiConnection throws it when a
        // configuration cannot be added, found or removed.
        super(msg);
    }

    /**
     * Initializes this CouldNotConfigureWifiNetworkException with the specified
     * detail message and cause.
     *
     * @param msg   the detail message
     * @param cause the cause
     */
    public CouldNotConfigureWifiNetworkException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Initializes this CouldNotConfigureWifiNetworkException with the specified
     * cause and a detail message of cause.toString().
     *
     * @param cause the cause
     */
    public CouldNotConfigureWifiNetworkException(Throwable cause) {
        super(cause);
    }
}
