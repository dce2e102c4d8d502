/*
 * Turns one HTTP or cached response into a JSON stream for a subclass's parseJsonData, and saves a
 * successfully parsed network body to the cache. doParse first sorts the input: a 200 response
 * with a stream is unwrapped from gzip or WMLC according to its headers, any other response
 * records an error through setError, and a stream with no response counts as cached data. Network
 * data is copied into memory through a CachedInputStream as it is read, so after parsing the body
 * can be drained, written to a temp file and registered with the cached URL manager. onPrepare and
 * cancel reset the shared mRespCode and mBeCancel flags.
 */
package elmero.uiframe.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.json.stream.JsonObjectReader;
import com.android.json.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HTTP;
import org.kxml2.wap4asp.wml.WmlcInputStream;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICacheableEntity;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.stream.CachedInputStream;
import elmero.uiframe.proto.DefaultUniformErrorHandler;
import elmero.uiframe.proto.JsonUniformErrorObjectReader;
import elmero.uiframe.proto.UniformErrorException;
import elmero.uiframe.proto.UniformErrorHandler;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.StorageSelector;
import elmero.util.StreamUtil;
import elmero.util.Utils;

/**
 * JsonBaseParser是一个可以解析json数据的Parser，它默认支持压缩格式的数据，该 Parser会调用parseJsonData()来解析Json
 * Object，实现了doParse()方法去得到需要解析的Json object，子类只需要实现该方法即可。
 * 
 */

public abstract class JsonBaseParser extends AbstractDataParser {

	// 请求http返回的状态代码。
	protected int mRespCode = 0;
	// 是否已取消解析
	protected boolean mBeCancel = false;

    /**
     * Response header whose last value replaces the HTTP status as the error code given to
     * setError when the status is 403.
     */
    private static final String PPS_CODE_KEY = "Pps-Code";

	/**
	 * Needed to reach the cached URL manager; when it is null, responses are still parsed but
	 * never cached.
	 */
	private Context mContext = null;

	// 统一错误处理器
	private UniformErrorHandler mUniformErrorHandler = null;

	/**
	 * Built from the runtime class, so log lines name the concrete subclass rather than this base
	 * class.
	 */
	protected String TAG = getClass().getSimpleName();

	/**
	 * Installs a DefaultUniformErrorHandler; setUniformErrorHandler can replace it, and a null
	 * handler means uniform errors are only printed.
	 */
	public JsonBaseParser(Context context) {
		mContext = context;
		mUniformErrorHandler = new DefaultUniformErrorHandler(mContext);
	}

	/**
	 * Clears the response code and cancel flag left by an earlier load or cancel before a new load
	 * begins.
	 */
	@Override
	public void onPrepare() {
		super.onPrepare();
		mRespCode = 0;
		mBeCancel = false;
	}

	/**
	 * mBeCancel is read in the finally block of doParse, where it forces deletion of any temp
	 * cache file written for this load.
	 */
	@Override
	public void cancel() {
		super.cancel();
		mRespCode = 0;
		mBeCancel = true;
	}

	public void setUniformErrorHandler(
			UniformErrorHandler uniformErrorHandler) {
		mUniformErrorHandler = uniformErrorHandler;
	}

