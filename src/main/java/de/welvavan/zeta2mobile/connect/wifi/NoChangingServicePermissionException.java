package de.welvavan.zeta2mobile.connect.wifi;

/**
 * This exception is thrown internally in case the Status Service could not be allowed to
 * switch from a currently chosen Wifi network to the Wifi scanner.
 * Only if the automatic switching is declined by the user in an alert window,
 * instead the Access Activity is made resume,
 * the Status Service is informed, including this exception.
 */
public class NoChangingServicePermissionException extends RuntimeException {
    /**
     * Name of the network the device was on. Only the one-argument constructor sets it, so it is
     * null for all other constructors.
     */
    private String foreignService;

    /**
     * Default constructor for package private usage.
     */
    NoChangingServicePermissionException() {
    }

    /**
     * Initializes this {@link NoChangingServicePermissionException NoChangingServicePermissionException}
     * with the SSID of the previous Wifi network.
     *
     * @param foreignService the name of the Wifi network
     */
    NoChangingServicePermissionException(String foreignService) {
        // The exception is unchecked, so WifiConnection.connect passes it on without declaring it.
        this.foreignService = foreignService;
    }

    /**
     * Initializes this NoChangingServicePermissionException with the specified
     * detail message and cause.
     *
     * @param msg   the detail message
     * @param cause the cause
     */
    NoChangingServicePermissionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Initializes this NoChangingServicePermissionException with the specified
     * cause and a detail message of cause.toString().
     *
     * @param cause the cause
     */
    NoChangingServicePermissionException(Throwable cause) {
        super(cause);
    }

    /**
     * Get the name of the currently active Wifi service.
     *
     * @return the SSID of the previous Wifi network
     */
    public String getPreviousService() {
        // WifiConnection passes SafeString.toString output, so this may be colon-separated hex
        // digits rather than readable text.
        return foreignService;
    }
}
