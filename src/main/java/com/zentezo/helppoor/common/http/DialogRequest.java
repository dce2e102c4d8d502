/*
 * Runs HTTP requests through DataLoader and hands results to a ResultCallback on the main thread.
 * deliveryResult sends a body, fills the caller's object from the JSON reply and reports it with
 * the parser's message and flag. deliveryResultGet sends no body and reports the raw response
 * text. Both call onBefore on the calling thread first, then post the result through a main-looper
 * Handler; onAfter runs after onResponse for deliveryResult and before it for deliveryResultGet.
 */
package com.zentezo.helppoor.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.json.stream.JsonObjectReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.DefaultHttpHeaderMaker;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;

public class DialogRequest {

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private Handler mDelivery;
    private static DialogRequest requst = null;

    public DialogRequest() {
        mDelivery = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazily creates one shared instance on first call; the constructor stays public, so other
     * instances can still be created directly.
     */
    public static DialogRequest getIntance() {
        if (requst == null)
            requst = new DialogRequest();

        return requst;
    }

    /**
     * obj is filled in place and handed back as onResponse's first argument, so the caller
     * receives the same instance it passed in.
     */
    public void deliveryResult(final Context context, String url, final HttpEntity params, final Object obj, final DialogRequest.ResultCallback callback) {
        callback.onBefore();

        DataLoader ble = DataLoader.getDefault(context);
        ble.loadUrl(url, params, new DefaultHttpHeaderMaker(context), new JsonBaseParser(context) {

            @Override
            protected boolean parseJsonData(JsonObjectReader reader, String message, boolean isDefault) throws UniformErrorException {
                // A read error does not stop delivery: its message reaches onResponse as the
                // exception string, which stays null when reading succeeds.
                String lastErr = null;
                // With a null reader, parsing is skipped and onResponse still fires with obj
                // untouched.
                if (reader != null) {
                    try {
                        reader.readObject(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastErr = e.getMessage();
                    }
                }
                sendSuccessResultCallback(obj, message, isDefault, callback, lastErr);
                return false;
            }
        });
    }

    public void deliveryResultGet(final Context context, String url, final DialogRequest.ResultCallback callback) {
        callback.onBefore();
        DataLoader ble = DataLoader.getDefault(context);
        ble.loadUrl(url, (String) null, new DefaultHttpHeaderMaker(context), new JsonBaseParser(context) {

            @Override
            protected boolean parseJsonData(JsonObjectReader reader, String message, boolean isDefault)
                    throws UniformErrorException {
                return false;
            }

            @Override
            public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
                String str = null;
                if (is != null)
                    try {
                        str = getStringFromInputStream(is);
                        Log.d("lixuan", "str:  " + str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                sendSuccessResultCallback(url, httpresp, str, postData, callback);
            }
        });
    }

    /**
     * This path calls onAfter before onResponse, so with DialogResultCallback the dialog is
     * already dismissed when the response is handled.
     */
    private void sendSuccessResultCallback(final String url, final HttpResponse httpresp, final String str, final String postData, final DialogRequest.ResultCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onAfter();
                callback.onResponse(url, httpresp, str, postData);
            }
        });
    }

    /**
     * Reads the whole stream and closes it, then picks the charset: if the text contains "gbk" or
     * "gb2312" in all-lower or all-upper case, the bytes are decoded as GBK, otherwise as UTF-8.
     * For example, a page declaring charset=gb2312 decodes as GBK, while one declaring "Gbk" falls
     * back to UTF-8.
     */
    private String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        String encode = "utf-8";
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();
        // This first decode uses the platform default charset and serves only to search for the
        // charset markers.
        String html = baos.toString();
        if (html.contains("gbk") || html.contains("gb2312") || html.contains("GBK") || html.contains("GB2312")) {
            encode = "gbk";
        }
        html = new String(baos.toByteArray(), encode);
        baos.close();
        return html;
    }

    /**
     * This path calls onResponse first, then onAfter.
     */
    private void sendSuccessResultCallback(final Object reader, final String str, final boolean flag, final DialogRequest.ResultCallback callback, final String exception) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(reader, str, flag, exception);
                callback.onAfter();
            }
        });
    }


    /**
     * Hooks run in this order: onBefore on the caller's thread, then onResponse and onAfter on the
     * main thread. DialogRequest never calls onProgress. Subclasses must implement both onResponse
     * overloads, though each request uses only one of them.
     */
    public static abstract class ResultCallback {

        public void onBefore() {
        }

        public void onProgress(long total, long current) {
        }

        public abstract void onResponse(Object reader, String str, boolean flag, String exception);

        public abstract void onResponse(String url, HttpResponse httpresp, String str, String postData);

        public void onAfter() {
        }
    }


}
