package elmero.util;

/**
 * This library's resource ids, as a library R: the names this package uses, filled at start
 * from the app's R by ResSDK through SDKLib.init.
 */
public class R {
}
