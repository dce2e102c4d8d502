/*
 * Static helpers that read and write download task rows through the ContentResolver at
 * DbParams.CONTENT_URI. Lookups find tasks by file name, content id, order url, download url or
 * package name, and return row Uris, ContentValues copies, DownloadProgressData items or
 * DownloadParams. The shared converters getContentValues, convertUris, getDownloadItem and
 * getDownloadParams turn cursor rows into these forms. Resume offsets come from DownloadControl
 * when a block file exists, and otherwise from the local file length. Methods that run a query
 * close their cursor on normal return, except queryAll and querySilentAll, whose callers own the
 * returned cursor.
 */
package elmero.download.db;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elmero.download.DownloadBlocks;
import elmero.download.DownloadControl;
import elmero.download.DownloadFileUrl;
import elmero.download.DownloadParams;
import elmero.download.DownloadProgressData;
import elmero.download.OrderUrl;
import elmero.util.AspLog;
import elmero.util.FileUtil;
import elmero.util.Utils;

public class DownloadDBTool {
	static final String TAG = "DownloadDBTool";
	
	/**
	* @function:
	* 		queryByFileName    通过下载文件名（特征串）查找uri 
	* @input:
	* 		context   应用上下文
	*       filefullpath  下载特征串
	 */
	public static Uri[] queryByFileName(Context context, String filefullpath) {
		ContentResolver cr = context.getContentResolver();
		// The fileName column is matched exactly against the tag after getFileNameFromTag trims
		// it, so a tag of "/sdcard/dl/game.apk" is looked up as "game".
		String filename = getFileNameFromTag(filefullpath);
		String selection = "fileName=?";
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, selection, new String[]{filename}, null);
		// Null is returned both when the provider gives no cursor and when no row matches; a
		// non-null result holds one Uri per matching row.
		if(cursor != null) {
			Uri [] uris = null;
			if(cursor.getCount()>0) {
				uris = convertUris(DbParams.CONTENT_URI, cursor);
			}
			cursor.close();
			return uris;
		}
		return null;
	}
	
	/**
	* @function:
	* 		queryCidByFileName    通过下载文件名（特征串）查找对应cid 
	* @input:
	* 		context   应用上下文
	*       filefullpath  下载特征串
	* @return  cid 
	 */
	public static String queryCidByFileName(Context context, String filefullpath) {
		ContentResolver cr = context.getContentResolver();
		String filename = getFileNameFromTag(filefullpath);
		String selection = "fileName=?";
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, selection, new String[]{filename}, null);
		// The result stays null when no row matches. Once a row is found it becomes the empty
		// string, so "" means a task exists but no id could be read from its stored download url.
		String contentid = null;
		if(cursor != null) {
			Uri [] uris = null;
			if(cursor.getCount()>0) {
				uris = convertUris(DbParams.CONTENT_URI, cursor);
			}
			cursor.close();
			// Only the first matching row is used, and it is read again through its Uri with
			// getContentValues.
			if(uris!=null&&uris.length>=1){
				ContentValues values = getContentValues(context,
						uris[0]);
				contentid = "";
				if(values!=null){
					String downloadurl = values.getAsString("url");
					if(downloadurl!=null&&!"".equals(downloadurl)){
						DownloadFileUrl downloadfileurl = DownloadFileUrl
								.parseFrom(downloadurl);
						if (downloadfileurl != null) {
							// mId takes priority; mContentId is used only when mId is empty.
							if (TextUtils.isEmpty(downloadfileurl.mId)) {
								contentid = downloadfileurl.mContentId;
							}else {
								contentid =downloadfileurl.mId;
							}
						}		
					}
				}
			}

		}
		return contentid;	
	}
	
	/**
	* @function:
	* 		queryByContentId    通过contentid查找uri 数组
	* @input:
	* 		context   应用上下文
	*       contentid  contentid
	 */
	public static Uri[] queryByContentId(Context context, String contentid) {
		ContentResolver cr = context.getContentResolver();
		String selection = "url like ?";
		// The pattern is a LIKE substring match on the url column, so the id may sit anywhere in
		// the url. The "contentId=" form is tried first, and the bare "id=" form only if the first
		// finds nothing.
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, selection,
				new String[]{"%contentId=" + contentid + "%"}, null);
		Uri [] uris = null;
		if(cursor != null && cursor.getCount()>0) {
			uris = convertUris(DbParams.CONTENT_URI, cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Null is returned only after both patterns have matched no rows.
		if(uris != null){
			return uris;
		}else {
			cursor = cr.query(DbParams.CONTENT_URI, null, selection,
					new String[]{"%id=" + contentid + "%"}, null);
			if(cursor != null && cursor.getCount()>0) {
				uris = convertUris(DbParams.CONTENT_URI, cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
			if(uris != null){
				return uris;
			}
		}
		return null;
	}
	
	/**
	* @function:
	* 		queryByDownloadUrl    通过下载url和orderurl 查找uri 数组，先按orderurl查找，找不到再按下载url查找
	* @input:
	* 		context   应用上下文
	*       orderurl  订购url
	*       downloadurl 下载url
	 */
	public static Uri[] queryByDownloadUrl(Context context, String orderurl, String downloadurl) {
		ContentResolver cr = context.getContentResolver();
		Uri[] uris = null;
		String selection = null;
		Cursor cursor = null;
		// Lookup order is exact order_url, then OrderUrl equality over all rows, then exact url,
		// then DownloadFileUrl equality over all rows; the first step that finds any row decides
		// the result.
		if (!TextUtils.isEmpty(orderurl)) {
			// 先通过orderurl查找
			selection = "order_url=?";
			cursor = cr.query(DbParams.CONTENT_URI, null, selection, new String[]{orderurl}, null);
			if (cursor != null && cursor.getCount() > 0) {
				uris = convertUris(DbParams.CONTENT_URI, cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
			if(uris == null){	
				// no exact match, compare the parsed order urls
				uris = queryByOrderUrlWithGoodsId(context, orderurl);
			}
			if (uris != null) {
				return uris;
			}
		}
		// Reached only when the order url is empty or matched nothing, so uris is still null here.
		if (!TextUtils.isEmpty(downloadurl)) {
			// 通过downloadurl查找
			selection = "url=?";
			cursor = cr.query(DbParams.CONTENT_URI, null, selection, new String[]{downloadurl}, null);
			if (cursor != null && cursor.getCount() > 0) {
				uris = convertUris(DbParams.CONTENT_URI, cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		// The parsed comparison also runs when downloadurl is empty;
		// queryByDownloadUrlWithProductId then returns null, and so does this method.
		if(uris==null||uris.length==0){
			uris = queryByDownloadUrlWithProductId(context, downloadurl);
		}
		return uris;
	}
	
	/**
	* @function:
	* 		queryByOrderUrl    通过orderurl列表来查询任务
	* @input:
	* 		context   应用上下文
	*       urls  订购url数组
	 */
	public static ContentValues[] queryByOrderUrl(Context context, String[] urls){
		try {
			ContentResolver cr = context.getContentResolver();
			// Every row is read and filtered here, not in SQL, because matching is done on parsed
			// OrderUrl objects rather than on the raw string.
			Cursor cursor = cr.query(DbParams.CONTENT_URI, null, null, null, null);
			List<ContentValues> arrayList = null;
			if(cursor != null && cursor.getCount()>0){
				int orderindex = cursor.getColumnIndex("order_url");
				arrayList = new ArrayList<ContentValues>();
				cursor.moveToFirst();
				do {
					String ordurl = cursor.getString(orderindex);
					ContentValues tempvalues = null;
					OrderUrl orderurl = OrderUrl.parseFrom(ordurl);
					if(orderurl != null){
						// The break keeps each row in the result at most once, even if several
						// input urls parse to the same order.
						for(String itemurl : urls){
							if (orderurl != null&&orderurl.equals(OrderUrl.parseFrom(itemurl))) {
								// find
								tempvalues = getContentValues(cursor);
								break;
							}
						}
					}
					if(tempvalues != null){
						arrayList.add(tempvalues);
					}
				} while (cursor.moveToNext());
			}
			if(cursor != null){
				cursor.close();
			}
			// The result is null when the table is empty or the query fails, and an empty array
			// when rows exist but none match. Any exception raised during the scan also gives
			// null.
			ContentValues[] res = null;
			if(arrayList != null){
				res = new ContentValues[arrayList.size()];
				arrayList.toArray(res);
			}
			return res;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	* @function:
	* 		getPauseItemByOrderUrl    通过orderurl获取未完成的下载项对象
	* @input:
	* 		mactivity   应用上下文
	*       orderurl  订购url
	* @return  对应的缓存项对象
	 */
	
	public static DownloadProgressData getPauseItemByOrderUrl(Activity mactivity,String orderurl) {
		if (orderurl == null || orderurl.length() == 0) {
			return null;
		}
		ContentResolver cr = mactivity.getContentResolver();
		// Only rows with state 255, 3 or 1 are candidates, and the first one whose parsed order
		// url equals the input is returned.
		String selection = "state=255 OR state=3 OR state=1";
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, selection, null, null);
		DownloadProgressData downItem = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String ordurl = cursor.getString(cursor
						.getColumnIndex("order_url"));
				OrderUrl orderUrlFromDb = OrderUrl.parseFrom(ordurl);
				// The input is parsed again on every row. If it does not parse, no row can match
				// and null is returned.
				OrderUrl orderitemurl = OrderUrl.parseFrom(orderurl);
				if (orderUrlFromDb != null && orderitemurl != null
						&& orderUrlFromDb.equals(orderitemurl)) {
					ContentValues values = getContentValues(cursor);
					downItem = getDownloadItem(mactivity, values);
					break;
				}
				cursor.moveToNext();
			}
		}
		if(cursor != null){
			cursor.close();
		}
		return downItem;
	}
	
	/**
	* @function:
	* 		queryByDownloadUrl    通过下载url列表来查询任务
	* @input:
	* 		context   应用上下文
	*       urls  下载url数组
	 */
	public static ContentValues[] queryByDownloadUrl(Context context, String[] urls){
		ContentResolver cr = context.getContentResolver();
		// This is the same scan as the order-url version, but on the url column with
		// DownloadFileUrl. There is no try block, so exceptions reach the caller.
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, null, null, null);
		List<ContentValues> arrayList = null;
		if(cursor != null && cursor.getCount()>0){
			int downloadindex = cursor.getColumnIndex("url");
			arrayList = new ArrayList<ContentValues>();
			cursor.moveToFirst();
			do {
				String downloadurl = cursor.getString(downloadindex);
				ContentValues tempvalues = null;
				DownloadFileUrl downfileurl = DownloadFileUrl.parseFrom(downloadurl);
				if(downfileurl != null){
					for(String itemurl : urls){
						if (downfileurl != null&&downfileurl.equals(DownloadFileUrl.parseFrom(itemurl))) {
							// find
							tempvalues = getContentValues(cursor);
							break;
						}
					}
				}
				if(tempvalues != null){
					arrayList.add(tempvalues);
				}
			} while (cursor.moveToNext());
		}
		if(cursor != null){
			cursor.close();
		}
		// Null when the table is empty or the query fails, and an empty array when nothing
		// matches.
		ContentValues[] res = null;
		if(arrayList != null){
			res = new ContentValues[arrayList.size()];
			arrayList.toArray(res);
		}
		return res;
	}
		
	/**
	* @function:
	* 		queryByOrderDownloadUrl    通过url列表来查询任务，urls是一几组url，这几个url可能是orderurl，可能是downloadurl
	* @input:
	* 		context   应用上下文
	*       urls  url地址数组
	 */
	public static ContentValues[] queryByOrderDownloadUrl(Context context, String[] urls) {
		ContentResolver cr = context.getContentResolver();
		// Each input url may be either kind. Every row is tested against all inputs first as a
		// download url, and only if that fails as an order url; null entries in urls are skipped.
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null, null, null, null);
		List<ContentValues> arrayList = null;
		if (cursor != null && cursor.getCount() > 0) {
			int downloadindex = cursor
					.getColumnIndex("url");
			int orderurlindex = cursor
					.getColumnIndex("order_url");
			arrayList = new ArrayList<ContentValues>();
			cursor.moveToFirst();
			do {
				String downloadurl = cursor.getString(downloadindex);
				ContentValues tempvalues = null;
				DownloadFileUrl downfileurl = DownloadFileUrl
						.parseFrom(downloadurl);
				if (downfileurl != null) {
					for (String itemurl : urls) {
						if (itemurl != null && downfileurl != null && downfileurl.equals(DownloadFileUrl.parseFrom(itemurl))) {
							// find
							tempvalues = getContentValues(cursor);
							break;
						}
					}
				}
				if (tempvalues == null) {
					// check order urls again
					String ordurl = cursor.getString(orderurlindex);
					OrderUrl itemorderurl = OrderUrl.parseFrom(ordurl);
					if (itemorderurl != null) {
						for (String itemurl : urls) {
							if (itemurl != null && itemorderurl != null && itemorderurl.equals(OrderUrl.parseFrom(itemurl))) {
								tempvalues = getContentValues(cursor);
								break;
							}
						}
					}
				}
				if (tempvalues != null) {
					arrayList.add(tempvalues);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		ContentValues[] res = null;
		if (arrayList != null) {
			res = new ContentValues[arrayList.size()];
			arrayList.toArray(res);
		}
		return res;
	}
	
	/**
	 * 
	* @function:
	* 		queryByOrderUrlWithGoodsId    通过orderurl 查询，解析后的订购url相等即为对应的任务
	* @input:
	* 		context   应用上下文
	*       orderurl  订购请求url
	 */
	public static Uri[] queryByOrderUrlWithGoodsId(Context context,
			String orderurl) {
		ContentResolver cr = context.getContentResolver();
		String selection = null;
		Cursor cursor = null;
		// If the input does not parse, no query is made and null is returned.
		OrderUrl orderObj = OrderUrl.parseFrom(orderurl);
		if (orderObj != null) {
			// A null selection returns every row, because equality is decided on parsed OrderUrl
			// objects.
			cursor = cr.query(DbParams.CONTENT_URI, null, selection, null,
					null);		
			if (cursor != null) {
				Uri[] uris = null;
				List<Uri> plainuris = null;
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					plainuris = new ArrayList<Uri>();
					int urlindex = cursor
							.getColumnIndex("order_url");
					int idindex = cursor
							.getColumnIndex("_id");
					do {
						// compare with input orderurl params
						OrderUrl url = OrderUrl.parseFrom(cursor.getString(urlindex));
						if (orderObj.equals(url)) {
							// save
							long taskid = cursor.getLong(idindex);
							Uri uri = ContentUris
									.withAppendedId(
											DbParams.CONTENT_URI,
											taskid);
							plainuris.add(uri);
						}
					} while (cursor.moveToNext());
				}
				// The cursor is closed on both branches. uris stays null when nothing matched, so
				// callers get null rather than an empty array.
				if (plainuris != null && plainuris.size() != 0) {
					uris = new Uri[plainuris.size()];
					cursor.close();
					plainuris.toArray(uris);
				} else {
					cursor.close();
				}
				return uris;
			}
		}
		return null;
	}
	
	/**
	 * 
	* @function:
	* 		queryByDownloadUrlWithProductId  通过download url 查询，解析后的下载url相等即为对应的任务
	* @input:
	* 		context   应用上下文
	*       downloadurl  下载地址
	 */
	public static Uri[] queryByDownloadUrlWithProductId(Context context,
			String downloadurl) {
		ContentResolver cr = context.getContentResolver();
		String selection = null;
		Cursor cursor = null;
		// Empty input, as judged by Utils.isEmpty, or a url that does not parse returns null
		// without querying.
		if (!Utils.isEmpty(downloadurl)) {
			DownloadFileUrl fileurl = DownloadFileUrl.parseFrom(downloadurl);
			if (fileurl != null) {
				cursor = cr.query(DbParams.CONTENT_URI, null, selection, null,
						null);
				if (cursor != null) {
					Uri[] uris = null;
					List<Uri> plainuris = null;
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						plainuris = new ArrayList<Uri>();

						int urlindex = cursor
								.getColumnIndex("url");
						int idindex = cursor
								.getColumnIndex("_id");
						// Each row's url is parsed and compared with the parsed input, and each
						// matching row becomes CONTENT_URI/<_id>.
						do {
							// compare with input downloadurl params
							DownloadFileUrl url = DownloadFileUrl
									.parseFrom(cursor.getString(urlindex));
							if (fileurl.equals(url)) {
								// save
								long taskid = cursor.getLong(idindex);
								Uri uri = ContentUris.withAppendedId(
										DbParams.CONTENT_URI, taskid);
								plainuris.add(uri);
							}
						} while (cursor.moveToNext());
					}
					if (plainuris != null && plainuris.size() != 0) {
						uris = new Uri[plainuris.size()];
						cursor.close();
						plainuris.toArray(uris);
					} else {
						cursor.close();
					}
					return uris;
				}
			}
		}
		return null;
	}
	
	/**
	 * 
	* @function:
	* 		queryDownloadItemsByPackageName    通过packagename 查询，条件定义为package name 相等即为对应的任务
	* @input:
	* 		context   应用上下文
	*       packagename 包名
	 */
	public static DownloadProgressData[] queryDownloadItemsByPackageName(Context context, String packagename) {
		// Null is returned only for a null or empty package name. Otherwise the result is an
		// array, empty when the query fails or nothing matches.
		if (packagename == null || packagename.length() == 0) {
			return null;
		}
		ContentResolver cr = context.getContentResolver();
		// The selection text comes from DownloadField and is passed without selection arguments.
		String selection = DownloadField.getDownloadQueryPackageNameSelection(packagename);
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null,
				selection, null, null);
		List<DownloadProgressData> items = new ArrayList<DownloadProgressData>();
		if(cursor != null) {
			try {
				if(cursor.getCount()>0) {
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						ContentValues values = DownloadDBTool.getContentValues(cursor);
						DownloadProgressData downladItem = DownloadDBTool.getDownloadItem(context, values);
						if(downladItem != null)
							items.add(downladItem);
					}
				}
			} catch (Exception e) {
				// An exception while converting rows is logged, and the items gathered so far are
				// still returned.
				AspLog.w(TAG, Log.getStackTraceString(e));
			} finally {
				cursor.close();
			}
		}
		DownloadProgressData[] array = new DownloadProgressData[items.size()];
		items.toArray(array);
		return array;
	}
	
	/**
	* @function:
	* 		getDownloadResTypesByOrderDownloadUrl    通过url列表来查询任务的资源类型和资源子类型， urls是一几组url，这几个url可能是orderurl，可能是downloadurl，取第一个符合查询条件的任务作为目标任务来处理
	* @input:
	* 		context   应用上下文
	*       urls  url地址数组
	* @return 两个值，一个是资源类型，一个是资源子类型，如果没有找到任务则返回null
	 */
	public static int[] getDownloadResTypesByOrderDownloadUrl(Context context, String [] urls){
		ContentValues[] values = queryByOrderDownloadUrl(context, urls);
		// Only the first matched row counts, in the order the provider returns rows since no sort
		// is given. getContentValues(Cursor) stored its numeric columns as strings, and
		// getAsInteger parses them.
		if(values != null && values.length>=1) {
			ContentValues val = values[0];
			return new int [] {val.getAsInteger("resource_type"),
					val.getAsInteger("resource_subtype")
			};
		}
		return null;
	}
	
	/**
	* @function:
	* 		getDownloadTag    根据下载任务查找对应的下载特征
	* @input:
	* 		context   应用上下文
	*       uri  下载任务的索引
	 */
	public static String getDownloadTag(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		String downloadTag = null;
		// Reads the localfile column of the first row at the given task Uri. The result is null
		// when the query fails or the row is absent.
		Cursor cursor = cr.query(uri, null, null, null,
				null);
		if(cursor != null) {
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				int fieldIndex = cursor.getColumnIndex("localfile");
				downloadTag = cursor.getString(fieldIndex);
			}
			cursor.close();
		}
		return downloadTag;
	}
	
	/**
	* @function:
	* 		getFileNameFromTag    根据下载规则（下载特征串定义）解析出对应的文件名
	* @input:
	* 		tag   下载特征
	 */
	public static String getFileNameFromTag(String tag) {
		String filename = "";
		if(tag == null) {
			return "";
		}
		filename = tag;
		// The directory part is stripped before the extension, so a dot in a directory name is
		// never taken as the extension. For example, "dl.v1/game.pack.apk" becomes "game.pack.apk"
		// and then "game.pack". Input with neither character is returned unchanged.
		int lindex = filename.lastIndexOf('/');
		if(lindex >-1) {
			filename = filename.substring(lindex+1);
		}
		lindex = filename.lastIndexOf('.');
		if(lindex>-1){
			filename = filename.substring(0, lindex);
		}
		return filename;
	}
	
	/**
	* @function:
	* 		updateByUri    根据下载任务的索引进行更新
	* @input:
	* 		values   需要更新的内容
	 */
	public static int updateByUri(Context context, Uri uri, ContentValues values) {
		ContentResolver cr = context.getContentResolver();
		// Returns the provider's count of updated rows. No selection is added, so the Uri alone
		// picks the row.
		return cr.update(uri, values, null, null);
	}
	
	/**
	* @function:
	* 		updateById    根据下载任务的id进行更新
	* @input:
	* 		downloadIdd   下载任务id
	*       values 更新值
	 */
	public static int updateById(Context context, int downloadIdd, ContentValues values) {
		// Builds CONTENT_URI/<id> (id 7 gives a Uri ending in /7) and hands it to updateByUri.
		Uri uri = ContentUris.withAppendedId(DbParams.CONTENT_URI,
				downloadIdd);
		return updateByUri(context, uri, values);
	}
	
	/**
	* @function:
	* 		insert   插入下载任务
	* @input:
	* 		values 插入的值
	* @return 返回对应插入任务对应的uri
	 */
	public static Uri insert(Context context, ContentValues values) {
		ContentResolver cr = context.getContentResolver();
		// The returned Uri is what the provider reports for the new row, and it is the handle the
		// other methods here accept.
		Uri uri = cr.insert(DbParams.CONTENT_URI, values);
		return uri;
	}
	
	/**
	* @function:
	* 		deleteByUri    根据下载任务的uri进行删除
	* @input:
	* 		uri 对应任务的索引
	 */
	public static void deleteByUri(Context context, Uri uri) {
		// A null Uri is ignored rather than passed to the provider.
		if (uri != null) {
			ContentResolver cr = context.getContentResolver();
			cr.delete(uri, null, null);
		}
	}
	
	/**
	* @function:
	* 		queryAll    查询所有任务
	* @input:
	* 		downloadtype  查询的下载任务分型，-1表示查询所有
	* @return 返回一个cursor对象，可以使用cursor对象去读取下载项
	 */
	public static Cursor queryAll(Context context, int downloadtype) {
		ContentResolver cr = context.getContentResolver();
		// -1 means no filter. Any other value becomes the literal selection "type=<n>", so 0 gives
		// "type=0". Rows come newest first by the time column, and the caller owns the returned
		// cursor and must close it.
		String selection = downloadtype == -1 ? null : "type"
				+ "=" + downloadtype;
		Cursor cursor = cr.query(DbParams.CONTENT_URI, null,
				selection, null, "time desc");
		return cursor;
	}
	
	/**
	* @function:
	* 		querySilentAll    查询所有静默下载任务
	* @return 返回一个cursor对象，可以使用cursor对象去读取下载项
	 */
	public static Cursor querySilentAll(Context context) {
		ContentResolver cr = context.getContentResolver();
		// Selects type 1 rows, with 1 bound as a selection argument, newest first. The caller must
		// close the cursor.
		String selection = "type"
				+ "= ?";

		Cursor cursor = cr.query(DbParams.CONTENT_URI, null,
				selection, new String[]{String.valueOf(1)},
				"time desc");
		return cursor;
	}
	
	/**
	* @function:
	* 		queryAllDownloaded    查询所有已经下载完成项
	* @return 下载项列表
	 */
	public static List<DownloadProgressData> queryAllDownloaded(Context context) {
		// Scans every type and keeps rows whose state is 4 or 12 and whose localfile still exists
		// on disk.
		Cursor cursor = queryAll(context, -1);
		List<DownloadProgressData> items = new ArrayList<DownloadProgressData>();
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						int states = cursor.getInt(cursor
								.getColumnIndex("state"));
						if (states == 4
								|| states == 12) {
							ContentValues values = DownloadDBTool
									.getContentValues(cursor);
							DownloadProgressData downladItem = DownloadDBTool
									.getDownloadItem(context, values);
							if (downladItem != null) {
								File localf = new File(downladItem.mLocalFile);
								if (localf.exists()) {
									items.add(downladItem);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// An exception ends the scan; it is logged and the items collected so far are
				// returned.
				AspLog.e(TAG, "error", e);
			} finally {
				cursor.close();
			}
		}
		return items;
	}
	
	/**
	* @function:
	* 		queryAllDownloadedMap    查询所有已经下载完成项
	* @return 下载项map
	 */
	public static HashMap<String, DownloadProgressData> queryAllDownloadedMap(
			Context context) {
		Cursor cursor = queryAll(context, -1);
		HashMap<String, DownloadProgressData> maps = new HashMap<String, DownloadProgressData>();
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext()) {
						int states = cursor.getInt(cursor
								.getColumnIndex("state"));
						if (states == 4
								|| states == 12) {
							ContentValues values = DownloadDBTool
									.getContentValues(cursor);
							DownloadProgressData downladItem = DownloadDBTool
									.getDownloadItem(context, values);
							if (downladItem != null) {
								File localf = new File(downladItem.mLocalFile);
								if (localf.exists()) {
									if (!TextUtils.isEmpty(downladItem.mPkgName)) {
										// The key is the package name joined with the version
										// code, so "com.example.app" and 12 give
										// "com.example.app12". A later row with the same key
										// replaces an earlier one, and since rows arrive newest
										// first, the oldest such row remains. Rows with an empty
										// package name are skipped.
										maps.put(downladItem.mPkgName + downladItem.mVersionCode, downladItem);
									} else {
										continue;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				AspLog.e(TAG, "error", e);
			} finally {
				cursor.close();
			}
		}
		return maps;
	}
	
	/**
	* @function:
	* 		getDownloadItem    根据orderurl或者downloadurl获取下载项
	* @input:
	*       ordUrl  订购url
	*       downloadUrl 下载url
	* @return 下载项，找不到时返回null
	 */
	public static DownloadProgressData getDownloadItem(Context context, String ordUrl, String downloadUrl){
		try {
			// The first Uri is used, so a match by order url wins over a match by download url.
			// Any exception is printed and null returned.
			Uri[] uris = DownloadDBTool.queryByDownloadUrl(context, ordUrl, downloadUrl);
			if(uris != null && uris.length != 0) {
				ContentValues values = getContentValues(context, uris[0]);
				DownloadProgressData item = getDownloadItem(context, values);
				return item;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	* @function:
	* 		getDownloadItem    根据contentvalues获取下载项
	* @input:
	*       values 值对象
	* @return 下载项
	 */
	public static DownloadProgressData getDownloadItem(Context context, ContentValues values) {
		DownloadProgressData downloaditem = null;
		// Null values give null. Otherwise an object is always returned; if a getter throws,
		// filling stops at that field and the partly filled object is returned.
		if(values == null){
			return null;
		}
		try {
			downloaditem = new DownloadProgressData();
			downloaditem.mIconUrl = values.getAsString("iconurl");
			downloaditem.mDownloadUrl = values.getAsString("url");
			downloaditem.mLocalFile = values.getAsString("localfile");
			downloaditem.mOrderUrl = values.getAsString("order_url");
			// The offset starts from local progress: the block file's written length if one
			// exists, otherwise the file length.
			downloaditem.mDownloadOffset = getDownloadStartOffset(downloaditem.mLocalFile);
			downloaditem.mResSubType = values.getAsInteger("resource_subtype");
			try{
				// For resource subtype 3 the offset grows by realfilelength minus filelength, and
				// the length becomes realfilelength. With filelength 4 MB, realfilelength 10 MB
				// and 1 MB on disk, progress reads 7 MB of 10 MB. Unlike the three-argument
				// getDownloadStartOffset, this adds the difference even when it is negative.
				if(downloaditem.mResSubType==3){
					// 加上增量下载节省的长度
					downloaditem.mDownloadOffset+=values.getAsLong("realfilelength")-values.getAsLong("filelength");
				}
			}
			catch(Exception req){
				req.printStackTrace();
			}
			if(downloaditem.mResSubType==3){
				downloaditem.mDownloadLength =  values.getAsLong("realfilelength");
			}
			else{
				downloaditem.mDownloadLength = values.getAsLong("filelength");
			}
			downloaditem.mPkgName = values.getAsString("packagename");
			downloaditem.mItemState = values.getAsInteger("state");
			downloaditem.mDownType = values.getAsInteger("type");
			downloaditem.mReportUrl = values.getAsString("report_url");
			downloaditem.mResType = values.getAsInteger("resource_type");
			downloaditem.mExtends= values.getAsByteArray("extends");
			downloaditem.mVersionCode = values.getAsInteger("versioncode");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloaditem;
	}
	
	/**
	* @function:
	* 		queryAllDownloadState 根据下载项状态
	* @return 下载项状态
	 */
	public static HashMap<Integer, String[]> queryAllDownloadState (Context context) {
		// Only type 0 rows are read, because queryAll receives 0 rather than -1.
		Cursor cursor = queryAll(context, 0);
		HashMap<Integer, String[]> maps = new HashMap<Integer, String[]>();
		if(cursor != null && cursor.getCount()>0) {
			cursor.moveToFirst();
			do {
				int downloadid = cursor.getInt(cursor.getColumnIndex("_id"));
				String filename = cursor.getString(cursor.getColumnIndex("fileName"));
				int state = cursor.getInt(cursor.getColumnIndex("state"));
				long downloadFileLength = cursor.getLong(cursor.getColumnIndex("filelength"));
				long realFileLength = cursor.getLong(cursor.getColumnIndex("realfilelength"));
				int resSubtype=cursor.getInt(cursor.getColumnIndex("resource_subtype"));
				// Rows in any other state are left out of the map, which is keyed by _id.
				if (state == 3
					 ||state == 1
					 ||state == 2
					 ||state == 0
					 ||state == 11
					 ||state == 9
					 ||state == 255
					 ||state == 4
					 ||state == 12) {
					// Each entry holds fileName, state, saved megabytes and resource_subtype, all
					// as strings.
					String[] value = new String[4];
					value[0]=filename;
					value[1]=String.valueOf(state);
					//添加增量更新涉及的流量节省
					DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
					df.applyPattern("0.00");  // 保留两位小数
					// The saved size is (realfilelength - filelength) / 1048576 with two decimals:
					// 10485760 and 4194304 give 6291456 / 1048576 = "6.00". The formatter follows
					// the default locale, so the decimal separator may be a comma. A real length
					// smaller than filelength gives a negative figure.
					String saveflow=df
							.format((realFileLength-downloadFileLength)/(1024.0*1024.0));
					value[2]=saveflow;
					//添加资源类型
					value[3]=String.valueOf(resSubtype);
					maps.put(downloadid,
							value);
				}
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			if(cursor!=null) {
				cursor.close();
			}
		}
		return maps;
	}
	
	/**
	* @function:
	* 		getDownloadStartOffset   获取断点偏移量
	* @input:
	*       context 应用上下文
	*       uri 下载任务的索引
	*       with_saveflowcount 是否加上增量下载节省的长度
	 */
	public static long getDownloadStartOffset(Context context, Uri uri, boolean with_saveflowcount) {
		long offset = 0;
		// Returns 0 when the task row cannot be read.
		ContentValues values = getContentValues(context, uri);
		if(values == null) {
			return 0;
		}
		String localFileName = values.getAsString("localfile");
		String blkname = DownloadBlocks.createBlockName(context, localFileName);
		File blkfile = new File(blkname);
		// When the block file named by DownloadBlocks.createBlockName exists, progress is the
		// written length reported by DownloadControl rather than the file size.
		if(blkfile.exists()) {
			// multithread download
			DownloadControl multiThreadControl = new DownloadControl(localFileName,
					0, blkname, 6,
					null, 0, null, null);
			offset = multiThreadControl.getWroteLength();
		} else {
			
			// Without a block file, the single-argument variant is used, which returns the local
			// file length or 0.
			offset = getDownloadStartOffset(localFileName);
		}
		if(with_saveflowcount) {
			// Only a positive realfilelength minus filelength is added: 10 MB and 4 MB add 6 MB,
			// while a negative difference leaves the offset unchanged. Both columns must be
			// present, because they are unboxed to long.
			long real_length = values.getAsLong("realfilelength");
			long file_length = values.getAsLong("filelength");
			long saveflowcount = real_length - file_length;
			if (saveflowcount > 0) {
				offset += saveflowcount;
			}
		}
		return offset;
	}
	
	/**
	* @function:
	* 		getDownloadStartOffset   获取断点偏移量
	* @input:
	*       localFileName 本地文件路径
	 */
	public static long getDownloadStartOffset(String localFileName) {
		long offset = 0;
		// Zero is returned for an empty path or a missing local file, even when a block file
		// exists.
		if(!TextUtils.isEmpty(localFileName)){
			File localFile = new File(localFileName);
			if (localFile.exists()) {
				// Here the block name is derived with a null context.
				String blkname = DownloadBlocks.createBlockName(null, localFileName);
				File blkfile = new File(blkname);
				if(blkfile.exists()) {
					DownloadControl multiThreadControl = new DownloadControl(
							localFileName, 0, blkname,
							6, null, 0, null,
							null);
					offset = multiThreadControl.getWroteLength();
				} else {
					offset = localFile.length();
				}
			}
		}
		return offset;
	}
	
	/**
	* @function:
	* 		getContentValues   根据下载任务id获取内容项
	* @input:
	* 		downloadId 下载任务id
	 */
	public static ContentValues getContentValues(Context context, int downloadId) {
		// Builds CONTENT_URI/<downloadId> and reads it through the Uri variant.
		Uri uri = ContentUris.withAppendedId(DbParams.CONTENT_URI,
				downloadId);
		ContentValues values = getContentValues(context, uri);
		return values;
	}
	
	/**
	* @function:
	* 		getContentValues   根据下载任务获取内容项
	* @input:
	*       cursor 任务索引
	 */
	public static ContentValues getContentValues(Cursor cursor) {
		// Copies only the cursor's current row, so the caller must position the cursor first.
		ContentValues values = new ContentValues();
		int colCount = cursor.getColumnCount();
		for(int index=0; index<colCount; index++) {
			String key = cursor.getColumnName(index);
			// Every column except extends is stored as a string, so numeric fields must be read
			// back with getAsInteger or getAsLong, which parse them. extends keeps its raw bytes.
			if(key.equals("extends")) {
				// extend use byte
				values.put(key, cursor.getBlob(index));
			} else {
				values.put(key, cursor.getString(index)); 
			}
		}
		return values;
	}
	
	/**
	* @function:
	* 		getContentValues   根据下载任务获取内容项
	* @input:
	* 		context 应用上下文
	*       uri 任务索引
	 */
	public static ContentValues getContentValues(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = null;
		Cursor cursor = cr.query(uri, null, null, null, null);
		if(cursor != null) {
			// Only the first row at the Uri is copied; null is returned when the query fails or no
			// row exists.
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				values = getContentValues(cursor);
			} 
			cursor.close();
		}
		return values;
	}
	
	/**
	* @function:
	* 		convertUris   根据cursor转换成uri
	* @input:
	* 		baseUri 基础uri
	*       cursor 下载任务索引
	 */
	public static Uri[] convertUris(Uri baseUri, Cursor cursor) {
		// An empty cursor gives null. Otherwise the cursor is walked from the first row to past
		// the last, making one CONTENT_URI-style Uri per row from _id, so the cursor position
		// afterwards cannot be relied on.
		if(cursor.getCount() == 0) {
			return null;
		}
		Uri[] uris = new Uri[cursor.getCount()];
		cursor.moveToFirst();
		int index = 0;
		int indexId = cursor
				.getColumnIndex("_id");
		do {
			uris[index++] = 
				ContentUris.withAppendedId(baseUri, cursor.getLong(indexId));
		} while(cursor.moveToNext());
		return uris;
	}
	
	/**
	* @function:
	* 		getCursorUri   根据cursor得到uri
	* @input:
	* 		baseUri 基础uri
	*       cursor 下载任务索引
	 */
	public static Uri getCursorUri(Uri baseUri, Cursor cursor) {
		Uri tempUri = null;
		// Uses the cursor's current row without moving it.
		int indexId = cursor.getColumnIndex("_id");
		long id = cursor.getLong(indexId);
		tempUri = ContentUris.withAppendedId(baseUri, id);
			
		return tempUri;
	}
	/**
	* @function:
	* 		getDownloadParams   获取下载任务执行参数
	* @input:
	* 		context 上下文
	*       packagename 包名
	 */

	public static DownloadParams getDownloadParams(Context context, String packagename) {
		
		if (packagename == null || packagename.length() == 0) {
			return null;
		}
		DownloadParams temp = null;
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;
		// A query failure is logged and returns null. Only the first row for the package is
		// converted.
		try{
			String selection = DownloadField.getDownloadQueryPackageNameSelection(packagename);
			cursor = cr.query(DbParams.CONTENT_URI, null,
					selection, null, null);
		}catch (Exception e) {
			AspLog.e(TAG, "getDownloadParams fail,reason=" + e);
			return null;
		}
		// Any exception during conversion also gives null. The finally block closes the cursor on
		// every path after the query.
		try {
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() <= 0) {
				return null;
			}
			cursor.moveToFirst();
			temp = getDownloadParams(context, cursor);
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return temp;
	
		
	}
	/**
	* @function:
	* 		getDownloadParams   获取下载任务执行参数
	* @input:
	* 		context 上下文
	*       uri 下载任务的索引
	 */
	public static DownloadParams getDownloadParams(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		DownloadParams params = null;
		Cursor cursor = cr.query(uri, null, null, null, null);
		// A null cursor or an empty result gives null.
		if(cursor != null) {
			if(cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			params = getDownloadParams(context, cursor);
			cursor.close();
		}
		return params;
	}
	
	/**
	* @function:
	* 		getDownloadParams   获取下载任务执行参数
	* @input:
	* 		context 上下文
	*       cursor 游标
	 */
	public static DownloadParams getDownloadParams(Context context, Cursor cursor) {
		// Reads the cursor's current row; the caller positions the cursor and closes it.
		String orderurl = cursor.getString(cursor
				.getColumnIndex("order_url"));
		String downloadurl = cursor.getString(cursor
				.getColumnIndex("url"));
		String downloadIcon = cursor.getString(cursor
				.getColumnIndex("iconurl"));
		long filelength = cursor.getInt(cursor
				.getColumnIndex("filelength"));
		String reporturl = cursor.getString(cursor
				.getColumnIndex("report_url"));
		String downloadtag = cursor.getString(cursor
				.getColumnIndex("fileName"));
		String localpath = cursor.getString(cursor
				.getColumnIndex("localfile"));
		int downtype = cursor.getInt(cursor
				.getColumnIndex("type"));
		
		int resType = cursor.getInt(cursor.getColumnIndex("resource_type"));
		int resSubType = cursor.getInt(cursor.getColumnIndex("resource_subtype"));
		byte[] extendData = cursor.getBlob(cursor.getColumnIndex("extends"));
		int onlywifi = cursor.getInt(cursor.getColumnIndex("authentic"));
		// notification is true for "true" or "1" in any letter case, and false for any other value
		// or null. It stays true only if reading the column throws.
		boolean notification = true;
		try{
			String value = cursor.getString(cursor.getColumnIndex("notification"));
			if(value != null){
				if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("1")){
					notification = true;
				}else{
					notification = false;
				}
			}else{
				notification = false;
			}
		}catch (Exception e) {
		}
		// tasktype is parsed as a byte. A null value, a non-number, or a number outside -128..127
		// leaves it at 2.
		byte enable_saveflow_work = 2; //默认值
		//读取并设置节流状态
		try{
			String value = cursor.getString(cursor.getColumnIndex("tasktype"));
			if(value != null){
				enable_saveflow_work = Byte.parseByte(value);
			}else{
				enable_saveflow_work = 2;
			}
		}catch (Exception e) {
		}
		
		
		String packagename = cursor.getString(cursor.getColumnIndex("packagename"));
		long reallength = cursor.getLong(cursor.getColumnIndex("realfilelength"));
		String referer = cursor.getString(cursor.getColumnIndex("referer"));
		int callinguid = cursor.getInt(cursor.getColumnIndex("callinguid"));
		// A stored time of 0 is replaced with the current time.
		long starttime = cursor.getLong(cursor.getColumnIndex("time"));
		if(starttime==0){
			starttime = System.currentTimeMillis();
		}
		DownloadParams params = new DownloadParams(orderurl, downloadurl, 
				downloadtag, localpath, filelength, notification, reporturl, resType, 
				resSubType, extendData, enable_saveflow_work);
		params.type = downtype;
		params.starttime = starttime;
		params.setPackageName(packagename);
		params.setRealLength(reallength);
		// Only-wifi is set exactly when the authentic column equals 4.
		params.setOnlyWifi(onlywifi == 4);
		params.setReferer(referer);
		params.setCallingUid(callinguid);
		params.setIconUrl(downloadIcon);
		return params;
	}
	
	/**
	* @function:
	* 		getDownloadParams   获取下载任务执行参数
	* @input:
	* 		context 上下文
	*       values 任务记录值
	 */
	public static DownloadParams getDownloadParams(Context context, ContentValues values) {
		if(values==null){
			return null;
		}
		// Mirrors the cursor variant but reads ContentValues. filelength, resource_type,
		// resource_subtype, authentic, realfilelength, callinguid and time must be present and
		// numeric, because they are unboxed into primitives. Type and icon url are not set here.
		String orderurl = values.getAsString("order_url");
		String downloadurl = values.getAsString("url");
		long filelength = values.getAsLong("filelength");
		String reporturl = values.getAsString("report_url");
		String downloadtag = values.getAsString("fileName");
		String localpath = values.getAsString("localfile");
		int resType = values.getAsInteger("resource_type");
		int resSubType = values.getAsInteger("resource_subtype");
		byte[] extendData = values.getAsByteArray("extends");
		int onlywifi = values.getAsInteger("authentic");
		boolean notification = true;
		try{
			String value = values.getAsString("notification");
			if(value != null){
				if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("1")){
					notification = true;
				}else{
					notification = false;
				}
			}else{
				notification = false;
			}
		}catch (Exception e) {
		}
		byte enable_saveflow_work = 2; //默认值
		//读取并设置节流状态
		try{
			String value = values.getAsString("tasktype");
			if(value != null){
				enable_saveflow_work = Byte.parseByte(value);
			}else{
				enable_saveflow_work = 2;
			}
		}catch (Exception e) {
		}
		String packagename = values.getAsString("packagename");
		long reallength = values.getAsLong("realfilelength");
		String referer = values.getAsString("referer");
		int callinguid = values.getAsInteger("callinguid");
		long starttime = values.getAsLong("time");
		if(starttime==0){
			starttime = System.currentTimeMillis();
		}
		DownloadParams params = new DownloadParams(orderurl, downloadurl, 
				downloadtag, localpath, filelength, notification, reporturl, resType, 
				resSubType, extendData, enable_saveflow_work);
		params.starttime = starttime;
		params.setPackageName(packagename);
		params.setRealLength(reallength);
		params.setOnlyWifi(onlywifi == 4);
		params.setReferer(referer);
		params.setCallingUid(callinguid);
		return params;
	}
	
	/**
	* @function:
	* 		getDownloadingCount   获取正在下载任务数量
	* @input:
	* 		context 上下文
	*       downloadtype 下载任务类型， -1表示所有类型
	 */
	public static int getDownloadingCount(Context context, int downloadtype) {
		Cursor cursor = queryAll(context, downloadtype);
		// Counts every row whose state is anything but 4. An empty or failed query gives 0.
		int downloadingcount = 0;
		if(cursor != null) {
			if(cursor.getCount() == 0) {
				cursor.close();
				return 0;
			}
			cursor.moveToFirst();
		
			do {
				int statu = cursor.getInt(cursor.getColumnIndex("state"));
				if(statu == 4) {
					// do nothing  未完成状态都说明正在下载
				}
				else {
					downloadingcount++;
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		return downloadingcount;
	}
	
	/**
	* @function:
	* 		getTotal   获取下载任务数量
	* @input:
	* 		context 上下文
	*       downloadtype 下载任务类型， -1表示所有类型
	 */
	public static int getTotal(Context context, int downloadtype) {
		// A null cursor counts as 0. Otherwise the count is read before the finally block closes
		// the cursor.
		Cursor cursor = queryAll(context, downloadtype);
		if(cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
		
	}
	
	/**
	* @function:
	* 		queryDownloadedData   获取下载好的任务列表
	* @input:
	* 		context 上下文
	*       downloadtype 下载任务类型， -1表示所有类型
	 */
	public static Map<String, DownloadProgressData> queryDownloadedData(Context context, int downloadtype) {
		// Keeps state 4 rows keyed by package name. The first row per package wins, which, given
		// the newest-first order of queryAll, is the most recent one.
		Cursor cursor = queryAll(context, downloadtype);
		Map<String, DownloadProgressData> items = new HashMap<String, DownloadProgressData>();
		if(cursor != null) {
			try {
				if(cursor.getCount()>0) {
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						int state = cursor.getInt(cursor.getColumnIndex("state"));
						if(state == 4) {
							ContentValues values = DownloadDBTool.getContentValues(cursor);
							DownloadProgressData item = DownloadDBTool.getDownloadItem(context, values);
							if(item != null&&!items.containsKey(item.mPkgName)){
								items.put(item.mPkgName, item);
							}
						}
					}
				}
			} catch (Exception e) {
				AspLog.e(TAG, "error", e);
			} finally {
				cursor.close();
			}
		}
		return items;
	}
	
	/**
	* @function:
	* 		storageEnough   当前存储是否允许继续写入
	* @input:
	* 		toWriteFile 待写入的文件路径
	*       filelength 文件长度
	*       context 上下文
	 */
	public static boolean storageEnough(String toWriteFile, long filelength, Context context) {
		// 获取当前剩余空间
		if (toWriteFile==null) {
			return true;
		}
		if(filelength < FileUtil.getStatFsAvailableSize(toWriteFile)) {
			return true;
		}
		return false;
	}
	

	/**
	* @function:
	* 		检查任务是否过期，过期时间为7天
	* @input:
	* 		values 任务的记录信息，包含开始时间信息
	* @return 过期返回true，否则返回false
	 */
	public static boolean checkTaskIfExpired(ContentValues values) {
		boolean result = false;
		if (values != null) {
			// A null argument is never expired, and a present record must carry a time value. Both
			// times are cut to whole seconds before subtracting.
			long starttime = values.getAsLong("time")/1000;
			long currtime = System.currentTimeMillis()/1000;
			long duration = currtime - starttime;
			// The limit is 7*24*60*60 = 604800 seconds, and only a difference strictly above it
			// counts: 604801 seconds is expired, 604800 is not.
			final long expiredtime = 7*24*60*60;
			if(duration > expiredtime){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True when the order url's state is 4, 12 or 5. An unknown order url yields -1 and so false.
	 */
	public static boolean queryDownloadedByOrderUrl(Context context,String orderUrl){
		int state=queryDownloadStateByOrderUrl( context,orderUrl);
		 if(state == 4
				|| state == 12
				|| state == 5) {
			 return true;
		 }else{
			 return false;
		 }
	}
	
	/**
	* @function:
	* 		查询下载项的状态
	* @input:
	* 		context 上下文
	* 		orderUrl 计费地址
	* @return 下载项的状态，如果-1，说明当前没有该下载项
	 */
	public static int queryDownloadStateByOrderUrl(Context context,String orderUrl){
		Cursor cursor=null;
		int state=-1;
		try {
			ContentResolver cr = context.getContentResolver();
			String selection = "order_url"+"= ?";
			String[] selectionArgs = {orderUrl};
			// This is an exact match on the raw order_url string, unlike the parsed comparisons
			// elsewhere, and only the first row's state is read.
			cursor = cr.query(DbParams.CONTENT_URI, null, selection, selectionArgs, null);
			if (cursor!=null) {
				cursor.moveToFirst();			
				state=cursor.getInt(cursor.getColumnIndex("state"));
			}
			return state;
		} catch (Exception e) {
			return state;
		}finally{
			if (null != cursor)
				cursor.close();
		}
		
	}
}
