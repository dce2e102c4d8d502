/*
 * Carries the settings of one download task (source and order URLs, sizes, Wi-Fi-only and batch
 * flags, resource types and opaque callback bytes) and moves them between processes as an Android
 * Parcelable. Constructors fill the core fields and reset the rest to fixed defaults, and setters
 * adjust the remainder afterwards. writeToParcel and cloneFromParcel must keep the same field
 * order. CREATOR rebuilds an instance by running cloneFromParcel on an object made with the no-arg
 * constructor.
 */
package elmero.download;

import android.os.Parcel;
import android.os.Parcelable;

import elmero.util.Utils;

/**
 * 封装下载参数
 * 
 *
 */
public class DownloadParams implements android.os.Parcelable {
		
	public String orderUrl; //订单地址
	public String downloadUrl; //下载地址
	public String downloadTag; //下载标志
	public long   length;	  //文件大小
	public boolean notification; //是否在系统状态栏上显示
	public String reportUrl; //下载完成后需要上报给的地址
	public int resType;
	public int resSubtype;
	public byte[] extendData; //下载完成后给下载器的回调数据
	public byte taskType; //任务类型
	public String  localFileName; //本地文件名
	public String  packageName;
	public long    reallength;
	public boolean onlywifi; //是否只在wifi下下载
	public boolean isInBatchDownload;
	public int     callingUid;
	public int     type;
	public int     downloadthreadnum;
	public String  referer;
	public String  iconUrl; //图标地址
	public long    starttime; //记录开始下载时的时间.
	
	/**
	 * Used by CREATOR before cloneFromParcel overwrites the parcelled fields, so the URL fields
	 * stay null until then.
	 */
	DownloadParams ()
	{
		packageName = "";
		reallength = 0;
		onlywifi = false; //default false,如果不显示设置为true，则表示运营商流量也能下载
		callingUid = 0;
		type = 0;
		downloadthreadnum = 1;
	}
	
	/**
	 * Sets the core fields from the arguments and resets packageName, reallength, onlywifi, the
	 * batch flag, callingUid, type and thread count to defaults; referer and iconUrl stay null.
	 */
	public DownloadParams (String _orderUrl, String _downloadUrl, String _downloadTag, 
			String localfile, long _length, boolean _notification, String _reportUrl, int _resType, 
			int _resSubtype, byte[] _extendData, byte _taskType)
	{
		orderUrl = _orderUrl;
		downloadUrl = _downloadUrl;
		downloadTag = _downloadTag;
		length = _length;
		notification = _notification;
		reportUrl = _reportUrl;
		resType = _resType;
		resSubtype = _resSubtype;
		extendData = _extendData;
		taskType = _taskType;
		localFileName = localfile;
		packageName = "";
		reallength = 0;
		onlywifi = false; //default false,如果不显示设置为true，则表示运营商流量也能下载
		isInBatchDownload = false;
		callingUid = 0;
		type = 0;
		downloadthreadnum = 1;
	}
	
