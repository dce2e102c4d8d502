/*
 * Runs a small HTTP server on the loopback interface and holds the global registry of order
 * launchers keyed by action name. Callers set the candidate ports and the request handler with
 * registerPortNumber before the first startMonitor, since the constructor reads both. The
 * constructor binds the first free port in the list, builds an HttpService that routes every path
 * to the handler, and wraps both in a TcpListener thread. startMonitor starts that thread;
 * stopMonitor closes its socket and drops the instance, so a later start builds a new one.
 */
package elmero.portmonitor;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import elmero.util.AspLog;

public class PortMonMgr 
{
    private static final String TAG = "PortMonitorManager";

	private static PortMonMgr mInstance;
    private static HttpRequestHandler mHandler;
    /**
     * Tried in order; the first port that binds wins.
     */
    private static int[] mMonitorPorts = {9817, 19817, 29817, 39817, 49817, 59817};
    /**
     * Next port to try; it only grows, so each port is attempted at most once per instance.
     */
    private int mMonitorPortIndex;
	
	private Context mContext;
    private ServerSocket mListenSocket = null;
    private HttpService mHttpService = null;
    private TcpListener mListener;
    
    /**
     * Shared by all instances and never cleared; a second registration for the same action
     * replaces the first.
     */
    private static Map<String, SocketOrderLauncher> sOrderLaunchers = new HashMap<String, SocketOrderLauncher>();
    
    public static final String HTTPREQUEST_KEY = "mmhttpreq";
	
	private PortMonMgr(Context context) 
	{
		mContext = context;
        initHttpServer();
        mListener = new TcpListener(mContext, mListenSocket, mHttpService);
	}
	
	public static void startMonitor(Context context)
	{
		synchronized (PortMonMgr.class) {
			if (mInstance == null)
				mInstance = new PortMonMgr(context);
			
			// A null socket means no port could be bound, and the listener is then never started.
			if (mInstance.mListenSocket != null) {
				try {
					// Calling startMonitor again on a running instance makes Thread.start throw
					// IllegalThreadStateException, which is only logged.
					mInstance.mListener.start();
				} catch (Exception e) {
					AspLog.e(TAG, e.toString());
				}
			}
		}
	}
	
	public static void stopMonitor() 
	{
		synchronized (PortMonMgr.class) 
		{
			if (mInstance == null) 
			{
				return;
			}
		}
		try {
			// Closing the socket makes the blocked accept in TcpListener.run fail, which ends its
			// loop.
			mInstance.mListener.quit();
			synchronized (PortMonMgr.class) {
				mInstance = null;
			}
		} catch (Exception e) {
			AspLog.e(TAG, e.toString());
		}
	}
	
	private boolean generateListenSocket()
	{
		// Returns false once every port has failed, leaving mListenSocket null.
		if(mMonitorPortIndex >= mMonitorPorts.length)
		{
			return false;
		}
		
		int port = 0;
		try
		{
			port = mMonitorPorts[mMonitorPortIndex++];
			// getByName(null) yields the loopback address, so only local clients can connect; a
			// backlog of 0 lets the platform pick its default.
			mListenSocket = new ServerSocket(port, 0, InetAddress.getByName(null));
			mListenSocket.setReuseAddress(true);
			AspLog.v(TAG, "start server success");
		}catch(IOException e)
		{
			AspLog.e(TAG,"the port " +port +" is used,changeing port for you,please wait a moment,THX");
			// Example with the default list: if 9817 is busy, the index is already 1 and this call
			// binds 19817, leaving the index at 2.
			return generateListenSocket();//递归生成套接字
		}
		
		return true;
	}
	
	public static SocketOrderLauncher getOrderLauncher(String action)
	{
		return sOrderLaunchers.get(action);
	}
	
    private void initHttpServer()
    {
    	 if (mListenSocket == null) {
             try {
     			generateListenSocket();
     			if (mListenSocket != null) {
     				BasicHttpProcessor httpproc = new BasicHttpProcessor();
     				// Set up the HTTP protocol processor
     				httpproc.addInterceptor(new ResponseDate());
     				httpproc.addInterceptor(new ResponseServer());
     				httpproc.addInterceptor(new ResponseContent());
     				httpproc.addInterceptor(new ResponseConnControl());
     				mHttpService = new HttpService(httpproc, 
     						new DefaultConnectionReuseStrategy(),
     						new DefaultHttpResponseFactory());

     				HttpParams params = new BasicHttpParams();
     				// Five-second read timeout per connection, 8 KB socket buffer, no
     				// stale-connection check and Nagle's algorithm off.
     				params
     						.setIntParameter(
     								CoreConnectionPNames.SO_TIMEOUT,
     								1000 * 5)
     						.setIntParameter(
     								CoreConnectionPNames.SOCKET_BUFFER_SIZE,
     								8 * 1024)
     						.setBooleanParameter(
     								CoreConnectionPNames.STALE_CONNECTION_CHECK,
     								false)
     						.setBooleanParameter(
     								CoreConnectionPNames.TCP_NODELAY, true)
     						.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
     								"HttpMM/1.1");
     				mHttpService.setParams(params);

     				HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
     				// "*" matches every request path, so mHandler receives all requests.
     				reqistry.register("*", mHandler);
     				mHttpService.setHandlerResolver(reqistry);
     			}

             } catch (Exception e) {
                 e.printStackTrace();
                 mHttpService = null;
             }
         }
    }
    
    public static void registerPortNumber(int[] ports, HttpRequestHandler handler)
    {
    	mMonitorPorts = ports;
    	mHandler = handler;
    }
    
    public static void registerOrderLauncher(String action, SocketOrderLauncher laucher)
    {
    	sOrderLaunchers.put(action, laucher);
    }
}
