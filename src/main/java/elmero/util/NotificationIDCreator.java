/*
 * Packs a class number into bits 24 to 31 and the masked id below it: class 2 with id 5 gives
 * 0x02000005.
 */
package elmero.util;

/**
 * Notification ids that cannot clash between the parts of the library: the class in the top
 * byte, the part's own 24-bit id below it.
 */
public class NotificationIDCreator {
	public static final int NTCLS_SERVICE = 1;
	public static final int NTCLS_DOWNLOAD = 2;

	public static int generateNotificationID(int cls, int id) {
		return (cls << 24) | (id & 0x00ffffff);
	}
}
