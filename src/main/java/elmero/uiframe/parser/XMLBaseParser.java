/*
 * Reads one HTTP or cached response fully into a UTF-8 string, passes it to a subclass's
 * parseXMLData, and caches the text when parsing succeeds. doParse unwraps gzip or WMLC bodies for
 * a 200 response, records an error through setError for any other status, and treats a stream with
 * no response as cached data. The whole body is read before parsing, and the cache manager stores
 * the string itself, so no temp file is involved. onPrepare and cancel reset mRespCode and
 * mBeCancel around each load.
 */
package elmero.uiframe.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import elmero.util.AspLog;
import elmero.util.StorageSelector;
import elmero.util.StreamUtil;
import elmero.util.Utils;

/**
 * XMLBaseParser是一个可以解析XML数据的Parser，它默认支持压缩格式的数据，该 Parser会调用parseXMLData()来解析XML
 * data，实现了doParse()方法去得到需要解析的XML数据，子类只需要实现parseXMLData(String xmlData, String errorInfo, boolean isCached)方法即可。
 * 
 */

public abstract class XMLBaseParser extends AbstractDataParser {

	/**
	 * 请求http返回的状态代码。
	 */
	protected int mRespCode = 0;

	/**
	 * If user has canceled the parse.
	 */
	protected boolean mBeCancel = false;

	/**
	 * Used to reach the cached URL manager and exposed through getContext; when it is null,
	 * nothing is cached.
	 */
	private Context mContext = null;

	/**
	 * Response header whose last value replaces the status code in the error reported for a 403.
	 */
	private static final String PPS_CODE_KEY = "Pps-Code";

	protected Context getContext() {
		return mContext;
	}

	private final String TAG="XMLBaseParser";
	public XMLBaseParser(Context context) {
		mContext = context;
	}

	/**
	 * Resets the response code and cancel flag before each load.
	 */
	@Override
	public void onPrepare() {
		super.onPrepare();
		mRespCode = 0;
		mBeCancel = false;
	}

