/*
 * Reads the device API level by parsing the SDK build string.
 */
package elmero.util;

public class AndroidVersion {
public static int getVersion(){
	int ver = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
	return ver;
}
}
