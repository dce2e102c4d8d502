/*
 * Reads an XML response that comes either from the network or from a cache stream, hands it to a
 * subclass's parseXMLData, and caches network bodies on disk when parsing succeeds. doParse picks
 * the stream and a failure reason. On HTTP 200 it unwraps gzip or WMLC content. On other statuses
 * it records the error through setError, and for 403 it may use a Pps-Code header instead of the
 * status code. With no response at all, a non-null stream is treated as already cached. Network
 * bytes are copied into memory while the parser reads, then saved to a temp file and registered
 * with the cached-URL manager. onPrepare and cancel both reset the response code and the cancel
 * flag, and a cancelled parse deletes any file it wrote.
 */
package elmero.uiframe.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.xml.stream.XMLObjectReader;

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
import org.kxml2.wap4asp.wml.WmlcInputStream;

import elmero.loader.dataloader.AbstractDataParser;
import elmero.loader.dataloader.DataLoader;
import elmero.loader.dataloader.ICacheableEntity;
import elmero.loader.dataloader.ICachedUrlManager;
import elmero.loader.stream.CachedInputStream;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.StorageSelector;
import elmero.util.StreamUtil;
import elmero.util.Utils;

public abstract class XMLObjectParser extends AbstractDataParser {
	protected int mRespCode;
	/**
	 * Set by cancel and cleared by onPrepare; doParse checks it at the end to decide whether a
	 * written cache file is kept.
	 */
	protected boolean mBeCancel = false;
	private Context mContext;
	protected String TAG = getClass().getSimpleName();
	public XMLObjectParser(Context context) {
		mContext = context;
	}
	
