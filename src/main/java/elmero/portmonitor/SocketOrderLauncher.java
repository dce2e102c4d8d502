/*
 * Base for actions looked up by name through PortMonMgr.getOrderLauncher. doOrder carries out the
 * action with the parsed post fields and answers through sendResponse, which appends CRLF to the
 * text and sets it as a UTF-8 entity, replacing any earlier entity.
 */
package elmero.portmonitor;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

import elmero.util.AspLog;

public abstract class SocketOrderLauncher {
	private static final String TAG = "SocketOrderLauncher";
	
	public SocketOrderLauncher(){}
	
	protected void sendResponse(HttpResponse response, String responsedata)
			throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();

		buf.append(responsedata);
		buf.append("\r\n");

		AspLog.d(TAG, "response data = " + buf.toString());

		HttpEntity entity = new StringEntity(buf.toString(), "UTF-8");

		response.setEntity(entity);
	}
	
	public abstract void doOrder(Context context, HttpResponse response, ConcurrentHashMap<String, String> postData)
			throws IllegalArgumentException, IllegalAccessException, IOException;
}
