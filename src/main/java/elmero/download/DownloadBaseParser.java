/*
 * Screens an HTTP download response and sends it to one of several hooks that are empty here and
 * meant to be overridden. doParse runs its checks in a fixed order: cancelled flag, missing
 * response or stream, missing status line, status code, then Content-Type. Each check that fails
 * ends in handleNoResponse or handleErrorResponse. A body marked as OTA content is parsed as XML
 * into an Ota holder, and the result is reported through handleOrderSuccess or handleOrderFail.
 * Every other accepted response goes to handleSuccessResponse with the stream still unread.
 */
package elmero.download;

import android.content.Context;
import android.text.TextUtils;

import com.android.xml.stream.XMLObjectReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.stream.CachedInputStream;
import elmero.util.AspLog;
import elmero.util.StreamUtil;
import elmero.util.Utils;

public class DownloadBaseParser extends AbstractDataParser {
    /**
     * Uses the runtime class, so log lines carry the subclass name rather than this base class.
     */
    protected String TAG = this.getClass().getSimpleName();
    protected Context mContext = null;
    /**
     * Read only at the start of doParse, so a parse already past that check runs to the end even
     * if the flag is set later.
     */
    protected boolean mBeCancelled = false;

    protected DownloadBaseParser(Context context) {
        super();
        mContext = context;
    }

    
    /**
     * Each path ends in exactly one hook call, or none when cancelled; the caller's stream is read
     * and closed only on the OTA path.
     */
    public void doParse(String url, HttpResponse response, InputStream inputStream, String orderUrl) {
        if(mBeCancelled)
            return;
        
        // Both inputs are checked before the status line is read, so a null response never reaches
        // getStatusLine.
        if(inputStream==null || response==null) {
            handleNoResponse(url, response, orderUrl);
            return;
        }
        
        StatusLine status_line = response.getStatusLine();        
        if (null == status_line) {
            handleNoResponse(url, response, orderUrl);
            return;
        }

        // check response error
        int respCode = status_line.getStatusCode();
        // Only 200 and 206 pass; 206 is the reply to a Range request, so resumed partial downloads
        // take the success path too.
        if(respCode!=HttpStatus.SC_PARTIAL_CONTENT && respCode!=HttpStatus.SC_OK) {
            handleErrorResponse(url, response, orderUrl);
            return;
        }
        
        // check content-type
        Header contentTypeHead = response.getFirstHeader("Content-Type");
        // A missing header and a header with a null value both become the empty string, so the
        // substring tests below cannot throw.
        String contentTypeString = "";
        if(contentTypeHead!=null)
            contentTypeString = contentTypeHead.getValue();
        if(contentTypeString==null)
            contentTypeString = "";
        
        // lastIndexOf > -1 is a containment test, so parameters such as a charset suffix still
        // match. The WML test runs first, so a header naming both types is treated as an error.
        if (contentTypeString.lastIndexOf("application/vnd.wap.wmlc") > -1) {// wap类型，按错误处理
            handleErrorResponse(url, response, orderUrl);
            return;
        } else if (contentTypeString.lastIndexOf("application/asp_cs") > -1) {
            handleOTAResponse(url, response, inputStream, orderUrl);
            return;
        }

        // ok, handle now...
        handleSuccessResponse(url, response, inputStream, orderUrl);
    }
    
    /**
     * 因请求网络或者连接错误等原因造成的无response的情况
     * @param url
     * @param response
     * @param orderUrl
     */
    protected void handleNoResponse(String url, HttpResponse response, String orderUrl){
        
    }
    
    /**
     * 因response status code 不是支持的状态造成的失败
     * @param url
     * @param response
     * @param orderUrl
     */
    protected void handleErrorResponse(String url, HttpResponse response, String orderUrl){
        
    }
    
    /**
     * 正常下载所带来的请求成功
     * @param url
     * @param response
     * @param inputStream
     * @param orderUrl
     */
    protected void handleSuccessResponse(String url, HttpResponse response, InputStream inputStream, String orderUrl){
        
    }
    
    
    
