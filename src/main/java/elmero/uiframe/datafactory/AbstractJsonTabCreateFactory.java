/*
 * A tab browser's tabs are built from JSON fetched at the content URL taken from the launching
 * intent. Loads are started through DataLoader with a MyJsonDataParser, which calls the subclass's
 * readTabs. On success it posts to the main thread, where onActivityCreate runs and the content is
 * marked loaded. On failure it shows an error, or retries up to three times when the data came
 * from cache or the HTTP status was not 200. mLoading and mContentLoaded stop duplicate starts,
 * and mLockObj keeps parsing and cancellation from interleaving.
 */
package elmero.uiframe.datafactory;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.android.json.stream.JsonObjectReader;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.uiframe.activity.TabBrowserActivity;
import elmero.uiframe.baseactivity.FrameActivity;
import elmero.uiframe.parser.JsonBaseParser;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.util.IntentUtil;
import elmero.util.AspLog;
import elmero.util.Utils;

public abstract class AbstractJsonTabCreateFactory extends PrimaryTabCreateFactory {
    
    protected String mContentUrl;

    /**
     * Set when a load starts, and cleared when the parser begins or when cancel runs.
     */
    protected boolean mLoading;
    /**
     * Set only inside the posted main-thread task after readTabs succeeds; it stops
     * network-available events from reloading.
     */
    protected boolean mContentLoaded;
    protected Object mLockObj = new Object();
    
    protected AbstractJsonTabCreateFactory(TabBrowserActivity activity) {
        super(activity);
        mContentUrl = IntentUtil.getContentUrl(mCallerActivity.getIntent());
    }

