/*
 * Holds the observed progress of one download (URLs, state, speed, offset, length, package name
 * and version) and carries it across processes as a Parcelable. Updates come from intents, from
 * other instances, or from rows of the download database read through DownloadDBTool and a
 * ContentResolver. The update methods for state, speed, offset, length and saved flow raise a
 * dirty flag that stays set until resetDataDirty, so callers can send changes only when something
 * moved. Instances are matched by order URL or download URL, or by package name plus version code,
 * and createFromDB uses the URL match to reuse a stored task.
 */
package elmero.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import elmero.download.db.DbParams;
import elmero.download.db.DownloadDBTool;
import elmero.util.AspLog;
import elmero.util.Utils;

/**
 * DownloadService下载进度数据封装引用
 * 
 *
 */
public class DownloadProgressData implements Parcelable {
  private final static String TAG = "DownloadProgressData";
  
   public int mResType;
   public String mIconUrl = null;  //图标地址
   public String mOrderUrl = null, mDownloadUrl = null;  //订单地址和下载地址,可能其中一个为null
   public String mReportUrl = null;  //上报地址
   public String mDownloadTag = null; //下载标志
   public int mItemState = -1; //下载状态
   public float mDownloadSpeed = 0; //下载速度KB/s
   public long mDownloadOffset = 0; //下载进度
   public long mDownloadLength = 0; //文件大小
   public long mSavedLength = 0; //wap加速流量锐减大小
   public int mVersionCode = 0; //版本号
   public int mDownType = 0; //下载类型
   public int mDownloadThreadNum = 1;    //默认下载线程数
   public int mResSubType = 0;        //资源子类型
   public byte [] mExtends;

   public String mLocalFile = null;
   public String mPkgName = null;
   /**
    * Set by the update methods when a tracked value changes and cleared only by resetDataDirty; it
    * also travels through the parcel.
    */
   private boolean mIsDataDirty = false;
   
   public DownloadProgressData() {}
   
   public DownloadProgressData(int resType, String orderurl)
   {
      mResType = resType;
      
      // The single URL is sorted by OrderUrl: order or order-patch URLs go to mOrderUrl, and any
      // other string is treated as a download URL.
      if (OrderUrl.isOrderUrl(orderurl) || OrderUrl.isOrderPatchUrl(orderurl)) {
         mOrderUrl = orderurl;
      } else {
         mDownloadUrl = orderurl;
      }
   }
   
   public DownloadProgressData(String pkgName, int version)
   {
      mPkgName = pkgName;
      try
      {
      	mVersionCode = version;
      }
      catch (NumberFormatException e)
      {
      	AspLog.d(TAG, "NumberFormatException, version = " + version);
      	mVersionCode = 0;
      }      
   }
   
   public DownloadProgressData(String pkgName, int version, String orderurl)
   {
      this(pkgName, version);
      
      if (OrderUrl.isOrderUrl(orderurl) || OrderUrl.isOrderPatchUrl(orderurl)) {
         mOrderUrl = orderurl;
      } else {
         mDownloadUrl = orderurl;
      }
   }
   
   public DownloadProgressData (String pkgName, int version, String orderurl, String downloadurl)
   {
      this(pkgName, version);
      
      // Each URL is used only when it passes Utils.isHttpUrl and is then sorted the same way; if
      // both arguments land in the same field, the downloadurl argument wins because it is applied
      // second.
      if (Utils.isHttpUrl(orderurl))
      {
         if (OrderUrl.isOrderUrl(orderurl) || OrderUrl.isOrderPatchUrl(orderurl)) {
            mOrderUrl = orderurl;
         } else {
            mDownloadUrl = orderurl;
         }
      }
      
      if (Utils.isHttpUrl(downloadurl))
      {
         if (OrderUrl.isOrderUrl(downloadurl) || OrderUrl.isOrderPatchUrl(downloadurl)) {
            mOrderUrl = downloadurl;
         } else {
            mDownloadUrl = downloadurl;
         }
      }
   }
   
   public void updateState(int state)
   {
      // OR-ing keeps the flag set once any change has happened since the last reset, and updating
      // with the same value does not clear it.
      mIsDataDirty |= (mItemState != state);
      mItemState = state;
   }
   
   public void updateSpeed(float speed)
   {
      // Changes of 0.01 KB/s or less do not count: going from 1.500 to 1.505 leaves the flag
      // alone, while 1.50 to 1.52 sets it.
      mIsDataDirty |= (Math.abs(mDownloadSpeed - speed) > 0.01);
      mDownloadSpeed = speed;
   }

