/*
 * Reports how many TCP bytes the current app has sent and received since the singleton was
 * created, by reading per-UID counters under /proc/uid_stat. getInstance builds the one instance
 * lazily, and its constructor records the counter values at that moment. getMyUsedTxBytes and
 * getMyUsedRxBytes subtract that baseline from a fresh read. Every read goes through the uid
 * overloads, which return 0 when the file is absent or unreadable, so trafficStatsSupport lets
 * callers tell a real zero from an unsupported kernel.
 */
package elmero.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import elmero.util.AspLog;

public class TrafficStats {
	
	private static final String TAG = "TrafficStats";
	
	/**
	 * Created on the first getInstance call, so the baseline is the counter value at that moment,
	 * not at process start.
	 */
	private static TrafficStats gInstance = null;
	
	private long mOrigTxBytes = 0;
	private long mOrigRxBytes = 0;

	public static TrafficStats getInstance(){
		if( null == gInstance ){
			gInstance = new TrafficStats();
		}
		return gInstance;
	}
	
	/**
	 * 构造器设置flow的初始化值，用于记录软件开始使用的流量
	 */
	private TrafficStats(){
		mOrigTxBytes = getMyTxBytes();
		mOrigRxBytes = getMyRxBytes();
	}
	
	/***
	 * 判断系统是否支持流量统计
	 */
	public static boolean trafficStatsSupport() {
		boolean istrafficStatsSupport = false;
		String trafficFolder = "/proc/uid_stat/";
		try {
			File f = new File(trafficFolder);
			if (f.exists()) {
				istrafficStatsSupport = true;
				AspLog.d(TAG,trafficFolder+" exists.");
			} else {
				AspLog.d(TAG,trafficFolder+" not exists, trafficStats not support yet.");
			}
		} catch (Exception e) {
			AspLog.d(TAG,e.getMessage());
		}
		return istrafficStatsSupport;
	}
	
	/**
	 * 获取发出的流量
	 */
	public long getMyUsedTxBytes(){
		// Example: a baseline of 1000 and a current counter of 1500 give 500; if the file is
		// missing at both reads the result is 0 - 0 = 0.
		return getMyTxBytes()-mOrigTxBytes;
	}
	
	/**
	 * 获取接收的流量
	 */
	public long getMyUsedRxBytes(){
		return getMyRxBytes()-mOrigRxBytes;
	}
	
	/**
     * 获取 /proc/uid_stat/[Uid]/tcp_snd 的值
     */
    private long getMyTxBytes() {
    	return getMyTxBytes( android.os.Process.myUid() );
    }
    
    
    public long getMyTxBytes( int uid ) {
    	long tx_bytes = 0;
        String tx_bytes_file = "/proc/uid_stat/" + uid + "/tcp_snd";
        File tx_bytes_file_file = new File(tx_bytes_file);
        if (tx_bytes_file_file.exists()) {
            FileInputStream fis = null;
            try {
            	fis = new FileInputStream(tx_bytes_file_file);
                // At most 64 bytes are read, which is enough for any long in decimal; unused slots
                // stay zero.
                byte[] buffer = new byte[64];
                fis.read(buffer);
                String tx_bytes_str = new String(buffer);
                // trim removes the trailing newline and the zero bytes left in the buffer, since
                // both are at or below the space character; text that still does not parse is
                // caught below and leaves 0.
                tx_bytes = Long.valueOf(tx_bytes_str.trim());
            } catch (Exception e) {
            	AspLog.d(TAG,e.getMessage());
            } finally {
            	try {
            		if (fis != null) {
            			fis.close();
            		}
            	} catch (IOException e) { e.printStackTrace(); }
            }
        }
        return tx_bytes;
    }
    
    /**
     * 获取 /proc/uid_stat/[Uid]/tcp_rcv 的值
     */
    private long getMyRxBytes() {
    	return getMyRxBytes(android.os.Process.myUid());
    }
    
    public long getMyRxBytes( int uid ) {
    	long rx_bytes = 0;
        String rx_bytes_file = "/proc/uid_stat/" + uid + "/tcp_rcv";
        File rx_bytes_file_file = new File(rx_bytes_file);
        if (rx_bytes_file_file.exists()) {
            FileInputStream fis = null;
            try {
            	fis = new FileInputStream(rx_bytes_file_file);
                byte[] buffer = new byte[64];
                fis.read(buffer);
                String rx_bytes_str = new String(buffer);
                // Same parsing as the send counter: trailing zeros and the newline are trimmed,
                // and unparsable text is logged and treated as 0.
                rx_bytes = Long.valueOf(rx_bytes_str.trim());
            } catch (Exception e) {
            	AspLog.d(TAG,e.getMessage());
            } finally {
            	try {
            		if (fis != null) {
            			fis.close();
            		}
            	} catch (IOException e) { e.printStackTrace(); }
            }
        }
        return rx_bytes;
    }
}
