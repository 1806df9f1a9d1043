package de.welvavan.zeta2mobile.connect.wifi;

/**
 * This exception is thrown internally in case the Status Service could not obtain
 * the permission to enable the Wifi chip.
 * Only if the automatic switching-on is declined by the user in an alert window,
 * instead the Access Activity is made resume,
 * the Status Service is informed, including this exception.
 */
public class NoEnablingServicePermissionException extends RuntimeException {
    /**
     * Default constructor for package private usage.
     */
    NoEnablingServicePermissionException() {
    }

    /**
     * Initializes this NoEnablingServicePermissionException with the specified
     * detail message.
     *
     * @param msg the detail message
     */
    NoEnablingServicePermissionException(String msg) {
        // The exception is unchecked and all constructors are package-private.
        // WifiConnection.connect throws it with the default constructor when the chip is off and
        // enabling it is not allowed, so it carries no message.
        super(msg);
    }

    /**
     * Initializes this NoEnablingServicePermissionException with the specified
     * detail message and cause.
     *
     * @param msg   the detail message
     * @param cause the cause
     */
    NoEnablingServicePermissionException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Initializes this NoEnablingServicePermissionException with the specified
     * cause and a detail message of cause.toString().
     *
     * @param cause the cause
     */
    NoEnablingServicePermissionException(Throwable cause) {
        super(cause);
    }
}