	/**
	 * Same as the previous constructor, except that the batch flag comes from isBatch instead of
	 * being forced to false.
	 */
	public DownloadParams (String _orderUrl, String _downloadUrl, String _downloadTag, 
			String localfile, long _length, boolean _notification, String _reportUrl, int _resType, 
			int _resSubtype, byte[] _extendData, byte _taskType, boolean isBatch)
	{
		orderUrl = _orderUrl;
		downloadUrl = _downloadUrl;
		downloadTag = _downloadTag;
		length = _length;
		notification = _notification;
		reportUrl = _reportUrl;
		resType = _resType;
		resSubtype = _resSubtype;
		extendData = _extendData;
		taskType = _taskType;
		localFileName = localfile;
		packageName = "";
		reallength = 0;
		onlywifi = false; //default false,如果不显示设置为true，则表示运营商流量也能下载
		isInBatchDownload = isBatch;
		callingUid = 0;
		type = 0;
		downloadthreadnum = 1;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * 判断下载地址是否有效
	 * 
	 * @return 如果下载地址有效,返回true,否则false
	 */
	public boolean isValidUrl()
	{
		// Valid when either the download URL or the order URL passes Utils.isHttpUrl, so a task
		// with only an order URL still counts as valid.
		return (Utils.isHttpUrl(downloadUrl) || Utils.isHttpUrl(orderUrl)) ? true : false;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Null strings are written as empty strings, so after a round trip a null field comes back
		// as ""; iconUrl at the end is written as is.
		parcel.writeString(orderUrl != null ? orderUrl : "");
		parcel.writeString(downloadUrl != null ? downloadUrl : "");
		parcel.writeString(downloadTag != null ? downloadTag : "");
		parcel.writeLong(length);
		parcel.writeByte(notification ? (byte) 1 : (byte) 0);
		parcel.writeString(reportUrl != null ? reportUrl : "");
		parcel.writeInt(resType);
		parcel.writeInt(resSubtype);
		// A null or empty array is written as just a zero count, which cloneFromParcel reads back
		// as null.
		if (null != extendData && extendData.length > 0)
		{
			parcel.writeInt(extendData.length);
			parcel.writeByteArray(extendData);
		}
		else
		{
			parcel.writeInt(0);
		}
		
		parcel.writeByte(taskType);
		parcel.writeString(localFileName != null ? localFileName : "");
		parcel.writeString(packageName != null ? packageName : "");
		parcel.writeLong(reallength);
		parcel.writeByte(onlywifi ? (byte) 1 : (byte) 0);
		parcel.writeString(referer != null ? referer : "");
		parcel.writeByte(isInBatchDownload ? (byte) 1 : (byte) 0);
		parcel.writeInt(callingUid);
		parcel.writeInt(type);
		parcel.writeString(iconUrl);
	}
	
	void cloneFromParcel(Parcel parcel)
	{
		// Reads in exactly the order writeToParcel writes; adding or moving a field in one method
		// without the other shifts every later read.
		orderUrl = parcel.readString();
		downloadUrl = parcel.readString();
		downloadTag = parcel.readString();
		length = parcel.readLong();
		byte b = parcel.readByte();
		notification = b == 1 ? true : false;
		reportUrl = parcel.readString();
		resType = parcel.readInt();
		resSubtype = parcel.readInt();
		// Only a positive count leads to reading the array, which is sized from that count.
		int lenth = parcel.readInt();
		if (lenth > 0)
		{
			extendData = new byte[lenth];
			parcel.readByteArray(extendData);
		}
		else
		{
			extendData = null;
		}
		
		taskType = parcel.readByte();
		localFileName = parcel.readString();
		packageName = parcel.readString();
		reallength = parcel.readLong();
		onlywifi = parcel.readByte() == 1 ? true : false;
		referer = parcel.readString();
		isInBatchDownload = parcel.readByte() == 1 ? true : false;
		callingUid = parcel.readInt();
		type = parcel.readInt();
		iconUrl = parcel.readString();
	}
	
	/**
	 * 根据传入包名,对该下载set packagename
	 * 
	 */
	public void setPackageName(String pkgName)
	{
	
		packageName = pkgName;
	}
	
	public String getPackageName()
	{
	
		return packageName;
	}
	
	/**
	 * 根据传入的实际长度,对真实字段reallength进行设置
	 * 
	 */
	public void setRealLength(long real_length)
	{
	
		reallength = real_length;
	}
	
	/**
	 * 获取对应的真实长度
	 * 
	 */
	public long getRealLength()
	{
	
		return reallength;
	}
	
	/**
	 * 设置只有wifi下才能下载
	 */
	public void setOnlyWifi(boolean only_wifi)
	{
	
		onlywifi = only_wifi;
		
	}
	
	public boolean isOnlyWifi()
	{
	
		return onlywifi;
	}
	
	public void setReferer(String _referer)
	{
		referer = _referer;
	}
	
	public String getReferer()
	{
		return referer;
	}
	
	public void setBatchDownload(boolean flag)
	{
		isInBatchDownload = flag;
	}
	
	public boolean getBatchDownload()
	{
		return isInBatchDownload;
	}
	
	public void setCallingUid(int callinguid)
	{
		callingUid = callinguid;
	}
	
	public int getCallingUid()
	{
		return callingUid;
	}
	
	public int getType()
	{		
		return type;
	}
	
	public void setType(int _type)
	{
		type = _type;
		// Choosing type 1 also turns on onlywifi, and setting another type later does not turn it
		// off again.
		if (type == 1) { // 类型1强制为 wifi 网络环境下载
			setOnlyWifi(true);
		}
	}
	
	public void setIconUrl(String iconurl) {
		iconUrl = iconurl;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Parcel factory required by Android; it builds each instance through the package-private
	 * constructor and cloneFromParcel.
	 */
	public static final Parcelable.Creator<DownloadParams> CREATOR = new Parcelable.Creator<DownloadParams>() {

		@Override
		public DownloadParams createFromParcel(Parcel parcel)
		{
			DownloadParams param = new DownloadParams();
			param.cloneFromParcel(parcel);
			return param;
		}

		@Override
		public DownloadParams[] newArray(int size)
		{
			return new DownloadParams[size];
		}
	};
	
	public static DownloadParams buildAppParams(String order_url, String download_url,
			String report_url, String download_tag) {
		// Builds app-download params with notification on, length 0, no local file or extra data,
		// resource type 7 and task type 1; 7 is also the default resource type that
		// updateFromIntent falls back to.
		DownloadParams params = new DownloadParams(order_url, download_url, download_tag, null, 0, true,
				report_url, 7, 0, null, (byte) 1);
		return params;
	}
	
}
