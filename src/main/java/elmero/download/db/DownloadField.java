/*
 * Collects the column names of the dwn_task table, the integer codes stored in its state,
 * tasktype, reasoncode and resource columns, and the names of download broadcast events. Static
 * helpers choose the directory that downloads go to, falling back to the app's internal cache when
 * external storage is not mounted. Other helpers build WHERE clauses for queries on the table.
 * Every selection builder except the two getAllDownloadQueryParamSelection forms limits rows to
 * type=0. Each string value passes through escapeSql before it is placed inside single quotes.
 */
package elmero.download.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

import elmero.util.FileUtil;
import elmero.util.StorageSelector;

/**
 * 下载服务相关网络接口字段信息定义类
 */
public final class DownloadField
{
    private static final String TAG = "DownloadField";

	// db related
    public static final String field_order_url = "order_url"; // 订购地址
	public static final String field_url = "url"; // 下载地址
	public static final String field_fileName = "fileName"; // 文件名称
	public static final String field_localfile = "localfile"; // 本地文件名称
	public static final String field_filelength = "filelength"; // 全部数据大小
	public static final String field_realfilelength = "realfilelength"; // 真实数据大小
	public static final String field_startoffset = "startoffset"; // 当前下载位置
	public static final String field_state = "state"; // 文件当前状态
	public static final String field_time = "time"; // 上次下载所用时间
	public static final String field_type = "type"; // 任务的来源
	public static final String field_report_url = "report_url"; // 下载报告地址
	public static final String field_authentic = "authentic"; // 是否开启正版校验
	public static final String field_res_type = "resource_type"; // 资源类型
	public static final String field_res_subtype = "resource_subtype"; // 资源子类型
	public static final String field_notification = "notification"; // 是否启动完成后通知安装
	public static final String field_tasktype = "tasktype"; // 任务类型
	public static final String field_failcount = "failcount"; // 失败了几次
	public static final String field_failreason = "failreason"; //失败原因
    public static final String field_referer = "referer";
    public static final String field_reasoncode = "reasoncode";
    public static final String field_packagename = "packagename";
    public static final String field_versioncode = "versioncode";
    public static final String field_callinguid = "callinguid";
    public static final String field_extends = "extends";
    public static final String field_iconurl = "iconurl";
    

	
	// state field information, used with "state"
	public static final int WAIT = 0; 
	public static final int STOP = 1;
	public static final int START = 2;
	public static final int PAUSE = 3;
	public static final int END = 4;
	public static final int INSTALLED = 5;
	public static final int DELETED = 6;
	public static final int ORDER = 7;
	public static final int ORDER_FAIL = 8;
	public static final int ASSEMBLING = 9;
	public static final int VERIFYING = 10;
	public static final int WAIT_FOR_WIFI = 11;
	public static final int INSTALLING = 12;
	
	//task type
	public static final byte NEWTASK = 1;
	public static final byte CONTINUE = 2;	
	public static final byte PLUGIN = 3;
	public static final byte OTHER = 15;
	
	//fail reason code
	public static final int FAIL_REASON_OK = 0;  //成功
	public static final int FAIL_REASON_STORAGE_FULL = 1;  //空间不足
	public static final int FAIL_REASON_VERIFY_FAIL = 2;   //校验失败
	public static final int FAIL_REASON_DIFF_FILE_ERROR = 3; //差分失败
	public static final int FAIL_REASON_SRC_APK_UNINST = 4; //原始APK没有安装
	public static final int FAIL_REASON_PATCH_ERROR = 5; //补丁错误或丢失
	public static final int FAIL_REASON_ORDER_FAIL = 6; //订购失败
	
	
	public static final int RESTYPE_ALL = 0;
	public static final int RESTYPE_GAME = 1;
	public static final int RESTYPE_MUSIC = 2;
	public static final int RESTYPE_VIDEO = 3;
	public static final int RESTYPE_BOOK = 4;
	public static final int RESTYPE_COMIC = 5;	// 漫画
	public static final int RESTYPE_CARTOON = 6;// 动漫
	public static final int RESTYPE_APK = 7;
	public static final int RESTYPE_OTHER = 100;
		
	// resource subtype 
	public static final int RES_SUB_FULL = 0; // 全包
	public static final int RES_SUB_TYPE_COMIC = 1; // 漫画
	public static final int RES_SUB_TYPE_ANIMATION = 2; // 动漫
	public static final int RES_SUB_DIFF_APK = 3; // 增量包
		
	// 根据状态
	public static final int UNKOWN = -1;
	public static final int DOWNLOAD = 0;
	public static final int DOWNLOAD_SILENT = 1;
	public static final int DOWNLOAD_ALL = -1;
	// 下载相关的广播
	public static final String EVENT_DOWNLOAD_ALLFINISHED = "event_download_no_tasks";
	public static final String EVENT_DOWNLOAD_FAILED = "event_download_failed";
	public static final String EVENT_DOWNLOADREPORT_SUCCESSED = "event_downloadreport_successed";
	public static final String EVENT_DOWNLOADREPORT_FAILED = "event_downloadreport_failed";
	public static final String EVENT_DOWNLOAD_PAUSED = "event_download_paused";

	public static final int ERROR = 0xFF;
	
	/**
	 * Used only when the package lookup below fails.
	 */
	public static final String DEFAULT_DATA_CACHE_PATH = "/data/data/com.zentezo.mm/cache/";
	
    
	/**
	 * Asks PackageManager for this app's own dataDir and appends "/cache/", so a dataDir of
	 * /data/data/x gives /data/data/x/cache/. Any exception keeps DEFAULT_DATA_CACHE_PATH. The
	 * result always ends with a slash.
	 */
	public static final String getPhoneDownloadDirPath(Context context)
	{
		String caheDir = DEFAULT_DATA_CACHE_PATH;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			caheDir = ai.dataDir + "/cache/";
		} catch (Exception x) {
		}
		
