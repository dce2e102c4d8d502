/*
 * Enumerates the device's mounted storage areas and reports, for each one, its mount path, the
 * device behind it, its total and free bytes and a storage type. getStorageItems(Context) first
 * asks the StorageManager for its volume list through reflection. If that yields nothing, it reads
 * the framework's internal storage_list XML resource, and if that is also empty it falls back to a
 * scan driven by environment variables and Environment directories. Every route maps mount points
 * to devices through entries parsed from /proc/mounts and measures sizes with StatFs. Each route
 * also compares emulated volumes against a reference item, normally the data partition, to choose
 * between EMULATED and INTERNAL_SDCARD.
 */
package elmero.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StorageEnumer{
	private static final String TAG = "StorageEnumer";
	/**
	 * Environment variables read by the fallback scan; EXTERNAL_STORAGE2 is consulted only when
	 * SECONDARY_STORAGE is empty.
	 */
	private static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private static final String ENV_EXTERNAL_STORAGE2 = "EXTERNAL_STORAGE2";
    private static final String ENV_EMULATED_STORAGE_TARGET = "EMULATED_STORAGE_TARGET";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    
    /**
     * Values stored in StorageItem.mType; the enumeration methods assign them, not StorageItem
     * itself.
     */
    public static final int STORAGE_TYPE_DATA = 0;
    public static final int STORAGE_TYPE_EMULATED = 1;
    public static final int STORAGE_TYPE_INTERNAL_SDCARD = 2;
    public static final int STORAGE_TYPE_EXTERNAL_SDCARD = 3;
    public static final int STORAGE_TYPE_USB_DISK = 4;
    /**
     * Case-sensitive substring of a mount path that turns a removable or secondary volume into
     * STORAGE_TYPE_USB_DISK.
     */
    private static final String USB_TAG = "Usb";
    
	/**
	 * Shows megabytes up to 1024 whole MB and gigabytes above, with two decimals. Example:
	 * 1610612736 bytes gives msize 1536, so "1.50G"; 524288000 bytes gives msize 500, so
	 * "500.00M". The M branch divides the raw size, keeping fractions that the integer msize
	 * drops.
	 */
	static String formatSize(long size){
		long msize = size/1024/1024;
		float gsize = msize/1024f;
		String val;
		if(msize <= 1024){
			val = String.format("%.2fM", size/1048576f);
		}else{
			val = String.format("%.2fG", gsize);
		}
		return val;
	}
	
	
	/**
	 * Returns null when the service name or getVolumeList result is missing or not an array;
	 * otherwise a list, possibly empty. A volume lacking any boolean flag or a String path ends
	 * the loop, keeping only the volumes already added.
	 */
	private static List<StorageVolume> getStorageItemsFromVolume(Context context){
		List<StorageVolume> result = null;
		// A result that is not a String skips straight to returning null.
		Object StorageServiceName = ReflectHelper.getStaticFieldValue(Context.class, "STORAGE_SERVICE");
		if (StorageServiceName != null && StorageServiceName instanceof String) {
			StorageManager sm = (StorageManager)context.getSystemService((String)StorageServiceName);

	       	Object values = ReflectHelper.callMethod(sm, "getVolumeList", null, null);
	       	if (values == null) return result;
	       	Class<?> valueArrayType = values.getClass();
	       	if (!valueArrayType.isArray()) return result;
	       	
	       	Object[] ojbs = (Object[])values;
	       	result = new ArrayList();
	       	for (Object o : ojbs){
	       		String path = null; 
	       		int descriptionId;
	       		boolean isprimary, ismovable, isemulated;
	       		
	       		values = ReflectHelper.callMethod(o, "isPrimary", null, null);
	       		if (values == null || !(values instanceof Boolean))
	       			break;
	       		isprimary = ((Boolean)values).booleanValue();
           		values = ReflectHelper.callMethod(o, "isRemovable", null, null);
	       		if (values == null || !(values instanceof Boolean))
	       			break;
	       		ismovable = ((Boolean)values).booleanValue();
	       			
           		values = ReflectHelper.callMethod(o, "isEmulated", null, null);
	       		if (values == null || !(values instanceof Boolean))
	       			break;
	       		isemulated = ((Boolean)values).booleanValue();
           		values = ReflectHelper.callMethod(o, "getPath", null, null);
	       		if (values == null || !(values instanceof String))
	       			break;
	       		path  = (String)values;
	       		
	       		// A missing description id is recorded as -1.
	       		values = ReflectHelper.callMethod(o, "getDescriptionId", null, null);
	       		if (values != null && values instanceof Integer)
	       			descriptionId = (Integer)values;
	       		else
	       			descriptionId = -1;
	       			
	       		StorageVolume item = new StorageVolume();
	       		item.mPath = path;
	       		item.mIsEmulated = isemulated;
	       		item.mIsPrimary = isprimary;
	       		item.mIsRemovable = ismovable;
	       		item.mDescriptionId = descriptionId;
	       		
	       		// The remaining getters are optional: each field is copied only when the call
	       		// returns the expected boxed type, else it keeps its default of null, false or
	       		// zero.
	       		values = ReflectHelper.callMethod(o, "getDescription", new Class[]{Context.class}, new Object[]{context});
	       		if (values != null && values instanceof String)
	       			item.mDescription = (String)values;
	       		
	       		values = ReflectHelper.callMethod(o, "allowMassStorage", null, null);
	       		if (values != null && values instanceof Boolean)
	       			item.mAllowMassStorage = (Boolean)values;
	       		
	       		values = ReflectHelper.callMethod(o, "getMaxFileSize", null, null);
	       		if (values != null && values instanceof Long)
	       			item.mMaxFileSize = (Long)values;
	       		
	       		values = ReflectHelper.callMethod(o, "getMtpReserveSpace", null, null);
	       		if (values != null && values instanceof Integer)
	       			item.mMtpReserve = (Integer)values;

	       		result.add(item);
	       		
	       	}
		}
		
		return result;
	}
	
	
	/**
	 * Puts the data partition first, then one item per volume. Emulated volumes become EMULATED
	 * when emulatedSame matches them to the data item, otherwise INTERNAL_SDCARD. Removable ones
	 * become USB_DISK if their path contains "Usb", else EXTERNAL_SDCARD, and non-removable,
	 * non-emulated ones are EXTERNAL_SDCARD too.
	 */
	public static StorageItem[] getStorageItems(Context context){
		List<StorageVolume> volumes = getStorageItemsFromVolume(context);
		// Source order: reflective volume list, then the XML resource, then the context-free
		// environment scan.
		if (volumes == null || volumes.size() == 0){
			volumes = readStorageList(context);
		}
		if (volumes == null || volumes.size() == 0){
			return getStorageItems();
		}
		// Mount table read once and shared by every getDevicePath call below.
		List<MountItem> mountItems = getMountItems();
		File dataDirectory = Environment.getDataDirectory();
		// "/data" is used when Environment.getDataDirectory returns null.
		String data = "/data";
		if(dataDirectory != null)
		    data = dataDirectory.getAbsolutePath();
		
		List<StorageItem> items = new ArrayList<StorageItem>();
		StorageItem dataItem = new StorageItem();
		dataItem.mPath = data;
		dataItem.mDevicePath = getDevicePath(dataItem.mPath, mountItems);
		dataItem.mType = STORAGE_TYPE_DATA;
		// The data item is kept whenever StatFs succeeds, without the device and free-space filter
		// applied to volumes; if it fails it is left out but still serves as the emulatedSame
		// reference.
		try{
			dataItem.fillSize();
			items.add(dataItem);
		}catch(Exception e){
			AspLog.e(TAG, "getStorageItems error, reason=" + e);
		}
		
		
		for (StorageVolume m : volumes){
			StorageItem item = new StorageItem();
			item.mPath = m.mPath;
			item.mDevicePath = getDevicePath(item.mPath, mountItems);
			// Sizes are filled before typing because emulatedSame compares them; a StatFs failure
			// logs and drops just this volume.
			try {
					item.fillSize();
					if (m.mIsEmulated){
						if (item.emulatedSame(dataItem)){
							item.mType = STORAGE_TYPE_EMULATED;
						}
						else {
							item.mType = STORAGE_TYPE_INTERNAL_SDCARD;
						}
					}
					else if (m.mIsRemovable){
						if (m.mPath.contains(USB_TAG)){
							item.mType = STORAGE_TYPE_USB_DISK;
						} else {
							item.mType = STORAGE_TYPE_EXTERNAL_SDCARD;
						}
					} else {
						item.mType = STORAGE_TYPE_EXTERNAL_SDCARD;
					}
					// A volume with no matching mount entry or with zero free bytes is dropped.
					if (!TextUtils.isEmpty(item.mDevicePath) && item.mAvailSize > 0){
						items.add(item);
					}
			} catch (Exception e) {
				AspLog.e(TAG, "getStorageItems error, reason=" + e);
			}
			
		}
		
		StorageItem[] nitems = new StorageItem[items.size()];
		items.toArray(nitems);
		return nitems;
	}
	/**
	 * Candidates in order: the data directory, then EXTERNAL_STORAGE, or the canonical external
	 * storage directory when that variable is empty. After them come the colon-separated entries
	 * of SECONDARY_STORAGE, or of EXTERNAL_STORAGE2 when that is empty. Each candidate is
	 * canonicalized, given a device path and sizes, then typed.
	 */
	private static StorageItem[] getStorageItems(){
		List<MountItem> mountItems = getMountItems();
		String externalStorage = System.getenv(ENV_EXTERNAL_STORAGE);
		String emulated = System.getenv(ENV_EMULATED_STORAGE_TARGET);
		File dataDirectory = Environment.getDataDirectory();
		
		List<File> paths = new ArrayList<File>();
		String data = "/data";
		if(dataDirectory != null){
		    paths.add(dataDirectory);
            data = dataDirectory.getAbsolutePath();
		}
		
		
		// Environment is queried only when the variable is empty; a failure there is logged and no
		// external path is added.
		if (TextUtils.isEmpty(externalStorage))
			try{
	            dataDirectory = Environment.getExternalStorageDirectory();
	            if(dataDirectory != null)
	                externalStorage = dataDirectory.getCanonicalPath();
			}catch(Exception e){
			    AspLog.e(TAG, "getStorageItems Environment.getExternalStorageDirectory() fail,reason=" + e);
			}
		if (!TextUtils.isEmpty(externalStorage)){
			paths.add(new File(externalStorage));
		}
		
		
		String secondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
		
		if (TextUtils.isEmpty(secondaryStorage)) {
		    secondaryStorage = System.getenv(ENV_EXTERNAL_STORAGE2);
		}
		
		if (!TextUtils.isEmpty(secondaryStorage)) {
		    // Example: "/mnt/sdcard2:/mnt/Usb1" adds two candidates, and the second later types as
		    // USB_DISK because its path contains "Usb".
		    String [] paths2 = secondaryStorage.split(":");
		    for (String path : paths2){
		    	paths.add(new File(path));
		    }
		}
		
		
		List<StorageItem> items = new ArrayList<StorageItem>();
		// Reference for emulatedSame: the first item that passes the filter at the end of the
		// loop, which is the data directory when that one is kept.
		StorageItem dataItem = null;
		for (int ii = 0; ii < paths.size(); ++ii){
			StorageItem  item = new StorageItem();
			try {
				item.mPath = paths.get(ii).getCanonicalPath();
				item.mDevicePath = getDevicePath(item.mPath, mountItems);
				item.fillSize();
				// Paths under EMULATED_STORAGE_TARGET are INTERNAL_SDCARD unless a reference item
				// exists and emulatedSame matches it.
				if (!TextUtils.isEmpty(emulated) && item.mPath.startsWith(emulated)){
					if (dataItem != null && item.emulatedSame(dataItem)){
						item.mType = STORAGE_TYPE_EMULATED;
					} else {
						item.mType = STORAGE_TYPE_INTERNAL_SDCARD;
					}
				} else {
					// An exact match with the data path gives DATA, and an exact match with the
					// primary external path gives EXTERNAL_SDCARD. The secondary test is a
					// substring search in the raw variable, so any path contained in it counts.
					if (item.mPath.equals(data)){
						item.mType = STORAGE_TYPE_DATA;
					} else {
						if (item.mPath.equals(externalStorage)){
							item.mType = STORAGE_TYPE_EXTERNAL_SDCARD;
						} else if (secondaryStorage!=null && secondaryStorage.contains(item.mPath)){
							if (item.mPath.contains(USB_TAG)){
								item.mType = STORAGE_TYPE_USB_DISK;
							}
							else {
								item.mType = STORAGE_TYPE_EXTERNAL_SDCARD;
							}
						} else {
							item.mType = STORAGE_TYPE_EXTERNAL_SDCARD;
						}
					}
				}
				
			} catch (Exception e) {
				// Canonicalization or StatFs failure skips the candidate, so it can never become
				// the reference item.
				AspLog.e("", "StatFs file=" + item.mPath + ",e=" + e);
				continue;
			}
			
			if (!TextUtils.isEmpty(item.mDevicePath) && item.mAvailSize > 0){
				if (dataItem == null)
					dataItem = item;
				items.add(item);
			}
			
		}
		
		StorageItem[] result = new StorageItem[items.size()];
		items.toArray(result);
		return result;

	}
	
	/**
	 * Finds the mount entry whose target equals the path. A /dev/ source is returned directly;
	 * otherwise that source is resolved again as a mount point, and failing that its parent
	 * directory is. Example: with /dev/block/mmc1 on /mnt/media and /mnt/media/0 on /storage/card,
	 * /storage/card resolves through /mnt/media/0, which has no entry, to its parent /mnt/media,
	 * giving /dev/block/mmc1. With no matching entry, only a path under /dev/ is returned, else
	 * null.
	 */
	private static String getDevicePath(String path, List<MountItem> items){
		if (items == null || path == null)
			return null;
		
		for(MountItem m : items){
			if (!path.equals(m.mTargetPath)){
				continue;
			}
			
			if (m.isRoot()){
				return m.mSourcePath;
			}
			
			// Entries whose source is not an absolute path, such as tmpfs or proc, are passed
			// over.
			if (m.isBlock()){
				continue;
			}
			
			String tmpSource = getDevicePath(m.mSourcePath, items);
			if (TextUtils.isEmpty(tmpSource)){
				int index = m.mSourcePath.lastIndexOf('/');
				// When the source's only slash is at index 0 there is no parent to try, so the
				// source itself is returned.
				tmpSource = index > 0 ? getDevicePath(m.mSourcePath.substring(0, index), items) : m.mSourcePath;
			}
			return tmpSource;
		}
		
		if (path.startsWith("/dev/"))
			return path;
		
		return null;
	}
	
	/**
	 * Returns "" when the partition path already exists as given or no mount matches. Otherwise it
	 * returns the first mount target under which target plus partition exists; for example,
	 * partition "/obb" with target "/storage/card" tests "/storage/card/obb".
	 */
	public static String findMountPath(String partition){
		File tmpfile = new File(partition);
		if (tmpfile.exists())
			return "";
		
		List<MountItem> items = getMountItems();
		if (items == null)
			return "";
		
		for(MountItem m : items){
			tmpfile = new File(m.mTargetPath + partition);
			if (tmpfile.exists())
				return m.mTargetPath;
		}
		
		return "";
	}
	
	/**
	 * Splits each /proc/mounts line on single spaces, field 0 being the source and field 1 the
	 * mount target. Reading stops at end of file or the first empty line. Any exception keeps the
	 * entries read so far, so the list returned is never null but may be empty.
	 */
	private static List<MountItem> getMountItems(){
		File dir=new File("/proc/mounts");
		
		List<MountItem> items = new ArrayList<MountItem>();
		BufferedReader bReader = null;
		try {
			FileReader fReader = new FileReader(dir);
			bReader = new BufferedReader(fReader);
			String lineVal = bReader.readLine();
			while(!TextUtils.isEmpty(lineVal)){
				String[] params = lineVal.split(" ");
				
				//fs_mntpts
				if (params.length > 2 && params[0] != null && params[1] != null){
					MountItem item = new MountItem();
					item.mSourcePath = 	params[0].trim();
					item.mTargetPath = params[1].trim();
					// Only entries whose source is an absolute path are kept, so getDevicePath
					// sees device nodes and bind-style directory sources.
					if (!item.isBlock()){
						items.add(item);
					}
				}
				lineVal = bReader.readLine();
			}
		} catch (Exception e) {
		}finally{
			if (bReader != null)
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return items;
	}
	
	/**
	 * One /proc/mounts row: isRoot means the source is a /dev/ node, and isBlock means the source
	 * does not start with "/".
	 */
	static class MountItem{
		String mSourcePath;
		String mTargetPath;
		
		boolean isRoot(){
			return mSourcePath != null && mSourcePath.startsWith("/dev/");
		}
		
		boolean isBlock(){
			return mSourcePath != null && !mSourcePath.startsWith("/");
		}
	}
	
	/**
	 * One reported storage area: sizes are bytes from fillSize, mPath is the mount point and
	 * mDevicePath comes from getDevicePath. mBlockSize is kept for the tolerance check in
	 * emulatedSame.
	 */
	public static class StorageItem {
		long mTotalSize;
		long mAvailSize;
		String mDevicePath;
		String mPath;
		/**
		 * @see #STORAGE_TYPE_DATA
		 * @see #STORAGE_TYPE_EMULATED
		 * @see #STORAGE_TYPE_INTERNAL_SDCARD
		 * @see #STORAGE_TYPE_EXTERNAL_SDCARD
		 */
		int mType;
		long mBlockSize;
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(mPath).append("\ndevice=").append(mDevicePath);
			sb.append("\ntotal=").append(formatSize(mTotalSize));
			sb.append(",aval=").append(formatSize(mAvailSize));
			// Used space is printed as raw bytes, unlike total and aval.
			sb.append(",used=").append(mTotalSize - mAvailSize);
			sb.append(",type=" + this.mType);
			return sb.toString();
		}

		public int getType() {
			return this.mType;
		}

		public boolean isEmulated() {
			return this.mType == STORAGE_TYPE_EMULATED;
		}

		public long getTotalSize() {
			return this.mTotalSize;
		}

		public long getAvailSize() {
			return this.mAvailSize;
		}

		public String getMountedPath() {
			return this.mPath;
		}

		public String getDevicePath() {
			return this.mDevicePath;
		}
		
		/**
		 * Prefers the long StatFs getters through reflection and falls back to the int ones when a
		 * call does not return a Long. Example: 4096-byte blocks, 1000000 total and 250000
		 * available give 4096000000 and 1024000000 bytes. StatFs throws for a path it cannot stat,
		 * which callers catch to drop the entry.
		 */
		private void fillSize() throws Exception{
			StatFs statfs = new StatFs(mPath);
			long blocksize = 0, blockcount = 0, availableblocks = 0;
			Object getBlockSize = ReflectHelper.callMethod(statfs, "getBlockSizeLong", null, null);
			if (getBlockSize != null && getBlockSize instanceof Long){
				blocksize = (Long)getBlockSize;
			}else{
				blocksize = statfs.getBlockSize();
			}
		
			Object getBlockCount = ReflectHelper.callMethod(statfs, "getBlockCountLong", null, null);
			if (getBlockCount != null && getBlockCount instanceof Long){
				blockcount = (Long)getBlockCount;
			}else{
				blockcount = statfs.getBlockCount();
			}
			Object getAvailBlock = ReflectHelper.callMethod(statfs, "getAvailableBlocksLong", null, null);
			if (getAvailBlock != null && getAvailBlock instanceof Long){
				availableblocks = (Long)getAvailBlock;
			}else{
				availableblocks = statfs.getAvailableBlocks();
			}
			mTotalSize = blockcount * blocksize;
			mAvailSize = availableblocks * blocksize;
			mBlockSize = blocksize;
			
		}
		
		// Same storage if device, sizes, or used block count (within 8 blocks) match
		private boolean emulatedSame(StorageItem item){
			boolean same = (item.mDevicePath != null && item.mDevicePath.equals(mDevicePath)) ||
							item.mTotalSize == mTotalSize && item.mAvailSize == mAvailSize;
			
			// Only equal, nonzero block sizes allow the tolerance check. Example: with 4096-byte
			// blocks, used sizes 40960000 and 40992768 differ by 32768 bytes, which is 8 blocks
			// and counts as the same. The integer division floors, so a gap of 8.9 blocks also
			// passes.
			if (!same && mBlockSize > 0 && item.mBlockSize == mBlockSize){
				long used1 = (mTotalSize -  mAvailSize);
				long used2 = (item.mTotalSize -  item.mAvailSize);
				
				if (Math.abs(used1 - used2)/mBlockSize <= 8){
					same = true;
				}
				
			}
			
			return same;
			
			
		}
	}
	
	
	/**
	 * One volume from either the reflective list or the XML resource. Only mPath, mIsEmulated and
	 * mIsRemovable affect getStorageItems; the other fields show up only in toString for logging.
	 */
	private static class StorageVolume {	     
	    public String mPath;
	    public int mDescriptionId;
	    public String mDescription;
	    public boolean mIsPrimary;
	    public boolean mIsRemovable;
	    public boolean mIsEmulated;
	    public int mMtpReserve;
	    public boolean mAllowMassStorage;
	    public long mMaxFileSize;
	    
	    public String toString(){
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("path=").append(mPath).append(",descript=").append(mDescription);
	    	sb.append(",primary=").append(mIsPrimary).append(",removable=").append(mIsRemovable);
	    	sb.append(",emulated=").append(mIsEmulated).append(",mass=").append(mAllowMassStorage).append(",mtp=").append(mMtpReserve);
	    	return sb.toString();
	    }
	}
	
	/**
	 * Locates the storage_list resource and the Storage styleable by reflection on
	 * com.android.internal.R and reads each storage element's attributes. Returns null when either
	 * is missing or no element has a mount point. Parser errors are rethrown as RuntimeException.
	 */
	public static List<StorageVolume> readStorageList(Context mContext)	{
	List volumes = null;
		Resources res = mContext.getResources();
		Object resId = ReflectHelper.getStaticFieldValue("com.android.internal.R$xml", "storage_list");
		if (resId != null && resId instanceof Integer)
		{
			//R.xml.storage_list
			XmlResourceParser parser = res.getXml((Integer)resId);
			AttributeSet attrs = Xml.asAttributeSet(parser);

			resId = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage");
			if (!(resId instanceof int[])){
				return volumes;
			}
			int[] storageStyleable = (int[])resId;
			// Each attribute index stays 0 when its field cannot be read.
			int Storage_mountPoint = 0;
			Object Storage_mountPointObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_mountPoint");
			if (Storage_mountPointObj != null && Storage_mountPointObj instanceof Integer){
				Storage_mountPoint = (Integer)Storage_mountPointObj;//R.styleable.Storage_mountPoint
			}
			
			int Storage_storageDescription = 0;
			Object Storage_storageDescriptionObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_storageDescription");
			if (Storage_storageDescriptionObj != null && Storage_storageDescriptionObj instanceof Integer){
				Storage_storageDescription = (Integer)Storage_storageDescriptionObj;//R.styleable.Storage_storageDescription
			}
			
			
			int Storage_primary = 0;
			Object Storage_primaryObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_primary");
			if (Storage_primaryObj != null && Storage_primaryObj instanceof Integer){
				Storage_primary = (Integer)Storage_primaryObj;
			}
			
			int Storage_removable = 0;
			Object Storage_removableObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_removable");
			if (Storage_removableObj != null && Storage_removableObj instanceof Integer){
				Storage_removable= (Integer)Storage_removableObj;
			}
			
			int Storage_emulated = 0;
			Object Storage_emulatedObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_emulated");
			if (Storage_emulatedObj != null && Storage_emulatedObj instanceof Integer){
				Storage_emulated= (Integer)Storage_emulatedObj;
			}
			
			int Storage_mtpReserve = 0;
			Object Storage_mtpReserveObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_mtpReserve");
			if (Storage_mtpReserveObj != null && Storage_mtpReserveObj instanceof Integer){
				Storage_mtpReserve = (Integer)Storage_mtpReserveObj;
			}
			
			
			int Storage_allowMassStorage = 0;
			Object Storage_allowMassStorageObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_allowMassStorage");
			if (Storage_allowMassStorageObj != null && Storage_allowMassStorageObj instanceof Integer){
				Storage_allowMassStorage = (Integer)Storage_allowMassStorageObj;
			}
			
			int Storage_maxFileSize = 0;
			Object Storage_maxFileSizeObj = ReflectHelper.getStaticFieldValue("com.android.internal.R$styleable", "Storage_maxFileSize");
			if (Storage_maxFileSizeObj != null && Storage_maxFileSizeObj instanceof Integer){
				Storage_maxFileSize = (Integer)Storage_maxFileSizeObj;
			}
			
				volumes = new ArrayList();
				try
				{
					// The root element must be StorageList. nextElement then moves to each
					// following start tag, and the null name at END_DOCUMENT ends the loop.
					XmlUtils.beginDocument(parser, "StorageList");
					while (true)
					{
						XmlUtils.nextElement(parser);
						String element = parser.getName();
						if (element == null)
						{
							break;
						}
						if ("storage".equals(element))
						{
							TypedArray a = res.obtainAttributes(attrs, storageStyleable);//R.styleable.Storage
							String mountPoint = a.getString(Storage_mountPoint);
							int descriptionId = a.getResourceId(Storage_storageDescription, -1);
							CharSequence text = a.getText(Storage_storageDescription);
							boolean primary = a.getBoolean(Storage_primary, false);
							boolean removable = a.getBoolean(Storage_removable, false);
							boolean emulated = a.getBoolean(Storage_emulated, false);
							int mtpReserve = a.getInt(Storage_mtpReserve, 0);
							boolean allowMassStorage = a.getBoolean(Storage_allowMassStorage, false);
							// maxFileSize is given in megabytes; the long multiplier keeps the
							// product in long arithmetic, so 4096 becomes 4294967296 bytes.
							long maxFileSizeBytes = a.getInt(Storage_maxFileSize, 0) * 1024L * 1024L;
	
							if (!TextUtils.isEmpty(mountPoint)){
								StorageVolume volume = new StorageVolume();
								// For an emulated volume, EXTERNAL_STORAGE replaces the XML mount
								// point when that path lies under EMULATED_STORAGE_TARGET.
								if (emulated){
									String vEXTERNAL_STORAGE = System.getenv("EXTERNAL_STORAGE");
									String vEMULATED_STORAGE_TARGET = System.getenv("EMULATED_STORAGE_TARGET");
									if (vEXTERNAL_STORAGE != null && vEMULATED_STORAGE_TARGET != null && vEXTERNAL_STORAGE.startsWith(vEMULATED_STORAGE_TARGET)){
										mountPoint = vEXTERNAL_STORAGE;
									}
								}
								volume.mPath = mountPoint;
								
								volume.mDescription = (text != null ? text.toString() : "");
								volume.mDescriptionId = descriptionId;
								volume.mIsEmulated = emulated;
								volume.mIsPrimary = primary;
								volume.mIsRemovable = removable;
								volume.mAllowMassStorage = allowMassStorage;
								volume.mMtpReserve = mtpReserve;
								volume.mMaxFileSize = maxFileSizeBytes;
								volumes.add(volume);
							}
							// The TypedArray must not be read after recycle, so it is released
							// only after every attribute has been copied.
							a.recycle();
						}
					}
				}
				catch (XmlPullParserException e)
				{
					RuntimeException rt = new RuntimeException(e);
					throw rt;
				}
				catch (IOException e)
				{
					RuntimeException rt = new RuntimeException(e);
					throw rt;
				}
				finally
				{
					// Closing in finally releases the parser on normal exit and on the rethrown
					// errors alike.
					parser.close();
				}
				// Each volume is logged only when AspLog.isPrintLog is set.
				if (AspLog.isPrintLog && volumes.size() > 0){
					Iterator it = volumes.iterator();
					StorageVolume m;
					while(it.hasNext()){
						m = (StorageVolume)it.next();
						AspLog.i(TAG, "readStorageList storage " + m);
					}
				}
			}
			// An empty list is reported as null, matching the not-found cases.
			if (volumes != null && volumes.size() <= 0){
				volumes = null;
			}
			return volumes;
		}

	/**
	 * Both helpers advance past text, comments and end tags until a START_TAG or END_DOCUMENT.
	 * beginDocument throws when there is no start tag or the first one has another name.
	 */
	static class XmlUtils
	{
		static final void beginDocument(XmlPullParser parser, String firstElementName)
				throws XmlPullParserException, IOException
		{
			int type;
			while ((type=parser.next()) != parser.START_TAG
					&& type != parser.END_DOCUMENT) {
			}
					
			if (type != parser.START_TAG) {
				throw new XmlPullParserException("No start tag found");
			}
			
			if (!parser.getName().equals(firstElementName)) {
				throw new XmlPullParserException("Unexpected start tag: found " + parser.getName() + 
						", expected " + firstElementName);
			}
		}
		
		/**
		 * At the end it leaves the parser on END_DOCUMENT, where getName is null, which is what
		 * stops the loop in readStorageList.
		 */
		public static final void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException{
			int type;
			while((type=parser.next()) != parser.START_TAG && type != parser.END_DOCUMENT){
			
			}
		}
	}
}