   public void updateUrl(String orderurl, String downloadurl, String downloadTag)
   {
      // Both URLs are overwritten even when null and the flag is not touched; the tag is kept when
      // the new one is null or empty.
      mOrderUrl = orderurl;
      mDownloadUrl = downloadurl;
      if (!TextUtils.isEmpty(downloadTag)) {
         mDownloadTag = downloadTag;
      }
   }
   
   /**
    * 更新下载长度，如果发现更新了该长的，会记录本次更新，通过isDataDirty获取，reset调用结合使用
    */
   public void updateLength(long length)
   {
      mIsDataDirty |= (mDownloadLength != length);
      mDownloadLength = length;
   }
   
   /**
    * 更新下载进度，如果发现更新了该进度，会记录本次更新，通过isDataDirty获取，reset调用结合使用
    */
   public void updateOffset(long offset)
   {
      mIsDataDirty |= (mDownloadOffset != offset);
      mDownloadOffset = offset;
   }
   
   public void updateSavedFlow(long savedflow) {
      mIsDataDirty |= (mSavedLength != savedflow);
      mSavedLength = savedflow;
   }
   
   /**
    * 下载类的属性是否有变化
    */
   public boolean isDataDirty()
   {
      return mIsDataDirty;
   }
   
   public void resetDataDirty()
   {
      mIsDataDirty = false;
   }
   
   /**
    * 通过Intent更新下载信息
    */
   public void updateFromIntent(Intent intent)
   {
      // A null intent changes nothing.
      if (intent != null)
      {
         // Descriptive fields are copied directly and do not mark the data dirty; missing extras
         // fall back to the defaults given, for example resource type 7 and one thread.
         String orderUrl = intent.getStringExtra("orderurl");
         String downloadUrl = intent.getStringExtra("downurl");
         String downloadTag = intent.getStringExtra("pluginpkg");
         mIconUrl = intent.getStringExtra("iconurl");
         mReportUrl = intent.getStringExtra("reporturl");
         mDownType = intent.getIntExtra("downtype", 0);
         mDownloadThreadNum = intent.getIntExtra("threadnum", 1);
         mLocalFile = intent.getStringExtra("localfile");
         mResType = intent.getIntExtra("restype", 7);
         mResSubType = intent.getIntExtra("ressubtype", 0);
         mPkgName = intent.getStringExtra("packageName");
         mExtends = intent.getByteArrayExtra("extends");
         mVersionCode = intent.getIntExtra("versioncode", 0);

         // Progress, length, saved flow, state and speed go through the update methods so a change
         // in any of them raises the dirty flag; a missing state extra becomes -1.
         updateUrl(orderUrl, downloadUrl, downloadTag);
         
         long lv = intent.getLongExtra("progress", 0);
         updateOffset(lv);
         
         lv = intent.getLongExtra("length", 0);
         updateLength(lv);
         
         lv = intent.getLongExtra("savedflow", 0);
         updateSavedFlow(lv);
         
         int state = intent.getIntExtra("state", -1);
         updateState(state);
         
         float speed = intent.getFloatExtra("speed", 0);
         updateSpeed(speed);
      }
   }
   
   /**
    * 将o赋值给this, 如果o是null或者就是this,则不做处理.
    * 
    */
   public void updateFrom (DownloadProgressData o)
   {
      // Copies URLs, progress, type and file fields but leaves mPkgName and the dirty flag as they
      // are, so a caller tracking changes must handle the flag itself.
      if ((o != this) && (o != null))
      {
         mIconUrl = o.mIconUrl;
         
         mOrderUrl = o.mOrderUrl;
         mDownloadUrl = o.mDownloadUrl;
         mReportUrl = o.mReportUrl;
         mDownloadTag = o.mDownloadTag;
      
         mItemState = o.mItemState;
         mDownloadSpeed = o.mDownloadSpeed;
         mDownloadOffset = o.mDownloadOffset;
         mDownloadLength = o.mDownloadLength;
         mSavedLength = o.mSavedLength;
      
         mVersionCode = o.mVersionCode;
         mDownType = o.mDownType;
         mDownloadThreadNum = o.mDownloadThreadNum;
         mResType = o.mResType;
         mResSubType = o.mResSubType;
         mExtends = o.mExtends;
         mLocalFile = o.mLocalFile;
      }
   }
   