		return caheDir;
	}
	
	/**
	 * Runs the same lookup as getPhoneDownloadDirPath and returns the same path.
	 */
	public static final String getPhoneCocoplayDirPath(Context context)//cocopaly 开发者资源文件下载存放路径
	{
		String caheDir = DEFAULT_DATA_CACHE_PATH;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			caheDir = ai.dataDir + "/cache/";
		} catch (Exception x) {
		}
		
		return caheDir;
	}
	
	public static final String getSDCardDownloadDirPath()
	{
		// Appends File.separator so that callers can concatenate a file name directly.
		return StorageSelector.getInstance().getDownloadDirectory()+File.separator;
	}
	
	public static final String getDownloadDirPath(Context context)
	{
		// Uses the storage directory when external storage is mounted, and otherwise the internal
		// cache path.
		return FileUtil.isExternalStorageMounted() ? getSDCardDownloadDirPath() : getPhoneDownloadDirPath(context);
	}
	
	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value)
	{
		// Doubling each quote is the standard SQL way to escape it inside a literal, so a'b
		// becomes a''b. The value must not be null; every caller checks for null before calling.
		return value.replace("'", "''");
	}
	
	public static String getDownloadQuerySelection(String url)
	{
		String selection = null;
		// A null or blank url matches every row with type=0. A url of a'b yields url='a''b' and
		// type=0.
		if( url==null || url.trim().length()==0 )
			selection = DownloadField.field_type + "=0";
		else
			selection = DownloadField.field_url + "='" + escapeSql(url) + "'"+ " and "+ DownloadField.field_type + "=0";
		
		return selection;
	}
	
	public static String getDownloadQueryFileNameSelection(String fileName)
	{
		String selection = null;
		if( fileName==null || fileName.trim().length()==0 )
			selection = DownloadField.field_type + "=0";
		else
			selection = DownloadField.field_fileName + "='" + escapeSql(fileName) + "'"+ " and "+ DownloadField.field_type + "=0";
		
		return selection;
	}	

	public static String getDownloadQueryPackageNameSelection(String  packageName)
	{
		String selection = null;
		// Same shape as the url and fileName builders, but matches on the packagename column.
		if (packageName == null || packageName.trim().length() == 0)
			selection = DownloadField.field_type + "=0";
		else
			selection = DownloadField.field_packagename + "=\'"
					+ escapeSql(packageName) + "\'" + " and " + DownloadField.field_type + "=0";

		return selection;
	}
	
	
	public static String getDownloadQueryParamSelection(String packageName, String versionCode){
		String selection = null;
		if (packageName == null || packageName.trim().length() == 0) {
			selection = DownloadField.field_type + "=0";
		} else {
			// The version code is compared as a quoted string. A null or empty versionCode drops
			// that condition, but unlike packageName it is not trimmed, so " " is still used as a
			// value.
			if (versionCode == null || "".equals(versionCode)) {
				selection = DownloadField.field_packagename + "='" + escapeSql(packageName)
						+ "'" + " and " + DownloadField.field_type + "=0";
			} else {
				selection = DownloadField.field_packagename + "='" + escapeSql(packageName)
						+ "'" + " and " + DownloadField.field_versioncode + "='" + escapeSql(versionCode) + "' and "
						+ DownloadField.field_type + "=0";
			}
		}
		return selection;
	}
	
	//查询是否在下载中的任务时使用。
	public static String getAllDownloadQueryParamSelection(String packageName, String versionCode){
		String selection = null;
		if (packageName == null || packageName.trim().length() == 0) {
			// Returns an empty string rather than null, and applies no type filter, so every task
			// matches.
			selection = "";//获取所有任务
		} else {
			if (versionCode == null || "".equals(versionCode)) {
				selection = DownloadField.field_packagename + "='" + escapeSql(packageName)
						+ "'" ;
			} else {
				selection = DownloadField.field_packagename + "='" + escapeSql(packageName)
						+ "'" + " and " + DownloadField.field_versioncode + "='" + escapeSql(versionCode) + "'";
			}
		}
		return selection;
	}
	
	
	//查询是否在下载中的任务时使用。
	public static String getAllDownloadQueryParamSelection(String orderurl){
		String selection = null;
		if (orderurl == null || "".equals(orderurl)) {
			selection = "";//查询所有任务
		} else {
			// The same value is matched against both order_url and url, joined by or. This method
			// adds no type filter.
			selection = DownloadField.field_order_url+"='" + escapeSql(orderurl) + "' or " + DownloadField.field_url
					+ "='" + escapeSql(orderurl) + "'";
		}
		return selection;
	}
	
	/**
	 * Builds multi-line text in which each non-null part is followed by a newline. The header line
	 * is always added, so the method returns text unless building it throws, in which case it
	 * returns null. It is synchronized on the class.
	 */
	public static synchronized String getUploadErrorMessage(String url, String message,  String stackTrace, String others) {
		try {
			StringBuilder str = new StringBuilder();
			str.append("download error message:").append('\n');
			if (url != null)
				str.append("url=").append(url).append('\n');
			if (message != null)
				str.append("message=").append(message).append('\n');
			if (stackTrace != null)
				str.append(stackTrace).append('\n');
			if (others != null)
				str.append(others).append('\n');
			
			if (str.length() > 0) {
				return String.valueOf(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
