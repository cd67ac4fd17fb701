/*
 * Maps an int error code to a message: codes 2 through 5 each have fixed text, and any other code,
 * such as 7, yields "Unknown error 7".
 */
package co.mellevel.lib;

/**
 * Messages for the error codes that VpnManager reports to its listeners.
 */
public class ErrorCodes {

    public static String getMessage(int code) {
        switch (code) {
            case 2:
                return "No VPN server is available";
            case 3:
                return "The VPN could not be configured";
            case 4:
                return "The VPN permission cannot be checked on this device";
            case 5:
                return "The VPN permission was not granted";
            default:
                return "Unknown error " + code;
        }
    }
}