   /**
    * 判断两个Order地址是否相同
    * @return 如果两个Order地址相同,返回true,否则false
    */
   public boolean matchOrderUrl(String orderurl)
   {
      return OrderUrl.compareEqual(mOrderUrl, orderurl);
   }
   
   /**
    * 判断两个Download地址是否相同
    * @return 如果两个Download地址相同,返回true,否则false
    */
   public boolean matchDownloadUrl(String downloadurl)
   {
      return DownloadFileUrl.compareEqual(mDownloadUrl, downloadurl);
   }
   
   /**
    * 判读两个包名和版本号是否相同
    * @param matchData
    * @return 如果两个包名和版本号相同,返回true,否则false
    */
   public boolean matchPkgNameAndVersionCode(DownloadProgressData matchData) {
        // Returns false when either side lacks a package name, before comparing names
        // case-insensitively and version codes exactly.
        if (matchData == null || TextUtils.isEmpty(matchData.mPkgName)
                || TextUtils.isEmpty(mPkgName)) {
            return false;
        }
        return matchPkgNameAndVersionCode(matchData.mPkgName, matchData.mVersionCode);
    }
   
   /**
    * 判断是否应用的包名和版本号是否相同
    * @return 包名和版本号一致, 且不为空,返回true
    */
   public boolean matchPkgNameAndVersionCode(String pkgname, int versioncode)
   {
      // Example: a stored "Com.Example.App" at version 12 matches ("com.example.app", 12) but not
      // ("com.example.app", 13).
      return (!TextUtils.isEmpty(mPkgName) && (mPkgName.equalsIgnoreCase(pkgname)) && (mVersionCode == versioncode));
   }
   
   /**
    * 查询数据库中所有本地的数据
    * @param context 调用者的Context
    * @return 如果没有本地下载数据,返回null,否则封装成DownloadProgressData列表返回
    */
   public static List<DownloadProgressData> queryAllDownloadProgress(Context context)
   {
      // Passes 0 as the download type filter to DownloadDBTool.queryAll.
      return queryAllDownloadProgress(context, 0);
   }
   
   public static List<DownloadProgressData> queryAllDownloadProgressExt(Context context) {
       ContentResolver resolver = context.getContentResolver();
       Cursor cursor = null;
       // Selects rows of type 0, and rows of type 1 only when their state is 4, newest first.
       String where = "type=0 or (type=1 and state=4)";
       List<DownloadProgressData> list = null;
       // Any failure is logged and yields null, the same as an empty table, so callers must handle
       // null rather than an empty list.
       try {
       	cursor = resolver.query( DbParams.CONTENT_URI, null, where, null, "time desc");
           list = queryAllDownloadProgress(context, cursor);
       } catch (Exception e) {
           AspLog.e(TAG, "queryAllDownloadProgressExt fail,error=" + e);
       } finally {
           // The cursor is closed here because the private helper only reads it.
           if (cursor != null) {
               cursor.close();
           }
       }
       return list;
   }
   