    /**
     * 用来处理含Ota信息的数据，解析后回调handleOrderSuccess或handleOrderFail
     * @param url
     * @param response
     * @param inputStream
     * @param orderUrl
     */
    protected void handleOTAResponse(String url, HttpResponse response, InputStream inputStream, String orderUrl) {
        // Starts as the caller's stream and is swapped for a gzip wrapper when the body is
        // compressed.
        InputStream is = inputStream;
        Header enc = response.getFirstHeader("Content-Encoding");
        String encoding = "";
        if(enc!=null)
            encoding = enc.getValue();
        if(encoding==null)
            encoding = "";
        
        // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
        // really gzip fails here rather than inside the XML reader.
        if (encoding.lastIndexOf("gzip") > -1) {// 需先gzip解压再处理
            try {
                is = new GZIPInputStream(inputStream);
            } catch (IOException e) {
                AspLog.e(TAG, "handleOTAResponse fail, reason=" + e);
                handleOrderFail(url, null, "Invalid inputstream!");
                return;
            }
        }

        boolean orderOK = false;
        ByteArrayOutputStream bo = null;
        InputStream is_m = null;
        try {
            bo = new ByteArrayOutputStream();
            // The ByteArrayOutputStream given to CachedInputStream is what the logging branch
            // below prints as the raw XML.
            CachedInputStream cis = new CachedInputStream(is, bo);
            is_m = cis;
            InputStreamReader reader_childs = new InputStreamReader(cis, "UTF-8");

            XMLObjectReader XMLReader = new XMLObjectReader(reader_childs);
            Ota ota = new Ota();
            XMLReader.setReadFromRoot(false);
            XMLReader.readObject(ota);
            AspLog.i(TAG, "ota=" + ota);
            // Success needs both ret == 1 and a down_url accepted by Utils.isHttpUrl. For example,
            // ret 1 with an empty down_url falls to the failure branch, which passes err_url when
            // present and a fixed message otherwise.
            if(ota.ret==1&&Utils.isHttpUrl(ota.down_url)) {
                handleOrderSuccess(url, ota.down_url, ota.report_url, ota.down_name, ota.app_type);
            } else {
                if(!TextUtils.isEmpty(ota.err_url)) {
                    handleOrderFail(url, ota.err_url, null);
                } else {
                    handleOrderFail(url, null, "Invalid ota data!");
                }
            }

            // Set once a success or fail callback has returned, so an exception while draining or
            // logging does not report a second failure.
            orderOK = true;
            if(bo!=null) {
                // Reads the rest of the body through cis before the buffered copy is printed.
                StreamUtil.drainInputStream(cis);
                if(AspLog.isPrintLog) {// 打开日志时打印出原始数据
                    ByteArrayInputStream xmldata = new ByteArrayInputStream(bo.toByteArray());
                    xmldata.mark(0);
                    String rawdata = StreamUtil.getInputStreamText(xmldata, "UTF-8");
                    AspLog.ln(TAG, "xmldata print as following:" + rawdata);
                    xmldata.close();
                }
            }
            
        } catch (Exception e) {// 未得到ota内容的情况下，这里无法获得订购url，无法处理订购流程
            // Also reached when handleOrderSuccess itself throws; orderOK is still false then, so
            // handleOrderFail is called after the success callback.
            if(!orderOK) {
                handleOrderFail(url, null, "read ota data fail!");
            }
        } finally {
            // Closes the outermost wrapper when one was built, which also closes is; otherwise
            // closes is, the gzip wrapper or the caller's raw stream.
            try {
                if(is_m!=null) {
                    is_m.close();
                } else {
                    is.close();
                }
            } catch (IOException e) {
                AspLog.e(TAG, "handleOTAResponse fail in close inputstream, reason=" + e);
            }
        }
    }
    
    /**
     * 订购成功
     * @param url 
     * @param appDownloadUrl 应用下载地址
     * @param feedbackUrl 回报url
     * @param appName 应用名称
     * @param appType 应用类型
     */
    protected void handleOrderSuccess(String url,String appDownloadUrl,String feedbackUrl,String appName,int appType){
    
    }
    
    /**
     * 订购OTA失败
     * @param url 
     * @param otaErrorUrl OTA订购失败返回OTA Error中包含的错误指示URL
     * @param msg 
     */
    protected void handleOrderFail(String url,String otaErrorUrl,String msg){
        
    }
    
    /**
     * Plain holder that XMLObjectReader.readObject fills; handleOTAResponse reads its
     * package-private fields directly, and ret == 1 means the order succeeded.
     */
    public static class Ota{
        String cmdtype;
        int ret;
        int app_type;
        String err_url;
        String down_url;
        String down_name;
        String report_url;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            // down_name is left out of the text.
            sb.append("cmdtype=" + cmdtype + ",ret=" + ret + ",app_type=" + app_type)
              .append("\nerr_url=" + err_url)
              .append("\ndown_url=" + down_url)
              .append("\nreport_url=" + report_url);
            return sb.toString();
        }
    }
}
