/*
 * Accepts connections on the loopback socket made by PortMonMgr and serves each one on its own
 * WorkerThread through the shared HttpService. run loops on accept until the thread is
 * interrupted, the socket is gone, or an I/O error occurs; that is how quit stops it, because
 * closing the socket makes accept throw. Each worker handles a single request on its connection
 * and then closes it. Its HttpContext is where HttpProxyHandler parks the current request, so
 * interrupt can abort it.
 */
package elmero.portmonitor;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

import elmero.util.AspLog;

public class TcpListener extends Thread 
{
    private static final String TAG = "TcpListener";
    private Context mContext;
    
    HttpService mHttpService;
    
    /** 
     * TCP listen socket
     */
    private ServerSocket mListenSocket = null;
    
    private String mSessionThreadFactoryName = null;
    
    /**
     * True only while the accept loop in run is active; quit clears it, and run clears it again on
     * exit.
     */
    protected boolean mIsRunning;
    
    public TcpListener(Context context, ServerSocket listenSocket, HttpService httpService) 
    {
    	mContext = context;
    	mListenSocket = listenSocket;
    	mHttpService = httpService;
    }
    
    /**
     * Tries to stop the tcp socket.
     */
    public void quit() 
    {
        try {
            mIsRunning = false;
            mListenSocket.close();
            mListenSocket = null;
        } catch (Exception e) {
            AspLog.e(TAG, "Exception closing TcpListener listenSocket");
        }
    }
	
    /**
     * Sets up, and kicks off the webserver
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() 
    {
    	mIsRunning = true;
        AspLog.v(TAG, "Proxy server ready to run ...");
        
        // mListenSocket is read on each pass, so a quit that nulls it also ends the loop once
        // accept returns.
        while (!Thread.interrupted() && mListenSocket != null) {
            try {
                // Set up the TCP socket connection
                Socket clientSocket = mListenSocket.accept();
                DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                AspLog.v(TAG, "Incoming connection from " + clientSocket.getInetAddress());
                
                // The service's params include the five-second read timeout set by PortMonMgr,
                // which is applied to each new connection.
                HttpParams params = mHttpService.getParams();
                serverConnection.bind(clientSocket, params);

                // Start worker thread
                Thread t = new WorkerThread(mHttpService, serverConnection);
                t.start();
            } catch (InterruptedIOException ex) {
                break;
            } catch (IOException e) {
                // Also reached when quit closes the socket, since accept then throws a
                // SocketException.
                AspLog.w(TAG, "I/O error initialising connection thread: "
                        + e.getMessage());
                break;
            }
        }
        mIsRunning = false;
        
    }	
    
    private class WorkerThread extends Thread {

        private final HttpService mHttpService;
        private final HttpServerConnection mConnection;
        /**
         * Non-null only while run is serving, so an interrupt before or after that only interrupts
         * the thread.
         */
        private HttpContext mHttpContext = null;
        
        public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) 
        {
            super();
            this.mHttpService = httpservice;
            this.mConnection = conn;
        }
        
        @Override
		public void interrupt() 
        {
			if (mHttpContext != null) {
				// HttpProxyHandler holds this same lock while setting or removing the attribute,
				// so the lookup sees a consistent value.
				synchronized (mHttpContext) {
					HttpRequestBase currentHttpRequest = (HttpRequestBase) mHttpContext
							.getAttribute(PortMonMgr.HTTPREQUEST_KEY);
					if (currentHttpRequest != null) {
						currentHttpRequest.abort();
					}
				}
			}
			super.interrupt();
		}

        @Override
        public void run() 
        {
            AspLog.v(TAG, "New connection thread");
            
            // Associate the connection with the execution context
            mHttpContext = new BasicHttpContext(null);
            
            try {
                // Service request
            	this.mHttpService.handleRequest(this.mConnection, mHttpContext);
            } catch (ConnectionClosedException ex) {
                AspLog.v(TAG, "Client closed connection");
            } catch (IOException ex) {
                AspLog.v(TAG, "I/O error: " + ex.getMessage());
            } catch (HttpException ex) {
                AspLog.v(TAG, "Unrecoverable HTTP protocol violation: " + ex.getMessage());
            } finally {
                // Cleared before closing so that interrupt no longer tries to abort a finished
                // request.
                mHttpContext = null;
                try {
                    mConnection.close();
                } catch (IOException ignore) {}
            }
        }
    }

}