   /**
    * 查询数据库中所有本地的数据，带有下载类型过滤
    * 
    * @param context
    *           调用者的Context 
    * @param downloadtype
    *           当前所要查询的类型
    * @return 如果没有本地下载数据,返回null,否则封装成DownloadProgressData列表返回
    * 
*/
   public static List<DownloadProgressData> queryAllDownloadProgress(Context context, int downloadtype)
   {
       List<DownloadProgressData> list = null;
       Cursor cursor = null;
       try {
       	cursor = DownloadDBTool.queryAll(context, downloadtype);
           list = queryAllDownloadProgress(context, cursor);
       } catch (Exception e) {
           AspLog.e(TAG, "queryAllDownloadProgress fail,error=" + e);
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
       return list;
   }
   
   /**
    * Turns each cursor row into an instance; returns null for a null or empty cursor and never
    * closes the cursor, leaving that to the caller.
    */
   private static List<DownloadProgressData> queryAllDownloadProgress(Context context, Cursor cursor) {
       if (cursor == null) {
           return null;
       }
       List<DownloadProgressData> list = null;
       try {
           if (cursor.getCount() <= 0) {
               return null;
           }
           list = new ArrayList<DownloadProgressData>();
           
           cursor.moveToFirst();
           do {
               // Each row has its own try block, so a row that fails to read is logged and skipped
               // while the rest still load.
               try {
           	DownloadProgressData data = new DownloadProgressData();
               data.mIconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
               data.mOrderUrl = cursor.getString(cursor.getColumnIndex("order_url"));
               data.mDownloadUrl = cursor.getString(cursor.getColumnIndex("url"));
               data.mReportUrl = cursor.getString(cursor.getColumnIndex("report_url"));
               // The tag is filled from the localfile column, the same column as mLocalFile below.
               data.mDownloadTag = cursor.getString(cursor.getColumnIndex("localfile"));
               data.mItemState = cursor.getInt(cursor.getColumnIndex("state"));
               data.mPkgName = cursor.getString(cursor.getColumnIndex("packagename"));
               data.mVersionCode = cursor.getInt(cursor.getColumnIndex("versioncode"));
               // mDownType holds the stored type column, the same value the Ext query filters on.
               data.mDownType = cursor.getInt(cursor.getColumnIndex("type"));
               data.mResType = cursor.getInt(cursor.getColumnIndex("resource_type"));
               data.mResSubType = cursor.getInt(cursor.getColumnIndex("resource_subtype"));
               data.mExtends = cursor.getBlob(cursor.getColumnIndex("extends"));
               data.mLocalFile = cursor.getString(cursor.getColumnIndex("localfile"));
               
               // The progress offset is not a column; it comes from
               // DownloadDBTool.getDownloadStartOffset for the local file.
               long offset = DownloadDBTool.getDownloadStartOffset(data.mLocalFile);
               long real_length = cursor.getLong(cursor.getColumnIndex("realfilelength"));
               long file_length = cursor.getLong(cursor.getColumnIndex("filelength"));
               long saveflowcount = 0;
               if (saveflowcount > 0)
               {
                  data.mSavedLength = saveflowcount;
               }
               data.mDownloadOffset = offset + saveflowcount;
               data.mDownloadLength = file_length;
               if (saveflowcount > 0)
               {
                  data.mDownloadLength = real_length;
               }
               
               list.add(data);
               } catch (Exception e) {
                   AspLog.e(TAG, "queryAllDownloadProgress error, reason=" + e);
               }
           } while (cursor.moveToNext());
        } catch (Exception e) {
            // A failure outside a single row, such as in getCount, is logged, and the list built
            // so far (or null) is returned.
            AspLog.e(TAG, "queryAllDownloadProgress2 error, reason=" + e);
        }
        return list;
    }
   
   /**
    * 创建DownloadProgressData
    * 
    * @param pkgname 包名
    * @param version 版本号
    * @param url 
    * @return 创建一个DownloadProgressData,但是当数据库中有订单地址或下载地址一致的任务时, 返回数据库中的值.
    */
   public static DownloadProgressData createFromDB(Context context, String pkgname, int version, String url) {
       // Searches the stored tasks for one equal to a fresh candidate. Because equals matches on
       // order URL or download URL and the list is sorted newest first, this returns the newest
       // stored task with the same URL, or otherwise the candidate itself.
       List<DownloadProgressData> list = DownloadProgressData.queryAllDownloadProgressExt(context);
       // The candidate holds only the one URL, placed by OrderUrl as an order or download URL.
       DownloadProgressData dpd = new DownloadProgressData(pkgname, version, url);
       
       if(list == null || list.size() == 0) {
           return dpd;
       }
       
       for(DownloadProgressData d : list) {
           if (d.equals(dpd)) {
               return d;
           }
       }
       
       return dpd;
   }
   
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("orderurl=" + mOrderUrl)
        .append(",downurl=" + mDownloadUrl)
        .append(",pluginPkg=" + mDownloadTag)
        .append(",state=" + mItemState)
        .append(",speed=" + mDownloadSpeed)
        .append(",offset=" + mDownloadOffset)
        .append(",length=" + mDownloadLength);
      return  sb.toString();
   }
   
   @Override
   public boolean equals(Object object) {
       if(this == object) {
           return true;
       }
       
       if(!(object instanceof DownloadProgressData)) {
           return false;
       }
       
       DownloadProgressData d = (DownloadProgressData)object;
       // Equal when either the order URLs or the download URLs compare equal, so two tasks sharing
       // just one URL count as the same task.
       if(OrderUrl.compareEqual(mOrderUrl, d.mOrderUrl) || DownloadFileUrl.compareEqual(mDownloadUrl, d.mDownloadUrl)) {
           return true;
       }
       return false;
   }
   