	/**
	 * mBeCancel is set here for subclasses to check; doParse itself never reads it.
	 */
	@Override
	public void cancel() {
		super.cancel();
		mRespCode = 0;
		mBeCancel = true;
	}

	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {

		// Recorded before any branch, so it is set even when the response is null or an error.
		setHttpResponse(httpresp);
		
		String reasonErr = null;// 错误原因
		long cacheMillis = 0;

		String xmlData = null; // 最终的xml数据，可能从当前流读到，也可能从缓存读到
		boolean isCache = false; // 从缓存
		
		InputStream httpInputStream=is;

		if (httpresp != null) {
			StatusLine status = httpresp.getStatusLine();
			if (httpInputStream != null && status != null && status.getStatusCode() == HttpStatus.SC_OK) {
				// 从Server读到的数据需要判断压缩格式。
				cacheMillis = Utils.getCacheTime(httpresp);
				AspLog.h(TAG, "RespHeader", httpresp.getAllHeaders());

				Header encodeheader = httpresp.getFirstHeader(HTTP.CONTENT_ENCODING);
				String encodestr = (encodeheader != null) ? encodeheader
						.getValue() : "";

				Header contentheader = httpresp.getFirstHeader(HTTP.CONTENT_TYPE);
				String contentstr = (contentheader != null) ? contentheader
						.getValue() : "";

				// True only when httpInputStream now refers to a wrapper built here, which this
				// branch closes once reading is done.
				boolean isCreateJsonInputStream = false;
				if (encodestr.lastIndexOf("gzip") > -1) {
					// gzip压缩方式
					try {
						httpInputStream = new GZIPInputStream(httpInputStream);
						isCreateJsonInputStream = true;
					} catch (IOException e) {
						e.printStackTrace();
						reasonErr = e.getMessage();
					}
				} else if (contentstr.lastIndexOf("application/vnd.wap.wmlc") > -1) {
					// wmlc格式
					try {
						httpInputStream = new WmlcInputStream(httpInputStream);
						isCreateJsonInputStream = true;
					} catch (Exception e) {
						e.printStackTrace();
						reasonErr = e.getMessage();
					}
				}

				// Reading is skipped when a wrapper could not be built, so xmlData stays null and
				// reasonErr goes to parseXMLData.
				if (reasonErr == null) {
					try {
						xmlData = StreamUtil.getInputStreamText(
								httpInputStream, "UTF-8");
						if (xmlData == null) {
							reasonErr = "Read from InputStream fail(no data)";
						}
					} catch (Throwable e) {
						// On any read failure the wrapper is closed before the throwable is
						// rethrown out of doParse.
						if (isCreateJsonInputStream) {
							try {
								httpInputStream.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						throw e;
					}
				}

				if (isCreateJsonInputStream) {
					try {
						httpInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// 服务器返回错误
				if (status != null) {
					int respCode = status.getStatusCode();
					// Only this error branch records mRespCode; after a 200 response it keeps the
					// 0 set by onPrepare or cancel.
					mRespCode = respCode;
					// Headers Pps-Code: 1 and Pps-Code: 2 on a 403 report error 2, and a 403 with
					// neither header reports 403; all headers are logged to help diagnose the
					// failure.
					if (respCode == 403) {
						Header ppscodeheader1 = httpresp
								.getFirstHeader(PPS_CODE_KEY);
						Header ppscodeheader2 = httpresp
								.getLastHeader(PPS_CODE_KEY);
						String ppscode1 = (ppscodeheader1 != null) ? ppscodeheader1
								.getValue()
								: null;
						String ppscode2 = (ppscodeheader2 != null) ? ppscodeheader2
								.getValue()
								: null;
						AspLog.d(TAG, "ppscode1 = " + ppscode1 + ", ppscode2 = "
								+ ppscode2);
						Header allHeaders[] = httpresp.getAllHeaders();
						if (allHeaders != null) {
							for (Header header : allHeaders) {
								AspLog.d(TAG, header.getName() + " = "
										+ header.getValue());
							}
						}
						if (!TextUtils.isEmpty(ppscode2)) {
							setError(Integer.parseInt(ppscode2), status
									.getReasonPhrase(), Log
									.getStackTraceString(new Exception("xml")));
						} else {
							setError(status.getStatusCode(), status
									.getReasonPhrase(), Log
									.getStackTraceString(new Exception("xml")));
						}
					} else {
						setError(status.getStatusCode(), status
								.getReasonPhrase(), Log
								.getStackTraceString(new Exception("xml")));
					}
				}

				// The reason is chosen in order: a missing stream, then a missing status line,
				// then the reason phrase; an empty error string becomes a fixed message.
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
				AspLog.w(TAG, "doParse fail,url=" + url + ",reason=" + reasonErr);
			}
		}else if (is == null) {
			reasonErr = getErrorString();
			if (reasonErr != null && reasonErr.length() == 0) {
				reasonErr = "InputStream is null";
			}
		}else{
			// No response but a stream means cached text, and cacheMillis stays 0, so it is never
			// written back.
			xmlData = StreamUtil.getInputStreamText(httpInputStream, "UTF-8");
			isCache = true; // 从缓存上读取
		}
		if (xmlData == null) {
			AspLog.w(TAG, "doParse fail, url=" + url
					+ ",xmldata==null, reason=" + reasonErr);
		}

		try {
			// parseXMLData runs on success and on failure alike, with null data and reasonErr when
			// reading failed.
			boolean success = parseXMLData(xmlData, reasonErr, isCache);
			// Caching needs a successful parse, a positive lifetime from a 200 response, non-null
			// text and a context. The text is stored under url#cacheKey for a cacheable entity
			// with a key, under the bare url when there is no entity, and not at all otherwise.
			if (success && cacheMillis > 0 && xmlData != null
					&& mContext != null) {
				ICachedUrlManager cacheMgr = DataLoader
						.getCachedUrlManager(mContext);
				HttpEntity httpEntity = getHttpEntity();
				if (httpEntity != null) {
					if (httpEntity instanceof ICacheableEntity) {
						String cacheKey = ((ICacheableEntity) httpEntity)
								.getCacheKey();
						if (!TextUtils.isEmpty(cacheKey)) {
							cacheMgr.updateCache(url + "#" + cacheKey,
									cacheMillis, xmlData);
						}
					}
				} else {
					cacheMgr.updateCache(url, cacheMillis, xmlData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cache directory from StorageSelector with a trailing separator; subclasses may override it.
	 */
	protected String getCacheFilePath() {
		return new StringBuilder().append(
				StorageSelector.getInstance().getCacheDirectory()).append(
				File.separator).toString();
	}

	/**
	 * 解析XML数据。
	 * 
	 * @param xmlData
	 *            xml data
	 * @param errorInfo
	 *            引起解析失败的原因,如果是成功解析是null
	 * @param isCached
	 *            If the data is got from cache storage.
	 * @return 如果解析成功，返回true
	 */
	protected abstract boolean parseXMLData(String xmlData, String errorInfo,
			boolean isCached);

}