	public void onPrepare() {
		super.onPrepare();
		mRespCode = 0;
		mBeCancel = false;
	};
	public void cancel() {
		super.cancel();
		mRespCode = 0;
		mBeCancel = true;
		
	}
	@Override
	public void doParse(String url, HttpResponse httpresp,
			InputStream is, String postData) {
		String reason =  null;
		StatusLine status = null;
		boolean fromcache = false;
		long cachetime  = 0;
		// True once is has been wrapped in a stream created here, so the finally block knows that
		// stream is its own to close.
		boolean newis = false;
		if (httpresp != null) {
			status = httpresp.getStatusLine();
			AspLog.h(TAG, "XmlResp", httpresp.getAllHeaders());
			// Only a 200 status with a non-null stream takes the decoding path; every other case
			// goes to the error branch below.
			if (is != null && status != null && status.getStatusCode() == HttpStatus.SC_OK) { 
				cachetime = Utils.getCacheTime(httpresp);
				String encodetype = "";
				Header header = httpresp.getFirstHeader("Content-Encoding");
				if (header != null) {
					encodetype = header.getValue();
				}
				String contenttype = "";
				header = httpresp.getFirstHeader("Content-Type");
				if (header != null) {
					contenttype = header.getValue();
				}
				// The lastIndexOf checks act as "contains". gzip is tested first, so a gzip body
				// is never also run through the WMLC wrapper, even if its Content-Type is WMLC.
				if(encodetype.lastIndexOf("gzip")>-1) {
					try {
						is = new GZIPInputStream(is);
						newis = true;
					} catch (IOException e) {
						e.printStackTrace();
						// If the gzip wrapper cannot be built, is keeps the raw stream and parsing
						// still goes ahead, with this message passed on as the reason.
						reason = e.getMessage();
					}
				} else if (contenttype.lastIndexOf("application/vnd.wap.wmlc")>-1) {
					try {
						is = new WmlcInputStream(is);
						newis = true;
					} catch (Exception e) {
						e.printStackTrace();
						reason = e.getMessage();
					}
				}
			} else {
			    if (status != null)
			    {
			        int httpcode = status.getStatusCode();
			        if (httpcode == HttpStatus.SC_FORBIDDEN)
			        {
                        Header ppscodeHeader1 = httpresp.getFirstHeader(PPS_CODE_KEY);
                        Header ppscodeHeader2 = httpresp.getLastHeader(PPS_CODE_KEY);
                        String ppscode1 = ppscodeHeader1 != null?ppscodeHeader1.getValue():null;
                        String ppscode2 = ppscodeHeader2 != null?ppscodeHeader2.getValue():null;
                        AspLog.d(TAG, "ppscode1 = "+ppscode1+", ppscode2 = "+ppscode2);
                        
                        Header[] headers = httpresp.getAllHeaders();
                        if (headers != null)
                        {
                            for (Header header : headers)
                            {
                                AspLog.d(TAG, header.getName()+" = "+header.getValue());
                            }   
                        }
                        // the last Pps-Code header, when present, replaces the HTTP status as error code
                        if (!TextUtils.isEmpty(ppscode2))
                        {
                            // A non-numeric Pps-Code value makes parseInt throw
                            // NumberFormatException, which is not caught here and leaves doParse.
                            setError(Integer.parseInt(ppscode2), status.getReasonPhrase(), Log.getStackTraceString(new Exception("xml")));
                        }
                        else
                        {
                            setError(status.getStatusCode(), status.getReasonPhrase(), Log.getStackTraceString(new Exception("xml")));
                        }
                    }
                    else
                    {
                        setError(status.getStatusCode(), status.getReasonPhrase(), Log.getStackTraceString(new Exception("xml")));
                    }
			    }
			    
                // The reason is chosen in order: the stream is missing, then the status line is
                // missing, then the HTTP reason phrase. An empty error string is replaced by a
                // fixed message, and a null one stays null.
                if (is == null)
                {
                    reason = getErrorString();
                    if (reason != null && reason.length() == 0)
                    {
                        reason = "InputStream is null";
                    }
                }
                else if (status == null)
                {
                    reason = "Http StatusLine is null";
                }
                else
                {
                    reason = "Http Status="+status.getReasonPhrase();
                }
                
				AspLog.w(TAG, "doParse fail,url=" + url + ",reason=" + reason);
			}
		} else {
			if (is == null) {
				reason = getErrorString();
				if (reason != null && reason.length() == 0) {
					reason = "InputStream is null";
				} 
			}else {
				// A stream that arrives without an HttpResponse counts as cached. That skips the
				// in-memory copy, so the data is not written back to the cache.
				fromcache = true;
			}
		}
		XMLObjectReader xmlObjReader = null;
        InputStreamReader xmlStreamReader = null;
		ByteArrayOutputStream data= null;
        if (is != null) {
        	try {
        		if (!fromcache) {
        			// copy the network data aside so it can be cached after parsing
        			data = new ByteArrayOutputStream(); 
        			is = new CachedInputStream(is, data);
        			newis = true;
        		}
				// The body is always decoded as UTF-8, whatever charset the Content-Type names.
				xmlStreamReader = new InputStreamReader(is, "UTF-8");
				xmlObjReader = new XMLObjectReader(xmlStreamReader); 
			} catch (Exception e) {
				// If reader setup fails, xmlObjReader stays null and the subclass receives a null
				// reader together with this reason.
				reason = e.getMessage();
			} 
        }
        File cachefile = null;
		boolean cachedsucc = false;
        try {
	        if (httpresp != null && httpresp.getStatusLine() != null) {
	        	// The status code is stored before parseXMLData runs, so subclasses can read
	        	// mRespCode while they parse.
	        	mRespCode = httpresp.getStatusLine().getStatusCode();
	        }
	        // parseXMLData is called on every path, including failures, so the subclass always
	        // gets a chance to report the error.
	        boolean success = parseXMLData(xmlObjReader, reason, fromcache);
			if (data != null) {
				// Reads whatever the parser left unread, so the copy in data holds the whole body
				// and not only the part the parser consumed.
				StreamUtil.drainInputStream(is);
				ByteArrayInputStream xmldata = new ByteArrayInputStream(((ByteArrayOutputStream)data).toByteArray());
				// For a ByteArrayInputStream, mark ignores its limit. The reset below rewinds to
				// the start after the file save has read the bytes, so the same data can be
				// printed to the log.
				xmldata.mark(0);
				// A body is cached only when parsing succeeded, a context exists and the response
				// gave a positive cache time.
				if (success && mContext != null && cachetime > 0) {
					String cachefilepath = getCacheFilePath();
					if (cachefilepath != null) {
						File filepath = new File(cachefilepath);
						if (!filepath.exists()) {
							filepath.mkdirs();
						}
						synchronized(XMLObjectParser.class) {
							long threadid = Thread.currentThread().getId();
							// The thread id in hex forms the prefix, for example thread 26 gives
							// "rbx1a". The "rbx" part also keeps the prefix at the three
							// characters createTempFile requires.
							String prefix = "rbx" + Long.toHexString(threadid);
							cachefile = File.createTempFile(prefix, ".xml", filepath);
						}
						FileUtil.saveInputStreamToFile(xmldata, cachefile);
						ICachedUrlManager cm = DataLoader.getCachedUrlManager(mContext);
						HttpEntity entiry = this.getHttpEntity();
						if (entiry != null) {
							// When an entity is present, the cache entry is keyed by url plus "#"
							// plus the entity's cache key. An entity that is not cacheable, or has
							// an empty key, leaves cachedsucc false, so the file is deleted in
							// finally.
							if (entiry instanceof ICacheableEntity) {
								ICacheableEntity tmpentiry = (ICacheableEntity)entiry;
								String cache_key = tmpentiry.getCacheKey();
								if (!TextUtils.isEmpty(cache_key)) {
									cm.updateCache(url + "#" + cache_key, cachefile.getPath(), cachetime);
									cachedsucc = true;
								}
							}
						} else {
							cm.updateCache(url,cachefile.getPath(),cachetime);
							cachedsucc = true;
						}
					}
				} 
				xmldata.reset();
				String exceptionData = null;
				if (AspLog.isPrintLog) {
					exceptionData = StreamUtil.getInputStreamText(xmldata, "UTF-8");
					if (exceptionData!=null) {
						if (cachedsucc) {
							AspLog.ln(TAG, "cached  xmldata print as following:" + exceptionData);
						} else {
							AspLog.ln(TAG, "don't cached  xmldata print as following:" + exceptionData);
						}
					}
				}
				xmldata.close();
			}
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
        	if (xmlStreamReader != null) {
				try {
					xmlStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (newis) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (data != null) {
				try {
					data.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The temp file is kept only when the entry was registered and the parse was not
			// cancelled; otherwise it is deleted.
			if (!mBeCancel && cachedsucc) {
				;
			} else if (cachefile != null) {
				cachefile.delete();
			}
        }
	}
	/**
	 * Subclasses may override this. A null return makes doParse skip caching.
	 */
	protected String getCacheFilePath() {
		String temp = StorageSelector.getInstance().getCacheDirectory();
		temp += File.separator;
		return temp;
	}
	/**
	 * Returns whether parsing succeeded, and only a true result lets the body be cached.
	 * objectReader is null when no usable stream existed, and errorString then says why. fromcache
	 * is true for streams given without an HttpResponse.
	 */
	protected abstract boolean parseXMLData(XMLObjectReader objectReader, String errorString, boolean fromcache);
	
    private static final String PPS_CODE_KEY                = "Pps-Code";
}