	/**
	 * parseJsonData is also reached on failure paths, with a null reader and the reason text, so
	 * subclasses must handle both outcomes.
	 */
	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {

		boolean isFromCache = false;

		String reasonErr = null;// 错误原因
		
		InputStream httpInputStream=is;
		InputStream jsonInputStream=httpInputStream;
		
		// Set only when jsonInputStream is a wrapper built in this method, which tells the finally
		// block to close it.
		boolean isCreateJsonInputStream=false;
		
		// Cache lifetime taken from the response headers; it stays 0 for error responses and
		// cached input, and 0 prevents any cache file from being written.
		long cacheMillis=0;
		if (httpresp != null) {
			StatusLine status = httpresp.getStatusLine();
			if (AspLog.isPrintLog) {
				AspLog.i(TAG, "doParse url=" + url  +" , start to print header ");
				
				AspLog.h(TAG, "JsonResp ", httpresp.getAllHeaders());
				AspLog.i(TAG, "doParse url=" + url + " , end to print header.");
			}

			if (httpInputStream != null && status != null&& status.getStatusCode() == HttpStatus.SC_OK) {
				// 从Server读到的数据需要判断压缩格式。
				cacheMillis = Utils.getCacheTime(httpresp);

				Header encodeheader = httpresp
						.getFirstHeader(HTTP.CONTENT_ENCODING);
				String encodestr = (encodeheader != null) ? encodeheader.getValue()
						: "";

				Header contentheader = httpresp.getFirstHeader(HTTP.CONTENT_TYPE);
				String contentstr = (contentheader != null) ? contentheader.getValue()
						: "";
				
				// Content-Encoding is checked first, so a gzip body is never also treated as WMLC;
				// if a wrapper cannot be built, jsonInputStream keeps the raw stream and reasonErr
				// carries the exception message.
				if (encodestr.lastIndexOf("gzip") > -1) {
					// gzip压缩方式
					try {
						jsonInputStream = new GZIPInputStream(httpInputStream);
						isCreateJsonInputStream = true;
					} catch (IOException e) {
						e.printStackTrace();
						reasonErr = e.getMessage();
					}
				} else if (contentstr.lastIndexOf("application/vnd.wap.wmlc") > -1) {
					// wmlc格式
					try {
						jsonInputStream = new WmlcInputStream(httpInputStream);
						isCreateJsonInputStream = true;
					} catch (Exception e) {
						e.printStackTrace();
						reasonErr = e.getMessage();
					}
				}
			} else {
				// 服务器返回错误
				if (status != null) {
					int respCode = status.getStatusCode();
					// On a 403 the last Pps-Code header takes precedence: a 403 with Pps-Code 7001
					// reports error 7001, while a 403 without that header reports 403.
					if (respCode == 403) {
						Header ppscodeheader1 = httpresp.getFirstHeader(PPS_CODE_KEY);
						Header ppscodeheader2 = httpresp.getLastHeader(PPS_CODE_KEY);
						String ppscode1 = (ppscodeheader1 != null) ? ppscodeheader1.getValue()
								: null;
						String ppscode2 = (ppscodeheader2 != null) ? ppscodeheader2.getValue()
								: null;
						if (AspLog.isPrintLog) {
							AspLog.d(TAG, "ppscode1 = " + ppscode1 
									+ ", ppscode2 = " + ppscode2);
						}
						if (!TextUtils.isEmpty(ppscode2)) {
							setError(Integer.parseInt(ppscode2), status
									.getReasonPhrase(), Log
									.getStackTraceString(new Exception("json")));
						} else {
							setError(status.getStatusCode(), status
									.getReasonPhrase(), Log
									.getStackTraceString(new Exception("json")));
						}
					} else {
						setError(status.getStatusCode(), status.getReasonPhrase(), 
								Log.getStackTraceString(new Exception("json")));
					}
				}

				// The reason is chosen in priority order: a missing stream, then a missing status
				// line, then the server's reason phrase. An empty error string is replaced with a
				// fixed message, while a null one stays null.
				if (httpInputStream == null) {
					reasonErr = getErrorString();
					if (reasonErr != null && reasonErr.length() == 0) {
						reasonErr = "InputStream is null";
					}
				} else if (status == null) {
					reasonErr = "Http StatusLine is null";
				} else {
					reasonErr = "Http Status=" + status.getReasonPhrase();
				}

				if (AspLog.isPrintLog)
					AspLog.w(TAG, "doParse fail,url=" + url + ",reason="
							+ reasonErr);
			}
		} else if (is !=null) {
			// 从缓存上读取
			isFromCache = true;
		} else {
			// No response and no stream, so the loader's stored error text becomes the reason.
			reasonErr = getErrorString();
			if (reasonErr != null && reasonErr.length() == 0) {
				reasonErr = "InputStream is null";
			}
		}
		
		JsonReader reader = null;

		ByteArrayOutputStream bos = null;
		ByteArrayInputStream bis = null;
		
		File targetFile=null;
		boolean isCache=false;
		try {
			if(jsonInputStream !=null){
				try {
					// Only network data is copied into bos, so the exact bytes consumed can be
					// saved afterwards; cached input is not copied again.
					if (!isFromCache) {
						bos = new ByteArrayOutputStream();
						jsonInputStream = new CachedInputStream(jsonInputStream, bos);
					    isCreateJsonInputStream = true;
					}
					
	                reader = new JsonReader(new InputStreamReader(jsonInputStream, "UTF-8"));
	                // Lenient mode lets the reader accept input that strict JSON parsing would
	                // reject.
	                reader.setLenient(true);
				} catch (Exception e) {
					reasonErr = e.getMessage();
				}
			}

			// mRespCode is set before parseJsonData runs, so subclasses can read it while parsing.
			if (httpresp != null && httpresp.getStatusLine() != null) {
				mRespCode = httpresp.getStatusLine().getStatusCode();
			}
			JsonObjectReader objectReader = null;
			if (reader != null) {
				// When no reader could be built, parseJsonData receives null and has only
				// reasonErr to go on.
				objectReader = new JsonUniformErrorObjectReader(reader);
			}
			boolean parseSuccess = false;
			try {
				parseSuccess = parseJsonData(objectReader, reasonErr,
						isFromCache);
			} catch (UniformErrorException p) {
				p.printStackTrace();
				if (mUniformErrorHandler != null) {
					mUniformErrorHandler.handle(url, p.getError());// 统一的一个错误处理
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(bos !=null){
				// Draining first copies into bos any bytes the parser left unread, so the saved
				// file holds the whole body and not just the part that was parsed.
				StreamUtil.drainInputStream(jsonInputStream);
				byte[] data = bos.toByteArray();
				
				bis = new ByteArrayInputStream(data);
				// ByteArrayInputStream.mark ignores its limit, so this records position 0 and the
				// reset below rewinds for logging after saving to file has consumed the stream.
				bis.mark(0);
				
				// Caching requires a successful parse, a context and a positive lifetime from the
				// headers.
				if (parseSuccess&&mContext != null  && cacheMillis > 0) {
					String rootdir = getCacheFilePath();
					if(rootdir!=null){
						File dir = new File(rootdir);
						if (!dir.exists()) {
							dir.mkdirs();
						}

						try {
							// A class-level lock serializes temp file creation across instances.
							// The prefix is "rbx" plus the thread id in hex, so thread 26 gives
							// rbx1a, and createTempFile appends a unique part.
							synchronized (JsonBaseParser.class) {
								long threadId = Thread.currentThread().getId();
								String threadStr = "rbx"+ Long.toHexString(threadId);
								targetFile = File.createTempFile(threadStr,".json", dir);
							}
							
							FileUtil.saveInputStreamToFile(bis, targetFile);
							
							ICachedUrlManager cacheMgr = DataLoader.getCachedUrlManager(mContext);
							HttpEntity httpEntity = getHttpEntity();
							if (httpEntity != null) {
								// With an entity, only a cacheable entity with a non-empty key is
								// registered, under url#key; with no entity, the plain url is the
								// key. In every other case isCache stays false and the file is
								// later deleted.
								if (httpEntity instanceof ICacheableEntity) {
									String cacheKey = ((ICacheableEntity) httpEntity).getCacheKey();
									if( !TextUtils.isEmpty(cacheKey) ){
										cacheMgr.updateCache(url + "#" + cacheKey,targetFile.getPath(), cacheMillis);
										isCache = true;
									}
								}
							} else {
								cacheMgr.updateCache(url, targetFile.getPath(),cacheMillis);
								isCache = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				   }
				}
				bis.reset();
				if (AspLog.isPrintLog) {
					String exceptionData=StreamUtil.getInputStreamText(bis,"UTF-8");
					if(exceptionData !=null){
						if (isCache) {
							AspLog.ln(TAG, "jsondata cached prints as following(url="+url+"):\n"	+ exceptionData);
						} else {
							AspLog.ln(TAG, " jsondata not cached prints as following(url="+url+"):\n"+ exceptionData);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Each resource is closed in its own try block, so a failing close does not skip the
			// others.
			if(bis !=null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader !=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(isCreateJsonInputStream){
				try {
					jsonInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(bos !=null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The temp file is kept only if it was registered and the load was not cancelled; a
			// cancel removes it even after the cache entry has been written.
			if((mBeCancel || !isCache)&& targetFile!=null){
				targetFile.delete();
			}
		}
		
	}

	/**
	 * Cache directory from StorageSelector with a trailing separator; subclasses may override
	 * this, and a null result skips caching.
	 */
	protected String getCacheFilePath() {
		return new StringBuilder().append(
				StorageSelector.getInstance().getCacheDirectory()).append(
				File.separator).toString();
	}

	/**
	 * 解析JSON Object数据
	 * 
	 * @param jsonReader
	 * @param errorInfo
	 *            引起解析失败的原因,如果是成功解析是null
	 * @param isCached
	 *            If the data is got from cache storage.
	 * @return 如果解析成功，返回true
	 * @throws UniformErrorException
	 */
	protected abstract boolean parseJsonData(JsonObjectReader jsonReader,
			String errorInfo, boolean isCached) throws UniformErrorException;

}