	/**
	 * Strips everything up to the last slash, then the last dot and what follows:
	 * "/sdcard/dl/app.v2.apk" gives "app.v2", "/sdcard/dl/readme" gives "readme", and null stays
	 * null.
	 */
	public String getFileName(String name) {
		if (name != null) {
			int index = name.lastIndexOf("/");
			if (index > -1) {
				name = name.substring(index + 1);
			}
			index = name.lastIndexOf(".");
			if (index > -1) {
				name = name.substring(0, index);
			}
		}
		return name;
	}
    
    public String getFileName() {
    	return getFileName(mLocalFile);
    }
   
  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match CREATOR.createFromParcel. Null strings are written as empty, so a
    // received copy has "" where the sender had null, and mExtends is not written at all, leaving
    // it null on the receiving side.
    dest.writeString(mIconUrl == null ? "" : mIconUrl);
    dest.writeString(mOrderUrl == null ? "" : mOrderUrl);
    dest.writeString(mDownloadUrl == null ? "" : mDownloadUrl);
    dest.writeString(mReportUrl == null ? "" : mReportUrl);
    dest.writeString(mDownloadTag == null ? "" : mDownloadTag);
    dest.writeInt(mItemState);
    dest.writeFloat(mDownloadSpeed);
    dest.writeLong(mDownloadOffset);
    dest.writeLong(mDownloadLength);
    dest.writeLong(mSavedLength);
    dest.writeInt(mVersionCode);
    dest.writeInt(mDownType);
    dest.writeInt(mDownloadThreadNum);
    dest.writeInt(mResType);
    dest.writeInt(mResSubType);
    dest.writeString(mLocalFile == null ? "" : mLocalFile);
    dest.writeByte((byte) (mIsDataDirty ? 1 : 0));
    dest.writeString(mPkgName == null ? "" : mPkgName);
  }
  
  public void writeObject(Object object) {
    // Copies from another instance, including the dirty flag and package name; any other object,
    // or null, leaves this one unchanged.
    if(object != null && object instanceof DownloadProgressData) {
      final DownloadProgressData param = (DownloadProgressData)object;
      mIconUrl = param.mIconUrl;
      
      mOrderUrl = param.mOrderUrl;
      mDownloadUrl = param.mDownloadUrl;
      mReportUrl = param.mReportUrl;
      mDownloadTag = param.mDownloadTag;
      
      mItemState = param.mItemState;
      mDownloadSpeed = param.mDownloadSpeed;
      mDownloadOffset = param.mDownloadOffset;
      mDownloadLength = param.mDownloadLength;
      mSavedLength = param.mSavedLength;
      
      mVersionCode = param.mVersionCode;
      mDownloadThreadNum = param.mDownloadThreadNum;
      mResType = param.mResType;
      mResSubType = param.mResSubType;
      mLocalFile = param.mLocalFile;
      
      mExtends = param.mExtends;
      mIsDataDirty = param.mIsDataDirty;
      mPkgName = param.mPkgName;
    }
  }
  
  /**
   * Parcel factory required by Android; it reads fields in the order writeToParcel writes them.
   */
  public static final Parcelable.Creator<DownloadProgressData> CREATOR = new Parcelable.Creator<DownloadProgressData>() {
    
    @Override
    public DownloadProgressData createFromParcel(Parcel source) {
      final DownloadProgressData param = new DownloadProgressData();

      param.mIconUrl = source.readString();
            
      param.mOrderUrl = source.readString();
      param.mDownloadUrl = source.readString();
      param.mReportUrl = source.readString();
      param.mDownloadTag = source.readString();
      
      param.mItemState = source.readInt();
      param.mDownloadSpeed = source.readFloat();
      param.mDownloadOffset = source.readLong();
      param.mDownloadLength = source.readLong();
      param.mSavedLength = source.readLong();
      
      param.mVersionCode = source.readInt();
      param.mDownType = source.readInt();
      param.mDownloadThreadNum = source.readInt();
      param.mResType = source.readInt();
      param.mResSubType = source.readInt();
      param.mLocalFile = source.readString();
      // Any nonzero byte reads back as dirty.
      param.mIsDataDirty = ((source.readByte() != 0) ? true : false);
      param.mPkgName = source.readString();
      
      return param;
    }
    
    @Override
    public DownloadProgressData[] newArray(int size)
    {
      return new DownloadProgressData[size];
    }
  };
   
}