    protected abstract boolean readTabs(JsonObjectReader jsonreader)
                        throws UniformErrorException, Exception;
    
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
    }

    @Override
    public void onActivityPostCreate(Bundle savedInstanceState) {
        super.onActivityPostCreate(savedInstanceState);
        // This only shows the indicator; in this class, loads start from doRefresh,
        // onNetworkAvailable or a parser retry.
        if (mContentLoaded==false && mLoading==false) {
            if (Utils.isUrlString(mContentUrl)) {
                mCallerActivity.showLoadingIndicator();
            }
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        // The in-flight load is cancelled before the superclass tears down, so the parser does not
        // act on a destroyed activity.
        cancel();
        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void doRefresh(boolean background) {
        Activity curchildact = mCallerActivity.getCurrentActivity();
        // The tab activity refreshes itself only when it has no current child or the child is not
        // a FrameActivity; otherwise the superclass refresh handles it.
        if (curchildact==null || (curchildact instanceof FrameActivity)==false) {
            /**如果是FrameActivity则优先调用子Activity的刷新接口，没有子Activity的才是由TabBrowserActivity自身进行数据刷新**/
            if (background==false) {
                mCallerActivity.showLoadingIndicator();
            }
            mCallerActivity.hideErrorMsg();
            // Passing null creates a new parser, so each user refresh starts with a fail count of
            // 0.
            startLoadContentFromUrl(null);
        } else {
            super.doRefresh(background);
        }
    }
    
    @Override
    public void onNetworkAvailable(NetworkInfo ni) {
        // Loads only if nothing is loaded or loading and the content URL is a URL string;
        // otherwise a reconnect does nothing.
        if (mContentLoaded==false && mLoading==false) {
            if (Utils.isUrlString(mContentUrl)) {
                mCallerActivity.showLoadingIndicator();
                startLoadContentFromUrl(null);
            }
        }
    }
    
    /**
     * Cancels by content URL with a null second key, matching the arguments given to loadUrl, and
     * does nothing when no load is running.
     */
    private void cancel() {
        if (mLoading) {
            DataLoader loader = DataLoader.getDefault(mCallerActivity);
            loader.cancel(mContentUrl, (String)null);
            mLoading = false;
        }
    }
    
    private void startLoadContentFromUrl(AbstractDataParser parser) {
        if (parser==null) {
            parser = new MyJsonDataParser();
        } 
        // Any running load for the same URL is cancelled first, so only one request per factory is
        // in flight.
        if (mLoading) {
            cancel();
        }
        mLoading = true;
        
        AspLog.w(TAG, "startLoadContent url=" + mContentUrl);
        DataLoader loader = DataLoader.getDefault(mCallerActivity);
        loader.loadUrl(mContentUrl, (String)null, mCallerActivity.getHttpHeaderMaker(), parser, false);
    }
    
    final class MyJsonDataParser extends JsonBaseParser {

        /**
         * The fail count lives in the parser instance, and retries pass this same instance back,
         * so the count carries across attempts.
         */
        private static final int MAX_FAIL_COUNT = 3;
        private int mFailCount = 0;
        
        public MyJsonDataParser() {
            super(AbstractJsonTabCreateFactory.this.mCallerActivity);
        }

        @Override
        protected boolean parseJsonData(JsonObjectReader jsonReader, String errmsg, boolean fromcache) throws UniformErrorException {
            boolean bTabDataLoaded = false;
            int errcode = getErrorCode();
            // mLoading is cleared before the lock is taken, so a concurrent cancel or new load no
            // longer treats this request as running.
            AbstractJsonTabCreateFactory.this.mLoading = false;
            
            synchronized (AbstractJsonTabCreateFactory.this.mLockObj) {
                if (mBeCancel==false) {
                    if (jsonReader!=null) {
                        try {
                            // If readTabs returns false without throwing, a fixed message is used,
                            // and the code becomes -302 only when the loader gave none.
                            bTabDataLoaded = readTabs(jsonReader);
                            if (bTabDataLoaded==false) {
                                errmsg="\u7f3aTAB\u9875\u6570\u636e";
                                if (errcode==0) {
                                    errcode=-302;
                                }
                            }
                        } catch (IOException e1) {
                            HttpRequestBase httpreq = getHttpRequest();
                            URI uri = (httpreq!=null)? httpreq.getURI() : null;
                            AspLog.e(TAG, "readFromJson fail2:reason="+e1+",uri="+uri);
                            if (httpreq!=null) {
                                AspLog.h(TAG, "readFromJsonfail2", httpreq.getAllHeaders());
                            }
                            errmsg = "\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u5237\u65b0\u91cd\u8bd5";
                            if (errcode==0) {
                                errcode=-301;
                            }
                        } catch (UniformErrorException e) {
                            // Rethrown unchanged so the caller handles uniform errors itself
                            // instead of showing the generic message.
                            throw e;
                        } catch (Exception e) {
                            errmsg = "\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u5237\u65b0\u91cd\u8bd5";
                            if (AspLog.isPrintLog) {
                                errmsg += (","+e);
                            }
                            if (errcode==0){
                                errcode=-301;
                            }
                        }
                    }
                    
                    // Retry needs a failed read, a negative code, fewer than 3 earlier failures
                    // and no cancellation. For example, after three failed cached reads mFailCount
                    // is 3, so canRetry is false, the error is shown and the count resets to 0.
                    boolean canRetry=(bTabDataLoaded==false && errcode<0 && mFailCount<MAX_FAIL_COUNT && mBeCancel==false);
                    if (canRetry) {
                        // A 200 network response that still fails is not retried; the count resets
                        // and the error is shown at once.
                        if (fromcache || mRespCode!=HttpStatus.SC_OK) {
                            /**只有缓存数据解析失败或者网络请求未成功时才进行数据重试，最多重试3次**/
                            mFailCount++;
                            AspLog.w(TAG, "parseJsonData fail,try again.url="+mContentUrl+",reason="+errmsg);
                            // Returning false after restarting means this attempt produces no
                            // result; the next attempt reuses this parser and its count.
                            startLoadContentFromUrl((AbstractDataParser)MyJsonDataParser.this);
                            return false;
                        } else {
                            mFailCount = 0;
                        }
                    } else {
                        mFailCount = 0;
                    }
                    
                    if (mBeCancel==false) {
                        if (bTabDataLoaded) {
                            // Tab creation and indicator changes are posted to the main looper.
                            // mBeCancel is checked again inside the task because a cancel can
                            // arrive before the task runs.
                            Handler handler = new Handler(AbstractJsonTabCreateFactory.this.mCallerActivity.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    if (mBeCancel==false) {
                                        AbstractJsonTabCreateFactory.this.onActivityCreate(null);
                                        AbstractJsonTabCreateFactory.this.mContentLoaded = true;
                                        AbstractJsonTabCreateFactory.this.mCallerActivity.hideLoadingIndicator();
                                    }
                                }
                            });
                        } else {
                            AbstractJsonTabCreateFactory.this.mCallerActivity.hideLoadingIndicator();
                            AbstractJsonTabCreateFactory.this.mCallerActivity.showErrorMsg(errmsg, errcode, false);
                        }
                        // Returns true only when not cancelled, the tabs were read and the content
                        // URL passes Utils.isHttpUrl.
                        return (mBeCancel==false && (bTabDataLoaded && Utils.isHttpUrl(mContentUrl))? true:false);
                    }
                }
                return false;
            }
        }

        @Override
        public void cancel() {
            // Takes the same lock as parseJsonData, so a cancel waits for any parse in progress
            // rather than flipping mBeCancel during it.
            synchronized (AbstractJsonTabCreateFactory.this.mLockObj) {
                super.cancel();
            }
        }
    }
}
